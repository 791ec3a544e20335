package draratec.theosis.modules.arcaneanvil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.util.InventoryAccess;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The player side of the arcane anvil: tracks placed arcane anvils with their remaining
 * durability, opens the 27-slot anvil menu on right-click, keeps its preview current and runs the
 * operation on confirm. Placed anvils are saved to arcane_anvils.yml as "worldUUID:x:y:z" keys.
 */
public final class ArcaneAnvilListener implements Listener {

    private final TheosisPlugin plugin;
    private final ArcaneAnvilConfig config;
    private final ArcaneAnvilRecipe recipe;
    private final ArcaneAnvilManager manager;
    private final LangService lang;
    private final File file;

    /**
     * Block key to remaining durability. Only positions placed from an arcane anvil item are here.
     */
    private final Map<String, Integer> anvils = new ConcurrentHashMap<>();
    /**
     * Durability carried by arcane anvils that are falling, by falling-block entity id, until they
     * land.
     */
    private final Map<UUID, Integer> falling = new ConcurrentHashMap<>();
    /**
     * The anvil menu each player has open, so a destroyed anvil or a module shutdown can close it.
     */
    private final Map<UUID, Inventory> open = new ConcurrentHashMap<>();
    private final AtomicBoolean saveRunning = new AtomicBoolean();
    private final AtomicBoolean saveDirty = new AtomicBoolean();

    private volatile ArcaneAnvilVisuals visuals;

    public ArcaneAnvilListener(TheosisPlugin plugin,
                               ArcaneAnvilConfig config,
                               ArcaneAnvilRecipe recipe,
                               ArcaneAnvilManager manager,
                               LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.recipe = recipe;
        this.manager = manager;
        this.lang = lang;
        this.file = new File(plugin.getDataFolder(), "arcane_anvils.yml");
        // Loaded here so placedBlocks() already holds the saved anvils when the visuals start.
        load();
    }

    void attachVisuals(ArcaneAnvilVisuals visuals) {
        this.visuals = visuals;
    }

    Set<String> placedBlocks() {
        return new HashSet<>(anvils.keySet());
    }

    /**
     * Called after the listener is unregistered: open menus hand their inputs back, since no close
     * handler will run for them any more, and the anvils are written synchronously.
     */
    void flushState() {
        for (Map.Entry<UUID, Inventory> entry : open.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Inventory inventory = entry.getValue();
            if (player == null) continue;
            Runnable close = () -> {
                returnInputs(player, inventory);
                if (player.getOpenInventory().getTopInventory() == inventory) player.closeInventory();
            };
            // Same hand-off as the decomposition table: run now where the player's region is owned,
            // else on the player's scheduler while the plugin can still schedule.
            if (TheosisRegionOwnership.isOwned(player) || !plugin.isEnabled()) close.run();
            else TheosisScheduler.entity(plugin, player, close);
        }
        open.clear();
        saveDirty.set(false);
        writeSnapshot();
    }

