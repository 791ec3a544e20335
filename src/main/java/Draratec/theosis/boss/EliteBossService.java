/*
 * Turns freshly spawned vanilla zombies, villagers and pillagers into marked elite leaders, each
 * with scaled stats, armor, a nearby-only boss bar and timed behaviors that depend on its kind and
 * dimension, and drops gems when one is killed. start() loads the config, arms a once-per-second
 * tick and registers one listener; the tick prunes gone or idle leaders, refreshes bars, then may
 * roll a random spawn near a random online player. Leaders carry a byte flag of 1 in their
 * persistent data container, and minions carry 2 plus a scoreboard tag naming their leader's UUID.
 * The leaders set and the bars, lastCombatMs and leaderOwner maps are all keyed by leader UUID,
 * and every removal path clears the leader from them together.
 */
package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemType;
import Draratec.theosis.model.Purity;
import Draratec.theosis.model.Rarity;
import Draratec.theosis.tier.TierManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Servicio de Élite (base = mob vanilla):
 * - Zombie -> Zombie Warlord (minions + efectos según entorno)
 * - Villager -> Villager Patriarch (golem centinela + aura según entorno)
 * - Pillager -> Pillager Warlord (guardia + arbalesta enchanted)
 * Flags en PDC: ELITE=1, KIND, RARITY
 * Minions: tag "elite_minion_of_<UUID>"
 *
 * Main chama:
 *   eliteService = new EliteBossService(this, bossConfig);
 *   eliteService.start();
 *   eliteService.stop();
 *   eliteService.forceSpawnNear(player, minBlocks, maxBlocks);
 */
public final class EliteBossService {

    private final TheosisPlugin plugin;
    private final BossConfig cfg;

    // PDC keys
    private final NamespacedKey KEY_ELITE_FLAG;     // BYTE: 1 = ELITE
    private final NamespacedKey KEY_ELITE_KIND;     // STRING (EliteKind)
    private final NamespacedKey KEY_BOSS_RARITY;    // STRING (Rarity)

    // Tipos de élite (por base vanilla)
    public enum EliteKind { ZOMBIE_WARLORD, VILLAGER_PATRIARCH, PILLAGER_WARLORD }

    // Estado
    private BukkitTask tick;
    /**
     * UUIDs of leaders this service promoted; the tick walks it every second and drops any entry
     * whose entity is gone, dead, invalid or idle for five minutes.
     */
    private final Set<UUID> leaders = new HashSet<>();
    /**
     * One boss bar per leader; each removal path calls removeAll before dropping the entry, so
     * players stop seeing a bar for a leader that is no longer tracked.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * World names read from config, trimmed; isWorldAllowed matches them exactly against
     * World.getName, so case must match.
     */
    private final Set<String> disabledWorlds = new HashSet<>();

    // RNG / cooldowns
    private long nextRollAtMs = 0L;
    /**
     * Stamped only by a successful random spawn in tick, never by forceSpawnNear, so command
     * spawns do not start the spawn cooldown.
     */
    private long lastSpawnAtMs = 0L;

    // Config cache
    private int rndMinMin, rndMinMax; // minutos
    /**
     * Used only by the random spawn in tick; forceSpawnNear takes its own distances as parameters
     * with the same names, which hide these fields there.
     */
    private int minDist, maxDist;     // bloques (solo para spawn ambiental)
    /**
     * The tick skips a spawn when countLeadersNear within areaRange is at least maxSquads, so a
     * maxSquads of 0 blocks every random spawn.
     */
    private int areaRange, maxSquads, cooldownSec;
    /**
     * EnumSet iterates in EliteKind declaration order, which pickAllowedKind relies on when it
     * walks to a random index.
     */
    private EnumSet<EliteKind> allowedKinds = EnumSet.noneOf(EliteKind.class);

    /**
     * Supplies the display strings for rarity, kind and entity type used in bar titles, screen
     * titles and custom names.
     */
    private final BossNameService names;

    /**
     * Null until start registers it; since start calls stop first, which unregisters and nulls it,
     * each start builds and registers a new listener and handlers are never registered twice.
     */
    private Listener eliteListener;
    /**
     * Chance in [0, 1] that a roll which passed every other check really spawns; loadEliteConfig
     * replaces it with the clamped config value, whose default there is 0.80.
     */
    private double rollChance = 0.2;

    private static final Set<Biome> JUNGLE_BIOMES = new HashSet<>();
    static {
        JUNGLE_BIOMES.add(Biome.JUNGLE);
        JUNGLE_BIOMES.add(Biome.SPARSE_JUNGLE);
        JUNGLE_BIOMES.add(Biome.BAMBOO_JUNGLE);
    }

    /**
     * Keys are namespaced to the plugin, so flags written by promoteToElite and tagMinion are read
     * back only through these same keys; a null cfg falls back to BossConfig.load(plugin).
     */
    public EliteBossService(TheosisPlugin plugin, BossConfig cfg) {
        this.plugin = plugin;
        this.cfg = (cfg != null ? cfg : BossConfig.load(plugin));
        this.KEY_ELITE_FLAG   = new NamespacedKey(plugin, "elite_flag");
        this.KEY_ELITE_KIND   = new NamespacedKey(plugin, "elite_kind");
        this.KEY_BOSS_RARITY  = new NamespacedKey(plugin, "boss_rarity");
        this.names = new BossNameService(plugin);
    }

    /* ======================= Lifecycle ======================= */

    public void start() {
        // Stopping first makes start re-entrant: a second start cancels the old timer, forgets
        // tracked leaders and unregisters the old listener before creating new ones.
        stop();
        // Must run before the roll time below, which reads rndMinMin and rndMinMax.
        loadEliteConfig();
        // The upper bound of nextLong is exclusive, so with the defaults 15 and 30 the first roll
        // falls in nextLong(900000, 1860000), i.e. from 15 minutes up to just under 31.
        nextRollAtMs = System.currentTimeMillis() + ThreadLocalRandom.current().nextLong(rndMinMin * 60_000L, (rndMinMax + 1L) * 60_000L);
        // 20 ticks of delay and period, so tick runs on the main server thread about once per
        // second.
        tick = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);

