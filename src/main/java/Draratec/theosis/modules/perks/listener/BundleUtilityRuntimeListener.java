package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BundleMeta;

/**
 * Runs the plain bundle perks for bundles anywhere in the player's inventory: void satchel (voids
 * pickups matching its contents), swift pickup (pulls matching items into the bundle), deep pockets
 * (takes what no longer fits the inventory), feather weight (stored items weigh less) and
 * gluttony's bag (eats from the bundle when hungry).
 */
public final class BundleUtilityRuntimeListener extends NewPerkRuntimeSupport {
    private static final String VOID = "theosis:void_satchel";
    private static final String DEEP = "theosis:deep_pockets";
    private static final String SWIFT = "theosis:swift_pickup";
    private static final String FEATHER = "theosis:feather_weight";
    private static final String GLUTTONY = "theosis:gluttonys_bag";
    // Weight a vanilla bundle holds.
    private static final int VANILLA_CAPACITY = 64;

    public BundleUtilityRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) { super(module, config, items, lang); }

    /**
     * Calls tick for each player with a period of 10.
     */
    public void start() { playerTicker(10L, this::tick); }

    private void tick(Player p) {
        if (!active(p)) return;
        List<Bag> bags = bags(p);
        if (bags.isEmpty()) return;
        attract(p, bags);
        feed(p, bags);
    }

    /**
     * Cancels the vanilla pickup only when a bundle takes part, then finishes it by hand: the event
     * fires before the server has split the stack, so changing the item here would be lost.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(PlayerAttemptPickupItemEvent e) {
        Player p = e.getPlayer(); Item entity = e.getItem();
        if (!active(p) || !TheosisRegionOwnership.isOwned(entity)) return;
        ItemStack stack = entity.getItemStack();
        if (!BundleStorage.allowed(stack)) return;
        List<Bag> bags = bags(p);
        if (bags.isEmpty()) return;

        // The satchel's own contents are the filter; matching pickups vanish.
        for (Bag bag : bags) if (bag.voidLevel() > 0 && holds(bag, stack)) { e.setCancelled(true); entity.remove(); return; }

        ItemStack rest = stack.clone();
        // What the inventory itself can still take; the remainder is what vanilla would leave.
        int fits = Math.max(0, stack.getAmount() - e.getRemaining());
        int stored = 0;
        // Swift pickup first: kinds the bundle already holds go there instead of the inventory.
        for (Bag bag : bags) if (bag.swift() > 0 && rest.getAmount() > 0) { int n = store(p, bag, rest, rest.getAmount(), true); rest.setAmount(rest.getAmount() - n); stored += n; }
        // Deep pockets then takes only the part the inventory has no room for, of any kind.
        for (Bag bag : bags) {
            int overflow = rest.getAmount() - fits;
            if (overflow <= 0) break;
            if (bag.deep() <= 0) continue;
            int n = store(p, bag, rest, overflow, false); rest.setAmount(rest.getAmount() - n); stored += n;
        }
        if (stored <= 0) return;

        e.setCancelled(true);
        int left = 0;
        if (rest.getAmount() > 0) for (ItemStack r : p.getInventory().addItem(rest.clone()).values()) left += r.getAmount();
        // Whatever still fits nowhere stays on the ground.
        if (left <= 0) entity.remove(); else { ItemStack ground = rest.clone(); ground.setAmount(left); entity.setItemStack(ground); }
        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.2f, 1.4f);
    }

    /**
     * Swift pickup reach: ground items matching a bundle's contents are pulled straight into it
     * from up to radius blocks (defaults 2, 3, 4 by level).
     */
    private void attract(Player p, List<Bag> bags) {
        double reach = 0;
        for (Bag bag : bags) if (bag.swift() > 0) reach = Math.max(reach, radius(bag));
        if (reach <= 0) return;
        for (Entity near : p.getNearbyEntities(reach, reach, reach)) {
            if (!(near instanceof Item entity) || !entity.isValid() || entity.getPickupDelay() > 0 || !TheosisRegionOwnership.isOwned(entity)) continue;
            ItemStack stack = entity.getItemStack();
            if (!BundleStorage.allowed(stack)) continue;
            double distanceSquared = entity.getLocation().distanceSquared(p.getLocation());
            ItemStack rest = stack.clone();
            for (Bag bag : bags) {
                if (bag.swift() <= 0 || rest.getAmount() <= 0 || distanceSquared > radius(bag) * radius(bag)) continue;
                rest.setAmount(rest.getAmount() - store(p, bag, rest, rest.getAmount(), true));
            }
            if (rest.getAmount() == stack.getAmount()) continue;
            if (rest.getAmount() <= 0) entity.remove(); else entity.setItemStack(rest);
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.2f, 1.4f);
        }
    }

    /**
     * Gluttony's bag: once food drops to the trigger level (defaults 6, 10, 14 by level), one food
     * from the bag is eaten per eat cooldown.
     */
    private void feed(Player p, List<Bag> bags) {
        Bag bag = null;
        for (Bag b : bags) if (b.gluttony() > 0 && (bag == null || b.gluttony() > bag.gluttony())) bag = b;
        if (bag == null || remaining(p, GLUTTONY) > 0) return;
        int trigger = (int) Math.clamp(scaled(GLUTTONY, "trigger_food_level", bag.gluttony(), 2 + 4 * bag.gluttony()), 1, 19);
        if (p.getFoodLevel() > trigger) return;

        Bag source = null; ItemStack food = null;
        // Any gluttony bag may feed; the first food found wins.
        for (Bag b : bags) {
            if (b.gluttony() <= 0) continue;
            for (ItemStack item : ((BundleMeta) b.stack().getItemMeta()).getItems()) if (food(item.getType()) != null) { source = b; food = item; break; }
            if (food != null) break;
        }
        if (food == null) return;

        // A synthetic consume event lets other listeners veto the meal, as pocket alchemy does.
        PlayerItemConsumeEvent consume = new PlayerItemConsumeEvent(p, food.clone(), EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(consume);
        if (consume.isCancelled()) return;

        BundleMeta meta = (BundleMeta) source.stack().getItemMeta(); List<ItemStack> copy = new ArrayList<>(); boolean removed = false;
        // Takes exactly one item from the first matching stack; an emptied stack is dropped.
        for (ItemStack i : meta.getItems()) { ItemStack c = i.clone(); if (!removed && c.isSimilar(food)) { c.setAmount(c.getAmount() - 1); removed = true; } if (c.getAmount() > 0) copy.add(c); }
        if (!removed) return;
        meta.setItems(copy); source.stack().setItemMeta(meta); source.write(p);

        // Saturation gain is nutrition x modifier x 2, capped at the new food level, as vanilla.
        Food value = food(food.getType());
        int newFood = Math.min(20, p.getFoodLevel() + value.nutrition());
        p.setFoodLevel(newFood);
        p.setSaturation(Math.min(newFood, p.getSaturation() + value.nutrition() * value.saturation() * 2f));
        cooldown(p, GLUTTONY, (long) setting(GLUTTONY, "eat_cooldown_ms", 2000));
        if (flag(GLUTTONY, "play_sound", true)) p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.8f, 1.0f);
        message(p, GLUTTONY, "actionbar_proc");
    }

    /**
     * Inserts up to amount of source into the bag and writes the bag back to its slot. Returns how
     * many were taken; source itself is left unchanged.
     */
    private int store(Player p, Bag bag, ItemStack source, int amount, boolean matchingOnly) {
        if (amount <= 0) return 0;
        BundleMeta meta = (BundleMeta) bag.stack().getItemMeta();
        ItemStack part = source.clone(); part.setAmount(amount);
        int accepted = BundleStorage.insert(meta, part, capacity(bag), matchingOnly);
        if (accepted <= 0) return 0;
        bag.stack().setItemMeta(meta); bag.write(p);
        return accepted;
    }

    /**
     * Deep pockets raises the weight limit (defaults 96, 128, 160 by level). Feather weight makes
     * stored items lighter by a fraction (defaults 0.15, 0.30, 0.45), which is the same as dividing
     * the limit: 64 at 0.30 lighter holds 91.
     */
    private int capacity(Bag bag) {
        double base = bag.deep() > 0 ? scaled(DEEP, "capacity", bag.deep(), VANILLA_CAPACITY + 32 * bag.deep()) : VANILLA_CAPACITY;
        double lighter = bag.feather() > 0 ? Math.clamp(scaled(FEATHER, "weight_reduction", bag.feather(), 0.15 * bag.feather()), 0D, 0.9D) : 0D;
        return (int) Math.floor(Math.max(0, base) / (1D - lighter));
    }

    /**
     * Kept within 0..8 blocks to bound the entity query.
     */
    private double radius(Bag bag) { return Math.clamp(scaled(SWIFT, "radius", bag.swift(), 1 + bag.swift()), 0D, 8D); }

    private boolean holds(Bag bag, ItemStack stack) {
        for (ItemStack item : ((BundleMeta) bag.stack().getItemMeta()).getItems()) if (item.isSimilar(stack)) return true;
        return false;
    }

    /**
     * Storage slots (hotbar included) and the off hand; bundles without any of these perks are
     * skipped.
     */
    private List<Bag> bags(Player p) {
        List<Bag> out = new ArrayList<>();
        PlayerInventory inv = p.getInventory();
        ItemStack[] storage = inv.getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) add(out, p, slot, storage[slot]);
        add(out, p, -1, inv.getItemInOffHand());
        return out;
    }

    private void add(List<Bag> out, Player p, int slot, ItemStack stack) {
        if (stack == null || !(stack.getItemMeta() instanceof BundleMeta)) return;
        Bag bag = new Bag(slot, stack, level(stack, VOID, p.getWorld()), level(stack, DEEP, p.getWorld()), level(stack, SWIFT, p.getWorld()), level(stack, FEATHER, p.getWorld()), level(stack, GLUTTONY, p.getWorld()));
        if (bag.voidLevel() + bag.deep() + bag.swift() + bag.feather() + bag.gluttony() > 0) out.add(bag);
    }

    /**
     * slot is the storage index, or -1 for the off hand.
     */
    private record Bag(int slot, ItemStack stack, int voidLevel, int deep, int swift, int feather, int gluttony) {
        void write(Player p) { if (slot < 0) p.getInventory().setItemInOffHand(stack); else p.getInventory().setItem(slot, stack); }
    }

    private record Food(int nutrition, float saturation) {}

    /**
     * Same food table as auto feed; anything else in the bag is never eaten.
     */
    private static Food food(Material m) {
        return switch (m) {
            case APPLE -> new Food(4, 0.3f);
            case CARROT -> new Food(3, 0.6f);
            case POTATO -> new Food(1, 0.3f);
            case BAKED_POTATO -> new Food(5, 0.6f);
            case BREAD -> new Food(5, 0.6f);
            case COOKED_BEEF, COOKED_PORKCHOP -> new Food(8, 0.8f);
            case COOKED_CHICKEN -> new Food(6, 0.6f);
            case GOLDEN_CARROT -> new Food(6, 1.2f);
            case BEETROOT -> new Food(1, 0.6f);
            case COOKED_MUTTON, COOKED_SALMON -> new Food(6, 0.8f);
            case COOKED_COD -> new Food(5, 0.6f);
            case DRIED_KELP -> new Food(1, 0.3f);
            case MELON_SLICE -> new Food(2, 0.3f);
            case SWEET_BERRIES -> new Food(2, 0.1f);
            case GLOW_BERRIES -> new Food(2, 0.1f);
            case ROTTEN_FLESH -> new Food(4, 0.1f);
            default -> null;
        };
    }
}
