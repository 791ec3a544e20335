/*
 * Boosts the damage a player deals to pillagers, vindicators, evokers, ravagers and illusioners
 * when the held sword, axe or mace carries this effect. register subscribes the listener and loads
 * the per-level multipliers, falling back to 1.10/1.20/1.30 when the config list is missing or
 * empty. onHit looks the effect up in the weapon's stored JSON and multiplies the damage.
 * buildLore renders a level-based percentage line.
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

public final class SlayerIllagerEffect implements CustomEffect, Listener {

    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    private static final Set<EntityType> TYPES = EnumSet.of(
            EntityType.PILLAGER, EntityType.VINDICATOR, EntityType.EVOKER, EntityType.RAVAGER, EntityType.ILLUSIONER
    );

    @Override public String id() { return "theosis:slayer_illager"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    private List<Double> mults;

    @Override
    public void register(Plugin pl, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, pl);
        mults = pl.getConfig().getDoubleList("effects.slayer_illager.mult_per_level");
        if (mults == null || mults.isEmpty()) mults = List.of(1.10,1.20,1.30);
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        // Unregisters from the damage-event handler list alone, which is the only event onHit
        // listens to.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * HIGHEST applies the multiplier after lower-priority listeners, and cancelled hits are
     * skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity le)) return;
        if (!TYPES.contains(le.getType())) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType()==Material.AIR) return;
        String n = main.getType().name();
        // Material names decide which items count as weapons; pickaxes fail the _AXE suffix
        // because their names end in PICKAXE.
        if (!(n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_MACE") || n.equals("MACE"))) return;

        EffectSpec s = getSpec(main, id()); if (s == null) return;
        int lvl = Math.max(1, Math.min(3, s.level));
        // If config lists [1.5, 2.0, 2.5], level 1 multiplies by 1.5, so 8 damage becomes 12; a
        // list shorter than the level uses 1.10 + 0.10 per extra level.
        double mult = (mults.size() >= lvl) ? mults.get(lvl - 1) : (1.10 + 0.10 * (lvl - 1));
        e.setDamage(e.getDamage() * mult);
    }

    /**
     * Returns the first spec whose id matches from the item's JSON effect list. Missing metadata,
     * an empty value or malformed JSON make it return null.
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
    /**
     * Resolves the text through the language service, formatting it for the first online player if
     * any player is online, and otherwise using a plain lookup.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale loc) {
        int lvl = Math.max(1, Math.min(3, spec.level));
        // Ten percent per clamped level, so level 2 shows 20; mults is not consulted here.
        int pct = 10 * lvl;
        String line = tr("effects.SLAYER_ILLAGER.desc")
                .replace("{percent}", String.valueOf(pct));
        return List.of(Component.text("• " + line));
    }
}
