/*
 * Creates a night-time skeleton variant that fights with spectral arrows. decorateOnSpawn checks
 * the world clock, then tags, names and equips the skeleton, raises its follow range and targets
 * the nearest survival or adventure player. tick then keeps or drops that target by game mode and
 * distance. With line of sight, it fires a five-arrow fan and a single slowing arrow on separate
 * cooldowns. Each ability's last-use time is a LONG in the entity's persistent data container
 * under its own plugin-namespaced key. Settings are fixed field values: the constructor reads no
 * config and only builds the keys.
 */
package Draratec.theosis.variants;

import java.util.Comparator;

import org.bukkit.ChatColor;
import org.bukkit.Color;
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
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Skeleton.Arcane_Ranger
 * - Chance: 15%, night only (if requireNight), max aggro 40 blocks
 * - Armor dyed light blue; equips bow (unbreakable)
 * - Abilities:
 *   1) Energy Volley: fan of 5 spectral arrows (own CD)
 *   2) Spectral Orb:  single spectral arrow w/ Glowing/Slow (own CD)
 * - Each ability keeps its own cooldown in the entity's PDC
 */
public final class VariantS_Arcanist implements VariantHandler {
    public static VariantS_Arcanist H;

    private static final String ID = "skeleton.arcane_ranger";

