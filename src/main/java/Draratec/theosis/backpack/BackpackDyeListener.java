package Draratec.theosis.backpack;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class BackpackDyeListener implements Listener {

    private final Plugin plugin;
    private final BackpackUtils utils;

    private final NamespacedKey KEY_FLAG;
    private final NamespacedKey KEY_RARITY;
    private final NamespacedKey KEY_SIZE;
    private final NamespacedKey KEY_CONTENTS;

    public BackpackDyeListener(Plugin plugin) {
        this.plugin = plugin;
        this.utils = BackpackUtils.get();

        // Asegúrate de que estas claves coincidan EXACTAMENTE con tus utils
        this.KEY_FLAG     = new NamespacedKey(plugin, "backpack_flag");
        this.KEY_RARITY   = new NamespacedKey(plugin, "backpack_rarity");
        this.KEY_SIZE     = new NamespacedKey(plugin, "backpack_size");
        this.KEY_CONTENTS = new NamespacedKey(plugin, "backpack_contents");

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Copia los datos de la única mochila de la matriz del crafteo hacia el resultado. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareDye(PrepareItemCraftEvent e) {
        CraftingInventory inv = e.getInventory();
        ItemStack result = inv.getResult();
        // No result means no recipe matched the grid, so there is nothing to copy the backpack
        // data onto.
        if (result == null) return;

        // Buscamos la mochila fuente dentro de la matriz
        ItemStack srcBackpack = findBackpackIngredient(inv.getMatrix());
        // The dyed stack is built on a clone and published with setResult, so a non-backpack
        // result is never touched.
        if (srcBackpack == null) return; // No hay mochila => no tocamos otras recetas (incluida carpet)

        // Copiamos PDC de la mochila al resultado (teñido)
        ItemStack dyed = result.clone();
        copyBackpackPdc(srcBackpack, dyed);

        // Refresca el lore y el preview del bundle
        utils.refreshLorePreview(dyed);

        // Publica el resultado editado SIN cancelar
        inv.setResult(dyed);
    }

    /** Guardia extra en el click final por seguridad. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraftDye(CraftItemEvent e) {
        if (e.getCurrentItem() == null) return;
        ItemStack srcBackpack = findBackpackIngredient(e.getInventory().getMatrix());
        if (srcBackpack == null) return;

        // This reapplies the copy when the result is taken, so the taken stack carries the
        // backpack data even if the result slot changed after the prepare event.
        ItemStack dyed = e.getCurrentItem();
        copyBackpackPdc(srcBackpack, dyed);
        utils.refreshLorePreview(dyed);
        e.getInventory().setResult(dyed);

        if (e.getWhoClicked() instanceof Player p) {
        }
    }

    // ---------------- internos ----------------

    private ItemStack findBackpackIngredient(ItemStack[] matrix) {
        // Returns the only backpack in the grid, or null when there are none or two or more. Empty
        // grid slots are null and fail isBackpack.
        ItemStack found = null;
        for (ItemStack it : matrix) {
            if (utils.isBackpack(it)) {
                // Evitar recetas con 2+ mochilas
                if (found != null) return null;
                found = it;
            }
        }
        return found;
    }

    private void copyBackpackPdc(ItemStack sourceBackpack, ItemStack dyedResult) {
        if (sourceBackpack == null || dyedResult == null) return;

        ItemMeta srcMeta = sourceBackpack.getItemMeta();
        ItemMeta dstMeta = dyedResult.getItemMeta();
        if (srcMeta == null || dstMeta == null) return;

        PersistentDataContainer src = srcMeta.getPersistentDataContainer();
        PersistentDataContainer dst = dstMeta.getPersistentDataContainer();

        // flag
        Byte flag = src.get(KEY_FLAG, PersistentDataType.BYTE);
        // A missing flag is written as 1 so the result always carries KEY_FLAG, which is what
        // makes isBackpack true for it.
        if (flag == null) flag = 1;
        dst.set(KEY_FLAG, PersistentDataType.BYTE, flag);

        // rarity
        String rarity = src.get(KEY_RARITY, PersistentDataType.STRING);
        // Rarity, size and contents are copied only when present. An absent size stays absent, and
        // getBackpackSize then falls back to the size for the rarity.
        if (rarity != null) dst.set(KEY_RARITY, PersistentDataType.STRING, rarity);

        // size
        Integer size = src.get(KEY_SIZE, PersistentDataType.INTEGER);
        if (size != null) dst.set(KEY_SIZE, PersistentDataType.INTEGER, size);

        // contents (base64)
        String contents = src.get(KEY_CONTENTS, PersistentDataType.STRING);
        if (contents != null) dst.set(KEY_CONTENTS, PersistentDataType.STRING, contents);

        // Conserva name si el resultado no tiene uno custom
        if (!dstMeta.hasDisplayName() && srcMeta.hasDisplayName()) {
            dstMeta.setDisplayName(srcMeta.getDisplayName());
        }

        // The edited meta only reaches the stack when it is set back here.
        dyedResult.setItemMeta(dstMeta);
    }
}
