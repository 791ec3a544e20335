package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Tags a flagged boss's loot with the boss rarity, colors those drops wherever they appear as
 * items, and may raise the killer's tier.
 */
public class BossDeathListener implements Listener {
  private final TheosisPlugin plugin;

  private final NamespacedKey KEY_BOSS_FLAG;
  private final NamespacedKey KEY_BOSS_RARITY;
  private final NamespacedKey KEY_BOSS_DROP_RARITY;

  public BossDeathListener(TheosisPlugin plugin){
    this.plugin = plugin;
    // ligar con tu DataKeys para no crear claves distintas si ya las usas allí
    KEY_BOSS_FLAG   = key("BOSS_FLAG", "boss_flag");
    KEY_BOSS_RARITY = key("BOSS_RARITY", "boss_rarity");
    // clave propia para drop-rarity
    KEY_BOSS_DROP_RARITY = new NamespacedKey(plugin, "boss_drop_rarity");
  }

  // ===== Constructores de compatibilidad (ignoran los argumentos extra) =====
  public BossDeathListener(TheosisPlugin plugin, BossService svc, BossConfig cfg, LootGenerator loot) { this(plugin); }
  /**
   * The extra arguments are discarded; config and loot generator are rebuilt on each death
   * instead.
   */
  public BossDeathListener(TheosisPlugin plugin, BossService svc, BossConfig cfg) { this(plugin); }
  public BossDeathListener(TheosisPlugin plugin, BossService svc) { this(plugin); }

  /**
   * Reuses the public static DataKeys field of that name when it holds a NamespacedKey, so keys
   * match those written elsewhere. Any lookup failure, or a field of another type, falls back to a
   * plugin key with the given name.
   */
  private NamespacedKey key(String field, String fb){
    try{
      Field f = DataKeys.class.getField(field); Object v = f.get(null);
      if (v instanceof NamespacedKey k) return k;
    }catch (Throwable ignored){}
    return new NamespacedKey(plugin, fb);
  }

  /* ======================= RECOLOREADO POR DROP-RARITY ======================= */
  private void recolorIfBossDrop(ItemStack it){
    // Only stacks carrying the drop-rarity tag are renamed. The color is stripped from the old
    // name first, so repeated calls from spawn and pickup replace the color instead of stacking
    // it.
    if (it == null || it.getType()==Material.AIR) return;
    ItemMeta meta = it.getItemMeta(); if (meta == null) return;
    String rStr = meta.getPersistentDataContainer().get(KEY_BOSS_DROP_RARITY, PersistentDataType.STRING);
    if (rStr == null) return; // solo tocar si viene del boss

    Rarity r;
    // An unknown stored name falls back to COMMON, so the item turns gray rather than being
    // skipped.
    try { r = Rarity.valueOf(rStr); } catch (Throwable ex){ r=Rarity.COMMON; } // por si cambias el enum
    // There is no default branch, so a new Rarity constant needs a case here or this will not
    // compile.
    final ChatColor c = switch (r){
      case COMMON   -> ChatColor.GRAY;
      case UNCOMMON -> ChatColor.GREEN;
      case RARE     -> ChatColor.AQUA;
      case EPIC     -> ChatColor.DARK_PURPLE;
      case MYTHIC   -> ChatColor.GOLD;
    };

    // obtener nombre base sin color
    String base;
    if (meta.hasDisplayName() && meta.getDisplayName() != null && !meta.getDisplayName().isEmpty()){
      base = ChatColor.stripColor(meta.getDisplayName());
    } else {
      // preferir nombre traducido si existe
      String i18n = it.getI18NDisplayName();
      if (i18n != null && !i18n.isEmpty()) base = ChatColor.stripColor(i18n);
      else {
        String raw = it.getType().name().toLowerCase(Locale.ROOT).replace('_',' ');
        // Name taken from the material, e.g. DIAMOND_SWORD becomes "Diamond sword".
        base = Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
      }
    }

    meta.setDisplayName(c + base);
    it.setItemMeta(meta);
  }

