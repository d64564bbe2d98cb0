/*
 * Stores per-container item rules ("dedications") in the plugin configuration and enforces them
 * when items enter containers. onCommand handles the /dedicate subcommands against the block the
 * player is looking at, writing keys under a container id built from world name and block
 * coordinates. The place, break, move, click, drag and pickup handlers read the same keys back. A
 * container counts as dedicated only while its ".default" key exists, and a material's
 * exception_type overrides that default when its damage restriction matches. The shared
 * dirtyConfig flag decides when saveConfig runs, and "nextPut.<player>" entries carry a pending
 * /dedicate next over to the player's next placement.
 */
package com.dorrinix.bukkit.ContainerDedication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <strong>ContainerDedication</strong> lets players turn containers into 'dedicated containers'
 * that only accept configured item types.
 */
public final class ContainerDedication extends JavaPlugin implements Listener
{
    /** For passing String[] to inListIgnoreCase(String, String[]) */
    private static String[] cmdPrefixAliases = {"dedicate" };
    /**
     * onCommand matches each subcommand against one of these arrays through inListIgnoreCase, so
     * adding a word to an array adds a spelling without changing the dispatch code.
     */
    private static String[] cmdClearAliases = {"clear", "reset", "erase" };
    private static String[] cmdNextAliases = {"put", "next" };
    private static String[] cmdDefaultAliases = {"default" };
    private static String[] cmdAllowAliases = {"allow", "yes" };
    private static String[] cmdDisallowAliases = {"disallow", "no" };
    private static String[] cmdInfoAliases = {"info" };
    private static String[] cmdReloadAliases = {"reload" };

    /** For passing to String[] to inListIgnoreCase(String, String[]) */
    private static String[] argTrues = {"yes", "y", "true", "1", "t", "allow"};
    private static String[] argFalses = {"no", "n", "false", "0", "f", "disallow"};
    /**
     * argExacts, argBetters and argWorses choose the MatchType for allow and disallow. Any other
     * second argument, or none at all, leaves MATERIAL_ALL.
     */
    private static String[] argExacts = {"exact", "precise", "color", "colour"};
    private static String[] argBetters = {"better", "lessequal", "nicer"};
    private static String[] argWorses = {"worse", "greaterequal", "broker"};

    /** Permission nodes. */
    private static String cmdNextPermStr = "containerdedication.next";
    private static String cmdReloadPermStr = "containerdedication.reload";

    /** Chat color codes for messages to players. */
    private static String goodCol = "";
    private static String badCol = "";
    private static String normCol = "§R";

    /** When true, causes saveConfig() to be called after a command or event that made any modification. */
    private boolean dirtyConfig = false;

    /** Per-source-container throttling of content rotation after refused item moves. */
    private static final Hashtable<Location, Long> rotationThrottleMillis = new Hashtable<Location, Long>();
    private static final Hashtable<Location, Long> rotationThrottleTimestamp = new Hashtable<Location, Long>();

    /**
     * Each refused move from the same source adds delayInc to that source's delay, up to delayMax.
     * For example, after 10 consecutive refusals the delay is 1000 ms, and further refusals keep
     * it at 1000.
     */
    private static int delayInc = 100;
    private static int delayMax = 1000;

