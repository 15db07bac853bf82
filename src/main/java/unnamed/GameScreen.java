/*
 * Main game canvas. On construction it loads fonts, texts, sprites and card data from a packed
 * resource file, reads settings and progress from a save store, then shows a menu screen. Commands
 * reaching handleOrphan switch between menu, task and help screens, and sendSave feeds a task
 * command back through handleMessage. Level, mode, score, lives, coins, cards and the records
 * string live here and are written back by saveProgress, saveRecord and resetProgress, each of
 * which ends with a flush. paintTransition draws a loading view with card descriptions and a
 * progress meter; startLevel, scrollMap, drawMap and dispose drive a scrolling tile map and must
 * be called in that order.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import midlet.GameMidlet;

public final class GameScreen extends BaseCanvas {
  /**
   * Current progress index. initGlobals replaces this 8 with the stored KEY_PROGRESS value (0 if
   * missing) before any screen runs, and saveProgress raises it by one up to 9.
   */
  public int level = 8;
  /**
   * Selects the records field that updateRecord changes, so it must stay in 0..2. It is loaded
   * from KEY_DIFFICULTY and changed through setDifficulty.
   */
  private byte mode = 0;
  /**
   * Seeded with the start time; picks the card shown in paintTransition and the map chosen in
   * startLevel.
   */
  public static Random random = new Random(System.currentTimeMillis());
  private TaskScreen gameUI = null;
  public FontSet fontSet;
  public PagedList popups;
  private SaveStore db;
  private MenuScreen menu;
  public boolean vibrationOn;
  public boolean newPlayer;
  public int score;
  public static String menuText;
  public static String yesText;
  public static String noText;
  public static String backText;
  public static String buyText;
  public static String sellText;
  public static String upgradeText;
  public static String okText;
  public static String textS8;
  public static String textS9;
  public static String textS10;
  public static int[] trackColors = {8805678, 14056216};
  public static int lineGap = 0;
  /**
   * Only index 2 is read here: buttonSize[2] + 4, that is 104, is the width passed to wrapText for
   * the card descriptions.
   */
  public static int[] buttonSize = {8, 30, 100, 70};
  public static int[] panelRect = {116, 22, 3, 72};
  /**
   * The second entry is replaced by the loaded font height in initGlobals.
   */
  public static int[] labelBox = {110, 10};
  /**
   * Anchor passed to popups.drawPopup on every paintTransition call.
   */
  private int[] centerPos = {5, 90};
  /**
   * Top-left of the description text; bodyPos[1] together with meterPos[1] fixes pageSize.
   */
  private int[] bodyPos = {8, 49};
  /**
   * Screen positions of the three card sprites, one row per slot.
   */
  private int[][] levelPos = {{30, 15}, {85, 5}, {85, 25}};
  private int[] meterSize = {110, 6};
  /**
   * meterPos[1] is the bar row in the card view and can be pushed lower by initGlobals;
   * meterPos[0] is the base row of the walking sprites in the other view.
   */
  private int[] meterPos = {65, 84};
  /**
   * Shifts for the walking sprites: [0] shortens their travel and spaces the two apart, [1] moves
   * them down.
   */
  private int[] lifeOffset = {-5, 20};
  /**
   * Width and height of each soft-key box drawn by paint.
   */
  private int[] popupSize = {50, 15};
  public static String KEY_NEW_PLAYER = "r";
  public static String KEY_SOUND = "o";
  public static String KEY_VIBRATION = "v";
  public static String KEY_RECORDS = "l";
  public static String KEY_SCORE = "c";
  public static String KEY_PROGRESS = "q";
  public static String KEY_DIFFICULTY = "d";
  public static String KEY_CARDS_1 = "t";
  public static String KEY_CARDS_2 = "p";
  public static String KEY_LIVES = "w";
  public static String KEY_COINS = "m";
  public static String KEY_LEVEL_1 = "a";
  /**
   * keyContinue and the KEY_LEVEL constants are command labels compared in handleOrphan and sent
   * by sendSave. They never reach the save store, so sharing letters with the store keys above
   * does not clash.
   */
  public static String keyContinue = "c";
  public static String KEY_LEVEL_3 = "d";
  // best result per mode, two digits each
  private String records = "000000";
  private static final int[] palette = {789516, 14935011};
  private ResourceLoader loader = null;
  public static int[] levelPercents = {100, 120, 135, 145, 155};
  public byte lives;
  /**
   * Each element is a byte[2] pair. The pairs are stored as two parallel byte arrays under
   * KEY_CARDS_1 and KEY_CARDS_2.
   */
  public Vector cards = new Vector();
  private final String[] copyright = {"©"};
  public Sprite[] sprites;
  /**
   * -1 means no card chosen yet. paintTransition then picks 0..2, and handleOrphan sets it back to
   * -1 on every command.
   */
  private int cardIndex = -1;
  /**
   * Wrapped lines of texts L0..L2, one array per card index.
   */
  private String[][] descLines;
  /**
   * Set when a task screen starts. KEYPRESSED clears it once the task reports progress 100, and
   * paintTransition shows the blinking prompt while it stays set.
   */
  public boolean waiting;
  private boolean showCards;
  private int blinkCount;
  private String proceed;
  /**
   * Row = cardIndex. cardMap names the sprite (1..3) drawn in each of the three slots, and
   * cardColor gives the frame for that slot.
   */
  private int[][] cardMap = {{3, 2, 1}, {2, 1, 1}, {3, 1, 2}};
  private int[][] cardColor = {{3, 15, 15}, {3, 15, 7}, {12, 7, 15}};
  private int maskCounter;
  private int maskIndex;
  public int coins;
  /**
   * 128 minus the canvas height, set in initGlobals; for example, a 100-pixel canvas gives 28.
   */
  public static int groundY;
  private MapScroller mapScroller;
  private Image sheet;
  private TiledLayer background;
  private TiledLayer foreground;
  private int cols;
  private int rows;
  private LevelData levelData;
  public static boolean soundOn;
  /**
   * Index of the first description line on screen, kept within 0..length - pageSize by KEYPRESSED.
   */
  private int listTop;
  private int pageSize;

  public GameScreen(int bgColor, GameMidlet midlet) {
    super(bgColor, midlet);
    // Must run before the menu is built, because it fills the fonts, texts and saved state that
    // the screens read.
    initGlobals();
    this.menu = new MenuScreen(this, null);
    setScreen(this.menu, true);
  }

  public final void handleMessage(LineBuffer message) {
    // Only type-2 messages are posted; any other type is dropped here.
    if (message.type == 2) postMessage(message);
  }

  public final void handleOrphan(LineBuffer command) {
    this.cardIndex = -1;
    this.listTop = 0;
    this.showCards = false;
    if (command.label.equals(keyContinue)) {
      this.menu = null;
      this.menu = new MenuScreen(this, command.readString());
      setScreen(this.menu, false);
    } else if (command.label.equals(KEY_LEVEL_1)) {
      this.waiting = true;
      this.showCards = true;
      // Reads an int, a byte and a boolean in that order, the same order sendSave writes level,
      // mode and false.
      this.gameUI = new TaskScreen(KEY_LEVEL_1, this, command.readInt(), (byte)command.readInt(), command.readBoolean());
      setScreen(this.gameUI, false);
    } else if (command.label.equals(KEY_LEVEL_3)) setScreen(new HelpScreen(this), false); 
  }

  public final void sendSave() {
    // Three lines are joined into one payload: the level and mode as decimal text, then a false
    // flag. It is sent as type 2, so handleMessage always posts it.
    byte[][] parts = new byte[3][];
    parts[0] = String.valueOf(level).getBytes();
    parts[1] = String.valueOf(mode).getBytes();
    parts[2] = LineBuffer.booleanToBytes(false);
    handleMessage(new LineBuffer(2, KEY_LEVEL_1, LineBuffer.joinLines(parts), null));
  }

  public final void initGlobals() {
    // The loader comes first because every later step reads from this data file.
    this.loader = new ResourceLoader("/zz.dat");
    int[][] glyphs = loadIntGrid("f");
    setTexts(copyright, glyphs.length);
    this.fontSet = FontSet.create(1);
    this.fontSet.setFont(Font.getFont(0, 0, 8), palette);
    try {
      // A failure while loading font data is swallowed, and setup carries on with the font set
      // only partly filled.
      this.fontSet.load(null, true, this.loader.readBytes("a"), glyphs, 11, 2);
    } catch (Exception e) {}
    this.fontSet.setAlignment(1);
    this.fontSet.setColor(0);
    labelBox[1] = this.fontSet.getHeight();
    this.popups = PagedList.getInstance(this.fontSet, getWidth(), getHeight());
    this.db = SaveStore.getInstance((byte)0);
    this.descLines = new String[3][];
    for (int i = 0; i < this.descLines.length; i++) {
      // Each description is wrapped once here, so paintTransition only pages through these arrays.
      this.descLines[i] = this.fontSet.wrapText(getText(new StringBuffer().append("L").append(i).toString()), buttonSize[2] + 4);
    }
    // Lines that fit between the text top and the meter. Example: with font height 11 and lineGap
    // 0, (84 - 49) / 11 = 3 lines.
    this.pageSize = (this.meterPos[1] - this.bodyPos[1]) / (this.fontSet.getHeight() - lineGap);
    // Moves the meter down if the full page would overlap it. In the example, 49 + 11 * 3 = 82 is
    // below 84, so it stays at 84.
    this.meterPos[1] = Math.max(this.bodyPos[1] + this.fontSet.getHeight() * this.pageSize, this.meterPos[1]);
    // Twelve texts S0..S11 are read, but only S0..S10 are kept in the static fields below.
    String[] tmp2 = new String[12];
    for (int i = 0; i < tmp2.length; i++) {
      tmp2[i] = getText(new StringBuffer().append("S").append(i).toString());
    }
    menuText = tmp2[0];
    yesText = tmp2[1];
    noText = tmp2[2];
    backText = tmp2[3];
    buyText = tmp2[4];
    sellText = tmp2[5];
    upgradeText = tmp2[6];
    okText = tmp2[7];
    textS8 = tmp2[8];
    textS9 = tmp2[9];
    textS10 = tmp2[10];
    // newPlayer is true when the stored value is 0 or less, including the missing-key value
    // Integer.MIN_VALUE, so a first start has no saved game. resetProgress stores 0 for a new
    // player and 1 otherwise to match.
    this.newPlayer = this.db.getInt(KEY_NEW_PLAYER) <= 0;
    this.vibrationOn = this.db.getInt(KEY_VIBRATION) != 0;
    // A missing KEY_SOUND entry reads as Integer.MIN_VALUE; in that case sound defaults to on
    // rather than to the result of the "> 0" test.
    if (this.db.getInt(KEY_SOUND) == Integer.MIN_VALUE) {
      soundOn = true;
    } else soundOn = this.db.getInt(KEY_SOUND) > 0; 
    // The default "000000" stays when no records string was saved.
    if (this.db.getString(KEY_RECORDS) != null) this.records = this.db.getString(KEY_RECORDS); 
    // A missing score reads as Integer.MIN_VALUE and is mapped to 0; level, mode and coins below
    // follow the same rule.
    this.score = this.db.getInt(KEY_SCORE) == Integer.MIN_VALUE ? 0 : this.db.getInt(KEY_SCORE);
    Sprite.setBounds(getWidth(), getHeight());
    groundY = 128 - getHeight();
    // Sprite 0 is loaded with 8 frames and channel count 1, sprites 1 to 3 with 6 and 3.
    // paintTransition uses sprite 0 for arrows and the bar layout, and the other three for cards
    // and walkers.
    this.sprites = new Sprite[4];
    this.sprites[0] = loadSprite("z", 8, 1);
    this.sprites[1] = loadSprite("d", 6, 3);
    this.sprites[2] = loadSprite("e", 6, 3);
    this.sprites[3] = loadSprite("f", 6, 3);
    this.proceed = getText("C8");
    // Appends the stored card pairs to the list and sets lives.
    loadCards();
    level = this.db.getInt(KEY_PROGRESS) == Integer.MIN_VALUE ? 0 : this.db.getInt(KEY_PROGRESS);
    mode = (byte)(this.db.getInt(KEY_DIFFICULTY) == Integer.MIN_VALUE ? 0 : this.db.getInt(KEY_DIFFICULTY));
    int stored = this.db.getInt(KEY_COINS);
    this.coins = stored == Integer.MIN_VALUE ? 0 : stored;
  }

  public final void setString(String key, String value) {
    this.db.put(key, value);
  }

  public final void setInt(String key, int value) {
    this.db.put(key, value);
  }

  public final void commitSave() {
    this.db.flush();
  }

  /**
   * Clears score, level, lives and coins in memory and in the store, then flushes once at the end.
   * Records and difficulty are left untouched.
   */
  public final void resetProgress(boolean newPlayer) {
    this.newPlayer = newPlayer;
    setInt(KEY_NEW_PLAYER, newPlayer ? 0 : 1);
    setInt(KEY_SCORE, 0);
    level = 0;
    setInt(KEY_PROGRESS, level);
    this.score = 0;
    // Stored card arrays are removed only when the in-memory list holds cards.
    if (this.cards.size() > 0) {
      this.cards.removeAllElements();
      this.db.remove(KEY_CARDS_2);
      this.db.remove(KEY_CARDS_1);
    }
    this.db.remove(KEY_LIVES);
    this.lives = 0;
    this.coins = 0;
    setInt(KEY_COINS, this.coins);
    commitSave();
  }

  /**
   * Builds a fresh card list for a level. Each entry is a byte pair of kind (4, 5, 6 or 15) and
   * grade. Index 0 gives an empty list, and any index not matched below (above 8 or negative)
   * falls to the last list. Example: index 3 gives six pairs, two each of kinds 4, 5 and 6, all
   * with grade 0. this.cards is not touched.
   */
  public final Vector buildCards(int index) {
    Vector result = new Vector();
    if (index != 0) {
      if (index == 1) {
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {4, 0});
      } else if (index == 2) {
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {6, 0});
        result.addElement(new byte[] {6, 0});
      } else if (index == 3) {
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {5, 0});
        result.addElement(new byte[] {5, 0});
        result.addElement(new byte[] {6, 0});
        result.addElement(new byte[] {6, 0});
      } else if (index == 4) {
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {5, 1});
        result.addElement(new byte[] {5, 0});
        result.addElement(new byte[] {6, 0});
        result.addElement(new byte[] {6, 0});
        result.addElement(new byte[] {15, 0});
      } else if (index == 5) {
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {5, 1});
        result.addElement(new byte[] {5, 1});
        result.addElement(new byte[] {6, 0});
        result.addElement(new byte[] {6, 1});
        result.addElement(new byte[] {15, 0});
      } else if (index == 6) {
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {4, 0});
        result.addElement(new byte[] {5, 1});
        result.addElement(new byte[] {5, 2});
        result.addElement(new byte[] {6, 1});
        result.addElement(new byte[] {6, 1});
        result.addElement(new byte[] {15, 1});
      } else if (index == 7) {
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {5, 1});
        result.addElement(new byte[] {5, 2});
        result.addElement(new byte[] {6, 2});
        result.addElement(new byte[] {6, 1});
        result.addElement(new byte[] {15, 1});
      } else if (index == 8) {
        result.addElement(new byte[] {4, 1});
        result.addElement(new byte[] {4, 2});
        result.addElement(new byte[] {5, 2});
        result.addElement(new byte[] {5, 2});
        result.addElement(new byte[] {6, 2});
        result.addElement(new byte[] {6, 2});
        result.addElement(new byte[] {15, 1});
      } else {
        result.addElement(new byte[] {4, 2});
        result.addElement(new byte[] {4, 3});
        result.addElement(new byte[] {5, 2});
        result.addElement(new byte[] {5, 3});
        result.addElement(new byte[] {6, 3});
        result.addElement(new byte[] {6, 2});
        result.addElement(new byte[] {15, 1});
      }
    }
    return result;
  }

  /**
   * Builds one pair per byte of KEY_CARDS_1, taking the second byte from the same position in
   * KEY_CARDS_2. Pairs are appended without clearing the list first.
   */
  public final void loadCards() {
    byte[] tmp;
    byte[] keys = this.db.readBytes(KEY_CARDS_1, false);
    if (keys == null) keys = new byte[0]; 
    byte[] values = this.db.readBytes(KEY_CARDS_2, false);
    if (values == null) values = new byte[0]; 
    for (int i = 0; i < keys.length; i++) {
      tmp = new byte[] {keys[i], values[i]};
      this.cards.addElement(tmp);
    }
    // A missing KEY_LIVES returns Integer.MIN_VALUE, which the byte cast in setLives turns into
    // 0.
    setLives(this.db.getInt(KEY_LIVES));
  }

  public final void setLives(int total) {
    this.lives = (byte)total;
  }

  /**
   * Raises the field for row to col + 1 if that is higher, and only in memory; saveRecord writes
   * it out. Example: records "030715", row 1, col 9 gives col 10; 7 < 10, so records becomes
   * "031015". Values below 10 get a leading zero.
   */
  public final void updateRecord(int row, int col) {
    String[] strings = new String[3];
    String oldRecords = this.records;
    col++;
    // records holds three two-digit fields, one per row; row must be 0..2 and the string at least
    // six characters, or substring throws. Example: records "030715", row 1 reads "07".
    int value = Integer.parseInt(this.records.substring(row * 2, row * 2 + 2));
    if (value < col) {
      this.records = "";
      // Rebuilds all three fields from the old string and swaps in the new text only for row.
      for (int k = 0; k < 3; k++) {
        if (k == row) {
          strings[row] = col > 9 ? new StringBuffer().append(col).toString() : new StringBuffer().append("0").append(col).toString();
        } else strings[k] = oldRecords.substring(2 * k, 2 * (k + 1)); 
        this.records = new StringBuffer().append(this.records).append(strings[k]).toString();
      }
    }
  }

  /**
   * Returns the three two-digit fields of records as numbers, e.g. "030715" gives {3, 7, 15}.
   * Throws if records is shorter than six characters or holds non-digits.
   */
  public final int[] parseRecords() {
    int[] track = new int[3];
    for (int i = 0; i < track.length; i++) {
      track[i] = Integer.parseInt(this.records.substring(2 * i, 2 * (i + 1)));
    }
    return track;
  }

  /**
   * Draws soft-key boxes along the bottom edge: left text in the left corner, right text in the
   * right corner, and a null text skips its side. Each box is a border fill with an inner fill
   * inset by one pixel, and the label is centred. Example: a 30-pixel label in a 50-pixel box
   * starts 10 pixels in.
   */
  public final void paint(Graphics dc, String left, String right) {
    int widget = 0;
    if (left != null) {
      widget = this.popupSize[0];
      dc.setColor(8079400);
      dc.fillRect(0, getHeight() - this.popupSize[1], this.popupSize[0], this.popupSize[1]);
      dc.setColor(15654056);
      dc.fillRect(1, getHeight() - this.popupSize[1] + 1, this.popupSize[0] - 2, this.popupSize[1] - 2);
      this.fontSet.setColor(0);
      this.fontSet.drawString(dc, left, (widget - this.fontSet.stringWidth(left)) / 2, getHeight() - this.fontSet.getHeight() - 1);
    }
    if (right != null) {
      widget = this.popupSize[0];
      dc.setColor(8079400);
      dc.fillRect(getWidth() - this.popupSize[0], getHeight() - this.popupSize[1], this.popupSize[0], this.popupSize[1]);
      dc.setColor(15654056);
      dc.fillRect(getWidth() - this.popupSize[0] + 1, getHeight() - this.popupSize[1] + 1, this.popupSize[0] - 2, this.popupSize[1] - 2);
      this.fontSet.setColor(0);
      this.fontSet.drawString(dc, right, getWidth() - widget + (widget - this.fontSet.stringWidth(right)) / 2, getHeight() - this.fontSet.getHeight() - 1);
    }
  }

  public final void KEYPRESSED(int code) {
    super.KEYPRESSED(code);
    // This runs before the scroll check, so the key that clears waiting also turns off scrolling
    // for the rest of the card view.
    if (this.gameUI != null && this.gameUI.progress == 100 && this.waiting && (code == -20 || code == 53)) this.waiting = false; 
    // Paging only happens while waiting and only when the description has more lines than a page.
    // Example: 7 lines with pageSize 3 lets listTop run from 0 to 4.
    if (this.waiting && this.descLines[this.cardIndex].length > this.pageSize) {
      if (code == -6) {
        // Code -6 moves down one line and -1 moves up one, clamped at both ends.
        this.listTop = Math.min(this.descLines[this.cardIndex].length - this.pageSize, ++this.listTop);
      } else if (code == -1) this.listTop = Math.max(0, --this.listTop); 
    }
  }

  public final void drawBackground(Graphics dc) {
    dc.setColor(7095296);
    dc.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Two views, chosen by showCards. The card view draws a random card in three slots with arrows,
   * a page of its description, a scroll bar when the text overflows, and then a progress bar or,
   * once progress is 100 while waiting, a blinking prompt. The other view moves two animated
   * sprites along a progress bar. progress is read as a percentage.
   */
  public final void paintTransition(Graphics dc, int progress) {
    drawBackground(dc);
    this.popups.drawPopup(dc, this.centerPos[0], this.centerPos[1], false, false, null, false, false);
    if (this.showCards) {
      if (this.cardIndex == -1) {
        // Picked only once per command; later frames reuse the same index.
        this.cardIndex = Math.abs(random.nextInt()) % 3;
        this.blinkCount = 0;
      } 
      this.sprites[this.cardMap[this.cardIndex][0]].setFrame(this.cardColor[this.cardIndex][0]);
      this.sprites[this.cardMap[this.cardIndex][0]].setPosition(this.levelPos[0][0], this.levelPos[0][1]);
      this.sprites[this.cardMap[this.cardIndex][0]].paint(dc);
      this.sprites[this.cardMap[this.cardIndex][1]].setFrame(this.cardColor[this.cardIndex][1]);
      this.sprites[this.cardMap[this.cardIndex][1]].setPosition(this.levelPos[1][0], this.levelPos[1][1]);
      this.sprites[this.cardMap[this.cardIndex][1]].paint(dc);
      this.sprites[this.cardMap[this.cardIndex][2]].setFrame(this.cardColor[this.cardIndex][2]);
      this.sprites[this.cardMap[this.cardIndex][2]].setPosition(this.levelPos[2][0], this.levelPos[2][1]);
      this.sprites[this.cardMap[this.cardIndex][2]].paint(dc);
      // Sprite 0 frames 5 and 4 are drawn 10 pixels left of slots 1 and 2.
      this.sprites[0].setFrame(5);
      this.sprites[0].setPosition(this.levelPos[1][0] - 10, this.levelPos[1][1]);
      this.sprites[0].paint(dc);
      this.sprites[0].setFrame(4);
      this.sprites[0].setPosition(this.levelPos[2][0] - 10, this.levelPos[2][1]);
      this.sprites[0].paint(dc);
      this.fontSet.setColor(0);
      for (int i = 0; i < Math.min(this.pageSize, this.descLines[this.cardIndex].length); i++) {
        // Draws at most one page starting at listTop, so listTop + pageSize must not exceed the
        // line count.
        this.fontSet.drawString(dc, this.descLines[this.cardIndex][i + this.listTop], this.bodyPos[0], this.bodyPos[1] + 1 + i * (this.fontSet.getHeight() - lineGap));
      }
      if (this.descLines[this.cardIndex].length > this.pageSize) {
        // Thumb height and position split the track into length - pageSize + 1 steps. Example: 7
        // lines, pageSize 3 and height 11 give a 33-pixel track with 5 steps; at listTop 2 the
        // thumb sits 33 * 2 / 5 = 13 down and is 33 / 5 = 6 tall.
        int tmpHeight = this.pageSize * (this.fontSet.getHeight() - lineGap);
        dc.setColor(trackColors[0]);
        dc.fillRect(PagedList.dimensions[0] + (getWidth() - PagedList.dimensions[0]) / 2, this.bodyPos[1], 2, tmpHeight);
        dc.setColor(6964510);
        dc.fillRect(PagedList.dimensions[0] + (getWidth() - PagedList.dimensions[0]) / 2 - 1, this.bodyPos[1] - 1, 4, tmpHeight + 2);
        dc.setColor(trackColors[1]);
        dc.fillRect(PagedList.dimensions[0] + (getWidth() - PagedList.dimensions[0]) / 2, this.bodyPos[1] + tmpHeight * this.listTop / (this.descLines[this.cardIndex].length - this.pageSize + 1), 2, tmpHeight / (this.descLines[this.cardIndex].length - this.pageSize + 1));
      }
      if (progress == 100 && this.waiting) {
        // blinkCount / 3 % 2 shows the prompt for counts 0-2, hides it for 3-5, and so on.
        if (this.blinkCount / 3 % 2 == 0) this.fontSet.drawString(dc, this.proceed, getWidth() / 2 - this.fontSet.stringWidth(this.proceed) / 2, this.meterPos[1] - lineGap);
        this.blinkCount++;
      } else {
        dc.setColor(196608);
        dc.fillRect((getWidth() - this.meterSize[0]) / 2, this.meterPos[1], this.meterSize[0], this.meterSize[1]);
        dc.setColor(12849949);
        // The fill grows with progress; at 50, (110 - 2) * 50 / 100 = 54 pixels.
        dc.fillRect((getWidth() - this.meterSize[0]) / 2 + 1, this.meterPos[1], (this.meterSize[0] - 2) * progress / 100, this.meterSize[1] - 2);
      } 
    } else {
      // two-frame animation, switching every three calls
      if (this.maskCounter < 3) {
        // Trace after the first pass: counts 1-2 give frame 0, counts 3-5 give frame 1, count 6
        // keeps frame 1 and resets the counter to 0 before it is incremented to 1.
        this.maskIndex = 0;
      } else if (this.maskCounter >= 3 && this.maskCounter < 6) {
        this.maskIndex = 1;
      } else this.maskCounter = 0; 
      this.maskCounter++;
      // Travel distance for the walkers. Example: with a 16-pixel sprite 0, 110 - 32 - 5 = 73, so
      // at progress 100 both have moved 73 pixels right.
      int tmpIndex = this.meterSize[0] - this.sprites[0].width * 2 + this.lifeOffset[0];
      this.sprites[3].setFrame(3 + this.maskIndex);
      this.sprites[3].setPosition((getWidth() - this.meterSize[0]) / 2 + tmpIndex * progress / 100, this.meterPos[0] - this.sprites[3].height + this.lifeOffset[1]);
      this.sprites[3].paint(dc);
      this.sprites[1].setFrame(7 + this.maskIndex);
      // The second walker stays ahead of the first by its own width plus 5.
      this.sprites[1].setPosition((getWidth() - this.meterSize[0]) / 2 + this.sprites[1].width - this.lifeOffset[0] + tmpIndex * progress / 100, this.meterPos[0] - this.sprites[1].height + this.lifeOffset[1]);
      this.sprites[1].paint(dc);
      dc.setColor(196608);
      // The bar sits below the walkers, one meter height under the bottom of sprite 0.
      dc.fillRect((getWidth() - this.meterSize[0]) / 2, this.meterPos[0] + this.sprites[0].height + this.meterSize[1], this.meterSize[0], this.meterSize[1]);
      dc.setColor(12849949);
      dc.fillRect((getWidth() - this.meterSize[0]) / 2 + 1, this.meterPos[0] + this.sprites[0].height + this.meterSize[1] + 1, (this.meterSize[0] - 2) * progress / 100, this.meterSize[1] - 2);
    } 
  }

  public final Sprite loadSprite(String key, int frames, int channels) {
    return Sprite.fromBytes(this.loader.readBytes(key), frames, channels);
  }

  public final Sprite loadSpriteSimple(String key) {
    return Sprite.fromBytes(this.loader.readBytes(key));
  }

  public final Image loadImage(String key) {
    byte[] value = this.loader.readBytes(key);
    // Decodes the raw bytes with Image.createImage.
    return Image.createImage(value, 0, value.length);
  }

  /**
   * Grid resources sit under "_" + key. The first two bytes give the row and column counts, and
   * the cells follow in row order. Example: header {2, 3} is followed by six bytes, and row 1
   * starts at offset 5.
   */
  public final byte[][] loadByteGrid(String key) {
    byte[] value = this.loader.readBytes(new StringBuffer().append("_").append(key).toString());
    if (value == null) return null; 
    byte[][] grid = new byte[value[0]][value[1]];
    for (int i = 0; i < grid.length; i++) {
      System.arraycopy(value, 2 + i * grid[0].length, grid[i], 0, grid[0].length);
    }
    return grid;
  }

  public final byte[] loadBytes(String key) {
    return this.loader.readBytes(new StringBuffer().append("_").append(key).toString());
  }

  public final int[][] loadIntGrid(String key) {
    byte[] value = loadBytes(key);
    if (value == null) return null; 
    // Same layout as loadByteGrid; each cell byte is widened to an int with its sign.
    int[][] grid = new int[value[0]][value[1]];
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++)
        grid[i][j] = value[2 + i * grid[0].length + j]; 
    } 
    return grid;
  }

  public final String getText(String key) {
    String value = "";
    // Text resources sit under "~" + key and are decoded as UTF-8, then passed through formatText.
    byte[] rawData = this.loader.readBytes(new StringBuffer().append("~").append(key).toString());
    if (rawData == null) return key; 
    try {
      value = new String(rawData, "UTF-8");
    } catch (Exception e) {}
    // value still holds the literal "" only when there was no data or decoding threw, so in those
    // cases the key itself is returned.
    if (value != "") return formatText(value); 
    return key;
  }

  /**
   * Stores and flushes at once, unlike the in-memory score and coins.
   */
  public final void setDifficulty(byte mode) {
    this.mode = mode;
    setInt(KEY_DIFFICULTY, mode);
    commitSave();
  }

  public final void saveProgress() {
    saveRecord();
    // The record is updated with the current level before level moves on; the last, 9, stays.
    if (level < 9) level++;
    setInt(KEY_PROGRESS, level);
    // Cards are split into two parallel byte arrays, the form loadCards reads back.
    byte[][] dimensions = new byte[2][this.cards.size()];
    for (int i = 0; i < this.cards.size(); i++) {
      dimensions[0][i] = ((byte[])this.cards.elementAt(i))[0];
      dimensions[1][i] = ((byte[])this.cards.elementAt(i))[1];
    } 
    this.db.put(KEY_CARDS_1, dimensions[0]);
    this.db.put(KEY_CARDS_2, dimensions[1]);
    setInt(KEY_LIVES, this.lives);
    setInt(KEY_COINS, this.coins);
    setInt(KEY_SCORE, this.score);
    // A single flush covers progress, cards, lives, coins and score; saveRecord has already
    // flushed the records.
    commitSave();
  }

  public final void saveRecord() {
    updateRecord(mode, level);
    setString(KEY_RECORDS, this.records);
    commitSave();
  }

  public final void addScore(int increment) {
    // Changes memory only; the total is stored by saveProgress.
    this.score += increment;
  }

  public final void startLevel() {
    // Picks map 0..9. LevelData gets this index, but maps 7 and 1 take their tile data from 6 and
    // 0.
    int tmpLevel = Math.abs(random.nextInt()) % 10;
    this.levelData = new LevelData(this, "", "", tmpLevel);
    this.rows = this.levelData.getMapInfo(0);
    this.cols = this.levelData.getMapInfo(1);
    this.sheet = loadImage("21");
    // Both layers share the 24x24 tile sheet "21" and the row and column counts from LevelData.
    // The background is added first.
    this.background = new TiledLayer(this.cols, this.rows, this.sheet, 24, 24);
    this.foreground = new TiledLayer(this.cols, this.rows, this.sheet, 24, 24);
    this.mapScroller = new MapScroller(getWidth(), getHeight(), null, null, null);
    this.mapScroller.cursorVisible = false;
    this.mapScroller.inputEnabled = false;
    this.mapScroller.addLayer(this.background);
    this.mapScroller.addLayer(this.foreground);
    int secondIndex = 0;
    int firstIndex = tmpLevel;
    if (tmpLevel == 7) firstIndex = 6; 
    if (tmpLevel == 1) firstIndex = 0; 
    byte[] bytes1 = loadBytes(new StringBuffer().append("g").append(firstIndex).toString());
    for (int i = 0; i < this.rows; i++) {
      for (int j = 0; j < this.cols; j++) {
        // Cells are filled in row order from "_g<n>" for the background and "_t<n>" for the
        // foreground.
        this.background.setCell(j, i, bytes1[secondIndex]);
        secondIndex++;
      } 
    } 
    byte[] bytes2 = loadBytes(new StringBuffer().append("t").append(firstIndex).toString());
    secondIndex = 0;
    for (int k = 0; k < this.rows; k++) {
      for (int l = 0; l < this.cols; l++) {
        this.foreground.setCell(l, k, bytes2[secondIndex]);
        secondIndex++;
      } 
    } 
    this.mapScroller.scrollStep = 2;
  }

  /**
   * Advances the scroller. When the view rests exactly on a corner, it starts the move to the next
   * corner in a fixed loop of four; between corners only update runs. Example: 20 columns on a
   * 176-pixel screen give limitX = -480 + 176 = -304.
   */
  public final void scrollMap() {
    this.mapScroller.update();
    int limitX = -this.cols * 24 + getWidth();
    int limitY = -this.rows * 24 + getHeight();
    // move around the map corners in turn
    if (this.mapScroller.getMapX() == 0 && this.mapScroller.getMapY() == 0) {
      this.mapScroller.startMove(this.cols * 24, 0);
    } else if (this.mapScroller.getMapY() == 0 && this.mapScroller.getMapX() == limitX) {
      this.mapScroller.startMove(this.cols * 24, this.rows * 24);
    } else if (this.mapScroller.getMapY() == limitY && this.mapScroller.getMapX() == limitX) {
      this.mapScroller.startMove(0, this.rows * 24);
    } else if (this.mapScroller.getMapY() == limitY && this.mapScroller.getMapX() == 0) {
      this.mapScroller.startMove(0, 0);
    } 
  }

  public final void drawMap(Graphics dc) {
    this.mapScroller.paint(dc);
  }

  /**
   * Assumes startLevel has run, since the scroller and level data are released here. After this
   * call, scrollMap and drawMap need a new startLevel.
   */
  public final void dispose() {
    this.sheet = null;
    this.background = null;
    this.foreground = null;
    this.mapScroller.release();
    this.mapScroller = null;
    this.levelData.release();
    this.levelData = null;
  }

}
