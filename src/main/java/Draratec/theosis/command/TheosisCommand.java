/*
 * Dispatches the /theosis command and its tab completion for hub menus, reload, perk and gem
 * grants, loot grants, boss spawning and clearing, structure lookup and tower dev tools. onCommand
 * picks a branch from the first argument, checks permissions, then hands off to a handler for that
 * branch. Handlers that touch the world or a player run their work through TheosisScheduler. Those
 * tasks re-read the module from the ModuleManager before acting, and answer the sender through
 * reply or replyBoss so the message is sent on the sender's own scheduler. Rarity arguments are
 * accepted only when the rarities config names them, and the same list feeds error messages and
 * completions.
 */
package draratec.theosis.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.command.hub.TheosisHubMenus;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleManager;
import draratec.theosis.modules.bosses.BossService;
import draratec.theosis.modules.bosses.BossesModule;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.loot.LootModule;
import draratec.theosis.modules.loot.LootProfile;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.modules.structures.StructurePlacementStore;
import draratec.theosis.modules.structures.StructuresModule;
import draratec.theosis.modules.structures.dev.TowerDevCommands;
import draratec.theosis.util.TheosisScheduler;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no state of its own besides the injected services, so one instance can serve every sender
 * and every completion request.
 */
public final class TheosisCommand implements CommandExecutor, TabCompleter {

  private final TheosisPlugin plugin;
  private final ConfigService config;
  private final LangService lang;
  /**
   * Modules are looked up through this manager on each call rather than cached, because any module
   * may be absent (null) when disabled.
   */
  private final ModuleManager modules;

  public TheosisCommand(TheosisPlugin plugin, ConfigService config, LangService lang, ModuleManager modules) {
    this.plugin = plugin;
    this.config = config;
    this.lang = lang;
    this.modules = modules;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0) { sendUsage(sender); return true; }

