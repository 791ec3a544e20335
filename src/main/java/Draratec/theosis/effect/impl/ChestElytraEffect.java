/*
 * Lets a player whose chestplate carries the chest_elytra effect start gliding in midair without
 * an elytra, either by pressing sneak or automatically once they fall fast enough. register reads
 * the config, registers the listener and starts a repeating timer that scans online players; both
 * the timer and the sneak handler lead into tryStartGlide. onToggleGlide then cancels attempts to
 * end the glide while the player is airborne and has food, and onQuit clears gliding on logout.
 * Every path repeats the game-mode and chestplate checks, because the item can be removed at any
 * time.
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
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** Permite en pecho: empezar a planear con Shift o al caer. */
@SuppressWarnings("deprecation")
public final class ChestElytraEffect implements CustomEffect, Listener {

    /**
     * Gson needs the full generic type to turn the item's JSON into a List<EffectSpec>, so it is
     * built once and reused on every check.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    /**
     * Assigned in register before loadConfig runs, because loadConfig reads the config through it.
     */
    private Plugin plugin;
    /**
     * Handle to the repeating fall check; unregister cancels it and sets it to null, so a second
     * unregister does nothing.
     */
    private BukkitTask tickTask;
    private BukkitTask drainTask;

    @Override public String id() { return "theosis:chest_elytra"; }
    @Override public java.util.EnumSet<org.bukkit.inventory.EquipmentSlot> applicableSlots() {
        return java.util.EnumSet.of(org.bukkit.inventory.EquipmentSlot.CHEST);
    }

    // Config
    private double minFallSpeed = 0.35;   // velocidad mínima hacia abajo para arrancar vuelo
    private int hungerPerSecond = 1;      // hambre/seg
    private boolean toggleOnSneak = true; // arrancar por Shift

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        // Config values replace the defaults only when the section exists, and a missing key keeps
        // the field's current value.
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Tarea ligera cada 4 ticks: si cae y no está planeando => intenta arrancar
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!canUse(p)) continue;
                if (!hasEffectOnChest(p)) continue;
                // Players already gliding, or standing, swimming, flying or riding, are skipped,
                // so a glide only starts from a genuine fall.
                if (p.isGliding() || p.isOnGround() || p.isSwimming() || p.isFlying() || p.isInsideVehicle()) continue;
                // Downward velocity is negative: with the default 0.35, a Y of -0.5 passes (-0.5 <
                // -0.35) and -0.2 does not.
                if (p.getVelocity().getY() < -minFallSpeed) tryStartGlide(p);
            }
        }, 10L, 4L);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Removes this listener from every event type it was registered for, including the sneak,
        // glide and quit handlers.
        HandlerList.unregisterAll(this);
        if (tickTask != null) { tickTask.cancel(); tickTask = null; }
    }

    private void loadConfig() {
        try {
            // Any exception while reading is swallowed, which leaves the defaults in place.
            ConfigurationSection sec = plugin.getConfig().getConfigurationSection("effects.chest_elytra");
            if (sec != null) {
                minFallSpeed = sec.getDouble("min_fall_speed", minFallSpeed);
                hungerPerSecond = sec.getInt("hunger_per_sec", hungerPerSecond);
                toggleOnSneak = sec.getBoolean("toggle_on_sneak", toggleOnSneak);
            }
        } catch (Throwable ignored) {}
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onSneak(org.bukkit.event.player.PlayerToggleSneakEvent e) {
        // Only pressing sneak (isSneaking true) triggers, not releasing it.
        if (!toggleOnSneak || !e.isSneaking()) return;
        Player p = e.getPlayer();
        if (!canUse(p) || !hasEffectOnChest(p)) return;
        // Unlike the timer, no minimum fall speed is needed; a player who is already gliding gets
        // through here, but tryStartGlide does nothing for them.
        if (p.isOnGround() || p.isSwimming() || p.isFlying() || p.isInsideVehicle()) return;
        tryStartGlide(p);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleGlide(EntityToggleGlideEvent e) {
        // The glide may still end on landing or when food reaches 0, because both of those make
        // the cancel condition below false.
        if (!(e.getEntity() instanceof Player p)) return;
        // Sólo bloqueamos cuando había planeo y se va a soltar estando en el aire.
        if (p.isGliding() && !e.isGliding() && canUse(p) && hasEffectOnChest(p) && !p.isOnGround() && p.getFoodLevel() > 0)
            e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { e.getPlayer().setGliding(false); }

    private boolean canUse(Player p) {
        // Creative and spectator players never trigger or keep the forced glide.
        return p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE;
    }

    private boolean hasEffectOnChest(Player p) {
        // Returns false for an empty slot, missing meta, missing or empty JSON, or JSON that fails
        // to parse; a single spec with a matching id is enough.
        ItemStack chest = p.getInventory().getChestplate();
        if (chest == null || chest.getType() == Material.AIR || !chest.hasItemMeta()) return false;
        String json = chest.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try { List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            return specs.stream().anyMatch(s -> "theosis:chest_elytra".equals(s.id));
        } catch (Exception ignore) { return false; }
    }

    private void tryStartGlide(Player p) {
        if (p.isSwimming() || p.isInsideVehicle()) return;
        if (!p.isGliding()) {
            // Gliding is turned on first, and the velocity is then nudged toward where the player
            // is looking.
            p.setGliding(true);
            // “kick” suave para arrancar el planeo
            Vector look = p.getLocation().getDirection().normalize().multiply(0.20);
            // Only X and Z are replaced, so the current fall speed is kept; looking level along +X
            // gives X=0.20 and Z=0, while looking straight down gives almost no horizontal push.
            p.setVelocity(p.getVelocity().setX(look.getX()).setZ(look.getZ()));
            AttributeInstance a = p.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (a != null) a.getBaseValue();
        }
    }

    private String tr(String key) {
        // Formats the key for the first online player found and falls back to the plugin's plain
        // text when nobody is online, so the result depends on who is online, not on the locale
        // passed to buildLore.
        var tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
        // The lore is a single bullet line with no values that depend on level or config.
        String line = tr("effects.CHEST_ELYTRA.desc");
        return List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
