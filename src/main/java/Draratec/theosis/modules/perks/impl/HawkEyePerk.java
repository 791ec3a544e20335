/*
 * Describes the theosis:hawk_eye perk type with constants: bows only, UNCOMMON minimum rarity, up
 * to level 2 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Hawk Eye — bow perk. */
public final class HawkEyePerk implements PerkType {
    public static final String ID = "theosis:hawk_eye";
    @Override public String id() { return ID; }
    /**
     * Shares the BOW category with HemorrhagePerk and HuntersAimPerk.
     */
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BOW); }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 2; }
    @Override public int defaultWeight() { return 8; }
}
