// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, ConfigurationSerializable, Cloneable {
    boolean hasDisplayName();

    void displayName(Component displayName);

    @Deprecated
    String getDisplayName();

    @Deprecated
    void setDisplayName(String name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    @Deprecated
    List<String> getLore();

    @Deprecated
    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchant(Enchantment ench);

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... itemFlags);

    void removeItemFlags(ItemFlag... itemFlags);

    boolean hasMaxStackSize();

    /** The stack size set on this meta; throws IllegalStateException when none is set. */
    int getMaxStackSize();

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ToolComponent getTool();

    void setTool(ToolComponent tool);

    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier);

    /** Plain java.lang / java.util values; the meta class restores them with a static deserialize(Map). */
    @Override
    Map<String, Object> serialize();

    ItemMeta clone();
}
