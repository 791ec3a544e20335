// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final DamageSource damageSource;
    private final List<ItemStack> drops;
    /**
     * Final with no setter, unlike the API's setDroppedExp, which lets a handler change the
     * experience dropped.
     */
    private final int dropExp;
    private boolean cancelled;

    public EntityDeathEvent(LivingEntity what, DamageSource damageSource, List<ItemStack> drops, int droppedExp) {
        super(what);
        this.damageSource = damageSource;
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public int getDroppedExp() {
        return dropExp;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
