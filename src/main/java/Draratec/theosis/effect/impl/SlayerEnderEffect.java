/*
 * Scales up the damage a player deals to endermen, endermites, shulkers and the ender dragon when
 * the main-hand sword, axe or mace carries this effect. Per-level multipliers are read from config
 * in register, with 1.10/1.20/1.30 as the fallback. onHit finds the effect's level in the weapon's
 * JSON data through getSpec and multiplies the event damage. buildLore shows ten percent per
 * level.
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

public final class SlayerEnderEffect implements CustomEffect, Listener {

    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    private static final Set<EntityType> TYPES = EnumSet.of(
            EntityType.ENDERMAN, EntityType.ENDERMITE, EntityType.SHULKER, EntityType.ENDER_DRAGON
    );

    @Override public String id() { return "theosis:slayer_end"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    private List<Double> mults;

    @Override
    public void register(Plugin pl, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, pl);
        mults = pl.getConfig().getDoubleList("effects.slayer_end.mult_per_level");
        if (mults == null || mults.isEmpty()) mults = List.of(1.10,1.20,1.30);
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        // Only the damage-event handler list is touched, because onHit is the only handler this
        // class declares.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * Runs after lower-priority listeners have set the damage, and never on a hit that was already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity le)) return;
        if (!TYPES.contains(le.getType())) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType()==Material.AIR) return;
        String n = main.getType().name();
        // The weapon check is a name-suffix match: any *_SWORD, *_AXE or *_MACE material, or MACE
        // itself; *_PICKAXE names fail the _AXE suffix.
        if (!(n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("MACE") || n.endsWith("_MACE"))) return;

        EffectSpec s = getSpec(main, id()); if (s == null) return;
        // Clamping keeps the level in 1..3, so a corrupted or higher stored level cannot index
        // past the list.
        int lvl = Math.max(1, Math.min(3, s.level));
        // With the default list, level 3 reads index 2 and gives 1.30; a two-entry config list at
        // level 3 falls back to 1.10 + 0.20 = 1.30.
        double mult = (mults.size() >= lvl) ? mults.get(lvl - 1) : (1.10 + 0.10 * (lvl - 1));
        e.setDamage(e.getDamage() * mult);
    }

    /**
     * Parses the JSON list stored under CUSTOM_EFFECTS and returns the first spec with the given
     * id. Absent data, an empty string or a parse exception give null, and onHit then leaves the
     * damage alone.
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
        // The shown value is 10 per clamped level and does not depend on the configured
        // multipliers.
        int pct = 10 * lvl;
        String line = tr("effects.SLAYER_ENDER.desc")
                .replace("{percent}", String.valueOf(pct));
        return List.of(Component.text("• " + line));
    }
}
