/*
 * Husk variant that summons armed zombie minions. A share of spawning husks, optionally only in
 * desert and badlands biomes, is tagged and gains health and a golden helmet. Gaining a target and
 * being damaged both call trySummon, which goes through one per-mob cooldown check. Each summon
 * spawns the configured number of zombies, each holding an iron axe or sword, aimed at the given
 * target.
 */
package Draratec.theosis.variants;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class VariantZ_Mummified implements VariantHandler {
    public static VariantZ_Mummified H;

    private static final String ID = "zombie.mummified";
    private final VariantUtil u;
    private final Plugin plugin;

    // Config
    private double chance = 0.60;           // 60% Husks
    private int minions = 4;
    private long summonCdMs = 10_000;
    private boolean desertOnly = false;     // por si quieres restringir por bioma

    private VariantZ_Mummified(VariantUtil u, Plugin plugin){ this.u=u; this.plugin=plugin; }

    public static void register(VariantRegistry reg, VariantUtil u, Plugin plugin){
        H = new VariantZ_Mummified(u, plugin);

        var cfg = plugin.getConfig().getConfigurationSection("variants.mummified");
        if (cfg != null){
            H.chance       = cfg.getDouble("chance", H.chance);
            // Negative counts are clamped to 0; then trySummon spawns nothing but still plays its
            // sound.
            H.minions      = Math.max(0, cfg.getInt("minions", H.minions));
            // Replaced by summon_cd_seconds times 1000 when the section exists, with 10 s if the
            // key is absent.
            H.summonCdMs   = 1000L * cfg.getInt("summon_cd_seconds", 10);
            H.desertOnly   = cfg.getBoolean("desert_only", false);
        }
        reg.register(EntityType.HUSK, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Husk z)) return;

        // With desertOnly set, husks outside the four listed biomes stay untagged, so the other
        // hooks ignore them.
        if (desertOnly){
            var b = z.getLocation().getBlock().getBiome();
            if (!(b == Biome.DESERT || b == Biome.BADLANDS || b == Biome.ERODED_BADLANDS || b == Biome.WOODED_BADLANDS)) return;
        }

        u.tagVariant(z, ID);
        u.addHealth(z, 5.0); // ~2.5 corazones extra
        z.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
        z.getEquipment().setHelmetDropChance(0f);
    }

    @Override
    public void onTarget(EntityTargetEvent e) {
        // Matches Zombie rather than Husk; Husk is a Zombie subtype, and the tag check decides.
        if (!(e.getEntity() instanceof Zombie z)) return;
        if (e.getTarget() == null) return;
        if (!u.isVariant(z, ID)) return;

        trySummon(z, (LivingEntity) e.getTarget(), System.currentTimeMillis());
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Zombie z)) return;
        if (!u.isVariant(z, ID)) return;

        // When the damager isn't living, for example an arrow, the husk's current target is used
        // instead; if that is null, the minions spawn with no target.
        LivingEntity t = (e.getDamager() instanceof LivingEntity le) ? le : z.getTarget();
        trySummon(z, t, System.currentTimeMillis());
    }

    private void trySummon(Zombie z, LivingEntity target, long now){
        if (!u.cdReady(z, now, summonCdMs)) return;
        for (int i=0;i<minions;i++){
            // Every minion spawns at the husk's own location.
            Zombie min = (Zombie) z.getWorld().spawnEntity(z.getLocation(), EntityType.ZOMBIE);
            // Each minion has an even chance of an axe or a sword, and a drop chance of 0 keeps
            // the weapon from dropping.
            boolean axe = u.rng().nextBoolean();
            min.getEquipment().setItemInMainHand(new ItemStack(axe ? Material.IRON_AXE : Material.IRON_SWORD));
            min.getEquipment().setItemInMainHandDropChance(0f);
            if (target != null) min.setTarget(target);
        }
        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, SoundCategory.HOSTILE, 1f, 0.6f);
    }
}
