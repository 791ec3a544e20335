/*
 * Builds randomized boss loot items. generateRandomForRarityWithPerks picks an item type by weight
 * and asks an item service, found by reflection on the plugin, for a matching item; when there is
 * none it uses a vanilla material chosen by rarity. Each generator stores a socket count through
 * forceSockets. ensureSocketsAndPerks then fixes the socket count and lore and stores perk JSON in
 * the persistent data container. Enchantments by rarity are added last. Ranges and weights come
 * from BossConfig, read directly or by reflection, with hard-coded defaults whenever a field, node
 * or class is missing.
 */
package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Genera ítems de loot con arranque uniforme:
 *  - Motor: ItemService (si existe) o fallbacks por tipo (siempre algún ítem).
 *  - Sockets (1..3) escritos en PDC y representados en lore.
 *  - Perks escritos como JSON de EffectSpec en el PDC.
 *  - Encantamientos base por rareza con probabilidad de extras (armor/weapons).
 */
public class LootGenerator {
    /**
     * Used for logging and as the target of the reflective item-service getter lookup;
     * forceSockets also casts it to TheosisPlugin to format the lore text.
     */
    private final Plugin plugin;
    /**
     * May be null: pickTypeWeighted checks for that, and the reflective range readers catch the
     * resulting exception and use their defaults.
     */
    private final BossConfig cfg;
    public LootGenerator(Plugin plugin, BossConfig cfg) {
        this.plugin = plugin; this.cfg = cfg;
    }

    /* ===================== API principal ===================== */

    /** Crea un item del tipo elegido, con sockets y perks ya aplicados. */
    public ItemStack generateRandomForRarityWithPerks(Rarity r, int socketsRequested, int purityBonusPct) {
        // The type string is a config key upper-cased with Locale.ROOT, so "armor" in config
        // matches the ARMOR case; a key outside these cases gets the default branch.
        String type = pickTypeWeighted(); // ARMOR | RANGED | CROSSBOW | TRIDENT | MELEE | MOUNT
        ItemStack it;
        try {
            switch (type) {
                case "ARMOR" -> {
                    EquipmentSlot slot = pickArmorSlot();
                    it = genArmorWithPerks(r, slot);
                }
                case "RANGED" -> it = genRangedWithPerks(r);
                case "CROSSBOW" -> it = genCrossbowWithPerks(r);
                case "TRIDENT" -> it = genTridentWithPerks(r);
                // A coin flip chooses between an axe and a sword.
                case "MELEE" -> it = genMeleeWithPerks(r, ThreadLocalRandom.current().nextBoolean());
                case "MOUNT" -> it = genMountWithPerks(r);
                default -> it = genMeleeWithPerks(r, ThreadLocalRandom.current().nextBoolean());
            }
        } catch (Throwable t) {
            // Any failure in a generator, including an unknown rarity in a fallback switch, gives
            // a plain sword for the rarity; ensureSocketsAndPerks below still gives it sockets and
            // perks.
            plugin.getLogger().warning("[Theosis] LootGenerator fallback total: " + t.getMessage());
            it = new ItemStack(swordFor(r));
        }

        // Blindaje: sockets válidos SIEMPRE + lore de sockets + perks
        ensureSocketsAndPerks(it, r, socketsRequested);

        // Encantos “base” por rareza (seguro vía addUnsafe…)
        applyEnchantmentsByRarity(it, r);

        return it;
    }

    /* ===================== Intento con ItemService (si existe) ===================== */

    /** Intenta ItemService.gen* y, si no existe, cae a materiales razonables. */
    public ItemStack genArmorWithPerks(Rarity r, EquipmentSlot slot) {
        // Needs a public genArmorWithPerks(Rarity, EquipmentSlot) with this exact signature on the
        // service; otherwise the result is null and the fallback material is used.
        ItemStack fromSvc = tryInvokeItemService("genArmorWithPerks",
                new Class[]{ Rarity.class, EquipmentSlot.class }, new Object[]{ r, slot });
        // A slot other than HEAD, CHEST, LEGS or FEET maps to AIR, and forceSockets and
        // ensureSocketsAndPerks return early on AIR.
        ItemStack out = (fromSvc != null) ? fromSvc : new ItemStack(armorMaterialFor(r, slot));
        // Passing null lets forceSockets roll the count from the rarity, unless the service item
        // already has a stored count of at least 1.
        forceSockets(out, r, null); // sockets según rareza
        return out;
    }

