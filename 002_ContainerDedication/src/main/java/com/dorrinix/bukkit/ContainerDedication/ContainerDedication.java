package com.dorrinix.bukkit.ContainerDedication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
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

public final class ContainerDedication extends JavaPlugin implements Listener {

	private static String []cmdPrefixAliases   = {"dedicate"};
	private static String []cmdClearAliases    = {"clear", "reset", "erase"};
	private static String []cmdNextAliases     = {"put", "next"};
	private static String []cmdDefaultAliases  = {"default"};
	private static String []cmdAllowAliases    = {"allow", "yes"};
	private static String []cmdDisallowAliases = {"disallow", "no"};
	private static String []cmdInfoAliases     = {"info"};
	private static String []cmdReloadAliases   = {"reload"};
	private static String cmdNextPermStr       = "containerdediction.next";
	private static String cmdReloadPermStr     = "containerdedication.reload";
	private static String []argTrues           = {"yes", "y", "true", "1", "t", "allow"};
	private static String []argFalses          = {"no", "n", "false", "0", "f", "disallow"};
	private static String goodCol              = "";
	private static String badCol               = "";
	private static String normCol              = "§R";
	
	private boolean dirtyConfig = false;
	
	private static boolean inListIgnoreCase(String value, String []list) {
		for ( int i = 0; i < list.length; i++ ) {
			if ( list[i].equalsIgnoreCase(value) )
				return true;
		}
		return false;
	}
	
    @Override
    public void onEnable() {
    	// Color codes are read before saveDefaultConfig and are prefixed with the section sign, so
    	// a config value of "c" becomes "§c". A missing key leaves the color empty.
    	Object val = null;
    	val = this.getConfig().get("badColorCode");
    	if ( val != null )
    		badCol = "§" + val.toString();
    	val = this.getConfig().get("goodColorCode");
    	if ( val != null )
    		goodCol = "§" + val.toString();
    	this.saveDefaultConfig();
    	this.getServer().getPluginManager().registerEvents(this, this);
    }
 
    @Override
    public void onDisable() {
    	this.saveConfig();
    }
 
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    	// Marked dirty up front so every path that reaches the end saves the config; early returns
    	// skip the save, and returning false makes the server show the command's usage text.
    	dirtyConfig = true;
    	// Arguments:
    	//   1 - Command
    	//   Extra 2 - Parameter
    	
