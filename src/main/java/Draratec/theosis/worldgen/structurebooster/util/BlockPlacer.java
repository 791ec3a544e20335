package Draratec.theosis.worldgen.structurebooster.util;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 안전 배치/마킹/보물 채우기 유틸.
 * - place: 동일 블록이면 건너뛰고, 아니면 물리 갱신 없이 설치
 * - markStructure / hasStructureMarker: PDC로 “구조물 설치 여부” 저장/조회
 * - fillChestLoot: 컨테이너(상자) 안을 지정 아이템으로 채움 (단일 블록용)
 * - setLootTable: Lootable 컨테이너 블록에 LootTable을 연결 (리플렉션)
 * - chooseAnchorInChunk: 레이아웃 폭을 보고 청크 '안쪽' 앵커 좌표를 선택 (모서리/경계 박힘 방지)
 * - createPad: 앵커 기준 지형을 '윗면(baseY)=floor', 그 아래 몇 겹의 빈/유체/눈 칸=fill 로 정리
 * - clearSnowAbove: 윗면(roofY+1) 위의 눈 제거
 * - ensureNeighborChunksLoaded: 주변 반경 내 청크 강제 로드
 */
public final class BlockPlacer {
  private BlockPlacer(){}

  /** PDC 네임스페이스 */
  public static final String PDC_NS = "theosis.struct";

  /** 청크 내 앵커 좌표(절대좌표계의 x,z) */
  public record Anchor(int x, int z){}

  /** 기본 배치: 동일하면 생략, 아니면 물리 갱신 없이 설치 */
  public static void place(Block b, Material m){
    // setType with false skips physics, so neighbours don't react while a structure is still
    // partly placed.
    if (b.getType() == m) return;
    b.setType(m, false);
  }

  /** 구조물 설치 완료 마크 (타일 엔티티에 byte=1) */
  public static void markStructure(Block anchorBlock, String structureId){
    BlockState st = anchorBlock.getState();
    if (st instanceof TileState ts) {
      NamespacedKey key = new NamespacedKey(PDC_NS, structureId);
      PersistentDataContainer pdc = ts.getPersistentDataContainer();
      pdc.set(key, PersistentDataType.BYTE, (byte)1);
      // getState is a snapshot, so the marker only persists once it is written back here.
      ts.update(true, false);
    }
  }

  /** 마커 달린 블록이 있는지(해당 ID가 설치되었는지) 검사 — 청크 한 정가운데 y대역( baseY-8..baseY+8 )만 스캔 */
  public static boolean hasStructureMarker(Chunk chunk, String structureId){
    // Checks only the column at block offset 8 inside the chunk. For example, chunk X 3 gives 48 +
    // 8 = 56.
    int cx = (chunk.getX() << 4) + 8;
    int cz = (chunk.getZ() << 4) + 8;
    World w = chunk.getWorld();
    int baseY;
    // Scans each column from the world top downward. baseY ends one above the first solid block.
    // If none is found, it stops at the minimum height.
    for (baseY = w.getMaxHeight()-1; baseY > w.getMinHeight(); baseY--) {
      if (w.getBlockAt(cx,baseY,cz).getType().isSolid()) { baseY++; break; }
    }
    int y0 = Math.max(w.getMinHeight(), baseY-8);
    int y1 = Math.min(w.getMaxHeight()-1, baseY+8);

    NamespacedKey key = new NamespacedKey(PDC_NS, structureId);
    for (int y=y0; y<=y1; y++) {
      Block b = w.getBlockAt(cx, y, cz);
      if (b.getState() instanceof TileState ts) {
        if (ts.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) return true;
      }
    }
    return false;
  }

  /** 컨테이너(상자) 안을 간단히 채운다 — 단일 블록 상태에서 직접 채움 */
  public static void fillChestLoot(Block chestBlock, ItemStack... items){
    BlockState st = chestBlock.getState();
    if (st instanceof Container c) {
      Inventory inv = c.getInventory();
      inv.clear();
      if (items != null) {
        // addItem returns what didn't fit, and that return is ignored, so overflow items are
        // dropped.
        for (ItemStack it : items) if (it != null) inv.addItem(it);
      }
      c.update(true,false);
    }
  }

