/*
 * Gives tridents carrying the ricochet recall perk a chance to return to the thrower's inventory
 * on impact. onLaunch decides at throw time. After world checks, a perk lookup, a per-player
 * cooldown and a random roll, it writes the owner UUID and an active flag into the trident
 * entity's persistent data. onHit acts only on tridents carrying that flag. It gives the online
 * owner a one-item copy of the trident stack, drops any overflow at the owner's feet, plays
 * feedback and removes the entity. These persistent tags are the only link between the two
 * handlers. Throws that do not proc are left entirely to normal game behaviour.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class RicochetRecallRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:ricochet_recall";
    /**
     * Both tag names become keys under the plugin's namespace.
     */
    private static final String TAG_OWNER = "theosis_rr_owner";
    private static final String TAG_ACTIVE = "theosis_rr_active";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Cooldown end time in epoch milliseconds per player; it is set only when a throw procs.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public RicochetRecallRuntimeListener(PerksModule perksModule,
                                         ConfigService config,
                                         TheosisItemService itemService,
                                         LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Trident trident)) return;
        if (!(trident.getShooter() instanceof Player player)) return;

        String worldName = player.getWorld().getName();
        if (config.isPerkWorldDisabled(worldName)) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(worldName)) return;
        // Three separate world lists are checked, each by exact, case-sensitive name.
        if (config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(worldName)) return;

        // The item stored on the trident entity is preferred; the main-hand item is only a
        // fallback.
        ItemStack source = resolveSourceTrident(player, trident);
        if (source == null || source.getType() != Material.TRIDENT) return;

        int level = getPerkLevel(source);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // The configured chance is clamped into the range 0 to 1; the default is 0.20.
        double procChance = clampChance(config.perks().getDouble(path + "proc_chance", 0.20));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 12000L));

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Cooldown is checked before the roll. The roll fails when nextDouble exceeds the chance,
        // so 0.2 passes about one throw in five and 1.0 passes every throw.
        if (until > now) return;
        if (ThreadLocalRandom.current().nextDouble() > procChance) return;

        // The cooldown starts when the trident is thrown, not when it returns.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        trident.getPersistentDataContainer().set(new NamespacedKey(perksModule.plugin(), TAG_OWNER), PersistentDataType.STRING, player.getUniqueId().toString());
        trident.getPersistentDataContainer().set(new NamespacedKey(perksModule.plugin(), TAG_ACTIVE), PersistentDataType.INTEGER, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Trident trident)) return;

        // The keys are rebuilt from the same plugin namespace and name, so they match those
        // written at launch.
        Integer active = trident.getPersistentDataContainer().get(new NamespacedKey(perksModule.plugin(), TAG_ACTIVE), PersistentDataType.INTEGER);
        // Tridents thrown without a proc carry no flag and pass through untouched.
        if (active == null || active != 1) return;

        String ownerRaw = trident.getPersistentDataContainer().get(new NamespacedKey(perksModule.plugin(), TAG_OWNER), PersistentDataType.STRING);
        if (ownerRaw == null || ownerRaw.isBlank()) return;

        UUID ownerId;
        try {
            ownerId = UUID.fromString(ownerRaw);
        } catch (IllegalArgumentException ex) {
            return;
        }

        Player player = perksModule.plugin().getServer().getPlayer(ownerId);
        // If the owner is offline, the trident keeps its tags and is neither returned nor removed.
        if (player == null || !player.isOnline()) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        // The player gets a one-item copy of the entity's stack. If the entity reports no item, a
        // plain trident is given instead.
        ItemStack returned = trident.getItem();
        if (returned == null || returned.getType().isAir()) {
            returned = new ItemStack(Material.TRIDENT, 1);
        } else {
            returned = returned.clone();
            returned.setAmount(1);
        }

        // addItem returns whatever did not fit, and each leftover stack is dropped near the
        // player.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(returned);
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }

        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 0.70f, 1.45f);
        }
        if (showActionbar) {
            sendActionbar(player, PERK_ID + ".actionbar_proc");
        }

        // The entity is removed after the item is handed over, so the thrown trident does not
        // remain in the world alongside the returned copy.
        trident.remove();
    }

    private ItemStack resolveSourceTrident(Player player, Trident trident) {
        ItemStack thrown = trident.getItem();
        if (thrown != null && thrown.getType() == Material.TRIDENT) {
            return thrown;
        }

        ItemStack main = player.getInventory().getItemInMainHand();
        if (main != null && main.getType() == Material.TRIDENT) {
            return main;
        }
        return null;
    }

    private double clampChance(double chance) {
        if (chance < 0.0) return 0.0;
        return Math.min(chance, 1.0);
    }

    private void sendActionbar(Player player, String key) {
        String msg = lang.tr(player, "perks." + key);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(player, msg);
    }

    /**
     * Returns the highest level among the item's matching perk entries, or 0 for air or no match.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
