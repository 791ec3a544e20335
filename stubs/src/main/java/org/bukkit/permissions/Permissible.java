// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
