/*
 * Registers theosis:collapse_instinct only by passing its id, HELMET, COMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class CollapseInstinctPerk extends ExpeditionPerk {
  public static final String ID = "theosis:collapse_instinct";

  public CollapseInstinctPerk() {
    super(ID, ItemCategory.HELMET, Rarity.COMMON, 1);
  }
}
