/*
 * Rewrites the perk lines and the rest of the managed lore on a player's items in a locale chosen
 * from config or the client. Join, locale-change and on-demand refreshes all go through
 * refreshOrDefer. If a real container is open, only its top inventory is rebuilt now and the
 * player id is parked in pendingRefresh, so closing that container rebuilds the player's own
 * inventory. Otherwise the player inventory is rebuilt at once. For each item the stored perk
 * string is parsed, the old perk block after the perk header is replaced with freshly built lines,
 * and the item service then rebuilds the remaining lore on a clone that is written back to the
 * slot.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.modules.perks.registry.PerkRegistry;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Rebuilds the perk lines (and the managed lore) of items in the player's inventory
 * or open container using the resolved locale.
 *
 * Perk ids and levels are read from the item's stored perk data and are preserved.
 */
public final class PerkLocaleSyncListener implements Listener {

    /**
     * Matches JSON-like perk objects: an "id" string followed, before any closing brace, by a
     * numeric "level". For example {"id":"Foo","level":2} yields id "Foo" and level "2".
     */
    private static final Pattern JSON_PERK_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"[^\\}]*?\"level\"\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches id@level or id=level pairs, with optional spaces around the sign, such as "foo@3" or
     * "bar = 2". It is tried only when the JSON pattern found nothing.
     */
    private static final Pattern AT_OR_EQ_PATTERN = Pattern.compile("([a-z0-9_:-]+)\\s*[@=]\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Last-resort id:level form with no spaces. Because ids may contain colons, "theosis:foo:2"
     * backtracks to id "theosis:foo" and level "2".
     */
    private static final Pattern COLON_LEVEL_PATTERN = Pattern.compile("([a-z0-9_:-]+):(\\d+)", Pattern.CASE_INSENSITIVE);

    private final TheosisPlugin plugin;
    private final PerkRegistry registry;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Key of the string entry in the item's persistent data that holds the perk list read by
     * parsePerks.
     */
    private final NamespacedKey keyPerks;

    /**
     * Color-stripped, lower-cased perk header texts from every translation of lore.perk_header
     * plus English fallbacks, checked by findPerkHeader.
     */
    private final Set<String> knownPerkHeaders;
    /**
     * Socket header texts built the same way; a line matching one ends the perk block in
     * findPerkSectionEnd.
     */
    private final Set<String> knownSocketHeaders;

    /**
     * Players whose own inventory still needs rebuilding because a container was open at refresh
     * time; onClose consumes the entry.
     */
    private final Set<UUID> pendingRefresh = ConcurrentHashMap.newKeySet();

    public PerkLocaleSyncListener(TheosisPlugin plugin, PerkRegistry registry, TheosisItemService itemService, LangService lang) {
        this.plugin = plugin;
        this.registry = registry;
        this.itemService = itemService;
        this.lang = lang;
        this.keyPerks = new NamespacedKey(plugin, "theosis_perks");

        // Header sets are built once here and copied into immutable sets, so translations added to
        // the lang service later are not recognised by this instance.
        this.knownPerkHeaders = translatedHeaders(
                "lore.perk_header",
                "perk", "perk:", "perks", "perks:"
        );
        this.knownSocketHeaders = translatedHeaders(
                "lore.sockets_header",
                "socket", "socket:", "sockets", "sockets:"
        );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Work runs as a task through the scheduler for the player's entity, and the client locale
        // is read inside that task.
        TheosisScheduler.entity(plugin, p, () -> refreshOrDefer(p, resolveLocale(p, p.getLocale())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLocaleChange(PlayerLocaleChangeEvent e) {
        Player p = e.getPlayer();
        // Uses the locale carried by the event rather than reading it back from the player.
        TheosisScheduler.entity(plugin, p, () -> refreshOrDefer(p, resolveLocale(p, e.getLocale())));
    }

    /**
     * On-demand refresh for other code; null or offline players are ignored, and unlike the event
     * handlers it runs on the calling thread without scheduling.
     */
    public void refreshPlayerTranslations(Player player) {
        if (player == null || !player.isOnline()) return;
        refreshOrDefer(player, resolveLocale(player, player.getLocale()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        // Only real containers are translated on open; the player's own inventory screen and the
        // creative menu are skipped here.
        if (!isRealContainerView(p, e.getView())) return;

        // The locale is resolved at event time and captured by the task.
        String locale = resolveLocale(p, p.getLocale());
        TheosisScheduler.entity(plugin, p, () -> refreshOpenContainer(p, locale));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        // Acts only if a deferred refresh was recorded; remove both tests and clears the mark, so
        // one close triggers at most one inventory rebuild.
        if (!pendingRefresh.remove(p.getUniqueId())) return;
        String locale = resolveLocale(p, p.getLocale());
        TheosisScheduler.entity(plugin, p, () -> refreshPlayerInventory(p, locale));
    }

    private void refreshOrDefer(Player p, String locale) {
        if (p == null || !p.isOnline()) return;
        InventoryView view = p.getOpenInventory();
        boolean hasContainerOpen = isRealContainerView(p, view);
        if (hasContainerOpen) {
            // The mark is added before the container rebuild, so the player's own items are
            // rebuilt when this container closes.
            pendingRefresh.add(p.getUniqueId());
            refreshOpenContainer(p, locale);
        } else {
            refreshPlayerInventory(p, locale);
        }
    }

    private void refreshPlayerInventory(Player p, String locale) {
        if (registry == null || itemService == null || lang == null) return;
        if (p == null || !p.isOnline()) return;

        PlayerInventory inv = p.getInventory();
        boolean changed = false;

        // Walks every slot the player inventory reports, then handles the off-hand through its own
        // accessor.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            ItemStack rebuilt = rebuildPerksIfNeeded(it, locale);
            // A null result means leave the slot untouched; a non-null result is a new stack that
            // replaces it.
            if (rebuilt != null) {
                inv.setItem(slot, rebuilt);
                changed = true;
            }
        }

        ItemStack offhand = inv.getItemInOffHand();
        ItemStack rebuiltOffhand = rebuildPerksIfNeeded(offhand, locale);
        if (rebuiltOffhand != null) {
            inv.setItemInOffHand(rebuiltOffhand);
            changed = true;
        }

        if (changed) {
            // Pushes the inventory to the client once after all slots, and only if something was
            // replaced; any error from this call is swallowed.
            try { p.updateInventory(); } catch (Throwable ignored) {}
        }
    }

    private void refreshOpenContainer(Player p, String locale) {
        if (registry == null || itemService == null || lang == null) return;
        if (p == null || !p.isOnline()) return;

        InventoryView view = p.getOpenInventory();
        // Re-checked because the task runs after the open event, and the player may have closed or
        // switched the view by then.
        if (!isRealContainerView(p, view)) return;
        Inventory top = view.getTopInventory();
        if (top == null) return;

        boolean changed = false;
        // Only the top inventory is touched; the player's half of the view is left for the
        // close-time rebuild.
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack it = top.getItem(slot);
            ItemStack rebuilt = rebuildPerksIfNeeded(it, locale);
            if (rebuilt != null) {
                top.setItem(slot, rebuilt);
                changed = true;
            }
        }
        if (changed) {
            try { p.updateInventory(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns false for a null view, the creative menu in creative mode, views whose top and
     * bottom are the same inventory, and views whose top type or view type is player, crafting or
     * creative. Opening the survival inventory gives a CRAFTING view and therefore false, while a
     * chest gives true.
     */
    private boolean isRealContainerView(Player p, InventoryView view) {
        if (p == null || view == null) return false;
        if (p.getGameMode() == GameMode.CREATIVE && view.getType() == InventoryType.CREATIVE) return false;

        Inventory top = view.getTopInventory();
        Inventory bottom = view.getBottomInventory();
        if (top == null || bottom == null) return false;
        if (top == bottom) return false;

        InventoryType topType = top.getType();
        InventoryType viewType = view.getType();

        if (topType == InventoryType.PLAYER || topType == InventoryType.CRAFTING || topType == InventoryType.CREATIVE) return false;
        if (viewType == InventoryType.CRAFTING || viewType == InventoryType.CREATIVE) return false;

        return true;
    }

    /**
     * Resolves in this order: loot.locale if set; else plugin.default_locale unless it normalizes
     * to "auto"; else the client locale; else plugin.fallback_locale, which defaults to en_us. For
     * example, with loot.locale empty, default_locale "auto" and a client locale of "de_DE", the
     * normalized client value is returned.
     */
    private String resolveLocale(Player p, String playerLocaleRaw) {
        // loot.locale has priority.
        String forcedLoot = plugin.getConfig().getString("loot.locale", "");
        if (forcedLoot != null && !forcedLoot.isBlank()) {
            return LangService.normalize(forcedLoot);
        }

        // Then configured default (only if set and not "auto").
        String configuredDefault = plugin.getConfig().getString("plugin.default_locale", "");
        if (configuredDefault != null && !configuredDefault.isBlank()) {
            String n = LangService.normalize(configuredDefault);
            if (!"auto".equals(n)) return n;
        }

        // Then player's client locale.
        if (playerLocaleRaw != null && !playerLocaleRaw.isBlank()) {
            return LangService.normalize(playerLocaleRaw);
        }

        // Final fallback.
        String fallback = plugin.getConfig().getString("plugin.fallback_locale", "en_us");
        return LangService.normalize(fallback);
    }

    /**
     * Returns a rebuilt clone, or null to keep the slot as is. With no perk data or no parsable
     * perks, only socketed items get a managed-lore rebuild. With perks but empty lore, the full
     * managed lore is always built. When the perk block can't be located or comes out unchanged,
     * only socketed items are rebuilt.
     */
    private ItemStack rebuildPerksIfNeeded(ItemStack it, String locale) {
        if (it == null || it.getType().isAir()) return null;

        // Items with sockets get their managed lore rebuilt even when the perk lines are unchanged.
        boolean hasSockets = itemService.getSockets(it) > 0;

        ItemMeta meta = it.getItemMeta();
        if (meta == null) return null;

        String rawPerks = meta.getPersistentDataContainer().get(keyPerks, PersistentDataType.STRING);
        if (rawPerks == null || rawPerks.isBlank()) {
            return hasSockets ? rebuildManagedLore(it, locale) : null;
        }

        List<PerkEntry> perks = parsePerks(rawPerks);
        if (perks.isEmpty()) return hasSockets ? rebuildManagedLore(it, locale) : null;

        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) return rebuildManagedLore(it, locale);

        List<String> rebuiltLore = rebuildPerkLore(it, lore, perks, locale);
        if (rebuiltLore == null || rebuiltLore.equals(lore)) return hasSockets ? rebuildManagedLore(it, locale) : null;

        // Works on a clone, so the stack in the slot changes only when the caller stores the
        // result.
        ItemStack rebuilt = it.clone();
        ItemMeta rebuiltMeta = rebuilt.getItemMeta();
        if (rebuiltMeta == null) return null;
        rebuiltMeta.setLore(rebuiltLore);
        rebuilt.setItemMeta(rebuiltMeta);

        // Rebuild the rest of the managed lore as well.
        itemService.rebuildLore(rebuilt, locale, registry);
        // rebuildLore has already run on the clone with the new perk lines in place.
        return rebuilt;
    }

    private ItemStack rebuildManagedLore(ItemStack item, String locale) {
        ItemStack rebuilt = item.clone();
        itemService.rebuildLore(rebuilt, locale, registry);
        return rebuilt;
    }

    /**
     * Keeps the lore up to and including the header, inserts the new perk lines, then keeps
     * everything from the section end onward. For [name, "Perks:", a, b, "", x], the header is at
     * 1, the block spans 2 to 4, and the output is [name, "Perks:", new lines…, "", x]. Returns
     * null if no header exists or if no perk produced a line.
     */
    private List<String> rebuildPerkLore(ItemStack source, List<String> oldLore, List<PerkEntry> perks, String locale) {
        int perkHeader = findPerkHeader(oldLore);
        if (perkHeader < 0) {
            // Without a perk header we cannot safely find the old perk block to replace.
            return null;
        }

        int perkLinesStart = perkHeader + 1;
        int perkLinesEnd = findPerkSectionEnd(oldLore, perkLinesStart);

        List<String> newPerkLines = new ArrayList<>();
        for (PerkEntry entry : perks) {
            PerkType perk = registry.get(entry.id());
            // Ids missing from the registry are dropped from the new block.
            if (perk == null) continue;
            String line;
            try {
                // Prefers the item-aware overload and falls back to the three-argument one if it
                // throws; levels below 1 are raised to 1.
                line = perk.buildLoreLine(locale, Math.max(1, entry.level()), lang, source, itemService);
            } catch (Throwable ex) {
                line = perk.buildLoreLine(locale, Math.max(1, entry.level()), lang);
            }
            if (line == null || line.isBlank()) continue;
            // Literal backslash-n sequences in translated text become real newlines. Multi-line
            // results are split on any line break with blank pieces dropped, so each lore entry
            // holds one line.
            String perkLore = line.replace("\\n", "\n");
            if (!perkLore.contains("\n") && !perkLore.contains("\r")) {
                newPerkLines.add(perkLore);
                continue;
            }
            for (String loreLine : perkLore.split("\\R")) {
                if (!loreLine.isBlank()) newPerkLines.add(loreLine);
            }
        }
        if (newPerkLines.isEmpty()) return null;

        // This value is only an initial capacity estimate.
        List<String> out = new ArrayList<>(oldLore.size() - Math.max(0, perkLinesEnd - perkLinesStart) + newPerkLines.size());
        out.addAll(oldLore.subList(0, perkLinesStart));
        out.addAll(newPerkLines);
        out.addAll(oldLore.subList(perkLinesEnd, oldLore.size()));
        return out;
    }

    /**
     * Returns the first non-blank line whose stripped, lower-cased text is a known header or
     * starts with "perk:" or "perks:", or -1 if none matches. For example, "§6Perks: " becomes
     * "perks:" and matches.
     */
    private int findPerkHeader(List<String> lore) {
        for (int i = 0; i < lore.size(); i++) {
            String plain = strip(lore.get(i)).toLowerCase(Locale.ROOT);
            if (plain.isBlank()) continue;
            if (knownPerkHeaders.contains(plain)
                    || plain.equals("perk:") || plain.equals("perks:")
                    || plain.startsWith("perk:") || plain.startsWith("perks:")
                    || plain.equals("perk") || plain.equals("perks")) return i;
        }
        return -1;
    }

    /**
     * Returns the exclusive end of the perk block. That is the first blank line, a socket header,
     * or a line starting with "socket" or one of the listed hand and armour captions; otherwise it
     * is the lore size. When from equals the size, the block is empty.
     */
    private int findPerkSectionEnd(List<String> lore, int from) {
        for (int i = from; i < lore.size(); i++) {
            String plain = strip(lore.get(i));
            if (plain.isBlank()) return i;

            String low = plain.toLowerCase(Locale.ROOT);
            if (knownSocketHeaders.contains(low)
                    || low.startsWith("sockets") || low.startsWith("socket")
                    || low.startsWith("when in main hand") || low.startsWith("en la mano principal")
                    || low.startsWith("when in off hand") || low.startsWith("en la mano secundaria")
                    || low.startsWith("when on head") || low.startsWith("when on chest")
                    || low.startsWith("when on legs") || low.startsWith("when on feet")) {
                return i;
            }
        }
        return lore.size();
    }

    /**
     * Blank translations and fallbacks are dropped. Translations are color-stripped, while
     * fallbacks are only trimmed; both are lower-cased.
     */
    private Set<String> translatedHeaders(String path, String... fallbacks) {
        Set<String> headers = new HashSet<>();
        for (String translated : lang.allTranslations(path)) {
            String normalized = strip(translated).toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) headers.add(normalized);
        }
        if (fallbacks != null) {
            for (String fallback : fallbacks) {
                if (fallback != null && !fallback.isBlank()) headers.add(fallback.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(headers);
    }

    /**
     * Tries the three formats in order and stops at the first that yields any entry, so a string
     * mixing formats is read only in the first one found. Null or blank input gives an empty list.
     */
    private List<PerkEntry> parsePerks(String raw) {
        List<PerkEntry> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        String s = raw.trim();

        Matcher jsonMatcher = JSON_PERK_PATTERN.matcher(s);
        while (jsonMatcher.find()) {
            String id = normId(jsonMatcher.group(1));
            int level = parseLevel(jsonMatcher.group(2));
            if (id != null) out.add(new PerkEntry(id, level));
        }
        if (!out.isEmpty()) return out;

        Matcher atOrEqMatcher = AT_OR_EQ_PATTERN.matcher(s);
        while (atOrEqMatcher.find()) {
            String id = normId(atOrEqMatcher.group(1));
            int level = parseLevel(atOrEqMatcher.group(2));
            if (id != null) out.add(new PerkEntry(id, level));
        }
        if (!out.isEmpty()) return out;

        Matcher colonMatcher = COLON_LEVEL_PATTERN.matcher(s);
        while (colonMatcher.find()) {
            String id = normId(colonMatcher.group(1));
            int level = parseLevel(colonMatcher.group(2));
            if (id != null) out.add(new PerkEntry(id, level));
        }
        return out;
    }

    /**
     * Trims and lower-cases the id, so matching in the registry uses lower-case ids; empty input
     * gives null.
     */
    private String normId(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Values below 1 become 1, and digit runs too large for an int also fall back to 1; for
     * example "0" gives 1.
     */
    private int parseLevel(String raw) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Removes color codes and trims, turning a null result into an empty string so callers can
     * call isBlank directly.
     */
    private String strip(String s) {
        String plain = ChatColor.stripColor(s);
        return plain == null ? "" : plain.trim();
    }

    /**
     * One parsed perk: a lower-cased id and a level of at least 1.
     */
    private record PerkEntry(String id, int level) {}
}
