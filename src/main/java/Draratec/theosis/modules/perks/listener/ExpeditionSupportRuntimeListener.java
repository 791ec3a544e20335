/*
 * Runs several expedition perks through Bukkit events and a per-player tick: sneaking with a
 * bundle either unloads it into an owned container or drinks a stored potion after a delay, and
 * raised shields can shield nearby blocks from explosions, keep undead from burning, catch paid
 * arrows, or take part of a bonded ally's damage. Three maps hold shared state: `drinking` holds
 * pending potion channels, `raised` holds when a parasol shield went up, and `bonds` holds
 * guardian bonds. `tick` keeps `raised` current and prunes `bonds`, while `sunlight` and
 * `transfer` read them. `paidArrow` marks arrows at MONITOR priority, and `capture` only acts on
 * arrows carrying that mark.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;

public final class ExpeditionSupportRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Maps a player to a `System.nanoTime` token for the pending channel; the delayed task only
     * finishes if it can remove its own token, so a cleared or replaced entry makes it do nothing.
     */
    private final Map<UUID, Long> drinking = states();
    /**
     * Holds the wall-clock millis when `tick` first saw the player blocking with a parasol shield;
     * the entry is cleared as soon as the shield drops or loses the perk.
     */
    private final Map<UUID, Long> raised = states();
    /**
     * Keyed by guardian UUID, so each guardian has at most one bond and a new bond replaces the
     * old one.
     */
    private final Map<UUID, Bond> bonds = states();
    // Guards against re-entering the transfer when the guardian takes the redirected damage.
    private final ThreadLocal<Boolean> transferring = ThreadLocal.withInitial(() -> false);

    /**
     * `until` is an epoch-millis expiry that is compared against `System.currentTimeMillis()`.
     */
    private record Bond(Player guardian, LivingEntity target, long until) {}

    public ExpeditionSupportRuntimeListener(PerksModule m, ConfigService c, TheosisItemService i, LangService l) { super(m, c, i, l); }

    @Override public void start() { playerTicker(20L, this::tick); }

    /**
     * Returns null whenever the item in use is missing or is not a shield; callers pass that
     * result straight to `level`.
     */
    private org.bukkit.inventory.ItemStack shield(Player p) { var i = p.getItemInUse(); return i != null && i.getType() == org.bukkit.Material.SHIELD ? i : null; }

    /**
     * Only acts on a sneaking interaction with a bundle; a clicked container selects unloading,
     * and a click with no block selects pocket alchemy.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void use(PlayerInteractEvent e) {
        if (!interaction(e) || e.getItem() == null || !e.getPlayer().isSneaking() || !(e.getItem().getItemMeta() instanceof BundleMeta bundle)) return;
        Player p = e.getPlayer(); ItemStack bag = e.getItem(); Block b = e.getClickedBlock();
        if (b != null && b.getState() instanceof Container container && level(bag, "theosis:ordered_unloading", p.getWorld()) > 0) {
            String id = "theosis:ordered_unloading"; e.setCancelled(true); if (!ready(p, id) || !containerOwned(container)) return;
            if (!storageContainer(container.getInventory())) { message(p, id, "actionbar_unsafe"); return; }
            // The bag snapshot and block location let `unload` check, one tick later, that neither
            // has changed.
            ItemStack snapshot = bag.clone(); Location location = b.getLocation(); later(p, 1L, () -> unload(p, snapshot, location)); return;
        }
        if (b != null || level(bag, "theosis:pocket_alchemy", p.getWorld()) <= 0) return;
        e.setCancelled(true); String id = "theosis:pocket_alchemy"; if (!ready(p, id) || drinking.containsKey(p.getUniqueId())) return;
        // Takes the first potion stack in the bundle that has potion meta; an empty result only
        // shows a message.
        ItemStack potion = bundle.getItems().stream().filter(item -> item.getType() == Material.POTION && item.getItemMeta() instanceof PotionMeta).findFirst().orElse(null); if (potion == null) { message(p, id, "actionbar_empty"); return; }
        long token = System.nanoTime(); drinking.put(p.getUniqueId(), token); ItemStack snapshot = bag.clone(); e.setCancelled(true); message(p, id, "actionbar_channel");
        // Converts `rest_ms` to ticks at 50 ms per tick, with a floor of 1: the default 3000 ms
        // gives 60 ticks.
        later(p, Math.max(1L, (long) setting(id, "rest_ms", 3000D) / 50L), () -> {
            // `remove(key, token)` removes the entry only if it still holds this channel's token,
            // so it clears the entry and checks it in one step.
            if (!drinking.remove(p.getUniqueId(), token) || !good(p)) return;
            // The channel is dropped if the main-hand bag changed in type, meta or amount during
            // the wait, or no longer carries the perk.
            ItemStack actual = p.getInventory().getItemInMainHand(); if (!actual.isSimilar(snapshot) || actual.getAmount() != snapshot.getAmount() || level(actual, id, p.getWorld()) == 0) return;
            // Fires a synthetic consume event so other listeners can cancel the drink; effects are
            // then taken from the event's item, not from the bundle copy.
            var consume = new PlayerItemConsumeEvent(p, potion.clone(), EquipmentSlot.HAND); Bukkit.getPluginManager().callEvent(consume);
            if (consume.isCancelled() || !(consume.getItem().getItemMeta() instanceof PotionMeta pm)) return;
            BundleMeta current = (BundleMeta) actual.getItemMeta(); List<ItemStack> copy = new ArrayList<>(); boolean removed = false;
            // Copies every stack and takes exactly one item from the first stack similar to the
            // chosen potion; stacks that reach zero are left out.
            for (ItemStack i : current.getItems()) { ItemStack c = i.clone(); if (!removed && c.isSimilar(potion)) { c.setAmount(c.getAmount() - 1); removed = true; } if (c.getAmount() > 0) copy.add(c); }
            // After the potion is removed, an empty bottle goes back into the bundle; the capacity
            // passed is at least 64 and always one above the remaining weight.
            if (!removed) return; current.setItems(copy); BundleStorage.insert(current, new ItemStack(Material.GLASS_BOTTLE), Math.max(64, BundleStorage.weight(copy) + 1), false); actual.setItemMeta(current);
            if (pm.getBasePotionType() != null) for (var effect : pm.getBasePotionType().getPotionEffects()) p.addPotionEffect(effect);
            for (var effect : pm.getCustomEffects()) p.addPotionEffect(effect); commit(p, id); message(p, id, "actionbar_proc"); p.updateInventory();
        });
    }

    /**
     * Checks everything again after the one-tick delay: the player's state, that the block is
     * still an owned container, that the bag still matches the snapshot, and that the cooldown has
     * run out.
     */
    private void unload(Player p, ItemStack snapshot, Location location) {
        String id = "theosis:ordered_unloading"; Block target = block(location); ItemStack bag = p.getInventory().getItemInMainHand();
        if (!good(p) || target == null || !bag.isSimilar(snapshot) || !(bag.getItemMeta() instanceof BundleMeta bundle) || !(target.getState() instanceof Container container) || !containerOwned(container) || remaining(p, id) > 0L) return;
        // The unload only goes ahead if opening the container produced a view whose top inventory
        // is this container.
        var inventory = container.getInventory(); var view = p.openInventory(inventory); if (view == null || !view.getTopInventory().equals(inventory)) return;
        // The main hand is read again after the inventory opens, and the transfer stops if the bag
        // no longer matches.
        bag = p.getInventory().getItemInMainHand(); if (!bag.isSimilar(snapshot)) return; List<ItemStack> contents = new ArrayList<>(); for (ItemStack item : bundle.getItems()) contents.add(item.clone());
        // Stacks that the unload left at zero are dropped before the bundle contents are written
        // back.
        int transferred = ExpeditionInventory.unload(inventory, contents); contents.removeIf(i -> i.getAmount() == 0); bundle.setItems(contents); bag.setItemMeta(bundle); p.getInventory().setItemInMainHand(bag);
        if (transferred > 0) { commit(p, id); data(p, id, "number", Integer.toString(transferred)); } else message(p, id, "actionbar_empty"); p.updateInventory();
    }

    /**
     * The container's location must be owned; for a double chest, both halves must also be owned
     * block states.
     */
    private boolean containerOwned(Container c) { if (!TheosisRegionOwnership.isOwned(c.getLocation())) return false; InventoryHolder holder = c.getInventory().getHolder(); return holder instanceof DoubleChest d ? holderOwned(d.getLeftSide()) && holderOwned(d.getRightSide()) : true; }
    /**
     * Only plain storage types pass; any other container type gets the `actionbar_unsafe` message.
     */
    private boolean storageContainer(Inventory inventory) { return switch (inventory.getType()) { case CHEST, BARREL, SHULKER_BOX, HOPPER, DISPENSER, DROPPER -> true; default -> false; }; }
    private boolean holderOwned(InventoryHolder holder) { return holder instanceof BlockState b && TheosisRegionOwnership.isOwned(b.getLocation()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void fire(EntityDamageEvent e) {
        // Dropped item entities carrying `fireproof_wrapping` ignore fire, fire-tick and lava
        // damage, and their burning is cleared.
        if (!(e.getEntity() instanceof Item item) || !TheosisRegionOwnership.isOwned(item) || (e.getCause() != EntityDamageEvent.DamageCause.FIRE && e.getCause() != EntityDamageEvent.DamageCause.FIRE_TICK && e.getCause() != EntityDamageEvent.DamageCause.LAVA)) return;
        if (level(item.getItemStack(), "theosis:fireproof_wrapping", item.getWorld()) <= 0) return; e.setCancelled(true); item.setFireTicks(0);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void explosion(EntityExplodeEvent e) { protect(e.getLocation(), e.blockList()); }
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void explosion(BlockExplodeEvent e) { protect(e.getBlock().getLocation(), e.blockList()); }

    private void protect(Location center, List<Block> blocks) {
        // The search box starts at the clamped wall range and grows to the farthest exploding
        // block plus 12. For example, a block 5 away gives a size of 17, so a blocking player near
        // the edge of the blast is still found.
        double search = Math.clamp(setting("theosis:containment_wall", "range", 6D), 1D, 12D); for (Block block : blocks) search = Math.max(search, center.distance(block.getLocation()) + 12D);
        for (Entity entity : center.getWorld().getNearbyEntities(center, search, search, search)) {
            if (!(entity instanceof Player p) || !TheosisRegionOwnership.isOwned(p) || !good(p) || !p.isBlocking()) continue;
            String id = "theosis:containment_wall"; ItemStack shield = shield(p); if (level(shield, id, p.getWorld()) == 0) continue; Location position = p.getLocation(); double radius = Math.clamp(setting(id, "range", 6D), 1D, 12D); int before = blocks.size();
            // Blocks within the player's radius are spared even while the perk is on cooldown;
            // only the commit, the durability charge and the message wait until `remaining`
            // reaches 0.
            blocks.removeIf(b -> b.getLocation().distanceSquared(position) <= radius * radius); if (blocks.size() < before && remaining(p, id) == 0L) { commit(p, id); chargeShieldActivation(p, shield, (int) setting(id, "durability_cost", 10D)); message(p, id, "actionbar_proc"); }
        }
    }

    private void tick(Player p) {
        // A bond is dropped once it expires, or when its guardian stops blocking or no longer
        // holds an `escort_bond` shield.
        UUID id = p.getUniqueId(); Bond bond = bonds.get(id); if (bond != null && (bond.until() < System.currentTimeMillis() || !good(p) || !p.isBlocking() || level(shield(p), "theosis:escort_bond", p.getWorld()) == 0)) bonds.remove(id);
        ItemStack shield = shield(p); if (!good(p) || !p.isBlocking() || level(shield, "theosis:undead_parasol", p.getWorld()) == 0) { raised.remove(id); return; }
        // The start time is kept while the shield stays raised, so durability is charged on each
        // tick only until `duration_ms` has passed; after that, the shield must be lowered and
        // raised again.
        long start = raised.computeIfAbsent(id, ignored -> System.currentTimeMillis()); if (System.currentTimeMillis() - start < setting("theosis:undead_parasol", "duration_ms", 10000D)) chargeShieldActivation(p, shield, (int) setting("theosis:undead_parasol", "durability_cost", 1D));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void sunlight(EntityCombustEvent e) {
        // Only plain combustion counts; the by-entity and by-block subclasses are not sunlight.
        if (e.getClass() != EntityCombustEvent.class || !(e.getEntity() instanceof LivingEntity living) || !TheosisRegionOwnership.isOwned(living) || living.getWorld().getEnvironment() != World.Environment.NORMAL || living.getWorld().getTime() > 12300L || living.getWorld().hasStorm()) return;
        // Protection is limited to these five mob types, matched by entity type name.
        String type = living.getType().name(); if (!Set.of("ZOMBIE", "ZOMBIE_VILLAGER", "SKELETON", "STRAY", "HUSK").contains(type)) return;
        double radius = Math.clamp(setting("theosis:undead_parasol", "range", 3D), 1D, 5D);
        // Any one qualifying player within the clamped 1 to 5 block box cancels the combustion,
        // but only while that player's raise time is still within `duration_ms`.
        for (Entity entity : living.getNearbyEntities(radius, radius, radius)) if (entity instanceof Player p && TheosisRegionOwnership.isOwned(p) && good(p) && p.isBlocking() && level(shield(p), "theosis:undead_parasol", p.getWorld()) > 0 && raised.containsKey(p.getUniqueId()) && System.currentTimeMillis() - raised.get(p.getUniqueId()) < setting("theosis:undead_parasol", "duration_ms", 10000D)) { e.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void capture(EntityDamageByEntityEvent e) {
        // A catch needs the shield to have actually reduced the damage (a negative BLOCKING
        // modifier), the perk to be off cooldown, an arrow that can be picked up, and the paid
        // mark set by `paidArrow`.
        if (!(e.getEntity() instanceof Player p) || !(e.getDamager() instanceof AbstractArrow arrow) || !good(p) || !p.isBlocking() || !e.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING) || e.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) >= 0D || level(shield(p), "theosis:arrow_catcher", p.getWorld()) == 0 || remaining(p, "theosis:arrow_catcher") > 0L || arrow.getPickupStatus() != AbstractArrow.PickupStatus.ALLOWED || arrow.getPersistentDataContainer().getOrDefault(key("paid_arrow"), PersistentDataType.BYTE, (byte) 0) != (byte) 1) return;
        // Only plain arrows or water arrows count; arrows with custom effects or another base
        // potion are rejected.
        if (!(arrow instanceof Arrow a) || a.hasCustomEffects() || (a.getBasePotionType() != null && a.getBasePotionType() != PotionType.WATER)) return;
        // Cancelling the hit and removing the arrow before `give` means the player gets back
        // exactly one plain arrow.
        e.setCancelled(true); arrow.remove(); give(p, new ItemStack(Material.ARROW)); commit(p, "theosis:arrow_catcher"); message(p, "theosis:arrow_catcher", "actionbar_proc");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void paidArrow(EntityShootBowEvent e) {
        // Arrows are marked only when a player shoots them, the shot consumes an item, and the bow
        // lacks Infinity, so `capture` never refunds an arrow that cost nothing.
        if (!(e.getEntity() instanceof Player) || !(e.getProjectile() instanceof AbstractArrow arrow) || !e.shouldConsumeItem() || e.getBow() == null || e.getBow().containsEnchantment(Enchantment.INFINITY)) return;
        arrow.getPersistentDataContainer().set(key("paid_arrow"), PersistentDataType.BYTE, (byte) 1);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void bond(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer(); if (!good(p) || !p.isSneaking() || !(e.getRightClicked() instanceof LivingEntity target) || !TheosisRegionOwnership.isOwned(target)) return;
        // Because `&&` binds tighter than `||`, a non-player target is rejected only when
        // `own(target, p)` is also false, while player targets pass on that check.
        ItemStack held = p.getInventory().getItem(e.getHand()); String id = "theosis:escort_bond"; if (level(held, id, p.getWorld()) == 0 || !(target instanceof Player) && !own(target, p) || !ready(p, id)) return;
        // The expiry is the current time plus `duration_ms`, 6000 ms by default, and the new bond
        // overwrites any earlier bond this guardian had.
        bonds.put(p.getUniqueId(), new Bond(p, target, System.currentTimeMillis() + (long) setting(id, "duration_ms", 6000D))); commit(p, id); e.setCancelled(true); message(p, id, "actionbar_proc");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void transfer(EntityDamageEvent e) {
        // The thread-local flag stops the guardian's own `damage` call from entering this handler
        // again.
        if (transferring.get() || e.getDamage() <= 0D || !(e.getEntity() instanceof LivingEntity target)) return;
        // Only the first bond that matches this target redirects damage; the loop then breaks.
        for (Bond bond : bonds.values()) {
            // The guardian must be in the same world as the target and within `range`, which is
            // compared as a squared distance.
            Player p = bond.guardian(); String id = "theosis:escort_bond"; if (!bond.target().equals(target) || bond.until() < System.currentTimeMillis() || !TheosisRegionOwnership.isOwned(p) || !good(p) || !p.isBlocking() || level(shield(p), id, p.getWorld()) == 0 || !p.getWorld().equals(target.getWorld()) || p.getLocation().distanceSquared(target.getLocation()) > Math.pow(setting(id, "range", 6D), 2D)) continue;
            // `part` is clamped to 0 through 0.5. With 0.25 and a final damage of 8, the guardian
            // takes 2 and the target's base damage is scaled by 0.75; `remove` in `finally` puts
            // the flag back to its initial false.
            double part = Math.clamp(setting(id, "transfer", 0.25D), 0D, 0.5D), redirect = e.getFinalDamage() * part; e.setDamage(e.getDamage() * (1D - part)); transferring.set(true); try { p.damage(redirect); } finally { transferring.remove(); } break;
        }
    }
}
