// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.structure;

import java.io.IOException;
import java.io.InputStream;

public interface StructureManager {
    Structure loadStructure(InputStream inputStream) throws IOException;
}
