// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerClientOptionsChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String locale;

    public PlayerClientOptionsChangeEvent(Player player, String locale) {
        super(player);
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
