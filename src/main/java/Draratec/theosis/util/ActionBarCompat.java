package draratec.theosis.util;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Safe cross-platform action-bar sender.
 *
 * Tries Paper's API first, then Spigot's, then plain chat.
 */
public final class ActionBarCompat {

    private ActionBarCompat() {}

    /**
     * Blank or null text sends nothing, so callers need not filter empty messages first.
     */
    public static void send(Player player, String legacyText) {
        if (player == null || legacyText == null || legacyText.isBlank()) return;

        // Paper: Player#sendActionBar(String)
        try {
            // Looked up on the runtime class because this String overload is not on the compiled
            // Player type. Any failure, including a missing method or an exception inside it,
            // falls through to the next attempt.
            Method m = player.getClass().getMethod("sendActionBar", String.class);
            m.invoke(player, legacyText);
            return;
        } catch (Throwable ignored) {}

        // Spigot/Bukkit: Player.Spigot#sendMessage(ChatMessageType, BaseComponent...)
        try {
            // Reached only if the reflective call failed; legacy colour codes become components
            // here.
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(legacyText)
            );
            return;
        } catch (Throwable ignored) {}

        // Last resort: normal chat (better than nothing)
        try { player.sendMessage(legacyText); } catch (Throwable ignored) {}
    }

    /**
     * Supports Adventure Component without requiring Adventure on older targets.
     * If the server doesn't support Adventure, we fallback to Legacy text conversion.
     */
    public static void send(Player player, Object componentOrText) {
        if (player == null || componentOrText == null) return;

        // The static type String selects the String overload, so this is not a recursive call into
        // this method.
        if (componentOrText instanceof String s) {
            send(player, s);
            return;
        }

        // 1) If the server supports Adventure, try Player#sendActionBar(Component) via reflection.
        boolean adventureComponent = false;
        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            // The class is looked up by name, so a server without Adventure throws here and skips
            // straight to the conversions below.
            adventureComponent = componentClass.isInstance(componentOrText);
            if (adventureComponent) {
                Method m = player.getClass().getMethod("sendActionBar", componentClass);
                m.invoke(player, componentOrText);
                return;
            }
        } catch (Throwable ignored) {
        }

        // 2) If it's an Adventure Component, serialize to legacy text and send legacy.
        if (componentOrText instanceof Component c) {
            send(player, LegacyComponentSerializer.legacySection().serialize(c));
            return;
        }

        // 3) Fallback: always legacy.
        send(player, componentOrText.toString());
    }
}