  /**
   * LootTable 연결 (리플렉션).
   * BlockState instanceof Lootable → setLootTable(LootTable), setSeed(long) / setLootTableSeed(Long)
   * Lootable 경로만 지원하며, 실패는 조용히 무시한다.
   */
  public static void setLootTable(Block block, String lootTableId){
    BlockState state = block.getState();
    if (!(state instanceof Container c)) return;
    try {
      // Ids without a namespace get the minecraft namespace. A malformed id yields a null key and
      // returns early.
      NamespacedKey key = lootTableId.contains(":")
          ? NamespacedKey.fromString(lootTableId)
          : NamespacedKey.minecraft(lootTableId);

      // Bukkit이 테이블을 찾지 못하면 조용히 패스
      LootTable lt = key != null ? Bukkit.getLootTable(key) : null;
      if (lt == null) return;

      long seed = ThreadLocalRandom.current().nextLong();

      // Lootable 인터페이스 경로
      Class<?> lootableCls;
      try {
        lootableCls = Class.forName("org.bukkit.loot.Lootable");
        if (!lootableCls.isInstance(state)) return;

        // setLootTable(LootTable)
        var m1 = state.getClass().getMethod("setLootTable", LootTable.class);
        m1.invoke(state, lt);

        // setSeed(long) 또는 setLootTableSeed(Long)
        try {
          // setSeed(long) is tried first, then setLootTableSeed(Long). If neither exists, the
          // table stays set without a seed.
          var m2 = state.getClass().getMethod("setSeed", long.class);
          m2.invoke(state, seed);
        } catch (NoSuchMethodException ignore) {
          try {
            var m2b = state.getClass().getMethod("setLootTableSeed", Long.class);
            m2b.invoke(state, seed);
          } catch (NoSuchMethodException ignore2) { /* 선택 */ }
        }
        // The reflective setters changed only the snapshot, so it is written back here.
        c.update(true,false);
        return;
      } catch (ClassNotFoundException ignore) {
        // Lootable 인터페이스가 없으면 탈출.
        return;
      }
    } catch (Throwable t) {
      // 실패해도 치명적이지 않게 무시
    }
  }

  /**
   * 청크 내부 앵커 선정: 모서리/경계에 구조가 붙지 않게
   * 최소 6, 또는 footprintX/Z 중 큰 값의 절반 + 1 만큼 안쪽으로 떨어진 지점
   */
  public static Anchor chooseAnchorInChunk(Chunk chunk, int footprintX, int footprintZ){
    // For a footprint of 8x4, margin = max(6, 5) = 6 and the anchor is at base+6. When the margin
    // exceeds 7, the second clamp wins and gives base+15-margin.
    int margin = Math.max(6, Math.max(footprintX, footprintZ)/2 + 1);
    int baseX = chunk.getX() << 4;
    int baseZ = chunk.getZ() << 4;
    // 안쪽 사각 범위
    int ax = baseX + margin;
    int az = baseZ + margin;
    // 반대편 경계에서도 margin 이상 떨어지도록 제한
    ax = Math.min(ax, baseX + 15 - margin);
    az = Math.min(az, baseZ + 15 - margin);
    return new Anchor(ax, az);
  }

  /**
   * 지면 패드/기초 정리:
   * - baseY는 '윗면(지면 마감면)' 기준. 여기에 floor 깔기.
   * - baseY-4..baseY-1 지하층의 빈/유체/눈 칸을 fill로 채우기.
   * - baseY-1..baseY+6 범위의 눈/풀/고사리/잔디 블록 제거.
   */
  public static void createPad(World w,
                               int minX, int baseY, int minZ,
                               int sizeX, int sizeZ,
                               Material floor, Material fill){
    // A size of zero or less means no columns are touched.
    int maxX = minX + sizeX - 1;
    int maxZ = minZ + sizeZ - 1;

    for (int x=minX; x<=maxX; x++) {
      for (int z=minZ; z<=maxZ; z++) {
        // 1) 윗 공간 정리: baseY+6..baseY-1 제거
        for (int y=baseY+6; y>=baseY-1; y--) {
          Block b = w.getBlockAt(x,y,z);
          Material t = b.getType();
          if (t == Material.SNOW || t == Material.TALL_GRASS || t == Material.GRASS_BLOCK
              || t == Material.FERN || t == Material.LARGE_FERN) {
            b.setType(Material.AIR, false);
          }
        }
        // 2) 지하층(얕게 4겹) 정리
        for (int y=baseY-4; y<=baseY-1; y++) {
          Block b = w.getBlockAt(x,y,z);
          if (b.isEmpty() || b.isLiquid() || b.getType() == Material.SNOW) {
            b.setType(fill, false);
          }
        }
        // 3) 윗면 채움
        Block top = w.getBlockAt(x,baseY,z);
        // The floor is set unconditionally and last, so it overrides whatever steps 1 and 2 left
        // at baseY.
        top.setType(floor, false);
      }
    }
  }

  /** 윗면(루프 천장) 바로 위의 눈 제거 */
  public static void clearSnowAbove(World w, int minX, int roofY, int minZ, int sizeX, int sizeZ){
    int maxX = minX + sizeX - 1;
    int maxZ = minZ + sizeZ - 1;
    for (int x=minX; x<=maxX; x++) {
      for (int z=minZ; z<=maxZ; z++) {
        Block b = w.getBlockAt(x, roofY+1, z);
        if (b.getType() == Material.SNOW) b.setType(Material.AIR, false);
      }
    }
  }

  /** 현재 청크 주변 반경 radius 내 청크 로드/확보 */
  public static void ensureNeighborChunksLoaded(World w, Chunk center, int radius){
    int cx = center.getX();
    int cz = center.getZ();
    for (int dx=-radius; dx<=radius; dx++) {
      for (int dz=-radius; dz<=radius; dz++) {
        Chunk c = w.getChunkAt(cx+dx, cz+dz);
        // load(true) generates the chunk if it doesn't exist. A radius of 1 covers 9 chunks.
        if (!c.isLoaded()) c.load(true);
      }
    }
  }
}
