/*
 * Loads one level's data through the canvas: a cell mask turned into an index list, raw map bytes,
 * a row of map info, region grids and a rescaled object table, plus fixed per-level tables of
 * waves, spawn points and extra points. The constructor does all loading and fixes the level
 * index, and the accessors then read from it. Some resources are reloaded on every accessor call
 * rather than kept. release drops every reference, so it has to come last.
 */
package unnamed;

public final class LevelData {
   public byte[] mapData;
   public int[] cellIndices;
   private byte[] mapInfo;
   private byte[][][] regions;
   public int[][] objects;
   /**
    * Indexed first by level (0 to 9) and then by a sub-index 0 to 2. getWaves returns the inner
    * array itself, so level 5 with index 2 gives {6, 8}.
    */
   private int[][][] waveTable = new int[][][]{{{0}, {0}, {0}}, {{0}, {0}, {4}}, {{10}, {10}, {10}}, {{2}, {2}, {2, 4}}, {{0}, {4}, {4, 4}}, {{6, 4}, {6, 6}, {6, 8}}, {{4, 4}, {4, 5}, {4, 6}}, {{6, 4, 6}, {6, 4, 6, 4}, {6, 4, 6, 6}}, {{5}, {6}, {7}}, {{3}, {4}, {5}}};
   /**
    * Holds one coordinate pair per level. Levels 3, 6, 7 and 9 have null, and getSpawnPoint
    * returns that null unchanged.
    */
   private int[][] spawnPoints = new int[][]{{11, 16}, {15, 6}, {12, 20}, null, {15, 8}, {22, 18}, null, null, {27, 8}, null};
   // number of region grids loaded for each level
   private int[] regionCounts = new int[]{0, 2, 2, 0, 0, 3, 0, 4, 0, 0};
   private BaseCanvas canvas;
   private int level;

   public LevelData(BaseCanvas canvas, String name, String resource, int level) {
      this.canvas = canvas;
      this.level = level;
      // The level must be 0 to 9 because the per-level tables have ten entries. Any other value
      // throws ArrayIndexOutOfBoundsException at the regionCounts lookup below.
      int mapIndex = level;
      // levels 7 and 1 reuse the maps of levels 6 and 0
      if(level == 7) {
         mapIndex = 6;
      } else if(level == 1) {
         mapIndex = 0;
      }

      byte[] cells = ((GameScreen)this.canvas).loadBytes("c" + mapIndex);
      // Two passes size the array exactly: the first counts the cells equal to 1 and the second
      // stores their positions. For example, cells {0, 1, 1, 0, 1} give cellIndices {1, 2, 4}.
      int count = 0;

      for(int i = 0; i < cells.length; ++i) {
         if(cells[i] == 1) {
            ++count;
         }
      }

      this.cellIndices = new int[count];
      count = 0;

      int j;
      for(int i = 0; i < cells.length; ++i) {
         if(cells[i] == 1) {
            this.cellIndices[count] = i;
            ++count;
         }
      }

      this.mapData = ((GameScreen)this.canvas).loadBytes("m" + mapIndex);
      // The info row and the region names use level, not mapIndex, so levels 1 and 7 keep their
      // own info and regions while sharing a map.
      this.mapInfo = ((GameScreen)this.canvas).loadByteGrid("m")[level];
      this.regions = new byte[this.regionCounts[this.level]][][];

      for(j = 0; j < this.regionCounts[this.level]; ++j) {
         this.regions[j] = ((GameScreen)this.canvas).loadByteGrid("r" + this.level + j);
      }

      this.objects = ((GameScreen)this.canvas).loadIntGrid("o");

      // Each object row is rescaled in place once, at load: column 0 times 10 and column 3 plus 5,
      // so {3, a, b, 2} becomes {30, a, b, 7}. Every row needs at least four entries.
      for(j = 0; j < this.objects.length; ++j) {
         this.objects[j][0] *= 10;
         this.objects[j][3] += 5;
      }

   }

   public final byte getMapInfo(int index) {
      return this.mapInfo[index];
   }

   public final byte[][] getPlacements(int kind) {
      // Kind 0 loads "e", kind 1 loads "p" and any other kind loads "a", each followed by the
      // level. The grid is loaded again on every call.
      return kind == 0?((GameScreen)this.canvas).loadByteGrid("e" + this.level):(kind == 1?((GameScreen)this.canvas).loadByteGrid("p" + this.level):((GameScreen)this.canvas).loadByteGrid("a" + this.level));
   }

   public final int[] getWaves(int index) {
      return this.waveTable[this.level][index];
   }

   public final byte[][] getRegion(int index) {
      // Returns null when this level has no regions or the index is out of range.
      return this.regions.length != 0 && index >= 0 && index < this.regions.length?this.regions[index]:null;
   }

   public final byte[] getStartData() {
      // Loads the whole "s" grid on every call and keeps only this level's row.
      return ((GameScreen)this.canvas).loadByteGrid("s")[this.level];
   }

   public final int[] getSpawnPoint() {
      return this.spawnPoints[this.level];
   }

   public final byte[][] getExtraPoints() {
      // Only levels 3 and 5 have points, and each call builds a new array. Other levels get null.
      return this.level == 3?new byte[][]{{25, 11}, {25, 11}}:(this.level == 5?new byte[][]{{2, 13}, {17, 15}}:null);
   }

   public final void release() {
      this.cellIndices = null;
      this.canvas = null;
      this.mapData = null;
      this.regionCounts = null;

      int j;
      for(int i = 0; i < this.regions.length; ++i) {
         if(this.regions[i] != null) {
            for(j = 0; j < this.regions[i].length; ++j) {
               if(this.regions[i][j] != null) {
                  this.regions[i][j] = null;
               }
            }

            this.regions[i] = null;
         }
      }

      this.regions = null;

      for(j = 0; j < this.objects.length; ++j) {
         this.objects[j] = null;
      }

      this.objects = null;
      this.mapInfo = null;

      for(int i = 0; i < this.waveTable.length; ++i) {
         if(this.waveTable[i] != null) {
            for(int k = 0; k < this.waveTable[i].length; ++k) {
               this.waveTable[i][k] = null;
            }

            this.waveTable[i] = null;
         }
      }

      this.waveTable = null;
      if(this.spawnPoints != null) {
         for(int i = 0; i < this.spawnPoints.length; ++i) {
            this.spawnPoints[i] = null;
         }

         this.spawnPoints = null;
      }

   }
}
