/*
 * Applies perk-caused durability loss to the item in a player's slot, but only while that slot
 * still holds the expected stack. When the server offers LivingEntity.damageItemStack, the call is
 * passed to it by reflection. Otherwise the wear is applied here: Unbreaking rolls, a cancellable
 * PlayerItemDamageEvent, then either raised damage or one broken item with a PlayerItemBreakEvent
 * and sound.
 */
package draratec.theosis.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

public final class PerkItemWear {
    /**
     * Looked up once at class load; null when the server lacks the method.
     */
    private static final Method NATIVE_DAMAGE = findNativeDamage();

    private PerkItemWear() {}

    /**
     * Does nothing for non-positive damage, a missing or air item, a creative player, or a slot
     * that no longer equals the expected stack.
     */
    public static void damage(Player player, EquipmentSlot slot, ItemStack expected,
                              int rawDamage) {
        if (rawDamage <= 0 || expected == null || expected.getType().isAir()
                || player.getGameMode() == GameMode.CREATIVE) return;
        PlayerInventory inventory = player.getInventory();
        ItemStack current = inventory.getItem(slot);
        if (!expected.equals(current)) return;
        if (NATIVE_DAMAGE != null) {
            try {
                NATIVE_DAMAGE.invoke(player, slot, rawDamage);
                return;
            } catch (IllegalAccessException | InvocationTargetException error) {
                // Reflection failures, including exceptions thrown inside the native method,
                // surface as IllegalStateException.
                throw new IllegalStateException("Could not apply native item wear", error);
            }
        }

        // Remembered so a hotbar switch during the event can be detected for HAND.
        int slotIndex = inventory.getHeldItemSlot();
        if (!(current.getItemMeta() instanceof Damageable preview) || preview.isUnbreakable()
                || maxDamage(current, preview) <= 0) return;
        // Unbreaking may absorb every point, in which case no event fires.
        int delta = afterUnbreaking(current, rawDamage);
        if (delta == 0) return;

        // Snapshot taken before listeners run, since they may change current in place.
        ItemStack before = current.clone();
        PlayerItemDamageEvent damageEvent = new PlayerItemDamageEvent(player, current, delta);
        Bukkit.getPluginManager().callEvent(damageEvent);
        // Listeners can cancel or change the amount; their value replaces delta.
        if (damageEvent.isCancelled() || damageEvent.getDamage() <= 0) return;
        if (slot == EquipmentSlot.HAND && inventory.getHeldItemSlot() != slotIndex) return;
        // The slot must still hold the item, either unchanged or as modified by event listeners.
        ItemStack inSlot = inventory.getItem(slot);
        if (!before.equals(inSlot) && !current.equals(inSlot)) return;
        if (!(current.getItemMeta() instanceof Damageable damageable)
                || damageable.isUnbreakable()) return;
        int maxDamage = maxDamage(current, damageable);
        if (maxDamage <= 0) return;

        // Long addition avoids int overflow when listeners return very large damage.
        long nextDamage = (long) damageable.getDamage() + damageEvent.getDamage();
        if (nextDamage < maxDamage) {
            damageable.setDamage((int) nextDamage);
            current.setItemMeta(damageable);
            inventory.setItem(slot, current);
            return;
        }

        // One item breaks; the rest of the stack keeps its damage reset to 0, and an emptied stack
        // clears the slot.
        ItemStack broken = current.clone();
        broken.setAmount(1);
        current.setAmount(current.getAmount() - 1);
        damageable.setDamage(0);
        current.setItemMeta(damageable);
        inventory.setItem(slot, current.getAmount() == 0 ? null : current);
        Bukkit.getPluginManager().callEvent(new PlayerItemBreakEvent(player, broken));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
    }

    /**
     * Prefers the item's own max damage component and falls back to the material's durability; 0
     * means the item is not damageable.
     */
    private static int maxDamage(ItemStack item, Damageable damageable) {
        return damageable.hasMaxDamage() ? damageable.getMaxDamage() : (int) item.getType()
                .getMaxDurability();
    }

    /**
     * Rolls each point separately against the protection chance. Armor uses 2L/(5(L+1)), so level
     * 3 gives 0.3 and each point lands with chance 0.7; other items use L/(L+1), so level 3 gives
     * 0.75 and each point lands with chance 0.25.
     */
    private static int afterUnbreaking(ItemStack item, int amount) {
        int level = item.getEnchantmentLevel(Enchantment.UNBREAKING);
        if (level <= 0) return amount;
        double protection = Tag.ITEMS_ENCHANTABLE_ARMOR.isTagged(item.getType())
                ? 2.0 * level / (5.0 * (level + 1.0))
                : (double) level / (level + 1.0);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int destroyed = 0;
        for (int point = 0; point < amount; point++) {
            if (random.nextDouble() >= protection) destroyed++;
        }
        return destroyed;
    }

    /**
     * Public method lookup; absence yields null, which selects the manual path.
     */
    private static Method findNativeDamage() {
        try {
            return LivingEntity.class.getMethod("damageItemStack", EquipmentSlot.class, int.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
