/*
 * Applies the bonuses of gems socketed in weapons, armor and shields to combat, movement, eating,
 * potion effects, hunger and villager trading, through Bukkit event handlers. Every handler first
 * checks the global runtime flag and per-gem flags in the gems config. It then reads the relevant
 * item's gem slot strings, parses them into id and tier pairs through a small hash-indexed cache,
 * and looks up numeric values under gems.registry.<id>.tiers.<tier>.<key>. Shots record the
 * launching weapon's slots, the shooter's health, the launch point and a night flag in the
 * projectile's persistent data, so damage is computed from launch-time state. onDamage applies the
 * attacker's multipliers first, then the victim's reductions with a configurable floor, then the
 * near-death effects, while per-player cooldowns and gates live in concurrent maps that onQuit
 * clears.
 */
package draratec.theosis.modules.gems.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Every annotated handler except onQuit uses HIGHEST priority, so it sees damage and food values
 * after lower-priority listeners have changed them; onDamageByEntity carries no annotation and
 * runs only through onDamage.
 */
public final class GemsRuntimeListener implements Listener {

    /**
     * Compared against System.nanoTime rather than wall-clock millis, so the move gate is
     * unaffected by changes to the system clock.
     */
    private static final long MOVE_EFFECT_REFRESH_NANOS = 500_000_000L; // 0.5s per player

    /**
     * Gem ids double as config path segments under gems.registry and are compared
     * case-insensitively with parsed slot ids, which decodeSlots lowercases.
     */
    private static final String RUBY = "theosis:ruby";
    private static final String ONYX = "theosis:onyx";
    private static final String AMBER = "theosis:amber";
    private static final String GARNET = "theosis:garnet";

    private static final String JADE = "theosis:jade";
    private static final String SAPPHIRE = "theosis:sapphire";
    private static final String HEMATITE = "theosis:hematite";
    private static final String AQUAMARINE = "theosis:aquamarine";
    private static final String PERIDOT = "theosis:peridot";

    private static final String QUARTZ = "theosis:quartz";
    private static final String OBSIDIAN = "theosis:obsidian";
    private static final String TOPAZ = "theosis:topaz";
    private static final String EMERALD = "theosis:emerald";
    private static final String MAGNETITE = "theosis:magnetite";
    private static final String CRYONITE = "theosis:cryonite";
    private static final String PYRITE = "theosis:pyrite";
    private static final String LAPIS_CORE = "theosis:lapis_core";
    private static final String AMETHYST = "theosis:amethyst";
    private static final String CITRINE = "theosis:citrine";
    private static final String MALACHITE = "theosis:malachite";
    private static final String SMOKY_QUARTZ = "theosis:smoky_quartz";
    private static final String SUNSTONE = "theosis:sunstone";
    private static final String BERYL = "theosis:beryl";
    private static final String FLUORITE = "theosis:fluorite";

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Holds the Topaz damage multiplier as a DOUBLE on a projectile; it is written at launch and
     * multiplied into the damage when that projectile hits.
     */
    private final NamespacedKey keyTopazMult;
    /**
     * Holds "MATERIAL|slot;slot;..." so readShotWeapon can rebuild the launching weapon with only
     * its gem slots.
     */
    private final NamespacedKey shotWeapon;
    /**
     * Shooter's health at launch as a percentage from 0 to 100, used in place of live health for
     * projectile hits.
     */
    private final NamespacedKey shotHealth;
    private final NamespacedKey shotMaxHealth;
    /**
     * Launch position stored as the raw bits of three doubles, so the exact coordinates survive
     * the round trip through a LONG_ARRAY.
     */
    private final NamespacedKey shotOrigin;
    /**
     * 1 when isNight held for the shooter's world at launch, otherwise 0; Ruby reads it for
     * projectile hits.
     */
    private final NamespacedKey shotNight;
    /**
     * Shooter UUID string; readShotWeapon ignores the weapon snapshot unless the current shooter
     * matches it.
     */
    private final NamespacedKey shotOwner;

    /**
     * Extra offense and defense factors come from this object; other code can reach it through
     * passiveEffects().
     */
    private final PassiveGemEffects passive;

    // Per-player state stores
    private final Map<UUID, ComboState> combos = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which Pyrite healing is blocked for a player; a missing entry reads as 0,
     * meaning ready.
     */
    private final Map<UUID, Long> pyriteCooldown = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which the Lapis Core death save is blocked.
     */
    private final Map<UUID, Long> lapisCoreCooldown = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which Smoky Quartz stealth is blocked.
     */
    private final Map<UUID, Long> smokyQuartzCooldown = new ConcurrentHashMap<>();
    /**
     * Epoch millis before which the Beryl aura does not fire again; it is set one second ahead on
     * each firing.
     */
    private final Map<UUID, Long> berylTickGate = new ConcurrentHashMap<>();
    /**
     * nanoTime value before which onMove skips the Citrine and Beryl work for a player.
     */
    private final Map<UUID, Long> moveEffectGate = new ConcurrentHashMap<>();
    /**
     * Set while Cryonite deals its counter-damage. A nested damage event on the same thread then
     * skips Cryonite, which stops two Cryonite wearers from bouncing retaliation back and forth.
     */
    private final ThreadLocal<Boolean> retaliation = ThreadLocal.withInitial(() -> false);
    /**
     * Holds players whose shortened debuff is being re-added, so the EntityPotionEffectEvent fired
     * by that re-add is not shortened again.
     */
    private final Set<UUID> malachiteReapplyGuard = ConcurrentHashMap.newKeySet();
    /**
     * Direct-mapped cache of parsed slot lists. The length of 256 is a power of two, so hash & 255
     * picks the slot, and a colliding entry simply replaces the old one.
     */
    private final AtomicReferenceArray<ParsedSlots> parsedSlots = new AtomicReferenceArray<>(256);

    /**
     * Builds all persistent-data keys under the plugin's namespace and creates the passive effects
     * helper with the same config and item service.
     */
    public GemsRuntimeListener(TheosisPlugin plugin, ConfigService config, TheosisItemService itemService) {
        this.plugin = plugin;
        this.config = config;
        this.itemService = itemService;
        this.keyTopazMult = new NamespacedKey(plugin, "theosis_topaz_mult");
        this.passive = new PassiveGemEffects(plugin, config, itemService);
        this.shotWeapon = new NamespacedKey(plugin, "gem_shot_weapon");
        this.shotHealth = new NamespacedKey(plugin, "gem_shot_health");
        this.shotMaxHealth = new NamespacedKey(plugin, "gem_shot_max_health");
        this.shotOrigin = new NamespacedKey(plugin, "gem_shot_origin");
        this.shotNight = new NamespacedKey(plugin, "gem_shot_night");
        this.shotOwner = new NamespacedKey(plugin, "gem_shot_owner");
    }

    /**
     * Returns the same PassiveGemEffects instance that the damage handlers use.
     */
    public PassiveGemEffects passiveEffects() { return passive; }

    // -----------------------------------------------------------------------------------------
    // Magnetite: telekinesis (drops go directly into killer's inventory)
    // -----------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeath(EntityDeathEvent e) {
        // The runtime flag is read from config on every event, so toggling it takes effect without
        // re-registering the listener.
        if (!isRuntimeEnabled()) return;

        LivingEntity dead = e.getEntity();
        Player killer = dead.getKiller();
        // Only kills credited to a player are handled; other deaths keep their normal drops.
        if (killer == null) return;
        if (!TheosisRegionOwnership.isOwned(killer)) return;
        if (dead instanceof org.bukkit.entity.Player) return; // player kills keep their physical drops

        if (!gemEnabled(MAGNETITE)) return;

        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (!itemService.isValid(weapon)) return;

        // Chances from every Magnetite slot on the main-hand item add up, e.g. two slots worth 20
        // and 30 give 50 percent.
        double chance = sumTierValue(weapon, MAGNETITE, "telekinesis_chance_pct");
        if (chance <= 0.0) return;
        // The roll is uniform in [0, 100) and the chance is capped at 100, so 100 or more always
        // passes; with 50 the drops move when the roll is at most 50.
        if (java.lang.Math.random() * 100.0 > java.lang.Math.min(chance, 100.0)) return;

        List<ItemStack> drops = e.getDrops();
        // Checked before the loop so an empty drop list plays no sound.
        if (drops == null || drops.isEmpty()) return;

        // Move drops to inventory; leftovers drop naturally
        Location loc = dead.getLocation();
        // Iterates over a copy because the event's list is cleared afterwards; clones are added so
        // the inventory never shares the drop list's instances.
        for (ItemStack drop : new ArrayList<>(drops)) {
            if (drop == null || drop.getType().isAir() || drop.getAmount() <= 0) continue;
            // addItem returns whatever did not fit, keyed by argument index; those stacks are
            // dropped at the corpse instead of being lost.
            Map<Integer, ItemStack> leftovers = killer.getInventory().addItem(drop.clone());
            if (!leftovers.isEmpty()) {
                for (ItemStack lf : leftovers.values()) {
                    if (lf == null || lf.getType().isAir() || lf.getAmount() <= 0) continue;
                    killer.getWorld().dropItemNaturally(loc, lf);
                }
            }
        }
        // Clearing the event list removes the world drops, since every item was either put in the
        // inventory or dropped by hand above.
        drops.clear();

