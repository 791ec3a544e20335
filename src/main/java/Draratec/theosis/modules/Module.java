/*
 * Contract for a feature unit: id, enable, disable, and an enabled flag that defaults to true.
 */
package draratec.theosis.modules;

public interface Module {
    String id();

    void enable();

    void disable();

    default boolean isEnabled() {
        return true;
    }
}
