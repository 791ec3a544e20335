/*
 * Holds per-boss metadata: the owner's id, the boss bar, the creation time in epoch milliseconds
 * taken in the constructor, a proximity radius and the time of the owner's last hit.
 */
package Draratec.theosis.boss;

import java.util.UUID;

import org.bukkit.boss.BossBar;

/** Metadata for a living boss */
public final class BossInfo {
  private final UUID ownerId;         // (boss creator)
  private final BossBar bar;
  private final long spawnedAt;

  // Dueño
  private volatile long lastHitByOwnerAt = -1L;

  // Proximity radius
  private final int proxRadius;

  public BossInfo(UUID ownerId, BossBar bar, int proxRadius){
    this.ownerId=ownerId; this.bar=bar; this.proxRadius=proxRadius;
    this.spawnedAt=System.currentTimeMillis();
  }

  public UUID ownerId(){ return ownerId; }
  public BossBar bar(){ return bar; }
  public long spawnedAt(){ return spawnedAt; }
  /**
   * -1 until a hit time is set.
   */
  public long lastHitByOwnerAt(){ return lastHitByOwnerAt; }
  public void lastHitByOwnerAt(long v){ this.lastHitByOwnerAt=v; }

  public int proxRadius(){ return proxRadius; }
}
