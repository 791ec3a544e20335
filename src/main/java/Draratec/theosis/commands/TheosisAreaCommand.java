/*
 * Configures an area-mining effect on the pickaxe or shovel in the player's main hand. The item
 * keeps its custom effects as a JSON list of EffectSpec in persistent data. The command parses
 * that list, adds or updates the entry with the area-miner id, writes the list back with a version
 * marker and rebuilds the perk lore. It then schedules the runtime's equip handler for the next
 * tick.
 */
package Draratec.theosis.commands;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;
import Draratec.theosis.util.LoreStyleUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class TheosisAreaCommand implements CommandExecutor, TabCompleter {
  /**
   * The TypeToken keeps the generic element type, so Gson builds EffectSpec objects instead of
   * plain maps.
   */
  private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
  /**
   * Only the first list entry with this id is updated, and a new one is added only when none
   * exists.
   */
  private static final String FX_ID = "theosis:area_miner";

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!(sender instanceof Player p)) { sender.sendMessage("Solo jugadores."); return true; }
    if (args.length < 2) { sender.sendMessage("/theosisarea <ancho 1-5> <profundidad 1-5>"); return true; }

    int w;
    int d;
    // Both values are clamped to 1..5, e.g. "9" becomes 5 and "-3" becomes 1. Non-integers abort
    // the command, and arguments beyond the second are ignored.
    try { w = Math.max(1, Math.min(5, Integer.parseInt(args[0]))); d = Math.max(1, Math.min(5, Integer.parseInt(args[1]))); }
    catch (NumberFormatException ex) { sender.sendMessage("Valores inválidos. Usa enteros 1..5."); return true; }

    ItemStack it = p.getInventory().getItemInMainHand();
    if (it == null || it.getType() == Material.AIR) { sender.sendMessage("Sostén el pico o la pala en la mano."); return true; }

    String name = it.getType().name();
    // The check uses the material name suffix, so every pickaxe or shovel material passes.
    boolean ok = name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL");
    if (!ok) { sender.sendMessage("Solo para picos o palas."); return true; }

    // Cargar lista actual
    List<EffectSpec> list = new ArrayList<>();
    ItemMeta meta = it.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
    if (json != null && !json.isEmpty()) {
      // A null result or a parse exception leaves an empty list, and the save below then writes
      // only the area entry.
      try { list = JsonUtil.GSON.fromJson(json, LIST_TYPE); if (list == null) list = new ArrayList<>(); }
      catch (Exception ignored) {}
    }

    // Buscar efecto existente
    EffectSpec target = null;
    for (EffectSpec s : list) if (FX_ID.equals(s.id)) { target = s; break; }
    if (target == null) {
      Map<String,Object> params = new HashMap<>();
      params.put("width", w);
      params.put("depth", d);
      // Each newly created entry gets a fresh random UUID.
      target = new EffectSpec(FX_ID, 1, params, "CMD", UUID.randomUUID());
      list.add(target);
    } else {
      // The existing params map is changed in place, so any other keys in it are kept.
      target.params.put("width", w);
      target.params.put("depth", d);
    }

    // Guardar PDC
    pdc.set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(list));
    // pdc belongs to this same meta object, so its writes take effect only when the meta is set
    // back on the item.
    pdc.set(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER, 1);
    it.setItemMeta(meta);

    // Refrescar lore del ítem
    try {
      // If the lore rebuild fails, the item keeps the new effect data but its old lore.
      LoreStyleUtil.rebuildPerkLoreFromPDC(meta);
      it.setItemMeta(meta);
    } catch (Throwable ignore) {}

    // Width is shown on both horizontal axes, e.g. width 3 and depth 2 print "3×3×2".
    sender.sendMessage("§aExcavation configurado: §f" + w + "×" + w + "×" + d + " §7(Shift=1×1)");

    // Avisar runtime para rebuild en el siguiente tick
    Bukkit.getScheduler().runTask(TheosisPlugin.inst(), () -> TheosisPlugin.inst().runtime().handleEquipChange(p));
    return true;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // The same five values are offered for both positions, without filtering by what has already
    // been typed.
    if (args.length == 1 || args.length == 2) {
      return Arrays.asList("1","2","3","4","5");
    }
    return Collections.emptyList();
  }
}
