/*
 * Keeps one 54-slot inventory open while page inventories are swapped into it. render copies a
 * page's items in and records that page's holder. current finds this wrapper in a player's open
 * top inventory for a given scope. pageOf maps the wrapper back to the shown page, so callers can
 * handle it like the page itself.
 */
package draratec.theosis.compat;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * One stable native inventory whose contents are replaced by the rendered page, remembering
 * which holder the shown page belongs to.
 */
public final class BedrockInventoryPages implements InventoryHolder {
    private static final int SIZE = 54;

    private final Object scope;
    private final Inventory inventory;
    private InventoryHolder page;

    public BedrockInventoryPages(Object scope, String title) {
        this.scope = scope;
        this.inventory = Bukkit.createInventory(this, SIZE, title);
    }

    public static BedrockInventoryPages current(Player player, Object scope) {
        Inventory top = player.getOpenInventory().getTopInventory();
        // Scope is compared by identity, so only the exact object given to the constructor
        // matches.
        return top.getHolder() instanceof BedrockInventoryPages window && window.scope == scope
                ? window
                : null;
    }

    public static InventoryHolder pageOf(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder();
        // A plain inventory's own holder is returned unchanged, so pageOf works on wrapped and
        // unwrapped inventories alike.
        return holder instanceof BedrockInventoryPages window ? window.page : holder;
    }

    public void render(Inventory next) {
        InventoryHolder nextPage = next.getHolder();
        // copyOf pads short pages with nulls, so a 27-slot page also clears slots 27 to 53 left
        // over from a larger page.
        inventory.setContents(Arrays.copyOf(next.getContents(), SIZE));
        page = nextPage;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