    private final VariantUtil u;
    private final Plugin plugin;
    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v) { this.visuals = v; }

    // ===== Settings =====
    private double chance = 0.15;
    /**
     * When true, decorateOnSpawn leaves the skeleton untagged outside time 13000..23000, so the
     * isVariant check in tick ignores it.
     */
    private boolean requireNight = true;
    /**
     * Only the spawn-time search uses the full 96. In tick the search uses min(96, maxAggroRange),
     * which is 40 blocks.
     */
    private int targetSearchRadius = 96; // how far to find a player if we need to acquire target
    private double maxAggroRange = 40.0;
    /**
     * Both cooldowns are compared in cdReadyPdc against the same nowMs clock that tick receives.
     */
    private long volleyCooldownMs = 12000;
    private long orbCooldownMs    = 9000;

    /**
     * Separate keys give each ability its own stored timestamp.
     */
    private final NamespacedKey VOLLEY_LAST;
    private final NamespacedKey ORB_LAST;

    // Visuals
    private boolean dyedLeather = true;
    private Color leatherColor = Color.fromRGB(80, 140, 255); // light blue
    private boolean bowUnbreakable = true;

    private VariantS_Arcanist(VariantUtil util, Plugin plugin) {
        this.u = util;
        this.plugin = plugin;
        // The key names include the plugin namespace, so they cannot collide with another plugin's
        // entries in the same container.
        this.VOLLEY_LAST = new NamespacedKey(plugin, "arcane_ranger_volley_last");
        this.ORB_LAST    = new NamespacedKey(plugin, "arcane_ranger_orb_last");
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantS_Arcanist(util, plugin);
        // The chance passed to the registry is applied before the night check, so some chosen
        // skeletons may still stay plain.
        reg.register(EntityType.SKELETON, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Skeleton s)) return;

        World w = s.getWorld();
        if (requireNight) {
            // Modulo 24000 reduces the world time to the time of day, and 13000..23000 inclusive
            // counts as night. For example, 18000 passes, while 6000 returns before any tagging.
            long t = w.getTime() % 24000L;
            if (!(t >= 13000 && t <= 23000)) return; // night only
        }

        u.tagVariant(s, ID);
        s.setCustomNameVisible(true);
        s.setCustomName(ChatColor.AQUA + "Arcane Ranger");

        // Equip dyed light-blue leather armor + bow
        equipArcaneLook(s);

        // Extend detection range but keep modest baseline
        AttributeInstance fr = s.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // The range is only raised, never lowered: a base of 16 becomes 40, and anything above 40
        // is kept.
        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), maxAggroRange));

        // Faint arcane aura on spawn
        w.spawnParticle(Particle.ENCHANT, s.getLocation().add(0,1.6,0), 18, 0.25,0.5,0.25, 0.01);
        w.playSound(s.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, SoundCategory.HOSTILE, 0.7f, 1.6f);

        // Acquire an initial target if near a viable player
        Player nearest = findNearestValidPlayer(s.getLocation(), targetSearchRadius);
        // This search reaches 96 blocks, beyond maxAggroRange, so a target farther than 40 blocks
        // is dropped by tick's distance check.
        if (nearest != null) s.setTarget(nearest);
    }

    private void equipArcaneLook(Skeleton s) {
        // Bow with unbreakable
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta bm = bow.getItemMeta();
        if (bm != null) {
            // Only the bow follows bowUnbreakable; dyedLeather makes every armor piece unbreakable
            // regardless.
            bm.setUnbreakable(bowUnbreakable);
            bow.setItemMeta(bm);
        }
        u.equipHand(s, bow, null);

        // Dyed leather armor
        if (s.getEquipment() != null) {
            ItemStack helm = dyedLeather(Material.LEATHER_HELMET, leatherColor);
            ItemStack chest = dyedLeather(Material.LEATHER_CHESTPLATE, leatherColor);
            ItemStack legs = dyedLeather(Material.LEATHER_LEGGINGS, leatherColor);
            ItemStack boots = dyedLeather(Material.LEATHER_BOOTS, leatherColor);
            s.getEquipment().setHelmet(helm);
            s.getEquipment().setChestplate(chest);
            s.getEquipment().setLeggings(legs);
            s.getEquipment().setBoots(boots);
            // No equipment drops
            s.getEquipment().setItemInMainHandDropChance(0f);
            s.getEquipment().setHelmetDropChance(0f);
            s.getEquipment().setChestplateDropChance(0f);
            s.getEquipment().setLeggingsDropChance(0f);
            s.getEquipment().setBootsDropChance(0f);
        }
        s.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20*60, 0, true, false, false));
    }

    private ItemStack dyedLeather(Material mat, Color c) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta instanceof LeatherArmorMeta lam) {
            // Only the color depends on dyedLeather, and leather is made unbreakable either way. A
            // material whose meta is not LeatherArmorMeta comes back with its default meta.
            if (dyedLeather) lam.setColor(c);
            lam.setUnbreakable(true);
            it.setItemMeta(lam);
        }
        return it;
    }

    @Override
    public void tick(LivingEntity mob, long nowMs) {
        if (!(mob instanceof Skeleton s) || !u.isVariant(s, ID)) return;

        // acquire a new target if the current one is missing, dead or in another world
        LivingEntity tgt = s.getTarget();
        // After picking a new target, tick returns, so abilities wait until the next tick with
        // that target.
        if (tgt == null || tgt.isDead() || !tgt.getWorld().equals(s.getWorld())) {
            Player p = findNearestValidPlayer(s.getLocation(), Math.min(targetSearchRadius, maxAggroRange));
            // getNearbyPlayers searches a box, so its corners reach past maxAggroRange.
            if (p != null && p.getLocation().distanceSquared(s.getLocation()) <= maxAggroRange * maxAggroRange) s.setTarget(p);
            return;
        }

        if (tgt instanceof Player p) {
            GameMode gm = p.getGameMode();
            // Creative and spectator targets are dropped without a replacement; the search branch
            // above picks a new one on the next tick.
            if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
                s.setTarget(null);
                return;
            }
        }

        // respect max aggro distance
        double dist2 = s.getLocation().distanceSquared(tgt.getLocation());
        // 40 squared is 1600; comparing squares avoids taking a square root.
        double max2 = maxAggroRange * maxAggroRange;
        if (dist2 > max2) {
            s.setTarget(null);
            return;
        }

        // LOS-gated abilities
        boolean los = s.hasLineOfSight(tgt);

        // Ability A: Energy Volley (fan of 5 spectral arrows, 6 to 22 blocks)
        if (los && cdReadyPdc(s, VOLLEY_LAST, nowMs, volleyCooldownMs) && dist2 >= 36 && dist2 <= 484) {
            // The volley needs dist2 between 36 and 484, which is 6 to 22 blocks. Inside that
            // band, both abilities can fire in the same tick if both cooldowns are ready.
            Location eye = s.getEyeLocation();
            Vector dir = tgt.getEyeLocation().toVector().subtract(eye.toVector()).normalize();
            // 5-arrow fan: -12..+12 degrees
            for (int i=-2; i<=2; i++) {
                // i*6 gives yaw offsets of -12, -6, 0, 6 and 12 degrees. yaw rotates only the
                // horizontal part, so each normalized direction keeps unit length before multiply
                // sets the speed to 1.35.
                Vector spread = yaw(dir, i*6).multiply(1.35);
                // The cast relies on spawnEntity returning an entity of the requested
                // SPECTRAL_ARROW type.
                org.bukkit.entity.SpectralArrow a = (org.bukkit.entity.SpectralArrow) s.getWorld().spawnEntity(eye, EntityType.SPECTRAL_ARROW);
                a.setShooter(s);
                a.setVelocity(spread);
                a.setPierceLevel(0);
            }
            s.getWorld().spawnParticle(Particle.ENCHANT, s.getLocation().add(0,1.6,0), 18, 0.25,0.5,0.25, 0.01);
            s.getWorld().playSound(s.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, SoundCategory.HOSTILE, 0.9f, 1.4f);
            if (visuals != null) visuals.onAbility(s, ID);
            // The timestamp is stored only after firing, so the next volley waits volleyCooldownMs
            // from this nowMs.
            setLastUsePdc(s, VOLLEY_LAST, nowMs);
        }

        // Ability B: Spectral Orb (single arrow + Glow/Slow, up to 28 blocks)
        if (los && cdReadyPdc(s, ORB_LAST, nowMs, orbCooldownMs) && dist2 <= 28*28) {
            Location eye = s.getEyeLocation();
            // The orb flies at 1.6, faster than the volley's 1.35. Its gate of 28*28 = 784 allows
            // up to 28 blocks with no minimum distance.
            Vector v = tgt.getEyeLocation().toVector().subtract(eye.toVector()).normalize().multiply(1.6);
            org.bukkit.entity.SpectralArrow orb = (org.bukkit.entity.SpectralArrow) s.getWorld().spawnEntity(eye, EntityType.SPECTRAL_ARROW);
            orb.setShooter(s);
            orb.setVelocity(v);
            orb.setPierceLevel(0);
            // Glow + slow are applied to the target right away, not on arrow hit
            if (tgt instanceof LivingEntity le) {
                le.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, true, true, true));
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 0, true, true, true));
            }
            s.getWorld().spawnParticle(Particle.WITCH, s.getLocation().add(0,1.5,0), 10, 0.2,0.2,0.2, 0.02);
            s.getWorld().playSound(s.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, SoundCategory.HOSTILE, 0.7f, 1.8f);
            if (visuals != null) visuals.onAbility(s, ID);
            setLastUsePdc(s, ORB_LAST, nowMs);
        }
    }

    /** Choose the nearest living player within radius who is in survival or adventure mode. */
    private Player findNearestValidPlayer(Location loc, double radius) {
        World w = loc.getWorld();
        if (w == null) return null;
        // Returns null when the location has no world or when no player passes both filters. Among
        // the matches, the smallest squared distance wins.
        return w.getNearbyPlayers(loc, radius).stream()
                .filter(p -> !p.isDead())
                .filter(p -> p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE)
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(loc))).orElse(null);
    }

    private Vector yaw(Vector v, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        double x = v.getX(), z = v.getZ();
        // Rotation is about the vertical axis: for v = (1, 0, 0) and 90 degrees it returns (0, 0,
        // 1), with y unchanged.
        return new Vector(x*cos - z*sin, v.getY(), x*sin + z*cos);
    }

    // ===== Cooldown via PDC =====
    private boolean cdReadyPdc(LivingEntity e, NamespacedKey key, long now, long cd) {
        PersistentDataContainer pdc = e.getPersistentDataContainer();
        // A missing key reads as 0, so an ability is ready on its first check whenever now is at
        // least cd.
        long last = pdc.getOrDefault(key, PersistentDataType.LONG, 0L);
        return (now - last) >= cd;
    }
    private void setLastUsePdc(LivingEntity e, NamespacedKey key, long now) {
        // Each use overwrites the previous timestamp, so only the latest use counts toward the
        // cooldown.
        e.getPersistentDataContainer().set(key, PersistentDataType.LONG, now);
    }
}
