// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

/**
 * Stores no alpha channel, unlike current Bukkit's Color, which also keeps and compares an alpha
 * value.
 */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = checkComponent("Red", red);
        this.green = checkComponent("Green", green);
        this.blue = checkComponent("Blue", blue);
    }

    private static int checkComponent(String name, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
        }
        return value;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color other && other.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB() ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + String.format("%06X", asRGB()) + "]";
    }
}