        // Detect which command it is
        if ( inListIgnoreCase(cmd.getName(), cmdPrefixAliases) ) {
        	// dedicate
        	
        	// We need to know (if any) which block is being looked at by
        	// the player who executed the command
        	
        	// Verify it was a player who executed the command
        	if ( !(sender instanceof Player) ) {
        		sender.sendMessage(badCol + "Command can only be executed by a player." + normCol);
        		return true;
        	}
        	Player doPlayer = (Player)sender;
        	
        	// Get the targeted block or null
        	// -> 5 meters away isn't long.  It's probably about the length of
        	//    what the player has in sight.  
        	Block doBlock = doPlayer.getTargetBlock(null, 5);
        	
        	// Now get its state or null
        	BlockState doBlockState = null;
        	
        	// If we pointed at something...
        	if ( doBlock != null )
        		doBlockState = doBlock.getState();
        	
        	// Also, the player might be holding something (and *might* use
        	// its material name)
        	ItemStack doStack = doPlayer.getItemInHand();
        	
        	boolean defVal = false;
        	
        	// At this point either or both doBlockState and doStack CAN be null

        	if ( args.length <= 0 ) {
        		sender.sendMessage(badCol + "Needs further parameters.  See '/" + cmd.getName() + " ?'." + normCol);
        		return false;
        	}
        	String subCmd = args[0];
        	
        	if ( inListIgnoreCase(subCmd, cmdNextAliases) ) {
        		// Set the default for the next new container placed
        		
        		if ( !sender.hasPermission(cmdNextPermStr) ) {
        			sender.sendMessage(badCol + "You lack permission to use this command." + normCol);
        			return true;
        		}
        		
        		// Make sure we have another parameter
        		if ( args.length < 2 ) {
            		String []msgs = {
            				badCol + "Must give an additional argument of true or false.",
            				"'default true' means items allowed unless disallowed (a blacklist).",
            				"'default false' means items disallowed unless allowed (a whielist)." + normCol
            				};
            		sender.sendMessage(msgs);
            		return true;
            	}
        		
        		// Accepts any token from argTrues or argFalses regardless of case; anything else
        		// is rejected.
        		if ( inListIgnoreCase(args[1], argTrues) )
        			defVal = true;
            	else if ( inListIgnoreCase(args[1], argFalses) )
            			defVal = false;
            		else {
            			sender.sendMessage(badCol + "argument '" + args[1] + "' unknown. expecting 'true' or 'false'." + normCol);
            			return false;
            		}
        		
            	setNextContainerPut(doPlayer, defVal);
            	
            	
        	} else if ( inListIgnoreCase(subCmd, cmdDefaultAliases) ) {
        		// Set a specific container to default to allowing or disallowing
        		
        		// Make sure we have another parameter
        		if ( args.length < 2 ) {
            		String []msgs = {
            				badCol + "Must give an additional argument of true or false.",
            				"'default true' means items allowed unless disallowed (a blacklist).",
            				"'default false' means items disallowed unless allowed (a whielist)." + normCol
            				};
            		sender.sendMessage(msgs);
            		return false;
        		} else if ( inListIgnoreCase(args[1], argTrues) )
        			defVal = true;
            	else if ( inListIgnoreCase(args[1], argFalses) )
            			defVal = false;
            		else {
            			sender.sendMessage(badCol + "argument '" + args[1] + "' unknown. expecting 'true' or 'false'." + normCol);
            			return true;
            		}

            	// is it a Container?
        		if ( !(doBlockState instanceof InventoryHolder) ) {
        			sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
        			return true;
        		}

        		setDefault(doPlayer, doBlockState, defVal);
        			
        		
        	} else if ( inListIgnoreCase(subCmd, cmdInfoAliases) ) {
        		// Give the player a list of what is allowed or disallowed
        		// by default and what exceptions there are
        		
            	// is it a Container?
        		if ( !(doBlockState instanceof InventoryHolder) ) {
        			sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
        			return true;
        		}
        		
        		infoDumpFor(sender, doBlockState);
        		
        		
        	} else if ( inListIgnoreCase(subCmd, cmdClearAliases) ) {
        		// Clear the config for the container
        		
            	// is it a Container?
        		if ( !(doBlockState instanceof InventoryHolder) ) {
        			sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
        			return true;
        		}
        		
        		if ( !mayConfigure(doPlayer, doBlockState) )
        			return true;
        		
        		clearContainerConfig(doPlayer, doBlockState, true);
        		
        		
        	} else if ( inListIgnoreCase(subCmd, cmdAllowAliases) ) {
        		// Set <containerId>.<MaterialName> to allow
        		// Get <MaterialName> from their held item

        		if ( !(doBlockState instanceof InventoryHolder) ) {
        			sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
        			return true;
        		}
        		
        		// A null stack could mean an empty stack
        		if ( doStack == null 
        				|| (doStack != null && doStack.getAmount() == 0) ) {
        			sender.sendMessage(badCol + "You need to hold an item in hand.  This specifies the item type." + normCol);
        			return true;
        		}
        		
        		setAllow(doPlayer, doBlockState, doStack, true);

        		
        	} else if ( inListIgnoreCase(subCmd, cmdDisallowAliases) ) {
        		// Set <containerId>.<MaterialName> to disallow
        		// Get <MaterialName> from their held item

        		if ( !(doBlockState instanceof InventoryHolder) ) {
        			sender.sendMessage(badCol + "The block highlighted in your crosshairs needs to be a container." + normCol);
        			return true;
        		}
        		
        		// A null stack could mean an empty stack!!
        		if ( doStack == null || doStack.getAmount() == 0 ) {
        			sender.sendMessage(badCol + "You need to hold an item in hand.  This specifies the item type." + normCol);
        			return true;
        		}
        		
        		setAllow(doPlayer, doBlockState, doStack, false);
        		
        		
        	} else if ( inListIgnoreCase(subCmd, cmdReloadAliases) ) {
        		if ( !sender.hasPermission(cmdReloadPermStr) ) {
        			sender.sendMessage(badCol + "You do not have permission to use reload." + normCol);
        			return true;
        		}
        		
        		this.reloadConfig();
        		sender.sendMessage(goodCol + "Reloaded." + normCol);
        		
        	} else {
        		sender.sendMessage(badCol + "Unknown subcommand '" + subCmd + "'." + normCol);
        		return false;
        	}
        }

