// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;
import standin.persistence.MapDataContainer;

/**
 * The item meta: this one class holds all state and code of every meta kind. As on the real server,
 * every meta is Damageable and Repairable; the kind-specific interfaces (EnchantmentStorageMeta,
 * LeatherArmorMeta, PotionMeta, SkullMeta, BundleMeta) are added by the small nested subclasses,
 * so an {@code instanceof} test tells, as on the real server, what kind of item the meta is for.
 * Get one from {@link #forMaterial(Material)} (the item factory does).
 */
public class StandInItemMeta implements ItemMeta, Damageable, Repairable {
    /** The color undyed leather armor has. */
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    /**
     * Legacy text as the server renders it: a translatable key the server has no text for (a
     * resource-pack key) shows its fallback, else the key, with the arguments filled in.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('\u00A7')
            .flattener(net.kyori.adventure.text.flattener.ComponentFlattener.basic().toBuilder()
                    .complexMapper(net.kyori.adventure.text.TranslatableComponent.class, (tc, out) -> {
                        String format = tc.fallback() != null ? tc.fallback() : tc.key();
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?s").matcher(format);
                        int at = 0;
                        int next = 0;
                        while (m.find()) {
                            out.accept(Component.text(format.substring(at, m.start())));
                            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                            if (index < tc.arguments().size()) {
                                out.accept(tc.arguments().get(index).asComponent());
                            }
                            at = m.end();
                        }
                        out.accept(Component.text(format.substring(at)));
                    }).build())
            .build();
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    /** The meta kinds, with the "meta-type" name stored in serialized maps. */
    public enum Kind {
        PLAIN("UNSPECIFIC"),
        ENCHANTMENT_STORAGE("ENCHANTED"),
        LEATHER_ARMOR("LEATHER_ARMOR"),
        POTION("POTION"),
        SKULL("SKULL"),
        BUNDLE("BUNDLE");

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        /** The kind of meta items of this material use. */
        public static Kind of(Material material) {
            String n = material.name();
            if (material == Material.ENCHANTED_BOOK) {
                return ENCHANTMENT_STORAGE;
            }
            if ((n.startsWith("LEATHER_") && !n.equals("LEATHER")) || n.equals("WOLF_ARMOR")) {
                return LEATHER_ARMOR;
            }
            if (n.equals("POTION") || n.equals("SPLASH_POTION") || n.equals("LINGERING_POTION")
                    || n.equals("TIPPED_ARROW")) {
                return POTION;
            }
            if (!n.equals("PISTON_HEAD") && (n.endsWith("_HEAD") || n.endsWith("_SKULL"))) {
                return SKULL;
            }
            if (n.equals("BUNDLE") || n.endsWith("_BUNDLE")) {
                return BUNDLE;
            }
            // Materials that get another meta interface on the real server, such as written books
            // (BookMeta), banners (BannerMeta), fireworks (FireworkMeta) or filled maps (MapMeta),
            // fall through to a plain meta in this stub, so an instanceof test for those
            // interfaces is false here but true on the real server.
            return PLAIN;
        }

