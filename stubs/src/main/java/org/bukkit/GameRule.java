// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
