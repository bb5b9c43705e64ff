import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The game as a player has it: the MIDlet started in the emulator without a display, its menu,
 * the phone's keys, the screen shown, and the game's state as saveGame writes it.
 */
class Phone {

	static final int NEW_GAME = 0, CONTINUE = 1, SAVE = 2, LOAD = 3, EXIT = 4;

	static final int OPTIONS = -6, UP = '2', LEFT = '4', HIT = '5', RIGHT = '6', DOWN = '8', USE = '1';

	static GoldenWarrior6 midlet;

	static GoldenWarrior6Canvas canvas;

	static Displayable first; // what the phone showed when the MIDlet started

	/** Starts the MIDlet in the emulator, again after it has exited. */
	static synchronized void start() {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "GoldenWarrior6" });
			midlet = (GoldenWarrior6) MIDletBridge.getCurrentMIDlet();
			waitFor("menu", true);
			first = shown();
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable shown() {
		return display().getCurrent();
	}

	static boolean menuShown() {
		return shown() instanceof List;
	}

	/** Picks a menu entry, as the centre key does on the highlighted entry. */
	static void select(int entry) {
		waitFor("menu", true);
		List menu = (List) shown();
		menu.setSelectedIndex(entry, true);
		display().commandAction(List.SELECT_COMMAND, menu);
	}

	static void back() {
		waitFor("menu", true);
		display().commandAction(((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0))
				.getCommand(), shown());
	}

	/** Opens the menu from wherever the game is, then starts a new game and waits for its screen. */
	static State newGame() {
		start();
		if (!menuShown())
			key(OPTIONS);
		select(NEW_GAME);
		waitFor("canvas", true);
		canvas = (GoldenWarrior6Canvas) shown();
		return state();
	}

	/** Types the warp cheat on the paused screen, then continues the game on screen 33. */
	static State warp() {
		key(OPTIONS);
		back();
		type("01219");
		State s = until("screen", 33);
		key(OPTIONS);
		select(CONTINUE);
		waitFor("canvas", true);
		return s;
	}

	/** Keeps the state with one monster in place of the screen's own, then loads it from the menu. */
	static void load(State s, int[] monster) throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(saved);
		out.write(s.bytes, 0, s.bytes.length - 2 - 28 * s.monsters);
		out.writeShort(1);
		for (int i = 0; i < monster.length; i++)
			out.writeInt(monster[i]);
		RecordStore store = RecordStore.openRecordStore("GoldenWarrior6", true);
		if (store.getNumRecords() == 0)
			store.addRecord(null, 0, 0);
		store.setRecord(1, saved.toByteArray(), 0, saved.size());
		store.closeRecordStore();
		key(OPTIONS);
		select(LOAD);
		waitFor("canvas", true);
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	static void key(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	static void type(String keys) {
		for (int i = 0; i < keys.length(); i++)
			key(keys.charAt(i));
	}

	/** Holds a key until the state's field has the value, then lets go. */
	static State hold(int keyCode, String field, int value) {
		press(keyCode);
		State s = until(field, value);
		release(keyCode);
		return s;
	}

	/** Reads the state between two steps of the game thread, which hold the canvas's lock. */
	static State state() {
		synchronized (canvas) {
			return new State(canvas.saveGame(null));
		}
	}

	/** Waits, up to 15 s, for a field of the state to have the value. */
	static State until(String field, int value) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			State s = state();
			if (s.get(field) == value)
				return s;
			if (System.currentTimeMillis() > end)
				throw new AssertionError(field + " is " + s.get(field) + ", not " + value);
			sleep(20);
		}
	}

	/** Waits, up to the given seconds, for the menu or the canvas to be shown or hidden. */
	static void waitFor(String what, boolean shown, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		while ((what.equals("menu") ? menuShown() : shown() instanceof GoldenWarrior6Canvas) != shown) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(what + (shown ? " not shown" : " still shown"));
			sleep(20);
		}
	}

	static void waitFor(String what, boolean shown) {
		waitFor(what, shown, 15);
	}

	/** The colours of a part of the game screen as paint draws it now. */
	static int[] screen(int x, int y, int width, int height) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	static int pixel(int x, int y) {
		return screen(x, y, 1, 1)[0];
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The fields of saveGame's bytes, in its order. */
	static class State {
		int time, screen, x, y, health, lives, jumping, falling, beenHit, hitting, key, damagingHit,
				score, direction, prevX, prevY, prevS, cleared, monsters, monsterHealth;

		int[][] monster; // kind, x, y, direction, frame, health, speed

		byte[] bytes;

		State(byte[] data) {
			bytes = data;
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				time = in.readInt();
				screen = in.readByte();
				x = in.readInt();
				y = in.readInt();
				health = in.readByte();
				lives = in.readByte();
				jumping = in.readByte();
				falling = in.readByte();
				beenHit = in.readByte();
				hitting = in.readByte();
				key = in.readBoolean() ? 1 : 0;
				damagingHit = in.readBoolean() ? 1 : 0;
				score = in.readInt();
				direction = in.readByte();
				prevX = in.readInt();
				prevY = in.readInt();
				prevS = in.readInt();
				cleared = in.readShort();
				in.skip(cleared * 3);
				monsters = in.readShort();
				monster = new int[monsters][7];
				for (int i = 0; i < monsters; i++)
					for (int w = 0; w < 7; w++)
						monster[i][w] = in.readInt();
				for (int i = 0; i < monsters; i++)
					monsterHealth += monster[i][5];
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		int get(String field) {
			try {
				return getClass().getDeclaredField(field).getInt(this);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}
}