        static Kind bySerializedName(String name) {
            for (Kind kind : values()) {
                if (kind.serializedName.equals(name)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unknown meta-type: " + name);
        }
    }

    // Common state.
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private int damage;
    private Integer maxDamage;
    private int repairCost;
    private Boolean glintOverride;
    private Integer maxStackSize;
    private StandInToolComponent tool;
    private SetMultimap<Attribute, AttributeModifier> attributes = LinkedHashMultimap.create();
    private MapDataContainer container = new MapDataContainer();

    // Kind-specific state (always empty for kinds that do not use it).
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();
    private Color color;
    private PotionType basePotionType;
    private List<PotionEffect> customEffects = new ArrayList<>();
    private UUID ownerId;
    private String ownerName;
    private OfflinePlayer owningPlayer;
    private PlayerProfile ownerProfile;
    private List<ItemStack> bundleItems = new ArrayList<>();

    /** A plain (non kind-specific) meta; {@link #forMaterial(Material)} picks the kind for an item. */
    public StandInItemMeta() {
    }

    /** A new, empty meta of the kind the material uses. */
    public static StandInItemMeta forMaterial(Material material) {
        return create(Kind.of(material));
    }

    /** A new, empty meta of the kind. */
    public static StandInItemMeta create(Kind kind) {
        return switch (kind) {
            case PLAIN -> new StandInItemMeta();
            case ENCHANTMENT_STORAGE -> new EnchantmentStorage();
            case LEATHER_ARMOR -> new LeatherArmor();
            case POTION -> new Potion();
            case SKULL -> new Skull();
            case BUNDLE -> new Bundle();
        };
    }

    public Kind getKind() {
        return Kind.PLAIN;
    }

    /** A meta of the given kind with this meta's common state; kind-specific state carries over only within a kind. */
    public StandInItemMeta convertTo(Kind kind) {
        if (kind == getKind()) {
            return clone();
        }
        StandInItemMeta copy = create(kind);
        StandInItemMeta source = clone();
        copy.displayName = source.displayName;
        copy.lore = source.lore;
        copy.customModelData = source.customModelData;
        copy.enchants = source.enchants;
        copy.flags = source.flags;
        copy.unbreakable = source.unbreakable;
        copy.damage = source.damage;
        copy.maxDamage = source.maxDamage;
        copy.repairCost = source.repairCost;
        copy.glintOverride = source.glintOverride;
        copy.maxStackSize = source.maxStackSize;
        copy.tool = source.tool;
        copy.attributes = source.attributes;
        copy.container = source.container;
        return copy;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && damage == 0 && maxDamage == null && repairCost == 0 && glintOverride == null
                && maxStackSize == null && tool == null && attributes.isEmpty() && container.isEmpty()
                && storedEnchants.isEmpty() && color == null && basePotionType == null && customEffects.isEmpty()
                && ownerId == null && ownerName == null && ownerProfile == null && bundleItems.isEmpty();
    }

    // ---- display name and lore ----

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /** The display name in legacy section-sign form; "" when none is set. */
    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    /** Sets the name from legacy section-sign text; null or "" removes it. */
    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : LEGACY.deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> copy = new ArrayList<>(lore.size());
        for (Component line : lore) {
            copy.add(line == null ? Component.empty() : line);
        }
        this.lore = copy;
    }

    /** The lore lines in legacy section-sign form; null when there is no lore. */
    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>(lore.size());
        lore.forEach(line -> lines.add(LEGACY.serialize(line)));
        return lines;
    }

