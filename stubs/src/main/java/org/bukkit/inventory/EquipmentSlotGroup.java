// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import java.util.function.Predicate;

/**
 * Named groups of equipment slots, each a predicate on a single slot, which can be looked up by
 * name in any letter case. For example, getByName("ARMOR") lowercases the name to "armor" and
 * returns ARMOR, which accepts FEET, LEGS, CHEST and HEAD but not BODY.
 */
public class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", slot -> true);
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand",
            slot -> slot == EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand",
            slot -> slot == EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand",
            slot -> slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", slot -> slot == EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", slot -> slot == EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", slot -> slot == EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", slot -> slot == EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor",
            slot -> slot == EquipmentSlot.FEET || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.CHEST
                    || slot == EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body", slot -> slot == EquipmentSlot.BODY);

    private static final java.util.Map<String, EquipmentSlotGroup> BY_NAME = new java.util.LinkedHashMap<>();

    static {
        for (EquipmentSlotGroup group : new EquipmentSlotGroup[] {ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD,
                ARMOR, BODY}) {
            BY_NAME.put(group.key, group);
        }
    }

    private final String key;
    private final Predicate<EquipmentSlot> predicate;

    private EquipmentSlotGroup(String key, Predicate<EquipmentSlot> predicate) {
        this.key = key;
        this.predicate = predicate;
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return predicate.test(slot);
    }

    /** The group with this name ("any", "mainhand", "armor"...), or null. */
    public static EquipmentSlotGroup getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public String toString() {
        return key;
    }
}
