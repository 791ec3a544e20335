package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Executor's Bounty (sword): hits on a target already low on health deal extra damage, and a
 * blow that finishes such a target pays a bounty in experience, with a per-player cooldown.
 */
public final class ExecutorsBountyRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:executors_bounty";
    private static final String SETTINGS = "perks.registry." + PERK_ID + ".settings.";

    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Bounty cooldowns in epoch ms; cleared on close.
     */
    private final PerkDeadlines bountyUntil = new PerkDeadlines();

    public ExecutorsBountyRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGH, so the bonus scales damage set at lower priorities and MONITOR below sees the result.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Player player = executor(event);
        if (player == null) return;
        LivingEntity target = (LivingEntity) event.getEntity();
        if (!inExecuteRange(target)) return;

        // 0.25 turns 8 damage into 10. Negative values count as 0.
        double bonus = Math.max(0.0, config.perks().getDouble(SETTINGS + "bonus_damage_pct", 0.25));
        if (bonus <= 0.0) return;
        event.setDamage(event.getDamage() * (1.0 + bonus));

        if (config.perks().getBoolean(SETTINGS + "particles", true)) {
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.25, 0.25, 0.05);
        }
    }

    /**
     * Target health is still the value before this hit, so the execute range is judged on the
     * same health as in onHit; the blow is lethal when the final damage reaches it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKillingBlow(EntityDamageByEntityEvent event) {
        Player player = executor(event);
        if (player == null) return;
        LivingEntity target = (LivingEntity) event.getEntity();
        if (!inExecuteRange(target)) return;
        if (event.getFinalDamage() < target.getHealth()) return;

        // The cooldown is checked first and only set on a payout.
        long now = System.currentTimeMillis();
        if (now < bountyUntil.get(player.getUniqueId())) return;
        int xp = Math.max(0, config.perks().getInt(SETTINGS + "bounty_xp", 4));
        if (xp <= 0) return;
        long cooldownMs = Math.max(0L, config.perks().getLong(SETTINGS + "cooldown_ms", 5_000L));
        bountyUntil.put(player.getUniqueId(), now + cooldownMs);

        player.giveExp(xp);
        if (config.perks().getBoolean(SETTINGS + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 0.9f);
        }
    }

    /**
     * The attacking player when every gate passes: a living target that is not an armour stand,
     * survival or adventure, world allowed, perk enabled, a sword carrying the perk in the main
     * hand. Null otherwise.
     */
    private Player executor(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return null;
        if (!(event.getEntity() instanceof LivingEntity target) || target instanceof ArmorStand) return null;
        if (!canUse(player) || isWorldDisabled(player)) return null;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return null;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand) || !hasPerk(hand)) return null;
        return player;
    }

    /**
     * At or below the configured share of max health, 30% by default.
     */
    private boolean inExecuteRange(LivingEntity target) {
        AttributeInstance attribute = target.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (attribute == null) return false;
        double max = attribute.getValue();
        if (max <= 0.0) return false;
        double threshold = Math.max(0.0, Math.min(1.0, config.perks().getDouble(SETTINGS + "execute_health_pct", 0.30)));
        return target.getHealth() / max <= threshold;
    }

    private boolean hasPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) return true;
        }
        return false;
    }

    private boolean isSword(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    /**
     * PerksModule releases this listener with close() alone, so the handlers are removed here.
     */
    @Override
    public void close() {
        bountyUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
