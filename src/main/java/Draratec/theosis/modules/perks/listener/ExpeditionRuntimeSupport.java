/*
 * Shared base for expedition perks: it gates actions, reads settings, tracks cooldowns and hunger,
 * and runs block and entity ray traces that never step outside loaded, owned space. Subclasses get
 * per-player maps from states(); this class keeps every such map and removes a player's key from
 * all of them on quit or world change, and clears them all on close. A typical action checks
 * interaction and ready, spends resources with consume or hunger, then calls commit to start the
 * cooldown. Item modes are stored as a byte flag in the item's persistent data.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public abstract class ExpeditionRuntimeSupport extends NewPerkRuntimeSupport {
    // Per-player maps created via states(); cleared on quit, world change and close.
    private final List<Map<?, ?>> state = new ArrayList<>();
    protected ExpeditionRuntimeSupport(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) { super(module, config, items, lang); }

    public void start() {}
    /**
     * Each call makes a new concurrent map and registers it, so clearPlayer and close cover it
     * without any further setup.
     */
    protected <K, V> Map<K, V> states() { Map<K, V> map = new ConcurrentHashMap<>(); state.add(map); return map; }
    /**
     * Every one of these must hold: the perk is active, the player's region is owned, perks are on
     * in config, and the world is excluded neither by the config service nor by the
     * case-insensitive disabled_worlds list.
     */
    protected boolean good(Player p) { return active(p) && TheosisRegionOwnership.isOwned(p) && config.perks().getBoolean("perks.enabled", true) && !config.isPerkWorldDisabled(p.getWorld()) && config.perks().getStringList("perks.disabled_worlds").stream().noneMatch(p.getWorld().getName()::equalsIgnoreCase); }
    protected NamespacedKey key(String value) { return new NamespacedKey(module.plugin(), "expedition_" + value); }
    /**
     * A settings entry that is a configuration section is read as level-scaled; a plain value is
     * read as is.
     */
    protected double value(String id, String name, int level, double fallback) { String p = path(id) + ".settings." + name; return config.perks().isConfigurationSection(p) ? scaled(id, name, level, fallback) : setting(id, name, fallback); }
    /**
     * The value is clamped to 1..limit and then truncated: 0.4 gives 1, 3.7 gives 3, and 7.9 with
     * limit 5 gives 5. Math.clamp throws IllegalArgumentException if limit is below 1.
     */
    protected int count(String id, String name, int level, int fallback, int limit) { return (int) Math.clamp(value(id, name, level, fallback), 1.0, limit); }
    protected boolean ready(Player p, String id) { if (remaining(p, id) > 0L) { cooldownMessage(p, id); return false; } return true; }
    /**
     * With no cooldown_ms setting, the cooldown is 1000 ms.
     */
    protected void commit(Player p, String id) { cooldown(p, id, (long) setting(id, "cooldown_ms", 1000.0)); }

    /**
     * Only main-hand right clicks, on air or on a block, count, and only when item use is not
     * denied and no block probe is running.
     */
    protected boolean interaction(PlayerInteractEvent e) { return !ExpeditionBlockOps.probing() && e.getHand() == EquipmentSlot.HAND && good(e.getPlayer()) && (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) && e.useItemInHand() != Event.Result.DENY; }
    /**
     * Checking the chunk before calling getBlock lets callers read blocks without loading chunks;
     * block returns null whenever this fails.
     */
    protected static boolean loaded(Location l) { return l.getWorld() != null && l.getY() >= l.getWorld().getMinHeight() && l.getY() < l.getWorld().getMaxHeight() && l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4) && TheosisRegionOwnership.isOwned(l); }
    protected Block block(Location l) { return loaded(l) ? l.getBlock() : null; }
    protected boolean consume(Player p, Material type, int amount) { return ExpeditionInventory.consume(p.getInventory(), Map.of(type, amount)); }
    protected void give(Player p, ItemStack item) { ExpeditionInventory.give(p, item); }
    /**
     * The cost is clamped to 0..20, and saturation is capped at the new food level: cost 6 on food
     * 10 leaves food 4 and saturation at most 4.
     */
    protected boolean hunger(Player p, String id) { int cost = (int) Math.clamp(setting(id, "hunger_cost", 0.0), 0.0, 20.0); if (p.getFoodLevel() < cost) { message(p, id, "actionbar_hunger"); return false; } p.setFoodLevel(p.getFoodLevel() - cost); p.setSaturation(Math.min(p.getSaturation(), p.getFoodLevel())); return true; }
    /**
     * Only hostile-type mobs (Monster, Flying, Slime, Shulker) that are alive and can take damage
     * qualify, and entities tagged boss or variant_id in persistent data, or carrying NPC
     * metadata, are excluded.
     */
    protected boolean plainEnemy(LivingEntity e) { if (!TheosisRegionOwnership.isOwned(e) || e instanceof Player || !(e instanceof Monster || e instanceof Flying || e instanceof Slime || e instanceof Shulker) || e.isDead() || e.isInvulnerable()) return false; PersistentDataContainer pdc = e.getPersistentDataContainer(); return !pdc.has(new NamespacedKey(module.plugin(), "boss")) && !pdc.has(new NamespacedKey(module.plugin(), "variant_id")) && !e.hasMetadata("NPC"); }
    protected boolean own(LivingEntity e, Player p) { return TheosisRegionOwnership.isOwned(e) && e instanceof Tameable t && t.isTamed() && p.getUniqueId().equals(petOwner(t)); }
    /**
     * If the lookup returns a "<missing:" marker, the generic unknown-material text is shown
     * instead.
     */
    protected String translatedMaterial(Player p, Material m) { String text = lang.tr(p, "perks.expedition.materials." + m.name()); return text.contains("<missing:") ? lang.tr(p, "perks.expedition.material_unknown") : text; }

    // Steps along the view ray; stops at unloaded or unowned space.
    protected RayTraceResult trace(Player player, double distance) {
        Location eye = player.getEyeLocation(); Vector direction = eye.getDirection().normalize();
        // Stepping 0.2 blocks at a time, the first solid block whose bounding box the ray really
        // hits is returned; a partial block the ray misses is stepped past.
        for (double step = 0; step <= Math.clamp(distance, 0.0, 64.0); step += .2) { Location point = eye.clone().add(direction.clone().multiply(step)); Block b = block(point); if (b == null) return null; if (!b.isPassable()) { RayTraceResult hit = b.getBoundingBox().rayTrace(eye.toVector(), direction, distance); if (hit != null) return new RayTraceResult(hit.getHitPosition(), b, hit.getHitBlockFace()); } }
        return null;
    }

    protected LivingEntity traceEntity(Player player, double distance) {
        Location eye = player.getEyeLocation(); Vector direction = eye.getDirection().normalize(); distance = Math.clamp(distance, 0.0, 32.0); double best = distance; LivingEntity closest = null;
        // The search is cut short at the first wall and again at the first unloaded or unowned
        // point, so entities behind them can't be picked.
        RayTraceResult wall = trace(player, distance); if (wall != null) best = wall.getHitPosition().distance(eye.toVector());
        for (double step = 0; step <= best; step += .5) if (!loaded(eye.clone().add(direction.clone().multiply(step)))) { best = step; break; }
        // Each hit on a box grown by 0.2 lowers best, so a later candidate must be nearer to
        // replace it, and the closest entity wins whatever order they come in.
        for (Entity candidate : player.getWorld().getNearbyEntities(eye, distance, distance, distance)) if (candidate != player && TheosisRegionOwnership.isOwned(candidate) && candidate instanceof LivingEntity livingCandidate && !livingCandidate.isDead()) { RayTraceResult hit = livingCandidate.getBoundingBox().clone().expand(.2).rayTrace(eye.toVector(), direction, best); if (hit != null) { best = hit.getHitPosition().distance(eye.toVector()); closest = livingCandidate; } }
        return closest;
    }

    /**
     * The first 8 characters of id are dropped to build the key. A missing flag reads as 0, so the
     * first toggle turns the mode on and returns true.
     */
    protected boolean toggle(ItemStack item, String id) { ItemMeta meta = item.getItemMeta(); NamespacedKey k = key(id.substring(8) + "_mode"); boolean on = meta.getPersistentDataContainer().getOrDefault(k, PersistentDataType.BYTE, (byte) 0) == 0; meta.getPersistentDataContainer().set(k, PersistentDataType.BYTE, on ? (byte) 1 : (byte) 0); item.setItemMeta(meta); return on; }
    /**
     * Only a stored byte of 1 means on; a null item or an item with no meta gives false.
     */
    protected boolean mode(ItemStack item, String id) { return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().getOrDefault(key(id.substring(8) + "_mode"), PersistentDataType.BYTE, (byte) 0) == 1; }
    protected void modeMessage(Player p, String id, boolean on) { message(p, id, on ? "actionbar_on" : "actionbar_off"); }
    protected void data(Player p, String id, String... values) { message(p, id, "actionbar_data", values); }

    @EventHandler public void quitExpedition(PlayerQuitEvent e) { clearPlayer(e.getPlayer().getUniqueId()); }
    @EventHandler public void worldExpedition(PlayerChangedWorldEvent e) { clearPlayer(e.getPlayer().getUniqueId()); }
    /**
     * Only the maps made by states() are cleared; their keys are expected to be player UUIDs.
     */
    protected void clearPlayer(UUID id) { for (Map<?, ?> map : state) map.remove(id); }
    /**
     * The registry is emptied after clearing, so maps made before close are not cleared on later
     * quits.
     */
    @Override public void close() { super.close(); state.forEach(Map::clear); state.clear(); }
}
