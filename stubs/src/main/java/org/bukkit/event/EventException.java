// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable throwable) {
        super(throwable);
    }
}
