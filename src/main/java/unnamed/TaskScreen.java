package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The battle: the level's map under the MapScroller cursor, the player's hero and army (owner 0)
 * against the level's enemies (owner 1), with UnitAi stepping every unit before it updates. The
 * difficulty gives the waves of enemies that come after the first ones are beaten.
 */
public final class TaskScreen extends BaseScreen {
  // cells hit by the hero's area attack, for each facing: up, down, left, right
  public static int[][][] areaOffsets = {{{-1, -1}, {0, -1}, {1, -1}}, {{-1, 1}, {0, 1}, {1, 1}}, {{-1, -1}, {-1, 0}, {-1, 1}}, {{1, -1}, {1, 0}, {1, 1}}};
  // frame lists of every unit: idle, moving, acting, dying. A unit strikes on the second frame of
  // the list it was last drawn with, so the lists it can strike from are of one length, drawn or not.
  private static int[] idleFrames = {0, 0, 0};
  private static int[] moveFrames = {0, 1, 1};
  private static int[] actionFrames = {2, 3, 4};
  private static int[] deathFrames = {5, 6};
  // unit pixels per arrow direction step: 0 up, then clockwise
  private static int[][] arrowSteps = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
  private static int[] cursorOffset = {-8, -8};
  public int[] viewOffset = {0, 0};
  // only neighbouring enemies block paths on a flying board
  public boolean flying;
  private GameScreen game;
  private int level;
  private byte mode;
  private boolean replay;
  private LevelData levelData;
  private MapScroller mapScroller;
  private UnitAi ai;
  private BoardUnit[][] cells;
  private Vector units = new Vector();
  private Vector effects = new Vector();
  private BoardUnit hero;
  private BoardUnit chosen;
  private int[] waves;
  private int waveIndex;
  private int drops;
  private int kills;
  private boolean ended;

  public TaskScreen(String name, BaseCanvas app, int level, byte mode, boolean replay) {
    super(name, null, GameScreen.menuText, app);
    this.game = (GameScreen)app;
    this.level = level;
    this.mode = mode;
    this.replay = replay;
  }

