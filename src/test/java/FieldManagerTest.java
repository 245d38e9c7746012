/*
 * Drives FieldManager through a real GameScreen on an emulated J2SE device, checking unit states,
 * game flags and values, queued messages and screen fields after scripted input. Each test builds
 * unit records with the nested U and Rec writers, and load writes them as map 3 next to the test
 * classes and calls FieldManager.loadMap. Input is fed only through press and frames, which step
 * the screen in 40 ms frames and paint every frame onto one shared offscreen image. FieldManager
 * and GameScreen keep static state, so start resets what the tests depend on before each test. The
 * play loops stop after fixed counts, so a stalled event ends in a failed assertion rather than a
 * hang.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The jobs of FieldManager, played through GameScreen's frames and keys on unit records that
 * the tests write as map 3 (11 units; the ones a test does not name wait in groups 1 and 2).
 */
public class FieldManagerTest {
	/**
	 * Key codes handed to screen.keyPressed; the positive ones are character codes of digit keys
	 * (53 is '5', 49 '1', 51 '3', 55 '7', 57 '9'), and the tests also pass 50 ('2') and 56 ('8')
	 * directly.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, OK = 53, KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;
	/**
	 * load always writes exactly UNITS records into map MAP, padding with filler units when a test
	 * gives fewer.
	 */
	static final int MAP = 3, UNITS = 11;
	/**
	 * Indexes into U.lists; each number is the position at which U.bytes writes that list after
	 * the sets, so the order must stay as it is.
	 */
	static final int COST_IDS = 0, COST_VALUES = 1, STAT_IDS = 2, STAT_VALUES = 3, REWARD_IDS = 4,
		REWARD_LEVELS = 5, STATE_IDS = 6, STATE_LEVELS = 7, STATE_VALUES = 8, VALUES = 9, VALUE_IDS = 10,
		VALUE_GROUPS = 11;
	/**
	 * Graphics of a 240x320 offscreen image; frames paints every frame onto it so painting code
	 * runs, but no test inspects the pixels.
	 */
	static Graphics g;
	static GameScreen screen;
	static GameState gs;

	@BeforeClass
	public static void device() {
		final J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(new EmulatorContext() {
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resolves names such as the device.xml path below through the class loader of
				// this anonymous context class.
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		}, "org/microemu/device/default/device.xml");
		g = Image.createImage(240, 320).getGraphics();
	}

	@Before
	public void start() {
		// A fresh GameScreen per test; gs is read after construction because gameState is reached
		// through GameScreen's static field.
		screen = new GameScreen();
		gs = GameScreen.gameState;
		FieldManager.reset();
		FieldManager.confirmed = false;
		// Level 15 matches the default level of U and the groups the helpers write, so those units
		// and groups belong to the current level.
		FieldManager.currentLevel = 15;
		GameScreen.activeObject = null;
	}

	@Test
	public void loadMapActivatesVisibleUnitsAndWaitsTheOthers() throws Exception {
		// Flags 2 instead of the default 3 makes this unit start waiting, shown as state 1 next to
		// the visible unit's 0; the flag-0 fillers also read 1.
		U hidden = new U(1, 0);
		hidden.flags = 2;
		hidden.tag = "Scout";
		load(new U[] {talker(0, 0), hidden});
		assertArrayEquals(new int[] {0, 1, 1, 1}, head(FieldManager.getUnitStates(), 4));
		// U.bytes writes "T"+id before tag, so the title comes from the second string and the tag
		// from the first.
		assertEquals("Scout", FieldManager.getUnitTitle(1));
		assertEquals("T1", FieldManager.getUnitTag(1));
	}

