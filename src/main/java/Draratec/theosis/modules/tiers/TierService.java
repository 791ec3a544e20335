package draratec.theosis.modules.tiers;

import draratec.theosis.TheosisPlugin;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Player progression tiers 1 to 5, kept in the player's persistent data: the stored tier under
 * player_tier, an admin override under player_tier_override (both INTEGER, the keys BossService
 * and VariantService read) and a lock flag. Callers run on the player's entity thread.
 */
public final class TierService {
    static final int MIN_TIER = 1;
    static final int MAX_TIER = 5;

    private final TheosisPlugin plugin;
    private final NamespacedKey keyTier;
    private final NamespacedKey keyOverride;
    private final NamespacedKey keyLocked;

    public TierService(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.keyTier = new NamespacedKey(plugin, "player_tier");
        this.keyOverride = new NamespacedKey(plugin, "player_tier_override");
        this.keyLocked = new NamespacedKey(plugin, "player_tier_locked");
    }

    public TheosisPlugin plugin() {
        return plugin;
    }

    /**
     * Same order as BossService.tierOf: the override wins over the stored tier, and a player with
     * neither is tier 1. The result is clamped to 1..5.
     */
    public int getTier(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        Integer override = pdc.get(keyOverride, PersistentDataType.INTEGER);
        Integer tier = override != null ? override : pdc.get(keyTier, PersistentDataType.INTEGER);
        return tier == null ? MIN_TIER : clamp(tier);
    }

    public Integer getTierOverride(Player player) {
        return player.getPersistentDataContainer().get(keyOverride, PersistentDataType.INTEGER);
    }

    public boolean isTierLocked(Player player) {
        Byte locked = player.getPersistentDataContainer().get(keyLocked, PersistentDataType.BYTE);
        return locked != null && locked == (byte) 1;
    }

    public void setTierLocked(Player player, boolean locked) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        if (locked) pdc.set(keyLocked, PersistentDataType.BYTE, (byte) 1);
        else pdc.remove(keyLocked);
    }

    /**
     * Set + override + lock. The stored tier is written too, so readers that only know
     * player_tier (variants) see the admin's value as well. Out-of-range values are clamped, so
     * "set 9" stores 5.
     */
    public void adminSetTier(Player player, int tier, boolean lock) {
        int clamped = clamp(tier);
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.set(keyTier, PersistentDataType.INTEGER, clamped);
        pdc.set(keyOverride, PersistentDataType.INTEGER, clamped);
        setTierLocked(player, lock);
    }

    /**
     * Drops the override and the lock; the stored tier stays and becomes the player's tier again.
     */
    public void adminClearTierOverride(Player player) {
        player.getPersistentDataContainer().remove(keyOverride);
        setTierLocked(player, false);
    }

    /**
     * The tier the worn armour stands for, never above the player's progression tier. Each slot
     * counts by material (leather 1, gold and chainmail 2, iron and turtle 3, diamond 4, netherite
     * 5, empty 0) and the four slots are averaged down: four diamond pieces give 4, two netherite
     * pieces alone give 2.
     */
    public int getEffectiveArmorTier(Player player) {
        int sum = 0;
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            sum += pieceTier(piece);
        }
        int armorTier = Math.max(MIN_TIER, sum / 4);
        return Math.min(armorTier, getTier(player));
    }

    /**
     * A null player (neither side of a fight is a player) is never in a disabled world.
     */
    public boolean isWorldDisabled(Player player) {
        return player != null && plugin.configService().isWorldDisabled(player.getWorld());
    }

    private static int pieceTier(ItemStack piece) {
        if (piece == null || piece.getType().isAir()) return 0;
        Material type = piece.getType();
        String name = type.name();
        if (name.startsWith("NETHERITE_")) return 5;
        if (name.startsWith("DIAMOND_")) return 4;
        if (name.startsWith("IRON_") || type == Material.TURTLE_HELMET) return 3;
        if (name.startsWith("GOLDEN_") || name.startsWith("CHAINMAIL_")) return 2;
        if (name.startsWith("LEATHER_")) return 1;
        // Anything else worn in an armour slot (a carved pumpkin, a head, an elytra) adds nothing.
        return 0;
    }

    static int clamp(int tier) {
        return Math.max(MIN_TIER, Math.min(MAX_TIER, tier));
    }
}
