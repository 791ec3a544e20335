/*
 * Rewrites the names and lore of Theosis gem items in a filled structure loot container into the
 * language of the first player who opens it. onOpen checks the container's persistent data for the
 * filled flag and for an existing locale marker, then schedules the work on the region that owns
 * the block. There localizeGems replaces each recognised gem with a copy built from lang text and
 * gem tier config. saveLocaleKeySafely then stores the locale marker on a freshly read block
 * state, and the player's view is refreshed on the player's own scheduler when any slot changed.
 */
package draratec.theosis.modules.structures;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Localizes GEM item names/lores into the opening player's locale when they open a LOOT container.
 *
 * Notes:
 *  - Runs at the first open of a filled container, using the player's locale.
 *  - Idempotent via a per-container PDC marker (structure_loot_locale = <locale>).
 *  - Only edits items that are Theosis gems.
 */
public final class StructureGemLocaleListener implements Listener {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final NamespacedKey lootFilledKey;
    private final NamespacedKey lootLocaleKey;
    private final GemRegistry registry;
    private final TheosisItemService itemService;
    private static Method GET_PDC;
    private static Method STATE_UPDATE;

    public StructureGemLocaleListener(TheosisPlugin plugin, ConfigService config, LangService lang, NamespacedKey lootFilledKey, GemRegistry registry, TheosisItemService itemService) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.lootFilledKey = lootFilledKey;
        // Written once per container with the normalized locale as its value; any non-blank value
        // stops later localization.
        this.lootLocaleKey = new NamespacedKey(plugin, "structure_loot_locale");
        this.registry = registry;
        this.itemService = itemService;
        // The reflective lookups are static and run only while the field is still null, so later
        // instances reuse them; a failed lookup leaves the field null.
        if (GET_PDC == null) {
            try { GET_PDC = BlockState.class.getMethod("getPersistentDataContainer"); } catch (Throwable ignored) {}
        }
        if (STATE_UPDATE == null) {
            try { STATE_UPDATE = BlockState.class.getMethod("update", boolean.class, boolean.class); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs at HIGHEST, after lower priorities, and skips opens that another listener already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory inv = e.getInventory();
        BlockState state = resolveState(inv);
        if (state == null) return;
        // Blocks whose state is not a TileState have no persistent data and are ignored.
        PersistentDataContainer pdc = getPdc(state);
        if (pdc == null) return;

        Byte filled = pdc.get(lootFilledKey, PersistentDataType.BYTE);
        if (filled == null || filled != (byte) 1) return; // not a filled structure container

        String already = pdc.get(lootLocaleKey, PersistentDataType.STRING);
        if (already != null && !already.isBlank()) return; // already localized once

        // The locale is read now on the event thread; the inventory and block state are captured
        // for the scheduled task.
        String locale = LangService.normalize(p.getLocale());
        TheosisScheduler.region(plugin, state.getLocation(), () -> {
            boolean changed = localizeGems(inv, locale);
            // The marker is written even when no slot changed, so a container without gems is not
            // scanned again.
            saveLocaleKeySafely(state, locale);
            if (changed) {
                TheosisScheduler.entity(plugin, p, () -> {
                    try { p.updateInventory(); } catch (Throwable ignored) {}
                });
            }
        });
    }

    /**
     * Writes to a state re-read from the block, not to the captured snapshot, and update(true,
     * false) forces the write without physics. Any failure is swallowed, which leaves the marker
     * unset so the next open tries again.
     */
    private void saveLocaleKeySafely(BlockState state, String locale) {
        try {
            BlockState fresh = state.getBlock().getState();
            if (fresh instanceof TileState ts) {
                ts.getPersistentDataContainer().set(lootLocaleKey, PersistentDataType.STRING, locale);
                ts.update(true, false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true if at least one slot was replaced, even when the new text equals the old.
     */
    private boolean localizeGems(Inventory inv, String locale) {
        boolean changed = false;
        if (inv == null) return false;
        int size = inv.getSize();
        for (int i = 0; i < size; i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            String gemId = itemService.getGemId(it);
            int tier = itemService.getGemTier(it);
            if (gemId == null || tier <= 0) continue; // not a Theosis gem

            GemType type = registry.get(gemId);
            if (type == null) continue;
            // Works on a clone and writes it back with setItem, leaving the stack read from the
            // slot untouched.
            ItemStack out = it.clone();
            out.setAmount(it.getAmount());
            ItemMeta meta = out.getItemMeta();
            if (meta == null) continue;

            // Display name (always updated)
            meta.setDisplayName(type.displayName(locale, tier, lang));

            // Lore (rebuilt from lang, set only when non-empty)
            List<String> lore = buildGemLore(locale, gemId, type.maxTier(), tier);
            if (!lore.isEmpty()) meta.setLore(lore); // replace, never append
            out.setItemMeta(meta);
            inv.setItem(i, out);
            changed = true;
        }
        return changed;
    }

    /**
     * Tries the tier key first, for tier 2 gems.<id>.lore_tier_2, and falls back to gems.<id>.lore
     * when that is null or holds a <missing: marker. Blank or still missing text gives an empty
     * list, so the caller keeps the old lore.
     */
    private List<String> buildGemLore(String locale, String gemId, int maxTier, int tier) {
        String keyTier = "gems." + gemId + ".lore_tier_" + tier;
        String raw = lang.tr(locale, keyTier);
        if (raw == null || raw.contains("<missing:")) {
            String key = "gems." + gemId + ".lore";
            raw = lang.tr(locale, key);
        }
        if (raw == null || raw.isBlank() || raw.contains("<missing:")) return List.of();

        // Normalize placeholders
        raw = raw.replace("\\n", "\n").replace("{tier}", String.valueOf(tier)).replace("{maxTier}", String.valueOf(maxTier));

        // Inject tier values from the gem config
        String tierPath = "gems.registry." + gemId + ".tiers." + tier;
        // Tier settings live under gems.registry.<id>.tiers.<tier> of the gems config; without
        // that section only {tier} and {maxTier} are filled and other placeholders stay as
        // written.
        ConfigurationSection sec = config.gems().getConfigurationSection(tierPath);
        if (sec != null) {
            // {hearts} comes from the tier's value key, 0.0 when absent, and is replaced before
            // the loop, so a key named hearts cannot override it.
            raw = raw.replace("{hearts}", GemItemFactory.formatHearts(sec.getDouble("value", 0.0)));
            // Each direct key of the tier section fills its {key} placeholder with the value's
            // string form; null values are skipped.
            for (String k : sec.getKeys(false)) {
                Object v = sec.get(k);
                if (v == null) continue;
                raw = raw.replace("{" + k + "}", String.valueOf(v));
            }
        }

        List<String> out = new ArrayList<>();
        // Splits on real newlines, including literal \n escapes converted above; each line is
        // trimmed, blank lines are dropped and the rest are colour-translated.
        for (String line : raw.split("\n")) {
            if (line == null) continue;
            String s = line.trim();
            if (s.isEmpty()) continue;
            out.add(LangService.color(s));
        }
        return out;
    }

    /**
     * Prefers a fresh state of the block at the inventory's location and falls back to a holder
     * that is itself a BlockState; other inventories give null.
     */
    private BlockState resolveState(Inventory inv) {
        try {
            Location loc = inv.getLocation();
            if (loc != null) {
                Block b = loc.getBlock();
                if (b != null) return b.getState();
            }
        } catch (Throwable ignored) {}
        try {
            if (!(inv.getHolder() instanceof BlockState bs)) return null;
            return bs;
        } catch (Throwable ignored) { return null; }
    }

    private PersistentDataContainer getPdc(BlockState state) {
        try {
            if (!(state instanceof TileState ts)) return null;
            return ts.getPersistentDataContainer();
        } catch (Throwable ignored) { return null; }
    }

    private void updateState(BlockState state) {
        try {
            if (STATE_UPDATE != null) STATE_UPDATE.invoke(state, true, false);
        } catch (Throwable ignored) {
            try { state.update(true, false); } catch (Throwable ignoredFallback) {}
        }
    }
}