	@Test
	public void dialogueTypesLinesAndItsLastLineRunsTheAction() throws Exception {
		// The test uses each {n} code as a marker, checking gs.hasFlag(n) to see how far the lines
		// have been played.
		U u = new U(0, 0).zone(0, null, list(new byte[][] {
			dlg(2, 1, 0, new String[] {"ab{20}", "{24}", "[1,2,3,4]cd{21}", "efgh{22}", "ijkl{23}"})}),
			list(new byte[][] {form(2, 0, new int[] {1})}));
		// With these flags autoSelectUnit starts the event by itself, without startEvent.
		u.flags = 7;
		load(new U[] {u.group(15, 0, null)});
		FieldManager.autoSelectUnit();
		assertTrue(FieldManager.isEventActive());
		// Through a line that is only a code, so empty, to the picture
		for (int n = 0; n < 20 && !gs.hasFlag(21); n++) {
			press(OK);
		}
		assertTrue(gs.hasFlag(24));
		assertTrue(GameScreen.hasImage());
		// A confirm finishes a line with a picture at once
		press(OK);
		assertTrue(gs.hasFlag(22));
		assertFalse(GameScreen.hasImage());
		frames(3 * 40);
		// Four letters painted, not yet seen as typed: confirm shows the whole line
		press(OK);
		assertFalse(gs.hasFlag(23));
		press(OK);
		assertTrue(gs.hasFlag(23));
		frames(5 * 40);
		// Typed to its end, the last line closes on one confirm and runs its action
		press(OK);
		assertNull(GameScreen.activeObject);
		frames(40);
		// One frame after the last line closes, the actor found by Actor.find(11, 0) becomes both
		// the active object and the active effect.
		Actor actor = Actor.find(11, 0);
		assertSame(actor, GameScreen.activeObject);
		assertTrue(actor.isActive());
		assertSame(actor, FieldManager.activeEffect);
		// then the choice
		frames(600);
		press(OK);
		// The only option costs 1, so the timer reads 1.
		assertEquals(1, FieldManager.getDialogTimer());
	}

	@Test
	public void choiceCursorWrapsAndTheTimerTakesTheMarkedOption() throws Exception {
		U u = new U(0, 0).zone(0, null, list(new byte[][] {dlg(0, 1, 0, new String[] {"x"})}),
			list(new byte[][] {form(1, 1, new int[] {1, 2, 4}), form(2, 0, new int[] {8, 16})}));
		load(new U[] {u.group(15, 0, null)});
		toChoice(0);
		// From the first option, key 50 wraps the cursor to the last one, cost 4, which the
		// confirm takes: timer and value 0 both read 4.
		press(50);
		press(OK);
		assertEquals(4, FieldManager.getDialogTimer());
		assertEquals(4, gs.getValue(0));
		frames(600);
		// Key 56 twice moves from option 0 to 1 and wraps back to 0 (cost 8); untouched, the timer
		// picks it between 4400 and 4800 ms, giving 4 + 8 = 12.
		press(56);
		press(56);
		frames(4400);
		assertEquals(4, FieldManager.getDialogTimer());
		frames(400);
		assertEquals(12, FieldManager.getDialogTimer());
		assertEquals(12, gs.getValue(0));
	}

	@Test
	public void choiceHelpersWorkOnlyOnceTheirFlagsAreUnlocked() throws Exception {
		byte[][] forms = new byte[20][];
		forms[0] = form(0, 1, new int[] {1, 4, 2});
		forms[1] = form(1, 2, new int[] {1, 4, 2});
		forms[2] = form(1, 3, new int[] {1, 4, 2});
		forms[3] = form(2, 0, new int[] {1, 4, 2});
		for (int i = 4; i < 20; i++) {
			forms[i] = form(2, 0, new int[] {7, 7});
		}
		U u = new U(0, 0).zone(0, null, list(new byte[][] {dlg(0, 1, 0, new String[] {"x"}),
			dlg(0, 1, 1, new String[] {"go{16}{17}{18}{19}"})}), list(forms));
		load(new U[] {u.group(15, 0, null)});
		toChoice(0);
		// Before the flags are unlocked these helper keys change nothing, so after 5000 ms the
		// timer takes the first option, cost 1.
		press(KEY1);
		press(KEY3);
		press(KEY7);
		press(KEY9);
		frames(5000);
		assertEquals(1, FieldManager.getDialogTimer());
		// Key -1 continues the running event into dialogue index 1, whose line carries {16} to
		// {19}, instead of starting it again.
		toChoice(-1);
		// best
		press(KEY9);
		press(OK);
		assertEquals(5, FieldManager.getDialogTimer());
		frames(600);
		// drop the cheapest, then the second option is the last one
		press(KEY1);
		press(56);
		press(OK);
		assertEquals(7, FieldManager.getDialogTimer());
		frames(600);
		// stop the timer, then swap in a pool question
		press(KEY7);
		frames(6000);
		assertEquals(7, FieldManager.getDialogTimer());
		// Swapped-in pool questions are the forms with two options of cost 7, so the confirm gives
		// 7 + 7 = 14.
		press(KEY3);
		press(OK);
		assertEquals(14, FieldManager.getDialogTimer());
	}

