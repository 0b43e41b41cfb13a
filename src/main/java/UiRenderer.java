/*
 * Draws every screen of the game's 240 by 320 interface from static methods: title and loading
 * screens, settings, menus, inventory and shop grids, item tooltips, the formation board, the
 * battle HUD, dialogs and rewards, plus fire, spark, snow and rain effects. Most screens are built
 * from a small set of shared pieces. These are tiled panels from drawBorderPanel, framed text from
 * drawSlotText, sprite-font numbers from drawNumberRowBytes and sheet icons from drawIconAt, which
 * in turn call the shared GameScreen painter. Some state lives across calls and sets a required
 * order: roleSprites must be loaded by initRoleSprites before the equipment and formation screens
 * use them, and initFire must run before drawFire. Others persist too: the '#' text colour, the
 * shake and flash counters read by drawBattleScene, and the weather arrays. drawSpeechFrame,
 * prepareRewardScreen and drawTextDialog run their own frame loops, pushing frames with
 * GameMenu.flushFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiRenderer {
	/**
	 * Read once when the class is initialised, so it keeps whatever GameScreen.instance held at
	 * that moment; every painter.* call below goes through it.
	 */
	public static GameScreen painter = GameScreen.instance;

	/**
	 * Width of the centred content column: min(176, 240) is 176, narrower than the 240-pixel
	 * screen.
	 */
	public static final int screenWidth = Math.min(176, 240);

	/**
	 * Left edge of the content column: (240 - 176) / 2 = 32, so the column spans x 32 to 208.
	 */
	public static final int originX = (240 - screenWidth) / 2;

	public static final int rightEdgeX = originX + screenWidth;

	/**
	 * Colour used by drawTextWithColors. A '#RRGGBB' code inside a string stores its colour here,
	 * and the next call starts with it, so a colour carries over between strings until an '@'
	 * resets it to this starting value.
	 */
	public static int currentTextColor = 16439205;

	/**
	 * Three role sprites indexed by PlayerCharacter.tier and by formation sprite ids. The array is
	 * null until initRoleSprites and again after releaseRoleSprites, and drawEquipPanel,
	 * drawFormationPanel and selectFormation index it without a null check.
	 */
	public static Panel roleSprites[];

	/**
	 * Created on the first drawLoadingScreen call and kept afterwards, so its starting action and
	 * y position are set only once.
	 */
	private static Panel birdSprite;

	public static final int[] colorPalette =
	{ 4529415, 16759117, 1990798, 6146028 };

	/**
	 * Each int array of this kind is a list of RGB colours passed unchanged to a painter method,
	 * which decides how many entries it reads.
	 */
	private static final int highlightColors[] =
	{ 16776960, 16748288 };
	private static final int panelFillColors[] =
	{ 4529415, 2969406 };
	private static final int innerFillColors[] =
	{ 16757616, 2706003 };

	public static final int panelColors[] =
	{ 4529415, 16757616, 2706003 };

	/**
	 * Indexed by the byte label given to drawLabelTag and drawHeaderBar; label -1 means no tag is
	 * drawn.
	 */
	private static final String actionLabels[] =
	{ "K\u1ef9 n\u0103ng", "Thay \u0111\u00f4\u0309i", "Xem", "\u0110i\u1ec1u h\u00e0nh",
			"Mua", "Gi\u1ea3 m\u1ea1o", "T\u00ecnh tr\u1ea1ng",
			"X\u00e1c \u0111\u1ecbnh", "Hu\u1ef7", "Quay tr\u1edf l\u1ea1i l\u1ea7n",
			"T\u1ea3i v\u1ec1", "Tho\u00e1t", "Th\u00e1ch th\u1ee9c", "Nhu c\u1ea7u" };

	private static final String tabLabels[] =
	{ "T\u00ecnh tr\u1ea1ng", "Thi\u1ebft b\u1ecb", "H\u00e0nh l\u00fd", "CH\u00c1Y",
			"Nhi\u1ec7m v\u1ee5", "Th\u00e0nh t\u1ef1u", "Store", "Gi\u1ea3 m\u1ea1o",
			"H\u1ec7 th\u1ed1ng" };

	private static final int tagColors[] =
	{ 4529415, 16107356, 13256460 };

	private static final int textColors[] =
	{ 16777215, 9712647 };

	/**
	 * One {glyph width, glyph height} pair per digit font. The font index passed to
	 * drawNumberRowBytes reads this table and digitFontPaths at the same position, so both tables
	 * must keep the same nine-entry order.
	 */
	public static final byte digitFontSizes[][] =
	{
			{ 5, 7 },
			{ 6, 7 },
			{ 6, 7 },
			{ 14, 19 },
			{ 18, 33 },
			{ 6, 8 },
			{ 6, 8 },
			{ 6, 8 },
			{ 6, 8 } };

	private static final String digitFontPaths[] =
	{
			"/u_6.png",
			"/u_8.png",
			"/u_19.png",
			"/u_50.png",
			"/u_51.png",
			"/u_39.png",
			"/u_41.png",
			"/u_42.png",
			"/u_40.png" };

	public static final int cardBorderColors[] =
	{ 1990798, 6216920, 4825759 };

	/**
	 * Indexed by the state byte in drawTabFrame. Row 2, the disabled state, is drawn as a flat
	 * bevel instead of a filled box with corner pieces.
	 */
	private static final int cardColors[][] =
	{
			{ 535608, 6216920, 4825759 },
			{ 535608, 6216920, 16756333 },
			{ 535608, 2706003 },
			{ 535608, 6216920, 4825759 } };

	/**
	 * These state bytes index cardColors and the four-row text colour table in drawSlotText. They
	 * are mutable statics, so any value given to them must stay within 0..3.
	 */
	public static byte stateNormal = 0;
	public static byte stateSelected = 1;
	public static byte stateDisabled = 2;
	public static byte stateActive = 3;

	private static final int borderColors[] =
	{ 6146028, 535608 };

	/**
	 * Index 0 is the normal panel background and index 1 the highlighted one. drawBarImage skips
	 * negative indices, and any index above 1 would be out of range.
	 */
	private static final String barImagePaths[] =
	{ "/u_0.png", "/u_3.png" };

	private static final int accentColors[] =
	{ 3177873, 13980717 };

	private static final int frameColors[] =
	{ 535608, 2706003 };

	private static final int scrollColors[] =
	{ 535608, 6146028, 1975076 };

	public static final int slotFillColors[] =
	{ 1975076, 2633006, 3554622 };

	private static final int bevelColors[] =
	{ 4463880, 16759117 };

	private static final int progressColors[] =
	{ 35197, 2706003, 9568246, 2220753 };

	private static final int labelColors[] =
	{ 16510118, 91080, 914111 };

	public static final int normalTextColors[] =
	{ 16510118, 91080 };

	private static final int selectedTextColors[] =
	{ 16510118, 9712647 };

	private static final int activeTextColors[] =
	{ 16777215, 9712647 };

	private static final int hintColors[] =
	{ 16777215, 16737894, 26214 };

	private static final int panelBorderColors[] =
	{ 6146028, 535608, 2706003 };

	private static final int boxFillColors[] =
	{ 1990798, 4825759, 3111565 };

	private static final int buttonColors[] =
	{ 535608, 2706003 };

	private static final int secondaryColors[] =
	{ 535608, 6146028 };

	private static final int headerColors[] =
	{ 4529415, 16759117 };

	private static int portraitColors[] =
	{ 4825759, 4825759, 3111565, 3111565 };

	private static final int selectedColors[] =
	{ 4660485, 16759117 };

	private static final int barColors[][] =
	{
			{ 4594950, 16759117, 8414233 },
			{ 16777215, 16759117, 8421376 } };

	private static final int shadowColors[] =
	{ 14725198, 14725198 };

	private static final int iconFrameColors[] =
	{ 4660485, 16759117, 2633006, 3554622 };

	private static final int frameColorsAlt[] =
	{ 469815, 2706003 };

	/**
	 * Indexed by formation level, which is formations[i] % ItemDataLoader.levelsPerFormation. With
	 * five names, a level above 4 would fail here.
	 */
	public static final String levelNames[] =
	{ "A l\u1ea1i", "\u0110\u00f4i", "Triple", "Four", "N\u0103m" };

	private static final int plainColors[] =
	{ 16439205, 16439205 };

	/**
	 * When true, drawBattleScene fills the screen black and skips the ground, header and advantage
	 * banner.
	 */
	public static boolean blankScreen = false;

	/**
	 * Decremented before each test in drawBattleScene, and only on frames that draw the normal
	 * backdrop. Setting it to N gives N - 1 frames of ±3-pixel jitter on the axes chosen by shakeX
	 * and shakeY.
	 */
	public static int shakeFrames = 0;

	public static boolean shakeY = false, shakeX = false;

	/**
	 * While flashFrames is positive, drawBattleScene skips the normal backdrop. The counter goes
	 * down only while option 2 equals 1, and on those frames the screen is filled with flashColor
	 * or black.
	 */
	public static int flashFrames = 0, flashColor = 0;

	/**
	 * Subtracted from each summed heat value before it is divided by four, so larger values make
	 * the flames shorter. initFire replaces it.
	 */
	private static int fireCooling = 5;

	/**
	 * The fire is an 80-column simulation, 240 / 3, drawn three times side by side. fireY = 246 is
	 * the top of its 74 visible rows, so the band ends at the bottom edge of the screen.
	 */
	private static final int fireCols = 240 / 3,
			fireY = 320 - 80 + 6;

	/**
	 * firePalette maps heat 0..255 to a colour, fireHeat is an 80 by 80 grid indexed
	 * [column][row], fireBuffer holds the 74 visible rows as pixels, and each spark row is {x, y,
	 * frame, dx, dy}, with y relative to fireY.
	 */
	private static int firePalette[] = null, fireHeat[][] = null,
			fireBuffer[] = null, sparks[][];

	private static int sparkCount = 15;

	static Image sparkImage;

	/**
	 * Snow rows are {x, y, dx, dy} and rain rows are {x, y, dx, dy, size}. lastPanX holds the
	 * camera x from the previous drawWeather call, so particles can move against the camera's
	 * motion.
	 */
	private static int snowParticles[][], rainDrops[][], lastPanX = 0;

	public static int animTick = 0;

	public static boolean snowEnabled, rainEnabled;

	/**
	 * One shared decoration sprite, created lazily by drawDialogFrame. The four frame counters
	 * each store the next frame for one decoration position and wrap within 0..5.
	 */
	public static Panel shenmoPanel = null;

	public static int shenmoFrameA = 0, shenmoFrameB = 0, shenmoFrameC = 0,
			shenmoFrameD = 0;

	/**
	 * Shared by drawTextDialog and drawLoot. Each of them sets its position and action before
	 * drawing, so neither depends on the other's settings.
	 */
	public static Panel wenziPanel = null;

	private static final int gaugeColors[] =
	{ 4660485, 16759117, 16758860 };

	/**
	 * Draws the current Game.stage with a unit refresh; menus call it to show the world behind
	 * their panels.
	 */
	public static void drawScreen(Graphics g) {
		drawScene(g, Game.stage);
	}

	public static void drawScene(Graphics g, Stage stage) {
		drawScene(g, stage, true);
	}

	/**
	 * Returns without drawing when the stage or its unit layers or tile map are not ready. With
	 * refresh set, updateUnitsLite runs before paint so units are shown where they are this frame.
	 */
	public static void drawScene(Graphics g, Stage stage, boolean refresh) {
		if (stage == null || stage.unitLayerDepths == null || stage.tileMap == null) {
			return;
		}
		if (refresh) {
			stage.updateUnitsLite();
		}

		stage.paint(g);
	}

	/**
	 * Does nothing once loaded, so it can be called each time a screen opens. It loads /f_role01
	 * to /f_role03 into slots 0 to 2.
	 */
	public static void initRoleSprites() {
		if (roleSprites == null) {
			roleSprites = new Panel[3];
			for (int i = 0; i < roleSprites.length; i++) {
				roleSprites[i] = new Panel("/f_role0" + (i + 1), 0,
						true);
			}
		}
	}

	/**
	 * Releases each sprite, drops the array and releases cache 2. The cache is released even when
	 * the array was already null.
	 */
	public static void releaseRoleSprites() {
		if (roleSprites != null) {
			for (int i = 0; i < roleSprites.length; i++) {
				roleSprites[i].release();
			}
		}

		roleSprites = null;
		GameUtils.releaseCache(2);
	}

	/**
	 * Settings screen: up to four rows starting at firstVisibleIndex, each with a name and a value
	 * widget, plus a scrolling description of the selected item. firstVisibleIndex + 3 must stay
	 * below itemLevels.length whenever there are four or more items, because rows are indexed
	 * without a check.
	 */
	public static void drawSettings(Graphics g, int firstVisibleIndex,
			int selectedIndex, int[] itemLevels, String[] itemNames,
			String[][] itemValues, String[][] itemDescriptions, int descScrollOffset) {
		drawTabHeader(g, (byte) 8, (byte) 7, (byte) 9);
		// Centres the 140-wide panel in the content column: 32 + (176 - 140) / 2 = 50.
		int panelX = originX + (screenWidth - 140) / 2;
		drawBorderPanel(g, panelX, 95, 140, 150);
		int rowX = panelX + 6;
		int visibleRows = Math.min(4, itemLevels.length);
		for (int j = 0; j < visibleRows; j++) {
			// Rows are 24 pixels apart, so the four rows start at y 103, 127, 151 and 175.
			int rowY = 103 + 24 * j;
			int rowIndex = firstVisibleIndex + j;
			painter.drawBevel(g, rowX, rowY, 116, 20, frameColors, true);

			int[] textColor = rowIndex == selectedIndex ? selectedTextColors : normalTextColors;

			painter.drawStringWithBorder(g, itemNames[rowIndex], rowX + 30, rowY + 10,
					GameScreen.anchorCenter, textColor);

			if (rowIndex == selectedIndex) {
				// Icon 35 is the selection cursor; it sits 16 pixels to the left of the selected
				// row.
				drawIconAt(35, rowX - 10 - 6, rowY + 5);
			}

			int levelIndex = itemLevels[rowIndex];
			String levelText = itemValues[rowIndex][levelIndex];

			// The current value's first character picks the widget: a digit gives a bar chart, "V"
			// and "X" give icons 33 and 40, and any other text is printed. charAt(0) needs a
			// non-empty value.
			if (Character.isDigit(levelText.charAt(0))) {
				int barCount = itemValues[rowIndex].length;
				// One gradient colour per value, so bar i keeps the same colour whatever the
				// current level.
				int[] barColors = GameUtils.getGradient(barCount, 14409258, 65280);

				// Draws barCount - 1 outlined bars 4 pixels apart. Bar i is filled while i is
				// below the current level, so level 0 shows only outlines. Example: values
				// {"0","1","2","3"} at level 2 give three bars with the first two filled.
				for (int i = 0; i < barCount - 1; i++) {
					// bar height follows the leading digit of each level value
					int barHeight = (itemValues[rowIndex][i].charAt(0) - '0') * 1 + 6;

					if (i < itemLevels[rowIndex]) {
						painter.drawRectFill(g, rowX + 116 - 45 + i * 4 + 1, rowY + 20 - 2 - barHeight + 1, 2,
								barHeight - 2, true, barColors[i]);
					}

					painter.drawRectOutline(g, rowX + 116 - 45 + i * 4, rowY + 20 - 2 - barHeight, 4,
							barHeight, 6151127);
				}
			} else if (levelText.equals("V")) {
				drawIconAt(33, rowX + 116 - 30 - 8, rowY);
			} else if (levelText.equals("X")) {
				drawIconAt(40, rowX + 116 - 30 - 8, rowY);
			} else {
				painter.drawStringWithBorder(g, levelText, rowX + 116 - 30, rowY + 10,
						GameScreen.anchorCenter, textColor);
			}
		}

		int descX = panelX + 5;
		painter.drawBevel(g, descX, 200, 130, 40, frameColorsAlt, true);
		// The scroll offset is doubled to move 2 pixels per step; drawTextLinesScroll wraps it, so
		// the value can grow without limit.
		drawTextLinesScroll(g, descScrollOffset * 2, itemDescriptions[selectedIndex], descX, 200, 130, 40,
				plainColors);
		// The thumb follows the selected index over the whole list, not just the first visible
		// row.
		drawVScrollbar(g, selectedIndex, itemLevels.length, panelX + 140 - 12, 103, 92);
	}

	/**
	 * Centred pop-up list sized to its widest option plus 40, with at most five rows visible. A
	 * negative selection counts as 0. selected must be below options.length, since the visible
	 * window always ends on the current row.
	 */
	public static void drawOptionMenu(Graphics g, int selected, String title, String options[],
			Stage stage) {
		int rows = Math.min(5, options.length);
		int itemWidth = GameUtils.maxTextWidth(options) + 40;
		int boxWidth = itemWidth + 20;
		// Example with three rows: height = 24 * 3 + 20 = 92, and boxY = (320 - 92) * 2 / 5 = 91,
		// placing the box above centre.
		int boxHeight = 0 + 24 * rows + 20;
		int boxX = (240 - boxWidth) / 2;
		int boxY = (320 - boxHeight) * 2 / 5;
		int itemX = boxX + 10;
		int itemY = boxY + 0 + 10 + 1;
		int current = Math.max(0, selected);
		// Keeps the current row on the last visible line once it passes the first page. Example: 8
		// options with 6 selected gives rows 5 and first 2, so options 2..6 show.
		int first = Math.max(0, current - rows + 1);
		if (stage != null) {
			// Redraws the world behind the box, using Game.stage through drawScreen rather than
			// the stage argument.
			drawScreen(g);
		}
		painter.drawBorder(g, boxX, boxY, boxWidth, boxHeight, panelColors);
		drawBorderPanel(g, boxX + 6, boxY + 6, boxWidth - 12, boxHeight - 12);
		for (int i = first; i < first + rows; i++) {
			if (current == i) {
				drawSlotText(g, itemX, itemY + (i - first) * 24, itemWidth, 22, options[i], stateSelected, false);
			} else {
				drawSlotText(g, itemX, itemY + (i - first) * 24, itemWidth, 22, options[i], stateNormal, false);
			}
		}
	}

	/**
	 * Title screen, layered back to front: background, figure, frame, animated sprite, logo wipe,
	 * then the selected menu label with pulsing left and right arrows. tick drives the scroll, the
	 * wipe and the arrow pulse.
	 */
	public static void drawMainMenu(Graphics g, byte menuIds[], String labels[], int selected, int tick,
			Panel sprite) {
		GameScreen.clearScreen();
		Image image = GameUtils.loadUiImage("/c_beijing.png");
		int width = image.getWidth();
		// Horizontal scroll offset: 0 when tick is a multiple of the image width, otherwise -width
		// + tick % width. Example: width 240 and tick 50 give -190.
		int startX = tick % width == 0 ? 0 : -width + tick % width;
		int backgroundY = (320 - image.getHeight()) / 2;
		if (240 == 176)
			backgroundY -= 16;
		else
			backgroundY -= 8;
		for (int x = startX; x + startX < 240; x += width)
			g.drawImage(image, startX + x, backgroundY, 0);

		Image person = GameUtils.loadUiImage("/c_renwu.png");
		if (240 == 176) {
			g.drawImage(person, 240 / 2, 320 - 20 + 10, GameScreen.anchorBottomCenter);
		} else if (240 == 360) {
			int personY = 320 - 20 - 20 + 1 - person.getHeight();
			g.drawImage(person, 240 / 2, personY, GameScreen.anchorTopRight);
			painter.drawImageAt(person, GameScreen.getTransform(true, false), 240 / 2, personY);
		} else {
			g.drawImage(person, 240 / 2, 320 - 20, GameScreen.anchorBottomCenter);
		}

		// The frame image holds a top strip above a bottom strip of equal height; the top strip
		// goes at the top of the screen and the bottom strip at the bottom.
		Image frame = GameUtils.loadUiImage("/c_shang.png");
		int frameWidth = frame.getWidth();
		int half = frame.getHeight() / 2;
		if (240 == 176) {
			painter.drawImageRegion(frame, 0, 0, frameWidth, half, 0, 0, -10, 0);
			painter.drawImageRegion(frame, 0, half, frameWidth, half, 0, 0, 320 - half, 0);
		} else if (240 >= 320) {
			painter.drawImageRegion(frame, 0, 0, frameWidth, half - 3, 0, 0, 0, 0);
			painter.drawImageRegion(frame, 0, half - 3, frameWidth, half + 3, 0, 0, 320 - half, 0);
		} else {
			painter.drawImageRegion(frame, 0, 0, frameWidth, half, 0, 0, 0, 0);
			painter.drawImageRegion(frame, 0, half, frameWidth, half, 0, 0, 320 - half, 0);
		}

		// The sprite appears from tick 15 and moves on one frame per call, after the logo wipe has
		// finished.
		if (tick > 14) {
			sprite.draw(g, 0, 0);
			sprite.nextFrame();
		}

		Image logo = GameUtils.loadUiImage("/c_bt.png");
		int logoX;
		int logoY;
		if (320 == 240) {
			logoX = 240 / 2 - 3;
			logoY = 320 / 2 - 80 + 2 - 4;
		} else if (240 == 360) {
			logoX = 240 / 2 - 3;
			logoY = 320 / 2 - 80 + 2 - 45 - 2 + 15 + 20;
		} else {
			logoX = 240 / 2 - 3;
			logoY = 320 / 2 - 80 + 2;
		}
		// the logo is revealed from left to right during the first ticks
		if (tick < 13)
			painter.drawImageRegion(logo, 0, 0, logo.getWidth() * tick / 13, logo.getHeight(), 0,
					logoX - logo.getWidth() / 2, logoY, 0);
		else
			g.drawImage(logo, logoX, logoY, GameScreen.anchorTopCenter);

		// Stacked label image with one row per menu id; menuIds[selected] chooses the row, 20
		// pixels high at this screen width.
		Image text = GameUtils.loadUiImage("/c_wenzi.png");
		int textWidth = text.getWidth();
		int rowHeight = 240 == 176 ? 13 : 20;
		int barWidth = textWidth + 40;
		painter.drawImageRegion(text, 0, rowHeight * menuIds[selected], textWidth, rowHeight, 0,
				(240 - textWidth) / 2, 320 - 8 - rowHeight, 0);
		// Arrow mask 24 is 8 | 16, meaning left and right arrows, which pulse with tick around the
		// label.
		drawArrows(g, (240 - barWidth) / 2, 320 - 8 - rowHeight, barWidth, rowHeight, (byte) 24, tick);
	}

	/**
	 * Vertical option list whose entries are indices into labels. The panel is centred in the band
	 * from y 78 to 262. Example with three options: height 60 - 2 + 20 = 78, panelY = 78 + (184 -
	 * 78) / 2 = 131, and rows at 141, 161 and 181.
	 */
	public static void drawByteOptions(Graphics g, byte options[], String labels[], int selected) {
		int panelX = originX + 34;
		int panelWidth = screenWidth - 68;
		int rowX = panelX + 2;
		int rowWidth = panelWidth - 4;
		int panelHeight = 20 * options.length - 2 + 20;
		int panelY = 78 + (184 - panelHeight) / 2;
		int rowY = panelY + 10;
		drawBorderPanel(g, panelX, panelY, panelWidth, panelHeight);
		for (int i = 0; i < options.length; i++) {
			byte state = i == selected ? stateSelected : stateNormal;
			drawSlotText(g, rowX, rowY + 20 * i, rowWidth, 18,
					labels[options[i]], state, true);
		}
	}

	/**
	 * Loading screen: a bird sprite crosses the screen as percent rises, with a tip line above it
	 * and the percentage at the top.
	 */
	public static void drawLoadingScreen(Graphics g, int percent) {
		GameScreen.clearScreen();
		int baseY = 320 - 91;
		if (birdSprite == null) {
			birdSprite = new Panel("/f_bird", 0, true);
			birdSprite.setAction(0, false, false, true, false, 0,
					baseY + 50);
		}
		// Maps 0..100 percent across the screen width; 50 percent puts the bird at x 120.
		birdSprite.x = 0 + percent * 240 / 100;
		birdSprite.draw(g, 0, 0);
		g.setColor(16777215);
		painter.drawSystemText(g, Game.loadingTips[Game.tipIndex], 120, baseY - 20,
				GameScreen.anchorCenter);
		String s = "T\u00e0i nguy\u00ean Loading" + String.valueOf(percent) + "%";
		painter.drawSystemText(g, s, 120, 20,
				GameScreen.anchorCenter);
	}

	public static void drawEmpty(Graphics g, int i) {
	}

	/**
	 * Tiles background 0 one pixel inside the rectangle, then draws the card border without fill
	 * so the tiles stay visible.
	 */
	public static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
		drawBarImage(g, (byte) 0, x + 1, y + 1, w - 2, h - 2);
		drawFilledBox(g, x, y, w, h, cardBorderColors, false, false);
	}

	/**
	 * background chooses the tiled image; a negative value skips the fill and leaves only the
	 * corner frames.
	 */
	public static void drawStateBox(Graphics g, int x, int y, int w, int h, byte background) {
		drawBarImage(g, background, x + 1, y + 1, w - 2, h - 2);
		painter.drawCornerFrames(g, x, y, w, h, 2, colorPalette);
	}

	/**
	 * An 80 by 28 banner at the bottom-left corner, raised by offset, with the text centred on it
	 * at x 40.
	 */
	public static void drawTitleBanner(Graphics g, String s, int offset) {
		int y = 320 - 28 - offset;
		if (240 < 360) {
			drawBarImage(g, (byte) 1, 0, y, 80, 28);
		} else {
			Image image = GameUtils.createImageSafe("/u_3.png");
			g.drawImage(image, 0, y, 0);
			g.drawImage(image, 80, y, GameScreen.anchorTopRight);
			g.drawImage(image, 0, y + 28, GameScreen.anchorBottomLeft);
			g.drawImage(image, 80, y, GameScreen.anchorTopRight);
			g.drawImage(image, 80, y + 28, GameScreen.anchorBottomRight);
		}

		painter.drawBevel(g, 0, y, 80, 28, headerColors, false);
		g.setColor(4529156);
		painter.drawSystemText(g, s, 40, y + 14,
				GameScreen.anchorCenter);
	}

	private static void drawWrappedLabel(Graphics g, int scroll, String text, int x, int y, int w, int h,
			int colors[]) {
		// Splits the text at '|' and at the given width, then scrolls the lines inside the box.
		drawTextLinesScroll(g, scroll, GameUtils.splitByPipe(text, w), x, y, w, h, colors);
	}

	/**
	 * Vertical ticker: the text enters from the bottom edge, scrolls up until its last line
	 * leaves, then starts again. The offset is scroll mod (lines * lineHeight + h) minus h.
	 * Example with 3 lines of 12 and h 36 after the inset: the period is 72, scroll 0 gives offset
	 * -36 with the first line on the bottom edge, and scroll 36 gives offset 0.
	 */
	private static void drawTextLinesScroll(Graphics g, int scroll, String[] lines,
			int x, int y, int w, int h, int[] colors) {
		if (lines == null) {
			return;
		}

		// Keeps text 2 pixels away from the top and bottom edges of the box.
		y += 2;
		h -= 4;

		int lineHeight = GameScreen.charSpacing;
		int offset = scroll % ((lines.length * lineHeight + h) / 1) * 1 - h;

		// Every saveAndClip here is paired with the restoreClip below, so the caller's clip is
		// restored after drawing.
		GameScreen.saveAndClip(g, x, y, w, h);

		for (int i = 0; i < lines.length; i++) {
			// Only lines within half a line of the box are drawn; the clip cuts off the parts that
			// stick out.
			if (i * lineHeight - offset > -(lineHeight / 2)
					&& i * lineHeight - offset < h + lineHeight / 2) {
				painter.drawOutlined(g, lines[i], x + w / 2, y - offset
						+ i * lineHeight, GameScreen.anchorCenter, colors);
			}
		}

		GameScreen.restoreClip(g);
	}

	/**
	 * Animated gradient running around a rectangle's outline, used for the highlight on a selected
	 * slot. A negative tick draws nothing, which is how unselected slots get no highlight.
	 */
	private static void drawRotatingBorder(Graphics g, int x, int y, int w, int h,
			int segment, int colors[], int tick) {
		if (tick < 0) {
			return;
		}

		// Shrinking w and h by one makes the outline cover pixels x to x + w - 1, like a filled
		// rectangle of the original size.
		w--;
		h--;

		int perimeter = (w + h) * 2;
		// Palette length is perimeter / segment. For an 18 by 18 slot: w = h = 17, perimeter 68,
		// segment 4, giving 17 colours.
		int[] palette = GameUtils.cachedGradient(perimeter / segment, colors[0], colors[1], true);

		for (int i = 0; i < perimeter; i++) {
			// Each extra tick shifts the colour pattern by one pixel around the outline, which
			// makes it appear to rotate.
			drawPerimeterPixel(g, x, y, w, h, i,
					palette[(i + tick) % perimeter % palette.length]);
		}
	}

	/**
	 * Maps a position from 0 to 2(w + h) - 1 onto the outline, going clockwise: top edge left to
	 * right, right edge down, bottom edge right to left, left edge up. Example with w = h = 17:
	 * position 20 is on the right edge at y + 3, and position 40 is on the bottom at x + 11.
	 */
	private static void drawPerimeterPixel(Graphics g, int x, int y, int w, int h, int position, int color) {
		if (position < w) {
			x += position;
		} else if (position < w + h) {
			x += w;
			y += position - w;
		} else if (position < w + h + w) {
			x += w + w + h - position;
			y += h;
		} else {
			y += h + w + w + h - position;
		}

		g.setColor(color);
		g.drawLine(x, y, x, y);
	}

	/**
	 * Title bar: a repeated middle tile between two end caps, the left cap being the mirrored
	 * right cap, then a bevel and mirrored corner pieces. An optional title label comes from a
	 * sheet of nine stacked labels, and titleLabel -1 omits it.
	 */
	private static void drawTitleStrip(Graphics g, byte titleLabel, int x, int y, int w,
			int h) {
		Image side = GameUtils.loadUiImage("/u_3.png");
		// Middle tiles are drawn only when the width is more than two caps, so narrow strips show
		// just the caps.
		if (w > side.getWidth() * 2) {
			Image middle = GameUtils.loadUiImage("/u_43.png");
			for (int offset = side.getWidth(); offset < w - side.getWidth(); offset += middle.getWidth()) {
				g.drawImage(middle, x + offset, y, 0);
			}
		}

		g.drawImage(side, x + w - 1, y, GameScreen.anchorTopRight);
		painter.drawImageAt(side, GameScreen.getTransform(true, false), x + 1, y);

		painter.drawRectFrames(g, x, y, w, side.getHeight() + 1, false,
				bevelColors);
		Image corner = GameUtils.loadUiImage("/u_2.png");

		g.drawImage(corner, x + w, y, GameScreen.anchorTopRight);
		painter.drawImageAt(corner, GameScreen.getTransform(true, false), x, y);
		if (titleLabel != -1) {
			Image labels = GameUtils.loadUiImage("/u_15.png");
			int labelWidth = labels.getWidth();
			int labelHeight = labels.getHeight() / 9;
			int labelX = x + (w - labelWidth) / 2;
			int labelY = y + (20 - labelHeight) / 2 + 1;

			painter.drawImageRegion(labels, 0, labelHeight * titleLabel, labelWidth, labelHeight,
					GameScreen.getTransform(false, false), labelX, labelY, 0);
		}
	}

	/**
	 * Standard window: a 176 by 204 frame at y 58 in the content column, an inner border from y
	 * 80, a title strip chosen by tab, and action tags at the bottom corners. A label of -1 leaves
	 * that corner empty.
	 */
	public static void drawTabHeader(Graphics g, byte tab, byte leftLabel, byte rightLabel) {
		painter.drawRectFrames(g, originX, 58, screenWidth, 204, true, panelFillColors);
		painter.drawBorder(g, originX + 1, 80, screenWidth - 2, 181,
				innerFillColors);
		drawTitleStrip(g, tab, originX, 58, screenWidth, 20);
		drawHeaderBar(g, originX, 58, screenWidth, 204, leftLabel, rightLabel);
	}

	public static void drawHeaderBar(Graphics g, int x, int y, int w, int h, byte leftLabel, byte rightLabel) {
		drawLabelTag(g, true, x, y + h, leftLabel);
		drawLabelTag(g, false, x + w, y + h, rightLabel);
	}

	/**
	 * A 32 by 16 tag at a bottom corner: alignLeft puts its left edge at x, otherwise its right
	 * edge goes at x. The text comes from actionLabels.
	 */
	private static void drawLabelTag(Graphics g, boolean alignLeft, int x, int y, byte label) {
		if (label == -1) {
			return;
		}
		int width = 32;
		int height = 16;
		int tagX = alignLeft ? x : x - width;
		int tagY = y - height;
		painter.drawRectFrames(g, tagX, tagY, width, height, true, tagColors);

		painter.drawOutlinedText(g, actionLabels[label], tagX + 2, tagY + 1,
				GameScreen.anchorTopLeft, textColors, true);
	}

	public static void drawNumberRow(Graphics g, byte font, int spacing, int value, int x, int y, byte align) {
		// Turns the integer into glyph indices with GameMenu.encodeNumber, then draws them as a
		// row.
		drawNumberRowBytes(g, font, spacing, GameMenu.encodeNumber(value), x, y, align);
	}

	public static void drawNumberRowText(Graphics g, byte font, int spacing, String s, int x, int y, byte align) {
		// Null or empty text draws nothing.
		if (s == null || s.length() <= 0) {
			return;
		}
		drawNumberRowBytes(g, font, spacing, GameMenu.encodeText(s), x, y, align);
	}

	/**
	 * Draws a row of sprite-font glyphs. Each byte is the glyph's column in the strip (source x =
	 * byte * glyph width). align 1 puts the right edge at x, align 2 centres the row on x, and any
	 * other value puts the left edge at x.
	 */
	public static void drawNumberRowBytes(Graphics g, byte font, int spacing, byte digits[],
			int x, int y, byte align) {
		if (digits == null || digits.length == 0) {
			return;
		}
		byte glyphWidth = digitFontSizes[font][0];
		byte glyphHeight = digitFontSizes[font][1];
		switch (align) {
		case 1:
			// Total width is (glyphWidth + spacing) * count - spacing. Example: font 1 is 6 wide,
			// spacing -1, 3 glyphs, giving 5 * 3 + 1 = 16.
			x -= ((glyphWidth + spacing) * digits.length - spacing);
			break;

		case 2:
			// Same example centred on x 100: 16 / 2 = 8, so drawing starts at x 92. A negative
			// spacing makes neighbouring glyphs overlap by that many pixels.
			x -= (((glyphWidth + spacing) * digits.length - spacing) / 2);
			break;

		default:
			break;
		}
		Image image = GameUtils.loadUiImage(digitFontPaths[font]);
		for (int i = 0; i < digits.length; i++) {
			painter.drawImageRegion(image, digits[i] * glyphWidth, 0, glyphWidth,
					glyphHeight, 0, x + i * glyphWidth + spacing * i, y, 0);
		}
	}

	public static void drawNumberField(Graphics g, int x, int y, int w, int h, String s) {
		painter.drawBevel(g, x, y, w, h, frameColors, true);
		// Centres the text in font 1 inside a bevel. The y term (h - 6) / 2 centres the 7-pixel
		// glyphs; h 16 gives y + 5.
		drawNumberRowBytes(g, (byte) 1, -1, GameMenu.encodeText(s), x + w / 2, y + (h - 7 + 1) / 2,
				(byte) 2);
	}

	/**
	 * Stat row: base value right-aligned at x + 21 and the size of the change right-aligned at the
	 * right edge. The change uses font 1 when it is zero or more and font 2 when it is negative.
	 */
	public static void drawStatDelta(Graphics g, int x, int y, int w, int h, int value, int delta) {
		painter.drawBevel(g, x, y, w, h, frameColors, true);
		drawNumberRowBytes(g, (byte) 1, -1, GameMenu.encodeNumber(value), x + 21,
				y + (h - 7 + 1) / 2, (byte) 1);
		drawNumberRowBytes(g, delta >= 0 ? (byte) 1 : (byte) 2, -1, GameMenu.encodeNumber(Math.abs(delta)),
				x + w - 2, y + (h - 7 + 1) / 2, (byte) 1);
		// With no change the arrow is left out. Otherwise the left half of the arrow image marks a
		// rise and the right half a fall.
		if (delta == 0)
			return;
		Image image = GameUtils.loadUiImage("/u_20.png");
		painter.drawImageRegion(image, (delta > 0 ? 0 : 1) * image.getWidth() / 2,
				0, image.getWidth() / 2, image.getHeight(), 0, x + 22,
				y + h / 2 - image.getHeight() / 2, 0);
	}

	public static void drawFilledBox(Graphics g, int x, int y, int w, int h, int colors[], boolean rounded) {
		// Same as the eight-argument form with the fill turned on.
		drawFilledBox(g, x, y, w, h, colors, rounded, true);
	}

	/**
	 * Box with corner pieces. The corner image holds two styles side by side, each half its width;
	 * rounded picks the right half. One piece is mirrored into each of the four corners using the
	 * flip transforms.
	 */
	public static void drawFilledBox(Graphics g, int x, int y, int w, int h, int colors[], boolean rounded,
			boolean fill) {
		Image image = GameUtils.loadUiImage("/u_10.png");
		int corner = image.getWidth() / 2;
		int height = image.getHeight();
		int sourceX = rounded ? corner : 0;

		// The bevel is drawn first so the corner pieces are drawn on top of its edges.
		painter.drawBevel(g, x, y, w, h, colors, fill);

		painter.drawImageRegion(image, sourceX, 0, corner, height,
				GameScreen.getTransform(false, false), x, y, 0);

		painter.drawImageRegion(image, sourceX, 0, corner, height,
				GameScreen.getTransform(true, false), x + w - corner, y, 0);

		painter.drawImageRegion(image, sourceX, 0, corner, height,
				GameScreen.getTransform(false, true), x, y + h - corner, 0);

		painter.drawImageRegion(image, sourceX, 0, corner, height,
				GameScreen.getTransform(true, true), x + w - corner, y + h - corner, 0);
	}

	/**
	 * Card caption box. Vertical captions stack one character every 18 pixels, centred vertically;
	 * example: 3 characters in h 58 take 52 pixels, starting at y + 3. Horizontal two-character
	 * captions are indented 14 extra pixels. The vertical flag also chooses rounded corners.
	 */
	public static void drawCaptionBox(Graphics g, int x, int y, int w, int h, boolean vertical, String s) {
		drawFilledBox(g, x, y, w, h, cardBorderColors, vertical);
		if (s == null || s.length() <= 0) {
			return;
		}
		if (vertical) {
			int top = y + (h - (s.length() * 18 - 2)) / 2;
			for (int i = 0; i < s.length(); i++) {
				painter.drawOutlinedText(g, s.substring(i, i + 1), x + 2, top + i * 18, 0, labelColors, true);
			}
		} else if (s.length() == 2) {
			painter.drawOutlinedText(g, s, x + 20 + 14 - 2, y + 2, 0, labelColors, true);
		} else {
			painter.drawOutlinedText(g, s, x + 20 - 2, y + 2, 0, labelColors, true);
		}
	}

	/**
	 * Colours come from cardColors[state]. The disabled state is drawn as a flat filled bevel
	 * without corner pieces or an outline.
	 */
	private static void drawTabFrame(Graphics g, int x, int y, int w, int h, byte state) {
		int colors[] = cardColors[state];
		if (state != stateDisabled) {
			drawFilledBox(g, x, y, w, h, colors, false);
			painter.drawRectOutline(g, x, y, w, h, borderColors[1]);
		} else {
			painter.drawBevel(g, x, y, w, h, cardColors[stateDisabled], true);
		}
	}

	public static void drawSlotText(Graphics g, int x, int y, int w, int h, String s,
			byte state, boolean outlined) {
		drawTabFrame(g, x, y, w, h, state);
		if (s == null) {
			return;
		}
		// Text colours by state: normal and disabled use normalTextColors, while selected and
		// active use selectedTextColors.
		int[][] colors = { normalTextColors, selectedTextColors, normalTextColors, selectedTextColors };
		painter.drawOutlinedText(g, s, x + w / 2, y + h / 2,
				GameScreen.anchorCenter, colors[state], outlined);
	}

	/**
	 * Chooses which arrows to show from the scroll position. Bit 1 is always set as a base, so a
	 * mask of 1 means no arrows. Vertical lists use 2 for up and 4 for down, horizontal lists 8
	 * for left and 16 for right. Example: vertical, position 0, max 5 gives 1 | 4, a down arrow
	 * only.
	 */
	public static void drawScrollHint(Graphics g, int x, int y, int w, int h, boolean vertical, int position,
			int max, int tick) {
		byte arrows = 1;
		if (position > 0)
			arrows |= vertical ? 2 : 8;
		if (position < max)
			arrows |= vertical ? 4 : 16;
		drawArrows(g, x, y, w, h, arrows, tick);
	}

	/**
	 * Draws the arrows named in the mask around a rectangle. With h 0, the flat mode puts the up
	 * arrow at the left and the down arrow at the right, both on one line at y + 3, with no pulse.
	 */
	private static void drawArrows(Graphics g, int x, int y, int w, int h, byte arrows, int tick) {
		if (arrows == 1) {
			return;
		}

		int flat = h == 0 ? 1 : 0;

		// arrows pulse inwards and outwards with the tick
		if (tick > 0 && flat == 0) {
			// Over each 6 ticks the pulse steps through 0, 1, 2, 2, 1, 0, pulling the arrows
			// inward by that many pixels on every side.
			int pulse = tick % 6;
			if (pulse >= 3)
				pulse = 5 - pulse;
			x += pulse;
			w -= pulse * 2;
			y += pulse;
			h -= pulse * 2;
		}

		Image image = GameUtils.loadUiImage("/u_7.png");

		if ((arrows & 2) != 0) {
			if (flat != 0) {
				painter.drawImageRegion(image, 10, 4, 10, 6,
						GameScreen.getTransform(false, false), x, y + 3, 0);
			} else {
				painter.drawImageRegion(image, 10, 4, 10, 6,
						GameScreen.getTransform(false, false), x, y, 0);
			}
		}

		// The down arrow is the up arrow's image region flipped vertically; there is no separate
		// down image.
		if ((arrows & 4) != 0) {
			if (flat != 0) {
				painter.drawImageRegion(image, 10, 4, 10, 6,
						GameScreen.getTransform(false, true), x + w - 10, y + 3,
						0);
			} else {
				painter.drawImageRegion(image, 10, 4, 10, 6,
						GameScreen.getTransform(false, true), x, y + h - 6, 0);
			}
		}

		if ((arrows & 8) != 0) {
			painter.drawImageRegion(image, 2, 0, 6, 10,
					GameScreen.getTransform(false, false), x, y + (h - 10) / 2, 0);
		}

		// The right arrow is the left arrow's 6 by 10 region mirrored horizontally.
		if ((arrows & 16) != 0) {
			painter.drawImageRegion(image, 2, 0, 6, 10,
					GameScreen.getTransform(true, false), x + w - 6, y + (h - 10) / 2, 0);
		}
	}

	/**
	 * Fills a rectangle with copies of the image starting at its top-left corner. One extra column
	 * and row cover any partial tile at the far edges, and the clip cuts them off. Example: 100
	 * wide with 32-pixel tiles gives 4 columns, the last one clipped.
	 */
	private static void drawTiledImage(Graphics g, Image image, int x, int y, int w, int h) {
		int tileWidth = image.getWidth();
		int tileHeight = image.getHeight();
		int columns = w / tileWidth + 1;
		int rows = h / tileHeight + 1;
		GameScreen.saveAndClip(g, x, y, w, h);
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				g.drawImage(image, x + column * tileWidth, y + row * tileHeight, 0);
			}
		}

		GameScreen.restoreClip(g);
	}

	public static void drawBarImage(Graphics g, byte index, int x, int y, int w, int h) {
		if (index < 0) {
			return;
		}
		drawTiledImage(g, GameUtils.loadUiImage(barImagePaths[index]), x, y, w, h);
	}

	/**
	 * The common panel look: tiled background 0 one pixel inside, with a bevel frame in
	 * borderColors drawn over the edges.
	 */
	public static void drawBorderPanel(Graphics g, int x, int y, int w, int h) {
		drawBarImage(g, (byte) 0, x + 1, y + 1, w - 2, h - 2);

		painter.drawBevelFrame(g, x, y, w, h, borderColors);
	}

	/**
	 * Pop-up sized to wrapped text, with 5 pixels of padding on each side. For anchorTopLeft it
	 * moves up by height + 24 when it would pass the window bottom at 262 and there is room above
	 * 58. For anchorBottomLeft, y is taken as the bottom edge.
	 */
	private static void drawCaptionPopup(Graphics g, int x, int y, int maxWidth, byte anchor, String s) {
		if (s == null || s.length() <= 0)
			return;
		int lines = GameUtils.countWrappedLines(s, maxWidth - 10);
		int height = lines * GameScreen.charSpacing + 10;
		int width = GameUtils.maxTextWidth(GameUtils.splitByPipe(s, maxWidth - 10)) + 10;
		if (anchor == GameScreen.anchorTopLeft) {
			if (y + height > 262 && y - height - 24 > 58)
				y -= height + 24;
		} else if (anchor == GameScreen.anchorBottomLeft) {
			y -= height;
		}
		drawDarkPanel(g, x, y, width, height);
		// Text y is the centre line of the first row, so it is offset half a glyph below the top
		// padding.
		drawTextAt(g, x + 5, y + 5 + GameScreen.glyphHeight / 2, width - 10, s, false);
	}

	private static void drawDarkPanel(Graphics g, int x, int y, int w, int h) {
		// Uses a fixed packed colour value for the dark translucent fill and always adds the
		// frame.
		drawTranslucentBox(g, -1442840576, x, y, w, h, true);
	}

	/**
	 * Uses a 32 by 32 alpha tile built from color only when the device supports alpha and option 3
	 * is on. Otherwise it draws an opaque fill inset by one pixel, whether or not the box is
	 * framed. framed adds the bevel frame and keeps the tiles inside it.
	 */
	public static void drawTranslucentBox(Graphics g, int color, int x, int y, int w, int h, boolean framed) {
		if (GameScreen.alphaSupported && GameMenu.getOption(3) > 0) {
			Image image = GameUtils.loadAlphaImage(color, 32, 32);
			if (framed)
				drawTiledImage(g, image, x + 1, y + 1, w - 2, h - 2);
			else
				drawTiledImage(g, image, x, y, w, h);
		} else {
			painter.drawRectFill(g, x + 1, y + 1, w - 2, h - 2, true, 1975076);
		}

		if (framed)
			painter.drawBevelFrame(g, x, y, w, h, borderColors);
	}

	public static void drawTextCentered(Graphics g, int x, int y, int w, String s, boolean centered) {
		// Centring moves the start by the unwrapped text width, while w is still used as the wrap
		// width, so only text shorter than w ends up centred.
		if (centered)
			drawTextAt(g, x + (w - GameUtils.textWidth(s)) / 2, y, w, s, false);
		else
			drawTextAt(g, x, y, w, s, false);
	}

	public static void drawTextAt(Graphics g, int x, int y, int w, String s, boolean vertical) {
		// Draws with the current plain colour, or the colours set by '#' codes, without outlines.
		drawTextWithColors(g, x, y, w, s, vertical, null);
	}

	/**
	 * Draws text wrapped to the given width. '|' breaks a line, '#' followed by six
	 * hex digits sets the colour and '@' restores the default colour.
	 */
	private static void drawTextWithColors(Graphics g, int x, int y, int maxWidth, String s,
			boolean vertical, int colors[]) {
		// Starts from the stored colour, so a '#' code left in a previous string still applies
		// here.
		g.setColor(currentTextColor);
		// Uses GameScreen's clip rectangle when it has a positive size, otherwise the whole 240 by
		// 320 screen; glyphs that fall completely outside it are skipped.
		int clipLeft = GameScreen.clipWidth > 0 ? GameScreen.clipX : 0;
		int clipTop = GameScreen.clipHeight > 0 ? GameScreen.clipY : 0;
		int clipW = GameScreen.clipWidth > 0 ? GameScreen.clipWidth : 240;
		int clipH = GameScreen.clipHeight > 0 ? GameScreen.clipHeight : 320;
		int column = 0;
		int line = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '|' starts a new line: the column goes back to 0 and the line moves down by one
			// charSpacing.
			if (c == '|') {
				column = 0;
				line += GameScreen.charSpacing;
			} else if (c == '#') {
				// Exactly six hex digits must follow '#'. Fewer remaining characters make
				// substring throw, and non-hex characters make parseInt throw.
				currentTextColor = Integer.parseInt(s.substring(i + 1, i + 7), 16);
				g.setColor(currentTextColor);
				i += 6;
			} else if (c == '@') {
				currentTextColor = 16439205;
				g.setColor(currentTextColor);
			} else {
				// Wraps when this glyph would cross maxWidth and the line already has a glyph. i--
				// makes the loop process the same character again on the new line. The column > 0
				// test stops a glyph wider than maxWidth from wrapping forever.
				if (column > 0 && column + GameScreen.smallFont.charWidth(c) > maxWidth) {
					column = 0;
					line += GameScreen.charSpacing;
					i--;
					continue;
				}
				int drawX;
				int drawY;
				// Vertical text swaps the axes: lines move right along x and characters move down
				// along y.
				if (vertical) {
					drawX = x + line;
					drawY = y + column;
				} else {
					drawX = x + column;
					drawY = y + line;
				}
				// The glyph's box reaches from half a glyph above its centre line to two glyph
				// heights below, and is wideCharWidth wide; it is tested against the clip area.
				int top = drawY - GameScreen.glyphHeight / 2;
				int right = drawX + GameScreen.wideCharWidth;
				if (GameScreen.rectsOverlap(clipLeft, clipTop, clipW, clipH, drawX, top, right,
						drawY + GameScreen.glyphHeight * 2)) {
					// An outline colour list draws the character outlined; without one it draws a
					// plain glyph in the current colour. drawTextAt always passes null.
					if (colors != null) {
						painter.drawOutlined(g, "" + c, drawX, drawY, GameScreen.anchorLeft, colors);
					} else {
						painter.drawGlyph(g, c, drawX, drawY, GameScreen.anchorLeft, false);
					}
				}
				column += GameScreen.smallFont.charWidth(c);
			}
		}
	}

	/**
	 * Track 9 pixels wide with end caps from the scrollbar image and a 5-pixel thumb cut from x 9
	 * of the same image. With one entry or none, only the track and caps are drawn.
	 */
	private static void drawVScrollbar(Graphics g, int position, int count, int x, int y, int h) {
		Image image = GameUtils.loadUiImage("/u_16.png");
		painter.drawRectFrames(g, x, y + 2, 9, h - 4, true, scrollColors);
		painter.drawImageRegion(image, 0, 0, 8, 7,
				GameScreen.getTransform(false, false), x, y, 0);
		painter.drawImageRegion(image, 0, 0, 8, 7,
				GameScreen.getTransform(false, true), x, y + h - 7, 0);
		if (count <= 1) {
			return;
		}
		int clamped = GameUtils.clamp(position, 0, count - 1);
		int thumbHeight = image.getHeight();
		// Maps the clamped position onto the track between the caps. Example: h 92, thumb 7 high,
		// 10 entries: position 0 gives y + 7 and position 9 gives y + 7 + 71 = y + 78.
		int thumbY = y + 7 + clamped * (h - 14 - thumbHeight) / (count - 1);
		painter.drawImageRegion(image, 9, 0, 5, thumbHeight,
				GameScreen.getTransform(false, false), x + 2, thumbY, 0);
	}

	/**
	 * Draws a window of rows × columns item cells. selected is an absolute index into items, and
	 * cell (row, column) shows items[firstRow * columns + row * columns + column]. Cells past the
	 * array or holding null are drawn empty. A cell size of -1 means 20 pixels.
	 */
	private static void drawItemGrid(Graphics g, int x, int y, Item items[], boolean showCount,
			int firstRow, int selected, boolean showScrollbar, int scrollGap, int rows, int columns,
			int cellWidth, int cellHeight, int tick, boolean showInfo, byte mode) {
		int count = -1;
		if (items != null)
			count = items.length;
		if (cellWidth == -1)
			cellWidth = 20;
		if (cellHeight == -1)
			cellHeight = 20;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int cell = row * columns + column;
				int index = cell + firstRow * columns;
				Item item;
				if (index >= 0 && index < count && items != null && items[index] != null)
					item = items[index];
				else
					item = null;
				// The selected item gets the animated border, which is given the real tick; every
				// other cell gets tick -1 and therefore no border.
				if (selected >= 0 && selected - firstRow * columns == cell)
					drawItemSlot(g, x + column * cellWidth, y + row * cellHeight, item, tick);
				else
					drawItemSlot(g, x + column * cellWidth, y + row * cellHeight, item, -1);
				if (item != null) {
					// In mode 1, which the shop uses, items that are not available get icon 32
					// drawn over them.
					if (mode == 1 && !item.available)
						drawIconAt(32, x + column * cellWidth + 4, y + row * cellHeight + 4);
					if (showCount)
						drawNumberRowBytes(g, (byte) 0, -1, GameMenu.encodeNumber(item.ownedCount),
								x + column * cellWidth + 18, y + row * cellHeight + 10, (byte) 1);
				}
			}
		}

		if (showScrollbar)
			drawVScrollbar(g, firstRow, Math.max(rows, count / columns) - rows, x + columns * cellWidth + scrollGap,
					y, rows * cellHeight - 2);
		// The info card is drawn below the selected cell's visible row, placed relative to the
		// grid's x.
		if (showInfo && selected >= 0 && selected < items.length) {
			int infoY = y + 20 * (selected / columns - firstRow) + 24;
			drawItemCard(g, items[selected], x, infoY, GameScreen.anchorTopLeft, tick);
		}
		if (selected >= 0) {
			drawIconAt(35, x + (selected % columns * cellWidth - 10), y
					+ ((selected / columns - firstRow) * cellHeight + 12));
		}
	}

	/**
	 * An 18 by 18 slot: inner frames, a corner box in the item's quality colour, the item's icon,
	 * and the animated border when tick is 0 or more.
	 */
	private static void drawItemSlot(Graphics g, int x, int y, Item item, int tick) {
		int size = 18;
		painter.drawRectFrames(g, x + 1, y + 1, size - 2, size - 2, true, slotFillColors);

		// Indexed by item.quality, so quality must be 0..3. An empty slot uses the first colour.
		int[] qualityColor = { 4825759, 13103644, 1100305, 16716775 };
		if (item != null) {
			painter.drawCornerBox(g, x, y, size, size, 1, qualityColor[item.quality]);
			drawIconAt(item.iconId, x, y);
		} else {
			painter.drawCornerBox(g, x, y, size, size, 1, qualityColor[0]);
		}
		drawRotatingBorder(g, x, y, size, size, 4, highlightColors, tick);
	}

	/**
	 * The icon number picks a sheet and a frame. Each sheet is a vertical strip and the frame
	 * starts at icon * frame height. Example: icon 35 gives sheet /u_17.png, frame 5, source y 80,
	 * 16 by 16. Negative icons and icons below 20 draw nothing.
	 */
	public static void drawIconAt(int icon, int x, int y) {
		if (icon < 0)
			return;
		Image image;
		int height;
		int width;

		// the icon number selects the sheet: 100+, 50+, 30+ and 20+
		if (icon >= 100) {
			image = GameUtils.loadUiImage("/u_37.png");
			icon -= 100;
			height = 12;
			width = 12;
			// Frames in this sheet are 12 by 12 and are moved 2 pixels in to sit centred in the
			// 16-pixel space the other sheets use.
			x += 2;
			y += 2;
		} else if (icon >= 50) {
			image = GameUtils.loadUiImage("/u_38.png");
			icon -= 50;
			height = 12;
			width = 12;
		} else if (icon >= 30) {
			image = GameUtils.loadUiImage("/u_17.png");
			icon -= 30;
			height = 16;
			width = 16;
		} else {
			if (icon < 20)
				return;
			image = GameUtils.loadUiImage("/u_18.png");
			icon -= 20;
			height = 16;
			width = 16;
		}

		painter.drawImageRegion(image, 0, icon * height, width, height, 0, x + 1, y + 1, 0);
	}

	/**
	 * Slot list: one row per infos entry, each with a thumbnail box and an info box. Empty rows
	 * show only the name. Other rows show the thumbnail, or the row number when thumbnails are
	 * off, then the name and info digits. empty, names and thumbnails, when given, must have at
	 * least infos.length entries.
	 */
	public static void drawSelectPanel(Graphics g, String title, int selected, boolean empty[],
			Image thumbnails[], String infos[], String names[], int tick) {
		int panelX = originX + (screenWidth - 160) / 2;
		int thumbX = panelX + 10;
		int infoX = thumbX + 40;
		int thumbWidth = Game.thumbWidth + 2;
		int thumbHeight = Game.thumbHeight + 2;
		// Rows are one thumbnail height plus 10 apart; the cursor at the end uses the same step to
		// reach the selected row.
		int rowStep = thumbHeight + 10;

		drawTabHeader(g, (byte) 8, (byte) 7, (byte) 9);
		drawBorderPanel(g, panelX, 84, 160, 160);
		drawSlotText(g, panelX + 1, 85, 158, 20, title, stateNormal, true);
		for (int i = 0; i < infos.length; i++) {
			int rowY = 114 + i * rowStep;
			painter.drawBevel(g, thumbX, rowY, thumbWidth, thumbHeight, frameColorsAlt, true);
			painter.drawBevel(g, infoX, rowY, 100, thumbHeight, frameColorsAlt, true);

			if (empty[i]) {
				g.setColor(16439205);
				painter.drawOutlined(g, names[i], infoX + 50, rowY + thumbHeight / 2,
						GameScreen.anchorCenter, normalTextColors);
			} else {
				if (Game.thumbnailsEnabled) {
					if (thumbnails != null && thumbnails[i] != null) {
						g.drawImage(thumbnails[i], thumbX + 1, rowY + 1, 0);
						painter.drawRectOutline(g, thumbX, rowY, thumbWidth, thumbHeight, frameColorsAlt[0]);
					}
				} else {
					g.setColor(-1);
					painter.drawSystemText(g, "" + (i + 1), thumbX + thumbWidth / 2,
							rowY + 1 + thumbHeight / 2, GameScreen.anchorCenter);
				}

				painter.drawOutlined(g, names[i], infoX + 50, rowY + GameScreen.charSpacing / 2,
						GameScreen.anchorCenter, normalTextColors);
				drawNumberRowText(g, (byte) 1, 0, infos[i], infoX + 50, rowY + 24, (byte) 2);
			}
		}

		drawIconAt(35, thumbX - 10, 114 + selected * rowStep + 6 + 20);
	}

	public static void drawMenuColumn(Graphics g, int x, int y, int selected, int unused) {
		int left = x - 60;
		int top = y - 150;
		// Six menu tabs 25 pixels apart, starting 60 pixels left of x and 150 above y.
		for (int i = 0; i < 6; i++) {
			drawMenuTab(g, left, top + 25 * i, i, selected == i);
		}
	}

	/**
	 * A selected tab widens from 60 to 75 and moves 15 pixels left. index picks the row in both
	 * the six-row icon strip and the nine-row label strip, so it must be 0..5.
	 */
	private static void drawMenuTab(Graphics g, int x, int y, int index, boolean selected) {
		int tabX = selected ? x - 15 : x;
		int tabWidth = selected ? 75 : 60;
		Image image = GameUtils.loadUiImage("/u_3.png");
		painter.drawImageRegion(image, 0, 0, tabWidth - 2, 18, 0, tabX + 1, y + 1, 0);
		painter.drawBevel(g, tabX, y, tabWidth, 20, bevelColors, false);
		Image icons = GameUtils.loadUiImage("/u_36.png");
		int iconWidth = icons.getWidth();
		int iconHeight = icons.getHeight() / 6;
		painter.drawImageRegion(icons, 0, iconHeight * index, iconWidth, iconHeight, 0, tabX + 2, y - 5, 0);
		Image labels = GameUtils.loadUiImage("/u_15.png");
		int labelWidth = labels.getWidth();
		int labelHeight = labels.getHeight() / 9;
		painter.drawImageRegion(labels, 0, labelHeight * index, labelWidth, labelHeight, 0,
				tabX + 20 + (selected ? 6 : 0), y - 3, 0);
	}

	public static void drawPortraitBox(Graphics g, int index, int count, PlayerCharacter player, int tick) {
		int boxX = originX + 5;
		drawBorderPanel(g, boxX, 83, 66, 80);
		Image image = GameUtils.loadUiImage("/u_31.png");
		int height = image.getHeight();
		int faceX = boxX + 12;
		int faceY = 83 + (80 - height) / 2;
		// The portrait sheet holds one 42-pixel column per tier.
		painter.drawImageRegion(image, player.tier * 42, 0, 42, height,
				GameScreen.getTransform(false, false), faceX, faceY, 0);
		painter.drawRectOutline(g, faceX - 1, faceY - 1, 44, height + 2, 1990798);
		drawRoleArrows(g, index, count, player, tick, boxX, 143, 66, 20);
	}

	/**
	 * Shows a left arrow when there is an earlier role and a right arrow when there is a later
	 * one, pulsing with tick, and the role's emblem between them.
	 */
	private static void drawRoleArrows(Graphics g, int index, int count, PlayerCharacter player, int tick,
			int x, int y, int w, int h) {
		byte arrows = 1;
		if (index > 0)
			arrows |= 8;
		if (index < count - 1)
			arrows |= 0x10;
		drawArrows(g, x, y, w, h, arrows, tick);
		drawIconFrame(g, player.tier, x + 12, y + 2);
	}

	/**
	 * The emblem sheet holds three stacked rows, so index must be 0..2.
	 */
	public static void drawIconFrame(Graphics g, int index, int x, int y) {
		Image image = GameUtils.loadUiImage("/u_4.png");
		int width = image.getWidth();
		int height = image.getHeight() / 3;

		painter.drawImageRegion(image, 0, height * index, width, height,
				GameScreen.getTransform(false, false), x, y, 0);
	}

	/**
	 * Shows the rank title and the experience field. Rank 0 hides the title. Ranks 1..7 index both
	 * tables at rank - 1, so a rank above 7 would be out of range.
	 */
	public static void drawGeneralInfo(Graphics g, PlayerCharacter player) {
		int boxX = originX + 73;
		int labelX = boxX + 3 - 1;
		drawBorderPanel(g, boxX, 83, 98, 20);
		drawBorderPanel(g, boxX, 105, 98, 20);

		int valueX = boxX + 106 - 75 + 3;
		painter.drawBevel(g, valueX, 85, 62, 16, frameColors, true);

		painter.drawOutlinedText(g, "Ti\u00eau \u0111\u1ec1", labelX, 85, 0, labelColors,
				true);
		painter.drawOutlinedText(g, "Kinh nghi\u00ea\u0323m", labelX, 107, 0,
				labelColors, true);

		String rankTitles[] =
		{ "Xiaowei", "Du Wei", "Pianjiang Th\u00e1ng S\u00e1u",
				"Thi\u00ea\u0341u t\u01b0\u01a1\u0341ng", "B\u1ed1n chung ti\u1ec1n", "T\u1ed5ng hussars",
				"T\u1ed5ng Ch\u00faa" };
		int titleColors[][] =
		{
				{ 16777215, 6052956 },
				{ 6052956, 14277081 },
				{ 13103644, 46101 },
				{ 1100305, 25847 },
				{ 16716775, 6957311 },
				{ 16774766, 16339464 },
				{ 16711680, 7733267 } };
		if (player.rank - 1 >= 0) {
			painter.drawOutlinedText(g, rankTitles[player.rank - 1], valueX + 31, 86, GameScreen.anchorTopCenter,
					titleColors[player.rank - 1], true);
		}

		String expText = "--/--";
		// Progress shows power out of the expTable entry for the current skill value. At the last
		// table index or beyond, the fixed "--/--" text is shown.
		if (player.skill < Game.expTable.length - 1) {
			expText = "" + player.power + "/" + Game.expTable[player.skill];
		}
		drawNumberField(g, valueX, 107, 62, 16, expText);
	}

	public static void drawUnitInfo(Graphics g, PlayerCharacter player) {
		int boxX = originX + 5;
		drawBorderPanel(g, boxX, 166, 66, 79);

		String labels[] =
		{ "M\u00e1u", "M\u1ef9", "L\u1edbp", "\u91d1" };
		int labelX = boxX + 3 - 1;
		for (int i = 0; i < labels.length; i++) {
			painter.drawOutlinedText(g, labels[i], labelX, 169 + 19 * i, 0, labelColors,
					true);
		}

		int valueX = labelX + 42 - 4;
		int pipX = labelX + 16;

		drawNumberRowBytes(g, (byte) 0, -1,
				GameMenu.encodeText("" + player.hp + "/" + player.maxHp), valueX,
				169, (byte) 2);
		// drawPips fills pips 0 up to the given index, so the index is 9 * hp / maxHp - 1.
		// Example: 50 of 100 gives 3, so 4 of 9 pips fill; full hp gives 8, all nine; 0 hp gives
		// -1, none. maxHp must not be zero.
		drawPips(g, pipX, 177, 6, 6, 9, 9 * player.hp / player.maxHp - 1);
		drawNumberRowBytes(g, (byte) 0, -1,
				GameMenu.encodeText("" + player.mp + "/" + player.maxMp), valueX, 188,
				(byte) 2);
		drawPips(g, pipX, 196, 6, 6, 9, 9 * player.mp / player.maxMp - 1);

		drawNumberField(g, boxX + 32 + 2, 207, 30, 16, "" + player.skill);
		drawNumberField(g, boxX + 22, 226, 42, 16, "" + Game.squad.getGold());
	}

	/**
	 * Five stat rows 14 pixels apart from y 152, between two caption boxes. Crit and dodge are
	 * divided by 100 for display, so a critRate of 1550 shows as 15.
	 */
	public static void drawStatsInfo(Graphics g, PlayerCharacter player) {
		int boxX = originX + 73;
		drawBorderPanel(g, boxX, 128, 98, 117);
		int captionX = boxX + 2;

		drawCaptionBox(g, captionX, 131, 94, 20, false, "B\u1ea5t \u0111\u1ed9ng s\u1ea3n");
		drawCaptionBox(g, captionX, 222, 94, 20, false, "K\u1ef9 n\u0103ng");

		String labels[] =
		{ "T\u1ea5n c\u00f4ng", "Qu\u1ed1c ph\u00f2ng", "Crit", "Tra\u0341nh", "T\u1ed1c \u0111\u1ed9" };
		String values[] =
		{
				"" + player.minAttack + "/" + player.maxAttack,
				"" + player.defense,
				"" + (player.critRate / 100),
				"" + (player.dodgeRate / 100),
				"" + player.speed };

		int labelX = boxX + 2;
		int valueX = labelX + 30;
		for (int i = 0; i < labels.length; i++) {
			painter.drawOutlinedText(g, labels[i], labelX, 152 + i * 14, 0,
					normalTextColors, true);
			drawNumberField(g, valueX, 152 + i * 14, 62, 13, values[i]);
		}
	}

	/**
	 * Four visible skill rows from first. The selected row's slot shifts 2 right and 1 down and
	 * gets the animated border and the cursor. When there are skills, selected must be a valid
	 * index, since its description goes into a pop-up whose bottom edge sits at y 245.
	 */
	public static void drawSkillPanel(Graphics g, PlayerCharacter player, Item skills[], int first, int selected,
			int tick) {
		int boxX = originX + 73;
		drawBorderPanel(g, boxX, 128, 98, 117);
		drawCaptionBox(g, boxX + 2, 131, 94, 20, false,
				"K\u1ef9 n\u0103ng");

		int rowX = boxX + 6;
		for (int i = 0; i < 4; i++) {
			painter.drawBevel(g, rowX, 153 + 23 * i, 74, 20, frameColors, true);
			int index = first + i;
			if (index < skills.length) {
				g.setColor(index == selected ? 16504998 : 8443868);
				painter.drawTextAligned(g, skills[index].name, rowX + 74 - 2, 163 + 23 * i,
						GameScreen.anchorRight);
				if (index == selected) {
					drawItemSlot(g, rowX + 2, 153 + 23 * i + 1, skills[index], tick);
					drawIconAt(35, rowX - 10, 153 + 23 * i + 1 + 10);
				} else {
					drawItemSlot(g, rowX, 153 + 23 * i, skills[index], -1);
				}
			}
		}

		drawVScrollbar(g, selected, skills.length, rowX + 74 + 4, 153, 89);
		int infoX = originX + 4;
		if (skills != null && skills.length > 0) {
			drawCaptionPopup(g, infoX, 245, 80, GameScreen.anchorBottomLeft, skills[selected].description);
		}
	}

	/**
	 * Equipment page: role switcher, animated role sprite and an item grid of 43 by 27 cells.
	 * Needs roleSprites loaded. items must hold at least rows * columns entries, and that product
	 * must not exceed the six placeholder icons.
	 */
	public static void drawEquipPanel(Graphics g, int role, int roleCount, PlayerCharacter player, int rows,
			int columns, Item[] items, int selected, int tick) {
		int boxX = originX + 5;
		drawBorderPanel(g, boxX, 83, 75, 101);
		painter.drawRectFill(g, boxX + 2, 85, 71, 97, true, 4825759);
		painter.drawRectFill(g, boxX + 17 - 2, 113, 45, 61, true, 3111565);
		drawCaptionBox(g, boxX + 1, 84, 73, 20, false, null);
		drawRoleArrows(g, role, roleCount, player, tick, boxX + 4, 84, 67, 20);
		roleSprites[player.tier].draw(g, 0, 0);
		roleSprites[player.tier].nextFrame();
		int gridX = boxX + 9 - 2;
		// placeholder icons for empty equipment slots
		byte[] placeholders = { 20, 21, 22, 23, 24, 24 };
		// The grid is drawn without a selection or scrollbar; the cursor is placed separately
		// after the placeholders.
		drawItemGrid(g, gridX, 108, items, false, 0, -1, false, 0, rows, columns, 43, 27, tick, false, (byte) 0);
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				if (items[row * columns + column] == null) {
					drawIconAt(placeholders[row * columns + column], gridX + column * 43, 108 + row * 27);
				}
			}
		}
		// The cursor is placed by grid arithmetic: column = selected % columns and row = selected
		// / columns.
		drawIconAt(35, gridX + selected % columns * 43 - 10, 108 + selected / columns * 27 + 7);
	}

	/**
	 * Seven stat rows of base values with the change an item would bring. Without a candidate,
	 * every change is zero. diffStats must return at least seven values, and the last row's base
	 * is always 0.
	 */
	public static void drawCompareStats(Graphics g, PlayerCharacter player, Item equipped, Item candidate) {
		int boxX = originX + 83;
		drawBorderPanel(g, boxX, 83, 88, 101);
		int labelX = boxX + 2;
		int valueX = labelX + 30;
		String[] labels = { "Low t\u1ea5n c\u00f4ng", "Takashi Osamu", "Qu\u1ed1c ph\u00f2ng", "Crit", "Tra\u0341nh",
				"T\u1ed1c \u0111\u1ed9", "Kh\u00e1ng chi\u1ebfn" };
		int[] values = { player.baseMinAttack, player.baseMaxAttack, player.baseDefense, player.baseCritRate / 100,
				player.baseDodgeRate / 100, player.baseSpeed, 0 };
		int[] deltas = new int[7];
		if (candidate != null) {
			deltas = ItemDataLoader.diffStats(equipped, candidate);
		}
		for (int i = 0; i < labels.length; i++) {
			painter.drawOutlinedText(g, labels[i], labelX, 87 + i * 13, 0, normalTextColors, true);
			drawStatDelta(g, valueX, 87 + i * 13, 52, 12, values[i], deltas[i]);
		}
	}

	public static void drawItemDetail(Graphics g, PlayerCharacter player, Item item) {
		int boxX = originX + 5;
		int boxWidth = screenWidth - 10;
		painter.drawBevelFrame(g, boxX, 185, boxWidth, 60, panelBorderColors);
		drawCaptionBox(g, boxX + 1, 186, boxWidth - 2, 20, false, null);
		painter.drawOutlinedText(g, "L\u1edbp", boxX + 10, 188, 0, labelColors, true);
		painter.drawOutlinedText(g, "Ch\u1ea5t l\u01b0\u1ee3ng", boxX + 80, 188, 0, labelColors, true);
		String level = "";
		if (item != null) {
			level = "" + item.level;
		}
		// The level field is drawn even without an item, with empty text, so the header looks the
		// same before returning.
		drawNumberField(g, boxX + 42, 190, 30, 12, level);
		if (item == null) {
			return;
		}
		String[] qualityNames = { "T\u1ea5t c\u1ea3 s\u1ea3n ph\u1ea9m", "S\u00e0ng l\u1ecdc", "L\u01b0u truy\u1ec1n",
				"Artifact" };
		int[][] qualityColors = { { 16777215, 6052956 }, { 13103644, 46101 }, { 1100305, 25847 },
				{ 16716775, 6957311 } };
		// The name is prefixed with the quality's '#RRGGBB' code and followed by '@'.
		// drawTextWithColors reads these, so the name shows in the quality colour and the
		// description in the default colour.
		String[] colorCodes = { "#FFFFFF", "#C7F21C", "#10CA11", "#FF13E7" };
		painter.drawOutlinedText(g, qualityNames[item.quality], boxX + 120, 189, 0, qualityColors[item.quality], true);
		g.setColor(16504998);
		if (240 < 360) {
			drawTextAt(g, boxX + 4, 215, boxWidth - 8,
					colorCodes[item.quality] + item.name + "@" + item.description, false);
		} else {
			drawTextAt(g, boxX + 4, 215, boxWidth - 8, colorCodes[item.quality] + item.name, false);
		}
	}

	/**
	 * Equipment choices for one slot: a vertical caption naming slot 0..5, then a grid of 19-pixel
	 * cells with owned counts and a scrollbar. The info card is shown only when item is not null.
	 */
	public static void drawEquipChoices(Graphics g, int rows, int columns, int firstRow, int selected, int slot,
			Item[] items, int tick, Item item) {
		int boxX = originX + 5;
		int boxWidth = screenWidth - 10;
		drawBorderPanel(g, boxX, 185, boxWidth, 60);
		drawCaptionBox(g, boxX + 1, 186, 20, 58, true,
				(new String[] { "M\u0169 b\u1ea3o hi\u1ec3m", "Armor", "Huy", "Gi\u00e0y d\u00e9p tr\u1ebb em",
						"Trang s\u1ee9c", "Lu\u0309ng l\u0103\u0309ng" })[slot]);
		drawItemGrid(g, boxX + 22, 187, items, true, firstRow, selected, true, 0, rows, columns, 19, 19, tick,
				item != null, (byte) 0);
	}

	public static void drawInventory(Graphics g, int rows, int columns, int tab, int firstRow, int selected,
			Item[] items, int tick, Item item) {
		// Five category tabs; the selected tab is drawn pulled out whenever an item is selected,
		// that is when selected is above -1.
		drawSideTabs(g,
				new String[] { "Thi\u1ebft b\u1ecb", "Ph\u1ee5 ki\u1ec7n", "Ma t\u00fay", "Ch\u1ea5t li\u1ec7u",
						"Other" },
				tab, selected > -1, false, true, 20);
		int boxX = originX + 50;
		painter.drawBorder(g, boxX, 96, 104, 124, boxFillColors);
		drawIconAt(30, boxX + 5, 227);
		drawNumberField(g, boxX + 30, 228, 70, 14, "" + Game.squad.getGold());
		drawItemGrid(g, boxX + 3, 99, items, true, firstRow, selected, true, 2, rows, columns, -1, -1, tick, true,
				(byte) 0);
	}

	/**
	 * Formation page: level pips and name, a 2 by 3 isometric board coloured by each cell's bonus
	 * tier, blinking selection, role sprites and a bottom marquee. cell -1 shows the formation
	 * description; otherwise it shows the chosen cell's bonus.
	 */
	public static void drawFormationPanel(Graphics g, int[] spriteIds, short[] formations, String[] names,
			String[] descriptions, int selected, boolean focused, int cell, int tick) {
		int[] tierColors = { 10000536, 54015, 28927, 9052147, 16721172, 16759060, 2355085 };
		drawSideTabs(g, names, selected, focused, true, false, 20);
		// The level is the formation code modulo levelsPerFormation; the same code indexes
		// formationLayouts below.
		int level = formations[selected] % ItemDataLoader.levelsPerFormation;
		if (level >= 0) {
			drawPips(g, originX + 60, 94, 13, 8, ItemDataLoader.levelsPerFormation, level);
			painter.drawOutlinedText(g, levelNames[level], originX + 127, 91, 0, labelColors, true);
		}
		int boardX = originX + 51 - 2;
		painter.drawRectFill(g, boardX, 111, 114, 128, true, 1975076);
		painter.drawBevelFrame(g, boardX - 1, 110, 116, 130, borderColors);
		int centerX = boardX + 45;
		short formation = formations[selected];
		short[] slots = ItemDataLoader.formationLayouts[formation];
		// cells are laid out as an isometric 2 x 3 diamond grid
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 3; column++) {
				// Each cell is a 44 by 22 diamond: x = centerX + (row - column) * 22 and y = 161 +
				// (row + column) * 11. Example: row 1, column 2 gives centerX - 22, 194.
				int cellX = centerX + (row - column) * 44 / 2;
				int cellY = 161 + (row + column) * 22 / 2;
				short slot = slots[row * 3 + column];
				int color = tierColors[0];
				if (slot > 0) {
					// Slot values 1 and up pick a tier colour from (slot - 1) / levelsPerFormation
					// + 1. Example with five levels: slot 7 gives tierColors[2]. Slot 0 keeps the
					// empty colour.
					color = tierColors[(slot - 1) / ItemDataLoader.levelsPerFormation + 1];
				}
				painter.drawDiamondOutline(g, cellX, cellY, 44, 22, 4670789, color);
			}
		}
		if (cell > -1) {
			int row = cell / 3;
			int column = cell % 3;
			int cellX = centerX + (row - column) * 44 / 2;
			int cellY = 161 + (row + column) * 22 / 2;
			// The selected cell alternates every 5 ticks between a light and a dark pair of inner
			// diamonds.
			if (tick % 10 < 5) {
				painter.drawDiamond(g, cellX + 1, cellY + 1, 43, 21, false, 16777215);
				painter.drawDiamond(g, cellX + 2, cellY + 2, 41, 19, false, 13421772);
			} else {
				painter.drawDiamond(g, cellX + 1, cellY + 1, 43, 21, false, 3552822);
				painter.drawDiamond(g, cellX + 2, cellY + 2, 41, 19, false, 6710886);
			}
		}
		// Sprites are drawn where selectFormation last placed them; each id must be a valid
		// roleSprites index.
		for (int i = 0; i < spriteIds.length; i++) {
			roleSprites[spriteIds[i]].draw(g, 0, 0);
			roleSprites[spriteIds[i]].nextFrame();
		}
		int textX = originX + 51 - 2;
		painter.drawRectFill(g, textX, 217, 114, 21, true, 2706003);
		if (cell < 0) {
			String text = descriptions[selected];
			g.setColor(-1);
			drawMarqueeText(g, text, textX, 217, 114, 21, tick);
		} else {
			short slot = slots[cell];
			// An empty cell has no bonus text, so the method returns after clearing the text
			// strip.
			if (slot <= 0) {
				return;
			}
			int color = tierColors[(slot - 1) / ItemDataLoader.levelsPerFormation + 1];
			String text = ItemDataLoader.bonusNames[slot - 1] + ":" + ItemDataLoader.bonusDescriptions[slot - 1];
			g.setColor(color);
			drawMarqueeText(g, text, textX, 217, 114, 21, tick);
		}
	}

	/**
	 * Marquee: the text rests at the left edge until the 4-pixel-per-tick offset reaches the
	 * width, which is about w / 4 ticks. After that its x is right - offset % (w + textWidth), so
	 * it slides left and starts again from the right edge. Example: w 114, text 200 wide, tick 50
	 * gives x - 86.
	 */
	private static void drawMarqueeText(Graphics g, String s, int x, int y, int w, int h, int tick) {
		int offset = tick * 4;
		GameScreen.saveAndClip(g, x, y, w, h);
		int right = x + w;
		int textX;
		if (offset < w) {
			textX = x;
		} else {
			textX = right - offset % (w + GameScreen.smallFont.stringWidth(s));
		}
		painter.drawSystemText(g, s, textX, y + h / 2, GameScreen.anchorLeft);
		GameScreen.restoreClip(g);
	}

	/**
	 * Moves role sprites onto the occupied cells of a formation in row-major order. Each sprite
	 * goes to its diamond's centre (+22, +11) and plays its last action. It stops once every
	 * loaded sprite has been placed.
	 */
	public static final void selectFormation(int formation) {
		int baseX = originX + 51;
		int cx = baseX + 45;

		int spriteIndex = 0;
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 3; c++) {
				if (spriteIndex >= roleSprites.length)
					return;
				int px = cx + (r - c) * 44 / 2;
				int py = 161 + (r + c) * 22 / 2;

				if (ItemDataLoader.formationLayouts[formation][r * 3 + c] > 0) {
					roleSprites[spriteIndex].setAction(
							roleSprites[spriteIndex].sprite.actions.length - 1, false,
							false, true, false, px + 22, py + 11);
					spriteIndex++;
				}
			}
		}
	}

	/**
	 * Collection list: tabs, a done/total counter and gauge, six rows 21 pixels apart with "???"
	 * for entries not started and a check icon at progress 100 or more. The cursor is shown only
	 * when focused.
	 */
	public static void drawCollection(Graphics g, int tab, boolean focused, int done, Item quests[], int first,
			int selected, int tick) {
		String tabNames[] =
		{ "Big Sui", "B\u1ea1n c\u1ee7a ti\u1ec3u bang", "Ng\u00e0y ch\u00ednh s\u00e1ch", "Qu\u00e2n \u0111\u1ed9i Wagang" };
		int tabIndex = tab;
		// Tab numbers from 4 upward are shifted down by one to fit the four tab names, so tab must
		// stay between 0 and 4.
		if (tab >= 4)
			tabIndex--;
		drawSideTabs(g, tabNames, tabIndex, focused, true, false, 28);
		painter.drawOutlinedText(g, "Ho\u00e0n th\u00e0nh tr\u00ecnh \u0111\u1ed9", originX + 70, 92,
				0, labelColors, true);

		drawNumberRowBytes(g, (byte) 0, 0, GameMenu.encodeText(done + "/" + quests.length), originX + 120, 96,
				(byte) 0);

		drawGaugePlain(g, originX + 60 - 3, 106, 100, 7, quests.length, done);

		int rowX = originX + 48 + 2;
		for (int i = 0; i < 6; i++) {
			int rowY = 118 + i * 21;
			painter.drawBevel(g, rowX, rowY, 105, 19, buttonColors, true);
			if (i + first < quests.length) {
				if (i + first == selected) {
					g.setColor(16504998);
				} else {
					g.setColor(8443868);
				}
				if (quests[i + first].progress <= 0) {
					painter.drawTextAligned(g, "???", rowX + 52, rowY + 9,
							GameScreen.anchorCenter);
				} else {
					painter.drawTextAligned(g, quests[first + i].name, rowX + 52, rowY + 9,
							GameScreen.anchorCenter);

					if (quests[i + first].progress >= 100) {
						drawIconAt(33, rowX + 105 - 20, rowY + 2);
					}
				}
			}
		}

		if (focused) {
			drawIconAt(35, rowX - 6, 118 + (selected - first) * 21 + 10);
		}
		drawVScrollbar(g, selected, quests.length, rowX + 105 + 2, 118, 124);
	}

	public static void drawQuestInfo(Graphics g, Item quest, String lines[], Item reward, int tick) {
		int boxX = originX + 10;
		int boxWidth = screenWidth - 10 - 10;

		painter.drawBorder(g, originX, 58, screenWidth, 204, panelColors);
		if (reward != null)
			drawHeaderBar(g, originX, 58, screenWidth, 204, (byte) 2, (byte) 9);
		else
			drawHeaderBar(g, originX, 58, screenWidth, 204, (byte) -1, (byte) 9);
		drawBorderPanel(g, boxX, 68, boxWidth, 90);
		drawBorderPanel(g, boxX, 161, boxWidth, 84);

		drawSlotText(g, boxX - 1, 68, boxWidth + 2, 20, quest.name,
				stateNormal, false);
		drawCenteredLines(g, boxX, 88, boxWidth, 70, lines);

		g.setColor(-1);
		int y = 165;
		// Rewards are read for stage progress - 1. A stage past an array's end counts as 0 and its
		// row is left out. Progress must be at least 1, since stage -1 passes the length check.
		int stage = quest.progress - 1;
		short money = stage < quest.stageGold.length ? quest.stageGold[stage] : (short) 0;
		if (money > 0) {
			painter.drawTextAligned(g, "Ti\u1ec1n th\u01b0\u1edfng:", boxX + 10, y,
					GameScreen.anchorTopLeft);
			drawNumberRowBytes(g, (byte) 6, 0, GameMenu.encodeNumber(money), boxX + 100, y + 3,
					(byte) 0);
			// Each reward row that appears pushes the next one down 16 pixels, so there are no
			// gaps between shown rows.
			y += 16;
		}
		short reputation = stage < quest.stageReputation.length ? quest.stageReputation[stage] : (short) 0;
		if (reputation > 0) {
			painter.drawTextAligned(g, "Gi\u1ea3i th\u01b0\u1edfng uy t\u00edn:", boxX + 10, y,
					GameScreen.anchorTopLeft);
			drawNumberRowBytes(g, (byte) 6, 0, GameMenu.encodeNumber(reputation), boxX + 100, y + 3,
					(byte) 0);
			y += 16;
		}
		short experience = stage < quest.stageExp.length ? quest.stageExp[stage] : (short) 0;
		if (experience > 0) {
			painter.drawTextAligned(g, "Gi\u1ea3i th\u01b0\u1edfng Kinh nghi\u1ec7m:", boxX + 10, y,
					GameScreen.anchorTopLeft);
			drawNumberRowBytes(g, (byte) 6, 0, GameMenu.encodeNumber(experience), boxX + 100, y + 3,
					(byte) 0);
			y += 16;
		}
		if (reward == null) {
			return;
		}
		y += 4;
		if (240 < 360) {
			drawItemSlot(g, boxX + 10, y, reward, -1);
			g.setColor((new int[] { 16777215, 13103644, 1100305, 16716775 })[reward.quality]);
			painter.drawSystemText(g, reward.name, boxX + 10 + 20, y, GameScreen.anchorTopLeft);
			painter.drawSystemText(g, reward.level + "C\u1ea5p", boxX + 10 + 100, y, GameScreen.anchorTopLeft);
		} else {
			drawItemSlot(g, boxX + 4, y, reward, -1);
			g.setColor((new int[] { 16777215, 13103644, 1100305, 16716775 })[reward.quality]);
			painter.drawSystemText(g, reward.name, boxX + 4 + 20, y, GameScreen.anchorTopLeft);
			painter.drawSystemText(g, reward.level + "C\u1ea5p", boxX + boxWidth - 4, y, GameScreen.anchorTopRight);
		}
	}

	/**
	 * Item tooltip. layout(100, 180) fills Item's static tooltip size and attribute tables, which
	 * everything below reads, so it has to run first. Flag bit 1 centres horizontally, bit 2
	 * centres vertically in the window, 0x10 places the card below y and 0x20 above it.
	 */
	public static void drawItemCard(Graphics g, Item item, int x, int y, int flags, int tick) {
		if (item == null)
			return;
		item.layout(100, 180);
		int width = Item.tooltipWidth + 10;
		int left = x;
		int height = Item.tooltipHeight + 10;
		int top = y;
		// A card placed below that would pass 262 is turned into one placed above, and y moves 30
		// up. Example: tooltip 80 high at y 200 gives top = 170 - 85 = 85.
		if ((flags & 0x10) != 0 && y + Item.tooltipHeight > 262) {
			flags = flags & ~16 | 0x20;
			y -= 30;
		}
		if ((flags & 1) != 0) {
			left = originX + (screenWidth - width) / 2;
		}
		if ((flags & 2) != 0) {
			top = 58 + (204 - height) / 2;
		} else if ((flags & 0x10) != 0) {
			top = y - 5;
		} else if ((flags & 0x20) != 0) {
			top = y - Item.tooltipHeight - 5;
		}
		int secondColumn = left + 40;
		// The final top is clamped between 58 and 262 - height so the card stays inside the
		// window.
		int panelY = GameUtils.clamp(top, 58, 262 - height);
		int colorMap[] = { 0, 0, 0, 0, 0, 16504998, 16777215, 16711935, 65280 };

		drawDarkPanel(g, left, panelY, width, height);
		int lineY = panelY + 5;

		g.setColor((new int[] { 16777215, 13103644, 1100305, 16716775 })[item.quality]);
		painter.drawSystemText(g, item.name, left + width / 2, lineY
				+ GameScreen.charSpacing / 2, GameScreen.anchorCenter);
		lineY += GameScreen.charSpacing + 2;
		g.setColor(16750848);

		// Table 0 items, and table 1 items of type 1, show their level digits before the category
		// text; all other items show only the category name.
		if (item.table != 0
				&& (item.table != 1 || item.type != 1)) {
			painter.drawTextAligned(g,
					ItemDataLoader.categoryNames[item.table][item.type], left + 5,
					lineY, GameScreen.anchorTopLeft);
		} else {
			drawNumberRow(g, (byte) 5, 0, item.level, left + 5, lineY + 1, (byte) 0);
			painter.drawTextAligned(g,
					"C\u1ea5p" + ItemDataLoader.categoryNames[item.table][item.type], left + 5 + 12, lineY,
					GameScreen.anchorTopLeft);
		}

		if (!item.consumable) {
			g.setColor(16711680);
			painter.drawTextAligned(g, "Kh\u00f4ng ti\u00eau th\u1ee5 shot", secondColumn, lineY,
					GameScreen.anchorTopLeft);
		}
		lineY += 14;

		if (item.classRestriction != 0) {
			g.setColor(16711680);
			painter.drawTextAligned(g,
					Game.heroes[item.classRestriction - 1].name + "\u0110\u1ed9c quy\u1ec1n",
					left + 5, lineY, GameScreen.anchorTopLeft);
			lineY += 14;
		}

		for (int row = 0; row < Item.attrRowCount; row++) {
			String labels[] = Item.attrLabels[row];
			// Attributes sit on rows 14 pixels apart and columns 50 pixels apart. The same
			// attrColors value gives the text colour through colorMap and the digit font, so it
			// must be 0..8. A '+' is added to values that lack one.
			for (int column = 0; column < labels.length; column++) {
				String label = labels[column];
				if (label != null) {
					g.setColor(colorMap[Item.attrColors[row][column]]);
					int attrX = left + 5 + column * 50;
					painter.drawTextAligned(g, label, attrX, lineY,
							GameScreen.anchorTopLeft);

					drawNumberRowText(g, (byte) Item.attrColors[row][column], 0,
							Item.attrValues[row][column].startsWith("+") ? Item.attrValues[row][column]
									: "+" + Item.attrValues[row][column], attrX + 25, lineY + 1, (byte) 0);
				}
			}
			lineY += 14;
		}

		// Shown only when both fields are positive. enchantType 1..3 and enchantLevel 1..3 index
		// the name and grade tables; grade 0 is null.
		if (item.enchantLevel > 0 && item.enchantType > 0) {
			g.setColor(65535);
			String enchantNames[] =
			{ "Tie linh h\u1ed3n", "Kinh doanh Fire", "Ng\u00e0y quay" };
			String enchantGrades[] =
			{ null, "M\u00f4\u0323t", "II", "Triple" };
			String enchantText = enchantNames[item.enchantType - 1] + enchantGrades[item.enchantLevel];
			painter.drawTextAligned(g, enchantText, left + 5, lineY,
					GameScreen.anchorTopLeft);
			drawNumberRowText(g, (byte) 5, 0, "" + item.enchantPercent + '%', secondColumn + 20, lineY + 1,
					(byte) 0);
			lineY += 14;
		}

		if (item.description.length() > 0) {
			g.setColor(16776960);
			drawMarqueeText(g, item.description, left + 5, lineY,
					Item.tooltipWidth, GameScreen.glyphHeight, tick);
		}
	}

	/**
	 * Set-bonus version of the tooltip. It has the same placement flags and layout call, with the
	 * message as the heading, then the set counter and bonus heading, attributes and enchantment.
	 * The name must be at least two characters, because its first two form the set prefix.
	 */
	public static void drawItemSummary(Graphics g, String message, Item item, int owned, int total, int x, int y,
			int flags, int tick) {
		if (item == null)
			return;
		item.layout(100, 180);

		int width = Item.tooltipWidth + 10;
		int left = x;
		int height = Item.tooltipHeight + 10;
		int top = y;
		if ((flags & 0x10) != 0 && y + Item.tooltipHeight > 262) {
			flags = flags & ~16 | 0x20;
			y -= 30;
		}

		if ((flags & 1) != 0) {
			left = originX + (screenWidth - width) / 2;
		}
		if ((flags & 2) != 0) {
			top = 58 + (204 - height) / 2;
		} else if ((flags & 0x10) != 0) {
			top = y - 5;
		} else if ((flags & 0x20) != 0) {
			top = y - Item.tooltipHeight - 5;
		}

		int secondColumn = left + 40;
		int panelY = GameUtils.clamp(top, 58, 262 - height);
		int colorMap[] = { 0, 0, 0, 0, 0, 16504998, 16777215,
				16711935, 65280 };
		drawDarkPanel(g, left, panelY, width, height);
		// The opaque fill and bevel are drawn over the translucent panel, so this card is solid
		// whatever the alpha setting.
		painter.drawRectFill(g, left + 1, panelY + 1, width - 2, height - 2, true, 1975076);
		painter.drawBevelFrame(g, left, panelY, width, height, borderColors);
		int lineY = panelY + 5;
		g.setColor((new int[] { 16777215, 13103644, 1100305, 16716775 })[item.quality]);
		painter.drawSystemText(g, message, left + width / 2, lineY
				+ GameScreen.charSpacing / 2, GameScreen.anchorCenter);
		lineY += GameScreen.charSpacing + 2;
		g.setColor(16750848);
		painter.drawTextAligned(g, item.name.substring(0, 2) + "Set:",
				left + 5 + 12, lineY, GameScreen.anchorTopLeft);

		drawNumberRowText(g, (byte) 5, 0, owned + "/" + total, left + 5 + 68, lineY + 1,
				(byte) 0);

		lineY += 14;
		g.setColor(16711680);
		painter.drawTextAligned(g, "\u0110\u1eb7t Ti\u1ec1n th\u01b0\u1edfng", left + width
				/ 2, lineY, GameScreen.anchorTopCenter);

		lineY += 14;
		for (int row = 0; row < Item.attrRowCount; row++) {
			String labels[] = Item.attrLabels[row];
			for (int column = 0; column < labels.length; column++) {
				String label = labels[column];
				if (label != null) {
					g.setColor(colorMap[Item.attrColors[row][column]]);
					int attrX = left + 5 + column * 50;
					painter.drawTextAligned(g, label, attrX, lineY, GameScreen.anchorTopLeft);

					drawNumberRowText(g, (byte) Item.attrColors[row][column], 0,
							Item.attrValues[row][column].startsWith("+") ? Item.attrValues[row][column]
									: "+" + Item.attrValues[row][column], attrX + 25, lineY + 1, (byte) 0);
				}
			}

			lineY += 14;
		}

		if (item.enchantLevel > 0 && item.enchantType > 0) {
			g.setColor(65535);
			String enchantNames[] =
			{ "Tie linh h\u1ed3n", "Kinh doanh Fire", "Ng\u00e0y quay" };
			String enchantGrades[] =
			{ null, "M\u00f4\u0323t", "II", "Triple" };
			String enchantText = enchantNames[item.enchantType - 1] + enchantGrades[item.enchantLevel];
			painter.drawTextAligned(g, enchantText, left + 5, lineY,
					GameScreen.anchorTopLeft);
			drawNumberRowText(g, (byte) 5, 0, "" + item.enchantPercent + '%', secondColumn + 20, lineY + 1,
					(byte) 0);
			lineY += 14;
		}

		if (item.description.length() > 0) {
			g.setColor(16776960);
			drawMarqueeText(g, item.description, left + 5, lineY,
					Item.tooltipWidth, GameScreen.glyphHeight, tick);
		}
	}

	/**
	 * Centres a block of lines as a group: every line starts at the x that centres the widest one.
	 * Example: 3 lines of spacing 14 in h 70 give startY = y + 14 and the first centre line at y +
	 * 21.
	 */
	private static void drawCenteredLines(Graphics g, int x, int y, int w, int h, String lines[]) {
		int textHeight = lines.length * GameScreen.charSpacing;
		int startX = x + (w - GameUtils.maxTextWidth(lines)) / 2;
		int startY = y + (h - textHeight) / 2;
		int baseY = startY + GameScreen.charSpacing / 2;
		for (int i = 0; i < lines.length; i++) {
			drawTextCentered(g, startX, baseY + i * GameScreen.charSpacing, screenWidth, lines[i], false);
		}
	}

	/**
	 * Merit list. Tab 0 uses 33-pixel rows, four visible, each with a progress gauge out of 6000;
	 * other tabs use 26-pixel rows, five visible. In detail mode the selected record fills the top
	 * row and its details go below. first + rows must not pass items.length.
	 */
	public static void drawMeritList(Graphics g, int first, int selected, boolean focused, boolean detail,
			boolean expanded, int tab, Item items[], Item reward, int tick) {
		boolean outlined = false;
		int listX = originX + 50;
		int rowHeight = tab == 0 ? 33 : 26;
		int rows = Math.min(tab == 0 ? 4 : 5, items.length);
		drawSideTabs(g, new String[] { "Uy t\u00edn", "Chi\u1ebfn tranh Xun", "Thu th\u1eadp", "Other" }, tab,
				focused, false, true, 20);
		drawVScrollbar(g, selected, items.length, listX + 105 + 2, 90, 132);
		if (detail) {
			if (tab == 0) {
				drawTabFrame(g, listX, 90, 105, rowHeight, stateNormal);
			} else {
				drawTabFrame(g, listX, 90, 105, rowHeight,
						Game.achievementFlags[items[selected].id] > 0 ? stateSelected : stateNormal);
			}
			painter.drawOutlinedText(g, items[selected].name, listX + 52, 102, GameScreen.anchorCenter,
					selectedTextColors, outlined);
			if (tab == 0) {
				drawGauge(g, listX + 20, 112, 65, 7, 6000, items[selected].progress, true);
			}
			painter.drawRectFrames(g, listX, 90 + rowHeight, 105, 132 - rowHeight, true, frameColors);
			drawRecordDetail(g, expanded, items[selected], reward, listX, 90 + rowHeight, tick);
		} else {
			for (int i = 0; i < rows; i++) {
				boolean current = i + first == selected;
				// A record counts as done when its achievement flag is positive; done records get
				// the selected frame and a check icon.
				boolean done = Game.achievementFlags[items[i + first].id] > 0;
				drawTabFrame(g, listX, 90 + rowHeight * i, 105, rowHeight, done ? stateSelected : stateNormal);
				painter.drawOutlinedText(g, items[i + first].name, listX + 52, 102 + rowHeight * i,
						GameScreen.anchorCenter, current ? selectedTextColors : normalTextColors, outlined);
				if (done) {
					drawIconAt(33, listX + 105 - 20, 92 + rowHeight * i);
				}
				if (tab == 0) {
					drawGauge(g, listX + 20, 90 + rowHeight * i + 22, 65, 7, 6000, items[i + first].progress,
							true);
				}
			}
			if (selected >= 0) {
				drawIconAt(35, listX - 6, 90 + (selected - first) * rowHeight + 10);
			}
		}
		painter.drawStringWithBorder(g, "Gi\u00e1 tr\u1ecb c\u00f4ng \u0111\u1ee9c", listX + 4, 227, 0, labelColors);
		drawNumberRow(g, (byte) 1, 0, Game.score, listX + 60, 232, (byte) 0);
	}

	/**
	 * Record details stacked from the top: a grade image row for type 7, then the wrapped
	 * description or a fixed text for type 7 with negative progress, a gauge for types 8 and 9
	 * with a threshold, then one 14-pixel row for each positive reward.
	 */
	public static void drawRecordDetail(Graphics g, boolean expanded, Item item, Item reward, int x, int y,
			int tick) {
		int lineY = y + 2;
		int lineX = x + 2;
		int textColor = 16504998;
		if (item.type == 7) {
			g.setColor(textColor);
			if (item.level >= 0) {
				painter.drawTextAligned(g, "L\u1edbp:", lineX, lineY, GameScreen.anchorTopLeft);
				Image image = GameUtils.loadUiImage("/u_28.png");
				int width = image.getWidth();
				int height = image.getHeight() / 5;
				// The grade sheet holds five stacked rows, so item.level must be 0..4.
				painter.drawImageRegion(image, 0, height * item.level, width, height, 0, lineX + 40, lineY, 0);
				lineY += 12;
			}
		}
		if (item.description.length() > 0) {
			g.setColor(textColor);
			String[] lines;
			if (item.type == 7 && item.progress < 0) {
				lines = GameUtils.splitByPipe("Kh\u00f4ng \u0111\u01b0\u1ee3c", 100);
			} else {
				lines = GameUtils.splitByPipe(item.description, 100);
			}
			for (int i = 0; i < lines.length; i++) {
				painter.drawSystemText(g, lines[i], lineX,
						lineY + i * GameScreen.charSpacing + GameScreen.charSpacing / 2, GameScreen.anchorLeft);
			}
			lineY += lines.length * GameScreen.charSpacing + 2;
		}
		if ((item.type == 8 || item.type == 9) && item.threshold > 0) {
			drawGauge(g, lineX + 10, lineY + 2, 80, 7, item.threshold, item.progress, true);
			lineY += 12;
		}
		g.setColor(-1);
		if (item.goldReward > 0) {
			painter.drawTextAligned(g, "Ti\u1ec1n th\u01b0\u1edfng:", lineX, lineY, GameScreen.anchorTopLeft);
			drawNumberRow(g, (byte) 6, 0, item.goldReward, lineX + 60, lineY + 3, (byte) 0);
			lineY += 14;
		}
		if (item.expReward > 0) {
			painter.drawTextAligned(g, "Gi\u1ea3i th\u01b0\u1edfng Kinh nghi\u1ec7m:", lineX, lineY,
					GameScreen.anchorTopLeft);
			drawNumberRow(g, (byte) 6, 0, item.expReward, lineX + 60, lineY + 3, (byte) 0);
			lineY += 14;
		}
		if (item.scoreReward > 0) {
			painter.drawTextAligned(g, "Gi\u1ea3i th\u01b0\u1edfng \u01b0u t\u00fa:", lineX, lineY,
					GameScreen.anchorTopLeft);
			drawNumberRow(g, (byte) 6, 0, item.scoreReward, lineX + 60, lineY + 3, (byte) 0);
			lineY += 14;
		}
	}

	/**
	 * Pips overlap by one pixel, each placed w - 1 to the right of the last. Pips 0 through filled
	 * are full, so filled -1 leaves them all empty.
	 */
	private static void drawPips(Graphics g, int x, int y, int w, int h, int count, int filled) {
		for (int i = 0; i < count; i++) {
			int pipX = x + (w - 1) * i;
			if (i <= filled) {
				drawGaugePlain(g, pipX, y, w, h, 1, 1);
			} else {
				drawGaugePlain(g, pipX, y, w, h, 1, 0);
			}
		}
	}

	private static void drawGauge(Graphics g, int x, int y, int w, int h, int max, int value, boolean showText) {
		painter.drawCornerBox(g, x, y, w, h, 1, progressColors[0]);
		painter.drawRectFill(g, x + 1, y + 1, w - 2, h - 2, true, progressColors[1]);
		// The shown value is capped at max. Example: w 65, max 6000, value 1500 gives 63 * 1500 /
		// 6000 = 15 pixels of fill, with a highlight line along the top.
		int shown = Math.min(value, max);
		if (shown > 0 && max > 0) {
			int fillX = x + 1;
			int fillWidth = (w - 2) * shown / max;
			painter.drawLineWithColor(g, fillX, y + 1, fillX + fillWidth - 1, y + 1, progressColors[2]);
			painter.drawRectFill(g, fillX, y + 2, fillWidth, h - 3, true, progressColors[3]);
		}
		// A negative value hides both the fill and the number text.
		if (showText && shown >= 0) {
			drawNumberRowBytes(g, (byte) 0, 0, GameMenu.encodeText("" + shown + "/" + max),
					x + w / 2, y + (h - digitFontSizes[0][1]) / 2, (byte) 2);
		}
	}

	private static void drawGaugePlain(Graphics g, int x, int y, int w, int h, int max, int value) {
		drawGauge(g, x, y, w, h, max, value, false);
	}

	/**
	 * Two colour sets picked by type 0 or 1. Unlike drawGauge the value is not capped, and max
	 * must not be zero. The value/max label is centred 7 pixels above the bar.
	 */
	public static void drawDualBar(Graphics g, int x, int y, int w, int h, int type, int max, int value) {
		drawNumberRowText(g, (byte) 0, 0, "" + value + "/" + max, x + w / 2, y - 7, (byte) 2);
		int[] colors = (new int[][] { { 14811136, 4793344, 16777209, 16750080 },
				{ 19899, 1780321, 13238271, 964095 } })[type];
		painter.drawCornerBox(g, x, y, w, h, 1, colors[0]);
		painter.drawRectFill(g, x + 1, y + 1, w - 2, h - 2, true, colors[1]);
		int fillWidth = (w - 2) * value / max;
		painter.drawLineWithColor(g, x + 1, y + 1, x + fillWidth, y + 1, colors[2]);
		painter.drawRectFill(g, x + 1, y + 2, fillWidth, h - 3, true, colors[3]);
	}

	/**
	 * Vertical tabs 18 pixels apart from y 86. Unselected tabs are drawn first, then the content
	 * panel, then the selected tab last so it overlaps the panel edge. Focus pulls the selected
	 * tab 4 pixels left instead of 2.
	 */
	private static void drawSideTabs(Graphics g, String[] labels, int selected, boolean focused, boolean topBar,
			boolean bottomBar, int barHeight) {
		int tabX = originX + 8 - 2;
		for (int i = 0; i < labels.length; i++) {
			int tabY = 86 + i * 18;
			if (i != selected) {
				drawSideTab(g, labels[i], tabX - 1, tabY, 47, 18, false);
			}
		}
		int boxX = tabX + 36 + 2;
		drawBorderPanel(g, boxX, 86, 124, 160);
		if (topBar) {
			drawCaptionBox(g, boxX + 1, 88, 122, barHeight, false, null);
		}
		if (bottomBar) {
			drawCaptionBox(g, boxX + 1, 246 - barHeight - 1, 122, barHeight, false, null);
		}
		drawSideTab(g, labels[selected], tabX - (focused ? 4 : 2), 86 + selected * 18, 46, 18, true);
	}

	private static void drawSideTab(Graphics g, String label, int x, int y, int w, int h, boolean active) {
		drawBarImage(g, active ? (byte) 1 : (byte) 0, x + 1, y + 1, w - 2, h - 2);
		painter.drawBevel(g, x, y, w, h, active ? headerColors : secondaryColors, false);
		painter.drawOutlinedText(g, label, x + w / 2, y + h / 2, GameScreen.anchorCenter,
				active ? activeTextColors : normalTextColors, true);
	}

	/**
	 * Shop page: a grid centred in the column, a gold row and mode 1 so unavailable items are
	 * marked. Example with 5 columns: grid width 104 and gridX = 32 + (176 - 114) / 2 = 63.
	 */
	public static void drawShopGrid(Graphics g, int firstRow, int selected, Item[] items, int rows, int columns,
			int tick, Item item) {
		int gridWidth = columns * 20 + 4;
		int gridX = originX + (screenWidth - gridWidth - 10) / 2;
		drawBorderPanel(g, gridX - 4 - 4, 88, gridWidth + 18 + 8, 157);
		painter.drawBorder(g, gridX, 98, gridWidth, 124, boxFillColors);
		drawFilledBox(g, gridX - 7, 224, gridWidth + 24, 20, cardBorderColors, false);
		drawIconAt(30, gridX + 5, 226);
		drawNumberField(g, gridX + 30, 227, 70, 14, "" + Game.squad.getGold());
		drawItemGrid(g, gridX + 3, 101, items, false, firstRow, selected, true, 2, rows, columns, -1, -1, tick,
				true, (byte) 1);
	}

	/**
	 * Fixed quantity dialog at (55, 110). The flat arrow hint (h 0) puts up and down arrows on
	 * either side of the amount, and tick 0 keeps them still.
	 */
	public static void drawQuantityDialog(Graphics g, String title, int amount, int max, int price) {
		painter.drawBorder(g, 55, 110, 130, 100, panelColors);
		drawHeaderBar(g, 55, 110, 130, 100, (byte) 7, (byte) 9);
		drawBorderPanel(g, 59, 114, 122, 80);
		drawSlotText(g, 61, 116, 118, 24, title, stateNormal, false);
		drawNumberField(g, 99, 150, 40, 13, "" + amount + "/" + max);
		drawScrollHint(g, 85, 150, 68, 0, true, amount, max, 0);
		drawIconAt(30, 65, 174);
		drawNumberField(g, 89, 174, 60, 13, "" + price);
	}

	/**
	 * Forge layout: the equipment slot on top, two input slots below with arrows pointing toward
	 * them. While forging, every slot gets the animated border and the cursor is hidden. Otherwise
	 * selected 0..2 places the cursor on a slot, 3 highlights the button and 4 shows the finished
	 * label.
	 */
	public static void drawForgePanel(Graphics g, Item equipment, Item material, Item mineral, int tick,
			int selected, boolean forging) {
		int boxX = originX + (screenWidth - 140) / 2;
		drawBorderPanel(g, boxX, 85, 140, 150);
		int[][] slots = { { boxX + 70 - 9, 115 }, { boxX + 20, 155 }, { boxX + 140 - 38, 155 } };
		Image arrow = GameUtils.loadUiImage("/u_35.png");
		int arrowY = slots[0][1] + 10;
		painter.drawImageAt(arrow, GameScreen.getTransform(true, false), slots[1][0] + 10, arrowY);
		g.drawImage(arrow, slots[2][0] - 10 - 3, arrowY, 0);
		if (!forging) {
			tick = -1;
		}
		drawForgeSlot(g, "Thi\u1ebft b\u1ecb", slots[0][0], slots[0][1], equipment, tick);
		drawForgeSlot(g, "Tru\u0323", slots[1][0], slots[1][1], material, tick);
		drawForgeSlot(g, "Kho\u00e1ng s\u1ea3n", slots[2][0], slots[2][1], mineral, tick);
		if (!forging && selected < slots.length) {
			drawIconAt(35, slots[selected][0] - 10, slots[selected][1] + 10);
		}
		byte state = selected == 3 ? stateSelected : stateNormal;
		int buttonX = boxX + 30;
		if (selected == 4) {
			drawSlotText(g, buttonX, 205, 80, 18, "\u0110\u01b0\u1ee3c r\u00e8n", stateNormal, true);
		} else {
			drawSlotText(g, buttonX, 205, 80, 18, "H\u00e3y b\u1eaft \u0111\u1ea7u r\u00e8n", state, true);
		}
	}

	private static void drawForgeSlot(Graphics g, String label, int x, int y, Item item, int tick) {
		painter.drawRectFrames(g, x - 3, y - 3, 24, 24, false, portraitColors);
		painter.drawCornerBox(g, x - 4, y - 4, 26, 26, 2, cardBorderColors[0]);
		drawItemSlot(g, x, y, item, tick);
		painter.drawOutlinedText(g, label, x + 9, y + 22, GameScreen.anchorTopCenter, normalTextColors, true);
	}

	public static void drawBattle(Graphics g) {
		drawBattleScene(g, true);
	}

	/**
	 * Battle frame order: a black fill when blank, otherwise the backdrop, shaken ground, header,
	 * faction names and advantage banner. The flash overlay follows, then
	 * BattleScreen.current.paint draws the fighters when update is set.
	 */
	public static void drawBattleScene(Graphics g, boolean update) {
		if (blankScreen) {
			painter.drawRectFill(g, 0, 0, 240, 320, true, 0);
		} else if (flashFrames <= 0) {
			painter.drawRectFill(g, 0, 0, 240, 320, true, BattleScreen.themeColor);
			int offsetX = 0;
			int offsetY = 0;
			// Pre-decrement: shaking runs while the counter is still positive after dropping, and
			// the offset flips between +3 and -3 with its parity.
			if (--shakeFrames > 0) {
				if (shakeX) {
					offsetX += (shakeFrames & 1) == 0 ? 3 : -3;
				}
				if (shakeY) {
					offsetY += (shakeFrames & 1) == 0 ? 3 : -3;
				}
			}
			drawBattleGround(g, offsetX, offsetY);
			drawBattleHeader(g);
			String leftName = Game.factionNames[BattleScreen.current.enemySide.faction];
			String rightName = Game.factionNames[BattleScreen.current.playerSide.faction];
			painter.drawStringWithBorder(g, leftName, 10, 30, 0, textColors);
			painter.drawStringWithBorder(g, rightName, 230, 30, GameScreen.anchorTopRight, textColors);
			Army right = BattleScreen.current.playerSide;
			Army left = BattleScreen.current.enemySide;
			String rightShort = Game.factionNames[right.faction].substring(0, 2);
			String rightCounters = Game.factionCounters[right.faction];
			String leftShort = Game.factionNames[left.faction].substring(0, 2);
			String leftCounters = Game.factionCounters[left.faction];
			// position after the last '\u514b' marker in each counter text
			int rightMark = -1;
			for (int i = 0; i < rightCounters.length(); i++) {
				if (rightCounters.charAt(i) == '\u514b') {
					rightMark = i + 1;
				}
			}
			int leftMark = -1;
			for (int i = 0; i < leftCounters.length(); i++) {
				if (leftCounters.charAt(i) == '\u514b') {
					leftMark = i + 1;
				}
			}
			// Frame 0 when the player's counter text lists the enemy's two-letter prefix just
			// after its last marker character, 1 when it is the other way round, 2 otherwise. Each
			// counter text must contain the marker with two characters after it, or charAt fails.
			int advantage = 2;
			if (rightCounters.charAt(rightMark) == leftShort.charAt(0)
					&& rightCounters.charAt(rightMark + 1) == leftShort.charAt(1)) {
				advantage = 0;
			} else if (leftCounters.charAt(leftMark) == rightShort.charAt(0)
					&& leftCounters.charAt(leftMark + 1) == rightShort.charAt(1)) {
				advantage = 1;
			}
			Image image = GameUtils.loadUiImage("/u_52.png");
			int frameHeight = image.getHeight() / 3;
			painter.drawImageRegion(image, 0, frameHeight * advantage, image.getWidth(), frameHeight, 0,
					(240 - image.getWidth()) / 2, 26, 0);
		}
		if (flashFrames > 0 && GameMenu.getOption(2) == 1) {
			flashFrames--;
			// Example: flashFrames 6 becomes 5, 4, 3, 2, 1, 0 over six frames, giving black,
			// black, flash, black, black, flash.
			int color = flashFrames % 3 == 0 ? flashColor : 0;
			painter.drawRectFill(g, 0, 0, 240, 320, true, color);
		}
		if (update) {
			BattleScreen.current.paint();
		}
	}

	/**
	 * Tiles the background across the 240-pixel view from scrollX. The first tile index rounds
	 * down even for negative scroll. Example: width 100, scrollX -30 gives tiles -1..2 at x -70,
	 * 30, 130 and 230.
	 */
	private static void drawBattleGround(Graphics g, int offsetX, int offsetY) {
		Image ground = BattleScreen.background;
		int width = ground.getWidth();
		int first = BattleScreen.scrollX / width - (BattleScreen.scrollX < 0 ? 1 : 0);
		int last = (BattleScreen.scrollX + 240) / width + ((BattleScreen.scrollX + 240) % width == 0 ? 0 : 1);
		int groundY = offsetY + BattleScreen.scrollY - 40;
		for (int i = first; i < last; i++) {
			g.drawImage(ground, i * width - BattleScreen.scrollX + offsetX, groundY, 0);
		}
	}

	/**
	 * The bar's colours cycle with tick. Both morale markers sit at 20 + 184 * morale / 300, so
	 * morale 150 puts one at x 112.
	 */
	public static void drawMoraleBar(Graphics g, int tick) {
		painter.drawBevel(g, 20, 290, 200, 10, barColors[tick % barColors.length], true);
		painter.drawLineWithColor(g, 23, 292, 216, 292, shadowColors[0]);
		int leftX = 20 + 184 * BattleScreen.current.enemySide.morale / 300;
		int rightX = 20 + 184 * BattleScreen.current.playerSide.morale / 300;
		drawIconAt(34, leftX, 280);
		drawIconAt(38, rightX, 280);
	}

	public static void drawBattleHeader(Graphics g) {
		// Full-width title strip; the strip's height comes from its cap image, not from the 320
		// passed in.
		drawTitleStrip(g, (byte) -1, 0, 0, 240, 320);
		if (BattleScreen.currentText != null && BattleScreen.currentText.length() > 0) {
			g.setColor(selectedColors[0]);
			painter.drawSystemText(g, BattleScreen.currentText, 240 / 2, 10, GameScreen.anchorCenter);
		}
	}

	public static void drawTurnOrder(Graphics g, Fighter fighters[], int current) {
		// Player characters use their tier and every other fighter uses role 3, which selects the
		// fourth portrait column.
		int roles[] = new int[fighters.length];
		for (int i = 0; i < fighters.length; i++)
			roles[i] = fighters[i] instanceof PlayerCharacter ? fighters[i].tier : 3;

		// Swaps the current fighter into the last slot so it is drawn rightmost, on top, with the
		// emblem. Only this local array is changed.
		int temp = roles[roles.length - 1];
		roles[roles.length - 1] = roles[current];
		roles[current] = temp;
		drawQueue(g, roles, true);
		Fighter fighter = fighters[current];
		int barX = 46 + roles.length * 10;
		drawStatBar(g, 0, fighter.hp, fighter.maxHp, barX, 270);
		drawStatBar(g, 1, fighter.mp, fighter.maxMp, barX, 286);
		drawStatBar(g, 2, fighter.energy, fighter.maxEnergy, barX, 302);
		int iconX = barX + 72 + 4;
		int buffIcon = -1;
		// Buff types 1 and up map to icons 53 onward; icon -1 leaves an empty frame.
		if (fighter.buffType > 0 && fighter.buffTurns > 0) {
			buffIcon = 53 + fighter.buffType - 1;
		}
		drawStatusIcon(g, iconX, 280, buffIcon);
		int debuffIcon = -1;
		if (fighter.debuffType > 0 && fighter.debuffTurns > 0) {
			// Debuff types map to icons: 1 to 52, 2 to 50, 3 to 51. Other types show an empty
			// frame.
			switch (fighter.debuffType) {
			case 1:
				debuffIcon = 52;
				break;
			case 2:
				debuffIcon = 50;
				break;
			case 3:
				debuffIcon = 51;
				break;
			default:
				break;
			}
		}
		drawStatusIcon(g, iconX, 300, debuffIcon);
	}

	private static void drawStatusIcon(Graphics g, int x, int y, int icon) {
		painter.drawRectFrames(g, x, y, 18, 18, true, iconFrameColors);
		drawIconAt(icon, x + 2, y + 2);
	}

	/**
	 * Centred value/max label above a bar filled from one row of a three-row image; type picks the
	 * row. Example: image 72 wide with 30 of 120 fills 18 pixels. max must not be zero.
	 */
	public static void drawStatBar(Graphics g, int type, int value, int max, int x, int y) {
		drawNumberRowText(g, (byte) 0, 0, value + "/" + max, x + 36, y, (byte) 2);
		int[] colors = { 4660485, 16759117, 16777215 };
		painter.drawBevel(g, x - 2, y + 7, 76, 9, colors, true);
		Image image = GameUtils.loadUiImage("/u_33.png");
		int rowHeight = image.getHeight() / 3;
		painter.drawImageRegion(image, 0, rowHeight * type, image.getWidth() * value / max, rowHeight,
				GameScreen.getTransform(false, false), x, y + 3 + 7, 0);
	}

	private static void drawQueue(Graphics g, int roles[], boolean showCurrent) {
		for (int i = 0; i < roles.length; i++) {
			// Earlier portraits are inset (count - i) * 5 pixels, so they start lower and look
			// shorter, and each one overlaps the previous one 10 pixels to the right.
			int inset = (roles.length - i) * 5;
			if (roles[i] < 3) {
				drawQueuePortrait(g, roles[i], 10 * i, 320 - 68 + inset - 2, 44, 68 - inset + 2,
						i + 1 < roles.length);
			} else {
				drawQueuePortrait(g, roles[i], 10 * i, 320 - 68 + inset - 2, 53, 68 - inset + 2,
						i + 1 < roles.length);
			}
		}
		if (showCurrent) {
			int role = roles[roles.length - 1];
			int x = (roles.length - 1) * 10;
			drawIconFrame(g, role, x, 320 - 20);
		}
	}

	public static void drawFighterInfo(Graphics g, Fighter fighter) {
		int role = 3;
		int x = 189;
		// Single opponent view at the right edge using the role-3 portrait, with only the hp bar
		// and the two status icons.
		drawQueuePortrait(g, role, x, 252, 51, 68, false);
		drawStatBar(g, 0, fighter.hp, fighter.maxHp, x - 72 - 2, 286);
		int iconX = x - 72 - 4 - 20;
		int buffIcon = -1;
		if (fighter.buffType > 0 && fighter.buffTurns > 0) {
			buffIcon = 53 + fighter.buffType - 1;
		}
		drawStatusIcon(g, iconX, 280, buffIcon);
		int debuffIcon = -1;
		if (fighter.debuffType > 0 && fighter.debuffTurns > 0) {
			switch (fighter.debuffType) {
			case 1:
				debuffIcon = 52;
				break;
			case 2:
				debuffIcon = 50;
				break;
			case 3:
				debuffIcon = 51;
				break;
			default:
				break;
			}
		}
		drawStatusIcon(g, iconX, 300, debuffIcon);
	}

	/**
	 * Player roles take a 42-pixel column at 42 * role, and role 3 starts at 126. The region is w
	 * - 2 wide, so a wider box shows more of the sheet.
	 */
	private static void drawQueuePortrait(Graphics g, int role, int x, int y, int w, int h, boolean covered) {
		Image image = GameUtils.loadUiImage("/u_31.png");
		int height = image.getHeight();
		if (role < 3) {
			painter.drawImageRegion(image, 42 * role, 0, w - 2, height, GameScreen.getTransform(false, false),
					x + 1, y + 1, 0);
		} else if (role == 3) {
			painter.drawImageRegion(image, 126, 0, w - 2, height, GameScreen.getTransform(false, false),
					x + 1, y + 1, 0);
		}
		painter.drawCornerFrames(g, x, y, w, h, 2, selectedColors);
	}

	public static void drawInventoryGrid(Graphics g, int firstRow, int selected, Item[] items, int rows,
			int columns, int tick, boolean showCount, boolean showGold) {
		int gridWidth = columns * 20 + 4;
		int gridHeight = rows * 20 + 4;
		int gridX = originX + (screenWidth - gridWidth) / 2 - 10;
		// Showing gold makes the panel 10 pixels taller and adds a gold field under the grid.
		if (showGold) {
			drawBorderPanel(g, gridX - 4, 96, gridWidth + 18, gridHeight + 30);
			drawNumberField(g, gridX + 1, 106 + gridHeight, gridWidth + 8, 16, "" + Game.squad.getGold());
		} else {
			drawBorderPanel(g, gridX - 4, 96, gridWidth + 18, gridHeight + 20);
		}
		painter.drawBorder(g, gridX, 106, gridWidth, gridHeight, boxFillColors);
		drawItemGrid(g, gridX + 3, 109, items, showCount, firstRow, selected, true, 2, rows, columns, -1, -1, tick,
				true, (byte) 0);
	}

	/**
	 * In-battle skill or formation chooser. The formation tab exists only for tier 0. Each row
	 * shows a name, and skills also get a slot icon. Below are a scrolling description and either
	 * the formation level or the cost against current mp or energy. Nothing below the scrollbar is
	 * drawn unless selected is valid.
	 */
	public static void drawBattleSkillMenu(Graphics g, PlayerCharacter player, Item[] skills, short[] formations,
			String[] formationNames, String description, int first, int selected, boolean formationMode,
			int tick) {
		// max(4, 120 - 150) is 4, so the 150-wide panel sits at the left edge of the screen.
		int left = Math.max(4, 240 / 2 - 150);
		int tabX = left + 35;
		int count = formationMode ? formations.length : skills.length;
		int rows = Math.min(4, count);
		int rowX = left + 7;
		drawBorderPanel(g, left, 78, 150, 176);
		drawSideTab(g, "K\u1ef9 n\u0103ng", tabX, 81, 40, 20, !formationMode);
		if (player.tier == 0) {
			drawSideTab(g, "CH\u00c1Y", tabX + 40, 81, 40, 20, formationMode);
		}
		drawVScrollbar(g, selected, count, rowX + 126 + 4, 102, 88);
		if (selected >= 0 && selected < count) {
			for (int i = 0; i < rows; i++) {
				drawTabFrame(g, rowX, 102 + 22 * i, 126, 22, stateNormal);
				if (first + i == selected) {
					g.setColor(16504998);
				} else {
					g.setColor(8443868);
				}
				int textY = 102 + 22 * i + 11;
				if (formationMode) {
					painter.drawTextAligned(g, formationNames[first + i], rowX + 63, textY, GameScreen.anchorCenter);
				} else {
					painter.drawTextAligned(g, skills[first + i].name, rowX + 36, textY, GameScreen.anchorLeft);
					drawItemSlot(g, rowX + 10, textY - 9, skills[first + i], -1);
				}
			}
			drawIconAt(35, rowX, 102 + 22 * (selected - first) + 11 + 1);
			int descX = left + 2;
			painter.drawBevel(g, descX, 194, 146, 40, frameColorsAlt, true);
			drawWrappedLabel(g, tick * 2, description, descX, 194, 146, 40, plainColors);
			if (formationMode) {
				int level = formations[selected] % ItemDataLoader.levelsPerFormation;
				painter.drawOutlinedText(g, levelNames[level], descX + 73, 244, GameScreen.anchorCenter, labelColors,
						true);
			} else {
				Item skill = skills[selected];
				painter.drawOutlinedText(g, skill.costType == 0 ? "Precision:" : "Gas:", descX + 36, 244,
						GameScreen.anchorCenter, labelColors, true);
				// Cost is a percent of the max pool plus a flat amount, taken as a positive
				// number. Example: maxMp 200 at 10 percent plus 5 gives 25.
				int cost = Math.abs(skill.costType == 0
						? player.maxMp * skill.manaCostPercent / 100 + skill.mpCost
						: player.maxEnergy * skill.energyCostPercent / 100 + skill.mpCost);
				int available = skill.costType == 0 ? player.mp : player.energy;
				// "cost/" is right-aligned and the available amount left-aligned at the same x so
				// they join. The amount switches to font 2 when it is below the cost.
				drawNumberRowText(g, (byte) 0, 0, cost + "/", descX + 70, 242, (byte) 1);
				drawNumberRow(g, available < cost ? (byte) 2 : (byte) 0, 0, available, descX + 70, 242, (byte) 0);
			}
		}
	}

	/**
	 * Puts a spark back in the start zone with frame 0: x from randomUpTo(240), y 30 plus
	 * randomUpTo(26) relative to fireY, drift from randomBetween(-1, 1), and an upward step of 1
	 * or 2 pixels.
	 */
	private static void initSpark(int index) {
		sparks[index][0] = GameUtils.randomUpTo(240);
		sparks[index][1] = GameUtils.randomUpTo(26) + 30;
		sparks[index][2] = 0;
		sparks[index][3] = GameUtils.randomBetween(-1, 1);
		sparks[index][4] = GameUtils.randomUpTo(2) == 0 ? -2 : -1;
	}

	/**
	 * Allocates the fire buffers and palette on first use and sets the cooling. With option 6 off
	 * nothing is allocated, so drawFire stays off too. width is only compared with 80 to decide
	 * whether to rebuild the heat grid.
	 */
	public static void initFire(int width, int cooling) {
		if (GameMenu.getOption(6) == 0) {
			return;
		}

		fireCooling = cooling;

		if (fireHeat == null || 80 != width) {
			fireHeat = new int[fireCols][80];
		}

		if (fireBuffer == null) {
			fireBuffer = new int[fireCols * 74];
		}

		if (sparks == null) {
			sparks = new int[sparkCount][5];
			for (int i = 0; i < sparks.length; i++) {
				initSpark(i);
			}
		}

		// Palette bands: entries below 10 stay 0. 10..44, 45..73 and 74..105 ramp their packColor
		// components in steps of 5/7, 8 and 8, and everything from 106 up is the top value.
		if (firePalette == null) {
			firePalette = new int[256];
			for (int i = 10; i < 45; i++) {
				firePalette[i] = GameUtils.packColor((i - 10) * 5,
						(i - 10) * 7, 0, 0);
			}

			for (int i = 45; i < 74; i++) {
				firePalette[i] = GameUtils.packColor(i + 170, 255, (i - 43) * 8,
						0);
			}

			for (int i = 74; i < 106; i++) {
				firePalette[i] = GameUtils.packColor(245, 255, 255, (i - 74) * 8);
			}

			for (int i = 106; i < 256; i++) {
				firePalette[i] = GameUtils.packColor(255, 255, 255, 255);
			}
		}
	}

	public static void clearFire()
	{
		firePalette = null;
		fireHeat = null;
		fireBuffer = null;
		sparks = null;
	}

	public static void drawFire(Graphics g) {
		if (firePalette == null || GameMenu.getOption(6) == 0) {
			return;
		}

		if (sparkImage == null) {
			sparkImage = GameUtils.loadUiImage("/u_xing.png");
		}

		for (int j = 0; j < fireCols; j++) {
			// Seeds the bottom row with random heat every frame; this is the source the flames
			// rise from.
			fireHeat[j][80 - 1] = GameUtils.randomUpTo(firePalette.length - 1);
		}

		// each cell averages its neighbours from the rows below, minus the cooling
		for (int i = 0; i < 80 - 1; i++) {
			for (int j = 0; j < fireCols; j++) {
				int heat = fireHeat[(j - 1 + fireCols) % fireCols][(i + 1) % 80]
						+ fireHeat[j % fireCols][(i + 2) % 80]
						+ fireHeat[(j + 1) % fireCols][(i + 1) % 80]
						+ fireHeat[j % fireCols][(i + 3) % 80];

				heat = heat > fireCooling ? heat - fireCooling : heat;

				fireHeat[j][i] = heat >> 2;

				// Only the top 74 of the 80 rows are visible; the lowest rows stay hidden as the
				// seed area.
				if (i < 74) {
					fireBuffer[j + fireCols * i] = firePalette[fireHeat[j][i]];
				}
			}
		}

		// The same 80-column buffer is drawn at x 0, 80 and 160 to cover the screen width.
		for (int i = 0; i < 3; i++) {
			painter.drawRgb(fireBuffer, 0 + i * fireCols, fireY,
					fireCols, 74, true);
		}

		for (int j = 0; j < sparks.length; j++) {
			drawSpark(j, sparkImage);
		}
	}

	/**
	 * A spark's frame follows its height. Below -30 it respawns; from -30 to -10 it uses frame 3;
	 * from -10 to 0 it randomly switches to frame 2 or 3; from 0 to 20 it sometimes uses frame 0
	 * or 1. Its drift is sometimes zeroed by multiplying with a random 0 or 1.
	 */
	private static void drawSpark(int index, Image spark) {
		if (sparks[index][1] < -30) {
			initSpark(index);
		} else if (sparks[index][1] < -10) {
			sparks[index][2] = 3;
		} else if (sparks[index][1] < 0) {
			if (GameUtils.randomUpTo(2) == 0) {
				sparks[index][2] = GameUtils.randomUpTo(2) + 2;
			}
		} else if (sparks[index][1] < 20 && GameUtils.randomUpTo(3) == 0) {
			sparks[index][2] = GameUtils.randomUpTo(2);
		}

		if (GameUtils.randomUpTo(8) == 0) {
			sparks[index][3] *= GameUtils.randomBetween(0, 1);
		}

		sparks[index][0] += sparks[index][3];
		sparks[index][1] += sparks[index][4];

		// Frames are 3 by 3 cells side by side, so the frame number times 3 is the source x.
		painter.drawImageRegion(spark,
				sparks[index][2] * 3, 0,
				3, 3,
				0, 0 + sparks[index][0], fireY + sparks[index][1], 0);
	}

	/**
	 * The particle array is built once, on the first call, even when that call turns snow off;
	 * turning it on again keeps the existing flakes.
	 */
	public static void setSnowEnabled(boolean set) {
		snowEnabled = set;
		if (snowParticles == null) {
			snowParticles = new int[20][4];

			for (int i = 0; i < snowParticles.length; i++)
				resetSnowFlake(i);
		}
	}

	public static void setRainEnabled(boolean set) {
		rainEnabled = set;
		if (rainDrops == null) {
			rainDrops = new int[120][5];
			for (int i = 0; i < rainDrops.length; i++)
				resetRainDrop(i);
		}
	}

	private static void resetSnowFlake(int index) {
		snowParticles[index][1] = GameUtils.randomBetween(0, -320);
		// Flakes start above the screen and up to 560 pixels across. They drift left 7 pixels per
		// frame, so starting far right still brings them into view.
		snowParticles[index][0] = GameUtils.randomBetween(0, 240 + 320);
		snowParticles[index][2] = -7;
		snowParticles[index][3] = 10;
	}

	private static void resetRainDrop(int index) {
		rainDrops[index][1] = GameUtils.randomUpTo(-320);
		rainDrops[index][0] = GameUtils.randomUpTo(240);
		rainDrops[index][2] = GameUtils.randomBetween(-2, 2);
		rainDrops[index][3] = GameUtils.randomBetween(1, 2);
		rainDrops[index][4] = GameUtils.randomUpTo(2) + 1;
	}

	/**
	 * Moves and draws weather particles. Subtracting the camera's motion since the last frame
	 * moves particles against the camera, so they appear fixed in the world rather than the
	 * screen. Game.stage must be set.
	 */
	public static void drawWeather(Graphics g) {
		if (!rainEnabled && !snowEnabled)
			return;
		g.setColor(15132390);

		if (snowEnabled) {
			for (int i = 0; i < snowParticles.length; i++) {
				snowParticles[i][0] += snowParticles[i][2]
						+ (lastPanX - Game.stage.cameraX);
				// Flakes fall dy + 2 = 12 pixels per frame and respawn once below the screen or
				// past its left edge.
				snowParticles[i][1] += snowParticles[i][3] + 2;
				if (snowParticles[i][1] > 320
						|| snowParticles[i][0] < 0)
					resetSnowFlake(i);
				g.drawLine(snowParticles[i][0], snowParticles[i][1],
						snowParticles[i][0] + snowParticles[i][2],
						snowParticles[i][1] + snowParticles[i][3]);
			}
		}
		if (rainEnabled) {
			for (int i = 0; i < rainDrops.length; i++) {
				rainDrops[i][0] += rainDrops[i][2] + (lastPanX - Game.stage.cameraX);
				rainDrops[i][1] += rainDrops[i][3];
				// Rain wraps around instead of respawning: x is kept within 0..239 and y is
				// reduced modulo 320.
				rainDrops[i][0] = GameUtils.wrapIndex(rainDrops[i][0] % 240, 0, 239);
				rainDrops[i][1] %= 320;
				g.fillArc(rainDrops[i][0], rainDrops[i][1], rainDrops[i][4],
						rainDrops[i][4], 0, 360);
			}
		}

		// Saved for the next call's camera delta.
		lastPanX = Game.stage.cameraX;
	}

	/**
	 * Slides a speech panel in from the right over four steps, each a full redrawn frame. instant
	 * skips straight to step 4. The portrait moves in from startX - (4 - step) * distance / 4.
	 * Frames are pushed only between steps, so the caller finishes the last frame.
	 */
	public static void drawSpeechFrame(Graphics g, Panel portrait, int frame, boolean instant, int offsetX, int offsetY,
			int slideDistance) {
		int panelY = 320 * 2 / 5 - 44;
		int distance = slideDistance;
		int startX = 240 == 176 ? slideDistance - 25 : slideDistance;
		int firstStep = 1;
		if (instant) {
			firstStep = 4;
		}
		// the panel slides in from the right in four steps
		for (int step = firstStep; step <= 4; step++) {
			drawScene(g, Game.stage, true);
			int panelX = 240 - 240 * step / 4 + 1;
			// The panel width is 240 * step / 4 and it stays against the right edge; step 1 gives
			// x 180 and width 60.
			drawTranslucentBox(g, -1610612736, panelX, panelY + 1, 240 * step / 4 - 2, 87, false);
			painter.drawCornerFrames(g, 240 - 240 * step / 4, panelY, 240 * step / 4, 89, 2,
					new int[] { 4594697, 16759117 });
			if (portrait != null && frame >= 0) {
				// The portrait is drawn through GameMenu.graphics rather than g, and mirrored
				// against the panel's own flip.
				portrait.sprite.drawFrame(GameMenu.graphics, startX - (4 - step) * distance / 4 + offsetX,
						panelY + 89 - 2 + offsetY, !portrait.flipX, false, frame);
				if (step != 4)
					GameMenu.flushFrame();
			}
		}
	}

	public static void drawSpeechFrame(Graphics g, Panel portrait, int frame, boolean instant) {
		drawSpeechFrame(g, portrait, frame, instant, 0, 0, 110);
	}

	public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, boolean top, boolean bright,
			boolean centered) {
		drawRoundedBoxFull(g, x, y, w, h, top, bright, centered, true);
	}

	/**
	 * Rounded box with a decoration mirrored about the centre line, near the top or the bottom. A
	 * second copy is added when the text line is taller than the image. If the box is narrower
	 * than two images, each half is cut to w / 2. With top and showIcon, the upper (bright) or
	 * lower half of the icon image goes at the left.
	 */
	public static void drawRoundedBoxFull(Graphics g, int x, int y, int w, int h, boolean top, boolean bright,
			boolean centered, boolean showIcon) {
		Image image = GameUtils.loadUiImage("/u_44.png");
		Image icon = GameUtils.loadUiImage("/u_45.png");
		drawBarImage(g, (byte) 0, x + 2, y + 2, w - 3, h - 3);
		if (image.getWidth() * 2 <= w) {
			painter.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x + w / 2 - image.getWidth(),
					top ? y + 6 : y + h - 10 - image.getHeight(), 0);
			painter.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					GameScreen.getTransform(true, false), x + w / 2,
					top ? y + 6 : y + h - 10 - image.getHeight(), 0);
			if (GameScreen.lineHeight + 4 > image.getHeight()) {
				int lowerY;
				if (top) {
					lowerY = y + 6 + GameScreen.lineHeight + 4 - image.getHeight();
				} else {
					lowerY = y + h - 10 - image.getHeight() - (GameScreen.lineHeight + 4 - image.getHeight());
				}
				painter.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0,
						x + w / 2 - image.getWidth(), lowerY, 0);
				painter.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						GameScreen.getTransform(true, false), x + w / 2, lowerY, 0);
			}
		} else {
			painter.drawImageRegion(image, 0, 0, w / 2, image.getHeight(), 0, x,
					top ? y + 6 : y + h - 10 - image.getHeight(), 0);
			painter.drawImageRegion(image, 0, 0, w / 2, image.getHeight(), GameScreen.getTransform(true, false),
					x + w / 2, top ? y + 6 : y + h - 10 - image.getHeight(), 0);
		}
		painter.drawCornerFrames(g, x, y, w, h, 2,
				top ? new int[] { 9646853, 16777064, 4587520, 2840934 } : new int[] { 9646592, 16777064, 460000 });
		if (top && showIcon) {
			painter.drawImageRegion(icon, 0, bright ? 0 : icon.getHeight() / 2, icon.getWidth(),
					icon.getHeight() / 2, 0, x + 40 - icon.getWidth(),
					centered ? y + h / 2 - icon.getHeight() / 4
							: y + h - icon.getHeight() / 2 - (h - 6 - 18 - icon.getHeight() / 2) / 2, 0);
		}
	}

	public static void drawReward(Graphics g, boolean isItem, Item item, int factionIndex, int amount) {
		// The box height fits one header and one line; boxY centres it 10 pixels above the middle
		// of the screen.
		int boxHeight = 34 + GameScreen.lineHeight;
		int boxX = 2;
		int boxWidth = 240 - 4;
		int boxY = 320 / 2 - boxHeight / 2 - 10;
		drawRoundedBox(g, boxX, boxY, boxWidth, boxHeight, true, !isItem, true);
		String title = isItem ? item.name : Game.factionNames[factionIndex] + "Uy t\u00edn";
		int titleX = boxX + 40 + (boxWidth - 40) / 2;
		int titleY;
		// Tall fonts sit 8 pixels from the top; shorter ones are centred in the 18-pixel header.
		if (GameScreen.lineHeight + 4 > 18) {
			titleY = boxY + 8;
		} else {
			titleY = boxY + 6 + 9 - GameScreen.lineHeight / 2;
		}
		painter.drawOutlined(g, title, titleX, titleY, GameScreen.anchorTopCenter, new int[] { 16777215, 9646853 });
		g.setColor(16111525);
		String label = isItem ? "Gi\u00e1 tr\u1ecb c\u00f4ng:" : "Danh ti\u1ebfng:";
		int extra;
		if (GameScreen.lineHeight + 4 > 18) {
			extra = GameScreen.lineHeight + 4 - 18;
		} else {
			extra = 0;
		}
		painter.drawSystemText(g, label, boxX + 40 + (boxWidth - 40) / 2 + 4, boxY + 6 + 18 + 2 + extra, GameScreen.anchorTopRight);
		g.setColor(16777215);
		// Items show their score reward; reputation shows an explicit sign followed by its
		// absolute value.
		String value = isItem ? "+" + item.scoreReward : (amount >= 0 ? "+" : "-") + Math.abs(amount);
		painter.drawSystemText(g, value, boxX + 40 + (boxWidth - 40) / 2 + 6, boxY + 6 + 18 + 2 + extra, GameScreen.anchorTopLeft);
		drawDialogPanel(g, boxX, boxY, boxWidth, boxHeight);
	}

	/**
	 * Two intro frames, at 1/2 and then 3/4 of drawReward's box size, each pushed to the screen,
	 * so the box appears to grow before drawReward draws it at full size. The geometry must match
	 * drawReward's.
	 */
	public static void prepareRewardScreen(Graphics g) {
		int boxHeight = 34 + GameScreen.lineHeight;
		int boxX = 2;
		int boxWidth = 240 - 4;
		int boxY = 320 / 2 - boxHeight / 2 - 10;
		drawScreen(g);
		drawRoundedBoxFull(g, boxX + boxWidth / 4, boxY + boxHeight / 4, boxWidth / 2, boxHeight / 2,
				true, false, true, false);
		GameMenu.flushFrame();
		drawScreen(g);
		drawRoundedBoxFull(g, boxX + boxWidth / 8, boxY + boxHeight / 8, boxWidth * 3 / 4, boxHeight * 3 / 4,
				true, false, true, false);
		GameMenu.flushFrame();
	}

	/**
	 * Blocking dialog: shows two wrapped lines per page for 30 frames, then scrolls the next two
	 * up 2 pixels per frame, repeating until every line has shown. index chooses both the text and
	 * the faction title.
	 */
	public static void drawTextDialog(Graphics g, int index) {
		int padding = 5;
		int boxX = 2;
		int boxWidth = 240 - 3;
		int headerHeight;
		// The header is at least 18 pixels high, or the line height plus 3 when that is larger.
		if (18 > GameScreen.lineHeight + 3) {
			headerHeight = 18;
		} else {
			headerHeight = GameScreen.lineHeight + 3;
		}
		int boxHeight = headerHeight + 6 + 6 + 4 + GameScreen.lineHeight * 2;
		int boxY = 320 - boxHeight - 1;
		if (wenziPanel == null) {
			wenziPanel = new Panel("a_wenzi", 0, true);
		}
		wenziPanel.x = boxX;
		wenziPanel.y = boxY + 18;
		wenziPanel.setAction(1, true);
		boolean done = false;
		String[] lines = GameUtils.splitByChar(Game.dialogTexts[index], '|', boxWidth - 40 - padding * 2);
		int shown = 0;
		int textX = boxX + 40 + padding;
		int textHeader;
		if (18 > GameScreen.lineHeight + 3) {
			textHeader = 18;
		} else {
			textHeader = GameScreen.lineHeight + 3;
		}
		int textY = textHeader + boxY + 4 + padding;
		// two lines are shown per page, then the text scrolls up to the next page
		pages: while (!done) {
			for (int frame = 0; frame < 30; frame++) {
				// Moves key state on once per frame so input stays current during this blocking
				// loop.
				GameScreen.advanceKeyFrame();
				drawScreen(g);
				drawRoundedBox(g, boxX, boxY, boxWidth, boxHeight, true, false, false);
				int titleY;
				if (GameScreen.lineHeight + 4 > 18) {
					titleY = boxY + 8;
				} else {
					titleY = boxY + 6 + 9 - GameScreen.lineHeight / 2;
				}
				painter.drawOutlined(g, Game.factionNames[index], boxX + 40 + (boxWidth - 40) / 2, titleY, GameScreen.anchorTopCenter,
						new int[] { 16777215, 9646853 });
				g.setColor(16111525);
				for (int line = 0; line < 2 && shown < lines.length && line + shown < lines.length; line++) {
					painter.drawSystemText(g, lines[line + shown], textX, textY + line * GameScreen.lineHeight, 0);
				}
				drawDialogPanel(g, boxX, boxY, boxWidth, boxHeight);
				wenziPanel.draw(g, 0, 0);
				GameScreen.clearReleasedKeys();
				GameMenu.flushFrame();
			}
			shown += 2;
			// The scroll runs from step 0 until step passes lineHeight, moving up to 2 *
			// lineHeight pixels, exactly two lines. Example: lineHeight 16 gives 17 frames.
			// continue pages then shows the next page for 30 frames.
			if (shown < lines.length) {
				int stepSize = 2;
				int step = 0;
				while (true) {
					if (step > 2 * GameScreen.lineHeight / stepSize) {
						continue pages;
					}
					drawScreen(g);
					drawRoundedBox(g, boxX, boxY, boxWidth, boxHeight, true, false, false);
					int titleY;
					if (GameScreen.lineHeight + 4 > 18) {
						titleY = boxY + 8;
					} else {
						titleY = boxY + 6 + 9 - GameScreen.lineHeight / 2;
					}
					painter.drawOutlined(g, Game.factionNames[index], boxX + 40 + (boxWidth - 40) / 2, titleY,
							GameScreen.anchorTopCenter, new int[] { 16777215, 9646853 });
					for (int line = shown - 2; line < lines.length && line < shown + 2; line++) {
						g.setColor(16111525);
						// Clips to the two-line text window so scrolling lines do not draw over
						// the title. It then resets to the full screen instead of restoring the
						// saved clip.
						GameScreen.saveAndClip(g, 0, textY, 240, GameScreen.lineHeight * 2);
						painter.drawSystemText(g, lines[line], textX,
								textY - step * stepSize + (line - (shown - 2)) * GameScreen.lineHeight, GameScreen.anchorTopLeft);
						GameScreen.saveAndClip(g, 0, 0, 240, 320);
					}
					drawDialogPanel(g, boxX, boxY, boxWidth, boxHeight);
					wenziPanel.draw(g, 0, 0);
					GameMenu.flushFrame();
					step++;
				}
			}
			done = true;
		}
	}

	private static void drawDialogPanel(Graphics g, int x, int y, int w, int h) {
		drawDialogFrame(g, x, y, w, h, true);
	}

	/**
	 * Reuses one decoration sprite: each position sets x, y, flips, action and frame just before
	 * drawing, then moves its own counter on within 0..5. Compact mode draws two decorations; the
	 * full mode draws four, flipped to frame the corners.
	 */
	private static void drawDialogFrame(Graphics g, int x, int y, int w, int h, boolean compact) {
		if (shenmoPanel == null) {
			shenmoPanel = new Panel("f_shenmo", 0, true);
			shenmoFrameA = GameUtils.randomUpTo(5);
			shenmoFrameB = GameUtils.randomUpTo(5);
			shenmoFrameC = GameUtils.randomUpTo(5);
			shenmoFrameD = GameUtils.randomUpTo(5);
		}
		if (compact) {
			shenmoPanel.x = x + w * 2 / 3;
			shenmoPanel.y = y + 10;
			shenmoPanel.setAction(7, true);
			shenmoPanel.setFrame(shenmoFrameA);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameA = (shenmoFrameA + 1) % 6;
			shenmoPanel.x = x + 22;
			shenmoPanel.y = y + h + 3;
			shenmoPanel.setAction(7, true);
			shenmoPanel.setFrame(shenmoFrameB);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameB = (shenmoFrameB + 1) % 6;
		} else {
			shenmoPanel.x = x + w - 23;
			shenmoPanel.y = y + 6;
			shenmoPanel.flipX = false;
			shenmoPanel.flipY = false;
			shenmoPanel.setAction(7, true);
			shenmoPanel.setFrame(shenmoFrameA);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameA = (shenmoFrameA + 1) % 6;
			shenmoPanel.x = x + 26;
			shenmoPanel.y = y + h + 5;
			shenmoPanel.flipX = true;
			shenmoPanel.flipY = false;
			shenmoPanel.setAction(7, true);
			shenmoPanel.setFrame(shenmoFrameB);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameB = (shenmoFrameB + 1) % 6;
			shenmoPanel.x = x + w - 2;
			shenmoPanel.y = y + h - 41;
			shenmoPanel.flipX = false;
			shenmoPanel.flipY = true;
			shenmoPanel.setAction(8, true);
			shenmoPanel.setFrame(shenmoFrameC);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameC = (shenmoFrameC + 1) % 6;
			shenmoPanel.x = x + 1;
			shenmoPanel.y = y + 41;
			shenmoPanel.flipX = false;
			shenmoPanel.flipY = false;
			shenmoPanel.setAction(8, true);
			shenmoPanel.setFrame(shenmoFrameD);
			shenmoPanel.draw(g, 0, 0);
			shenmoFrameD = (shenmoFrameD + 1) % 6;
		}
	}

	public static void drawLoot(Graphics g, Item items[], int gold, boolean summary, boolean confirmed) {
		Image coin = GameUtils.loadUiImage("/u_17.png");
		Image confirmIcon = GameUtils.loadUiImage("/u_46.png");
		if (wenziPanel == null) {
			wenziPanel = new Panel("a_wenzi", 0, true);
		}
		wenziPanel.x = (240 - 70) / 2;
		wenziPanel.setAction(2, true);
		// Width fits four wide characters plus padding, with 7 extra pixels outside summary mode.
		int boxWidth = 45 + (summary ? 0 : 7) + GameScreen.smallFont.charWidth('\u554a') * 4;
		int boxX = (240 - boxWidth) / 2;
		// One text line per item plus room for the gold row; outside summary mode, rows move 9
		// pixels down to leave room for the frame decorations.
		int boxHeight = 36 + items.length * GameScreen.lineHeight + 4 + (summary ? 0 : 9);
		int boxY = (320 - boxHeight) / 2;
		wenziPanel.y = boxY + 13;
		drawRoundedBox(g, boxX, boxY, boxWidth, boxHeight, false, false, false);
		for (int i = 0; i < items.length; i++) {
			g.setColor(16777215);
			int rowY = boxY + 9 + i * GameScreen.lineHeight;
			painter.drawSystemText(g, items[i].name, boxX + 28 + (boxWidth - 28) / 2,
					rowY + GameScreen.lineHeight / 2 + (summary ? 0 : 9), GameScreen.anchorCenter);
			painter.drawRectFrames(g, boxX + 9, rowY + GameScreen.lineHeight / 2 - 9 + (summary ? 0 : 9), 18, 18,
					false, new int[] { 38399, 1909283, 2959658 });
			drawIconAt(items[i].iconId, boxX + 9, rowY + GameScreen.lineHeight / 2 - 9 + (summary ? 0 : 9));
		}
		painter.drawImageRegion(coin, 0, 0, 16, 15, 0, boxX + 32 - 16, boxY + boxHeight - 9 - 9 - 8, 0);
		g.setColor(16777215);
		painter.drawSystemText(g, " +" + gold, boxX + 32, boxY + boxHeight - 9 - 9, GameScreen.anchorLeft);
		if (!summary) {
			drawDialogFrame(g, boxX, boxY, boxWidth, boxHeight, false);
		}
		// Summary and confirmed shows the confirm icon, and outside summary mode the animated
		// sprite is drawn. A summary that is not yet confirmed shows neither.
		if (summary && confirmed) {
			g.drawImage(confirmIcon, boxX + boxWidth - 21, boxY + boxHeight - 35, 0);
		} else if (!summary || confirmed) {
			wenziPanel.draw(g, 0, 0);
		}
	}

	/**
	 * Fills from the left, or when not leftAligned, mirrored and aligned to the right end.
	 * Example: image 72 wide with 1 of 4 gives 18 pixels starting at x + 54. max must not be zero.
	 */
	public static void drawMoraleGauge(Graphics g, int value, int max, int x, int y, boolean leftAligned) {
		Image image = GameUtils.loadUiImage("/u_33.png");
		int rowHeight = image.getHeight() / 3;
		painter.drawBevel(g, x - 2, y, 76, 9, gaugeColors, true);
		if (leftAligned) {
			painter.drawImageRegion(image, 0, 0, image.getWidth() * value / max, rowHeight,
					GameScreen.getTransform(false, false), x, y + 3, 0);
		} else {
			painter.drawImageRegion(image, 0, 0, image.getWidth() * value / max, rowHeight,
					GameScreen.getTransform(true, false),
					x + (image.getWidth() - image.getWidth() * value / max), y + 3, 0);
		}
	}
}