        if (eliteListener == null) {
            eliteListener = new Listener() {
                // Any damage to a flagged leader refreshes its lastCombatMs entry, which postpones
                // the five-minute idle despawn in tick.
                @EventHandler
                public void onEliteDamage(EntityDamageEvent e) {
                    if (!(e.getEntity() instanceof LivingEntity le)) return;
                    if (!isEliteLeader(le)) return;
                    lastCombatMs.put(le.getUniqueId(), System.currentTimeMillis());
                }

                // Cancels only explosion damage (block or entity) to a creeper that carries the
                // leader flag; every other cause passes through.
                @EventHandler
                public void onEliteCreeperExplosion(EntityDamageEvent e) {
                    if (!(e.getEntity() instanceof Creeper)) return;
                    if (!isEliteLeader(e.getEntity())) return;
                    EntityDamageEvent.DamageCause c = e.getCause();
                    if (c == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION || c == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
                        e.setCancelled(true);
                    }
                }

                @EventHandler
                public void onDeath(EntityDeathEvent e) {
                    // Minion deaths reach here too, but tagMinion writes flag 2, so isEliteLeader
                    // rejects them and only leaders drop gems.
                    if (!isEliteLeader(e.getEntity())) return;

                    // The player is used only to localize the name in the amethyst fallback of
                    // makeGemSafe; without a killer the first player in the world is used, and it
                    // stays null in an empty world.
                    Player viewer = e.getEntity().getKiller();
                    if (viewer == null) {
                        var pl = e.getEntity().getWorld().getPlayers();
                        if (!pl.isEmpty()) viewer = pl.get(0);
                    }

                    // nextInt's upper bound is exclusive, so each leader drops one or two PERFECT
                    // gems.
                    int drops = ThreadLocalRandom.current().nextInt(1, 3);
                    for (int i = 0; i < drops; i++) {
                        var gt = pickLootGemType();
                        var gem = makeGemSafe(gt, Purity.PERFECT, viewer);
                        e.getEntity().getWorld().dropItemNaturally(e.getEntity().getLocation(), gem);
                    }

                    // Clearing every structure here means the tick will not find this UUID again;
                    // leaderOwner must go too, or a later death of the owner would look up a dead
                    // boss.
                    var id = e.getEntity().getUniqueId();
                    var bb = bars.remove(id);
                    if (bb != null) bb.removeAll();
                    leaders.remove(id);
                    lastCombatMs.remove(id);
                    leaderOwner.remove(id);
                }

                // Cuando muere un jugador, despawnear su/sus élites
                @EventHandler
                public void onPlayerDeath(PlayerDeathEvent e) {
                    // An explicit iterator lets entries be removed while walking leaderOwner;
                    // every leader owned by the dead player is removed with remove(), which fires
                    // no death event, so no gems drop.
                    UUID dead = e.getEntity().getUniqueId();
                    Iterator<Map.Entry<UUID, UUID>> it = leaderOwner.entrySet().iterator();
                    while (it.hasNext()) {
                        var entry = it.next();
                        if (!dead.equals(entry.getValue())) continue;
                        UUID bossId = entry.getKey();

                        // despawnea el élite
                        var ent = Bukkit.getEntity(bossId);
                        // When the boss entity is not found, only the owner entry is removed here;
                        // the next tick then sees getEntity fail and clears the bar and leader
                        // entry.
                        if (ent instanceof LivingEntity le) {
                            var bb = bars.remove(bossId);
                            if (bb != null) bb.removeAll();
                            leaders.remove(bossId);
                            lastCombatMs.remove(bossId);
                            le.remove(); // aquí uso remove() directo (confiable)
                            // OJO: kill() puede disparar EntityDeathEvent y dropear gemas. remove() evita loot.
                        }
                        // The owner entry is dropped whether or not the entity was found, so a
                        // player's death detaches all their elites at once.
                        it.remove();
                    }
                }

                // Si se descarga el chunk del élite, se elimina (evita "fantasmas")
                @EventHandler
                public void onChunkUnload(ChunkUnloadEvent e) {
                    // Every flagged leader in the unloading chunk is untracked and removed with
                    // remove(), so it neither drops gems nor reloads later as an elite that no map
                    // knows about.
                    for (Entity ent : e.getChunk().getEntities()) {
                        if (!(ent instanceof LivingEntity le)) continue;
                        if (!isEliteLeader(le)) continue;
                        var id = le.getUniqueId();
                        var bb = bars.remove(id);
                        if (bb != null) bb.removeAll();
                        leaders.remove(id);
                        lastCombatMs.remove(id);
                        leaderOwner.remove(id);
                        le.remove();
                    }
                }

            };

            // Registered once per start; stop is the only place that unregisters it.
            plugin.getServer().getPluginManager().registerEvents(eliteListener, plugin);
        }
    }

    // Último daño recibido por cada élite (para despawn por inactividad)
    private final Map<UUID, Long> lastCombatMs = new HashMap<>();

    // ==== DUEÑO DEL ÉLITE (para despawn al morir) ====
    private final Map<UUID, UUID> leaderOwner = new HashMap<>();

    /**
     * Cancels only the main tick; the per-leader timers scheduled in promoteToElite and the setup
     * methods stop themselves once dead() sees their leader gone or invalid.
     */
    public void stop() {
        if (tick != null) tick.cancel();
        tick = null;
        for (BossBar b : bars.values()) b.removeAll();
        bars.clear();
        leaders.clear();
        nextRollAtMs = 0L;
        lastSpawnAtMs = 0L;
        lastCombatMs.clear();
        leaderOwner.clear();
        if (eliteListener != null) {
            HandlerList.unregisterAll(eliteListener);
            eliteListener = null;
        }
    }

    /** Forzar spawn cerca, obligatoriamente 'at command' (player cercano). */
    public boolean forceSpawnNear(Player p, int minDist, int maxDist) {
        // Returns false on a null or invalid player, a disabled world, no usable spot or a spot
        // outside the allowed biomes.
        if (p == null || !p.isValid()) return false;
        if (!isWorldAllowed(p.getWorld())) return false;

        // These minDist and maxDist are the parameters, not the configured fields.
        Location at = safeSpawnNear(p.getLocation(), minDist, maxDist);
        if (at == null) return false;
        // The biome rule applies to command spawns too, so in the overworld they succeed only on
        // mangrove swamp or lush caves.
        if (!isAllowedEliteBiome(at)) return false;

        int tier = tierFor(p);
        Rarity r = pickRarityForTier(tier);
        // Picks among all three kinds, ignoring allowedKinds, the cooldown and the area limit that
        // the random spawn obeys.
        EliteKind kind = EliteKind.values()[ThreadLocalRandom.current().nextInt(EliteKind.values().length)];

        // load(true) loads, and generates if needed, the target chunk so the spawn does not land
        // in an unloaded chunk.
        at.getWorld().getChunkAt(at).load(true);
        LivingEntity base = spawnLeaderFor(kind, at.getWorld(), at);
        if (base == null) return false;
        // The commanding player becomes the owner, so this elite is removed when that player dies.
        promoteToElite(base, kind, r, p);

        p.sendMessage(ChatColor.GOLD + "[Theosis] ¡Boss élite cerca!");
        p.playSound(p, Sound.ENTITY_WARDEN_ROAR, 0.9f, 1f);
        return true;
    }

    /* ======================= Tick loop ======================= */

    private void tick() {
        // 1) Actualiza barras existentes y detecta líderes caídos / persecución
        Iterator<UUID> it = leaders.iterator();
        long nowMs = System.currentTimeMillis();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = Bukkit.getEntity(id);
            // A leader that is no longer a live, valid entity is forgotten in every structure
            // before the iterator removes it, which keeps the maps in step with the set.
            if (!(e instanceof LivingEntity le) || le.isDead() || !le.isValid()) {
                var bb = bars.remove(id);
                if (bb != null) bb.removeAll();
                lastCombatMs.remove(id);
                leaderOwner.remove(id); // si owner mata, aquí saneamos
                it.remove();
                continue;
            }

            // Persecución ~5 min: si no hubo daño recibido en 5 min => despawn instantáneo
            Long last = lastCombatMs.get(id);
            // lastCombatMs is set at promotion and on each hit, so a leader never hurt despawns
            // five minutes after spawning; for example last 1000000 and now 1300000 differ by
            // exactly 300000 and trigger removal.
            if (last != null && (nowMs - last) >= 5 * 60_000L) {
                var bb = bars.remove(id);
                if (bb != null) bb.removeAll();
                lastCombatMs.remove(id); // saneamos estado de combate
                leaderOwner.remove(id); // si owner mata, aquí saneamos
                // remove() fires no death event, so an idle despawn drops no gems.
                le.remove(); // usar remove() para evitar drops
                it.remove();
                continue;
            }

            // Bar progress is health over max health clamped to [0, 1]; for example 30 of 48 gives
            // 0.625.
            BossBar bb = bars.get(id);
            if (bb != null) {
                AttributeInstance hp = le.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (hp != null) {
                    double prog = Math.max(0, Math.min(1, le.getHealth() / hp.getValue()));
                    bb.setProgress(prog);
                }
            }
        }

        // 2) Intenta roll random
        long now = System.currentTimeMillis();
        // Nothing below runs until the scheduled roll time; each exit path sets a new nextRollAtMs
        // so retries are spaced out.
        if (now < nextRollAtMs) return;
        // Within the cooldown the roll retries in 10 s; for example with 90 s and a spawn 60 s ago
        // it waits.
        if ((now - lastSpawnAtMs) < (cooldownSec * 1000L)) {
            nextRollAtMs = now + 10_000L;
            return;
        }

        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        List<Player> candidates = new ArrayList<>(online);
        // Only live, valid players in allowed worlds can anchor a spawn.
        candidates.removeIf(p -> !p.isValid() || p.isDead() || !isWorldAllowed(p.getWorld()));

        // No eligible players means a retry in 15 s.
        if (candidates.isEmpty()) { nextRollAtMs = now + 15_000L; return; }
        Player p = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));

        // Límite por área
        if (countLeadersNear(p.getLocation(), areaRange) >= maxSquads) {
            // Too many tracked leaders near the chosen player pushes the next roll 30 to 60 s out.
            nextRollAtMs = now + ThreadLocalRandom.current().nextLong(30_000L, 60_000L);
            return;
        }

        EliteKind kind = pickAllowedKind();
        // A null kind comes only from an empty allowedKinds, which loadEliteConfig never leaves
        // empty.
        if (kind == null) { nextRollAtMs = now + 300_000L; return; }

        // Failed placement retries in 20 s and a disallowed biome in 30 s, both shorter than a
        // normal random interval.
        Location at = safeSpawnNear(p.getLocation(), minDist, maxDist);
        if (at == null) { nextRollAtMs = now + 20_000L; return; }
        if (!isAllowedEliteBiome(at)) { nextRollAtMs = now + 30_000L; return; } // bloqueo suave

        // The chance roll comes after all placement checks; for example with rollChance 0.8 a draw
        // of 0.85 fails and waits a full random interval.
        if (ThreadLocalRandom.current().nextDouble() > rollChance) {
            nextRollAtMs = now + ThreadLocalRandom.current().nextLong(rndMinMin * 60_000L, (rndMinMax + 1L) * 60_000L);
            return;
        }

        // Rarity comes from the higher of the chosen player's tier and their world's tier.
        LivingEntity base = spawnLeaderFor(kind, at.getWorld(), at);
        if (base != null) {
            int tier = tierFor(p);
            Rarity r = pickRarityForTier(tier);
            promoteToElite(base, kind, r, p);
            // Only a spawn that produced an entity starts the cooldown.
            lastSpawnAtMs = now;
        }
        // Reached after both a spawn and a null spawnEntity result, so either way the next roll
        // waits min to max minutes again.
        nextRollAtMs = now + ThreadLocalRandom.current().nextLong(rndMinMin * 60_000L, (rndMinMax + 1L) * 60_000L);
    }

    /* ================= Spawn & Promotion ================= */

    private LivingEntity spawnLeaderFor(EliteKind kind, World w, Location at) {
        // The villager is forced to the NITWIT profession before promotion.
        return switch (kind) {
            case ZOMBIE_WARLORD -> (LivingEntity) w.spawnEntity(at, EntityType.ZOMBIE);
            case VILLAGER_PATRIARCH -> {
                Villager v = (Villager) w.spawnEntity(at, EntityType.VILLAGER);
                v.setProfession(Villager.Profession.NITWIT);
                yield v;
            }
            case PILLAGER_WARLORD -> (LivingEntity) w.spawnEntity(at, EntityType.PILLAGER);
        };
    }

    /**
     * Order matters here: the PDC flag and kind are written before scaleStats, because scaleStats
     * reads them through isEliteLeader to build the custom name.
     */
    public void promoteToElite(LivingEntity leader, EliteKind kind, Rarity rarity, Player owner) {
        // In a disabled world the entity stays a plain untracked mob with no marks.
        if (!isWorldAllowed(leader.getWorld())) return;

        // PDC marks
        PersistentDataContainer pdc = leader.getPersistentDataContainer();
        pdc.set(KEY_ELITE_FLAG, PersistentDataType.BYTE, (byte)1);
        pdc.set(KEY_ELITE_KIND, PersistentDataType.STRING, kind.name());
        pdc.set(KEY_BOSS_RARITY, PersistentDataType.STRING, rarity.name());

        // Disabling distance despawn leaves removal to this service's death, idle, owner-death and
        // chunk-unload paths.
        leader.setRemoveWhenFarAway(false);
        leader.setGlowing(true);

        // Stats & custom name
        scaleStats(leader, rarity);

        // Armadura full vanilla acorde a rareza
        fullArmorVanilla(leader, rarity);

        int VISIBLE_RANGE = 64; // 64 bloques permitido

        // >>>>> Visibilidad a 64 bloques: SOLO CON PARTÍCULAS/SONIDOS, NO TELEPORTS <<<<<
        World w = leader.getWorld();
        w.playSound(leader.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 1.15f);
        w.playSound(leader.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1f, 0.85f);
        // Eight END_ROD bursts spaced half a block apart form a column from the feet up to 3.5
        // blocks.
        for (int y = 0; y < 8; y++) {
            w.spawnParticle(Particle.END_ROD, leader.getLocation().clone().add(0, y * 0.5, 0), 14, 0.35, 0.2, 0.35, 0.01);
        }

        // BossBar visible para jugadores cercanos via addPlayer/removePlayer
        String rarityName = names.rarityDisplay(rarity);
        String kindName   = names.eliteKindDisplay(kind);
        // The title uses section-sign color codes; SEGMENTED_20 splits the bar into twenty
        // notches.
        BossBar bb = Bukkit.createBossBar("§9[ELITE] §f(" + rarityName + "§f) " + kindName, barColor(rarity), BarStyle.SEGMENTED_20);
        bb.setProgress(1.0);
        // Only players within 64 blocks (squared distance 4096) get the bar and the title at
        // spawn.
        for (Player pl : w.getPlayers()) {
            if (pl.getLocation().distanceSquared(leader.getLocation()) <= 64*64) {
                bb.addPlayer(pl);
                pl.sendTitle("§9¡Élite apareció!", "§7" + kindName + " §f(" + rarityName + "§f)", 10, 40, 10);
            }
        }
        // Registering in bars and leaders is what lets tick update, count and clean up this
        // leader.
        bars.put(leader.getUniqueId(), bb);
        leaders.add(leader.getUniqueId());

        // Seeding the combat time starts the five-minute idle clock at spawn.
        lastCombatMs.put(leader.getUniqueId(), System.currentTimeMillis());
        // With a null owner no entry is stored, so no player's death ever removes this elite.
        if (owner != null) leaderOwner.put(leader.getUniqueId(), owner.getUniqueId());


        // Actualiza progreso y ajusta participantes cada segundo según cercanía (simulando 64)
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // Once the leader is dead or invalid this timer removes the bar and leader entry and
            // cancels itself; otherwise each second it refreshes progress and adds players who
            // come within 64 blocks and drops those who leave.
            if (dead(leader)) { var b = bars.remove(leader.getUniqueId()); if (b != null) b.removeAll(); leaders.remove(leader.getUniqueId()); task.cancel(); return; }
            AttributeInstance max = leader.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (max != null) bb.setProgress(Math.max(0, Math.min(1, leader.getHealth() / max.getValue())));
            for (Player pl : leader.getWorld().getPlayers()) {
                boolean near = pl.getLocation().distanceSquared(leader.getLocation()) <= 64*64;
                boolean has  = bb.getPlayers().contains(pl);
                if (near && !has) bb.addPlayer(pl);
                else if (!near && has) bb.removePlayer(pl);
            }
        }, 20L, 20L);

        // Anuncio al owner + sonido + haz de partículas (NO teleporta)
        announceSpawn(owner, leader, rarity, kind);
        // A height of 18 puts bursts at offsets 0, 2, through 16, nine in all.
        beam(leader.getLocation(), 18);

        // Mecánicas por tipo + condiciones ambientales
        switch (kind) {
            // Each setup schedules its own timers keyed to this entity; all of them cancel once
            // dead() is true.
            case ZOMBIE_WARLORD      -> setupZombieWarlord(leader, rarity);
            case VILLAGER_PATRIARCH  -> setupVillagerPatriarch(leader, rarity);
            case PILLAGER_WARLORD    -> setupPillagerWarlord(leader, rarity);
        }
    }

    /* ==================== Mecánicas por Tipo + Ambient ==================== */

    // ZOMBIE WARLORD: 2–3 minions + objetivo sincronizado + ambiental por entorno
    private void setupZombieWarlord(LivingEntity boss, Rarity r) {
        // The leader gets two or three minions, since nextInt(2) adds 0 or 1.
        World w = boss.getWorld();

        // Minions iniciales
        int n = 2 + ThreadLocalRandom.current().nextInt(2);
        for (int i = 0; i < n; i++) {
            // Offsets run from -3 to 3 on x and z because nextInt's upper bound is exclusive.
            Location at = boss.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-3,4), 0, ThreadLocalRandom.current().nextInt(-3,4));
            // Outside the Nether the spawn Y snaps to one above the highest block; in the Nether
            // it keeps the leader's Y, since the highest block there is the roof.
            if (w.getEnvironment() != World.Environment.NETHER) at.setY(w.getHighestBlockYAt(at) + 1);
            Zombie z = (Zombie) w.spawnEntity(at, EntityType.ZOMBIE);
            z.setAdult();
            vanillaArmorPiece(z, EquipmentSlot.CHEST, r);
            // Minions get an iron sword at RARE or any rarity declared after it, a stone sword
            // otherwise; a drop chance of 0 keeps the swords from dropping.
            z.getEquipment().setItemInMainHand(new ItemStack(r.compareTo(Rarity.RARE) >= 0 ? Material.IRON_SWORD : Material.STONE_SWORD));
            z.getEquipment().setItemInMainHandDropChance(0f);
            tagMinion(z, boss);
        }

        // Objetivo sincronizado cada 2 s
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            // Every 2 s the leader and every tagged Mob minion aim at the same nearest player
            // within 24 blocks; with nobody in range, targets are left as they were.
            if (dead(boss)) { task.cancel(); return; }
            Player nearest = nearestPlayer(boss.getLocation(), 24.0);
            if (nearest != null) {
                if (boss instanceof Mob m) m.setTarget(nearest);
                forEachMinion(boss, e -> e instanceof Mob, e -> ((Mob)e).setTarget(nearest));
            }
        }, 40L, 40L);

        // ===== Ambiental según entorno =====
        var env = w.getEnvironment();

        // Overworld: velocidad + levitación al élite si hay un jugador cerca
        if (env == World.Environment.NORMAL) {
            // Overworld: every 4 s, while in an allowed biome with a player within 16 blocks, the
            // leader gets Speed II and Levitation II for 4 s (80 ticks, amplifier 1).
            plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
                if (dead(boss)) { task.cancel(); return; }
                if (!isAllowedEliteBiome(boss.getLocation())) return;
                Player target = nearestPlayer(boss.getLocation(), 16.0);
                if (target != null) {
                    boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 1, true, true, true));
                    boss.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 80, 1, true, true, true));
                    boss.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, boss.getLocation().add(0,1,0), 8, 0.4,0.3,0.4, 0.02);
                }
            }, 40L, 80L);
        }

        // Nether (Basalt Delta): "llamarada" cercana + partículas
        if (env == World.Environment.NETHER) {
            // Nether: every 3 s, while in an allowed biome, the nearest player within 10 blocks
            // burns for 60 ticks.
            plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
                if (dead(boss)) { task.cancel(); return; }
                if (!isAllowedEliteBiome(boss.getLocation())) return;
                Player target = nearestPlayer(boss.getLocation(), 10.0);
                if (target != null) {
                    target.setFireTicks(60);
                    Location c = boss.getLocation().add(0,1,0);
                    boss.getWorld().spawnParticle(Particle.FLAME, c, 16, 0.8,0.4,0.8, 0.03);
                    boss.getWorld().playSound(c, Sound.ITEM_FIRECHARGE_USE, 0.7f, 1.2f);
                }
            }, 40L, 60L);
        }

        // The End: teleport táctico junto al objetivo si está a más de 9 bloques
        if (env == World.Environment.THE_END) {
            // End: every 5 s, if the nearest player within 32 blocks is more than 9 away, the
            // leader jumps to a random point 3 to 5 blocks from them at their Y; for example angle
            // 0 and radius 4 lands 4 blocks along +x.
            plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
                if (dead(boss)) { task.cancel(); return; }
                Player target = nearestPlayer(boss.getLocation(), 32.0);
                if (target == null) return;
                double dist2 = boss.getLocation().distanceSquared(target.getLocation());
                // Squared distances are compared, so 9 blocks becomes 81.
                if (dist2 > 9.0*9.0) {
                    Location base = target.getLocation();
                    double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI*2);
                    double radius = 3.0 + ThreadLocalRandom.current().nextDouble(0, 2.0);
                    Location tp = base.clone().add(Math.cos(angle)*radius, 0, Math.sin(angle)*radius);
                    tp.setY(base.getY());
                    // When surfaceSafe finds no spot the raw ring point is used.
                    tp = surfaceSafe(tp) != null ? surfaceSafe(tp) : tp;
                    boss.getWorld().spawnParticle(Particle.PORTAL, boss.getLocation().add(0,1,0), 24, 0.6,0.6,0.6, 0.1);
                    boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                    boss.teleport(tp);
                    // add() changes tp, but the teleport has already happened, so raising it only
                    // moves the arrival particles.
                    boss.getWorld().spawnParticle(Particle.PORTAL, tp.add(0,1,0), 24, 0.6,0.6,0.6, 0.1);
                }
            }, 60L, 100L);
        }
    }

    // VILLAGER PATRIARCH: centinela + aura según entorno
    private void setupVillagerPatriarch(LivingEntity boss, Rarity r) {
        World w = boss.getWorld();
        var env = w.getEnvironment();

        // Centinela: máx 2 golems, cura 4 HP cada 12 s, ataca al jugador más cercano
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            if (dead(boss)) { task.cancel(); return; }

            // Counts tagged golems across the leader's whole world; with fewer than two it spawns
            // one per cycle, so reaching two takes two cycles.
            long guards = countMinions(boss, e -> e.getType() == EntityType.IRON_GOLEM);
            if (guards < 2) {
                Location at = safeSpawnNear(boss.getLocation(), 2, 5);
                if (at != null) {
                    IronGolem g = (IronGolem) w.spawnEntity(at, EntityType.IRON_GOLEM);
                    g.setPlayerCreated(false);
                    tagMinion(g, boss);
                    Player nearest = nearestPlayer(boss.getLocation(), 24.0);
                    if (nearest != null) g.setTarget(nearest);
                }
            }

            // Each damaged golem heals 4 HP capped at max; for example 98 of 100 becomes 100.
            forEachMinion(boss, e -> e.getType() == EntityType.IRON_GOLEM && e instanceof IronGolem, e -> {
                IronGolem g = (IronGolem) e;
                AttributeInstance hp = g.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (hp != null && g.getHealth() < hp.getValue()) {
                    g.setHealth(Math.min(hp.getValue(), g.getHealth() + 4.0));
                    g.getWorld().spawnParticle(Particle.HEART, g.getLocation().add(0,1.5,0), 4, 0.3,0.4,0.3, 0.01);
                }
            });

            // Aura por entorno (cada 12 s)
            for (Player pl : w.getPlayers()) {
                if (pl.isDead() || !pl.isValid() || !pl.getWorld().equals(w)) continue;
                double d2 = pl.getLocation().distanceSquared(boss.getLocation());
                // The aura reaches only players within 12 blocks, squared distance 144.
                if (d2 > 12*12) continue;

                switch (env) {
                    case NORMAL -> { // Overworld: presión social
                        pl.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, true, true));
                        pl.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0, true, true, true));
                        w.spawnParticle(Particle.SONIC_BOOM, pl.getLocation().add(0,1,0), 6, 0.4,0.4,0.4, 0.02);
                    }
                    case NETHER -> {
                        pl.setFireTicks(40);
                        w.spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, pl.getLocation().add(0,1,0), 10, 0.4,0.5,0.4, 0.03);
                        w.playSound(pl.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.6f, 1.3f);
                    }
                    case THE_END -> {
                        pl.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 40, 0, true, true, true));
                        w.spawnParticle(Particle.DRAGON_BREATH, pl.getLocation().add(0,1,0), 12, 0.5,0.6,0.5, 0.05);
                    }
                    default -> {}
                }
            }

        }, 60L, 240L);
    }

    // PILLAGER WARLORD: arbalestero élite (Piercing IV cap + Quick Charge + Multishot) + guardia
    private void setupPillagerWarlord(LivingEntity boss, Rarity r) {
        // Only an actual Pillager gets the crossbow, guards and timers.
        if (!(boss instanceof Pillager pillager)) return;

        // Arbalesta encantada
        World w = boss.getWorld();
        ItemStack xbow = new ItemStack(Material.CROSSBOW);
        // Quick Charge is 2 at rarity ordinal 0 and 3 at any higher ordinal.
        xbow.addUnsafeEnchantment(Enchantment.QUICK_CHARGE, Math.min(3, 2 + r.ordinal()));
        xbow.addUnsafeEnchantment(Enchantment.MULTISHOT, 1);
        // Piercing is 1 plus the rarity ordinal, capped at 4; for example ordinal 2 gives 3.
        xbow.addUnsafeEnchantment(Enchantment.PIERCING, Math.min(4, 1 + r.ordinal()));
        pillager.getEquipment().setItemInMainHand(xbow);
        pillager.getEquipment().setItemInMainHandDropChance(0f);

        // Guardia inicial
        int n = 2 + ThreadLocalRandom.current().nextInt(2);
        // Two or three guards spawn with offsets from -4 to 4; outside the Nether they snap to one
        // above the highest block.
        for (int i = 0; i < n; i++) {
            Location at = boss.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-4,5), 0, ThreadLocalRandom.current().nextInt(-4,5));
            if (w.getEnvironment() != World.Environment.NETHER) at.setY(w.getHighestBlockYAt(at) + 1);
            Pillager guard = (Pillager) w.spawnEntity(at, EntityType.PILLAGER);
            // Guards hold a plain crossbow that never drops.
            guard.getEquipment().setItemInMainHand(new ItemStack(Material.CROSSBOW));
            guard.getEquipment().setItemInMainHandDropChance(0f);
            tagMinion(guard, boss);
        }

        // Objetivo sincronizado
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            // Same shared targeting as the zombie warlord, but reaching 32 blocks.
            if (dead(boss)) { task.cancel(); return; }
            Player nearest = nearestPlayer(boss.getLocation(), 32.0);
            if (nearest != null) {
                if (boss instanceof Mob m) m.setTarget(nearest);
                forEachMinion(boss, e -> e instanceof Mob, e -> ((Mob)e).setTarget(nearest));
            }
        }, 40L, 40L);

        // Ambiental genérico
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            // Every 6 s, with a player within 20 blocks, the leader gets Speed II for 4 s.
            if (dead(boss)) { task.cancel(); return; }
            Player target = nearestPlayer(boss.getLocation(), 20.0);
            if (target == null) return;
            boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 1, true, true, true));
            boss.getWorld().spawnParticle(Particle.CRIT, boss.getLocation().add(0,1.5,0), 12, 0.4,0.4,0.4, 0.02);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PILLAGER_AMBIENT, 0.9f, 0.9f);
        }, 60L, 120L);
    }


