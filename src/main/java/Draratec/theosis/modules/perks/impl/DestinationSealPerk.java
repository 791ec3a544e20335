/*
 * Registers theosis:destination_seal only by passing its id, CROSSBOW, EPIC and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class DestinationSealPerk extends ExpeditionPerk {
  public static final String ID = "theosis:destination_seal";

  public DestinationSealPerk() {
    super(ID, ItemCategory.CROSSBOW, Rarity.EPIC, 1);
  }
}
