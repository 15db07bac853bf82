/*
 * Lays out and paints a scrollable list inside a framed popup in one of three modes: wrapped text
 * lines, two-column rows with the right text right-aligned, or a flowing list of items, each
 * wrapped to several lines, with a selection cursor and optional check markers. setText or
 * setItems wraps the content with the FontSet and fixes the visible window. navigate moves that
 * window or the selected item on up and down keys, and draw and the drawFrame family paint it.
 * Every caller shares the one instance from getInstance and its window fields, so content must be
 * set before drawing or navigating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PagedList {
	// <editor-fold defaultstate="collapsed" desc="Fields">
	private static final byte STANDARD = 0;
	/**
	 * mode picks what draw and navigate read: STANDARD uses lines, COMMAND uses columns and
	 * FLOWING uses wrappedRows.
	 */
	private static final byte COMMAND = 1;
	private static final byte FLOWING = 2;
	// cursorMode values: which end of a partly visible item is cut off
	private static final int TRUNCATE_HEAD = -6;
	private static final int TRUNCATE_TAIL = -1;
	/**
	 * navigate compares keys[0] against these two codes; any other value leaves the list
	 * unchanged.
	 */
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -6;
	private static final int RENDER_FLAG_HIGHLIGHTED = 1;
	private String[] lines;
	private String[][] columns;
	/**
	 * One array of wrapped lines per item in FLOWING mode, where topRow, endRow and selectedRow
	 * count items rather than lines.
	 */
	private String[][] wrappedRows;
	private int rowCount;
	private int visibleRows;
	private int topRow;
	/**
	 * Content area as x, y, width, height: text starts at bounds[0], rows go down from bounds[1],
	 * wrapping uses bounds[2] and bounds[3] decides visibleRows.
	 */
	private int[] bounds;
	/**
	 * In FLOWING mode, the lines of items topRow through endRow including cut-off ones; the excess
	 * over visibleRows is what innerOffset or tailOffset hides.
	 */
	private int scrollLength;
	private int scrollPos;
	private int endRow;
	public int selectedRow;
	private int cursorMode;
	/**
	 * Leading lines of item topRow scrolled out above the view; tailOffset counts the trailing
	 * lines of item endRow hidden below it.
	 */
	private int innerOffset;
	private int tailOffset;
	private int[] scrollBarBounds;
	private final int borderColor = GameScreen.trackColors[0];
	private final int highlightColor = GameScreen.trackColors[1];
	private int[] cursorSize;
	private boolean centered;
	private static PagedList instance;
	private FontSet renderer;
	private byte mode;
	private int width;
	private Sprite indicator;
	private int popupHeight;
	private boolean showMarkers;
	private boolean[] marked;
	public boolean finished;
	/**
	 * dimensions[0] is the popup's inner width; dimensions[1] is both the top margin and the unit
	 * in which drawFrame counts the popup height.
	 */
	public static int[] dimensions = { 110, 5 };
	// </editor-fold>
	//
	// <editor-fold defaultstate="collapsed" desc="Constructors">

	private PagedList(FontSet renderer, int width, int height) {
		this.renderer = renderer;
		this.width = width;
	}

	// </editor-fold>
	//
	// <editor-fold defaultstate="collapsed" desc="Methods">
	public final int getMargin() {
		return dimensions[1];
	}

	/**
	 * Draws nothing when all items fit, which also keeps total - visible above zero for the
	 * divisions. The sprite thumb moves down by (trackHeight - spriteHeight) * position / (total -
	 * visible); the plain bar is trackHeight * visible / total high. With height 100, total 20 and
	 * visible 5 the bar is 25 high, and position 15 puts it 75 pixels down, at the bottom.
	 */
	private void drawScrollBar(Graphics g, int[] dimensions, int totalItems,
			int visibleItems, int scrollPosition) {

		if (visibleItems < totalItems) {
			int prevColor = g.getColor();

			// Outer frame
			g.setColor(0x6a451e);
			g.fillRect(dimensions[0], dimensions[1], dimensions[2],
					dimensions[3]);
			// Inner background

			g.setColor(this.borderColor);
			g.fillRect(dimensions[0] + 1, dimensions[1] + 1, dimensions[2] - 2,
					dimensions[3] - 2);

			if (indicator != null) {

				indicator.setPosition(
						dimensions[0] + (dimensions[2] - indicator.width) / 2,
						dimensions[1]
								+ (dimensions[3] - indicator.height)
										* scrollPosition
										/ (totalItems - visibleItems));

				indicator.paint(g);
			} else {

				g.setColor(this.highlightColor);
				g.fillRect(
						dimensions[0],
						dimensions[1]
								+ (dimensions[3] * (totalItems - visibleItems) / totalItems)
								* scrollPosition
								/ (totalItems - visibleItems),
						dimensions[2], (dimensions[3] * visibleItems)
								/ totalItems);
			}
			g.setColor(prevColor);

		}
	}

	public final void draw(Graphics g, boolean drawScrollBar) {
		draw(g, drawScrollBar, true);
	}

	public final void draw(Graphics g, boolean drawScrollBar,
			boolean drawContent) {

		if (mode == STANDARD) {
			// Exclusive end of the visible lines; navigate and setText keep it within the
			// content's length.
			int availableLines = this.topRow + this.visibleRows;

			if (drawContent) {
				renderer.setStyle(0);

				if (this.lines != null) {

					// Each row is the font height plus a 1-pixel gap below the previous one, the
					// gap getLineGap reports; centred lines are centred across the width given to
					// getInstance, not within bounds.
					for (int i = this.topRow; i < availableLines; i++) {
						if (this.lines[i] != null) {

							if (centered) {

								renderer.drawString(g,
										this.lines[i],
										(this.width / 2)
												- (renderer.stringWidth(this.lines[i]) / 2),
										this.bounds[1]
												+ (i - this.topRow)
												* (renderer.getHeight() + 1));

							} else {
								renderer.drawString(g, this.lines[i],
										this.bounds[0],
										this.bounds[1] + (i - this.topRow)
												* (renderer.getHeight() + 1));
							}
						}
					}
				}

			}

			if (drawScrollBar) {
				this.drawScrollBar(
						g,
						scrollBarBounds,
						(this.rowCount),
						this.visibleRows,
						this.topRow);
			}
		} else if (mode == COMMAND) {
			int availableLines = this.topRow + this.visibleRows;
			if (drawContent) {
				if (this.columns != null) {

					for (int i = this.topRow; i < availableLines; i++) {

						// The first column starts at bounds[0]; the second is right-aligned to end
						// at bounds[0] + bounds[2].
						renderer.drawString(
								g,
								this.columns[i][0],
								this.bounds[0],
								this.bounds[1] + (i - this.topRow)
										* (renderer.getHeight() + 1));

						renderer.drawString(
								g,
								this.columns[i][1],
								this.bounds[0] + this.bounds[2]
										- renderer.stringWidth(this.columns[i][1]),
								this.bounds[1] + (i - this.topRow)
										* (renderer.getHeight() + 1));
					}
				}

			}
			if (drawScrollBar) {
				this.drawScrollBar(
						g,
						scrollBarBounds,
						(this.rowCount),
						this.visibleRows,
						this.topRow);
			}
		} else if (mode == FLOWING) {
			if (drawContent) {
				// drawnLines counts lines drawn across all items, so each item continues directly
				// below the previous one.
				int drawnLines = 0;
				int rowCounter = 0;
				int keyWidth = 0;

				int prevColor = g.getColor();

				for (int i = this.topRow; i <= this.endRow; i++) {

					int startCol;
					int endCol;

					// With innerOffset 2 on a 3-line top item in TRUNCATE_HEAD mode only its third
					// line is drawn; with tailOffset 2 on a 4-line last item in TRUNCATE_TAIL mode
					// only its first two are. When topRow equals endRow the head test is checked
					// first.
					if (i == topRow && cursorMode == TRUNCATE_HEAD) {
						startCol = innerOffset;
						endCol = wrappedRows[i].length;
					} else if (i == endRow && cursorMode == TRUNCATE_TAIL) {
						startCol = 0;
						endCol = wrappedRows[i].length - tailOffset;
					} else {
						startCol = 0;
						endCol = wrappedRows[i].length;
					}

					for (int col = startCol; col < endCol; col++, drawnLines++) {

						int y = this.bounds[1] + drawnLines
								* (renderer.getHeight() + 1);

						// Without markers the selected item gets a cursor rectangle behind each of
						// its visible lines, vertically centred on the text: a 14-pixel cursor
						// over a 10-pixel font starts 2 pixels above the line.
						if (this.showMarkers == false && i == selectedRow) {
							g.setColor(getCursorColor());
							if (centered) {
								g.fillRect(
										(width / 2) - (cursorSize[0] / 2),
										y - (cursorSize[1] - renderer.getHeight()) / 2,
										cursorSize[0],
										cursorSize[1]);
							} else {
								g.fillRect(
										this.bounds[0] - 2,
										y - (cursorSize[1] - renderer.getHeight()) / 2,
										cursorSize[0],
										cursorSize[1]);
							}
							g.setColor(prevColor);
							renderer.setStyle(RENDER_FLAG_HIGHLIGHTED);
						} else {
							renderer.setStyle(0);
						}

						if (centered) {

							renderer.drawString(
									g,
									wrappedRows[i][col],
									(width / 2)
											- (renderer.stringWidth(wrappedRows[i][col]) / 2),
									y);
						} else {

							// Markers appear only in the left-aligned layout and only beside an
							// item's first wrapped line, so a head-truncated item shows none: a
							// 10-pixel box 15 pixels left of bounds[0], holding a 5-pixel dot when
							// marked[i] is true.
							if (showMarkers && col == 0) {
								g.setColor(0x7A2B00);
								g.fillRect(
										this.bounds[0] - 10 - 5,
										y,
										10,
										10);
								if (marked[i]) {
									g.setColor(0xEBF400);
									g.fillArc(
											this.bounds[0] - 10 - 5 + 2,
											y + 2,
											5,
											5,
											0,
											360);
								}

							}
							renderer.drawString(
									g,
									wrappedRows[i][col],
									this.bounds[0],
									y);
						}
					}
				}
			}

			// In TRUNCATE_HEAD mode any tailOffset still left is added to scrollPos for the bar
			// position.
			if (drawScrollBar) {
				this.drawScrollBar(
						g,
						scrollBarBounds,
						(this.rowCount),
						this.visibleRows,
						(this.scrollPos + (cursorMode == TRUNCATE_HEAD ? tailOffset
								: 0)));
			}

		}
	}

	/**
	 * Paints a fully grown popup with content and scroll bar at once, then the sprite at whatever
	 * position it already has.
	 */
	public final void drawWithIndicator(Graphics g, int x, int y,
			Sprite indicator) {
		drawPopup(g, x, y, false, false, null, true, true);
		if (indicator != null) {
			indicator.paint(g);
		}
	}

	public final void drawPopup(Graphics g, int x, int y, boolean reveal,
			boolean centered, Sprite centeredItem, boolean drawContent,
			boolean drawScrollBar) {

		drawFrame(g, x, y, reveal, centered, centeredItem, null, drawContent,
				drawScrollBar);
	}

	// x is the top of the popup, y its full height
	public final void drawFrame(Graphics g, int x, int y, boolean reveal,
			boolean centered, Sprite centeredItem, String[] centeredText,
			boolean drawContent, boolean drawScrollBar) {
		int accX = 0;
		int accY = 0;

		// Left edge that centres the dimensions[0]-wide content area in width; width 240 gives 65.
		int cx = (width - dimensions[0]) / 2;

		// Height is counted in whole units of dimensions[1]; while revealing it follows
		// popupHeight instead of y.
		int rows;
		if (reveal) {
			rows = popupHeight / dimensions[1];
		} else {
			rows = y / dimensions[1];
		}

		// Five fills, each 1 pixel smaller on every side, make a four-layer border around a light
		// panel reaching 5 pixels past the content area and starting dimensions[1] - 5 below x.
		// With y 60 and unit 5 the panel is 120 wide and 70 high.
		g.setColor(0x391C09);
		g.fillRect(cx - 5 - 4, x + dimensions[1] - 5 - 4, dimensions[0] + 10 + 8,
				dimensions[1] * rows + 10 + 8);

		g.setColor(0x915F2E);
		g.fillRect(cx - 5 - 3, x + dimensions[1] - 5 - 3, dimensions[0] + 10 + 6,
				dimensions[1] * rows + 10 + 6);

		g.setColor(0xC89F6A);
		g.fillRect(cx - 5 - 2, x + dimensions[1] - 5 - 2, dimensions[0] + 10 + 4,
				dimensions[1] * rows + 10 + 4);
		g.setColor(0x915F2E);
		g.fillRect(cx - 5 - 1, x + dimensions[1] - 5 - 1, dimensions[0] + 10 + 2,
				dimensions[1] * rows + 10 + 2);
		g.setColor(0xEEDCA8);
		g.fillRect(cx - 5, x + dimensions[1] - 5, dimensions[0] + 10,
				dimensions[1] * rows + 10);

		// A centred sprite wins over centred text; the sprite is centred in the content area, the
		// text lines across the whole width.
		if (centered) {

			if (centeredItem != null) {
				centeredItem.setPosition(
						cx + (dimensions[0] - centeredItem.width) / 2,
						x + dimensions[1]);
				centeredItem.paint(g);
			}
			else if (centeredText != null) {

				renderer.setStyle(0);

				for (int c = 0; c < centeredText.length; c++) {
					renderer.drawString(g, centeredText[c], (this.width
							- renderer.stringWidth(centeredText[c])) / 2, x
							+ dimensions[1] + (renderer.getHeight() + 1) * c);
				}

			}
		}

		// While revealing, the list content and scroll bar are drawn only once the full height is
		// reached, and finished is set at that point. Callers keep calling until finished turns
		// true. Without reveal they are drawn at once.
		if (reveal) {
			// grow the popup step by step until it reaches its full height
			if (popupHeight < y) {
				// This call's frame used the height before the step. With y 60 the calls draw 0,
				// 30 and 60 high and only the third draws content; popupHeight is not capped, so
				// with y 50 the third frame is 60 high.
				popupHeight += 30;
			} else {
				draw(g, drawScrollBar, drawContent);
				finished = true;
			}
		} else {
			draw(g, drawScrollBar, drawContent);
		}

	}

	/**
	 * Converts a popup top into the y where its content starts, using the margin drawFrame uses.
	 */
	public final int offset(int y) {
		return y + dimensions[1];
	}

	/**
	 * In STANDARD and COMMAND modes topRow scrolls one line within 0 to rowCount - visibleRows, 0
	 * to 7 for 12 lines and 5 visible.
	 */
	public final void navigate(int[] keys) {
		if (mode == STANDARD || mode == COMMAND) {
			if (keys[0] == KEY_UP) {
				if (this.topRow > 0) {
					this.topRow--;
				}
			} else if (keys[0] == KEY_DOWN) {
				if (this.topRow < (this.rowCount) - this.visibleRows) {
					this.topRow++;
				}
			}
		} else if (mode == FLOWING) {

			if (keys[0] == KEY_UP) {
				int prevScroll = scrollPos;
				// An item longer than the view scrolls back through its own lines, at most a page
				// per press: with visibleRows 5 and innerOffset 7, five lines move from the hidden
				// head to the hidden tail.
				if (endRow == topRow && innerOffset > 0) {
					int aux = Math.min(innerOffset, visibleRows);
					innerOffset -= aux;
					tailOffset += aux;
					cursorMode = TRUNCATE_TAIL;
					scrollPos -= aux;
				} else {

					// The cursor moves up within the visible items; once it reaches the top item,
					// that item is shown from its first line.
					if (selectedRow > topRow) {
						selectedRow--;

						if (selectedRow == topRow) {
							// Drops trailing items while the rest still fill the view. With
							// visibleRows 5 and visible items of 3, 2 and 4 lines the last is
							// dropped, leaving 5 lines and tailOffset 0.
							while (scrollLength > visibleRows
									&& scrollLength
											- wrappedRows[endRow].length >= visibleRows) {
								scrollLength -= wrappedRows[endRow].length;
								endRow--;
							}
							cursorMode = TRUNCATE_TAIL;
							tailOffset = scrollLength - visibleRows;
							scrollPos -= innerOffset;
							innerOffset = 0;
						}
					} else if (selectedRow == topRow && topRow > 0) {
						topRow--;
						selectedRow--;
						scrollLength += wrappedRows[topRow].length;
						scrollPos -= wrappedRows[topRow].length;
						while (scrollLength > visibleRows
								&& scrollLength
										- wrappedRows[endRow].length >= visibleRows) {
							scrollLength -= wrappedRows[endRow].length;
							endRow--;
						}
						cursorMode = TRUNCATE_TAIL;
						tailOffset = scrollLength - visibleRows;
						innerOffset = 0;
					}
				}
				// With markers, a press that did not scroll is repeated, so each press moves the
				// view while it can still go up.
				if (this.showMarkers && scrollPos != 0 && prevScroll == scrollPos) {

					navigate(new int[] { KEY_UP });

				}
			} else if (keys[0] == KEY_DOWN) {
				int prevScroll = scrollPos;
				// Mirror of the up case: a single oversized item moves at most a page of hidden
				// tail lines into the hidden head.
				if (endRow == topRow && tailOffset > 0) {
					int aux = Math.min(tailOffset, visibleRows);
					tailOffset -= aux;
					innerOffset += aux;
					cursorMode = TRUNCATE_HEAD;
					scrollPos += aux;

				} else {

					if (selectedRow < endRow) {
						selectedRow++;
						int beforeTopRow = topRow;

						// Reaching the last visible item drops leading items while the rest still
						// fill the view; each drop advances scrollPos by the item's length minus
						// head lines already counted in innerOffset.
						if (selectedRow == endRow) {
							while (scrollLength > visibleRows
									&& scrollLength
											- wrappedRows[topRow].length >= visibleRows) {
								scrollLength -= wrappedRows[topRow].length;
								scrollPos += wrappedRows[topRow].length;

								if (innerOffset > 0) {
									scrollPos -= innerOffset;
									innerOffset = 0;
								}
								topRow++;
							}

							// One remaining item taller than the view is shown from its start;
							// otherwise the top item loses its excess lines, and scrollPos
							// advances by the tail just revealed if no item was dropped, else by
							// the new innerOffset.
							if (endRow == topRow
									&& scrollLength - visibleRows > 0) {
								cursorMode = TRUNCATE_TAIL;
								tailOffset = scrollLength - visibleRows;
								innerOffset = 0;
							} else {
								cursorMode = TRUNCATE_HEAD;
								innerOffset = scrollLength - visibleRows;

								if (topRow == beforeTopRow) {
									if (tailOffset != 0) {
										scrollPos += tailOffset;
									}
								} else {
									scrollPos += innerOffset;
								}
								tailOffset = 0;
							}
						}
					} else if (selectedRow == endRow
							&& endRow < wrappedRows.length - 1) {
						// At the last visible item with more below, the next item is appended and
						// selected, then leading items are dropped as above.
						endRow++;
						selectedRow++;
						scrollLength += wrappedRows[endRow].length;
						int beforeTopRow = topRow;
						while (scrollLength > visibleRows
								&& scrollLength
										- wrappedRows[topRow].length >= visibleRows) {
							scrollLength -= wrappedRows[topRow].length;
							scrollPos += wrappedRows[topRow].length;
							if (innerOffset > 0) {
								scrollPos -= innerOffset;
								innerOffset = 0;
							}
							topRow++;
						}

						if (endRow == topRow && scrollLength - visibleRows > 0) {
							cursorMode = TRUNCATE_TAIL;
							tailOffset = scrollLength - visibleRows;
							innerOffset = 0;
						} else {
							cursorMode = TRUNCATE_HEAD;
							innerOffset = scrollLength - visibleRows;
							tailOffset = 0;

							if (beforeTopRow == topRow) {
								scrollPos += wrappedRows[endRow].length;
							} else {
								scrollPos += innerOffset;
							}
						}
					}

				}
				// Same repeat rule as for up, bounded by the last scroll position rowCount -
				// visibleRows.
				if (this.showMarkers && scrollPos < rowCount - visibleRows
						&& prevScroll == scrollPos) {
					navigate(new int[] { KEY_DOWN });
				}
			}
		}
	}

	/**
	 * Only the first call creates the list; later calls ignore their arguments, so renderer and
	 * width stay those of the first call.
	 */
	public static final PagedList getInstance(FontSet renderer, int width,
			int height) {
		if (instance == null) {
			instance = new PagedList(renderer, width, height);
		}
		return instance;
	}

	public final int getCursorColor() {
		return 0xCB7A33;
	}

	public final int getLineGap() {
		return 1;
	}

	/**
	 * Switches to FLOWING mode and restarts the reveal. The passed arrays are stored, and with
	 * center set scrollBounds[0] is overwritten to sit 3 pixels right of a centred cursor: width
	 * 240 and cursor width 100 give 173.
	 */
	public final void setItems(String[] items, int[] dimensions,
			int[] cursorBounds, int[] scrollBounds, boolean center,
			boolean showMarkers, boolean[] marked) {
		this.resetState();
		this.bounds = dimensions;

		this.cursorSize = cursorBounds;
		this.centered = center;
		this.scrollBarBounds = scrollBounds;

		if (centered) {
			scrollBounds[0] = (this.width - cursorBounds[0]) / 2 + cursorBounds[0]
					+ 3;
		}

		rowCount = 0;
		scrollLength = 0;
		topRow = 0;
		endRow = 0;
		selectedRow = 0;
		scrollPos = 0;
		innerOffset = 0;
		tailOffset = 0;

		// A height of 60 with a 10-pixel font gives 60 / 11 = 5 lines.
		visibleRows = dimensions[3] / (renderer.getHeight() + 1);

		wrappedRows = new String[items.length][];
		if (dimensions != null && items != null) {

			for (int i = 0; i < items.length; i++) {
				wrappedRows[i] = renderer.wrapText(
						items[i],
						dimensions[2]);
				rowCount += wrappedRows[i].length;
			}

			// Takes items into the first view until they fill it. With visibleRows 5 and items of
			// 2, 2 and 3 lines, endRow reaches 3 with scrollLength 7 and tailOffset 2, and the
			// decrement makes item 2 the last visible. If everything fits, nothing is cut and
			// endRow becomes the last item.
			for (int i = 0; i < items.length; i++) {
				if (scrollLength < visibleRows) {
					scrollLength += wrappedRows[i].length;
					endRow++;
				}
				if (scrollLength >= visibleRows) {
					cursorMode = TRUNCATE_TAIL;
					tailOffset = scrollLength - visibleRows;
					break;
				}
			}
			endRow--;
		}

		// never more visible rows than there are rows
		visibleRows = Math.min(visibleRows, rowCount);

		mode = FLOWING;
		this.showMarkers = showMarkers;
		// A null marked keeps the array from an earlier call.
		if (marked != null) {
			this.marked = marked;
		}
	}

	/**
	 * Switches to STANDARD mode, wrapped to dimensions[2] and scrolled to the top; unlike setItems
	 * it does not restart the reveal.
	 */
	public final void setText(String text, int[] dimensions,
			int[] scrollBarBounds, boolean centered) {

		this.bounds = dimensions;

		this.scrollBarBounds = scrollBarBounds;
		this.centered = centered;

		topRow = 0;

		if (dimensions != null) {
			lines = renderer.wrapText(text, dimensions[2]);
		}
		rowCount = lines.length;

		visibleRows = Math.min((dimensions[3] / (renderer.getHeight() + 1))
				, rowCount);

		mode = STANDARD;
	}

	/**
	 * Makes the next revealing drawFrame start again from zero height.
	 */
	public final void resetState() {
		popupHeight = 0;
		finished = false;
	}

	/**
	 * Drops the content and layout arrays and restarts the reveal; setText or setItems must run
	 * again before the list is drawn or navigated.
	 */
	public final void clear() {
		popupHeight = 0;
		if (wrappedRows != null) {
			for (int i = 0; i < wrappedRows.length; i++) {
				wrappedRows[i] = null;
			}
			wrappedRows = null;
		}

		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
			lines = null;
		}

		bounds = null;

		scrollBarBounds = null;

		cursorSize = null;
		marked = null;
		finished = false;
	}
	// </editor-fold>
}
