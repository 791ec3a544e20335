/*
 * Grants a short Haste effect when a player breaks enough qualifying blocks within a time window
 * using a main-hand tool that carries the rhythm miner perk. onBreak filters by game mode, two
 * world lists, tool perk level and block type. It records each counted break time in a per-player
 * sliding window in recentBreaks. Once the window holds blocks_required entries, it applies Haste,
 * stores a cooldown end time in cooldowns and empties the window. Optional particles, a sound and
 * an action-bar message follow each proc.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayDeque;
import java.util.Deque;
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

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class RhythmMinerRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:rhythm_miner";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Break timestamps in milliseconds per player, oldest first; they are pruned only when that
     * player breaks another qualifying block.
     */
    private final Map<UUID, Deque<Long>> recentBreaks = new ConcurrentHashMap<>();
    /**
     * Absolute epoch-millisecond time before which the player cannot proc again.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public RhythmMinerRuntimeListener(PerksModule perksModule,
                                      ConfigService config,
                                      TheosisItemService itemService,
                                      LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR with ignoreCancelled counts only breaks that went through; this handler never alters
     * the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaks made while ExpeditionBlockOps.probing() returns true are ignored entirely.
        if (ExpeditionBlockOps.probing()) return;
        Player player = event.getPlayer();
        if (player == null || player.getGameMode() == GameMode.CREATIVE) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        // Entries in perks.disabled_worlds must match the world name exactly, including case.
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType().isAir()) return;

        int level = getPerkLevel(tool);
        // The level only acts as a gate; every level above zero behaves the same.
        if (level <= 0) return;
        if (!countsForRhythm(event.getBlock().getType())) return;

        String path = "perks.registry.theosis:rhythm_miner.settings.";
        // Floors keep the settings usable: at least 1 block, a window of at least 250 ms and a
        // Haste duration of at least 20 ticks.
        int blocksRequired = Math.max(1, config.perks().getInt(path + "blocks_required", 8));
        long windowMs = Math.max(250L, config.perks().getLong(path + "window_ms", 3000L));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 12000L));
        int durationTicks = Math.max(20, config.perks().getInt(path + "duration_ticks", 40));
        int hasteAmplifier = Math.max(0, config.perks().getInt(path + "haste_amplifier", 0));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // During cooldown, breaks are not even recorded, so counting starts from an empty window
        // once the cooldown ends.
        if (until > now) return;

        Deque<Long> queue = recentBreaks.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        queue.addLast(now);
        // Entries older than windowMs relative to this break are dropped; an entry exactly
        // windowMs old is kept. With the defaults, the eighth qualifying break within 3 seconds
        // triggers a proc.
        while (!queue.isEmpty() && now - queue.peekFirst() > windowMs) {
            queue.pollFirst();
        }
        if (queue.size() < blocksRequired) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        // Clearing the window means the next proc needs a full new run of breaks after the
        // cooldown.
        queue.clear();

        // The PotionEffect flags make the effect ambient and hide both its particles and its icon.
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                player,
                PotionEffectType.HASTE,
                new PotionEffect(PotionEffectType.HASTE, durationTicks, hasteAmplifier, true, false, false),
                PERK_ID,
                true
        );

        if (particles) {
            player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 12, 0.35, 0.45, 0.35, 0.01);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.55f, 1.80f);
        }
        if (showActionbar) {
            sendActionbar(player);
        }
    }

    private void sendActionbar(Player player) {
        String message = lang.tr(player, "perks." + PERK_ID + ".actionbar_proc");
        // Translations that come back containing the missing-key marker are not sent, so raw keys
        // never reach the player.
        if (message.contains("<missing:")) return;
        ActionBarCompat.send(player, message);
    }

    /**
     * Qualifying blocks are any material named with an _ORE, _LOG or _WOOD suffix, plus stone,
     * deepslate, netherrack, gravel, sand and red sand; air and bedrock never count.
     */
    private boolean countsForRhythm(Material type) {
        if (type == null || type.isAir()) return false;
        if (type == Material.BEDROCK) return false;
        if (type.name().endsWith("_ORE")) return true;
        if (type == Material.STONE || type == Material.DEEPSLATE || type == Material.NETHERRACK) return true;
        if (type.name().endsWith("_LOG") || type.name().endsWith("_WOOD")) return true;
        if (type == Material.GRAVEL || type == Material.SAND || type == Material.RED_SAND) return true;
        return false;
    }

    /**
     * Returns the highest level among the tool's matching perk entries, or 0 when there are none.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return 0;
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) max = perk.level();
        }
        return max;
    }
}