    public ItemStack genMeleeWithPerks(Rarity r, boolean axeOnly) {
        ItemStack fromSvc = tryInvokeItemService("genMeleeWithPerks",
                new Class[]{ Rarity.class, boolean.class }, new Object[]{ r, axeOnly });
        // axeOnly chooses the fallback material: an axe when true, a sword when false.
        ItemStack out = (fromSvc != null) ? fromSvc : new ItemStack(axeOnly ? axeFor(r) : swordFor(r));
        forceSockets(out, r, null);
        return out;
    }

    public ItemStack genRangedWithPerks(Rarity r) {
        ItemStack fromSvc = tryInvokeItemService("genRangedWithPerks",
                new Class[]{ Rarity.class }, new Object[]{ r });
        ItemStack out = (fromSvc != null) ? fromSvc : new ItemStack(Material.BOW);
        forceSockets(out, r, null);
        return out;
    }

    public ItemStack genCrossbowWithPerks(Rarity r) {
        ItemStack fromSvc = tryInvokeItemService("genCrossbowWithPerks",
                new Class[]{ Rarity.class }, new Object[]{ r });
        ItemStack out = (fromSvc != null) ? fromSvc : new ItemStack(Material.CROSSBOW);
        forceSockets(out, r, null);
        return out;
    }

    public ItemStack genTridentWithPerks(Rarity r) {
        ItemStack fromSvc = tryInvokeItemService("genTridentWithPerks",
                new Class[]{ Rarity.class }, new Object[]{ r });
        ItemStack out = (fromSvc != null) ? fromSvc : new ItemStack(Material.TRIDENT);
        forceSockets(out, r, null);
        return out;
    }

    public ItemStack genMountWithPerks(Rarity r) {
        // Intenta con tu ItemService si existe genMountWithPerks(r)
        ItemStack fromSvc = tryInvokeItemService("genMountWithPerks",
                new Class[]{ Rarity.class }, new Object[]{ r });
        // A service item skips the horse-armor fallback but still gets sockets.
        if (fromSvc != null) { forceSockets(fromSvc, r, null); return fromSvc; }

        // Fallback simple
        Material mat = switch (r) {
            // COMMON and UNCOMMON also fall to golden horse armor through the default branch.
            case RARE -> Material.GOLDEN_HORSE_ARMOR;
            case EPIC -> Material.IRON_HORSE_ARMOR;
            case MYTHIC -> Material.DIAMOND_HORSE_ARMOR;
            default -> Material.GOLDEN_HORSE_ARMOR;
        };
        ItemStack it = new ItemStack(mat);
        forceSockets(it, r, null);
        return it;
    }

    /* ===================== Selección de tipo/slot y utilidades ===================== */

    private String pickTypeWeighted() {
        Map<String, Integer> defaultW = new HashMap<>();
        defaultW.put("MELEE", 45); defaultW.put("ARMOR", 30); defaultW.put("RANGED", 12);
        defaultW.put("CROSSBOW", 5); defaultW.put("TRIDENT", 8); defaultW.put("MOUNT", 5);

        // A configured map fully replaces the defaults, with no merging. With the defaults the
        // total is 105, so MELEE has a 45/105 chance.
        Map<String, Integer> w = (cfg != null && cfg.loot != null && cfg.loot.typeWeights != null)
                ? cfg.loot.typeWeights : defaultW;
        int total = 0;
        // Negative weights count as zero in both the total and the running sum, so such a type can
        // never be picked.
        for (int v : w.values()) total += Math.max(0, v);
        if (total <= 0) return "MELEE";
        // Each type wins when roll falls within its share of the running sum. HashMap iteration
        // order is unspecified, which changes only which rolls map to which key, not each key's
        // odds.
        int roll = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        for (Map.Entry<String,Integer> e : w.entrySet()) {
            acc += Math.max(0, e.getValue());
            if (roll < acc) return e.getKey().toUpperCase(Locale.ROOT);
        }
        // Not reached when total > 0, because acc ends at total and roll < total; it keeps the
        // compiler satisfied.
        return "MELEE";
    }

