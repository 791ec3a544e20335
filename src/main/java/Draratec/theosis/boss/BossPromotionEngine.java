/*
 * Turns a living entity into a boss for one owner. The rarity is picked from the higher of the
 * owner's player tier and world tier. Flag and rarity keys are written to the entity's persistent
 * data, where other listeners read them back. The entity is then named, announced, scaled and
 * equipped, and the method returns a BossInfo holding the owner, an optional boss bar and a fixed
 * proximity radius. Announcement flags are read once from the plugin config in the constructor, so
 * later config changes take effect only in a new instance.
 */
package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Convierte entidades normales en "bosses" y gestiona su apariencia/anuncios/BossBar. */
public final class BossPromotionEngine {

    /**
     * Handed to every BossInfo built here, and nothing in this class reads it back.
     */
    private static final int DEFAULT_PROX_RADIUS = 32;

    private final TheosisPlugin plugin;
    private final BossConfig cfg;
    private final BossNameService names;
    private final BossRegistry registry;
    private final BossEquipmentService equipment;

    /**
     * Resolved once in the constructor. BossLifecycleListener reads the flag and rarity back
     * through bossFlagKey and bossRarityKey, so both sides always use the same keys.
     */
    private final NamespacedKey KEY_BOSS_FLAG;
    private final NamespacedKey KEY_BOSS_RARITY;

    // Flags de anuncios precalculados
    private final boolean annEnabled, annBossbar, annTitles, annActionbar, annChat, annBeam, annGlowing, annNameTag, annSounds;

    public BossPromotionEngine(TheosisPlugin plugin,
                               BossConfig cfg,
                               BossNameService names,
                               BossRegistry registry,
                               BossEquipmentService equipment) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.names = names;
        this.registry = registry;
        this.equipment = equipment;

        this.KEY_BOSS_FLAG   = getOrFallback("BOSS_FLAG", "boss_flag");
        this.KEY_BOSS_RARITY = getOrFallback("BOSS_RARITY", "boss_rarity");

