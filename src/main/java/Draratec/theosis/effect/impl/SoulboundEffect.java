package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Item Soulbound:
 *  - Si lo llevas en el inventario al morir (incluye mano, armadura y segunda mano),
 *    se conserva y luego regresa cuando renazcas.
 *  - Uso limitado: se consume en el primer uso exitoso.
 *  - Se quita la LORE dinámica del item al consumirse.
 *
 * Notas:
 *  - Se quitan los drops del item en PlayerDeathEvent
 *    para evitar duplicación, y se devuelve en PlayerRespawnEvent.
 *  - Compatible con "keep inventory": no hace falta (el inventario ya se mantiene).
 */
public final class SoulboundEffect implements CustomEffect, Listener {

    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    private final Map<UUID, List<ItemStack>> pendingReturn = new HashMap<>();

    @Override public String id() { return "theosis:soulbound"; }

    // Mano principal y armadura (sin OFF_HAND)
    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        // OFF_HAND is not listed here, yet onDeath still keeps a soulbound item found in the
        // off-hand.
        return EnumSet.of(
                EquipmentSlot.HAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET
        );
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[FX] Listener ON para " + id());
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent e) {
        // With keep inventory nothing drops, so the item stays in place and is not consumed.
        if (e.getKeepInventory()) return; // si ya se mantiene todo, no hacemos nada.

        Player p = e.getEntity();
        List<ItemStack> keep = new ArrayList<>();

        // Inventario, armadura y off hand
        pullSoulboundFromInventory(p, keep);

        // Limpieza de duplicados: si alguno de los marcados
        // quedó en la lista de drops, los removemos.
        Iterator<ItemStack> it = e.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack drop = it.next();
            if (drop == null) continue;
            // The drop list is built before this event fires, so emptying the inventory does not
            // remove these drops. The matches here are the original unconsumed items. Without this
            // step they would drop and also come back on respawn.
            if (hasSoulbound(drop) && !alreadyUsed(drop)) {
                it.remove(); // lo devolveremos luego
            }
        }

        if (!keep.isEmpty()) {
            pendingReturn.put(p.getUniqueId(), keep); // devolver en respawn
        }
    }

    private void pullSoulboundFromInventory(Player p, List<ItemStack> keep) {
        PlayerInventory inv = p.getInventory();

        // Recorre todo el contenido (incluye hotbar y demás slots)
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack cur = contents[i];
            if (cur == null) continue;
            if (hasSoulbound(cur) && !alreadyUsed(cur)) {
                // Only the clone is consumed and kept. The slot is cleared, so the original cannot
                // be matched again below.
                ItemStack kept = cur.clone();
                consumeSoulbound(kept, p); // quita lore y marca usado
                keep.add(kept);
                contents[i] = null; // elimina del inventario
            }
        }
        // Writes the cleared slots back. If getContents already covered armor and off-hand, those
        // slots are now null and the checks below skip them.
        inv.setContents(contents);

        // Armadura explícita (además de getContents)
        ItemStack helm = inv.getHelmet();
        if (helm != null && hasSoulbound(helm) && !alreadyUsed(helm)) {
            ItemStack kept = helm.clone(); consumeSoulbound(kept, p); keep.add(kept); inv.setHelmet(null);
        }
        ItemStack chest = inv.getChestplate();
        if (chest != null && hasSoulbound(chest) && !alreadyUsed(chest)) {
            ItemStack kept = chest.clone(); consumeSoulbound(kept, p); keep.add(kept); inv.setChestplate(null);
        }
        ItemStack legs = inv.getLeggings();
        if (legs != null && hasSoulbound(legs) && !alreadyUsed(legs)) {
            ItemStack kept = legs.clone(); consumeSoulbound(kept, p); keep.add(kept); inv.setLeggings(null);
        }
        ItemStack boots = inv.getBoots();
        if (boots != null && hasSoulbound(boots) && !alreadyUsed(boots)) {
            ItemStack kept = boots.clone(); consumeSoulbound(kept, p); keep.add(kept); inv.setBoots(null);
        }

        // Off hand
        ItemStack off = inv.getItemInOffHand();
        if (off != null && hasSoulbound(off) && !alreadyUsed(off)) {
            ItemStack kept = off.clone(); consumeSoulbound(kept, p); keep.add(kept); inv.setItemInOffHand(null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // remove makes sure each kept list is returned only once.
        List<ItemStack> list = pendingReturn.remove(p.getUniqueId());
        if (list == null || list.isEmpty()) return;

        for (ItemStack it : list) {
            // addItem returns what did not fit, and that overflow is dropped at the player's feet
            // rather than lost.
            Map<Integer, ItemStack> left = p.getInventory().addItem(it);
            left.values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
        }

        var tp = TheosisPlugin.inst();
        p.sendActionBar(Component.text(tp.lang().format(p, "effects.SOULBOUND.used")));
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
    }

    /* ========================== Helpers de item/metadata ========================== */

    private boolean hasSoulbound(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try {
            List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (specs == null) return false;
            // null entries in the list are skipped rather than failing the whole check.
            return specs.stream().anyMatch(s -> s != null && id().equals(s.id));
        } catch (Exception ignored) { return false; }
    }

    private boolean alreadyUsed(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        Byte used = pdc.get(DataKeys.SOULBOUND_USED, PersistentDataType.BYTE);
        // Only an exact byte value of 1 counts as used.
        return used != null && used == (byte)1;
    }

    /**
     * Consume el soulbound:
     * - Marca BYTE SOULBOUND_USED=1
     * - Remueve el "soulbound" del JSON CUSTOM_EFFECTS
     * - Remueve la lore dinámica que coincide con el texto del efecto
     */
    private void consumeSoulbound(ItemStack item, Player p) {
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Once this flag is set, alreadyUsed makes every later death ignore the item.
        pdc.set(DataKeys.SOULBOUND_USED, PersistentDataType.BYTE, (byte) 1);

        // Remover de la lista de efectos
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json != null && !json.isEmpty()) {
            try {
                List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
                if (specs != null) {
                    specs.removeIf(s -> s != null && id().equals(s.id));
                    // An emptied list removes the key instead of storing "[]", so other readers
                    // see no effects at all.
                    if (specs.isEmpty()) {
                        pdc.remove(DataKeys.CUSTOM_EFFECTS);
                    } else {
                        pdc.set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(specs));
                    }
                }
            } catch (Exception ignored) {}
        }

        // Quitar lore dinámica (comparando con la traducción actual del jugador, EN y ES)
        removeSoulboundLore(meta, p);
        // The meta is a copy, so none of the changes above take effect until it is set back.
        item.setItemMeta(meta);
    }

    private void removeSoulboundLore(ItemMeta meta, Player p) {
        List<Component> lore = meta.lore();
        if (lore == null || lore.isEmpty()) return;

        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();

        // Texto esperado en el idioma del jugador y alternativos fijos en inglés y español
        String descPlayer = TheosisPlugin.inst().lang().format(p, "effects.SOULBOUND.desc");
        String descHardEN = "Kept on death (1 use)";
        String descHardES = "Se conserva al morir (1 uso)";

        String normPlayer = normalize(descPlayer);
        String normEN     = normalize(descHardEN);
        String normES     = normalize(descHardES);

        List<Component> updated = new ArrayList<>();
        for (Component line : lore) {
            String txt = normalize(plain.serialize(line));
            // Substring match after normalizing, so any line containing the text in the player's
            // language, English or Spanish is removed, even with extra words around it.
            boolean matches = txt.contains(normPlayer) || txt.contains(normEN) || txt.contains(normES);
            if (!matches) updated.add(line);
        }
        // null clears the lore when no line is left.
        meta.lore(updated.isEmpty() ? null : updated);
    }

    private String normalize(String s) {
        if (s == null) return "";
        s = s.trim();
        // quita bullets/leading separators comunes
        while (!s.isEmpty()) {
            char c = s.charAt(0);
            // Strips leading bullets and spaces, so "• Kept on death (1 use)." normalizes to "kept
            // on death (1 use)".
            if (c == '•' || c == '-' || c == '·' || c == '*' || Character.isWhitespace(c)) {
                s = s.substring(1).trim();
            } else break;
        }
        // quita punto final
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
        return s.toLowerCase(Locale.ROOT);
    }

    /* ========================== Lore/UI ========================== */

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        var tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        String line = any != null ? tp.lang().format(any, "effects.SOULBOUND.desc")
                : tp.lang().get("effects.SOULBOUND.desc");
        return List.of(Component.text("• " + line));
    }
}
