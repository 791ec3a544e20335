// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads what BukkitObjectOutputStream wrote, turning the serialized maps back into stacks and metas. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper wrapper) {
            try {
                return wrapper.revive();
            } catch (IllegalArgumentException | ClassCastException | ReflectiveOperationException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
