package draratec.theosis.modules.gems.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityAirChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;

/**
 * Runs the passive gems. Each hook is handed to the shared PassiveGem instance that implements it;
 * this class supplies the per-item values read from the sockets and gems.yml, the offense and
 * defense totals for GemsRuntimeListener, and the attribute sync for Agate and Kunzite.
 */
public final class PassiveGemEffects implements Listener {
    /**
     * Equipment events miss some changes (commands, dispensers, other plugins), so the attribute
     * gems are also resynced once a second, as the old gem ticker did.
     */
    private static final long ATTRIBUTE_RESYNC_TICKS = 20L;

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Heliotrope heal cooldown end times in epoch millis. The gem prunes expired entries itself.
     */
    private final Map<UUID, Long> healCooldown = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private ScheduledTask resyncTask;

    public PassiveGemEffects(TheosisPlugin plugin, ConfigService config, TheosisItemService itemService) {
        this.plugin = plugin;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // A second start replaces the timer instead of running two.
        TheosisScheduler.cancel(resyncTask);
        resyncTask = TheosisScheduler.globalTimer(plugin, () -> {
            if (!closed) TheosisScheduler.players(plugin, this::syncAttributes);
        }, ATTRIBUTE_RESYNC_TICKS, ATTRIBUTE_RESYNC_TICKS);
    }

