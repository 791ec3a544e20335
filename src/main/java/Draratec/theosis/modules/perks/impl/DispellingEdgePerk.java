/*
 * Registers theosis:dispelling_edge only by passing its id, SWORD, EPIC and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class DispellingEdgePerk extends ExpeditionPerk {
  public static final String ID = "theosis:dispelling_edge";

  public DispellingEdgePerk() {
    super(ID, ItemCategory.SWORD, Rarity.EPIC, 1);
  }
}
