/*
 * Builds and tears down the perk feature. enable creates a perk registry, an item service and a
 * roll service, registers the perk definitions, then builds many runtime listeners, hooks them
 * into Bukkit event dispatch and starts those that run their own work. disable walks the same
 * objects in a fixed order, closing or unregistering each one and setting its field back to null,
 * so a later enable starts from empty fields. Five listeners depend on the Adventure text library
 * and are skipped, with an info log, when it is absent. Some objects are passed into later
 * constructors: the equipped-perk cache, the chest elytra listener and the hemorrhage listener.
 * That fixes the order in which enable must create them and the order in which disable closes
 * them.
 */
package draratec.theosis.modules.perks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.compat.BedrockPerkCompatibilityListener;
import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.perks.generation.PerkRollService;
import draratec.theosis.modules.perks.impl.AbyssalWardPerk;
import draratec.theosis.modules.perks.impl.AdrenalPulsePerk;
import draratec.theosis.modules.perks.impl.AnchorPlatePerk;
import draratec.theosis.modules.perks.impl.AngledShotPerk;
import draratec.theosis.modules.perks.impl.AquaGillsPerk;
import draratec.theosis.modules.perks.impl.AquaLancePerk;
import draratec.theosis.modules.perks.impl.AreaMinerPerk;
import draratec.theosis.modules.perks.impl.ArrowCatcherPerk;
import draratec.theosis.modules.perks.impl.ArrowTravelPerk;
import draratec.theosis.modules.perks.impl.ArtisansPosturePerk;
import draratec.theosis.modules.perks.impl.AutoFeedPerk;
import draratec.theosis.modules.perks.impl.BeaconPointPerk;
import draratec.theosis.modules.perks.impl.BeekeeperVestPerk;
import draratec.theosis.modules.perks.impl.BerserkerHastePerk;
import draratec.theosis.modules.perks.impl.BlindSpotPerk;
import draratec.theosis.modules.perks.impl.BloodBladePerk;
import draratec.theosis.modules.perks.impl.BucketBoltPerk;
import draratec.theosis.modules.perks.impl.BuildersDebarkingPerk;
import draratec.theosis.modules.perks.impl.BuildersEyePerk;
import draratec.theosis.modules.perks.impl.BuildersMemoryPerk;
import draratec.theosis.modules.perks.impl.CampfireSpiritPerk;
import draratec.theosis.modules.perks.impl.CaveLightPerk;
import draratec.theosis.modules.perks.impl.CavityEchoPerk;
import draratec.theosis.modules.perks.impl.ChallengersBellPerk;
import draratec.theosis.modules.perks.impl.ChestElytraPerk;
import draratec.theosis.modules.perks.impl.ClarityPerk;
import draratec.theosis.modules.perks.impl.CleanseStitchPerk;
import draratec.theosis.modules.perks.impl.CollapseInstinctPerk;
import draratec.theosis.modules.perks.impl.ContainmentWallPerk;
import draratec.theosis.modules.perks.impl.CritAxePerk;
import draratec.theosis.modules.perks.impl.CropTransplantPerk;
import draratec.theosis.modules.perks.impl.DeepFocusPerk;
import draratec.theosis.modules.perks.impl.DeepPocketsPerk;
import draratec.theosis.modules.perks.impl.DestinationSealPerk;
import draratec.theosis.modules.perks.impl.DirectedFellingPerk;
import draratec.theosis.modules.perks.impl.DispellingEdgePerk;
import draratec.theosis.modules.perks.impl.DuraNegatePerk;
import draratec.theosis.modules.perks.impl.EchoStrikePerk;
import draratec.theosis.modules.perks.impl.EmbersPactPerk;
import draratec.theosis.modules.perks.impl.EmergencyStitchPerk;
import draratec.theosis.modules.perks.impl.EnderblockPerk;
import draratec.theosis.modules.perks.impl.EnduranceMountPerk;
import draratec.theosis.modules.perks.impl.EnemySensePerk;
import draratec.theosis.modules.perks.impl.EscortBondPerk;
import draratec.theosis.modules.perks.impl.ExecutorsBountyPerk;
import draratec.theosis.modules.perks.impl.ExpeditionCaravanPerk;
import draratec.theosis.modules.perks.impl.ExpertComposterPerk;
import draratec.theosis.modules.perks.impl.ExplorersBaitPerk;
import draratec.theosis.modules.perks.impl.ExtendedFusePerk;
import draratec.theosis.modules.perks.impl.FarSightedPerk;
import draratec.theosis.modules.perks.impl.FeatherTreadPerk;
import draratec.theosis.modules.perks.impl.FeatherWeightPerk;
import draratec.theosis.modules.perks.impl.FieldRopePerk;
import draratec.theosis.modules.perks.impl.FireWardPerk;
import draratec.theosis.modules.perks.impl.FireproofWrappingPerk;
import draratec.theosis.modules.perks.impl.FlameTouchPerk;
import draratec.theosis.modules.perks.impl.FlightBootsPerk;
import draratec.theosis.modules.perks.impl.FocusedShotPerk;
import draratec.theosis.modules.perks.impl.ForagersSpearPerk;
import draratec.theosis.modules.perks.impl.ForestRenewalPerk;
import draratec.theosis.modules.perks.impl.FortressStepPerk;
import draratec.theosis.modules.perks.impl.FragmentReadingPerk;
import draratec.theosis.modules.perks.impl.FurPaddingPerk;
import draratec.theosis.modules.perks.impl.FurnaceHeatPerk;
import draratec.theosis.modules.perks.impl.FuseDelayerPerk;
import draratec.theosis.modules.perks.impl.GaleForcePerk;
import draratec.theosis.modules.perks.impl.GentleMoltingPerk;
import draratec.theosis.modules.perks.impl.GentleSoilPerk;
import draratec.theosis.modules.perks.impl.GlancingPlatePerk;
import draratec.theosis.modules.perks.impl.GluttonysBagPerk;
import draratec.theosis.modules.perks.impl.GrappleBoltPerk;
import draratec.theosis.modules.perks.impl.GravityCrushPerk;
import draratec.theosis.modules.perks.impl.GravityWellPerk;
import draratec.theosis.modules.perks.impl.GuardBreakPerk;
import draratec.theosis.modules.perks.impl.GuardBreakerPerk;
import draratec.theosis.modules.perks.impl.GuardianThrustPerk;
import draratec.theosis.modules.perks.impl.GuardiansSoulPerk;
import draratec.theosis.modules.perks.impl.GunpowderTouchPerk;
import draratec.theosis.modules.perks.impl.HarpoonTugPerk;
import draratec.theosis.modules.perks.impl.HarvesterPerk;
import draratec.theosis.modules.perks.impl.HawkEyePerk;
import draratec.theosis.modules.perks.impl.HawksSightPerk;
import draratec.theosis.modules.perks.impl.HellRiftPerk;
import draratec.theosis.modules.perks.impl.HemorrhagePerk;
import draratec.theosis.modules.perks.impl.HerbalWardPerk;
import draratec.theosis.modules.perks.impl.HuntersAimPerk;
import draratec.theosis.modules.perks.impl.HuntersFangPerk;
import draratec.theosis.modules.perks.impl.HuntersMarkPerk;
import draratec.theosis.modules.perks.impl.IceGripPerk;
import draratec.theosis.modules.perks.impl.ImpalePerk;
import draratec.theosis.modules.perks.impl.IronStomachPerk;
import draratec.theosis.modules.perks.impl.KeepDistancePerk;
import draratec.theosis.modules.perks.impl.KineticParryPerk;
import draratec.theosis.modules.perks.impl.KineticSparkPerk;
import draratec.theosis.modules.perks.impl.KnockbackBracePerk;
import draratec.theosis.modules.perks.impl.LastFootholdPerk;
import draratec.theosis.modules.perks.impl.LastStandPerk;
import draratec.theosis.modules.perks.impl.LavaWalkPerk;
import draratec.theosis.modules.perks.impl.LeakSealPerk;
import draratec.theosis.modules.perks.impl.LifestealAbsorbPerk;
import draratec.theosis.modules.perks.impl.LightReadingPerk;
import draratec.theosis.modules.perks.impl.LightStepPerk;
import draratec.theosis.modules.perks.impl.LightweightPerk;
import draratec.theosis.modules.perks.impl.LightweightSnipperPerk;
import draratec.theosis.modules.perks.impl.LiveFishingPerk;
import draratec.theosis.modules.perks.impl.LoyalSentryPerk;
import draratec.theosis.modules.perks.impl.LungePerk;
import draratec.theosis.modules.perks.impl.MarkPreyPerk;
import draratec.theosis.modules.perks.impl.MartialWhirlwindPerk;
import draratec.theosis.modules.perks.impl.MaxHealthPerk;
import draratec.theosis.modules.perks.impl.MercifulScabbardPerk;
import draratec.theosis.modules.perks.impl.MotionTrackerPerk;
import draratec.theosis.modules.perks.impl.NaturalistsGuidePerk;
import draratec.theosis.modules.perks.impl.NightwatchPerk;
import draratec.theosis.modules.perks.impl.OrderedSowingPerk;
import draratec.theosis.modules.perks.impl.OrderedUnloadingPerk;
import draratec.theosis.modules.perks.impl.OverheatPerk;
import draratec.theosis.modules.perks.impl.PackDisciplinePerk;
import draratec.theosis.modules.perks.impl.ParryStepPerk;
import draratec.theosis.modules.perks.impl.PasoAgilPerk;
import draratec.theosis.modules.perks.impl.PathMemoryPerk;
import draratec.theosis.modules.perks.impl.PegasusMountPerk;
import draratec.theosis.modules.perks.impl.PiercingGalePerk;
import draratec.theosis.modules.perks.impl.PiercingTipPerk;
import draratec.theosis.modules.perks.impl.PinchTendonPerk;
import draratec.theosis.modules.perks.impl.PocketAlchemyPerk;
import draratec.theosis.modules.perks.impl.PocketIrrigationPerk;
import draratec.theosis.modules.perks.impl.PottersPatternPerk;
import draratec.theosis.modules.perks.impl.PreciseChiselPerk;
import draratec.theosis.modules.perks.impl.PreciseStrikePerk;
import draratec.theosis.modules.perks.impl.PrecisionSilkPerk;
import draratec.theosis.modules.perks.impl.ProspectorPingPerk;
import draratec.theosis.modules.perks.impl.ProvisionGuardPerk;
import draratec.theosis.modules.perks.impl.PurifyingGuardPerk;
import draratec.theosis.modules.perks.impl.QuickHandsPerk;
import draratec.theosis.modules.perks.impl.QuiverMasteryPerk;
import draratec.theosis.modules.perks.impl.RallyFlarePerk;
import draratec.theosis.modules.perks.impl.ReapersHarvestPerk;
import draratec.theosis.modules.perks.impl.RecallBoltPerk;
import draratec.theosis.modules.perks.impl.ReelStepPerk;
import draratec.theosis.modules.perks.impl.ReflectProjectilesPerk;
import draratec.theosis.modules.perks.impl.RelicConservationPerk;
import draratec.theosis.modules.perks.impl.RepulsionGuardPerk;
import draratec.theosis.modules.perks.impl.RescueArrowPerk;
import draratec.theosis.modules.perks.impl.RestfulVigilPerk;
import draratec.theosis.modules.perks.impl.ReturnScentPerk;
import draratec.theosis.modules.perks.impl.RhythmMinerPerk;
import draratec.theosis.modules.perks.impl.RicochetRecallPerk;
import draratec.theosis.modules.perks.impl.RuinsProbePerk;
import draratec.theosis.modules.perks.impl.RuralCamouflagePerk;
import draratec.theosis.modules.perks.impl.SafeLandingPerk;
import draratec.theosis.modules.perks.impl.SecondWindPerk;
import draratec.theosis.modules.perks.impl.SeismicSlamPerk;
import draratec.theosis.modules.perks.impl.ShatteringThrustPerk;
import draratec.theosis.modules.perks.impl.ShearingStrikePerk;
import draratec.theosis.modules.perks.impl.ShelterDomePerk;
import draratec.theosis.modules.perks.impl.ShieldBashPerk;
import draratec.theosis.modules.perks.impl.ShrapnelBoltPerk;
import draratec.theosis.modules.perks.impl.SnareBoltPerk;
import draratec.theosis.modules.perks.impl.SoulboundPerk;
import draratec.theosis.modules.perks.impl.SplitshotPerk;
import draratec.theosis.modules.perks.impl.SpringLegsPerk;
import draratec.theosis.modules.perks.impl.StepHighPerk;
import draratec.theosis.modules.perks.impl.StormJavelinPerk;
import draratec.theosis.modules.perks.impl.StringWeaverPerk;
import draratec.theosis.modules.perks.impl.SturdyGripPerk;
import draratec.theosis.modules.perks.impl.SupplyArrowPerk;
import draratec.theosis.modules.perks.impl.SureHoofPerk;
import draratec.theosis.modules.perks.impl.SurveyBoltPerk;
import draratec.theosis.modules.perks.impl.SustainablePruningPerk;
import draratec.theosis.modules.perks.impl.SwiftLeggingsPerk;
import draratec.theosis.modules.perks.impl.SwiftPickupPerk;
import draratec.theosis.modules.perks.impl.SwiftstepPerk;
import draratec.theosis.modules.perks.impl.SwitchBoltPerk;
import draratec.theosis.modules.perks.impl.TacticalExchangePerk;
import draratec.theosis.modules.perks.impl.TendonNickPerk;
import draratec.theosis.modules.perks.impl.ThornsLitePerk;
import draratec.theosis.modules.perks.impl.ThreatPingPerk;
import draratec.theosis.modules.perks.impl.ThunderChargePerk;
import draratec.theosis.modules.perks.impl.TideHelmPerk;
import draratec.theosis.modules.perks.impl.ToolAffinityPerk;
import draratec.theosis.modules.perks.impl.TorchPlacerPerk;
import draratec.theosis.modules.perks.impl.ToxicBitePerk;
import draratec.theosis.modules.perks.impl.TrappersStepPerk;
import draratec.theosis.modules.perks.impl.TravelersPathPerk;
import draratec.theosis.modules.perks.impl.UndeadParasolPerk;
import draratec.theosis.modules.perks.impl.VacuumPopPerk;
import draratec.theosis.modules.perks.impl.VenomousVeinsPerk;
import draratec.theosis.modules.perks.impl.VoidSatchelPerk;
import draratec.theosis.modules.perks.impl.VoidTetherPerk;
import draratec.theosis.modules.perks.impl.VoidpiercerPerk;
import draratec.theosis.modules.perks.impl.WanderingForgePerk;
import draratec.theosis.modules.perks.impl.WarMountPerk;
import draratec.theosis.modules.perks.impl.WardAuraPerk;
import draratec.theosis.modules.perks.impl.WarsteedPerk;
import draratec.theosis.modules.perks.impl.WaterSoundingPerk;
import draratec.theosis.modules.perks.impl.WeaknessScannerPerk;
import draratec.theosis.modules.perks.impl.WebEscapePerk;
import draratec.theosis.modules.perks.impl.WetWorkPerk;
import draratec.theosis.modules.perks.impl.WreckEchoPerk;
import draratec.theosis.modules.perks.listener.AquaGillsRuntimeListener;
import draratec.theosis.modules.perks.listener.BerserkerHasteRuntimeListener;
import draratec.theosis.modules.perks.listener.BlindSpotRuntimeListener;
import draratec.theosis.modules.perks.listener.DuraNegateRuntimeListener;
import draratec.theosis.modules.perks.listener.EchoStrikeRuntimeListener;
import draratec.theosis.modules.perks.listener.EquippedPerkCache;
import draratec.theosis.modules.perks.listener.ExecutorsBountyRuntimeListener;
import draratec.theosis.modules.perks.listener.ExpeditionRuntimeSupport;
import draratec.theosis.modules.perks.listener.FireWardRuntimeListener;
import draratec.theosis.modules.perks.listener.FlameTouchRuntimeListener;
import draratec.theosis.modules.perks.listener.FortressStepRuntimeListener;
import draratec.theosis.modules.perks.listener.GaleForceRuntimeListener;
import draratec.theosis.modules.perks.listener.GravityWellRuntimeListener;
import draratec.theosis.modules.perks.listener.KineticParryRuntimeListener;
import draratec.theosis.modules.perks.listener.LastStandRuntimeListener;
import draratec.theosis.modules.perks.listener.LavaWalkRuntimeListener;
import draratec.theosis.modules.perks.listener.NightwatchRuntimeListener;
import draratec.theosis.modules.perks.listener.PerkLocaleSyncListener;
import draratec.theosis.modules.perks.listener.ReapersHarvestRuntimeListener;
import draratec.theosis.modules.perks.listener.ShatteringThrustRuntimeListener;
import draratec.theosis.modules.perks.listener.VenomousVeinsRuntimeListener;
import draratec.theosis.modules.perks.listener.VoidTetherRuntimeListener;
import draratec.theosis.modules.perks.registry.PerkRegistry;

