// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        if (hitPosition == null) {
            throw new IllegalArgumentException("hitPosition must not be null");
        }
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null, null, null);
    }

    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) {
        this(hitPosition, null, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Entity hitEntity) {
        this(hitPosition, null, null, hitEntity);
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RayTraceResult other)) {
            return false;
        }
        return hitPosition.equals(other.hitPosition) && Objects.equals(hitBlock, other.hitBlock)
                && hitBlockFace == other.hitBlockFace && Objects.equals(hitEntity, other.hitEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hitPosition, hitBlock, hitBlockFace, hitEntity);
    }

    @Override
    public String toString() {
        return "RayTraceResult{hitPosition=" + hitPosition + ", hitBlock=" + hitBlock
                + ", hitBlockFace=" + hitBlockFace + ", hitEntity=" + hitEntity + "}";
    }
}
