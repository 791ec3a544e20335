/*
 * Turns the breaking of a fully grown crop with a hoe carrying the harvester perk into an area
 * harvest. onBreak checks the player, game mode, sneaking, world blacklist, tool and crop age,
 * reads the radius and break cap from the perks config, and cancels the vanilla break. It then
 * calls harvestOne for the centre and for each neighbour in a square on the same layer. harvestOne
 * gathers the drops, keeps back one seed if it can replant, clears or resets the block, gives the
 * items to the player and wears the tool by one point. The listener keeps no mutable state between
 * events, and close unregisters it from all handler lists.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class HarvesterRuntimeListener implements Listener, AutoCloseable {
    /**
     * The only block types the perk harvests; seedItemFor maps each of them to a seed item, so
     * every listed crop can be replanted.
     */
    private static final Set<Material> CROPS = EnumSet.of(Material.WHEAT, Material.CARROTS, Material.POTATOES,
            Material.BEETROOTS, Material.NETHER_WART, Material.TORCHFLOWER_CROP, Material.PITCHER_CROP);

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    public HarvesterRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Returns early while ExpeditionBlockOps reports a probe in progress, so break events
        // raised during such a probe are not handled here.
        if (ExpeditionBlockOps.probing())
            return;

        Player p = e.getPlayer();
        if (p == null)
            return;
        if (!canUse(p))
            return;
        if (p.isSneaking())
            return;
        if (isWorldDisabled(p))
            return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isHoe(tool))
            return;

        // getHarvesterLevel returns 0 when the hoe lacks the perk, so such hoes break crops the
        // normal way.
        int lvl = getHarvesterLevel(tool);
        if (lvl <= 0)
            return;

        Block origin = e.getBlock();
        if (!isSupportedCrop(origin))
            return;

        // An immature or non-ageable origin returns before the event is cancelled, so vanilla
        // breaks it as usual.
        Ageable ageOrigin = (origin.getBlockData() instanceof Ageable a) ? a : null;
        if (ageOrigin == null)
            return;
        if (ageOrigin.getAge() != ageOrigin.getMaximumAge())
            return;

        final String base = "perks.registry.theosis:harvester.settings.";
        // The key is chosen per level, so level 3 reads radius_per_level.3 and defaults to 2,
        // while level 1 defaults to 1. Radius 2 covers a 5x5 square with 24 neighbours, and the
        // break cap limits how many are taken. The cap is clamped to at least 1.
        int radius = config.perks().getInt(base + "radius_per_level." + Math.max(1, lvl), lvl <= 1 ? 1 : 2);
        int maxBreak = Math.max(1, config.perks().getInt(base + "max_break", 12));
        boolean replant = config.perks().getBoolean(base + "auto_replant", true);
        boolean includeCenter = config.perks().getBoolean(base + "include_center", true);

        // harvestOne clears or replants blocks itself, so the vanilla break is cancelled. With
        // include_center false, the origin block stays in place.
        e.setCancelled(true);

        int harvested = 0;
        if (includeCenter && harvested < maxBreak) {
            if (harvestOne(p, origin, tool, replant))
                harvested++;
        }

        // Only successful harvests count toward maxBreak. The labelled break leaves both loops at
        // once when the held tool changes.
        outer:
        for (int dx = -radius; dx <= radius && harvested < maxBreak; dx++) {
            for (int dz = -radius; dz <= radius && harvested < maxBreak; dz++) {
                if (dx == 0 && dz == 0)
                    continue;

                // Stop as soon as the held tool is no longer the same harvester hoe
                tool = p.getInventory().getItemInMainHand();
                if (!isHoe(tool))
                    break outer;
                if (getHarvesterLevel(tool) != lvl)
                    break outer;

                // Neighbours are taken only at the origin's height, scanned along x and then z.
                Block b = origin.getRelative(dx, 0, dz);
                // Only neighbours pass the ownership and break-permission probe. The origin is
                // covered by the event having reached this handler uncancelled.
                if (!ExpeditionBlockOps.mayBreak(p, b))
                    continue;
                if (harvestOne(p, b, tool, replant))
                    harvested++;
            }
        }

        // One sound per event, played at the origin, and only if something was harvested.
        if (harvested > 0) {
            playHarvestFeedback(p, origin.getLocation());
        }
    }

    /**
     * Returns true only when a mature supported crop was harvested. A top half is redirected to
     * its lower half before the checks, so a two-block crop is handled once.
     */
    private boolean harvestOne(Player p, Block b, ItemStack tool, boolean autoReplant) {
        if (b == null)
            return false;
        // Two-block crops are always handled from their lower half.
        if (b.getBlockData() instanceof Bisected bis && bis.getHalf() == Bisected.Half.TOP)
            b = b.getRelative(BlockFace.DOWN);
        if (!isSupportedCrop(b))
            return false;

        if (!(b.getBlockData() instanceof Ageable age))
            return false;
        if (age.getAge() != age.getMaximumAge())
            return false;

        Material cropType = b.getType();
        Material seedItem = seedItemFor(cropType);

        // Drops are computed for this tool and player before the block changes. A null result is
        // treated as no drops.
        Collection<ItemStack> drops = b.getDrops(tool, p);
        if (drops == null)
            drops = List.of();

        boolean replanted = false;
        List<ItemStack> finalDrops = new ArrayList<>();

        // When replanting is possible, the first drop stack of the seed type gives up one item.
        // For example, wheat dropping 1 wheat and 3 seeds yields wheat plus 2 seeds, and the crop
        // is reset.
        if (autoReplant && canReplantHere(b, cropType)) {
            boolean reservedSeed = false;

            if (seedItem != null) {
                for (ItemStack drop : drops) {
                    if (drop == null || drop.getType().isAir())
                        continue;
                    if (drop.getAmount() <= 0)
                        continue;

                    ItemStack clone = drop.clone();

                    if (!reservedSeed && clone.getType() == seedItem && clone.getAmount() > 0) {
                        clone.setAmount(clone.getAmount() - 1);
                        reservedSeed = true;
                    }
                    if (clone.getAmount() > 0) {
                        finalDrops.add(clone);
                    }
                }
                // If no drop supplied a seed, one is taken from the inventory instead. If none is
                // found, the block is cleared and the player keeps the full drops.
                if (!reservedSeed) {
                    reservedSeed = consumeOneFromInventory(p, seedItem);
                    if (finalDrops.isEmpty())
                        finalDrops.addAll(drops);
                }

                if (reservedSeed) {
                    setReplantedCrop(b, cropType);
                    replanted = true;
                }
            } else {
                finalDrops.addAll(drops);
            }
        } else {
            finalDrops.addAll(drops);
        }

        // Clears a matching upper half without physics, so a two-block crop leaves no stray top
        // behind.
        Block topHalf = b.getRelative(BlockFace.UP);
        if (topHalf.getType() == cropType && topHalf.getBlockData() instanceof Bisected th
                && th.getHalf() == Bisected.Half.TOP)
            topHalf.setType(Material.AIR, false);

        // A replanted block has already been reset to age 0 and must not be cleared.
        if (!replanted) {
            b.setType(Material.AIR, false);
        }

        // Items are delivered at the block's centre, just above its floor.
        giveOrDrop(p, b.getLocation().add(0.5, 0.15, 0.5), finalDrops);
        // Each harvested block costs one point of durability, including the centre block.
        PerkItemWear.damage(p, EquipmentSlot.HAND, tool, 1);
        return true;
    }

    private boolean isSupportedCrop(Block b) {
        return b != null && CROPS.contains(b.getType());
    }

    /**
     * Replanting only requires a non-air block below and a known seed item. The kind of soil is
     * not checked.
     */
    private boolean canReplantHere(Block b, Material cropType) {
        // Prüfe, ob unten ein Block ist
        if (b.getRelative(BlockFace.DOWN).getType().isAir())
            return false;
        // Prüfe, ob das Samenitem existiert
        return seedItemFor(cropType) != null;
    }

    /**
     * The type is set first, and the age is then reset to 0 explicitly, without physics updates.
     */
    private void setReplantedCrop(Block b, Material cropType) {
        b.setType(cropType, false);
        if (b.getBlockData() instanceof Ageable age) {
            age.setAge(0);
            b.setBlockData(age, false);
        }
    }

    private Material seedItemFor(Material cropType) {
        return switch (cropType) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            case TORCHFLOWER_CROP -> Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP -> Material.PITCHER_POD;
            default -> null;
        };
    }

    /**
     * Takes one item from the first matching slot in slot order. The slot is cleared when it
     * reaches zero, otherwise the reduced stack is written back.
     */
    private boolean consumeOneFromInventory(Player p, Material mat) {
        if (p == null || mat == null)
            return false;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null)
                continue;
            if (it.getType() != mat)
                continue;
            if (it.getAmount() <= 0)
                continue;

            it.setAmount(it.getAmount() - 1);
            if (it.getAmount() <= 0)
                inv.setItem(i, null);
            else
                inv.setItem(i, it);
            return true;
        }
        return false;
    }

    /**
     * addItem returns what did not fit. That overflow is dropped at the location with no pickup
     * delay and with the player set as owner.
     */
    private void giveOrDrop(Player p, Location loc, Collection<ItemStack> drops) {
        if (drops == null || drops.isEmpty())
            return;
        for (ItemStack drop : drops) {
            if (drop == null || drop.getType().isAir())
                continue;
            if (drop.getAmount() <= 0)
                continue;

            HashMap<Integer, ItemStack> left = p.getInventory().addItem(drop);
            if (!left.isEmpty()) {
                for (ItemStack rem : left.values()) {
                    if (rem == null || rem.getAmount() <= 0)
                        continue;
                    Item itemEnt = p.getWorld().dropItemNaturally(loc, rem);
                    itemEnt.setPickupDelay(0);
                    itemEnt.setOwner(p.getUniqueId());
                }
            }
        }
    }

    /**
     * Uses the first perk whose id matches theosis:harvester, ignoring case. The level is raised
     * to at least 1, and any error while reading it yields 1.
     */
    private int getHarvesterLevel(ItemStack tool) {
        if (tool == null || tool.getType().isAir())
            return 0;
        List<PerkInstance> perks = itemService.getPerks(tool);
        if (perks == null || perks.isEmpty())
            return 0;

        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null)
                continue;
            if ("theosis:harvester".equalsIgnoreCase(perk.perkId())) {
                try {
                    return Math.max(1, perk.level());
                } catch (Throwable ignored) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * A tool counts as a hoe when its material name ends in _HOE.
     */
    private boolean isHoe(ItemStack tool) {
        if (tool == null || tool.getType().isAir())
            return false;
        String n = tool.getType().name();
        return n.endsWith("_HOE");
    }

    /**
     * Only survival and adventure players can use the perk; creative and spectator are excluded.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Matches the player's world name against the blacklist, ignoring case. An empty or missing
     * list disables nothing.
     */
    private boolean isWorldDisabled(Player p) {
        List<String> worlds = config.perks().getStringList("perks.registry.theosis:harvester.worlds_blacklist");
        if (worlds == null || worlds.isEmpty())
            return false;
        String w = p.getWorld().getName();
        for (String s : worlds) {
            if (s != null && s.equalsIgnoreCase(w))
                return true;
        }
        return false;
    }

    /**
     * Any error while playing the sound is swallowed, so it never affects the harvest.
     */
    private void playHarvestFeedback(Player p, Location loc) {
        try {
            p.playSound(loc, Sound.BLOCK_CROP_BREAK, 0.7f, 1.05f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes this listener from every event it was registered for.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
