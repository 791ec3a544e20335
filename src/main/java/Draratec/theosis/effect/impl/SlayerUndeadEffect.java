/*
 * Raises the damage a player deals to undead living targets by a fraction that depends on the
 * effect's level on the item in the player's main hand. onHit filters each hit through isUndead
 * and asPlayer. getLevel then reads the level from the item's stored JSON effect list, and
 * percentForLevel turns that level into a fraction taken from plugin config or a fixed table.
 * buildLore renders the tooltip line from the same clamped level table and translates it through
 * tr. The listener only acts between register and unregister.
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

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.EntityCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Aumenta el daño de la mano principal contra monstruos "undead". */
public final class SlayerUndeadEffect implements CustomEffect, Listener {

    /**
     * Gson needs this reified generic type to deserialize the stored JSON array into a List of
     * EffectSpec.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override public String id() { return "theosis:slayer_undead"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override public void register(org.bukkit.plugin.Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    @Override public void unregister(org.bukkit.plugin.Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
    }

    /**
     * HIGHEST applies the multiplier after lower-priority handlers have set the base damage, and
     * cancelled hits are skipped entirely.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity target)) return;
        if (!isUndead(target)) return;

        // Projectiles count when a player shot them, and the bonus then reads whatever is in the
        // shooter's main hand at impact time.
        Player attacker = asPlayer(e.getDamager());
        if (attacker == null || attacker.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack hand = attacker.getInventory().getItemInMainHand();
        int level = getLevel(hand, id());
        // getLevel returns 0 only when the effect is absent or the data can't be read, so this
        // skips untagged items.
        if (level <= 0) return;

        double bonus = percentForLevel(level); // ej: 0.20 = +20%
        if (bonus <= 0.0) return;

        // With level 2 and no config value the bonus is 0.10, so a hit of 8.0 becomes 8.0 × 1.10 =
        // 8.8.
        e.setDamage(e.getDamage() * (1.0 + bonus));
    }

    private Player asPlayer(org.bukkit.entity.Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof org.bukkit.entity.Projectile proj
                && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    private boolean isUndead(LivingEntity le) {
        try {
            // Category lookup is the primary test, and any error drops to the explicit list of
            // zombie, skeleton, phantom, wither and undead horse types.
            return le.getCategory() == EntityCategory.UNDEAD;
        } catch (Throwable ignore) {
            // fallback para APIs sin getCategory()
            return (le instanceof org.bukkit.entity.Zombie)
                    || (le instanceof org.bukkit.entity.Drowned)
                    || (le instanceof org.bukkit.entity.Husk)
                    || (le instanceof org.bukkit.entity.PigZombie)
                    || (le instanceof org.bukkit.entity.Skeleton)
                    || (le instanceof org.bukkit.entity.Stray)
                    || (le instanceof org.bukkit.entity.WitherSkeleton)
                    || (le instanceof org.bukkit.entity.Phantom)
                    || (le instanceof org.bukkit.entity.Wither)
                    || (le.getType() == EntityType.SKELETON_HORSE)
                    || (le.getType() == EntityType.ZOMBIE_HORSE);
        }
    }

    private int getLevel(ItemStack item, String effId) {
        if (item == null || !item.hasItemMeta()) return 0;
        // All custom effects live as one JSON string in the item's persistent data under the
        // shared custom-effects key.
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return 0;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return 0;
            // The first matching id wins, and a stored level of 0 or below is raised to 1 so a
            // present effect always counts; malformed JSON falls through to 0.
            for (EffectSpec s : list) if (effId.equals(s.id)) return Math.max(1, s.level);
        } catch (Exception ignored) {}
        return 0;
    }

    /** Porcentaje desde config; default por nivel: 1→5, 2→10, 3→15. */
    private double percentForLevel(int level) {
        try {
            Plugin cfg = Bukkit.getPluginManager().getPlugin("Theosis");
            if (cfg != null) {
                // Config values are fractions per level, for example percent_by_level.2 set to
                // 0.25 means +25%. A missing key yields NaN and uses the table, and a negative
                // value becomes 0, which onHit then ignores.
                double v = cfg.getConfig().getDouble("effects.slayer_undead.percent_by_level." + level, Double.NaN);
                if (!Double.isNaN(v)) return Math.max(0.0, v);
            }
        } catch (Throwable ignored) {}
        // Levels outside 1–3 are clamped, so level 5 uses the 0.15 of level 3 and level 0 uses
        // 0.05.
        return switch (Math.max(1, Math.min(3, level))) {
            case 1 -> 0.05;
            case 2 -> 0.10;
            default -> 0.15;
        };
    }

    /* ===================== Lore localizado ===================== */
    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        // Text is formatted with the first online player's language when anyone is online,
        // otherwise with the plain default lookup.
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // Mostrar justo en el % esperado por nivel (sin apilar ×)
        int lvl = Math.max(1, Math.min(3, spec.level));
        // The tooltip uses the fixed 5/10/15 table on the clamped level and does not read the
        // config.
        double percent = switch (lvl) { case 1 -> 5.0; case 2 -> 10.0; default -> 15.0; };
        // The int cast drops the decimal so the placeholder shows 10 rather than 10.0.
        String line = tr("effects.SLAYER_UNDEAD.desc").replace("{percent}", String.valueOf((int) percent));
        return List.of(Component.text("• " + line));
    }
}
