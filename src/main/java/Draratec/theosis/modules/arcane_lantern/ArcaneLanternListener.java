/*
 * Applies the arcane lantern's rules through server events. Placing a marked lantern item
 * registers the block with the service, and breaking a registered block unregisters it and drops a
 * rebuilt marked item. Physics updates and explosions are kept from touching lantern blocks. The
 * combat handlers stop elite entities and players inside protected areas from affecting each other
 * in both directions: targeting, damage, fire, splash potions, effect clouds and teleports into a
 * barrier. Projectiles are tagged at launch so later handlers can tell whose attack they are, and
 * crafting results are rebuilt in the viewer's language.
 */
package draratec.theosis.modules.arcane_lantern;

import draratec.theosis.config.LangService;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

public final class ArcaneLanternListener implements Listener {
    private final ArcaneLanternService service;
    private final ArcaneLanternRecipe recipe;
    private final LangService lang;

    public ArcaneLanternListener(ArcaneLanternService service, ArcaneLanternRecipe recipe, LangService lang) {
        this.service = service;
        this.recipe = recipe;
        this.lang = lang;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Needs both the marker on the held item and a lantern block type; an unmarked lantern
        // places as an ordinary block.
        if (!recipe.isArcaneLantern(event.getItemInHand()) || !recipe.isLantern(event.getBlockPlaced().getType())) {
            return;
        }
        // A false return from register cancels the placement and sends the already-protected
        // message, so the item stays in hand.
        if (!service.register(event.getBlockPlaced())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(lang.tr(event.getPlayer(), "arcane_lantern.messages.already_protected"));
            return;
        }
        service.playActivation(event.getPlayer(), event.getBlockPlaced().getLocation());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // remove returns null for blocks the service never registered, so ordinary blocks break
        // untouched.
        ArcaneLanternService.PlacedLantern lantern = service.remove(event.getBlock().getLocation());
        if (lantern == null) return;
        // The plain drop is suppressed and replaced by a marked item of the stored material, so a
        // soul lantern comes back as a soul lantern. The 0.5/0.45/0.5 offset drops it near the
        // block's centre.
        event.setDropItems(false);
        ItemStack item = recipe.buildItem(lantern.material(), playerLocale(event.getPlayer()));
        event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation().add(0.5, 0.45, 0.5), item);
        service.playDeactivation(event.getBlock().getLocation());
        event.getPlayer().sendMessage(lang.tr(event.getPlayer(), "arcane_lantern.messages.removed"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Cancelling stops neighbour updates from changing or removing a registered lantern block.
        if (service.isArcaneLanternBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplosion(EntityExplodeEvent event) {
        // Lantern blocks are kept out of every entity explosion. For an elite attack, every
        // protected block is also removed from the list.
        protectLanternBlocks(event.blockList().iterator());
        if (!service.isEliteAttack(event.getEntity())) return;
        event.blockList().removeIf(block -> service.isProtected(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        protectLanternBlocks(event.blockList().iterator());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player player)) return;
        if (service.isElite(event.getEntity()) && service.isProtected(player.getLocation())) {
            event.setCancelled(true);
            service.showPlayerProtection(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent event) {
        // Only a move from outside a barrier to inside one is blocked; teleports within, or out
        // of, a barrier pass.
        if (event.getTo() == null || !service.isElite(event.getEntity())) return;
        if (!service.isInsideBarrier(event.getFrom()) && service.isInsideBarrier(event.getTo())) {
            event.setCancelled(true);
            service.showBarrier(event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        Entity damager = event.getDamager();
        // First direction: an elite attack on a player standing in a protected spot. Damage is set
        // to 0 as well as cancelled, so a listener that ignores cancellation still reads zero.
        if (victim instanceof Player player && service.isProtected(player.getLocation()) && service.isEliteAttack(damager)) {
            event.setDamage(0);
            event.setCancelled(true);
            service.showPlayerProtection(player);
            return;
        }
        // Second direction: an attack from a protected player on an elite is blocked, and the
        // feedback is shown at the damager.
        if (service.isElite(victim) && service.isProtectedPlayerAttack(damager)) {
            event.setDamage(0);
            event.setCancelled(true);
            service.showPlayerProtection(damager);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCombust(EntityCombustByEntityEvent event) {
        // Same two-way rule as onDamage, applied to fire set by another entity.
        if (event.getEntity() instanceof Player player && service.isProtected(player.getLocation()) && service.isEliteAttack(event.getCombuster())) {
            event.setCancelled(true);
            service.showPlayerProtection(player);
            return;
        }
        if (service.isElite(event.getEntity()) && service.isProtectedPlayerAttack(event.getCombuster())) {
            event.setCancelled(true);
            service.showPlayerProtection(event.getCombuster());
        }
    }

    /**
     * MONITOR with ignoreCancelled means only projectiles that actually launch, after every other
     * listener, are marked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        service.markProjectile(event.getEntity());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // The two flags are computed independently, so one potion can count as both.
        boolean elitePotion = service.isEliteProjectile(event.getPotion());
        boolean protectedPlayerPotion = service.isProtectedPlayerAttack(event.getPotion());
        if (!elitePotion && !protectedPlayerPotion) return;
        for (org.bukkit.entity.LivingEntity affected : event.getAffectedEntities()) {
            // Example: an elite's potion hitting a protected player and a zombie sets only the
            // player's intensity to 0. The zombie keeps its effect unless the potion is also a
            // protected player's attack and the zombie is elite.
            boolean blockEliteEffect = elitePotion && affected instanceof Player player && service.isProtected(player.getLocation());
            boolean blockPlayerEffect = protectedPlayerPotion && service.isElite(affected);
            if (!blockEliteEffect && !blockPlayerEffect) continue;
            event.setIntensity(affected, 0.0D);
            // Feedback appears at the shielded player for an elite potion; otherwise it appears at
            // the potion.
            service.showPlayerProtection(blockEliteEffect ? affected : event.getPotion());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAreaEffectCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        boolean eliteCloud = service.isEliteAttack(cloud);
        boolean protectedPlayerCloud = service.isProtectedPlayerAttack(cloud);
        if (!eliteCloud && !protectedPlayerCloud) return;
        // Removing an entity from the affected list spares it for this application only. The cloud
        // keeps applying to the others and re-checks on its next application.
        event.getAffectedEntities().removeIf(entity -> {
            boolean blockEliteEffect = eliteCloud && entity instanceof Player player && service.isProtected(player.getLocation());
            boolean blockPlayerEffect = protectedPlayerCloud && service.isElite(entity);
            if (blockEliteEffect || blockPlayerEffect) {
                service.showPlayerProtection(blockEliteEffect ? entity : cloud);
                return true;
            }
            return false;
        });
    }

    /**
     * Has no ignoreCancelled. The item is rebuilt for the viewing player's locale; a non-player
     * viewer gets a null locale and the default language.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!recipe.isArcaneRecipe(event.getRecipe())) return;
        String locale = event.getView().getPlayer() instanceof Player player ? playerLocale(player) : null;
        event.getInventory().setResult(recipe.buildItem(recipe.resultMaterial(event.getRecipe()), locale));
    }

    /**
     * Removes through the iterator, so the event's own block list is edited in place.
     */
    private void protectLanternBlocks(java.util.Iterator<org.bukkit.block.Block> iterator) {
        while (iterator.hasNext()) {
            if (service.isArcaneLanternBlock(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Normalises the client locale, for example "en-US" becomes "en_us". A null or blank locale
     * returns null, which makes translation fall back to the default language.
     */
    private String playerLocale(Player player) {
        String locale = player.getLocale();
        if (locale == null || locale.isBlank()) return null;
        return locale.toLowerCase(java.util.Locale.ROOT).replace('-', '_');
    }
}
