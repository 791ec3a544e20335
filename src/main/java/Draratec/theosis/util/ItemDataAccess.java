/*
 * READ is built once from two public methods. It composes ItemStack.getPersistentDataContainer()
 * with the returned container's get(key, type) into a single handle that takes an ItemStack, key
 * and type. When that method does not exist, READ is null and get uses getFromMeta. Null or AIR
 * stacks return null on both paths.
 */
package draratec.theosis.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Reads item-stack data through the stack's data container view when present, else through its meta. */
public final class ItemDataAccess {
  private static final MethodHandle READ = findReader();

  private ItemDataAccess() {}

  public static <P, C> C get(ItemStack item, NamespacedKey key, PersistentDataType<P, C> type) {
    if (item == null || item.getType() == Material.AIR) {
      return null;
    }
    if (READ == null) {
      return getFromMeta(item, key, type);
    }
    try {
      // The raw type cast and the cast to Object make the call-site types match the handle's
      // declared types, which invokeExact requires. The cast to C is unchecked.
      return (C) (Object) READ.invokeExact(item, key, (PersistentDataType) type);
    } catch (RuntimeException | Error failure) {
      throw failure;
    } catch (Throwable failure) {
      throw new IllegalStateException("Could not read item data", failure);
    }
  }

  static <P, C> C getFromMeta(
      ItemStack item, NamespacedKey key, PersistentDataType<P, C> type) {
    // Stacks without meta return null before getItemMeta is called.
    if (!item.hasItemMeta()) {
      return null;
    }
    ItemMeta meta = item.getItemMeta();
    if (meta == null) {
      return null;
    }
    return meta.getPersistentDataContainer().get(key, type);
  }

  private static MethodHandle findReader() {
    try {
      Method view = ItemStack.class.getMethod("getPersistentDataContainer");
      Method get = view.getReturnType().getMethod(
          "get", NamespacedKey.class, PersistentDataType.class);
      MethodHandles.Lookup lookup = MethodHandles.publicLookup();
      // filterArguments feeds the ItemStack through view, so get receives the container as its
      // receiver. asType then sets the erased signature that get's call site uses.
      return MethodHandles.filterArguments(
          lookup.unreflect(get), 0, lookup.unreflect(view))
          .asType(MethodType.methodType(
              Object.class, ItemStack.class, NamespacedKey.class, PersistentDataType.class));
    } catch (NoSuchMethodException absentOnSpigot) {
      return null;
    } catch (IllegalAccessException failure) {
      throw new ExceptionInInitializerError(failure);
    }
  }
}