        var conf = plugin.getConfig();
        this.annEnabled   = conf.getBoolean("bosses.announcements.enabled", true);
        // Each channel flag is ANDed with annEnabled, so turning the master switch off silences
        // every channel whatever its own setting.
        this.annBossbar   = annEnabled && conf.getBoolean("bosses.announcements.bossbar", true);
        this.annTitles    = annEnabled && conf.getBoolean("bosses.announcements.titles", true);
        this.annActionbar = annEnabled && conf.getBoolean("bosses.announcements.actionbar", true);
        this.annChat      = annEnabled && conf.getBoolean("bosses.announcements.chat", true);
        this.annBeam      = annEnabled && conf.getBoolean("bosses.announcements.beam", true);
        this.annGlowing   = annEnabled && conf.getBoolean("bosses.announcements.glowing", true);
        this.annNameTag   = annEnabled && conf.getBoolean("bosses.announcements.name_tag", true);
        this.annSounds    = annEnabled && conf.getBoolean("bosses.announcements.sounds", true);
    }

    public NamespacedKey bossFlagKey() { return KEY_BOSS_FLAG; }
    public NamespacedKey bossRarityKey() { return KEY_BOSS_RARITY; }
    public boolean annBossbarEnabled() { return annBossbar; }

    /** Promociona una entidad a "boss" para un jugador dado. */
    public BossInfo promoteToBoss(LivingEntity entity, Player owner) {
        int tier = tierFor(owner);
        Rarity rarity = pickRarityForTier(tier);

        // Marcar entidad
        var pdc = entity.getPersistentDataContainer();
        // The byte flag is the marker every lifecycle handler checks. The rarity is stored by enum
        // name so that Rarity.valueOf can restore it when the boss dies.
        pdc.set(KEY_BOSS_FLAG, PersistentDataType.BYTE, (byte) 1);
        pdc.set(KEY_BOSS_RARITY, PersistentDataType.STRING, rarity.name());

        entity.getScoreboardTags().add("theosis_boss");
        // Stops the boss from being despawned when players move away.
        entity.setRemoveWhenFarAway(false);
        entity.setGlowing(annGlowing);

        // Nombre visible
        String rarityName = names.rarityDisplay(rarity);
        String bossName   = names.bossDisplay(entity.getType().name());
        // Example: an EPIC boss gets "§d§l[" + rarity name + "§d§l] " + boss name. The colour is
        // repeated after the rarity name because that name may carry its own codes from mobs.yml.
        entity.setCustomName(colorOf(rarity) + "§l[" + rarityName + colorOf(rarity) + "§l] " + bossName);
        entity.setCustomNameVisible(annNameTag);

        // Beam (opcional)
        if (annBeam) showBeam(entity.getLocation(), cfg.beamHeight);

        // Sonidos
        if (annSounds) {
            entity.getWorld().playSound(entity.getLocation(), cfg.warningSound, 1.0f, 1.0f);
            playGlobalSoundNear(entity.getLocation(), cfg.soundName, cfg.notifyRadius, cfg.soundVolume, cfg.soundPitch);
        }

        // Anuncios en pantalla
        if (annEnabled && (annTitles || annActionbar || annChat)) {
            notifyPlayersBossSpawn(entity, rarity);
        }

        // Escalado
        var s = cfg.scale.getOrDefault(rarity, new BossConfig.Scale());
        // The steps run in this order: base scaling, rarity combat tweaks, registry scaling, then
        // equipment.
        applyScaling(entity, s);

        // Tweaks de combate por rareza
        applyCombatTweaks(entity, rarity);

        // Escalado extra del registro
        registry.applyExtraScaling(entity, rarity);

        // Equipo y perks
        equipment.equipWithPerks(entity, rarity);

        // BossBar
        BossBar bar = makeBar(entity, rarity);

        // bar is null when boss bars are disabled, so any user of the BossInfo must cope with a
        // missing bar.
        return new BossInfo(owner.getUniqueId(), bar, DEFAULT_PROX_RADIUS);
    }

    /* ================== Helpers internos ================== */

    private NamespacedKey getOrFallback(String staticField, String fallback) {
        try {
            // Reflection looks up a public static field by name. Any failure, such as a missing
            // field, a wrong type or a null value, falls through to a new key in the plugin's
            // namespace.
            var f = DataKeys.class.getField(staticField);
            Object v = f.get(null);
            if (v instanceof NamespacedKey k) return k;
        } catch (Throwable ignored) {}
        return new NamespacedKey(plugin, fallback);
    }

    private ChatColor colorOf(Rarity r) {
        return switch (r) {
            case COMMON -> ChatColor.WHITE;
            case UNCOMMON -> ChatColor.GREEN;
            case RARE -> ChatColor.AQUA;
            case EPIC -> ChatColor.LIGHT_PURPLE;
            case MYTHIC -> ChatColor.GOLD;
        };
    }

    private Rarity pickRarityForTier(int tier) {
        double roll = ThreadLocalRandom.current().nextDouble();
        // The tier is clamped to 1..4, so 0 acts as 1 and 7 acts as 4. Each tier yields only two
        // adjacent rarities. Example: at tier 2, a roll of 0.65 gives RARE and a roll of 0.30
        // gives UNCOMMON.
        return switch (Math.max(1, Math.min(4, tier))) {
            case 1 -> roll < 0.70 ? Rarity.COMMON   : Rarity.UNCOMMON;
            case 2 -> roll < 0.60 ? Rarity.UNCOMMON : Rarity.RARE;
            case 3 -> roll < 0.60 ? Rarity.RARE     : Rarity.EPIC;
            default-> roll < 0.60 ? Rarity.EPIC     : Rarity.MYTHIC;
        };
    }

    private int tierFor(Player p) {
        var t = plugin.tierManager();
        // Without a tier manager, both tiers default to 1.
        int pt = (t != null) ? t.getPlayerTier(p) : 1;
        int wt = (t != null) ? t.getWorldTier(p.getWorld()) : 1;
        return Math.max(pt, wt);
    }

    private void applyScaling(LivingEntity e, BossConfig.Scale s) {
        var hp = e.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (hp != null) {
            // Max health has a floor of 20 and health is then set to the new maximum. Example: a
            // base of 20 with hpMult 3 gives 60, while hpMult 0.5 gives 10, which is raised to 20.
            hp.setBaseValue(Math.max(20, hp.getBaseValue() * s.hpMult));
            e.setHealth(hp.getBaseValue());
        }
        var dmg = e.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (dmg != null) {
            // Attack damage has a floor of 2 after the multiplier.
            dmg.setBaseValue(Math.max(2, dmg.getBaseValue() * s.dmgMult));
        }
    }

    /** Ajustes “suaves” de combate por rareza. */
    private void applyCombatTweaks(LivingEntity entity, Rarity rarity) {
        // Any exception while adjusting attributes is swallowed, so promotion continues without
        // the tweaks.
        try {
            var kb = entity.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
            if (kb != null) {
                double kbv = switch (rarity) {
                    case COMMON -> 0.40;
                    case UNCOMMON -> 0.60;
                    case RARE -> 0.78;
                    case EPIC -> 0.88;
                    case MYTHIC -> 0.95;
                };
                // Clamped to the 0..1 range that knockback resistance uses.
                kb.setBaseValue(Math.min(1.0, Math.max(0.0, kbv)));
            }
            var spd = entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            if (spd != null) {
                double mult = switch (rarity) {
                    case COMMON -> 1.00;
                    case UNCOMMON -> 1.05;
                    case RARE -> 1.10;
                    case EPIC -> 1.18;
                    case MYTHIC -> 1.25;
                };
                // This multiplies the current base value, so a second call would compound.
                // Example: MYTHIC on a base of 0.23 gives 0.2875.
                spd.setBaseValue(spd.getBaseValue() * mult);
            }
        } catch (Throwable ignored) {}
    }

    private BossBar makeBar(LivingEntity e, Rarity rarity) {
        if (!annBossbar) return null;

        BarStyle style = BarStyle.SEGMENTED_20;
        BarColor color = switch (rarity) {
            case COMMON -> BarColor.WHITE;
            case UNCOMMON -> BarColor.GREEN;
            case RARE -> BarColor.BLUE;
            case EPIC -> BarColor.PURPLE;
            case MYTHIC -> BarColor.YELLOW;
        };

        String rarityName = names.rarityDisplay(rarity);
        String bossName   = names.bossDisplay(e.getType().name());
        // The bar starts full and is returned with no players added.
        BossBar bar = Bukkit.createBossBar("[" + rarityName + "] " + bossName, color, style);
        bar.setProgress(1.0);

        return bar;
    }

    private void showBeam(Location at, int height) {
        World w = at.getWorld(); if (w == null) return;
        // One particle burst every 2 blocks: a height of 10 gives bursts at y = 0, 2, 4, 6 and 8.
        for (int y = 0; y < height; y += 2) {
            w.spawnParticle(Particle.END_ROD, at.clone().add(0, y, 0), 6, 0.4, 0.2, 0.4, 0.01);
        }
    }

    private Sound safeSoundOf(String name, Sound def) {
        if (name == null || name.isEmpty()) return def;
        // Names are upper-cased before the lookup, so "event_raid_horn" resolves. An unknown name
        // logs a warning and returns the default.
        try { return Sound.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("[Theosis] Sound inválido '" + name + "'. Usando " + def);
            return def;
        }
    }

    private void playGlobalSoundNear(Location at,
                                     String soundName,
                                     int radius,
                                     float vol,
                                     float pitch) {
        Sound snd = safeSoundOf(soundName, Sound.EVENT_RAID_HORN);
        World w = at.getWorld(); if (w == null) return;

        // A radius of 0 or less means every valid player in the world hears the sound.
        if (radius <= 0) {
            for (Player pl : w.getPlayers()) {
                if (!pl.isValid()) continue;
                // Volume has a floor of 0.01 and pitch has a floor of 0.5.
                pl.playSound(at, snd, SoundCategory.MASTER, Math.max(0.01f, vol), Math.max(0.5f, pitch));
            }
            return;
        }
        // Squared distances avoid square roots: a radius of 32 compares against 1024.
        double r2 = (double) radius * radius;
        for (Player pl : w.getPlayers()) {
            if (!pl.isValid()) continue;
            if (pl.getLocation().distanceSquared(at) <= r2) {
                pl.playSound(at, snd, SoundCategory.MASTER, Math.max(0.01f, vol), Math.max(0.5f, pitch));
            }
        }
    }

    /**
     * Every & becomes §, whatever character follows it.
     */
    private String colorize(String s) { return s == null ? "" : s.replace('&','§'); }

    private void notifyPlayersBossSpawn(LivingEntity ent, Rarity rarity) {
        Location l = ent.getLocation();
        String rarityName = names.rarityDisplay(rarity);
        String typeName   = names.bossDisplay(ent.getType().name());

        // Placeholders are filled after colourising, so the already coloured rarity and type names
        // are inserted as they are.
        String title = colorize(cfg.warnTitle)
                .replace("%rarity%", rarityName)
                .replace("%type%", typeName);
        String subtitle = colorize(cfg.warnSubtitle)
                .replace("%x%", String.valueOf(l.getBlockX()))
                .replace("%y%", String.valueOf(l.getBlockY()))
                .replace("%z%", String.valueOf(l.getBlockZ()));

        // Unlike the sound, a radius of 0 or less has no special case here: 0 reaches only a
        // player standing exactly at the spawn point, and a negative radius squares to a positive
        // one.
        double r2 = (double) cfg.notifyRadius * cfg.notifyRadius;

        for (Player pl : l.getWorld().getPlayers()) {
            if (!pl.isValid()) continue;
            if (pl.getLocation().distanceSquared(l) > r2) continue;

            // Title timings are in ticks: 10 to fade in, 50 to stay, 10 to fade out.
            if (annTitles)    pl.sendTitle(title, subtitle, 10, 50, 10);
            if (annActionbar) pl.sendActionBar("§6[Theosis] §e¡A boss is born!");
            if (annChat)      pl.sendMessage("§6[Theosis] §eSpawn boss: §f" + rarityName + " " + typeName + " §7en §f"
                    + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ());
        }
    }
}