        if ( dirtyConfig ) {
        	this.saveConfig();
        	dirtyConfig = false;
        }
        
        return true;
    }

    /**
     * Builds the config key for a container from its block type and block coordinates, e.g. a
     * chest at (10, 64, -5) gives "CHEST_at_x10y64z-5". Its settings sit under that key as
     * ".default", ".owner" and one upper-case material name per exception, so two worlds sharing
     * coordinates and type share one entry.
     */
    public String makeContainerId(BlockState bs) {
    	//	The world name is not part of the id; only the block type and
    	//	coordinates are used.
		String retVal = String.valueOf(bs.getType().toString())
				+ "_at_" + "x" + String.valueOf(bs.getLocation().getBlockX())
				+ "y" + String.valueOf(bs.getLocation().getBlockY())
				+ "z" + String.valueOf(bs.getLocation().getBlockZ());
		return retVal;
    }
    
    /**
     * Returns the container's section, creating an empty one when none exists yet, so callers must
     * check ".default" first if they only want to read.
     */
    public ConfigurationSection getContainerSection(String cId) {
    	if ( getConfig().isConfigurationSection(cId) ) {
    		return ((ConfigurationSection)getConfig().get(cId));
    	}
    	return getConfig().createSection(cId);
    }
    
    public void infoDumpFor(CommandSender sender, BlockState bs) {
    	String cId = makeContainerId(bs);
    	// Checked before getContainerSection so that asking about an undedicated block doesn't
    	// create an empty section for it.
    	if ( getConfig().get(cId + ".default") == null ){
    		sender.sendMessage("  " + goodCol + "This is not a dedicated container." + normCol);
    		return;
    	}
    	ConfigurationSection conSec = getContainerSection(cId);
    	Map<String, Object> allVals = conSec.getValues(true);
    	Object []keys = allVals.keySet().toArray();
    	
    	String MaterialTrueStr = "", MaterialFalseStr = "";
    	boolean defAllow = false;
    	
    	if ( keys == null || keys.length == 0 ) {
    		sender.sendMessage("  " + goodCol + "This is not a dedicated container." + normCol);
    		return;
    	}
    	
    	sender.sendMessage(goodCol + "Info for this dedicated " + bs.getType().toString() + ":");
    	
    	for ( int i = 0; i < keys.length; i++ ) {
    		// Collect the true and false values separately so they can be
    		// shown as two lists (the map won't be sorted the way we want)
    		String k = (String)keys[i];
    		// Material keys are always upper-case enum names, while "default" and "owner" are
    		// lower-case; this is what tells exceptions apart from the other settings.
    		if ( k.toUpperCase().equals(k) ) {
    			// This is a Material
    			
    			if ( (Boolean)allVals.get(k) ) {
    				if ( MaterialTrueStr.length() > 0 )
    					MaterialTrueStr += ",";
    				MaterialTrueStr += " " + k;
    			} else {
    				if ( MaterialFalseStr.length() > 0 )
    					MaterialFalseStr += ",";
    				MaterialFalseStr += " " + k;
    			}
    			
    		} else if ( k.equalsIgnoreCase("default") ) {
    			defAllow = (Boolean)allVals.get(k);
    			sender.sendMessage("  " + goodCol + "Items " + normCol + (defAllow ? "allowed" : "disallowed") + goodCol + " by default." );
    		} else
    			sender.sendMessage("  " + goodCol + k + "=" + allVals.get(k).toString() + normCol);
    	}
    	if ( MaterialTrueStr.length() > 0 ) {
    		// When items are allowed by default, an explicit allow exception changes nothing, so
    		// the note marks the list as having no effect.
    		sender.sendMessage("  " + goodCol + "Exceptions " + normCol + "Allowed" + goodCol + (defAllow ? " (Items are allowed by default. This list is ignored.): " : ": "));
    		sender.sendMessage("  " + goodCol + "  {" + MaterialTrueStr + "}" + normCol);
    	}
    	if ( MaterialFalseStr.length() > 0 ) {
    		sender.sendMessage("  " + goodCol + "Exceptions " + normCol + "Disallowed" + goodCol + (defAllow ? ": " : " (Items are disallowed by default. This list is ignored.): "));
    		sender.sendMessage("  " + goodCol + "  {" + MaterialFalseStr + "}" + normCol);
    	}
    	
    }
    
    public void newContainerConfig(Player doPlayer, BlockState bs, boolean defVal) {
    	String cId = makeContainerId(bs);
		String defKey = cId + ".default";
		getConfig().set(defKey, defVal);
		
		// Set the owner too
		String ownerKey = cId + ".owner";
		getConfig().set(ownerKey, doPlayer.getName());
		
		doPlayer.sendMessage(goodCol + "Made a dedicated " + bs.getType().toString() + " which " + (defVal ? "allows" : "disallows") + " items by default." + normCol);
		dirtyConfig = true;
    }
    
    public void clearContainerConfig(Player doPlayer, BlockState bs, boolean report) {
    	// Clear out any old entries!
    	String cId = makeContainerId(bs);
		getConfig().set(cId, null);
		if ( report && doPlayer != null )
			doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " is no longer a dedicated container.");
		dirtyConfig = true;
    }
    
    public void setDefault(Player doPlayer, BlockState bs, boolean defVal) {
    	// See if it's been set already (or has been configured)
    	String cId = makeContainerId(bs);
    	String defKey = cId + ".default";
		if ( getConfig().get(defKey) == null ) {
			// It hasn't been configured
			doPlayer.sendMessage(badCol + "This " + bs.getType().toString() + " is not a dedicated container.");
			return;
		}

		if ( !mayConfigure(doPlayer, bs) )
			return;

		getConfig().set(defKey, defVal);
		doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " will now " + (defVal ? "allow" : "disallow") + " items by default.");
		dirtyConfig = true;
    }


    /**
     * A container with no recorded owner may be configured by anyone; names compare
     * case-insensitively. Clearing dirtyConfig makes onCommand skip its save for this refused
     * request.
     */
    private boolean mayConfigure(Player doPlayer, BlockState bs) {
    	// The requesting player must be the original creator of the
    	// dedicated block OR a server op
    	String owner = getConfig().getString(makeContainerId(bs) + ".owner");
    	if ( !doPlayer.isOp() && owner != null
    			&& !doPlayer.getName().equalsIgnoreCase(owner) ) {
    		doPlayer.sendMessage(badCol + "Permission fail: You are not the person who placed this " + bs.getType().toString() + " (nor are you a server op).");
    		dirtyConfig = false;
    		return false;
    	}
    	return true;
    }

    public void setNextContainerPut(Player doPlayer, boolean bVal) {
    	// One pending flag per player name; blockPlaceHandler consumes it on that player's next
    	// container placement.
    	String key = "nextPut." + doPlayer.getName();

    	getConfig().set(key, bVal);
    	doPlayer.sendMessage(goodCol + "The next container you place will be a dedicated container that " + (bVal ? "allows" : "disallows") + " items by default." + normCol);
    	dirtyConfig = true;
    }

    public void clearNextContainerPut(Player doPlayer) {
    	// Clear out any old entries!
    	String key = "nextPut." + doPlayer.getName();
    	getConfig().set(key, null);
    	dirtyConfig = true;
    }

    public void setAllow(Player doPlayer, BlockState bs, ItemStack doStack, boolean allow) {
    	String cId = makeContainerId(bs);
    	
    	// Check to see if the requesting player is also the original creator
    	// of the dedicated block OR if the player is op
    	String ownerKey = cId + ".owner";
    	String owner = getConfig().getString(ownerKey);
    	if ( !doPlayer.isOp() && owner != null
    			&& !doPlayer.getName().equalsIgnoreCase(owner) ) {
    		doPlayer.sendMessage(badCol + "Permission fail: You are not the person who placed this " + bs.getType().toString() + " (nor are you a server op).");
    		dirtyConfig = false;
    		return;
    	}
    	
		// The material enum name is upper-case, which is what infoDumpFor relies on to list
		// exceptions.
		String itemStr = doStack.getType().toString();
		String allowKey = cId + "." + itemStr;
		getConfig().set(allowKey, allow);
		doPlayer.sendMessage(goodCol + "This " + bs.getType().toString() + " now " + (allow ? "allows" : "disallows") + " " + itemStr + ".");
    	dirtyConfig = true;
    }
    
    /**
     * No block holder, or no ".default" entry, means the container is not dedicated and anything
     * is allowed. Otherwise an item-specific entry overrides the default.
     */
    public boolean allowedCheck(ItemStack stk, InventoryHolder destHolder) {
    	// destholder must be a BlockState and InventoryHolder
    	if ( !(destHolder instanceof BlockState) ) {
    		return true;
    	}
    	BlockState dest = (BlockState)destHolder;
    	
    	// Does its *.default exist?  If so, use it (which can be overridden
    	// by specific container & item type).
    	String destCheckDefaultKey = makeContainerId(dest) + ".default";
    	Object defCheck = getConfig().get(destCheckDefaultKey);
    	if ( defCheck == null )
    		return true;
    	// Can we do better?  Is there an entry for that destination ID & <Item_Type>?
    	String destCheckItemKey = makeContainerId(dest) + "." + stk.getType().toString();
    	Object itemCheck = getConfig().get(destCheckItemKey);
    	// If we have a definite answer, return it.
    	// Otherwise ignore it.
    	boolean defBool = true, itemBool = false;
    	if ( defCheck != null )
    		defBool = (Boolean)defCheck;
    	boolean retVal = defBool;
    	
    	if ( itemCheck != null ) {
    		itemBool = (Boolean)itemCheck;
    		retVal = itemBool;
    	}
    	return retVal;
    }
    
	@EventHandler
	public void blockPlaceHandler(BlockPlaceEvent event) {
		if ( event.canBuild() && !event.isCancelled() ) {
			// Only placements that went through and produced an inventory holder can become
			// dedicated.
			BlockState bs = event.getBlockPlaced().getState();
			if ( bs != null && bs instanceof InventoryHolder ) {
				// next prep
				String key = "nextPut."+event.getPlayer().getName();
				Object nextPut = getConfig().get(key);
				if ( nextPut != null ) {
					boolean nPut = getConfig().getBoolean(key);
					// Clear it so that it's used only once and never again
					// until the command "next" is used again
					clearNextContainerPut(event.getPlayer());
					// Be clean
					clearContainerConfig(event.getPlayer(), bs, false);
					newContainerConfig(event.getPlayer(), bs, nPut);
				}
			}
		}

        if ( dirtyConfig ) {
        	this.saveConfig();
        }
	}
		
	@EventHandler
	public void blockDestroyHandler(BlockBreakEvent event) {
		// Dropping the entry on break keeps a new container of the same type at the same spot from
		// inheriting the old rules.
		if ( !event.isCancelled() ) {
			BlockState bs = event.getBlock().getState();
			if ( bs != null && bs instanceof InventoryHolder ) {
				clearContainerConfig(event.getPlayer(), bs, false);
			}
		}
		if ( dirtyConfig )
			this.saveConfig();
	}
	
	
	@EventHandler
	public void inventoryMoveHandler(InventoryMoveItemEvent event) {
		// destination can be a block or even a Villager or Player (Player
		// is far easier to detect than Villager)
		InventoryHolder destHolder = event.getDestination().getHolder();
		InventoryHolder srcHolder = event.getSource().getHolder();
		ItemStack stk = event.getItem();
		
		if ( event.isCancelled() )
			return;
		
		// Only the destination's rules are checked; a source container's rules never block items
		// leaving it.
		boolean allowed = allowedCheck(stk, destHolder);
    	if ( !allowed ) {
    		event.setCancelled(true);
    		if ( srcHolder instanceof Player )
    			((Player)srcHolder).sendMessage(badCol + "That dedicated container does not allow items of type " + stk.getType().toString() + " in it." + normCol);
    	}
	}
	
	
	@EventHandler
	public void inventoryClickEventHandler(InventoryClickEvent event) {
		InventoryAction act = event.getAction();
		ItemStack movedStack = null;
		// only detect false cases for the following actions:
		
		switch( act ) {
			case PLACE_ALL:
			case PLACE_SOME:
			case PLACE_ONE:
			case SWAP_WITH_CURSOR:
			// Only these actions can put an item into a slot; all other actions pass through.
			case MOVE_TO_OTHER_INVENTORY:
				Inventory destInvent = null;
				boolean reverseSlotCheck = false;
				
				// Tricky for some of these actions involve
				// the cursor (and in some cases the slot)
				
				if ( act == InventoryAction.MOVE_TO_OTHER_INVENTORY ) {
					movedStack = event.getCurrentItem();
					reverseSlotCheck = true;
				} else
					movedStack = event.getCursor();
				
				// getInventory is the top inventory of the view, which is the container when one
				// is open.
				destInvent = event.getInventory();
				
				HashSet<Integer> rawSlots = new HashSet<Integer>();
				rawSlots.add(event.getRawSlot());

				// The view's player is a HumanEntity and is cast here on the assumption that it is
				// a Player.
				Player p = (Player)event.getView().getPlayer();
				
				if ( ! allowInventoryAdd(movedStack.getType(), destInvent, rawSlots, reverseSlotCheck, p) )
					event.setCancelled(true);
				break;
			default:
				break;
		}
	}
	
	@EventHandler
	public void inventoryPickupItemEventHandler(InventoryPickupItemEvent event) {
		Item it = event.getItem();
		if ( it == null ) // paranoia
			return;
		ItemStack stk = it.getItemStack();
		if ( stk == null ) // paranoia
			return;
		Material mat = stk.getType();
		if ( ! allowInventoryAdd(mat, event.getInventory()) )
			event.setCancelled(true);
	}
	
	@EventHandler
	public void inventoryDragEventHandler(InventoryDragEvent event) {
		// The old cursor is the stack being spread across the dragged slots.
		ItemStack movedStack = event.getOldCursor();
		Inventory destInvent = event.getInventory();
		Player p = (Player)event.getView().getPlayer();
		if ( ! allowInventoryAdd(movedStack.getType(), destInvent, event.getRawSlots(), false, p) )
			event.setCancelled(true);
	}

	/**
	 * Raw slots number the top inventory first (0 to size-1) and the player's inventory after it.
	 * With a 27-slot chest, raw slot 30 is in the player's inventory. A null rawSlots skips the
	 * slot test entirely.
	 */
	public boolean allowInventoryAdd(Material itemType, Inventory destInvent, Set<Integer> rawSlots, boolean reverseSlot, Player p) {
		if ( !( destInvent.getHolder() instanceof BlockState ) ) {
			return true;
		}
		BlockState dest = (BlockState)destInvent.getHolder();
		
		String cId = makeContainerId(dest);
		
		if ( rawSlots != null ) {
			// Sometimes rawSlots is non-null and contains only slots 
			// that are in the player's inventory (not the container's).
			boolean allSlotsInPlayer = true;
			for ( Integer slot : rawSlots ) {
				// For placing, any slot below the container size means the item lands in the
				// container. For a shift-click, a clicked slot at or above the size means the item
				// came from the player's inventory and goes into the container.
				if ( !reverseSlot && slot < destInvent.getSize() ) {
					allSlotsInPlayer = false;
					break;
				} else if ( reverseSlot && slot >= destInvent.getSize() ) {
					allSlotsInPlayer = false;
					break;
				}
			}
			// Nothing lands in the container, so its rules don't apply.
			if ( allSlotsInPlayer ) {
				// Nothing is being put into the container itself, so the
				// item type doesn't matter.
				return true;
			}
		}

		Object defAllowObj = getConfig().get(cId + ".default");
		// No default entry means the container isn't dedicated.
		if ( defAllowObj == null )
			return true;
		
		boolean allow = ((Boolean)defAllowObj).booleanValue();
		
		String stackMaterialName = itemType.toString();
		Object itemAllowObj = getConfig().get(cId + "." + stackMaterialName);
		if ( itemAllowObj != null ) {
			allow = ((Boolean)itemAllowObj).booleanValue();
		}
		if ( !allow ) {
			// p is null for automatic pickups, so a refusal there is silent.
			if ( p != null )
				p.sendMessage(badCol + "Dedicated " + dest.getType().toString() + " refused to store " + itemType.toString() + "." + normCol);
			return false;
		}
		return true;
	}
	
	/**
	 * Used for item pickups, where there is no slot set and no player to tell.
	 */
	public boolean allowInventoryAdd(Material itemType, Inventory destInvent) {
		return allowInventoryAdd(itemType, destInvent, null, false, null);
	}
}