	@Test
	public void quizPopupRetriesForMoneyOffersTheShopAndEndsOnNo() throws Exception {
		byte[][] forms = new byte[20][];
		for (int i = 0; i < 20; i++) {
			forms[i] = form(2, 0, new int[] {2});
		}
		U u = new U(0, 0).zone(0, null, list(new byte[][] {dlg(0, 1, 0, new String[] {"q"})}), list(forms));
		load(new U[] {u.group(15, 0, null)});
		// Every form here has one option of cost 2, so whichever question the popup shows, a pick
		// adds 2.
		FieldManager.startEvent(15, 0);
		toPopup();
		assertTrue(FieldManager.confirmed);
		assertEquals(2, FieldManager.getDialogTimer());
		press(OK);
		// The retry takes the money in stats[4] down to 0 and clears the timer while the event
		// keeps running.
		assertEquals(0, gs.stats[4]);
		assertEquals(0, FieldManager.getDialogTimer());
		assertTrue(FieldManager.isEventActive());
		toPopup();
		press(OK);
		// too little money for another try: go to the shop?
		assertEquals(2, GameScreen.inputMode);
		press(OK);
		assertEquals(14, GameScreen.nextState);
		// Cleared by hand so that the next frame shows the popup again after the jump to state 14.
		GameScreen.detailReady = false;
		frames(40);
		assertEquals(2, GameScreen.inputMode);
		// Key 56 moves to the second answer, the no that ends the event with the unit done.
		press(56);
		press(OK);
		assertFalse(FieldManager.isEventActive());
		assertEquals(2, FieldManager.getUnitStates()[0]);
	}

	@Test
	public void zonesCompleteTheUnitWithRewardsInOneMessage() throws Exception {
		U u = talker(0, 0);
		u.zone(0, new int[] {3}, list(new byte[][] {dlg(0, 1, 0, new String[] {"again"})}),
			list(new byte[][] {form(2, 0, new int[] {3})}));
		u.threshold = 1;
		u.bonus = 2;
		// Reward 16 has level 0 and is granted; reward 17 has level 99 and is not.
		u.set(REWARD_IDS, new int[] {16, 17}).set(REWARD_LEVELS, new int[] {0, 99});
		u.set(STATE_IDS, new int[] {0, 0, 4}).set(STATE_LEVELS, new int[] {0, 0, 0});
		// State 0 gets 3 and -1, shown as one Life+2 line that takes stats[0] to 102; state 4 gets
		// 10, shown as Money+10, taking stats[4] to 1510.
		u.set(STATE_VALUES, new int[] {3, -1, 10});
		load(new U[] {u});
		// The first play only marks group 3 of the zone's unit list as granted; the unit stays
		// active and no message is queued.
		play(0);
		assertTrue(FieldManager.grantedGroups[3]);
		assertEquals(1, Actor.find(61, 3).values[1]);
		assertEquals(0, FieldManager.getUnitStates()[0]);
		assertTrue(GameScreen.isQueueEmpty());
		play(0);
		assertEquals(2, FieldManager.getUnitStates()[0]);
		assertEquals("Score up!\nDrop charm+1\nLife+2\nMoney+10", GameScreen.queue.elementAt(0));
		assertEquals(1, gs.resources[16]);
		assertEquals(0, gs.resources[17]);
		assertEquals(102, gs.stats[0]);
		assertEquals(1510, gs.stats[4]);
		// Value 0 gathers the cost 1 picked in the first play, the cost 3 picked in the second,
		// and the bonus 2.
		assertEquals(1 + 3 + 2, gs.getValue(0));
	}

