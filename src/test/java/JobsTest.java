import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing a player does, played through the menu and the keys. Screen
 * coordinates: the play area starts at (13, 57), the status bar at y = 204; colours are those of
 * the placeholder art.
 */
public class JobsTest extends Phone {

	static final int PLAYER = 0x1e90ff, STATUS_BAR = 0x404040, KEY_ICON = 0xc0c0c0, FINALE = 0x000080,
			TEXT_BOX = 0xffcc33, WHITE = 0xffffff;

	@Test
	public void startShowsTheMenu() {
		start();
		List menu = (List) first;
		String[] entries = { "New game", "Continue", "Save game", "Load game", "Exit" };
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], menu.getString(i));
	}

	@Test
	public void newGameShowsScreen17AndPlaysOnTheFirstKey() {
		State s = newGame();
		assertEquals(17, s.screen);
		assertEquals(60, s.x);
		assertEquals(45, s.y);
		assertEquals(1, s.direction);
		assertEquals(5, s.lives);
		assertEquals(5, s.health);
		assertEquals(0, s.score);
		assertEquals(PLAYER, pixel(13 + 67, 57 + 60));
		assertEquals(STATUS_BAR, pixel(10, 210));
		waitsForAKeyThenPlays(s.time, 65);
	}

	/** The game stands still until a key is pressed, then ticks: the time bonus drops. */
	static void waitsForAKeyThenPlays(int time, int x) {
		sleep(300);
		assertEquals(time, state().time);
		assertTrue(hold(RIGHT, "x", x).time < time);
	}

	@Test
	public void movesJumpsClimbsAndCrossesToTheNextScreen() {
		newGame();
		hold(UP, "y", 15); // the jump meets the ceiling
		until("y", 45); // and lands on the floor
		press(RIGHT);
		until("x", 105);
		sleep(300);
		assertEquals(105, state().x); // the wall stops the player
		release(RIGHT);
		press(UP);
		until("y", 27);
		sleep(300);
		assertEquals(27, state().y); // the climb ends at the top of the ladder
		release(UP);
		press(DOWN);
		until("y", 45);
		sleep(300);
		assertEquals(45, state().y); // and at the floor
		release(DOWN);
		hold(UP, "y", 27);
		State s = hold(RIGHT, "screen", 18); // over the wall and off the right edge
		assertEquals(-10, s.x);
		assertEquals(-10, s.prevX);
		assertEquals(s.y, s.prevY);
		s = hold(LEFT, "screen", 17);
		assertEquals(145, s.x);
		assertEquals(145, s.prevX);
	}

	/** From the start to the door on screen 18, picking up two coins and the key on the way. */
	static State walkToTheDoor() {
		newGame();
		assertEquals(20, hold(RIGHT, "x", 105).score);
		hold(UP, "y", 27);
		hold(RIGHT, "screen", 18);
		return hold(RIGHT, "x", 90);
	}

	@Test
	public void picksUpCoinsAndTheKeyAndOpensTheDoor() {
		State s = walkToTheDoor();
		assertEquals(1, s.key);
		assertEquals(KEY_ICON, pixel(165, 210));
		press(RIGHT);
		sleep(300);
		assertEquals(90, state().x); // the door is shut
		release(RIGHT);
		State open = hold(USE, "key", 0);
		assertEquals(s.cleared + 2, open.cleared); // both door cells
		hold(RIGHT, "x", 105);
	}

	@Test
	public void monstersKnockBackHurtAndDie() throws Exception {
		newGame();
		hold(LEFT, "screen", 16);
		State s = hold(LEFT, "x", 100);
		assertEquals(3, s.monsters);
		s = until("health", 4); // the kind 0 monster walks into the player
		assertTrue(s.beenHit > 0);
		until("x", 145); // knocked back 45 pixels
		assertEquals(3, until("monsters", 2).monsterHealth); // it died and is gone
		s = hold(HIT, "monsterHealth", 2); // the kind 2 monster walks into the swing
		assertEquals(4, s.health);
		// a dying kind 0 monster where the player swings facing right hurts no one
		s = newGame();
		load(s, new int[] { 0, s.x, s.y, 0, 0, 0, 5 });
		assertEquals(1, state().monsters);
		hold(HIT, "monsters", 0);
		assertEquals(0, state().beenHit);
		assertEquals(5, state().health);
	}

	@Test
	public void hazardsCostLivesUntilGameOver() {
		newGame();
		warp(); // onto the hazard of screen 33
		for (int lives = 4; lives > 0; lives--) {
			State s = hold(USE, "lives", lives);
			assertEquals(5, s.health);
			assertEquals(75, s.x);
			assertEquals(15, s.y);
			sleep(300);
			assertEquals(s.time, state().time); // waiting for a key
		}
		hold(USE, "lives", 0);
		long lost = System.currentTimeMillis();
		assertEquals(TEXT_BOX, pixel(88, 108));
		waitFor("menu", true, 9);
		assertTrue(System.currentTimeMillis() - lost > 5500);
	}

	@Test
	public void exitShowsTheFinaleTheTextsAndTheScore() {
		walkToTheDoor();
		hold(USE, "key", 0);
		hold(RIGHT, "x", 125); // into the exit
		long exit = System.currentTimeMillis();
		sleep(300);
		assertEquals(FINALE, pixel(88, 110));
		key(HIT);
		long end = System.currentTimeMillis() + 15000;
		int[] before = screen(0, 0, 176, 12), now;
		while (true) { // the text scrolls until the end text stands still
			sleep(300);
			now = screen(0, 0, 176, 12);
			if (now[170] == WHITE && Arrays.equals(before, now) && has(now, 0))
				break;
			before = now;
			assertTrue("end text shown", System.currentTimeMillis() < end);
		}
		while (System.currentTimeMillis() - exit < 11000)
			sleep(100);
		assertTrue(has(screen(0, 0, 176, 12), 0)); // the end text waits for a key, past the 10 s
		key(HIT);
		sleep(300);
		assertEquals(0, pixel(88, 100)); // the score screen
		long shown = System.currentTimeMillis();
		waitFor("menu", true, 7);
		assertTrue(System.currentTimeMillis() - shown > 4500);
	}

	static boolean has(int[] colours, int colour) {
		for (int i = 0; i < colours.length; i++)
			if (colours[i] == colour)
				return true;
		return false;
	}

	@Test
	public void optionsPausesAndContinueResumesOnAKey() {
		newGame();
		hold(RIGHT, "x", 65);
		key(OPTIONS);
		waitFor("menu", true);
		assertTrue(canvas.paused);
		int time = state().time;
		back();
		waitFor("canvas", true);
		assertEquals(TEXT_BOX, pixel(88, 108)); // the pause text
		key(RIGHT);
		sleep(300);
		assertEquals(time, state().time);
		key(OPTIONS);
		select(CONTINUE);
		waitFor("canvas", true);
		assertFalse(canvas.paused);
		waitsForAKeyThenPlays(time, 70);
	}

	@Test
	public void cheatsWorkOnThePausedScreen() {
		newGame();
		key(OPTIONS);
		back();
		type("2850*");
		until("lives", 9);
		type("*#043");
		until("key", 1);
		State s = warp();
		assertEquals(75, s.x);
		assertEquals(15, s.y);
		key(USE); // fall onto the hazard
		until("health", 4);
		key(OPTIONS);
		back();
		type("16675");
		until("health", 5);
	}

	@Test
	public void saveGameKeepsTheStateInTheRecordStore() throws Exception {
		newGame();
		hold(RIGHT, "x", 80);
		key(OPTIONS);
		select(SAVE);
		sleep(300);
		RecordStore store = RecordStore.openRecordStore("GoldenWarrior6", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(state().bytes, store.getRecord(1));
		store.closeRecordStore();
	}

	@Test
	public void loadGameGoesOnFromTheSavedState() throws Exception {
		newGame();
		try {
			RecordStore.deleteRecordStore("GoldenWarrior6");
		} catch (Exception e) {
		}
		key(OPTIONS);
		select(LOAD);
		sleep(300);
		assertTrue(menuShown()); // nothing saved
		select(CONTINUE);
		hold(RIGHT, "x", 80);
		key(OPTIONS);
		select(SAVE);
		State saved = state();
		select(CONTINUE);
		hold(LEFT, "x", 40);
		key(OPTIONS);
		select(LOAD);
		sleep(300);
		waitFor("canvas", true);
		assertArrayEquals(saved.bytes, state().bytes);
		assertEquals(20, hold(RIGHT, "x", 95).score); // the coins stay taken
	}

	@Test
	public void hidingTheGameStopsItAndShowingItWaitsForAKey() {
		newGame();
		hold(RIGHT, "x", 65);
		display().setCurrent(new Form("Call"));
		waitFor("canvas", false);
		sleep(200);
		int time = state().time;
		sleep(300);
		assertEquals(time, state().time);
		display().setCurrent(canvas);
		waitFor("canvas", true);
		waitsForAKeyThenPlays(time, 70);
	}

	@Test
	public void exitEndsTheMidlet() {
		start();
		if (!menuShown())
			key(OPTIONS);
		select(EXIT);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet)
			assertTrue(System.currentTimeMillis() < end);
	}
}