    @Override
    public void setLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> copy = new ArrayList<>(lore.size());
        for (String line : lore) {
            copy.add(line == null ? Component.empty() : LEGACY.deserialize(line));
        }
        this.lore = copy;
    }

    // ---- custom model data ----

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    // ---- enchantments ----

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(Objects.requireNonNull(ench, "Enchantment cannot be null"));
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        Integer level = enchants.get(Objects.requireNonNull(ench, "Enchantment cannot be null"));
        return level == null ? 0 : level;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return ImmutableMap.copyOf(enchants);
    }

    /** Adds the enchantment (within 1..max level unless the restriction is ignored); true when the meta changed. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, ench, level, ignoreLevelRestriction);
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(Objects.requireNonNull(ench, "Enchantment cannot be null")) != null;
    }

    // ---- stored enchantments (EnchantmentStorageMeta) ----

    public Map<Enchantment, Integer> getStoredEnchants() {
        return ImmutableMap.copyOf(storedEnchants);
    }

    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return putEnchant(storedEnchants, ench, level, ignoreLevelRestriction);
    }

    public boolean removeStoredEnchant(Enchantment ench) {
        return storedEnchants.remove(Objects.requireNonNull(ench, "Enchantment cannot be null")) != null;
    }

    private static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignore) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (!ignore && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    // ---- flags, unbreakable ----

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) {
            flags.add(Objects.requireNonNull(flag, "flag"));
        }
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags) {
            flags.remove(flag);
        }
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    // ---- damage, repair cost (Damageable, Repairable) ----

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    /** True only when a max damage is set on the meta itself (the material's durability does not count). */
    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null) {
            throw new IllegalStateException("We don't have max_damage! Check hasMaxDamage first!");
        }
        return maxDamage;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        this.repairCost = cost;
    }

    // ---- glint override, max stack size, tool ----

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        }
        return maxStackSize;
    }

    /** A copy of the tool component, or a new default one when none is set. */
    @Override
    public ToolComponent getTool() {
        return tool == null ? new StandInToolComponent() : new StandInToolComponent(tool);
    }

    @Override
    public void setTool(ToolComponent tool) {
        if (tool == null) {
            this.tool = null;
        } else if (tool instanceof StandInToolComponent own) {
            this.tool = new StandInToolComponent(own);
        } else {
            throw new IllegalArgumentException("Not a tool component of this server: " + tool);
        }
    }

    // ---- attribute modifiers ----

    /** All modifiers, or null when the meta has none. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return attributes.isEmpty() ? null : ImmutableMultimap.copyOf(attributes);
    }

    /** The attribute's modifiers; null when the meta has no modifiers at all. */
    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        Objects.requireNonNull(attribute, "Attribute cannot be null");
        return attributes.isEmpty() ? null : ImmutableList.copyOf(attributes.get(attribute));
    }

    /** The modifiers whose slot group covers the slot. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot) {
        Objects.requireNonNull(slot, "slot");
        LinkedHashMultimap<Attribute, AttributeModifier> out = LinkedHashMultimap.create();
        attributes.forEach((attribute, modifier) -> {
            if (slotGroup(modifier).test(slot)) {
                out.put(attribute, modifier);
            }
        });
        return out;
    }

    /** Adds the modifier; a modifier with the same key already on the meta is an IllegalArgumentException. */
    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Objects.requireNonNull(attribute, "Attribute cannot be null");
        Objects.requireNonNull(modifier, "AttributeModifier cannot be null");
        for (AttributeModifier present : attributes.values()) {
            if (present.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! "
                        + modifier);
            }
        }
        return attributes.put(attribute, modifier);
    }

    /** Removes the attribute's modifiers that have the modifier's key. */
    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Objects.requireNonNull(attribute, "Attribute cannot be null");
        Objects.requireNonNull(modifier, "AttributeModifier cannot be null");
        return attributes.get(attribute).removeIf(present -> present.getKey().equals(modifier.getKey()));
    }

    public boolean removeAttributeModifier(Attribute attribute) {
        return !attributes.removeAll(Objects.requireNonNull(attribute, "Attribute cannot be null")).isEmpty();
    }

    public boolean removeAttributeModifier(EquipmentSlot slot) {
        Objects.requireNonNull(slot, "slot");
        return attributes.entries().removeIf(entry -> slotGroup(entry.getValue()).test(slot));
    }

    // ---- persistent data ----

    @Override
    public MapDataContainer getPersistentDataContainer() {
        return container;
    }

    // ---- color (LeatherArmorMeta, and a potion's custom color) ----

    /** The dye color; undyed leather reports the default leather color, a potion without a custom color null. */
    public Color getColor() {
        return color == null && getKind() == Kind.LEATHER_ARMOR ? DEFAULT_LEATHER_COLOR : color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    // ---- potions (PotionMeta) ----

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType type) {
        this.basePotionType = type;
    }

    public boolean hasCustomEffects() {
        return !customEffects.isEmpty();
    }

    public List<PotionEffect> getCustomEffects() {
        return List.copyOf(customEffects);
    }

    /** Adds the effect; an effect of the same type is replaced only when overwrite is set. True when changed. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        Objects.requireNonNull(effect, "Potion effect cannot be null");
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite || customEffects.get(i).equals(effect)) {
                    return false;
                }
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    public boolean clearCustomEffects() {
        boolean changed = !customEffects.isEmpty();
        customEffects.clear();
        return changed;
    }

    // ---- skull owner (SkullMeta) ----

    /** Sets the owner (and drops a profile set before); null removes it. */
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerProfile = null;
        this.owningPlayer = owner;
        this.ownerId = owner == null ? null : owner.getUniqueId();
        this.ownerName = owner == null ? null : owner.getName();
        return true;
    }

    /** Sets the owner profile (and drops an owning player set before); null removes it. */
    public void setOwnerProfile(PlayerProfile profile) {
        this.owningPlayer = null;
        this.ownerId = null;
        this.ownerName = null;
        this.ownerProfile = profile;
    }

    // ---- bundle contents (BundleMeta) ----

    /** Copies of the stacks in the bundle. */
    public List<ItemStack> getItems() {
        List<ItemStack> copy = new ArrayList<>(bundleItems.size());
        bundleItems.forEach(stack -> copy.add(stack.clone()));
        return List.copyOf(copy);
    }

    public void setItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        if (items != null) {
            for (ItemStack item : items) {
                copy.add(checkBundleItem(item).clone());
            }
        }
        bundleItems = copy;
    }

    public void addItem(ItemStack item) {
        bundleItems.add(checkBundleItem(item).clone());
    }

    private static ItemStack checkBundleItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("item is null or air");
        }
        return item;
    }

    // ---- copy, equality ----

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.tool = tool == null ? null : new StandInToolComponent(tool);
            copy.attributes = LinkedHashMultimap.create(attributes);
            copy.container = container.copy();
            copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
            copy.customEffects = new ArrayList<>(customEffects);
            copy.bundleItems = new ArrayList<>(bundleItems.size());
            bundleItems.forEach(stack -> copy.bundleItems.add(stack.clone()));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Equal when every piece of state is equal (the kind itself is not compared, as on the real server). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StandInItemMeta other)) {
            return false;
        }
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData) && enchants.equals(other.enchants)
                && flags.equals(other.flags) && unbreakable == other.unbreakable && damage == other.damage
                && Objects.equals(maxDamage, other.maxDamage) && repairCost == other.repairCost
                && Objects.equals(glintOverride, other.glintOverride)
                && Objects.equals(maxStackSize, other.maxStackSize) && Objects.equals(tool, other.tool)
                && attributes.equals(other.attributes) && container.equals(other.container)
                && storedEnchants.equals(other.storedEnchants) && Objects.equals(color, other.color)
                && basePotionType == other.basePotionType && customEffects.equals(other.customEffects)
                && Objects.equals(ownerId, other.ownerId) && Objects.equals(ownerName, other.ownerName)
                && Objects.equals(ownerProfile, other.ownerProfile) && bundleItems.equals(other.bundleItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable, damage, maxDamage,
                repairCost, glintOverride, maxStackSize, tool, attributes, container, storedEnchants, color,
                basePotionType, customEffects, ownerId, ownerName, ownerProfile, bundleItems);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getKind().serializedName).append("_META{");
        if (displayName != null) {
            sb.append("display-name=").append(getDisplayName()).append(", ");
        }
        if (lore != null) {
            sb.append("lore=").append(getLore()).append(", ");
        }
        if (customModelData != null) {
            sb.append("custom-model-data=").append(customModelData).append(", ");
        }
        if (!enchants.isEmpty()) {
            sb.append("enchants=").append(keyed(enchants)).append(", ");
        }
        if (!storedEnchants.isEmpty()) {
            sb.append("stored-enchants=").append(keyed(storedEnchants)).append(", ");
        }
        if (!flags.isEmpty()) {
            sb.append("flags=").append(flags).append(", ");
        }
        if (unbreakable) {
            sb.append("unbreakable, ");
        }
        if (damage != 0) {
            sb.append("damage=").append(damage).append(", ");
        }
        if (maxDamage != null) {
            sb.append("max-damage=").append(maxDamage).append(", ");
        }
        if (repairCost != 0) {
            sb.append("repair-cost=").append(repairCost).append(", ");
        }
        if (glintOverride != null) {
            sb.append("glint=").append(glintOverride).append(", ");
        }
        if (maxStackSize != null) {
            sb.append("max-stack-size=").append(maxStackSize).append(", ");
        }
        if (tool != null) {
            sb.append("tool=").append(tool).append(", ");
        }
        if (!attributes.isEmpty()) {
            sb.append("attributes=").append(attributes).append(", ");
        }
        if (!container.isEmpty()) {
            sb.append("pdc=").append(container).append(", ");
        }
        if (color != null) {
            sb.append("color=").append(color).append(", ");
        }
        if (basePotionType != null) {
            sb.append("potion-type=").append(basePotionType).append(", ");
        }
        if (!customEffects.isEmpty()) {
            sb.append("custom-effects=").append(customEffects).append(", ");
        }
        if (ownerId != null || ownerName != null) {
            sb.append("owner=").append(ownerName).append('/').append(ownerId).append(", ");
        }
        if (ownerProfile != null) {
            sb.append("profile=").append(ownerProfile).append(", ");
        }
        if (!bundleItems.isEmpty()) {
            sb.append("items=").append(bundleItems).append(", ");
        }
        if (sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 2);
        }
        return sb.append('}').toString();
    }

    // ---- serialization ----

    /**
     * The state as strings, numbers, booleans, lists and maps (and, for bundle contents, item stacks,
     * which YAML and the Bukkit object streams store themselves). A skull's owner profile is written
     * only when the profile is ConfigurationSerializable.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("meta-type", getKind().serializedName);
        if (displayName != null) {
            out.put("display-name", JSON.serialize(displayName));
        }
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            lore.forEach(line -> lines.add(JSON.serialize(line)));
            out.put("lore", lines);
        }
        if (customModelData != null) {
            out.put("custom-model-data", customModelData);
        }
        if (!enchants.isEmpty()) {
            out.put("enchants", keyed(enchants));
        }
        if (!storedEnchants.isEmpty()) {
            out.put("stored-enchants", keyed(storedEnchants));
        }
        if (repairCost != 0) {
            out.put("repair-cost", repairCost);
        }
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            out.put("ItemFlags", names);
        }
        if (unbreakable) {
            out.put("Unbreakable", true);
        }
        if (damage != 0) {
            out.put("Damage", damage);
        }
        if (maxDamage != null) {
            out.put("max-damage", maxDamage);
        }
        if (glintOverride != null) {
            out.put("enchantment-glint-override", glintOverride);
        }
        if (maxStackSize != null) {
            out.put("max-stack-size", maxStackSize);
        }
        if (tool != null) {
            out.put("tool", tool.serialize());
        }
        if (!attributes.isEmpty()) {
            Map<String, Object> byAttribute = new LinkedHashMap<>();
            for (Attribute attribute : attributes.keySet()) {
                List<Object> modifiers = new ArrayList<>();
                for (AttributeModifier modifier : attributes.get(attribute)) {
                    modifiers.add(serializeModifier(modifier));
                }
                byAttribute.put(attribute.name(), modifiers);
            }
            out.put("attribute-modifiers", byAttribute);
        }
        if (!container.isEmpty()) {
            out.put("PublicBukkitValues", container.serializeTyped());
        }
        if (color != null) {
            out.put("color", color.asRGB());
        }
        if (basePotionType != null) {
            out.put("potion-type", basePotionType.name());
        }
        if (!customEffects.isEmpty()) {
            List<Object> effects = new ArrayList<>();
            for (PotionEffect effect : customEffects) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("effect", effect.getType().getKey().toString());
                map.put("duration", effect.getDuration());
                map.put("amplifier", effect.getAmplifier());
                map.put("ambient", effect.isAmbient());
                map.put("has-particles", effect.hasParticles());
                map.put("has-icon", effect.hasIcon());
                effects.add(map);
            }
            out.put("custom-effects", effects);
        }
        if (ownerId != null) {
            out.put("skull-owner", ownerId.toString());
        }
        if (ownerName != null) {
            out.put("skull-owner-name", ownerName);
        }
        if (ownerProfile != null) {
            if (!(ownerProfile instanceof ConfigurationSerializable serializable)) {
                throw new IllegalStateException("stand-in: the owner profile " + ownerProfile.getClass().getName()
                        + " is not ConfigurationSerializable, so this skull meta cannot be serialized");
            }
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            profile.putAll(serializable.serialize());
            out.put("skull-profile", profile);
        }
        if (!bundleItems.isEmpty()) {
            List<Object> items = new ArrayList<>();
            bundleItems.forEach(stack -> items.add(stack.clone()));
            out.put("items", items);
        }
        return out;
    }

    /** Reverses {@link #serialize()}; the "meta-type" entry picks the kind (plain when absent). */
    public static StandInItemMeta deserialize(Map<String, Object> args) {
        Object type = args.get("meta-type");
        StandInItemMeta meta = create(type == null ? Kind.PLAIN : Kind.bySerializedName(String.valueOf(type)));
        if (args.get("display-name") instanceof String name) {
            meta.displayName = JSON.deserialize(name);
        }
        if (args.get("lore") instanceof List<?> lines && !lines.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            lines.forEach(line -> lore.add(JSON.deserialize(String.valueOf(line))));
            meta.lore = lore;
        }
        if (args.get("custom-model-data") instanceof Number data) {
            meta.customModelData = data.intValue();
        }
        readEnchants(args.get("enchants"), meta.enchants);
        readEnchants(args.get("stored-enchants"), meta.storedEnchants);
        if (args.get("repair-cost") instanceof Number cost) {
            meta.repairCost = cost.intValue();
        }
        if (args.get("ItemFlags") instanceof List<?> names) {
            names.forEach(name -> meta.flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (args.get("Unbreakable") instanceof Boolean unbreakable) {
            meta.unbreakable = unbreakable;
        }
        if (args.get("Damage") instanceof Number damage) {
            meta.damage = damage.intValue();
        }
        if (args.get("max-damage") instanceof Number max) {
            meta.maxDamage = max.intValue();
        }
        if (args.get("enchantment-glint-override") instanceof Boolean glint) {
            meta.glintOverride = glint;
        }
        if (args.get("max-stack-size") instanceof Number max) {
            meta.maxStackSize = max.intValue();
        }
        if (args.get("tool") instanceof Map<?, ?> tool) {
            meta.tool = StandInToolComponent.deserialize(tool);
        }
        if (args.get("attribute-modifiers") instanceof Map<?, ?> byAttribute) {
            for (Map.Entry<?, ?> entry : byAttribute.entrySet()) {
                Attribute attribute = Attribute.valueOf(String.valueOf(entry.getKey()));
                for (Object modifier : (List<?>) entry.getValue()) {
                    meta.attributes.put(attribute, deserializeModifier((Map<?, ?>) modifier));
                }
            }
        }
        if (args.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            meta.container = MapDataContainer.deserializeTyped(values);
        }
        if (args.get("color") instanceof Number rgb) {
            meta.color = Color.fromRGB(rgb.intValue());
        }
        if (args.get("potion-type") instanceof String potion) {
            meta.basePotionType = PotionType.valueOf(potion);
        }
        if (args.get("custom-effects") instanceof List<?> effects) {
            for (Object element : effects) {
                Map<?, ?> map = (Map<?, ?>) element;
                PotionEffectType effectType = PotionEffectType.getByName(String.valueOf(map.get("effect")));
                if (effectType == null) {
                    throw new IllegalArgumentException("Unknown potion effect: " + map.get("effect"));
                }
                meta.customEffects.add(new PotionEffect(effectType, ((Number) map.get("duration")).intValue(),
                        ((Number) map.get("amplifier")).intValue(), Boolean.TRUE.equals(map.get("ambient")),
                        Boolean.TRUE.equals(map.get("has-particles")), Boolean.TRUE.equals(map.get("has-icon"))));
            }
        }
        if (args.get("skull-owner") instanceof String owner) {
            meta.ownerId = UUID.fromString(owner);
        }
        if (args.get("skull-owner-name") instanceof String ownerName) {
            meta.ownerName = ownerName;
        }
        if (args.get("skull-profile") instanceof Map<?, ?> profile) {
            Map<String, Object> typed = new LinkedHashMap<>();
            profile.forEach((k, v) -> typed.put(String.valueOf(k), v));
            if (!(ConfigurationSerialization.deserializeObject(typed) instanceof PlayerProfile restored)) {
                throw new IllegalArgumentException("Could not restore the skull profile " + profile);
            }
            meta.ownerProfile = restored;
        }
        if (args.get("items") instanceof List<?> items) {
            for (Object item : items) {
                meta.bundleItems.add(reviveStack(item));
            }
        }
        return meta;
    }

    private static ItemStack reviveStack(Object item) {
        if (item instanceof ItemStack stack) {
            return stack;
        }
        if (item instanceof Map<?, ?> map) {
            Map<String, Object> typed = new LinkedHashMap<>();
            map.forEach((k, v) -> typed.put(String.valueOf(k), v));
            typed.remove(ConfigurationSerialization.SERIALIZED_TYPE_KEY);
            return ItemStack.deserialize(typed);
        }
        throw new IllegalArgumentException("Not an item stack: " + item);
    }

    private static Map<String, Object> keyed(Map<Enchantment, Integer> enchants) {
        Map<String, Object> out = new LinkedHashMap<>();
        enchants.forEach((ench, level) -> out.put(ench.getKey().toString(), level));
        return out;
    }

    private static void readEnchants(Object value, Map<Enchantment, Integer> into) {
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = String.valueOf(entry.getKey());
            Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT)));
            if (ench == null) {
                throw new IllegalArgumentException("Unknown enchantment: " + name);
            }
            into.put(ench, ((Number) entry.getValue()).intValue());
        }
    }

    private static Map<String, Object> serializeModifier(AttributeModifier modifier) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", modifier.getKey().toString());
        if (!modifier.getName().equals(modifier.getKey().getKey())) {
            map.put("name", modifier.getName());
        }
        map.put("amount", modifier.getAmount());
        map.put("operation", modifier.getOperation().name());
        map.put("slot", slotGroup(modifier).toString());
        return map;
    }

    @SuppressWarnings("deprecation")
    private static AttributeModifier deserializeModifier(Map<?, ?> map) {
        NamespacedKey key = NamespacedKey.fromString(String.valueOf(map.get("key")));
        if (key == null) {
            throw new IllegalArgumentException("Invalid modifier key: " + map.get("key"));
        }
        double amount = ((Number) map.get("amount")).doubleValue();
        AttributeModifier.Operation operation = AttributeModifier.Operation.valueOf(String.valueOf(map.get("operation")));
        EquipmentSlotGroup group = EquipmentSlotGroup.getByName(String.valueOf(map.get("slot")));
        if (group == null) {
            throw new IllegalArgumentException("Unknown slot group: " + map.get("slot"));
        }
        if (!(map.get("name") instanceof String name)) {
            return new AttributeModifier(key, amount, operation, group);
        }
        // A name apart from the key comes only from the UUID constructor, which takes one slot (or none).
        EquipmentSlot slot = null;
        if (group != EquipmentSlotGroup.ANY) {
            for (EquipmentSlot candidate : EquipmentSlot.values()) {
                if (candidate.getGroup() == group) {
                    slot = candidate;
                }
            }
            if (slot == null) {
                throw new IllegalArgumentException("A named modifier cannot have the slot group " + group);
            }
        }
        return new AttributeModifier(UUID.fromString(key.getKey()), name, amount, operation, slot);
    }

    /**
     * The modifier's slot group. This stand-in's AttributeModifier has no public accessor for it,
     * so it is read from the one EquipmentSlotGroup field the class holds.
     */
    static EquipmentSlotGroup slotGroup(AttributeModifier modifier) {
        for (Field field : AttributeModifier.class.getDeclaredFields()) {
            if (field.getType() == EquipmentSlotGroup.class) {
                try {
                    field.setAccessible(true);
                    return (EquipmentSlotGroup) field.get(modifier);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("stand-in: cannot read the slot group of " + modifier, e);
                }
            }
        }
        throw new IllegalStateException("stand-in: AttributeModifier holds no slot group");
    }

    // ---- the kind-specific metas ----

    /** Enchanted books. */
    public static final class EnchantmentStorage extends StandInItemMeta implements EnchantmentStorageMeta {
        @Override
        public Kind getKind() {
            return Kind.ENCHANTMENT_STORAGE;
        }

        public static StandInItemMeta deserialize(Map<String, Object> args) {
            return StandInItemMeta.deserialize(args);
        }
    }

    /** Leather armor (and wolf armor). */
    public static final class LeatherArmor extends StandInItemMeta implements LeatherArmorMeta {
        @Override
        public Kind getKind() {
            return Kind.LEATHER_ARMOR;
        }

        public static StandInItemMeta deserialize(Map<String, Object> args) {
            return StandInItemMeta.deserialize(args);
        }
    }

    /** Potions and tipped arrows. */
    public static final class Potion extends StandInItemMeta implements PotionMeta {
        @Override
        public Kind getKind() {
            return Kind.POTION;
        }

        public static StandInItemMeta deserialize(Map<String, Object> args) {
            return StandInItemMeta.deserialize(args);
        }
    }

    /** Heads and skulls. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public Kind getKind() {
            return Kind.SKULL;
        }

        public static StandInItemMeta deserialize(Map<String, Object> args) {
            return StandInItemMeta.deserialize(args);
        }
    }

    /** Bundles. */
    public static final class Bundle extends StandInItemMeta implements BundleMeta {
        @Override
        public Kind getKind() {
            return Kind.BUNDLE;
        }

        public static StandInItemMeta deserialize(Map<String, Object> args) {
            return StandInItemMeta.deserialize(args);
        }
    }
}
