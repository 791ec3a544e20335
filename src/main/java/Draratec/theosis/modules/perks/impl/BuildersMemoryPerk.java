/*
 * Registers theosis:builders_memory only by passing its id, BRUSH, MYTHIC and 1 to the
 * ExpeditionPerk constructor; nothing is overridden.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class BuildersMemoryPerk extends ExpeditionPerk {
  public static final String ID = "theosis:builders_memory";

  public BuildersMemoryPerk() {
    super(ID, ItemCategory.BRUSH, Rarity.MYTHIC, 1);
  }
}
