/*
 * Gives the boss speed at amplifier 1 whenever the 12-second "generic_burst" cooldown is ready. It
 * ignores the target, the mob handle and the rarity.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffectType;

final class GenericBoss implements BossBehavior {

    @Override
    public String id() {
        return "GENERIC";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        if (!cooldowns.ready("generic_burst", now, 12_000L)) {
            return;
        }

        boss.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 80, 1));
    }
}
