/*
 * Decides whether a dead variant mob drops gem items, and builds those items. maybeDropGemsOnDeath
 * reads the variants.loot.gems config section and applies any by_variant overrides. It then rolls
 * the drop chance and picks a count between min and max. For each gem it picks a random GemType,
 * rolls a Purity from weighted config, and builds the item through makeGemSafe. onAnyMobDeath runs
 * separately as an event listener for every entity death and reads the same config section. It
 * drops at most one gem, and only for mobs whose persistent data holds a theosis:variant_id
 * string.
 */
package Draratec.theosis.variants;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemType;
import Draratec.theosis.model.Purity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Chance por variante de soltar piedras:
 * variants.loot.gems (config):
 *  - enabled: true/false
 *  - base_chance: 0.20
 *  - min/max: 0..1 (o más si quieres)
 *  - by_variant.<id>.chance: 0.35, .min:0, .max:1   (opcional)
 *  - purity_weights: { FLAWLESS: 12, PERFECT: 3, ... }
 *  - debug: { log: true, force_drop: false }
 */
public final class VariantGemLoot implements Listener {

    private final TheosisPlugin plugin;
    /**
     * Used for the drop-chance roll and the purity roll; the gem count and gem type come from
     * ThreadLocalRandom instead.
     */
    private final Random rng = new Random();

    public VariantGemLoot(TheosisPlugin plugin) { this.plugin = plugin; }
    
 // Llama a esto desde tus mobs de variante al morir:
    public void maybeDropGemsOnDeath(LivingEntity dead, Player viewerOpt, String variantId) {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("variants.loot.gems");
        // A missing section means no drops at all; when the section exists, enabled defaults to
        // true.
        if (root == null || !root.getBoolean("enabled", true)) return;

        ConfigurationSection dbg = root.getConfigurationSection("debug");
        // Both debug flags are false when the debug section is absent.
        boolean log = (dbg != null && dbg.getBoolean("log", false));
        boolean force = (dbg != null && dbg.getBoolean("force_drop", false));

        // These defaults only fill keys missing from the section; base_chance here defaults to
        // 0.08, while onAnyMobDeath reads the same key with a default of 0.80.
        double chance = root.getDouble("base_chance", 0.08);
        int min = root.getInt("min", 0);
        int max = root.getInt("max", 1);

        // Overrides por variante si existen
        ConfigurationSection byVar = root.getConfigurationSection("by_variant");
        if (byVar != null) {
            ConfigurationSection sec = byVar.getConfigurationSection(variantId);
            if (sec != null) {
                // Each override key falls back to the global value, so a variant section can set
                // only chance and still inherit the global min and max.
                chance = sec.getDouble("chance", chance);
                min    = sec.getInt("min", min);
                max    = sec.getInt("max", max);
            }
        }

        if (log) plugin.getLogger().info("[Variants][Gems] id=" + variantId + " chance=" + chance + " min=" + min + " max=" + max + " force=" + force);

        // This check runs before force_drop is considered, so force_drop cannot produce a drop
        // when chance is zero or max is not positive.
        if (chance <= 0.0 || max <= 0) return;
        // nextDouble is in [0,1), so with chance 0.20 a roll of 0.35 fails and 0.15 passes; a
        // chance of 1 or more always passes.
        if (!force && rng.nextDouble() > chance) {
            if (log) plugin.getLogger().info("[Variants][Gems] roll falló");
            return; // no tocó esta vez
        }

        // Cuántas piedras soltar
        int count = (min >= max) ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
        // When min >= max the count is min (min 2, max 1 gives 2). Otherwise the count is uniform
        // over [min, max] inclusive, so min 0, max 1 gives 0 or 1 with equal odds. A count of zero
        // ends here without dropping anything.
        if (count <= 0) return;

        // Player viewer para i18n (killer o primer jugador del mundo)
        Player viewer = viewerOpt != null ? viewerOpt : dead.getKiller();
        // The viewer is the given player, else the killer, else the first player listed in the
        // world; in an empty world it stays null, which makeGemSafe accepts.
        if (viewer == null && !dead.getWorld().getPlayers().isEmpty()) viewer = dead.getWorld().getPlayers().get(0);

        for (int i = 0; i < count; i++) {
            // Type and purity are rolled independently for each gem in the count.
            GemType type = pickRandomGemType();
            Purity purity = rollPurity(root);
            ItemStack gem = makeGemSafe(type, purity, viewer);
            dead.getWorld().dropItemNaturally(dead.getLocation(), gem);
            if (log) plugin.getLogger().info("[Variants][Gems] DROP -> " + type + " (" + purity + ") @ " + dead.getLocation());
        }
    }

