/*
 * Lets a player pick Spanish, English or their client locale for plugin messages, stores the
 * choice through the language manager and confirms it in the new language. On the next tick it
 * refreshes whatever the plugin and language manager expose. The optional hooks hasBundle,
 * refreshLanguageFor, getBoundRefresher, the refresher field and repaintInventory are looked up by
 * reflection, so any of them may be absent without an error reaching the player.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LangCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public LangCommand(TheosisPlugin p){ this.plugin = p; }
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    if(args.length != 1){ p.sendMessage("/theosislang <es|en|auto>"); return true; }
    // Trimming and lowercasing with Locale.ROOT makes " EN" match regardless of the server's
    // default locale.
    String in = args[0].trim().toLowerCase(Locale.ROOT);

    String code;
    switch (in){
      case "es" -> code = "es_ES";
      case "en" -> code = "en_US";
      case "auto" -> {
        Locale loc = p.locale();
        // For example, language "pt" with country "BR" gives "pt_BR", and an empty country gives
        // "pt_US".
        code = normalizeToLlCc(loc);
        // fallback seguro si no existe bundle de ese locale
        boolean has;
        try {
          // Any failure counts as no bundle, whether the method is missing, it throws, or it
          // returns null (unboxing then throws).
          has = (Boolean) plugin.lang().getClass().getMethod("hasBundle", String.class).invoke(plugin.lang(), code);
        } catch (Throwable t){ has = false; }
        if(!has){
          // For example, "es_MX" without a bundle becomes "es_ES", and "pt_BR" becomes "en_US".
          code = code.startsWith("es") ? "es_ES" : "en_US";
        }
      }
      // Returning here keeps an unknown argument from changing the stored language.
      default -> { p.sendMessage("/theosislang <es|en|auto>"); return true; }
    }

    // 1) Guarda la elección
    plugin.lang().setPlayerLang(p, code);

    // 2) Confirmación en el idioma ya seleccionado
    p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "lang_set"));

    // 3) Repintados en el siguiente tick
    final Player player = p;
    // The runTask body runs on the main thread one tick later, after the stored choice is in
    // place.
    plugin.getServer().getScheduler().runTask(plugin, () -> {
      // a) Refresco del idioma en el plugin, si lo ofrece; si no, actualizar inventario
      try {
        // If the plugin has no public refreshLanguageFor(Player), or the call throws, the
        // inventory is simply resent to the client.
        plugin.getClass().getMethod("refreshLanguageFor", org.bukkit.entity.Player.class)
            .invoke(plugin, player);
      } catch (Throwable ignore) { player.updateInventory(); }

      // b) Repintar el inventario con el bundle nuevo activo
      try {
        Object lm = plugin.lang();
        // intenta método getBoundRefresher
        try {
          // getMethod finds only public methods. A missing getter falls through to the field
          // lookup, while any other failure skips the repaint through the outer catch.
          Method getter = lm.getClass().getMethod("getBoundRefresher");
          Object refresher = getter.invoke(lm);
          if (refresher != null) {
            Method repaint = refresher.getClass().getMethod("repaintInventory", org.bukkit.entity.Player.class);
            repaint.invoke(refresher, player);
          }
        } catch (NoSuchMethodException noGetter) {
          // intenta campo privado "refresher"
          try {
            // getDeclaredField searches only the runtime class itself, not its superclasses.
            Field fld = lm.getClass().getDeclaredField("refresher");
            fld.setAccessible(true);
            Object refresher = fld.get(lm);
            if (refresher != null) {
              Method repaint = refresher.getClass().getMethod("repaintInventory", org.bukkit.entity.Player.class);
              repaint.invoke(refresher, player);
            }
          } catch (Throwable ignore) {}
        }
      } catch (Throwable ignore) {}
    });
    return true;
  }

  /** Normaliza Locale a "ll_CC" sin reventar si idioma/país vacíos */
  private static String normalizeToLlCc(java.util.Locale loc){
    // A null locale and empty language or country parts fall back to English and "US"
    // respectively.
    if (loc == null) return "en_US";
    String lang = safeLower(loc.getLanguage(), "en");
    String country = safeUpper(loc.getCountry(), "US");
    return lang + "_" + country;
  }

  /** En caso de recibir un “locale” tipo "es-ES" o “es_ES” o “es” */
  private static String normalizeToLlCc(String raw){
    if (raw == null || raw.isEmpty()) return "en_US";
    // The string is split on "-" or "_", so "es-es" gives "es_ES" and "es" alone gives "es_US".
    String[] parts = raw.split("[-_]");
    String ll = parts[0].toLowerCase(Locale.ROOT);
    String cc = (parts.length > 1 ? parts[1] : "US").toUpperCase(Locale.ROOT);
    return ll + "_" + cc;
  }

  /**
   * Null or empty input returns the default unchanged; otherwise the case is normalised with
   * Locale.ROOT.
   */
  private static String safeLower(String s, String def){ return s==null || s.isEmpty()? def : s.toLowerCase(Locale.ROOT); }
  private static String safeUpper(String s, String def){ return s==null || s.isEmpty()? def : s.toUpperCase(Locale.ROOT); }
}
