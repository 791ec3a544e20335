// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Plays the server: java standin.Runner <plugin jar> [server dir]. One world "world", the plugin,
 * one op player "Steve"; each stdin line is a command by Steve ("/" optional), "console <command>"
 * by the console, "click <rawSlot> [left|right|shift]" clicks Steve's open screen, "locale <code>"
 * sets Steve's client language, "hand" shows the item in Steve's hand (name and lore), "look", "give", "level",
 * "craft", "place", "use" (see each method), "tick N" advances N ticks, "stop" disables the plugin
 * and exits. One tick passes after each line; a screen that a line has opened is logged.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.Runner <plugin jar> [server dir]");
            System.exit(2);
        }
        StandInServer server = args.length > 1 ? new StandInServer(new File(args[1])) : new StandInServer();
        StandInServer.log("Stand-in server " + server.getVersion() + " in " + server.getDirectory());
        server.createWorld("world", World.Environment.NORMAL);
        Plugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        server.setOp("Steve", true);
        Player steve = server.addPlayer("Steve");
        server.tick(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            org.bukkit.inventory.Inventory shown = steve.getOpenInventory().getTopInventory();
            if (line.equals("stop")) {
                break;
            }
            if (line.startsWith("tick ")) {
                try {
                    server.tick(Integer.parseInt(line.substring(5).strip()));
                } catch (NumberFormatException e) {
                    StandInServer.log("usage: tick N");
                }
            } else if (line.startsWith("click ")) {
                click(steve, line.substring(6).strip());
            } else if (line.startsWith("locale ")) {
                standin.entity.Entities.state(steve).setLocale(line.substring(7).strip());
            } else if (line.equals("hand")) {
                hand(steve);
            } else if (line.startsWith("look ")) {
                show("[slot " + line.substring(5).strip() + "] ", steve.getOpenInventory().getItem(Integer.parseInt(line.substring(5).strip())));
            } else if (line.startsWith("give ")) {
                give(steve, line.substring(5).strip().split("\\s+"));
            } else if (line.startsWith("level ")) {
                steve.setLevel(Integer.parseInt(line.substring(6).strip()));
            } else if (line.startsWith("craft ")) {
                craft(server, steve, line.substring(6).strip().split("\\s+"));
            } else if (line.startsWith("place ") || line.startsWith("use ")) {
                block(steve, line.split("\\s+"));
            } else if (line.startsWith("console ")) {
                run(server, server.getConsoleSender(), line.substring(8).strip());
            } else {
                run(server, steve, line.startsWith("/") ? line.substring(1) : line);
            }
            server.tick(1);
            if (steve.getOpenInventory().getTopInventory() != shown && !line.startsWith("click ") && !line.startsWith("use ")) {
                screen(steve);
            }
        }
        server.disablePlugins();
        StandInServer.log("Stopped");
        System.exit(0);
    }

    /**
     * "click <rawSlot> [left|right|shift]": fires InventoryClickEvent on the player's open view (the
     * click itself is not carried out), then logs the title of the view open afterwards.
     */
    private static void click(Player player, String args) {
        String[] parts = args.split("\\s+");
        int rawSlot;
        try {
            rawSlot = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            StandInServer.log("usage: click <rawSlot> [left|right|shift]");
            return;
        }
        String kind = parts.length > 1 ? parts[1].toLowerCase(java.util.Locale.ROOT) : "left";
        ClickType click = kind.equals("right") ? ClickType.RIGHT : kind.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryAction action = click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF
                : click == ClickType.SHIFT_LEFT ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        InventoryView view = player.getOpenInventory();
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action));
        screen(player);
    }

    /** Logs the title of the screen the player has open. */
    private static void screen(Player player) {
        StandInServer.log("[screen " + player.getName() + "] " + StandInServer.plain(player.getOpenInventory().getTitle()));
    }

    /** "hand": the item in the player's main hand as its tooltip shows it: type, name, lore lines. */
    private static void hand(Player player) {
        show("[hand " + player.getName() + "] ", player.getInventory().getItemInMainHand());
    }

    /** "look <rawSlot>" (through show): the item in that raw slot of Steve's open screen, as "hand" shows it. */
    private static void show(String prefix, org.bukkit.inventory.ItemStack item) {
        if (item == null) item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR);
        StringBuilder text = new StringBuilder(prefix + item.getType() + (item.getAmount() > 1 ? " x" + item.getAmount() : ""));
        org.bukkit.inventory.meta.ItemMeta meta = item.getType().isAir() ? null : item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(StandInServer.plain(meta.getDisplayName())).append('"');
        if (meta != null && meta.getLore() != null) for (String lore : meta.getLore()) text.append(" | ").append(StandInServer.plain(lore));
        StandInServer.log(text.toString());
    }

    /** "give <MATERIAL> [amount]": adds the items to the player's inventory, as vanilla /give. */
    private static void give(Player player, String[] args) {
        org.bukkit.Material type = org.bukkit.Material.matchMaterial(args[0]);
        if (type == null) {
            StandInServer.log("usage: give <MATERIAL> [amount]");
            return;
        }
        player.getInventory().addItem(new org.bukkit.inventory.ItemStack(type, args.length > 1 ? Integer.parseInt(args[1]) : 1));
    }

    /**
     * "craft <9 materials, - for empty>": puts one of each material on a crafting table's grid (top
     * row first), sets the result of the registered recipe that matches, fires PrepareItemCraftEvent
     * and logs the result; a result is then taken by a left click (CraftItemEvent): into the
     * inventory, one of each ingredient used up.
     */
    private static void craft(StandInServer server, Player player, String[] cells) {
        org.bukkit.inventory.CraftingInventory grid = (org.bukkit.inventory.CraftingInventory)
                server.createInventory(player, org.bukkit.event.inventory.InventoryType.WORKBENCH, "Crafting");
        org.bukkit.inventory.ItemStack[] matrix = new org.bukkit.inventory.ItemStack[9];
        for (int i = 0; i < 9 && i < cells.length; i++) {
            org.bukkit.Material type = org.bukkit.Material.matchMaterial(cells[i]);
            matrix[i] = type == null || type.isAir() ? null : new org.bukkit.inventory.ItemStack(type);
        }
        grid.setMatrix(matrix);
        InventoryView view = player.openInventory(grid);
        org.bukkit.inventory.Recipe recipe = null;
        for (java.util.Iterator<org.bukkit.inventory.Recipe> it = server.recipeIterator(); it.hasNext() && recipe == null; ) {
            org.bukkit.inventory.Recipe candidate = it.next();
            if (matches(candidate, matrix)) recipe = candidate;
        }
        ((standin.inventory.StandInCraftingInventory) grid).setRecipe(recipe);
        grid.setResult(recipe == null ? null : recipe.getResult());
        Bukkit.getPluginManager().callEvent(new org.bukkit.event.inventory.PrepareItemCraftEvent(grid, view, false));
        org.bukkit.inventory.ItemStack result = grid.getResult();
        StandInServer.log("[craft " + player.getName() + "] " + (result == null ? "nothing" : result.getType()
                + (result.getItemMeta().hasDisplayName() ? " \"" + StandInServer.plain(result.getItemMeta().getDisplayName()) + "\"" : "")));
        if (result != null && !result.getType().isAir()) {
            org.bukkit.event.inventory.CraftItemEvent take = new org.bukkit.event.inventory.CraftItemEvent(recipe, view,
                    org.bukkit.event.inventory.InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL, -1);
            Bukkit.getPluginManager().callEvent(take);
            if (!take.isCancelled()) {
                player.getInventory().addItem(grid.getResult());
                grid.setMatrix(new org.bukkit.inventory.ItemStack[9]);
            }
        }
        player.closeInventory();
    }

    /** Whether the 3x3 matrix holds the recipe: a shapeless one's ingredients in any cells, a shaped one's rows anywhere. */
    private static boolean matches(org.bukkit.inventory.Recipe recipe, org.bukkit.inventory.ItemStack[] matrix) {
        if (recipe instanceof org.bukkit.inventory.ShapelessRecipe shapeless) {
            java.util.List<org.bukkit.inventory.RecipeChoice> left = shapeless.getChoiceList();
            for (org.bukkit.inventory.ItemStack item : matrix) {
                if (item == null) continue;
                int at = 0;
                while (at < left.size() && !left.get(at).test(item)) at++;
                if (at == left.size()) return false;
                left.remove(at);
            }
            return left.isEmpty();
        }
        if (!(recipe instanceof org.bukkit.inventory.ShapedRecipe shaped)) return false;
        String[] rows = shaped.getShape();
        java.util.Map<Character, org.bukkit.inventory.RecipeChoice> choices = shaped.getChoiceMap();
        for (int dy = 0; dy + rows.length <= 3; dy++) {
            for (int dx = 0; dx + rows[0].length() <= 3; dx++) {
                boolean ok = true;
                for (int i = 0; i < 9 && ok; i++) {
                    int r = i / 3 - dy, c = i % 3 - dx;
                    char key = r >= 0 && r < rows.length && c >= 0 && c < rows[0].length() ? rows[r].charAt(c) : ' ';
                    org.bukkit.inventory.RecipeChoice choice = choices.get(key);
                    ok = choice == null ? matrix[i] == null : matrix[i] != null && choice.test(matrix[i]);
                }
                if (ok) return true;
            }
        }
        return false;
    }

    /** "place <x> <y> <z>": the player places the held block there; "use <x> <y> <z>": right-clicks that block. */
    private static void block(Player player, String[] args) {
        org.bukkit.block.Block block = player.getWorld().getBlockAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        if (args[0].equals("place")) {
            standin.entity.Entities.state(player).placeBlock(block);
            StandInServer.log("[block] " + block.getType());
            return;
        }
        Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerInteractEvent(player,
                org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(), block,
                org.bukkit.block.BlockFace.UP, org.bukkit.inventory.EquipmentSlot.HAND));
        screen(player);
    }

    private static void run(StandInServer server, CommandSender sender, String command) {
        try {
            server.dispatchCommand(sender, command);
        } catch (CommandException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, "Command exception: /" + command, e);
        }
    }
}
