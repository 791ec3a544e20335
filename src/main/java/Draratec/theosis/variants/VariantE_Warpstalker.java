/*
 * Gives some endermen a hit that displaces the victim. decorateOnSpawn only tags them. onDamage
 * acts when a tagged enderman damages a living entity and its cooldown has passed: it tries to
 * move the victim to a nearby open spot, then applies nausea and plays the teleport sound.
 */
package Draratec.theosis.variants;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VariantE_Warpstalker implements VariantHandler {

    public static VariantE_Warpstalker H;
    private static final String ID = "enderman.warpstalker";

    private final VariantUtil u;
    private final Plugin plugin;

    private double chance = 0.10;
    private long   cdMs = 6000L;
    private int    radius = 6;

    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v){ this.visuals = v; }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantE_Warpstalker(util, plugin);
        reg.register(EntityType.ENDERMAN, H.chance, H);
    }
    private VariantE_Warpstalker(VariantUtil util, Plugin plugin) {
        this.u = util; this.plugin = plugin;
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity e, CreatureSpawnEvent ev) {
        if (!(e instanceof Enderman en)) return;
        u.tagVariant(en, ID);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Enderman en)) return;

        if (!u.isVariant(en, ID)) return;
        // The visuals hook runs for every damage event from a tagged enderman, before the target
        // type and the cooldown are checked.
        if (visuals != null) visuals.onAbility(en, ID);

        if (e.getEntity() instanceof LivingEntity le) {

            long now = System.currentTimeMillis();
            // With cdMs at 6000, cdReady allows one displacement per six seconds for each
            // enderman.
            if (!u.cdReady(en, now, cdMs)) return;

            Location base = le.getLocation();
            // Up to 10 random spots are tried; if none fits, the victim stays where it is but
            // still gets nausea and the sound.
            for (int tries=0; tries<10; tries++) {
                double a = u.rng().nextDouble() * Math.PI * 2;
                // The distance is uniform between 2 and radius: with radius 6 and a draw of 0.5, r
                // = 2 + 0.5 * 4 = 4 blocks.
                double r = 2 + u.rng().nextDouble() * (radius-2);
                Location cand = base.clone().add(Math.cos(a)*r, 0, Math.sin(a)*r);
                cand.setY(base.getY());
                // The candidate stays at the target's own height; a column without head room or
                // without solid ground under the feet there is skipped.
                if (!le.getWorld().getBlockAt(cand.clone().add(0, 1, 0)).getType().isAir()) continue;
                if (!le.getWorld().getBlockAt(cand.clone().add(0, -1, 0)).getType().isSolid()) continue;
                // The feet block must be air as well, so a spot qualifies only with a two-block
                // air gap above a solid floor.
                if (le.getWorld().getBlockAt(cand).getType().isAir()) {
                    le.teleport(cand);
                    break;
                }
            }

            // Nausea lasts 60 ticks, three seconds, at amplifier 0.
            le.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 60, 0, true, true, true));
            en.getWorld().playSound(en.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 1f, 1f);
        }
    }
}