    private EquipmentSlot pickArmorSlot() {
        EquipmentSlot[] slots = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        return slots[ThreadLocalRandom.current().nextInt(slots.length)];
    }

    /** Invoca ItemService de forma reflexiva si existe en el plugin base. */
    private ItemStack tryInvokeItemService(String method, Class<?>[] sig, Object[] args) {
        try {
            Object svc = tryGetItemService();
            if (svc == null) return null;
            // getMethod finds only public methods whose parameter types match sig exactly;
            // boolean.class is the primitive type, so a method taking Boolean would not match.
            Method m = svc.getClass().getMethod(method, sig);
            Object out = m.invoke(svc, args);
            // A result that is not an ItemStack, including null, is treated like an absent service
            // and triggers the caller's fallback.
            if (!(out instanceof ItemStack it)) return null;
            return it;
        } catch (NoSuchMethodException e) {
            // A missing method is expected and not logged; every other failure is logged and also
            // leads to the fallback.
            return null; // método no existe: OK, usaremos fallback
        } catch (Throwable t) {
            plugin.getLogger().warning("[Theosis] ItemService." + method + " falló: " + t.getMessage());
            return null;
        }
    }

    /** Intenta localizar un getter del ItemService en el plugin. */
    private Object tryGetItemService() {
        // Tried in this order, and the first getter that exists and returns non-null wins; getters
        // that throw or return null are skipped silently.
        String[] getters = { "items", "itemService", "getItems", "getItemService" };
        for (String g : getters) {
            try {
                Method m = plugin.getClass().getMethod(g);
                Object svc = m.invoke(plugin);
                if (svc != null) return svc;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /* ===================== Materiales de respaldo ===================== */

    private Material armorMaterialFor(Rarity r, EquipmentSlot slot) {
        // Only RARE gets diamond; EPIC and MYTHIC share netherite, and COMMON and UNCOMMON share
        // iron.
        return switch (slot) {
            case HEAD -> switch (r) {
                case RARE -> Material.DIAMOND_HELMET;
                case EPIC, MYTHIC -> Material.NETHERITE_HELMET;
                case COMMON, UNCOMMON -> Material.IRON_HELMET; };
            case CHEST -> switch (r) {
                case RARE -> Material.DIAMOND_CHESTPLATE;
                case EPIC, MYTHIC -> Material.NETHERITE_CHESTPLATE;
                case COMMON, UNCOMMON -> Material.IRON_CHESTPLATE; };
            case LEGS -> switch (r) {
                case RARE -> Material.DIAMOND_LEGGINGS;
                case EPIC, MYTHIC -> Material.NETHERITE_LEGGINGS;
                case COMMON, UNCOMMON -> Material.IRON_LEGGINGS; };
            case FEET -> switch (r) {
                case RARE -> Material.DIAMOND_BOOTS;
                case EPIC, MYTHIC -> Material.NETHERITE_BOOTS;
                case COMMON, UNCOMMON -> Material.IRON_BOOTS; };
            // Only reachable for hand or body slots passed in by a direct caller of
            // genArmorWithPerks.
            default -> Material.AIR;
        };
    }

    private Material swordFor(Rarity r) {
        return switch (r) {
            case RARE -> Material.DIAMOND_SWORD;
            case EPIC, MYTHIC -> Material.NETHERITE_SWORD;
            case COMMON, UNCOMMON -> Material.IRON_SWORD;
        };
    }

    private Material axeFor(Rarity r) {
        return switch (r) {
            case RARE -> Material.DIAMOND_AXE;
            case EPIC, MYTHIC -> Material.NETHERITE_AXE;
            case COMMON, UNCOMMON -> Material.IRON_AXE;
        };
    }

    /* ===================== Blindaje: sockets + perks ===================== */

    /**
     * Garantiza al menos 1..3 sockets válidos (escribe SOCKETS y SOCKETS_USED),
     * inyecta líneas “Empty Socket” y escribe perks como JSON.
     * No reseta sockets ya existentes salvo que se pida un número concreto.
     */
    private void ensureSocketsAndPerks(ItemStack it, Rarity r, int socketsRequested) {
        if (it == null || it.getType() == Material.AIR) return;
        ItemMeta meta = it.getItemMeta(); if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Sockets: normaliza 1..3 (solo si no existen o si se piden)
        int socketsToWrite = Math.max(1, Math.min(3, socketsRequested <= 0 ? randomSocketsByRarity(r) : socketsRequested));
        boolean hadSocketsPDC = false;
        try { hadSocketsPDC = pdc.has(DataKeys.SOCKETS, PersistentDataType.INTEGER); } catch (Throwable ignored) {}
        // An existing count is honoured only when no explicit count was asked for; it is
        // re-clamped, so a stored 7 becomes 3 for the lore.
        if (hadSocketsPDC && socketsRequested <= 0) {
            try {
                Integer stored = pdc.get(DataKeys.SOCKETS, PersistentDataType.INTEGER);
                if (stored != null) socketsToWrite = Math.max(1, Math.min(3, stored));
            } catch (Throwable ignored) {}
        }
        // Writes only when nothing was stored or a count was requested, so a socketed item keeps
        // its SOCKETS_USED value unless the caller overrides it.
        if (!hadSocketsPDC || socketsRequested > 0) {
            try {
                pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, socketsToWrite);
                pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0);
            } catch (Throwable ignored) {}
        }

        // Limpia “Empty Socket” previos y añade N visibles (1..3)
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        // Removes lines whose colour-stripped text contains either phrase, so earlier socket lines
        // in those wordings are replaced rather than added to.
        lore.removeIf(s -> {
            if (s == null) return false;
            String plain = ChatColor.stripColor(s);
            return plain.contains("Empty Socket") || plain.contains("Socket vacío");
        });
        // Adds one line per socket, so three sockets give three identical lines.
        for (int i=0; i<socketsToWrite; i++) lore.add("§a• Empty Socket");
        meta.setLore(lore);

        // Perks como JSON; si falla, línea de fallback en el lore
        boolean ok = writePerksFromConfigOrFallback(pdc, r, it, meta);
        if (!ok) {
            List<String> l2 = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            // Adds the fallback marker only when no line already starts with the "§9Perks" prefix,
            // so repeated calls do not stack it.
            if (l2.stream().noneMatch(s -> s != null && s.startsWith("§9Perks"))) {
                l2.add("§9Perks: §7(fallback básico)");
            }
            meta.setLore(l2);
        }

        // Needed because getItemMeta hands back a separate meta; without this call the sockets,
        // lore and perks are lost.
        it.setItemMeta(meta);
    }

    /** Escribe PERKS: crea JSON de EffectSpec con Gson (por reflexión) y lo escribe en DataKeys. */
    private boolean writePerksFromConfigOrFallback(PersistentDataContainer pdc, Rarity r, ItemStack it, ItemMeta meta) {
        try {
            // Keys and classes are looked up by name; if a class is absent the method returns
            // false without logging, and the caller adds the fallback lore line.
            NamespacedKey K_EFF = (NamespacedKey) DataKeys.class.getField("CUSTOM_EFFECTS").get(null);
            NamespacedKey K_VER = (NamespacedKey) DataKeys.class.getField("CUSTOM_EFFECTS_VER").get(null);
            Class<?> effectSpecCls = Class.forName("Draratec.theosis.effect.EffectSpec");
            Class<?> jsonUtilCls = Class.forName("Draratec.theosis.util.JsonUtil");
            Object gson = jsonUtilCls.getField("GSON").get(null);

            Range countR = effectCountRange(r);
            Range levelR = effectLevelRange(r);
            // Lower bounds are forced to at least 1 and upper bounds to at least the lower bound,
            // so a configured 0..0 or inverted range still gives valid nextInt bounds.
            int minC = Math.max(1, countR.min);
            int maxC = Math.max(minC, countR.max);
            // For EPIC with default ranges, count is 2 or 3 and each perk level is 2 or 3.
            int count = ThreadLocalRandom.current().nextInt(minC, maxC + 1);
            int minL = Math.max(1, levelR.min);
            int maxL = Math.max(minL, levelR.max);

            // Candidatos
            List<String> pool = poolFor(it, r);
            // An empty pool falls back one rarity at a time toward COMMON, e.g. MYTHIC tries EPIC,
            // then RARE, then UNCOMMON, then COMMON, stopping at the first non-empty pool.
            if (pool.isEmpty()) {
                for (int i=r.ordinal()-1; i >= Rarity.COMMON.ordinal(); i--) {
                    pool = poolFor(it, Rarity.values()[i]);
                    if (!pool.isEmpty()) break;
                }
            }
            // Last resort when no rarity has candidates for this item category.
            if (pool.isEmpty()) pool = List.of("theosis:max_health");

            // Maces are detected by material or by tool kind, and they get one guaranteed perk
            // from MACE_CORE if the pool contains any.
            boolean isMace = it.getType() == Material.MACE || "MACE".equals(PerkPools.toolKindOf(it.getType()));
            List<String> picked = new ArrayList<>();
            if (isMace) {
                var core = PerkPools.MACE_CORE.stream().filter(pool::contains).toList();
                if (!core.isEmpty()) {
                    String forced = core.get(ThreadLocalRandom.current().nextInt(core.size()));
                    // The pool is copied before the forced id is removed so the list from
                    // PerkPools is not changed, and count is lowered so the total stays the same.
                    picked.add(forced); pool = new ArrayList<>(pool); pool.remove(forced); count = Math.max(0, count-1);
                }
            }
            Collections.shuffle(pool, new Random(ThreadLocalRandom.current().nextLong()));
            // For maces the limit is count+1 because the forced perk is already in picked.
            // Example: rolled 3 becomes 2 after forcing, so two more are added for a total of 3.
            for (String id : pool) { if (picked.size() >= (isMace ? count+1 : count)) break; picked.add(id); }
            // Ensures at least one perk by taking the first shuffled id if nothing was picked.
            if (picked.isEmpty()) picked.add(pool.get(0));

            List<Object> specs = new ArrayList<>();
            Constructor<?> ctor = effectSpecCls.getConstructor(String.class, int.class, Map.class, String.class, UUID.class);
            for (String id : picked) {
                // Each perk gets its own level roll, so perks on one item can differ in level.
                int lvl = ThreadLocalRandom.current().nextInt(minL, maxL + 1);
                // AUTOR fijo "BOSS"
                Object spec = ctor.newInstance(id, lvl, new HashMap<String,Object>(), "BOSS", UUID.randomUUID());
                specs.add(spec);
            }

            var toJson = gson.getClass().getMethod("toJson", Object.class);
            String json = (String) toJson.invoke(gson, specs);
            // Stored as one JSON string under CUSTOM_EFFECTS, with the format version written next
            // to it as 1.
            pdc.set(K_EFF, PersistentDataType.STRING, json);
            pdc.set(K_VER, PersistentDataType.INTEGER, 1);

            try {
                var loreUtilCls = Class.forName("Draratec.theosis.util.LoreStyleUtil");
                var rebuild = loreUtilCls.getMethod("rebuildPerkLoreFromPDC", ItemMeta.class);
                // Lore rebuild is optional; if the utility or method is missing, the perks stay in
                // the container without lore lines and the method still reports success.
                rebuild.invoke(null, meta);
            } catch (Throwable ignoreLore) {}
            return true;
        } catch (ClassNotFoundException cnf) {
            return false;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Theosis] Error perks JSON: " + t.getMessage());
            return false;
        }
    }

