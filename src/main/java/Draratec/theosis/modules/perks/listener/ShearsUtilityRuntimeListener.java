/*
 * Runs five shears perks on one listener: a block-break speed bonus kept in sync by a 10-tick
 * player ticker, extra string and wool drops from leaves and sheep, durability saving shortly
 * after a harvest, and two on-hit effects, an armor debuff and a bleed. onGather and onShear write
 * harvest timestamps, onDurability reads them, and the ticker prunes them. Armor debuffs and
 * bleeds are tracked per target UUID with a random token, so a scheduled callback acts only while
 * its own token is still the current one. Join, quit, death, entity load and unload, and close
 * remove leftover attribute modifiers and map entries.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class ShearsUtilityRuntimeListener extends NewPerkRuntimeSupport {
    /**
     * speedKey and armorKey tag this listener's own modifiers so they can be found and removed
     * later. armorExpiresKey stores a player's debuff end time in epoch milliseconds in persistent
     * data, so a rejoin can resume the timer.
     */
    private final NamespacedKey speedKey, armorKey, armorExpiresKey;
    /**
     * Null when neither attribute field exists, and every speed-bonus step then does nothing.
     */
    private final Attribute breakSpeed;
    /**
     * Players currently carrying the speed modifier, kept so that quit and close can strip it.
     */
    private final Map<UUID, Player> boosted = new ConcurrentHashMap<>();
    /**
     * Current armor debuff per target, so a timer clears the debuff only if it is still the one
     * that timer scheduled.
     */
    private final Map<UUID, Debuff> debuffed = new ConcurrentHashMap<>();
    /**
     * Last shears harvest per player in epoch milliseconds. The ticker prunes entries older than
     * 2000 ms, while onDurability only honors the last 1000 ms.
     */
    private final Map<UUID, Long> harvesting = new ConcurrentHashMap<>();
    /**
     * Maps a target to the token of its running bleed. A target with an entry cannot start another
     * bleed, and a pulse whose token no longer matches stops.
     */
    private final Map<UUID, UUID> bleeding = new ConcurrentHashMap<>();
    /**
     * Targets currently taking bleed pulse damage, so the resulting damage event is not treated
     * as a fresh strike.
     */
    private final Set<UUID> pulsing = ConcurrentHashMap.newKeySet();

    public ShearsUtilityRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
        speedKey = new NamespacedKey(module.plugin(), "snipper_break_speed");
        armorKey = new NamespacedKey(module.plugin(), "shearing_armor_debuff");
        armorExpiresKey = new NamespacedKey(module.plugin(), "shearing_armor_debuff_expires");
        breakSpeed = breakSpeedAttribute();
    }

    public void start() {
        TheosisPlugin plugin = module.plugin();
        plugin.getServer().getPluginManager().registerEvent(PlayerJoinEvent.class, this, EventPriority.NORMAL, (l, event) -> onJoin((PlayerJoinEvent) event), plugin);
        playerTicker(10L, player -> {
            // Level is 0 when the perk is inactive, which makes the steps below remove any
            // existing modifier.
            int level = active(player) ? level(player.getInventory().getItemInMainHand(), "theosis:lightweight_snipper", player.getWorld()) : 0;
            AttributeInstance attribute = breakSpeed == null ? null : player.getAttribute(breakSpeed);
            if (attribute == null) return;
            // The bonus defaults to 0.10 and is clamped into 0..1. As an ADD_SCALAR modifier it
            // adds that fraction of base break speed, so 0.10 means +10%.
            double amount = Math.clamp(scaled("theosis:lightweight_snipper", "speed_bonus", level, .10), 0D, 1D);
            AttributeModifier current = attribute.getModifiers().stream().filter(m -> m.getKey().equals(speedKey)).findFirst().orElse(null);
            // The modifier is only replaced when its amount differs by more than 0.00001, so an
            // unchanged level leaves the attribute alone each tick. The stale modifier is removed
            // first so the add never meets the same key twice.
            if (current != null && (level == 0 || Math.abs(current.getAmount() - amount) > .00001)) attribute.removeModifier(current);
            if (level > 0 && (current == null || Math.abs(current.getAmount() - amount) > .00001))
                attribute.addModifier(new AttributeModifier(speedKey, amount, AttributeModifier.Operation.ADD_SCALAR, EquipmentSlotGroup.ANY));
            if (level > 0) boosted.put(player.getUniqueId(), player);
            else boosted.remove(player.getUniqueId());
            // This sits in the per-player callback, so the shared map is swept on every call.
            harvesting.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue() > 2000);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGather(BlockBreakEvent event) {
        // Ignore breaks issued while expedition block probing runs.
        if (ExpeditionBlockOps.probing()) return;
        // Only a shears break of a leaf, vine, grass, cobweb or fern block counts as a harvest for
        // the durability save.
        Player player = event.getPlayer();
        if (active(player)
            && player.getInventory().getItemInMainHand().getType() == Material.SHEARS
            && shearable(event.getBlock().getType()))
            harvesting.put(player.getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeafDrops(BlockDropItemEvent event) {
        // The block state is read because the block is already broken when drops are reported. A
        // proc drops one String at the block center, offset 0.5 on each axis.
        Player player = event.getPlayer();
        int level = level(player.getInventory().getItemInMainHand(), "theosis:string_weaver", player.getWorld());
        if (active(player) && level > 0 && event.getBlockState().getType().name().endsWith("_LEAVES")
            && chance(scaled("theosis:string_weaver", "leaves_chance", level, .15)))
            player.getWorld().dropItemNaturally(event.getBlock().getLocation().add(.5, .5, .5), new ItemStack(Material.STRING));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        Player player = event.getPlayer();
        if (!active(player) || !(event.getEntity() instanceof Sheep sheep)) return;
        // The item comes from the hand the event names, so off-hand shearing uses the off-hand
        // perks. Any sheep shear by an active player refreshes the harvest stamp, even without
        // perks.
        ItemStack shears = player.getInventory().getItem(event.getHand());
        harvesting.put(player.getUniqueId(), System.currentTimeMillis());
        int precision = level(shears, "theosis:precision_silk", player.getWorld());
        // The extra-wool chance is a flat setting and is not scaled by level. Any level above 0
        // qualifies.
        if (precision > 0 && chance(setting("theosis:precision_silk", "extra_wool_chance", .20))) {
            // The wool type is built from the dye color name, so RED gives RED_WOOL. Nothing drops
            // if no material matches.
            Material wool = Material.matchMaterial(sheep.getColor().name() + "_WOOL");
            if (wool != null) sheep.getWorld().dropItemNaturally(sheep.getLocation(), new ItemStack(wool));
        }
        int weaver = level(shears, "theosis:string_weaver", player.getWorld());
        if (weaver > 0 && chance(scaled("theosis:string_weaver", "sheep_chance", weaver, .10)))
            sheep.getWorld().dropItemNaturally(sheep.getLocation(), new ItemStack(Material.STRING));
    }

    /**
     * HIGH priority lets the cancel take effect before MONITOR listeners see the event. A stamp
     * 800 ms old qualifies and one 1200 ms old does not. A player with no stamp reads 0 and never
     * qualifies.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDurability(PlayerItemDamageEvent event) {
        if (active(event.getPlayer()) && level(event.getItem(), "theosis:precision_silk", event.getPlayer().getWorld()) > 0
            && System.currentTimeMillis() - harvesting.getOrDefault(event.getPlayer().getUniqueId(), 0L) <= 1000
            && chance(setting("theosis:precision_silk", "save_durability_chance", .15))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStrike(EntityDamageByEntityEvent event) {
        // Damage from a bleed pulse arrives while the target is in pulsing. It is skipped here so
        // it cannot proc a new strike or bleed.
        if (pulsing.contains(event.getEntity().getUniqueId())) return;
        // Only direct hits by an active player with positive final damage on a living target
        // count, because an indirect damager is not a Player.
        if (event.getFinalDamage() <= 0D || !(event.getDamager() instanceof Player player) || !active(player) || !(event.getEntity() instanceof LivingEntity target)) return;
        ItemStack shears = player.getInventory().getItemInMainHand();
        int strike = level(shears, "theosis:shearing_strike", player.getWorld());
        if (strike > 0 && mayAffect(player, target, "theosis:shearing_strike")
            && chance(scaled("theosis:shearing_strike", "proc_chance", strike, .08))) {
            AttributeInstance armor = target.getAttribute(TheosisAttributes.GENERIC_ARMOR);
            if (armor != null) {
                // Any existing debuff is removed first, so a re-proc refreshes the debuff instead
                // of stacking it.
                remove(armor, armorKey);
                // The reduction is clamped to 0..0.8 and applied negated as ADD_SCALAR, so 0.20
                // removes 20% of base armor.
                armor.addModifier(new AttributeModifier(armorKey, -Math.clamp(scaled("theosis:shearing_strike", "armor_reduction", strike, .20), 0D, .8D), AttributeModifier.Operation.ADD_SCALAR, EquipmentSlotGroup.ANY));
                // Duration is clamped to 1..400 ticks. For players the end time is also saved,
                // e.g. 100 ticks × 50 = 5000 ms from now.
                long duration = (long) Math.clamp(setting("theosis:shearing_strike", "duration_ticks", 100), 1D, 400D);
                if (target instanceof Player p) p.getPersistentDataContainer().set(armorExpiresKey, PersistentDataType.LONG, System.currentTimeMillis() + duration * 50L);
                scheduleArmorRecovery(target, armor, duration);
            }
        }
        int blood = level(shears, "theosis:blood_blade", player.getWorld());
        if (blood > 0 && mayAffect(player, target, "theosis:blood_blade")
            && chance(scaled("theosis:blood_blade", "proc_chance", blood, .10))
            && !bleeding.containsKey(target.getUniqueId())) {
            // A fresh token marks this bleed. Players are looked up by UUID at every pulse; other
            // entities are pulsed directly.
            UUID token = UUID.randomUUID(); bleeding.put(target.getUniqueId(), token);
            int pulses = (int) Math.clamp(setting("theosis:blood_blade", "pulses", 4), 1D, 8D);
            if (target instanceof Player victim) bleedPlayer(player, victim.getUniqueId(), token, blood, pulses);
            else bleed(player, target, token, blood, pulses);
        }
    }

    /**
     * Replaces any earlier Debuff for the target. The two-argument remove only succeeds while the
     * map still holds this exact Debuff, so a timer from an older proc leaves a refreshed one
     * alone. The second runnable drops the entry without touching the attribute.
     */
    private void scheduleArmorRecovery(LivingEntity target, AttributeInstance armor, long ticks) {
        UUID id = target.getUniqueId();
        Debuff debuff = new Debuff(target, UUID.randomUUID());
        debuffed.put(id, debuff);
        TheosisScheduler.entityLater(module.plugin(), target, () -> {
            if (debuffed.remove(id, debuff)) clearArmorDebuff(target, armor);
        }, () -> debuffed.remove(id, debuff), ticks);
    }
    private void clearArmorDebuff(LivingEntity target, AttributeInstance armor) {
        remove(armor, armorKey);
        if (target instanceof Player p) p.getPersistentDataContainer().remove(armorExpiresKey);
    }

    /**
     * All pulses are scheduled up front on the global scheduler, one second apart: 4 pulses fire
     * at 20, 40, 60 and 80 ticks. Each pulse checks the token, finds the victim by UUID, then
     * moves to the victim's entity scheduler to deal damage. Only the last pulse clears the entry,
     * including when the victim is offline.
     */
    private void bleedPlayer(Player source, UUID victimId, UUID token, int level, int pulses) {
        for (int pulse = 1; pulse <= pulses; pulse++) {
            boolean last = pulse == pulses;
            TheosisScheduler.globalLater(module.plugin(), () -> {
                if (closed || !token.equals(bleeding.get(victimId))) return;
                Player victim = Bukkit.getPlayer(victimId);
                if (victim == null) { if (last) bleeding.remove(victimId, token); return; }
                TheosisScheduler.entity(module.plugin(), victim, () -> {
                    applyBleedPulse(source, victim, token, level);
                    if (last) bleeding.remove(victimId, token);
                }, last ? () -> bleeding.remove(victimId, token) : null);
            }, pulse * 20L);
        }
    }

    /**
     * Each pulse, 20 ticks after the previous one, schedules the next with one fewer remaining.
     * The chain ends when a pulse fails (which has already cleared the token) or when the last
     * pulse removes the entry.
     */
    private void bleed(Player source, LivingEntity target, UUID token, int level, int pulses) {
        TheosisScheduler.entityLater(module.plugin(), target, () -> {
            if (!applyBleedPulse(source, target, token, level)) return;
            if (pulses > 1) bleed(source, target, token, level, pulses - 1);
            else bleeding.remove(target.getUniqueId(), token);
        }, () -> bleeding.remove(target.getUniqueId(), token), 20L);
    }

    /**
     * When any condition fails, the token is removed if it still matches, and returning false
     * stops further pulses.
     */
    private boolean applyBleedPulse(Player source, LivingEntity target, UUID token, int level) {
        UUID id = target.getUniqueId();
        if (!closed && token.equals(bleeding.get(id)) && !target.isDead()
            && enabled("theosis:blood_blade", target.getWorld()) && TheosisRegionOwnership.isOwned(source)
            && source.isOnline() && mayAffect(source, target, "theosis:blood_blade")) {
            // Damaging with a source raises a damage-by-entity event inside the call, which
            // onStrike skips. The finally block keeps the UUID from staying in pulsing if the
            // damage call throws.
            pulsing.add(id);
            try {
                target.damage(Math.clamp(scaled("theosis:blood_blade", "damage_per_pulse", level, 1D), 0D, 4D), source);
            } finally {
                pulsing.remove(id);
            }
            return true;
        }
        bleeding.remove(id, token);
        return false;
    }

    /**
     * Matches any name ending in _LEAVES or containing VINE or GRASS, plus cobweb, fern and large
     * fern.
     */
    private boolean shearable(Material material) {
        String name = material.name();
        return name.endsWith("_LEAVES") || name.contains("VINE") || name.contains("GRASS")
            || material == Material.COBWEB || material == Material.FERN || material == Material.LARGE_FERN;
    }
    /**
     * Returns the first of the two named Attribute constants that exists, or null when neither is
     * found.
     */
    private static Attribute breakSpeedAttribute() {
        for (String field : new String[]{"PLAYER_BLOCK_BREAK_SPEED", "BLOCK_BREAK_SPEED"})
            try { return (Attribute) Attribute.class.getField(field).get(null); } catch (ReflectiveOperationException ignored) { }
        return null;
    }

    private void remove(AttributeInstance attribute, NamespacedKey key) {
        if (attribute == null) return;
        for (AttributeModifier modifier : attribute.getModifiers())
            if (modifier.getKey().equals(key)) attribute.removeModifier(modifier);
    }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // Unloading a non-player entity owned here drops its tracked debuff and modifier, and
        // drops its bleed token so pending pulses stop.
        for (Entity entity : event.getEntities()) {
            if (!(entity instanceof LivingEntity living) || entity instanceof Player || !TheosisRegionOwnership.isOwned(entity)) continue;
            if (debuffed.remove(entity.getUniqueId()) != null) remove(living.getAttribute(TheosisAttributes.GENERIC_ARMOR), armorKey);
            bleeding.remove(entity.getUniqueId());
        }
    }
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // A loaded entity with no tracked debuff has no timer to clear its armor modifier, so
            // the modifier is removed here.
            if (!(entity instanceof LivingEntity living) || entity instanceof Player || !TheosisRegionOwnership.isOwned(entity) || debuffed.containsKey(entity.getUniqueId())) continue;
            remove(living.getAttribute(TheosisAttributes.GENERIC_ARMOR), armorKey);
        }
    }
    private void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer(); AttributeInstance armor = p.getAttribute(TheosisAttributes.GENERIC_ARMOR);
        // Remaining milliseconds become ticks, rounded up: 2010 ms gives (2010 + 49) / 50 = 41
        // ticks. The timer only resumes while the modifier is still present and the perk is
        // enabled in the player's world. Otherwise both the modifier and the expiry are cleared.
        long remaining = p.getPersistentDataContainer().getOrDefault(armorExpiresKey, PersistentDataType.LONG, 0L) - System.currentTimeMillis();
        if (remaining > 0L && armor != null
            && enabled("theosis:shearing_strike", p.getWorld())
            && armor.getModifiers().stream().anyMatch(modifier -> armorKey.equals(modifier.getKey()))) scheduleArmorRecovery(p, armor, (remaining + 49L) / 50L);
        else clearArmorDebuff(p, armor);
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player p = event.getEntity(); debuffed.remove(p.getUniqueId()); bleeding.remove(p.getUniqueId());
        clearArmorDebuff(p, p.getAttribute(TheosisAttributes.GENERIC_ARMOR));
    }
    /**
     * The debuff timer is forgotten, but the armor modifier and saved expiry stay on the player so
     * onJoin can resume or clear them.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { Player player = event.getPlayer(); if (breakSpeed != null) remove(player.getAttribute(breakSpeed), speedKey); debuffed.remove(player.getUniqueId()); boosted.remove(player.getUniqueId()); harvesting.remove(player.getUniqueId()); }
    @Override public void close() {
        super.close();
        // Removal is queued on each entity's own scheduler. The maps are cleared right after
        // queueing, so the queued tasks work from the captured references.
        boosted.values().forEach(player -> TheosisScheduler.entity(module.plugin(), player, () -> { if (breakSpeed != null) remove(player.getAttribute(breakSpeed), speedKey); }));
        debuffed.values().forEach(debuff -> TheosisScheduler.entity(module.plugin(), debuff.entity(), () -> clearArmorDebuff(debuff.entity(), debuff.entity().getAttribute(TheosisAttributes.GENERIC_ARMOR))));
        boosted.clear(); debuffed.clear(); harvesting.clear(); bleeding.clear();
    }
    /**
     * The random token makes each record unequal to any earlier one for the same entity, which
     * scheduleArmorRecovery relies on.
     */
    private record Debuff(LivingEntity entity, UUID token) { }
}
