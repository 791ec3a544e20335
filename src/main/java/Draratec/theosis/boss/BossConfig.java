/*
 * Holds every boss setting as a public mutable field with built-in defaults, grouped into nested
 * types for spawn limits, despawn rules, per-rarity scaling and attributes, equipment and loot.
 * load starts from a fresh default instance and overwrites only the values present under the
 * bosses section of the plugin configuration. Any missing key or subsection, or a missing bosses
 * section, leaves the defaults in place. The per-rarity maps are filled in their constructors, so
 * load changes existing entries in place instead of creating them.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class BossConfig {
    public boolean enabled = true;
    /**
     * The default is 200 ticks, which is 10 seconds at 20 ticks per second. load reads it from
     * scan_period_ticks.
     */
    public int scanPeriodTicks = 200;

    /**
     * A plain min/max pair. Neither the constructor nor load checks that min is no greater than
     * max.
     */
    public static class Range { public int min,max; public Range(int a,int b){min=a;max=b;} }
    public Range randomSpawnMinutes = new Range(15, 25);

    public int warningSeconds = 15;
    public int beamHeight = 40;

    /**
     * load replaces this from the sound key. An unknown name makes Sound.valueOf throw, the
     * exception is swallowed, and the default stays.
     */
    public Sound warningSound = Sound.EVENT_RAID_HORN;
    public String soundName = "EVENT_RAID_HORN";
    public float soundVolume = 1f;
    public float soundPitch  = 1f;

    public int notifyRadius = 64;

    /**
     * Templates with %rarity%, %type%, %x%, %y% and %z% placeholders. load does not read them, so
     * they keep these defaults.
     */
    public String warnTitle = "&6[BOSS] &e%rarity% %type%";
    public String warnSubtitle = "&7Apareció en &f%x%&7, &f%y%&7, &f%z%";

    /**
     * A mutable copy by default. load always replaces it, using the mob_types list or, when that
     * list is empty, a fixed unmodifiable list of the same five names.
     */
    public List<String> mobTypes = new ArrayList<>(List.of("ZOMBIE","SKELETON","PILLAGER","SPIDER","ENDERMAN"));

    public static class SpawnLimits {
        public int perChunk = 1;
        public int perWorldCap = 30;
        /**
         * load reads this from the max_active_per_256rad key.
         */
        public int maxActiveInRadius = 3; // 256 bloques
    }
    public SpawnLimits spawnLimits = new SpawnLimits();

    public static class DespawnRules {
        public int maxSecondsOutOfCombat = 120;
        public int maxDistanceFromOwner = 80;
        public boolean killOnDespawn = false;
    }
    public DespawnRules despawn = new DespawnRules();

    public static class Scale { public double hpMult=1.0; public double dmgMult=1.0; }
    /**
     * An EnumMap filled with one Scale per rarity; for example, MYTHIC multiplies health by 2.2
     * and damage by 2.0. load edits these Scale objects in place, so a rarity left out of the
     * config keeps its defaults.
     */
    public static class ScaleByRarity extends EnumMap<Rarity, Scale> {
        public ScaleByRarity() {
            super(Rarity.class);
            put(Rarity.COMMON, mk(1.0, 1.0));
            put(Rarity.UNCOMMON, mk(1.2, 1.1));
            put(Rarity.RARE, mk(1.4, 1.3));
            put(Rarity.EPIC, mk(1.8, 1.6));
            put(Rarity.MYTHIC, mk(2.2, 2.0));
        }
        private static Scale mk(double hp, double dmg){ Scale s=new Scale(); s.hpMult=hp; s.dmgMult=dmg; return s; }
    }
    public ScaleByRarity scale = new ScaleByRarity();

    public static class Attr {
        public double armor = 0;
        public double armorToughness = 0;
        public double knockbackResist = 0;
        public double moveSpeedMult = 1.0;
        public double followRange = 24.0;
    }
    public static class AttributesByRarity extends EnumMap<Rarity, Attr> {
        public AttributesByRarity() {
            super(Rarity.class);
            // Each rarity first gets its own Attr with base values. The lines that follow raise
            // armor, toughness, knockback resistance, speed and follow range for the higher
            // rarities, and COMMON stays at the base values.
            for (Rarity r : Rarity.values()) put(r, new Attr());
            this.get(Rarity.UNCOMMON).armor = 2;
            this.get(Rarity.RARE).armor = 4;                this.get(Rarity.RARE).moveSpeedMult = 1.05;
            this.get(Rarity.EPIC).armor = 6;                this.get(Rarity.EPIC).armorToughness = 1;   this.get(Rarity.EPIC).moveSpeedMult = 1.08;  this.get(Rarity.EPIC).followRange = 32;
            this.get(Rarity.MYTHIC).armor = 8;              this.get(Rarity.MYTHIC).armorToughness = 2; this.get(Rarity.MYTHIC).knockbackResist = 0.15; this.get(Rarity.MYTHIC).moveSpeedMult = 1.12; this.get(Rarity.MYTHIC).followRange = 40;
        }
    }
    public AttributesByRarity attributes = new AttributesByRarity();

    public static class Equip {
        public boolean forceFullArmor = true;
        /**
         * Maps variant names to material names as plain strings; neither is checked here.
         */
        public Map<String, String> weaponByVariant = new HashMap<>();
        public Equip() {
            weaponByVariant.put("SKELETON_ARCHER", "BOW");
            weaponByVariant.put("SKELETON_MELEE",  "NETHERITE_SWORD");
            weaponByVariant.put("ZOMBIE_MELEE",    "NETHERITE_AXE");
            weaponByVariant.put("PILLAGER_RANGED", "CROSSBOW");
        }
    }
    public Equip equip = new Equip();

    public static class Loot {
        /**
         * COMMON has no purityBonusPct entry by default. A reader that uses getOrDefault with 0,
         * as load does, sees no bonus for it.
         */
        public Map<Rarity, Integer> countByRarity = new EnumMap<>(Rarity.class);
        public int socketsMin = 1, socketsMax = 3;
        public Map<Rarity, Integer> purityBonusPct = new EnumMap<>(Rarity.class);
        /**
         * LinkedHashMap keeps the weight entries in insertion order, which after a load is the
         * order in the config.
         */
        public Map<String, Integer> typeWeights = new LinkedHashMap<>();
        public Loot() {
            countByRarity.put(Rarity.COMMON,1);
            countByRarity.put(Rarity.UNCOMMON,1);
            countByRarity.put(Rarity.RARE,1);
            countByRarity.put(Rarity.EPIC,2);
            countByRarity.put(Rarity.MYTHIC,2);

            purityBonusPct.put(Rarity.UNCOMMON,5);
            purityBonusPct.put(Rarity.RARE,10);
            purityBonusPct.put(Rarity.EPIC,15);
            purityBonusPct.put(Rarity.MYTHIC,20);

            typeWeights.put("ARMOR", 60);
            typeWeights.put("MELEE", 25);
            typeWeights.put("RANGED", 15);
        }
    }
    public Loot loot = new Loot();

    /**
     * Each call builds a new instance from the current plugin configuration.
     */
    public static BossConfig load(TheosisPlugin plugin) {
        FileConfiguration cfg = plugin.getConfig();
        BossConfig out = new BossConfig();
        ConfigurationSection sec = cfg.getConfigurationSection("bosses");
        // With no bosses section at all, the defaults are returned unchanged.
        if (sec == null) return out;

        out.enabled = sec.getBoolean("enabled", out.enabled);
        out.scanPeriodTicks = sec.getInt("scan_period_ticks", out.scanPeriodTicks);

        ConfigurationSection rmin = sec.getConfigurationSection("random_spawn_minutes");
        if (rmin != null) {
            out.randomSpawnMinutes.min = rmin.getInt("min", out.randomSpawnMinutes.min);
            out.randomSpawnMinutes.max = rmin.getInt("max", out.randomSpawnMinutes.max);
        }

        out.warningSeconds = sec.getInt("warning_seconds", out.warningSeconds);
        out.beamHeight = sec.getInt("beam_height", out.beamHeight);

        try {
            String s = sec.getString("sound", out.warningSound.name());
            out.warningSound = Sound.valueOf(s);
        } catch (Throwable ignored) {}

        // getStringList returns an empty list when the key is absent, and that empty list triggers
        // the fallback below.
        out.mobTypes = new ArrayList<>(sec.getStringList("mob_types"));
        if (out.mobTypes.isEmpty()) out.mobTypes = List.of("ZOMBIE","SKELETON","PILLAGER","SPIDER","ENDERMAN");

        ConfigurationSection lim = sec.getConfigurationSection("spawn_limits");
        if (lim != null) {
            out.spawnLimits.perChunk = lim.getInt("per_chunk", out.spawnLimits.perChunk);
            out.spawnLimits.perWorldCap = lim.getInt("per_world_cap", out.spawnLimits.perWorldCap);
            out.spawnLimits.maxActiveInRadius = lim.getInt("max_active_per_256rad", out.spawnLimits.maxActiveInRadius);
        }

        ConfigurationSection desp = sec.getConfigurationSection("despawn");
        if (desp != null) {
            out.despawn.maxSecondsOutOfCombat = desp.getInt("max_seconds_out_of_combat", out.despawn.maxSecondsOutOfCombat);
            out.despawn.maxDistanceFromOwner  = desp.getInt("max_distance_from_owner",  out.despawn.maxDistanceFromOwner);
            out.despawn.killOnDespawn         = desp.getBoolean("kill_on_despawn",      out.despawn.killOnDespawn);
        }

        ConfigurationSection sc = sec.getConfigurationSection("scale");
        if (sc != null) {
            // Subsections are looked up by enum constant name, for example scale.EPIC.hp_mult. Any
            // value missing from a present subsection keeps its default.
            for (Rarity r : Rarity.values()) {
                ConfigurationSection rs = sc.getConfigurationSection(r.name());
                if (rs != null) {
                    Scale s = out.scale.get(r);
                    s.hpMult  = rs.getDouble("hp_mult",  s.hpMult);
                    s.dmgMult = rs.getDouble("dmg_mult", s.dmgMult);
                }
            }
        }

        ConfigurationSection at = sec.getConfigurationSection("attributes");
        if (at != null) {
            for (Rarity r : Rarity.values()) {
                ConfigurationSection rs = at.getConfigurationSection(r.name());
                if (rs != null) {
                    Attr a = out.attributes.get(r);
                    a.armor            = rs.getDouble("armor", a.armor);
                    a.armorToughness   = rs.getDouble("armor_toughness", a.armorToughness);
                    a.knockbackResist  = rs.getDouble("knockback_resist", a.knockbackResist);
                    a.moveSpeedMult    = rs.getDouble("move_speed_mult", a.moveSpeedMult);
                    a.followRange      = rs.getDouble("follow_range", a.followRange);
                }
            }
        }

        ConfigurationSection eq = sec.getConfigurationSection("equip");
        if (eq != null) {
            out.equip.forceFullArmor = eq.getBoolean("force_full_armor", out.equip.forceFullArmor);
            ConfigurationSection wbv = eq.getConfigurationSection("weapon_by_variant");
            if (wbv != null) {
                // A present weapon_by_variant section replaces all defaults instead of merging
                // with them. Since the map was just cleared, a key with no string value maps to an
                // empty string.
                out.equip.weaponByVariant.clear();
                for (String k : wbv.getKeys(false)) {
                    out.equip.weaponByVariant.put(k, wbv.getString(k, out.equip.weaponByVariant.getOrDefault(k,"")));
                }
            }
        }

        // Loot de bosses bajo "bosses.loot"
        ConfigurationSection l = sec.getConfigurationSection("loot");
        if (l != null) {
            // socketsMin and socketsMax are read without checking which is larger.
            out.loot.socketsMin = l.getInt("socketsMin", out.loot.socketsMin);
            out.loot.socketsMax = l.getInt("socketsMax", out.loot.socketsMax);

            ConfigurationSection cbr = l.getConfigurationSection("countByRarity");
            if (cbr != null) {
                // Each rarity entry is rewritten. A missing key keeps the current count, or 1 if
                // none was set.
                for (Rarity r : Rarity.values()) out.loot.countByRarity.put(r, cbr.getInt(r.name(), out.loot.countByRarity.getOrDefault(r,1)));
            }
            ConfigurationSection pb = l.getConfigurationSection("purityBonusPct");
            if (pb != null) {
                // The purity bonus works the same way with 0 as the fallback, which also adds a
                // COMMON entry.
                for (Rarity r : Rarity.values()) out.loot.purityBonusPct.put(r, pb.getInt(r.name(), out.loot.purityBonusPct.getOrDefault(r,0)));
            }
            ConfigurationSection tw = l.getConfigurationSection("typeWeights");
            if (tw != null) {
                // A present typeWeights section replaces the defaults entirely. A value that is
                // not an integer reads as 0.
                out.loot.typeWeights.clear();
                for (String k : tw.getKeys(false)) out.loot.typeWeights.put(k, tw.getInt(k, 0));
            }
        }

        return out;
    }
}
