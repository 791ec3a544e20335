/*
 * Shared base for perk listeners, with helpers that subclasses call from their own handlers. The
 * enabled and level helpers decide whether a perk applies, first by config (global switch,
 * disabled worlds, per-perk blacklist, dimension allowlist) and then by the highest matching perk
 * level on an item. Per-player, per-perk cooldowns are kept as expiry timestamps in a concurrent
 * map, which use, remaining and cooldownMessage read and write. Repeating and delayed tasks check
 * the closed flag before running, so close() stops them as soon as it sets that flag.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

abstract class NewPerkRuntimeSupport implements Listener, AutoCloseable {
    protected final PerksModule module;
    protected final ConfigService config;
    protected final TheosisItemService items;
    protected final LangService lang;
    /**
     * Holds only the timers started through playerTicker, so close() can cancel them; tasks from
     * later() are not kept here.
     */
    private final List<ScheduledTask> timers = new ArrayList<>();
    /**
     * Values are expiry times in epoch milliseconds, and playerTicker prunes entries that have
     * passed.
     */
    private final Map<CooldownKey, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Volatile so scheduler threads see close() promptly.
     */
    protected volatile boolean closed;
    protected NewPerkRuntimeSupport(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) { this.module = module; this.config = config; this.items = items; this.lang = lang; }
    protected boolean enabled(String id, World world) {
        // The closed and null-world checks come first, so later lookups never run against a null
        // world or a closed listener.
        if (closed || world == null || !config.perks().getBoolean("perks.enabled", true) || config.isPerkWorldDisabled(world) || !config.perks().getBoolean(path(id) + ".enabled", true)) return false;
        // Names are compared ignoring case, so "World_Nether" matches "world_nether".
        for (String name : config.perks().getStringList("perks.disabled_worlds")) if (name.equalsIgnoreCase(world.getName())) return false;
        for (String name : config.perks().getStringList(path(id) + ".worlds_blacklist")) if (name.equalsIgnoreCase(world.getName())) return false;
        List<String> dimensions = config.perks().getStringList(path(id) + ".dimensions_allow");
        // Maps the environment to the names used in config, e.g. NORMAL becomes "OVERWORLD"; any
        // other environment uses its enum name.
        String dimension = switch (world.getEnvironment()) {
            case NORMAL -> "OVERWORLD";
            case NETHER -> "NETHER";
            case THE_END -> "END";
            default -> world.getEnvironment().name();
        };
        // An empty allowlist allows every dimension; with ["NETHER","END"], an overworld world
        // returns false.
        return dimensions.isEmpty() || dimensions.stream().anyMatch(dimension::equalsIgnoreCase);
    }
    /**
     * Only survival and adventure count, so creative and spectator players get no perk effects
     * from this check.
     */
    protected boolean active(Player player) { return !closed && player.isOnline() && !player.isDead() && (player.getGameMode() == org.bukkit.GameMode.SURVIVAL || player.getGameMode() == org.bukkit.GameMode.ADVENTURE); }
    /**
     * Returns 0 for empty items, disabled perks, unknown perk ids or items outside the perk's
     * categories.
     */
    protected int level(ItemStack item, String id, World world) {
        if (item == null || item.getType() == Material.AIR || !enabled(id, world)) return 0;
        PerkType type = module.registry().get(id); if (type == null || !type.matchesAnyCategory(ItemCategory.resolve(item), config)) return 0;
        // When an item carries the same perk more than once, the highest level wins; e.g. entries
        // at 2 and 4 with a max of 3 give 3.
        int level = 0; for (PerkInstance perk : items.getPerks(item)) if (id.equalsIgnoreCase(perk.perkId())) level = Math.max(level, perk.level());
        return Math.min(level, type.maxLevel(config));
    }
    protected static String path(String id) { return "perks.registry." + id; }
    protected double setting(String id, String key, double fallback) { return config.perks().getDouble(path(id) + ".settings." + key, fallback); }
    /**
     * The level is capped at 3 in the key, so level 5 reads "<key>.3" and level 0 reads "<key>.0".
     */
    protected double scaled(String id, String key, int level, double fallback) { return config.perks().getDouble(path(id) + ".settings." + key + "." + Math.min(3, level), fallback); }
    protected boolean flag(String id, String key, boolean fallback) { return config.perks().getBoolean(path(id) + ".settings." + key, fallback); }
    /**
     * nextDouble is in [0,1), so after clamping a probability of 1.5 always passes and 0 or less
     * never does.
     */
    protected boolean chance(double probability) { return ThreadLocalRandom.current().nextDouble() < Math.clamp(probability, 0, 1); }
    /**
     * Gives 0 when there is no entry or the expiry has passed.
     */
    protected long remaining(Player player, String id) { return Math.max(0, cooldowns.getOrDefault(new CooldownKey(player.getUniqueId(), id), 0L) - System.currentTimeMillis()); }
    protected void cooldown(Player player, String id, long milliseconds) { cooldowns.put(new CooldownKey(player.getUniqueId(), id), System.currentTimeMillis() + Math.max(0, milliseconds)); }
    /**
     * Starts the cooldown and returns true only if none is running; otherwise it leaves the
     * existing expiry untouched.
     */
    protected boolean use(Player player, String id, long milliseconds) { if (remaining(player, id) > 0) return false; cooldown(player, id, milliseconds); return true; }
    protected void message(Player player, String id, String key, String... replacements) {
        String text = lang.tr(player, "perks." + id + "." + key);
        // Replacements are name/value pairs, so ("seconds","3") turns "{seconds}" into "3"; an odd
        // trailing element is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) text = text.replace("{" + replacements[i] + "}", replacements[i + 1]);
        ActionBarCompat.send(player, text);
    }
    /**
     * Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and 1000 ms gives 1.
     */
    protected void cooldownMessage(Player player, String id) { message(player, id, "actionbar_cooldown", "seconds", Long.toString((remaining(player, id) + 999) / 1000)); }
    protected void playerTicker(long period, Consumer<Player> action) {
        // Starts after 1 tick and then runs every period. Each run prunes expired cooldowns before
        // visiting players, and closed is checked again per player because close() may happen
        // during the pass.
        timers.add(TheosisScheduler.globalTimer(module.plugin(), () -> { if (closed) return; cooldowns.entrySet().removeIf(e -> e.getValue() <= System.currentTimeMillis()); TheosisScheduler.players(module.plugin(), player -> { if (!closed) action.accept(player); }); }, 1, period));
    }
    /**
     * These tasks are not tracked in timers, so the closed and validity checks are what stop them
     * after close() or after the entity is gone.
     */
    protected void later(Entity entity, long ticks, Runnable action) { TheosisScheduler.entityLater(module.plugin(), entity, () -> { if (!closed && entity.isValid()) action.run(); }, ticks); }
    /**
     * Ambient, hidden particles, visible icon.
     */
    protected void effect(LivingEntity target, PotionEffectType type, int ticks, int amplifier) { target.addPotionEffect(new PotionEffect(type, ticks, amplifier, true, false, true)); }
    protected boolean mayAffect(Player player, LivingEntity target, String id) {
        // Rejects targets outside this region's ownership, the player themselves, dead or
        // invulnerable targets, and worlds where the perk is disabled.
        if (!TheosisRegionOwnership.isOwned(player) || !TheosisRegionOwnership.isOwned(target) || target.equals(player) || target.isDead() || target.isInvulnerable() || !enabled(id, target.getWorld())) return false;
        // Players are affected only when the perk's affect_players flag is set and the world
        // allows PVP.
        if (target instanceof Player) { if (!flag(id, "affect_players", false) || !target.getWorld().getPVP()) return false; }
        // Tamed pets are never affected, whoever owns them.
        if (target instanceof Tameable pet && pet.isTamed()) return false;
        // A zero-damage CUSTOM damage event is fired only as a probe, so other listeners can veto
        // the effect; only its cancelled state is used.
        EntityDamageByEntityEvent probe = new EntityDamageByEntityEvent(player, target, EntityDamageEvent.DamageCause.CUSTOM, 0);
        Bukkit.getPluginManager().callEvent(probe); return !probe.isCancelled();
    }
    protected List<LivingEntity> nearby(Location center, double radius) {
        // The radius is clamped to 0..16, e.g. 30 becomes 16. The query is a cube, so corners
        // reach beyond the radius.
        List<LivingEntity> result = new ArrayList<>(); radius = Math.clamp(radius, 0, 16);
        // The result can include the caller if they stand inside the box; mayAffect filters that
        // case out.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) if (TheosisRegionOwnership.isOwned(entity) && entity instanceof LivingEntity living && !living.isDead()) result.add(living);
        return result;
    }
    /**
     * Falls back to 20 when the entity has no max-health attribute.
     */
    protected double maxHealth(LivingEntity entity) { AttributeInstance attribute = entity.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH); return attribute == null ? 20 : attribute.getValue(); }
    protected static UUID petOwner(Tameable pet) { AnimalTamer owner = pet.getOwner(); return owner == null ? null : owner.getUniqueId(); }

    protected void chargeShieldActivation(Player player, ItemStack item, int amount) {
        // Items without durability meta, or marked unbreakable, take no damage.
        if (!(item.getItemMeta() instanceof Damageable meta) || meta.isUnbreakable()) {
            return;
        }
        // Listeners may cancel the event or change the amount, so the event's damage is used from
        // here on instead of the argument.
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(player, item, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getDamage() <= 0) {
            return;
        }
        // The meta is read again because listeners may have modified the item.
        if (!(item.getItemMeta() instanceof Damageable updated)) {
            return;
        }

        updated.setDamage(updated.getDamage() + event.getDamage());
        item.setItemMeta(updated);
        // When damage reaches the material's max durability, the break event gets a clone taken
        // before the amount is set to 0, so listeners still see the item.
        if (updated.getDamage() >= item.getType().getMaxDurability()) {
            Bukkit.getPluginManager().callEvent(new PlayerItemBreakEvent(player, item.clone()));
            item.setAmount(0);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1, 1);
        }
    }

    /**
     * closed is set first so that callbacks already in flight bail out before the timers and
     * cooldowns are cleared.
     */
    @Override public void close() { closed = true; timers.forEach(TheosisScheduler::cancel); timers.clear(); cooldowns.clear(); HandlerList.unregisterAll(this); }
    /**
     * Cooldowns are keyed by player and perk id together, so each perk has its own cooldown for
     * each player.
     */
    private record CooldownKey(java.util.UUID player, String perk) {}
}
