/*
 * Gives creepers that carry the plugin's elite flag immunity to explosion damage, and enriches
 * what any flagged living entity leaves on death. Both event handlers first pass the entity
 * through isEliteLeader, which checks for a persistent byte tag equal to 1. On death, one or two
 * perfect-purity gems are dropped, each built by makeGemSafe. That method tries three
 * GemItems.makeGem overloads by reflection and otherwise builds a tagged amethyst shard. Then
 * every socketable item already in the drop list is swapped for a clone that has one or two more
 * empty sockets, up to the configured cap.
 */
package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemType;
import Draratec.theosis.model.Purity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class EliteBossListener implements Listener {
    private final TheosisPlugin plugin;
    /**
     * Namespaced under this plugin, so only entities tagged through a key with the same plugin and
     * "elite_flag" name count as elite.
     */
    private final NamespacedKey KEY_ELITE_FLAG;

    public EliteBossListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.KEY_ELITE_FLAG = new NamespacedKey(plugin, "elite_flag");
    }

    /* ===============================================================
     * Immunity: elite creepers take no damage from explosions
     * =============================================================== */
    @EventHandler
    public void onEliteExplosionDamage(EntityDamageEvent e) {
        // Only creepers are checked here; other flagged entities still take explosion damage.
        if (!(e.getEntity() instanceof Creeper)) return;
        if (!isEliteLeader(e.getEntity())) return;

        DamageCause cause = e.getCause();
        // Both block and entity explosions are cancelled, so an elite creeper survives its own
        // blast as well as others' blasts.
        if (cause == DamageCause.BLOCK_EXPLOSION || cause == DamageCause.ENTITY_EXPLOSION) {
            e.setCancelled(true);
        }
    }

    /* ===============================================================
     * Death loot: drop 1–2 gems (random type) + add 1–2 sockets
     * =============================================================== */
    @EventHandler
    public void onEliteDeath(EntityDeathEvent e) {
        if (!isEliteLeader(e.getEntity())) return;

        // Resolve a viewer for localized text: the killer, else the first player in the world
        Player viewer = e.getEntity().getKiller();
        // With no killer, the world's first listed player is used. In an empty world the viewer
        // stays null and is passed on as null to the language lookups.
        if (viewer == null) {
            List<Player> near = e.getEntity().getWorld().getPlayers();
            if (!near.isEmpty()) viewer = near.get(0);
        }

        // Gems: 1–2 items, random gem each time
        int gemCount = ThreadLocalRandom.current().nextInt(1, 3);
        // nextInt(1, 3) excludes 3, so exactly one or two gems drop, each with its own
        // independently rolled type.
        for (int i = 0; i < gemCount; i++) {
            GemType gt = pickLootGemType();
            ItemStack gem = makeGemSafe(gt, Purity.PERFECT, viewer);
            e.getEntity().getWorld().dropItemNaturally(e.getEntity().getLocation(), gem);
        }

        // Sockets: add 1–2 sockets to socket-eligible drops
        int extraSockets = 1 + ThreadLocalRandom.current().nextInt(2); // 1–2
        // The same extraSockets roll is applied to every qualifying drop, so all of them gain the
        // same number of sockets.
        List<ItemStack> loot = e.getDrops();
        for (int i = 0; i < loot.size(); i++) {
            ItemStack it = loot.get(i);
            if (it == null || it.getType().isAir()) continue;
            if (!isSocketCandidate(it)) continue;
            ItemStack withSockets = addEmptySockets(plugin, it, extraSockets, viewer);
            // addEmptySockets works on a clone, so the list slot must be replaced or the original,
            // unsocketed stack would drop.
            loot.set(i, withSockets); // ensure the sockets stick
        }
    }

    /* ===============================================================
     * Helpers
     * =============================================================== */

    private boolean isSocketCandidate(ItemStack it) {
        // Matches by enum-name suffix, so every material tier (wood through netherite) qualifies
        // without listing each one; the single-item weapons are compared directly.
        Material m = it.getType();
        return m.name().endsWith("_SWORD")
                || m.name().endsWith("_AXE")
                || m.name().endsWith("_PICKAXE")
                || m.name().endsWith("_SHOVEL")
                || m.name().endsWith("_HOE")
                || m.name().endsWith("_HELMET")
                || m.name().endsWith("_CHESTPLATE")
                || m.name().endsWith("_LEGGINGS")
                || m.name().endsWith("_BOOTS")
                || m == Material.TRIDENT
                || m == Material.BOW
                || m == Material.CROSSBOW
                || m == Material.SHIELD;
    }

    /** Adds a few empty-socket lore lines and bumps the SOCKETS PDC count. */
    private ItemStack addEmptySockets(TheosisPlugin plugin, ItemStack base, int toAdd, Player viewer) {
        // Cloning keeps the caller's stack untouched; when the meta is null, the clone is returned
        // with no sockets added.
        ItemStack out = base.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Missing counters start at 0. For example, a fresh sword with toAdd 2 and a cap of 5 ends
        // with SOCKETS 2.
        int total = pdc.getOrDefault(DataKeys.SOCKETS, PersistentDataType.INTEGER, 0);
        int used  = pdc.getOrDefault(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0);

        List<String> lore = meta.hasLore() ? new ArrayList<>(Objects.requireNonNull(meta.getLore())) : new ArrayList<>();
        String empty = plugin.lang().format(viewer, "socket.empty");
        ChatColor purityColor = colorForPurity(meta);
        // Clamped to at least 1, so a zero or negative config value still allows one socket.
        int cap = Math.max(1, plugin.gemCfg().maxSocketsTotal);

        // Stops at whichever comes first, toAdd or the cap. With total 2, cap 3 and toAdd 2, one
        // lore line is added and total becomes 3. An item already at the cap gains nothing.
        for (int i = 0; i < toAdd && total < cap; i++, total++) {
            lore.add(purityColor + empty);
        }
        // Skipping setLore on an empty list leaves items without lore untouched.
        if (!lore.isEmpty()) meta.setLore(lore);

        // Both counters are written back even when no socket was added, so SOCKETS_USED becomes
        // explicit and is never negative.
        pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, total);
        pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, Math.max(0, used));
        out.setItemMeta(meta);
        return out;
    }

    /** Color of the item's purity, gray if missing or unknown. */
    private ChatColor colorForPurity(ItemMeta meta) {
        // Any stored value that is not a Purity constant name makes valueOf throw, which the catch
        // turns into gray.
        String pu = meta.getPersistentDataContainer().get(DataKeys.PURITY, PersistentDataType.STRING);
        try {
            Purity p = (pu == null) ? null : Purity.valueOf(pu);
            return (p == null) ? ChatColor.GRAY : p.color;
        } catch (Exception e) {
            return ChatColor.GRAY;
        }
    }

    private boolean isEliteLeader(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;
        Byte flag = le.getPersistentDataContainer().get(KEY_ELITE_FLAG, PersistentDataType.BYTE);
        // Requires exactly 1; a missing tag or any other byte value means the entity is not elite.
        return (flag != null && flag == 1);
    }

    /** Random gem pool for loot. */
    private GemType pickLootGemType() {
        GemType[] pool = new GemType[]{
                GemType.RUBY, GemType.CRIMSON_STEEL, GemType.SUNSTONE, GemType.BLOODSTONE,
                GemType.SAPPHIRE, GemType.MOONSTONE, GemType.AEGIS_CRYSTAL, GemType.OBSIDIAN_SHARD,
                GemType.CUT_EMERALD, GemType.TOPAZ, GemType.PERIDOT, GemType.AQUAMARINE,
                GemType.VOID_CRYSTAL, GemType.WITHER_SHARD, GemType.EMERALD
        };
        // Uniform pick over the 15 listed types, each with a 1 in 15 chance. GemType values not
        // listed here never drop.
        return pool[ThreadLocalRandom.current().nextInt(pool.length)];
    }

    /**
     * Builds a readable fallback label: "CUT_EMERALD" becomes "Cut Emerald". Empty segments from
     * doubled underscores are skipped, and trim removes the trailing space.
     */
    private String toNiceName(String enumName) {
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Calls GemItems.makeGem with the best-matching signature, with graceful fallbacks:
     * 1) GemItems.makeGem(TheosisPlugin, GemType, Purity)
     * 2) GemItems.makeGem(GemType, Purity)
     * 3) GemItems.makeGem(GemType)
     * 4) Fallback item (AMETHYST_SHARD) + PDC tags
     */
    private ItemStack makeGemSafe(GemType type, Purity purity, Player viewer) {
        // 1) makeGem(TheosisPlugin, GemType, Purity)
        try {
            // A null receiver means only a static overload can succeed. Any Throwable, whether a
            // missing method, an exception inside makeGem or a failed cast, falls through to the
            // next attempt.
            var m = GemItems.class.getMethod("makeGem", TheosisPlugin.class, GemType.class, Purity.class);
            return (ItemStack) m.invoke(null, plugin, type, purity);
        } catch (Throwable ignored) {}

        // 2) makeGem(GemType, Purity)
        try {
            var m = GemItems.class.getMethod("makeGem", GemType.class, Purity.class);
            return (ItemStack) m.invoke(null, type, purity);
        } catch (Throwable ignored) {}

        // 3) makeGem(GemType)
        try {
            var m = GemItems.class.getMethod("makeGem", GemType.class);
            return (ItemStack) m.invoke(null, type);
        } catch (Throwable ignored) {}

        // 4) Fallback manual gem item (AMETHYST_SHARD) + PDC tags; localized name and lore
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Per-gem language keys are built from the enum name, so the fallback depends on
            // entries such as "gems.RUBY.name".
            final String keyName = "gems." + type.name() + ".name";
            final String keyLore = "gems." + type.name() + ".lore";

            String name;
            try {
                name = plugin.lang().format(viewer, keyName);
            } catch (Throwable t) {
                name = keyName;
            }
            List<String> lore;
            try {
                lore = plugin.lang().formatList(viewer, keyLore); // may be null
            } catch (Throwable t) {
                lore = Collections.emptyList();
            }

            // The lookup is treated as missing when it returns null or echoes the key back, and
            // the generated name is used instead.
            if (name == null || name.equals(keyName)) {
                name = toNiceName(type.name());
            }
            meta.setDisplayName(ChatColor.WHITE + name);
            // Lore is applied only when it resolved to real text; a first line equal to the key
            // signals an untranslated entry.
            if (lore != null && !lore.isEmpty() && !lore.get(0).equals(keyLore)) {
                meta.setLore(lore);
            }

            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // These tags let other code recognise the shard as a gem of this type and purity, even
            // without GemItems.
            pdc.set(DataKeys.PURITY, PersistentDataType.STRING, purity.name());
            pdc.set(DataKeys.GEM_TYPE, PersistentDataType.STRING, type.name());
            it.setItemMeta(meta);
        }
        return it;
    }
}
