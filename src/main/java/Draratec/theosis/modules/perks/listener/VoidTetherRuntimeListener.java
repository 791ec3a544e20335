/*
 * Lets a player sneak-right-click with a sword carrying the void tether perk to pull the nearest
 * living entity in their line of sight toward them, or to dash toward the block they are looking
 * at, whichever hit is nearer. onUse filters by hand, sneaking, click type, game mode, world and
 * config. It then checks a per-player deadline in PerkDeadlines and shows the remaining seconds on
 * the action bar while that deadline is in the future. On a hit it cancels the interaction, starts
 * the cooldown and hands off to pullEntity or pullPlayerToBlock, which only set velocities and
 * apply damage; particles and sounds follow. close() clears the deadlines and unregisters the
 * handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class VoidTetherRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:void_tether";
    /**
     * The translated text may contain a {seconds} placeholder, which sendActionBar fills in.
     */
    private static final String LANG_COOLDOWN = "perks." + SOURCE_ID + ".actionbar_cooldown";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Per-player deadlines in epoch milliseconds, read with get and written with put; the perk is
     * blocked while now is below the stored value.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public VoidTetherRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * The handler also receives events that are already cancelled, so a click cancelled earlier
     * can still trigger the tether.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Only the main-hand event continues, so one click does not fire once for each hand.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!canUse(player) || isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + SOURCE_ID + ".enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        PerkInstance perk = findPerk(hand);
        if (perk == null) return;

        String base = "perks.registry." + SOURCE_ID + ".settings.";
        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) {
            if (config.perks().getBoolean(base + "show_actionbar", true)) {
                // Rounds the time left up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and
                // 1 ms gives 1.
                long sec = Math.max(1L, (until - now + 999L) / 1000L);
                sendActionBar(player, LANG_COOLDOWN, Map.of("seconds", String.valueOf(sec)));
            }
            return;
        }

        // The range has a floor of 2 blocks.
        double maxRange = Math.max(2.0D, config.perks().getDouble(base + "max_range", 16.0D));
        // Both rays start at the eyes along the look direction. The entity ray ignores blocks and
        // excludes the player, so an entity behind a wall is found but loses the distance
        // comparison below to the nearer block.
        RayTraceResult entityHit = player.getWorld().rayTraceEntities(player.getEyeLocation(), player.getEyeLocation().getDirection(), maxRange,
                entity -> isValidTarget(entity, player));
        RayTraceResult blockHit = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), maxRange);
        // When nothing is in range the event is left untouched and no cooldown starts.
        if (entityHit == null && blockHit == null) return;

        // Cancels and denies both uses so the sword's normal right-click and any block interaction
        // do not happen alongside the tether.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        long cooldownMs = Math.max(0L, config.perks().getLong(base + "cooldown_ms", 14_000L));
        // The cooldown (14 s by default) starts before the pull is applied.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

        // Distances are measured from the eye position, and a missing hit becomes Double.MAX_VALUE
        // so the other hit always wins.
        double entityDistance = entityHit != null && entityHit.getHitPosition() != null
                ? entityHit.getHitPosition().distance(player.getEyeLocation().toVector())
                : Double.MAX_VALUE;
        double blockDistance = blockHit != null && blockHit.getHitPosition() != null
                ? blockHit.getHitPosition().distance(player.getEyeLocation().toVector())
                : Double.MAX_VALUE;

        // Pull the nearer hit: an entity toward the player, or the player toward a block.
        if (entityDistance <= blockDistance && entityHit != null && entityHit.getHitEntity() instanceof LivingEntity target) {
            // The test uses <=, so an exact tie favours pulling the entity.
            pullEntity(player, target, base);
        } else if (blockHit != null && blockHit.getHitPosition() != null) {
            pullPlayerToBlock(player, blockHit, base);
        }

        if (config.perks().getBoolean(base + "particles", true)) {
            player.getWorld().spawnParticle(Particle.PORTAL, player.getEyeLocation(), 18, 0.15, 0.15, 0.15, 0.02);
        }
        if (config.perks().getBoolean(base + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.65f, 1.25f);
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.45f, 1.45f);
        }
    }

    private void pullEntity(Player player, LivingEntity target, String base) {
        // Strength has a floor of 0.05 and damage a floor of 0.
        double pullStrength = Math.max(0.05D, config.perks().getDouble(base + "pull_strength", 1.15D));
        double damage = Math.max(0.0D, config.perks().getDouble(base + "damage_on_pull", 2.0D));
        // The pull points from the target to the player. When the two are nearly at the same spot
        // (length squared of 0.0001 or less), no velocity is set, since a zero vector cannot be
        // normalised.
        Vector direction = player.getLocation().toVector().subtract(target.getLocation().toVector());
        if (direction.lengthSquared() > 0.0001D) {
            direction.normalize().multiply(pullStrength);
            // Y is replaced with a fixed 0.18, so a target 5 blocks due east at the same height
            // with strength 1.15 gets (-1.15, 0.18, 0) whatever the height difference.
            direction.setY(0.18D);
            target.setVelocity(direction);
        }
        // The damage is attributed to the player and is applied even when no velocity was set.
        if (damage > 0.0D) target.damage(damage, player);
    }

    private void pullPlayerToBlock(Player player, RayTraceResult hit, String base) {
        Vector destination = hit.getHitPosition();
        // The direction runs from the player's feet to the hit point.
        Vector direction = destination.clone().subtract(player.getLocation().toVector());
        if (direction.lengthSquared() <= 0.0001D) return;
        double dashStrength = Math.max(0.30D, config.perks().getDouble(base + "block_pull_strength", 1.40D));
        direction.normalize().multiply(dashStrength);
        // Adds 0.15 of lift, capped at 0.55. Aiming flat gives Y 0.15, aiming straight up with 1.4
        // gives 1.55, which is capped to 0.55, and aiming down still gives a negative Y.
        direction.setY(Math.min(0.55D, direction.getY() + 0.15D));
        player.setVelocity(direction);
        // Clears the fall distance gathered before the dash.
        player.setFallDistance(0.0F);
    }

    private boolean isValidTarget(Entity entity, Player player) {
        if (!(entity instanceof LivingEntity living)) return false;
        if (entity.getUniqueId().equals(player.getUniqueId())) return false;
        // Besides being living and not the player, the entity must still be valid and not dead.
        return entity.isValid() && !living.isDead();
    }

    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        // Returns the first entry whose id matches ignoring case, or null when none does.
        for (PerkInstance perk : perks) {
            if (perk != null && perk.perkId() != null && SOURCE_ID.equalsIgnoreCase(perk.perkId())) return perk;
        }
        return null;
    }

    private void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        LangService lang = perksModule.plugin().langService();
        // With no lang service, nothing is shown.
        if (lang == null) return;
        String text = lang.tr(player, key);
        // Blank text, or text containing "<missing:", is treated as absent and not shown.
        if (text == null || text.isBlank() || text.contains("<missing:")) return;
        // Each placeholder is replaced in the form {name} before colour codes are applied.
        for (var e : placeholders.entrySet()) text = text.replace("{" + e.getKey() + "}", e.getValue());
        ActionBarCompat.send(player, LangService.color(text));
    }

    private boolean isSword(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        // Creative and spectator players cannot use this perk.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        // Any of the three filters blocks the perk: the config service check, the shared disabled
        // list, or this perk's own worlds_blacklist.
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + SOURCE_ID + ".worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        // Clears all stored deadlines before unregistering the handlers.
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
