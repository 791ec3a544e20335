// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);

    double getSize();

    void setSize(double newSize);

    Location getCenter();

    void setCenter(double x, double z);

    void setCenter(Location location);
}
