/*
 * Tells whether the current call is running beneath Lootr mod code by walking the thread's stack
 * for a class in that package. If so, it reads the size of the container Lootr is filling through
 * reflection against the filler's static state, using the loader of that Lootr class. Every
 * reflective failure, null step or non-positive size collapses to -1. Separately, it recognizes a
 * Lootr plugin inventory holder by its exact class name.
 */
package draratec.theosis.modules.loot;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.inventory.InventoryHolder;

final class LootrCompatibility {
    private static final String LOOTR_PACKAGE = "noobanidus.mods.lootr.";
    private static final String DEFAULT_FILLER = "noobanidus.mods.lootr.common.api.data.DefaultLootFiller";
    private static final String LOOTR_PLUGIN_HOLDER = "com.fetal.lootr.LootrHolder";

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass below; without it that call throws
     * UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LootrCompatibility() {
    }

    static GenerationContext currentGeneration() {
        // findFirst returns the innermost frame whose class name starts with the Lootr package.
        Optional<Class<?>> lootrFrame = STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(type -> type.getName().startsWith(LOOTR_PACKAGE))
                .findFirst());
        if (lootrFrame.isEmpty()) {
            return GenerationContext.NOT_LOOTR;
        }
        // The filler type is resolved through the loader of the Lootr frame's class, so it is
        // looked up where the Lootr code itself was loaded.
        return new GenerationContext(true, resolveContainerSize(lootrFrame.get().getClassLoader()));
    }

    static boolean isLootrPluginHolder(InventoryHolder holder) {
        return holder != null && LOOTR_PLUGIN_HOLDER.equals(holder.getClass().getName());
    }

    private static int resolveContainerSize(ClassLoader lootrClassLoader) {
        try {
            // Passing false looks the class up without running its static initializer.
            Class<?> fillerType = Class.forName(DEFAULT_FILLER, false, lootrClassLoader);
            Method getFillerState = fillerType.getMethod("getFillerState");
            // getFillerState is invoked as a static method, hence the null target.
            Object fillerState = getFillerState.invoke(null);
            if (fillerState == null) {
                return -1;
            }
            Method containerAccessor = fillerState.getClass().getMethod("container");
            Object container = containerAccessor.invoke(fillerState);
            if (container == null) {
                return -1;
            }
            Method getContainerSize = container.getClass().getMethod("getContainerSize");
            Object size = getContainerSize.invoke(container);
            // A non-numeric result or a size of zero or below is reported as -1.
            return size instanceof Number number && number.intValue() > 0 ? number.intValue() : -1;
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            return -1;
        }
    }

    /**
     * A containerSize of -1 means the size is unknown, both for non-Lootr calls and for failed
     * lookups.
     */
    record GenerationContext(boolean lootr, int containerSize) {
        private static final GenerationContext NOT_LOOTR = new GenerationContext(false, -1);
    }
}
