/*
 * Fells a whole tree when a player breaks a log with an axe whose stored effects list this effect,
 * unless the player is sneaking. A tree must pass a naturalness check: enough leaves nearby and
 * natural soil under the trunk base. On the next tick the code gathers connected logs plus the
 * trunk base's neighbours. Before each log is broken naturally with the same tool, a probe
 * BlockBreakEvent gives other listeners a chance to cancel it. The felling flag makes onBreak
 * ignore those probe events.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ChainsawEffect implements CustomEffect, Listener {
  private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
  /**
   * Caps both the size of each breadth-first collection and the number of logs broken per felling.
   */
  private static final int MAX_LOGS = 256; // límite por seguridad

  @Override public String id() { return "theosis:chainsaw"; }
  @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

  private Plugin plugin;
  /**
   * True only while mayBreak is dispatching its probe event, on the main thread.
   */
  private boolean felling;

  @Override public void register(Plugin plugin, EffectManager manager) {
    this.plugin = plugin;
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }
  @Override public void unregister(Plugin plugin, EffectManager manager) {
    BlockBreakEvent.getHandlerList().unregister(this);
  }

  /**
   * HIGHEST priority with ignoreCancelled means other listeners have already had their chance to
   * cancel the original break.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    if (felling) return;
    Player p = e.getPlayer();
    // Sneaking breaks just the one log as usual.
    if (p.isSneaking()) return;
    ItemStack tool = p.getInventory().getItemInMainHand();
    if (tool == null || !isAxe(tool.getType())) return;
    if (getSpec(tool, id()) == null) return;

    Block start = e.getBlock();
    if (!isLog(start.getType())) return;
    if (!isLikelyNaturalTree(start)) return;

    // Tala usando la misma herramienta para romper orgánicamente (bloques se dropean)
    Bukkit.getScheduler().runTask(plugin, () -> fellTree(p, tool, start));
  }

  private void fellTree(Player p, ItemStack tool, Block origin) {
    // The search starts at the origin even though it is now air, expanding only into neighbours
    // that are logs.
    Set<Block> logs = collectConnectedLogs(origin, MAX_LOGS);
    // The HashSet drops blocks both searches found.
    logs.addAll(collect2x2Base(origin)); // soporte para troncos gruesos

    // Rompe “orgánicamente”: usa breakNaturally con el propio tool (aplica Fortune/Silk)
    int broken = 0;
    Material shown = null;
    for (Block b : logs) {
      if (b.getType().isAir()) continue;
      if (!isLog(b.getType())) continue;
      if (!mayBreak(p, b)) continue;

      // Taken before the break attempt, so it is set whenever broken > 0 and gives the particle's
      // block data.
      if (shown == null) shown = b.getType();
      // Breaking with the tool lets its enchantments shape the drops; the true argument plays the
      // break effect.
      boolean ok = b.breakNaturally(tool, true);
      if (ok) broken++;
      if (broken >= MAX_LOGS) break;
    }

    if (broken > 0) {
      p.playSound(p, Sound.BLOCK_WOOD_BREAK, 0.9f, 0.9f);
      p.spawnParticle(Particle.BLOCK, origin.getLocation().add(0.5,0.8,0.5), 25, 0.4,0.6,0.4, Bukkit.createBlockData(shown));
    }
  }

  /**
   * Fires a probe break event so protection plugins can veto each extra log; the flag keeps
   * onBreak from felling again on the probe.
   */
  private boolean mayBreak(Player p, Block b) {
    felling = true;
    try {
      // If any listener cancels this synthetic event, the block is left alone.
      BlockBreakEvent check = new BlockBreakEvent(b, p);
      Bukkit.getPluginManager().callEvent(check);
      return !check.isCancelled();
    } finally {
      felling = false;
    }
  }

  private Set<Block> collectConnectedLogs(Block start, int cap) {
    Set<Block> out = new HashSet<>();
    ArrayDeque<Block> q = new ArrayDeque<>();
    q.add(start);
    // The queue may hold duplicates; out.add rejects repeats, and out never exceeds cap.
    while (!q.isEmpty() && out.size() < cap) {
      Block b = q.poll();
      if (!out.add(b)) continue;
      for (Block n : neighbors6(b)) {
        if (isLog(n.getType()) && !out.contains(n)) q.add(n);
      }
    }
    return out;
  }

  private Collection<Block> collect2x2Base(Block start) {
    // intenta detectar tronco grueso (2x2) a nivel inferior
    List<Block> list = new ArrayList<>();
    Block base = findBase(start);
    // The 3×3 ring around the base column covers every 2×2 trunk that includes that column; each
    // log found seeds a search capped at 64.
    int[][] offs = {{0,0},{1,0},{0,1},{1,1},{-1,0},{0,-1},{-1,-1},{1,-1},{-1,1}};
    for (int[] o : offs) {
      Block b = base.getRelative(o[0], 0, o[1]);
      if (isLog(b.getType())) list.addAll(collectConnectedLogs(b, 64));
    }
    return list;
  }

  private Block findBase(Block b) {
    // Walks down while the block below is a log, stopping at the world's minimum height.
    while (b.getY() > b.getWorld().getMinHeight() && isLog(b.getRelative(0,-1,0).getType())) {
      b = b.getRelative(0,-1,0);
    }
    return b;
  }

  private boolean isLikelyNaturalTree(Block start) {
    // anti-trucos: que haya hojas relativamente cerca y suelo natural
    if (!hasLeavesNearby(start, 6, 5)) return false;
    Block base = findBase(start);
    Material below = base.getRelative(0,-1,0).getType();
    return isNaturalSoil(below);
  }

  /**
   * Scans up to 13×13×13 = 2197 blocks, returning as soon as minLeaves is reached.
   */
  private boolean hasLeavesNearby(Block b, int radius, int minLeaves) {
    int leaves = 0;
    World w = b.getWorld();
    b.getLocation().toVector();
    for (int dx=-radius; dx<=radius; dx++)
      for (int dy=0; dy<=radius+6; dy++)
        for (int dz=-radius; dz<=radius; dz++) {
          Material m = w.getBlockAt(b.getX()+dx, b.getY()+dy, b.getZ()+dz).getType();
          if (isLeaf(m) && ++leaves >= minLeaves) return true;
        }
    return false;
  }

  private List<Block> neighbors6(Block b) {
    return Arrays.asList(
        b.getRelative(1,0,0), b.getRelative(-1,0,0),
        b.getRelative(0,1,0), b.getRelative(0,-1,0),
        b.getRelative(0,0,1), b.getRelative(0,0,-1)
    );
  }

  private boolean isAxe(Material m) {
    // The underscore excludes pickaxes, whose names end in "PICKAXE".
    String n = m.name(); return n.endsWith("_AXE");
  }
  private boolean isLog(Material m) {
    // Stripped logs and nether stems also match, as does any name ending in _STEM.
    return m.name().endsWith("_LOG") || m.name().endsWith("_STEM");
  }
  private boolean isLeaf(Material m) {
    // Wart blocks count as leaves so nether fungus trees pass the leaf check.
    return m.name().endsWith("_LEAVES") || m.name().endsWith("_WART_BLOCK");
  }
  private boolean isNaturalSoil(Material m) {
    return switch (m) {
      // Dirt variants, mangrove mud and nylium, covering overworld, mangrove and nether trees.
      case DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, ROOTED_DIRT, COARSE_DIRT, MUD, MUDDY_MANGROVE_ROOTS, CRIMSON_NYLIUM, WARPED_NYLIUM -> true;
      default -> false;
    };
  }

  private EffectSpec getSpec(ItemStack item, String effectId) {
    if (item == null || !item.hasItemMeta()) return null;
    String json = item.getItemMeta().getPersistentDataContainer()
        .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
    if (json == null || json.isEmpty()) return null;
    try {
      List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
      if (list == null) return null;
      // Returns the first entry with a matching id; malformed JSON yields null.
      for (EffectSpec s : list) if (effectId.equals(s.id)) return s;
    } catch (Exception ignored) {}
    return null;
  }

  private String tr(String key) {
    var tp = Draratec.theosis.TheosisPlugin.inst();
    var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
  }

  @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
    // Fixed text: the effect has no params to substitute.
    String line = tr("effects.CHAINSAW.desc");
    return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
  }

}
