/*
 * Registers theosis:containment_wall only by passing its id, SHIELD, EPIC and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ContainmentWallPerk extends ExpeditionPerk {
  public static final String ID = "theosis:containment_wall";

  public ContainmentWallPerk() {
    super(ID, ItemCategory.SHIELD, Rarity.EPIC, 1);
  }
}
