// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

public interface Ageable extends Creature {
    int getAge();

    @Deprecated
    void setAgeLock(boolean lock);

    void setBaby();

    void setAdult();

    boolean isAdult();
}
