// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING, OFF_ARM_SWING;
}
