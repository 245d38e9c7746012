import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: the field of the current level, the groups that can be talked to there,
 * and the boxes (messages, yes/no choices, banners) over FieldManager's events.
 */
final class GameScreen extends BaseCanvas {
	public static GameState gameState;
	public static boolean[] keyPressed;
	public static boolean[] achievementFlags;
	public static boolean hasSave;
	public static int cameraX;
	public static int cameraY;
	public static Actor activeObject;
	// A cut-in that blocks the field unless instant
	public static Dialogue activeAnim;
	public static Sprite backgroundFrame;
	public static Sprite currentSprite;
	public static Font[] sprites;
	// Portrait sheet and first portrait frame of each group
	public static int[] colorTable = {15, 15, 15};
	public static int[] hudWidths = {0, 6, 12};
	public static Font font;
	public static boolean clipEnabled;
	public static boolean detailReady;
	public static boolean fadeOut;
	public static int inputMode;
	public static boolean actionPending;
	public static int keyCode;
	public static int actionArg;
	// The screen that the field was left for, -1 while on the field
	public static int nextState;
	private static final int[] SHEETS = {9, 10, 11, 14, 15, 20};
	static Vector queue;
	static String banner;
	private static int bannerTime;
	private static int choiceId;
	private static String choiceText;
	private static int choiceCursor;
	private static int choiceCount;
	private static int fadeTime;
	private static boolean imageShown;
	private static int hintSheet;
	private static int hintFirst;
	private static int hintLast;
	private static int picked;

	GameScreen() {
		setFullScreenMode(true);
		gameState = new GameState();
		keyPressed = new boolean[3];
		achievementFlags = new boolean[1];
		queue = new Vector();
		inputMode = 0;
		actionPending = false;
		detailReady = false;
		nextState = -1;
		font = new Font(null);
		sprites = new Font[21];
		for (int i = 0; i < SHEETS.length; i++) {
			sprites[SHEETS[i]] = new Font("/SPR" + SHEETS[i] + ".png");
		}
		backgroundFrame = new Sprite(sprites[10], 120, 320);
		currentSprite = new Sprite(sprites[10], 0, 0);
		currentSprite.setOffset(1);
		FieldManager.grantedGroups = new boolean[FieldManager.effectIds.length];
		FieldManager.levelType = 0;
		FieldManager.loadMap(0);
		// Actor layout: per actor type, id, x (short), y (short), sheet (-1 none), frame
		loadResource("/ACT0.png");
		Vector list = new Vector();
		for (byte[] e; (e = readEntry(list.size())) != null;) {
			Actor a = new Actor(e[0], e[1], (e[2] << 8) | (e[3] & 0xff), (e[4] << 8) | (e[5] & 0xff));
			if (e[6] >= 0) {
				a.attachSprite(sprites[e[6]]);
				a.setAnim(e[7], -1);
			}
			list.addElement(a);
		}
		closeResource();
		Actor.actors = new Actor[list.size()];
		list.copyInto(Actor.actors);
		FieldManager.availableGroups = FieldManager.getActiveGroups(FieldManager.currentLevel);
		FieldManager.autoSelectUnit();
	}

