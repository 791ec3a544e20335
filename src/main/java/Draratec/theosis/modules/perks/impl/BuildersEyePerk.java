/*
 * Registers theosis:builders_eye only by passing its id, SPYGLASS, COMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class BuildersEyePerk extends ExpeditionPerk {
  public static final String ID = "theosis:builders_eye";

  public BuildersEyePerk() {
    super(ID, ItemCategory.SPYGLASS, Rarity.COMMON, 1);
  }
}
