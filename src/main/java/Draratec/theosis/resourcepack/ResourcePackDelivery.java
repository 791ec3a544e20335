/*
 * Offers each joining player an optional texture pack matched to the server's version and logs
 * failed loads of that pack. reload reads three flags from config and chooses a pack once. One
 * tick after a join, the join handler informs admins and sends the pack, while the status handler
 * matches events by the pack's id. The settings and chosen pack live in volatile fields that
 * reload writes and the scheduled and event code read.
 */
package draratec.theosis.resourcepack;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public final class ResourcePackDelivery implements Listener {
  /**
   * Feeds both the messages and the pack ids, so changing it changes every id sent to clients.
   */
  private static final String PACK_VERSION = "1.3";

  private static final Pack JAVA_121 = new Pack(
      "https://cdn.modrinth.com/data/WMJClEdn/versions/v0GWun82/Theosis-Gems-1.3-Minecraft-1.21.X.zip",
      "ccd579f48b49f0f2494cadc415f1cd3ca01090e4", packId("1.21.X"));
  private static final Pack JAVA_26 = new Pack(
      "https://cdn.modrinth.com/data/WMJClEdn/versions/JSZFBusV/Theosis-Gems-1.3-Minecraft-26.X.zip",
      "3d320098ffa5df3a06f6b40a3a16e4183b632982", packId("26.X"));

  private final TheosisPlugin plugin;
  private final ConfigService config;
  private volatile Settings settings;
  private volatile Pack selectedPack;

  public ResourcePackDelivery(TheosisPlugin plugin, ConfigService config) {
    this.plugin = plugin;
    this.config = config;
    // Called here so both volatile fields are set before any event can read them.
    reload();
  }

  public void reload() {
    settings = new Settings(
        config.resourcePack().getBoolean("resource_pack.auto_send", true),
        config.resourcePack().getBoolean("resource_pack.required", false),
        config.resourcePack().getBoolean("resource_pack.notify_admins", true));
    selectedPack = selectPack(Bukkit.getBukkitVersion());
    // With no matching pack the method returns early, so neither the admin log line nor the server
    // pack warning is written.
    if (selectedPack == null) {
      plugin.getLogger().warning("No Theosis Gems " + PACK_VERSION + " resource pack is available for server version " + Bukkit.getBukkitVersion() + ".");
      return;
    }
    if (settings.notifyAdmins()) {
      plugin.getLogger().info("Theosis Gems " + PACK_VERSION + " is ready; automatic delivery " + (settings.autoSend() ? "enabled" : "disabled") + ", required " + settings.required() + ".");
      String serverPack = Bukkit.getResourcePack();
      if (settings.autoSend() && serverPack != null && !serverPack.isBlank()) {
        plugin.getLogger().warning("server.properties also configures a resource pack. Check client pack priority if another pack changes Theosis item models.");
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    TheosisScheduler.entityLater(plugin, player, () -> {
      if (!player.isOnline()) return;
      // Each field is read once into a local so the whole callback uses one consistent pair even
      // if reload runs meanwhile.
      Settings current = settings;
      Pack pack = selectedPack;
      if (current.notifyAdmins() && player.hasPermission("theosis.admin")) {
        player.sendMessage("§b[Theosis] §7Theosis Gems " + PACK_VERSION + " is "
            + (current.autoSend() && pack != null ? "offered automatically." : "available on Modrinth."));
      }
      if (!current.autoSend() || pack == null) return;
      // Lowercasing with Locale.ROOT keeps the prefix test independent of the server's default
      // locale; any locale starting with es gets the Spanish prompt.
      String prompt = player.getLocale().toLowerCase(Locale.ROOT).startsWith("es")
          ? "Theosis Gems " + PACK_VERSION + ": texturas opcionales para gemas y polvos arcanos."
          : "Theosis Gems " + PACK_VERSION + ": optional gem and Arcane Dust textures.";
      // required is passed as the force flag of setResourcePack.
      player.setResourcePack(pack.id(), pack.url(), pack.hash(), prompt, current.required());
    }, 1L);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPackStatus(PlayerResourcePackStatusEvent event) {
    Pack pack = selectedPack;
    // The id check ignores statuses for any other pack, such as one configured in
    // server.properties.
    if (pack == null || !pack.id().equals(event.getID())) return;
    String status = event.getStatus().name();
    if ("FAILED_DOWNLOAD".equals(status) || "FAILED_RELOAD".equals(status)) {
      plugin.getLogger().warning("Theosis Gems " + PACK_VERSION + " could not load for "
          + event.getPlayer().getName() + ": " + status + ".");
    }
  }

  private static Pack selectPack(String bukkitVersion) {
    if (bukkitVersion == null) return null;
    // Matching "1.21-" or "1.21." instead of "1.21" alone accepts the base and patch releases
    // without catching a prefix like "1.210".
    if (bukkitVersion.startsWith("1.21-") || bukkitVersion.startsWith("1.21.")) return JAVA_121;
    if (bukkitVersion.startsWith("26.")) return JAVA_26;
    return null;
  }

  private static UUID packId(String versionFamily) {
    // nameUUIDFromBytes builds an MD5-based UUID, so the same text always yields the same id
    // across restarts and reloads.
    return UUID.nameUUIDFromBytes(
        ("theosis-gems:" + PACK_VERSION + ":" + versionFamily).getBytes(StandardCharsets.UTF_8));
  }

  private record Settings(boolean autoSend, boolean required, boolean notifyAdmins) {}

  private record Pack(String url, byte[] hash, UUID id) {
    private Pack(String url, String sha1, UUID id) {
      // parseHex turns the 40 hex digits of a SHA-1 into its 20 bytes; a malformed string throws,
      // and since both packs are static constants that would fail class initialisation.
      this(url, HexFormat.of().parseHex(sha1), id);
    }
  }
}
