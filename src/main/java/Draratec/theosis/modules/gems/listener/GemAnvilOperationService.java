/*
 * Works out what an anvil produces when gems are involved. Two gems of the same type and tier
 * merge into the next tier, a socket-core gem adds empty sockets to the other item, and any other
 * gem fills the first empty socket of the other item. computeOp classifies both inputs through
 * asGem, builds a one-item clone through tryAddSocket or trySocketInto, and prices the result from
 * config with a per-tier level cost. applyAmethystDiscount is a separate step that lowers a cost
 * by the amethyst bonuses socketed in the player's held and worn items, capped by config.
 */
package draratec.theosis.modules.gems.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class GemAnvilOperationService {

  private static final String AMETHYST_ID = "theosis:amethyst";
  private static final String SOCKET_CORE_ID = "theosis:socket_core";

  private final ConfigService config;
  private final TheosisItemService itemService;
  private final GemRegistry gemRegistry;
  private final GemItemFactory itemFactory;

  public GemAnvilOperationService(
      ConfigService config,
      TheosisItemService itemService,
      GemRegistry gemRegistry,
      GemItemFactory itemFactory
  ) {
    this.config = config;
    this.itemService = itemService;
    this.gemRegistry = gemRegistry;
    this.itemFactory = itemFactory;
  }

  /**
   * Returns null for any pair that is not a valid operation, including two non-gems. For an
   * upgrade both slot fields of the Op are -1, while socket operations record which anvil slot
   * held the base item and which held the gem.
   */
  public Op computeOp(String locale, AnvilInventory inv, ItemStack left, ItemStack right) {
    GemStack gL = asGem(left);
    GemStack gR = asGem(right);

    if (gL != null && gR != null) {
      if (!gL.type.id().equalsIgnoreCase(gR.type.id())) {
        return null;
      }
      if (gL.tier != gR.tier) {
        return null;
      }
      // asGem has already clamped tiers to maxTier, so a gem whose stored tier is above the
      // maximum is treated as maxed and cannot be upgraded.
      if (gL.tier >= gL.type.maxTier()) {
        return null;
      }

      int outTier = gL.tier + 1;
      ItemStack out = itemFactory.createGem(locale, gL.type, outTier);
      int cost = upgradeCost(outTier);

      return new Op(OpType.UPGRADE, out, cost, -1, -1);
    }

    // Exactly one side is a gem here; index 0 is the left input and 1 the right.
    if (gL != null ^ gR != null) {
      GemStack gem = gL != null ? gL : gR;
      int gemSlot = gL != null ? 0 : 1;
      int baseSlot = gL != null ? 1 : 0;
      ItemStack base = gL != null ? right : left;

      if (SOCKET_CORE_ID.equalsIgnoreCase(gem.type.id())) {
        ItemStack out = tryAddSocket(locale, inv, base, gem);
        if (out == null) {
          return null;
        }
        int cost = addSocketCost(gem.tier);
        return new Op(OpType.ADD_SOCKET, out, cost, baseSlot, gemSlot);
      }

      ItemStack out = trySocketInto(locale, inv, base, gem);
      if (out == null) {
        return null;
      }
      int cost = socketCost(gem.tier);
      return new Op(OpType.SOCKET, out, cost, baseSlot, gemSlot);
    }

    return null;
  }

  /**
   * Applies the amethyst anvil discount if enabled and configured.
   */
  public int applyAmethystDiscount(Player p, int baseCost) {
    // Example: a cost of 10 with a 25% discount gives Math.round(7.5) = 8; the final max keeps the
    // result at zero or above if a configured cap lets the percentage exceed 100.
    if (baseCost <= 0) return 0;
    double pct = getAmethystDiscountPct(p);
    if (pct <= 0.0) return baseCost;
    int out = (int) Math.round(baseCost * (1.0 - (pct / 100.0)));
    return Math.max(0, out);
  }

  private ItemStack tryAddSocket(String locale, AnvilInventory inv, ItemStack baseItem, GemStack gem) {
    if (!itemService.isValid(baseItem)) {
      return null;
    }

    // The cap is forced to at least 1 and each core adds at least 1 socket. Example: cap 5, 4
    // current sockets and sockets_add 2 give 5 sockets, and an item already at 5 is refused.
    int socketsMax = Math.max(1, config.gems().getInt("gems.runtime.sockets_max", 5));
    int currentSockets = Math.max(0, itemService.getSockets(baseItem));
    if (currentSockets >= socketsMax) {
      return null;
    }

    int add = Math.max(1, config.gems().getInt("gems.registry." + SOCKET_CORE_ID + ".tiers." + gem.tier + ".sockets_add", 1));
    int newSockets = Math.min(socketsMax, currentSockets + add);
    if (newSockets <= currentSockets) {
      return null;
    }

    List<String> slots = itemService.getGemSlots(baseItem);
    if (slots == null) {
      slots = new ArrayList<>();
    } else {
      slots = new ArrayList<>(slots);
    }

    // The slot list is first trimmed or padded with "empty" to exactly the current socket count,
    // then padded again so the new sockets appear as empty entries at the end.
    while (slots.size() < currentSockets) {
      slots.add("empty");
    }
    if (slots.size() > currentSockets) {
      slots = new ArrayList<>(slots.subList(0, currentSockets));
    }

    while (slots.size() < newSockets) {
      slots.add("empty");
    }

    // Only one item comes out even when the base input is a stack.
    ItemStack out = baseItem.clone();
    out.setAmount(1);

    itemService.setSockets(out, newSockets);
    itemService.setGemSlots(out, slots);

    // Text typed in the anvil's rename field replaces the name but keeps the base name's leading
    // colour codes.
    String rename = AnvilTransactionSupport.safeRenameText(inv);
    if (rename != null && !rename.isBlank()) {
      ItemMeta meta = out.getItemMeta();
      if (meta != null) {
        meta.setDisplayName(keepBaseNameColor(baseItem, rename));
        out.setItemMeta(meta);
      }
    }

    // Lore is rebuilt after sockets and slots are written so that it shows the new state.
    itemService.rebuildLore(out, locale, null);
    return out;
  }

  private ItemStack trySocketInto(String locale, AnvilInventory inv, ItemStack baseItem, GemStack gem) {
    if (!itemService.isValid(baseItem)) {
      return null;
    }

    // Only gems that PassiveGem recognises carry an item-type restriction; for other ids no
    // restriction is checked.
    PassiveGem passive = PassiveGem.fromId(gem.type.id());
    if (passive != null && !passive.accepts(baseItem.getType())) {
      return null;
    }

    int sockets = itemService.getSockets(baseItem);
    if (sockets <= 0) {
      return null;
    }

    // The slot list is trimmed or padded to the socket count before searching, so stored lists of
    // the wrong length still line up with the sockets.
    List<String> slots = new ArrayList<>(itemService.getGemSlots(baseItem));
    while (slots.size() < sockets) {
      slots.add("empty");
    }
    if (slots.size() > sockets) {
      slots = slots.subList(0, sockets);
    }

    // The first entry that is null, blank or "empty" (any case) takes the gem, written as
    // "id@tier", the same format parseSlots reads back.
    int emptyIndex = -1;
    for (int i = 0; i < slots.size(); i++) {
      String s = slots.get(i);
      if (s == null || s.isBlank() || s.equalsIgnoreCase("empty")) {
        emptyIndex = i;
        break;
      }
    }

    if (emptyIndex == -1) {
      return null;
    }

    ItemStack out = baseItem.clone();
    out.setAmount(1);

    slots.set(emptyIndex, gem.type.id() + "@" + gem.tier);
    itemService.setGemSlots(out, slots);
    itemService.setSockets(out, sockets);

    String rename = AnvilTransactionSupport.safeRenameText(inv);
    if (rename != null && !rename.isBlank()) {
      ItemMeta meta = out.getItemMeta();
      if (meta != null) {
        meta.setDisplayName(keepBaseNameColor(baseItem, rename));
        out.setItemMeta(meta);
      }
    }

    itemService.rebuildLore(out, locale, null);
    return out;
  }

  /**
   * Returns null unless the item is valid, carries a gem id and a positive tier, and maps to a
   * registered, enabled type. The tier is clamped into 1..maxTier, so a stored tier 7 with maxTier
   * 5 becomes 5.
   */
  private GemStack asGem(ItemStack it) {
    if (!itemService.isValid(it)) {
      return null;
    }

    String id = itemService.getGemId(it);
    int tier = itemService.getGemTier(it);
    if (id == null || tier <= 0) {
      return null;
    }

    GemType type = gemRegistry.get(id);
    if (type == null) {
      return null;
    }
    if (!type.enabled(config)) {
      return null;
    }

    tier = Math.max(1, Math.min(tier, type.maxTier()));
    return new GemStack(type, tier);
  }

  boolean isGem(ItemStack item) {
    return asGem(item) != null;
  }

  /**
   * The base falls back from socket_level_cost to level_cost to 3, and each tier above 1 adds the
   * per-tier amount, with negatives treated as 0. Example: base 3, per tier 2, gem tier 3 gives 3
   * + 2 * 2 = 7.
   */
  private int socketCost(int gemTier) {
    int base = config.gems().getInt("gems.anvil.socket_level_cost",
        config.gems().getInt("gems.anvil.level_cost", 3));
    int perTier = config.gems().getInt("gems.anvil.socket_level_cost_per_tier", 0);
    return Math.max(0, base + (Math.max(1, gemTier) - 1) * Math.max(0, perTier));
  }

  /**
   * Same formula as socketCost with one more fallback level: add_socket_level_cost, then
   * socket_level_cost, then level_cost, then 3.
   */
  private int addSocketCost(int gemTier) {
    int base = config.gems().getInt("gems.anvil.add_socket_level_cost",
        config.gems().getInt("gems.anvil.socket_level_cost",
            config.gems().getInt("gems.anvil.level_cost", 3)));
    int perTier = config.gems().getInt("gems.anvil.add_socket_level_cost_per_tier", 0);
    return Math.max(0, base + (Math.max(1, gemTier) - 1) * Math.max(0, perTier));
  }

  /**
   * '&' codes in the base name are turned into section-sign codes, and the run of colour or format
   * codes at its start is kept. Example: base "&6Sword" gives prefix "§6", so the rename "Blade"
   * becomes "§6Blade" with its own colours stripped. If the base name has no leading codes, the
   * rename is returned as typed.
   */
  private String keepBaseNameColor(ItemStack baseItem, String rename) {
    if (rename == null || rename.isBlank()) {
      return rename;
    }
    if (!itemService.isValid(baseItem) || !baseItem.hasItemMeta()) {
      return rename;
    }
    ItemMeta baseMeta = baseItem.getItemMeta();
    if (baseMeta == null || !baseMeta.hasDisplayName()) {
      return rename;
    }

    String original = baseMeta.getDisplayName();
    if (original == null || original.isBlank()) {
      return rename;
    }

    String legacy = ChatColor.translateAlternateColorCodes('&', original);
    Matcher m = Pattern.compile("^(?:§[0-9A-FK-ORXa-fk-orx])+", Pattern.CASE_INSENSITIVE).matcher(legacy);
    if (!m.find()) {
      return rename;
    }
    String prefix = m.group();
    return prefix + ChatColor.stripColor(rename);
  }

  /**
   * Priced by the output tier, so turning tier 1 into tier 2 with a per-tier amount of 2 costs
   * base + 2.
   */
  private int upgradeCost(int outTier) {
    int base = config.gems().getInt("gems.anvil.upgrade_level_cost",
        config.gems().getInt("gems.anvil.level_cost", 3));
    int perTier = config.gems().getInt("gems.anvil.upgrade_level_cost_per_tier", 0);

    return Math.max(0, base + (Math.max(1, outTier) - 1) * Math.max(0, perTier));
  }

  /**
   * Adds the configured reduction for every socketed amethyst in the six equipped slots, then caps
   * the total, with a default cap of 70. Example: two amethysts worth 15 each give 30. Returns 0
   * when the gem runtime is disabled.
   */
  private double getAmethystDiscountPct(Player p) {
    if (!config.gems().getBoolean("gems.runtime.enabled", true)) {
      return 0.0;
    }

    double total = 0.0;
    for (ItemStack it : equippedItems(p)) {
      if (!itemService.isValid(it)) {
        continue;
      }
      for (GemSlot slot : parseSlots(it)) {
        if (!AMETHYST_ID.equalsIgnoreCase(slot.id)) {
          continue;
        }
        double v = config.gems().getDouble(
            "gems.registry." + AMETHYST_ID + ".tiers." + slot.tier + ".anvil_cost_reduction_pct",
            0.0
        );
        total += Math.max(0.0, v);
      }
    }

    double cap = config.gems().getDouble(
        "gems.registry." + AMETHYST_ID + ".runtime.max_anvil_discount_pct",
        70.0
    );

    return Math.max(0.0, Math.min(total, cap));
  }

  /**
   * Collects the main hand, off hand and the four armour slots. An exception ends collection early
   * and returns what was gathered so far. Entries may be empty, and the caller filters them with
   * isValid.
   */
  private List<ItemStack> equippedItems(Player p) {
    List<ItemStack> list = new ArrayList<>();
    try {
      PlayerInventory inv = p.getInventory();
      list.add(inv.getItemInMainHand());
      list.add(inv.getItemInOffHand());
      list.add(inv.getHelmet());
      list.add(inv.getChestplate());
      list.add(inv.getLeggings());
      list.add(inv.getBoots());
    } catch (Throwable ignored) {
    }
    return list;
  }

  /**
   * Splits each "id@tier" entry at its last '@'. Entries without an '@', or with it first or last,
   * keep the whole text as the id at tier 1. An unparsable tier stays 1, and ids are lowercased.
   * Example: "theosis:amethyst@3" becomes id "theosis:amethyst" with tier 3.
   */
  private List<GemSlot> parseSlots(ItemStack item) {
    List<GemSlot> out = new ArrayList<>();
    List<String> raw = itemService.getGemSlots(item);
    if (raw == null || raw.isEmpty()) {
      return out;
    }

    for (String entry : raw) {
      if (entry == null || entry.isBlank() || entry.equalsIgnoreCase("empty")) {
        continue;
      }
      String id = entry;
      int tier = 1;

      int idx = entry.lastIndexOf('@');
      if (idx > 0 && idx < entry.length() - 1) {
        id = entry.substring(0, idx);
        try {
          tier = Integer.parseInt(entry.substring(idx + 1));
        } catch (Exception ignored) {
        }
      }
      out.add(new GemSlot(id.toLowerCase(Locale.ROOT), Math.max(1, tier)));
    }

    return out;
  }

  public enum OpType {
    SOCKET,
    ADD_SOCKET,
    UPGRADE
  }

  public record GemStack(GemType type, int tier) {
  }

  public record Op(OpType type, ItemStack result, int levelCost, int baseSlot, int gemSlot) {
  }

  private record GemSlot(String id, int tier) {
  }
}
