/*
 * Builds gem items and recognises them again by the gem type string stored under the GEM_ID key of
 * the item's persistent data. makeGem writes the type's name there, isGem only checks that some
 * string is present, and getType reads it back through GemType.fromId, so an item tagged with an
 * unknown name still counts as a gem but has a null type.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GemItems {

    private GemItems() {}

    /**
     * Crea el ítem físico de la gema, con base aleatoria.
     */
    public static ItemStack makeGem(TheosisPlugin plugin, Player p, GemType type) {
        Material[] bases = { Material.ECHO_SHARD};

        Material mat = bases[new Random().nextInt(bases.length)];

        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // Without meta the bare item is returned with no GEM_ID tag, so isGem will not treat it as
        // a gem.
        if (meta == null) return it;

        String key = "gems." + type.name();
        // Name and lore come from language keys such as "gems.RUBY.name", formatted for the given
        // player; each "{max}" in the lore becomes the configured total socket limit.
        String name = plugin.lang().format(p, key + ".name");
        List<String> lore = plugin.lang().formatList(p, key + ".lore").stream()
                .map(s -> s.replace("{max}", String.valueOf(plugin.gemCfg().maxSocketsTotal)))
                .collect(Collectors.toList());

        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        // glow “barato”
        meta.addEnchant(Enchantment.LURE, 1, true);

        // PDC con tipo de gema
        meta.getPersistentDataContainer().set(DataKeys.GEM_ID, PersistentDataType.STRING, type.name());

        it.setItemMeta(meta);
        return it;
    }

    /** ¿Es una gema? */
    public static boolean isGem(ItemStack it) {
        return it != null && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(DataKeys.GEM_ID, PersistentDataType.STRING);
    }

    /** Obtiene el tipo de gema (o null). */
    public static GemType getType(ItemStack it) {
        if (!isGem(it)) return null;
        String s = it.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.GEM_ID, PersistentDataType.STRING);
        return GemType.fromId(s);
    }
}
