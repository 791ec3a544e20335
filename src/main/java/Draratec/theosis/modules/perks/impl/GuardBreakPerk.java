/*
 * Describes the theosis:guard_break perk type with constants: maces only, RARE minimum rarity,
 * level cap 1 and weight 8. It is a separate type from GuardBreakerPerk, which has its own id.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Guard Break — mace perk.
 */
public final class GuardBreakPerk implements PerkType {
    /**
     * Public so other code can refer to this perk's id without hard-coding the string.
     */
    public static final String ID = "theosis:guard_break";

    @Override
    public String id() { return ID; }

    @Override
    public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.MACE); }

    @Override
    public Rarity defaultMinRarity() { return Rarity.RARE; }

    @Override
    public int defaultMaxLevel() { return 1; }

    @Override
    public int defaultWeight() { return 8; }
}
