// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StructureManager {
    Structure loadStructure(InputStream inputStream) throws IOException;

    Structure loadStructure(File file) throws IOException;

    void saveStructure(OutputStream outputStream, Structure structure) throws IOException;

    void saveStructure(File file, Structure structure) throws IOException;

    Structure createStructure();
}
