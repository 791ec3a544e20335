/*
 * Registers theosis:cavity_echo only by passing its id, PICKAXE, UNCOMMON and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class CavityEchoPerk extends ExpeditionPerk {
  public static final String ID = "theosis:cavity_echo";

  public CavityEchoPerk() {
    super(ID, ItemCategory.PICKAXE, Rarity.UNCOMMON, 1);
  }
}
