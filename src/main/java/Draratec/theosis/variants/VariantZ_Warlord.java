/*
 * Turns some spawning zombies into a "zombie.warlord" leader with a squad of plain zombies, then
 * rallies that squad from time to time. decorateOnSpawn first filters by night time, by a
 * per-world cooldown kept in the world's persistent data, and by a local cap. It then tags and
 * equips the leader, writes one random squad UUID into the leader and into each minion, and starts
 * the cooldown. tick acts only on tagged leaders and, when variantUtil.cdReady allows, gives Speed
 * to nearby zombies that carry the same squad id. register builds the single instance and
 * publishes it through the static field.
 */
package Draratec.theosis.variants;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class VariantZ_Warlord implements VariantHandler {
    /**
     * Set by register and null until register has run.
     */
    public static VariantZ_Warlord instance;

    /**
     * Optional; tick skips the ability callback while this is null.
     */
    public void attachVisuals(VariantVisuals vis) { this.visuals = vis; }

    private static final String ID = "zombie.warlord";

    private final VariantUtil variantUtil;
    private final Plugin plugin;
    private VariantVisuals visuals;
    /**
     * Passed to the registry once in register, so changes made after registration are not seen
     * there.
     */
    private double chance = 0.60;
    private boolean requireNight = true;
    /**
     * Inclusive bounds on squad size; the defaults give 2 to 4 minions.
     */
    private int squadMin = 2, squadMax = 4;
    private int rallySeconds = 4;
    /**
     * Milliseconds between rallies for one leader, handed to variantUtil.cdReady.
     */
    private long rallyCooldownMs = 14000L;
    private int rallyRadius = 8;
    // límite global por mundo + cooldown de “spawn”
    private long worldCooldownMs = 70000L;
    /**
     * Half-extent of the box around a player in which existing leaders are counted; capCount is
     * the count at which new leaders are refused.
     */
    private int capRadius = 64;
    private int capCount = 2;

    /**
     * World-level key holding the epoch millisecond before which no new leader may be made.
     */
    private NamespacedKey kWorldCd;
    /**
     * Entity key shared by a leader and its minions; the value is the squad UUID as a string.
     */
    private NamespacedKey kSquadId;

    private VariantZ_Warlord(VariantUtil u, Plugin p){
        this.variantUtil = u; this.plugin = p;
        this.kWorldCd = new NamespacedKey(p, "zw_cooldown_until_ms");
        this.kSquadId = new NamespacedKey(p, "zw_squad_id");
    }

    public static void register(VariantRegistry registry, VariantUtil u, Plugin p){
        VariantZ_Warlord v = new VariantZ_Warlord(u, p);
        instance = v;   // guardar la instancia
        registry.register(EntityType.ZOMBIE, v.chance, v);
    }

    @Override public String id(){ return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Zombie z)) return;

        World w = z.getWorld();
        if (requireNight) {
            // Day time in the range 0 to 23999; only 13000 to 23000 inclusive counts as night, so
            // a zombie spawning at time 12000 stays ordinary.
            long t = w.getTime() % 24000L;
            if (t < 13000 || t > 23000) return;
        }

        long now = System.currentTimeMillis();
        PersistentDataContainer pdcW = w.getPersistentDataContainer();
        Long until = pdcW.get(kWorldCd, PersistentDataType.LONG);
        // Wall-clock based and kept in the world's persistent container, so the wait outlasts a
        // restart of that world.
        if (until != null && now < until) return;

        // cap básico: cuenta Warlords cerca del primer jugador encontrado
        Player nearestP = w.getNearbyPlayers(z.getLocation(), 96).stream()
                .filter(pl -> pl.getGameMode() != GameMode.SPECTATOR && !pl.isDead())
                .findFirst().orElse(null);
        // The player used is the first match in the search result, not necessarily the closest
        // one. With no player within 96 blocks the cap is skipped. For example, two tagged leaders
        // already within 64 blocks of that player stop a third.
        if (nearestP != null) {
            long count = w.getNearbyEntities(nearestP.getLocation(), capRadius, capRadius, capRadius,
                            ent -> ent instanceof Zombie zz && variantUtil.isVariant(zz, ID))
                    .size();
            if (count >= capCount) return;
        }

        // marca líder
        variantUtil.tagVariant(z, ID);
        variantUtil.addHealth(z, 12.0);
        AttributeInstance foll = z.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // Raises follow range to at least 32 and never lowers a larger value.
        if (foll != null) foll.setBaseValue(Math.max(foll.getBaseValue(), 32.0));

        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemMeta sm = sword.getItemMeta(); if (sm != null) { sm.setUnbreakable(true); sword.setItemMeta(sm); }
        variantUtil.equipHand(z, sword, null);
        variantUtil.equipArmor(z, new ItemStack(Material.IRON_HELMET), null, null, null);

        // asigna squad id al líder
        UUID squadId = UUID.randomUUID();
        // The leader holds the same id as its minions so that tick can match them.
        z.getPersistentDataContainer().set(kSquadId, PersistentDataType.STRING, squadId.toString());

        // spawnear squad
        int toSpawn = ThreadLocalRandom.current().nextInt(Math.max(1, squadMin), Math.max(squadMin, squadMax) + 1);
        for (int i = 0; i < toSpawn; i++) {
            // Minions are spread evenly on a 2-block ring around the leader, one angular step per
            // index.
            Location spawnLoc = z.getLocation().clone().add(ring(i, toSpawn, 2.0));
            Zombie min = (Zombie) w.spawnEntity(spawnLoc, EntityType.ZOMBIE);
            if (variantUtil.rng().nextBoolean()) min.getEquipment().setHelmet(new ItemStack(Material.LEATHER_HELMET));
            if (variantUtil.rng().nextBoolean()) min.getEquipment().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            if (variantUtil.rng().nextBoolean()) min.getEquipment().setItemInMainHand(new ItemStack(Material.STONE_SWORD));
            // Minions get only the squad id and no variant tag, so tick returns early for them and
            // only leaders rally.
            min.getPersistentDataContainer().set(kSquadId, PersistentDataType.STRING, squadId.toString());
        }

        w.playSound(z.getLocation(), Sound.EVENT_RAID_HORN, SoundCategory.HOSTILE, 1f, 0.9f);

        // set cooldown mundial
        pdcW.set(kWorldCd, PersistentDataType.LONG, now + worldCooldownMs);
    }

    @Override
    public void tick(LivingEntity mob, long nowMs) {
        if (!(mob instanceof Zombie z)) return;
        if (!variantUtil.isVariant(z, ID)) return;

        // Returns early unless the per-leader cooldown allows, which limits rallies to one per
        // rallyCooldownMs.
        if (!variantUtil.cdReady(z, nowMs, rallyCooldownMs)) return;

        // Rally: acelera a minions con el mismo squadId
        String mySquad = z.getPersistentDataContainer().get(kSquadId, PersistentDataType.STRING);
        // A leader without a stored squad id has nothing to rally.
        if (mySquad == null) return;

        for (LivingEntity le : z.getWorld().getNearbyLivingEntities(z.getLocation(), rallyRadius)) {
            if (!(le instanceof Zombie zz)) continue;
            String sid = zz.getPersistentDataContainer().get(kSquadId, PersistentDataType.STRING);
            if (sid != null && sid.equals(mySquad)) {
                // Speed I (amplifier 0) lasting rallySeconds*20 ticks, which is 80 ticks with the
                // default of 4 seconds.
                zz.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, rallySeconds * 20, 0, true, true, true));
            }
        }
        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, SoundCategory.HOSTILE, 1f, 0.8f);
        z.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, z.getLocation().add(0, 1.5, 0), 12, 0.4,0.4,0.4, 0.01);
        if (visuals != null) visuals.onAbility(z, ID);
    }

    private Vector ring(int i, int n, double r) {
        // The angle is i/n of a full turn; for n=4 and r=2 the offsets are (2,0,0), (0,0,2),
        // (-2,0,0) and (0,0,-2). Math.max guards against n=0.
        double ang = (i / (double) Math.max(1,n)) * Math.PI * 2.0;
        return new Vector(Math.cos(ang)*r, 0, Math.sin(ang)*r);
    }
}
