package Draratec.theosis.gems;

import Draratec.theosis.TheosisPlugin;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fuses two anvil gems of the same type and tier into one gem of the next tier, at a fixed cost of
 * 3 levels. Other anvil uses are left to vanilla.
 */
public final class GemFusionAnvilListener implements Listener {

    private final TheosisPlugin plugin;
    private final NamespacedKey tierKey;

    public GemFusionAnvilListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        // The tier lives under this plugin-scoped key, separate from the DataKeys gem keys. A gem
        // without it reads as CRACKED.
        this.tierKey = new NamespacedKey(plugin, "gem_tier");
    }

    /* ================== Prepare: generar preview y coste ================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareAnvilEvent event) {
        final AnvilInventory inv = event.getInventory();
        final ItemStack left = inv.getFirstItem();
        final ItemStack right = inv.getSecondItem();

        // Both slots must hold gems. Otherwise the vanilla result is left untouched.
        if (!isGem(left) || !isGem(right)) return;

        GemType tLeft = GemItems.getType(left);
        GemType tRight = GemItems.getType(right);
        if (tLeft == null || tRight == null || tLeft != tRight) return; // sin preview para tipos distintos

        GemTier tierLeft = getTier(left);
        GemTier tierRight = getTier(right);
        // getTier maps a missing key to CRACKED and an unknown id to REGULAR, so such gems can
        // still be paired.
        if (tierLeft != tierRight) return; // solo fusionar mismos tiers

        GemTier next = tierLeft.next();
        if (next == null) return; // FLAWLESS ya no fusiona

        // Resultado preview = copia del izquierdo + upgrade tier + renombre con [I/II/III]
        ItemStack result = makeUpgradedCopy(left, next);
        // The result is a one-item clone of the left gem, so its type, lore and glint carry over
        // with the new tier.
        event.setResult(result);

        // coste fijo de 3 niveles
        inv.setRepairCost(3);
        // Only one gem is taken from the right slot when the result is taken.
        inv.setRepairCostAmount(1);
        // The repair-cost cap getter and setter may be missing on some server builds. Any
        // Throwable is swallowed so the preview still stands, and the cap is only ever raised,
        // never lowered below 3.
        try {
            int max = inv.getMaximumRepairCost();
            inv.setMaximumRepairCost(Math.max(max, 3));
        } catch (Throwable ignored) {}
    }

    /* ================== Result: validar coste al tomar ================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTakeResult(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!(event.getView().getTopInventory() instanceof AnvilInventory inv)) return;
        // Raw slot 2 is the anvil output slot of the top inventory.
        if (event.getRawSlot() != 2) return; // slot resultado

        ItemStack result = inv.getItem(2);
        if (result == null || result.getType() == Material.AIR) return;

        ItemStack left = inv.getFirstItem();
        ItemStack right = inv.getSecondItem();

        // These repeat the preview checks, so only gem-fusion takes are gated and ordinary anvil
        // results pass through.
        if (!isGem(left) || !isGem(right)) return;

        GemType tLeft = GemItems.getType(left);
        GemType tRight = GemItems.getType(right);
        if (tLeft == null || tRight == null || tLeft != tRight) return;

        GemTier tierLeft = getTier(left);
        GemTier tierRight = getTier(right);
        GemTier next = tierLeft.next();
        if (tierLeft != tierRight || next == null) return;

        // The cost is never below 3, even if another plugin lowered it. Cancelling leaves the
        // result and both inputs in place, and creative players skip the level check.
        int cost = Math.max(3, inv.getRepairCost());
        if (p.getGameMode() != GameMode.CREATIVE && p.getLevel() < cost) {
            event.setCancelled(true);
            p.sendMessage("§cNecesitas al menos §e" + cost + " niveles§c para fusionar estas gemas.");
            return;
        }

        // Vanilla empties the whole left slot on take, so the unused left gems are put back.
        // Only a click that really takes the result empties the left slot; a refused or no-op
        // click must not put gems back, or removing the stack in the same tick would copy them.
        if (left.getAmount() > 1 && !event.isCancelled() && event.getAction() != InventoryAction.NOTHING) {
            ItemStack rest = left.clone();
            rest.setAmount(left.getAmount() - 1);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                ItemStack now = inv.getFirstItem();
                if (now == null || now.getType() == Material.AIR) inv.setFirstItem(rest);
            });
        }
    }

    /* ================== Helpers de gema/tier ================== */

    private boolean isGem(ItemStack it) {
        return it != null && it.getType() != Material.AIR && GemItems.isGem(it);
    }

    private GemTier getTier(ItemStack gem) {
        // A missing meta or key means CRACKED. Unknown stored ids fall back to REGULAR through
        // fromId.
        if (gem == null || !gem.hasItemMeta()) return GemTier.CRACKED;
        ItemMeta meta = gem.getItemMeta();
        if (meta == null) return GemTier.CRACKED;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer v = pdc.get(tierKey, PersistentDataType.INTEGER);
        return v == null ? GemTier.CRACKED : GemTier.fromId(v);
    }

    /** Crea una copia con PDC de tier actualizado y nombre con sufijo [I/II/III]. */
    private ItemStack makeUpgradedCopy(ItemStack base, GemTier newTier) {
        // Cloning keeps the left input unchanged, and the amount of 1 stops a stacked left gem
        // from yielding a whole stack.
        ItemStack copy = base.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) return copy;

        meta.getPersistentDataContainer().set(tierKey, PersistentDataType.INTEGER, newTier.getId());

        // Mantener nombre base (sin sufijo previo) y aplicar uno nuevo
        String name = meta.hasDisplayName() ? meta.getDisplayName() : copy.getType().name();
        name = stripTierSuffix(name);
        // The numeral is tier id + 1. Fusion only produces REGULAR (II) or FLAWLESS (III).
        String roman = switch (newTier) {
            case CRACKED -> "I";
            case REGULAR -> "II";
            case FLAWLESS -> "III";
        };
        // For example, "Ruby §7[I]" becomes "Ruby", then "Ruby §7[II]".
        meta.setDisplayName(name + " §7[" + roman + "]");
        copy.setItemMeta(meta);
        return copy;
    }

    /** Quita marcas comunes de tier del nombre: " §a[I]", " [II]", " §7[III]" etc. */
    private String stripTierSuffix(String s) {
        // Removes a trailing "[roman]" with an optional leading color code. Two passes clear two
        // stacked suffixes: "Ruby [II] §a[I]" becomes "Ruby [II]", then "Ruby ". The final trim
        // drops that leftover space, which the regex does not take when no color code precedes the
        // bracket.
        if (s == null) return null;
        // elimina sufijo tipo [I..IV] con o sin color/espacios
        s = s.replaceAll("(?:\\s*§[0-9A-FK-ORa-fk-or])?\\[[IVX]+]\\s*$", "");
        // segunda pasada por si queda otro sufijo
        s = s.replaceAll("(?:\\s*§[0-9A-FK-ORa-fk-or])?\\[[IVX]+]\\s*$", "");
        return s.trim();
    }
}