    /** 
    * Returns true if `s` is in`a`, case insensitive.
    */
    private static boolean inListIgnoreCase(String s, String[] a) {
        // This is a linear, case-insensitive scan. A null s matches nothing, because
        // equalsIgnoreCase returns false for null.
        for (int i = 0; i < a.length; ++i) {
            if (a[i].equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts config from old version to the latest version.
     * <pre>
     * Old format:
     * Container:
     *    IRON_ORE: true
     * 
     * New format:
     * Container:
     *   IRON_ORE:
     *     exception_type: true
     * </pre>
     */
    protected void configUpdateToNewest(FileConfiguration conf) {

        // Only top-level keys are examined. Sections whose names start with "Container_" are the
        // ids made by makeSingleContainerId; other top-level keys, such as nextPut, are ignored.
        Set<String> keys = conf.getKeys(false);
        for (String cKey : keys) {
            if (cKey.startsWith("Container_") && conf.isConfigurationSection(cKey)) {
                ConfigurationSection cSect = (ConfigurationSection)conf.get(cKey);
                Set<String> sectionKeys = cSect.getKeys(false);
                for (String matName : sectionKeys) { // material name or a non-material keyword such as owner/default
                    // Keys that are not material names, such as owner and default, are left
                    // untouched. An entry that was already converted is a section rather than a
                    // Boolean, so running this conversion twice changes nothing.
                    if (Material.getMaterial(matName) != null) {
                        Object val = cSect.get(matName);
                        if (val!=null && val instanceof Boolean) {
                            boolean bVal = ((Boolean)val).booleanValue();
                            MemoryConfiguration valSect = new MemoryConfiguration();
                            valSect.set("exception_type", new Boolean(bVal));
                            // This replaces a scalar such as IRON_ORE: true with a section whose
                            // exception_type is true and which has no dmg restriction, so the
                            // entry keeps matching every damage value.
                            cSect.set(matName, valSect);
                        }
                    }
                }
            }
        }
    }
    /** 
     * Calls setup.
     */
    public void onEnable() {
        // The colour codes are read before conversion, and the listener is registered last, so
        // events are handled only after colours and config format are settled.
        Object val = getConfig().get("badColorCode");
        if (val != null) {
            badCol = "§" + val.toString();
        }
        val = getConfig().get("goodColorCode");
        if (val != null) {
            goodCol = "§" + val.toString();
        }
        // The conversion changes only the in-memory config. It reaches the file on the next
        // saveConfig, for example in onDisable or after a command.
        configUpdateToNewest(getConfig());
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
    }
    /** 
     * Calls teardown.
     */
    public void onDisable() {
        // This writes the in-memory config, including format conversions and any changes not yet
        // saved.
        saveConfig();
    }

    /** 
     * Handles user command to this plugin.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // This flag is set before any subcommand runs, so even a failed or read-only subcommand
        // saves the config. The exceptions are paths that return early and paths where setDefault
        // or setAllow reset the flag.
        dirtyConfig = true;

        // Only the "dedicate" command name is handled. Any other command name skips straight to
        // the save and returns true.
        if (inListIgnoreCase(cmd.getName(), cmdPrefixAliases)) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(badCol + "Command can only be executed by a player." + normCol);
                return true;
            }
            Player doPlayer = (Player)sender;
            // The targeted block, up to 5 blocks away along the player's line of sight, identifies
            // the container for every subcommand except next and reload. doBlockState stays null
            // when no block is returned.
            Block doBlock = doPlayer.getTargetBlock(null, 5);
            BlockState doBlockState = null;
            if (doBlock != null) {
                doBlockState = doBlock.getState();
            }
            // The held stack is read here but only allow and disallow use it, to choose the
            // material and damage value.
            ItemStack doStack = doPlayer.getItemInHand();

            // Returning false makes Bukkit show the command's usage text after this message.
            if (args.length <= 0) {
                sender.sendMessage(badCol + "Needs further parameters.  See '/" + cmd.getName() + " ?'." + normCol);
                return false;
            }

            String subCmd = args[0];
            // /dedicate next touches no block. It records a pending default for the player, which
            // blockPlaceHandler consumes when the player next places a container.
            if (inListIgnoreCase(subCmd, cmdNextAliases)) {
                if (!sender.hasPermission(cmdNextPermStr)) {
                    sender.sendMessage(badCol + "You lack permission to use this command." +normCol);
                    return true;
                }
                // /dedicate next yes/allow
                // /dedicate next no/disallow
                if (args.length < 2) {
                    String[] msgs = {
                        badCol + "Must give an additional argument of 'allow' or 'disallow'.", 
                        "'allow' means items allowed unless disallowed (a blacklist).", 
                        "'disallow' means items disallowed unless allowed (a whielist)." + normCol };
                    sender.sendMessage(msgs);
                    return true;
                }
                // For example, "y" or "allow" gives true, "0" gives false, and "maybe" stops the
                // command with an error.
                boolean defVal = false;
                if (inListIgnoreCase(args[1], argTrues)) {
                    defVal = true;
                }
                else if (inListIgnoreCase(args[1], argFalses)) {
                    defVal = false;
                }
                else {
                    sender.sendMessage(badCol + "argument '" + args[1] + "' unknown. expecting 'true' or 'false'." + normCol);
                    return false;
                }
                setNextContainerPut(doPlayer, defVal);
            }
            else if (inListIgnoreCase(subCmd, cmdDefaultAliases)) {
                if (args.length < 2) {
                    String[] msgs = {
                        badCol + "Must give an additional argument of 'allow' or 'disallow'.", 
                        "'allow' means items allowed unless disallowed (a blacklist).", 
                        "'disallow' means items disallowed unless allowed (a whielist)." + normCol };
                    sender.sendMessage(msgs);
                    return false;
                }
                boolean defVal = false;
                if (inListIgnoreCase(args[1], argTrues)) {
                    defVal = true;
                }
                else if (inListIgnoreCase(args[1], argFalses)) {
                    defVal = false;
                }
                else {
                    sender.sendMessage(badCol + "argument '" + args[1] + "' unknown. expecting 'true' or 'false'." + normCol);
                    return true;
                }

                // A null doBlockState also fails this instanceof test, so looking at nothing gives
                // the same message.
                if (!(doBlockState instanceof InventoryHolder)) {
                    sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
                    return true;
                }
                setDefault(doPlayer, doBlockState, defVal);
            }
            else if (inListIgnoreCase(subCmd, cmdInfoAliases)) {
                if (!(doBlockState instanceof InventoryHolder)) {
                    sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
                    return true;
                }
                infoDumpFor(sender, doBlockState);
            } else if (inListIgnoreCase(subCmd, cmdClearAliases)) {
                if (!(doBlockState instanceof InventoryHolder)) {
                    sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
                    return true;
                }
                // The id is resolved through makeContainerId, so for a double chest the owner is
                // looked up on whichever half holds the dedication.
                if (!isOwnerOrOp(doPlayer, makeContainerId(doBlockState))) {
                    sender.sendMessage(badCol + "Permission fail: You are not the person who placed this " + doBlockState.getType().toString() + " (nor are you a server op).");
                    return true;
                }
                clearContainerConfig(doPlayer, doBlockState, true);
            } else if (inListIgnoreCase(subCmd, cmdAllowAliases)) {
                if (!(doBlockState instanceof InventoryHolder)) {
                    sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
                    return true;
                }
                // In effect this rejects the command when the player holds nothing or the held
                // stack has amount 0.
                if ((doStack == null) || ((doStack != null) && (doStack.getAmount() == 0))) {
                    sender.sendMessage(badCol + "You need to hold an item in hand.  This specifies the item type." + normCol);
                    return true;
                }
                // For example, "/dedicate allow exact" while holding an item with durability 3
                // appends 3 to that material's exact list. "/dedicate allow" with no second
                // argument applies to the material at every damage value.
                MatchType mt = MatchType.MATERIAL_ALL;
                if (args.length > 1) {
                    if (inListIgnoreCase(args[1], argExacts)) {
                        mt = MatchType.MATERIAL_EXACT;
                    } else if (inListIgnoreCase(args[1], argBetters)) {
                        mt = MatchType.MATERIAL_BETTER;
                    } else if (inListIgnoreCase(args[1], argWorses)) {
                        mt = MatchType.MATERIAL_WORSE;
                    }
                }
                // setAllow writes exception keys without requiring a ".default" entry. Those keys
                // only take effect once the container also has a default, because every check
                // starts from ".default".
                setAllow(doPlayer, doBlockState, doStack, true, mt);
            } else if (inListIgnoreCase(subCmd, cmdDisallowAliases)) {
                if (!(doBlockState instanceof InventoryHolder)) {
                    sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
                    return true;
                }
                if ((doStack == null) || ((doStack != null) && (doStack.getAmount() == 0))) {
                    sender.sendMessage(badCol + "You need to hold an item in hand.  This specifies the item type." + normCol);
                    return true;
                }
                MatchType mt = MatchType.MATERIAL_ALL;
                if (args.length > 1) {
                    if (inListIgnoreCase(args[1], argExacts)) {
                        mt = MatchType.MATERIAL_EXACT;
                    } else if (inListIgnoreCase(args[1], argBetters)) {
                        mt = MatchType.MATERIAL_BETTER;
                    } else if (inListIgnoreCase(args[1], argWorses)) {
                        mt = MatchType.MATERIAL_WORSE;
                    }
                }
                setAllow(doPlayer, doBlockState, doStack, false, mt);
            } else if (inListIgnoreCase(subCmd, cmdReloadAliases)) {
                if (!sender.hasPermission(cmdReloadPermStr)) {
                    sender.sendMessage(badCol + "You do not have permission to use reload." +normCol);
                    return true;
                }
                // reloadConfig rereads the file and replaces the in-memory config. dirtyConfig is
                // still true, so the reloaded values are saved straight back below.
                reloadConfig();
                sender.sendMessage(goodCol + "Reloaded." + normCol);
            } else {
                sender.sendMessage(badCol + "Unknown subcommand '" + subCmd + "'." + normCol);
                return false;
            }
        }
        // Saving happens once per successful command, after the subcommand has made all its
        // changes.
        if (dirtyConfig) {
            saveConfig();
            dirtyConfig = false;
        }
        return true;
    }

    /**
     * Builds id of a specific block[location] within a world.
     */
    protected String makeSingleContainerId(BlockState bs) {
        // For example, world "world" at block 10, 64, -5 gives
        // "Container_in_world_at_x=10,y=64,z=-5". The "Container_" prefix is what
        // configUpdateToNewest looks for.
        String retVal = "Container_in_" + bs.getWorld().getName() + 
            "_at_" + "x=" + String.valueOf(bs.getLocation().getBlockX()) + 
            ",y=" + String.valueOf(bs.getLocation().getBlockY()) + 
            ",z=" + String.valueOf(bs.getLocation().getBlockZ()); 
        return retVal;
    }

    /**
     * Builds id for dedications, with consideration for double chests.
     * This results in finding the plugin config node.
     */
    public String makeContainerId(BlockState bs) {
        // The lookup starts from this block's own id. If the block is half of a double chest and
        // the other half has a ".default" key, that half's id is used instead, so both halves read
        // and write one config node. For example, with the left half at x=10 dedicated, querying
        // the right half at x=11 returns the x=10 id.
        String id = makeSingleContainerId(bs);
        // is double chest
        BlockState partner = getDoubleChestPartner(bs);
        if (partner != null) {
            String partnerId = makeSingleContainerId(partner);
            // is dedicated double
            if (getConfig().get(partnerId + ".default") != null) {
                id = partnerId;
            }
        }
        return id;
    }

    /**
     * Returns the other half of a double chest, or null.
     */
    public BlockState getDoubleChestPartner(BlockState bs) {
        if (!(bs instanceof InventoryHolder)) {
            return null;
        }
        InventoryHolder bsInvHold = (InventoryHolder)bs;
        if (bsInvHold instanceof Chest) {
            // For a chest that forms half of a double chest, the inventory holder is the
            // DoubleChest. For a single chest it is not, and the method falls through to null.
            InventoryHolder ih = ((Chest)bsInvHold).getInventory().getHolder();
            if (ih instanceof DoubleChest) {
                // The right side is taken first and swapped for the left side when the right side
                // equals bs, so the result is the half that bs is not.
                InventoryHolder otherInvHold = ((DoubleChest)ih).getRightSide();
                if (otherInvHold.equals(bsInvHold)) {
                    otherInvHold = ((DoubleChest)ih).getLeftSide();
                }
                if (otherInvHold instanceof BlockState) {
                    return (BlockState)otherInvHold;
                }
            }
        }
        return null;
    }

    /**
     * Maps a double chest holder to its left side; other holders are returned unchanged.
     */
    public InventoryHolder convertToLeftSingle(InventoryHolder ih) {
        // The event handlers pass every holder through this method, so a double chest becomes one
        // BlockState. makeContainerId then redirects that BlockState to the dedicated half if the
        // other half holds the dedication.
        if (ih instanceof DoubleChest) {
            return ((DoubleChest)ih).getLeftSide();
        }
        return ih;
    }
        
    /**
     * Returns true when any of the 4 horizontal neighbors is a chest with a dedication.
     */
    public boolean nextToDedicatedSingleChest(Location here) {
        // The four offsets step one block along -Z, +Z, -X and +X at the same height. These are
        // the only positions where a new chest can merge with an existing one.
        int[][] offsetsXZ = new int[4][2];
        offsetsXZ[0][0] = 0;
        offsetsXZ[0][1] = -1;
        offsetsXZ[1][0] = 0;
        offsetsXZ[1][1] = 1;
        offsetsXZ[2][0] = -1;
        offsetsXZ[2][1] = 0;
        offsetsXZ[3][0] = 1;
        offsetsXZ[3][1] = 0;
        for (int i=0; i<4; ++i) {
            Location neighbor = new Location(here.getWorld(), 
                    here.getX() + offsetsXZ[i][0], 
                    here.getY(), 
                    here.getZ() + offsetsXZ[i][1]);
                    Block block = neighbor.getBlock();
                    BlockState bs = block.getState();
            if (bs.getType() == Material.CHEST) {
                // Any config node at the neighbour's single-block id counts here, not just one
                // with a ".default" key.
                if (getConfig().get(makeSingleContainerId(bs)) != null) { // has a dedication
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the config section of a container, creating it if missing.
     */
    public ConfigurationSection getContainerSection(String cId) {
        // If the section does not exist, this creates an empty one in the config, which is saved
        // with the next saveConfig.
        if (getConfig().isConfigurationSection(cId)) {
            return (ConfigurationSection)getConfig().get(cId);
        } else {
            return getConfig().createSection(cId);
        }
    }

    /**
     * Dumps specific container config to a sender.
     */
    public void infoDumpFor(CommandSender sender, BlockState bs) {
        // The container is checked for ".default" before getContainerSection runs, so the dump
        // does not create an empty section for a container that has none.
        String cId = makeContainerId(bs);
        if (getConfig().get(cId + ".default") == null) {
            sender.sendMessage("  " + goodCol + "This is not a dedicated container." + normCol);
            return;
        }
        ConfigurationSection conSec = getContainerSection(cId);
        // The direct children are either material names, which hold exception sections, or plain
        // keys such as default and owner.
        Map<String, Object> allVals = conSec.getValues(false); // one child deep
        Object[] keys = allVals.keySet().toArray();

        String MaterialTrueStr = "";
        String MaterialFalseStr = "";
        if (keys==null || keys.length==0) {
            sender.sendMessage("  " + goodCol + "This is not a dedicated container." + normCol);
        } else {
            boolean defAllow = false;
            sender.sendMessage(goodCol + "Info for this dedicated "+ bs.getType().toString() +":");
            for (int i=0; i<keys.length; ++i) { // material name or a non-material keyword
                String k = (String)keys[i];
                Material mat = Material.getMaterial(k);
                if (mat != null) {
                    Object inner = allVals.get(k);
                    if (!(inner instanceof ConfigurationSection)) {
                        // The break stops the whole key loop, so keys after this one are not
                        // listed. The exception lists collected so far are still printed below.
                        getLogger().info("config file error: " + k + " should be a seciton not a single scalar value." );
                        break;
                    }
                    ConfigurationSection nestedSect = (ConfigurationSection)inner;
                    // With deep values the map keys carry relative paths, which is why
                    // "dmg.exact", "dmg.better" and "dmg.worse" can be looked up directly in
                    // innerVals.
                    Map<String, Object> innerVals = nestedSect.getValues(true);
                    if (((Boolean)innerVals.get("exception_type")).booleanValue() == true) {
                        if (MaterialTrueStr.length() > 0) {
                            MaterialTrueStr += ",";
                        }
                        // With no dmg subtree the exception covers the material at every damage
                        // value, so only the material name is listed.
                        if (innerVals.get("dmg") == null) {
                            MaterialTrueStr += " " + k;
                        } else {
                            Object obj = innerVals.get("dmg.exact");
                            if (obj != null) {
                                if (!(obj instanceof List)) {
                                    getLogger().info("config file error: " + k + ".dmg.exact should be a list of numbers, not a " + obj.getClass().getName() );
                                    break;
                                }
                                List<Integer> exacts = (List<Integer>)obj;
                                for (Integer exact : exacts) {
                                    // Each exact damage value is shown as the material's data for
                                    // that value, cast to a byte.
                                    MaterialTrueStr += " " + mat.getNewData(exact.byteValue()).toString();
                                }
                            }
                            obj = innerVals.get("dmg.better");
                            if (obj != null) {
                                // getInt reads the stored Short as an int. The output reads, for
                                // example, "IRON_SWORD if damaged by 10 or less".
                                Integer better = nestedSect.getInt("dmg.better");
                                MaterialTrueStr += " " + k + " if damaged by " + better.toString() + " or less";
                            }
                            obj = innerVals.get("dmg.worse");
                            if (obj != null) {
                                Integer worse = nestedSect.getInt("dmg.worse");
                                MaterialTrueStr += " " + k + " if damaged by " + worse.toString() + " or more";
                            }
                        }
                    } else {
                        if (MaterialFalseStr.length() > 0) {
                            MaterialFalseStr += ",";
                        }
                        if (innerVals.get("dmg") == null) {
                            MaterialFalseStr += " " + k;
                        } else {
                            Object obj = innerVals.get("dmg.exact");
                            if (obj != null) {
                                if (!(obj instanceof List)) {
                                    getLogger().info("config file error: " + k + ".dmg.exact should be a list of numbers, not a " + obj.getClass().getName() );
                                    break;
                                }
                                List<Integer> exacts = (List<Integer>)obj;
                                for (Integer exact : exacts) {
                                    MaterialFalseStr += " " + mat.getNewData(exact.byteValue()).toString();
                                }
                            }
                            obj = innerVals.get("dmg.better");
                            if (obj != null) {
                                Integer better = nestedSect.getInt("dmg.better");
                                MaterialFalseStr += " " + k + " if damaged by " + better.toString() + " or less";
                            }
                            obj = innerVals.get("dmg.worse");
                            if (obj != null) {
                                Integer worse = nestedSect.getInt("dmg.worse");
                                MaterialFalseStr += " " + k + " if damaged by " + worse.toString() + " or more";
                            }
                        }
                    }
                } else {
                    if (k.equalsIgnoreCase("default")) {
                        // The default is read as a Boolean, and its line is printed as soon as the
                        // key is met in the loop.
                        defAllow =((Boolean)allVals.get(k)).booleanValue();
                        sender.sendMessage("  " + goodCol + "Items " + normCol + (defAllow ? "allowed" : "disallowed") + goodCol + " by default.");
                    } else {
                        sender.sendMessage("  " + goodCol + k + "=" + allVals.get(k).toString() + normCol);
                    }
                }
            }
            // The exception lists are printed after the loop, so defAllow already holds the
            // container's default when each header decides whether to mark its list as ignored.
            if (MaterialTrueStr.length() > 0) {
                // Under allow-by-default, an Allowed exception leaves the result of the checks
                // unchanged, so the header flags that list.
                sender.sendMessage("  " + goodCol + "Exceptions " + normCol + "Allowed" + goodCol + (defAllow ? " (Items are allowed by default. This list is ignored.): " : ": "));
                sender.sendMessage("  " + goodCol + "  {" + MaterialTrueStr + "}" + normCol);
            }
            if (MaterialFalseStr.length() > 0) {
                sender.sendMessage("  " + goodCol + "Exceptions " + normCol + "Disallowed" + goodCol + (defAllow ? ": " : " (Items are disallowed by default. This list is ignored.): "));
                sender.sendMessage("  " + goodCol + "  {" + MaterialFalseStr + "}" + normCol);
            }
        }
    }

    /** 
     * Creates a new dedicated container config owned by the player.
     */
    public void newContainerConfig(Player doPlayer, BlockState bs, boolean defVal) {
        // blockPlaceHandler calls this right after clearContainerConfig, so the new node starts
        // with only default and owner.
        String cId = makeContainerId(bs);
        String defKey = cId + ".default";
        getConfig().set(defKey, defVal);
        String ownerKey = cId + ".owner";
        getConfig().set(ownerKey, doPlayer.getName());

        doPlayer.sendMessage(goodCol + "Made a dedicated " + bs.getType().toString() + " which " + (defVal ? "allows" : "disallows") + " items by default." + normCol);
        dirtyConfig = true;
    }

    /** 
     * Removes the dedication config of a container.
     */
    public void clearContainerConfig(Player doPlayer, BlockState bs, boolean report) {
        String cId = makeContainerId(bs);
        // Setting the path to null removes the whole node, including owner, default and every
        // exception. Because the id is resolved, breaking either half of a dedicated double chest
        // removes the shared dedication.
        getConfig().set(cId, null);

        if (report && (doPlayer != null)) {
            doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " is no longer a dedicated container.");
        }
        dirtyConfig = true;
    }

    /** 
     * Sets default for an existing dedicated container.
     */
    public void setDefault(Player doPlayer, BlockState bs, boolean defVal) {
        // The "not dedicated" check comes before the ownership check. On that early return
        // dirtyConfig stays true, so onCommand still saves.
        String cId = makeContainerId(bs);
        String defKey = cId + ".default";
        if (getConfig().get(defKey) == null) {
            doPlayer.sendMessage(badCol + "This " + bs.getType().toString() + " is not a dedicated container.");
            return;
        }
        if (!isOwnerOrOp(doPlayer, cId)) {
            doPlayer.sendMessage(badCol + "Permission fail: You are not the person who placed this " + bs.getType().toString() + " (nor are you a server op).");
            dirtyConfig = false;
            return;
        }

        getConfig().set(defKey, defVal);

        doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " will now " + (defVal ? "allow" : "disallow") + " items by default.");
        dirtyConfig = true;
    }

    /**
     * Returns true when the player owns the container config, is an op, or the container has no owner.
     */
    private boolean isOwnerOrOp(Player doPlayer, String cId) {
        // The owner name is compared without regard to case. A container with no owner entry may
        // be changed by anyone.
        String owner = getConfig().getString(cId + ".owner");
        return doPlayer.isOp() || owner == null || doPlayer.getName().equalsIgnoreCase(owner);
    }

    /**
     * Marks the next container placed by the player to become a dedicated container with the given default.
     */
    public void setNextContainerPut(Player doPlayer, boolean bVal) {
        // The pending flag is keyed by player name. Issuing next again before placing overwrites
        // the earlier choice.
        String key = "nextPut." + doPlayer.getName();
        getConfig().set(key, bVal);

        doPlayer.sendMessage(goodCol + "The next container you place will be a dedicated container that " + (bVal ? "allows" : "disallows") + " items by default." + normCol);
        dirtyConfig = true;
    }

    /**
     * Clears any 'one next container' configuration for the user.
     */
    public void clearNextContainerPut(Player doPlayer) {
        String key = "nextPut." + doPlayer.getName();
        // Setting the key to null removes it, so blockPlaceHandler sees no pending dedication
        // afterwards.
        getConfig().set(key, null);
        dirtyConfig = true;
    }

    /**
     * Adds an allow or disallow exception for the held item type, optionally restricted by damage value.
     * Only the owner of the container or an op may do this.
     */
    public void setAllow(Player doPlayer, BlockState bs, ItemStack doStack, boolean allow, MatchType allowMode) {
        String cId = makeContainerId(bs);
        String ownerKey = cId + ".owner";
        String owner = getConfig().getString(ownerKey);
        // This is the same rule as isOwnerOrOp: an op, a missing owner, or a case-insensitive name
        // match passes.
        if (!doPlayer.isOp() && owner != null && !doPlayer.getName().equalsIgnoreCase(owner)) {
            doPlayer.sendMessage(badCol + "Permission fail: You are not the person who placed this " + bs.getType().toString() + " (nor are you a server op).");
            dirtyConfig = false;
            return;
        }
        String itemStr = doStack.getType().toString();
        String itemReportStr = itemStr;
        // The entry is keyed by material name only. For example, "/dedicate disallow exact" after
        // "/dedicate allow exact" on the same material flips exception_type to false and appends
        // to the same exact list.
        String allowKey = cId + "." + itemStr + ".exception_type";
        getConfig().set(allowKey, allow);
        String dmgKey = "";
        switch (allowMode) {
            // MATERIAL_ALL removes the whole dmg subtree, so dmgMatchesConfigCheck treats every
            // damage value as matching.
            case MATERIAL_ALL:
                getConfig().set(cId + "." + itemStr + ".dmg", null);
                break;
            // BETTER and WORSE each store the held durability and remove the other two restriction
            // keys, so only one kind of dmg restriction is kept.
            case MATERIAL_BETTER:
                dmgKey = cId + "." + itemStr + ".dmg.better";
                getConfig().set(dmgKey, new Short(doStack.getDurability()));
                getConfig().set(cId + "." + itemStr + ".dmg.exact", null);
                getConfig().set(cId + "." + itemStr + ".dmg.worse", null);
                itemReportStr = itemStr + " damged by " + String.valueOf(doStack.getDurability()) + " or less ";
                break;
            case MATERIAL_WORSE:
                dmgKey = cId + "." + itemStr + ".dmg.worse";
                getConfig().set(dmgKey, new Short(doStack.getDurability()));
                getConfig().set(cId + "." + itemStr + ".dmg.exact", null);
                getConfig().set(cId + "." + itemStr + ".dmg.better", null);
                itemReportStr = itemStr + " damged by " + String.valueOf(doStack.getDurability()) + " or more ";
                break;
            case MATERIAL_EXACT:
            {
                dmgKey = cId + "." + itemStr + ".dmg.exact";
                // The new durability is added to any values already stored. For example, exact
                // with durability 2 and then with durability 5 leaves the list [2, 5]. Adding a
                // value a second time stores it twice, and matching stops at the first hit.
                List<Integer> dmgVals = getConfig().getIntegerList(dmgKey);
                if (dmgVals == null) {
                    dmgVals = new ArrayList<Integer>();
                }
                dmgVals.add(new Integer(doStack.getDurability()));
                getConfig().set(dmgKey, dmgVals);
                getConfig().set(cId + "." + itemStr + ".dmg.better", null);
                getConfig().set(cId + "." + itemStr + ".dmg.worse", null);
                itemReportStr = doStack.getData().toString();
                break;
            }
            default:
                break;
        }
        doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " now " + (allow ? "allows" : "disallows") + " " + itemReportStr + ".");
        dirtyConfig = true;
    }

    /**
     * Returns whether the item stack may be moved into the destination holder.
     */
    public boolean allowedCheck(ItemStack stk, InventoryHolder destHolder) {
        // Holders that are not blocks, such as a player inventory, are not restricted.
        if (!(destHolder instanceof BlockState)) {
            return true;
        }

        BlockState dest = (BlockState)destHolder;
        String cId = makeContainerId(dest);

        String destCheckDefaultKey = cId + ".default";
        Object defCheck = getConfig().get(destCheckDefaultKey);
        // not a dedicated container
        if (defCheck == null) {
            return true;
        }

        boolean defBool = true;
        if (defCheck != null) {
            defBool = ((Boolean)defCheck).booleanValue();
        }
        // The result starts from the container's default and is replaced by the material's
        // exception_type only when the damage restriction matches. For example, with default
        // false, and DIAMOND exception true with exact [0], a diamond with damage 0 passes and
        // everything else is refused.
        boolean retVal = defBool;
        String keyPrefix = cId + "." + stk.getType().name();
        Object itemAllowObj = getConfig().get(keyPrefix + ".exception_type");
        if (itemAllowObj != null) {
            Boolean override = (Boolean)itemAllowObj;
            int itmDmg = stk.getDurability();
            boolean dmgMatches = dmgMatchesConfigCheck(getConfig(), keyPrefix, itmDmg);
            if (dmgMatches) {
                retVal = override.booleanValue();
            }
        }
        return retVal;
    }

    /**
     * Returns true when no damage restriction exists under the prefix, or when the damage value matches it.
     */
    public boolean dmgMatchesConfigCheck(FileConfiguration cfg, String keyPrefix, int itmDmg)
    {
        // Without a dmg subtree every damage value matches. With one, a non-empty exact list
        // decides alone; otherwise better decides, and worse is used only when better is absent.
        boolean dmgMatches = true;
        if (cfg.get(keyPrefix + ".dmg") != null) {
            dmgMatches = false;
            List<Integer> exactList = cfg.getIntegerList(keyPrefix + ".dmg.exact");
            if (exactList != null && exactList.size() > 0) {
                for (Integer dmgVal : exactList) {
                    if (dmgVal.intValue() == itmDmg) {
                        dmgMatches = true;
                        break;
                    }
                }
            }
            else {
                Object obj = cfg.get(keyPrefix + ".dmg.better");

                if (obj != null) {
                    Integer better = cfg.getInt(keyPrefix + ".dmg.better");
                    // For example, with better = 10, damage 7 matches and damage 12 does not.
                    // getInt returns an int, so better is never null here.
                    if (better != null && itmDmg <= better) {
                        dmgMatches = true;
                    }
                }

                else {
                    obj = cfg.get(keyPrefix + ".dmg.worse");
                    if (obj != null) {
                        Integer worse =  cfg.getInt(keyPrefix + ".dmg.worse");
                        // For example, with worse = 10, damage 12 matches and damage 7 does not. A
                        // dmg subtree with none of the three keys matches nothing, so the
                        // exception is skipped.
                        if (worse != null && itmDmg >= worse) {
                            dmgMatches = true;
                        }
                    }
                }
            }
        }
        return dmgMatches;
    }

    /**
     * Applies a pending '/dedicate next' when the player places a container.
     */
    @EventHandler
    public void blockPlaceHandler(BlockPlaceEvent event) {
        // Pending dedications apply only to placements that were allowed and not cancelled, and
        // only to blocks that hold an inventory. Otherwise the pending entry stays for a later
        // placement.
        if (event.canBuild() && !event.isCancelled()) {
            BlockState bs = event.getBlockPlaced().getState();
            if (bs != null && (bs instanceof InventoryHolder)) {
                String key = "nextPut." + event.getPlayer().getName();
                Object nextPut = getConfig().get(key);
                if (nextPut != null) {
                    // a chest placed next to a dedicated single chest would merge into a double chest
                    if (bs.getType() == Material.CHEST && this.nextToDedicatedSingleChest(bs.getLocation())) {
                        this.clearNextContainerPut(event.getPlayer());
                        if (event.getPlayer() != null) {
                            event.getPlayer().sendMessage(badCol + "The chest placement turns a single chest which was already dedicated "
                                    + "into a double chest.  Therefore the pending '/dedicate next' command was canceled." + normCol);
                        }
                    } else if (bs.getType() == Material.ENDER_CHEST) {
                        this.clearNextContainerPut(event.getPlayer());
                        if (event.getPlayer() != null) {
                            event.getPlayer().sendMessage(badCol + "You cannot make an Ender Chest into a Dedicate chest. "
                                    + "The pending '/dedicate next' command was canceled." + normCol);
                        }
                    } else {
                        // The pending value is read before clearContainerConfig removes any old
                        // node at this position and the new dedication is written with the player
                        // as owner.
                        boolean nPut = getConfig().getBoolean(key);
                        this.clearNextContainerPut(event.getPlayer());
                        this.clearContainerConfig(event.getPlayer(), bs, false);
                        this.newContainerConfig(event.getPlayer(), bs, nPut);
                    }
                }
            }
        }
        // The placing player is the new owner, so the save here keeps the dedication on file.
        if (dirtyConfig) {
            saveConfig();
        }
    }

    /**
     * Removes the dedication of a container when it is broken.
     */
    @EventHandler
    public void blockDestroyHandler(BlockBreakEvent event) {
        if (!event.isCancelled()) {
            BlockState bs = event.getBlock().getState();
            if (bs != null && (bs instanceof InventoryHolder)) {
                // Every block that holds an inventory clears its resolved config node when broken,
                // whether or not it was dedicated. No message is sent.
                this.clearContainerConfig(event.getPlayer(), bs, false);
            }
        }
        if (dirtyConfig) {
            saveConfig();
        }
    }

    /**
     * Cancels automated item moves into dedicated containers that refuse the item,
     * and schedules a throttled rotation of the source container's contents.
     */
    @EventHandler
    public void inventoryMoveHandler(InventoryMoveItemEvent event) {
        // Both holders pass through convertToLeftSingle, so a double chest is checked and
        // throttled under its left half's location.
        InventoryHolder destHolder = convertToLeftSingle(event.getDestination().getHolder());
        InventoryHolder srcHolder = convertToLeftSingle(event.getSource().getHolder());
        ItemStack stk = event.getItem();
        if (!event.isCancelled()) {
            boolean allowed = allowedCheck(stk, destHolder);
            if (!allowed) {
                event.setCancelled(true);
                if (srcHolder instanceof Player) {
                    ((Player)srcHolder).sendMessage(badCol + "That dedicated container does not allow items of type " + stk.getType().toString() + " in it." + normCol);
                }
                // rotate contents if it is an actual container.
                if (srcHolder instanceof BlockState) {
                    Location srcLoc = ((BlockState)srcHolder).getLocation();
                    Long prevMillis = rotationThrottleMillis.get(srcLoc);
                    // For example, on a first refusal from a hopper the delay becomes 100 and the
                    // stored time is 0, so a rotation is scheduled. A second refusal 50 ms later
                    // raises the delay to 200 but schedules nothing, because only 50 ms have
                    // passed since that rotation.
                    int delayMillis = (prevMillis==null ? 0 : prevMillis.intValue()) + delayInc;
                    if (delayMillis > delayMax) {
                        delayMillis = delayMax;
                    }
                    // The delay is raised on every refusal, even when no rotation follows, so
                    // frequent refusals push rotations apart until they are about delayMax apart.
                    rotationThrottleMillis.put(srcLoc, new Long(delayMillis));
                    Long prevTimestamp = rotationThrottleTimestamp.get(srcLoc);
                    long prevTS = (prevTimestamp==null ? 0 : prevTimestamp.longValue());
                    long curTs = System.currentTimeMillis();
                    if (curTs > prevTS + delayMillis) {
                        rotationThrottleTimestamp.put(srcLoc, new Long(curTs));
                        // The RotateContentsTask for the source inventory runs one server tick
                        // later, outside this event call.
                        new RotateContentsTask(srcHolder.getInventory()).runTaskLater(this, 1);
                    }
                }
            } else {
                // successful move resets the throttle
                if (srcHolder instanceof BlockState) {
                    Location srcLoc = ((BlockState)srcHolder).getLocation();
                    // A successful move resets the delay to 0 and restarts the clock, so the next
                    // refusal from this source gets a 100 ms delay measured from now.
                    rotationThrottleMillis.put(srcLoc, new Long(0));
                    rotationThrottleTimestamp.put(srcLoc, new Long(System.currentTimeMillis()));
                }
            }
        }
    }

    /**
    * Player item clicks that place items, intercepted and prevented if denied.
    */
    @EventHandler
    public void inventoryClickEventHandler(InventoryClickEvent event) {
        // Only these actions place items into a slot. Other actions, such as hotbar swaps, pass
        // unchecked.
        InventoryAction act = event.getAction();
        switch (act) {
            case PLACE_ALL:
            case PLACE_SOME:
            case PLACE_ONE:
            case SWAP_WITH_CURSOR:
            case MOVE_TO_OTHER_INVENTORY:
            {
                boolean reverseSlotCheck = false;
                ItemStack movedStack = null;
                // A shift-click moves the clicked item into the other inventory, so the checked
                // stack is the clicked item and the slot test is reversed. The other actions move
                // the cursor stack into the clicked slot.
                if (act == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                    movedStack = event.getCurrentItem();
                    reverseSlotCheck = true;
                } else {
                    movedStack = event.getCursor();
                }
                // Raw slots below this inventory's size lie in the container and the rest lie in
                // the player's inventory. allowInventoryAdd relies on that split.
                Inventory destInvent = event.getInventory();
                HashSet<Integer> rawSlots = new HashSet<Integer>();
                rawSlots.add(event.getRawSlot());
                Player p = (Player)event.getView().getPlayer();
                if (!allowInventoryAdd(movedStack, destInvent, rawSlots, reverseSlotCheck, p)) {
                    event.setCancelled(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
    * Player item drags, intercepted and prevented if denied.
    */
    @EventHandler
    public void inventoryDragEventHandler(InventoryDragEvent event) {
        // The old cursor is the stack as it was before the drag spread it. If any dragged slot
        // lies in the container, the whole drag is checked.
        ItemStack movedStack = event.getOldCursor();
        Inventory destInvent = event.getInventory();
        Player p = (Player)event.getView().getPlayer();
        if (!allowInventoryAdd(movedStack, destInvent, event.getRawSlots(), false, p)) {
            event.setCancelled(true);
        }
    }

    /**
    * Item entity pickups by containers such as hoppers.
    */
    @EventHandler
    public void inventoryPickupItemEventHandler(InventoryPickupItemEvent event) {
        // Here a container such as a hopper picks up an item entity. There are no slots and no
        // player, so the rule is always applied and nobody gets a message.
        Item it = event.getItem();
        if (it != null) {
            ItemStack stk = it.getItemStack();
            if (stk != null) {
                if (!allowInventoryAdd(stk, event.getInventory())) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
    * Central check whether an item may be added to a destination inventory.
    * When rawSlots is given, moves whose slots all lie in the player's own inventory are allowed.
    */
    protected boolean allowInventoryAdd(ItemStack item, Inventory destInvent, Set<Integer> rawSlots, boolean reverseSlot, Player p) {

        // As in allowedCheck, only block containers with a ".default" key are restricted.
        InventoryHolder singleHolder = convertToLeftSingle(destInvent.getHolder());
        if (!(singleHolder instanceof BlockState)) {
            return true;
        }

        BlockState dest = (BlockState)singleHolder;
        String cId = makeContainerId(dest);
        Object defAllowObj = getConfig().get(cId + ".default");
        if (defAllowObj == null) {
            // not a dedicated container
            return true;
        }

        if (rawSlots != null) {
            boolean allSlotsInPlayer = true;
            for (Integer slot : rawSlots) {
                // For example, with a 27-slot chest: placing into raw slot 5 is checked and
                // placing into slot 40 is let through. A shift-click from slot 40 is checked and a
                // shift-click from slot 5 is let through.
                if ((!reverseSlot && slot.intValue() < destInvent.getSize()) || 
                    (reverseSlot && slot.intValue() >= destInvent.getSize())) 
                {
                    allSlotsInPlayer = false;
                }
            }
            if (allSlotsInPlayer) {
                return true;
            }
        }

        // The decision below is the same as allowedCheck: start from the default and override it
        // with exception_type only when the damage restriction matches.
        boolean allow = ((Boolean)defAllowObj).booleanValue();
        String stackMaterialName = item.getType().toString();

        Object itemAllowObj = getConfig().get(cId + "." + stackMaterialName + ".exception_type");
        if (itemAllowObj != null) {
            Boolean override = (Boolean)itemAllowObj;
            int itmDmg = item.getDurability();
            boolean dmgMatches = dmgMatchesConfigCheck(getConfig(),
                ( cId + "." +  stackMaterialName ),
                itmDmg
            );
            if (dmgMatches) {
                allow = override.booleanValue();
            }
        }

        if (!allow) {
            if (p != null) {
                // The refusal message is sent only when a player was given, so pickups are
                // cancelled silently.
                p.sendMessage(badCol + "Dedicated " + dest.getType().toString() + " refused to store " + item.getData().toString() + "." + normCol);
            }
            return false;
        }
        return true;
    }

    /** Convenience method passing null for rawSlots and player. */
    public boolean allowInventoryAdd(ItemStack item, Inventory destInvent) {
        // With null slots the player-inventory shortcut is skipped, so the dedication rule decides
        // the outcome.
        return allowInventoryAdd(item, destInvent, null, false, null);
    }

    /**
     * ALL applies to every damage value. BETTER matches durability up to the stored value, WORSE
     * matches durability from the stored value up, and EXACT matches values in the stored list.
     */
    private enum MatchType {
        MATERIAL_ALL,
        MATERIAL_BETTER,
        MATERIAL_WORSE,
        MATERIAL_EXACT
    };
}
