/*
 * Handles a player-only command with three subcommands: list the registered effects, show the
 * effect specs the runtime reports as active in the player's hand, and attach a debug effect to
 * the item in the main hand. The give path reads the item's stored JSON list of EffectSpec from
 * its persistent data container and builds default params by matching the end of the normalized
 * id. It then merges the new spec in, keyed by normalized id, and writes the JSON and a version
 * integer back. Finally it rebuilds the lore and schedules the runtime to re-evaluate the player's
 * equipment.
 */
package Draratec.theosis.commands;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;
import Draratec.theosis.util.LoreStyleUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class TheosisFxCommand implements CommandExecutor {
  /**
   * Captured generic type so Gson deserializes the stored JSON as a List of EffectSpec rather than
   * a list of plain maps.
   */
  private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    // Non-player senders are turned away because the inspect and give paths read the sender's
    // hand.
    if (!(sender instanceof Player p)) {
      sender.sendMessage("For players only.");
      return true;
    }

    if (args.length == 0) {
      sender.sendMessage("/theosisfx <list|inspect|give <id> <lvl>>");
      return true;
    }

    // Locale.ROOT keeps matching of "LIST" or "List" independent of the server's default locale.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "list" -> {
        sender.sendMessage("§bRecorded effects:");
        for (CustomEffect ce : TheosisPlugin.inst().effects())
          sender.sendMessage(" - " + ce.id());
      }

      case "inspect" -> {
        // Reports what the runtime currently tracks for the hand slot, not what is stored on the
        // item, so the two can differ until the runtime refreshes.
        List<EffectSpec> list = TheosisPlugin.inst().runtime().getActiveOn(p, EquipmentSlot.HAND);
        sender.sendMessage("§bActive effects in hand:§r");
        if (list == null || list.isEmpty()) { sender.sendMessage(" - (none)"); return true; }
        for (EffectSpec spec : list) sender.sendMessage(" - " + spec.id + " lvl=" + spec.level + " inst=" + spec.instanceId);
      }

      case "give" -> {
        if (args.length < 3) { sender.sendMessage("/theosisfx give <effect_id> <nivel>"); return true; }
        String rawId = args[1];
        // For example, " Lifesteal " becomes "theosis:lifesteal"; stored ids pass through the same
        // method, so both sides compare equal.
        String id = normalizeEffectId(rawId);
        int lvl;
        // Any integer is accepted, including zero or negative values; only non-numeric text is
        // refused.
        try { lvl = Integer.parseInt(args[2]); } catch (NumberFormatException ex) { sender.sendMessage("Invalid level."); return true; }

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) { sender.sendMessage("Hold an item in your hand."); return true; }

        // 1) Leer lista actual (si hay)
        List<EffectSpec> list = new ArrayList<>();
        if (item.hasItemMeta()) {
          String json = item.getItemMeta().getPersistentDataContainer()
                  .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
          if (json != null && !json.isEmpty()) {
            // If the JSON cannot be parsed, the list stays empty, so the write below stores only
            // the new spec in place of the old data.
            try { list = JsonUtil.GSON.fromJson(json, LIST_TYPE); } catch (Exception ignored) {}
          }
        }
        // Gson yields null for the JSON literal "null", so the list is recreated to keep the merge
        // below from failing.
        if (list == null) list = new ArrayList<>();

        // 2) Construir params por defecto SEGÚN type usando la misma clave canónica
        Map<String, Object> params = new HashMap<>();
        // Matching is by suffix of the normalized id, so a namespace other than theosis still
        // selects a branch; the branches are tested in order and the first match wins.
        if (id.endsWith("lifesteal")) {
          params.putIfAbsent("percent", 0.06);
          params.putIfAbsent("proc_chance", 0.25);
        } else if (id.endsWith("berserker_haste")) {
          // Para debug: amplificadores base + cooldown corto
          params.put("haste_amp", Math.max(0, lvl - 1));
          params.put("strength_amp", Math.max(0, lvl - 2));
          params.put("duration_ticks", 60 + 20 * Math.min(lvl, 5));
          params.put("cooldown_ticks", Math.max(80, 300 - 40 * lvl));
        } else if (id.endsWith("nightwatch")) {
        } else if (id.endsWith("swiftstep")) {
          // nada específico en params
        } else if (id.endsWith("telekinesis")) {
        } else if (id.endsWith("swiftstep")) {

        } else if (id.endsWith("telekinesis")) {

        } else if (id.endsWith("stephigh")){

        } else if (id.endsWith("flame_touch")) {
        } else if (id.endsWith("torch_placer")) {

        } else if (id.endsWith("soulbound")) {

        } else if (id.endsWith("max_health")) {
          params.putIfAbsent("hearts_per_level", 2.0);
          params.putIfAbsent("hearts_max", 10.0);
        } else if (id.endsWith("crit")) {
          
       
        } else if (id.endsWith("dodge")) {
        
        } else if (id.endsWith("enemy_sense")) {
          params.putIfAbsent("charge_ticks", 80);
          params.putIfAbsent("glow_ticks", 100);
          params.putIfAbsent("base_radius", 24);
          params.putIfAbsent("radius_per_level", 8);
        } else if (id.endsWith("lava_walk")) {
     
          params.putIfAbsent("revert_ms", 6000);
          params.putIfAbsent("radius_per_level", 1);    
        } else if (id.endsWith("auto_feed")) {
          // Para que se alimente rápido en debug:
          params.putIfAbsent("threshold_food", 8);
        } else if (id.endsWith("flight")) {
          // coste por half-sec de vuelo (ajústalo para debug)
          params.putIfAbsent("hunger_per_halfsec", 1);
        } else if (id.endsWith("snow_walk")) {
     
          params.putIfAbsent("revert_ms", 6000);
        } else if (id.endsWith("chainsaw")) {
          params.putIfAbsent("max_logs", 256);
          params.putIfAbsent("leaves_min", 5);
          params.putIfAbsent("leaves_radius", 6);

        } else if (id.endsWith("clarity")
                || id.endsWith("aqua_gills")
                || id.endsWith("fire_ward")
                || id.endsWith("scholar")
                || id.endsWith("scavenger")
                || id.endsWith("quickdraw")
                || id.endsWith("harvester")
                || id.endsWith("stonebreaker")
                || id.endsWith("slayer_arthropod")
                || id.endsWith("slayer_illager")
                || id.endsWith("slayer_end")
                || id.endsWith("thorns_lite")
                || id.endsWith("parry")
                || id.endsWith("riposte")
                || id.endsWith("guard_break")
                || id.endsWith("chest_elytra")
                || id.endsWith("theosis:ward")
                || id.endsWith("pegasus_mount")
                || id.endsWith("theosis:war_mount")
                || id.endsWith("theosis:endurance_mount")) {
      
        }

        // 3) Crear la nueva spec
        EffectSpec spec = new EffectSpec(id, lvl, params, "DEBUG", UUID.randomUUID());

        // === 4a) Deduplicar por id normalizado y dejar solo 1 entrada (la nueva) ===
        Map<String, EffectSpec> byId = new LinkedHashMap<>();
        // Entries with a null spec or a null id are dropped. A later entry with the same
        // normalized id overwrites an earlier one but keeps the first one's position.
        for (EffectSpec existing : list) {
          if (existing == null || existing.id == null) continue;
          String norm = normalizeEffectId(existing.id);
          byId.put(norm, existing);
        }
        // Because the key already exists for a re-given effect, LinkedHashMap replaces it in
        // place, so that effect keeps its old position with the new level and params.
        byId.put(id, spec); // siempre prevalece la versión nueva

        list = new ArrayList<>(byId.values());

        // 5) Persistir en PDC
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(list));
        // The version marker is written as 1 on every give, alongside the JSON.
        pdc.set(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER, 1);

        // === 4b) Refrescar lore y limpiar duplicadas si hubiera ===
        LoreStyleUtil.rebuildPerkLoreFromPDC(meta);

        List<String> lore = meta.getLore();
        // Keeps the first occurrence of each exact line and drops null lines; any exact repeat,
        // including repeated blank lines, is removed.
        if (lore != null && !lore.isEmpty()) {
          List<String> cleaned = new ArrayList<>();
          Set<String> seen = new HashSet<>();
          for (String line : lore) {
            if (line == null) continue;
            if (seen.add(line)) cleaned.add(line);
          }
          meta.setLore(cleaned);
        
        }

        // Bukkit's getItemMeta hands out a copy, so none of the edits above reach the item until
        // the meta is set back here.
        item.setItemMeta(meta);

        // 6) Feedback y refresco de runtime
        sender.sendMessage("Added effect " + id + " lvl " + lvl +
                " to the item in hand. It will activate when the item is in its applicable slot..");

        // Runs as a scheduled task on the main thread after this command returns, so the runtime
        // reads the item with its updated meta.
        Bukkit.getScheduler().runTask(TheosisPlugin.inst(), () -> TheosisPlugin.inst().runtime().handleEquipChange(p));
      }

      default -> sender.sendMessage("/theosisfx <list|inspect|give <id> <lvl>>");
    }
    return true;
  }

  private String normalizeEffectId(String raw) {
  String id = raw.trim();
  // Only ids with no colon get the "theosis:" prefix; lowercasing happens after prefixing, so
  // "Foo" becomes "theosis:foo".
  if (!id.contains(":")) id = "theosis:" + id;
  return id.toLowerCase(Locale.ROOT);
}


}
