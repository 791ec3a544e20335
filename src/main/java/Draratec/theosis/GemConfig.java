/*
 * Holds gem tuning values with field defaults and overwrites them from the gems_config section on
 * reload.
 */
package Draratec.theosis;

import Draratec.theosis.gems.GemType;

import org.bukkit.configuration.ConfigurationSection;

public class GemConfig {
    public double rubyDamageAdd = 0.5; // +0.25 corazón = 0.5
    public double sapphireSpeedAdd = 0.05;
    public boolean topazEnabled = true;
    public GemType socketExtenderGem = GemType.EMERALD;
    public int maxSocketsTotal = 5;


    public void reload(TheosisPlugin plugin){
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("gems_config");
        // Only keys that are present get read; absent ones keep the current value, which after an
        // earlier reload is that reload's value rather than the field default.
        if (root==null) return;
        ConfigurationSection ruby = root.getConfigurationSection("ruby");
        if (ruby!=null) rubyDamageAdd = ruby.getDouble("attack_damage_add", rubyDamageAdd);
        ConfigurationSection sapphire = root.getConfigurationSection("sapphire");
        if (sapphire!=null) sapphireSpeedAdd = sapphire.getDouble("attack_speed_add", sapphireSpeedAdd);
        ConfigurationSection topaz = root.getConfigurationSection("topaz");
        if (topaz!=null) topazEnabled = topaz.getBoolean("enabled", topazEnabled);
        ConfigurationSection se = root.getConfigurationSection("socket_extender");
        if (se!=null){
            String g = se.getString("gem", socketExtenderGem.name());
            // Names are upper-cased first, so lower case works; an unrecognized gem name is
            // ignored and the previous gem stays.
            try { socketExtenderGem = GemType.valueOf(g.toUpperCase()); } catch (Exception ignored){}
            // Floored at 1, so a zero or negative setting still allows one socket.
            maxSocketsTotal = Math.max(1, se.getInt("max_sockets_total", maxSocketsTotal));
        }
    }
}
