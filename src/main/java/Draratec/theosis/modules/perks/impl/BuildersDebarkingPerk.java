/*
 * Registers theosis:builders_debarking only by passing its id, AXE, COMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class BuildersDebarkingPerk extends ExpeditionPerk {
  public static final String ID = "theosis:builders_debarking";

  public BuildersDebarkingPerk() {
    super(ID, ItemCategory.AXE, Rarity.COMMON, 1);
  }
}