/**
 * Resolves a sound by upper-casing the name; null or empty returns def silently, while an unknown
 * name logs a warning and returns def.
 */
private Sound safeSoundOf(String name, Sound def) {
    if (name == null || name.isEmpty()) return def;
    try {
        return Sound.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
        plugin.getLogger().warning("[Theosis] Sound inválido '" + name + "'. Usando " + def);
        return def;
    }
}

// Broadcast global (si radius<=0) o por proximidad
private void playGlobalSoundNear(Location at, String soundName, int radius, float vol, float pitch) {
    // Falls back to the raid horn when the name is missing or unknown.
    Sound snd = safeSoundOf(soundName, Sound.EVENT_RAID_HORN);

    World w = at.getWorld();
    // A radius of 0 or less plays to every valid player in this world only; volume is floored at
    // 0.01 and pitch at 0.5.
    if (radius <= 0) {
        for (Player pl : w.getPlayers()) {
            if (!pl.isValid()) continue;
            pl.playSound(at, snd, org.bukkit.SoundCategory.MASTER, Math.max(0.01f, vol), Math.max(0.5f, pitch));
        }
        return;
    }
    // Squaring as double keeps large radii from overflowing int; 50000 squared would not fit in an
    // int.
    double r2 = radius * (double) radius;
    for (Player pl : w.getPlayers()) {
        if (!pl.isValid()) continue;
        if (pl.getLocation().distanceSquared(at) <= r2) {
            pl.playSound(at, snd, org.bukkit.SoundCategory.MASTER, Math.max(0.01f, vol), Math.max(0.5f, pitch));
        }
    }
}





    /* ==================== Stats & Gear ==================== */

    private void scaleStats(LivingEntity e, Rarity r) {
        // Max health is multiplied and the entity healed to the new base; for example a base of 20
        // at EPIC becomes 44.
        double hpMult = switch (r) {
            case COMMON -> 1.20;
            case UNCOMMON -> 1.40;
            case RARE -> 1.70;
            case EPIC -> 2.20;
            case MYTHIC -> 2.80;
        };
        double dmgMult = switch (r) {
            case COMMON -> 1.05;
            case UNCOMMON -> 1.10;
            case RARE -> 1.20;
            case EPIC -> 1.30;
            case MYTHIC -> 1.40;
        };

        AttributeInstance hp = e.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (hp != null) { hp.setBaseValue(hp.getBaseValue() * hpMult); e.setHealth(hp.getBaseValue()); }
        AttributeInstance at = e.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (at != null) { at.setBaseValue(at.getBaseValue() * dmgMult); }
        AttributeInstance kb = e.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        // Knockback resistance is 0.3 plus 0.1 per rarity ordinal, capped at 1; ordinal 0 gives
        // 0.3 and ordinal 4 gives 0.7.
        if (kb != null) kb.setBaseValue(Math.min(1.0, 0.3 + 0.1 * r.ordinal()));

        // Custom name con tipo élite cuando corresponde
        String baseName;
        // A leader whose stored kind parses shows the kind's display name; a missing or unknown
        // kind, or an unflagged entity, shows the entity type's name.
        if (isEliteLeader(e)) {
            String kStr = e.getPersistentDataContainer().get(KEY_ELITE_KIND, PersistentDataType.STRING);
            EliteKind k = null;
            if (kStr != null) { try { k = EliteKind.valueOf(kStr); } catch (IllegalArgumentException ignored) {} }
            baseName = (k != null ? names.eliteKindDisplay(k) : names.entityTypeDisplay(e.getType()));
        } else {
            baseName = names.entityTypeDisplay(e.getType());
        }
        // The rarity color is prefixed to a bold [ELITE] tag, shown above the entity at all times.
        e.setCustomName(color(r) + "§l[ELITE] " + baseName);
        e.setCustomNameVisible(true);
    }

    private void fullArmorVanilla(LivingEntity e, Rarity r) {
        // Entities that are not Mob, or have no equipment, are left unarmored.
        if (!(e instanceof Mob)) return;
        EntityEquipment eq = e.getEquipment();
        if (eq == null) return;

        // EPIC or later gives netherite, RARE gives diamond, anything else iron; the other three
        // pieces follow the helmet's material.
        Material H = (r.compareTo(Rarity.EPIC) >= 0) ? Material.NETHERITE_HELMET : (r == Rarity.RARE ? Material.DIAMOND_HELMET : Material.IRON_HELMET);
        Material C = (H == Material.NETHERITE_HELMET) ? Material.NETHERITE_CHESTPLATE : (H == Material.DIAMOND_HELMET ? Material.DIAMOND_CHESTPLATE : Material.IRON_CHESTPLATE);
        Material L = (H == Material.NETHERITE_HELMET) ? Material.NETHERITE_LEGGINGS   : (H == Material.DIAMOND_HELMET ? Material.DIAMOND_LEGGINGS   : Material.IRON_LEGGINGS);
        Material B = (H == Material.NETHERITE_HELMET) ? Material.NETHERITE_BOOTS      : (H == Material.DIAMOND_HELMET ? Material.DIAMOND_BOOTS      : Material.IRON_BOOTS);

        ItemStack helm  = new ItemStack(H);
        ItemStack chest = new ItemStack(C);
        ItemStack legs  = new ItemStack(L);
        ItemStack boots = new ItemStack(B);

        vanillaEnchantByRarity(helm, r, EquipmentSlot.HEAD);
        vanillaEnchantByRarity(chest, r, EquipmentSlot.CHEST);
        vanillaEnchantByRarity(legs, r, EquipmentSlot.LEGS);
        vanillaEnchantByRarity(boots, r, EquipmentSlot.FEET);

        eq.setHelmet(helm);
        eq.setChestplate(chest);
        eq.setLeggings(legs);
        eq.setBoots(boots);
        // Helmet and boots drop at 25 %, chestplate and leggings at 20 %.
        eq.setHelmetDropChance(0.25f);
        eq.setChestplateDropChance(0.20f);
        eq.setLeggingsDropChance(0.20f);
        eq.setBootsDropChance(0.25f);
    }

    /**
     * Sets one piece with the same material rule as fullArmorVanilla but lower drop chances; slots
     * other than the four armor slots get nothing.
     */
    private void vanillaArmorPiece(LivingEntity e, EquipmentSlot slot, Rarity r) {
        if (!(e instanceof Mob)) return;
        EntityEquipment eq = e.getEquipment();
        if (eq == null) return;

        ItemStack piece = null;
        switch (slot) {
            case HEAD -> piece = new ItemStack(r.compareTo(Rarity.EPIC) >= 0 ? Material.NETHERITE_HELMET : (r == Rarity.RARE ? Material.DIAMOND_HELMET : Material.IRON_HELMET));
            case CHEST -> piece = new ItemStack(r.compareTo(Rarity.EPIC) >= 0 ? Material.NETHERITE_CHESTPLATE : (r == Rarity.RARE ? Material.DIAMOND_CHESTPLATE : Material.IRON_CHESTPLATE));
            case LEGS -> piece = new ItemStack(r.compareTo(Rarity.EPIC) >= 0 ? Material.NETHERITE_LEGGINGS : (r == Rarity.RARE ? Material.DIAMOND_LEGGINGS : Material.IRON_LEGGINGS));
            case FEET -> piece = new ItemStack(r.compareTo(Rarity.EPIC) >= 0 ? Material.NETHERITE_BOOTS : (r == Rarity.RARE ? Material.DIAMOND_BOOTS : Material.IRON_BOOTS));
        }
        if (piece != null) {
            vanillaEnchantByRarity(piece, r, slot);
            switch (slot) {
                case HEAD -> { eq.setHelmet(piece); eq.setHelmetDropChance(0.15f); }
                case CHEST -> { eq.setChestplate(piece); eq.setChestplateDropChance(0.12f); }
                case LEGS -> { eq.setLeggings(piece); eq.setLeggingsDropChance(0.12f); }
                case FEET -> { eq.setBoots(piece); eq.setBootsDropChance(0.15f); }
            }
        }
    }

    private void vanillaEnchantByRarity(ItemStack it, Rarity r, EquipmentSlot slot) {
        int lo, hi;
        // Protection rolls between lo and hi inclusive, then is capped at the enchantment's
        // maximum level, so MYTHIC rolls 5 or 6 and is cut down.
        switch (r) {
            case COMMON -> { lo = 1; hi = 2; }
            case UNCOMMON -> { lo = 2; hi = 3; }
            case RARE -> { lo = 3; hi = 4; }
            case EPIC -> { lo = 4; hi = 5; }
            default -> { lo = 5; hi = 6; }
        }
        // A throw leaves whatever enchantments were added before it.
        try {
            it.addUnsafeEnchantment(Enchantment.PROTECTION, Math.min(Enchantment.PROTECTION.getMaxLevel(), rand(lo, hi)));
            // Boots get Depth Strider 1 to 3 half the time.
            if (slot == EquipmentSlot.FEET && ThreadLocalRandom.current().nextBoolean())
                it.addUnsafeEnchantment(Enchantment.DEPTH_STRIDER, Math.min(3, rand(1, 3)));
            // At 70 %, Unbreaking is min(3, hi): 2 for COMMON and 3 for the rest.
            if (ThreadLocalRandom.current().nextDouble() < 0.7)
                it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.min(3, hi));
        } catch (Throwable ignored) {}
    }

    /**
     * Only the owner gets the chat message; the wither sound plays at the leader for anyone in
     * hearing range.
     */
    private void announceSpawn(Player owner, LivingEntity leader, Rarity r, EliteKind k) {
        if (owner != null) owner.sendMessage(ChatColor.GOLD + "[Theosis] ¡Boss élite ha aparecido!");
        leader.getWorld().playSound(leader.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1f, 1f);
    }

    private void beam(Location at, int h) {
        World w = at.getWorld();
        // Bursts every 2 blocks from the base up to below height h.
        for (int y = 0; y < h; y += 2) {
            w.spawnParticle(Particle.END_ROD, at.clone().add(0, y, 0), 8, 0.4, 0.2, 0.4, 0.02);
        }
    }

    /* ==================== Utils ==================== */

    private boolean dead(LivingEntity le) { return (le == null || le.isDead() || !le.isValid()); }

    /**
     * Returns the closest live, valid player strictly inside radius r in the same world, or null;
     * a player exactly at r is excluded.
     */
    private Player nearestPlayer(Location from, double r) {
        double r2 = r*r;
        double best = Double.MAX_VALUE; Player pick = null;
        for (Player p : from.getWorld().getPlayers()) {
            if (p.isDead() || !p.isValid()) continue;
            double d = p.getLocation().distanceSquared(from);
            if (d < r2 && d < best) { best = d; pick = p; }
        }
        return pick;
    }

    // Minions
    private void tagMinion(LivingEntity minion, LivingEntity leader) {
        // Flag 2 keeps minions apart from leaders (1), so isEliteLeader, the death drop and the
        // creeper rule ignore them.
        minion.getPersistentDataContainer().set(KEY_ELITE_FLAG, PersistentDataType.BYTE, (byte)2);
        // The tag embeds the leader's UUID, which countMinions and forEachMinion match exactly.
        minion.getScoreboardTags().add("elite_minion_of_" + leader.getUniqueId());
        minion.setRemoveWhenFarAway(false);
    }
    /**
     * Scans the entities of the leader's world only, so minions in another world are not counted.
     */
    private long countMinions(LivingEntity leader, java.util.function.Predicate<Entity> filter) {
        String tag = "elite_minion_of_" + leader.getUniqueId();
        return leader.getWorld().getEntities().stream()
                .filter(e -> e.getScoreboardTags().contains(tag))
                .filter(filter)
                .count();
    }
    private void forEachMinion(LivingEntity leader, java.util.function.Predicate<Entity> pred, java.util.function.Consumer<Entity> act) {
        String tag = "elite_minion_of_" + leader.getUniqueId();
        for (Entity e : leader.getWorld().getEntities()) {
            if (e.getScoreboardTags().contains(tag) && pred.test(e)) act.accept(e);
        }
    }

    private ChatColor color(Rarity r) {
        return switch (r) {
            case COMMON -> ChatColor.WHITE;
            case UNCOMMON -> ChatColor.GREEN;
            case RARE -> ChatColor.AQUA;
            case EPIC -> ChatColor.LIGHT_PURPLE;
            case MYTHIC -> ChatColor.GOLD;
        };
    }
    /**
     * Mirrors the chat colors, except RARE uses blue and MYTHIC yellow in the bar palette.
     */
    private BarColor barColor(Rarity r) {
        return switch (r) {
            case COMMON -> BarColor.WHITE;
            case UNCOMMON -> BarColor.GREEN;
            case RARE -> BarColor.BLUE;
            case EPIC -> BarColor.PURPLE;
            case MYTHIC -> BarColor.YELLOW;
        };
    }

    /**
     * Takes the higher of player tier and world tier, both 1 when there is no tier manager.
     */
    private int tierFor(Player p) {
        TierManager t = plugin.tierManager();
        int pt = (t != null ? t.getPlayerTier(p) : 1);
        int wt = (t != null ? t.getWorldTier(p.getWorld()) : 1);
        return Math.max(pt, wt);
    }
    /**
     * The tier is clamped to 1 through 4; for example tier 7 acts as 4 and yields EPIC 60 % and
     * MYTHIC 40 %, while tier 0 acts as 1.
     */
    private Rarity pickRarityForTier(int tier) {
        double roll = ThreadLocalRandom.current().nextDouble();
        return switch (Math.max(1, Math.min(4, tier))) {
            case 1 -> (roll < 0.70 ? Rarity.COMMON : Rarity.UNCOMMON);
            case 2 -> (roll < 0.60 ? Rarity.UNCOMMON : Rarity.RARE);
            case 3 -> (roll < 0.60 ? Rarity.RARE : Rarity.EPIC);
            default -> (roll < 0.60 ? Rarity.EPIC : Rarity.MYTHIC);
        };
    }
    /**
     * Inclusive on both ends, unlike nextInt.
     */
    private int rand(int low, int high) { return ThreadLocalRandom.current().nextInt(low, high + 1); }

    /**
     * Tries 18 random offsets in a square of side 2 * max + 1, skipping those inside the min
     * radius; corners can exceed max, up to about max times 1.41.
     */
    private Location safeSpawnNear(Location base, int min, int max) {
        World w = base.getWorld();
        for (int i = 0; i < 18; i++) {
            int dx = ThreadLocalRandom.current().nextInt(-max, max + 1);
            int dz = ThreadLocalRandom.current().nextInt(-max, max + 1);
            // For example dx 30 and dz 30 give 1800, below 48 squared (2304), so the point is
            // skipped.
            if ((dx*dx + dz*dz) < (min*min)) continue;
            Location at = new Location(w, base.getX() + dx, base.getY(), base.getZ() + dz);
            Location s = surfaceSafe(at);
            if (s != null) return s;
        }
        // After 18 misses it tries the base point itself, so the result may ignore min entirely.
        return surfaceSafe(base);
    }
    /**
     * Nether: scans down from Y 120 for two empty blocks above a solid non-bedrock block and
     * returns the block center; elsewhere it takes one above the highest block and returns null if
     * that block is not empty.
     */
    private Location surfaceSafe(Location guess) {
        World w = guess.getWorld();
        if (w.getEnvironment() == World.Environment.NETHER) {
            int x = guess.getBlockX(), z = guess.getBlockZ();
            for (int y = 120; y >= w.getMinHeight() + 2; y--) {
                Material below = w.getBlockAt(x, y - 1, z).getType();
                boolean space = w.getBlockAt(x, y, z).isEmpty() && w.getBlockAt(x, y + 1, z).isEmpty();
                if (space && below.isSolid() && below != Material.BEDROCK) return new Location(w, x + 0.5, y, z + 0.5);
            }
            return null;
        } else {
            Location at = guess.clone();
            at.setY(w.getHighestBlockYAt(at) + 1);
            if (w.getBlockAt(at).isEmpty()) return at;
            return null;
        }
    }

    /**
     * Every value is clamped: for example max minutes 10 with min 15 becomes 15, and maxDist is at
     * least minDist + 1.
     */
    private void loadEliteConfig() {
        FileConfiguration c = plugin.getConfig();
        rndMinMin = Math.max(1, c.getInt("elites.random_spawn_minutes.min", 15));
        rndMinMax = Math.max(rndMinMin, c.getInt("elites.random_spawn_minutes.max", 30));
        minDist = Math.max(8, c.getInt("elites.min_distance_blocks", 48));
        maxDist = Math.max(minDist + 1, c.getInt("elites.max_distance_blocks", 96));
        areaRange = Math.max(16, c.getInt("elites.area_range_blocks", 64));
        maxSquads = Math.max(0, c.getInt("elites.max_squads_in_area", 1));
        cooldownSec = Math.max(10, c.getInt("elites.spawn_cooldown_seconds", 90));
        rollChance = Math.max(0.0, Math.min(1.0, c.getDouble("elites.roll_chance", 0.80)));

        // Allowed bases mapeados a los 3 tipos actuales
        allowedKinds.clear();
        List<String> allowed = c.getStringList("elites.allowed_bases");
        for (String s : allowed) {
            // Base names are matched case-insensitively; VINDICATOR and WITHER_SKELETON map onto
            // existing kinds, unknown names are ignored and duplicates collapse in the EnumSet.
            switch (s.toUpperCase(Locale.ROOT)) {
                case "ZOMBIE" -> allowedKinds.add(EliteKind.ZOMBIE_WARLORD);
                case "VILLAGER" -> allowedKinds.add(EliteKind.VILLAGER_PATRIARCH);
                case "PILLAGER" -> allowedKinds.add(EliteKind.PILLAGER_WARLORD);
                case "VINDICATOR" -> allowedKinds.add(EliteKind.PILLAGER_WARLORD); // mapeamos guerra a pillager warlord
                case "WITHER_SKELETON" -> allowedKinds.add(EliteKind.ZOMBIE_WARLORD); // mapeado a zombie warlord
            }
        }
        // An empty or unusable list falls back to the zombie warlord, so allowedKinds is never
        // empty after loading.
        if (allowedKinds.isEmpty()) {
            allowedKinds.add(EliteKind.ZOMBIE_WARLORD);
        }
        disabledWorlds.clear();
        // Blank names are skipped and the rest trimmed before storage.
        for(String name : c.getStringList("elites.disabled_worlds")) {
            if(name != null && !name.isBlank()) {
                disabledWorlds.add(name.trim());
            }
        }
    }

    /**
     * Draws an index uniformly and walks the set in enum order; for example {ZOMBIE_WARLORD,
     * PILLAGER_WARLORD} with n 1 yields PILLAGER_WARLORD.
     */
    private EliteKind pickAllowedKind() {
        if (allowedKinds.isEmpty()) return null;
        int n = ThreadLocalRandom.current().nextInt(allowedKinds.size());
        int i = 0;
        for (EliteKind k : allowedKinds) if (i++ == n) return k;
        return null;
    }

    /**
     * Counts only tracked leaders that are found, valid and in the same world, within range
     * inclusive.
     */
    private int countLeadersNear(Location loc, int range) {
        double r2 = range * (double) range;
        int count = 0;
        for (UUID id : leaders) {
            Entity e = Bukkit.getEntity(id);
            if (e != null && e.isValid() && e.getWorld().equals(loc.getWorld()) && e.getLocation().distanceSquared(loc) <= r2) {
                count++;
            }
        }
        return count;
    }
    /**
     * True only for a living entity whose flag is exactly 1; minions (2) and unmarked entities
     * give false.
     */
    private boolean isEliteLeader(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        Byte flag = le.getPersistentDataContainer().get(KEY_ELITE_FLAG, PersistentDataType.BYTE);
        return flag != null && flag == (byte)1;
    }

    /**
     * Uses the biome of the block at the location: mangrove swamp or lush caves in the overworld,
     * basalt deltas in the Nether, end highlands in the End; any other environment is refused.
     */
    private boolean isAllowedEliteBiome(Location loc) {
        World w = loc.getWorld();
        var env = w.getEnvironment();
        org.bukkit.block.Biome b = loc.getBlock().getBiome();

        return switch (env) {
            case NORMAL -> (b == org.bukkit.block.Biome.MANGROVE_SWAMP || b == org.bukkit.block.Biome.LUSH_CAVES);
            case NETHER -> (b == org.bukkit.block.Biome.BASALT_DELTAS);
            case THE_END -> (b == org.bukkit.block.Biome.END_HIGHLANDS);
            default -> false;
        };
    }

    /* ===== Gem loot helpers ===== */

    private GemType pickLootGemType() {
        // Fourteen gem types, each equally likely per drop.
        GemType[] pool = new GemType[] {
                GemType.RUBY, GemType.CRIMSON_STEEL, GemType.SUNSTONE, GemType.BLOODSTONE,
                GemType.SAPPHIRE, GemType.MOONSTONE, GemType.AEGIS_CRYSTAL,
                GemType.OBSIDIAN_SHARD, GemType.CUT_EMERALD, GemType.TOPAZ, GemType.PERIDOT,
                GemType.AQUAMARINE, GemType.VOID_CRYSTAL, GemType.WITHER_SHARD
        };
        return pool[ThreadLocalRandom.current().nextInt(pool.length)];
    }
    /**
     * Tries three static makeGem signatures in order by reflection; the first that exists, runs
     * and returns an ItemStack wins, and any failure moves on to the next.
     */
    private ItemStack makeGemSafe(GemType type, Purity purity, Player viewer) {

        // 1) makeGem(plugin, type, purity)
        try {
            Method m = GemItems.class.getMethod("makeGem", TheosisPlugin.class, GemType.class, Purity.class);
            return (ItemStack) m.invoke(null, plugin, type, purity);
        } catch (Throwable ignored) {}

        // 2) makeGem(type, purity)
        try {
            Method m = GemItems.class.getMethod("makeGem", GemType.class, Purity.class);
            return (ItemStack) m.invoke(null, type, purity);
        } catch (Throwable ignored) {}

        // 3) makeGem(type)
        try {
            Method m = GemItems.class.getMethod("makeGem", GemType.class);
            return (ItemStack) m.invoke(null, type);
        } catch (Throwable ignored) {}

        // 4) Fallback si GemItems no expone nada utilizable: Amethyst Shard con nombre/lore usando Lang.
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        // The amethyst shard is built only when no makeGem call succeeded.
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            String keyName = "gems." + type.name() + ".name";
            String keyLore = "gems." + type.name() + ".lore";

            String name;
            // A throw, or a result that echoes the key, falls back to a name made from the enum
            // constant.
            try { name = plugin.lang().format(viewer, keyName); }
            catch (Throwable ignored) { name = keyName; }

            List<String> lore;
            try { lore = plugin.lang().formatList(viewer, keyLore); }
            catch (Throwable ignored) { lore = Collections.emptyList(); }

            // For example VOID_CRYSTAL becomes "Void Crystal".
            if (name == null || name.equals(keyName)) name = toNiceName(type.name());

            meta.setDisplayName("§f" + name);
            // Lore is applied only when non-empty and its first line is not the raw key.
            if (lore != null && !lore.isEmpty() && !lore.get(0).equals(keyLore)) {
                meta.setLore(lore);
            }

            // Purity and gem type are written under the shared data keys, so the shard carries the
            // same identifying data as a gem item.
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(DataKeys.PURITY, PersistentDataType.STRING, purity.name());
            pdc.set(DataKeys.GEM_TYPE, PersistentDataType.STRING, type.name());
            it.setItemMeta(meta);
        }
        return it;
    }




    /**
     * Lower-cases, splits on underscores and capitalizes each part; empty parts from doubled
     * underscores are skipped and the trailing space trimmed.
     */
    private String toNiceName(String enumName) {
        // "AQUA_ESSENCE" -> "Aqua Essence"
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }


    /**
     * A null world is refused; otherwise allowed unless its exact name is listed in
     * disabledWorlds.
     */
    private boolean isWorldAllowed(World w) {
        if(w == null) return false;
        return !disabledWorlds.contains(w.getName());
    }
}
