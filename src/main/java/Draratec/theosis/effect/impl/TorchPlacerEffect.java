package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Torch Placer: right-clicking a block face with this tool places a torch there (a wall torch on a
 * side face), using a torch from the inventory outside creative.
 */
public final class TorchPlacerEffect implements CustomEffect, Listener {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override public String id() { return "theosis:torch_placer"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override public void register(Plugin p, EffectManager m) { Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m) { PlayerInteractEvent.getHandlerList().unregister(this); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        if (p.isSneaking() || !hasEffect(p.getInventory().getItemInMainHand())) return;
        Block clicked = e.getClickedBlock();
        BlockFace face = e.getBlockFace();
        if (clicked == null || clicked.getType().isInteractable() || face == BlockFace.DOWN) return;
        Block target = clicked.getRelative(face);
        if (!target.getType().isAir()) return;
        boolean creative = p.getGameMode() == GameMode.CREATIVE;
        if (!creative && !p.getInventory().contains(Material.TORCH)) return;

        e.setCancelled(true);
        BlockState replaced = target.getState();
        if (face == BlockFace.UP) {
            target.setType(Material.TORCH);
        } else {
            target.setType(Material.WALL_TORCH);
            if (target.getBlockData() instanceof Directional d) { d.setFacing(face); target.setBlockData(d); }
        }
        BlockPlaceEvent place = new BlockPlaceEvent(target, replaced, clicked, new ItemStack(Material.TORCH, 1), p, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(place);
        if (place.isCancelled() || !place.canBuild()) { replaced.update(true, false); return; }
        if (!creative) p.getInventory().removeItem(new ItemStack(Material.TORCH, 1));
    }

    private boolean hasEffect(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String json = item.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (id().equals(s.id)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        return List.of(Component.text("• " + tr("effects.TORCH_PLACER.desc")));
    }
}
