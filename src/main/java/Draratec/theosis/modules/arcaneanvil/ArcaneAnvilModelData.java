/*
 * Holds the custom model data numbers and selectors for the arcane anvil item and its two display
 * parts. Each part's selector is the item selector plus "/" and the part name, for example
 * theosis:arcane_anvil/base.
 */
package draratec.theosis.modules.arcaneanvil;

public final class ArcaneAnvilModelData {
    public static final int ITEM = 733_001;
    public static final String ITEM_SELECTOR = "theosis:arcane_anvil";

    enum DisplayPart {
        BASE(733_002, "base"),
        CRYSTAL(733_003, "crystal");

        final int modelData;
        final String selector;

        DisplayPart(int modelData, String part) {
            this.modelData = modelData;
            this.selector = ITEM_SELECTOR + "/" + part;
        }
    }

    private ArcaneAnvilModelData() {
    }
}
