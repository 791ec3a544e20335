/*
 * Gives a sprinting player's trident melee hit extra damage and a push forward. A hit only lunges
 * if the world is allowed, the perk is enabled, the main-hand trident carries the perk, the player
 * is sprinting and the player's cooldown has run out. Settings are read from config again on every
 * hit. A lunge stores the new cooldown deadline before it changes damage and velocity, then plays
 * optional particles, sound and a translated action bar.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Lunge: a sprinting trident melee hit deals bonus damage and carries the attacker forward,
 * limited by a per-player cooldown.
 */
public final class LungeRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:lunge";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Player id → epoch ms after which the next lunge may fire. Each lunge overwrites its player's
     * entry.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public LungeRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * HIGHEST, so the bonus lands on top of what lower priorities set.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        // Checks only the global perk-world list and perks.disabled_worlds, compared by exact
        // name.
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        // Only a sprinting hit lunges; a standing hit does not start the cooldown.
        if (!player.isSprinting()) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        double bonusDamage = Math.max(0.0, config.perks().getDouble(path + "bonus_damage", 1.5));
        double forwardBoost = Math.max(0.0, config.perks().getDouble(path + "forward_boost", 0.6));
        double verticalBoost = config.perks().getDouble(path + "vertical_boost", 0.1);
        // Negative values clamp to 0. With 0 the deadline equals the lunge time, so the next
        // sprinting hit lunges again.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 6_000L));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        // Checked after every other gate, so a hit that cannot lunge never starts the cooldown.
        // With the default 6000 ms, a lunge at t=0 blocks hits until t=6000, and a hit at exactly
        // 6000 passes because the test is strictly greater.
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The bonus is added flatly to the event's damage, so 7.0 becomes 8.5 with the default
        // bonus.
        event.setDamage(event.getDamage() + bonusDamage);

        // Horizontal push along where the attacker looks; the lift is added after scaling.
        Vector dir = player.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction, so only the damage applies.
        if (dir.lengthSquared() > 0.0001 && forwardBoost > 0) {
            // Example: looking level along +X with defaults, the player's velocity gains (0.6,
            // 0.1, 0). vertical_boost is not clamped, so a negative value pushes down.
            dir.normalize().multiply(forwardBoost);
            dir.setY(verticalBoost);
            player.setVelocity(player.getVelocity().add(dir));
        }

        if (particles) {
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0, 1.0, 0), 1, 0, 0, 0, 0);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_2, 0.6f, 1.4f);
        }
        if (showActionbar) {
            sendActionbar(player, "perks." + PERK_ID + ".actionbar_proc");
        }
    }

    /**
     * Nothing is shown when the translation is absent or returned as a missing marker.
     */
    private void sendActionbar(Player p, String path) {
        String msg = lang.tr(p, path);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(p, msg);
    }

    /**
     * Returns the highest level among the item's matching perks, with no upper clamp. It returns 0
     * for null or air items and for items without the perk.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            // A perk level of 0 or below never beats the starting max, so such an entry counts as
            // absent.
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) max = p.level();
        }
        return max;
    }
}