	void update() {
		for (int i = 0; i < Actor.actors.length; i++) {
			Actor.actors[i].update(frameTime);
		}
		if (fadeOut) {
			fadeOut = false;
			fadeTime = 300;
		}
		fadeTime -= frameTime;
		clipEnabled = fadeTime > 0;
		bannerTime -= frameTime;
		hintLast = -1;
		boolean confirm = isPressed(5) || isPressed(11);
		// An open box takes the keys first
		if (inputMode == 2) {
			if (choiceCount == 2 && (isPressed(1) || isPressed(8) || isPressed(2) || isPressed(14))) {
				choiceCursor = 1 - choiceCursor;
			} else if (confirm) {
				actionPending = true;
				keyCode = choiceId;
				actionArg = choiceCursor == 0 ? 1 : 0;
				inputMode = 0;
			}
			clearDialog();
		} else if (!queue.isEmpty()) {
			if (confirm) {
				queue.removeElementAt(0);
			}
			clearDialog();
		}
		if (detailReady) {
			return;
		}
		FieldManager.updateScene();
		if (!FieldManager.isIdle() || inputMode == 2 || !queue.isEmpty() || detailReady) {
			return;
		}
		boolean[] groups = FieldManager.availableGroups;
		if (!groups[picked]) {
			pickGroup(groups, 1);
		}
		if (isPressed(2)) {
			pickGroup(groups, 1);
		} else if (isPressed(1)) {
			pickGroup(groups, 2);
		} else if (isPressed(5) && groups[picked]) {
			keyPressed[picked] = true;
			FieldManager.startEvent(FieldManager.currentLevel, picked);
		} else if (isPressed(3) || isPressed(4)) {
			int step = isPressed(3) ? -1 : 1;
			for (int level = FieldManager.currentLevel + step; level >= 0 && level < 128; level += step) {
				if (FieldManager.hasAvailableUnit(level)) {
					FieldManager.currentLevel = level;
					FieldManager.availableGroups = FieldManager.getActiveGroups(level);
					FieldManager.autoSelectUnit();
					break;
				}
			}
		}
		if (FieldManager.indicator == null && groups[picked]) {
			FieldManager.indicator = new Character(0, 0, 4, 40);
			FieldManager.indicator.attachSprite(sprites[10]);
			FieldManager.indicator.setState(0, 2);
		}
	}

	/** Moves the pick to the next available group, step 1 down the list, step 2 up. */
	private static void pickGroup(boolean[] groups, int step) {
		for (int n = 1; n <= 3; n++) {
			if (groups[(picked + step * n) % 3]) {
				picked = (picked + step * n) % 3;
				return;
			}
		}
	}

