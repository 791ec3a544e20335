/*
 * Lets soulbound items stay with a player across death. At death, slots whose items carry the
 * soulbound perk are emptied and clones with the perk removed go into a per-player map; the same
 * items are also taken out of the drop list. At respawn that map entry is taken out and the clones
 * go back into the inventory, with overflow dropped at the player's feet. The death handler is the
 * only writer to the map and the respawn handler the only reader, so a return only happens after a
 * matching death. Closing clears any pending items and unregisters both handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.AdventureLoreCompat;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class SoulboundRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    // Items Soulbound pendientes de devolver al reaparecer
    private final Map<UUID, List<ItemStack>> pendingReturn = new ConcurrentHashMap<>();

    /**
     * Lore lines are compared with this text after both go through normalize, so leading bullets,
     * case and a trailing period do not matter.
     */
    private static final String SOULBOUND_DESC_PLAIN_ES = "Regresa contigo al morir";

    public SoulboundRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * LOWEST priority makes this run before later-priority death handlers see the drop list. It
     * runs even for cancelled events.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();

        // The perk can be switched off in the registry config; when the setting is absent it
        // counts as enabled.
        if (!config.perks().getBoolean("perks.registry.theosis:soulbound.enabled", true))
            return;

        // Only survival and adventure players qualify, and some worlds can be excluded.
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        // Con keepInventory no se interfiere
        if (e.getKeepInventory())
            return;

        // Extraer items SB antes de que el juego tire los drops
        List<ItemStack> keep = new ArrayList<>();
        // Inventory slots are emptied and the stripped clones are collected in keep.
        pullSoulboundFromInventory(p, keep);

        // Asegurar que se queden (removerlos de drops si están)
        if (!e.getDrops().isEmpty()) {
            // The drop list is separate from the inventory, so emptied slots alone do not stop
            // these items dropping. The originals in the drop list still carry the perk, which is
            // how hasSoulbound finds them here.
            e.getDrops().removeIf(this::hasSoulbound);
        }

        // Nothing is stored when no item qualified. When something is stored, put replaces any
        // list already held for this UUID.
        if (!keep.isEmpty()) {
            pendingReturn.put(p.getUniqueId(), keep);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // remove hands the list back at most once per death, so a second respawn gets nothing.
        List<ItemStack> list = pendingReturn.remove(p.getUniqueId());
        if (list == null || list.isEmpty()) return;

        // Counts every item handed to addItem, including ones that did not fit and were dropped.
        int recovered = 0;
        for (ItemStack it : list) {
            if (it == null || it.getType().isAir()) continue;

            // The kept copy no longer carries the Soulbound perk; redraw its perk lore so the
            // returned item stops listing it.
            itemService.rebuildLore(it, LangService.normalize(p.getLocale()), perksModule.registry());

            // addItem returns the parts that did not fit. Those are dropped naturally at the
            // respawn location so they are not lost.
            Map<Integer, ItemStack> left = p.getInventory().addItem(it);
            recovered++;

            // si no cupo, soltarlo en el suelo (para no perderlo)
            if (!left.isEmpty()) {
                for (ItemStack rem : left.values()) {
                    if (rem == null || rem.getType().isAir()) continue;
                    p.getWorld().dropItemNaturally(p.getLocation(), rem);
                }
            }
        }

        // The message and sound come only when at least one item came back. Each is controlled by
        // its own setting, on by default.
        if (recovered > 0) {
            boolean showActionbar = config.perks().getBoolean("perks.registry.theosis:soulbound.settings.show_actionbar", true);
            boolean playSound = config.perks().getBoolean("perks.registry.theosis:soulbound.settings.play_sound", true);

            if (showActionbar) {
                // The text is singular for exactly one item, otherwise it includes the count, for
                // example 3 gives the plural form with 3.
                String msg = (recovered == 1)
                        ? "&bRecuperaste 1 objeto con Soulbound."
                        : "&bRecuperaste " + recovered + " objetos con Soulbound.";
                // The & color codes are stripped first, because the text goes in as a plain
                // component.
                ActionBarCompat.send(p, net.kyori.adventure.text.Component.text(colorStrip(msg)));
            }

            if (playSound) {
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.15f);
            }
        }
    }

    /**
     * For each matching item, a clone with the perk consumed goes into keep and the original slot
     * is cleared. Storage comes first, then each armor slot and the off hand one by one.
     */
    private void pullSoulboundFromInventory(Player p, List<ItemStack> keep) {
        PlayerInventory inv = p.getInventory();

        // storage
        ItemStack[] contents = inv.getContents();
        // Matching entries are nulled in the array, and the whole array is written back with one
        // setContents call.
        for (int i = 0; i < contents.length; i++) {
            ItemStack cur = contents[i];
            if (!hasSoulbound(cur)) continue;

            ItemStack kept = cur.clone();
            consumeSoulboundOnItem(kept);     // consume el perk (para “regresa” no infinito)
            keep.add(kept);

            contents[i] = null;
        }
        inv.setContents(contents);

        // armor
        if (hasSoulbound(inv.getHelmet())) {
            // Each armor piece is checked and cleared on its own, in the same way as the storage
            // slots.
            ItemStack kept = inv.getHelmet().clone();
            consumeSoulboundOnItem(kept);
            keep.add(kept);
            inv.setHelmet(null);
        }
        if (hasSoulbound(inv.getChestplate())) {
            ItemStack kept = inv.getChestplate().clone();
            consumeSoulboundOnItem(kept);
            keep.add(kept);
            inv.setChestplate(null);
        }
        if (hasSoulbound(inv.getLeggings())) {
            ItemStack kept = inv.getLeggings().clone();
            consumeSoulboundOnItem(kept);
            keep.add(kept);
            inv.setLeggings(null);
        }
        if (hasSoulbound(inv.getBoots())) {
            ItemStack kept = inv.getBoots().clone();
            consumeSoulboundOnItem(kept);
            keep.add(kept);
            inv.setBoots(null);
        }

        // offhand
        if (hasSoulbound(inv.getItemInOffHand())) {
            // The off hand is handled last in the same way.
            ItemStack kept = inv.getItemInOffHand().clone();
            consumeSoulboundOnItem(kept);
            keep.add(kept);
            inv.setItemInOffHand(null);
        }
    }

    /**
     * Returns true only for a non-air item without the curse of vanishing whose perk list holds an
     * entry with the soulbound ID, matched case-insensitively.
     */
    private boolean hasSoulbound(ItemStack item) {
        // Items with the curse of vanishing never count as soulbound, so they leave the inventory
        // as usual.
        if (item == null || item.getType().isAir()) return false;

        // Si tiene maldición de desvanecimiento, ignorar SB completamente
        if (hasVanishingCurse(item)) return false;

        // usar TheosisItemService
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return false;

        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if ("theosis:soulbound".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean hasVanishingCurse(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        return item.containsEnchantment(Enchantment.VANISHING_CURSE);
    }

    /**
     * “Consumir” Soulbound en el item clonado:
     * - si existe un método por reflexión para remover perk, lo usa
     * - además borra la línea de lore de SB
     */
    private void consumeSoulboundOnItem(ItemStack item) {
        // Lore removal runs even when the perk could not be removed, so the visible line is still
        // cleared. A runtime error there is only logged, which keeps one bad item from stopping
        // the death handling.
        if (item == null || item.getType().isAir()) return;

        // 1) intentar remover perk via itemService
        boolean perkRemoved = tryRemoveSoulboundPerkViaItemService(item);

        // 2) remover línea lore
        try {
            removeSoulboundLoreLine(item);
        }
        catch (RuntimeException ex) {
            perksModule.plugin().getLogger().warning("[Soulbound] El perk se consumió, pero no se pudo actualizar el lore: " + ex.getMessage());
        }

        if (!perkRemoved) {
            // dejar un warning si no se pudo consumir la información interna
            perksModule.plugin().getLogger().warning("[Soulbound] No pude remover el perk del item via reflection. Revisa consumeSoulboundOnItem() y mapea el método correcto de TheosisItemService.");
        }
    }

    /**
     * Reflexión para ser compatible aunque cambien nombres de métodos en TheosisItemService.
     * Si falla, devolverá false y el perk SB no se consumirá.
     */
    private boolean tryRemoveSoulboundPerkViaItemService(ItemStack item) {
        // Returns true when the item no longer holds the soulbound perk, or when a matching method
        // was found and invoked. Any Throwable, including errors thrown inside the invoked method,
        // is logged and gives false.
        try {

            // Lista actual de perks, filtrada sin SB, para reescribirla si hace falta
            List<PerkInstance> current = itemService.getPerks(item);
            // A null perk list is treated as empty, which leads to the early true below.
            if (current == null) current = Collections.emptyList();

            List<PerkInstance> filtered = new ArrayList<>();
            boolean removedAny = false;

            // filtered keeps every non-null perk that is not soulbound. It is the list passed to
            // the list-taking methods.
            for (PerkInstance p : current) {
                if (p == null || p.perkId() == null) continue;
                if ("theosis:soulbound".equalsIgnoreCase(p.perkId())) {
                    removedAny = true;
                    continue;
                }
                filtered.add(p);
            }

            // No soulbound entry means there is nothing to remove, so this counts as success.
            if (!removedAny) return true; // ya no está => consumido

            // Ahora intentar reescribir perks por reflexión:
            // 1) removePerk(item, "theosis:soulbound")
            for (String name : List.of("removePerk", "removePerkById", "stripPerk", "deletePerk")) {
                // Candidate names are tried in list order. The first method found with an
                // (ItemStack, String) signature is invoked and its result ends the search.
                Method m = findMethod(itemService.getClass(), name, ItemStack.class, String.class);
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(itemService, item, "theosis:soulbound");
                    return true;
                }
            }

            // 2) setPerks(item, List<PerkInstance>)
            for (String name : List.of("setPerks", "savePerks", "writePerks", "applyPerks")) {
                // Next, the first method found with an (ItemStack, List) signature gets the
                // filtered list.
                Method m = findMethod(itemService.getClass(), name, ItemStack.class, List.class);
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(itemService, item, filtered);
                    return true;
                }
            }

            // 3) setPerks(item, List<PerkInstance>) y refresco de lore
            Method setPerks = findMethod(itemService.getClass(), "setPerks", ItemStack.class, List.class);
            // If a setPerks method is found, the filtered list is written and then the first
            // lore-refresh method found with an (ItemStack) signature is invoked.
            if (setPerks != null) {
                setPerks.setAccessible(true);
                setPerks.invoke(itemService, item, filtered);
                for (String ref : List.of("rebuildLore", "refreshLore", "updateLore")) {
                    Method r = findMethod(itemService.getClass(), ref, ItemStack.class);
                    if (r != null) {
                        r.setAccessible(true);
                        r.invoke(itemService, item);
                        break;
                    }
                }
                return true;
            }

            return false;
        } catch (Throwable t) {
            perksModule.plugin().getLogger().warning("[Soulbound] Error removiendo perk: " + t.getMessage());
            return false;
        }
    }

    /**
     * getMethod finds public methods, including inherited ones. getDeclaredMethod then tries
     * methods declared on the class itself, whatever their access. Null means neither found a
     * match.
     */
    private Method findMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return cls.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException ignored2) {
        }
        return null;
    }

    /**
     * Items without meta or lore are left as they are.
     */
    private void removeSoulboundLoreLine(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        List<net.kyori.adventure.text.Component> lore = AdventureLoreCompat.getLore(meta);
        if (lore == null || lore.isEmpty()) return;

        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        // Each line is turned into plain text and normalized, then dropped if it contains the
        // target. For example, "• Regresa contigo al morir." normalizes to "regresa contigo al
        // morir" and is removed.
        String target = normalize(SOULBOUND_DESC_PLAIN_ES);

        List<net.kyori.adventure.text.Component> updated = new ArrayList<>();
        for (net.kyori.adventure.text.Component comp : lore) {
            String txt = normalize(plain.serialize(comp));
            if (txt.contains(target)) continue; // borrar línea SB
            updated.add(comp);
        }

        // When every line was removed, the lore is set to null rather than an empty list.
        AdventureLoreCompat.setLore(meta, updated.isEmpty() ? null : updated);
        item.setItemMeta(meta);
    }

    /**
     * Null gives an empty string. Leading bullets, dashes, asterisks and whitespace are stripped
     * repeatedly, then one trailing period, and the result is lowercased in the root locale.
     */
    private String normalize(String s) {
        if (s == null) return "";
        s = s.trim();
        while (!s.isEmpty()) {
            char ch = s.charAt(0);
            if (ch == '•' || ch == '-' || ch == '·' || ch == '*' || Character.isWhitespace(ch)) {
                s = s.substring(1).trim();
                continue;
            }
            break;
        }
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Creative and spectator players, and any other mode, are excluded.
     */
    private boolean canUse(Player p) {
        return switch (p.getGameMode()) {
            case SURVIVAL, ADVENTURE -> true;
            default -> false;
        };
    }

    private boolean isWorldDisabled(Player p) {
        // A world is disabled if any of three sources lists it: the config service's perk world
        // check, the global perks list, or this perk's own blacklist.
        String world = p.getWorld().getName();

        // 1) bloqueo global desde ConfigService (si existe)
        if (config.disabledWorlds() != null && config.isPerkWorldDisabled(world)) return true;

        // 2) bloqueo global desde perks.yml
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;

        // 3) bloqueo por perk específico
        return config.perks().getStringList("perks.registry.theosis:soulbound.worlds_blacklist").contains(world);
    }

    /**
     * Removes & followed by one color or format code. For example, "&bRecuperaste 1 objeto"
     * becomes "Recuperaste 1 objeto".
     */
    private String colorStrip(String s) {
        // quita códigos básicos (&a, &b, etc.) para ActionBarCompat -> Adventure
        return s == null ? "" : s.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
    }

    @Override
    public void close() {
        // Any items still waiting for a respawn are discarded here.
        pendingReturn.clear();
        HandlerList.unregisterAll(this);
    }
}
