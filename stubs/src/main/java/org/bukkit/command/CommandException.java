// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
