/*
 * Sets or clears an item meta's item model key through reflection. The setter and getter are
 * looked up once. isSupported reports only whether the setter exists. Both operations return false
 * when a method is missing, the id does not parse, or invocation throws. clearIfMatches removes
 * the model only when the current one equals the given id, so a model set elsewhere is left in
 * place.
 */
package draratec.theosis.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemModelCompat {
  private static final Method SET_ITEM_MODEL = findSetItemModel();
  private static final Method GET_ITEM_MODEL = findGetItemModel();

  private ItemModelCompat() {
  }

  public static boolean isSupported() {
    return SET_ITEM_MODEL != null;
  }

  public static boolean apply(ItemMeta meta, String itemModelId) {
    if (meta == null || itemModelId == null || itemModelId.isBlank() || SET_ITEM_MODEL == null) {
      return false;
    }
    // fromString returns null for malformed text; an id with no namespace becomes minecraft:<id>.
    NamespacedKey key = NamespacedKey.fromString(itemModelId);
    if (key == null) {
      return false;
    }
    try {
      SET_ITEM_MODEL.invoke(meta, key);
      return true;
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
      return false;
    }
  }

  public static boolean clearIfMatches(ItemMeta meta, String itemModelId) {
    if (meta == null || itemModelId == null || SET_ITEM_MODEL == null
        || GET_ITEM_MODEL == null) {
      return false;
    }
    NamespacedKey expected = NamespacedKey.fromString(itemModelId);
    if (expected == null) {
      return false;
    }
    try {
      // Calling equals on the parsed key also handles a null result from the getter.
      if (!expected.equals(GET_ITEM_MODEL.invoke(meta))) {
        return false;
      }
      // Wrapping null in an array passes one null argument; a bare null would be read as a null
      // varargs array.
      SET_ITEM_MODEL.invoke(meta, new Object[] {null});
      return true;
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
      return false;
    }
  }

  private static Method findSetItemModel() {
    try {
      return ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
    } catch (NoSuchMethodException | LinkageError | RuntimeException ignored) {
      return null;
    }
  }

  private static Method findGetItemModel() {
    try {
      return ItemMeta.class.getMethod("getItemModel");
    } catch (NoSuchMethodException | LinkageError | RuntimeException ignored) {
      return null;
    }
  }
}