  @EventHandler(ignoreCancelled = true)
  public void onBossDeath(EntityDeathEvent e){
    LivingEntity le = e.getEntity();
    PersistentDataContainer pdc = le.getPersistentDataContainer();
    // Only the presence of the BYTE flag is checked; its value is never read.
    if (!pdc.has(KEY_BOSS_FLAG, PersistentDataType.BYTE)) return; // no es boss tuyo

    // 1) rareza del boss
    Rarity r = Rarity.UNCOMMON;
    // A missing or unknown rarity string leaves UNCOMMON.
    try { String rs = pdc.get(KEY_BOSS_RARITY, PersistentDataType.STRING); if (rs!=null) r = Rarity.valueOf(rs); }
    catch (IllegalArgumentException ignored){}

    // 2) generar loot encantado de ESA rareza (respetando caps de BossConfig)
    BossConfig cfg = BossConfig.load(plugin);
    LootGenerator loot = new LootGenerator(plugin, cfg);

    // Se respeta el cap global y por rareza, pero nunca se baja de 1.
    final int HARD_MAX_TOTAL_DROPS = 2;
    int perKillSetting = Math.max(1, cfg.loot.countByRarity.getOrDefault(r, 1));
    // The hard cap limits capTotal to 1 or 2: a setting of 5 gives 2, and 0 or a missing entry
    // gives 1.
    int capTotal = Math.min(HARD_MAX_TOTAL_DROPS, Math.max(1, perKillSetting));

    // Aleatorio 1..capTotal
    int toGen = ThreadLocalRandom.current().nextInt(1, capTotal + 1);

    for (int i=0; i<toGen; i++){
      // Lower bound is at least 1 unless the upper is 0, and upper at least socketsMin, e.g. min 0
      // and max 3 roll 1..3, while min 0 and max 0 give 0 sockets.
      int sockets = ThreadLocalRandom.current().nextInt(
          Math.min(Math.max(1, cfg.loot.socketsMin), Math.max(cfg.loot.socketsMin, cfg.loot.socketsMax)),
          Math.max(cfg.loot.socketsMin, cfg.loot.socketsMax)+1);
      int purityBonus = cfg.loot.purityBonusPct.getOrDefault(r, 0);

      ItemStack drop = loot.generateRandomForRarityWithPerks(r, sockets, purityBonus);
      if (drop != null && drop.getType() != Material.AIR){
        e.getDrops().add(drop);
        plugin.getLogger().info("[Theosis] Drop añadido: " + drop.getType());
      } else {
        plugin.getLogger().warning("[Theosis] Drop nulo/AIR para rarity=" + r.name());
      }
    }

    // This fallback runs only if the list, vanilla drops included, is still empty; it adds one
    // zero-socket item.
    if (e.getDrops().isEmpty()){
      ItemStack drop = loot.generateRandomForRarityWithPerks(
        r, 0, cfg.loot.purityBonusPct.getOrDefault(r, 0));
      if (drop != null && drop.getType()!=Material.AIR) e.getDrops().add(drop);
    } else {
      // Si hay más de capTotal drops, baraja y recorta
      int cap = capTotal;
      // The trim covers every drop in the event, vanilla ones too. Shuffling first keeps a random
      // subset of capTotal items.
      if (e.getDrops().size() > cap) {
        Collections.shuffle(e.getDrops(), new Random());
        while (e.getDrops().size() > cap) e.getDrops().remove(e.getDrops().size()-1);
      }
    }

    // 3) marca TODOS los drops con su rareza
    for (ItemStack drop : e.getDrops()){
      // Every drop left, not only generated ones, is tagged with the boss rarity and recolored.
      if (drop == null) continue;
      ItemMeta meta = drop.getItemMeta(); if (meta==null) continue;
      meta.getPersistentDataContainer().set(KEY_BOSS_DROP_RARITY, PersistentDataType.STRING, r.name());
      drop.setItemMeta(meta);
      recolorIfBossDrop(drop); // color del nombre según color de la rareza
    }

    // 4) reward de progresión (si tu killer es jugador, sube a Tier 4 si killer mató boss EPIC/MYTHIC)
    Player killer = e.getEntity().getKiller();
    // With no direct killer, credit goes to a player who dealt the last hit, or who shot the last
    // projectile.
    if (killer == null && e.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent edbe){
      Entity en = edbe.getDamager();
      if (en instanceof Player p) killer = p;
      else if (en instanceof Projectile pr) {
        ProjectileSource src = pr.getShooter();
        if (src instanceof Player p1) killer = p1;
      }
    }
    plugin.getLogger().info("[Theosis] Boss muerto con rarity="+r+" por "+(killer!=null?killer.getName():"NADIE"));
    if (killer != null){
      // Only EPIC and MYTHIC bosses promote, and only to 4. A higher tier is never lowered.
      if (r == Rarity.EPIC || r == Rarity.MYTHIC){
        int cur = plugin.tiers().getPlayerTier(killer);
        if (cur < 4){
          plugin.tiers().setPlayerTier(killer, 4, true);
          plugin.getLogger().info("[Theosis] "+killer.getName()+" → Tier 4 por boss "+r);
        }
      }
    }
  }

  /* ======================= Recolorear drops del boss ======================= */

  /** Caso principal: el item nace en el mundo (p.ej. al morir el boss). */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBossDropSpawn(ItemSpawnEvent e){
    ItemStack it = e.getEntity().getItemStack();
    // The stack is written back so the renamed meta reaches the item entity.
    recolorIfBossDrop(it);                 // fuerza color ya desde el spawn
    e.getEntity().setItemStack(it);
  }

  /** El jugador lo recoge: aseguramos color. */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent e){
    ItemStack it = e.getItem().getItemStack();
    recolorIfBossDrop(it);
    e.getItem().setItemStack(it);
  }

  /** Si cae en tolvas, etc. También lo coloreamos. */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onHopperPickup(InventoryPickupItemEvent e){
    ItemStack it = e.getItem().getItemStack();
    recolorIfBossDrop(it);
    e.getItem().setItemStack(it);
  }
}
