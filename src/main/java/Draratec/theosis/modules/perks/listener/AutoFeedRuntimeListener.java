/*
 * Feeds players from their inventory while they wear a helmet carrying the auto_feed perk. A
 * global timer visits each player; once food drops to the trigger level the player joins a feeding
 * set and eats one item per cooldown until food reaches 20. Each bite scans main storage and
 * optionally the off-hand, picks the best item by a waste-aware ranking, sets food and saturation
 * directly and removes one item from the chosen stack. start must be called to begin the timer,
 * and close stops it and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class AutoFeedRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Players in a feeding run; membership keeps feeding going above the trigger level until the
     * bar is full.
     */
    private final java.util.Set<java.util.UUID> feedingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Timer handle from start; null before start and after close.
     */
    private ScheduledTask task;
    /**
     * Earliest next bite time per player in milliseconds, set after every attempt whether or not
     * food was found.
     */
    private final Map<UUID, Long> nextAllowedEatAt = new ConcurrentHashMap<>();

    public AutoFeedRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Period in ticks, default 10, never below 5; the first run is delayed 20 ticks.
        long period = Math.max(5L, config.perks().getLong("perks.registry.theosis:auto_feed.settings.refresh_ticks", 10L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 20L, period);
    }

    private void tick() {
        // The enabled flag is reread each tick, so disabling it in config takes effect without
        // restarting the timer.
        if (!config.perks().getBoolean("perks.registry.theosis:auto_feed.enabled", true))
            return;
        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (!p.isOnline()) return;

            // Creative and spectator players are skipped without clearing their feeding state.
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

            // Two separate world blocklists are checked: the shared perk one and the perks config
            // list.
            if (config.isPerkWorldDisabled(p.getWorld().getName())) return;
            if (config.perks().getStringList("perks.disabled_worlds").contains(p.getWorld().getName())) return;

            int level = getAutoFeedLevelFromHelmet(p);
            // Removing the helmet or the perk ends any feeding run.
            if (level <= 0) {
                feedingPlayers.remove(p.getUniqueId());
                return;
            }

            // Clamped to 1..19 so it always lies below a full bar; default 8.
            int triggerFood = clamp(
                    config.perks().getInt("perks.registry.theosis:auto_feed.settings.trigger_food_level", 8),
                    1, 19
            );

            var id = p.getUniqueId();

            // once triggered, keep feeding until the hunger bar is full
            boolean feeding = feedingPlayers.contains(id);
            if (!feeding && p.getFoodLevel() <= triggerFood) {
                feedingPlayers.add(id);
                feeding = true;
            }
            // With trigger 8, food 9 outside a run does nothing; at food 8 a run starts and
            // continues through 9..19.
            if (!feeding) return;

            if (p.getFoodLevel() >= 20) {
                feedingPlayers.remove(id);
                return;
            }

            long now = System.currentTimeMillis();
            long next = nextAllowedEatAt.getOrDefault(id, 0L);
            // A new bite waits until the cooldown from the previous attempt expires.
            if (now < next) return;

            boolean ate = tryAutoFeed(p);
            if (ate) {
                // Cooldown after a bite defaults to 600 ms and is at least 100 ms.
                long cooldownMs = Math.max(100L, config.perks().getLong("perks.registry.theosis:auto_feed.settings.eat_cooldown_ms", 600L));
                nextAllowedEatAt.put(id, now + cooldownMs);
                if (p.getFoodLevel() >= 20) feedingPlayers.remove(id);
            } else {
                // With nothing edible the run ends and the player is retried after 500 ms,
                // restarting only once food is at or below the trigger again.
                feedingPlayers.remove(id);
                nextAllowedEatAt.put(id, now + 500L);
            }
        });
    }

    private boolean tryAutoFeed(Player p) {
        PlayerInventory inv = p.getInventory();
        // Both settings are reread on each call and default to true.
        boolean includeHotbar = config.perks().getBoolean("perks.registry.theosis:auto_feed.settings.include_hotbar", true);
        boolean includeOffhand = config.perks().getBoolean("perks.registry.theosis:auto_feed.settings.include_offhand", true);

        FoodPick best = null;

        ItemStack[] storage = inv.getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            // Storage slots 0..8 are the hotbar, skipped when include_hotbar is false.
            if (!includeHotbar && slot >= 0 && slot <= 8) continue;
            ItemStack stack = storage[slot];
            FoodValue fv = getFoodValue(stack);
            if (fv != null) {
                // Current food is stamped on each candidate because isBetterFood computes waste
                // from the candidate's value.
                fv.playerFoodBefore = p.getFoodLevel();
            }
            if (fv == null) continue;
            // The strict comparison keeps the earlier slot on ties, so lower storage slots win and
            // the off-hand replaces only a strictly better item.
            if (best == null || isBetterFood(fv, best.value)) {
                best = new FoodPick(FoodSource.STORAGE, slot, fv);
            }
        }

        if (includeOffhand) {
            ItemStack off = inv.getItemInOffHand();
            FoodValue fv = getFoodValue(off);
            if (fv != null) {
                fv.playerFoodBefore = p.getFoodLevel();
            }
            if (fv != null && (best == null || isBetterFood(fv, best.value))) {
                best = new FoodPick(FoodSource.OFFHAND, -1, fv);
            }
        }

        // false tells tick that nothing was eaten.
        if (best == null) return false;

        consumeAndApply(p, best);
        return true;
    }

    private boolean isBetterFood(FoodValue candidate, FoodValue current) {
        boolean preferSmallWaste = config.perks().getBoolean("perks.registry.theosis:auto_feed.settings.prefer_small_waste", true);
        if (!preferSmallWaste) {
            // Without waste preference: highest nutrition first, then highest saturation modifier.
            if (candidate.nutrition != current.nutrition) return candidate.nutrition > current.nutrition;
            return candidate.saturation > current.saturation;
        }
        // waste = nutrition that would overflow the missing hunger points
        int missing = 20 - Math.max(0, Math.min(20, candidate.playerFoodBefore));
        // A full bar would give zero missing points, so it is treated as 20.
        if (missing <= 0) missing = 20;
        int candWaste = Math.max(0, candidate.nutrition - missing);
        int curWaste = Math.max(0, current.nutrition - missing);
        // At food 15 (missing 5), cooked beef wastes 3 and bread 0, so bread wins; at food 12
        // (missing 8) both waste 0 and beef wins on nutrition.
        if (candWaste != curWaste) {
            return candWaste < curWaste;
        }
        if (candidate.nutrition != current.nutrition) return candidate.nutrition > current.nutrition;
        return candidate.saturation > current.saturation;
    }

    private void consumeAndApply(Player p, FoodPick pick) {
        FoodValue food = pick.value;

        int oldFood = p.getFoodLevel();
        float oldSat = p.getSaturation();

        // Food is capped at 20 and saturation at the new food level.
        int newFood = Math.min(20, oldFood + food.nutrition);
        // Gained saturation is nutrition times modifier times 2; bread at food 8 and saturation 0
        // gives food 13 and saturation 6.
        float satAdd = food.nutrition * food.saturation * 2.0f;
        float newSat = Math.min(newFood, oldSat + satAdd);

        p.setFoodLevel(newFood);
        p.setSaturation(newSat);

        // Food and saturation are set before the item is removed; the stack is read fresh from the
        // slot tryAutoFeed recorded.
        switch (pick.source) {
            case STORAGE -> {
                PlayerInventory inv = p.getInventory();
                ItemStack stack = inv.getStorageContents()[pick.slot];
                if (stack != null) decrement(stack);
            }
            case OFFHAND -> {
                ItemStack stack = p.getInventory().getItemInOffHand();
                if (stack != null) {
                    decrement(stack);
                    // An emptied off-hand stack is cleared explicitly.
                    if (stack.getAmount() <= 0) p.getInventory().setItemInOffHand(null);
                }
            }
        }

        if (config.perks().getBoolean("perks.registry.theosis:auto_feed.settings.play_sound", true)) {
            p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.8f, 1.0f);
        }
    }

    private void decrement(ItemStack stack) {
        int amt = stack.getAmount();
        // Amounts of 1 or less become 0.
        if (amt <= 1) {
            stack.setAmount(0);
        } else {
            stack.setAmount(amt - 1);
        }
    }

    private enum FoodSource { STORAGE, OFFHAND }

    /**
     * The chosen food and where it came from; slot is a storage index, or -1 for the off-hand.
     */
    private static final class FoodPick {
        private final FoodSource source;
        private final int slot;
        private final FoodValue value;

        private FoodPick(FoodSource source, int slot, FoodValue value) {
            this.source = source;
            this.slot = slot;
            this.value = value;
        }
    }

    /**
     * Null and air give null, as do materials outside the food table; otherwise a fresh FoodValue
     * is returned.
     */
    private FoodValue getFoodValue(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return null;
        FoodValue fv = foodFromMaterial(stack.getType());
        if (fv == null) return null;
        FoodValue out = new FoodValue();
        out.material = fv.material;
        out.nutrition = fv.nutrition;
        out.saturation = fv.saturation;
        return out;
    }

    private static final class FoodValue {
        private Material material;
        private int nutrition;
        private float saturation;
        /**
         * Defaults to a full bar; tryAutoFeed overwrites it with the player's current food before
         * comparing.
         */
        private int playerFoodBefore = 20;
    }

    /**
     * Fixed table of nutrition and saturation modifiers; any material not listed is never
     * auto-eaten.
     */
    private FoodValue foodFromMaterial(Material m) {
        return switch (m) {
            case APPLE -> food(m, 4, 0.3f);
            case CARROT -> food(m, 3, 0.6f);
            case POTATO -> food(m, 1, 0.3f);
            case BAKED_POTATO -> food(m, 5, 0.6f);
            case BREAD -> food(m, 5, 0.6f);
            case COOKED_BEEF, COOKED_PORKCHOP -> food(m, 8, 0.8f);
            case COOKED_CHICKEN -> food(m, 6, 0.6f);
            case GOLDEN_CARROT -> food(m, 6, 1.2f);
            case BEETROOT -> food(m, 1, 0.6f);
            case COOKED_MUTTON, COOKED_SALMON -> food(m, 6, 0.8f);
            case COOKED_COD -> food(m, 5, 0.6f);
            case DRIED_KELP -> food(m, 1, 0.3f);
            case MELON_SLICE -> food(m, 2, 0.3f);
            case SWEET_BERRIES -> food(m, 2, 0.1f);
            case GLOW_BERRIES -> food(m, 2, 0.1f);
            case ROTTEN_FLESH -> food(m, 4, 0.1f);
            default -> null;
        };
    }

    private FoodValue food(Material mat, int nutrition, float saturationModifier) {
        FoodValue fv = new FoodValue();
        fv.material = mat;
        fv.nutrition = nutrition;
        fv.saturation = saturationModifier;
        return fv;
    }

    private int getAutoFeedLevelFromHelmet(Player p) {
        ItemStack helmet = p.getInventory().getHelmet();
        if (helmet == null || helmet.getType().isAir()) return 0;
        var perks = itemService.getPerks(helmet);
        for (PerkInstance perk : perks) {

            if (perk.perkId().equalsIgnoreCase("theosis:auto_feed")) {
                // Only the first case-insensitive match is used, and it counts as at least level 1
                // even if its stored level is 0 or less.
                return Math.max(1, perk.level());
            }
        }
        return 0;
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        nextAllowedEatAt.clear();
        feedingPlayers.clear();
        // Unregisters every handler of this listener after stopping the timer and clearing state.
        HandlerList.unregisterAll(this);
    }
}
