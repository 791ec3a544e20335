/*
 * Gives players holding an item with the foragers_spear perk a chance to duplicate allowed drops
 * from killed mobs and from fishing catches. Both handlers run at HIGHEST priority, skip cancelled
 * events and apply the same gates: an online survival or adventure player, a world that is not
 * disabled, the perk enabled, and a held perk level above zero. Settings are read from config on
 * each event rather than cached. Level-specific keys override generic ones through levelDouble.
 */
package draratec.theosis.modules.perks.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ForagersSpearRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:foragers_spear";

    /**
     * Used only when allowed_mobs is empty. These names must match the entity type name exactly,
     * while configured names are compared ignoring case.
     */
    private static final Set<String> DEFAULT_TARGETS = Set.of(
            "COW", "PIG", "CHICKEN", "SHEEP", "RABBIT", "GOAT", "MOOSHROOM", "MUSHROOM_COW",
            "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH", "SQUID", "GLOW_SQUID", "TURTLE"
    );

    private final ConfigService config;
    private final TheosisItemService itemService;

    public ForagersSpearRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // The killer is null for deaths not caused by a player; canUse rejects null.
        Player player = event.getEntity().getKiller();

        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;
        if (!isAllowedTarget(event.getEntityType().name())) return;

        int level = getHeldPerkLevel(player);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // The roll continues when nextDouble() is not above chance, so a chance of 1.0 always
        // passes.
        double chance = clamp(levelDouble(path, "chance", level, 0.12), 0.0, 1.0);
        if (ThreadLocalRandom.current().nextDouble() > chance) return;

        // Caps the total number of duplicated items per kill across all stacks, with at least 1
        // allowed.
        int maxExtra = Math.max(1, config.perks().getInt(path + "max_extra_items_per_kill", 3));
        Set<Material> allowed = allowedMaterials(path);
        int added = 0;

        // Iterates over a copy because extras are added to the same drop list inside the loop.
        for (ItemStack drop : List.copyOf(event.getDrops())) {
            if (drop == null || drop.getType().isAir()) continue;
            if (!allowed.contains(drop.getType())) continue;

            ItemStack extra = drop.clone();
            // With maxExtra 3 and drops of 2 beef then 2 leather, beef adds 2, leather adds min(2,
            // 1) = 1, and the loop stops at 3.
            extra.setAmount(Math.min(drop.getAmount(), Math.max(0, maxExtra - added)));
            if (extra.getAmount() <= 0) continue;

            event.getDrops().add(extra);
            added += extra.getAmount();
            if (added >= maxExtra) break;
        }

        if (added > 0 && config.perks().getBoolean(path + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.35f, 1.65f);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Only a finished catch with an item entity qualifies; other states and caught mobs are
        // ignored.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        if (!(event.getCaught() instanceof Item caught)) return;

        Player player = event.getPlayer();
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        if (!config.perks().getBoolean(path + "allow_fishing_bonus", true)) return;

        int level = getHeldPerkLevel(player);
        if (level <= 0) return;

        ItemStack caughtStack = caught.getItemStack();
        if (caughtStack == null || caughtStack.getType().isAir()) return;
        if (!allowedMaterials(path).contains(caughtStack.getType())) return;

        // Lookup order is fishing_chance_level_N, then fishing_chance, then the kill ladder of
        // chance_level_N, chance and 0.12.
        double chance = clamp(levelDouble(path, "fishing_chance", level, levelDouble(path, "chance", level, 0.12)), 0.0, 1.0);
        if (ThreadLocalRandom.current().nextDouble() > chance) return;

        ItemStack extra = caughtStack.clone();
        // The extra is a separate stack dropped at the caught item's location, no larger than the
        // catch and no larger than max_extra_items_per_fish (at least 1).
        extra.setAmount(Math.min(extra.getAmount(), Math.max(1, config.perks().getInt(path + "max_extra_items_per_fish", 1))));
        player.getWorld().dropItemNaturally(caught.getLocation(), extra);

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.35f, 1.65f);
        }
    }

    private boolean isAllowedTarget(String typeName) {
        String path = "perks.registry." + PERK_ID + ".settings.";
        List<String> configured = config.perks().getStringList(path + "allowed_mobs");
        if (configured.isEmpty()) return DEFAULT_TARGETS.contains(typeName);

        for (String raw : configured) {
            if (raw != null && raw.equalsIgnoreCase(typeName)) return true;
        }
        return false;
    }

    /**
     * The set is rebuilt on each call. Blank entries and names that Material.valueOf rejects are
     * skipped, so a bad entry does not disable the rest.
     */
    private Set<Material> allowedMaterials(String path) {
        List<String> configured = config.perks().getStringList(path + "duplicate_materials");
        Set<Material> materials = new HashSet<>();

        if (configured.isEmpty()) {
            configured = List.of(
                    "BEEF", "PORKCHOP", "CHICKEN", "MUTTON", "RABBIT",
                    "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH",
                    "LEATHER", "RABBIT_HIDE", "RABBIT_FOOT", "FEATHER",
                    "WHITE_WOOL", "BLACK_WOOL", "BROWN_WOOL", "GRAY_WOOL", "LIGHT_GRAY_WOOL",
                    "INK_SAC", "GLOW_INK_SAC", "SCUTE"
            );
        }

        for (String raw : configured) {
            if (raw == null || raw.isBlank()) continue;
            try {
                Material mat = Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                materials.add(mat);
            } catch (IllegalArgumentException ignored) {}
        }

        return materials;
    }

    /**
     * The main hand wins whenever it carries the perk; the off hand is checked only when it does
     * not and check_offhand is on.
     */
    private int getHeldPerkLevel(Player player) {
        int main = getPerkLevel(player.getInventory().getItemInMainHand());
        if (main > 0) return main;

        boolean checkOffhand = config.perks().getBoolean("perks.registry." + PERK_ID + ".settings.check_offhand", true);
        if (!checkOffhand) return 0;

        return getPerkLevel(player.getInventory().getItem(EquipmentSlot.OFF_HAND));
    }

    /**
     * Takes the highest level among matching perk entries on the item and pins it to 0–3.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;

        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) max = Math.max(max, perk.level());
        }
        return Math.max(0, Math.min(3, max));
    }

    /**
     * For key "chance" at level 2, reads chance_level_2, then chance, then the fallback.
     */
    private double levelDouble(String path, String key, int level, double fallback) {
        return config.perks().getDouble(path + key + "_level_" + level, config.perks().getDouble(path + key, fallback));
    }

    private boolean canUse(Player player) {
        if (player == null || !player.isOnline()) return false;
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Any of the three disabled-world sources is enough to disable the perk in that world.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void close() {}
}