    /* ===================== Enchantments por rareza (seguro) ===================== */

    private void applyEnchantmentsByRarity(ItemStack it, Rarity r) {
        // The meta is fetched only to bail out on items without meta, such as AIR; enchantments go
        // straight onto the stack.
        ItemMeta meta = it.getItemMeta(); if (meta == null) return;

        Range L = enchantLevelRange(r);
        int lo = Math.max(1, L.min);
        // Example: RARE defaults to 4..6, so Protection is capped at the enchantment's max level
        // and Unbreaking at 3; hi/3 gives 2 for Depth Strider and Respiration.
        int hi = Math.max(lo, L.max);

        // Enchantments are chosen from the material name suffix, so horse armor, maces and other
        // types not matched below get none.
        String n = it.getType().name();
        try {
            if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) {
                it.addUnsafeEnchantment(Enchantment.PROTECTION, Math.min(Enchantment.PROTECTION.getMaxLevel(), rand(lo, hi)));
                // Unbreaking always uses the capped upper bound rather than a roll, e.g. 3 for
                // RARE and 3 for COMMON, whose hi is 3.
                if (ThreadLocalRandom.current().nextDouble() < 0.70) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.35) it.addUnsafeEnchantment(Enchantment.MENDING, 1);
                if (n.endsWith("_BOOTS") && ThreadLocalRandom.current().nextBoolean())
                    it.addUnsafeEnchantment(Enchantment.DEPTH_STRIDER, Math.min(3, Math.max(1, hi/3)));
                if (n.endsWith("_HELMET") && ThreadLocalRandom.current().nextBoolean())
                    it.addUnsafeEnchantment(Enchantment.RESPIRATION, Math.min(3, Math.max(1, hi/3)));
            }
            if (n.endsWith("_SWORD") || n.endsWith("_AXE")) {
                // A coin flip chooses between a rolled Sharpness and Smite at the capped upper
                // bound; both are never given.
                if (ThreadLocalRandom.current().nextBoolean())
                    it.addUnsafeEnchantment(Enchantment.SHARPNESS, Math.min(Enchantment.SHARPNESS.getMaxLevel(), rand(lo, hi)));
                else
                    it.addUnsafeEnchantment(Enchantment.SMITE, Math.min(Enchantment.SMITE.getMaxLevel(), hi));
                // Only swords can get Sweeping Edge, even though axes share the rest of this
                // block.
                if (ThreadLocalRandom.current().nextDouble() < 0.50 && n.endsWith("_SWORD"))
                    it.addUnsafeEnchantment(Enchantment.SWEEPING_EDGE, Math.min(3, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.70) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.35) it.addUnsafeEnchantment(Enchantment.MENDING, 1);
                if (ThreadLocalRandom.current().nextDouble() < 0.30) it.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, Math.min(2, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.25) it.addUnsafeEnchantment(Enchantment.LOOTING, Math.min(3, hi));
            }
            if (n.equals("BOW")) {
                it.addUnsafeEnchantment(Enchantment.POWER, Math.min(5, rand(lo, hi)));
                if (ThreadLocalRandom.current().nextDouble() < 0.70) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.60) it.addUnsafeEnchantment(Enchantment.PUNCH, Math.min(2, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.50) it.addUnsafeEnchantment(Enchantment.FLAME, 1);
                if (ThreadLocalRandom.current().nextDouble() < 0.25) it.addUnsafeEnchantment(Enchantment.INFINITY, 1);
            }
            if (n.equals("CROSSBOW")) {
                if (ThreadLocalRandom.current().nextBoolean()) it.addUnsafeEnchantment(Enchantment.QUICK_CHARGE, Math.min(3, hi));
                // Multishot has a 50% chance; otherwise Piercing has a 50% chance, 25% overall, so
                // the two never appear together.
                if (ThreadLocalRandom.current().nextBoolean()) it.addUnsafeEnchantment(Enchantment.MULTISHOT, 1);
                else if (ThreadLocalRandom.current().nextBoolean()) it.addUnsafeEnchantment(Enchantment.PIERCING, Math.min(4, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.70) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
            }
            if (n.equals("TRIDENT")) {
                it.addUnsafeEnchantment(Enchantment.IMPALING, Math.min(5, hi));
                if (ThreadLocalRandom.current().nextDouble() < 0.60) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
                // One roll splits into about thirds: Loyalty below 0.33, Riptide below 0.66,
                // otherwise Channeling.
                double rpick = ThreadLocalRandom.current().nextDouble();
                if (rpick < 0.33) it.addUnsafeEnchantment(Enchantment.LOYALTY, Math.min(3, hi));
                else if (rpick < 0.66) it.addUnsafeEnchantment(Enchantment.RIPTIDE, Math.min(3, hi));
                else it.addUnsafeEnchantment(Enchantment.CHANNELING, 1);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Inclusive on both ends; callers make sure lo ≤ hi, or nextInt throws.
     */
    private int rand(int lo, int hi) { return ThreadLocalRandom.current().nextInt(lo, hi+1); }

    /* ===================== Utilidades: ranges, rarezas, perks, sockets ===================== */

    private static class Range { int min, max; Range(int a, int b) { min = a; max = b; } }

    /**
     * Returns null for anything that is not a Map; the keys are assumed to be strings without
     * checking.
     */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String,Object> asMap(Object o) { return (o instanceof java.util.Map<?,?> m) ? (java.util.Map<String,Object>) m : null; }

    /**
     * Tries the string form of the first key and then of the second, so a config keyed by either
     * form of the rarity is matched.
     */
    private static Object getEitherKey(java.util.Map<String,Object> m, Object k1, Object k2) {
        if (m == null) return null;
        Object v = m.get(String.valueOf(k1));
        return (v != null) ? v : m.get(String.valueOf(k2));
    }

    /**
     * Numbers are truncated, e.g. 2.9 gives 2; strings are parsed; null or unparsable values give
     * def.
     */
    private static int getInt(java.util.Map<String,Object> m, String key, int def) {
        if (m == null) return def;
        Object v = m.get(key);
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (Exception e) { return def; }
    }

    private static Range rangeFrom(java.util.Map<String,Object> m, String node, int defMin, int defMax) {
        // A missing or non-map node gives the defaults for both bounds.
        var mm = asMap((m != null) ? m.get(node) : null);
        int mi = getInt(mm, "min", defMin);
        int ma = getInt(mm, "max", defMax);
        return new Range(mi, ma);
    }

    /* ===================== Utilidades auxiliares ===================== */

    private Range enchantLevelRange(Rarity r) {
        try {
            // Reads a public field by reflection; a missing field or a null cfg throws, which is
            // caught, and the rarity defaults below are used.
            Object mapObj = cfg.getClass().getField("enchantmentsByRarity").get(cfg);
            Map<String, Object> map = asMap(mapObj);
            if (map != null) {
                Map<String, Object> mm = asMap(getEitherKey(map, r, r.name()));
                if (mm != null) {
                    // A rarity node without min or max gets 1 or 3 for the missing bound.
                    int mi = getInt(mm, "min", 1);
                    int ma = getInt(mm, "max", 3);
                    return new Range(mi, ma);
                }
            }
        } catch (Throwable ignored) {}
        return switch (r) {
            case COMMON -> new Range(1, 3);
            case UNCOMMON -> new Range(2, 4);
            case RARE -> new Range(4, 6);
            case EPIC -> new Range(6, 8);
            case MYTHIC -> new Range(9, 10);
        };
    }

    private Range effectCountRange(Rarity r) {
        try {
            // Shares the rarityRolls node with effectLevelRange; only the sub-key differs.
            Object mapObj = cfg.getClass().getField("rarityRolls").get(cfg);
            Map<String, Object> map = asMap(mapObj);
            if (map != null) {
                Map<String, Object> node = asMap(getEitherKey(map, r, r.name()));
                // A rarity node without effect_count gives 1..1 rather than the rarity defaults
                // below.
                if (node != null) return rangeFrom(node, "effect_count", 1, 1);
            }
        } catch (Throwable ignored) {}
        return switch (r) {
            case COMMON -> new Range(1, 1);
            case UNCOMMON -> new Range(1, 2);
            case RARE -> new Range(1, 2);
            case EPIC -> new Range(2, 3);
            case MYTHIC -> new Range(3, 4);
        };
    }

    private Range effectLevelRange(Rarity r) {
        try {
            Object mapObj = cfg.getClass().getField("rarityRolls").get(cfg);
            Map<String, Object> map = asMap(mapObj);
            if (map != null) {
                Map<String, Object> node = asMap(getEitherKey(map, r, r.name()));
                // A rarity node without level_range gives 1..1 rather than the rarity defaults
                // below.
                if (node != null) return rangeFrom(node, "level_range", 1, 1);
            }
        } catch (Throwable ignored) {}
        return switch (r) {
            case COMMON -> new Range(1, 1);
            case UNCOMMON -> new Range(1, 2);
            case RARE -> new Range(1, 2);
            case EPIC -> new Range(2, 3);
            case MYTHIC -> new Range(3, 4);
        };
    }

    private List<String> poolFor(ItemStack it, Rarity rarity) {
        PerkPools.ItemCategory cat = PerkPools.categoryOf(it.getType());
        // The armor slot and tool kind are resolved only for their own categories and are null
        // otherwise.
        EquipmentSlot slot = (cat == PerkPools.ItemCategory.ARMOR) ? PerkPools.armorSlotOf(it.getType()) : null;
        String kind = (cat == PerkPools.ItemCategory.TOOLS) ? PerkPools.toolKindOf(it.getType()) : null;
        return PerkPools.getPool(cat, rarity, slot, kind);
    }

    private int randomSocketsByRarity(Rarity r) {
        Random rng = ThreadLocalRandom.current();
        return switch (r) {
            // COMMON gives 1 socket 80% of the time and 2 otherwise.
            case COMMON -> (rng.nextInt(100) < 80) ? 1 : 2;
            // UNCOMMON: 60% one socket, 40% × 75% = 30% two, and 10% three.
            case UNCOMMON -> (rng.nextInt(100) < 60) ? 1 : (rng.nextInt(100) < 75 ? 2 : 3);
            // RARE: 40% one socket, 60% × 70% = 42% two, and 18% three.
            case RARE -> (rng.nextInt(100) < 40) ? 1 : (rng.nextInt(100) < 70 ? 2 : 3);
            // EPIC never gets 1: 20% two, 80% three.
            case EPIC -> (rng.nextInt(100) < 20) ? 2 : 3;
            case MYTHIC -> 3;
        };
    }

    /**
     * Fuerza sockets + lore acorde a rareza/parametro.
     * Si ya existen (PDC) se normaliza a 1..3.
     */
    public void forceSockets(ItemStack it, Rarity r, Integer socketsOpt) {
        if (it == null || it.getType() == Material.AIR) return;
        ItemMeta meta = it.getItemMeta(); if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // The optional count is clamped to 1..3; null rolls from the rarity.
        int sockets = (socketsOpt != null)
                ? Math.max(1, Math.min(3, socketsOpt))
                : Math.max(1, Math.min(3, randomSocketsByRarity(r)));

        try {
            Integer existing = null;
            try { existing = pdc.get(DataKeys.SOCKETS, PersistentDataType.INTEGER); } catch (Throwable ignored) {}
            // A stored count of 1 or more wins over the rolled or passed count and is clamped,
            // e.g. 5 becomes 3, leaving SOCKETS_USED as it was; zero, negative or absent counts
            // are rewritten and SOCKETS_USED is reset to 0.
            if (existing != null && existing >= 1) {
                int norm = Math.max(1, Math.min(3, existing));
                pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, norm);
                sockets = norm;
            } else {
                pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, sockets);
                pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0);
            }
        } catch (Throwable ignored) {}

