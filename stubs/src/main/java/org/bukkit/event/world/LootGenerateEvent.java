// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;

/**
 * Cancellable world event carrying the loot a table produced for an entity or inventory holder.
 * setLoot stores a copy of the collection it gets (an empty list for null), but getLoot returns
 * the stored list itself, so a listener's edits to that list change the loot directly.
 */
public class LootGenerateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final InventoryHolder inventoryHolder;
    private final LootTable lootTable;
    private final LootContext lootContext;
    private final boolean plugin;
    private List<ItemStack> loot;
    private boolean cancelled;

    public LootGenerateEvent(World world, Entity entity, InventoryHolder inventoryHolder, LootTable lootTable, LootContext lootContext, List<ItemStack> items, boolean plugin) {
        super(world);
        this.entity = entity;
        this.inventoryHolder = inventoryHolder;
        this.lootTable = lootTable;
        this.lootContext = lootContext;
        this.loot = items;
        this.plugin = plugin;
    }

    public Entity getEntity() {
        return entity;
    }

    public InventoryHolder getInventoryHolder() {
        return inventoryHolder;
    }

    public LootTable getLootTable() {
        return lootTable;
    }

    public LootContext getLootContext() {
        return lootContext;
    }

    public void setLoot(Collection<ItemStack> loot) {
        this.loot = loot == null ? new ArrayList<>() : new ArrayList<>(loot);
    }

    public List<ItemStack> getLoot() {
        return loot;
    }

    public boolean isPlugin() {
        return plugin;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
