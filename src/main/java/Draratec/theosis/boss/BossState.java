package Draratec.theosis.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.boss.BossBar;

/**
 * Shared boss bookkeeping keyed by entity UUID; BossService and its helpers read and change the
 * maps directly.
 */
public final class BossState {
    final Map<UUID, BossInfo> bosses = new HashMap<>();
    final Map<UUID, Long> lastDamageMs = new HashMap<>();
    final Map<UUID, Location> lastSafeGround = new HashMap<>();

    void clearAll() {
        // Bars are hidden from all players before the entries are dropped.
        for (BossInfo bi : bosses.values()) { BossBar bar = bi.bar(); if (bar != null) bar.removeAll(); }
        bosses.clear(); lastDamageMs.clear(); lastSafeGround.clear();
    }
}
