// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;
import standin.StandInServer;
import standin.world.StandInWorld;

/**
 * A player: online while the server lists it, operator by name (the server keeps ops), locale
 * ("en_us" until set), experience, flight, sneaking and sprinting, scoreboard, health scale, hidden
 * players, statistics, resource packs, sounds and particles (counted: only clients show them).
 * Messages, action bars and titles go to StandInServer.log as "[to name] text".
 */
public class PlayerImpl extends HumanImpl {
    private static final Map<StandInServer, Set<UUID>> JOINED = new WeakHashMap<>();

    private final StandInServer server;
    private final boolean playedBefore;
    private String locale = "en_us";
    private Component displayName;
    private float exp;
    private int level;
    private int totalExperience;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean sprinting;
    private Scoreboard scoreboard;
    private boolean healthScaled;
    private double healthScale = 20.0;
    private Location respawnLocation;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final List<String> resourcePacks = new ArrayList<>();
    private boolean resourcePackRequired;
    private int soundsPlayed;
    private String lastSound;
    private int particlesSpawned;
    private int equipmentChangesSent;
    private int inventoryUpdates;
    private final Player.Spigot spigot = new PlayerSpigot();

    public PlayerImpl(StandInServer server, String name, UUID id, StandInWorld world, Location location) {
        super(EntityType.PLAYER, name, id, world, location);
        this.server = server;
        synchronized (JOINED) {
            this.playedBefore = !JOINED.computeIfAbsent(server, s -> new HashSet<>()).add(id);
        }
    }

    // ---- online, op, identity ----

    @Override
    public Server getServer() {
        return server;
    }

    public boolean isOnline() {
        return server != null && server.getPlayer(id) == self;
    }

    public Player getPlayer() {
        return isOnline() ? (Player) self : null;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public boolean isOp() {
        return server != null && server.isOp(name);
    }

    public void setOp(boolean op) {
        server.setOp(name, op);
    }

    public String getDisplayName() {
        return displayName == null ? name : StandInServer.plain(displayName);
    }

    public void setDisplayName(String name) {
        this.displayName = name == null ? null : Component.text(name);
    }

    public Component displayName() {
        return displayName == null ? Component.text(name) : displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public void setStatistic(Statistic statistic, int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        }
        statistics.put(statistic, value);
    }

    // ---- messages ----

    @Override
    public void sendMessage(String message) {
        StandInServer.log("[to " + name + "] " + StandInServer.plain(message));
    }

    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    public void sendMessage(Component message) {
        StandInServer.log("[to " + name + "] " + StandInServer.plain(message));
    }

    public void sendActionBar(Component message) {
        StandInServer.log("[actionbar to " + name + "] " + StandInServer.plain(message));
    }

    @Deprecated
    public void sendActionBar(String message) {
        StandInServer.log("[actionbar to " + name + "] " + StandInServer.plain(message));
    }

    @Deprecated
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandInServer.log("[title to " + name + "] " + (title == null ? "" : StandInServer.plain(title)) + " / "
                + (subtitle == null ? "" : StandInServer.plain(subtitle)));
    }

    public Player.Spigot spigot() {
        return spigot;
    }

    /** The BungeeCord-chat side of a player: messages (chat or action bar) and respawn. */
    private final class PlayerSpigot extends Player.Spigot {
        @Override
        public void respawn() {
            PlayerImpl.this.respawn();
        }