	@Test
	public void waitingUnitsOpenOnlyWhenEveryConditionHolds() throws Exception {
		U[] u = new U[9];
		u[0] = talker(0, 0);
		for (int i = 1; i < u.length; i++) {
			u[i] = new U(i, 0);
			u[i].flags = 2;
			u[i].sets = new int[][] {{0}};
		}
		// Unit 1 needs cost 1, zero of item 16 and stat 0 at 100, and opens.
		u[1].cost = 1;
		u[1].set(COST_IDS, new int[] {16}).set(COST_VALUES, new int[] {0});
		u[1].set(STAT_IDS, new int[] {0}).set(STAT_VALUES, new int[] {100});
		// Units 2 to 5, 7 and 8 stay waiting: one item 16, stat 0 at 101, cost 2, a set also
		// naming unit 9, group 1 and no sets. Unit 6 opens through its empty second set.
		u[2].set(COST_IDS, new int[] {16}).set(COST_VALUES, new int[] {1});
		u[3].set(STAT_IDS, new int[] {0}).set(STAT_VALUES, new int[] {101});
		u[4].cost = 2;
		u[5].sets = new int[][] {{0, 9}};
		u[6].sets = new int[][] {{9}, {}};
		u[7].group = 1;
		u[8].sets = null;
		load(u);
		play(0);
		assertArrayEquals(new int[] {2, 0, 1, 1, 1, 1, 0, 1, 1}, head(FieldManager.getUnitStates(), 9));
	}

	@Test
	public void levelType11ClosesTheFollowingUnitAndLeavesWhenTheGroupIsDone() throws Exception {
		U b = talker(1, 0);
		U c = talker(2, 0);
		b.flags = c.flags = 2;
		b.sets = c.sets = new int[][] {{0}};
		load(new U[] {talker(0, 0), b, c});
		// Level type 11 closes unit 2 (state 3) once unit 1 opens, and the state changes only
		// after the group's last unit is played.
		FieldManager.levelType = 11;
		play(0);
		assertArrayEquals(new int[] {2, 0, 3}, head(FieldManager.getUnitStates(), 3));
		assertEquals(-1, GameScreen.nextState);
		play(0);
		assertEquals(10, GameScreen.nextState);
		assertEquals(21, GameScreen.cameraY);
	}

	@Test
	public void chosenValueCascadesStatesWithinTheGroup() throws Exception {
		U a = new U(0, 0).zone(0, null, list(new byte[][] {dlg(0, 1, 0, new String[] {"hi"})}),
			list(new byte[][] {form(2, 0, new int[] {1, 1})})).group(15, 0, null);
		// Unit a's VALUES, VALUE_IDS and VALUE_GROUPS lists decide which units of the group change
		// state when a choice's value is set.
		a.set(VALUES, new int[] {3, 0, 2}).set(VALUE_IDS, new int[] {1, 2, 3}).set(VALUE_GROUPS, new int[] {0, 1, -1});
		U[] u = {a, new U(1, 0), new U(2, 0), talker(3, 0), new U(2, 1)};
		u[1].flags = u[2].flags = u[4].flags = 2;
		load(u);
		// the second option has value 1
		toChoice(0);
		press(56);
		finish();
		// Picking value 1 leaves unit 1 waiting, opens unit 2 and completes unit 3; the second
		// id-2 record, in group 1, stays waiting.
		assertArrayEquals(new int[] {2, 1, 0, 2, 1}, head(FieldManager.getUnitStates(), 5));
	}

	@Test
	public void groupMessagesNameTheNextUnitThenTheFinish() throws Exception {
		load(new U[] {talker(0, 0), talker(1, 0)});
		// Setting availableGroups lets FIRE pick group 0, recorded in keyPressed[0].
		FieldManager.availableGroups = FieldManager.getActiveGroups(15);
		press(FIRE);
		assertTrue(GameScreen.keyPressed[0]);
		finish();
		assertEquals("Next: T1", GameScreen.banner);
		assertTrue(GameScreen.isQueueEmpty());
		play(0);
		// Once the last unit is done, the banner text is also queued in two parts.
		assertEquals("All done: the field", GameScreen.banner);
		assertEquals("All done:", GameScreen.queue.elementAt(0));
		assertEquals("the field", GameScreen.queue.elementAt(1));
	}

	@Test
	public void lifeAtZeroEndsTheGameAndAFinalUnitStartsTheEnding() throws Exception {
		U u = talker(0, 0);
		u.flags = 11;
		// -100 is written as one byte and expected back as Life-100, which drops life to zero.
		u.set(STATE_IDS, new int[] {0}).set(STATE_LEVELS, new int[] {0}).set(STATE_VALUES, new int[] {-100});
		load(new U[] {u});
		play(0);
		assertEquals("Life-100", GameScreen.queue.elementAt(0));
		assertEquals(BaseCanvas.getText(181), GameScreen.queue.elementAt(1));
		assertEquals(0, GameScreen.inputMode);
		assertTrue(GameScreen.achievementFlags[0]);
		assertEquals(5, GameScreen.nextState);
	}

