// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Declares only a subset of Paper's Player methods, without bodies; the nested Spigot class throws
 * UnsupportedOperationException from each of its four methods, so callers need an implementation
 * that overrides them.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);

    boolean breakBlock(Block block);

    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);

    void giveExp(int amount);

    int getLevel();

    void setLevel(int level);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    Scoreboard getScoreboard();

    boolean isHealthScaled();

    void setHealthScale(double scale);

    double getHealthScale();

    void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    @Deprecated
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    @Deprecated
    void sendActionBar(String message);

    @Deprecated
    String getLocale();

    Locale locale();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    Spigot spigot();

    class Spigot {
        public void respawn() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