        @Override
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            // A clickable component shows its click action after the text, as the client offers it.
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) {
                    text += " [click " + component.getClickEvent().getAction().name().toLowerCase(Locale.ROOT) + ": "
                            + component.getClickEvent().getValue() + "]";
                }
            }
            String to = position == ChatMessageType.ACTION_BAR ? "[actionbar to " : "[to ";
            StandInServer.log(to + name + "] " + text);
        }
    }

    // ---- locale ----

    @Deprecated
    public String getLocale() {
        return locale;
    }

    public Locale locale() {
        String[] parts = locale.split("_", 2);
        return parts.length == 2 ? Locale.of(parts[0], parts[1].toUpperCase(Locale.ROOT)) : Locale.of(parts[0]);
    }

    /** What the client reports as its language, e.g. "de_de"; fires PlayerLocaleChangeEvent on a change. */
    public void setLocale(String locale) {
        String value = locale.toLowerCase(Locale.ROOT);
        if (!value.equals(this.locale)) {
            this.locale = value;
            Entities.call(new PlayerLocaleChangeEvent((Player) self, value));
        }
    }

    // ---- sounds, particles, client-only effects ----

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        recordSound(sound == null ? null : sound.name());
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        recordSound(sound == null ? null : sound.name());
    }

    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        recordSound(sound == null ? null : sound.name());
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        recordSound(sound);
    }

    public void playSound(net.kyori.adventure.sound.Sound sound) {
        recordSound(sound.name().asString());
    }

    public void playSound(net.kyori.adventure.sound.Sound sound, double x, double y, double z) {
        recordSound(sound.name().asString());
    }

    public void playSound(net.kyori.adventure.sound.Sound sound, net.kyori.adventure.sound.Sound.Emitter emitter) {
        recordSound(sound.name().asString());
    }

    private void recordSound(String sound) {
        soundsPlayed++;
        lastSound = sound;
    }

    /** How many sounds were played to this player, and the last one's name (tests). */
    public int soundsPlayed() {
        return soundsPlayed;
    }

    public String lastSound() {
        return lastSound;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        particlesSpawned++;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
        particlesSpawned++;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        particlesSpawned++;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, Object data) {
        particlesSpawned++;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, Object data) {
        particlesSpawned++;
    }

    public int particlesSpawned() {
        return particlesSpawned;
    }

    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
        // Only the count changes, unlike the server, which sends this player alone a packet
        // showing the item in that slot of the entity. Nothing is shown to anyone here.
        equipmentChangesSent++;
    }

    public int equipmentChangesSent() {
        return equipmentChangesSent;
    }

    /** Resends the inventory to the client: nothing changes on the server. */
    public void updateInventory() {
        inventoryUpdates++;
    }

    public int inventoryUpdates() {
        return inventoryUpdates;
    }

    public void setResourcePack(UUID packId, String url, byte[] hash, String prompt, boolean force) {
        resourcePacks.clear();
        resourcePacks.add(url);
        resourcePackRequired = force;
    }

    public void setResourcePack(String url) {
        setResourcePack(null, url, null, null, false);
    }

    public void setResourcePack(String url, byte[] hash) {
        setResourcePack(null, url, hash, null, false);
    }

    /** The URLs of the resource packs sent to this player. */
    public List<String> resourcePacks() {
        return Collections.unmodifiableList(resourcePacks);
    }

    /** Whether a pack sent to this player must be accepted to stay on the server. */
    public boolean resourcePackRequired() {
        return resourcePackRequired;
    }

    // ---- seeing other players ----

    public void hidePlayer(Plugin plugin, Player player) {
        if (player != self) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    /** Shown again once every plugin that hid the player shows it. */
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by != null) {
            by.remove(plugin);
            if (by.isEmpty()) {
                hidden.remove(player.getUniqueId());
            }
        }
    }

    public boolean canSee(Player player) {
        return !hidden.containsKey(player.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        return !hidden.containsKey(entity.getUniqueId());
    }

    // ---- movement flags ----

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        if (!flight && flying) {
            flying = false;
        }
        this.allowFlight = flight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    /** Creative and spectator may fly (a spectator always does); the other modes may not. */
    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    @Override
    public boolean isOnGround() {
        return !flying && super.isOnGround();
    }

    @Override
    public double getHeight() {
        return (sneaking ? 1.5 : 1.8) * sizeFactor();
    }

    @Override
    public double getEyeHeight() {
        return (sneaking ? 1.27 : 1.62) * sizeFactor();
    }

    // ---- experience ----

    /** Points from the current level to the next, as the game counts them. */
    private int expToNextLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public void giveExp(int amount) {
        exp += (float) amount / expToNextLevel();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0.0f) {
            float points = exp * expToNextLevel();
            if (level > 0) {
                level--;
                exp = 1.0f + points / expToNextLevel();
            } else {
                level = 0;
                exp = 0.0f;
            }
        }
        while (exp >= 1.0f) {
            exp = (exp - 1.0f) * expToNextLevel();
            level++;
            exp /= expToNextLevel();
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        }
        this.level = level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    // ---- scoreboard, health scale ----

    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard();
    }

    public boolean isHealthScaled() {
        return healthScaled;
    }

    public void setHealthScale(double scale) {
        if (scale <= 0 || !Double.isFinite(scale)) {
            throw new IllegalArgumentException("Must be greater than 0");
        }
        this.healthScale = scale;
        this.healthScaled = true;
    }

    public double getHealthScale() {
        return healthScale;
    }

    // ---- blocks ----

    /** Breaks the block as this player would: BlockBreakEvent, then the block broken with the held tool. */
    public boolean breakBlock(Block block) {
        if (block == null || block.getType().isAir() || isDead()) {
            return false;
        }
        BlockBreakEvent event = Entities.call(new BlockBreakEvent(block, (Player) self));
        if (event.isCancelled()) {
            return false;
        }
        if (event.isDropItems() && getGameMode() != GameMode.CREATIVE) {
            block.breakNaturally(getInventory().getItemInMainHand());
        } else {
            block.setType(Material.AIR);
        }
        return true;
    }

    /**
     * Places the main-hand block item at the block as this player would: the block takes the item's
     * type, then BlockPlaceEvent (against the block below); cancelled, the block is put back,
     * otherwise one item is used up (not in creative).
     */
    public boolean placeBlock(Block block) {
        ItemStack hand = getInventory().getItemInMainHand();
        if (block == null || hand == null || !hand.getType().isBlock() || isDead()) {
            return false;
        }
        BlockState replaced = block.getState();
        block.setType(hand.getType());
        BlockPlaceEvent event = Entities.call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                hand, (Player) self, true, EquipmentSlot.HAND));
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            return false;
        }
        if (getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return true;
    }

    // ---- world change, death, respawn ----

    @Override
    protected void changedWorld(World from) {
        Entities.call(new PlayerChangedWorldEvent((Player) self, from));
    }

    @Override
    protected List<ItemStack> deathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : getInventory().getContents()) {
            addDrop(drops, item);
        }
        return drops;
    }

    @Override
    protected int deathExp() {
        return Math.min(level * 7, 100);
    }

    @Override
    protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops, int exp) {
        Player killer = getKiller();
        // The server words the message by the kind of damage. This stub knows only two forms:
        // slain by the killer when another player killed, else plain "died", whatever the source.
        String message = killer != null && killer != self ? name + " was slain by " + killer.getName() : name + " died";
        return new PlayerDeathEvent((Player) self, source, drops, exp, Component.text(message));
    }

    /**
     * The player stays in the world, dead, until respawn(): the death message goes to everyone, the
     * inventory and levels are dropped unless kept, effects end.
     */
    @Override
    protected void afterDeath(EntityDeathEvent event) {
        PlayerDeathEvent death = (PlayerDeathEvent) event;
        Component message = death.deathMessage();
        if (message != null) {
            for (Player online : server.getOnlinePlayers()) {
                online.sendMessage(message);
            }
            server.getConsoleSender().sendMessage(message);
        }
        Location at = getLocation();
        if (!death.getKeepInventory()) {
            getInventory().clear();
            for (ItemStack drop : death.getDrops()) {
                if (drop != null && !drop.getType().isAir()) {
                    world.dropItemNaturally(at, drop);
                }
            }
            level = 0;
            exp = 0.0f;
            totalExperience = 0;
            if (death.getDroppedExp() > 0) {
                int points = death.getDroppedExp();
                world.spawn(at, org.bukkit.entity.ExperienceOrb.class, orb -> orb.setExperience(points));
            }
        }
        for (PotionEffect effect : getActivePotionEffects()) {
            removePotionEffect(effect.getType(), EntityPotionEffectEvent.Cause.DEATH,
                    EntityPotionEffectEvent.Action.CLEARED);
        }
        setFireTicks(0);
        closeInventory();
    }

    public Location getRespawnLocation() {
        return respawnLocation == null ? null : respawnLocation.clone();
    }

    /** Back to life at the respawn point (or the first world's spawn): PlayerRespawnEvent picks the place. */
    public void respawn() {
        if (!dead) {
            return;
        }
        boolean bed = respawnLocation != null;
        Location spawn = bed ? respawnLocation.clone() : server.getWorlds().get(0).getSpawnLocation();
        PlayerRespawnEvent event = Entities.call(new PlayerRespawnEvent((Player) self, spawn, bed, false,
                PlayerRespawnEvent.RespawnReason.DEATH));
        dead = false;
        health = getMaxHealth();
        setFoodLevel(20);
        setSaturation(5.0f);
        setFallDistance(0);
        setLastDamageCause(null);
        setKiller(null);
        moveTo(event.getRespawnLocation());
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + ", uuid=" + id + "}";
    }
}
