// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches an interface call on a proxy to the public method of the same name and parameter types on
 * the state object. A library default method the state lacks runs as
 * written; anything else missing (or a value that is not of the member's type) throws
 * UnsupportedOperationException naming the member.
 */
public final class EntityHandler implements InvocationHandler {
    private static final Map<Class<?>, Map<Method, Optional<Method>>> CACHE = new ConcurrentHashMap<>();

    private final Object state;

    public EntityHandler(Object state) {
        this.state = state;
    }

    public Object state() {
        return state;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return call(method, state, args);
        }
        Method target = find(state.getClass(), method);
        if (target != null) {
            Object result = call(target, state, args);
            if (result == null || method.getReturnType().isPrimitive() || method.getReturnType().isInstance(result)) {
                return result;
            }
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        throw new UnsupportedOperationException("stand-in: " + method.getDeclaringClass().getSimpleName() + "."
                + method.getName() + " is not implemented");
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The state's public method matching the interface method, with a return type the proxy can hand back. */
    private static Method find(Class<?> stateClass, Method method) {
        return CACHE.computeIfAbsent(stateClass, c -> new ConcurrentHashMap<>())
                .computeIfAbsent(method, m -> {
                    try {
                        Method candidate = stateClass.getMethod(m.getName(), m.getParameterTypes());
                        Class<?> wanted = m.getReturnType();
                        Class<?> given = candidate.getReturnType();
                        // A wider declared type (Inventory for AbstractHorseInventory) is checked on the value.
                        boolean fits = wanted.isPrimitive() ? wanted == given
                                : wanted.isAssignableFrom(given) || given.isAssignableFrom(wanted);
                        return fits ? Optional.of(candidate) : Optional.empty();
                    } catch (NoSuchMethodException e) {
                        return Optional.empty();
                    }
                }).orElse(null);
    }
}