import org.bukkit.entity.Player;

/**
 * Implements the plugin's Module contract under the id "perks". One instance owns every listener,
 * cache and service it creates in enable. Most listeners are constructed with this instance as
 * their first argument, and registry, item service, roll service and plugin are exposed through
 * public accessors.
 */
public final class PerksModule implements draratec.theosis.modules.Module {

    /**
     * Injected by the constructor and never reassigned. config and the item service are the two
     * arguments passed to nearly every runtime listener built in enable. lang reaches only the
     * listeners whose constructors take it, plus the item service and the locale sync listener.
     */
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    /**
     * Created fresh on each enable and never cleared by disable. After a disable the accessors
     * still return the instances from the last enable, and they return null only before the first
     * enable.
     */
    private PerkRegistry registry;
    private TheosisItemService itemService;
    private PerkRollService rollService;

    /**
     * Shared cache created, registered and started in enable before the four listeners that
     * receive it: aqua gills, chest elytra, spring legs and flight boots. disable closes all four
     * of those before it closes the cache itself.
     */
    private EquippedPerkCache equippedPerkCache;
    /**
     * Created after every perk and utility listener, and started whether or not a Bedrock platform
     * plugin is present; the platform check only adds a log line. disable closes it right after
     * the utility runtimes and before any perk listener.
     */
    private BedrockPerkCompatibilityListener bedrockCompatibilityListener;

    // ===== runtime listeners =====
    private PerkLocaleSyncListener perkLocaleSyncListener;
    /**
     * These four fields are typed only as Listener because enable does nothing with them beyond
     * construction and registration. disable can only remove them from every HandlerList, since
     * the static type offers no close to call.
     */
    private org.bukkit.event.Listener lavaWalkRuntimeListener;
    private org.bukkit.event.Listener stepHighRuntimeListener;
    private org.bukkit.event.Listener torchPlacerRuntimeListener;
    private AquaGillsRuntimeListener aquaGillsRuntimeListener;
    private org.bukkit.event.Listener areaMinerRuntimeListener;
    /**
     * Started after registration in enable, and closed in disable without a separate HandlerList
     * unregister call.
     */
    private draratec.theosis.modules.perks.listener.AutoFeedRuntimeListener autoFeedRuntimeListener;
    /**
     * Built before flight boots, which receives this instance in its constructor. disable closes
     * this listener earlier than flight boots, so flight boots still holds a reference to it until
     * its own close runs.
     */
    private draratec.theosis.modules.perks.listener.ChestElytraRuntimeListener chestElytraRuntimeListener;
    /**
     * From here on, a field can be null after enable in two cases. Its listener was built through
     * registerSafe and construction or registration failed, or it needs Adventure and the library
     * was missing. That is why every block in disable tests for null before touching a field.
     */
    private NightwatchRuntimeListener nightwatchRuntime;
    private BerserkerHasteRuntimeListener berserkerHasteRuntime;
    private ReapersHarvestRuntimeListener reapersHarvestRuntime;
    private ExecutorsBountyRuntimeListener executorsBountyRuntime;
    private BlindSpotRuntimeListener blindSpotRuntime;
    private VenomousVeinsRuntimeListener venomousVeinsRuntime;
    private ShatteringThrustRuntimeListener shatteringThrustRuntime;
    private EchoStrikeRuntimeListener echoStrikeRuntime;
    private GravityWellRuntimeListener gravityWellRuntime;
    private GaleForceRuntimeListener galeForceRuntime;
    private KineticParryRuntimeListener kineticParryRuntime;
    private VoidTetherRuntimeListener voidTetherRuntime;
    /**
     * Adventure-dependent and built through registerSafe, so it is null when the library is
     * missing and also when its constructor or registration throws.
     */
    private draratec.theosis.modules.perks.listener.EnemySenseRuntimeListener enemySenseRuntime;

    /**
     * Receives the cache and the chest elytra listener, so it cannot be created before either of
     * them.
     */
    private draratec.theosis.modules.perks.listener.FlightBootsRuntimeListener flightBootsRuntime;

    private draratec.theosis.modules.perks.listener.ThornsLiteRuntimeListener thornsLiteRuntime;

    /**
     * Adventure-dependent. It is registered without a start call when present, and null otherwise.
     */
    private draratec.theosis.modules.perks.listener.SoulboundRuntimeListener soulboundRuntime;

    private FlameTouchRuntimeListener flameTouchRuntime;


    private FireWardRuntimeListener fireWardRuntime;

    private draratec.theosis.modules.perks.listener.ClarityRuntimeListener clarityRuntime;

    private draratec.theosis.modules.perks.listener.CritAxeRuntimeListener critAxeRuntime;

    private draratec.theosis.modules.perks.listener.MaxHealthRuntimeListener maxHealthRuntime;

