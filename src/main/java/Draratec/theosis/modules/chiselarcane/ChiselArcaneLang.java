/*
 * Holds the translation keys for Chisel Arcane as string constants passed to LangService.tr. All
 * keys sit under the "chisel_arcane." prefix, and awakening keys use the narrower
 * "chisel_arcane.awakening." prefix. The GUI fills several of these texts by replacing
 * placeholders such as {amount}, {cost}, {id}, {level} and {quality}. Perk descriptions are not
 * listed here; ChiselArcaneGui builds "perks.<id>.desc_level_<n>" keys itself.
 */
package draratec.theosis.modules.chiselarcane;

// Translation keys used by Chisel Arcane.
public final class ChiselArcaneLang {
    /**
     * The constant names do not always match their key text; for example, RESONANCE_DISPLAY maps
     * to "chisel_arcane.resonance". Editing a string changes which translation is looked up, and
     * the GUI treats a result containing "<missing:" as absent.
     */
    public static final String NAME              = "chisel_arcane.name";
    public static final String LORE              = "chisel_arcane.lore";
    public static final String GUI_TITLE         = "chisel_arcane.gui.title";
    /**
     * ChiselArcaneGui replaces {amount} in this text with the player's current resonance.
     */
    public static final String RESONANCE_DISPLAY = "chisel_arcane.resonance";
    public static final String DEPOSIT_BTN       = "chisel_arcane.deposit";
    public static final String DEPOSIT_TITLE     = "chisel_arcane.deposit_title";
    public static final String DEPOSIT_CONFIRM   = "chisel_arcane.deposit_confirm";
    public static final String DEPOSIT_EMPTY     = "chisel_arcane.deposit_empty";
    public static final String DEPOSIT_SUCCESS   = "chisel_arcane.deposit_success";
    public static final String DEPOSIT_NOT_VALID = "chisel_arcane.deposit_not_valid";
    public static final String REMOVE_BTN        = "chisel_arcane.remove";
    public static final String UPGRADE_BTN       = "chisel_arcane.upgrade";
    public static final String REROLL_BTN        = "chisel_arcane.reroll";
    public static final String INSCRIBE_BTN      = "chisel_arcane.inscribe";
    public static final String NOT_ENOUGH_RESONANCE = "chisel_arcane.not_enough_resonance";
    public static final String MAX_LEVEL         = "chisel_arcane.max_level";
    public static final String INVALID_PERK      = "chisel_arcane.invalid_perk";
    public static final String SUCCESS           = "chisel_arcane.success";
    public static final String PROCESSING        = "chisel_arcane.processing";
    public static final String NO_ITEM           = "chisel_arcane.no_item";
    public static final String NO_PERKS          = "chisel_arcane.no_perks";
    public static final String PERK_SELECT_TITLE = "chisel_arcane.perk_select_title";
    public static final String INSCRIBE_TITLE    = "chisel_arcane.inscribe_title";
    /**
     * {amount} is replaced with the previewed gain computed by refreshDeposit, which never exceeds
     * the storage room left.
     */
    public static final String RESONANCE_GAINED  = "chisel_arcane.resonance_gained";
    public static final String MAX_PERKS_REACHED = "chisel_arcane.max_perks_reached";
    public static final String PERK_NOT_COMPATIBLE = "chisel_arcane.perk_not_compatible";
    public static final String ITEM_SLOT_NAME    = "chisel_arcane.item_slot_name";
    public static final String ITEM_SLOT_LORE    = "chisel_arcane.item_slot_lore";
    public static final String PERK_OPS_TITLE    = "chisel_arcane.perk_ops_title";
    /**
     * {cost} is replaced with a resonance cost. Perk operations show it once per action, while the
     * inscribe screen uses one shared value for every entry.
     */
    public static final String COST_LORE         = "chisel_arcane.cost_lore";
    public static final String CONFIRM_BTN       = "chisel_arcane.confirm";
    public static final String CANCEL_BTN        = "chisel_arcane.cancel";
    public static final String REMOVE_SUCCESS    = "chisel_arcane.remove_success";
    public static final String UPGRADE_SUCCESS   = "chisel_arcane.upgrade_success";
    public static final String REROLL_SUCCESS    = "chisel_arcane.reroll_success";
    public static final String INSCRIBE_SUCCESS  = "chisel_arcane.inscribe_success";
    public static final String ITEM_NO_RARITY    = "chisel_arcane.item_no_rarity";
    public static final String NO_COMPATIBLE_PERKS = "chisel_arcane.no_compatible_perks";
    public static final String ALREADY_HAS_PERK     = "chisel_arcane.already_has_perk";
    public static final String PERK_AT_MAX_LEVEL    = "chisel_arcane.perk_at_max_level";
    /**
     * Expects both {id} and {level}, taken from the PerkInstance shown in that slot.
     */
    public static final String PERK_ID_LEVEL_LORE  = "chisel_arcane.perk_id_level_lore";
    public static final String PERK_CLICK_HINT_LORE = "chisel_arcane.perk_click_hint_lore";
    /**
     * Only {id} is replaced here; the max level comes from the separate INSCRIBE_MAX_LEVEL_LORE
     * line.
     */
    public static final String INSCRIBE_ID_LORE     = "chisel_arcane.inscribe_id_lore";
    public static final String INSCRIBE_MAX_LEVEL_LORE = "chisel_arcane.inscribe_max_level_lore";
    public static final String INSCRIBE_CLICK_LORE  = "chisel_arcane.inscribe_click_lore";
    public static final String AWAKENING_TITLE = "chisel_arcane.awakening.title";
    public static final String AWAKENING_BUTTON = "chisel_arcane.awakening.button";
    public static final String AWAKENING_CATALYST_EMPTY = "chisel_arcane.awakening.catalyst_empty";
    public static final String AWAKENING_CATALYST_LORE = "chisel_arcane.awakening.catalyst_lore";
    public static final String AWAKENING_CONFIRM = "chisel_arcane.awakening.confirm";
    public static final String AWAKENING_CONFIRM_LORE = "chisel_arcane.awakening.confirm_lore";
    /**
     * {cost} receives the level cost of the awakening profile, including the profile returned when
     * no catalyst is present.
     */
    public static final String AWAKENING_COST = "chisel_arcane.awakening.cost";
    /**
     * {quality} receives a translated text whose key is either AWAKENING_QUALITY_NONE or this
     * prefix plus the profile id.
     */
    public static final String AWAKENING_QUALITY = "chisel_arcane.awakening.quality";
    /**
     * Used when the catalyst slot holds nothing that passes isCatalyst. It shares the qualities
     * prefix, so a profile id of "no_dust" would resolve to the same text.
     */
    public static final String AWAKENING_QUALITY_NONE = "chisel_arcane.awakening.qualities.no_dust";
    /**
     * Must keep its trailing dot, because the GUI appends the lowercased profile id directly to
     * it.
     */
    public static final String AWAKENING_QUALITY_PREFIX = "chisel_arcane.awakening.qualities.";
    public static final String AWAKENING_INVALID_ITEM = "chisel_arcane.awakening.invalid_item";
    public static final String AWAKENING_INVALID_CATALYST = "chisel_arcane.awakening.invalid_catalyst";
    public static final String AWAKENING_NOT_ENOUGH_XP = "chisel_arcane.awakening.not_enough_xp";
    public static final String AWAKENING_SUCCESS = "chisel_arcane.awakening.success";
    public static final String AWAKENING_FAILED = "chisel_arcane.awakening.failed";
    /**
     * The private constructor stops instantiation; the class only provides constants.
     */
    private ChiselArcaneLang() {}
}
