/*
 * Registers theosis:directed_felling only by passing its id, AXE, UNCOMMON and 3 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class DirectedFellingPerk extends ExpeditionPerk {
  public static final String ID = "theosis:directed_felling";

  public DirectedFellingPerk() {
    super(ID, ItemCategory.AXE, Rarity.UNCOMMON, 3);
  }
}