    /**
     * Sets closed first so scheduled gem tasks stop, then takes the attribute modifiers off the
     * players this thread owns; they are saved with the player and would otherwise outlive the
     * module.
     */
    public void close() {
        closed = true;
        TheosisScheduler.cancel(resyncTask);
        resyncTask = null;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (TheosisRegionOwnership.isOwned(player)) syncAttributes(player);
        }
        healCooldown.clear();
    }

    public boolean isClosed() { return closed; }

    public TheosisPlugin plugin() { return plugin; }

    public Map<UUID, Long> healCooldown() { return healCooldown; }

    /**
     * This listener is registered straight with Bukkit, past the disabled-world filter, so the
     * world is checked here along with the runtime switch.
     */
    public boolean active(Player player) {
        return !closed
                && player != null
                && player.isOnline()
                && config.gems().getBoolean("gems.runtime.enabled", true)
                && !config.isWorldDisabled(player);
    }

    /**
     * The gem's value on this item: the best socket of that gem, so two sockets of one gem do not
     * stack. Items the gem's gear does not accept, and disabled gems, give 0.
     */
    public double value(ItemStack item, PassiveGem gem) {
        if (!applies(item, gem)) return 0.0;
        double best = 0.0;
        for (GemsRuntimeListener.GemSlot slot : slots(item)) {
            if (gem.id().equals(slot.id())) best = Math.max(best, tierValue(gem, slot.tier()));
        }
        return best;
    }

    /**
     * The best value across the four worn armour pieces.
     */
    public double armor(Player player, PassiveGem gem) {
        double best = 0.0;
        for (ItemStack piece : player.getInventory().getArmorContents()) best = Math.max(best, value(piece, gem));
        return best;
    }

    /**
     * Adds every socket of the gem on the item, capped by runtime.max_total (defaulting to the
     * caller's cap). For example, Kunzite 6 + 6 + 6 + 6 + 6 with the default 24 gives 24.
     */
    public double summedValue(ItemStack item, PassiveGem gem, double defaultMaxTotal) {
        if (!applies(item, gem)) return 0.0;
        double total = 0.0;
        for (GemsRuntimeListener.GemSlot slot : slots(item)) {
            if (gem.id().equals(slot.id())) total += tierValue(gem, slot.tier());
        }
        double cap = config.gems().getDouble("gems.registry." + gem.id() + ".runtime.max_total", defaultMaxTotal);
        return Math.min(total, Math.max(0.0, cap));
    }

    /**
     * Keeps the one modifier under key at amount; 0 removes it. An unchanged amount is left alone,
     * so the periodic resync does not remove and re-add it every second.
     */
    public void modify(Player player, Attribute attribute, NamespacedKey key, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        boolean current = false;
        for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
            if (!key.equals(modifier.getKey())) continue;
            if (!current && amount != 0.0 && modifier.getAmount() == amount) {
                current = true;
                continue;
            }
            instance.removeModifier(modifier);
        }
        if (!current && amount != 0.0) {
            instance.addModifier(new AttributeModifier(key, amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
        }
    }

    /**
     * Multiplier from every passive offense gem on the weapon; their percentages are added first,
     * so Spinel 12 and Carnelian 9 give 1.21.
     */
    public double offense(ItemStack weapon, LivingEntity target, boolean projectile, double healthPct, double maxHealth, double distanceSquared) {
        if (closed) return 1.0;
        double pct = 0.0;
        for (PassiveGem gem : PassiveGem.values()) {
            pct += gem.offense(this, weapon, target, projectile, healthPct, maxHealth, distanceSquared);
        }
        return 1.0 + Math.max(0.0, pct) / 100.0;
    }

    /**
     * Percent reduction summed over the passive defense gems. The caller clamps it at 100.
     */
    public double defense(Player player, EntityDamageEvent.DamageCause cause) {
        if (!active(player)) return 0.0;
        double pct = 0.0;
        for (PassiveGem gem : PassiveGem.values()) pct += gem.defense(this, player, cause);
        return Math.max(0.0, pct);
    }

    // -----------------------------------------------------------------------------------------
    // Gem hooks
    // -----------------------------------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        scheduleSync(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        scheduleSync(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Entering or leaving a disabled world switches the attribute gems off or on.
        scheduleSync(event.getPlayer());
    }

    @EventHandler
    public void onArmorChange(PlayerArmorChangeEvent event) {
        scheduleSync(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent event) {
        PassiveGem.AMAZONITE.food(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMend(PlayerItemMendEvent event) {
        PassiveGem.AMETRINE.mend(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PassiveGem.APATITE.mineExperience(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrops(BlockDropItemEvent event) {
        Player player = event.getPlayer();
        if (!active(player)) return;
        ItemStack tool = player.getInventory().getItemInMainHand();
        // The block is already gone, so the broken type comes from the state before the break.
        Material source = event.getBlockState().getType();
        if (PassiveGem.ANDALUSITE.shouldSmelt(this, tool, source, tool.containsEnchantment(Enchantment.SILK_TOUCH))) {
            for (Item drop : event.getItems()) {
                // Written back through setItemStack, because the entity's stack may be a copy.
                ItemStack stack = drop.getItemStack().clone();
                PassiveGem.ANDALUSITE.smelt(stack);
                drop.setItemStack(stack);
            }
        }
        if (PassiveGem.AVENTURINE.shouldHarvest(this, tool, event)) {
            Material produce = produce(source);
            // One extra produce, on the first stack of that type.
            for (Item drop : event.getItems()) {
                ItemStack stack = drop.getItemStack().clone();
                if (PassiveGem.AVENTURINE.addProduce(stack, produce)) {
                    drop.setItemStack(stack);
                    break;
                }
            }
        }
        PassiveGem.MOSS_AGATE.replant(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        PassiveGem.CHRYSOCOLLA.fish(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        PassiveGem.HELIOTROPE.death(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent event) {
        PassiveGem.MOONSTONE.regenerate(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAir(EntityAirChangeEvent event) {
        PassiveGem.PEARL.breathe(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExhaustion(EntityExhaustionEvent event) {
        PassiveGem.SELENITE.exhaust(this, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemDamage(PlayerItemDamageEvent event) {
        PassiveGem.ZIRCON.wear(this, event);
    }

    // -----------------------------------------------------------------------------------------
    // Shared helpers for the gems
    // -----------------------------------------------------------------------------------------

    /**
     * Falls back to getMaxHealth when the entity has no max-health attribute.
     */
    public static double maxHealth(LivingEntity entity) {
        AttributeInstance max = entity.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        return max != null ? max.getValue() : entity.getMaxHealth();
    }

    /**
     * Half rounds up: 2.1 gives 2, 1.5 gives 2.
     */
    public static int rounded(double value) {
        return (int) Math.round(value);
    }

    /**
     * pct is a percent chance: 0 never passes, 100 or more always does.
     */
    public static boolean roll(double pct) {
        return pct > 0.0 && ThreadLocalRandom.current().nextDouble() * 100.0 < pct;
    }

    /**
     * Every *_ORE block, deepslate and nether ores included, plus ancient debris.
     */
    public static boolean ore(Material material) {
        return material != null && (material.name().endsWith("_ORE") || material == Material.ANCIENT_DEBRIS);
    }

    public static boolean survival(Player player) {
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    /**
     * True only for a fully grown crop that seed and produce know, so callers can rely on both.
     */
    public static boolean mature(BlockDropItemEvent event) {
        return event.getBlockState().getBlockData() instanceof Ageable age
                && age.getAge() >= age.getMaximumAge()
                && seed(event.getBlockState().getType()) != null;
    }

    /**
     * The item that replants the crop, or null for anything else.
     */
    public static Material seed(Material crop) {
        return switch (crop) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            default -> null;
        };
    }

    private static Material produce(Material crop) {
        return switch (crop) {
            case WHEAT -> Material.WHEAT;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT;
            case NETHER_WART -> Material.NETHER_WART;
            default -> null;
        };
    }

    // -----------------------------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------------------------

    private void scheduleSync(Player player) {
        // Runs on the next tick on the player's thread, after the inventory change has settled.
        TheosisScheduler.entity(plugin, player, () -> syncAttributes(player));
    }

    /**
     * Once closed or inactive, both gems get equipped = false, which removes their modifiers.
     */
    private void syncAttributes(Player player) {
        boolean equipped = active(player);
        PassiveGem.AGATE.sync(this, player, equipped);
        PassiveGem.KUNZITE.sync(this, player, equipped);
    }

    private boolean applies(ItemStack item, PassiveGem gem) {
        return gem != null && itemService.isValid(item) && gem.accepts(item.getType()) && gemEnabled(gem);
    }

    /**
     * Same switches as the classic gems: the registry flag and the runtime flag, both default on.
     */
    private boolean gemEnabled(PassiveGem gem) {
        String base = "gems.registry." + gem.id();
        return config.gems().getBoolean(base + ".enabled", true)
                && config.gems().getBoolean(base + ".runtime.enabled", true);
    }

    private List<GemsRuntimeListener.GemSlot> slots(ItemStack item) {
        return GemsRuntimeListener.decodeSlots(itemService.getGemSlotsSnapshot(item));
    }

    /**
     * The tier is clamped to the gem's range before the lookup, so tier 5 reads tier 3. Negative
     * config values count as 0.
     */
    private double tierValue(PassiveGem gem, int tier) {
        int clamped = Math.max(1, Math.min(gem.maxTier(), tier));
        return Math.max(0.0, config.gems().getDouble("gems.registry." + gem.id() + ".tiers." + clamped + ".value", gem.defaultValue(clamped)));
    }
}
