/*
 * Heals a player by a share of the damage they deal when the weapon's spec for this effect is
 * present and a random roll succeeds. Melee hits read the spec from the main-hand item at damage
 * time. Ranged hits cannot do that, so bow shots and thrown tridents copy the spec's percent and
 * chance onto the projectile's persistent data as a text pair, which the hit handler parses back.
 * Both paths end in healPlayer, which caps health at the maximum, and feedback, which shows
 * hearts, a sound and the amount. register must run first because it creates the projectile key.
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
import java.util.Random;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class LifestealEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    private final Random rng = new Random();

    private Plugin plugin;
    /**
     * Key for the packed "percent,chance" string on projectiles; it is created in register, and
     * every handler relies on it.
     */
    private NamespacedKey LS_PROJ_KEY;

    @Override public String id() { return "theosis:lifesteal"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        this.LS_PROJ_KEY = new NamespacedKey(plugin, "lifesteal_proj");
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[FX] Listener ON para " + id());
    }

    @Override public void unregister(Plugin plugin, EffectManager manager) {
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
        EntityShootBowEvent.getHandlerList().unregister(this);
        ProjectileLaunchEvent.getHandlerList().unregister(this);
    }

    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        ItemStack bow = e.getBow();
        EffectSpec spec = getSpec(bow);
        if (spec == null) return;

        // Defaults are 4% of the damage and a 25% proc chance; a param that is present must be
        // numeric, since it is cast to Number.
        double pct = ((Number) spec.params.getOrDefault("percent", 0.04)).doubleValue();
        double chance = ((Number) spec.params.getOrDefault("proc_chance", 0.25)).doubleValue();

        // Stored as "percent,chance" and read back when the projectile hits
        Projectile proj = (Projectile) e.getProjectile();
        // Double's string form always uses a dot, so 0.04 and 0.25 pack as "0.04,0.25" and the
        // comma stays an unambiguous separator for split.
        proj.getPersistentDataContainer().set(LS_PROJ_KEY, PersistentDataType.STRING, pct + "," + chance);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        // Thrown tridents do not pass through onShoot, so their spec comes from the main hand,
        // which must still hold a trident at launch.
        if (!(e.getEntity() instanceof Trident tri)) return;
        if (!(tri.getShooter() instanceof Player p)) return;
        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType() != Material.TRIDENT) return;

        EffectSpec spec = getSpec(main);
        if (spec == null) return;

        double pct = ((Number) spec.params.getOrDefault("percent", 0.04)).doubleValue();
        double chance = ((Number) spec.params.getOrDefault("proc_chance", 0.25)).doubleValue();
        tri.getPersistentDataContainer().set(LS_PROJ_KEY, PersistentDataType.STRING, pct + "," + chance);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // A projectile damager is handled entirely from its stored pair and then returns, so the
        // shooter's current hand item does not matter for ranged hits.
        if (e.getDamager() instanceof Projectile proj) {
            if (!(proj.getShooter() instanceof Player shooter)) return;
            String packed = proj.getPersistentDataContainer().get(LS_PROJ_KEY, PersistentDataType.STRING);
            // Projectiles without the key were launched without this effect.
            if (packed == null) return;

            String[] sp = packed.split(",");
            double pct = parseDoubleSafe(sp, 0, 0.04);
            double chance = parseDoubleSafe(sp, 1, 0.25);

            // The heal happens when nextDouble, in [0,1), is at most chance: 0.25 heals on about a
            // quarter of hits, and 1 or more heals on every hit.
            if (rng.nextDouble() > chance) return;
            // Uses final damage after reductions, so 10 final damage at 0.04 heals 0.4.
            double heal = e.getFinalDamage() * pct;
            healPlayer(shooter, heal);
            feedback(shooter, heal);
            return;
        }

        if (e.getDamager() instanceof Player p) {
            // Creative and spectator players get no melee heal; the projectile path above has no
            // such check.
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand == null || hand.getType() == Material.AIR) return;
            if (!isWeapon(hand.getType())) return;

            EffectSpec spec = getSpec(hand);
            if (spec == null) return;

            double pct = ((Number) spec.params.getOrDefault("percent", 0.04)).doubleValue();
            double chance = ((Number) spec.params.getOrDefault("proc_chance", 0.25)).doubleValue();
            if (rng.nextDouble() > chance) return;

            double heal = e.getFinalDamage() * pct;
            healPlayer(p, heal);
            feedback(p, heal);
        }
    }

    private void healPlayer(Player p, double heal) {
        // Clamps to the current max-health attribute: 19.5 health plus a 2 heal with a maximum of
        // 20 gives 20.
        double max = p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        p.setHealth(Math.min(max, p.getHealth() + heal));
    }

    private void feedback(Player p, double heal) {
        p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 1.2, 0), 3, 0.2, 0.2, 0.2, 0.01);
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);
        // Locale.US fixes a dot and one decimal place, so a heal of 0.4 shows as "+0.4".
        p.sendActionBar(Component.text("Lifesteal: +" + String.format(java.util.Locale.US, "%.1f", heal) + " ❤"));
    }

    private double parseDoubleSafe(String[] sp, int idx, double def) {
        // A missing field or non-numeric text falls back to the default, so a malformed pair still
        // applies 4% and 25%.
        try { return (sp.length > idx) ? Double.parseDouble(sp[idx]) : def; }
        catch (Exception ignored) { return def; }
    }

    /**
     * Returns the first spec with this effect's id from the item's JSON list; missing data or any
     * parsing failure yields null.
     */
    private EffectSpec getSpec(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer c = item.getItemMeta().getPersistentDataContainer();
        String json = c.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return null;
            for (EffectSpec s : list) if (id().equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private boolean isWeapon(Material m) {
        String n = m.name();
        // Suffix matching on the enum name means "BOW" covers both BOW and CROSSBOW, so ranged
        // weapons also qualify when used in melee.
        return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("MACE") || n.endsWith("BOW") || n.equals("TRIDENT");
    }

    /**
     * Uses the first online player's formatting when someone is online, otherwise the plain
     * lookup.
     */
    private String tr(String key) { var tp = TheosisPlugin.inst(); var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); return any != null ? tp.lang().format(any, key) : tp.lang().get(key); }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // Both values are shown as whole percentages: percent 0.04 becomes 4 and proc_chance 0.25
        // becomes 25, filling {percent} and {chance} in the translated line.
        double percent = ((Number) spec.params.getOrDefault("percent", 0.04)).doubleValue() * 100.0;
        int chance = (int) Math.round(((Number)spec.params.getOrDefault("proc_chance", 0.25)).doubleValue() * 100);

        String line = tr("effects.LIFESTEAL.desc")
                .replace("{percent}", String.valueOf((int)Math.round(percent)))
                .replace("{chance}", String.valueOf(chance));

        return List.of(Component.text("• " + line));
    }
}