        // Sound defaults to on when the key is absent.
        boolean play = config.gems().getBoolean("gems.registry." + MAGNETITE + ".runtime.play_sound", true);
        if (play) killer.playSound(killer, Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.2f);
    }

    // -----------------------------------------------------------------------------------------
    // Topaz: charged bow shot +damage multiplier (stored via PDC, converted in damage event)
    // -----------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent e) {
        // Bows fire through this event; tridents are handled in onProjectileLaunch because
        // throwing one does not fire EntityShootBowEvent.
        if (!isRuntimeEnabled()) return;
        if (!(e.getEntity() instanceof Player p)) return;

        ItemStack bow = e.getBow();
        if (!itemService.isValid(bow)) return;
        // The snapshot is taken before the Topaz checks, so every shot from a valid bow carries
        // its gem state for Ruby, Onyx, Garnet and the passives even when Topaz is disabled.
        snapshotShot(e.getProjectile(), p, bow);
        if (!gemEnabled(TOPAZ)) return;

        double topazBonus = sumTierValue(bow, TOPAZ, "charged_bonus_damage_pct");
        if (topazBonus <= 0.0) return;

        // Uses the lowest threshold across Topaz slots, defaulting to 0.95; bow force runs from 0
        // to 1, so a draw at 0.9 against 0.95 gets no bonus.
        double threshold = minTierValue(bow, TOPAZ, "full_charge_threshold", 0.95);
        if (e.getForce() < threshold) return;

        double velBonus = sumTierValue(bow, TOPAZ, "charged_velocity_bonus_pct");
        Entity proj = e.getProjectile();
        // A 40 percent bonus stores 1.4, which onDamageByEntity later multiplies into the hit.
        storeTopazMultiplier(proj, 1.0 + java.lang.Math.max(0.0, topazBonus) / 100.0);

        if (velBonus > 0.0 && proj instanceof Projectile pr) {
            Vector v = pr.getVelocity();
            // The velocity bonus is capped at 50 percent, so a configured 80 scales the speed by
            // 1.5.
            pr.setVelocity(v.multiply(1.0 + java.lang.Math.min(velBonus, 50.0) / 100.0));
        }
    }

    /**
     * Handles only tridents; any other projectile type falls through without effect.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        if (!isRuntimeEnabled()) return;

        if (e.getEntity() instanceof Trident tri) {
            ProjectileSource src = tri.getShooter();
            if (!(src instanceof Player p)) return;

            // getItem returns the thrown trident stack, which carries the gem slots.
            ItemStack hand = tri.getItem();
            if (!itemService.isValid(hand)) return;
            snapshotShot(tri, p, hand);
            if (!gemEnabled(TOPAZ)) return;

            double bonus = sumTierValue(hand, TOPAZ, "trident_bonus_damage_pct");
            // The velocity bonus below is reached only when the damage bonus is positive.
            if (bonus <= 0.0) return;
            storeTopazMultiplier(tri, 1.0 + java.lang.Math.max(0.0, bonus) / 100.0);

            double velBonus = sumTierValue(hand, TOPAZ, "trident_velocity_bonus_pct");
            if (velBonus > 0.0) {
                // Same 50 percent speed cap as for bows.
                tri.setVelocity(tri.getVelocity().multiply(1.0 + java.lang.Math.min(velBonus, 50.0) / 100.0));
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Combat damage modifiers
    // -----------------------------------------------------------------------------------------

    // Invoked from onDamage.
    public void onDamageByEntity(EntityDamageByEntityEvent e) {
        // The multiplier starts at 1 and each matching gem multiplies into it, so bonuses compound
        // rather than add; e.g. Ruby 1.2 and Onyx 1.5 give 1.8 before capping.
        if (!isRuntimeEnabled()) return;

        // --- Defensive + special defense triggers on player damage ---
        if (e.getEntity() instanceof Player victim) {
            // Skipped while Cryonite's own counter-damage is being dealt, so retaliation does not
            // chain.
            if (!retaliation.get()) applyCryonite(victim, e.getDamager());
            applyPyrite(victim);
            applyAmethystDischarge(victim);
            // A reflected projectile cancels the event, so no offensive bonuses are computed for
            // it.
            if (tryReflectProjectile(victim, e)) return; // projectile cancelled; avoid double processing
        }

        // Null when the damager is neither a player nor a projectile shot by a player, so mob hits
        // get no offensive bonuses.
        Attacker atk = resolveAttacker(e.getDamager());
        if (atk == null) return;

        Player p = atk.player();
        // The ownership check applies only to melee; projectile hits go on without it.
        if (!atk.projectile() && !TheosisRegionOwnership.isOwned(p)) return;
        // Projectile hits use the weapon rebuilt from the launch snapshot, so swapping items
        // mid-flight does not change which gems apply. A reflected arrow has a new shooter, so its
        // snapshot no longer matches and yields null.
        ItemStack weapon = atk.projectile() ? readShotWeapon(e.getDamager(), p) : p.getInventory().getItemInMainHand();
        if (!itemService.isValid(weapon)) return;

        // Chooses between the PvP and PvE bonus caps in capOffenseMultiplier.
        boolean isPvp = e.getEntity() instanceof Player;
        double multiplier = 1.0;

        // ---- Offensive gems ----
        if (gemEnabled(RUBY) && appliesTo(weapon, RUBY, atk.projectile())) {
            // Projectiles use the night flag recorded at launch, melee uses the current world
            // time.
            boolean night = atk.projectile()
                    ? e.getDamager().getPersistentDataContainer().getOrDefault(shotNight, PersistentDataType.BYTE, (byte) 0) == 1
                    : isNight(p.getWorld());
            if (night) {
                double pct = sumTierValue(weapon, RUBY, "night_bonus_damage_pct");
                // A summed 20 percent night bonus multiplies the damage by 1.2; negative sums
                // count as zero.
                multiplier *= (1.0 + java.lang.Math.max(0.0, pct) / 100.0);
            }
        }

        if (gemEnabled(ONYX) && appliesTo(weapon, ONYX, atk.projectile()) && e.getEntity() instanceof LivingEntity le) {
            // Uses the highest threshold among Onyx slots; 0 or less turns the execute bonus off.
            double thresh = maxTierValue(weapon, ONYX, "execute_threshold_pct", 0.0);
            if (thresh > 0.0 && le.getHealth() > 0.0) {
                // Reads the max-health attribute when present and otherwise falls back to
                // getMaxHealth.
                double max = (le.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                        ? le.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                        : le.getMaxHealth();
                // With max 20, health 4 and threshold 25, the ratio 0.2 is at most 0.25, so the
                // execute bonus applies.
                if (max > 0.0 && (le.getHealth() / max) <= (thresh / 100.0)) {
                    double pct = sumTierValue(weapon, ONYX, "execute_bonus_damage_pct");
                    multiplier *= (1.0 + java.lang.Math.max(0.0, pct) / 100.0);
                }
            }
        }

        // Amber applies only to melee hits on living targets and does not consult appliesTo.
        if (!atk.projectile() && gemEnabled(AMBER) && e.getEntity() instanceof LivingEntity) {
            double perStack = sumTierValue(weapon, AMBER, "combo_bonus_per_stack_pct");
            int maxStacks = (int) java.lang.Math.round(maxTierValue(weapon, AMBER, "combo_max_stacks", 0.0));
            // Timeout defaults to 2500 ms when no Amber slot sets it.
            long timeoutMs = Math.round(maxTierValue(weapon, AMBER, "combo_timeout_ms", 2500.0));

            if (perStack > 0.0 && maxStacks > 0) {
                ComboState st = combos.computeIfAbsent(p.getUniqueId(), k -> new ComboState());
                long now = System.currentTimeMillis();

                UUID tgt = (e.getEntity() instanceof Entity en) ? en.getUniqueId() : null;

                // A hit counts as recent when it lands within the timeout of the previous one.
                boolean recent = (st.lastHitMs + timeoutMs) >= now;
                boolean sameTarget = Objects.equals(st.lastTarget, tgt);

                // Consecutive hits on one target within the timeout add a stack up to maxStacks;
                // any other hit resets to one stack on the new target.
                if (recent && sameTarget) {
                    st.stacks = java.lang.Math.min(maxStacks, st.stacks + 1);
                } else {
                    st.stacks = 1;
                    st.lastTarget = tgt;
                }
                st.lastHitMs = now;

                // Convert stacks to effective "counter" (previous hits). First hit never benefits.
                int effectiveStacks = java.lang.Math.max(0, st.stacks - 1);
                // With 5 percent per stack and 3 stacks, two earlier hits count, giving 10 percent
                // and a factor of 1.1.
                double pct = effectiveStacks * perStack;
                multiplier *= (1.0 + java.lang.Math.max(0.0, pct) / 100.0);
            }
        }

        // The Garnet bonus scales with the target's armor attribute; a target without the
        // attribute counts as 0 armor and gets no bonus.
        if (gemEnabled(GARNET) && appliesTo(weapon, GARNET, atk.projectile()) && e.getEntity() instanceof LivingEntity armoredTarget) {
            double armor = (armoredTarget.getAttribute(TheosisAttributes.GENERIC_ARMOR) != null)
                    ? armoredTarget.getAttribute(TheosisAttributes.GENERIC_ARMOR).getValue()
                    : 0.0;

            double perArmor = sumTierValue(weapon, GARNET, "bonus_pct_per_armor_point");
            double maxBonus = maxTierValue(weapon, GARNET, "max_bonus_pct", 0.0);
            if (armor > 0.0 && perArmor > 0.0) {
                // Armor 20 at 1.5 percent per point gives 30, which a max_bonus_pct of 25 lowers
                // to 25 for a factor of 1.25; a cap of 0 or less leaves it uncapped.
                double pct = armor * perArmor;
                if (maxBonus > 0.0) pct = java.lang.Math.min(pct, maxBonus);
                multiplier *= (1.0 + java.lang.Math.max(0.0, pct) / 100.0);
            }
        }

        // ---- Charged / enhanced projectiles ----
        if (atk.projectile() && e.getDamager() instanceof Entity proj) {
            // The Topaz multiplier is applied to any projectile carrying it, without an appliesTo
            // check.
            Double mult = readTopazMultiplier(proj);
            if (mult != null && mult > 0.0) multiplier *= mult;

        }

        // ---- Additional passives ----
        if (e.getEntity() instanceof LivingEntity target) {
            // The damager's data is read only for projectile hits; melee uses the player's live
            // health.
            PersistentDataContainer data = e.getDamager().getPersistentDataContainer();
            // When the snapshot keys are absent, projectile hits default to 20 max health and 100
            // percent health.
            double maxHealth = atk.projectile()
                    ? data.getOrDefault(shotMaxHealth, PersistentDataType.DOUBLE, 20.0)
                    : PassiveGemEffects.maxHealth(p);
            double healthPct = atk.projectile()
                    ? data.getOrDefault(shotHealth, PersistentDataType.DOUBLE, 100.0)
                    : p.getHealth() / Math.max(1.0, maxHealth) * 100.0;
            // Multiplies in the factor that PassiveGemEffects.offense returns, passing launch-time
            // health and the squared flight distance, which is 0 for melee because the attacker
            // carries no origin key.
            multiplier *= passive.offense(weapon, target, atk.projectile(), healthPct, maxHealth,
                    shotDistanceSquared(e.getDamager()));
        }

        // The whole stacked multiplier is capped in one place, so the order in which gems were
        // applied does not matter.
        double capped = capOffenseMultiplier(multiplier, isPvp);
        if (capped != 1.0) {
            // Damage is written only when the capped factor differs from 1, so hits with no bonus
            // leave the event untouched.
            e.setDamage(e.getDamage() * capped);
        }
    }

    /**
     * Captures everything later hits need from the shooter at launch time; it is called for both
     * bows and tridents.
     */
    private void snapshotShot(Entity projectile, Player player, ItemStack weapon) {
        PersistentDataContainer data = projectile.getPersistentDataContainer();
        // Slots are joined with ';' after a '|' separator, e.g. "BOW|theosis:topaz@2;empty".
        data.set(shotWeapon, PersistentDataType.STRING, weapon.getType().name() + "|"
                + String.join(";", itemService.getGemSlotsSnapshot(weapon)));
        data.set(shotOwner, PersistentDataType.STRING, player.getUniqueId().toString());
        double max = PassiveGemEffects.maxHealth(player);
        data.set(shotMaxHealth, PersistentDataType.DOUBLE, max);
        // E.g. 15 health of 20 max stores 75; the max of 1 keeps the division away from zero or
        // tiny maxima.
        data.set(shotHealth, PersistentDataType.DOUBLE, player.getHealth() / Math.max(1.0, max) * 100.0);
        Location origin = projectile.getLocation();
        // doubleToLongBits keeps the coordinates bit-exact, so shotDistanceSquared can restore
        // them with longBitsToDouble.
        data.set(shotOrigin, PersistentDataType.LONG_ARRAY, new long[] {
                Double.doubleToLongBits(origin.getX()),
                Double.doubleToLongBits(origin.getY()),
                Double.doubleToLongBits(origin.getZ())
        });
        data.set(shotNight, PersistentDataType.BYTE, (byte) (isNight(player.getWorld()) ? 1 : 0));
    }

    /**
     * Returns null when the owner differs, the data is missing or longer than 8192 characters,
     * there is no '|', or the material name does not match a non-air material.
     */
    private ItemStack readShotWeapon(Entity projectile, Player shooter) {
        PersistentDataContainer data = projectile.getPersistentDataContainer();
        if (!shooter.getUniqueId().toString().equals(data.get(shotOwner, PersistentDataType.STRING))) return null;
        String encoded = data.get(shotWeapon, PersistentDataType.STRING);
        if (encoded == null || encoded.length() > 8192) return null;
        int separator = encoded.indexOf('|');
        if (separator < 0) return null;
        // matchMaterial is given the name written by snapshotShot, which is an enum name.
        Material material = Material.matchMaterial(encoded.substring(0, separator));
        if (material == null || material.isAir()) return null;
        ItemStack weapon = new ItemStack(material);
        // The rebuilt item is a bare stack of the material carrying only the gem slots, which is
        // all the tier lookups read.
        itemService.setGemSlots(weapon, java.util.Arrays.asList(encoded.substring(separator + 1).split(";")));
        return weapon;
    }

    /**
     * Returns 0 when no origin was recorded. From (0, 64, 0) to (3, 64, 4) it returns 25, the
     * squared distance, which avoids a square root.
     */
    private double shotDistanceSquared(Entity projectile) {
        long[] origin = projectile.getPersistentDataContainer().get(shotOrigin, PersistentDataType.LONG_ARRAY);
        if (origin == null || origin.length != 3) return 0;
        Location at = projectile.getLocation();
        double x = at.getX() - Double.longBitsToDouble(origin[0]);
        double y = at.getY() - Double.longBitsToDouble(origin[1]);
        double z = at.getZ() - Double.longBitsToDouble(origin[2]);
        return x * x + y * y + z * z;
    }

    /**
     * Requires an enabled Obsidian gem, active blocking with a valid shield in the off hand, a
     * positive chance, a projectile damager and a successful roll, in that order.
     */
    private boolean tryReflectProjectile(Player victim, EntityDamageByEntityEvent e) {
        if (!gemEnabled(OBSIDIAN)) return false;
        if (!victim.isBlocking()) return false;

        ItemStack shield = victim.getInventory().getItemInOffHand();
        if (!itemService.isValid(shield)) return false;
        if (shield.getType() != Material.SHIELD) return false;

        double chance = sumTierValue(shield, OBSIDIAN, "reflect_chance_pct");
        if (chance <= 0.0) return false;
        if (!(e.getDamager() instanceof Projectile proj)) return false;
        if (!TheosisRegionOwnership.isOwned(proj)) return false;
        if (java.lang.Math.random() * 100.0 > java.lang.Math.min(chance, 100.0)) return false;

        // The arrow's shooter becomes the victim and its velocity is reversed and sped up by 15
        // percent; pickup is disallowed.
        if (proj instanceof Arrow arrow) {
            arrow.setShooter(victim);
            arrow.setVelocity(arrow.getVelocity().multiply(-1.15));
            arrow.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.DISALLOWED);
            // Cancelling stops the original hit; the true return makes onDamageByEntity skip the
            // offensive bonuses.
            e.setCancelled(true);
            victim.playSound(victim, Sound.ITEM_SHIELD_BLOCK, 0.8f, 1.2f);
            return true;
        }
        // Tridents are reversed at 10 percent extra speed and keep their pickup status.
        if (proj instanceof Trident tri) {
            tri.setShooter(victim);
            tri.setVelocity(tri.getVelocity().multiply(-1.10));
            e.setCancelled(true);
            victim.playSound(victim, Sound.ITEM_SHIELD_BLOCK, 0.8f, 1.1f);
            return true;
        }
        // Other projectile types are never reflected, even after a successful roll.
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // onDamageByEntity repeats this check, but only after being called from here.
        if (!isRuntimeEnabled()) return;

        // Offensive modifiers are applied before player defenses.
        if (e instanceof EntityDamageByEntityEvent byEntity) onDamageByEntity(byEntity);
        // Stops here when an Obsidian reflection cancelled the event.
        if (e.isCancelled()) return;
        // --- Player defenses ---
        if (e.getEntity() instanceof Player p) {
            // Captured after the offensive multiplier but before any reduction; the reduction
            // floor below is computed from this value.
            double originalDamage = e.getDamage();

            // Hematite: crit damage reduction (attacker-side crit-like)
            if (e instanceof EntityDamageByEntityEvent de) {
                if (de.getDamager() instanceof Player attacker) {
                    // Hematite reduces only hits from a player who is mid-fall, off the ground,
                    // not in water and not riding, which is what isCritLike tests.
                    if (TheosisRegionOwnership.isOwned(attacker) && isCritLike(attacker) && gemEnabled(HEMATITE)) {
                        // The armor sum is capped at 100, so 30 percent scales the damage by 0.7
                        // and 100 or more removes it entirely.
                        double pct = java.lang.Math.min(100.0, sumArmorValue(p, HEMATITE, "crit_damage_reduction_pct"));
                        e.setDamage(e.getDamage() * (1.0 - pct / 100.0));
                    }
                }
            }

            // Jade: tenacity under threshold
            if (gemEnabled(JADE)) {
                // The highest threshold across armor pieces is used; 0 or less disables Jade.
                double thresh = maxArmorValue(p, JADE, "tenacity_threshold_pct", 0.0);
                if (thresh > 0.0) {
                    double max = (p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                            ? p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                            : p.getMaxHealth();
                    // E.g. max 20, health 6 and threshold 30: 0.3 ≤ 0.3, so the tenacity reduction
                    // applies.
                    if (max > 0.0 && (p.getHealth() / max) <= (thresh / 100.0)) {
                        double pct = sumArmorValue(p, JADE, "damage_reduction_pct");
                        // capReductionPct clamps each of Jade and Sapphire to the PvE reduction
                        // cap on its own; the combined floor is enforced later.
                        pct = capReductionPct(p, pct);
                        if (pct > 0.0) e.setDamage(e.getDamage() * (1.0 - pct / 100.0));
                    }
                }
            }

            // Sapphire: element reduction (default: fire/explosion). Extendable by config list.
            if (gemEnabled(SAPPHIRE)) {
                // Damage causes are matched against the element list in config, defaulting to fire
                // and explosions.
                if (matchesElement(e.getCause(), p)) {
                    double pct = sumArmorValue(p, SAPPHIRE, "element_reduction_pct");
                    pct = capReductionPct(p, pct);
                    if (pct > 0.0) e.setDamage(e.getDamage() * (1.0 - pct / 100.0));
                }
            }

            // Peridot: fall damage reduction + optional stomp
            if (e.getCause() == EntityDamageEvent.DamageCause.FALL) {
                if (gemEnabled(PERIDOT)) {
                    ItemStack boots = p.getInventory().getBoots();
                    // Peridot is read from the boots only; its reduction is clamped to between 0
                    // and 90 percent.
                    double pct = sumTierValue(boots, PERIDOT, "fall_damage_reduction_pct");
                    pct = java.lang.Math.max(0.0, java.lang.Math.min(pct, 90.0));
                    if (pct > 0.0) e.setDamage(e.getDamage() * (1.0 - pct / 100.0));

                    // Stomp
                    boolean stomp = config.gems().getBoolean("gems.registry." + PERIDOT + ".runtime.stomp.enabled", true);
                    if (stomp) {
                        // Stomp needs a fall of at least 8 blocks unless config says otherwise;
                        // fall distance is read while the event is still running.
                        double minFall = config.gems().getDouble("gems.registry." + PERIDOT + ".runtime.stomp.min_fall_distance", 8.0);
                        if (p.getFallDistance() >= minFall) {
                            double radius = maxTierValue(boots, PERIDOT, "stomp_radius", 0.0);
                            double dmg = maxTierValue(boots, PERIDOT, "stomp_damage", 0.0);
                            if (radius > 0.0 && dmg > 0.0) {
                                // The stomp runs later on the player's scheduler with radius and
                                // damage taken from the highest Peridot tier values.
                                TheosisScheduler.entity(plugin, p, () -> doStomp(p, radius, dmg));
                            }
                        }
                    }
                }
            }

            // The passive defense percentage is capped at 100 before scaling the damage.
            e.setDamage(e.getDamage() * (1.0 - java.lang.Math.min(100.0, passive.defense(p, e.getCause())) / 100.0));
            // Counts as PvP when the damager is a player or a projectile shot by a player; that
            // choice selects the reduction cap.
            boolean pvp = e instanceof EntityDamageByEntityEvent entityHit
                    && resolveAttacker(entityHit.getDamager()) != null;
            // The cap is clamped to 0–100, with defaults of 60 for PvP and 80 for PvE.
            double defenseCap = java.lang.Math.max(0.0, java.lang.Math.min(100.0,
                    config.gems().getDouble(pvp ? "gems.runtime.pvp_damage_reduction_cap_pct"
                            : "gems.runtime.pve_damage_reduction_cap_pct", pvp ? 60.0 : 80.0)));
            // All reductions together can lower the damage by at most the cap: with 10 incoming
            // and an 80 percent cap the floor is 2, so a reduced value of 1 becomes 2.
            e.setDamage(Math.max(e.getDamage(), originalDamage * (1.0 - defenseCap / 100.0)));

            // Lapis Core and Smoky Quartz run last so they see the final reduced damage through
            // getFinalDamage.
            applyLapisCore(p, e);
            applySmokyQuartz(p, e);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent e) {
        if (!isRuntimeEnabled()) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (!gemEnabled(MALACHITE)) return;

        // Avoid loops: if we re-apply the effect ourselves (below), don't process again.
        UUID uid = p.getUniqueId();
        // Set only while the shortened copy is being re-added, so that nested event passes through
        // unchanged.
        if (malachiteReapplyGuard.contains(uid)) return;

        PotionEffect next = e.getNewEffect();
        // The new effect is null when an effect is being removed, and nothing is shortened then.
        if (next == null) return;

        // Only shorten clearly-negative effects (debuffs).
        if (!isNegative(next.getType())) return;

        // Armor pieces stack with a decay factor of 0.6, then the total is clamped to 0–95
        // percent.
        double pct = sumArmorValueSoft(p, MALACHITE, "debuff_duration_reduction_pct", 0.60);
        pct = java.lang.Math.max(0.0, java.lang.Math.min(pct, 95.0));
        if (pct <= 0.0) return;

        int oldDur = next.getDuration();
        // 600 ticks at 40 percent becomes 360; the result is never below 1 tick.
        int newDur = (int) Math.max(1L, Math.round(oldDur * (1.0 - pct / 100.0)));
        // Very short effects may round to their own length and are left alone.
        if (newDur >= oldDur) return;

        // Cancel current application and re-apply shortened. Keep same amplifier/flags.
        e.setCancelled(true);
        TheosisScheduler.entity(plugin, p, () -> {
            malachiteReapplyGuard.add(uid);
            try {
                p.addPotionEffect(new PotionEffect(
                        next.getType(),
                        newDur,
                        next.getAmplifier(),
                        next.isAmbient(),
                        next.hasParticles(),
                        next.hasIcon()
                ), true);
            } finally {
                malachiteReapplyGuard.remove(uid);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // The position check and the half-second gate run before the config lookup; changing only
        // the view direction never passes.
        if (!changedPosition(e) || !acquireMoveEffectGate(p.getUniqueId())) return;
        if (!isRuntimeEnabled()) return;
        applyCitrine(p);
        applyBerylAura(p);
    }

    // -----------------------------------------------------------------------------------------
    // Utility effects
    // -----------------------------------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removes every per-player entry so the maps hold only online players' state.
        UUID id = e.getPlayer().getUniqueId();
        combos.remove(id);
        pyriteCooldown.remove(id);
        lapisCoreCooldown.remove(id);
        smokyQuartzCooldown.remove(id);
        berylTickGate.remove(id);
        moveEffectGate.remove(id);
        malachiteReapplyGuard.remove(id);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (!isRuntimeEnabled()) return;
        Player p = e.getPlayer();
        // Returns early only when both Sunstone and Fluorite are disabled; each is checked again
        // below.
        if (!gemEnabled(SUNSTONE) && !gemEnabled(FLUORITE)) return;

        ItemStack consumed = e.getItem();
        if (consumed == null || consumed.getType().isAir()) return;

        // Food level before the item takes effect; the deferred Sunstone task compares it with the
        // level afterwards.
        int beforeFood = p.getFoodLevel();

        // Sunstone: heal

        if (gemEnabled(SUNSTONE)) {
            TheosisScheduler.entity(plugin, p, () -> {
                int afterFood = p.getFoodLevel();
                // E.g. food 14 before and 20 after restores 6; at 0.5 health per point that heals
                // 3, capped at max health.
                int restored = Math.max(0, afterFood - beforeFood);
                if (restored <= 0) return;

                // Per-point healing sums across armor with a decay factor of 0.65.
                double healPerPoint = sumArmorValueSoft(p, SUNSTONE, "heal_per_food_point", 0.65);

                if (healPerPoint <= 0.0) return;

                double heal = restored * healPerPoint;
                double max = (p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                        ? p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                        : p.getMaxHealth();
                p.setHealth(java.lang.Math.min(max, p.getHealth() + heal));
            });
        }

        // Fluorite: potion duration bonus (drinkable potions only)
        if (gemEnabled(FLUORITE) && consumed.getType() == Material.POTION) {
            double pct = sumArmorValueSoft(p, FLUORITE, "potion_duration_bonus_pct", 0.65);
            // The duration bonus is clamped to 0–300 percent.
            pct = java.lang.Math.max(0.0, java.lang.Math.min(pct, 300.0));
            if (pct > 0.0 && consumed.getItemMeta() instanceof PotionMeta meta) {
                double bonusPct = pct;
                // Collects both custom effects and the base potion type's effects, so the deferred
                // task can match what was actually drunk.
                List<PotionEffect> drunk = new ArrayList<>(meta.getCustomEffects());
                PotionType base = meta.getBasePotionType();
                if (base != null) drunk.addAll(base.getPotionEffects());
                // Deferred because the potion's effects are applied after the consume event
                // returns.
                if (!drunk.isEmpty()) TheosisScheduler.entity(plugin, p, () -> amplifyPositiveEffects(p, bonusPct, drunk));
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Helpers: gem logic
    // -----------------------------------------------------------------------------------------

    private void doStomp(Player p, double radius, double damage) {
        // Players and the stomper are never hit; every other owned living entity in the radius box
        // is hit.
        Location loc = p.getLocation();
        for (Entity en : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(en)) continue;
            if (!(en instanceof LivingEntity le)) continue;
            if (le == p) continue;
            if (le instanceof Player) continue; // do not damage players

            TheosisScheduler.entity(plugin, le, () -> {
                if (le.isDead()) return;
                // Pushes each target away from the landing point with 0.6 horizontal speed and a
                // fixed 0.35 upward component.
                Vector dir = le.getLocation().toVector().subtract(loc.toVector());
                // A target standing exactly on the landing point is skipped, because normalizing a
                // near-zero vector would fail.
                if (dir.lengthSquared() < 0.001) return;
                dir.normalize().multiply(0.60);
                dir.setY(0.35);
                le.setVelocity(le.getVelocity().add(dir));
                try {
                    // The stomping player is passed as the damage source, which can also fire this
                    // listener's own damage handlers.
                    le.damage(damage, p);
                } catch (Throwable ignored) {

                }
            });
        }

        p.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.5f);
        p.getWorld().spawnParticle(org.bukkit.Particle.CLOUD, loc, 20, 0.3, 0.1, 0.3, 0.02);
    }

    /**
     * Chance and damage are summed across armor with a decay factor of 0.6; both must be positive
     * and the roll must pass.
     */
    private void applyCryonite(Player victim, Entity rawDamager) {
        if (!gemEnabled(CRYONITE)) return;
        double chance = sumArmorValueSoft(victim, CRYONITE, "freeze_chance_pct", 0.60);
        double damage = sumArmorValueSoft(victim, CRYONITE, "freeze_damage", 0.60);
        if (chance <= 0.0 || damage <= 0.0 || java.lang.Math.random() * 100.0 > java.lang.Math.min(chance, 100.0))
            return;
        LivingEntity attacker = null;
        if (rawDamager instanceof LivingEntity le) attacker = le;
        else if (rawDamager instanceof Projectile proj
                && proj.getShooter() instanceof LivingEntity shooter) attacker = shooter;
        // The attacker is the living damager itself or the living shooter of a projectile;
        // self-hits, dead attackers and unowned ones are skipped.
        if (attacker == null || attacker == victim || !TheosisRegionOwnership.isOwned(attacker) || attacker.isDead()) return;

        attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, true, true));
        attacker.setFreezeTicks(Math.max(attacker.getFreezeTicks(), 80));
        // The flag is removed in finally, so a failure inside damage() cannot leave Cryonite
        // switched off on this thread.
        retaliation.set(true);
        try {
            attacker.damage(damage, victim);
        } finally {
            retaliation.remove();
        }
        victim.getWorld().spawnParticle(org.bukkit.Particle.SNOWFLAKE,
                attacker.getLocation().add(0, 1, 0), 12, 0.25, 0.35, 0.25, 0.01);
        victim.getWorld().playSound(attacker.getLocation(), Sound.BLOCK_GLASS_HIT, 0.6f, 1.7f);
    }

    /**
     * Pyrite heals a blocking victim; its pieces, heal amount and cooldown include the off-hand
     * item as well as armor.
     */
    private void applyPyrite(Player victim) {
        if (!gemEnabled(PYRITE)) return;
        if (!victim.isBlocking()) return;
        int pieces = countArmorShieldGemPieces(victim, PYRITE);
        if (pieces <= 0) return;

        double heal = sumArmorShieldValue(victim, PYRITE, "heal_amount");
        double cdSec = maxArmorShieldValue(victim, PYRITE, "cooldown_seconds", 0.0);
        if (heal <= 0.0) return;
        // Each piece after the first cuts the cooldown by 12 percent, up to 40: a 10 s base with 3
        // pieces gives 24 percent off, or 7.6 s.
        cdSec = scaleCooldown(cdSec, pieces, 0.12, 0.40);

        long now = System.currentTimeMillis();
        long until = pyriteCooldown.getOrDefault(victim.getUniqueId(), 0L);
        // The cooldown is checked after the values are read, so a heal of 0 returns before any
        // cooldown is set.
        if (until > now) return;

        double max = (victim.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                ? victim.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                : victim.getMaxHealth();
        victim.setHealth(Math.min(max, victim.getHealth() + heal));
        // A cooldown of 0 leaves the stored time equal to now, which allows healing again on the
        // next hit.
        pyriteCooldown.put(victim.getUniqueId(), now + java.lang.Math.max(0, (long) (cdSec * 1000.0)));
        victim.getWorld().spawnParticle(org.bukkit.Particle.HAPPY_VILLAGER,
                victim.getLocation().add(0, 1, 0), 8, 0.25, 0.3, 0.25, 0.01);
    }

    /**
     * Lapis Core prevents a hit that would kill, leaving the player at about one health point,
     * then regenerates and starts a cooldown measured in minutes.
     */
    private void applyLapisCore(Player p, EntityDamageEvent e) {
        if (!gemEnabled(LAPIS_CORE)) return;
        int pieces = countArmorGemPieces(p, LAPIS_CORE);
        if (pieces <= 0) return;

        // Continues only when the final damage would bring health to zero or below.
        double post = p.getHealth() - e.getFinalDamage();
        if (post > 0.0) return;

        long now = System.currentTimeMillis();
        long until = lapisCoreCooldown.getOrDefault(p.getUniqueId(), 0L);
        if (until > now) return;

        double cdMin = java.lang.Math.max(0.0, maxArmorValue(p, LAPIS_CORE, "cooldown_minutes", 0.0));
        double buffSec = sumArmorValueSoft(p, LAPIS_CORE, "buff_seconds", 0.65);
        // When no armor gives a positive buff duration, 3 seconds is used.
        if (buffSec <= 0.0) buffSec = 3.0;

        cdMin = scaleCooldown(cdMin, pieces, 0.12, 0.40);

        // E.g. 2.5 s becomes 50 ticks, and anything under one second becomes 20.
        int buffTicks = (int) Math.max(20, buffSec * 20.0);
        // Sets the damage to health minus one, which is 0 when health is already at or below 1.
        double keep = java.lang.Math.max(0.0, p.getHealth() - 1.0);
        e.setDamage(keep);

        // Regeneration II, since the amplifier of 1 is the second level.
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, buffTicks, 1, true, true, true));
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, 0.7f, 1.2f);
        p.getWorld().spawnParticle(org.bukkit.Particle.TOTEM_OF_UNDYING,
                p.getLocation().add(0, 1, 0), 24, 0.4, 0.6, 0.4, 0.05);

        // Minutes are converted with 60000 ms each, e.g. 5 minutes locks the save for 300000 ms.
        lapisCoreCooldown.put(p.getUniqueId(), now + java.lang.Math.max(0, (long) (cdMin * 60000.0)));
    }

    /**
     * Amethyst strikes every owned non-player mob within the radius after a successful roll;
     * chance and damage decay at 0.6 per piece, radius at 0.65.
     */
    private void applyAmethystDischarge(Player victim) {
        if (!gemEnabled(AMETHYST)) return;
        double chance = sumArmorValueSoft(victim, AMETHYST, "discharge_chance_pct", 0.60);
        double dmg = sumArmorValueSoft(victim, AMETHYST, "discharge_damage", 0.60);
        double radius = sumArmorValueSoft(victim, AMETHYST, "discharge_radius", 0.65);
        if (chance <= 0.0 || dmg <= 0.0 || radius <= 0.0 || java.lang.Math.random() * 100.0 > java.lang.Math.min(chance, 100.0))
            return;
        Location loc = victim.getLocation();
        for (Entity en : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(en)) continue;
            if (!(en instanceof LivingEntity le) || le == victim || le instanceof Player) continue;
            TheosisScheduler.entity(plugin, le, () -> {
                if (le.isDead()) return;
                // strikeLightningEffect is visual only; the damage comes from the damage() call
                // with the victim as source.
                le.getWorld().strikeLightningEffect(le.getLocation());
                try {
                    le.damage(dmg, victim);
                } catch (Throwable ignored) {

                }
            });
        }
    }

    /**
     * Citrine gives Speed only at full health, allowing 0.01 of rounding slack.
     */
    private void applyCitrine(Player p) {
        if (!gemEnabled(CITRINE)) return;
        double max = (p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                ? p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                : p.getMaxHealth();
        if (p.getHealth() + 0.01 < max) return;

        double pct = sumArmorValueSoft(p, CITRINE, "speed_bonus_pct", 0.65);
        if (pct <= 0.0) return;

        // Each full 15 percent raises the amplifier by one: 35 percent gives amplifier 2, i.e.
        // Speed III, and under 15 gives Speed I.
        int amp = java.lang.Math.max(0, (int) java.lang.Math.floor(pct / 15.0));
        PotionEffect current = p.getPotionEffect(PotionEffectType.SPEED);
        // A stronger Speed with more than 30 ticks left is kept instead of being overwritten.
        if (current != null && current.getAmplifier() > amp && current.getDuration() > 30) return;
        // The 40-tick effect is renewed at most every half second by the move gate, so it lasts
        // only while the player keeps moving.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, amp, true, false, true), true);
    }

    /**
     * Smoky Quartz turns the player invisible and makes nearby monsters drop them as a target when
     * a hit leaves health at or below a threshold percentage.
     */
    private void applySmokyQuartz(Player p, EntityDamageEvent e) {
        if (!gemEnabled(SMOKY_QUARTZ)) return;
        int pieces = countArmorGemPieces(p, SMOKY_QUARTZ);
        if (pieces <= 0) return;

        double max = (p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null)
                ? p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                : p.getMaxHealth();
        if (max <= 0.0) return;

        // E.g. max 20, health 8 and final damage 5 leave 15 percent, which triggers with a
        // threshold of 20.
        double postHpPct = ((p.getHealth() - e.getFinalDamage()) / max) * 100.0;
        double threshold = sumArmorValueSoft(p, SMOKY_QUARTZ, "stealth_threshold_pct", 0.65);
        if (postHpPct > threshold) return;

        long now = System.currentTimeMillis();
        long until = smokyQuartzCooldown.getOrDefault(p.getUniqueId(), 0L);
        if (until > now) return;

        double seconds = sumArmorValueSoft(p, SMOKY_QUARTZ, "stealth_seconds", 0.65);
        // A missing or non-positive stealth duration falls back to 2 seconds.
        if (seconds <= 0.0) seconds = 2.0;
        double cooldown = maxArmorValue(p, SMOKY_QUARTZ, "cooldown_seconds", 0.0);
        cooldown = scaleCooldown(cooldown, pieces, 0.12, 0.40);
        int ticks = (int) Math.max(20, seconds * 20.0);

        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, ticks, 0, true, false, true));
        Location loc = p.getLocation();
        // Only monsters within a 16-block box that currently target this player are cleared; each
        // change runs on that monster's scheduler.
        for (Entity en : loc.getWorld().getNearbyEntities(loc, 16.0, 16.0, 16.0)) {
            if (!TheosisRegionOwnership.isOwned(en) || !(en instanceof Monster monster)) continue;
            TheosisScheduler.entity(plugin, monster, () -> {
                if (p.equals(monster.getTarget())) monster.setTarget(null);
            });
        }
        smokyQuartzCooldown.put(p.getUniqueId(), now + java.lang.Math.max(0, (long) (cooldown * 1000.0)));
    }

    /**
     * Beryl fires at most once a second, nested inside the half-second move gate, and rolls the
     * chance separately for each monster in range.
     */
    private void applyBerylAura(Player p) {
        if (!gemEnabled(BERYL)) return;
        long now = System.currentTimeMillis();
        long gate = berylTickGate.getOrDefault(p.getUniqueId(), 0L);
        if (gate > now) return;
        // The gate is pushed forward before the values are read, so a player without Beryl values
        // still waits a second before the next check.
        berylTickGate.put(p.getUniqueId(), now + 1000L);

        double radius = sumArmorValueSoft(p, BERYL, "aura_radius", 0.65);
        double seconds = sumArmorValueSoft(p, BERYL, "duration_seconds", 0.65);
        double chance = sumArmorValueSoft(p, BERYL, "aura_chance_pct", 0.60);
        if (radius <= 0.0 || seconds <= 0.0 || chance <= 0.0) return;
        // E.g. 1.5 seconds gives 30 ticks of Weakness I, with a minimum of 20.
        int ticks = (int) Math.max(20, seconds * 20.0);

        Location loc = p.getLocation();
        for (Entity en : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(en) || !(en instanceof Monster m)
                    || java.lang.Math.random() * 100.0 > java.lang.Math.min(chance, 100.0)) continue;
            TheosisScheduler.entity(plugin, m, () -> {
                if (!m.isDead()) {
                    m.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, 0, true, true, true));
                }
            });
        }
    }

    /**
     * Lengthens every active non-negative effect by bonusPct percent and re-adds it with force set
     * to true.
     */
    private void amplifyPositiveEffects(Player p, double bonusPct) {
        for (PotionEffect fx : p.getActivePotionEffects()) {
            if (isNegative(fx.getType())) continue;
            int dur = fx.getDuration();
            if (dur <= 0) continue;
            int boosted = (int) Math.max(1L, Math.round(dur * (1.0 + bonusPct / 100.0)));
            p.addPotionEffect(new PotionEffect(
                    fx.getType(),
                    boosted,
                    fx.getAmplifier(),
                    fx.isAmbient(),
                    fx.hasParticles(),
                    fx.hasIcon()
            ), true);
        }
    }

    /**
     * Lengthens only effects that came from the drunk potion and are active at the same amplifier.
     * The new length comes from the potion's own duration, e.g. 3600 ticks at 50 percent gives
     * 5400.
     */
    private void amplifyPositiveEffects(Player p, double bonusPct, List<PotionEffect> drunk) {
        for (PotionEffect fx : drunk) {
            if (isNegative(fx.getType()) || fx.getDuration() <= 0) continue;
            PotionEffect active = p.getPotionEffect(fx.getType());
            if (active == null || active.getAmplifier() != fx.getAmplifier()) continue;
            int boosted = (int) Math.max(1L, Math.round(fx.getDuration() * (1.0 + bonusPct / 100.0)));
            // Skipped when the active effect already runs at least that long, so a longer effect
            // from another source is never cut short.
            if (active.getDuration() >= boosted) continue;
            p.addPotionEffect(new PotionEffect(active.getType(), boosted, active.getAmplifier(),
                    active.isAmbient(), active.hasParticles(), active.hasIcon()), true);
        }
    }

    /**
     * Effect types outside this fixed list count as positive for Malachite and Fluorite.
     */
    private boolean isNegative(PotionEffectType type) {
        return type == PotionEffectType.POISON
                || type == PotionEffectType.WITHER
                || type == PotionEffectType.SLOWNESS
                || type == PotionEffectType.WEAKNESS
                || type == PotionEffectType.BLINDNESS
                || type == PotionEffectType.HUNGER
                || type == PotionEffectType.MINING_FATIGUE
                || type == PotionEffectType.NAUSEA
                || type == PotionEffectType.LEVITATION
                || type == PotionEffectType.UNLUCK
                || type == PotionEffectType.DARKNESS;
    }

    private boolean matchesElement(EntityDamageEvent.DamageCause cause, Player p) {
        // Element mapping. Extendable via config: gems.registry.theosis:sapphire.runtime.elements
        List<String> els = config.gems().getStringList("gems.registry." + SAPPHIRE + ".runtime.elements");
        // An absent or empty list falls back to FIRE and EXPLOSION; names are trimmed and
        // uppercased, so " fire " matches.
        if (els == null || els.isEmpty()) els = List.of("FIRE", "EXPLOSION");
        for (String raw : els) {
            String el = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
            // Arrow cases do not fall through, so each name checks only its own causes and unknown
            // names match nothing.
            switch (el) {
                case "FIRE" -> {
                    if (cause == EntityDamageEvent.DamageCause.FIRE
                            || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                            || cause == EntityDamageEvent.DamageCause.LAVA
                            || cause == EntityDamageEvent.DamageCause.HOT_FLOOR) return true;
                }
                case "EXPLOSION" -> {
                    if (cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                            || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) return true;
                }
                case "MAGIC" -> {
                    if (cause == EntityDamageEvent.DamageCause.MAGIC
                            || cause == EntityDamageEvent.DamageCause.WITHER
                            || cause == EntityDamageEvent.DamageCause.POISON) return true;
                }
                default -> {}
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Aquamarine: reduce sprint hunger drain via boots tier values
    // -----------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        if (!isRuntimeEnabled()) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (!gemEnabled(AQUAMARINE)) return;
        // The player's current food level is compared with the new one, and only decreases are
        // handled.
        int old = p.getFoodLevel();
        int neu = e.getFoodLevel();
        if (neu >= old) return;
        if (!p.isSprinting()) return;

        // Creative and spectator players do not lose food, so they are skipped.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack boots = p.getInventory().getBoots();
        double pct = sumTierValue(boots, AQUAMARINE, "sprint_hunger_reduction_pct");
        // Read from the boots only and clamped to 0–90 percent.
        pct = java.lang.Math.max(0.0, java.lang.Math.min(pct, 90.0));
        if (pct <= 0.0) return;

        int drop = old - neu;
        // Rounding up means a 1-point drop at 50 percent stays 1, while a 3-point drop becomes
        // ceil(1.5) = 2.
        int reduced = (int) Math.ceil(drop * (1.0 - (pct / 100.0)));
        int newFood = java.lang.Math.max(0, old - java.lang.Math.max(0, reduced));
        e.setFoodLevel(newFood);
    }

    // -----------------------------------------------------------------------------------------
    // Emerald: merchant interaction -> hero of the village duration
    // -----------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMerchantOpen(InventoryOpenEvent e) {
        if (!isRuntimeEnabled()) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        if (!(e.getInventory() instanceof MerchantInventory)) return;
        // Opening a trade window, and every click inside it, refreshes the buff.
        refreshEmeraldMerchantBuff(p);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMerchantClick(InventoryClickEvent e) {
        if (!isRuntimeEnabled()) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory() instanceof MerchantInventory)) return;
        refreshEmeraldMerchantBuff(p);
    }

    /**
     * Emerald is read from the chestplate only; the duration is capped at 60 seconds and never
     * falls below one second (20 ticks).
     */
    private void refreshEmeraldMerchantBuff(Player p) {
        if (!gemEnabled(EMERALD)) return;
        ItemStack chest = p.getInventory().getChestplate();
        double seconds = sumTierValue(chest, EMERALD, "merchant_buff_seconds");
        if (seconds <= 0.0) return;
        int ticks = (int) Math.max(20, java.lang.Math.min(seconds, 60.0) * 20.0);
        p.addPotionEffect(new PotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE, ticks, 0, true, false, true));
    }

    // -----------------------------------------------------------------------------------------
    // Gating
    // -----------------------------------------------------------------------------------------

    private boolean isRuntimeEnabled() {
        // Defaults to enabled when the key is absent.
        return config.gems().getBoolean("gems.runtime.enabled", true);
    }

    /**
     * A gem is active only when both its registry flag and its runtime flag are true; each
     * defaults to true.
     */
    private boolean gemEnabled(String gemId) {
        if (!config.gems().getBoolean("gems.registry." + gemId + ".enabled", true)) return false;
        return config.gems().getBoolean("gems.registry." + gemId + ".runtime.enabled", true);
    }

    /**
     * Compares coordinates only, so pure head rotation does not count as movement.
     */
    private boolean changedPosition(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null) return false;
        Location from = event.getFrom();
        // Exact double comparison, so even a tiny position change passes.
        return from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
    }

    /**
     * Returns true at most once per half second per player and sets the next allowed time on each
     * success.
     */
    private boolean acquireMoveEffectGate(UUID playerId) {
        long now = System.nanoTime();
        Long nextRefresh = moveEffectGate.get(playerId);
        if (nextRefresh != null && now < nextRefresh) return false;
        moveEffectGate.put(playerId, now + MOVE_EFFECT_REFRESH_NANOS);
        return true;
    }

    // -----------------------------------------------------------------------------------------
    // Projectile / weapon resolution
    // -----------------------------------------------------------------------------------------

    private record Attacker(Player player, boolean projectile) {}

    /**
     * Melee players map to projectile false; projectiles shot by a player map to their shooter
     * with projectile true.
     */
    private Attacker resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return new Attacker(p, false);
        if (damager instanceof Projectile proj) {
            ProjectileSource src = proj.getShooter();
            if (src instanceof Player shooter) return new Attacker(shooter, true);
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // applies_to support
    // -----------------------------------------------------------------------------------------

    private boolean appliesTo(ItemStack weapon, String gemId, boolean projectile) {
        // Entries are trimmed and uppercased, and only MELEE and PROJECTILE are recognised.
        List<String> list = config.gems().getStringList("gems.registry." + gemId + ".runtime.applies_to");
        if (list == null || list.isEmpty()) {
            // Without a list, Amber defaults to melee only and every other gem to both melee and
            // projectiles.
            if (AMBER.equals(gemId)) return !projectile; // default MELEE
            return true;
        }

        for (String s : list) {
            String v = s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
            if (!projectile && v.equals("MELEE")) return true;
            if (projectile && v.equals("PROJECTILE")) return true;
        }

        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Time + caps
    // -----------------------------------------------------------------------------------------

    private boolean isNight(World w) {
        // By default any world other than a normal overworld is never night.
        if (config.gems().getBoolean("gems.runtime.night_overworld_only", true)) {
            if (w.getEnvironment() != World.Environment.NORMAL) return false;
        }
        long t = w.getTime() % 24000;
        // Time is taken modulo 24000 and counts as night from 13000 to 23000 inclusive.
        return t >= 13000 && t <= 23000;
    }

    /**
     * Factors at or below 1 return exactly 1, so this never reduces damage. E.g. 1.8 is an 80
     * percent bonus, which the PvP default of 25 cuts to 1.25 and the PvE default of 200 leaves
     * unchanged.
     */
    private double capOffenseMultiplier(double multiplier, boolean pvp) {
        if (multiplier <= 1.0) return 1.0;
        double capPct = config.gems().getDouble(pvp ? "gems.runtime.pvp_bonus_cap_pct" : "gems.runtime.pve_bonus_cap_pct", pvp ? 25.0 : 200.0);
        capPct = java.lang.Math.max(0.0, capPct);
        double bonusPct = (multiplier - 1.0) * 100.0;
        if (bonusPct <= capPct) return multiplier;
        return 1.0 + (capPct / 100.0);
    }

    /**
     * Clamps a single gem's reduction to the PvE reduction cap (default 80); non-positive input
     * returns 0.
     */
    private double capReductionPct(Player p, double pct) {
        if (pct <= 0.0) return 0.0;
        boolean pvp = false;
        double cap = config.gems().getDouble(pvp ? "gems.runtime.pvp_damage_reduction_cap_pct" : "gems.runtime.pve_damage_reduction_cap_pct", pvp ? 60.0 : 80.0);
        cap = java.lang.Math.max(0.0, cap);
        return java.lang.Math.min(pct, cap);
    }

    // -----------------------------------------------------------------------------------------
    // Topaz multiplier storage via PDC
    // -----------------------------------------------------------------------------------------

    private void storeTopazMultiplier(Entity projectile, double mult) {
        try {
            PersistentDataContainer pdc = projectile.getPersistentDataContainer();
            pdc.set(keyTopazMult, PersistentDataType.DOUBLE, mult);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the key is absent or reading fails; the caller then leaves the multiplier
     * unchanged.
     */
    private Double readTopazMultiplier(Entity projectile) {
        try {
            return projectile.getPersistentDataContainer().get(keyTopazMult, PersistentDataType.DOUBLE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Clears the Topaz key from a projectile and swallows any failure.
     */
    private void removeTopazMultiplier(Entity projectile) {
        try {
            projectile.getPersistentDataContainer().remove(keyTopazMult);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds the value of every slot holding this gem; missing keys count as 0 and negative values
     * are clamped to 0 per slot, so the sum is never negative.
     */
    private double sumTierValue(ItemStack item, String gemId, String key) {
        if (!itemService.isValid(item)) return 0.0;
        double total = 0.0;
        for (GemSlot slot : parseSlots(item)) {
            if (!gemId.equalsIgnoreCase(slot.id)) continue;
            total += java.lang.Math.max(0.0, config.gems().getDouble("gems.registry." + gemId + ".tiers." + slot.tier + "." + key, 0.0));
        }
        return total;
    }

    /**
     * The first matching slot's value is the starting point even when it is below def; e.g. def
     * 0.95 with slot values 0.9 and 0.8 returns 0.9. def is returned when no slot matches.
     */
    private double maxTierValue(ItemStack item, String gemId, String key, double def) {
        if (!itemService.isValid(item)) return def;
        double m = def;
        boolean found = false;
        for (GemSlot slot : parseSlots(item)) {
            if (!gemId.equalsIgnoreCase(slot.id)) continue;
            double v = config.gems().getDouble("gems.registry." + gemId + ".tiers." + slot.tier + "." + key, def);
            if (!found || v > m) m = v;
            found = true;
        }
        return found ? m : def;
    }

    /**
     * Mirror of maxTierValue: Topaz slots with thresholds 0.9 and 0.8 yield 0.8, the easiest
     * charge requirement.
     */
    private double minTierValue(ItemStack item, String gemId, String key, double def) {
        if (!itemService.isValid(item)) return def;
        double m = def;
        boolean found = false;
        for (GemSlot slot : parseSlots(item)) {
            if (!gemId.equalsIgnoreCase(slot.id)) continue;
            double v = config.gems().getDouble("gems.registry." + gemId + ".tiers." + slot.tier + "." + key, def);
            if (!found || v < m) m = v;
            found = true;
        }
        return found ? m : def;
    }

    /**
     * Plain sum of all four armor pieces with no decay.
     */
    private double sumArmorValue(Player p, String gemId, String key) {
        double total = 0.0;
        for (ItemStack it : armorItems(p)) total += sumTierValue(it, gemId, key);
        return total;
    }

    /**
     * Pieces are sorted from highest to lowest and each later one is scaled by the decay again:
     * 20, 10 and 10 with 0.6 give 20 + 6 + 3.6 = 29.6.
     */
    private double sumArmorValueSoft(Player p, String gemId, String key, double decay) {
        List<Double> values = new ArrayList<>();
        for (ItemStack it : armorItems(p)) {
            double v = sumTierValue(it, gemId, key);
            if (v > 0.0) values.add(v);
        }
        if (values.isEmpty()) return 0.0;
        values.sort(Collections.reverseOrder());

        // Decay is clamped to 0–1, so 0 keeps only the best piece and 1 is a plain sum.
        double factor = java.lang.Math.max(0.0, java.lang.Math.min(decay, 1.0));
        double total = 0.0;
        double mult = 1.0;
        for (double v : values) {
            total += v * mult;
            mult *= factor;
        }
        return total;
    }

    /**
     * Adds the off-hand item to the armor sum; Pyrite uses it for shields.
     */
    private double sumArmorShieldValue(Player p, String gemId, String key) {
        double total = sumArmorValue(p, gemId, key);
        total += sumTierValue(p.getInventory().getItemInOffHand(), gemId, key);
        return total;
    }

    /**
     * A piece without the gem returns def, so the result is never below def as long as there are
     * armor entries.
     */
    private double maxArmorValue(Player p, String gemId, String key, double def) {
        double m = def;
        boolean found = false;
        for (ItemStack it : armorItems(p)) {
            double v = maxTierValue(it, gemId, key, def);
            if (!found || v > m) m = v;
            found = true;
        }
        return found ? m : def;
    }

    /**
     * Takes the larger of the armor maximum and the off-hand maximum.
     */
    private double maxArmorShieldValue(Player p, String gemId, String key, double def) {
        double m = maxArmorValue(p, gemId, key, def);
        double off = maxTierValue(p.getInventory().getItemInOffHand(), gemId, key, def);
        return java.lang.Math.max(m, off);
    }

    /**
     * Counts pieces rather than slots: a helmet with two Lapis Core slots counts once.
     */
    private int countArmorGemPieces(Player p, String gemId) {
        int count = 0;
        for (ItemStack it : armorItems(p)) {
            if (!itemService.isValid(it)) continue;
            for (GemSlot slot : parseSlots(it)) {
                if (gemId.equalsIgnoreCase(slot.id)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Adds at most one for the off-hand item to the armor count.
     */
    private int countArmorShieldGemPieces(Player p, String gemId) {
        int count = countArmorGemPieces(p, gemId);
        ItemStack off = p.getInventory().getItemInOffHand();
        if (itemService.isValid(off)) {
            for (GemSlot slot : parseSlots(off)) {
                if (gemId.equalsIgnoreCase(slot.id)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Zero or negative bases give 0, and one piece keeps the base. Each extra piece removes
     * reductionPerExtraPiece, capped at maxTotalReduction; e.g. 5 pieces at 0.12 would be 0.48,
     * which the cap of 0.40 lowers.
     */
    private double scaleCooldown(double baseCooldown, int pieces, double reductionPerExtraPiece, double maxTotalReduction) {
        if (baseCooldown <= 0.0) return 0.0;
        if (pieces <= 1) return baseCooldown;
        double reduction = (pieces - 1) * reductionPerExtraPiece;
        reduction = java.lang.Math.max(0.0, java.lang.Math.min(reduction, maxTotalReduction));
        return java.lang.Math.max(0.0, baseCooldown * (1.0 - reduction));
    }

    /**
     * Always helmet, chestplate, leggings and boots in that order unless getInventory throws;
     * entries can be empty slots, which the tier helpers screen with isValid.
     */
    private List<ItemStack> armorItems(Player p) {
        List<ItemStack> list = new ArrayList<>();
        try {
            PlayerInventory inv = p.getInventory();
            list.add(inv.getHelmet());
            list.add(inv.getChestplate());
            list.add(inv.getLeggings());
            list.add(inv.getBoots());
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Repeated lookups for the same slot list reuse the parsed result; the cache is keyed by the
     * list's hash and checked with equals.
     */
    private List<GemSlot> parseSlots(ItemStack item) {
        List<String> raw = itemService.getGemSlotsSnapshot(item);
        if (raw.isEmpty()) return List.of();
        // hashCode & 255 maps any hash, including negative ones, into 0–255.
        int index = raw.hashCode() & (parsedSlots.length() - 1);
        ParsedSlots cached = parsedSlots.get(index);
        if (cached != null && cached.raw.equals(raw)) return cached.slots;

        List<GemSlot> decoded = decodeSlots(raw);
        int characters = 0;
        for (String entry : raw) characters += entry.length();
        // Only lists with at most 64 entries and 8192 characters in total are cached; longer ones
        // are parsed on every call.
        if (raw.size() <= 64 && characters <= 8192)
            parsedSlots.set(index, new ParsedSlots(raw, decoded));
        return decoded;
    }

    /**
     * Parses entries like "theosis:ruby@3" into id "theosis:ruby" with tier 3. Entries without an
     * '@', with a leading or trailing '@', or with an unparseable tier keep tier 1; tiers below 1
     * become 1; blank and "empty" entries are dropped.
     */
    static List<GemSlot> decodeSlots(List<String> raw) {
        List<GemSlot> out = new ArrayList<>(raw.size());
        for (String entry : raw) {
            if (entry == null || entry.isBlank() || entry.equalsIgnoreCase("empty")) continue;
            String id = entry;
            int tier = 1;
            // lastIndexOf means only the final '@' separates the tier, so ids may contain '@'.
            int idx = entry.lastIndexOf('@');
            if (idx > 0 && idx < entry.length() - 1) {
                id = entry.substring(0, idx);
                try {
                    tier = Integer.parseInt(entry.substring(idx + 1));
                } catch (Exception ignored) {
                }
            }
            out.add(new GemSlot(id.toLowerCase(Locale.ROOT), Math.max(1, tier)));
        }
        // Returns an unmodifiable copy, so cached lists cannot be changed by callers.
        return List.copyOf(out);
    }

    /**
     * Approximates a critical hit: airborne with positive fall distance, outside water and not
     * riding.
     */
    private boolean isCritLike(Player attacker) {
        if (attacker.isOnGround()) return false;
        if (attacker.getFallDistance() <= 0.0f) return false;
        if (attacker.isInWater()) return false;
        if (attacker.isInsideVehicle()) return false;
        return true;
    }

    /**
     * Mutable combo state for a single attacker, created on demand by computeIfAbsent; its fields
     * are updated without locking.
     */
    private static final class ComboState {
        long lastHitMs = 0L;
        int stacks = 0;
        UUID lastTarget = null;
    }

    /**
     * Keeps the raw list beside the parsed one so a hash collision is detected by equals instead
     * of returning the wrong slots.
     */
    private record ParsedSlots(List<String> raw, List<GemSlot> slots) {}

    /**
     * Tier is at least 1 and id is lowercase; it is package-private so decodeSlots can be used
     * without an instance.
     */
    record GemSlot(String id, int tier) {}
}