    private draratec.theosis.modules.perks.listener.HarvesterRuntimeListener harvesterRuntime;

    /**
     * Adventure-dependent. It is registered straight through the Bukkit plugin manager instead of
     * ModuleEventRegistrar, then started.
     */
    private draratec.theosis.modules.perks.listener.LifestealAbsorbRuntimeListener lifestealAbsorbRuntime;

    private draratec.theosis.modules.perks.listener.LightweightRuntimeListener lightweightRuntime;

    private draratec.theosis.modules.perks.listener.ReflectProjectilesRuntimeListener reflectProjectilesRuntime;

    private draratec.theosis.modules.perks.listener.ShieldBashRuntimeListener shieldBashRuntime;

    private draratec.theosis.modules.perks.listener.WardAuraRuntimeListener wardAuraRuntime;

    private draratec.theosis.modules.perks.listener.FortressStepRuntimeListener fortressStepRuntime;

    private draratec.theosis.modules.perks.listener.LastStandRuntimeListener lastStandRuntime;

    /**
     * Adventure-dependent, and the only listener in that group whose constructor also takes lang.
     * It is started after registration.
     */
    private draratec.theosis.modules.perks.listener.PegasusMountRuntimeListener pegasusMountRuntime;

    private draratec.theosis.modules.perks.listener.WarMountRuntimeListener warMountRuntime;

    private draratec.theosis.modules.perks.listener.EnduranceMountRuntimeListener enduranceMountRuntime;

    private draratec.theosis.modules.perks.listener.GravityCrushRuntimeListener gravityCrushRuntime;

    /**
     * Adventure-dependent and registered without a start call; null when the library is missing.
     */
    private draratec.theosis.modules.perks.listener.GuardBreakRuntimeListener guardBreakRuntime;

    /**
     * Registered directly through the Bukkit plugin manager rather than ModuleEventRegistrar.
     * disable calls close on it and does not call HandlerList.unregisterAll for it.
     */
    private draratec.theosis.modules.perks.listener.OverheatRuntimeListener overheatRuntime;

    /**
     * Handed to the splitshot listener's constructor, so it must be created, registered and
     * started before splitshot is built.
     */
    private draratec.theosis.modules.perks.listener.HemorrhageRuntimeListener hemorrhageRuntime;

    private draratec.theosis.modules.perks.listener.SplitshotRuntimeListener splitshotRuntime;

    private draratec.theosis.modules.perks.listener.QuiverMasteryRuntimeListener quiverMasteryRuntime;

    private draratec.theosis.modules.perks.listener.HuntersAimRuntimeListener huntersAimRuntime;

    private draratec.theosis.modules.perks.listener.HawkEyeRuntimeListener hawkEyeRuntime;

    private draratec.theosis.modules.perks.listener.SwiftstepRuntimeListener swiftstepRuntime;

    private draratec.theosis.modules.perks.listener.PasoAgilRuntimeListener pasoAgilRuntime;

    private draratec.theosis.modules.perks.listener.EnderblockRuntimeListener enderblockRuntime;

    private draratec.theosis.modules.perks.listener.LightStepRuntimeListener lightStepRuntime;

    private draratec.theosis.modules.perks.listener.HerbalWardRuntimeListener herbalWardRuntime;

    private draratec.theosis.modules.perks.listener.SwiftLeggingsRuntimeListener swiftLeggingsRuntime;

    private draratec.theosis.modules.perks.listener.SturdyGripRuntimeListener sturdyGripRuntime;

    private draratec.theosis.modules.perks.listener.CampfireSpiritRuntimeListener campfireSpiritRuntime;

    private draratec.theosis.modules.perks.listener.IronStomachRuntimeListener ironStomachRuntime;

    private draratec.theosis.modules.perks.listener.QuickHandsRuntimeListener quickHandsRuntime;

    private draratec.theosis.modules.perks.listener.SpringLegsRuntimeListener springLegsRuntime;

    private draratec.theosis.modules.perks.listener.SecondWindRuntimeListener secondWindRuntime;

    private draratec.theosis.modules.perks.listener.GuardBreakerRuntimeListener guardBreakerRuntime;

    private draratec.theosis.modules.perks.listener.VacuumPopRuntimeListener vacuumPopRuntime;

    private draratec.theosis.modules.perks.listener.RhythmMinerRuntimeListener rhythmMinerRuntime;

    private draratec.theosis.modules.perks.listener.ProspectorPingRuntimeListener prospectorPingRuntime;

    /**
     * Built through registerSafe, so it may be null. disable only unregisters it and never calls
     * close.
     */
    private draratec.theosis.modules.perks.listener.DuraNegateRuntimeListener duraNegateRuntime;

    private draratec.theosis.modules.perks.listener.ToolAffinityRuntimeListener toolAffinityRuntime;

    private draratec.theosis.modules.perks.listener.KnockbackBraceRuntimeListener knockbackBraceRuntime;

    private draratec.theosis.modules.perks.listener.ThreatPingRuntimeListener threatPingRuntime;

    private draratec.theosis.modules.perks.listener.HarpoonTugRuntimeListener harpoonTugRuntime;

    private draratec.theosis.modules.perks.listener.GlancingPlateRuntimeListener glancingPlateRuntime;

    private draratec.theosis.modules.perks.listener.AdrenalPulseRuntimeListener adrenalPulseRuntime;

    private draratec.theosis.modules.perks.listener.CleanseStitchRuntimeListener cleanseStitchRuntime;

    private draratec.theosis.modules.perks.listener.MarkPreyRuntimeListener markPreyRuntime;

    private draratec.theosis.modules.perks.listener.WetWorkRuntimeListener wetWorkRuntime;

    private draratec.theosis.modules.perks.listener.TendonNickRuntimeListener tendonNickRuntime;

    private draratec.theosis.modules.perks.listener.RicochetRecallRuntimeListener ricochetRecallRuntime;

    private draratec.theosis.modules.perks.listener.LungeRuntimeListener lungeRuntime;

    private draratec.theosis.modules.perks.listener.KeepDistanceRuntimeListener keepDistanceRuntime;

    private draratec.theosis.modules.perks.listener.PreciseStrikeRuntimeListener preciseStrikeRuntime;

    private draratec.theosis.modules.perks.listener.PiercingTipRuntimeListener piercingTipRuntime;

    private draratec.theosis.modules.perks.listener.ParryStepRuntimeListener parryStepRuntime;

    private draratec.theosis.modules.perks.listener.ImpaleRuntimeListener impaleRuntime;

    private draratec.theosis.modules.perks.listener.AquaLanceRuntimeListener aquaLanceRuntime;

    private draratec.theosis.modules.perks.listener.HuntersMarkRuntimeListener huntersMarkRuntime;

    private draratec.theosis.modules.perks.listener.ReelStepRuntimeListener reelStepRuntime;

    private draratec.theosis.modules.perks.listener.AnchorPlateRuntimeListener anchorPlateRuntime;

    private draratec.theosis.modules.perks.listener.SeismicSlamRuntimeListener seismicSlamRuntime;

    private draratec.theosis.modules.perks.listener.AbyssalWardRuntimeListener abyssalWardRuntime;

    private draratec.theosis.modules.perks.listener.PinchTendonRuntimeListener pinchTendonRuntime;

    private draratec.theosis.modules.perks.listener.FeatherTreadRuntimeListener featherTreadRuntime;

    private draratec.theosis.modules.perks.listener.DeepFocusRuntimeListener deepFocusRuntime;

    private draratec.theosis.modules.perks.listener.MartialWhirlwindRuntimeListener martialWhirlwindRuntime;

    private draratec.theosis.modules.perks.listener.WarsteedRuntimeListener warsteedRuntime;

    private draratec.theosis.modules.perks.listener.StormJavelinRuntimeListener stormJavelinRuntime;

    private draratec.theosis.modules.perks.listener.PiercingGaleRuntimeListener piercingGaleRuntime;

    private draratec.theosis.modules.perks.listener.ThunderChargeRuntimeListener thunderChargeRuntime;

    private draratec.theosis.modules.perks.listener.ForagersSpearRuntimeListener foragersSpearRuntime;

    private draratec.theosis.modules.perks.listener.GuardianThrustRuntimeListener guardianThrustRuntime;

    private draratec.theosis.modules.perks.listener.BeaconPointRuntimeListener beaconPointRuntime;

    private draratec.theosis.modules.perks.listener.CaveLightRuntimeListener caveLightRuntime;

    private draratec.theosis.modules.perks.listener.VoidpiercerRuntimeListener voidpiercerRuntime;

    /**
     * Holds each expedition runtime in the order registerExpedition added it, and disable closes
     * them in that order. The list itself is final and is emptied at the end of that loop, so a
     * later enable appends fresh runtimes to an empty list instead of to closed ones.
     */
    private final List<ExpeditionRuntimeSupport> expeditionRuntimes = new ArrayList<>();

    /**
     * This field and the seven utility fields below are all filled through registerSafe, so any of
     * them can be null. Only shears, spyglass, bundle and wolf armor also receive a start call.
     */
    private draratec.theosis.modules.perks.listener.ArrowTravelRuntimeListener arrowTravelRuntime;

    private draratec.theosis.modules.perks.listener.CrossbowUtilityRuntimeListener crossbowUtilityRuntime;

    private draratec.theosis.modules.perks.listener.ShieldUtilityRuntimeListener shieldUtilityRuntime;

    private draratec.theosis.modules.perks.listener.FlintUtilityRuntimeListener flintUtilityRuntime;

    private draratec.theosis.modules.perks.listener.ShearsUtilityRuntimeListener shearsUtilityRuntime;

    private draratec.theosis.modules.perks.listener.SpyglassUtilityRuntimeListener spyglassUtilityRuntime;

    private draratec.theosis.modules.perks.listener.BundleUtilityRuntimeListener bundleUtilityRuntime;

    private draratec.theosis.modules.perks.listener.WolfArmorUtilityRuntimeListener wolfArmorUtilityRuntime;