    /* ================= helpers ================= */

    private GemType pickRandomGemType() {
        // Si solo quieres piedras de piedra, filtra aquí. Si quieres cualquiera, coge todas:
        GemType[] all = GemType.values();
        // Uniform over every GemType constant.
        return all[ThreadLocalRandom.current().nextInt(all.length)];
    }

    private Purity rollPurity(ConfigurationSection root) {
        ConfigurationSection pw = root.getConfigurationSection("purity_weights");
        // Without a purity_weights section every gem is NORMAL; the per-tier defaults below only
        // apply when the section exists but lacks a key.
        if (pw == null) return Purity.NORMAL;
        
     // pesos por defecto si faltan en config
        int wCracked  = Math.max(0, pw.getInt("CRACKED", 10));
        int wChipped  = Math.max(0, pw.getInt("CHIPPED", 25));
        int wFlawed   = Math.max(0, pw.getInt("FLAWED", 25));
        // Negative weights are clamped to 0, so a bad value removes that tier instead of shrinking
        // the bands of the others.
        int wNormal   = Math.max(0, pw.getInt("NORMAL", 25));
        // compat: si sigues teniendo GOOD en la config, súmalo a NORMAL
        wNormal       += Math.max(0, pw.getInt("GOOD", 0));
        int wFlawless = Math.max(0, pw.getInt("FLAWLESS", 12));
        int wPerfect  = Math.max(0, pw.getInt("PERFECT", 3));

        // With the default weights the sum is 10+25+25+25+12+3 = 100.
        int sum = wCracked + wChipped + wFlawed + wNormal + wFlawless + wPerfect;
        if (sum <= 0) return Purity.NORMAL;

        // r falls in [0, sum) and each weight is subtracted in order until r goes negative. With
        // the defaults, 0–9 gives CRACKED, 10–34 CHIPPED, 35–59 FLAWED, 60–84 NORMAL, 85–96
        // FLAWLESS and 97–99 PERFECT.
        int r = rng.nextInt(sum);
        if ((r -= wCracked)  < 0) return Purity.CRACKED;
        if ((r -= wChipped)  < 0) return Purity.CHIPPED;
        if ((r -= wFlawed)   < 0) return Purity.FLAWED;
        if ((r -= wNormal)   < 0) return Purity.NORMAL;
        if ((r -= wFlawless) < 0) return Purity.FLAWLESS;
        return Purity.PERFECT;
    }

