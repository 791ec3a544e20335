/*
 * Loads the enchanting-table settings from the "enchant_table" config section into fields that
 * start with built-in defaults. On each enchant it goes on only when enabled, when allowed above
 * vanilla, and when the item carries a rarity tag. It then counts tagged shelves around the table
 * block and turns the counts into a level cap with computeTableCap. The constructor calls reload
 * once, and a later reload only overwrites values that the config actually contains.
 */
package Draratec.theosis.enchant;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class EnchantTableListener implements Listener {
    private final TheosisPlugin plugin;

    private boolean enabled = true;
    private boolean allowAboveVanilla = true;
    private boolean debug = false;

    private int scanRadius = 2;
    private List<Integer> scanYLevels = List.of(0, 1);

    /**
     * Default head materials for each shelf tier. A non-empty, valid list under "shelves" replaces
     * them.
     */
    private Set<Material> quantaHeads = Set.of(Material.ZOMBIE_HEAD, Material.CREEPER_HEAD);
    private Set<Material> ethernaHeads = Set.of(Material.SKELETON_SKULL, Material.PIGLIN_HEAD);
    private Set<Material> arcanaHeads = Set.of(Material.WITHER_SKELETON_SKULL, Material.DRAGON_HEAD);

    /**
     * Minimum tagged-shelf counts used by computeTableCap.
     */
    private int needQuanta6 = 6;
    private int needEtherna6 = 6;
    private int needArcana3 = 3;

    public EnchantTableListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("enchant_table");
        // Without the section, every field keeps its current value.
        if (root == null) return;

        enabled = root.getBoolean("enabled", enabled);
        allowAboveVanilla = root.getBoolean("allow_above_vanilla_if_shelves_unlock", allowAboveVanilla);
        debug = root.getBoolean("debug", debug);

        ConfigurationSection scan = root.getConfigurationSection("scan");
        if (scan != null) {
            scanRadius = scan.getInt("radius_xy", scanRadius);
            var y = scan.getIntegerList("check_y_levels");
            // An absent or empty list keeps the previous Y levels.
            if (y != null && !y.isEmpty()) scanYLevels = y;
        }

        ConfigurationSection shelves = root.getConfigurationSection("shelves");
        if (shelves != null) {
            quantaHeads = readHeadSet(shelves, "quanta_heads", quantaHeads);
            ethernaHeads = readHeadSet(shelves, "etherna_heads", ethernaHeads);
            arcanaHeads = readHeadSet(shelves, "arcana_heads", arcanaHeads);
        }

        // The l6, l8 and l10 sections are read in that order and write the same fields. When
        // several give a quanta value, l10's wins, then l8's.
        ConfigurationSection th = root.getConfigurationSection("thresholds");
        if (th != null) {
            ConfigurationSection l6 = th.getConfigurationSection("l6");
            if (l6 != null) needQuanta6 = l6.getInt("quanta", needQuanta6);
            ConfigurationSection l8 = th.getConfigurationSection("l8");
            if (l8 != null) {
                needQuanta6 = l8.getInt("quanta", needQuanta6);
                needEtherna6 = l8.getInt("etherna", needEtherna6);
            }
            ConfigurationSection l10 = th.getConfigurationSection("l10");
            if (l10 != null) {
                needQuanta6 = l10.getInt("quanta", needQuanta6);
                needEtherna6 = l10.getInt("etherna", needEtherna6);
                needArcana3 = l10.getInt("arcana", needArcana3);
            }
        }
    }

    /**
     * Names are uppercased with Locale.ROOT and unknown names are dropped. For example,
     * ["zombie_head","nope"] gives {ZOMBIE_HEAD}. If no name is valid, the default set is
     * returned.
     */
    private Set<Material> readHeadSet(ConfigurationSection s, String path, Set<Material> def) {
        List<String> list = s.getStringList(path);
        if (list == null || list.isEmpty()) return def;
        Set<Material> out = new HashSet<>();
        for (String name : list) {
            try {
                out.add(Material.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out.isEmpty() ? def : out;
    }

    @EventHandler
    public void onEnchant(EnchantItemEvent e) {
        if (!enabled) return;
        if (!allowAboveVanilla) return;

        ItemStack item = e.getItem();
        e.getEnchanter();
        Rarity rarity = getItemRarity(item);
        // Only items whose persistent data holds a RARITY name matching an enum constant reach the
        // shelf scan.
        if (rarity == null) return;

        EnchantShelfScanner.Counts counts = EnchantShelfScanner.scan(
                e.getEnchantBlock().getLocation(),
                plugin.getConfig().getBoolean("enchant_table.debug")
        );

        // Tính cap theo số shelf có tag
        int tableCap = computeTableCap(counts);
    }

    /** Trả về cap tức thời theo thresholds config */
    private int computeTableCap(EnchantShelfScanner.Counts c) {
        // Each tier needs every lower tier's counts too. With the defaults, 6 quanta, 6 etherna
        // and 2 arcana give 8. Adding a third arcana gives 10. Having only etherna leaves the cap
        // at 5.
        int cap = 5;
        if (c.quanta >= needQuanta6) cap = Math.max(cap, 6);
        if (c.quanta >= needQuanta6 && c.etherna >= needEtherna6) cap = Math.max(cap, 8);
        if (c.quanta >= needQuanta6 && c.etherna >= needEtherna6 && c.arcana >= needArcana3) cap = Math.max(cap, 10);
        return cap;
    }

    private Rarity getItemRarity(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String rarityName = pdc.get(DataKeys.RARITY, PersistentDataType.STRING);
        if (rarityName == null) return null;

        try {
            // valueOf is case-sensitive, so the stored name must match the constant exactly.
            return Rarity.valueOf(rarityName);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
