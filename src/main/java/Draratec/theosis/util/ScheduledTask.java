/*
 * Cancel-only task handle that hides which platform scheduler created it.
 */
package draratec.theosis.util;

@FunctionalInterface
public interface ScheduledTask {
    void cancel();
}
