/*
 * Writes a single string selector into an item meta's custom model data component through
 * reflection. The three methods are looked up once when the class loads. If any is absent, METHODS
 * is null and applyString always returns false. Blank input and any reflective failure also return
 * false.
 */
package draratec.theosis.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

public final class CustomModelDataCompat {
  private static final Methods METHODS = findMethods();

  private CustomModelDataCompat() {
  }

  public static boolean applyString(ItemMeta meta, String selector) {
    if (meta == null || selector == null || selector.isBlank() || METHODS == null) {
      return false;
    }
    try {
      // The component is read, changed and then passed back to setCustomModelDataComponent; a null
      // component returns false.
      Object component = METHODS.getComponent.invoke(meta);
      if (component == null) {
        return false;
      }
      METHODS.setStrings.invoke(component, List.of(selector));
      METHODS.setComponent.invoke(meta, component);
      return true;
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
      return false;
    }
  }

  private static Methods findMethods() {
    try {
      Method getComponent = ItemMeta.class.getMethod("getCustomModelDataComponent");
      // Taking the component type from the getter's return type avoids naming that class at
      // compile time.
      Class<?> componentType = getComponent.getReturnType();
      Method setStrings = componentType.getMethod("setStrings", List.class);
      Method setComponent = ItemMeta.class.getMethod("setCustomModelDataComponent", componentType);
      return new Methods(getComponent, setStrings, setComponent);
    } catch (NoSuchMethodException | LinkageError | RuntimeException ignored) {
      return null;
    }
  }

  private record Methods(Method getComponent, Method setStrings, Method setComponent) {
  }
}