        // The lore text is localized for the first online player when there is one, otherwise in
        // the global language, so it follows that player's language rather than the eventual
        // owner's.
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        String empty = (any != null)
                ? ((TheosisPlugin) plugin).lang().format(any, "socket.empty")
                : ((TheosisPlugin) plugin).lang().formatGlobal("socket.empty");
        String plainEmpty = ChatColor.stripColor(empty);

        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        // Comparing colour-stripped text removes earlier empty-socket lines in any colour before
        // the new ones are added, so repeated calls do not pile up lines.
        lore.removeIf(s -> s != null && ChatColor.stripColor(s).contains(plainEmpty));
        for (int i=0; i<sockets; i++) lore.add(empty);
        meta.setLore(lore);
        it.setItemMeta(meta);
    }

    /* ===================== Perks: elección y roll ===================== */

    private List<String> pickPerksPoolFor(PerkPools.ItemCategory cat, String toolKind, EquipmentSlot armorSlot, Rarity rarity) {
        // Reorders the arguments to match getPool's order: category, rarity, slot, kind.
        return PerkPools.getPool(cat, rarity, armorSlot, toolKind);
    }

    private List<String> selectPerksFor(Rarity r, PerkPools.ItemCategory cat, String toolKind, EquipmentSlot armorSlot) {
        List<String> pool = pickPerksPoolFor(cat, toolKind, armorSlot, r);
        if (pool.isEmpty()) return List.of();

        Range countR = effectCountRange(r);
        effectLevelRange(r);
        // nextInt needs min ≤ max here, as this path does not clamp the range; the result is
        // raised to at least 1.
        int count = Math.max(1, ThreadLocalRandom.current().nextInt(countR.min, countR.max + 1));

        // Shuffles the pool list in place with a Random seeded from ThreadLocalRandom.
        Collections.shuffle(pool, new Random(ThreadLocalRandom.current().nextLong()));
        // Takes the first count ids, or the whole pool when it is smaller; the copy below detaches
        // the result from the shuffled list.
        List<String> picked = pool.subList(0, Math.min(count, pool.size()));

        // Aquí solo devolvemos IDs.
        return new ArrayList<>(picked);
    }
}