    // ---------- placed blocks ----------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        String key = key(block);
        if (!recipe.isArcaneAnvilItem(event.getItemInHand()) || !ArcaneAnvilVisuals.isAnvil(block.getType())) {
            // Anything else placed at a tracked position replaces a lost anvil; the stale entry
            // must not turn a plain anvil into an arcane one.
            if (anvils.remove(key) != null) save();
            return;
        }
        anvils.put(key, config.durability());
        save();
        ArcaneAnvilVisuals current = visuals;
        if (current != null) current.placed(block);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (anvils.remove(key(block)) == null) return;
        save();
        // The vanilla drop would be a plain anvil; the arcane item is dropped instead, in the
        // breaker's language.
        event.setDropItems(false);
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5),
                recipe.buildItem(event.getPlayer().getLocale()));
        removed(block);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        moved(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        moved(event.getBlocks(), event.getDirection());
    }

    /**
     * All moved entries are taken out before any is put back, so an anvil pushed into the cell of
     * another moved anvil keeps its own durability.
     */
    private void moved(List<Block> blocks, org.bukkit.block.BlockFace direction) {
        Map<Block, Integer> carried = new java.util.LinkedHashMap<>();
        for (Block block : blocks) {
            Integer durability = anvils.remove(key(block));
            if (durability != null) carried.put(block, durability);
        }
        if (carried.isEmpty()) return;
        ArcaneAnvilVisuals current = visuals;
        for (Block block : carried.keySet()) {
            if (current != null) current.removed(block);
        }
        for (Map.Entry<Block, Integer> entry : carried.entrySet()) {
            Block target = entry.getKey().getRelative(direction);
            anvils.put(key(target), entry.getValue());
            if (current != null) current.movedTo(target);
        }
        save();
    }

    /**
     * Anvils fall like sand. The durability rides on the falling entity and is put back where it
     * lands.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFall(EntityChangeBlockEvent event) {
        if (!(event.getEntity() instanceof FallingBlock fallingBlock)) return;
        Block block = event.getBlock();
        if (event.getTo().isAir()) {
            Integer durability = anvils.remove(key(block));
            if (durability == null) return;
            falling.put(fallingBlock.getUniqueId(), durability);
            save();
            removed(block);
            return;
        }
        Integer durability = falling.remove(fallingBlock.getUniqueId());
        if (durability == null || !ArcaneAnvilVisuals.isAnvil(event.getTo())) return;
        anvils.put(key(block), durability);
        save();
        ArcaneAnvilVisuals current = visuals;
        // The landed block is only set after this event, which movedTo's delayed refresh allows for.
        if (current != null) current.movedTo(block);
    }

    // ---------- menu ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || !isArcaneAnvil(block)) return;
        // Cancelled so the vanilla anvil screen does not open as well.
        event.setCancelled(true);
        Player player = event.getPlayer();
        ArcaneAnvilGUI.MainHolder holder = new ArcaneAnvilGUI.MainHolder(player.getUniqueId(), block.getLocation());
        Inventory inventory = ArcaneAnvilGUI.create(holder, player.getLocale(), lang);
        player.openInventory(inventory);
        // Another listener may refuse the open; only a menu actually shown is registered.
        if (player.getOpenInventory().getTopInventory() == inventory) open.put(player.getUniqueId(), inventory);
    }

    /**
     * Only the two input slots behave like a normal inventory. Every other slot of the menu is a
     * button or decoration, and shift-clicks from the player's inventory are routed to the inputs
     * by hand so they never stack onto the filler panes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(InventoryAccess.readOnlyHolder(top) instanceof ArcaneAnvilGUI.MainHolder holder)) return;
        InventoryAction action = event.getAction();
        // These gather or create stacks across arbitrary slots, filler panes included.
        if (action == InventoryAction.COLLECT_TO_CURSOR || action == InventoryAction.CLONE_STACK
                || action == InventoryAction.UNKNOWN) {
            event.setCancelled(true);
            return;
        }
        int raw = event.getRawSlot();
        if (raw < 0) return;
        if (raw >= top.getSize()) {
            if (!event.isShiftClick()) return;
            event.setCancelled(true);
            shiftIntoInputs(event, top);
            refreshLater(player, top);
            return;
        }
        if (raw == ArcaneAnvilGUI.SLOT_LEFT || raw == ArcaneAnvilGUI.SLOT_RIGHT) {
            // Vanilla moves the item; the preview is rebuilt once the move has happened.
            refreshLater(player, top);
            return;
        }
        event.setCancelled(true);
        if (raw == ArcaneAnvilGUI.SLOT_CONFIRM) confirm(player, holder, top);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(InventoryAccess.readOnlyHolder(top) instanceof ArcaneAnvilGUI.MainHolder)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A drag may only spread into the two inputs; any other slot of the menu refuses it whole.
        for (int slot : event.getRawSlots()) {
            if (slot < top.getSize() && slot != ArcaneAnvilGUI.SLOT_LEFT && slot != ArcaneAnvilGUI.SLOT_RIGHT) {
                event.setCancelled(true);
                return;
            }
        }
        refreshLater(player, top);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory inventory = event.getInventory();
        if (!(InventoryAccess.readOnlyHolder(inventory) instanceof ArcaneAnvilGUI.MainHolder)) return;
        returnInputs(player, inventory);
        open.remove(player.getUniqueId(), inventory);
    }

    private void confirm(Player player, ArcaneAnvilGUI.MainHolder holder, Inventory top) {
        Block block = holder.blockLoc.getBlock();
        // The anvil may have been broken, moved or worn out since the menu opened.
        if (!isArcaneAnvil(block)) {
            closeLater(player, top);
            return;
        }
        String locale = player.getLocale();
        // Computed again from the slots as they are now, so a stale preview can never be executed.
        ArcaneAnvilManager.Preview preview = manager.preview(
                locale, top.getItem(ArcaneAnvilGUI.SLOT_LEFT), top.getItem(ArcaneAnvilGUI.SLOT_RIGHT));
        if (preview == null) {
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
            return;
        }
        if (!manager.execute(player, top, preview)) return;
        refresh(player, top);
        wear(block);
    }

    /**
     * Each use has break_chance_per_use to cost the anvil one point of durability; at zero it is
     * destroyed. With the vanilla animation the block shows the wear as it goes, chipped below two
     * thirds and damaged below one third, and the destruction sounds like a vanilla anvil breaking.
     */
    private void wear(Block block) {
        String key = key(block);
        Integer left = anvils.get(key);
        if (left == null || ThreadLocalRandom.current().nextDouble() >= config.breakChancePerUse()) return;
        int remaining = left - 1;
        if (remaining <= 0) {
            anvils.remove(key);
            save();
            if (config.useVanillaBreakAnimation()) {
                block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5), Sound.BLOCK_ANVIL_DESTROY, 1.0f, 1.0f);
            }
            block.setType(Material.AIR);
            removed(block);
            closeViewers(block.getLocation());
            return;
        }
        anvils.put(key, remaining);
        save();
        if (config.useVanillaBreakAnimation()) {
            int total = config.durability();
            Material stage = remaining * 3 > total * 2 ? Material.ANVIL
                    : remaining * 3 > total ? Material.CHIPPED_ANVIL : Material.DAMAGED_ANVIL;
            if (block.getType() != stage) {
                BlockData data = stage.createBlockData();
                // The anvil keeps the way it faces when it changes stage.
                if (data instanceof Directional directional && block.getBlockData() instanceof Directional old) {
                    directional.setFacing(old.getFacing());
                }
                block.setBlockData(data);
            }
        }
    }

    private void shiftIntoInputs(InventoryClickEvent event, Inventory top) {
        ItemStack source = event.getCurrentItem();
        if (source == null || source.getType().isAir()) return;
        // The whole stack goes into the first empty input, left before right.
        for (int slot : new int[]{ArcaneAnvilGUI.SLOT_LEFT, ArcaneAnvilGUI.SLOT_RIGHT}) {
            ItemStack present = top.getItem(slot);
            if (present == null || present.getType().isAir()) {
                top.setItem(slot, source.clone());
                event.setCurrentItem(null);
                return;
            }
        }
    }

    private void refresh(Player player, Inventory top) {
        String locale = player.getLocale();
        ArcaneAnvilManager.Preview preview = manager.preview(
                locale, top.getItem(ArcaneAnvilGUI.SLOT_LEFT), top.getItem(ArcaneAnvilGUI.SLOT_RIGHT));
        ArcaneAnvilGUI.setPreview(top, preview == null ? null : preview.result(),
                preview == null ? 0 : preview.xpCost(), locale, lang);
    }

    /**
     * Runs on the next tick, after vanilla has applied the click or drag, and only while the same
     * menu is still on top.
     */
    private void refreshLater(Player player, Inventory top) {
        TheosisScheduler.entity(plugin, player, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory() == top) refresh(player, top);
        });
    }

    private void closeLater(Player player, Inventory top) {
        TheosisScheduler.entity(plugin, player, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory() == top) player.closeInventory();
        });
    }

    private void closeViewers(Location anvil) {
        for (Map.Entry<UUID, Inventory> entry : open.entrySet()) {
            if (!(InventoryAccess.readOnlyHolder(entry.getValue()) instanceof ArcaneAnvilGUI.MainHolder holder)
                    || !sameBlock(holder.blockLoc, anvil)) continue;
            Player viewer = Bukkit.getPlayer(entry.getKey());
            if (viewer != null) closeLater(viewer, entry.getValue());
        }
    }

    /**
     * Inputs go back to the player; what does not fit is dropped at their feet. The slots are
     * emptied so nothing can be handed out twice.
     */
    private void returnInputs(Player player, Inventory inventory) {
        for (int slot : new int[]{ArcaneAnvilGUI.SLOT_LEFT, ArcaneAnvilGUI.SLOT_RIGHT}) {
            ItemStack stack = inventory.getItem(slot);
            inventory.setItem(slot, null);
            if (stack == null || stack.getType().isAir()) continue;
            for (ItemStack rest : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
    }

    private boolean isArcaneAnvil(Block block) {
        return ArcaneAnvilVisuals.isAnvil(block.getType()) && anvils.containsKey(key(block));
    }

    private void removed(Block block) {
        ArcaneAnvilVisuals current = visuals;
        if (current != null) current.removed(block);
    }

    private static boolean sameBlock(Location a, Location b) {
        return a.getWorld() != null && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX() && a.getBlockY() == b.getBlockY() && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * The format ArcaneAnvilVisuals.Position.parse reads: "worldUUID:x:y:z".
     */
    private static String key(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    // ---------- persistence ----------

    private void load() {
        anvils.clear();
        if (!file.exists()) return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("anvils");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            // An entry without a usable durability starts over at the configured maximum.
            int durability = section.getInt(key, config.durability());
            anvils.put(key, durability > 0 ? durability : config.durability());
        }
    }

    /**
     * Same drain as ChiselArcaneStorage: the dirty flag is set before the CAS, so at most one async
     * writer runs and a change made during a write forces one more pass.
     */
    private void save() {
        saveDirty.set(true);
        if (saveRunning.compareAndSet(false, true)) {
            TheosisScheduler.async(plugin, this::drainSaves);
        }
    }

    private void drainSaves() {
        try {
            do {
                saveDirty.set(false);
                writeSnapshot();
            } while (saveDirty.get());
        } finally {
            saveRunning.set(false);
            if (saveDirty.get()) save();
        }
    }

    /**
     * Synchronized so the shutdown flush and an async drain never write the file at the same time.
     */
    private synchronized void writeSnapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> keys = new ArrayList<>(anvils.keySet());
        for (String key : keys) {
            Integer durability = anvils.get(key);
            if (durability != null) yaml.set("anvils." + key, durability);
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("[ArcaneAnvil] Could not save arcane_anvils.yml: " + exception.getMessage());
        }
    }
}
