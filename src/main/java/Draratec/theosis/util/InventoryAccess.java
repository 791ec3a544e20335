/*
 * Reads an inventory's holder through getHolder(boolean) with false when the server exposes that
 * overload, and through plain getHolder() otherwise. The method handle is resolved once, when the
 * class loads.
 */
package draratec.theosis.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class InventoryAccess {
  private static final MethodHandle GET_HOLDER = findHolderMethod();

  private InventoryAccess() {
  }

  public static InventoryHolder readOnlyHolder(Inventory inventory) {
    if (inventory == null) {
      return null;
    }
    if (GET_HOLDER == null) {
      return inventory.getHolder();
    }
    try {
      // invokeExact needs the call-site types (Inventory, boolean) returning InventoryHolder to
      // match the handle exactly, which is why the cast is here.
      return (InventoryHolder) GET_HOLDER.invokeExact(inventory, false);
    } catch (RuntimeException | Error failure) {
      // Unchecked failures propagate unchanged; only checked ones are wrapped.
      throw failure;
    } catch (Throwable failure) {
      throw new IllegalStateException("Could not read inventory holder", failure);
    }
  }

  private static MethodHandle findHolderMethod() {
    try {
      return MethodHandles.publicLookup()
          .findVirtual(Inventory.class, "getHolder",
              MethodType.methodType(InventoryHolder.class, boolean.class));
    } catch (NoSuchMethodException absentOnSpigot) {
      // Only an absent method selects the fallback; an access failure aborts class initialization.
      return null;
    } catch (IllegalAccessException failure) {
      throw new ExceptionInInitializerError(failure);
    }
  }
}
