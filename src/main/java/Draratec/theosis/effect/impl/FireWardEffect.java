/*
 * Reduces fire-type damage to players for each perk piece worn in the chest and feet slots, and
 * shortens burning. The multipliers of the pieces found are multiplied together. The largest burn
 * reduction among them cuts the remaining fire ticks, but only on burn-tick damage.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Fire Ward: each equipped piece reduces fire damage; burn time is shortened by the highest level worn. */
public final class FireWardEffect implements CustomEffect, Listener {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    /**
     * Fire-type causes that this listener handles.
     */
    private static final EnumSet<DamageCause> FIRE_CAUSES = EnumSet.of(
            DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.LAVA, DamageCause.HOT_FLOOR
    );

    @Override public String id() { return "theosis:fire_ward"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.CHEST, EquipmentSlot.FEET); }

    @Override
    public void register(Plugin p, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, p);
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        // This is the only event handler the class declares.
        EntityDamageEvent.getHandlerList().unregister(this);
    }

    /**
     * At HIGHEST priority the scaling runs after listeners at lower priorities have set the
     * damage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFire(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!FIRE_CAUSES.contains(e.getCause())) return;

        double mult = 1.0; int reduceTicksPct = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.FEET}) {
            ItemStack it = (slot == EquipmentSlot.CHEST) ? p.getInventory().getChestplate() : p.getInventory().getBoots();
            EffectSpec s = getSpec(it, id());
            if (s == null) continue;
            // Clamps the level to 1..3, so 0 or negative acts as 1 and anything above 3 acts as 3.
            int lvl = Math.max(1, Math.min(3, s.level));
            double m = switch (lvl) { case 1 -> 0.85; case 2 -> 0.75; default -> 0.65; };
            int rt = switch (lvl) { case 1 -> 25; case 2 -> 50; default -> 75; };
            // Example: a level 1 chest and level 3 boots give 0.85 * 0.65 = 0.5525, about 45% less
            // damage. Two level 3 pieces give 0.4225.
            mult *= m; // stacks multiplicatively across pieces
            // Takes the largest burn reduction, not a sum. The 90 cap is above the largest table
            // value, 75.
            reduceTicksPct = Math.min(90, Math.max(reduceTicksPct, rt));
        }

        // The multiplier stays at 1.0 only when no perk piece was found.
        if (mult < 1.0) e.setDamage(e.getDamage() * mult);
        // Each burn tick cuts the remaining time again. With 200 ticks left and 50%, it drops to
        // 200 - 100 = 100.
        if (e.getCause() == DamageCause.FIRE_TICK && reduceTicksPct > 0) {
            int cur = p.getFireTicks();
            // Integer math rounds the reduction down: with 199 ticks and 50%, 199*50/100 = 99,
            // leaving 100.
            int newTicks = Math.max(0, cur - (cur * reduceTicksPct / 100));
            p.setFireTicks(newTicks);
        }
    }

    private EffectSpec getSpec(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            // A null list or bad JSON ends in the catch and counts as no spec.
            for (EffectSpec s : list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        int lvl = Math.max(1, Math.min(3, spec.level));
        // These are the single-piece damage reductions (1 - 0.85, 1 - 0.75, 1 - 0.65) as percents.
        // burn matches the rt table.
        int red = (lvl == 1) ? 15 : (lvl == 2) ? 25 : 35;
        int burn = (lvl == 1) ? 25 : (lvl == 2) ? 50 : 75;
        String line = tr("effects.FIRE_WARD.desc");
        line = line.replace("{red}", String.valueOf(red)).replace("{burn}", String.valueOf(burn));
        return List.of(Component.text("• " + line));
    }
}
