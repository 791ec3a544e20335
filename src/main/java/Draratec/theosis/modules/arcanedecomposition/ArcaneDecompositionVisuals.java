/*
 * Builds and animates the display model above an arcane table barrel. refresh first checks that
 * the block is a barrel with a table anchor directly above; if not, any model is removed.
 * Otherwise it assembles eight parts, a base, a crystal, two jaws and four shards, and shows them
 * with animation on only while the service reports a batch for the anchor. animate re-poses the
 * moving parts from that batch each tick and falls back to refresh once the batch is gone. Every
 * pose goes through compactPose, which shrinks and shifts the mechanism.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.OptionalStationVisuals;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;

final class ArcaneDecompositionVisuals extends OptionalStationVisuals {
    private final ArcaneDecompositionService service;
    private static final String PREFIX = "theosis:arcane_decomposition/";
    static final float WIDTH_SCALE = 0.65F;
    static final float MECHANISM_SCALE = 0.80F;
    static final float FRONT_OFFSET = -0.9375F;

    ArcaneDecompositionVisuals(TheosisPlugin plugin, ArcaneDecompositionService service) {
        super(plugin);
        this.service = service;
    }

    @Override
    protected void refresh(Block barrel) {
        if (barrel.getType() != Material.BARREL
                || !service.isArcaneTableAnchor(barrel.getRelative(0, 1, 0))) {
            remove(barrel.getLocation());
            return;
        }
        Location origin = origin(barrel).add(0, 1, 0);
        ArcaneDecompositionService.VisualBatch batch = service.visualBatch(barrel.getRelative(0, 1, 0).getLocation());
        List<Part> parts = new ArrayList<>();
        // animate reads displays by position, so this order matters: 1 is the crystal, 2 and 3 are
        // the jaws, and 4 to 7 are the shards. The base at 0 is never re-posed.
        parts.add(new Part(origin, 734001, PREFIX + "base", modelPose(0, 0, 0, 0, 1), false));
        parts.add(new Part(origin, 734002, PREFIX + "crystal", crystal(0, batch), false));
        parts.add(new Part(origin, 734003, PREFIX + "left", jaw(0, false, batch), false));
        parts.add(new Part(origin, 734004, PREFIX + "right", jaw(0, true, batch), false));
        for (int i = 0; i < 4; i++) {
            parts.add(new Part(origin, 734005, PREFIX + "shard", shard(0, i, batch), true));
        }
        show(barrel, parts, batch != null);
    }

    @Override
    protected void animate(Location root, List<ItemDisplay> displays, int tick) {
        ArcaneDecompositionService.VisualBatch batch = service.visualBatch(root.clone().add(0, 1, 0));
        // Once the batch ends, refresh rebuilds the model with idle poses, or removes it if the
        // table is gone.
        if (batch == null) {
            refresh(root.getBlock());
            return;
        }
        pose(displays.get(1), crystal(tick, batch));
        pose(displays.get(2), jaw(tick, false, batch));
        pose(displays.get(3), jaw(tick, true, batch));
        for (int i = 0; i < 4; i++) pose(displays.get(4 + i), shard(tick, i, batch));
    }

    static Transformation crystal(int tick, ArcaneDecompositionService.VisualBatch batch) {
        // A full turn takes 80 ticks, and the crystal bobs 0.035 at twice that rate. Its scale is
        // 0.70 plus 0.10 per tier, so tier 1 gives 0.80 and tier 3 gives 1.00. When idle it sits
        // still at 0.85.
        double phase = tick * Math.PI * 2 / 80.0;
        return compactPose(0, 1.0 + (batch == null ? 0.0 : 0.035 * Math.sin(phase * 2.0)),
                0, batch == null ? 0.0 : phase, batch == null ? 0.85 : 0.70 + batch.tier() * 0.10);
    }

    static Transformation jaw(int tick, boolean right, ArcaneDecompositionService.VisualBatch batch) {
        // The advance swings between 0 and 0.07 over 40 ticks, moving each jaw inward from 0.375
        // to 0.305.
        double advance = batch == null ? 0.0 : 0.035 * (1.0 + Math.sin(tick * Math.PI / 20.0));
        return compactPose((right ? 1 : -1) * (0.375 - advance), 0.875, 0, 0, 1);
    }

    static Transformation shard(int tick, int index, ArcaneDecompositionService.VisualBatch batch) {
        // Shards run a 48-tick cycle offset by 12 ticks each. Shard i starts at i quarter turns
        // and sweeps half a turn while rising 0.35 and widening from radius 0.22 to 0.37.
        double phase = Math.floorMod(tick + index * 12, 48) / 48.0;
        double angle = index * Math.PI / 2 + phase * Math.PI;
        // One shard shows per four items, rounded up and capped at 4. An amount of 1 shows one
        // shard, 5 shows two and 16 or more shows all four.
        int visible = batch == null ? 0 : Math.min(4, (batch.amount() + 3) / 4);
        // Scale is 0 outside phase 0.08 to 0.92 and follows a sine arch in between, peaking at 1
        // when phase is 0.5.
        double scale = index < visible && phase > 0.08 && phase < 0.92
                ? Math.sin(Math.PI * (phase - 0.08) / 0.84) : 0.0;
        return compactPose((0.22 + phase * 0.15) * Math.cos(angle), 1.05 + phase * 0.35,
                (0.22 + phase * 0.15) * Math.sin(angle), angle, scale);
    }

    /**
     * x and z are scaled by 0.65, and y is shrunk toward 0.5 by 0.8 and then lowered by 0.5. z is
     * also pushed by the front offset, and the pose's own scale is multiplied per axis. For
     * example, y of 1.0 becomes -0.1.
     */
    private static Transformation compactPose(double x, double y, double z, double yaw, double scale) {
        Transformation pose = modelPose(
                x * WIDTH_SCALE,
                -0.5 + (y - 0.5) * MECHANISM_SCALE,
                FRONT_OFFSET + z * WIDTH_SCALE,
                yaw,
                scale);
        pose.getScale().mul(WIDTH_SCALE, MECHANISM_SCALE, WIDTH_SCALE);
        return pose;
    }
}
