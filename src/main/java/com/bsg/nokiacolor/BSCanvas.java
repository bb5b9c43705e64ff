package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * Base class of a game screen. The game hands DISPLAY_CANVAS, DISPLAY_MENU and GAME_ENDED to its
 * command listener to ask for the game screen, to ask for the menu and to say that it has ended.
 * The texts come from /lang.txt, one a line in index order, each a font style, a space and the text.
 */
public abstract class BSCanvas extends Canvas {

	public static final Command DISPLAY_CANVAS = new Command("Game", Command.SCREEN, 1);

	public static final Command DISPLAY_MENU = new Command("Options", Command.SCREEN, 1);

	public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);

	protected static final int KEY_OPTIONS = -6; // the left soft key opens the menu

	protected CommandListener commandListener;

	protected String[] langT; // texts

	protected int[] langA; // font style of each text

	public boolean paused;

	public int score;

	private Random random = new Random();

	public BSCanvas() {
		super();
		setFullScreenMode(true);
		Vector lines = new Vector();
		try {
			InputStreamReader in = new InputStreamReader(getClass()
					.getResourceAsStream("/lang.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r')
					line.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("error");
		}
		langT = new String[lines.size()];
		langA = new int[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			String text = (String) lines.elementAt(i);
			int space = text.indexOf(' ');
			langA[i] = Integer.parseInt(text.substring(0, space));
			langT[i] = text.substring(space + 1);
		}
	}

	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	public Font getFont(int style) {
		return Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
	}

	public void vibrate(int frequency, int duration) {
		DeviceControl.startVibra(frequency, duration);
	}

	public void playSound(Object sound) {
		((Sound) sound).play(1);
	}

	public int getRandom(int n) {
		return random.nextInt(n);
	}

	public abstract void startGame(int levelnum, Gauge load);

	public abstract void nextLevel(Gauge load);

	public abstract byte[] saveGame(Gauge g);

	public abstract void loadGame(byte[] data, Gauge g);
}