	@Test
	public void triggerUnitScoresDirectHitsOnly() throws Exception {
		U a = new U(0, 0).zone(0, new int[] {7}, null, null);
		U b = new U(1, 0).zone(0, new int[] {8}, null, null);
		a.set(REWARD_IDS, new int[] {16}).set(REWARD_LEVELS, new int[] {5});
		b.set(REWARD_IDS, new int[] {17}).set(REWARD_LEVELS, new int[] {1});
		load(new U[] {a, b});
		// Both units are completed, but only the direct hit, unit a, grants its reward.
		FieldManager.triggerUnit(7, 5, true);
		FieldManager.triggerUnit(8, 5, false);
		assertArrayEquals(new int[] {2, 2}, head(FieldManager.getUnitStates(), 2));
		assertEquals(1, gs.resources[16]);
		assertEquals(0, gs.resources[17]);
	}

	@Test
	public void fieldQueriesFollowTheUnitsStates() throws Exception {
		U a = talker(0, 0).group(15, 2, list(new byte[][] {dlg(0, 0, 0, new String[] {"picked"})}));
		U noSpot = talker(1, 1).group(15, 2, null);
		noSpot.spot = -1;
		U away = talker(2, 0);
		away.level = 16;
		// Replaces the level-15 group with one at level 16, key 1, which hasAvailableUnit(16) and
		// startEvent(16, 1) rely on.
		away.groups.setElementAt(grp(16, 1, null), 0);
		U waiting = talker(3, 2);
		waiting.flags = 2;
		waiting.cost = 3;
		waiting.set(COST_IDS, new int[] {16}).set(COST_VALUES, new int[] {2});
		waiting.set(STAT_IDS, new int[] {4}).set(STAT_VALUES, new int[] {9});
		load(new U[] {a, noSpot, away, waiting});
		assertArrayEquals(new boolean[] {true, false, false}, FieldManager.getActiveGroups(15));
		FieldManager.indicator = new Character(0, 0, 0, 0);
		// A level with no groups gives all-false groups and clears the indicator.
		assertArrayEquals(new boolean[3], FieldManager.getActiveGroups(17));
		assertNull(FieldManager.indicator);
		assertArrayEquals(new byte[] {0, 2, 1}, FieldManager.collectUnitTypes(15));
		assertNull(FieldManager.collectUnitTypes(17));
		// Only unit 1 is listed, which ties the list to its spot of -1.
		assertArrayEquals(new byte[] {1}, FieldManager.getUnitIds(15));
		assertTrue(FieldManager.hasAvailableUnit(16));
		assertFalse(FieldManager.hasAvailableUnit(15));
		assertEquals("picked", FieldManager.pickDialogue(2).text());
		assertNull(FieldManager.pickDialogue(3));
		assertArrayEquals(new int[] {0, 2}, FieldManager.getUnitsOfGroup(0));
		assertEquals("?????", FieldManager.describeUnit(0));
		// Cost 3 shows as Score 3, two of item 16 as Drop charm2 pcs, stat 4 at 9 as Money9.
		assertEquals("Needs: Score 3 Items: Drop charm2 pcs Money9 ", FieldManager.describeUnit(3));
		assertFalse(FieldManager.hasRemainingGroups());
		play(0);
		FieldManager.startEvent(16, 1);
		finish();
		assertTrue(FieldManager.hasRemainingGroups());
		assertTrue(FieldManager.groupDone[0]);
	}

	@Test
	public void groupWithoutDialoguesShowsTheGroupTitleUntilConfirmed() throws Exception {
		U a = talker(0, 1);
		a.groups.setElementAt(grp(15, 0, null), 0);
		a.groupTitle = "Gone";
		U b = new U(1, 1).zone(0, null, null, null).group(15, 1, null);
		load(new U[] {a, b});
		play(0);
		// The queued messages from finishing unit 0 are confirmed away before the group is picked.
		while (!GameScreen.isQueueEmpty()) {
			press(OK);
		}
		FieldManager.availableGroups = FieldManager.getActiveGroups(15);
		press(FIRE);
		assertTrue(GameScreen.keyPressed[1]);
		// Group 1 has no dialogues, so picking it shows only the group title and leaves the field
		// busy until a confirm.
		assertEquals("Gone", FieldManager.pendingMessage);
		assertFalse(FieldManager.isIdle());
		press(OK);
		assertNull(FieldManager.pendingMessage);
		assertTrue(FieldManager.isIdle());
	}

