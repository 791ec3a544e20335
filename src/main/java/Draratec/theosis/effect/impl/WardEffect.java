/*
 * Reduces damage taken by a living entity according to theosis:ward levels stored on its armor
 * pieces. On each damage event, onDamage rebuilds its settings from effects.ward on top of
 * built-in defaults, then drops ignored causes and small hits. It collects one level per warded
 * piece through wardLevelOn, sorts them highest first and weights them with stacking coefficients.
 * The sums are capped, scaled down when a Player is the damager, and applied as a flat cut
 * followed by a percentage cut. buildLore describes the flat value from the built-in defaults, not
 * from config.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class WardEffect implements CustomEffect, Listener {

    /**
     * Gson target type for decoding the CUSTOM_EFFECTS JSON in wardLevelOn.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>() {}.getType();

    @Override public String id() { return "theosis:ward"; }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        // The four armor slots, which match the pieces that onDamage scans through
        // getArmorContents.
        return EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[FX] Listener ON para " + id());
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // onDamage listens for EntityDamageEvent, so removing this listener from that handler list
        // disconnects it.
        EntityDamageEvent.getHandlerList().unregister(this);
    }

    // ---------- Defaults ----------
    // Flats por nível (I, II, III)
    private final Map<Integer, Double> defaultFlatByLevel = Map.of(
            1, 1.0, 2, 1.5, 3, 2.0
    );
    // Cap total de redução (flat somado). 6.0 = até -3 corações.
    private double defaultCapTotal = 6.0;

    /**
     * HIGHEST priority lets most other handlers set the damage first, and ignoreCancelled skips
     * events already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        double dmg = e.getDamage();
        // Zero or negative damage returns before any config is read.
        if (dmg <= 0) return;

        // ===== Lê defaults/overrides do config.yml (caminho: effects.ward) =====
        var plugin = TheosisPlugin.inst();
        // Config is read again on every damage event; nothing is cached between events.
        var root = plugin.getConfig().getConfigurationSection("effects.ward");

        // Defaults (usados se faltar algo no yml)
        Map<Integer, Double>   flatByLvl  = new java.util.HashMap<>(defaultFlatByLevel);
        // This map starts empty, so the percentage cut is 0 unless percent_by_level is configured.
        Map<Integer, Double>   pctByLvl   = new java.util.HashMap<>(); // fração real (0..1)
        // The i-th highest level is multiplied by the i-th coefficient, so a piece beyond the list
        // length adds nothing.
        List<Double>           stackCoeffs = List.of(1.0, 0.60, 0.36, 0.21);
        double                 capHp       = defaultCapTotal; // cap principal em HP
        double                 capPct      = 0.30;             // cap em fração
        double                 minThr      = 1.0;
        double                 pvpMul      = 0.60;
        // Default causes that are never reduced; a non-empty ignore_causes list replaces this
        // whole set.
        Set<EntityDamageEvent.DamageCause> ignore =
                java.util.EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
        // default ignore básico
        ignore.add(EntityDamageEvent.DamageCause.VOID);
        ignore.add(EntityDamageEvent.DamageCause.WORLD_BORDER);
        ignore.add(EntityDamageEvent.DamageCause.STARVATION);
        ignore.add(EntityDamageEvent.DamageCause.SUICIDE);
        ignore.add(EntityDamageEvent.DamageCause.CUSTOM);

        if (root != null) {
            var flatSec = root.getConfigurationSection("flat_by_level");
            if (flatSec != null) {
                for (String k : flatSec.getKeys(false)) {
                    // Configured keys are merged over the defaults, so a key 2 with value 3.0
                    // replaces 1.5 while levels 1 and 3 keep theirs; non-numeric keys are skipped.
                    try { flatByLvl.put(Integer.parseInt(k), flatSec.getDouble(k)); } catch (NumberFormatException ignored) {}
                }
            }
            var pctSec = root.getConfigurationSection("percent_by_level"); // fração (0..1)
            if (pctSec != null) {
                for (String k : pctSec.getKeys(false)) {
                    try { pctByLvl.put(Integer.parseInt(k), pctSec.getDouble(k)); } catch (NumberFormatException ignored) {}
                }
            }
            var coeffs = root.getDoubleList("stack_coeffs");
            // An empty or missing stack_coeffs list keeps the four defaults.
            if (!coeffs.isEmpty()) stackCoeffs = coeffs;

            capHp  = root.getDouble("cap_total_hp",  capHp);
            capPct = root.getDouble("cap_total_pct", capPct);
            minThr = root.getDouble("min_damage_threshold", minThr);
            pvpMul = root.getDouble("pvp_multiplier", pvpMul);

            List<String> ig = root.getStringList("ignore_causes");
            // A configured list replaces the defaults, so listing only FALL stops VOID and the
            // others from being ignored; unknown names are skipped.
            if (!ig.isEmpty()) {
                ignore = java.util.EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
                for (String s : ig) {
                    try { ignore.add(EntityDamageEvent.DamageCause.valueOf(s.toUpperCase(Locale.ROOT))); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        }

        // ===== Filtros rápidos =====
        if (ignore.contains(e.getCause())) return;        // ignora causas configuradas
        // The threshold is compared against the raw incoming damage, before any reduction.
        if (dmg < minThr) return;                         // abaixo do limiar mínimo

        // ===== Coleta níveis de ward =====
        List<Integer> levels = new java.util.ArrayList<>(4);
        var eq = le.getEquipment();
        if (eq != null) {
            // Each armor piece contributes at most one level; wardLevelOn returns 0 for null or
            // unmarked pieces, and those are not added.
            for (ItemStack piece : eq.getArmorContents()) {
                int lvl = wardLevelOn(piece);
                if (lvl > 0) levels.add(lvl);
            }
        }
        if (levels.isEmpty()) return;

        // Maiores primeiro
        levels.sort(java.util.Collections.reverseOrder());

        // Soma ponderada
        double flatSum = 0.0;
        double pctSum  = 0.0;
        // Example with pieces at levels 3 and 1 and default settings: sorted [3, 1], flatSum =
        // 1.0·2.0 + 0.60·1.0 = 2.6, pctSum = 0.
        for (int i = 0; i < levels.size() && i < stackCoeffs.size(); i++) {
            double c = stackCoeffs.get(i);
            int lvl  = levels.get(i);
            flatSum += c * flatByLvl.getOrDefault(lvl, 0.0);
            pctSum  += c * pctByLvl.getOrDefault(lvl, 0.0);   // fração (0..1)
        }

        // ===== Caps =====
        // Cap por HP (padrão)
        flatSum = Math.max(0, Math.min(flatSum, capHp));
        // Cap por fração
        pctSum = Math.max(0, Math.min(pctSum, capPct)); // se não for usar, setar capPct = 1.0 no yml

        // PvP: dano vindo de jogador reduz a proteção
        boolean isPvP = (e instanceof EntityDamageByEntityEvent dbe)
                && (dbe.getDamager() instanceof org.bukkit.entity.Player);
        // Scaling comes after the caps, so in PvP the cut can fall below the cap: 2.6 × 0.60 =
        // 1.56. Only a damager that is itself a Player counts.
        if (isPvP) {
            flatSum *= pvpMul;
            pctSum  *= pvpMul;
        }

        // Ordem: flat → pct
        double afterFlat = Math.max(0.0, dmg - flatSum);
        // Flat comes before percent. With damage 10, flat 2.6 and pct 0.1, afterFlat = 7.4 and the
        // result is 7.4 × 0.9 = 6.66; a flat sum above the damage floors the result at 0.
        double afterPct  = afterFlat * (1.0 - pctSum);
        e.setDamage(Math.max(0.0, afterPct));
    }

    // Lê CUSTOM_EFFECTS na PDC e retorna o nível do Ward (0 se ausente)
    private int wardLevelOn(ItemStack it) {
        // Uses the first theosis:ward spec in the list, clamps negative levels to 0, and turns any
        // parse failure into 0.
        if (it == null || !it.hasItemMeta()) return 0;
        var pdc = it.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return 0;
        try {
            List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            for (EffectSpec s : specs) {
                if ("theosis:ward".equals(s.id)) return Math.max(0, s.level);
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    // i18n helper (usa um Player qualquer só para resolver o locale)
    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        var any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    // Gera a linha de lore
    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // The level is at least 1. The flat value comes from the built-in defaultFlatByLevel field
        // through reflection; levels without an entry use level 3's value, and any failure keeps
        // 2.0.
        int lvl = Math.max(1, spec.level);
        double flat = 2.0;
        try {
            // lê os defaults do campo via reflexão
            var f = getClass().getDeclaredField("defaultFlatByLevel");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            var defaults = (java.util.Map<Integer,Double>) f.get(this);
            flat = defaults.getOrDefault(lvl, defaults.getOrDefault(3, 2.0));
        } catch (Throwable ignored) {}
        // Example at level 3: flat 2.0 gives {flat} "2" and {hearts} "1.0"; at level 1, flat 1.0
        // gives "1" and "0.5".
        String hearts = String.format(Locale.ROOT, "%.1f", flat / 2.0);
        // número romano
        String roman = switch (Math.min(lvl,10)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };

        // The translated text may contain {roman}, {flat} and {hearts} placeholders; any that are
        // missing are simply not replaced.
        String line = tr("effects.WARD.desc")
                .replace("{roman}", roman)
                .replace("{flat}", String.format(Locale.ROOT, "%.0f", flat))
                .replace("{hearts}", hearts);
        return List.of(Component.text("• " + line));
    }
}
