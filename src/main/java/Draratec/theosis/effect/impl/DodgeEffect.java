/*
 * Gives a player a chance to cancel incoming melee, sweep, projectile, thorns or magic damage when
 * their chestplate and/or leggings carry the dodge effect. onDamaged filters by damage cause, gets
 * the summed chance from chanceFromArmor capped at 50%, rolls, and on success cancels the event
 * with smoke, sound and an action-bar message. buildLore reports the chance of a single item only.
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
import java.util.Random;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class DodgeEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * One random source is shared by every damage event this listener handles.
     */
    private final Random rng = new Random();
    /**
     * Only these causes can be dodged; any other cause, such as fall or fire damage, always goes
     * through.
     */
    private static final EnumSet<EntityDamageEvent.DamageCause> ALLOWED = EnumSet.of(
            EntityDamageEvent.DamageCause.ENTITY_ATTACK,
            EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK,
            EntityDamageEvent.DamageCause.PROJECTILE,
            EntityDamageEvent.DamageCause.THORNS,
            EntityDamageEvent.DamageCause.MAGIC
    );

    @Override public String id(){ return "theosis:dodge"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.CHEST, EquipmentSlot.LEGS); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Unregisters only from EntityDamageEvent's handler list, the one event this class
        // handles.
        org.bukkit.event.entity.EntityDamageEvent.getHandlerList().unregister(this);
    }

    /**
     * HIGHEST with ignoreCancelled true: runs last and skips hits other handlers cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamaged(EntityDamageEvent e){
        if(!(e.getEntity() instanceof Player p)) return;
        if(!ALLOWED.contains(e.getCause())) return;

        double chance = chanceFromArmor(p);
        // With no dodge item equipped the total is 0, and the method returns without rolling.
        if(chance <= 0) return;

        // The roll lies in [0,1) and a dodge happens when roll ≤ chance, so a total of 0.35 dodges
        // about 35% of allowed hits.
        if(rng.nextDouble() <= chance){
            // Cancelling drops the whole hit, so the player takes no damage from it.
            e.setCancelled(true);
            p.getWorld().spawnParticle(Particle.SMOKE, p.getLocation().add(0,1,0), 12, .4,.2,.4, .01);
            p.playSound(p, Sound.ITEM_TOTEM_USE, 0.4f, 1.6f);
            p.sendActionBar(Component.text("¡Dodged!"));
        }
    }

    /**
     * Adds the chance of each slot whose item has the dodge spec, then caps the total.
     */
    private double chanceFromArmor(Player p){
        double total = 0.0;
        // Only these two slots are visited, so the default branch of the switch below is never
        // reached.
        for(EquipmentSlot slot : new EquipmentSlot[]{ EquipmentSlot.CHEST, EquipmentSlot.LEGS }){
            ItemStack item = switch (slot){
                case CHEST -> p.getInventory().getChestplate();
                case LEGS  -> p.getInventory().getLeggings();
                default -> null;
            };
            EffectSpec spec = getSpec(item, id());
            if(spec == null) continue;
            // Level is clamped to 1..4 before the default chance is looked up.
            int lvl = Math.max(1, Math.min(4, spec.level));
            // A "chance" value in params replaces the level table for that item only.
            double part = ((Number) spec.params.getOrDefault("chance",
                    switch(lvl){ case 1 -> 0.10; case 2 -> 0.15; case 3 -> 0.20; default -> 0.25; })).doubleValue();
            total += part;
        }
        // Chest at level 4 (0.25) plus legs at level 3 (0.20) gives 0.45, two level-4 items give
        // exactly 0.50, and params of 0.4 + 0.3 = 0.70 are cut to 0.50.
        return Math.min(total, 0.50);
    }

    private EffectSpec getSpec(ItemStack item, String id){
        // Returns null for a missing item or meta, missing or empty JSON, a parse failure or no
        // matching id; the first match wins.
        if(item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if(json == null || json.isEmpty()) return null;
        try { List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            for(EffectSpec s : list) if(id.equals(s.id)) return s;
        }catch (Exception ignored){}
        return null;
    }

    /**
     * Formats for the first online player found, or uses the plugin's plain text when nobody is
     * online.
     */
    private String tr(String key) { var tp = TheosisPlugin.inst(); Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key); }
    @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale l) {
        // Shows one item's chance (level table if unset), not the combined, capped total.
        int lvl = Math.max(1, Math.min(4, spec.level));
        double ch = ((Number) spec.params.getOrDefault("chance",
                switch(lvl){ case 1 -> 0.10; case 2 -> 0.15; case 3 -> 0.20; default -> 0.25; })).doubleValue();
        // The chance is shown as a rounded percentage, so 0.15 becomes "15".
        String line = tr("effects.DODGE.desc").replace("{chance}", String.valueOf((int)Math.round(ch*100)));
        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
