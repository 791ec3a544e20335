/*
 * Gives a short Speed boost when a player lands a hit with a wet_work trident, either in melee or
 * with a thrown trident, while the player counts as wet. onHit resolves the attacking player and
 * weapon, then checks disabled worlds, the perk level and wetness. It applies Speed through
 * TheosisEffectGuard under a per-player cooldown, with an optional sound and action-bar message.
 * The cooldown map is the only state kept between hits.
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
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class WetWorkRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:wet_work";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Holds per-player cooldown end times in epoch milliseconds; entries are overwritten on each
     * proc and not otherwise removed.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public WetWorkRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * Runs at MONITOR with ignoreCancelled true, so it reacts only to hits that went through and
     * never changes the damage.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Player player;
        ItemStack weapon;

        if (event.getDamager() instanceof Player p) {
            player = p;
            weapon = p.getInventory().getItemInMainHand();
            if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        } else if (event.getDamager() instanceof Trident trident) {
            if (!(trident.getShooter() instanceof Player shooter)) return;
            player = shooter;
            // For a thrown trident, the perk level comes from the thrown item itself.
            weapon = trident.getItem();
            if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        } else {
            return;
        }

        // Only the global disabled-world checks apply here; there is no per-perk blacklist for
        // this perk.
        if (config.isPerkWorldDisabled(player.getWorld().getName()) || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        // Wetness and level are checked before the cooldown, so dry or unperked hits do not use up
        // the cooldown.
        if (!isWet(player)) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Speed lasts at least 20 ticks, and the amplifier is at least 0 (Speed I). The perk level
        // only needs to be positive and does not scale the effect.
        int speedTicks = Math.max(20, config.perks().getInt(path + "speed_ticks", 20));
        int speedAmplifier = Math.max(0, config.perks().getInt(path + "speed_amplifier", 0));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 8000L));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // With the default 8000 ms, a proc at time t blocks further procs until t+8000; a cooldown
        // of 0 lets every qualifying hit proc.
        if (until > now) return;
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The effect is ambient, with no particles and no icon, and goes through
        // TheosisEffectGuard tagged with the perk id rather than being added directly.
        TheosisEffectGuard.applyPotion(perksModule.plugin(), player, PotionEffectType.SPEED, new PotionEffect(PotionEffectType.SPEED, speedTicks, speedAmplifier, true, false, false), PERK_ID, true);

        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.7f, 1.35f);
        }
        if (showActionbar) {
            sendActionbar(player, PERK_ID + ".actionbar_proc");
        }
    }

    private boolean isWet(Player player) {
        if (player.isInWater() || player.isSwimming()) return true;
        // hasStorm is a world-wide flag, so any player in a world with an active storm counts as
        // wet, regardless of shelter.
        if (player.getWorld().hasStorm()) return true;
        Block feet = player.getLocation().getBlock();
        Block eye = player.getEyeLocation().getBlock();
        // Otherwise, water in the block at the feet or at eye level counts.
        return feet.getType() == Material.WATER || eye.getType() == Material.WATER;
    }

    private void sendActionbar(Player player, String key) {
        // The full key is "perks." plus the passed key, for example
        // perks.theosis:wet_work.actionbar_proc. A null or missing translation means no message is
        // sent, since there is no fallback text.
        String msg = lang.tr(player, "perks." + key);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(player, msg);
    }

    /**
     * Returns the highest level among entries whose id matches case-insensitively; a null item,
     * air or a null or empty perk list gives 0.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        if (perks == null || perks.isEmpty()) return max;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
