// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Creates, compares and converts {@link StandInItemMeta}s. */
public final class StandInItemFactory implements ItemFactory {
    private static final Set<String> SMALL_WORDS = Set.of("of", "and", "the", "on", "a", "o'", "with");

    /** A new, empty meta of the kind the material uses; null for air. */
    @Override
    public ItemMeta getItemMeta(Material material) {
        Objects.requireNonNull(material, "Material cannot be null");
        return material.isAir() ? null : StandInItemMeta.forMaterial(material);
    }

    /** A plain meta fits every non-air material; a kind-specific meta only the materials of its kind. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        if (meta == null || material == null || material.isAir()) {
            return false;
        }
        StandInItemMeta own = own(meta);
        return own.getKind() == StandInItemMeta.Kind.PLAIN || own.getKind() == StandInItemMeta.Kind.of(material);
    }

    public boolean isApplicable(ItemMeta meta, ItemStack stack) {
        return stack != null && isApplicable(meta, stack.getType());
    }

    /** Equal state; a null meta counts as an empty one. */
    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) {
            return true;
        }
        if (meta1 == null) {
            return own(meta2).isEmpty();
        }
        if (meta2 == null) {
            return own(meta1).isEmpty();
        }
        return own(meta1).equals(own(meta2));
    }

    /** A meta of the kind the material uses, holding the meta's state; null for air. */
    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        Objects.requireNonNull(meta, "Meta cannot be null");
        Objects.requireNonNull(material, "Material cannot be null");
        if (material.isAir()) {
            return null;
        }
        return own(meta).convertTo(StandInItemMeta.Kind.of(material));
    }

    public ItemMeta asMetaFor(ItemMeta meta, ItemStack stack) {
        return asMetaFor(meta, Objects.requireNonNull(stack, "Stack cannot be null").getType());
    }

    /** The item type's own English name, built from the material name ("DIAMOND_SWORD" -> "Diamond Sword"). */
    @Override
    @Deprecated
    public String getI18NDisplayName(ItemStack item) {
        if (item == null) {
            return null;
        }
        String[] words = item.getType().name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(i > 0 && SMALL_WORDS.contains(word) ? word
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return sb.toString();
    }

    private static StandInItemMeta own(ItemMeta meta) {
        if (!(meta instanceof StandInItemMeta own)) {
            throw new IllegalArgumentException("Not an item meta of this server: " + meta.getClass().getName());
        }
        return own;
    }
}
