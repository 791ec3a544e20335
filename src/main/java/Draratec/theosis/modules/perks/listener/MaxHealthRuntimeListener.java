/*
 * Raises each player's maximum health from armor that carries the max-health perk. A repeating
 * timer set up in start() and a set of player events all lead to recalcFor, which reads the worn
 * armor, rolls or reuses a per-item heart value, limits it against a combined cap, and writes it
 * back as an attribute modifier on the item itself. If the player uses a health scale,
 * syncHealthScale raises it by the same amount, remembering the baseline per player in
 * healthScaleStates. close() cancels the timer, restores every online player and unregisters the
 * listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PersistentDataNumbers;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Suma vida maxima por armadura:
 * - Cada pieza equipada aporta corazones segun rareza del item.
 * - El total combinado queda limitado por configuracion.
 */
public final class MaxHealthRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Stores the rolled heart value on the armor item, so the roll is made once and then kept for
     * that item.
     */
    private final NamespacedKey keyPieceHearts;
    /**
     * Key of an aggregated player-level modifier; recalcFor only removes modifiers with it and
     * never adds one.
     */
    private final NamespacedKey keyTotalModifier;
    /**
     * Older piece-modifier key without a slot suffix, still recognised so such modifiers are
     * removed or replaced.
     */
    private final NamespacedKey legacyPieceModifier;

    /**
     * Handle of the repeating recalculation timer; null before start() and after close().
     */
    private ScheduledTask task;
    /**
     * Last logged health units per player, used only so debug lines are printed when the value
     * actually changes.
     */
    private final Map<UUID, Double> lastAppliedUnitsDebug = new ConcurrentHashMap<>();
    /**
     * Per-player health-scale baseline and the bonus last added on top of it, read back by
     * syncHealthScale to tell its own change apart from someone else's.
     */
    private final Map<UUID, HealthScaleState> healthScaleStates = new ConcurrentHashMap<>();

    public MaxHealthRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        // All keys are built in the plugin's namespace, which isPieceModifierKey relies on when
        // matching slot keys.
        this.keyPieceHearts = new NamespacedKey(perksModule.plugin(), "max_health_piece_hearts");
        this.keyTotalModifier = new NamespacedKey(perksModule.plugin(), "max_health_total");
        this.legacyPieceModifier = new NamespacedKey(perksModule.plugin(), "max_health_piece_modifier");
    }

    public void start() {
        // Interval has a floor of 5 ticks, so a config value of 0 or 1 still gives a 5-tick
        // period; 20 ticks is used when the setting is absent.
        long refreshTicks = Math.max(5L, config.perks().getLong("perks.registry.theosis:max_health.settings.refresh_ticks", 20L));
        if (isDebugEnabled()) {
            perksModule.plugin().getLogger().info("[MaxHealthDebug] Listener started (marker=MHDBG-20260702, server=" + Bukkit.getName() + ")");
        }

        // Each run walks all online players through the plugin's scheduler and recalculates each
        // one.
        task = TheosisScheduler.globalTimer(perksModule.plugin(),
                () -> TheosisScheduler.players(perksModule.plugin(), this::recalcFor),
                refreshTicks, refreshTicks);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Join, item break and death recalculate at once; the other handlers queue the work
        // through the entity scheduler instead.
        recalcFor(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Restores the health scale to its remembered baseline before the player leaves, so the
        // bonus is not left in their saved scale.
        syncHealthScale(e.getPlayer(), 0.0d);
        removeModifier(e.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        TheosisScheduler.entity(perksModule.plugin(), e.getPlayer(), () -> recalcFor(e.getPlayer()));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        TheosisScheduler.entity(perksModule.plugin(), e.getPlayer(), () -> recalcFor(e.getPlayer()));
    }

    @EventHandler
    public void onItemBreak(PlayerItemBreakEvent e) {
        recalcFor(e.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        recalcFor(e.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInvClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        TheosisScheduler.entity(perksModule.plugin(), p, () -> recalcFor(p));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInvDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        TheosisScheduler.entity(perksModule.plugin(), p, () -> recalcFor(p));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwapHand(PlayerSwapHandItemsEvent e) {
        TheosisScheduler.entity(perksModule.plugin(), e.getPlayer(), () -> recalcFor(e.getPlayer()));
    }

    /**
     * Rebuilds the bonus from scratch. The player-level total modifier is stripped first, then the
     * disabled, game-mode and world checks each remove the piece modifiers from worn armor, drop
     * the scale bonus and clamp health. Otherwise each perk-bearing piece gets its hearts limited
     * by what is left of the total cap. Example with total cap 12 and three 5-heart pieces: they
     * receive 5, 5 and min(5, 2) = 2, so the third item's modifier holds only 4 health units.
     */
    private void recalcFor(Player p) {
        if (p == null || !p.isOnline()) return;

        removeModifier(p);

        boolean enabled = config.perks().getBoolean("perks.registry.theosis:max_health.enabled", true);
        if (!enabled) {
            removeArmorPieceModifiers(p);
            syncHealthScale(p, 0.0d);
            clampHealthIfNeeded(p);
            return;
        }
        if (!canUse(p)) {
            removeArmorPieceModifiers(p);
            syncHealthScale(p, 0.0d);
            clampHealthIfNeeded(p);
            return;
        }
        if (isWorldDisabled(p)) {
            removeArmorPieceModifiers(p);
            syncHealthScale(p, 0.0d);
            clampHealthIfNeeded(p);
            return;
        }

        double totalHearts = 0.0d;
        int piecesDetected = 0;
        // Fixed order helmet, chestplate, leggings, boots decides which pieces are cut first when
        // the total cap is reached.
        ItemStack[] armor = new ItemStack[]{
                p.getInventory().getHelmet(),
                p.getInventory().getChestplate(),
                p.getInventory().getLeggings(),
                p.getInventory().getBoots()
        };
        double totalCap = config.perks().getDouble("perks.registry.theosis:max_health.settings.total_hearts_hard_cap", 20.0d);

        for (ItemStack piece : armor) {
            if (piece == null || piece.getType().isAir() || !piece.hasItemMeta()) continue;
            ItemMeta meta = piece.getItemMeta();
            if (meta == null) continue;

            int level = getMaxHealthPerkLevel(meta);
            if (level <= 0) {
                // A piece without the perk still loses any stale piece modifier, and its meta is
                // written back only if something was removed.
                if (removePieceModifier(meta)) {
                    piece.setItemMeta(meta);
                }
                continue;
            }

            piecesDetected++;
            double pieceHearts = readOrRollPieceHearts(piece, meta, level);
            double cappedPieceHearts = Math.min(pieceHearts, Math.max(0.0d, totalCap - totalHearts));
            totalHearts += cappedPieceHearts;
            // The capped amount, not the stored roll, goes into the item's modifier, so a piece
            // can give less than its roll while the cap is reached.
            applyPieceModifier(piece, meta, cappedPieceHearts);
        }

        totalHearts = Math.max(0.0d, Math.min(totalHearts, totalCap));
        // One heart equals two health points, so 7.5 hearts become 15 units.
        double addHealthUnits = totalHearts * 2.0d;
        debugAppliedState(p, piecesDetected, totalHearts, addHealthUnits);

        syncHealthScale(p, addHealthUnits);
        clampHealthIfNeeded(p);
    }

    /**
     * Logs only when the applied units differ from the last logged value by more than 0.001; a
     * zero value clears the entry so the next non-zero value is logged again.
     */
    private void debugAppliedState(Player p, int piecesDetected, double totalHearts, double addHealthUnits) {
        if (p == null || !isDebugEnabled()) return;
        UUID id = p.getUniqueId();
        Double prev = lastAppliedUnitsDebug.get(id);
        boolean changed = prev == null || Math.abs(prev - addHealthUnits) > 0.001d;
        if (!changed) return;

        if (addHealthUnits <= 0.0d) lastAppliedUnitsDebug.remove(id);
        else lastAppliedUnitsDebug.put(id, addHealthUnits);

        org.bukkit.attribute.AttributeInstance inst = p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        // -1 marks a player without the max-health attribute in the log line.
        double base = inst != null ? inst.getBaseValue() : -1.0d;
        double value = inst != null ? inst.getValue() : -1.0d;

        perksModule.plugin().getLogger().info(
                "[MaxHealthDebug] player=" + p.getName()
                        + " pieces=" + piecesDetected
                        + " hearts=" + String.format(Locale.ROOT, "%.2f", totalHearts)
                        + " addUnits=" + String.format(Locale.ROOT, "%.2f", addHealthUnits)
                        + " base=" + String.format(Locale.ROOT, "%.2f", base)
                        + " value=" + String.format(Locale.ROOT, "%.2f", value)
        );
    }

    private boolean isDebugEnabled() {
        return config.perks().getBoolean("perks.registry.theosis:max_health.settings.debug_logs", false);
    }

    /**
     * Looks for the perk in three places in order and returns its level, at least 1, or 0 when
     * none matches.
     */
    int getMaxHealthPerkLevel(ItemMeta meta) {
        // 1) New storage (Theosis itemService)
        List<PerkInstance> perks = itemService.getPerksFromMeta(meta);
        if (perks != null && !perks.isEmpty()) {
            for (PerkInstance perk : perks) {
                if (perk == null || perk.perkId() == null) continue;
                if (!"theosis:max_health".equalsIgnoreCase(perk.perkId())) continue;
                try {
                    // Any level below 1 is raised to 1, so a present perk always counts.
                    return Math.max(1, perk.level());
                } catch (Throwable ignored) {
                    return 1;
                }
            }
        }

        // 2) Backward compatibility: legacy/custom enrichers may store perks in another PDC key.
        String legacyPerksRaw = readLegacyPerksRaw(meta);
        if (legacyPerksRaw != null) {
            String low = legacyPerksRaw.toLowerCase(Locale.ROOT);
            if (low.contains("max_health")) {
                // Reads digits after the first '@' that follows the first "max_health". For
                // "theosis:max_health@3" this yields 3; when there is no '@', indexOf gives -1 and
                // level 1 is returned.
                int at = low.indexOf('@', low.indexOf("max_health"));
                if (at > 0 && at < low.length() - 1) {
                    int end = at + 1;
                    while (end < low.length() && Character.isDigit(low.charAt(end))) end++;
                    try {
                        // An '@' followed by a non-digit leaves an empty substring, parseInt
                        // throws and level 1 is returned.
                        return Math.max(1, Integer.parseInt(low.substring(at + 1, end)));
                    } catch (Throwable ignored) {
                        return 1;
                    }
                }
                return 1;
            }
        }

        // 3) Lore fallback: a lore line mentioning max health grants level 1.
        if (loreSuggestsMaxHealth(meta)) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the first non-blank string entry whose key name contains "perk", in whatever order
     * the container lists its keys; errors while reading give null.
     */
    private String readLegacyPerksRaw(ItemMeta meta) {
        if (meta == null) return null;
        try {
            var pdc = meta.getPersistentDataContainer();
            for (NamespacedKey key : pdc.getKeys()) {
                if (key == null || key.getKey() == null) continue;
                String k = key.getKey().toLowerCase(Locale.ROOT);
                if (!k.contains("perk")) continue;
                if (!pdc.has(key, PersistentDataType.STRING)) continue;
                String raw = pdc.get(key, PersistentDataType.STRING);
                if (raw != null && !raw.isBlank()) return raw;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private boolean loreSuggestsMaxHealth(ItemMeta meta) {
        if (meta == null) return false;
        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) return false;
        for (String line : lore) {
            if (line == null || line.isBlank()) continue;
            // '&' color codes are turned into section codes first so stripColor removes both forms
            // before matching.
            String plain = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', line));
            if (plain == null) continue;
            String low = plain.toLowerCase(Locale.ROOT);
            // Matches the Spanish wording with or without the accent, plus the English one.
            if (low.contains("vida maxima")
                    || low.contains("vida máxima")
                    || low.contains("max health")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A positive stored value is reused and clamped to the current piece cap, but not rewritten,
     * so lowering the cap later does not change the stored roll. A missing, zero or negative value
     * causes a new roll. Example: min 1.5, max 3, level 3, bonus 0.5; a half-heart roll of 4 gives
     * 2.0, plus 2 × 0.5 makes 3.0, under the default cap of 5.
     */
    double readOrRollPieceHearts(ItemStack item, ItemMeta meta, int level) {
        var pdc = meta.getPersistentDataContainer();
        Double stored = PersistentDataNumbers.getDouble(pdc, keyPieceHearts);
        if (stored != null && stored > 0.0d) {
            return clampPieceHearts(stored);
        }

        if (level <= 0) {
            return 0.0d;
        }

        Rarity rarity = itemService.getRarityFromMeta(meta);
        // Items without a readable rarity use the COMMON range.
        if (rarity == null) rarity = Rarity.COMMON;
        String base = "perks.registry.theosis:max_health.settings.";
        double min = config.perks().getDouble(base + "rarity_hearts." + rarity.name() + ".min", 2.0d);
        double max = config.perks().getDouble(base + "rarity_hearts." + rarity.name() + ".max", 2.0d);
        // An inverted range collapses to the minimum instead of failing inside the roll.
        if (max < min) max = min;

        double bonusPerExtraLevel = config.perks().getDouble(base + "level_bonus_hearts", 0.0d);
        double rolled = rollHalfHearts(min, max);
        rolled += Math.max(0, level - 1) * bonusPerExtraLevel;
        rolled = clampPieceHearts(rolled);

        pdc.set(keyPieceHearts, PersistentDataType.DOUBLE, rolled);
        // The meta must be written back to the stack or the stored roll would be lost.
        item.setItemMeta(meta);
        return rolled;
    }

    /**
     * Limits one piece to [0, piece cap], 5 hearts when unset.
     */
    private double clampPieceHearts(double hearts) {
        double pieceCap = config.perks().getDouble("perks.registry.theosis:max_health.settings.piece_hearts_hard_cap", 5.0d);
        return Math.max(0.0d, Math.min(hearts, pieceCap));
    }

    /**
     * Writes one slot-bound ADD_NUMBER max-health modifier worth hearts × 2. If exactly one
     * matching modifier with the same amount already exists the item is left alone, which avoids
     * rewriting the meta on every timer run; duplicates or a different amount cause all piece
     * modifiers to be replaced.
     */
    private void applyPieceModifier(ItemStack item, ItemMeta meta, double hearts) {
        double healthUnits = Math.max(0.0d, hearts) * 2.0d;
        if (healthUnits <= 0.0d) {
            removePieceModifier(meta);
            item.setItemMeta(meta);
            return;
        }
        if (hasExactlyPieceModifier(meta, healthUnits)) {
            return;
        }
        removePieceModifier(meta);
        meta.addAttributeModifier(TheosisAttributes.GENERIC_MAX_HEALTH,
                new AttributeModifier(pieceModifierKey(item),
                        healthUnits,
                        AttributeModifier.Operation.ADD_NUMBER,
                        armorSlotGroup(item)));
        item.setItemMeta(meta);
    }

    /**
     * Strips piece modifiers from the four worn armor slots only; armor elsewhere in the inventory
     * keeps its modifiers.
     */
    private void removeArmorPieceModifiers(Player p) {
        if (p == null) return;
        removePieceModifier(p.getInventory().getHelmet());
        removePieceModifier(p.getInventory().getChestplate());
        removePieceModifier(p.getInventory().getLeggings());
        removePieceModifier(p.getInventory().getBoots());
    }

    private void removePieceModifier(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        if (removePieceModifier(meta)) {
            item.setItemMeta(meta);
        }
    }

    /**
     * Compares amounts with a 0.001 tolerance; two or more matches count as a mismatch so they get
     * rebuilt.
     */
    private boolean hasExactlyPieceModifier(ItemMeta meta, double expectedAmount) {
        List<AttributeModifier> modifiers = findPieceModifiers(meta);
        if (modifiers.size() != 1) return false;
        try {
            return Math.abs(modifiers.get(0).getAmount() - expectedAmount) <= 0.001d;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when at least one modifier was removed, which tells callers whether the meta
     * needs writing back.
     */
    private boolean removePieceModifier(ItemMeta meta) {
        if (meta == null) return false;
        boolean changed = false;
        for (AttributeModifier modifier : findPieceModifiers(meta)) {
            try {
                meta.removeAttributeModifier(TheosisAttributes.GENERIC_MAX_HEALTH, modifier);
                changed = true;
            } catch (Throwable ignored) {
            }
        }
        return changed;
    }

    /**
     * A piece modifier is one with the legacy key, a slot key from this plugin, or the name
     * "theosis.max_health.piece". Each check catches its own errors, so a failing key lookup still
     * lets the name check run.
     */
    private List<AttributeModifier> findPieceModifiers(ItemMeta meta) {
        if (meta == null) return List.of();
        Collection<AttributeModifier> modifiers;
        try {
            modifiers = meta.getAttributeModifiers(TheosisAttributes.GENERIC_MAX_HEALTH);
        } catch (Throwable ignored) {
            return List.of();
        }
        if (modifiers == null || modifiers.isEmpty()) return List.of();

        List<AttributeModifier> found = new ArrayList<>();
        for (AttributeModifier modifier : modifiers) {
            if (modifier == null) continue;
            try {
                NamespacedKey key = modifier.getKey();
                if (legacyPieceModifier.equals(key) || isPieceModifierKey(key)) {
                    found.add(modifier);
                    continue;
                }
            } catch (Throwable ignored) {
            }
            try {
                String name = modifier.getName();
                if (name != null && name.equalsIgnoreCase("theosis.max_health.piece")) {
                    found.add(modifier);
                }
            } catch (Throwable ignored) {
            }
        }
        return found;
    }

    /**
     * DIAMOND_HELMET gives the key max_health_piece_modifier_head; items not matched by type name
     * use the "any" suffix.
     */
    private NamespacedKey pieceModifierKey(ItemStack item) {
        String slot = armorSlotName(item);
        return new NamespacedKey(perksModule.plugin(), "max_health_piece_modifier_" + slot);
    }

    private boolean isPieceModifierKey(NamespacedKey key) {
        if (key == null) return false;
        // Compared ignoring case because the namespace built from the plugin is lowercase while
        // getName() may not be.
        if (!key.getNamespace().equalsIgnoreCase(perksModule.plugin().getName())) return false;
        return key.getKey().startsWith("max_health_piece_modifier_");
    }

    private String armorSlotName(ItemStack item) {
        if (item == null) return "any";
        String name = item.getType().name();
        if (name.endsWith("_HELMET")) return "head";
        // Elytra count as chest pieces, matching armorSlotGroup.
        if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) return "chest";
        if (name.endsWith("_LEGGINGS")) return "legs";
        if (name.endsWith("_BOOTS")) return "feet";
        return "any";
    }

    /**
     * Mirrors armorSlotName so the key suffix and the slot group agree; unmatched types such as a
     * worn head or pumpkin apply in any armor slot.
     */
    private EquipmentSlotGroup armorSlotGroup(ItemStack item) {
        if (item == null) return EquipmentSlotGroup.ANY;
        String name = item.getType().name();
        if (name.endsWith("_HELMET")) return EquipmentSlot.HEAD.getGroup();
        if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) return EquipmentSlot.CHEST.getGroup();
        if (name.endsWith("_LEGGINGS")) return EquipmentSlot.LEGS.getGroup();
        if (name.endsWith("_BOOTS")) return EquipmentSlot.FEET.getGroup();
        return EquipmentSlotGroup.ARMOR;
    }

    /**
     * Only acts when health scaling is on; the scale is held at baseline plus bonus. If the
     * current scale still equals the last baseline plus bonus, that baseline is kept; otherwise
     * something else changed it and the current value becomes the new baseline. Example: baseline
     * 20, bonus 6 gives 26; with a later bonus of 4, 26 matches so the target is 24. If the scale
     * had been set to 30 meanwhile, the target is 34.
     */
    private void syncHealthScale(Player p, double theosisBonusUnits) {
        if (p == null) return;
        UUID id = p.getUniqueId();
        HealthScaleState previous = healthScaleStates.get(id);

        double currentScale;
        boolean scaled;
        try {
            scaled = p.isHealthScaled();
            currentScale = scaled ? p.getHealthScale() : 0.0d;
        } catch (Throwable ignored) {
            healthScaleStates.remove(id);
            return;
        }

        if (!scaled) {
            healthScaleStates.remove(id);
            return;
        }

        double baseline;
        if (previous == null) {
            baseline = currentScale;
        } else {
            double expectedCurrent = previous.baselineScale + previous.theosisBonusUnits;
            baseline = Math.abs(currentScale - expectedCurrent) <= 0.01d ? previous.baselineScale : currentScale;
        }

        double bonus = Math.max(0.0d, theosisBonusUnits);
        // The target never drops below 1.
        double targetScale = Math.max(1.0d, baseline + bonus);
        if (Math.abs(currentScale - targetScale) > 0.01d) {
            try {
                p.setHealthScale(targetScale);
            } catch (Throwable ignored) {
                // A failed setHealthScale leaves the remembered state as it was.
                return;
            }
        }

        // A zero bonus forgets the player, so the next bonus takes the scale seen then as its
        // baseline.
        if (bonus <= 0.0d) {
            healthScaleStates.remove(id);
        } else {
            healthScaleStates.put(id, new HealthScaleState(baseline, bonus));
        }
    }

    /**
     * Removes only the player-level total modifier; the item-level piece modifiers are untouched.
     */
    private void removeModifier(Player p) {
        AttributeInstance inst = p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (inst == null) return;
        removeOurModifier(inst);
    }

    private void removeOurModifier(AttributeInstance inst) {
        if (inst == null) return;
        try {
            for (AttributeModifier mod : findOurModifiers(inst)) {
                try {
                    inst.removeModifier(mod);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private List<AttributeModifier> findOurModifiers(AttributeInstance inst) {
        if (inst == null) return List.of();
        Collection<AttributeModifier> mods;
        try {
            mods = inst.getModifiers();
        } catch (Throwable ignored) {
            return List.of();
        }
        if (mods == null || mods.isEmpty()) return List.of();

        List<AttributeModifier> found = new ArrayList<>();
        for (AttributeModifier mod : mods) {
            if (isOurModifier(mod)) {
                found.add(mod);
            }
        }
        return found;
    }

    /**
     * Recognised by the total key or the name "theosis.max_health.total", each check failing on
     * its own.
     */
    private boolean isOurModifier(AttributeModifier mod) {
        if (mod == null) return false;

        try {
            NamespacedKey key = mod.getKey();
            if (keyTotalModifier.equals(key)) return true;
        } catch (Throwable ignored) {
        }

        try {
            String name = mod.getName();
            return name != null && name.equalsIgnoreCase("theosis.max_health.total");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * After modifiers change, the current health may lie above the new maximum, so it is lowered
     * to that maximum.
     */
    private void clampHealthIfNeeded(Player p) {
        AttributeInstance inst = p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (inst == null) return;
        double max = inst.getValue();
        if (p.getHealth() > max) p.setHealth(max);
    }

    /**
     * Rolls in half-heart steps, both ends inclusive. Example: min 1.2, max 2.6 round to 2 and 5
     * half-hearts, so the result is one of 1.0, 1.5, 2.0 or 2.5; the +1 is needed because nextInt
     * excludes its upper bound.
     */
    private static double rollHalfHearts(double min, double max) {
        int minHalf = (int) Math.round(min * 2.0d);
        int maxHalf = (int) Math.round(max * 2.0d);
        if (maxHalf < minHalf) maxHalf = minHalf;
        int rolledHalf = ThreadLocalRandom.current().nextInt(minHalf, maxHalf + 1);
        return rolledHalf / 2.0d;
    }

    private boolean canUse(Player p) {
        if (p == null) return false;
        GameMode gm = p.getGameMode();
        // Creative and spectator players get no bonus.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        List<String> worlds = config.perks().getStringList("perks.registry.theosis:max_health.worlds_blacklist");
        if (worlds == null || worlds.isEmpty()) return false;
        String worldName = p.getWorld().getName();
        for (String s : worlds) {
            // World names match ignoring case.
            if (s != null && s.equalsIgnoreCase(worldName)) return true;
        }
        return false;
    }

    @Override
    public void close() {
        // The timer is stopped before players are restored, so a queued run cannot re-add the
        // bonus afterwards.
        if (task != null) {
            task.cancel();
            task = null;
        }

        TheosisScheduler.players(perksModule.plugin(), p -> {
            syncHealthScale(p, 0.0d);
            removeModifier(p);
            clampHealthIfNeeded(p);
        });
        lastAppliedUnitsDebug.clear();
        healthScaleStates.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * Pairs the health scale a player had without the bonus with the bonus units last added to it.
     */
    private static final class HealthScaleState {
        private final double baselineScale;
        private final double theosisBonusUnits;

        private HealthScaleState(double baselineScale, double theosisBonusUnits) {
            this.baselineScale = baselineScale;
            this.theosisBonusUnits = theosisBonusUnits;
        }
    }
}
