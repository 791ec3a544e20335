/*
 * Defines the 25 passive gem singletons and a lookup registry over them. Each gem is bound to a
 * gear category and its per-tier values. Subclasses pass a bare id, a visual id, a Gear and their
 * tier values to the constructor. They then either override offense or defense or add their own
 * event hooks, and those hooks read the tier value through PassiveGemEffects. Gear decides which
 * item materials a gem may sit on. Callers find a gem by its full namespaced id through fromId, or
 * walk a copy of the registry from values().
 */
package draratec.theosis.modules.gems;

import java.util.Locale;

import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.impl.AgateGem;
import draratec.theosis.modules.gems.impl.AlexandriteGem;
import draratec.theosis.modules.gems.impl.AmazoniteGem;
import draratec.theosis.modules.gems.impl.AmetrineGem;
import draratec.theosis.modules.gems.impl.AndalusiteGem;
import draratec.theosis.modules.gems.impl.ApatiteGem;
import draratec.theosis.modules.gems.impl.AventurineGem;
import draratec.theosis.modules.gems.impl.CarnelianGem;
import draratec.theosis.modules.gems.impl.CelestineGem;
import draratec.theosis.modules.gems.impl.ChrysocollaGem;
import draratec.theosis.modules.gems.impl.DiamondGem;
import draratec.theosis.modules.gems.impl.HeliotropeGem;
import draratec.theosis.modules.gems.impl.IoliteGem;
import draratec.theosis.modules.gems.impl.KunziteGem;
import draratec.theosis.modules.gems.impl.MoonstoneGem;
import draratec.theosis.modules.gems.impl.MossAgateGem;
import draratec.theosis.modules.gems.impl.PearlGem;
import draratec.theosis.modules.gems.impl.RhodoliteGem;
import draratec.theosis.modules.gems.impl.SeleniteGem;
import draratec.theosis.modules.gems.impl.SerpentineGem;
import draratec.theosis.modules.gems.impl.ShungiteGem;
import draratec.theosis.modules.gems.impl.SpinelGem;
import draratec.theosis.modules.gems.impl.TanzaniteGem;
import draratec.theosis.modules.gems.impl.TourmalineGem;
import draratec.theosis.modules.gems.impl.ZirconGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public abstract class PassiveGem implements GemType {
    /**
     * Each constant is one shared instance. These declarations must stay above ALL, because static
     * initializers run top to bottom and ALL would otherwise capture null references.
     */
    public static final SpinelGem SPINEL=new SpinelGem(); public static final IoliteGem IOLITE=new IoliteGem(); public static final HeliotropeGem HELIOTROPE=new HeliotropeGem();
    public static final AlexandriteGem ALEXANDRITE=new AlexandriteGem(); public static final TanzaniteGem TANZANITE=new TanzaniteGem(); public static final TourmalineGem TOURMALINE=new TourmalineGem();
    public static final CarnelianGem CARNELIAN=new CarnelianGem(); public static final RhodoliteGem RHODOLITE=new RhodoliteGem(); public static final DiamondGem DIAMOND=new DiamondGem();
    public static final AgateGem AGATE=new AgateGem(); public static final MoonstoneGem MOONSTONE=new MoonstoneGem(); public static final SerpentineGem SERPENTINE=new SerpentineGem();
    public static final CelestineGem CELESTINE=new CelestineGem(); public static final ShungiteGem SHUNGITE=new ShungiteGem(); public static final KunziteGem KUNZITE=new KunziteGem();
    public static final PearlGem PEARL=new PearlGem(); public static final ApatiteGem APATITE=new ApatiteGem(); public static final ZirconGem ZIRCON=new ZirconGem();
    public static final AndalusiteGem ANDALUSITE=new AndalusiteGem(); public static final AventurineGem AVENTURINE=new AventurineGem(); public static final MossAgateGem MOSS_AGATE=new MossAgateGem();
    public static final ChrysocollaGem CHRYSOCOLLA=new ChrysocollaGem(); public static final AmetrineGem AMETRINE=new AmetrineGem(); public static final SeleniteGem SELENITE=new SeleniteGem(); public static final AmazoniteGem AMAZONITE=new AmazoniteGem();
    /**
     * Matching is done only by Material name suffix or by fixed materials, and the composite
     * categories delegate to the simple ones. For example, WEAPON accepts MELEE or RANGED items
     * plus the trident and anything named MACE, and DURABLE takes any material with a positive max
     * durability. The _AXE suffix does not catch DIAMOND_PICKAXE, since that name ends in KAXE, so
     * MELEE leaves pickaxes out.
     */
    public enum Gear { MELEE,RANGED,WEAPON,CHEST,BOOTS,ARMOR,HELMET,PICKAXE,DURABLE,HOE,ROD,TOOL; public boolean accepts(Material m){ String n=m.name(); return switch(this){case MELEE->n.endsWith("_SWORD")||n.endsWith("_AXE"); case RANGED->m==Material.BOW||m==Material.CROSSBOW; case WEAPON->MELEE.accepts(m)||RANGED.accepts(m)||m==Material.TRIDENT||n.equals("MACE"); case CHEST->n.endsWith("_CHESTPLATE"); case BOOTS->n.endsWith("_BOOTS"); case ARMOR->CHEST.accepts(m)||BOOTS.accepts(m)||HELMET.accepts(m)||n.endsWith("_LEGGINGS"); case HELMET->n.endsWith("_HELMET"); case PICKAXE->n.endsWith("_PICKAXE"); case DURABLE->m.getMaxDurability()>0; case HOE->n.endsWith("_HOE"); case ROD->m==Material.FISHING_ROD; case TOOL->PICKAXE.accepts(m)||HOE.accepts(m)||n.endsWith("_AXE")||n.endsWith("_SHOVEL")||m==Material.SHEARS;};}}
    /**
     * Registry used by fromId and values(), in this order. A new gem must be listed here as well
     * as declared above, or fromId will not find it.
     */
    private static final PassiveGem[] ALL=new PassiveGem[]{SPINEL,IOLITE,HELIOTROPE,ALEXANDRITE,TANZANITE,TOURMALINE,CARNELIAN,RHODOLITE,DIAMOND,AGATE,MOONSTONE,SERPENTINE,CELESTINE,SHUNGITE,KUNZITE,PEARL,APATITE,ZIRCON,ANDALUSITE,AVENTURINE,MOSS_AGATE,CHRYSOCOLLA,AMETRINE,SELENITE,AMAZONITE};
    private final String id, visual; private final Gear gear; private final double[] values;
    /**
     * Both ids get the theosis: prefix, so subclasses pass bare names. The tier values are cloned
     * so the caller's varargs array cannot change them later.
     */
    protected PassiveGem(String id,String visual,Gear gear,double... values){this.id="theosis:"+id;this.visual="theosis:"+visual;this.gear=gear;this.values=values.clone();}
    @Override public String id(){return id;} @Override public Material material(){return Material.BRICK;} @Override public int maxTier(){return 3;} @Override public int defaultWeight(){return 5;}
    /**
     * defaultValue clamps the tier to 1..3 before indexing, so tier 0 reads values[0] and tier 7
     * reads values[2]; this needs at least three values. accepts returns false for a null
     * material.
     */
    public String visualId(){return visual;} public Gear gear(){return gear;} public double defaultValue(int tier){return values[Math.max(1,Math.min(3,tier))-1];} public boolean accepts(Material material){return material!=null&&gear.accepts(material);}
    /**
     * values() hands out a copy, so callers cannot reorder or overwrite the registry. fromId
     * lowercases with Locale.ROOT and compares against the prefixed id. So THEOSIS:AGATE finds
     * AGATE, while a bare agate or a null id returns null.
     */
    public static PassiveGem[] values(){return ALL.clone();} public static PassiveGem fromId(String id){if(id==null) return null; String normalized=id.toLowerCase(Locale.ROOT); for(PassiveGem gem:ALL) if(gem.id().equals(normalized)) return gem; return null;}
    /**
     * Gems without an attack effect contribute zero. Overrides receive the weapon, the target,
     * whether the hit was a projectile, the attacker's health figures and the squared distance.
     */
    public double offense(PassiveGemEffects effects,ItemStack weapon,LivingEntity target,boolean projectile,double attackerHealthPct,double attackerMaxHealth,double distanceSquared){return 0.0;}
    /**
     * Gems without a protective effect contribute zero. Armor gems override this to return a value
     * for specific damage causes.
     */
    public double defense(PassiveGemEffects effects,Player p,EntityDamageEvent.DamageCause cause){return 0.0;}
}