    String sub = args[0].toLowerCase(Locale.ROOT);
    switch (sub) {
      case "hub" -> {
        if (sender instanceof Player p) {
          if (!p.hasPermission("theosis.hub") && !p.hasPermission("theosis.admin")) {
            p.sendMessage(lang.tr("commands.no_permission")); return true;
          }
          // Players only; a console sender with "hub" gets no reply.
          TheosisHubMenus.openMainHub(p, lang, LangService.normalize(p.getLocale()));
        }
      }
      case "reload" -> {
        if (!sender.hasPermission("theosis.admin")) { sender.sendMessage(lang.tr("commands.no_permission")); return true; }
        // The reload runs as a global scheduled task, and any Throwable is caught so a failed
        // reload is reported to the sender with its stack trace printed instead of escaping the
        // task.
        TheosisScheduler.global(plugin, () -> {
          try {
            plugin.reloadTheosis();
            // reply re-dispatches the message onto the sender's scheduler, since this runs inside
            // a global task.
            reply(sender, lang.tr("commands.reloaded"));
          } catch (Throwable t) {
            reply(sender, "§cError reloading Theosis: " + t.getMessage());
            t.printStackTrace();
          }
        });
      }
      case "perk" -> {
        if (!(sender instanceof Player p)) return true;
        if (!(p.hasPermission("theosis.admin") || p.hasPermission("theosis.dev"))) {
          p.sendMessage(lang.tr("commands.no_permission"));
          return true;
        }
        return handlePerk(p, args);
      }
      case "gem" -> {
        if (!(sender instanceof Player p)) return true;
        if (!(p.hasPermission("theosis.admin") || p.hasPermission("theosis.dev"))) {
          p.sendMessage(lang.tr("commands.no_permission"));
          return true;
        }
        return handleGem(p, args);
      }
      case "loot" -> {
        if (!sender.hasPermission("theosis.admin")) {
          sender.sendMessage(lang.tr("commands.no_permission"));
          return true;
        }
        return handleLoot(sender, args);
      }
      case "boss" -> {
        if (!sender.hasPermission("theosis.admin")) {
          sender.sendMessage(lang.tr(sender, "commands.no_permission"));
          return true;
        }
        return handleBoss(sender, args);
      }
      case "locate" -> {
        if (!(sender instanceof Player p)) return true;
        if (!(p.hasPermission("theosis.admin") || p.hasPermission("theosis.dev"))) {
          p.sendMessage(lang.tr("commands.no_permission"));
          return true;
        }
        return handleLocate(p, args);
      }
      case "dev" -> {
        if (!(sender instanceof Player p)) return true;
        if (!(p.hasPermission("theosis.admin") || p.hasPermission("theosis.dev"))) {
          p.sendMessage(lang.tr("commands.no_permission"));
          return true;
        }
        StructuresModule structures = modules.structuresModule();
        // Only the "tower" group exists; the structures registry must be present before
        // TowerDevCommands is built, since it is constructed from the module.
        if (args.length < 2 || !args[1].equalsIgnoreCase("tower")) { p.sendMessage("§cUse: /theosis dev tower list | place <id>"); return true; }
        if (structures == null || structures.registry() == null) { p.sendMessage("§cStructures module is not enabled."); return true; }
        return new TowerDevCommands(structures).handle(sender, p, args);
      }
      default -> sendUsage(sender);
    }
    return true;
  }

  /**
   * Admins first get the boss and loot usage lines. Players then get the localized usage list,
   * with the two boss lines removed because sendBossUsage already covers them. A built-in English
   * list is used when the locale file has none, and the console always gets that fixed English
   * list.
   */
  private void sendUsage(CommandSender sender) {
    if (sender.hasPermission("theosis.admin")) {
      sendBossUsage(sender);
      sender.sendMessage("§7/theosis loot <tier> <player>");
    }
    if (sender instanceof Player p) {
      List<String> usage = trList(p, "commands.theosis.usage");
      for (String s : usage) {
        if (!s.equals("&7/theosis boss spawn [player]") && !s.equals("&7/theosis boss clear [all]")) {
          p.sendMessage(color(s));
        }
      }
      if (trList(p, "commands.theosis.usage").isEmpty()) {
        p.sendMessage("§7/theosis hub");
        p.sendMessage("§7/theosis reload");
        p.sendMessage("§7/theosis perk add <id> [level]");
        p.sendMessage("§7/theosis gem <id> [tier]");
      }
    } else {
      sender.sendMessage("Theosis");
      sender.sendMessage("/theosis hub");
      sender.sendMessage("/theosis reload");
      sender.sendMessage("/theosis perk add <id> [level]");
      sender.sendMessage("/theosis gem <id> [tier]");
    }
  }

  /**
   * Builds a paper item whose lore lists the target's type, rarity (or "none"), socket count and
   * each perk with its level. It is tagged with a perk_sheet byte of 1 in its persistent data so
   * it can be recognised later; the lore is set only when the meta is non-null.
   */
  private ItemStack buildPerkSheet(Player p, PerksModule perks, ItemStack target) {
    TheosisItemService svc = perks.itemService();
    Rarity r = svc.getRarity(target);
    int sockets = svc.getSockets(target);
    List<PerkInstance> perksList = svc.getPerks(target);

    ItemStack paper = new ItemStack(Material.PAPER);
    ItemMeta meta = paper.getItemMeta();
    String title = "§fTheosis Perks";
    if (meta != null) {
      meta.setDisplayName(title);
      List<String> lore = new ArrayList<>();
      lore.add("§7Item: §f" + target.getType().name());
      lore.add("§7Rarity: §e" + (r == null ? "none" : r.name()) + " §7| Sockets: §e" + sockets);
      lore.add("§8 ");
      if (perksList.isEmpty()) {
        lore.add("§8- none");
      } else {
        for (PerkInstance pi : perksList) {
          lore.add("§a- §f" + pi.perkId() + " §7Lv." + pi.level());
        }
      }
      meta.setLore(lore);
      meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "perk_sheet"), PersistentDataType.BYTE, (byte) 1);
      paper.setItemMeta(meta);
    }
    return paper;
  }

  /**
   * Only "add" is supported and needs a perk id. The held item must pass isValid, and the id must
   * be in the perk registry.
   */
  private boolean handlePerk(Player p, String[] args) {
    if (args.length < 2) { sendUsage(p); return true; }
    String action = args[1].toLowerCase(Locale.ROOT);
    if (!action.equals("add")) { sendUsage(p); return true; }
    if (args.length < 3) { sendUsage(p); return true; }

    PerksModule m = modules.perksModule();
    if (m == null) { p.sendMessage("§cPerks module is not enabled."); return true; }

    ItemStack hand = p.getInventory().getItemInMainHand();
    TheosisItemService svc = m.itemService();
    if (!svc.isValid(hand)) {
      p.sendMessage(color(tr(p, "commands.theosis.hold_item", "&cHold a Theosis item in your main hand.")));
      return true;
    }

    String perkId = args[2];
    PerkType type = m.registry().get(perkId);
    if (type == null) { p.sendMessage("§cUnknown perk: " + perkId); return true; }

    int level = 1;
    if (args.length >= 4) {
      // A non-numeric level leaves the default of 1 rather than rejecting the command.
      try { level = Integer.parseInt(args[3]); } catch (NumberFormatException ignored) {}
    }
    // Clamps to [1, maxLevel]: with maxLevel 5, "99" becomes 5 and "0" or "-3" becomes 1; if
    // maxLevel were below 1 the outer max still yields 1.
    level = Math.max(1, Math.min(level, type.maxLevel(config)));

    List<PerkInstance> perks = new ArrayList<>(svc.getPerks(hand));
    // Any existing instance of the same perk, compared case-insensitively, is dropped first so the
    // item never carries the perk twice and the new level replaces the old.
    perks.removeIf(pi -> pi.perkId().equalsIgnoreCase(type.id()));
    perks.add(new PerkInstance(type.id(), level));

    Rarity r = svc.getRarity(hand);
    // Items without a rarity get the perk's minimum rarity, and items with no sockets get one, so
    // the perk has a slot and tier to sit in.
    if (r == null) { r = type.minRarity(config); svc.setRarity(hand, r); }
    if (svc.getSockets(hand) <= 0) svc.setSockets(hand, 1);

    svc.setPerks(hand, perks);
    // Lore is rebuilt after the perks are stored so the displayed text comes from the updated
    // data, in the player's locale.
    svc.rebuildLore(hand, LangService.normalize(p.getLocale()), m.registry());

    p.sendMessage(color(lang.trf(LangService.normalize(p.getLocale()), "commands.theosis.perk_applied", Map.of(
      "perk", type.id(),
      "level", String.valueOf(level)
    ))));
    return true;
  }

  /**
   * Gives the player a newly created gem of the requested tier; it does not touch the held item.
   */
  private boolean handleGem(Player p, String[] args) {
    if (args.length < 2) { sendUsage(p); return true; }
    GemsModule g = modules.gemsModule();
    if (g == null) { p.sendMessage("§cGems module is not enabled."); return true; }

    String gemId = args[1];
    GemType gem = g.registry().get(gemId);
    if (gem == null) { p.sendMessage("§cUnknown gem: " + gemId); return true; }

    int tier = 1;
    if (args.length >= 3) {
      try { tier = Integer.parseInt(args[2]); } catch (Exception ignored) {}
    }
    // Same clamp pattern as perks: "7" with maxTier 3 gives 3, and unparsable or missing input
    // gives 1.
    tier = Math.max(1, Math.min(tier, gem.maxTier()));

    String locale = LangService.normalize(p.getLocale());
    ItemStack it = g.itemFactory().createGem(locale, gem, tier);
    // addItem returns whatever did not fit, and each leftover stack is dropped at the player's
    // feet so nothing is lost on a full inventory.
    for (ItemStack overflow : p.getInventory().addItem(it).values()) {
      p.getWorld().dropItem(p.getLocation(), overflow);
    }
    p.sendMessage(color(lang.trf(locale, "commands.theosis.gem_given", Map.of(
      "gem", gem.id(),
      "tier", String.valueOf(tier)
    ))));
    return true;
  }

  /**
   * Both spawn and clear need a live boss service. Clear without "all" works only on the sender's
   * current world, so the console must pass "all".
   */
  private boolean handleBoss(CommandSender sender, String[] args) {
    if (args.length < 2) { sendBossUsage(sender); return true; }
    BossesModule bosses = modules.bossesModule();
    if (bosses == null || bosses.service() == null) {
      sendBoss(sender, "boss_disabled");
      return true;
    }
    String action = args[1].toLowerCase(Locale.ROOT);
    if (action.equals("spawn")) {
      return handleBossSpawn(sender, bosses, args);
    }
    if (action.equals("clear")) {
      boolean all = args.length >= 3 && args[2].equalsIgnoreCase("all");
      World requestedWorld = null;
      if (!all) {
        if (!(sender instanceof Player p)) {
          sendBoss(sender, "boss_clear_console_usage");
          return true;
        }
        requestedWorld = p.getWorld();
      }
      World finalWorld = requestedWorld;
      // A null world is passed when "all" was given. The count reply is scheduled back onto the
      // sender's scheduler.
      TheosisScheduler.global(plugin, () -> {
        int removed = bosses.service().clearBosses(finalWorld);
        replyBoss(sender, "boss_cleared", Map.of("count", String.valueOf(removed)));
      });
      return true;
    }
    sendBossUsage(sender);
    return true;
  }

  /**
   * Dispatch is by argument count, counting "boss" and "spawn". Length 2 spawns for the sender, 3
   * for a named player, 4 adds a rarity, 5 gives coordinates at 2..4 for the sender, 6 adds a
   * rarity at 5, and 7 has the player at 2, the rarity at 3 and coordinates at 4..6.
   */
  private boolean handleBossSpawn(CommandSender sender, BossesModule bosses, String[] args) {
    // Forms: spawn [player [rarity]], spawn <x y z> [rarity], spawn <player> <rarity> <x y z> (7 args)
    boolean coordinatesFirst = args.length == 5 || args.length == 6;
    if (args.length > 7) {
      sendBossUsage(sender);
      return true;
    }

    // Coordinates are parsed before the player is resolved, so bad numbers are reported even when
    // the player name is also wrong.
    int coordinateIndex = coordinatesFirst ? 2 : args.length == 7 ? 4 : -1;
    BossCoordinates coordinates = coordinateIndex < 0 ? null : bossCoordinates(args, coordinateIndex);
    if (coordinateIndex >= 0 && coordinates == null) {
      sendBoss(sender, "boss_invalid_coordinates");
      return true;
    }

    Player target;
    // The coordinate-first forms and the bare form target the sender, which must be a player.
    if (coordinatesFirst || args.length < 3) {
      if (!(sender instanceof Player player)) {
        sendBoss(sender, "boss_spawn_console_usage");
        return true;
      }
      target = player;
    } else {
      target = Bukkit.getPlayerExact(args[2]);
      if (target == null) {
        sendBoss(sender, "boss_player_not_found", Map.of("player", args[2]));
        return true;
      }
    }

    // Worked example: "boss spawn Steve epic" has length 4, so the rarity is read from index 3;
    // "boss spawn 10 64 10 epic" has length 6, so index 5.
    int rarityIndex = coordinatesFirst ? (args.length == 6 ? 5 : -1) : (args.length >= 4 ? 3 : -1);
    Rarity rarity = rarityIndex < 0 ? null : commandRarity(args[rarityIndex]);
    if (rarityIndex >= 0 && rarity == null) {
      sendBoss(sender, "boss_invalid_rarity", Map.of(
          "rarity", args[rarityIndex],
          "available", String.join(", ", rarityIds())));
      return true;
    }
    // A null rarity means none was given, and the spawn code chooses one.
    if (coordinates == null) {
      scheduleBoss(sender, bosses, target, rarity);
    } else {
      scheduleBossAt(sender, bosses, target, rarity, coordinates);
    }
    return true;
  }

  private record BossCoordinates(double x, double y, double z) {}

  /**
   * Callers guarantee index+2 is within args. Double.parseDouble accepts "NaN" and "Infinity",
   * which the finiteness check rejects. X and Z must stay below 30,000,000 in magnitude; Y is
   * checked later against the target world's height limits.
   */
  private static BossCoordinates bossCoordinates(String[] args, int index) {
    try {
      double x = Double.parseDouble(args[index]);
      double y = Double.parseDouble(args[index + 1]);
      double z = Double.parseDouble(args[index + 2]);
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
          || Math.abs(x) >= 30_000_000 || Math.abs(z) >= 30_000_000) {
        return null;
      }
      return new BossCoordinates(x, y, z);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Runs on the target player's scheduler. If the module was swapped or its service dropped since
   * the command was issued, it reports the boss system as disabled. A null spawn result is
   * reported as no safe location, and the second callback reports the player as offline.
   */
  private void scheduleBoss(CommandSender sender, BossesModule bosses, Player target, Rarity rarity) {
    String targetName = target.getName();
    TheosisScheduler.entity(plugin, target, () -> {
      if (modules.bossesModule() != bosses || bosses.service() == null) {
        replyBoss(sender, "boss_disabled");
        return;
      }
      LivingEntity spawned = rarity == null
          ? bosses.service().spawnBossFor(target)
          : bosses.service().spawnBossFor(target, rarity);
      if (spawned == null) {
        replyBoss(sender, "boss_spawn_no_safe_location");
        return;
      }
      replyBoss(sender, "boss_spawned", Map.of("player", targetName));
    }, () -> replyBoss(sender, "boss_player_offline", Map.of("player", targetName)));
  }

  /**
   * Two hops: first on the player's scheduler to read their world and validate height and chunk,
   * then on the region scheduler owning the destination to do the actual spawn.
   */
  private void scheduleBossAt(
      CommandSender sender,
      BossesModule bosses,
      Player target,
      Rarity rarity,
      BossCoordinates coordinates
  ) {
    String targetName = target.getName();
    UUID ownerId = target.getUniqueId();
    // The service is captured here so the region task can detect a swapped service, not just a
    // swapped module.
    TheosisScheduler.entity(plugin, target, () -> {
      BossService service = bosses.service();
      if (modules.bossesModule() != bosses || service == null) {
        replyBoss(sender, "boss_disabled");
        return;
      }
      if (!target.isValid() || target.isDead()) {
        replyBoss(sender, "boss_player_unavailable", Map.of("player", targetName));
        return;
      }
      World world = target.getWorld();
      double y = coordinates.y();
      // The upper bound leaves one block below max height: with a max height of 320, y 319 is
      // rejected and 318 is allowed.
      if (y < world.getMinHeight() || y >= world.getMaxHeight() - 1) {
        replyBoss(sender, "boss_spawn_invalid_height");
        return;
      }
      Location destination = new Location(world, coordinates.x(), y, coordinates.z());
      // Block to chunk coordinates by shifting right by 4, which floors negatives: block x -17
      // lies in chunk -2. Unloaded chunks are refused rather than loaded.
      if (!world.isChunkLoaded(destination.getBlockX() >> 4, destination.getBlockZ() >> 4)) {
        replyBoss(sender, "boss_spawn_chunk_unloaded");
        return;
      }
      // The player's own tier is looked up only when no rarity was given; an explicit rarity
      // passes tier 1.
      int tier = rarity == null ? service.tierOf(target) : 1;
      TheosisScheduler.region(plugin, destination, () -> {
        if (modules.bossesModule() != bosses || bosses.service() != service) {
          replyBoss(sender, "boss_disabled");
          return;
        }
        BossService.SpawnAtResult result =
            service.spawnBossAt(destination, target, ownerId, rarity, tier);
        if (result.failure() != null) {
          // Each failure constant maps to a language key by lowercasing its name after
          // "boss_spawn_".
          replyBoss(sender, "boss_spawn_" + result.failure().name().toLowerCase(Locale.ROOT));
          return;
        }
        Location spawn = result.location();
        replyBoss(sender, "boss_spawned_at", Map.of(
            "player", targetName,
            "x", String.valueOf(spawn.getX()),
            "y", String.valueOf(spawn.getY()),
            "z", String.valueOf(spawn.getZ())));
      });
    }, () -> replyBoss(sender, "boss_player_offline", Map.of("player", targetName)));
  }

  /**
   * Lists the Rarity constants that have an entry under rarity_item_names, in enum declaration
   * order rather than config order. A missing section yields an empty list, which makes every
   * rarity argument invalid.
   */
  private List<String> rarityIds() {
    ConfigurationSection section = config.rarities().getConfigurationSection("rarity_item_names");
    if (section == null) return List.of();
    List<String> ids = new ArrayList<>();
    for (Rarity rarity : Rarity.values()) {
      if (section.contains(rarity.name())) ids.add(rarity.name());
    }
    return ids;
  }

  /**
   * Upper-cases the input, so "epic" matches EPIC. valueOf cannot throw here because every id in
   * the list came from Rarity.values().
   */
  private Rarity commandRarity(String raw) {
    String id = raw.toUpperCase(Locale.ROOT);
    return rarityIds().contains(id) ? Rarity.valueOf(id) : null;
  }

  private void invalidRarity(CommandSender sender, String raw) {
    sender.sendMessage("§cInvalid rarity: " + raw + ". Available: " + String.join(", ", rarityIds()));
  }

  /**
   * Exactly "loot <tier> <player>" is accepted; extra or missing arguments print the one-line
   * usage.
   */
  private boolean handleLoot(CommandSender sender, String[] args) {
    if (args.length != 3) {
      sender.sendMessage("§cUse: /theosis loot <tier> <player>");
      return true;
    }
    Rarity rarity = commandRarity(args[1]);
    if (rarity == null) {
      invalidRarity(sender, args[1]);
      return true;
    }
    Player target = Bukkit.getPlayerExact(args[2]);
    if (target == null) {
      sender.sendMessage("§cPlayer not found: " + args[2]);
      return true;
    }
    LootModule loot = modules.lootModule();
    if (loot == null || loot.augmenter() == null) {
      sender.sendMessage("§cLoot module is not enabled.");
      return true;
    }
    String targetName = target.getName();
    // Generation runs on the target's scheduler using their world environment, world and locale.
    // The module is re-checked inside the task for the same reason as the boss tasks.
    TheosisScheduler.entity(plugin, target, () -> {
      if (modules.lootModule() != loot || loot.augmenter() == null) {
        reply(sender, "§cLoot module is not enabled.");
        return;
      }
      LootProfile profile = loot.profiles().forCommand(target.getWorld().getEnvironment());
      ItemStack reward = loot.augmenter().generateFixedRarity(
          profile, target.getWorld(), ThreadLocalRandom.current(),
          LangService.normalize(target.getLocale()), rarity);
      if (reward == null) {
        reply(sender, "§cLoot is disabled here or no eligible materials are configured.");
        return;
      }
      // Leftover stacks that do not fit are dropped at the target's location.
      for (ItemStack overflow : target.getInventory().addItem(reward).values()) {
        target.getWorld().dropItem(target.getLocation(), overflow);
      }
      reply(sender, "§aGave " + rarity.name() + " loot to " + targetName);
    }, () -> reply(sender, "§cPlayer is no longer online: " + targetName));
    return true;
  }

  /**
   * Sends from the scheduler that owns the recipient, either the player's entity scheduler or the
   * global one for console, instead of from whatever task is calling.
   */
  private void reply(CommandSender sender, String message) {
    if (sender instanceof Player player) {
      TheosisScheduler.entity(plugin, player, () -> player.sendMessage(message));
    } else {
      TheosisScheduler.global(plugin, () -> sender.sendMessage(message));
    }
  }

  /**
   * Players see the player, coordinate and clear usage keys; the console sees only the two console
   * usage keys.
   */
  private void sendBossUsage(CommandSender sender) {
    sendBoss(sender, sender instanceof Player ? "boss_usage_player" : "boss_spawn_console_usage");
    if (sender instanceof Player) sendBoss(sender, "boss_usage_coordinates");
    sendBoss(sender, sender instanceof Player ? "boss_usage_clear" : "boss_clear_console_usage");
  }

  private void sendBoss(CommandSender sender, String key) {
    sendBoss(sender, key, Map.of());
  }

  /**
   * Sends immediately on the calling thread with the sender's locale; replyBoss wraps the same
   * call in a scheduled task for use inside async or region work.
   */
  private void sendBoss(CommandSender sender, String key, Map<String, String> placeholders) {
    sender.sendMessage(lang.trf(sender, "commands.theosis." + key, placeholders));
  }

  private void replyBoss(CommandSender sender, String key) {
    replyBoss(sender, key, Map.of());
  }

  private void replyBoss(CommandSender sender, String key, Map<String, String> placeholders) {
    Runnable message = () -> sendBoss(sender, key, placeholders);
    if (sender instanceof Player player) {
      TheosisScheduler.entity(plugin, player, message);
    } else {
      TheosisScheduler.global(plugin, message);
    }
  }

  /**
   * Checks that the structures module, registry and placement store exist and that the id is
   * registered. It then reports the nearest recorded placement in the player's current world as a
   * clickable teleport line.
   */
  private boolean handleLocate(Player p, String[] args) {
    if (args.length < 2) {
      p.sendMessage("§cUse: /theosis locate <structure>");
      return true;
    }

    StructuresModule structures = modules.structuresModule();
    if (structures == null || structures.registry() == null || structures.placementStore() == null) {
      p.sendMessage("§cStructures module is not enabled.");
      return true;
    }

    // The id is trimmed and lower-cased before lookup, so registry keys are expected in lower
    // case.
    String requested = args[1].trim().toLowerCase(Locale.ROOT);
    if (requested.isBlank()) {
      p.sendMessage("§cUse: /theosis locate <structure>");
      return true;
    }

    if (structures.registry().get(requested) == null) {
      p.sendMessage("§cUnknown structure: " + requested);
      return true;
    }

    Optional<LocatedStructure> nearest = nearestExistingStructure(p, structures, requested);
    if (nearest.isEmpty()) {
      p.sendMessage("§eNo placed '" + requested + "' found in this dimension yet.");
      return true;
    }

    LocatedStructure located = nearest.get();
    StructurePlacementStore.Entry e = located.entry();
    int y = located.y();
    // Integer.MIN_VALUE marks an unknown height; fall back to the player's own Y
    String yText = y == Integer.MIN_VALUE ? "?" : String.valueOf(y);
    // The click runs /tp as the clicking player, so it only works for players allowed to use /tp.
    String command = y == Integer.MIN_VALUE
        ? "/tp " + e.x + " " + p.getLocation().getBlockY() + " " + e.z
        : "/tp " + e.x + " " + y + " " + e.z;
    TextComponent message = new TextComponent("§dNearest " + e.id + "§7: §f" + e.x + " " + yText + " " + e.z + " §8(" + p.getWorld().getName() + ")");
    message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
    message.setHoverEvent(new HoverEvent(
        HoverEvent.Action.SHOW_TEXT,
        new ComponentBuilder("§eClick para teletransportarte\n§7" + command).create()
    ));
    p.spigot().sendMessage(message);
    return true;
  }

  /**
   * Filters placements by the world name and structure id, then sorts by horizontal distance only;
   * Y plays no part in choosing the nearest.
   */
  private Optional<LocatedStructure> nearestExistingStructure(Player p, StructuresModule structures, String requested) {
    // The entries are sorted in a fresh copy, so the store's own list is never reordered.
    List<StructurePlacementStore.Entry> entries = new ArrayList<>(
        structures.placementStore().entries(p.getWorld().getName(), requested)
    );
    if (entries.isEmpty()) return Optional.empty();

    int px = p.getLocation().getBlockX();
    int pz = p.getLocation().getBlockZ();
    entries.sort(Comparator.comparingLong(entry -> distanceSquared(px, pz, entry.x, entry.z)));
    StructurePlacementStore.Entry nearest = entries.get(0);
    return Optional.of(new LocatedStructure(nearest, nearest.y));
  }

  /**
   * Uses longs because coordinates near ±30,000,000 give differences up to 60,000,000, whose
   * square (3.6e15) overflows an int.
   */
  private long distanceSquared(int ax, int az, int bx, int bz) {
    long dx = (long) ax - (long) bx;
    long dz = (long) az - (long) bz;
    return dx * dx + dz * dz;
  }

  private record LocatedStructure(StructurePlacementStore.Entry entry, int y) {
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // locate is suggested only to players with admin or dev permission, matching the check in
    // onCommand; dev is never offered at the first position.
    boolean locates = sender instanceof Player && (sender.hasPermission("theosis.admin") || sender.hasPermission("theosis.dev"));
    if (args.length == 1) {
      return partial(args[0], locates ? List.of("hub", "reload", "perk", "gem", "boss", "loot", "locate") : List.of("hub", "reload", "perk", "gem", "boss", "loot"));
    }
    if (args[0].equalsIgnoreCase("perk")) {
      if (args.length == 2) return partial(args[1], List.of("add"));
      if (args.length == 3 && args[1].equalsIgnoreCase("add")) {
        PerksModule m = modules.perksModule();
        if (m == null) return Collections.emptyList();
        List<String> ids = new ArrayList<>();
        for (PerkType pt : m.registry().all()) ids.add(pt.id());
        return partial(args[2], ids);
      }
    }
    if (args[0].equalsIgnoreCase("gem") && args.length == 2) {
      GemsModule g = modules.gemsModule();
      if (g == null) return Collections.emptyList();
      List<String> ids = new ArrayList<>();
      for (GemType gt : g.registry().all()) ids.add(gt.id());
      return partial(args[1], ids);
    }
    if (args[0].equalsIgnoreCase("boss")) {
      if (args.length == 2) return partial(args[1], List.of("clear", "spawn"));
      if (args.length == 3 && args[1].equalsIgnoreCase("spawn")) {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return partial(args[2], names);
      }
      if (args.length == 3 && args[1].equalsIgnoreCase("clear")) return partial(args[2], List.of("all"));
      if (args[1].equalsIgnoreCase("spawn")) {
        // With four arguments the third is a player name unless it parses as a number, but an
        // online player whose exact name looks numeric still counts as a name, so rarities are
        // offered.
        if (args.length == 4 && (!isNumericCoordinate(args[2]) || Bukkit.getPlayerExact(args[2]) != null)) {
          return partial(args[3], rarityIds());
        }
        // Six arguments with valid coordinates at 2..4 is the coordinate-first form with a rarity
        // slot; it is limited to players, as in handleBossSpawn.
        if (args.length == 6 && sender instanceof Player && bossCoordinates(args, 2) != null) {
          return partial(args[5], rarityIds());
        }
      }
    }
    StructuresModule structures = modules.structuresModule();
    if (args[0].equalsIgnoreCase("locate") && args.length == 2 && locates && structures != null && structures.registry() != null) {
      return partial(args[1], new ArrayList<>(structures.registry().ids()));
    }
    if (args[0].equalsIgnoreCase("dev") && args.length >= 3 && args[1].equalsIgnoreCase("tower") && structures != null && structures.registry() != null) {
      return new TowerDevCommands(structures).tab(args);
    }
    // Loot completions require admin permission, unlike the boss completions above.
    if (args[0].equalsIgnoreCase("loot") && sender.hasPermission("theosis.admin")) {
      if (args.length == 2) return partial(args[1], rarityIds());
      if (args.length == 3) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return partial(args[2], names);
      }
    }
    return Collections.emptyList();
  }

  /**
   * True only for finite numbers, so "NaN" and "Infinity" count as non-numeric here.
   */
  private static boolean isNumericCoordinate(String value) {
    try {
      return Double.isFinite(Double.parseDouble(value));
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Case-insensitive prefix filter that keeps the options' original casing; an empty token matches
   * every option.
   */
  private List<String> partial(String token, List<String> options) {
    String t = token.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    for (String s : options) if (s.toLowerCase(Locale.ROOT).startsWith(t)) out.add(s);
    return out;
  }

  /**
   * Tries the player's locale first, then the default lookup, then the given literal, swallowing
   * any Throwable at each step.
   */
  private String tr(Player p, String key, String def) {
    try {
      return lang.trf(LangService.normalize(p.getLocale()), key, Map.of());
    } catch (Throwable ignored) {
      try { return lang.tr(key); } catch (Throwable ignoredAgain) { return def; }
    }
  }

  /**
   * Returns the string list at key for the player's locale, or an empty list when the locale file
   * is missing, the key is absent or empty, or lookup throws.
   */
  private List<String> trList(Player p, String key) {
    try {
      String loc = LangService.normalize(p.getLocale());
      FileConfiguration raw = lang.raw(loc);
      if (raw != null) {
        List<String> list = raw.getStringList(key);
        if (list != null && !list.isEmpty()) return list;
      }
    } catch (Throwable ignored) { }
    return List.of();
  }

  /**
   * Turns '&' color codes into the section-sign codes that chat output uses.
   */
  private String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }
}
