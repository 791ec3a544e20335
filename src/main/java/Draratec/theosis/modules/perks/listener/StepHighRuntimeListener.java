/*
 * Grants a step-height bonus to players whose boots carry the step_high perk, by adding or
 * removing one attribute modifier recognised by a fixed UUID. Join, respawn, world change,
 * sneaking, held-item, hand-swap, boot-break and boot-touching clicks schedule a resync through
 * syncLater, while block-changing moves resync at once. syncNow removes the modifier whenever the
 * world is disabled, the player sneaks, the boots lack the perk or the perk is switched off, and
 * otherwise re-applies it at the configured amount. Bedrock players also get an emulated step in
 * onBedrockStep, which probes blocks ahead and either adds upward velocity or moves the event's
 * destination onto the ledge. Death and quit strip the modifier.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.UUID;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class StepHighRuntimeListener implements Listener {
    /**
     * Fixed identity of this listener's modifier; removeStepModifier finds it by this UUID, so it
     * must never change between apply and remove.
     */
    private static final UUID STEP_UUID = UUID.fromString("7f2c8c3d-7a65-4a1c-8b8a-6e7b9d0c0f11");

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    public StepHighRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onJoin(PlayerJoinEvent event) { syncLater(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onRespawn(PlayerRespawnEvent event) { syncLater(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onWorldChange(PlayerChangedWorldEvent event) { syncLater(event.getPlayer()); }
    /**
     * Runs at MONITOR, after onBedrockStep at HIGHEST, so a destination already moved by the step
     * assist is the one compared here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Moves inside the same block, including pure head turns, are skipped so the attribute is
        // not rebuilt on every move packet.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() && event.getFrom().getBlockY() == event.getTo().getBlockY() && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
        syncNow(event.getPlayer());
    }
    // Lifts Bedrock players wearing step-high boots onto the block in front of them.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBedrockStep(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        Player player = event.getPlayer();
        if (!BedrockPlayerSupport.isBedrock(player)) return;
        if (!config.perks().getBoolean("perks.geyser_compatibility.enabled", true)) return;
        if (!config.perks().getBoolean("perks.geyser_compatibility.bedrock_auto_step", true)) return;
        // Only a plain walk on the ground qualifies; jumping, sneaking, swimming, flying, gliding
        // and riding all leave the move untouched.
        if (!player.isOnGround() || player.isSneaking() || player.isSwimming() || player.isFlying() || player.isGliding() || player.isInsideVehicle()) return;
        // A vertical speed above 0.12 means a jump or fall is already under way.
        if (Math.abs(player.getVelocity().getY()) > 0.12D) return;

        int level = getStepHighLevelFromBoots(player);
        if (level <= 0 || !config.perks().getBoolean("perks.registry.theosis:step_high.enabled", true)) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName()) || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // A descending move with fall distance is a fall, not a step.
        if (to.getY() < from.getY() && player.getFallDistance() > 0.0f) return;

        Vector horizontal = to.toVector().subtract(from.toVector()).setY(0.0D);
        if (horizontal.lengthSquared() < 0.000001D) return;
        double horizontalDistance = horizontal.length();
        Vector direction = horizontal.normalize();
        // Probe point sits 0.28 past the move's horizontal length, clamped to 0.36–0.62; a 0.2
        // move probes 0.48 ahead of the destination.
        double probeDistance = Math.min(0.62D, Math.max(0.36D, horizontalDistance + 0.28D));
        double probeX = to.getX() + direction.getX() * probeDistance;
        double probeZ = to.getZ() + direction.getZ() * probeDistance;
        // The 0.05 lift keeps feet resting exactly on a block top from flooring into the block
        // below.
        int startY = (int) Math.floor(from.getY() + 0.05D);
        // A passable block at the probe means nothing is in the way, so no step is needed.
        if (isPassable(player, probeX, startY, probeZ)) return;

        // The per-level amount wins, then the general setting, then 0.40; the same lookup is used
        // by applyStepModifier.
        double maxStepAdd = config.perks().getDouble("perks.registry.theosis:step_high.levels." + level + ".step_height_add", config.perks().getDouble("perks.registry.theosis:step_high.settings.step_height_add", 0.40D));
        // The assist height is vanilla's 0.6 plus the bonus, never below 0.6; the default 0.40
        // gives 1.0.
        double maxRaw = Math.max(0.60D, 0.60D + maxStepAdd);
        // Candidate landings go at least one block up; a 1.0 height allows startY + 1, a 2.1
        // height allows startY + 2.
        int maxLandingY = startY + Math.max(1, (int) Math.floor(maxRaw + 0.001D));
        int landingY = -1;
        // The lowest level with a clear two-block-high space wins.
        for (int y = startY + 1; y <= maxLandingY; y++) {
            if (hasPlayerClearance(player, probeX, y, probeZ)) { landingY = y; break; }
        }
        if (landingY < 0) return;
        double rise = landingY - from.getY();
        // Rise is measured from the real feet height, so a landing above the allowed height plus
        // 0.05 is refused.
        if (rise > maxRaw + 0.05D) return;
        // Rises of about one block are done with a jump-like push (upward velocity at least 0.42
        // plus a small forward nudge) instead of moving the player.
        if (rise <= 1.05D && config.perks().getBoolean("perks.geyser_compatibility.bedrock_smooth_single_block_step", true)) {
            Vector velocity = player.getVelocity().clone();
            velocity.setX(velocity.getX() + direction.getX() * 0.055D);
            velocity.setZ(velocity.getZ() + direction.getZ() * 0.055D);
            velocity.setY(Math.max(velocity.getY(), 0.42D));
            player.setVelocity(velocity);
            player.setFallDistance(0.0f);
            return;
        }
        // Taller steps replace the destination; 0.001 above the block keeps the feet out of the
        // landing block.
        Location assisted = new Location(to.getWorld(), probeX, landingY + 0.001D, probeZ, to.getYaw(), to.getPitch());
        event.setTo(assisted);
        player.setFallDistance(0.0f);
    }

    /**
     * Checks the four corners of a square of half-width 0.29 around the point, at both feet and
     * head height, so the whole body fits.
     */
    private boolean hasPlayerClearance(Player player, double x, int feetY, double z) {
        double radius = 0.29D;
        return isPassable(player, x - radius, feetY, z - radius) && isPassable(player, x - radius, feetY, z + radius) && isPassable(player, x + radius, feetY, z - radius) && isPassable(player, x + radius, feetY, z + radius)
            && isPassable(player, x - radius, feetY + 1, z - radius) && isPassable(player, x - radius, feetY + 1, z + radius) && isPassable(player, x + radius, feetY + 1, z - radius) && isPassable(player, x + radius, feetY + 1, z + radius);
    }

    /**
     * Blocks outside the owned region count as solid, so probing never steps into them.
     */
    private boolean isPassable(Player player, double x, int y, double z) {
        Block block = player.getWorld().getBlockAt((int) Math.floor(x), y, (int) Math.floor(z));
        return TheosisRegionOwnership.isOwned(block) && block.isPassable();
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onSneak(PlayerToggleSneakEvent event) { syncLater(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onItemHeld(PlayerItemHeldEvent event) { syncLater(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onSwapHands(PlayerSwapHandItemsEvent event) { syncLater(event.getPlayer()); }
    /**
     * Any item whose material name ends in _BOOTS counts as boots, with no check of which slot
     * broke.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onArmorBreak(PlayerItemBreakEvent event) { ItemStack stack = event.getBrokenItem(); if (stack != null && stack.getType().name().endsWith("_BOOTS")) syncLater(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        // Either the clicked slot or the cursor holding boots is enough to resync.
        boolean bootsTouched = (current != null && current.getType().name().endsWith("_BOOTS")) || (cursor != null && cursor.getType().name().endsWith("_BOOTS"));
        if (bootsTouched) syncLater(player);
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onDeath(PlayerDeathEvent event) { removeStepModifier(event.getEntity()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onQuit(PlayerQuitEvent event) { removeStepModifier(event.getPlayer()); }

    /**
     * Queues syncNow through TheosisScheduler.entity for this player instead of running it inside
     * the handler; the event paths use it, while onMove calls syncNow directly.
     */
    private void syncLater(Player player) { TheosisScheduler.entity(perksModule.plugin(), player, () -> syncNow(player)); }

    /**
     * Every exit except the last removes the modifier, so a player leaving any valid state loses
     * the bonus on the next sync.
     */
    private void syncNow(Player player) {
        if (player == null || !player.isOnline()) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) { removeStepModifier(player); return; }
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) { removeStepModifier(player); return; }
        // Sneaking drops the bonus; onSneak resyncs on each toggle so it returns on standing up.
        if (player.isSneaking()) { removeStepModifier(player); return; }
        int level = getStepHighLevelFromBoots(player);
        if (level <= 0) { removeStepModifier(player); return; }
        if (!config.perks().getBoolean("perks.registry.theosis:step_high.enabled", true)) { removeStepModifier(player); return; }
        applyStepModifier(player, level);
    }

    /**
     * The first step_high perk on the boots decides, and any level below 1 is raised to 1.
     */
    private int getStepHighLevelFromBoots(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        if (boots == null || boots.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(boots);
        for (PerkInstance perk : perks) {
            if (perk.perkId().equalsIgnoreCase("theosis:step_high")) return Math.max(1, perk.level());
        }
        return 0;
    }

    private void applyStepModifier(Player player, int level) {
        var attr = player.getAttribute(TheosisAttributes.GENERIC_STEP_HEIGHT);
        if (attr == null) return;
        // Removing first keeps this UUID from being added twice and lets a level change replace
        // the old amount.
        removeStepModifier(player);
        String path = "perks.registry.theosis:step_high.levels." + level + ".step_height_add";
        double add = config.perks().getDouble(path, config.perks().getDouble("perks.registry.theosis:step_high.settings.step_height_add", 0.40D));
        AttributeModifier modifier = new AttributeModifier(
            STEP_UUID,
            "theosis_step_high",
            add,
            AttributeModifier.Operation.ADD_NUMBER
        );
        attr.addModifier(modifier);
    }

    /**
     * Only the modifier with STEP_UUID is removed; any other step-height modifiers stay.
     */
    private void removeStepModifier(Player player) {
        var attr = player.getAttribute(TheosisAttributes.GENERIC_STEP_HEIGHT);
        if (attr == null) return;
        attr.getModifiers().stream()
            .filter(m -> STEP_UUID.equals(m.getUniqueId()))
            .findFirst()
            .ifPresent(attr::removeModifier);
    }
}
