/*
 * Multiplies the damage a player deals to spiders, cave spiders, silverfish and endermites when
 * the main-hand sword, axe or mace carries this effect. register loads per-level multipliers from
 * config and falls back to 1.10/1.20/1.30. onHit reads the effect level from the item's stored
 * JSON through getSpec and scales the event damage. buildLore renders the tooltip line with a
 * percentage chosen by level.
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
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class SlayerArthropodEffect implements CustomEffect, Listener {

    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    private static final Set<EntityType> TYPES = EnumSet.of(
            EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.SILVERFISH, EntityType.ENDERMITE
    );

    @Override public String id() { return "theosis:slayer_arthropod"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    private List<Double> mults;

    @Override
    public void register(Plugin pl, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, pl);
        mults = pl.getConfig().getDoubleList("effects.slayer_arthropod.mult_per_level");
        if (mults == null || mults.isEmpty()) mults = List.of(1.10,1.20,1.30);
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * HIGHEST runs after lower-priority listeners have adjusted the damage, and ignoreCancelled
     * skips hits that were already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity le)) return;
        if (!TYPES.contains(le.getType())) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType()==Material.AIR) return;
        String n = main.getType().name();
        // Weapons are recognised by material name, so any material ending in _SWORD or _AXE
        // counts, plus MACE; pickaxes do not, because their names end in PICKAXE.
        if (!(n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("MACE") || n.endsWith("_MACE"))) return;

        EffectSpec s = getSpec(main, id()); if (s == null) return;
        // Stored levels outside 1..3 are clamped, so level 5 acts as 3 and level 0 acts as 1.
        int lvl = Math.max(1, Math.min(3, s.level));
        // A short config list falls back to the formula: with a list of [1.05] and level 2, the
        // size check fails and 1.20 is used, so 6 damage becomes 7.2.
        double mult = (mults.size() >= lvl) ? mults.get(lvl - 1) : (1.10 + 0.10 * (lvl - 1));
        e.setDamage(e.getDamage() * mult);
    }

    /**
     * Returns the first entry in the item's stored JSON list whose id matches. Missing metadata,
     * an empty string or JSON that fails to parse all yield null, which onHit treats as no effect.
     */
    private EffectSpec getSpec(ItemStack item, String fx) {
        if (item == null || !item.hasItemMeta()) return null;
        var c = item.getItemMeta().getPersistentDataContainer();
        String json = c.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try { var list = JsonUtil.GSON.<List<EffectSpec>>fromJson(json, LIST); if (list==null) return null;
            for (var s : list) if (fx.equals(s.id)) return s; } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale loc) {
        int lvl = Math.max(1, Math.min(3, spec.level));
        // The percentage shown comes from this switch alone and does not read mults.
        double pct = switch (lvl) { case 1 -> 5; case 2 -> 10; default -> 15; };
        String line = tr("effects.SLAYER_ARTHROPOD.desc")
                .replace("{percent}", String.valueOf((int)pct));
        return List.of(Component.text("• " + line));
    }
}
