/*
 * Registers theosis:beekeeper_vest only by passing its id, CHESTPLATE, UNCOMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class BeekeeperVestPerk extends ExpeditionPerk {
  public static final String ID = "theosis:beekeeper_vest";

  public BeekeeperVestPerk() {
    super(ID, ItemCategory.CHESTPLATE, Rarity.UNCOMMON, 1);
  }
}