    /**
     * Stores the three collaborators only. No registry, service or listener exists until enable
     * runs, so the accessors return null before then.
     */
    public PerksModule(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    @Override
    public String id() {
        // Constant id reported through the Module contract; enable and disable do not read it.
        return "perks";
    }

    @Override
    public void enable() {
        // A new registry and item service are created on every enable. The item service must exist
        // before any listener is built, because nearly every constructor below takes it.
        this.registry = new PerkRegistry();
        this.itemService = new TheosisItemService(plugin, config, lang);

        // Checked once and reused for all five Adventure-dependent blocks. For example, with the
        // library absent, enemy sense, soulbound, lifesteal absorb, pegasus mount and guard break
        // stay null, five info lines are logged, and every other listener is still built.
        boolean hasAdventure = draratec.theosis.util.AdventureSupport.available();

        // Runs before the roll service is created, so the registry handed to PerkRollService
        // already holds the definitions added by registerPerks.
        registerPerks();

        // Generador de perks
        this.rollService = new draratec.theosis.modules.perks.generation.PerkRollService(config, itemService, registry);

        // =========================================================
        // Listeners que dependen directamente de Adventure/Kyori
        // NOTA: se registran SOLO si hasAdventure=true.
        // =========================================================
        if (hasAdventure) {
            // registerSafe turns a failure in this constructor or in its registration into a
            // SEVERE log and a null field, instead of letting the exception leave enable.
            enemySenseRuntime = registerSafe("EnemySenseRuntimeListener", () ->
                    new draratec.theosis.modules.perks.listener.EnemySenseRuntimeListener(this, config, itemService)
            );
        } else {
            // Set to null so that disable's null check skips this listener on this cycle.
            enemySenseRuntime = null;
            plugin.getLogger().info("[Perks] Adventure/Kyori no está disponible (Spigot). EnemySenseRuntimeListener se omite.");
        }

        // Replaces the roll service created above with one built from the same three arguments;
        // rollService() returns this later instance.
        this.rollService = new draratec.theosis.modules.perks.generation.PerkRollService(config, itemService, registry);
        // Takes the plugin instead of the module. refreshPlayerTranslations delegates to this
        // listener, so that method has no effect until this line has run.
        this.perkLocaleSyncListener = new draratec.theosis.modules.perks.listener.PerkLocaleSyncListener(plugin, registry, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.perkLocaleSyncListener, plugin);
        // Constructed, registered and started before any listener that takes it is built. Aqua
        // gills, chest elytra, spring legs and flight boots all pass it to their constructors
        // below.
        this.equippedPerkCache = new EquippedPerkCache(plugin, config, itemService);
        ModuleEventRegistrar.registerPerks(this.equippedPerkCache, plugin);
        this.equippedPerkCache.start();

        // =========================
        // Runtime (Lava Walk)
        // =========================
        this.lavaWalkRuntimeListener = new LavaWalkRuntimeListener(this, config, itemService);
        // Lava walk, step high, torch placer and area miner are registered without a start call,
        // and disable treats them only as event handlers to unregister.
        ModuleEventRegistrar.registerPerks(this.lavaWalkRuntimeListener, plugin);

        this.stepHighRuntimeListener = new draratec.theosis.modules.perks.listener.StepHighRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.stepHighRuntimeListener, plugin);

        this.torchPlacerRuntimeListener = new draratec.theosis.modules.perks.listener.TorchPlacerRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.torchPlacerRuntimeListener, plugin);

        // Gets the shared cache. Every listener in enable that has a start call is registered
        // first and started second, and each object started here has a matching close in disable.
        this.aquaGillsRuntimeListener = new AquaGillsRuntimeListener(this, config, itemService, equippedPerkCache);
        ModuleEventRegistrar.registerPerks(this.aquaGillsRuntimeListener, plugin);
        this.aquaGillsRuntimeListener.start();

