// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

public interface Ageable extends org.bukkit.block.data.BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
