/*
 * Automatically feeds players whose helmet's stored custom-effects JSON lists this effect. A
 * repeating task checks every online player once a second, and when food is at or below twice the
 * clamped shank threshold it starts an eat cycle. The cycle picks the carried food that overshoots
 * the missing points least, announces it on the action bar, and after the food's eat ticks
 * consumes one item and raises food and saturation. Cycles chain at 4-tick intervals until food
 * reaches 20 or the helmet or food runs out. The per-player eating map keeps the timer from
 * starting a second cycle while one is pending.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Once per second, for players whose helmet carries this effect, eats from a fixed food list
 * whenever food drops to the effect's threshold_shanks (two points each, default 8) or below, one
 * item at a time.
 */
public final class AutoFeedEffect implements CustomEffect, Listener, Runnable {
  /**
   * Gson target type for the helmet's effect list; getSpec reuses it for every parse.
   */
  private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

  @Override public String id() { return "theosis:auto_feed"; }
  @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HEAD); }

  /**
   * True while an eat cycle is scheduled for that player; every exit path of startEatCycle and its
   * delayed task sets it back to false.
   */
  private final Map<UUID,Boolean> eating = new HashMap<>();
  private Plugin plugin;
  private BukkitTask timer;

  @Override public void register(Plugin plugin, EffectManager manager) {
    this.plugin = plugin;
    Bukkit.getPluginManager().registerEvents(this, plugin);
    // First run after 20 ticks, then every 20 ticks; the handle is kept so unregister can cancel
    // it.
    timer = Bukkit.getScheduler().runTaskTimer(plugin, this, 20L, 20L);
  }

  @Override public void unregister(Plugin plugin, EffectManager manager) {
    PlayerJoinEvent.getHandlerList().unregister(this);
    PlayerQuitEvent.getHandlerList().unregister(this);
    if (timer != null) { timer.cancel(); timer = null; }
    // Clearing resets every player to "not eating" once the timer and listeners are gone.
    eating.clear();
  }

  @EventHandler public void onJoin(PlayerJoinEvent e) { eating.put(e.getPlayer().getUniqueId(), false); }
  /**
   * Removing on quit keeps offline players out of the map.
   */
  @EventHandler public void onQuit(PlayerQuitEvent e) { eating.remove(e.getPlayer().getUniqueId()); }

  @Override public void run() {
    for (Player p : Bukkit.getOnlinePlayers()) {
      // Resetting here means re-equipping the helmet later starts from a free state.
      if (!hasHelmPerk(p)) { eating.put(p.getUniqueId(), false); continue; }
      if (eating.getOrDefault(p.getUniqueId(), false)) continue;

      // The trigger is threshold_shanks from the helmet's effect (1..10, default 4), two food points per shank.
      EffectSpec spec = getSpec(p.getInventory().getHelmet(), id());
      // The spec is non-null here because hasHelmPerk just passed. Example: threshold_shanks 3
      // triggers at food 6 or less; 0 clamps to 1, so at 2 or less; 15 clamps to 10, so at 20 or
      // less.
      int shanks = Math.max(1, Math.min(10, ((Number) spec.params.getOrDefault("threshold_shanks", 4)).intValue()));
      if (p.getFoodLevel() <= shanks * 2) startEatCycle(p);
    }
  }

  private void startEatCycle(Player p) {
    // Re-checked because this also runs from delayed tasks, when the helmet or hunger may have
    // changed.
    if (!hasHelmPerk(p) || !stillNeedsFood(p)) { eating.put(p.getUniqueId(), false); return; }
    Optional<FoodEntry> opt = findFood(p);
    if (opt.isEmpty()) { eating.put(p.getUniqueId(), false); return; }

    FoodEntry f = opt.get();
    // The flag is set only after a food is found, so a player with no food is retried on the next
    // timer pass.
    eating.put(p.getUniqueId(), true);

    p.sendActionBar(net.kyori.adventure.text.Component.text("Auto-feed: " + f.readable));
    p.playSound(p, Sound.ENTITY_GENERIC_EAT, 0.6f, 1.2f);

    // The delay is the food's eatTicks (32 for each listed food). The slot is looked up again
    // because the inventory may change during the wait.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (!hasHelmPerk(p)) { eating.put(p.getUniqueId(), false); return; }
      int slot = p.getInventory().first(f.mat);
      if (slot < 0) { eating.put(p.getUniqueId(), false); return; }

      ItemStack is = p.getInventory().getItem(slot);
      if (is == null || is.getAmount() <= 0) { eating.put(p.getUniqueId(), false); return; }

      is.setAmount(is.getAmount() - 1);
      // An emptied stack is cleared from its slot rather than left at amount zero.
      if (is.getAmount() <= 0) p.getInventory().setItem(slot, null);

      // Example: food 6 plus bread's 5 gives 11; saturation 2 plus 6 gives 8, which stays under
      // the cap of 11.
      int newFood = Math.min(20, p.getFoodLevel() + f.hunger);
      p.setFoodLevel(newFood);
      float newSat = Math.min(p.getSaturation() + f.saturation, newFood); // no exceder comida
      p.setSaturation(newSat);

      p.playSound(p, Sound.ENTITY_PLAYER_BURP, 0.7f, 1.0f);

      // Both branches reschedule while the player is still hungry and wears the helmet. The next
      // startEatCycle runs findFood again, so it may switch food or release the flag when none is
      // left.
      if (stillNeedsFood(p) && hasHelmPerk(p) && p.getInventory().contains(f.mat)) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> startEatCycle(p), 4L);
      } else if (stillNeedsFood(p) && hasHelmPerk(p)) {

        Bukkit.getScheduler().runTaskLater(plugin, () -> startEatCycle(p), 4L);
      } else {
        // The player is full or the helmet is gone, so the cycle ends here.
        eating.put(p.getUniqueId(), false);
      }
    }, f.eatTicks);
  }

  private boolean stillNeedsFood(Player p) { return p.getFoodLevel() < 20; }

  private Optional<FoodEntry> findFood(Player p) {
   
    // Each entry gives the material, action-bar label, food points, saturation and eat ticks.
    FoodEntry[] list = {
        new FoodEntry(Material.BREAD, "Pan", 5, 6.0f, 32),
        new FoodEntry(Material.COOKED_BEEF, "Bistec", 8, 12.8f, 32),
        new FoodEntry(Material.COOKED_PORKCHOP, "Chuleta", 8, 12.8f, 32),
        new FoodEntry(Material.COOKED_CHICKEN, "Pollo", 6, 7.2f, 32),
        new FoodEntry(Material.BAKED_POTATO, "Papa asada", 5, 6.0f, 32),
        new FoodEntry(Material.GOLDEN_CARROT, "Zanahoria dor.", 6, 14.4f, 32),
        new FoodEntry(Material.COOKED_MUTTON, "Cordero", 6, 9.6f, 32),
        new FoodEntry(Material.COOKED_SALMON, "Salmón", 6, 9.6f, 32),
        new FoodEntry(Material.COOKED_COD, "Bacalao", 5, 6.0f, 32)
    };
    // Points needed to reach the maximum of 20.
    int missing = 20 - p.getFoodLevel();
    FoodEntry best = null;
    for (FoodEntry f : list) {
      if (p.getInventory().contains(f.mat)) {
        if (best == null) best = f;
        else {
         
          int overBest = Math.max(0, best.hunger - missing);
          int overThis = Math.max(0, f.hunger - missing);
          // Strict less-than keeps the earlier entry on ties. Example: with 6 missing, bread
          // overshoots 0 and beef 2; chicken also overshoots 0 but does not replace bread.
          if (overThis < overBest) best = f;
        }
      }
    }
    return Optional.ofNullable(best);
  }

  private boolean hasHelmPerk(Player p) {
    ItemStack h = p.getInventory().getHelmet();
    // The perk counts as present only if the helmet's JSON contains an entry with this id.
    return getSpec(h, id()) != null;
  }

  // --- utils ---
  private EffectSpec getSpec(ItemStack item, String id) {
    // Items without meta, without the string, or with an empty string carry no effects.
    if (item == null || !item.hasItemMeta()) return null;
    String json = item.getItemMeta().getPersistentDataContainer()
        .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
    if (json == null || json.isEmpty()) return null;
    try {
      List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
      if (list == null) return null;
      // Returns the first entry whose id matches; parse errors fall through to null.
      for (EffectSpec s : list) if (id.equals(s.id)) return s;
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Immutable row of the food table.
   */
  private static final class FoodEntry {
    final Material mat;
    final String readable;
    final int hunger; // food points
    final float saturation;
    final int eatTicks;
    FoodEntry(Material m, String r, int h, float s, int t) {
      this.mat = m; this.readable = r; this.hunger = h; this.saturation = s; this.eatTicks = t;
    }
  }

  private String tr(String key) {
    var tp = (Draratec.theosis.TheosisPlugin) Bukkit.getPluginManager().getPlugin("Theosis");
    Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    // Formats for the first online player if there is one, otherwise takes the raw string.
    return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
  }

  @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
    // Uses the same clamp as run, so the lore shows the threshold that actually applies.
    int shanks = Math.max(1, Math.min(10, ((Number) spec.params.getOrDefault("threshold_shanks", 4)).intValue()));
    String line = tr("effects.AUTO_FEED.desc").replace("{shanks}", String.valueOf(shanks));
    return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
  }

}
