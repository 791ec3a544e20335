/*
 * Makes some drowned a tougher, armed variant: register adds the handler to the registry for
 * drowned, and decorateOnSpawn tags the mob and changes its health, speed, attack, knockback
 * resistance and gear in one pass.
 */
package Draratec.theosis.variants;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class VariantD_Mariner implements VariantHandler {

    public static VariantD_Mariner H;
    private static final String ID = "drowned.mariner";

    private final VariantUtil u;
    private final Plugin plugin;

    private double chance = 0.10;     // 10%

    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v){ this.visuals = v; }

    private VariantD_Mariner(VariantUtil util, Plugin plugin) {
        this.u = util; this.plugin = plugin;
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantD_Mariner(util, plugin);
        reg.register(EntityType.DROWNED, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity e, CreatureSpawnEvent ev) {
        if (!(e instanceof Drowned d)) return;

        u.tagVariant(d, ID);
        // Adds 8 health, four hearts, before speed is multiplied by 1.5.
        u.addHealth(d, 8.0);
        u.multSpeed(d, 1.50);

        AttributeInstance atkSp = d.getAttribute(Attribute.GENERIC_ATTACK_SPEED);
        if (atkSp != null) {
            double base = atkSp.getBaseValue();
            // Attack speed is raised to at least 6.0 and never lowered; the +2 attack damage
            // branch runs only when the attack speed attribute is absent.
            atkSp.setBaseValue(Math.max(base, 6.0));
        } else {
            AttributeInstance dmg = d.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (dmg != null) dmg.setBaseValue(dmg.getBaseValue() + 2.0);
        }

        AttributeInstance kb = d.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        // Knockback resistance rises by 0.25, capped at 1.0, so 0.9 becomes 1.0.
        if (kb != null) kb.setBaseValue(Math.min(1.0, kb.getBaseValue() + 0.25));

        // The second armor argument is null, while the other three are a turtle helmet, chainmail
        // leggings and chainmail boots.
        u.equipArmor(d,
                new ItemStack(Material.TURTLE_HELMET),
                null,
                new ItemStack(Material.CHAINMAIL_LEGGINGS),
                new ItemStack(Material.CHAINMAIL_BOOTS)
        );
        // Gives a trident, with null for the second hand argument.
        u.equipHand(d, new ItemStack(Material.TRIDENT), null);
    }
}
