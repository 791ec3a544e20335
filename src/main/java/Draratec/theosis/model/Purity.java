/*
 * Six purity grades, each paired with a chat color.
 */
package Draratec.theosis.model;

import org.bukkit.ChatColor;

public enum Purity { CRACKED(ChatColor.DARK_GRAY), CHIPPED(ChatColor.GREEN), FLAWED(ChatColor.BLUE), NORMAL(ChatColor.GOLD), FLAWLESS(ChatColor.LIGHT_PURPLE), PERFECT(ChatColor.YELLOW);
    public final ChatColor color;
    Purity(ChatColor c){this.color=c;}
}
