// Stand-in for a Minecraft server's console (see README): loads the plug-in jar named on the command line and
// plays the actions read from standard input, one a line, printing every message sent to a player or the console.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Loads the plug-in jar named as the only argument into a Server rooted at the working directory,
 * then reads actions from standard input, one a line, until end of input or "stop", skipping blank
 * and # lines. act maps each action's first word to a Server call or a command, and a
 * RuntimeException is printed instead of ending the run. After every action the server ticks once
 * and its transcript is printed and cleared.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar standin-server.jar PLUGIN.jar < ACTIONS");
            System.exit(2);
        }
        Server server = new Server(new File("."));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader()));
        print(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                act(server, line, line.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("cannot do '" + line + "': " + e.getMessage());
            }
            server.tick();
            print(server);
        }
        server.shutdown();
        print(server);
    }

    private static void print(Server server) {
        server.transcript.forEach(System.out::println);
        server.transcript.clear();
    }

    private static void act(Server server, String line, String[] w) {
        if (w[0].startsWith("/")) {
            server.command(server.console, line);
            return;
        }
        switch (w[0]) {
            case "op" -> server.player(w[1]).setOp(true);
            case "perm" -> server.player(w[1]).addPermission(w[2]);
            case "hold" -> server.player(w[1]).getInventory().setItem(0, w.length < 3 ? null : stack(w, 2));
            case "look" -> server.player(w[1]).setTargetBlock(server.world.getBlockAt(n(w[2]), n(w[3]), n(w[4])));
            case "place" -> server.place(server.player(w[1]), Material.valueOf(w[2]), n(w[3]), n(w[4]), n(w[5]));
            case "break" -> server.breakBlock(server.player(w[1]), n(w[2]), n(w[3]), n(w[4]));
            case "click" -> server.click(server.player(w[1]), n(w[2]), n(w[3]), n(w[4]), n(w[5]), InventoryAction.valueOf(w[6]));
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                Arrays.stream(w, 5, w.length).forEach(slot -> slots.add(n(slot)));
                server.drag(server.player(w[1]), n(w[2]), n(w[3]), n(w[4]), slots);
            }
            case "move" -> server.move(n(w[1]), n(w[2]), n(w[3]), n(w[4]), n(w[5]), n(w[6]));
            case "pull" -> server.pull(n(w[1]), n(w[2]), n(w[3]), n(w[4]), n(w[5]), n(w[6]));
            case "pickup" -> server.pickup(n(w[1]), n(w[2]), n(w[3]), stack(w, 4));
            case "show" -> {
                Inventory inventory = server.inventoryAt(n(w[1]), n(w[2]), n(w[3]));
                for (int i = 0; i < inventory.getSize(); i++) {
                    ItemStack item = inventory.getItem(i);
                    if (item != null) {
                        System.out.println("[" + i + "] " + item.getData() + " x" + item.getAmount());
                    }
                }
            }
            default -> {
                if (w.length < 2 || !w[1].startsWith("/")) {
                    throw new IllegalArgumentException("unknown action");
                }
                server.command(server.player(w[0]), line.substring(w[0].length()).trim());
            }
        }
    }

    /** One item of the material at w[i], with the damage value at w[i + 1] or 0. */
    private static ItemStack stack(String[] w, int i) {
        return new ItemStack(Material.valueOf(w[i]), 1, w.length > i + 1 ? Short.parseShort(w[i + 1]) : 0);
    }

    private static int n(String number) {
        return Integer.parseInt(number);
    }
}
