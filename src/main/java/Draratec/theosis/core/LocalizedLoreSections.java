package draratec.theosis.core;

import java.util.List;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import org.bukkit.ChatColor;

/** Removes the lore sections that start at a known header line, whatever locale wrote them. */
public final class LocalizedLoreSections {
    private LocalizedLoreSections() {}

    /**
     * Each line that matches one of the headers (colours ignored) is removed together with the lines
     * up to endFinder(lore, index after the header) and the blank separator line just above it.
     */
    public static void removeAll(List<String> lore, Set<String> headers, ToIntBiFunction<List<String>, Integer> endFinder) {
        if (lore == null || headers == null || headers.isEmpty()) return;
        Set<String> plain = new java.util.HashSet<>();
        for (String h : headers) if (h != null && !h.isBlank()) plain.add(ChatColor.stripColor(h).trim());
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line == null || !plain.contains(ChatColor.stripColor(line).trim())) continue;
            int end = Math.max(i + 1, Math.min(lore.size(), endFinder.applyAsInt(lore, i + 1)));
            String above = i > 0 ? ChatColor.stripColor(lore.get(i - 1)) : null;
            if (above != null && above.isBlank()) i--;
            lore.subList(i, end).clear();
            i--;
        }
    }
}
