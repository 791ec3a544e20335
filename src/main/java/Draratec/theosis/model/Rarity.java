/*
 * Five rarity levels, each with a chat color and a minimum and maximum enchantment value, for
 * example 9 and 10 for MYTHIC.
 */
package Draratec.theosis.model;

import org.bukkit.ChatColor;

public enum Rarity {
    COMMON(ChatColor.GRAY, 1, 3), UNCOMMON(ChatColor.GREEN, 2, 4), RARE(ChatColor.BLUE, 4, 6), EPIC(ChatColor.DARK_PURPLE, 6, 8), MYTHIC(ChatColor.GOLD, 9, 10);
    public final ChatColor color; public final int minEnchant, maxEnchant;
    Rarity(ChatColor c,int min,int max){this.color=c;this.minEnchant=min;this.maxEnchant=max;}
}
