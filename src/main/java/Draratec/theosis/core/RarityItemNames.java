/*
 * Recovers the unprefixed name from a display name that may carry a previously applied rarity
 * prefix. It first compares exactly, then compares with § formatting codes stripped, so a
 * recoloured name is still recognised.
 */
package draratec.theosis.core;

final class RarityItemNames {
    private RarityItemNames() {}

    static String base(String current, String storedBase, String appliedPrefix) {
        if (appliedPrefix == null) {
            return current;
        }
        // A name that exactly equals prefix plus stored base yields the stored base.
        if (current != null && current.equals(appliedPrefix + (storedBase == null ? "" : storedBase))) {
            return storedBase;
        }
        if (matchesRendered(current, storedBase, appliedPrefix)) {
            return storedBase;
        }
        String plainPrefix = plain(appliedPrefix);
        if (current != null && current.startsWith(appliedPrefix)) {
            return current.substring(appliedPrefix.length());
        }
        // When only the visible text starts with the prefix, this walks the name counting visible
        // characters and skipping two-character § codes until the prefix's visible length is used
        // up. Example: prefix "§6Rare §r" has plain text "Rare " (5 characters), so "§eRare Sword"
        // is cut after "Rare " and gives "Sword".
        if (current != null && !plainPrefix.isEmpty() && plain(current).startsWith(plainPrefix)) {
            int index = 0;
            int visible = 0;
            while (index < current.length() && visible < plainPrefix.length()) {
                if (current.charAt(index) == '§' && index + 1 < current.length()
                        && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(current.charAt(index + 1))) >= 0) {
                    index += 2;
                    continue;
                }
                index++;
                visible++;
            }
            return current.substring(index);
        }
        // A name the prefix cannot be found in is returned unchanged and treated as the whole
        // base.
        return current;
    }

    static boolean matchesRendered(String current, String base, String prefix) {
        return current != null
                && prefix != null
                && plain(current).equals(plain(prefix + (base == null ? "" : base)));
    }

    /**
     * Removes § followed by one colour or format code, in either case.
     */
    private static String plain(String text) {
        return text.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }
}