	@Test
	public void resetEndsTheEventAndACutInBlocksTheField() throws Exception {
		U u = talker(0, 0);
		u.groups.setElementAt(grp(15, 0, list(new byte[][] {dlg(0, 0, 0, new String[] {"cut-in"})})), 0);
		load(new U[] {u});
		FieldManager.startEvent(15, 0);
		assertTrue(FieldManager.isEventActive());
		assertFalse(FieldManager.isIdle());
		FieldManager.reset();
		assertFalse(FieldManager.isEventActive());
		assertTrue(FieldManager.isIdle());
		// A dialogue put in as the active animation blocks the field until it is marked instant.
		GameScreen.activeAnim = FieldManager.pickDialogue(0);
		assertFalse(FieldManager.isIdle());
		GameScreen.activeAnim.instant = true;
		assertTrue(FieldManager.isIdle());
		// Cleared because activeAnim is a static field of GameScreen that start does not reset.
		GameScreen.activeAnim = null;
	}

	// --- playing

	static void frames(int ms) {
		// Steps in whole 40 ms frames, so a partial step rounds up: 50 ms runs two frames and 0
		// runs none.
		for (; ms > 0; ms -= 40) {
			screen.frame(40);
			screen.paint(g);
		}
	}

	static void press(int key) {
		// One frame after the key lets the screen handle it before the caller's next assertion.
		screen.keyPressed(key);
		frames(40);
	}

	/** Starts the event of group key and confirms its lines up to the first choice. */
	static void toChoice(int key) {
		// A negative key continues the event that is already running.
		if (key >= 0) {
			FieldManager.startEvent(15, key);
		}
		for (int n = 0; n < 10; n++) {
			press(OK);
		}
		// The tests wait 600 ms before acting on a choice.
		frames(600);
	}

	static void toPopup() {
		// At most 100 confirms; it asserts nothing, so callers check inputMode or the fields they
		// expect.
		for (int n = 0; n < 100 && GameScreen.inputMode != 2; n++) {
			press(OK);
		}
	}

	/** Plays the event of group key at level 15 to its end, taking the first options. */
	static void play(int key) {
		FieldManager.startEvent(15, key);
		finish();
	}

	static void finish() {
		// At most 200 confirms; the assertion after the loop turns an event that never ends into a
		// failure.
		for (int n = 0; n < 200 && FieldManager.isEventActive(); n++) {
			press(OK);
		}
		assertFalse(FieldManager.isEventActive());
	}

	static int[] head(int[] a, int n) {
		// Throws IndexOutOfBoundsException from System.arraycopy when a is shorter than n.
		int[] h = new int[n];
		System.arraycopy(a, 0, h, 0, n);
		return h;
	}

	// --- records

	/** A visible unit at level 15 whose event has a line and a one-option choice (cost 1). */
	static U talker(int id, int group) {
		return new U(id, group).zone(0, null, list(new byte[][] {dlg(0, 1, 0, new String[] {"hi"})}),
			list(new byte[][] {form(2, 0, new int[] {1})})).group(15, group, null);
	}

