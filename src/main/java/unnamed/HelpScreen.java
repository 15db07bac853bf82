/*
 * Runs a shop where the player buys, upgrades and sells items. Items are two-byte records {type,
 * level} kept in the app's shared cards vector and paid for from the app's coin total. load copies
 * texts, sprites and counts from GameScreen. onKeyPressed picks a main-menu row or moves the
 * selection within a list, onKeyEvent validates and confirms each action through yes/no, OK and
 * Back commands, and paint draws either the main menu or drawItemPanel. The byte state picks the
 * view (0 main menu, 1 buy, 2 upgrade, 3 sell), and coin and hero changes are written back to
 * GameScreen as soon as they happen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen {
  public FontSet font;
  public PagedList menu;
  /**
   * View selector: 0 is the main menu, 1 the buy list, 2 the upgrade list and 3 the sell list;
   * statusMessages[state - 1] relies on this numbering.
   */
  private byte state;
  private String[] titles = new String[5];
  private String title;
  private String[] itemNames = new String[5];
  private String[] footerLabels = new String[3];
  private String[] messages = new String[5];
  private String[] statusMessages = new String[4];
  /**
   * Passed as the popup height offset: index 0 for the main menu and the message overlay, index 1
   * for the item panel.
   */
  private int[] menuOffsets = new int[]{90, 90};
  private int[] menuBounds = new int[]{8, 30, 100, 70};
  private int[] panelSize = new int[]{110, 86};
  private int[] iconOffset = new int[]{54, 28};
  /**
   * Arrow geometry used by drawItemPanel: [0] is the inset from each screen edge, [1] the triangle
   * size and [2] its top y.
   */
  private int[] arrowSize = new int[]{20, 10, 40};
  private int[] textOffset = new int[]{10, 60};
  private int menuTop = 5;
  private int titleY = 13;
  /**
   * [0] positions the coin gauge sprite; [0] of the second pair, plus 5, is the x of the slots
   * used/limit text.
   */
  private int[][] gaugePositions = new int[][]{{9, 88}, {76, 88}};
  /**
   * Replaced in load by the app's own vector, so adding, removing or changing records here changes
   * the app's list; each element is a byte[]{type, level}.
   */
  private Vector upgrades = new Vector();
  private int level;
  private Sprite cursorSprite;
  private Sprite[] sprites;
  private Sprite progressBar;
  private int[] itemTypes;
  private int[] typeCounts;
  private int selection;
  private int slotsUsed;
  private byte heroLevel;
  /**
   * Snapshot of the list shown in states 2 and 3; its rows are the same byte arrays held in
   * upgrades, and the upgrade list gets one extra row for the hero.
   */
  private byte[][] selectedItems;
  private int coins;
  /**
   * Buy price by buy-list index, e.g. buying index 3 costs 300.
   */
  private int[] stepCosts = new int[]{100, 100, 100, 300};
  /**
   * Sell refunds indexed by 4 * item level + typeToIndex(type); a level-1 item of type 5 gives 4 *
   * 1 + 2 = 6, so a refund of 150.
   */
  private int[] costTable = new int[]{
      80, 80, 80, 230,
      150, 150, 150, 300,
      200, 200, 200, 350,
      250, 250, 250, 400
  };
  /**
   * Upgrade price by typeToIndex(type); the hero row has type 0, so index 4 and a price of 300.
   */
  private int[] upgradeCosts = new int[]{200, 200, 200, 250, 300};
  /**
   * Maximum slots by level, counting the hero; at level 0 the hero plus two items fill the 3
   * slots.
   */
  private int[] slotLimits = new int[]{3, 3, 5, 7, 8, 9, 9, 9, 9, 9};
  private int[] spriteFrames = new int[]{3, 12, 3, 3, 3};
  private boolean showingMessage;
  private boolean showingPrompt;
  /**
   * Set once anything was bought or upgraded, or when coins are under 100; when set, leaving
   * through main-menu row 3 saves without asking first.
   */
  private boolean confirmed;
  /**
   * animDelta is the signed coin change that floats above the coin count while animStep climbs
   * from 0 to 15.
   */
  private boolean animating;
  private int animDelta;
  private int animStep;

  /**
   * The app must be a GameScreen; the font and the shared popup list are cached here and used by
   * every drawing and menu call.
   */
  public HelpScreen(BaseCanvas canvas) {
    super("h", null, null, canvas);
    this.font = ((GameScreen)this.app).fontSet;
    this.menu = ((GameScreen)this.app).popups;
  }

  /**
   * Loads texts, sprites and counts in order, reporting loading progress through setProgress from
   * 20 up to 100.
   */
  public final void load() {
    this.level = ((GameScreen)this.app).level;

    for(int i = 0; i < this.titles.length; ++i) {
      this.titles[i] = ((GameScreen)this.app).getText("A" + i);
    }

    this.title = ((GameScreen)this.app).getText("A18");
    // itemNames ends up indexed the same way as typeToIndex results, so
    // itemNames[typeToIndex(type)] names a record.
    int[] refs = new int[]{4, 6, 5, 11, 0};

    int i;
    for(i = 0; i < refs.length; ++i) {
      this.itemNames[i] = ((GameScreen)this.app).getText("H" + refs[i]);
    }

    this.setProgress(20);

    for(i = 0; i < this.footerLabels.length; ++i) {
      this.footerLabels[i] = ((GameScreen)this.app).getText("A" + (5 + i));
    }

    this.setProgress(25);

    for(i = 0; i < this.messages.length; ++i) {
      this.messages[i] = ((GameScreen)this.app).getText("A" + (9 + i));
    }

    for(i = 0; i < this.statusMessages.length; ++i) {
      this.statusMessages[i] = ((GameScreen)this.app).getText("A" + (14 + i));
    }

    this.setProgress(35);
    // The second rectangle starts at the right edge of menuBounds (8 + 100 = 108) and shares its
    // top and height; this same call is repeated whenever the screen returns to state 0.
    this.menu.setItems(this.titles, this.menuBounds, GameScreen.labelBox, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, true, false, null);
    this.upgrades = ((GameScreen)this.app).cards;
    this.setProgress(40);
    this.setProgress(60);
    // Slots 0 to 2 reuse sprites owned by the app, and slots 3 and 4 are loaded here; unload
    // treats the two groups differently.
    this.sprites = new Sprite[5];
    this.sprites[0] = ((GameScreen)this.app).sprites[3];
    this.sprites[1] = ((GameScreen)this.app).sprites[3];
    this.sprites[2] = ((GameScreen)this.app).sprites[2];
    this.sprites[3] = ((GameScreen)this.app).loadSprite("j", 5, 2);
    this.sprites[4] = ((GameScreen)this.app).loadSprite("g", 5, 2);
    this.setProgress(70);
    this.progressBar = ((GameScreen)this.app).loadSprite("9", 5, 1);
    this.progressBar.setFrame(3);
    this.progressBar.setPosition(this.gaugePositions[0][0], this.gaugePositions[0][1]);
    this.setProgress(80);
    // The buy list grows with the level and is capped at four entries: level 2 gives {4, 6}, and
    // level 4 or above gives all four types.
    this.itemTypes = new int[Math.min(this.level, 4)];
    int[] typeRefs = new int[]{4, 6, 5, 15};

    for(i = 0; i < this.itemTypes.length; ++i) {
      this.itemTypes[i] = typeRefs[i];
    }

    this.typeCounts = new int[this.itemTypes.length];

    // Counts owned items per buyable type; records of any other type, including the hero type 0,
    // are not counted.
    for(i = 0; i < this.upgrades.size(); ++i) {
      byte val = ((byte[])this.upgrades.elementAt(i))[0];
      if (val == 4) {
        ++this.typeCounts[0];
      } else if (val == 6) {
        ++this.typeCounts[1];
      } else if (val == 5) {
        ++this.typeCounts[2];
      } else if (val == 15) {
        ++this.typeCounts[3];
      }
    }

    // The +1 counts the hero along with the upgrades. It is compared against
    // slotLimits[level].
    this.slotsUsed = this.upgrades.size() + 1;
    this.heroLevel = ((GameScreen)this.app).lives;
    this.coins = ((GameScreen)this.app).coins;
    this.setProgress(100);
  }

  /**
   * Advances the floating coin text one pixel per tick for 16 ticks after a purchase, sale or
   * upgrade, then stops drawing it.
   */
  public final void update() {
    if (this.animating) {
      if (this.animStep < 15) {
        ++this.animStep;
        return;
      }

      this.animating = false;
    }

  }

  /**
   * Incoming messages, key releases and held keys do nothing on this screen; only presses and
   * command events drive it.
   */
  public final void onMessage(LineBuffer buffer) {
  }

  public final void onKeyReleased(int[] params) {
  }

  public final void onKeyHeld(int[] params) {
  }

  public final void onKeyPressed(int[] params) {
    // Main-menu input is taken only once the popup reports finished; code -20 acts on the selected
    // row and every other code is passed to the menu's own navigation.
    if (this.state == 0 && this.menu.finished) {
      if (params[0] == -20) {
        int sub;
        switch (this.menu.selectedRow) {
          case 0:
            // Row 0 opens the buy list at its first entry with Buy and Back commands.
            this.menu.resetState();
            this.selection = 0;
            this.state = 1;
            this.showPrompt(GameScreen.buyText, GameScreen.backText);
            return;
          case 1:
            this.menu.resetState();
            // One extra row beyond the upgrades: type 0 with the level taken from heroLevel. It
            // lets the upgrade list also offer the hero, which is why navigation in state 2
            // allows selection up to upgrades.size().
            this.selectedItems = new byte[this.upgrades.size() + 1][2];

            for(int i = 0; i < this.selectedItems.length - 1; ++i) {
              this.selectedItems[i] = (byte[])this.upgrades.elementAt(i);
            }

            this.selectedItems[this.selectedItems.length - 1][1] = this.heroLevel;
            this.selectedItems[this.selectedItems.length - 1][0] = 0;
            this.selection = 0;
            this.state = 2;
            this.showPrompt(GameScreen.upgradeText, GameScreen.backText);
            return;
          case 2:
            this.menu.resetState();
            // The sell list holds only the owned items, without the hero row.
            this.selectedItems = new byte[this.upgrades.size()][2];

            for(sub = 0; sub < this.upgrades.size(); ++sub) {
              this.selectedItems[sub] = (byte[])this.upgrades.elementAt(sub);
            }

            this.selection = 0;
            this.state = 3;
            this.showPrompt(GameScreen.sellText, GameScreen.backText);
            // With nothing to sell, the list is replaced by a notice and only Back is offered.
            if (this.upgrades.size() == 0) {
              this.showingPrompt = true;
              this.menu.setText(this.messages[4], this.menuBounds, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, false);
              this.showPrompt(null, GameScreen.backText);
              return;
            }
            break;
          case 3:
            // Row 3 leaves the shop; when nothing was bought or upgraded and there are at least
            // 100 coins it first asks a yes/no question, and Yes then saves and leaves in
            // onKeyEvent.
            if (!this.confirmed && this.coins < 100) {
              this.confirmed = true;
            }

            if (!this.confirmed) {
              this.showingMessage = true;
              this.menu.setText(this.statusMessages[3], this.menuBounds, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, false);
              this.showPrompt(GameScreen.yesText, GameScreen.noText);
            } else {
              ((GameScreen)this.app).sendSave();
              super.app.setScreen(this.nextScreen);
            }

            return;
          case 4:
            this.menu.resetState();
            // Row 4 sends a continue message to the app before leaving without saving.
            super.app.handleMessage(LineBuffer.create(GameScreen.keyContinue, new byte[][]{"a".getBytes()}));
            super.app.setScreen(this.nextScreen);
          default:
        }

      } else {
        this.menu.navigate(params);
      }
    } else if (!this.showingMessage && (this.state == 1 || this.state == 3 || this.state == 2)) {
      if (params[0] == -2) {
        this.selection = Math.max(0, --this.selection);
      } else if (params[0] == -5) {
        // Upper bounds: the last buyable type in state 1, the last owned item in state 3, and one
        // past it in state 2 for the hero row.
        int maxIndex;
        if (this.state == 1) {
          maxIndex = this.itemTypes.length - 1;
        } else if (this.state == 3) {
          maxIndex = this.upgrades.size() - 1;
        } else {
          maxIndex = this.upgrades.size();
        }

        this.selection = Math.min(maxIndex, ++this.selection);
      }

    }
  }

  public final void onKeyEvent(int id, String command) {
    // Back in a list view restores the main menu, clears the command labels and resets the
    // selection.
    if (GameScreen.backText.equals(command)) {
      if (this.state == 1 || this.state == 3 || this.state == 2) {
        this.showingPrompt = false;
        this.menu.resetState();
        this.state = 0;
        this.menu.setItems(this.titles, this.menuBounds, GameScreen.labelBox, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, true, false, null);
        this.showPrompt(null, null);
        this.selection = 0;
      }
    } else if (!GameScreen.buyText.equals(command) && !GameScreen.sellText.equals(command) && !GameScreen.upgradeText.equals(command)) {
      if (GameScreen.yesText.equals(command)) {
        this.showingMessage = false;
        if (this.state == 1) {
          this.confirmed = true;
          // The slot limit is checked again here; the coin check was already made when Buy was
          // pressed.
          if (this.slotsUsed < this.slotLimits[this.level]) {
            this.coins -= this.stepCosts[this.selection];
            ((GameScreen)this.app).coins = this.coins;
            ++this.slotsUsed;
            ++this.typeCounts[this.selection];
            int existingPos = -1;

            // insert the new item after the last one of the same type, or append it
            for(int i = 0; i < this.upgrades.size(); ++i) {
              // existingPos marks the latest matching record, and the first later record that does
              // not match receives the insert; buying type 4 into [4, 4, 6] gives [4, 4, 4, 6],
              // while buying 4 into [6] appends.
              if (((byte[])this.upgrades.elementAt(i))[0] == this.indexToType(this.selection)) {
                existingPos = i;
              }

              if (existingPos != -1 && i > existingPos) {
                this.upgrades.insertElementAt(new byte[]{this.indexToType(this.selection), 0}, i);
                break;
              }

              if (existingPos == this.upgrades.size() - 1 || existingPos == -1 && i == this.upgrades.size() - 1) {
                this.upgrades.addElement(new byte[]{this.indexToType(this.selection), 0});
                break;
              }
            }

            // An empty list skips the loop above, so the first item is added here.
            if (this.upgrades.size() == 0) {
              this.upgrades.addElement(new byte[]{this.indexToType(this.selection), 0});
            }

            this.showPrompt(GameScreen.buyText, GameScreen.backText);
            this.animating = true;
            this.animDelta = -this.stepCosts[this.selection];
            this.animStep = 0;
          }
        } else if (this.state == 3) {
          if (this.upgrades.size() > 0) {
            // The refund depends on both the item's type and its current level, so a sold upgraded
            // item returns more.
            int typeIndex = this.typeToIndex(this.selectedItems[this.selection][0]);
            int refund = this.costTable[4 * this.selectedItems[this.selection][1] + typeIndex];
            this.coins += refund;
            ((GameScreen)this.app).coins = this.coins;
            if (this.typeCounts[typeIndex] > 0) {
              --this.typeCounts[typeIndex];
            }

            --this.slotsUsed;
            this.upgrades.removeElementAt(this.selection);
            // After removal the selection steps back one, clamped at 0, so it stays inside the
            // shorter list.
            this.selection = Math.max(0, --this.selection);
            this.showPrompt(GameScreen.sellText, GameScreen.backText);
            if (this.upgrades.size() > 0) {
              this.selectedItems = new byte[this.upgrades.size()][2];

              for(int i = 0; i < this.upgrades.size(); ++i) {
                this.selectedItems[i] = (byte[])this.upgrades.elementAt(i);
              }

              this.animating = true;
              this.animDelta = refund;
              this.animStep = 0;
            } else {
              this.showingPrompt = true;
              this.menu.setText(this.messages[4], this.menuBounds, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, false);
              this.showPrompt(null, GameScreen.backText);
              return;
            }
          }
        } else if (this.state == 2) {
          this.confirmed = true;
          // Rows below upgrades.size() raise that record's level in place; the last row is the
          // hero.
          if (this.slotsUsed > 0) {
            this.animating = true;
            this.animDelta = -this.upgradeCosts[this.typeToIndex(this.selectedItems[this.selection][0])];
            this.animStep = 0;
            this.coins -= this.upgradeCosts[this.typeToIndex(this.selectedItems[this.selection][0])];
            ((GameScreen)this.app).coins = this.coins;
            int sub;
            // The rows share arrays with upgrades, so the increment already shows in
            // selectedItems; the loop re-links them anyway.
            if (this.selection < this.upgrades.size()) {
              ++((byte[])this.upgrades.elementAt(this.selection))[1];

              for(sub = 0; sub < this.upgrades.size(); ++sub) {
                this.selectedItems[sub] = (byte[])this.upgrades.elementAt(sub);
              }
            } else {
              // The extra row raises heroLevel and passes it to the app through setLives, not
              // through the upgrades list.
              ++this.heroLevel;
              ++this.selectedItems[this.selectedItems.length - 1][1];
              ((GameScreen)this.app).setLives(this.heroLevel);
            }

            this.showPrompt(GameScreen.upgradeText, GameScreen.backText);
          }
        } else {
          ((GameScreen)this.app).sendSave();
          super.app.setScreen(this.nextScreen);
        }
      } else if (GameScreen.noText.equals(command)) {
        this.showingMessage = false;
        if (this.state == 1) {
          this.showPrompt(GameScreen.buyText, GameScreen.backText);
        } else if (this.state == 3) {
          this.showPrompt(GameScreen.sellText, GameScreen.backText);
        } else if (this.state == 2) {
          this.showPrompt(GameScreen.upgradeText, GameScreen.backText);
        } else {
          // No with no list open cancels leaving and redraws the main menu.
          this.state = 0;
          this.menu.setItems(this.titles, this.menuBounds, GameScreen.labelBox, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, true, false, null);
          this.showPrompt(null, null);
          this.selection = 0;
        }
      } else if (GameScreen.okText.equals(command)) {
        // OK dismisses a validation notice and restores that list's action and Back commands.
        this.showingPrompt = false;
        if (this.state == 1) {
          this.showPrompt(GameScreen.buyText, GameScreen.backText);
        } else if (this.state == 3) {
          this.showPrompt(GameScreen.sellText, GameScreen.backText);
        } else if (this.state == 2) {
          this.showPrompt(GameScreen.upgradeText, GameScreen.backText);
        }
      }
    } else {
      // This branch handles the action commands (buyText, sellText, upgradeText). It validates
      // first. If the action is allowed it asks for confirmation with statusMessages[state - 1],
      // which needs states 1..3. Otherwise it shows the reason with a prompt that returns to the
      // same list.
      this.showingPrompt = false;
      // lifeCost is never read; message stays empty when the action is allowed.
      String message = "";
      int lifeCost = 0;
      if (this.state == 1) {
        // A full slot count is reported before a lack of coins, so with both true the player sees
        // messages[2].
        int remaining = this.coins - this.stepCosts[this.selection];
        if (this.slotsUsed == this.slotLimits[this.level]) {
          this.showingPrompt = true;
          message = this.messages[2];
        } else if (remaining < 0) {
          this.showingPrompt = true;
          message = this.messages[1];
        }
      } else if (this.state == 3 && this.upgrades.size() == 0) {
        this.showingPrompt = true;
        message = this.messages[4];
      } else if (this.state == 2) {
        int remaining = this.coins - this.upgradeCosts[this.typeToIndex(this.selectedItems[this.selection][0])];
        // Level 3 is the highest an item can be upgraded to; that check comes before the coin
        // check.
        if (this.selectedItems[this.selection][1] == 3) {
          this.showingPrompt = true;
          message = this.messages[3];
        } else if (remaining < 0) {
          this.showingPrompt = true;
          message = this.messages[0];
        }
      }

      if (!this.showingPrompt) {
        this.showPrompt(GameScreen.yesText, GameScreen.noText);
        this.showingMessage = true;
        this.menu.setText(this.statusMessages[this.state - 1], this.menuBounds, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, false);
      } else {
        this.menu.setText(message, this.menuBounds, new int[]{this.menuBounds[0] + this.menuBounds[2], this.menuBounds[1], GameScreen.panelRect[2], this.menuBounds[3]}, false);
        // The empty-sell notice offers Back, which returns to the main menu, while the other
        // notices offer OK, which stays in the same list.
        if (this.state == 3) {
          this.showPrompt(null, GameScreen.backText);
        } else {
          this.showPrompt(null, GameScreen.okText);
        }
      }

    }
  }

  /**
   * Draws the background, then either the main menu with the title or the item panel for the
   * current list, then any open question or notice on top, then the commands.
   */
  public final void paint(Graphics g) {
    ((GameScreen)this.app).drawBackground(g);
    if (this.state == 0) {
      if (!this.showingMessage) {
        this.menu.drawPopup(g, this.menuTop, this.menuOffsets[0], true, false, null, true, true);
        if (this.menu.finished) {
          this.font.setStyle(0);
          // The title shows the level counted from one, so level 0 reads as 1.
          String val = this.title + " " + (this.level + 1);
          this.font.drawString(g, val, (super.app.getWidth() - this.font.stringWidth(val)) / 2, this.titleY);
        }
      }
    } else {
      String name = "";
      String selectedName = "";
      int cost = 0;
      int count = 0;
      if (this.state == 1) {
        int selectedType = this.itemTypes[this.selection];
        if (this.itemTypes[this.selection] != 15) {
          name = this.itemNames[this.typeToIndex(selectedType)];
        } else {
          name = this.itemNames[3];
        }

        // In state 1 the sprite and its frame come from the buy-list index itself, since buy index
        // i matches typeToIndex of itemTypes[i].
        int type = this.selection;
        selectedName = this.titles[0];
        count = this.itemTypes.length;
        cost = this.stepCosts[this.selection];
        this.sprites[type].setFrame(this.spriteFrames[type]);
        this.drawItemPanel(g, this.state, this.menuOffsets[1], this.cursorSprite, selectedName, this.sprites[type], name, cost, count);
      } else if (this.state == 3) {
        count = this.upgrades.size();
        if (count > 0) {
          byte selectedType = this.selectedItems[this.selection][0];
          name = this.itemNames[this.typeToIndex(selectedType)];
          cost = this.costTable[4 * this.selectedItems[this.selection][1] + this.typeToIndex(selectedType)];
          selectedName = this.titles[2];
          int type = this.typeToIndex(selectedType);
          this.sprites[type].setFrame(this.spriteFrames[type]);
          this.drawItemPanel(g, this.state, this.menuOffsets[1], this.cursorSprite, selectedName, this.sprites[type], name, cost, count);
        }
      } else if (this.state == 2) {
        // The extra last row keeps type 0, so it uses index 4 for its name, price and sprite.
        count = this.upgrades.size() + 1;
        byte type = 0;
        if (this.selection < count - 1) {
          type = this.selectedItems[this.selection][0];
        }

        name = this.itemNames[this.typeToIndex(type)];
        cost = this.upgradeCosts[this.typeToIndex(type)];
        selectedName = this.titles[1];
        int typeIndex = this.typeToIndex(type);
        this.sprites[typeIndex].setFrame(this.spriteFrames[typeIndex]);
        this.drawItemPanel(g, this.state, this.menuOffsets[1], this.cursorSprite, selectedName, this.sprites[typeIndex], name, cost, count);
      }
    }

    // The overlay is centred vertically with the same formula as drawItemPanel, using the main
    // menu height.
    if (this.showingMessage || this.showingPrompt) {
      int offsetY = (super.app.getHeight() - this.menuOffsets[0] - this.menu.getMargin() * 2) / 2;
      this.menu.drawWithIndicator(g, offsetY, this.menuOffsets[0], null);
      this.menu.draw(g, true);
    }

    ((GameScreen)this.app).paint(g, leftCommand, rightCommand);
  }

  /**
   * Draws the item popup and, once it has finished, the sprite, the indicator or label, the name,
   * the price, the level dots, the browsing arrows, the coin and slot gauges and the floating coin
   * change.
   */
  public final void drawItemPanel(Graphics g, byte state, int menuOffset, Sprite selectionIndicator, String label, Sprite itemSprite, String itemName, int cost, int availableSlots) {
    // Centres the popup vertically: the free height left after its height and both margins,
    // halved.
    int offsetY = (super.app.getHeight() - menuOffset - this.menu.getMargin() * 2) / 2;
    this.menu.drawPopup(g, offsetY, menuOffset, true, false, null, false, false);
    if (this.menu.finished) {
      int offsetX = this.iconOffset[0];
      int posY = this.iconOffset[1];
      itemSprite.setPosition(offsetX, posY);
      itemSprite.paint(g);
      if (selectionIndicator != null) {
        if (state == 1) {
          selectionIndicator.setFrame(0);
        } else if (state == 2 || state == 3) {
          if (state == 3) {
            selectionIndicator.setFrame(2);
          } else {
            selectionIndicator.setFrame(1);
          }
        }

        selectionIndicator.paint(g);
      } else {
        // With no indicator sprite, the list title is centred horizontally instead.
        offsetX = (super.app.getWidth() - this.font.stringWidth(label)) / 2;
        posY = (super.app.getHeight() - this.menuOffsets[1]) / 2;
        this.font.drawString(g, label, offsetX, posY);
      }

      label = itemName;
      if (state == 3 || state == 2) {
        // Upgrade and sell entries are numbered from 1, so selection 0 reads "1. name".
        label = this.selection + 1 + ". " + itemName;
      }

      posY = 48;
      offsetX = (super.app.getWidth() - this.font.stringWidth(label)) / 2;
      this.font.drawString(g, label, offsetX, posY);
      offsetX = this.textOffset[0];
      posY = this.textOffset[1];
      label = this.footerLabels[0];
      this.font.drawString(g, label, offsetX, posY);
      offsetX += this.font.stringWidth(label + " ");
      this.font.drawString(g, "" + cost, offsetX, posY);
      if (state == 2 || state == 3) {
        offsetX = this.textOffset[0];
        // The level line sits 3 pixels below the price line.
        posY = this.textOffset[1] + 3 + this.font.getHeight();
        label = this.footerLabels[2];
        this.font.drawString(g, label, offsetX, posY);
        offsetX += this.font.stringWidth(label + " ");
        int itemHeight = this.font.getHeight();
        int pd = 5;

        // one dot per upgrade level
        for(int i = 0; i < this.selectedItems[this.selection][1]; ++i) {
          g.setColor(16411994);
          // Each dot is a 5-pixel circle with a 3-pixel circle of another colour inset by 1 pixel,
          // spaced 5 pixels apart.
          g.fillArc(offsetX + pd * i, posY + (itemHeight - pd) / 2, pd, pd, 0, 360);
          g.setColor(15463424);
          g.fillArc(offsetX + pd * i + 1, posY + (itemHeight - pd) / 2 + 1, pd - 2, pd - 2, 0, 360);
        }
      }

      g.setColor(14856300);
      // A right arrow shows while later entries exist and a left arrow whenever selection is above
      // 0; with one entry, or an empty list, no arrow is drawn.
      if (this.selection == 0 && availableSlots > 1) {
        // The right arrow starts at the screen width minus 20 minus 10 and points right.
        offsetX = super.app.getWidth() - this.arrowSize[0] - this.arrowSize[1];
        g.fillTriangle(offsetX, this.arrowSize[2], offsetX, this.arrowSize[2] + this.arrowSize[1], offsetX + this.arrowSize[1], this.arrowSize[2] + this.arrowSize[1] / 2);
      } else if (this.selection > 0) {
        g.fillTriangle(this.arrowSize[0], this.arrowSize[2] + this.arrowSize[1] / 2, this.arrowSize[0] + this.arrowSize[1], this.arrowSize[2], this.arrowSize[0] + this.arrowSize[1], this.arrowSize[2] + this.arrowSize[1]);
        if (this.selection < availableSlots - 1) {
          offsetX = super.app.getWidth() - this.arrowSize[0] - this.arrowSize[1];
          g.fillTriangle(offsetX, this.arrowSize[2], offsetX, this.arrowSize[2] + this.arrowSize[1], offsetX + this.arrowSize[1], this.arrowSize[2] + this.arrowSize[1] / 2);
        }
      }

      g.setColor(15576673);
      // The 2-pixel line is centred horizontally and placed at y 86.
      g.fillRect((super.app.getWidth() - this.panelSize[0]) / 2, this.panelSize[1], this.panelSize[0], 2);
      if (availableSlots > 0) {
        offsetX = this.progressBar.x + this.progressBar.width + 5;
        this.progressBar.paint(g);
        this.font.drawString(g, "" + this.coins, offsetX, 92);
        this.font.drawString(g, this.slotsUsed + "/" + this.slotLimits[this.level], this.gaugePositions[1][0] + 5, 92);
        if (this.animating) {
          // The change is drawn with a plus sign when positive, and it rises one pixel for each
          // animation step above the coin count.
          this.font.drawString(g, (this.animDelta > 0 ? "+" : "") + this.animDelta, offsetX, 92 - this.animStep - this.font.getHeight());
        }
      }
    }

  }

  /**
   * Maps an item type to its column in the cost and name tables: 4 to 0, 6 to 1, 5 to 2, 15 to 3
   * and the hero type 0 to 4; any other type gives 0.
   */
  private int typeToIndex(int type) {
    int index = 0;
    switch(type) {
      case 0:
        index = 4;
        break;
      case 4:
        index = 0;
        break;
      case 5:
        index = 2;
        break;
      case 6:
        index = 1;
        break;
      case 15:
        index = 3;
    }

    return index;
  }

  /**
   * Reverse of typeToIndex for the five known indexes; any other index gives type 0.
   */
  private byte indexToType(int index) {
    byte type = 0;
    switch(index) {
      case 0:
        type = 4;
        break;
      case 1:
        type = 6;
        break;
      case 2:
        type = 5;
        break;
      case 3:
        type = 15;
        break;
      case 4:
        type = 0;
    }

    return type;
  }

  /**
   * Drops every reference so the memory can be collected; sprites 0 to 2 belong to the app and are
   * only nulled, while sprites 3 and 4 and the progress bar were loaded here and are released
   * first.
   */
  public final void unload() {
    this.release(this.titles);
    this.titles = null;
    this.title = null;
    this.release(this.itemNames);
    this.itemNames = null;
    this.release(this.footerLabels);
    this.footerLabels = null;
    this.release(this.messages);
    this.messages = null;
    this.release(this.statusMessages);
    this.statusMessages = null;
    this.menuOffsets = null;
    this.menuBounds = null;
    this.panelSize = null;
    this.iconOffset = null;
    this.arrowSize = null;
    this.textOffset = null;
    this.release(this.gaugePositions);
    this.gaugePositions = null;
    this.upgrades = null;
    this.itemTypes = null;
    this.typeCounts = null;
    this.release(this.selectedItems);
    this.selectedItems = null;
    this.stepCosts = null;
    this.costTable = null;
    this.upgradeCosts = null;
    this.slotLimits = null;
    this.spriteFrames = null;
    this.sprites[0] = null;
    this.sprites[1] = null;
    this.sprites[2] = null;
    this.sprites[3].release();
    this.sprites[3] = null;
    this.sprites[4].release();
    this.sprites[4] = null;
    this.sprites = null;
    this.progressBar.release();
    this.progressBar = null;
    System.gc();
  }
}
