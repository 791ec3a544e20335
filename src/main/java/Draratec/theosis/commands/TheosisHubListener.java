/*
 * Handles clicks in the hub menus: a view counts as a hub menu if its top inventory's holder is
 * one of the hub holder classes or its color-stripped title matches one of the hub patterns. Each
 * such click is cancelled, then routed by holder type and raw slot. The routes open sub-menus,
 * step an effect level, write an effect into the held item, or hand out a gem. Effects are stored
 * as a JSON list of EffectSpec in the held item's persistent data, where applying one replaces any
 * entry with the same normalized id. Gems come from a factory found by reflection, then get their
 * tier stamped into persistent data.
 */
package Draratec.theosis.commands;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.boss.PerkPools;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemTier;
import Draratec.theosis.gems.GemType;
import Draratec.theosis.model.Rarity;
import Draratec.theosis.util.JsonUtil;
import Draratec.theosis.util.LoreStyleUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class TheosisHubListener implements Listener {

    /**
     * Supplies the effect list, the scheduler owner, the runtime recompute, the gem factory
     * argument and the namespace of the gem_tier key.
     */
    private final TheosisPlugin plugin;

    public TheosisHubListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes the plugin from the static TheosisPlugin.inst() instead of an argument.
     */
    public TheosisHubListener() {
        plugin = TheosisPlugin.inst();
    }

    /**
     * HIGHEST runs after the LOW to HIGH handlers, so the cancellation set here is the one that
     * holds unless a later handler changes it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        String title = e.getView().getTitle();
        if (title == null) return;

        final Inventory topInv = e.getView().getTopInventory();
        final InventoryHolder topHolder = topInv.getHolder();
        // The holder check comes first; the title check is a fallback for views whose holder is
        // not a hub class, and colors are stripped so "§0Teosis HUB" still matches "Teosis".
        boolean uiOpen = (topHolder instanceof TheosisHubMenus.HubMainHolder)
                || (topHolder instanceof TheosisHubMenus.EffectListHolder)
                || (topHolder instanceof TheosisHubMenus.EffectLevelHolder)
                || (topHolder instanceof TheosisHubMenus.GemTypeHolder)
                || (topHolder instanceof TheosisHubMenus.GemTierHolder);
        if (!uiOpen) {
            String t = stripColors(title);
            uiOpen = t.contains("Teosis") || t.startsWith("Effect:") || t.startsWith("Tier:");
        }
        if (!uiOpen) return;

        // Cancelling before the slot check also blocks clicks in the player's own inventory, such
        // as shift-clicks, while a hub menu is open.
        e.setCancelled(true);

        int raw = e.getRawSlot();
        // Raw slots at or past the top size are player inventory; in the 27-slot hub, raw 30 is a
        // player slot and is ignored.
        if (raw >= topInv.getSize()) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        InventoryHolder holder = topInv.getHolder();
        // A title-only match can reach here with a null holder or one that matches no branch
        // below, and then nothing happens.
        if (holder == null) return;

        // MAIN HUB
        if (holder instanceof TheosisHubMenus.HubMainHolder) {
            // Slots 11 and 15 are where openMainHub places its two icons.
            if (raw == 11) openEffects(p, 0);
            else if (raw == 15) openGemTypes(p, 0);
            return;
        }

        // EFFECT LIST
        if (holder instanceof TheosisHubMenus.EffectListHolder h) {
            // Slots 0 to 44 hold entries, 45 is previous page, 49 is back to the hub and 53 is
            // next page.
            if (raw == 45) {
                if (h.page > 0) openEffects(p, h.page - 1);
                return;
            }
            if (raw == 53) {
                // Integer division gives the last page index: 90 effects give 89/45 = 1 (pages 0
                // and 1), 45 give 0, and an empty list gives -1/45 = 0.
                int maxPage = (h.effects.size() - 1) / 45;
                if (h.page < maxPage) openEffects(p, h.page + 1);
                return;
            }
            if (raw == 49) {
                openMainHub(p);
                return;
            }
            if (raw >= 45) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) return;

            // The entry's display name, minus color codes, is used as the effect id; the helpers
            // normalize it later.
            String effectId = stripColors(meta.getDisplayName());
            // The level screen starts at the level this effect already has on the held item, or 1
            // if it has none.
            int currentLvl = getCurrentEffectLevelOnHeld(p, effectId);
            p.openInventory(TheosisHubMenus.buildEffectLevel(effectId, currentLvl, h.page));
            return;
        }

        // EFFECT LEVEL
        if (holder instanceof TheosisHubMenus.EffectLevelHolder h) {
            if (raw == 11) { // -
                // The level is stepped on the holder itself and clamped to 1..99, then the menu is
                // rebuilt from it.
                h.level = Math.max(1, h.level - 1);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.9f);
                p.openInventory(TheosisHubMenus.buildEffectLevel(h.effectId, h.level, h.returnPage));
                return;
            }
            if (raw == 15) { // +
                h.level = Math.min(99, h.level + 1);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
                p.openInventory(TheosisHubMenus.buildEffectLevel(h.effectId, h.level, h.returnPage));
                return;
            }
            if (raw == 22) { // Aplicar
                boolean ok = applyEffectToHeldItem(p, h.effectId, h.level);
                if (ok) {
                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
                    p.sendMessage("§aApplied §b" + h.effectId + " §anivel §f" + h.level);
                } else {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f);
                }
                // Both outcomes go back to the list page the player came from; openEffects checks
                // the held item again.
                openEffects(p, h.returnPage);
                return;
            }
            return;
        }

        // GEM TYPES
        if (holder instanceof TheosisHubMenus.GemTypeHolder h) {
            if (raw == 45) {
                if (h.page > 0) openGemTypes(p, h.page - 1);
                return;
            }
            if (raw == 53) {
                // Same paging rule as the effect list, counted over the GemType constants.
                int maxPage = (GemType.values().length - 1) / 45;
                if (h.page < maxPage) openGemTypes(p, h.page + 1);
                return;
            }
            if (raw == 49) {
                openMainHub(p);
                return;
            }
            if (raw >= 45) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) return;

            String typeName = stripColors(meta.getDisplayName());
            // valueOf throws IllegalArgumentException unless the stripped name is exactly a
            // constant name.
            GemType type = GemType.valueOf(typeName);
            p.openInventory(TheosisHubMenus.buildGemTierList(type, h.page));
            return;
        }

        // GEM TIERS
        if (holder instanceof TheosisHubMenus.GemTierHolder h) {
            if (raw == 22) { // Voltar
                openGemTypes(p, h.returnPage);
                return;
            }

            GemTier tier = null;
            // Slots 11, 13 and 15 map to the three tiers; any other slot leaves tier null and
            // returns.
            if (raw == 11) tier = GemTier.CRACKED;
            if (raw == 13) tier = GemTier.REGULAR;
            if (raw == 15) tier = GemTier.FLAWLESS;

            if (tier == null) return;

            ItemStack gem = makeGemSafe(p, h.type, tier);
            // addItem returns the stacks that did not fit, and each one is dropped at the player's
            // location.
            p.getInventory().addItem(gem).values()
                    .forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
            p.sendMessage("§aYou have received §f" + h.type + " §7(" + tier + ")");
            return;
        }
    }

    // ====== Hub helpers ======

    static void openMainHub(Player p) {
        // The 27-slot title contains "Teosis", so the title fallback in onClick also matches it.
        Inventory inv = Bukkit.createInventory(new TheosisHubMenus.HubMainHolder(), 27, "§0Teosis HUB");
        inv.setItem(11, icon(Material.ENCHANTED_BOOK, "§bEffects", "§7Effects compatible with your item"));
        inv.setItem(15, icon(Material.EMERALD, "§aGems", "§7List of gems"));
        p.openInventory(inv);
    }

    private static ItemStack icon(Material mat, String name, String lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of(lore));
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Builds the effect list for the held item by matching the plugin's effects against the pool
     * for the item's category, armor slot and tool kind.
     */
    private void openEffects(Player p, int page) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            p.sendMessage("§cHold an item in your hand to see compatible effects.");
            return;
        }

        Material mat = held.getType();
        PerkPools.ItemCategory cat = PerkPools.categoryOf(mat);
        EquipmentSlot armorSlot = PerkPools.armorSlotOf(mat);
        String toolKind = PerkPools.toolKindOf(mat);

        if (cat == PerkPools.ItemCategory.UNKNOWN) {
            p.sendMessage("§cThat item does not support Theosis effects.");
            return;
        }

        // The last-declared Rarity constant is passed as the rarity argument of the pool lookup.
        Rarity maxRarity = maxRarity();

        // allowlist baseada no PerkPools (EffectKey -> id string)
        Set<String> allowedKeys = PerkPools.getPool(cat, maxRarity, armorSlot, toolKind).stream()
                .map(this::canonKey)
                .collect(Collectors.toSet());

        // Filters a copy of plugin.effects(), so the plugin's own collection is not changed here.
        List<CustomEffect> effects = new ArrayList<>(plugin.effects()).stream()
                .filter(ce -> isAllowedEffect(ce.id(), allowedKeys))
                .collect(Collectors.toList());

        if (effects.isEmpty()) {
            p.sendMessage("§eThere are no compatible effects for this item.");
            return;
        }

        String title = "§0Teosis: Effects (§7" + mat.name() + "§0)";
        p.openInventory(TheosisHubMenus.buildEffectList(title, page, effects));
    }

    private void openGemTypes(Player p, int page) {
        p.openInventory(TheosisHubMenus.buildGemTypeList(page));
    }

    /**
     * Depends on Rarity declaration order: the last constant is returned.
     */
    private Rarity maxRarity() {
        Rarity[] vals = Rarity.values();
        return vals[vals.length - 1];
    }

    // ====== Core logic ======

    private int getCurrentEffectLevelOnHeld(Player p, String rawId) {
        var item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return 1;

        final String id = normalizeEffectId(rawId);
        var pdc = item.getItemMeta().getPersistentDataContainer();

        // Lê a lista atual
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return 1;

        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return 1;

            for (EffectSpec es : list) {
                if (es == null || es.id == null) continue;
                if (!normalizeEffectId(es.id).equals(id)) continue;

                // nível mínimo 1 para a UI
                int lvl = 1;
                // The field read is wrapped so an exception still leaves lvl at 1.
                try { lvl = es.level; } catch (Throwable ignored) {}
                return Math.max(1, lvl);
            }
            return 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Loads the stored list, adds or replaces the spec for this id, writes the JSON and version
     * back, rebuilds the lore and schedules a runtime recompute; returns false only when the hand
     * is empty.
     */
    private boolean applyEffectToHeldItem(Player p, String rawId, int lvl) {
        var item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            p.sendMessage("§cHold an item in your hand.");
            return false;
        }

        final String id = normalizeEffectId(rawId);

        // 1) Carrega lista atual (se houver)
        List<EffectSpec> list = new ArrayList<>();
        if (item.hasItemMeta()) {
            var pdc = item.getItemMeta().getPersistentDataContainer();
            String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
            if (json != null && !json.isEmpty()) {
                // If parsing fails, the list stays empty, so the write below stores only the new
                // spec.
                try { list = JsonUtil.GSON.fromJson(json, LIST_TYPE); } catch (Exception ignored) {}
            }
        }
        // Gson returns null for a JSON "null" body.
        if (list == null) list = new ArrayList<>();

        // 2) Monta params básicos seguros para facilitar o teste
        Map<String, Object> params = new HashMap<>();
        // Ids are matched by suffix on the normalized id, and the first branch that matches wins;
        // params starts empty, so putIfAbsent acts like put here.
        if (id.endsWith("lifesteal")) {
            // default 6% e 25% proc
            params.putIfAbsent("percent", 0.06);
            params.putIfAbsent("proc_chance", 0.25);
        } else if (id.endsWith("berserker_haste")) {
            // Example for lvl 3: haste_amp 2, strength_amp 1, duration 60+60 = 120, cooldown
            // max(80, 300-120) = 180; for lvl 6: 5, 4, 160 and max(80, 60) = 80.
            params.put("haste_amp", Math.max(0, lvl - 1));
            params.put("strength_amp", Math.max(0, lvl - 2));
            params.put("duration_ticks", 60 + 20 * Math.min(lvl, 5));
            params.put("cooldown_ticks", Math.max(80, 300 - lvl * 40));
        } else if (id.endsWith("max_health")) {
            params.putIfAbsent("hearts_per_level", 2.0);
            params.putIfAbsent("hearts_max", 10.0);
        } else if (id.endsWith("enemy_sense")) {
            // charge 80t; glow 100t
            params.putIfAbsent("charge_ticks", 80);
            params.putIfAbsent("glow_ticks", 100);
            params.putIfAbsent("base_radius", 24);
            params.putIfAbsent("radius_per_level", 8);
        } else if (id.endsWith("lava_walk")) {
            params.putIfAbsent("revert_ms", 6000);
            params.putIfAbsent("radius_per_level", 1);
        } else if (id.endsWith("auto_feed")) {
            params.putIfAbsent("threshold_food", 8);
        } else if (id.endsWith("flight")) {
            params.putIfAbsent("hunger_per_halfsec", 1);
        } else if (id.endsWith("snow_walk")) {
            params.putIfAbsent("revert_ms", 6000);
        } else if (id.endsWith("chainsaw")) {
            params.putIfAbsent("max_logs", 256);
            params.putIfAbsent("leaves_min", 5);
            params.putIfAbsent("leaves_radius", 6);
        }

        // 3) Cria/atualiza o EffectSpec desse id
        EffectSpec spec = new EffectSpec(
                id,
                lvl,
                params,
                "DEBUG",
                UUID.randomUUID()
        );

        // substitui se já existir para manter 1 por id
        Map<String, EffectSpec> byId = new LinkedHashMap<>();
        for (EffectSpec it : list) {
            if (it != null && it.id != null) byId.put(normalizeEffectId(it.id), it);
        }
        byId.put(id, spec);
        list = new ArrayList<>(byId.values());

        // 4) Salva JSON + versão 1 (se não houver)
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer prevVer = null;
        try { prevVer = pdc.get(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER); } catch (Throwable ignored) {}
        // The version is never lowered and is at least 1: a stored 3 stays 3, a stored 0 becomes 1
        // and a missing value becomes 1.
        int verToWrite = (prevVer != null) ? Math.max(prevVer, 1) : 1;

        pdc.set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(list));
        pdc.set(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER, verToWrite);

        // 5) Reconstroi Lore padrão e remove linhas duplicadas
        LoreStyleUtil.rebuildPerkLoreFromPDC(meta);

        List<String> lore = meta.getLore();
        if (lore != null && !lore.isEmpty()) {
            List<String> clean = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String ln : lore) {
                if (ln == null) continue;
                if (!seen.add(ln)) continue; // dedup
                clean.add(ln);
            }
            meta.setLore(clean);
        }

        // getItemMeta returns a copy, so nothing above reaches the item until the meta is set
        // back.
        item.setItemMeta(meta);

        // 6) Recompute runtime
        Bukkit.getScheduler().runTask(plugin, () -> plugin.runtime().handleEquipChange(p));
        return true;
    }

    /**
     * Prefixes match in both directions, so "lifesteal" matches an allowed "lifestealplus" and the
     * reverse.
     */
    private boolean isAllowedEffect(String effectId, Set<String> allowedKeys) {
        String ek = canonKey(effectId);
        for (String ak : allowedKeys) {
            if (ek.equals(ak) || ek.startsWith(ak) || ak.startsWith(ek)) return true;
        }
        return false;
    }

    /**
     * Example: "Theosis:Life_Steal" becomes "theosis:life_steal", then "life_steal", then
     * "lifesteal".
     */
    private String canonKey(String raw) {
        String s = normalizeEffectId(raw); // lower + prefix + trim
        if (s.startsWith("theosis:")) s = s.substring("theosis:".length());
        s = s.replace("_", "").replace("-", "");
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Tries the three makeGem signatures in order and keeps the first non-null result, otherwise
     * uses the three-argument makeGem; the tier is always written to the PDC, but the name suffix
     * is added only when no tiered factory produced the gem.
     */
    private ItemStack makeGemSafe(Player p, GemType t, GemTier tier) {
        ItemStack gem = null;
        boolean tieredFactoryWorked = false;

        // 1) makeGem(plugin, player, type, tier)
        try {
            Method m = GemItems.class.getMethod("makeGem", TheosisPlugin.class, Player.class, GemType.class, GemTier.class);
            gem = (ItemStack) m.invoke(null, plugin, p, t, tier);
            tieredFactoryWorked = (gem != null);
        } catch (Throwable ignored) {}

        // 2) makeGem(plugin, player, type, tierId)
        if (gem == null) {
            try {
                Method m = GemItems.class.getMethod("makeGem", TheosisPlugin.class, Player.class, GemType.class, int.class);
                gem = (ItemStack) m.invoke(null, plugin, p, t, tier.getId());
                tieredFactoryWorked = (gem != null);
            } catch (Throwable ignored) {}
        }

        // 3) makeGem(type, tier)
        if (gem == null) {
            try {
                Method m = GemItems.class.getMethod("makeGem", GemType.class, GemTier.class);
                gem = (ItemStack) m.invoke(null, t, tier);
                tieredFactoryWorked = (gem != null);
            } catch (Throwable ignored) {}
        }

        // 4) fallback base -> força PDC/lore
        if (gem == null) gem = GemItems.makeGem(plugin, p, t);
        forceTierPDC(gem, tier);
        if (!tieredFactoryWorked) fixGemVisuals(gem, tier);
        return gem;
    }

    private void forceTierPDC(ItemStack gem, GemTier tier) {
        if (gem == null || !gem.hasItemMeta()) return;
        ItemMeta meta = gem.getItemMeta();
        var pdc = meta.getPersistentDataContainer();

        try {
            // GEM_TIER is looked up by reflection; if the field is missing or is not a
            // NamespacedKey, only the gem_tier key below gets written.
            Object key = DataKeys.class.getField("GEM_TIER").get(null);
            if (key instanceof org.bukkit.NamespacedKey k) {
                pdc.set(k, PersistentDataType.INTEGER, tier.getId());
            }
        } catch (Throwable ignored) {}

        // fallback a mais
        org.bukkit.NamespacedKey legacy = new org.bukkit.NamespacedKey(plugin, "gem_tier");
        // Written every time, under the plugin's namespace, with the same tier id.
        pdc.set(legacy, PersistentDataType.INTEGER, tier.getId());

        gem.setItemMeta(meta);
    }

    private void fixGemVisuals(ItemStack gem, GemTier tier) {
        if (gem == null || !gem.hasItemMeta()) return;
        ItemMeta meta = gem.getItemMeta();

        String name = meta.getDisplayName();
        // The suffix is added only when the name has no bracketed numeral yet; for example "Ruby"
        // at REGULAR becomes "Ruby §7[II]".
        if (name != null && !stripColors(name).matches(".*\\[[IVX]+\\].*")) {
            meta.setDisplayName(name + " §7[" + romanForTier(tier) + "]");
            gem.setItemMeta(meta);
        }
    }

    private String romanForTier(GemTier tier) {
        // The switch has no default, which Java accepts only when it covers every GemTier
        // constant.
        return switch (tier) {
            case CRACKED -> "I";
            case REGULAR -> "II";
            case FLAWLESS -> "III";
        };
    }

    /**
     * Example: " Lifesteal " becomes "theosis:lifesteal", while "foo:Bar" keeps its own prefix and
     * becomes "foo:bar".
     */
    private String normalizeEffectId(String raw) {
        String id = raw.trim();
        if (!id.contains(":")) id = "theosis:" + id;
        return id.toLowerCase(Locale.ROOT);
    }

    private String stripColors(String s) {
        // Removes § followed by exactly one code character from 0-9, a-f, k-o or r; any other
        // character after § is left in place.
        return s.replaceAll("§[0-9a-fk-or]", "");
    }

    /**
     * TypeToken keeps the generic element type so Gson builds a list of EffectSpec objects.
     */
    private static final Type LIST_TYPE =
            new TypeToken<List<EffectSpec>>() {}.getType();
}
