// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util;

public class BoundingBox implements java.lang.Cloneable {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public BoundingBox expand(double expansion) {
        minX -= expansion;
        minY -= expansion;
        minZ -= expansion;
        maxX += expansion;
        maxY += expansion;
        maxZ += expansion;
        // Shrinking past zero size collapses the box onto its centre.
        if (minX > maxX) {
            minX = maxX = (minX + maxX) / 2;
        }
        if (minY > maxY) {
            minY = maxY = (minY + maxY) / 2;
        }
        if (minZ > maxZ) {
            minZ = maxZ = (minZ + maxZ) / 2;
        }
        return this;
    }

    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // A zero direction gives null in this stub, while Bukkit throws IllegalArgumentException
        // for it.
        if (maxDistance < 0.0 || direction.lengthSquared() == 0.0) {
            return null;
        }
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        double tEnter = Double.NEGATIVE_INFINITY;
        double tExit = Double.POSITIVE_INFINITY;
        int enterAxis = -1;
        boolean enterThroughMin = false;
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] == 0.0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double tMinPlane = (min[axis] - origin[axis]) / d[axis];
            double tMaxPlane = (max[axis] - origin[axis]) / d[axis];
            double near = Math.min(tMinPlane, tMaxPlane);
            double far = Math.max(tMinPlane, tMaxPlane);
            if (near > tEnter) {
                tEnter = near;
                enterAxis = axis;
                enterThroughMin = tMinPlane <= tMaxPlane;
            }
            tExit = Math.min(tExit, far);
        }
        if (tExit < tEnter || tExit < 0.0) {
            return null;
        }
        // In this stub a ray that starts inside the box hits at its start, with no face. Bukkit
        // returns the exit point and exit face instead.
        if (tEnter < 0.0) {
            // The ray starts inside the box.
            return new RayTraceResult(start.clone());
        }
        if (tEnter > maxDistance) {
            return null;
        }
        org.bukkit.block.BlockFace face = switch (enterAxis) {
            case 0 -> enterThroughMin ? org.bukkit.block.BlockFace.WEST : org.bukkit.block.BlockFace.EAST;
            case 1 -> enterThroughMin ? org.bukkit.block.BlockFace.DOWN : org.bukkit.block.BlockFace.UP;
            default -> enterThroughMin ? org.bukkit.block.BlockFace.NORTH : org.bukkit.block.BlockFace.SOUTH;
        };
        return new RayTraceResult(dir.multiply(tEnter).add(start), face);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoundingBox other)) {
            return false;
        }
        return minX == other.minX && minY == other.minY && minZ == other.minZ
                && maxX == other.maxX && maxY == other.maxY && maxZ == other.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ
                + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
