// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG;
}