	/** Writes the units as map 3 and loads it. */
	static void load(U[] units) throws Exception {
		Rec pack = new Rec().s(UNITS);
		for (int i = 0; i < UNITS; i++) {
			// Fillers take id 99 and alternate between groups 1 and 2 (1 + i % 2), with flags 0.
			U u = i < units.length ? units[i] : new U(99, 1 + i % 2);
			if (i >= units.length) {
				u.flags = 0;
			}
			byte[] rec = u.bytes();
			// Each record goes out as a 2-byte length followed by its bytes, after the 2-byte unit
			// count.
			pack.s(rec.length).raw(rec);
		}
		// The map file is written into the code-source directory of this class and overwritten by
		// every load.
		File dir = new File(FieldManagerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileOutputStream out = new FileOutputStream(new File(dir, "FMON" + MAP + ".png"));
		out.write(pack.bytes());
		out.close();
		FieldManager.loadMap(MAP);
	}

	static byte[] dlg(int action, int nextPhase, int nextIndex, String[] lines) {
		// The line count is one byte, so a dialogue holds at most 255 lines; each line is written
		// as bytes 1 and 0, then the text as writeUTF.
		Rec r = new Rec().b(lines.length);
		for (int i = 0; i < lines.length; i++) {
			r.b(1).b(0).t(lines[i]);
		}
		// Trailer: action, 0, 1, next phase, next index, 0.
		return r.b(action).b(0).b(1).b(nextPhase).b(nextIndex).b(0).bytes();
	}

	/** A choice whose option i costs costs[i], adds as much state, has value i and leads on. */
	static byte[] form(int nextPhase, int nextIndex, int[] costs) {
		// Layout: byte 0, the title, the option count, then per option a label, cost, state,
		// value, next phase and next index.
		Rec r = new Rec().b(0).t("choose").b(costs.length);
		for (int i = 0; i < costs.length; i++) {
			r.t("o" + i).b(costs[i]).b(costs[i]).b(i).b(nextPhase).b(nextIndex);
		}
		return r.bytes();
	}

	static byte[] list(byte[][] items) {
		// A null array writes a single 0 count.
		Rec r = new Rec().b(items == null ? 0 : items.length);
		for (int i = 0; items != null && i < items.length; i++) {
			r.raw(items[i]);
		}
		return r.bytes();
	}

	static byte[] grp(int level, int key, byte[] dialogues) {
		return new Rec().b(level).b(key).raw(dialogues == null ? list(null) : dialogues).bytes();
	}

	/** A unit record in the layout of Unit.load; visible and playable at level 15, spot 0. */
	static class U {
		/**
		 * Flags default to 3, the visible playable case; tests override them for waiting or
		 * special units.
		 */
		int id, group, level = 15, spot, cost, threshold, bonus, flags = 3;
		String tag = "tag", groupTitle = "G";
		int[][] sets;
		int[][] lists = new int[12][];
		Vector zones = new Vector();
		Vector groups = new Vector();

		U(int id, int group) {
			this.id = id;
			this.group = group;
		}

		U set(int list, int[] values) {
			lists[list] = values;
			return this;
		}

		U zone(int kind, int[] unitIds, byte[] dialogues, byte[] formations) {
			zones.addElement(new Rec().b(kind).list(unitIds).raw(dialogues == null ? list(null) : dialogues)
				.raw(formations == null ? list(null) : formations).bytes());
			return this;
		}

		U group(int lvl, int key, byte[] dialogues) {
			groups.addElement(grp(lvl, key, dialogues));
			return this;
		}

		byte[] bytes() {
			// Layout: id, group, level, a 0 byte, spot, cost, threshold and bonus as 2-byte
			// values, flags, three UTF strings, the set count and each set, the twelve lists, then
			// zones and groups as lists.
			Rec r = new Rec().b(id).b(group).b(level).b(0).b(spot).s(cost).s(threshold).s(bonus).b(flags)
				.t("T" + id).t(tag).t(groupTitle).b(sets == null ? 0 : sets.length);
			for (int i = 0; sets != null && i < sets.length; i++) {
				r.list(sets[i]);
			}
			for (int i = 0; i < lists.length; i++) {
				r.list(lists[i]);
			}
			byte[][] z = new byte[zones.size()][];
			zones.copyInto(z);
			byte[][] gr = new byte[groups.size()][];
			groups.copyInto(gr);
			return r.raw(list(z)).raw(list(gr)).bytes();
		}
	}

	static class Rec {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * The DataOutputStream writes straight into bytes without its own buffer, so text from t
		 * and bytes from b come out in call order.
		 */
		DataOutputStream out = new DataOutputStream(bytes);

		Rec b(int v) {
			// Keeps only the low eight bits: -1 becomes 0xFF, -100 becomes 0x9C and 256 becomes 0.
			bytes.write(v);
			return this;
		}

		Rec s(int v) {
			// Big-endian 16 bits: 300 is written as 0x01, 0x2C; higher bits are dropped.
			return b(v >> 8).b(v);
		}

		Rec t(String v) {
			try {
				// A 2-byte length then modified UTF-8; it throws for text over 65535 encoded
				// bytes, which is rethrown unchecked.
				out.writeUTF(v);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			return this;
		}

		Rec raw(byte[] v) {
			bytes.write(v, 0, v.length);
			return this;
		}

		Rec list(int[] v) {
			// A count byte, then one byte per value; null writes just a 0 count.
			b(v == null ? 0 : v.length);
			for (int i = 0; v != null && i < v.length; i++) {
				b(v[i]);
			}
			return this;
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}
	}
}
