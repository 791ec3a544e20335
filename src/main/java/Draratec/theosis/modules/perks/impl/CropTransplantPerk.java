/*
 * Registers theosis:crop_transplant only by passing its id, SHOVEL, UNCOMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class CropTransplantPerk extends ExpeditionPerk {
  public static final String ID = "theosis:crop_transplant";

  public CropTransplantPerk() {
    super(ID, ItemCategory.SHOVEL, Rarity.UNCOMMON, 1);
  }
}
