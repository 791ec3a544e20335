/*
 * The three tagged shelf tiers, each with a lowercase language key.
 */
package Draratec.theosis.enchant;

public enum ShelfType {
    QUANTA, ETHERNA, ARCANA;
    public String langKey() { return "shelf." + name().toLowerCase(); }
}