  public final void load() {
    this.levelData = new LevelData(this.app, "", "", this.level);
    int rows = this.levelData.getMapInfo(0);
    int cols = this.levelData.getMapInfo(1);
    setProgress(20);
    // levels 7 and 1 reuse the maps of levels 6 and 0
    int map = this.level == 7 ? 6 : (this.level == 1 ? 0 : this.level);
    Image sheet = this.game.loadImage("21");
    TiledLayer background = new TiledLayer(cols, rows, sheet, 24, 24);
    TiledLayer foreground = new TiledLayer(cols, rows, sheet, 24, 24);
    byte[] ground = this.game.loadBytes("g" + map);
    byte[] top = this.game.loadBytes("t" + map);
    for (int i = 0; i < rows * cols; i++) {
      background.setCell(i % cols, i / cols, ground[i]);
      foreground.setCell(i % cols, i / cols, top[i]);
    }
    this.mapScroller = new MapScroller(this.app.getWidth(), this.app.getHeight(), this.game.sprites[0], null, null);
    this.mapScroller.addLayer(background);
    this.mapScroller.addLayer(foreground);
    this.mapScroller.cursorVisible = true;
    this.mapScroller.inputEnabled = true;
    this.mapScroller.repeatDelay = 3;
    setProgress(50);
    this.ai = new UnitAi(this, cols, rows);
    this.ai.setCells(this.levelData.cellIndices, (byte)1);
    this.cells = new BoardUnit[rows][cols];
    byte[] start = this.levelData.getStartData();
    this.hero = addUnit(0, 0, this.game.lives, start[0], start[1], 0);
    this.hero.setProgress(true, 100, this.hero.attack);
    Vector army = this.replay ? this.game.buildCards(this.level) : this.game.cards;
    for (int i = 0; i < army.size(); i++) {
      byte[] card = (byte[])army.elementAt(i);
      addUnit(0, card[0], card[1], start[0], start[1], 0);
    }
    byte[][] enemies = this.levelData.getPlacements(0);
    for (int i = 0; i < enemies.length; i++) {
      addUnit(1, enemies[i][0], enemies[i][3], enemies[i][1], enemies[i][2], 5);
    }
    this.waves = this.levelData.getWaves(this.mode);
    this.mapScroller.setCursor(start[0] * 24 + 12, start[1] * 24 + 12);
    setProgress(100);
    // the battle shows once the player has read the tip and pressed fire
    while (this.game.waiting) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {}
    }
  }

  // places a unit with the stats of its kind on the free cell nearest to col, row
  private BoardUnit addUnit(int owner, int kind, int unitLevel, int col, int row, int state) {
    int[] stats = this.levelData.objects[kind];
    byte[] cell = freeCellNear(col, row);
    BoardUnit unit = new BoardUnit(this, owner, unitLevel, stats[0], stats[1], kind, owner == 0 ? 3 : 2, cell, stats[3], stats[2], owner, state, state, 0, owner == 0 ? 65280 : 16719904);
    int sprite = owner == 1 ? 2 : (kind == 0 ? 3 : 1);
    unit.setSpriteIds(sprite, sprite, sprite);
    unit.setAnimationFrames(moveFrames, actionFrames, deathFrames, idleFrames, moveFrames, actionFrames, null, idleFrames, moveFrames, actionFrames, null, idleFrames, moveFrames, actionFrames, null, idleFrames, 0);
    this.cells[cell[1]][cell[0]] = unit;
    this.units.addElement(unit);
    return unit;
  }

  // searches square rings around col, row for a cell that is neither blocked nor taken
  private byte[] freeCellNear(int col, int row) {
    for (int d = 0; d < this.cells.length + this.cells[0].length; d++) {
      for (int r = row - d; r <= row + d; r++) {
        for (int c = col - d; c <= col + d; c++) {
          if (r >= 0 && c >= 0 && r < this.cells.length && c < this.cells[0].length && this.cells[r][c] == null && this.ai.getCell(c, r) != 1) {
            return new byte[] {(byte)c, (byte)r};
          }
        }
      }
    }
    return null;
  }

  public final BoardUnit getUnit(int col, int row) {
    return row >= 0 && col >= 0 && row < this.cells.length && col < this.cells[0].length ? this.cells[row][col] : null;
  }

  public final void clearCell(int col, int row) {
    if (getUnit(col, row) != null) this.cells[row][col] = null;
  }

  // a free, open cell is reserved for the unit that asks
  public final boolean canMoveTo(byte col, byte row, BoardUnit unit) {
    if (row < 0 || col < 0 || row >= this.cells.length || col >= this.cells[0].length || this.ai.getCell(col, row) == 1) return false;
    if (this.cells[row][col] != null && this.cells[row][col] != unit) return false;
    this.cells[row][col] = unit;
    return true;
  }

  // a living unit of another owner
  public final BoardUnit findUnitByOwner(int owner) {
    for (int i = 0; i < this.units.size(); i++) {
      BoardUnit unit = (BoardUnit)this.units.elementAt(i);
      if (unit.owner != owner && !unit.dead && !unit.removed) return unit;
    }
    return null;
  }

  // a counter kind takes double damage from the first counter and half as much again from the second
  public final int computeDamage(int attack, boolean counterA, boolean counterB) {
    return counterA ? attack * 2 : (counterB ? attack * 3 / 2 : attack);
  }

  public final void recordKill(int kind) {
    this.kills++;
  }

  // the coins a beaten unit leaves, paid when the battle is won
  public final void recordDrop(int kind) {
    this.drops += this.levelData.objects[kind][4];
  }

  public final void spawnEffect(int x, int y, boolean hit, int size) {
    this.effects.addElement(new int[] {x, y, hit ? 16744448 : 8438015, size, 0});
  }

  public final Sprite getSprite(byte id) {
    return this.game.sprites[id];
  }

  // the unit's shadow under its sprite
  public final void drawUnit(Graphics g, int kind, int x, int y, int facing) {
    g.setColor(0);
    g.fillArc(x + 4, y + 17, 16, 6, 0, 360);
  }

  // one dot per level above the first
  public final void drawLevelDots(Graphics g, int x, int y, int level) {
    g.setColor(16776960);
    for (int i = 0; i < level; i++) g.fillRect(x + i * 3, y - 3, 2, 2);
  }

  public final void drawArrow(Graphics g, int[] points, int length, int direction, int percent) {
    int x = points[0] + this.viewOffset[0];
    int y = points[1] + this.viewOffset[1];
    int reach = length * percent / 100;
    g.setColor(16776960);
    g.drawLine(x, y, x + arrowSteps[direction][0] * reach, y + arrowSteps[direction][1] * reach);
  }

  public final void update() {
    if (this.ended) return;
    this.mapScroller.update();
    this.viewOffset[0] = this.mapScroller.getMapX();
    this.viewOffset[1] = this.mapScroller.getMapY();
    int enemies = 0;
    for (int i = 0; i < this.units.size(); i++) {
      BoardUnit unit = (BoardUnit)this.units.elementAt(i);
      if (unit.removed) continue;
      this.ai.updateTarget(unit);
      this.ai.tryAttack(unit);
      this.ai.chooseTarget(unit);
      this.ai.actByState(unit);
      unit.update();
      if (unit.owner == 1 && !unit.dead) enemies++;
    }
    for (int i = this.effects.size() - 1; i >= 0; i--) {
      if (++((int[])this.effects.elementAt(i))[4] > 6) this.effects.removeElementAt(i);
    }
    if (this.chosen != null && this.chosen.dead) this.chosen = null;
    if (this.hero.dead) {
      finish(false);
    } else if (enemies == 0 && this.waveIndex < this.waves.length) {
      spawnWave(this.waves[this.waveIndex++]);
    } else if (enemies == 0) {
      finish(true);
    }
  }

  // the wave's enemies take the kinds of the level's enemies in turn and hunt the player's side
  private void spawnWave(int count) {
    byte[][] enemies = this.levelData.getPlacements(0);
    int[] point = this.levelData.getSpawnPoint();
    if (point == null) point = new int[] {enemies[0][1], enemies[0][2]};
    for (int i = 0; i < count; i++) {
      byte[] enemy = enemies[i % enemies.length];
      addUnit(1, enemy[0], enemy[3], point[0], point[1], 5);
    }
  }

  // A won campaign battle pays the drops and stores the next level, then the shop opens; anything
  // else goes back to the main menu with nothing stored.
  private void finish(boolean won) {
    this.ended = true;
    if (won && !this.replay) {
      this.game.coins += this.drops;
      this.game.addScore(this.drops + this.kills * 10);
      this.game.saveProgress();
      this.app.handleMessage(LineBuffer.create(GameScreen.KEY_LEVEL_3, null));
    } else {
      this.app.handleMessage(LineBuffer.create(GameScreen.keyContinue, new byte[][] {"a".getBytes()}));
    }
    this.app.setScreen(this.nextScreen);
  }

  public final void paint(Graphics g) {
    this.mapScroller.paint(g);
    for (int i = 0; i < this.units.size(); i++) ((BoardUnit)this.units.elementAt(i)).paint(g);
    for (int i = 0; i < this.effects.size(); i++) {
      int[] effect = (int[])this.effects.elementAt(i);
      int radius = 4 + effect[4] * 2 + effect[3] * 4;
      g.setColor(effect[2]);
      g.drawArc(effect[0] + this.viewOffset[0] + 12 - radius, effect[1] + this.viewOffset[1] + 12 - radius, radius * 2, radius * 2, 0, 360);
    }
    if (this.chosen != null) {
      g.setColor(16776960);
      g.drawRect(this.chosen.position[0] * 24 + this.viewOffset[0], this.chosen.position[1] * 24 + this.viewOffset[1], 23, 23);
    }
    this.mapScroller.paintCursor(g, this.chosen == null ? 0 : 1, cursorOffset);
    this.game.paint(g, this.leftCommand, this.rightCommand);
  }

  // Fire selects an own unit under the cursor, then orders it onto an enemy or to a free cell.
  public final void onKeyPressed(int[] keys) {
    if (keys[0] != -20) {
      this.mapScroller.handleKey(keys[0], false);
      return;
    }
    int col = this.mapScroller.cursor[0] / 24;
    int row = this.mapScroller.cursor[1] / 24;
    BoardUnit unit = getUnit(col, row);
    if (unit != null && unit.owner == 0 && unit.canSelect && !unit.dead) {
      this.chosen = unit;
    } else if (this.chosen != null && unit != null && unit.owner == 1 && !unit.dead) {
      this.chosen.follow(unit);
      this.chosen = null;
    } else if (this.chosen != null && unit == null && this.ai.getCell(col, row) != 1) {
      this.chosen.queueMove(new byte[] {(byte)col, (byte)row}, 1);
      this.chosen = null;
    }
  }

  // held keys move the cursor on, slowly at first
  public final void onKeyHeld(int[] keys) {
    if (keys[0] != -20) this.mapScroller.handleKey(keys[0], true);
  }

  public final void onKeyReleased(int[] keys) {
    this.mapScroller.resetHeld();
  }

  public final void onKeyEvent(int key, String label) {
    if (label != null && !this.ended) finish(false);
  }

  public final void onMessage(LineBuffer message) {
  }

  public final void unload() {
    for (int i = 0; i < this.units.size(); i++) ((BoardUnit)this.units.elementAt(i)).release();
    this.units.removeAllElements();
    this.ai.reset();
    this.mapScroller.release();
    this.levelData.release();
    this.cells = null;
    this.hero = null;
    this.chosen = null;
  }
}
