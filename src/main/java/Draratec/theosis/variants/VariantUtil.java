/*
 * Keeps per-mob variant state in each entity's persistent data container: the variant id, one
 * last-ability timestamp and a flag key. It also has helpers that change a mob's health, speed and
 * gear when a variant is applied. VariantService and the handlers share one instance, so all of
 * them read and write the same plugin-namespaced keys.
 */
package Draratec.theosis.variants;

import java.util.Random;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class VariantUtil {

    public static final String KEY_VARIANT = "variant_id";
    public static final String KEY_LAST_ABILITY_MS = "last_ability_ms";
    public static final String KEY_FLAG = "flag"; // banderines por variante

    /**
     * These keys are namespaced by the plugin, so the stored values survive restarts and do not
     * clash with other plugins' data.
     */
    private final NamespacedKey kVariant;
    private final NamespacedKey kLast;
    private final NamespacedKey kFlag;
    private final Plugin plugin;
    private final Random rng = new Random();

    public VariantUtil(Plugin plugin) {
        this.plugin = plugin;
        this.kVariant = new NamespacedKey(plugin, KEY_VARIANT);
        this.kLast    = new NamespacedKey(plugin, KEY_LAST_ABILITY_MS);
        this.kFlag    = new NamespacedKey(plugin, KEY_FLAG);
    }

    public void tagVariant(LivingEntity e, String id) {
        e.getPersistentDataContainer().set(kVariant, PersistentDataType.STRING, id);
    }

    /**
     * Returns an empty string for an untagged entity, never null, so callers can test with
     * isEmpty().
     */
    public String getVariant(LivingEntity e) {
        return e.getPersistentDataContainer().getOrDefault(kVariant, PersistentDataType.STRING, "");
    }

    public boolean isVariant(LivingEntity e, String id) {
        return id.equals(getVariant(e));
    }

    public boolean isAnyVariant(LivingEntity e) {
        return e.getPersistentDataContainer().has(kVariant, PersistentDataType.STRING);
    }

    /**
     * There is one timestamp per entity, so every ability of that entity shares this cooldown. For
     * example, last=1000, now=4000, cd=3000 returns true and stores 4000. With no stored value,
     * last counts as 0. A true result also restarts the cooldown.
     */
    public boolean cdReady(LivingEntity e, long nowMs, long cdMs) {
        PersistentDataContainer pdc = e.getPersistentDataContainer();
        long last = pdc.getOrDefault(kLast, PersistentDataType.LONG, 0L);
        if (nowMs - last >= cdMs) {
            pdc.set(kLast, PersistentDataType.LONG, nowMs);
            return true;
        }
        return false;
    }


    /**
     * Raises the base max health, then heals by the same amount, capped at the new maximum. For
     * example, base 20 with extra 10 gives max 30 and health 30 for a full-health mob.
     */
    public void addHealth(LivingEntity e, double extra) {
        AttributeInstance max = e.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (max != null) {
            var base = max.getBaseValue();
            max.setBaseValue(Math.max(1.0, base + extra));
            e.setHealth(Math.min(e.getHealth() + extra, max.getBaseValue()));
        }
    }

    /**
     * Multiplies the base value, so calling this twice on the same mob compounds the change.
     */
    public void multSpeed(LivingEntity e, double mult) {
        AttributeInstance sp = e.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (sp != null) sp.setBaseValue(sp.getBaseValue() * mult);
    }


    /**
     * Only Mob instances are changed. Null pieces leave that slot as it was, but all four armor
     * drop chances are set to 0 either way.
     */
    public void equipArmor(LivingEntity e, ItemStack helm, ItemStack chest, ItemStack legs, ItemStack boots) {
        if (!(e instanceof Mob m)) return;
        EntityEquipment eq = m.getEquipment();
        if (eq == null) return;
        if (helm  != null) eq.setHelmet(helm);
        if (chest != null) eq.setChestplate(chest);
        if (legs  != null) eq.setLeggings(legs);
        if (boots != null) eq.setBoots(boots);
        eq.setHelmetDropChance(0f);
        eq.setChestplateDropChance(0f);
        eq.setLeggingsDropChance(0f);
        eq.setBootsDropChance(0f);
    }

    /**
     * Like equipArmor, a null item keeps the current one, while both hand drop chances are always
     * set to 0.
     */
    public void equipHand(LivingEntity e, ItemStack main, ItemStack off) {
        if (!(e instanceof Mob m)) return;
        EntityEquipment eq = m.getEquipment();
        if (eq == null) return;
        if (main != null) eq.setItem(EquipmentSlot.HAND, main);
        if (off  != null) eq.setItem(EquipmentSlot.OFF_HAND, off);
        eq.setItemInMainHandDropChance(0f);
        eq.setItemInOffHandDropChance(0f);
    }

    public Random rng() { return rng; }
    public Plugin plugin() { return plugin; }
}
