/*
 * Lets a player breaking stone-like blocks with a perked tool sometimes see the nearest ore
 * nearby. onBreak filters on the world, the tool's perk level and the broken block type, then
 * applies a cooldown and a random chance. Only then does it scan a cube around the broken block
 * for ore. The particles at the found ore and the sound are sent only to that player, plus an
 * optional action-bar message. The cooldown map keyed by player UUID is the only state, and it is
 * written only when an ore is found.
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
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class ProspectorPingRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:prospector_ping";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;
    /**
     * Epoch-millisecond time until which each player cannot get another ping.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public ProspectorPingRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR with ignoreCancelled runs only for breaks that stand after every other listener.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Returns at once while ExpeditionBlockOps.probing() reports true, before any other check.
        if (draratec.theosis.modules.perks.listener.ExpeditionBlockOps.probing()) return;
        Player player = event.getPlayer();
        if (player == null) return;
        // Ignorar todos los mundos deshabilitados globalmente
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        // Any tool type qualifies as long as it carries the perk. The air check here also keeps
        // air out of getPerkLevel, which has no such check of its own.
        if (tool == null || tool.getType().isAir()) return;

        int level = getPerkLevel(tool);
        if (level <= 0) return;

        Material broken = event.getBlock().getType();
        // Only stone-like blocks can trigger a ping; breaking the ore itself never does.
        if (!isProspectingBase(broken)) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Not clamped: Math.random() falls in [0,1), so a chance of 1 or more always passes, 0.15
        // passes about 15% of the time, and 0 or less almost never passes.
        double chance = config.perks().getDouble(path + "proc_chance", 0.15);
        // The scan covers (2r+1)^3 blocks, so the default radius of 8 checks 17^3 = 4913 blocks on
        // every roll that passes.
        int radius = Math.max(1, config.perks().getInt(path + "search_radius", 8));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 900L));
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown and chance checks come before the scan, so the costly search only runs when
        // a ping could follow.
        if (until > now) return;
        if (Math.random() > chance) return;

        // Ejecutar escaneo síncronamente.
        Block ore = findNearbyOre(event.getBlock(), radius);
        if (ore == null) return;
        
        // The cooldown starts only when an ore was found; a roll that passes but finds nothing
        // leaves the player free to try again on the next break.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        // Adding 0.5 on each axis moves the ping to the center of the ore block.
        Location pingLoc = ore.getLocation().add(0.5, 0.5, 0.5);
        
        if (particles) {
            // Player.spawnParticle shows these particles only to this player, not to others
            // nearby.
            player.spawnParticle(Particle.END_ROD, pingLoc, 10, 0.2, 0.2, 0.2, 0.01);
            player.spawnParticle(Particle.CRIT, pingLoc, 8, 0.2, 0.2, 0.2, 0.01);
            player.spawnParticle(Particle.WAX_ON, pingLoc, 6, 0.15, 0.15, 0.15, 0.01);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.9f, 1.35f);
        }
        if (showActionbar) {
            sendActionbar(player);
        }
    }

    private void sendActionbar(Player player) {
        String message = lang.tr(player, "perks." + PERK_ID + ".actionbar_proc");
        // Skips sending when the translated text carries the "<missing:" marker.
        if (message.contains("<missing:")) return;
        ActionBarCompat.send(player, message);
    }

    /**
     * Scans every offset in the cube, skipping blocks for which TheosisRegionOwnership.isOwned is
     * false. It returns the ore with the smallest squared distance, or null when there is none.
     * The comparison is strict, so on ties the block reached first in ascending x, then y, then z
     * order wins. Squared distance gives the same order as true distance without taking a square
     * root.
     */
    private Block findNearbyOre(Block origin, int radius) {
        Block best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block b = origin.getRelative(x, y, z);
                    if (!TheosisRegionOwnership.isOwned(b)) continue;
                    if (isOre(b.getType())) {
                        double dist = b.getLocation().distanceSquared(origin.getLocation());
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = b;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Accepts five listed base blocks plus any material whose name ends in "_STONE" (for example
     * END_STONE or SMOOTH_STONE) or "_DEEPSLATE" (for example COBBLED_DEEPSLATE).
     */
    private boolean isProspectingBase(Material m) {
        if (m == null) return false;
        String n = m.name();
        return m == Material.STONE || m == Material.DEEPSLATE || m == Material.NETHERRACK || m == Material.TUFF || m == Material.BLACKSTONE || n.endsWith("_STONE") || n.endsWith("_DEEPSLATE");
    }

    /**
     * Counts any material whose name ends in "_ORE", such as IRON_ORE or DEEPSLATE_DIAMOND_ORE,
     * plus ANCIENT_DEBRIS.
     */
    private boolean isOre(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_ORE") || m == Material.ANCIENT_DEBRIS;
    }

    /**
     * Returns the highest level among matching perk entries, comparing ids without regard to case,
     * or 0 when none match. The caller has already excluded null and air.
     */
    private int getPerkLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) max = p.level();
        }
        return max;
    }
}
