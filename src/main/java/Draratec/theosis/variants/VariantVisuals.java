/*
 * Gives tagged variant mobs their visible effects: custom nameplates, a timed colored glow through
 * scoreboard teams, and per-variant particles. All settings are read once from the "variants"
 * config section in the constructor, which also schedules a sweep of expired glow every second.
 * VariantService calls onSpawn when a mob becomes a variant and tickParticles on each service
 * tick. Handlers call onAbility, which restarts the glow through the same glowUntil map that both
 * cleanup paths use.
 */
package Draratec.theosis.variants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class VariantVisuals {

    private final Plugin plugin;
    private final Scoreboard sb;
    /**
     * A cache of scoreboard teams by name, so each color's team is looked up or registered only
     * once.
     */
    private final Map<String, Team> teams = new HashMap<>();

    private final boolean enabled;
    private final boolean nameplatesEnabled;
    private final boolean glowEnabled;
    private final long glowSpawnMs;
    private final long glowAbilityMs;
    private final boolean particlesEnabled;
    private final int particlePeriodTicks;

    private final Map<String,String> nameFormats = new HashMap<>();
    private final Map<String, ChatColor> teamColors = new HashMap<>();
    private final Map<String, Integer> particleCounts = new HashMap<>();
    /**
     * Stores, per entity, the epoch millisecond when its glow should end. The sweep task and the
     * delayed task from glowFor both remove entries from it.
     */
    private final ConcurrentHashMap<UUID, Long> glowUntil = new ConcurrentHashMap<>();

    public VariantVisuals(Plugin plugin) {
        this.plugin = plugin;
        this.sb = Bukkit.getScoreboardManager().getMainScoreboard();

        ConfigurationSection vcfg = plugin.getConfig().getConfigurationSection("variants");
        // A missing "variants" section disables everything. If the section exists but has no
        // "enabled" key, effects are on.
        enabled = vcfg != null && vcfg.getBoolean("enabled", true);

        var np = vcfg == null ? null : vcfg.getConfigurationSection("nameplates");
        nameplatesEnabled = (np != null) && np.getBoolean("enabled", true);
        if (np != null) {
            var fm = np.getConfigurationSection("formats");
            if (fm != null) {
                for (String k : fm.getKeys(false)) {
                    nameFormats.put(k, fm.getString(k, ""));
                }
            }
        }

        var glow = vcfg == null ? null : vcfg.getConfigurationSection("glow");
        // Glow is on by default when there is no glow section, but nameplates and particles are
        // off when their section is missing.
        glowEnabled = (glow == null) || glow.getBoolean("enabled", true);
        // Seconds are converted to milliseconds; for example, on_spawn_seconds 2 gives 2000.
        glowSpawnMs = ((glow == null) ? 2 : glow.getInt("on_spawn_seconds", 2)) * 1000L;
        glowAbilityMs = ((glow == null) ? 2 : glow.getInt("on_ability_seconds", 2)) * 1000L;
        if (glow != null) {
            var tc = glow.getConfigurationSection("team_colors");
            if (tc != null) {
                for (String id : tc.getKeys(false)) {
                    try {
                        // Colors must be ChatColor constant names. A value that does not parse is
                        // skipped, and that id gets no team color.
                        var c = ChatColor.valueOf(tc.getString(id, "WHITE"));
                        teamColors.put(id, c);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }

        var parts = vcfg == null ? null : vcfg.getConfigurationSection("particles");
        particlesEnabled = (parts != null) && parts.getBoolean("enabled", true);
        // Converts seconds to ticks with a floor of one second; for example, per_tick_seconds 0
        // gives 20 ticks.
        particlePeriodTicks = ((parts == null) ? 1 : Math.max(1, parts.getInt("per_tick_seconds", 1))) * 20;
        if (parts != null) {
            var counts = parts.getConfigurationSection("counts");
            if (counts != null) {
                for (String id : counts.getKeys(false)) {
                    particleCounts.put(id, counts.getInt(id, 3));
                }
            }
        }

        // Limpieza de glow vencido
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickGlowCleanup, 20L, 20L);
    }

    public boolean isEnabled() { return enabled; }
    public boolean particlesEnabled() { return particlesEnabled; }
    public int particlePeriodTicks() { return particlePeriodTicks; }

    public void onSpawn(LivingEntity e, String id) {
        if (!enabled) return;

        if (nameplatesEnabled) {
            String fmt = nameFormats.get(id);
            if (fmt != null && !fmt.isEmpty()) {
                // The configured format is used as-is, except that the literal "[VAR]" token is
                // replaced with "VAR".
                String shown = fmt.replace("[VAR]", "VAR");
                e.setCustomName(shown);
                e.setCustomNameVisible(true);
            }
        }

        if (glowEnabled && glowSpawnMs > 0) {
            ChatColor c = teamColors.get(id);
            // Teams are named by color, so variants with the same color share one team. In
            // Minecraft the team color sets the glow outline color.
            if (c != null) addToTeam(e, "var_" + c.name(), c);
            glowFor(e, glowSpawnMs);
        }
    }

    public void onAbility(LivingEntity e, String id) {
        if (!enabled) return;
        if (glowEnabled && glowAbilityMs > 0) {
            ChatColor c = teamColors.get(id);
            if (c != null) addToTeam(e, "var_" + c.name(), c);
            glowFor(e, glowAbilityMs);
        }
        // The sound plays even when glow is disabled, as long as visuals are enabled.
        e.getWorld().playSound(e.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.HOSTILE, 0.6f, 1.2f);
    }

    private void tickGlowCleanup() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = glowUntil.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            UUID id = entry.getKey();
            long until = entry.getValue();
            // When glow is disabled, every entry is cleared. Otherwise only expired entries are
            // cleared. Entities that are no longer loaded just have their entry removed.
            if (!glowEnabled || now >= until) {
                Entity ent = Bukkit.getEntity(id);
                if (ent instanceof LivingEntity le) {
                    le.setGlowing(false);
                }
                it.remove();
            }
        }
    }

    // Cada variante define su partícula; conteo puede venir de config.
    public void tickParticles(LivingEntity e, String id) {
        if (!enabled || !particlesEnabled) return;
        // Ids with no configured count default to 0 and show nothing. Only the ids listed in the
        // switch below have a particle defined.
        int n = particleCounts.getOrDefault(id, 0);
        if (n <= 0) return;

        World w = e.getWorld();
        switch (id) {
            case "spider.web_stalker"    -> w.spawnParticle(Particle.BLOCK, e.getLocation().add(0, 0.2, 0), n, 0.3,0.2,0.3, 0, Material.COBWEB.createBlockData());
            case "creeper.brute"         -> w.spawnParticle(Particle.CRIT, e.getLocation().add(0, 0.2, 0), n, 0.2,0.2,0.2, 0);
            case "enderman.warpstalker"  -> w.spawnParticle(Particle.PORTAL, e.getLocation().add(0, 0.3, 0), n, 0.3,0.3,0.3, 0);
            case "skeleton.storm_rider"  -> w.spawnParticle(Particle.SMOKE, e.getLocation().add(0, 0.4, 0), n, 0.3,0.3,0.3, 0);
            case "phantom.grabber"       -> w.spawnParticle(Particle.SOUL, e.getLocation().add(0, 0.6, 0), n, 0.3,0.2,0.3, 0);
            case "drowned.mariner"       -> w.spawnParticle(Particle.BUBBLE, e.getLocation().add(0, 0.1, 0), n, 0.3,0.1,0.3, 0);
            case "zombie.king"           -> w.spawnParticle(Particle.ENCHANT, e.getLocation().add(0, 0.3, 0), n, 0.3,0.2,0.3, 0);
            default -> { }
        }
    }


    private void addToTeam(LivingEntity e, String teamName, ChatColor color) {
        Team t = teams.computeIfAbsent(teamName, k -> {
            Team ex = sb.getTeam(k);
            if (ex != null) return ex;
            Team nt = sb.registerNewTeam(k);
            nt.setColor(color);
            nt.setCanSeeFriendlyInvisibles(false);
            nt.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
            return nt;
        });
        // Reaplica el color si el team ya existía con otro
        if (t.getColor() != color) t.setColor(color);
        // Entities join a team by their UUID string, because non-player entries are identified
        // that way.
        t.addEntry(e.getUniqueId().toString());
    }


    private void glowFor(LivingEntity e, long ms) {
        if (ms <= 0) return;
        long now = System.currentTimeMillis();
        long until = now + ms;
        e.setGlowing(true);
        // A later call overwrites the end time. An earlier delayed task then finds now2 < stored
        // and leaves the glow on, so repeated abilities extend it.
        glowUntil.put(e.getUniqueId(), until);

        // Programa la limpieza al vencer el tiempo
        long delayTicks = Math.max(1, ms / 50L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Long stored = glowUntil.get(e.getUniqueId());
            if (stored == null) return;
            long now2 = System.currentTimeMillis();
            if (now2 >= stored) {
                glowUntil.remove(e.getUniqueId());
                if (!e.isDead()) e.setGlowing(false);
            }
        }, delayTicks);
    }
}