        this.areaMinerRuntimeListener = new draratec.theosis.modules.perks.listener.AreaMinerRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.areaMinerRuntimeListener, plugin);

        // Auto Feed
        this.autoFeedRuntimeListener = new draratec.theosis.modules.perks.listener.AutoFeedRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.autoFeedRuntimeListener, plugin);
        // Started after registration; disable closes it but issues no HandlerList call for it.
        this.autoFeedRuntimeListener.start();

        // Must precede flight boots, which is handed this exact instance.
        this.chestElytraRuntimeListener = new draratec.theosis.modules.perks.listener.ChestElytraRuntimeListener(this, config, itemService, equippedPerkCache);
        ModuleEventRegistrar.registerPerks(this.chestElytraRuntimeListener, plugin);
        this.chestElytraRuntimeListener.start();

        // Built through registerSafe, so the field is null if its constructor or registration
        // throws.
        nightwatchRuntime = registerSafe(
                "NightwatchRuntimeListener",
                () -> new NightwatchRuntimeListener(this, config, itemService)
        );
        // The null test is needed because registerSafe may return null. startSafe then logs,
        // rather than rethrows, a failed start, and the listener stays registered and is still
        // closed in disable.
        if (nightwatchRuntime != null) {
            startSafe("NightwatchRuntimeListener", () -> nightwatchRuntime.start());
        }

        // From here on most listeners are built directly, without registerSafe. An exception from
        // one of these constructors or registrations propagates out of enable, and no listener
        // after it is created.
        this.berserkerHasteRuntime = new draratec.theosis.modules.perks.listener.BerserkerHasteRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.berserkerHasteRuntime, plugin);

        this.reapersHarvestRuntime = new draratec.theosis.modules.perks.listener.ReapersHarvestRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.reapersHarvestRuntime, plugin);

        this.executorsBountyRuntime = new draratec.theosis.modules.perks.listener.ExecutorsBountyRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.executorsBountyRuntime, plugin);

        this.blindSpotRuntime = new draratec.theosis.modules.perks.listener.BlindSpotRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.blindSpotRuntime, plugin);

        this.venomousVeinsRuntime = new draratec.theosis.modules.perks.listener.VenomousVeinsRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.venomousVeinsRuntime, plugin);

        this.shatteringThrustRuntime = new draratec.theosis.modules.perks.listener.ShatteringThrustRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.shatteringThrustRuntime, plugin);

        this.echoStrikeRuntime = new draratec.theosis.modules.perks.listener.EchoStrikeRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.echoStrikeRuntime, plugin);

        this.gravityWellRuntime = new draratec.theosis.modules.perks.listener.GravityWellRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.gravityWellRuntime, plugin);

        this.galeForceRuntime = new draratec.theosis.modules.perks.listener.GaleForceRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.galeForceRuntime, plugin);

        this.kineticParryRuntime = new draratec.theosis.modules.perks.listener.KineticParryRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.kineticParryRuntime, plugin);

        this.voidTetherRuntime = new draratec.theosis.modules.perks.listener.VoidTetherRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.voidTetherRuntime, plugin);

        // Built through registerSafe without a start step; disable only unregisters it.
        duraNegateRuntime = registerSafe(
                "DuraNegateRuntimeListener",
                () -> new DuraNegateRuntimeListener(this, config, itemService)
        );

        // Depends on both the cache and the chest elytra listener created above. Registration
        // passes plugin(), which returns the same plugin field used elsewhere.
        this.flightBootsRuntime = new draratec.theosis.modules.perks.listener.FlightBootsRuntimeListener(this, config, itemService, equippedPerkCache, chestElytraRuntimeListener);
        ModuleEventRegistrar.registerPerks(this.flightBootsRuntime, plugin());
        this.flightBootsRuntime.start();

        this.thornsLiteRuntime = new draratec.theosis.modules.perks.listener.ThornsLiteRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.thornsLiteRuntime, plugin);

        // Adventure-gated like enemy sense, but built directly: a constructor or registration
        // failure here leaves enable instead of becoming null.
        if (hasAdventure) {
            this.soulboundRuntime = new draratec.theosis.modules.perks.listener.SoulboundRuntimeListener(this, config, itemService);
            ModuleEventRegistrar.registerPerks(this.soulboundRuntime, plugin);
        } else {
            this.soulboundRuntime = null;
            plugin.getLogger().info("[Perks] Adventure/Kyori no está disponible (Spigot). SoulboundRuntimeListener se omite.");
        }

        this.flameTouchRuntime = new FlameTouchRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.flameTouchRuntime, plugin);

        this.fireWardRuntime = new FireWardRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.fireWardRuntime, plugin);

        this.clarityRuntime = new draratec.theosis.modules.perks.listener.ClarityRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.clarityRuntime, plugin);

        this.critAxeRuntime = new draratec.theosis.modules.perks.listener.CritAxeRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.critAxeRuntime, plugin);

        this.maxHealthRuntime = new draratec.theosis.modules.perks.listener.MaxHealthRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.maxHealthRuntime, plugin);
        // Started after registration; closed in disable.
        this.maxHealthRuntime.start();

        this.harvesterRuntime = new draratec.theosis.modules.perks.listener.HarvesterRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.harvesterRuntime, plugin);

        // Adventure-gated and registered through the Bukkit plugin manager instead of
        // ModuleEventRegistrar, then started. When the library is missing, the field is nulled and
        // an info line names the skipped listener.
        if (hasAdventure) {
            this.lifestealAbsorbRuntime = new draratec.theosis.modules.perks.listener.LifestealAbsorbRuntimeListener(this, config, itemService);
            plugin.getServer().getPluginManager().registerEvents(this.lifestealAbsorbRuntime, plugin);
            this.lifestealAbsorbRuntime.start();
        } else {
            this.lifestealAbsorbRuntime = null;
            plugin.getLogger().info("[Perks] Adventure/Kyori no está disponible (Spigot). LifestealAbsorbRuntimeListener se omite.");
        }

        this.lightweightRuntime = new draratec.theosis.modules.perks.listener.LightweightRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.lightweightRuntime, plugin);

        this.reflectProjectilesRuntime = new draratec.theosis.modules.perks.listener.ReflectProjectilesRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.reflectProjectilesRuntime, plugin);

        this.shieldBashRuntime = new draratec.theosis.modules.perks.listener.ShieldBashRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.shieldBashRuntime, plugin);

        this.wardAuraRuntime = new draratec.theosis.modules.perks.listener.WardAuraRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.wardAuraRuntime, plugin);
        // Ward aura is started after registration and closed in disable.
        this.wardAuraRuntime.start();

        this.fortressStepRuntime = new draratec.theosis.modules.perks.listener.FortressStepRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.fortressStepRuntime, plugin);
        // Started here; in disable its close is the one wrapped in a try block that logs and
        // continues.
        this.fortressStepRuntime.start();

        // Not started in enable, but in disable it gets the same guarded close as fortress step.
        this.lastStandRuntime = new draratec.theosis.modules.perks.listener.LastStandRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.lastStandRuntime, plugin);

        // Adventure-gated. Besides config and the item service it takes lang, and it is started
        // after registration.
        if (hasAdventure) {
            this.pegasusMountRuntime = new draratec.theosis.modules.perks.listener.PegasusMountRuntimeListener(this, config, itemService, lang);
            ModuleEventRegistrar.registerPerks(this.pegasusMountRuntime, plugin);
            this.pegasusMountRuntime.start();
        } else {
            this.pegasusMountRuntime = null;
            plugin.getLogger().info("[Perks] Adventure/Kyori no está disponible (Spigot). PegasusMountRuntimeListener se omite.");
        }

        // War mount and endurance mount are both registered then started, and closed in disable
        // right after pegasus mount.
        this.warMountRuntime = new draratec.theosis.modules.perks.listener.WarMountRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.warMountRuntime, plugin);
        this.warMountRuntime.start();

        this.enduranceMountRuntime = new draratec.theosis.modules.perks.listener.EnduranceMountRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.enduranceMountRuntime, plugin);
        this.enduranceMountRuntime.start();

        this.gravityCrushRuntime = new draratec.theosis.modules.perks.listener.GravityCrushRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.gravityCrushRuntime, plugin);

        // Adventure-gated and registered without start; skipped with an info log when the library
        // is absent.
        if (hasAdventure) {
            this.guardBreakRuntime = new draratec.theosis.modules.perks.listener.GuardBreakRuntimeListener(this, config, itemService);
            ModuleEventRegistrar.registerPerks(this.guardBreakRuntime, plugin);
        } else {
            this.guardBreakRuntime = null;
            plugin.getLogger().info("[Perks] Adventure/Kyori no está disponible (Spigot). GuardBreakRuntimeListener se omite.");
        }

        // Registered directly with the Bukkit plugin manager instead of ModuleEventRegistrar.
        this.overheatRuntime = new draratec.theosis.modules.perks.listener.OverheatRuntimeListener(this, config, itemService);
        plugin.getServer().getPluginManager().registerEvents(this.overheatRuntime, plugin);

        this.hemorrhageRuntime = new draratec.theosis.modules.perks.listener.HemorrhageRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.hemorrhageRuntime, plugin);
        // Hemorrhage has to be started before splitshot is built on the next lines.
        this.hemorrhageRuntime.start();

        // Splitshot receives the hemorrhage listener built just above. If hemorrhage were created
        // below this line, the field would still be null here, because disable clears it on every
        // cycle.
        this.splitshotRuntime = new draratec.theosis.modules.perks.listener.SplitshotRuntimeListener(this, config, itemService, hemorrhageRuntime);
        ModuleEventRegistrar.registerPerks(this.splitshotRuntime, plugin);

        this.quiverMasteryRuntime = new draratec.theosis.modules.perks.listener.QuiverMasteryRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.quiverMasteryRuntime, plugin);

        this.huntersAimRuntime = new draratec.theosis.modules.perks.listener.HuntersAimRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.huntersAimRuntime, plugin);
        // Hunters aim and hawk eye are each registered then started, and closed in disable.
        this.huntersAimRuntime.start();
        this.hawkEyeRuntime = new draratec.theosis.modules.perks.listener.HawkEyeRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.hawkEyeRuntime, plugin);
        this.hawkEyeRuntime.start();

        this.swiftstepRuntime = new draratec.theosis.modules.perks.listener.SwiftstepRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.swiftstepRuntime, plugin);
        // Swiftstep is started after registration; swift leggings and campfire spirit further down
        // follow the same pattern.
        this.swiftstepRuntime.start();

        this.pasoAgilRuntime = new draratec.theosis.modules.perks.listener.PasoAgilRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.pasoAgilRuntime, plugin);

        this.enderblockRuntime = new draratec.theosis.modules.perks.listener.EnderblockRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.enderblockRuntime, plugin);

        this.lightStepRuntime = new draratec.theosis.modules.perks.listener.LightStepRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.lightStepRuntime, plugin);

        this.herbalWardRuntime = new draratec.theosis.modules.perks.listener.HerbalWardRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.herbalWardRuntime, plugin);

        this.swiftLeggingsRuntime = new draratec.theosis.modules.perks.listener.SwiftLeggingsRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.swiftLeggingsRuntime, plugin);
        this.swiftLeggingsRuntime.start();

        this.sturdyGripRuntime = new draratec.theosis.modules.perks.listener.SturdyGripRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.sturdyGripRuntime, plugin);

        this.campfireSpiritRuntime = new draratec.theosis.modules.perks.listener.CampfireSpiritRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.campfireSpiritRuntime, plugin);
        this.campfireSpiritRuntime.start();

        this.ironStomachRuntime = new draratec.theosis.modules.perks.listener.IronStomachRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.ironStomachRuntime, plugin);

        this.quickHandsRuntime = new draratec.theosis.modules.perks.listener.QuickHandsRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.quickHandsRuntime, plugin);

        // Spring legs is the last listener to take the shared cache, and it is closed in disable
        // before the cache.
        this.springLegsRuntime = new draratec.theosis.modules.perks.listener.SpringLegsRuntimeListener(this, config, itemService, equippedPerkCache);
        ModuleEventRegistrar.registerPerks(this.springLegsRuntime, plugin);
        this.springLegsRuntime.start();

        this.secondWindRuntime = new draratec.theosis.modules.perks.listener.SecondWindRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.secondWindRuntime, plugin);

        this.guardBreakerRuntime = new draratec.theosis.modules.perks.listener.GuardBreakerRuntimeListener(this, config, itemService);
        // Guard breaker is registered through the Bukkit plugin manager directly, not
        // ModuleEventRegistrar.
        plugin.getServer().getPluginManager().registerEvents(this.guardBreakerRuntime, plugin);

        this.vacuumPopRuntime = new draratec.theosis.modules.perks.listener.VacuumPopRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.vacuumPopRuntime, plugin);
        // Rhythm miner, prospector ping and tool affinity also take lang. None is started, and
        // disable only unregisters them.
        this.rhythmMinerRuntime = new draratec.theosis.modules.perks.listener.RhythmMinerRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.rhythmMinerRuntime, plugin);
        this.prospectorPingRuntime = new draratec.theosis.modules.perks.listener.ProspectorPingRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.prospectorPingRuntime, plugin);
        this.toolAffinityRuntime = new draratec.theosis.modules.perks.listener.ToolAffinityRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.toolAffinityRuntime, plugin);

        this.knockbackBraceRuntime = new draratec.theosis.modules.perks.listener.KnockbackBraceRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.knockbackBraceRuntime, plugin);
        // Started after registration. In disable it is unregistered first and then closed, so no
        // further events reach it while close runs.
        this.knockbackBraceRuntime.start();

        // Threat ping, harpoon tug, glancing plate and adrenal pulse are registered without start;
        // disable only unregisters them.
        this.threatPingRuntime = new draratec.theosis.modules.perks.listener.ThreatPingRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.threatPingRuntime, plugin);

        this.harpoonTugRuntime = new draratec.theosis.modules.perks.listener.HarpoonTugRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.harpoonTugRuntime, plugin);

        this.glancingPlateRuntime = new draratec.theosis.modules.perks.listener.GlancingPlateRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.glancingPlateRuntime, plugin);

        this.adrenalPulseRuntime = new draratec.theosis.modules.perks.listener.AdrenalPulseRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.adrenalPulseRuntime, plugin);

        this.cleanseStitchRuntime = new draratec.theosis.modules.perks.listener.CleanseStitchRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.cleanseStitchRuntime, plugin);
        // Cleanse stitch is started; mark prey on the next line is not, and disable treats them
        // accordingly: unregister and close versus unregister only.
        this.cleanseStitchRuntime.start();
        this.markPreyRuntime = new draratec.theosis.modules.perks.listener.MarkPreyRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.markPreyRuntime, plugin);

        // Wet work, tendon nick, ricochet recall, lunge, keep distance and precise strike all take
        // lang and are never started; disable only unregisters each of them.
        this.wetWorkRuntime = new draratec.theosis.modules.perks.listener.WetWorkRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.wetWorkRuntime, plugin);

        this.tendonNickRuntime = new draratec.theosis.modules.perks.listener.TendonNickRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.tendonNickRuntime, plugin);

        this.ricochetRecallRuntime = new draratec.theosis.modules.perks.listener.RicochetRecallRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.ricochetRecallRuntime, plugin);

        this.lungeRuntime = new draratec.theosis.modules.perks.listener.LungeRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.lungeRuntime, plugin);

        this.keepDistanceRuntime = new draratec.theosis.modules.perks.listener.KeepDistanceRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.keepDistanceRuntime, plugin);

        this.preciseStrikeRuntime = new draratec.theosis.modules.perks.listener.PreciseStrikeRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.preciseStrikeRuntime, plugin);

        // Piercing tip, parry step, impale, aqua lance, hunters mark and reel step are plain
        // handlers: no lang, no start, unregister-only in disable.
        this.piercingTipRuntime = new draratec.theosis.modules.perks.listener.PiercingTipRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.piercingTipRuntime, plugin);
        this.parryStepRuntime = new draratec.theosis.modules.perks.listener.ParryStepRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.parryStepRuntime, plugin);

        this.impaleRuntime = new draratec.theosis.modules.perks.listener.ImpaleRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.impaleRuntime, plugin);

        this.aquaLanceRuntime = new draratec.theosis.modules.perks.listener.AquaLanceRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.aquaLanceRuntime, plugin);

        this.huntersMarkRuntime = new draratec.theosis.modules.perks.listener.HuntersMarkRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.huntersMarkRuntime, plugin);

        this.reelStepRuntime = new draratec.theosis.modules.perks.listener.ReelStepRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.reelStepRuntime, plugin);

        this.anchorPlateRuntime = new draratec.theosis.modules.perks.listener.AnchorPlateRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.anchorPlateRuntime, plugin);
        // Anchor plate, abyssal ward and deep focus are started in this stretch. In disable each
        // of them is unregistered and then closed.
        this.anchorPlateRuntime.start();

        this.seismicSlamRuntime = new draratec.theosis.modules.perks.listener.SeismicSlamRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.seismicSlamRuntime, plugin);

        this.abyssalWardRuntime = new draratec.theosis.modules.perks.listener.AbyssalWardRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.abyssalWardRuntime, plugin);
        this.abyssalWardRuntime.start();

        this.pinchTendonRuntime = new draratec.theosis.modules.perks.listener.PinchTendonRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.pinchTendonRuntime, plugin);

        this.featherTreadRuntime = new draratec.theosis.modules.perks.listener.FeatherTreadRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.featherTreadRuntime, plugin);

        this.deepFocusRuntime = new draratec.theosis.modules.perks.listener.DeepFocusRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.deepFocusRuntime, plugin);
        this.deepFocusRuntime.start();

        // From martial whirlwind to voidpiercer none is started except cave light. disable still
        // unregisters and then closes every one of them, after the cache has been closed.
        this.martialWhirlwindRuntime = new draratec.theosis.modules.perks.listener.MartialWhirlwindRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.martialWhirlwindRuntime, plugin);

        this.warsteedRuntime = new draratec.theosis.modules.perks.listener.WarsteedRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.warsteedRuntime, plugin);

        this.stormJavelinRuntime = new draratec.theosis.modules.perks.listener.StormJavelinRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.stormJavelinRuntime, plugin);

        this.piercingGaleRuntime = new draratec.theosis.modules.perks.listener.PiercingGaleRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.piercingGaleRuntime, plugin);

        this.thunderChargeRuntime = new draratec.theosis.modules.perks.listener.ThunderChargeRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.thunderChargeRuntime, plugin);

        this.foragersSpearRuntime = new draratec.theosis.modules.perks.listener.ForagersSpearRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.foragersSpearRuntime, plugin);

        this.guardianThrustRuntime = new draratec.theosis.modules.perks.listener.GuardianThrustRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.guardianThrustRuntime, plugin);

        this.beaconPointRuntime = new draratec.theosis.modules.perks.listener.BeaconPointRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.beaconPointRuntime, plugin);

        this.caveLightRuntime = new draratec.theosis.modules.perks.listener.CaveLightRuntimeListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.caveLightRuntime, plugin);
        this.caveLightRuntime.start();

        this.voidpiercerRuntime = new draratec.theosis.modules.perks.listener.VoidpiercerRuntimeListener(this, config, itemService, lang);
        ModuleEventRegistrar.registerPerks(this.voidpiercerRuntime, plugin);

        // Arrow travel and the utility listeners all go through registerSafe. Arrow travel,
        // crossbow, shield and flint have no start step.
        this.arrowTravelRuntime = registerSafe(
                "ArrowTravelRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.ArrowTravelRuntimeListener(this, config, itemService, lang)
        );

        this.crossbowUtilityRuntime = registerSafe(
                "CrossbowUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.CrossbowUtilityRuntimeListener(this, config, itemService, lang)
        );

        this.shieldUtilityRuntime = registerSafe(
                "ShieldUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.ShieldUtilityRuntimeListener(this, config, itemService, lang)
        );

        this.flintUtilityRuntime = registerSafe(
                "FlintUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.FlintUtilityRuntimeListener(this, config, itemService, lang)
        );

        this.shearsUtilityRuntime = registerSafe(
                "ShearsUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.ShearsUtilityRuntimeListener(this, config, itemService, lang)
        );
        // For example, if the shears constructor throws, registerSafe logs "FAILED register:
        // ShearsUtilityRuntimeListener" with the exception class and message and returns null.
        // This test then skips startSafe, and disable skips its close.
        if (this.shearsUtilityRuntime != null) {
            startSafe("ShearsUtilityRuntimeListener", () -> this.shearsUtilityRuntime.start());
        }

        this.spyglassUtilityRuntime = registerSafe(
                "SpyglassUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.SpyglassUtilityRuntimeListener(this, config, itemService, lang)
        );
        if (this.spyglassUtilityRuntime != null) {
            startSafe("SpyglassUtilityRuntimeListener", () -> this.spyglassUtilityRuntime.start());
        }

        this.bundleUtilityRuntime = registerSafe(
                "BundleUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.BundleUtilityRuntimeListener(this, config, itemService, lang)
        );
        if (this.bundleUtilityRuntime != null) {
            startSafe("BundleUtilityRuntimeListener", () -> this.bundleUtilityRuntime.start());
        }

        this.wolfArmorUtilityRuntime = registerSafe(
                "WolfArmorUtilityRuntimeListener",
                () -> new draratec.theosis.modules.perks.listener.WolfArmorUtilityRuntimeListener(this, config, itemService, lang)
        );
        if (this.wolfArmorUtilityRuntime != null) {
            startSafe("WolfArmorUtilityRuntimeListener", () -> this.wolfArmorUtilityRuntime.start());
        }

        // Each expedition listener is handed to registerExpedition, which registers, records and
        // starts it. The constructors run outside any try, so a constructor failure here still
        // leaves enable.
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionArmorRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionToolsRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionCampRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionForgeRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionSupportRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionProjectilesRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionCombatRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionPetsRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionFishingRuntimeListener(this, config, itemService, lang));
        registerExpedition(new draratec.theosis.modules.perks.listener.ExpeditionArchaeologyRuntimeListener(this, config, itemService, lang));

        // Created after every perk listener and started unconditionally. The platform-plugin check
        // below only decides whether an extra info line is logged.
        this.bedrockCompatibilityListener = new BedrockPerkCompatibilityListener(this, config, itemService);
        ModuleEventRegistrar.registerPerks(this.bedrockCompatibilityListener, plugin);
        this.bedrockCompatibilityListener.start();
        if (BedrockPlayerSupport.platformPluginPresent()) {
            plugin.getLogger().info("[Perks] Geyser/Floodgate compatibility enabled.");
        }

        // registry.size() reports what the registry holds after registerPerks, not how many
        // listeners were created or started.
        plugin.getLogger().info("PerksModule enabled with " + registry.size() + " perk(s).");
    }

    /**
     * Adds one new instance of each perk class to the registry, in this fixed order. What register
     * does with a repeated id, and whether the order matters to it, is decided by PerkRegistry.
     */
    private void registerPerks() {
        // Every perk from here down to voidpiercer has a same-named runtime listener that enable
        // may build. Registration never depends on Adventure, so enemy sense, soulbound, lifesteal
        // absorb, pegasus mount and guard break are registered even when their listeners are
        // skipped.
        registry.register(new LavaWalkPerk());
        registry.register(new StepHighPerk());
        registry.register(new TorchPlacerPerk());
        registry.register(new AquaGillsPerk());
        registry.register(new AreaMinerPerk());
        registry.register(new AutoFeedPerk());
        registry.register(new ChestElytraPerk());
        registry.register(new NightwatchPerk());
        registry.register(new BerserkerHastePerk());
        registry.register(new ReapersHarvestPerk());
        registry.register(new ExecutorsBountyPerk());
        registry.register(new BlindSpotPerk());
        registry.register(new VenomousVeinsPerk());
        registry.register(new ShatteringThrustPerk());
        registry.register(new EchoStrikePerk());
        registry.register(new GravityWellPerk());
        registry.register(new GaleForcePerk());
        registry.register(new KineticParryPerk());
        registry.register(new VoidTetherPerk());
        registry.register(new EnemySensePerk());

        registry.register(new FlightBootsPerk());

        registry.register(new ThornsLitePerk());

        registry.register(new SoulboundPerk());

        registry.register(new FlameTouchPerk());
        registry.register(new FireWardPerk());

        registry.register(new ClarityPerk());

        registry.register(new CritAxePerk());

        registry.register(new MaxHealthPerk());

        registry.register(new HarvesterPerk());

        registry.register(new LifestealAbsorbPerk());

        registry.register(new LightweightPerk());
        registry.register(new ReflectProjectilesPerk());
        registry.register(new ShieldBashPerk());

        registry.register(new WardAuraPerk());

        registry.register(new FortressStepPerk());

        registry.register(new LastStandPerk());

        registry.register(new PegasusMountPerk());
        registry.register(new WarMountPerk());
        registry.register(new EnduranceMountPerk());
        registry.register(new GravityCrushPerk());
        registry.register(new GuardBreakPerk());
        registry.register(new OverheatPerk());
        registry.register(new HemorrhagePerk());
        registry.register(new SplitshotPerk());
        registry.register(new QuiverMasteryPerk());
        registry.register(new HuntersAimPerk());
        registry.register(new HawkEyePerk());
        registry.register(new SwiftstepPerk());
        registry.register(new PasoAgilPerk());
        registry.register(new EnderblockPerk());
        registry.register(new LightStepPerk());
        registry.register(new HerbalWardPerk());
        registry.register(new SwiftLeggingsPerk());
        registry.register(new SturdyGripPerk());
        registry.register(new CampfireSpiritPerk());
        registry.register(new IronStomachPerk());
        registry.register(new QuickHandsPerk());
        registry.register(new SpringLegsPerk());
        registry.register(new SecondWindPerk());
        registry.register(new GuardBreakerPerk());
        registry.register(new VacuumPopPerk());
        registry.register(new RhythmMinerPerk());
        registry.register(new ProspectorPingPerk());
        registry.register(new DuraNegatePerk());
        registry.register(new ToolAffinityPerk());
        registry.register(new KnockbackBracePerk());
        registry.register(new ThreatPingPerk());
        registry.register(new HarpoonTugPerk());
        registry.register(new GlancingPlatePerk());
        registry.register(new AdrenalPulsePerk());
        registry.register(new CleanseStitchPerk());
        registry.register(new MarkPreyPerk());
        registry.register(new WetWorkPerk());
        registry.register(new TendonNickPerk());
        registry.register(new RicochetRecallPerk());
        registry.register(new LungePerk());
        registry.register(new KeepDistancePerk());
        registry.register(new PreciseStrikePerk());
        registry.register(new PiercingTipPerk());
        registry.register(new ParryStepPerk());
        registry.register(new ImpalePerk());
        registry.register(new AquaLancePerk());
        registry.register(new HuntersMarkPerk());
        registry.register(new ReelStepPerk());
        registry.register(new AnchorPlatePerk());
        registry.register(new SeismicSlamPerk());
        registry.register(new AbyssalWardPerk());
        registry.register(new PinchTendonPerk());
        registry.register(new FeatherTreadPerk());
        registry.register(new DeepFocusPerk());
        registry.register(new MartialWhirlwindPerk());
        registry.register(new WarsteedPerk());
        registry.register(new StormJavelinPerk());
        registry.register(new PiercingGalePerk());
        registry.register(new ThunderChargePerk());
        registry.register(new ForagersSpearPerk());
        registry.register(new GuardianThrustPerk());
        registry.register(new BeaconPointPerk());
        registry.register(new CaveLightPerk());
        registry.register(new VoidpiercerPerk());
        // Most perks from here on have no listener of the same name in enable; arrow travel is one
        // that does. A perk added to this list only gets runtime behaviour if some listener is
        // also wired up, in enable or through the utility or expedition runtimes.
        registry.register(new HellRiftPerk());
        registry.register(new ExtendedFusePerk());
        registry.register(new KineticSparkPerk());
        registry.register(new GunpowderTouchPerk());
        registry.register(new FurnaceHeatPerk());
        registry.register(new PrecisionSilkPerk());
        registry.register(new LightweightSnipperPerk());
        registry.register(new ShearingStrikePerk());
        registry.register(new StringWeaverPerk());
        registry.register(new BloodBladePerk());
        registry.register(new HawksSightPerk());
        registry.register(new FocusedShotPerk());
        registry.register(new WeaknessScannerPerk());
        registry.register(new MotionTrackerPerk());
        registry.register(new FarSightedPerk());
        registry.register(new VoidSatchelPerk());
        registry.register(new DeepPocketsPerk());
        registry.register(new SwiftPickupPerk());
        registry.register(new FeatherWeightPerk());
        registry.register(new GluttonysBagPerk());
        registry.register(new GuardiansSoulPerk());
        registry.register(new ToxicBitePerk());
        registry.register(new LoyalSentryPerk());
        registry.register(new HuntersFangPerk());
        registry.register(new FurPaddingPerk());
        registry.register(new ArrowTravelPerk());
        registry.register(new GrappleBoltPerk());
        registry.register(new SurveyBoltPerk());
        registry.register(new RecallBoltPerk());
        registry.register(new SnareBoltPerk());
        registry.register(new ShrapnelBoltPerk());
        registry.register(new SafeLandingPerk());
        registry.register(new PurifyingGuardPerk());
        registry.register(new ProvisionGuardPerk());
        registry.register(new RepulsionGuardPerk());
        registry.register(new ShelterDomePerk());
        registry.register(new PathMemoryPerk());
        registry.register(new CollapseInstinctPerk());
        registry.register(new RestfulVigilPerk());
        registry.register(new EmergencyStitchPerk());
        registry.register(new RuralCamouflagePerk());
        registry.register(new BeekeeperVestPerk());
        registry.register(new ArtisansPosturePerk());
        registry.register(new GentleSoilPerk());
        registry.register(new WebEscapePerk());
        registry.register(new IceGripPerk());
        registry.register(new TrappersStepPerk());
        registry.register(new LastFootholdPerk());
        registry.register(new PreciseChiselPerk());
        registry.register(new LeakSealPerk());
        registry.register(new CavityEchoPerk());
        registry.register(new DirectedFellingPerk());
        registry.register(new ForestRenewalPerk());
        registry.register(new BuildersDebarkingPerk());
        registry.register(new TravelersPathPerk());
        registry.register(new CropTransplantPerk());
        registry.register(new RuinsProbePerk());
        registry.register(new OrderedSowingPerk());
        registry.register(new PocketIrrigationPerk());
        registry.register(new ExpertComposterPerk());
        registry.register(new SustainablePruningPerk());
        registry.register(new GentleMoltingPerk());
        registry.register(new FieldRopePerk());
        registry.register(new WanderingForgePerk());
        registry.register(new EmbersPactPerk());
        registry.register(new RallyFlarePerk());
        registry.register(new BuildersEyePerk());
        registry.register(new NaturalistsGuidePerk());
        registry.register(new LightReadingPerk());
        registry.register(new OrderedUnloadingPerk());
        registry.register(new PocketAlchemyPerk());
        registry.register(new FireproofWrappingPerk());
        registry.register(new ContainmentWallPerk());
        registry.register(new UndeadParasolPerk());
        registry.register(new ArrowCatcherPerk());
        registry.register(new EscortBondPerk());
        registry.register(new SupplyArrowPerk());
        registry.register(new RescueArrowPerk());
        registry.register(new AngledShotPerk());
        registry.register(new SwitchBoltPerk());
        registry.register(new BucketBoltPerk());
        registry.register(new DestinationSealPerk());
        registry.register(new DispellingEdgePerk());
        registry.register(new MercifulScabbardPerk());
        registry.register(new ChallengersBellPerk());
        registry.register(new FuseDelayerPerk());
        registry.register(new TideHelmPerk());
        registry.register(new TacticalExchangePerk());
        registry.register(new SureHoofPerk());
        registry.register(new ExpeditionCaravanPerk());
        registry.register(new ReturnScentPerk());
        registry.register(new PackDisciplinePerk());
        registry.register(new LiveFishingPerk());
        registry.register(new WaterSoundingPerk());
        registry.register(new WreckEchoPerk());
        registry.register(new ExplorersBaitPerk());
        registry.register(new RelicConservationPerk());
        registry.register(new FragmentReadingPerk());
        registry.register(new PottersPatternPerk());
        registry.register(new BuildersMemoryPerk());
    }

    /**
     * Tears down in a fixed order: expedition runtimes, then arrow travel and the utility
     * runtimes, the Bedrock listener, then the perk listeners roughly in the order enable built
     * them, with the cache closed partway through. Each block tests for null and then nulls the
     * field, so a second call, or a call after a partly failed enable, skips anything already
     * gone. registry, item service and roll service are left as they are.
     */
    @Override
    public void disable() {
        // Each close is wrapped in its own try, so one failing expedition runtime is logged at
        // SEVERE with its class name and the loop moves on to the next.
        for (ExpeditionRuntimeSupport runtime : expeditionRuntimes) {
            try {
                runtime.close();
            } catch (Throwable failure) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[Perks] Failed to close expedition runtime "
                                + runtime.getClass().getSimpleName() + "; continuing cleanup.",
                        failure
                );
            }
        }
        // Cleared after the loop, so runtimes whose close threw are dropped as well, and a later
        // enable adds only new instances.
        expeditionRuntimes.clear();
        // These closes are not wrapped. An exception from one propagates out of disable, and the
        // fields handled after it keep their values.
        if (arrowTravelRuntime != null) {
            arrowTravelRuntime.close();
            arrowTravelRuntime = null;
        }
        if (crossbowUtilityRuntime != null) {
            crossbowUtilityRuntime.close();
            crossbowUtilityRuntime = null;
        }
        if (shieldUtilityRuntime != null) {
            shieldUtilityRuntime.close();
            shieldUtilityRuntime = null;
        }
        if (flintUtilityRuntime != null) {
            flintUtilityRuntime.close();
            flintUtilityRuntime = null;
        }
        if (shearsUtilityRuntime != null) {
            shearsUtilityRuntime.close();
            shearsUtilityRuntime = null;
        }
        if (spyglassUtilityRuntime != null) {
            spyglassUtilityRuntime.close();
            spyglassUtilityRuntime = null;
        }
        if (bundleUtilityRuntime != null) {
            bundleUtilityRuntime.close();
            bundleUtilityRuntime = null;
        }
        if (wolfArmorUtilityRuntime != null) {
            wolfArmorUtilityRuntime.close();
            wolfArmorUtilityRuntime = null;
        }
        // Closed before any perk listener, right after the utility runtimes.
        if (bedrockCompatibilityListener != null) {
            bedrockCompatibilityListener.close();
            bedrockCompatibilityListener = null;
        }
        // Unregister and close runtime listeners
        if (perkLocaleSyncListener != null) {
            // These blocks only remove the listener from every HandlerList and clear the field;
            // nothing else is called on these objects.
            org.bukkit.event.HandlerList.unregisterAll(perkLocaleSyncListener);
            perkLocaleSyncListener = null;
        }
        if (lavaWalkRuntimeListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(lavaWalkRuntimeListener);
            lavaWalkRuntimeListener = null;
        }
        if (stepHighRuntimeListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(stepHighRuntimeListener);
            stepHighRuntimeListener = null;
        }
        if (torchPlacerRuntimeListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(torchPlacerRuntimeListener);
            torchPlacerRuntimeListener = null;
        }
        // Closed rather than unregistered. Aqua gills took the cache, and this close runs before
        // the cache's own close further down.
        if (aquaGillsRuntimeListener != null) {
            aquaGillsRuntimeListener.close();
            aquaGillsRuntimeListener = null;
        }
        if (areaMinerRuntimeListener != null) {
            org.bukkit.event.HandlerList.unregisterAll(areaMinerRuntimeListener);
            areaMinerRuntimeListener = null;
        }
        if (autoFeedRuntimeListener != null) {
            autoFeedRuntimeListener.close();
            autoFeedRuntimeListener = null;
        }
        // Closed here, while flight boots still holds a reference to it until flight boots is
        // closed a few blocks later.
        if (chestElytraRuntimeListener != null) {
            chestElytraRuntimeListener.close();
            chestElytraRuntimeListener = null;
        }

        if (nightwatchRuntime != null) {
            nightwatchRuntime.close();
            nightwatchRuntime = null;
        }
        if (berserkerHasteRuntime != null) {
            berserkerHasteRuntime.close();
            berserkerHasteRuntime = null;
        }
        if (reapersHarvestRuntime != null) {
            reapersHarvestRuntime.close();
            reapersHarvestRuntime = null;
        }
        if (executorsBountyRuntime != null) {
            executorsBountyRuntime.close();
            executorsBountyRuntime = null;
        }
        if (blindSpotRuntime != null) {
            blindSpotRuntime.close();
            blindSpotRuntime = null;
        }
        if (venomousVeinsRuntime != null) {
            venomousVeinsRuntime.close();
            venomousVeinsRuntime = null;
        }
        if (shatteringThrustRuntime != null) {
            shatteringThrustRuntime.close();
            shatteringThrustRuntime = null;
        }
        if (echoStrikeRuntime != null) {
            echoStrikeRuntime.close();
            echoStrikeRuntime = null;
        }
        if (gravityWellRuntime != null) {
            gravityWellRuntime.close();
            gravityWellRuntime = null;
        }
        if (galeForceRuntime != null) {
            galeForceRuntime.close();
            galeForceRuntime = null;
        }
        if (kineticParryRuntime != null) {
            kineticParryRuntime.close();
            kineticParryRuntime = null;
        }
        if (voidTetherRuntime != null) {
            voidTetherRuntime.close();
            voidTetherRuntime = null;
        }
        // Null when Adventure was missing or when registerSafe caught a failure; either way this
        // block is skipped.
        if (enemySenseRuntime != null) {
            enemySenseRuntime.close();
            enemySenseRuntime = null;
        }

        if (flightBootsRuntime != null) {
            flightBootsRuntime.close();
            flightBootsRuntime = null;
        }

        if (thornsLiteRuntime != null) {
            thornsLiteRuntime.close();
            thornsLiteRuntime = null;
        }

        if (soulboundRuntime != null) {
            soulboundRuntime.close();
            soulboundRuntime = null;
        }

        if (flameTouchRuntime != null) {
            flameTouchRuntime.close();
            flameTouchRuntime = null;
        }

        if (fireWardRuntime != null) {
            fireWardRuntime.close();
            fireWardRuntime = null;
        }

        if (clarityRuntime != null) {
            clarityRuntime.close();
            clarityRuntime = null;
        }

        if (maxHealthRuntime != null) {
            maxHealthRuntime.close();
            maxHealthRuntime = null;
        }

        if (harvesterRuntime != null) {
            harvesterRuntime.close();
            harvesterRuntime = null;
        }

        if (lifestealAbsorbRuntime != null) {
            lifestealAbsorbRuntime.close();
            lifestealAbsorbRuntime = null;
        }

        if (lightweightRuntime != null) {
            lightweightRuntime.close();
            lightweightRuntime = null;
        }

        if (reflectProjectilesRuntime != null) {
            reflectProjectilesRuntime.close();
            reflectProjectilesRuntime = null;
        }
        if (shieldBashRuntime != null) {
            shieldBashRuntime.close();
            shieldBashRuntime = null;
        }
        if (wardAuraRuntime != null) {
            wardAuraRuntime.close();
            wardAuraRuntime = null;
        }

        // The field is copied to a local and cleared before close. Even if close throws, the field
        // is already null, so a second disable will not retry it, and the failure is logged at
        // SEVERE while cleanup continues.
        if (fortressStepRuntime != null) {
            FortressStepRuntimeListener runtime = fortressStepRuntime;
            fortressStepRuntime = null;
            try {
                runtime.close();
            } catch (Throwable failure) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[Perks] Failed to close FortressStepRuntimeListener; continuing cleanup.",
                        failure
                );
            }
        }

        // Same copy-clear-close pattern as fortress step: a failing close is logged and the
        // remaining steps still run.
        if (lastStandRuntime != null) {
            LastStandRuntimeListener runtime = lastStandRuntime;
            lastStandRuntime = null;
            try {
                runtime.close();
            } catch (Throwable failure) {
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[Perks] Failed to close LastStandRuntimeListener; continuing cleanup.",
                        failure
                );
            }
        }

        if (pegasusMountRuntime != null) {
            pegasusMountRuntime.close();
            pegasusMountRuntime = null;
        }
        if (warMountRuntime != null) {
            warMountRuntime.close();
            warMountRuntime = null;
        }
        if (enduranceMountRuntime != null) {
            enduranceMountRuntime.close();
            enduranceMountRuntime = null;
        }
        if (gravityCrushRuntime != null) {
            gravityCrushRuntime.close();
            gravityCrushRuntime = null;
        }

        if (guardBreakRuntime != null) {
            guardBreakRuntime.close();
            guardBreakRuntime = null;
        }

        if (overheatRuntime != null) {
            overheatRuntime.close();
            overheatRuntime = null;
        }

        if (critAxeRuntime != null) {
            critAxeRuntime.close();
            critAxeRuntime = null;
        }

        // Hemorrhage is closed just before splitshot, the listener that was handed it in enable.
        if (hemorrhageRuntime != null) {
            hemorrhageRuntime.close();
            hemorrhageRuntime = null;
        }
        if (splitshotRuntime != null) {
            splitshotRuntime.close();
            splitshotRuntime = null;
        }
        if (quiverMasteryRuntime != null) {
            quiverMasteryRuntime.close();
            quiverMasteryRuntime = null;
        }
        if (huntersAimRuntime != null) {
            huntersAimRuntime.close();
            huntersAimRuntime = null;
        }
        if (hawkEyeRuntime != null) {
            hawkEyeRuntime.close();
            hawkEyeRuntime = null;
        }
        if (swiftstepRuntime != null) {
            swiftstepRuntime.close();
            swiftstepRuntime = null;
        }
        if (pasoAgilRuntime != null) {
            pasoAgilRuntime.close();
            pasoAgilRuntime = null;
        }

        if (enderblockRuntime != null) {
            enderblockRuntime.close();
            enderblockRuntime = null;
        }
        if (lightStepRuntime != null) {
            lightStepRuntime.close();
            lightStepRuntime = null;
        }
        if (herbalWardRuntime != null) {
            herbalWardRuntime.close();
            herbalWardRuntime = null;
        }
        if (swiftLeggingsRuntime != null) {
            swiftLeggingsRuntime.close();
            swiftLeggingsRuntime = null;
        }
        if (sturdyGripRuntime != null) {
            sturdyGripRuntime.close();
            sturdyGripRuntime = null;
        }
        if (campfireSpiritRuntime != null) {
            campfireSpiritRuntime.close();
            campfireSpiritRuntime = null;
        }
        if (ironStomachRuntime != null) {
            ironStomachRuntime.close();
            ironStomachRuntime = null;
        }
        if (quickHandsRuntime != null) {
            quickHandsRuntime.close();
            quickHandsRuntime = null;
        }
        if (springLegsRuntime != null) {
            springLegsRuntime.close();
            springLegsRuntime = null;
        }
        if (secondWindRuntime != null) {
            secondWindRuntime.close();
            secondWindRuntime = null;
        }
        if (guardBreakerRuntime != null) {
            guardBreakerRuntime.close();
            guardBreakerRuntime = null;
        }
        // From vacuum pop through feather tread, listeners that enable never started are only
        // unregistered. Knockback brace, cleanse stitch, anchor plate, abyssal ward and deep focus
        // were started, so each of them is unregistered first and then closed.
        if (vacuumPopRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(vacuumPopRuntime);
            vacuumPopRuntime = null;
        }
        if (rhythmMinerRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(rhythmMinerRuntime);
            rhythmMinerRuntime = null;
        }
        if (prospectorPingRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(prospectorPingRuntime);
            prospectorPingRuntime = null;
        }
        // May already be null if registerSafe failed in enable.
        if (duraNegateRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(duraNegateRuntime);
            duraNegateRuntime = null;
        }
        if (toolAffinityRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(toolAffinityRuntime);
            toolAffinityRuntime = null;
        }
        if (knockbackBraceRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(knockbackBraceRuntime);
            knockbackBraceRuntime.close();
            knockbackBraceRuntime = null;
        }
        if (threatPingRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(threatPingRuntime);
            threatPingRuntime = null;
        }
        if (harpoonTugRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(harpoonTugRuntime);
            harpoonTugRuntime = null;
        }
        if (glancingPlateRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(glancingPlateRuntime);
            glancingPlateRuntime = null;
        }
        if (adrenalPulseRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(adrenalPulseRuntime);
            adrenalPulseRuntime = null;
        }
        if (cleanseStitchRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(cleanseStitchRuntime);
            cleanseStitchRuntime.close();
            cleanseStitchRuntime = null;
        }
        if (markPreyRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(markPreyRuntime);
            markPreyRuntime = null;
        }
        if (wetWorkRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(wetWorkRuntime);
            wetWorkRuntime = null;
        }
        if (tendonNickRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(tendonNickRuntime);
            tendonNickRuntime = null;
        }
        if (ricochetRecallRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(ricochetRecallRuntime);
            ricochetRecallRuntime = null;
        }
        if (lungeRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(lungeRuntime);
            lungeRuntime = null;
        }
        if (keepDistanceRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(keepDistanceRuntime);
            keepDistanceRuntime = null;
        }
        if (preciseStrikeRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(preciseStrikeRuntime);
            preciseStrikeRuntime = null;
        }
        if (piercingTipRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(piercingTipRuntime);
            piercingTipRuntime = null;
        }
        if (parryStepRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(parryStepRuntime);
            parryStepRuntime = null;
        }
        if (impaleRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(impaleRuntime);
            impaleRuntime = null;
        }
        if (aquaLanceRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(aquaLanceRuntime);
            aquaLanceRuntime = null;
        }
        if (huntersMarkRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(huntersMarkRuntime);
            huntersMarkRuntime = null;
        }
        if (reelStepRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(reelStepRuntime);
            reelStepRuntime = null;
        }
        if (anchorPlateRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(anchorPlateRuntime);
            anchorPlateRuntime.close();
            anchorPlateRuntime = null;
        }
        if (seismicSlamRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(seismicSlamRuntime);
            seismicSlamRuntime = null;
        }
        if (abyssalWardRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(abyssalWardRuntime);
            abyssalWardRuntime.close();
            abyssalWardRuntime = null;
        }
        if (pinchTendonRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(pinchTendonRuntime);
            pinchTendonRuntime = null;
        }
        if (featherTreadRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(featherTreadRuntime);
            featherTreadRuntime = null;
        }
        if (deepFocusRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(deepFocusRuntime);
            deepFocusRuntime.close();
            deepFocusRuntime = null;
        }
        // Closed only after aqua gills, chest elytra, flight boots and spring legs, every listener
        // that was handed the cache, have been closed above. Moving this block earlier would close
        // the cache while those listeners still held it.
        if (equippedPerkCache != null) {
            equippedPerkCache.close();
            equippedPerkCache = null;
        }

        // The remaining listeners are unregistered and then closed even though, apart from cave
        // light, enable never started them.
        if (martialWhirlwindRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(martialWhirlwindRuntime);
            martialWhirlwindRuntime.close();
            martialWhirlwindRuntime = null;
        }

        if (warsteedRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(warsteedRuntime);
            warsteedRuntime.close();
            warsteedRuntime = null;
        }

        if (stormJavelinRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(stormJavelinRuntime);
            stormJavelinRuntime.close();
            stormJavelinRuntime = null;
        }

        if (piercingGaleRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(piercingGaleRuntime);
            piercingGaleRuntime.close();
            piercingGaleRuntime = null;
        }

        if (thunderChargeRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(thunderChargeRuntime);
            thunderChargeRuntime.close();
            thunderChargeRuntime = null;
        }

        if (foragersSpearRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(foragersSpearRuntime);
            foragersSpearRuntime.close();
            foragersSpearRuntime = null;
        }

        if (guardianThrustRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(guardianThrustRuntime);
            guardianThrustRuntime.close();
            guardianThrustRuntime = null;
        }

        if (beaconPointRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(beaconPointRuntime);
            beaconPointRuntime.close();
            beaconPointRuntime = null;
        }

        if (caveLightRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(caveLightRuntime);
            caveLightRuntime.close();
            caveLightRuntime = null;
        }

        if (voidpiercerRuntime != null) {
            org.bukkit.event.HandlerList.unregisterAll(voidpiercerRuntime);
            voidpiercerRuntime.close();
            voidpiercerRuntime = null;
        }

    }

    /**
     * Registers the runtime, adds it to expeditionRuntimes, then starts it. Because the add comes
     * before start, a runtime whose start throws is still tracked and will be closed by disable. A
     * registration failure happens before the add, so that runtime is never tracked. Nothing is
     * caught here, so either failure leaves enable.
     */
    private void registerExpedition(ExpeditionRuntimeSupport runtime) {
        ModuleEventRegistrar.registerPerks(runtime, plugin);
        expeditionRuntimes.add(runtime);
        runtime.start();
    }

    /**
     * Builds a listener from the factory and registers it, returning it on success. Any Throwable
     * from either step is logged at SEVERE with its class and message, its stack trace is printed,
     * and null is returned. Catching Throwable also covers linkage errors such as
     * NoClassDefFoundError. If registration fails after construction, the built listener is
     * dropped, so callers must null-check before start.
     */
    private <T extends org.bukkit.event.Listener> T registerSafe(String name, java.util.function.Supplier<T> factory) {
        try {
            T listener = factory.get();
            ModuleEventRegistrar.registerPerks(listener, plugin);
            return listener;
        } catch (Throwable t) {
            plugin.getLogger().severe("[Perks] FAILED register: " + name + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage());
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the start action and logs, rather than rethrows, any Throwable. It neither unregisters
     * nor nulls the listener on failure, so a listener whose start failed stays registered and is
     * still closed in disable.
     */
    private void startSafe(String name, Runnable starter) {
        try {
            starter.run();
        } catch (Throwable t) {
            plugin.getLogger().severe("[Perks] FAILED start: " + name + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage());
            t.printStackTrace();
        }
    }



    /**
     * Returns the registry from the latest enable: null before the first enable, and left in place
     * by disable.
     */
    public PerkRegistry registry() {
        return registry;
    }

    /**
     * Item service from the latest enable; disable does not clear it.
     */
    public TheosisItemService itemService() {
        return itemService;
    }

    /**
     * Returns the roll service created second in enable, built from the config, the item service
     * and the registry.
     */
    public PerkRollService rollService() {
        return rollService;
    }

    /**
     * Delegates to the locale sync listener when it exists. Before enable, or after disable has
     * nulled that field, the call does nothing.
     */
    public void refreshPlayerTranslations(Player player) {
        if (perkLocaleSyncListener != null) {
            perkLocaleSyncListener.refreshPlayerTranslations(player);
        }
    }

    /**
     * The same plugin passed to the constructor; enable also uses it when registering flight
     * boots.
     */
    public TheosisPlugin plugin() {
        return plugin;
    }
}
