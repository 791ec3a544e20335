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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Claridad: al recibir daño, recibes Resistance I por 3–5 s según nivel. Cooldown por nivel. */
@SuppressWarnings("deprecation")
public final class ClarityEffect implements CustomEffect, Listener {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * Maps a player UUID to the wall-clock millisecond at which the effect may next fire; each
     * trigger overwrites the entry.
     */
    private final Map<UUID, Long> cd = new HashMap<>();

    @Override public String id(){ return "theosis:clarity"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.HEAD); }

    @Override public void register(Plugin p, EffectManager m){
        Bukkit.getPluginManager().registerEvents(this,p);
    }
    @Override public void unregister(Plugin p, EffectManager m){
        // Unregisters only from EntityDamageEvent's handler list, which is the single event this
        // class handles.
        org.bukkit.event.entity.EntityDamageEvent.getHandlerList().unregister(this);
    }

    /**
     * Damage that an earlier handler already cancelled is skipped, so it neither triggers the
     * effect nor starts the cooldown.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamaged(EntityDamageEvent e){
        if(!(e.getEntity() instanceof Player p)) return;
        // Only the helmet slot is read.
        EffectSpec spec = getSpec(p.getInventory().getHelmet(), id()); if(spec==null) return;

        // Level is clamped to 1..3: a level of 0 acts as 1 and a level of 5 acts as 3.
        int lvl = Math.max(1, Math.min(3, spec.level));
        // Durations are in ticks, so 60 ticks is 3 s at 20 ticks per second.
        int dur = switch (lvl){ case 1 -> 60; case 2 -> 80; default -> 100; }; // 3–5 s
        long cdMs = switch (lvl){ case 1 -> 12_000; case 2 -> 10_000; default -> 8_000; };

        long now = System.currentTimeMillis();
        long next = cd.getOrDefault(p.getUniqueId(), 0L);
        // A player with no entry defaults to 0, so their first hit always passes; a level 2
        // trigger at time T sets the next time to T+10000, and a hit 4000 ms later returns here.
        if(now < next) return;

        // Amplifier 0 means Resistance I, and the three flags are ambient, show particles and show
        // icon.
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, dur, 0, true, true, true));
        p.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p.getLocation().add(0,1,0), 8, .2,.2,.2, 0);
        p.playSound(p, Sound.ITEM_SHIELD_BLOCK, 0.6f, 1.4f);
        cd.put(p.getUniqueId(), now + cdMs);
    }

    private EffectSpec getSpec(ItemStack item, String key){
        if(item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if(json == null || json.isEmpty()) return null;
        try { List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for(EffectSpec s : list) if(key.equals(s.id)) return s;
        }catch (Exception ignored){}
        return null;
    }

    private String tr(String key) { var tp = TheosisPlugin.inst(); Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key); }

    @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
        // Repeats the clamp and the tables from onDamaged, so any change there must be copied
        // here: level 3 gives 100/20 = 5 s and 8000/1000 = 8 s of cooldown.
        int lvl = Math.max(1, Math.min(3, spec.level));
        int durTicks = (lvl == 1) ? 60 : (lvl == 2) ? 80 : 100;
        int sec = durTicks / 20;
        int cd = ((lvl == 1) ? 12000 : (lvl == 2) ? 10000 : 8000) / 1000;
        String line = tr("effects.CLARITY.desc")
                .replace("{seconds}", String.valueOf(sec))
                .replace("{cooldown}", String.valueOf(cd));
        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
