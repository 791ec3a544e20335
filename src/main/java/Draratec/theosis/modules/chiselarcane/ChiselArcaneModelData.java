package draratec.theosis.modules.chiselarcane;

/**
 * Item model identifiers for Chisel Arcane.
 */
public final class ChiselArcaneModelData {
    /** CustomModelData used on the carrier item. */
    public static final int ITEM = 732_001;
    /** CustomModelData used on the placed display item. */
    public static final int DISPLAY = 732_002;
    /** Generic model selector for the item model system. */
    public static final String ITEM_SELECTOR = "theosis:chisel_arcane";
    /** Model selector for the placed display variants. */
    public static final String DISPLAY_SELECTOR = "theosis:chisel_arcane/display";
    /** Item model used on the placed display item. */
    public static final String DISPLAY_ITEM_MODEL = "minecraft:air";
    /**
     * Holds constants only and is never instantiated.
     */
    private ChiselArcaneModelData() {}
    /** Parts of the placed display, each with its own model data and selector. */
    enum DisplayPart {
        /**
         * Part model data continues the numbering after ITEM and DISPLAY, from 732_003 to 732_005.
         * New parts need values no other constant here uses.
         */
        BASE(732_003, "base"), CRYSTAL(732_004, "crystal"), SHARD(732_005, "shard");
        final int modelData;
        final String selector;
        DisplayPart(int modelData, String selector) {
            this.modelData = modelData;
            // The short name is prefixed, so CRYSTAL resolves to "theosis:chisel_arcane/crystal".
            this.selector = "theosis:chisel_arcane/" + selector;
        }
    }
}