    /**
     * Genera una gema usando GemItems si existe; si no, genera un ítem “hueco” (shard).
     * Intenta varias firmas por reflexión para ser tolerante a versiones.
     * viewer puede ser null.
     */
    private ItemStack makeGemSafe(GemType type, Purity purity, Player viewer) {
        // Tries three makeGem signatures in order. Any Throwable moves on to the next attempt: a
        // missing method, a failure inside the call, or a result that is not an ItemStack.
        try {
            // 1) makeGem(plugin, type, purity)
            Method m = GemItems.class.getMethod("makeGem", TheosisPlugin.class, GemType.class, Purity.class);
            return (ItemStack) m.invoke(null, plugin, type, purity);
        } catch (Throwable ignore1) {
            try {
                // 2) makeGem(type, purity)
                Method m = GemItems.class.getMethod("makeGem", GemType.class, Purity.class);
                return (ItemStack) m.invoke(null, type, purity);
            } catch (Throwable ignore2) {
                try {
                    // 3) makeGem(type)
                    Method m = GemItems.class.getMethod("makeGem", GemType.class);
                    return (ItemStack) m.invoke(null, type);
                } catch (Throwable ignore3) {
                    // Fallback: shard
                    ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
                    // This meta block only runs when all three reflective attempts have failed.
                    ItemMeta meta = it.getItemMeta();
                    if (meta != null) {
                        String keyName = "gems." + type.name() + ".name";
                        String keyLore = "gems." + type.name() + ".lore";
                        String name;
                        // If the lang lookup throws, the key itself is used as the name, which
                        // then triggers the toNice fallback below.
                        try { name = plugin.lang().format(viewer, keyName); } catch (Throwable t) { name = keyName; }
                        List<String> lore;
                        try { lore = plugin.lang().formatList(viewer, keyLore); } catch (Throwable t) { lore = Collections.emptyList(); }

                        // Fallback si no hay texto en lang: “Wind Stone”
                        if (name == null || name.equals(keyName)) {
                            // A name equal to its key means lang had no text for it; toNice turns
                            // WIND_STONE into "Wind Stone".
                            name = toNice(type.name());
                        }
                        // The §f prefix shows the name in white.
                        meta.setDisplayName("§f" + name);
                        // Lore is only set when lang returned real lines; a first line equal to
                        // the key means there was no translation.
                        if (lore != null && !lore.isEmpty() && !lore.get(0).equals(keyLore)) {
                            meta.setLore(lore);
                        }
                        // Records the purity and gem type in persistent data under the DataKeys
                        // entries, so the shard carries both values.
                        PersistentDataContainer pdc = meta.getPersistentDataContainer();
                        pdc.set(DataKeys.PURITY, PersistentDataType.STRING, purity.name());
                        pdc.set(DataKeys.GEM_TYPE, PersistentDataType.STRING, type.name());
                        it.setItemMeta(meta);
                    }
                    return it;
                }
            }
        }
    }

    /**
     * Lowercases the name, splits it on underscores and capitalises each non-empty part. Empty
     * parts are skipped, so "WIND__STONE" also becomes "Wind Stone".
     */
    private String toNice(String enumName) {
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        return sb.toString().trim();
    }

    private GemType pickLootGemType() {
        // Delegates directly to pickRandomGemType.
        return pickRandomGemType();
    }
    
    /* ============ Variantes: drop básico ============ */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onAnyMobDeath(EntityDeathEvent e) {
        // Runs on its own for every death of a tagged mob. It reads only enabled and base_chance,
        // not by_variant, min/max or purity_weights.
        if (!(e.getEntity() instanceof LivingEntity mob)) return;

        // The variant tag is read from the mob's persistent data; mobs without a non-empty value
        // return below.
        PersistentDataContainer pdc = mob.getPersistentDataContainer();
        String variantId = pdc.get(
                NamespacedKey.fromString("theosis:variant_id"),
                PersistentDataType.STRING
        );
        if (variantId == null || variantId.isEmpty()) return;

        // The enabled flag defaults to true when absent, so drops are on unless it is explicitly
        // set to false.
        if (!plugin.getConfig().getBoolean("variants.loot.gems.enabled", true)) return;

        // Probabilidad de drop por mob de variante (config)
        double chance = plugin.getConfig().getDouble("variants.loot.gems.base_chance", 0.80);
        // The drop happens only when the roll is below chance; with 0.80, a roll of 0.79 drops and
        // 0.80 does not.
        if (ThreadLocalRandom.current().nextDouble() >= chance) return;

        // Player para MSG (killer o jugador cercano)
        Player viewer = mob.getKiller();
        if (viewer == null) {
            // best starts at 32*32 = 1024, so only players within 32 blocks qualify. Comparing
            // squared distances avoids a square root, and ties go to the later player because the
            // test is <=.
            double best = 32 * 32;
            Player near = null;
            for (Player p : mob.getWorld().getPlayers()) {
                if (!p.isOnline() || p.getWorld() != mob.getWorld()) continue;
                double d2 = p.getLocation().distanceSquared(mob.getLocation());
                if (d2 <= best) { best = d2; near = p; }
            }
            viewer = near;
        }
        // With no killer and no player within 32 blocks, nothing drops.
        if (viewer == null) return;

        // Elige UNA piedra aleatoria (sin rarezas)
        GemType type = GemType.values()[ThreadLocalRandom.current().nextInt(GemType.values().length)];
        ItemStack gem = GemItems.makeGem(plugin, viewer, type);
        // A null result from makeGem skips the drop.
        if (gem == null) return;

        mob.getWorld().dropItemNaturally(mob.getLocation(), gem);
    }
}
