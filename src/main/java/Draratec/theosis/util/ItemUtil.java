/*
 * Builds a stone sword already set up as a socketed item. Its name and lore come from the language
 * manager for the given player, and its rarity, purity and used-socket count are stored in the
 * item's persistent data.
 */
package Draratec.theosis.util;

import Draratec.theosis.DataKeys;
import Draratec.theosis.LanguageManager;
import Draratec.theosis.model.Purity;
import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemUtil {

    public static ItemStack makeSword(Player p, LanguageManager lm, Rarity rarity, Purity purity, int sockets) {
        ItemStack it = new ItemStack(Material.STONE_SWORD);
        ItemMeta meta = it.getItemMeta();

        String name = lm.format(p, "item.test.name");
        meta.setDisplayName(rarity.color + name);

        List<String> lore = new ArrayList<>(lm.formatList(p, "item.test.lore"));
        String emptySocket = lm.format(p, "socket.empty");
        // One empty-socket line per socket, colored by purity; a count of zero or less adds none.
        for (int i=0; i<sockets; i++) lore.add(purity.color + emptySocket);
        meta.setLore(lore);

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        // A zero-amount attack damage modifier, active in the hand slot, with a fresh random UUID
        // on each call.
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_DAMAGE,
                new AttributeModifier(UUID.randomUUID(), "theosis_ad", 0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.HAND));

        meta.getPersistentDataContainer().set(DataKeys.RARITY, PersistentDataType.STRING, rarity.name());
        meta.getPersistentDataContainer().set(DataKeys.PURITY, PersistentDataType.STRING, purity.name());
        // Sockets start unused, with the count stored as an integer.
        meta.getPersistentDataContainer().set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0);

        it.setItemMeta(meta);
        return it;
    }
}
