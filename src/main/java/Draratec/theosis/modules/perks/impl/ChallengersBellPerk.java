/*
 * Registers theosis:challengers_bell only by passing its id, MACE, EPIC and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ChallengersBellPerk extends ExpeditionPerk {
  public static final String ID = "theosis:challengers_bell";

  public ChallengersBellPerk() {
    super(ID, ItemCategory.MACE, Rarity.EPIC, 1);
  }
}
