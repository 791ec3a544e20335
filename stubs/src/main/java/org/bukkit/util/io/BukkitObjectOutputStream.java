// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Writes item stacks and item metas as their serialized maps. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ItemStack stack) {
            return Wrapper.of(stack);
        }
        if (obj instanceof ItemMeta meta) {
            return Wrapper.of(meta);
        }
        return super.replaceObject(obj);
    }
}