	void draw(Graphics g) {
		g.setColor(0x203040);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < Actor.actors.length; i++) {
			Actor a = Actor.actors[i];
			a.draw(g);
			// Level spots are lit while a unit there is open
			if (a.type == 60) {
				g.setColor(a.values[4] != 0 ? 0xffff00 : 0x808080);
				g.drawString(a.id == FieldManager.currentLevel ? "[" + a.id + "]" : "" + a.id, a.x, a.y,
					Graphics.TOP | Graphics.LEFT);
			}
		}
		if (FieldManager.indicator != null) {
			FieldManager.indicator.draw(g);
		}
		font.setFontSize(1);
		font.drawText(g, getText(4) + FieldManager.currentLevel, 4, 4, 20, true);
		int y = 40;
		// The groups to pick from, while the field takes keys
		for (int i = 0; i < 3 && FieldManager.isIdle(); i++) {
			if (FieldManager.availableGroups[i]) {
				font.drawText(g, (i == picked ? "> " : "  ") + getText(1 + i), 16, y, 20, true);
				y += font.getLineHeight();
			}
		}
		FieldManager.paint(g);
		font.setFontSize(0);
		for (int i = hintFirst; i <= hintLast; i++) {
			int x = 4 + (i - hintFirst) % 3 * 79;
			int hy = 288 + (i - hintFirst) / 3 * 16;
			sprites[hintSheet].drawFrame(g, i - hintFirst, 0, x, hy, 0);
			font.drawText(g, getText(i), x + 12, hy, 20, true);
		}
		if (fadeTime > 0) {
			setFillColor(0x80000000);
			fillRect(g, 0, 0, 240, 320);
		}
		if (bannerTime > 0) {
			drawBox(g, banner, 24);
		}
		if (!queue.isEmpty()) {
			drawBox(g, (String) queue.elementAt(0), 110);
		}
		if (inputMode == 2) {
			drawBox(g, choiceText + "\n" + (choiceCursor == 0 ? "> " : "  ") + getText(5)
				+ (choiceCount == 2 ? (choiceCursor == 1 ? "   > " : "     ") + getText(6) : ""), 110);
		}
	}

	private static void drawBox(Graphics g, String text, int y) {
		font.setFontSize(0);
		String lines = font.wrap(text, 216);
		int h = font.getLineHeight() * Font.lineCount(lines);
		setFillColor(0xe0102060);
		fillRect(g, 8, y, 224, h + 8);
		g.setColor(0xffffff);
		g.drawRect(8, y, 223, h + 7);
		font.drawText(g, lines, 12, y + 4, 20);
	}

	public static void enqueueTextId(int id) {
		queue.addElement(getText(id));
	}

	public static void enqueueRawText(String s) {
		queue.addElement(s);
	}

	public static boolean isQueueEmpty() {
		return queue.isEmpty();
	}

	/** A short-lived banner. */
	public static void showMessage(String s) {
		banner = s;
		bannerTime = 2000;
	}

	/** A yes/no box (a single yes without yesNo); the answer comes as actionPending. */
	public static void beginChoice(int textId, int cursor, boolean yesNo) {
		choiceId = textId;
		choiceText = getText(textId);
		choiceCursor = cursor;
		choiceCount = yesNo ? 2 : 1;
		inputMode = 2;
	}

	public static void unlockInput() {
		inputMode = 0;
	}

	/** The result of a unit's event: its score, and whether to try again (choice 294). */
	public static void showPopup(int score) {
		beginChoice(294, 0, true);
		choiceText = getText(304) + score + "\n" + choiceText;
		FieldManager.confirmed = true;
	}

	/** Leaves the field for the game's screen s. */
	public static void requestState(int s) {
		nextState = s;
		detailReady = true;
	}

	public static void startSession(int s) {
		requestState(s);
	}

	public static void attachActor(Actor actor, int ms) {
		activeObject = actor;
		if (actor != null) {
			actor.playTime = ms;
		}
	}

	/** Makes parts 0..3 of the frame touch areas for the keys. */
	public static void setHotspots(Font panel, int frame, int[] keys) {
		int[][] spots = new int[keys.length][4];
		for (int i = 0; i < keys.length; i++) {
			panel.getBounds(frame, 0, i, spots[i], 0, true);
		}
		hotspotKeys = keys;
		hotspots = spots;
	}

	public static void clearHotspots() {
		hotspots = null;
	}

	/** The key hints of this frame: texts first..last with their icons from sprites[sheet]. */
	public static void loadEntries(int sheet, int first, int last) {
		hintSheet = sheet;
		hintFirst = first;
		hintLast = last;
	}

	/** The ints of a "[x,y,w,h]" prefix, null when the text has none. */
	public static int[] parseIntList(String text) {
		int close = text.startsWith("[") ? text.indexOf(']') : -1;
		imageShown = close > 0;
		if (!imageShown) {
			return null;
		}
		int n = 1;
		for (int i = 1; i < close; i++) {
			if (text.charAt(i) == ',') {
				n++;
			}
		}
		int[] list = new int[n];
		int start = 1;
		for (int k = 0; k < n; k++) {
			int end = text.indexOf(',', start);
			if (end < 0 || end > close) {
				end = close;
			}
			list[k] = Integer.parseInt(text.substring(start, end).trim());
			start = end + 1;
		}
		return list;
	}

	public static String stripPrefix(String text) {
		return text.startsWith("[") ? text.substring(text.indexOf(']') + 1) : text;
	}

	/** Whether the line on screen shows a picture. */
	public static boolean hasImage() {
		return imageShown;
	}

	/** Drops each "{n}" and unlocks flag n. */
	public static String stripUnlockCodes(String text) {
		for (int open; (open = text.indexOf('{')) >= 0;) {
			int close = text.indexOf('}', open);
			gameState.setFlag(Integer.parseInt(text.substring(open + 1, close)), true);
			text = text.substring(0, open) + text.substring(close + 1);
		}
		return text;
	}

	/** True once after a tap, which finishes the line. */
	public static boolean wrapCheck(String text) {
		boolean tap = tapped;
		tapped = false;
		return tap;
	}
}
