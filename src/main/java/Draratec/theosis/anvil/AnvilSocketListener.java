/*
 * Runs gem socketing on an anvil. When a gem, or an item tagged with a gem type, is in the second
 * slot, onPrepareAnvil builds a preview result. For most gems the preview gains a filled socket
 * line, a higher used-socket counter and a new gem-list entry; the configured extender gem instead
 * adds one empty socket. Each preview is stored per player in pendingResults, together with clones
 * of both inputs and the level cost. onAnvilClick completes the operation only while the slots
 * still match that snapshot, and it charges levels and consumes the inputs itself. Sockets are
 * tracked both as lore lines and as integer PDC counters, and ensurePdcSockets fills in missing
 * counters from the lore.
 */
package Draratec.theosis.anvil;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemService;
import Draratec.theosis.gems.GemType;
import Draratec.theosis.model.Purity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class AnvilSocketListener implements Listener {

    private final TheosisPlugin plugin;
    /**
     * Holds at most one operation per player, keyed by UUID and not by anvil. It is replaced on
     * each gem prepare and removed on a completed click, on close, or when the slots no longer
     * match.
     */
    private final Map<UUID, PendingOp> pendingResults = new HashMap<>();

    /**
     * One flat cost, used for both the extender and gem insertion whatever the item or tier.
     */
    private static final int GEM_ANVIL_COST_LEVELS = 3;

    public AnvilSocketListener(TheosisPlugin plugin) { this.plugin = plugin; }

    /**
     * LOWEST priority makes this run first, so listeners at higher priorities see the result set
     * here and can replace it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        AnvilInventory inv = event.getInventory();
        ItemStack left  = inv.getFirstItem();
        ItemStack right = inv.getSecondItem();
        Player p = (Player) event.getView().getPlayer();

        // An empty left slot clears both the stored operation and the result. An empty right slot
        // only drops the stored operation and leaves the result to other handlers.
        if (left == null) {
            pendingResults.remove(p.getUniqueId());
            event.setResult(null);
            return;
        }
        if (right == null) {
            pendingResults.remove(p.getUniqueId());
            return;
        }

        // No estorbar a los listeners de combinación de gemas
        boolean bothGems = GemItems.isGem(left) && GemItems.isGem(right);
        if (bothGems) return;

        // Si NO es insertado de gema, no nos interesa
        boolean isGemOp = GemItems.isGem(right) || hasPdc(right, DataKeys.GEM_TYPE);
        if (!isGemOp) return;

        // The stored operation is cleared before any early return below, so a failed preview never
        // leaves an older operation that can still be claimed.
        pendingResults.remove(p.getUniqueId());

        GemType type = resolveGemType(right);
        if (type == null) {
            event.setResult(null);
            return;
        }

        // Writes any missing counters back onto the left-slot stack, so the reads below see values
        // taken from the lore. For example, lore holding two empty socket lines and one "gem:"
        // line gives total 3 and used 1.
        ensurePdcSockets(p, left);
        int total = getPdcInt(left, DataKeys.SOCKETS, 0);
        int used  = getPdcInt(left, DataKeys.SOCKETS_USED, 0);

        // Ampliador
        if (type == plugin.gemCfg().socketExtenderGem) {
            // The extender is refused once total reaches maxSocketsTotal. Otherwise the result is
            // a clone with one empty socket line and total+1, while used is not changed.
            if (total >= plugin.gemCfg().maxSocketsTotal) { event.setResult(null); return; }
            ItemStack result = left.clone();
            ItemMeta meta = result.getItemMeta(); if (meta == null) { event.setResult(null); return; }
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add(colorForPurity(meta) + plugin.lang().format(p, "socket.empty"));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(DataKeys.SOCKETS, PersistentDataType.INTEGER, total+1);
            result.setItemMeta(meta);
            // setCost is called by reflection; if that throws anything, the cost is set on the
            // inventory as repair cost instead.
            try { PrepareAnvilEvent.class.getMethod("setCost", int.class).invoke(event, GEM_ANVIL_COST_LEVELS); }
            catch (Throwable ignore) { inv.setRepairCost(GEM_ANVIL_COST_LEVELS); }
            event.setResult(result);
            // The clones keep the snapshot separate from the live slot stacks that are compared on
            // click.
            pendingResults.put(p.getUniqueId(), new PendingOp(result.clone(), left.clone(), right.clone(), GEM_ANVIL_COST_LEVELS));
            return;
        }

        // Auto-socket (una línea por socket, no se concatena)
        boolean AUTO_SOCKET = plugin.getConfig().getBoolean("gems.auto_socket_if_missing", false);
        // With the flag off, only items already recognised as socket hosts can continue.
        if (!isSocketHost(p, left) && !AUTO_SOCKET) {
            event.setResult(null);
            return;
        }
        ItemStack base = left;
        // A host with a free socket, or any item while the flag is off, takes the gem in an
        // existing socket, and a full item gets no result. Otherwise a clone is primed with one
        // extra empty socket. For example, with the flag on, a host with total 2 and used 2
        // becomes total 3 and used 2.
        if ((isSocketHost(p, left) && used < total) || !AUTO_SOCKET) {
            if (used >= total) { event.setResult(null); return; }
        } else {
            ItemStack primed = left.clone();
            ItemMeta m = primed.getItemMeta();
            if (m != null) {
                PersistentDataContainer pdc = m.getPersistentDataContainer();
                pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, Math.max(total,0) + 1);
                pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, Math.max(used,0));
                List<String> loreP = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
                loreP.add(colorForPurity(m) + plugin.lang().format(p, "socket.empty"));
                m.setLore(loreP);
                primed.setItemMeta(m);
                base = primed;
                total = Math.max(total,0)+1;
            }
        }

        // All edits from here are made on a clone of base, which is either the left item or the
        // primed clone.
        ItemStack result = base.clone();
        ItemMeta meta = result.getItemMeta(); if (meta == null) { event.setResult(null); return; }
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

        // Obtener nombre/tier de la GEMA insertada (aunque se consuma)
        List<String> effectLines = plugin.lang().formatList(p, "gems." + type.name() + ".lore");
        String effect = effectLines.isEmpty()
                ? ChatColor.stripColor(plugin.lang().format(p, "gems." + type.name() + ".name"))
                : ChatColor.stripColor(effectLines.get(0));

        // The tier defaults to 1 when the gem has no tag and is clamped to 0..2, so a stored 5
        // becomes 2 and -1 becomes 0. {n} shows tier+1.
        int tierId = 1;
        ItemMeta gm = right.getItemMeta();
        if (gm != null) {
            Integer ti = gm.getPersistentDataContainer().get(new NamespacedKey(plugin,"gem_tier"), PersistentDataType.INTEGER);
            if (ti != null) tierId = Math.max(0, Math.min(2, ti));
        }

        // Plantilla "socket.filled_effect" -> p.ej. "§8◆ §7{effect} §8[{roman}]"
        String template = plugin.lang().format(p, "socket.filled_effect");
        // A null translation, or one equal to its own key, falls back to the built-in template.
        if (template == null || template.equals("socket.filled_effect")) {
            template = "§8◆ §7{effect} §8[{roman}]";
        }
        String romanText = roman(plugin, p, tierId);
        String colored = colorForPurity(meta) + template
                .replace("{effect}", effect)
                .replace("{roman}", romanText)
                .replace("{n}", String.valueOf(tierId+1));

        // Elegir hueco libre (si no hay, agrega un nuevo hueco al final para que NUNCA se mezcle)
        int idx = indexOfEmptySocket(p, lore);
        if (idx < 0) {
            lore.add(colorForPurity(meta) + plugin.lang().format(p, "socket.empty"));
            idx = lore.size()-1;
            // y subir socketTotal
            Integer curTotal = meta.getPersistentDataContainer().get(DataKeys.SOCKETS, PersistentDataType.INTEGER);
            meta.getPersistentDataContainer().set(DataKeys.SOCKETS, PersistentDataType.INTEGER, (curTotal==null?0:curTotal)+1);
        }
        lore.set(idx, colored);
        meta.setLore(lore);

        // PDC: incrementar usados y actualizar CSV de gems
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // used is incremented from the value in the result's meta, and a missing value counts as
        // 0.
        Integer usedNow = pdc.get(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER);
        pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, (usedNow==null?0:usedNow)+1);
        String csv2 = pdc.get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (csv2 == null) csv2 = "";
        // GEMS_LIST holds "TYPE:tier" entries separated by ';'. The first insert writes one entry,
        // and each later insert appends ";TYPE:tier".
        pdc.set(DataKeys.GEMS_LIST, PersistentDataType.STRING, csv2.isEmpty() ? (type.name()+":"+tierId) : (csv2+";"+type.name()+":"+tierId));

        result.setItemMeta(meta);
        try { PrepareAnvilEvent.class.getMethod("setCost", int.class).invoke(event, GEM_ANVIL_COST_LEVELS); }
        catch (Throwable ignore) { inv.setRepairCost(GEM_ANVIL_COST_LEVELS); }

        event.setResult(result);
        pendingResults.put(p.getUniqueId(), new PendingOp(result.clone(), left.clone(), right.clone(), GEM_ANVIL_COST_LEVELS));
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof AnvilInventory anv)) return;
        // Raw slot 2 is the anvil output slot.
        if (event.getRawSlot() != 2) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        PendingOp op = pendingResults.get(player.getUniqueId());
        if (op == null) return;

        ItemStack curLeft = anv.getItem(0);
        ItemStack curRight = anv.getItem(1);
        ItemStack curRes  = anv.getItem(2);
        // If any of the three slots is empty, the stored operation is voided.
        if (curLeft == null || curRight == null || curRes == null) { pendingResults.remove(player.getUniqueId()); return; }

        boolean rightIsGemOp = GemItems.isGem(curRight) || hasPdc(curRight, DataKeys.GEM_TYPE);
        if (!rightIsGemOp) { pendingResults.remove(player.getUniqueId()); return; }

        // If any slot changed since prepare, the stored operation is dropped and the click
        // continues uncancelled.
        if (!isSameOpItem(curLeft, op.left) || !isSameOpItem(curRight, op.right) || !isSameOpItem(curRes, op.result)) {
            pendingResults.remove(player.getUniqueId()); return;
        }

        // The operation is removed before the level check, so a player without enough levels must
        // trigger a new prepare. Cancelling the click stops the vanilla take-out.
        pendingResults.remove(player.getUniqueId());
        event.setCancelled(true);

        if (player.getLevel() < op.cost) {
            player.sendMessage(plugin.lang().prefix(player) + plugin.lang().format(player, "anvil.need_levels"));
            return;
        }
        // The cost is taken in whole levels, not in experience points.
        player.setLevel(player.getLevel() - op.cost);

        // Attributes are recomputed on a fresh clone of the stored preview, not on the item in the
        // slot.
        ItemStack out = op.result.clone();
        GemService.recomputeAttributes(out, plugin.gemCfg());

        giveOrDrop(player, out);
        player.sendMessage(plugin.lang().prefix(player) + plugin.lang().format(player, "anvil.inserted"));

        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, SoundCategory.PLAYERS, 1f, 1f);
        player.spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0);

        // consumo: gema -1
        anv.setItem(2, null);
        ItemStack right = anv.getItem(1);
        if (right != null && (GemItems.isGem(right) || hasPdc(right, DataKeys.GEM_TYPE))) {
            int amt = right.getAmount();
            if (amt > 1) { right.setAmount(amt - 1); anv.setItem(1, right); }
            else anv.setItem(1, null);
        }
        anv.setItem(0, null);
        // Whatever was on the cursor is returned to the inventory or dropped, so clearing the
        // cursor loses nothing.
        ItemStack cursor = player.getItemOnCursor();
        player.setItemOnCursor(null);
        if (cursor != null && !cursor.getType().isAir()) giveOrDrop(player, cursor);
        player.updateInventory();
    }

    @EventHandler
    public void onAnvilClose(InventoryCloseEvent event) {
        // Closing an anvil drops that player's stored operation.
        if (event.getInventory() instanceof AnvilInventory && event.getPlayer() instanceof Player p) {
            pendingResults.remove(p.getUniqueId());
        }
    }

    // --- helpers ---

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the parts that did not fit, and each of them is dropped at the player's
        // location.
        for (ItemStack rest : player.getInventory().addItem(item).values())
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
    }

    /**
     * An item is a host if it has an integer socket count, even 0, or any lore line that matches
     * the empty-socket pattern.
     */
    private boolean isSocketHost(Player p, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta.getPersistentDataContainer().has(DataKeys.SOCKETS, PersistentDataType.INTEGER)) return true;
        if (!meta.hasLore()) return false;
        for (String line : meta.getLore()) if (isEmptySocketLine(p, line)) return true;
        return false;
    }

    /**
     * Only counters that are missing are filled, and existing ones are kept. Gem lines count
     * toward both total and used, and empty socket lines count toward total only.
     */
    private void ensurePdcSockets(Player p, ItemStack item) {
        if (item == null) return; ItemMeta meta = item.getItemMeta(); if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        boolean needTotal = !pdc.has(DataKeys.SOCKETS, PersistentDataType.INTEGER);
        boolean needUsed  = !pdc.has(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER);
        if (!needTotal && !needUsed) return;

        int total = 0, used = 0;
        if (meta.hasLore()) {
            for (String line : Objects.requireNonNull(meta.getLore())) {
                String s = norm(line);
                if (isEmptySocketLine(p, s) || isGemLine(s)) total++;
                if (!isEmptySocketLine(p, s) && isGemLine(s)) used++;
            }
        }
        if (needTotal) pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, Math.max(total, 0));
        if (needUsed)  pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, Math.max(used, 0));
        item.setItemMeta(meta);
    }

    private int getPdcInt(ItemStack it, NamespacedKey key, int def) {
        if (it == null || !it.hasItemMeta()) return def;
        Integer v = it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
        return v != null ? v : def;
    }

    private int indexOfEmptySocket(Player p, List<String> lore) {
        // Returns the index of the first empty socket line, or -1 if there is none.
        for (int i=0;i<lore.size();i++) if (isEmptySocketLine(p, lore.get(i))) return i;
        return -1;
    }

    /**
     * Both texts are compared after colour stripping, lowercasing and trimming. A line matches on
     * the localized empty text when that text is non-empty, or on the fixed English and Spanish
     * keyword pairs below.
     */
    private boolean isEmptySocketLine(Player p, String line) {
        String s = norm(line);
        String loc = norm(plugin.lang().format(p, "socket.empty"));
        if (!loc.isEmpty() && (s.equals(loc) || s.contains(loc))) return true;
        if (s.contains("socket") && (s.contains("vac") || s.contains("empty"))) return true;
        // Variante en español
        if (s.contains("hueco") && s.contains("vac")) return true;
        if (s.contains("◆") && (s.contains("vac") || s.contains("empty"))) return true;
        return false;
    }

    /**
     * Expects input that is already lowercased, as norm produces.
     */
    private boolean isGemLine(String s) { return s.contains("gem:") || s.contains("gema:"); }

    private org.bukkit.ChatColor colorForPurity(ItemMeta meta) {
        if (meta == null) return org.bukkit.ChatColor.GRAY;
        // A missing or unrecognised purity name gives gray.
        String pu = meta.getPersistentDataContainer().get(DataKeys.PURITY, PersistentDataType.STRING);
        try { Purity p = (pu==null)?null:Purity.valueOf(pu); return p==null?org.bukkit.ChatColor.GRAY : p.color; }
        catch (Exception e) { return org.bukkit.ChatColor.GRAY; }
    }

    private String norm(String s) {
        // String.valueOf turns a null line into the text "null" instead of throwing.
        return org.bukkit.ChatColor.stripColor(String.valueOf(s)).toLowerCase(Locale.ROOT).trim();
    }

    private boolean hasPdc(ItemStack it, org.bukkit.NamespacedKey key) {
        if (it == null || !it.hasItemMeta()) return false;
        // Only a tag stored as a string counts.
        return it.getItemMeta().getPersistentDataContainer().has(key, org.bukkit.persistence.PersistentDataType.STRING);
    }

    private String getPdcString(ItemStack it, org.bukkit.NamespacedKey key, String def) {
        if (it == null || !it.hasItemMeta()) return def;
        String v = it.getItemMeta().getPersistentDataContainer().get(key, org.bukkit.persistence.PersistentDataType.STRING);
        return v != null ? v : def;
    }

    private GemType resolveGemType(ItemStack gem) {
        // GemItems is tried first and any error from it is ignored. A PDC name that does not match
        // a GemType gives null.
        try { GemType t = GemItems.getType(gem); if (t != null) return t; } catch (Throwable ignored) {}
        if (hasPdc(gem, DataKeys.GEM_TYPE)) {
            try { return GemType.valueOf(getPdcString(gem, DataKeys.GEM_TYPE, "")); }
            catch (IllegalArgumentException ignore) { return null; }
        }
        return null;
    }

    private String roman(TheosisPlugin plugin, Player p, int tierId) {
        String r = plugin.lang().format(p, "gem_tier.roman."+tierId);
        // Without a translation, tiers 0, 1 and 2 map to I, II and III.
        if (r == null || r.startsWith("gem_tier.")) r = (tierId==0?"I":tierId==1?"II":"III");
        return r;
    }

    /**
     * A fixed snapshot of one prepared operation: the result, the two inputs and the level cost.
     */
    private static final class PendingOp {
        final ItemStack result, left, right; final int cost;
        PendingOp(ItemStack r, ItemStack l, ItemStack rr, int c){result=r;left=l;right=rr;cost=c;}
    }

    /**
     * isSimilar ignores stack size, so the amounts are compared separately. For example, a gem
     * stack of 3 does not match a snapshot of 2.
     */
    private boolean isSameOpItem(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;
        if (!a.isSimilar(b)) return false;
        return a.getAmount() == b.getAmount();
    }
}
