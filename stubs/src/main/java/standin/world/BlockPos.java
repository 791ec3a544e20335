// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

/** A block position in a world (map key). */
record BlockPos(int x, int y, int z) {
    long chunkKey() {
        return StandInWorld.chunkKey(x >> 4, z >> 4);
    }
}
