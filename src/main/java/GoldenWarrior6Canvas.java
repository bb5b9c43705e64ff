/*
 * Runs a screen-by-screen platform game on a canvas: the constructor loads images and tone sounds,
 * startGame or loadGame reads every screen of the level resource into cell grids and sprite lists,
 * and an EnvironmentThread then drives play. Each tick the thread calls UnifiedMethod with request
 * codes 2 to 7 in order (input, player physics, screen change, monster movement, combat, pickups),
 * then repaints and sleeps 100 ms. Collision goes through the Test helpers, which map pixel points
 * of the player's 15x30 box onto the 10x7 grid of the current screen, where negative cell values
 * block movement. GameOver is a small state machine (1 lost, 2 level won, 3 message, 4 score
 * screen) that paint, keyPressed and the thread all branch on. Cleared cells are logged in
 * levelStatus so saveGame and loadGame can replay them onto a freshly loaded map.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GoldenWarrior6Canvas extends BSCanvas {

	/**
	 * Row is the screen edge just crossed (0 left, 1 right) and column is the absolute knockback
	 * value, 0 to 9, since BeenHit starts at plus or minus 9 and steps toward zero. The two rows
	 * mirror each other and give a small extra horizontal nudge on entering a new screen
	 * mid-knockback.
	 */
	private byte[][] HSOffset = { { 0, 1, -2, 1, 0, 0, 1, -2, 1, 0 }, { 0, -1, 2, -1, 0, 0, -1, 2, -1, 0 } };

	/**
	 * Number of characters of the scrolling end text shown at once; showNotify sets it to one and
	 * a half screen widths measured in spaces.
	 */
	private int TextDisplayLength;

	/**
	 * Milliseconds between scroll steps, 1000 divided by the integer rate in langT[6]; a rate of
	 * 10 gives 100 ms.
	 */
	private int TextSleepTimer;

	private int StatusBarOffset; // horizontal offset of the status bar

	/**
	 * X position of the 64-pixel options graphic, mirrored against StatusBarOffset by showNotify.
	 */
	private int OptionsLocation;

	// direction arrays
	private int[][] ScanDoor = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

	// player 'machinery'

	private static final int UnitSize = 15;

	/**
	 * The player is one cell wide and two cells tall, so UnitSizeM1 (14) reaches the rightmost
	 * pixel column and UnitSizeMul2M1 (29) the bottom pixel row of the 15x30 box.
	 */
	private static final int UnitSizeM1 = UnitSize - 1;

	private static final int UnitSizeMul2 = UnitSize * 2;

	private static final int UnitSizeMul2M1 = UnitSizeMul2 - 1;

	private static final int UnitSizeM4 = UnitSize - 4;

	// graphic data etc
	private Image backbuffer;
	/**
	 * Draws into the 150x105 backbuffer (10x7 cells of 15 pixels), which holds only the static
	 * scenery of the current screen; paint just copies it, so it must be redrawn by DrawBackGround
	 * after every map change.
	 */
	private Graphics backsurface;

	/**
	 * UserFrame picks 0 to 7 directly; while Hitting, paint uses 8-9 facing left and 10-11 facing
	 * right instead.
	 */
	private Image[] Player; // 0-1 walk left, 2-3 walk right, 6-7 climb,
	// 8-11 hitting
	private Image[][] MonsterGraphics;

	/**
	 * Background entries with tile numbers 5 to 8 are drawn with a randomly picked image from that
	 * range, so floors vary on each redraw.
	 */
	private Image[] tileset; // tile set for the background

	/**
	 * Indexed by cell value minus 3 for values 3 to 6; door cells (-2) use entry 0 and harmful
	 * cells (-3) entry 3.
	 */
	private Image[] statictileset; // tiles drawn for map cells

	/**
	 * Also used for the Lives digit, so Lives must stay within 0 to 9 to index it.
	 */
	private Image[] Numbers; // digits used by the status bar

	/**
	 * A 64x16 slice of StatusBar.png taken from x 60 onward.
	 */
	private Image Options;

	private Image KeyGraphic, endScreen, heart;

	// level data

	private int[][] backimages;
	/**
	 * Both arrays hold flat triples per screen (tile index, x, y); backimages is baked into
	 * backbuffer, while frontimages is drawn by paint over the player and monsters.
	 */
	private int[][] frontimages;

	/**
	 * Indexed [screen][row 0..6][column 0..9]. After loading, -1, -2 and -3 are solid; -2 is a
	 * door opened with the key and -3 also costs health when stood on. 0 is empty, 2 climbable, 4
	 * a 10-point pickup, 5 the key and 7 the level exit.
	 */
	private byte[][][] map;

	/**
	 * Holds the target screen index for each exit; request 4 reads [0] on leaving by the top, [1]
	 * by the bottom, [2] by the left, [3] by the right.
	 */
	private byte[][] movedirections; // up/down/left/right

	/**
	 * The type value indexes the monsterEligible table in SetupMonsters.
	 */
	private int[][] monsterdata; // monster format x, y, type

	/**
	 * Computed once at construction from the canvas size and used to centre the end screens.
	 */
	private int HalfWidth = getWidth() / 2;

	private int HalfHeight = getHeight() / 2;

	/**
	 * Centre the 150x105 play area on the canvas; every player, monster and foreground coordinate
	 * is shifted by these when painted.
	 */
	private int OffsetX, OffsetY;

	/**
	 * Stays false until a key is pressed after showNotify or a respawn; the thread busy-waits on
	 * it, paint draws the border only while it is false, and a jump can only start once it is
	 * true.
	 */
	private volatile boolean FirstMove; // stop death at start

	/**
	 * A stopped thread is never restarted; it is flagged with DieNow and a fresh EnvironmentThread
	 * replaces it.
	 */
	private EnvironmentThread GameThread;

	/**
	 * Each element is an int[7]: [0] kind 0 to 3, [1] x, [2] y, [3] direction (0 left, 1 right),
	 * [4] walk step 0 or 1, [5] hit points, which go on counting below zero as the death
	 * animation, [6] speed in pixels per tick.
	 */
	private Vector ActiveMonsters = new Vector();

	/**
	 * Indexed by UserHealth 0 to 5: one or two points red, three blue, four or five green.
	 */
	private int[] HealthColours = { 0x000000, 0xff0000, 0xff0000, 0x0000ff, 0x00ff00, 0x00ff00 };

	/**
	 * UserX and UserY are the top-left pixel of the player's 15x30 box inside the play area; they
	 * may briefly leave it, and request 4 then moves the player to a neighbouring screen.
	 */
	private int UserX = 9;

	private int UserY = 9;

	private int UserHealth;

	/**
	 * The score padded to at least four digits; it must be rebuilt after each score change because
	 * paint turns each character into a Numbers image.
	 */
	private String ScoreString;

	/**
	 * PrevUX and PrevUY are the respawn point, set on each screen entry and restored when a life
	 * is lost.
	 */
	private int PrevUX, PrevUY, PrevS;

	// control flags
	private int KeyPressed = -1;

	private byte UserDirection = 0; // 0=left, 1=right

	/**
	 * Index of the current screen into map, backimages, frontimages, movedirections and
	 * monsterdata.
	 */
	private int UserScreen = 0;

	private boolean Ducking = false;

	/**
	 * Upward speed in pixels per tick; a jump starts at 11 and loses one per tick, rising
	 * 11+10+...+1 = 66 pixels, about four and a half cells, unless a ceiling stops it.
	 */
	private int Jumping = 0;

	/**
	 * Downward speed, growing by one per tick and capped at 14, which keeps each step shorter than
	 * a cell so the corner tests cannot pass through a floor.
	 */
	private int Falling = 0;

	/**
	 * Knockback of plus or minus 9 pixels per tick, stepping toward zero; while nonzero,
	 * keyPressed ignores movement keys.
	 */
	private int BeenHit = 0;

	/**
	 * Attack frames left, counting 3 down to 0; paint shows the second swing frame once it drops
	 * below 2.
	 */
	private int Hitting = 0;

	/**
	 * Lets one swing damage at most one monster; it is cleared on the first hit.
	 */
	private boolean DamagingHit = false;

	private boolean CarryingKey = false;

	/**
	 * When true, ReduceUserHealth returns without any change.
	 */
	private boolean Invulnerable;

	/**
	 * Starts at 7000 and drops by one per game tick down to 0; the remainder is added to the score
	 * when a kind-3 monster is defeated.
	 */
	private int TimeBonus; // deplete as level goes on

	private int Lives;

	// game flags
	private int UserFrame = 0; // direction * 2 + step

	/**
	 * 0 playing, 1 lost (message then exit), 2 level won (end text scrolls), 3 message waiting for
	 * a key, 4 score screen shown before exit.
	 */
	private int GameOver = 0;

	/**
	 * Index of the first end-text character shown; -1 means scrolling has not started.
	 */
	private int ScrollText;

	/**
	 * Ensures the end text is padded and its timing computed only once, on the first showNotify.
	 */
	private boolean EndTextSetup = false;

	/**
	 * Each entry is a byte[3] of screen, row and column for a cell set to 0 by a pickup or an
	 * opened door.
	 */
	private Vector levelStatus; // changed level cells

	/**
	 * Each entry is int[][] { { code }, keys }, matched against keyHistory by getCheat.
	 */
	private Vector cheatSequences = new Vector(5);

	/**
	 * Integer key codes typed while paused, kept to the last maxCheatLength presses.
	 */
	private Vector keyHistory = new Vector(5);

	private int maxCheatLength = 5;

	/**
	 * Entry 0 plays on level completion, 1 on pickups and 2 when a dead monster is removed.
	 */
	private Object[] Sounds = new Object[3];

	/**
	 * The image loads below must finish before the first paint or DrawBackGround, which index
	 * these arrays directly.
	 */
	public GoldenWarrior6Canvas() {
		super();
		levelStatus = new Vector();
		Image temp;
		try {
			// Each sound file is turned into tone data by loadSound; a null result from it ends up
			// in the catch below.
			Sounds[0] = new Sound(loadSound("/sound2.snd"), Sound.FORMAT_TONE);
			Sounds[1] = new Sound(loadSound("/sounda.snd"), Sound.FORMAT_TONE);
			Sounds[2] = new Sound(loadSound("/scream.snd"), Sound.FORMAT_TONE);
			// load in frames
			backbuffer = Image.createImage(150, 105);
			backsurface = backbuffer.getGraphics();

			// Centres the play area; with a 176-pixel-wide canvas, for example, OffsetX is (176 -
			// 150) / 2 = 13.
			OffsetX = (getWidth() - backbuffer.getWidth()) / 2;
			OffsetY = (getHeight() - backbuffer.getHeight()) / 2;

			tileset = new Image[19];
			Player = new Image[12];
			// Kinds 0 to 2 have seven frames, walking frames 0 to 3 plus death frames 4 to 6; kind
			// 3 has only its four walking frames.
			MonsterGraphics = new Image[][] { new Image[7], new Image[7],
					new Image[7], new Image[4] };
			statictileset = new Image[4];

			for (int s = 0; s < statictileset.length; s++)
				statictileset[s] = Image.createImage("/e" + s + ".png");

			for (int j = 0; j < MonsterGraphics.length; j++)
				for (int i = 0; i < MonsterGraphics[j].length; i++)
					MonsterGraphics[j][i] = Image.createImage("/m" + j
							+ i + ".png");

			for (int s = 0; s < tileset.length; s++)
				tileset[s] = Image.createImage("/" + s + ".png");

			for (int i = 0; i < 12; i++)
				Player[i] = Image.createImage("/c" + i + ".png");

			endScreen = Image.createImage("/Finale.png");

			// StatusBar.png is a strip of ten 6-pixel digits followed by the options graphic at x
			// 60.
			temp = Image.createImage("/StatusBar.png");

			Options = Image.createImage(64, 16);
			// Drawing the strip at x -60 into a 64-pixel image keeps only the part from x 60 to
			// 123.
			Options.getGraphics().drawImage(temp, -60, 0,
					Graphics.LEFT | Graphics.TOP);

			Numbers = new Image[10];
			for (int i = 0; i < 10; i++) {
				// Digit i is the 6x18 slice starting at x i*6, copied by drawing the strip shifted
				// left.
				Numbers[i] = Image.createImage(6, 18);
				Numbers[i].getGraphics().drawImage(temp, -(i * 6), 0,
						Graphics.LEFT | Graphics.TOP);
			}

			KeyGraphic = Image.createImage("/key-icon.png");

			heart = Image.createImage("/heart.png");

		} catch (Exception e) {
			System.out.println("error");
		}

		// Entries are compared with raw key codes; in MIDP the number keys and star and pound
		// report their character codes, so '2' matches the key 2.
		addCheatSequence(0, new int[] { '2', '8', '5', '0', '*' });
		addCheatSequence(1, new int[] { '1', '6', '6', '7', '5' });
		addCheatSequence(2, new int[] { '4', '4', '6', '6', '5' });
		addCheatSequence(3, new int[] { '*', '#', '0', '4', '3' });
		addCheatSequence(4, new int[] { '0', '1', '2', '1', '9' });

	}

	/**
	 * The resource holds a two-byte big-endian length followed by that many data bytes; a missing
	 * resource, a negative length or a short file returns null.
	 */
	public byte[] loadSound(String fileName) {
		try {
			DataInputStream in = new DataInputStream(this.getClass()
					.getResourceAsStream(fileName));

			byte[] data = new byte[in.readShort()];

			for (int w = 0; w < data.length; w++)
				data[w] = in.readByte();

			in.close();

			return data;
		} catch (Exception e) {
			System.out.println("problem");
			return null;
		}
	}

	public void addCheatSequence(int code, int[] sequence) {

		cheatSequences.addElement(new int[][] { { code }, sequence });
	}

	/**
	 * Appends the key, then tests each sequence that fits against the history from its oldest
	 * entry. On a full match the history is cleared and the scan stops; otherwise -1 is returned.
	 * Since the history is trimmed back to four entries after each call and every sequence here
	 * has five keys, a sequence matches only the last five presses; for example 2, 8, 5, 0, *
	 * typed in a row returns 0.
	 */
	protected int getCheat(int keyCode) {

		int cheatCode = -1;

		keyHistory.addElement(new Integer(keyCode));

		Integer[] sequence = new Integer[keyHistory.size()];

		keyHistory.copyInto(sequence);

		for (int x = 0; x < cheatSequences.size(); x++) {

			int[][] temp = (int[][]) cheatSequences.elementAt(x);

			if (temp[1].length <= sequence.length) {

				// Assumes a match and cancels it at the first differing key.
				cheatCode = temp[0][0];

				for (int z = 0; z < temp[1].length; z++) {

					if (temp[1][z] != sequence[z].intValue()) {

						cheatCode = -1;
					}
				}

				if (cheatCode != -1) {

					keyHistory.removeAllElements();

					// Setting x past the end stops the scan at the first matching sequence.
					x = cheatSequences.size();
				}
			}
		}

		// Drops the oldest key so the history holds at most four between calls and five during a
		// comparison.
		if (keyHistory.size() >= maxCheatLength) {
			keyHistory.removeElementAt(0);
		}

		return cheatCode;
	}

	/**
	 * Reads every screen of the level resource, resetting all cells, including ones cleared
	 * earlier, to their initial state. The gauge gets 100*s/levelcount before each screen. Any
	 * read error is swallowed and leaves the arrays partly filled.
	 */
	private void loadLevel(Gauge g) {
		try {

			GameOver = 0;

			DataInputStream in = new DataInputStream(this.getClass()
					.getResourceAsStream("/level"));

			int levelcount = in.readInt();
			map = new byte[levelcount][7][10];

			backimages = new int[levelcount][];
			frontimages = new int[levelcount][];

			movedirections = new byte[levelcount][4]; // 0 to 3=up, down,
			// left, right
			monsterdata = new int[levelcount][];

			for (int s = 0; s < levelcount; s++) {

				g.setValue(100 * s / levelcount);

				// A per-screen integer that is read and discarded to keep the stream aligned.
				in.readInt();

				for (int d = 0; d < 4; d++)
					movedirections[s][d] = in.readByte();

				for (int y = 0; y < 7; y++) {
					for (int x = 0; x < 10; x++) {

						map[s][y][x] = in.readByte();

						// Remaps the file's solid codes 1, 3 and 6 to -1, -2 and -3 so collision
						// checks can test for any value below zero.
						if (map[s][y][x] == 1)
							map[s][y][x] = -1;
						else if (map[s][y][x] == 3)
							map[s][y][x] = -2;
						else if (map[s][y][x] == 6)
							map[s][y][x] = -3;

					}
				}
				// read background
				short mapcount = in.readShort();
				// File order is x, y, tile, but it is stored as tile, x, y, the order
				// DrawBackGround and paint read.
				backimages[s] = new int[mapcount * 3];

				for (int i = 0; i < mapcount; i++) {

					short a, b, c;

					a = in.readShort();
					b = in.readShort();

					c = in.readShort();

					backimages[s][i * 3 + 0] = c;
					backimages[s][i * 3 + 1] = a;
					backimages[s][i * 3 + 2] = b;
				}

				// read foreground
				mapcount = in.readShort();
				frontimages[s] = new int[mapcount * 3];

				for (int i = 0; i < mapcount; i++) {

					frontimages[s][i * 3 + 1] = in.readShort();
					frontimages[s][i * 3 + 2] = in.readShort();
					frontimages[s][i * 3 + 0] = in.readShort();
				}

				// monster data
				mapcount = in.readShort();
				// Each monster record is an int x, an int y and a one-byte type.
				monsterdata[s] = new int[mapcount * 3];

				for (int i = 0; i < mapcount; i++) {

					monsterdata[s][i * 3 + 0] = in.readInt();
					monsterdata[s][i * 3 + 1] = in.readInt();
					monsterdata[s][i * 3 + 2] = in.readByte();

				}

			}

			in.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Resets all player state to screen 17 at (60, 45) with 5 lives and 5 health. loadLevel must
	 * run before DrawBackGround and SetupMonsters, which read the grid, images and monster list of
	 * UserScreen, and ScoreString must be set before paint uses it.
	 */
	public void startGame(int levelnum, Gauge load) {

		UserDirection = 0;

		Jumping = 0;

		Falling = 0;

		BeenHit = 0;

		Hitting = 0;

		UserFrame = 0;

		levelStatus.removeAllElements();

		Lives = 5;

		UserX = 60;

		UserY = 45;

		PrevUX = 60;

		PrevUY = 45;

		Invulnerable = false;

		ScrollText = -1;

		GameOver = 0;

		UserDirection = 1;

		UserFrame = 2;

		UserScreen = 17;

		score = 0;

		TimeBonus = 7000;

		loadLevel(load);

		UserHealth = 5;

		CarryingKey = false;

		DamagingHit = false;

		ScoreString = ExtendString("" + score, 4);

		DrawBackGround();

		SetupMonsters();

		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);

	}

	public void nextLevel(Gauge load) {

		// not used
	}

	/**
	 * Writes player state, the cleared-cell log (short count, then 3 bytes each) and every active
	 * monster (short count, then 7 ints each); loadGame reads the fields back in exactly this
	 * order, so the two must change together. Returns null on any write error.
	 */
	public byte[] saveGame(Gauge g) {

		try {
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			DataOutputStream save = new DataOutputStream(a);

			save.writeInt(TimeBonus);
			save.writeByte(UserScreen);
			save.writeInt(UserX);
			save.writeInt(UserY);
			save.writeByte(UserHealth);
			save.writeByte(Lives);

			save.writeByte(Jumping);
			save.writeByte(Falling);
			save.writeByte(BeenHit);
			save.writeByte(Hitting);

			save.writeBoolean(CarryingKey);
			save.writeBoolean(DamagingHit);

			save.writeInt(score);
			save.writeByte(UserDirection);

			save.writeInt(PrevUX);
			save.writeInt(PrevUY);
			save.writeInt(PrevS);

			// now write which blocks have been destroyed
			save.writeShort(levelStatus.size());

			for (int i = 0; i < levelStatus.size(); i++)
				save.write((byte[]) levelStatus.elementAt(i));

			// write monster info

			save.writeShort(ActiveMonsters.size());

			for (int i = 0; i < ActiveMonsters.size(); i++) {

				int[] temp = (int[]) ActiveMonsters.elementAt(i);

				for (int w = 0; w < temp.length; w++) {
					save.writeInt(temp[w]);
				}
			}

			a.flush();
			a.close();
			return a.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clears state, reloads the untouched level, then restores fields in saveGame order and sets
	 * each logged cell back to 0. Monsters are read as saved rather than respawned, so positions
	 * and hit points survive. Malformed data stops restoring at the failing read, yet the canvas
	 * is still shown.
	 */
	public void loadGame(byte[] data, Gauge g) {

		levelStatus.removeAllElements();

		ActiveMonsters.removeAllElements();

		Invulnerable = false;

		ScrollText = -1;

		loadLevel(g);

		try {

			DataInputStream load = new DataInputStream(
					new ByteArrayInputStream(data));

			TimeBonus = load.readInt();
			UserScreen = load.readByte();

			UserX = load.readInt();
			UserY = load.readInt();

			UserHealth = load.readByte();
			Lives = load.readByte();

			Jumping = load.readByte();
			Falling = load.readByte();
			BeenHit = load.readByte();
			Hitting = load.readByte();

			CarryingKey = load.readBoolean();
			DamagingHit = load.readBoolean();

			score = load.readInt();

			UserDirection = load.readByte();

			PrevUX = load.readInt();
			PrevUY = load.readInt();
			PrevS = load.readInt();

			ScoreString = ExtendString("" + score, 4);

			// read which blocks have been destroyed
			short bc = load.readShort();

			for (int i = 0; i < bc; i++) {

				byte[] temp = new byte[3];

				load.read(temp, 0, 3);

				// Re-logging the cell keeps it for the next save.
				levelStatus.addElement(temp);

				map[temp[0]][temp[1]][temp[2]] = 0;
			}

			// read monsters

			bc = load.readShort();

			for (int i = 0; i < bc; i++) {

				// Seven ints per monster, matching the ActiveMonsters layout.
				int[] temp = new int[7];

				for (int w = 0; w < temp.length; w++) {
					temp[w] = load.readInt();
				}

				ActiveMonsters.addElement(temp);
			}

			DrawBackGround();

			load.close();

		} catch (Exception e) {
		}

		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);

	}

	protected void showNotify() {

		// With KEY_OPTIONS -6 the options graphic sits at the left and the 109-pixel status group
		// is pushed to the right edge; with -7 the layout is mirrored.
		if (super.KEY_OPTIONS == -6) {

			StatusBarOffset = getWidth() - 109;
			OptionsLocation = 0;

		} else if (super.KEY_OPTIONS == -7) {

			StatusBarOffset = 0;
			OptionsLocation = getWidth() - 64;

		}

		Font txt;

		// Pads langT[1] with half a screen width of spaces on each side so the text scrolls in
		// from and out to blank. With a 128-pixel screen and 4-pixel spaces, for example, 48
		// characters show at once and 16 spaces go on each end.
		if (!EndTextSetup) {

			TextSleepTimer = 1000 / Integer.parseInt(super.langT[6]);

			txt = getFont(super.langA[1]);

			TextDisplayLength = getWidth() / txt.stringWidth(" ") * 3 / 2;

			int spaces = getWidth() / 2 / txt.stringWidth(" ");

			for (int i = 0; i < spaces; i++)
				super.langT[1] = " " + super.langT[1] + " ";

			EndTextSetup = true;

			System.gc();

		}

		// Makes the thread wait for a key before play resumes, so nothing moves before the player
		// is ready.
		FirstMove = false;

		// Starts a thread only when none is running, so repeated show events do not create a
		// second one.
		if (GameThread == null || GameThread.DieNow)
			GameThread = new EnvironmentThread(this);

	}

	protected void hideNotify() {

		// The thread notices the flag at the top of its next tick and returns.
		if (GameThread != null)
			GameThread.DieNow = true;

	}

	protected void keyPressed(int keyCode) {

		// These screens time out on the thread, so keys are ignored.
		if (GameOver == 1 || GameOver == 4)
			return; // ignore keys

		// In the won state a key only matters before scrolling starts; request 10 then starts the
		// scrolling thread at once instead of after the thread's 10-second wait.
		if (GameOver == 2) {

			if (ScrollText < 0)
				UnifiedMethod(10, null);

			return;
		}

		if (GameOver == 3) {

			// Moves from the message screen to the score screen via request 102.
			UnifiedMethod(102, null);
			return;
		}

		if (keyCode == super.KEY_OPTIONS) {
			commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);
			return;
		}

		if (paused) {

			// Cheats act only while paused: 0 sets 9 lives, 1 refills health, 3 gives the key and
			// 4 moves the player to screen 33 at (75, 15), which also becomes the respawn point.
			int cheat = getCheat(keyCode);

			if (cheat == 0)
				Lives = 9;
			else if (cheat == 1)
				UserHealth = 5;
			else if (cheat == 3)
				CarryingKey = true;
			else if (cheat == 4) {

				// warp cheat

				UserX = 75;
				UserY = 15;

				PrevUX = 75;
				PrevUY = 15;

				UserScreen = 33;

				DrawBackGround();

				SetupMonsters();

			}

			UnifiedMethod(-1, null);
			return;
		}

		// Releases the thread's initial wait loop.
		FirstMove = true;
		int gamekey = getGameAction(keyCode);

		// Input is ignored during knockback or an attack. The code stays set until keyReleased, so
		// each tick repeats the action while a key is held: 0 up, 1 right, 2 down, 3 left, 4
		// attack, 6 use key; the number keys 2, 6, 8, 4, 5 and 1 are alternatives.
		if ((BeenHit == 0) && (Hitting == 0)) {
			if (gamekey == LEFT || keyCode == 52) {
				KeyPressed = 3;
			} else if (gamekey == UP || keyCode == 50) {
				KeyPressed = 0;
			} else if (gamekey == RIGHT || keyCode == 54) {
				KeyPressed = 1;
			} else if (gamekey == DOWN || keyCode == 56) {
				KeyPressed = 2;
			} else if (gamekey == FIRE || keyCode == 53) {
				KeyPressed = 4;
			} else if (keyCode == 49) {
				KeyPressed = 6;
			}
		}
	}

	protected void keyReleased(int keyCode) {

		KeyPressed = -1;
	}

	/**
	 * Synchronized on the canvas, so no two requests run at once. Codes 2 to 7 are the per-tick
	 * game steps, -1 repaints, 10 restarts the thread after a won level, 101 ends the game and 102
	 * advances to the score screen.
	 */
	public synchronized void UnifiedMethod(int request, Object data) {
		if (request == 10) {
			if (GameThread.DieNow && (GameOver == 2)) {
				GameThread = new EnvironmentThread(this);
			}
		} else if (request == -1)
			repaint();
		else if (request == 2) {
			if (KeyPressed == 6) {
				if (CarryingKey) {
					// check if we can put key in door
					// check if user is centred
					int modx = UserX % UnitSize;
					// The key works only when the player stands exactly on a cell, with both
					// coordinates multiples of 15.
					int mody = UserY % UnitSize;

					if ((modx == 0) && (mody == 0)) {
						// take the block beside the user and scan outwards
						// until no more doors are found

						int breaky = UserY / UnitSize;
						int breakx = UserX / UnitSize;

						// check to see if door is to the left or right

						if ((TestGrid(breakx - 1, breaky) == -2)
								|| (TestGrid(breakx + 1, breaky) == -2)) {
							// we have a door

							// scan all door actually is part of - make vector
							// of setx-sety array
							Vector potentialMatches = new Vector();

							int searchx = breakx;

							// The left neighbour is tried first; a door on both sides opens only
							// the left one.
							if ((TestGrid(breakx - 1, breaky) == -2)) {
								potentialMatches
										.addElement(new int[] { breakx - 1,
												breaky });
								searchx = breakx - 1;
							} else {
								potentialMatches
										.addElement(new int[] { breakx + 1,
												breaky });
								searchx = breakx + 1;
							}

							// test for door

							TestForDoor(searchx, breaky, -1, -1, potentialMatches);
							// have result open door

							for (int i = 0; i < potentialMatches.size(); i++) {

								int[] d = (int[]) potentialMatches.elementAt(i);

								// Clearing each cell and logging it lets saveGame and loadGame
								// reproduce the open door.
								map[UserScreen][d[1]][d[0]] = 0;

								levelStatus.addElement(new byte[] {
										(byte) UserScreen, (byte) d[1],
										(byte) d[0] });

							}

							vibrate(50, 500);
							DrawBackGround();
							CarryingKey = false;
							// remove key
						}
					}
				}
			} else if (KeyPressed == 4) {
				if (Hitting == 0) {
					Hitting = 3;
					DamagingHit = true;
				}
			} else if (KeyPressed == 1) {
				// Steps 5 pixels so x stays a multiple of 5 and three steps cross one cell. The
				// move is undone if the top, middle or bottom of the right edge lands in a solid
				// cell.
				UserX += 5;
				UserDirection = 1;
				if (UserFrame == 2) {
					UserFrame = 3;
				} else {
					UserFrame = 2;
				}
				if ((TestTR(UserX, UserY) < 0)
						|| (TestBR(UserX, UserY) < 0) || (TestMR(UserX, UserY) < 0)) {
					UserX -= 5;
				}

			} else if (KeyPressed == 3) {
				UserX -= 5;
				UserDirection = 0;
				if (UserFrame == 0) {
					UserFrame = 1;
				} else {
					UserFrame = 0;
				}
				if ((TestTL(UserX, UserY) < 0)
						|| (TestBL(UserX, UserY) < 0) || (TestML(UserX, UserY) < 0)) {
					UserX += 5;
				}

			} else if (KeyPressed == 0) {
				// On a climbable cell the player climbs 3 pixels per tick, cancelling any jump or
				// fall. The climb stops when the head cell (both columns if between cells) is
				// empty, so the player cannot rise above the ladder.
				if (
				// climbing cell overlapping the user
				(TestTL(UserX, UserY) == 2) || (TestTR(UserX, UserY) == 2)
						|| (TestBL(UserX, UserY) == 2)
						|| (TestBR(UserX, UserY) == 2)) {
					Falling = 0;
					Jumping = 0;
					if ((UserX % UnitSize) == 0) {
						if ((TestTL(UserX, UserY) == 0) && (UserY >= 0)) {
							return;
						}
					} else {
						if ((TestTL(UserX, UserY) == 0)
								&& (TestTR(UserX, UserY) == 0) && (UserY >= 0)) {
							return;
						}
					}
					// The step is undone if any corner ends inside a solid cell.
					UserY -= 3;
					if ((TestTL(UserX, UserY) < 0) || (TestTR(UserX, UserY) < 0)
							|| (TestBL(UserX, UserY) < 0) || (TestBR(UserX, UserY) < 0)) {
						UserY += 3;
					}
					if (UserFrame == 6) {
						UserFrame = 7;
					} else {
						UserFrame = 6;
					}
					LockToGrid();
					return;
				} else if ((Falling == 0) && (Jumping == 0)) {
					if (FirstMove) {
						KeyPressed = -1;
						Jumping = 11;
					}
				}
			} else if (KeyPressed == 2) {
				// Also checks the cells just below the feet, so the player can step from a floor
				// down onto a ladder top.
				if (
				// climbing cell overlapping or below the user
				(TestTL(UserX, UserY) == 2) || (TestTR(UserX, UserY) == 2)
						|| (TestBL(UserX, UserY) == 2)
						|| (TestBR(UserX, UserY) == 2)
						|| (TestBBR(UserX, UserY) == 2)
						|| (TestBBL(UserX, UserY) == 2)) {
					Falling = 0;
					Jumping = 0;
					UserY += 3;
					if ((TestTL(UserX, UserY) < 0) || (TestTR(UserX, UserY) < 0)
							|| (TestBL(UserX, UserY) < 0) || (TestBR(UserX, UserY) < 0)) {
						UserY -= 3;
					}
					if (UserFrame == 6) {
						UserFrame = 7;
					} else {
						UserFrame = 6;
					}
					LockToGrid();
				}
			}

		} else if (request == 3) {
			// When the swing ends the frame returns to standing for the facing direction.
			if (Hitting != 0) {
				Hitting--;
				if (Hitting == 0) {
					if (UserDirection == 0) {
						UserFrame = 0;
					} else {
						UserFrame = 2;
					}
				}
			}
			if (Jumping > 0) {
				UserY -= Jumping;
				int modx = UserX % UnitSize;
				int mody = UserY % UnitSize;
				// Aligned on a column only the left head point is tested; otherwise both columns
				// are. On hitting a ceiling y snaps down to the next cell boundary and the jump
				// ends.
				if (modx == 0) {
					// case of no sides
					if (TestTL(UserX, UserY) < 0) {
						UserY += ((UnitSize) - mody);
						Jumping = 0;
						return;
					}
				} else {
					// case of test 2 blocks
					if ((TestTL(UserX, UserY) < 0)
							|| (TestTR(UserX, UserY) < 0)) {
						UserY += ((UnitSize) - mody);
						Jumping = 0;
						return;
					}
				}
				Jumping--;
				// create effect of near instant up
				if (KeyPressed == 0) {
					KeyPressed = -1;
				}
			} else if (Falling > 0) {
				// On landing y drops back to the top of the cell the feet reached; for example y
				// 43 puts the feet in row (43+29)/15 = 4, so y becomes 43 - 13 = 30, resting just
				// above row 4.
				UserY += Falling;
				int modx = UserX % UnitSize;
				int mody = UserY % UnitSize;
				if (modx == 0) {
					// case of no sides
					if (TestBL(UserX, UserY) < 0) {
						Falling = 0;
						UserY -= (mody);
						return;
					}
				} else {
					// case of test 2 blocks
					if ((TestBL(UserX, UserY) < 0)
							|| (TestBR(UserX, UserY) < 0)) {
						Falling = 0;
						UserY -= (mody);
						return;
					}
				}

				Falling++;
				if (Falling > (UnitSizeM1))
					Falling = UnitSizeM1;
			} else if (BeenHit != 0) {

				// Knockback from 9 covers 9+8+...+1 = 45 pixels, three cells, over nine ticks;
				// hitting a wall snaps x back to a cell boundary.
				UserX += BeenHit;
				int modx = UserX % UnitSize;
				if (BeenHit < 0) {
					if ((TestTL(UserX, UserY) < 0)
							|| (TestBL(UserX, UserY) < 0)
							|| (TestML(UserX, UserY) < 0)) {
						UserX += (UnitSize - modx);
					}

					BeenHit++;
				} else {
					if ((TestTR(UserX, UserY) < 0)
							|| (TestBR(UserX, UserY) < 0)
							|| (TestMR(UserX, UserY) < 0)) {
						UserX -= (modx);
					}
					BeenHit--;
				}
			} else {
				// is on floor
				if ((UserX % UnitSize) == 0) {
					// only test empty under

					if (
					// if not block, backblock
					(TestBL(UserX, UserY) > -1) && (TestTL(UserX, UserY) != 2)
					// or special falling block next you
							&& (TestBBL(UserX, UserY) > -1)
							&& (TestBBL(UserX, UserY) != 2)) {
						Falling = 1;
					}

				} else {

					if (
					// if not block, backblock
					(TestBL(UserX, UserY) > -1) && (TestBR(UserX, UserY) > -1)
							&& !(TestTL(UserX, UserY) == 2)
							&& !(TestTR(UserX, UserY) == 2)
							// or special falling block next you
							&& (TestBBL(UserX, UserY) > -1)
							&& (TestBBR(UserX, UserY) > -1)) {
						Falling = 1;
					}

				}
			}
		} else if (request == 4) {

			// Leaving any edge moves the player to the opposite side of the neighbouring screen,
			// rebuilds scenery and monsters, and makes the entry point the new respawn point.
			if (UserY > 100) {
				UserY = 0;
				UserScreen = movedirections[UserScreen][1];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			} else if (UserY < -20) {
				UserY = 90;
				UserScreen = movedirections[UserScreen][0];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			} else if (UserX < -14) {

				UserX = 145;
				// Adds the HSOffset nudge when entering mid-knockback.
				modifyForBeingHit(0);
				UserScreen = movedirections[UserScreen][2];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			} else if (UserX > 148) {

				UserX = -10;
				modifyForBeingHit(1);
				UserScreen = movedirections[UserScreen][3];
				DrawBackGround();
				SetupMonsters();
				PrevUX = UserX;
				PrevUY = UserY;
			}

		} else if (request == 5) // monster movement
		{
			for (int s = 0; s < ActiveMonsters.size(); s++) {
				int[] md = (int[]) ActiveMonsters.elementAt(s);

				boolean updatemode = false;

				// A dead monster counts down from 0 to -8, one per tick, while paint shows death
				// frames, and is removed on the next tick; s is stepped back so the next monster
				// is not skipped.
				if (md[5] <= 0) {
					if (md[5] < -7) {

						playSound(Sounds[2]);

						// remove
						ActiveMonsters.removeElementAt(s);
						s--;
					} else {
						md[5]--;
					}
				} else {
					updatemode = true;
					// Kind 0 walks at head height and turns at solid cells or the screen edges 0
					// and 145.
					if (md[0] == 0) {
						if (md[3] == 0) {
							md[1] -= md[6];
							if ((TestTL(md[1], md[2]) < 0) || (md[1] < 0)) {
								md[1] += md[6];
								md[3] = 1;
							}
						} else {
							md[1] += md[6];
							if ((TestTR(md[1], md[2]) < 0) || (md[1] > 145)) {
								md[1] -= md[6];
								md[3] = 0;
							}
						}
					} else if (md[0] == 1) {
						// Kind 1 ignores the grid and turns only after passing x -3 or x 150.
						if (md[3] == 0) {
							md[1] -= md[6];
							if (md[1] < -3)
								md[3] = 1;

						} else {
							md[1] += md[6];
							if (md[1] > 150)
								md[3] = 0;
						}
					} else if ((md[0] == 2) || (md[0] == 3)) {

						// Kinds 2 and 3 also turn when the cell below their leading foot is empty,
						// so they never walk off a ledge.
						if (md[3] == 0) {
							md[1] -= md[6];
							if ((TestTL(md[1], md[2]) < 0)
									|| (TestBL(md[1], md[2]) < 0)
									|| (TestBBL(md[1], md[2]) == 0)) {
								md[1] += md[6];
								md[3] = 1;
							}
						} else {
							md[1] += md[6];
							if ((TestTR(md[1], md[2]) < 0)
									|| (TestBR(md[1], md[2]) < 0)
									|| (TestBBR(md[1], md[2]) == 0)) {
								md[1] -= md[6];
								md[3] = 0;
							}
						}

					}
				}

				// Only living monsters step their walk animation.
				if (updatemode) {
					if (md[4] == 0) {
						md[4] = 1;
					} else {
						md[4] = 0;
					}
				}
			}
		} else if (request == 6) // 'animate'
		{
			for (int i = 0; i < ActiveMonsters.size(); i++) {
				int[] monster = (int[]) ActiveMonsters.elementAt(i);
				// An unused swing is tested against each living monster; a miss or no swing falls
				// through to the contact test in TestMonster.
				if ((Hitting != 0) && DamagingHit) // monster in front of hit
				// direction test
				{
					if (UserDirection == 0) {
						// left side test
						if (monster[5] > 0) {
							if (monster[0] == 0) {
								// Facing left the reach is measured from the monster's right edge:
								// xdiff from 1 to 9 pixels. Example: player x 60 and monster x 40
								// gives 60 - 55 = 5, a hit.
								int xdiff = (UserX - (monster[1] + UnitSize));
								int ydiff = (UserY - (monster[2]));
								// Kind 0 is hit within a window from 23 pixels below the player's
								// top to 14 above it.
								if ((xdiff < 10)
										&& ((((ydiff >= 0) && (ydiff < UnitSize)) || ((ydiff < 0) && (ydiff > -24)))) && (xdiff > 0)) {
									// hit
									monster[5]--;
									DamagingHit = false;
								} else {
									TestMonster(monster);
								}
							} else {
								int xdiff = (UserX - (monster[1] + UnitSize));
								int ydiff = Math.abs(UserY - (monster[2]));
								if ((xdiff < 10) && (ydiff < 24)
										&& (xdiff > 0)) {
									// hit
									monster[5]--;
									DamagingHit = false;
									// constitute kill
									if ((monster[0] == 3) && (monster[5] <= 0)) {
										// Killing a kind-3 monster ends the level, and only a kill
										// adds the remaining time bonus to the score.
										GameOver = 2;
										score += TimeBonus;
										return;
									}

									// A struck monster of kinds 1 to 3 turns around.
									if (monster[3] == 0)
										monster[3] = 1;
									else
										monster[3] = 0;
								} else {
									TestMonster(monster);
								}
							}
						}

					} else {
						// right side test
						if ((monster[0] == 0) && (monster[5] > 0)) {
							// Facing right the reach is measured from the player's left edge: 1 to
							// 25 pixels, the 15-pixel body plus 10.
							int xdiff = (monster[1] - UserX);
							int ydiff = (UserY - (monster[2]));
							if ((xdiff < 26)
									&& ((((ydiff >= 0) && (ydiff < UnitSize)) || ((ydiff < 0) && (ydiff > -24)))) && (xdiff > 0)) {
								// hit
								monster[5]--;
								DamagingHit = false;
							} else {
								TestMonster(monster);
							}

						} else {
							int xdiff = (monster[1] - UserX);
							int ydiff = Math.abs(UserY - (monster[2]));
							if (monster[5] > 0) {

								if ((xdiff < 26)
										&& (ydiff < 24)
										&& (xdiff > 0)) {
									// hit
									monster[5]--;
									DamagingHit = false;

									if ((monster[0] == 3) && (monster[5] <= 0)) {
										GameOver = 2;
										score += TimeBonus;
										return;
									}

									if (monster[3] == 0)
										monster[3] = 1;
									else
										monster[3] = 0;
								} else {
									TestMonster(monster);
								}
							}

						}
					}
				} else {
					if (monster[5] > 0) {
						TestMonster(monster);
					}
				}
			}
		} else if (request == 7) {
			// test grid
			if ((UserX % UnitSize) == 0) {
				// test two collection bits
				if (TestBBL(UserX, UserY) == -3) {

					ReduceUserHealth();

				} else if (TestBL(UserX, UserY) == 4) {
					score += 10;
					ScoreString = ExtendString("" + score, 4);
					// The row holding the feet, the same cell TestBL just read, is cleared and
					// logged.
					int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
					int breakx = (UserX) / UnitSize;
					map[UserScreen][breaky][breakx] = 0;

					levelStatus.addElement(new byte[] { (byte) UserScreen,
							(byte) breaky, (byte) breakx });

					playSound(Sounds[1]);

					DrawBackGround();

				} else if (TestBL(UserX, UserY) == 5) {

					// A second key is left in place while one is carried.
					if (!CarryingKey) {
						int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
						int breakx = (UserX) / UnitSize;
						map[UserScreen][breaky][breakx] = 0;

						levelStatus.addElement(new byte[] { (byte) UserScreen,
								(byte) breaky, (byte) breakx });

						playSound(Sounds[1]);

						DrawBackGround();
						CarryingKey = true;

					}

				} else if ((TestTL(UserX, UserY) == 7)) {
					// Reaching an exit cell with the head ends the level without adding the time
					// bonus.
					GameOver = 2;
				}

			} else {
				// Between columns both cells under the feet and both lower body cells are tested,
				// left first.
				if ((TestBBL(UserX, UserY) == -3)
						|| (TestBBR(UserX, UserY) == -3)) {

					ReduceUserHealth();

				} else if (TestBL(UserX, UserY) == 4) {
					score += 10;
					ScoreString = ExtendString("" + score, 4);
					int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
					int breakx = (UserX) / UnitSize;
					map[UserScreen][breaky][breakx] = 0;

					levelStatus.addElement(new byte[] { (byte) UserScreen,
							(byte) breaky, (byte) breakx });

					playSound(Sounds[1]);

					DrawBackGround();
				} else if (TestBR(UserX, UserY) == 4) {
					score += 10;
					ScoreString = ExtendString("" + score, 4);
					int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
					// The right column is (UserX + 14) / 15, matching TestBR.
					int breakx = (UserX + UnitSizeM1) / UnitSize;
					map[UserScreen][breaky][breakx] = 0;

					levelStatus.addElement(new byte[] { (byte) UserScreen,
							(byte) breaky, (byte) breakx });

					playSound(Sounds[1]);

					DrawBackGround();
				} else if (TestBL(UserX, UserY) == 5) {
					if (!CarryingKey) {
						int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
						int breakx = (UserX) / UnitSize;
						map[UserScreen][breaky][breakx] = 0;

						levelStatus.addElement(new byte[] { (byte) UserScreen,
								(byte) breaky, (byte) breakx });

						playSound(Sounds[1]);

						DrawBackGround();
						CarryingKey = true;

					}

				} else if (TestBR(UserX, UserY) == 5) {
					if (!CarryingKey) {
						int breaky = (UserY + UnitSizeMul2M1) / UnitSize;
						int breakx = (UserX + UnitSizeM1) / UnitSize;
						map[UserScreen][breaky][breakx] = 0;

						levelStatus.addElement(new byte[] { (byte) UserScreen,
								(byte) breaky, (byte) breakx });

						DrawBackGround();
						CarryingKey = true;

					}

				} else if ((TestTL(UserX, UserY) == 7)
						|| (TestTR(UserX, UserY) == 7)) {
					GameOver = 2;
				}
			}

		} else if (request == 101) // exit game
		{
			commandListener.commandAction(BSCanvas.GAME_ENDED, this);

		} else if (request == 102) // go from score back to levels
		{
			// Moves from 3 to 4; the new thread sees state 4, shows the score for 5 seconds and
			// ends the game.
			GameOver++;
			GameThread.DieNow = true;
			GameThread = new EnvironmentThread(this);
		}
	}

	/**
	 * Applies the knockback nudge for the edge just crossed; side is 0 for the left edge and 1 for
	 * the right.
	 */
	private void modifyForBeingHit(int side) {

		if (BeenHit != 0) {
			UserX += HSOffset[side][Math.abs(BeenHit)];
		}
	}

	/**
	 * Contact test. Kinds 1 to 3 touch when x is within 14 pixels and y within 29; kind 0 uses a
	 * window from 14 pixels below its top to 29 above. Contact knocks the player 9 pixels per tick
	 * away from the monster, cancels input, jumping and falling, and costs the monster one hit
	 * point as well.
	 */
	private void TestMonster(int[] monster) {

		if (monster[0] != 0) {
			int xdiff = Math.abs(UserX - (monster[1]));
			int ydiff = Math.abs(UserY - (monster[2]));
			if ((xdiff < UnitSize) && (ydiff < UnitSizeMul2)) {
				// hit
				// whichever side you crash into you
				// are pushed away from
				if (UserX < monster[1])
					BeenHit = -9;
				else
					BeenHit = 9;
				KeyPressed = -1;

				Jumping = 0;
				Falling = 0;
				monster[5]--;
				// A kind-3 monster touched to death ends the level as a killing hit does, and the
				// player loses no health.
				if ((monster[0] == 3) && (monster[5] <= 0)) {
					GameOver = 2;
					score += TimeBonus;
					return;
				}
				ReduceUserHealth();
			}
		} else {
			int xdiff = Math.abs(UserX - (monster[1]));
			int ydiff = (UserY - (monster[2]));
			if ((xdiff < UnitSize)
					&& (((ydiff > 0) && (ydiff < UnitSize)) || ((ydiff <= 0) && (ydiff > -UnitSizeMul2)))) {
				// hit
				if (UserX < monster[1])
					BeenHit = -9;
				else
					BeenHit = 9;
				KeyPressed = -1;

				Jumping = 0;
				Falling = 0;
				monster[5]--;
				ReduceUserHealth();
			}
		}

	}

	/**
	 * Depth-first walk over connected door cells in the four ScanDoor directions, adding each
	 * found cell to doors. Only the cell just came from is skipped, so the door cells must form a
	 * chain without loops for the recursion to end.
	 */
	private void TestForDoor(int x, int y, int backx, int backy, Vector doors) {

		Vector surrounding = new Vector();

		for (int s = 0; s < 4; s++) {

			int thisx = x + ScanDoor[s][0];
			int thisy = y + ScanDoor[s][1];

			if ((thisx == backx) && (thisy == backy))
				continue;

			if (TestGrid(thisx, thisy) == -2) {
				surrounding.addElement(new int[] { thisx, thisy });
			}
		}

		for (int i = 0; i < surrounding.size(); i++) {
			int[] f = (int[]) surrounding.elementAt(i);
			Vector news = new Vector();
			news.addElement(f);
			TestForDoor(f[0], f[1], x, y, news);
			for (int w = 0; w < news.size(); w++)
				doors.addElement(news.elementAt(w));
		}
	}

	/**
	 * Five health points make a life. On the last life the game-over thread takes over; otherwise
	 * the player respawns at the last screen entry point. Both cases flag the running thread,
	 * which finishes its current tick and exits.
	 */
	private void ReduceUserHealth() {

		if (Invulnerable)
			return;

		UserHealth--;

		if (UserHealth == 0) {
			Lives--;
			if (Lives == 0) {
				// gameover
				vibrate(50, 500);

				GameThread.DieNow = true;
				GameOver = 1;
				GameThread = new EnvironmentThread(this);

			} else {
				UserX = PrevUX;
				UserY = PrevUY;
				UserHealth = 5;
				DamagingHit = false;
				BeenHit = 0;
				DrawBackGround();
				SetupMonsters();
				// The replacement thread waits for a key press before play resumes.
				FirstMove = false;
				// restart the game thread
				GameThread.DieNow = true;
				GameThread = new EnvironmentThread(this);
			}
		}
	}

	private void LockToGrid() {
		if ((UserY % 3) != 0) {
			// Rounds y down to a multiple of 3 to match the 3-pixel climb steps; 46 becomes 45,
			// which is also a cell boundary.
			UserY -= UserY % 3;
		}
	}

	private int TestGrid(int x, int y) {
		// Cells outside the grid read as empty, so screen edges are open and the player can walk
		// into neighbouring screens.
		if (((x > -1) && (x < 10) && (y > -1) && (y < 7))) {
			return map[UserScreen][y][x];
		} else
			return 0;
	}

	/**
	 * The Test helpers sample one point of the 15x30 box: X/15 is the left column, (X+14)/15 the
	 * right; rows use Y (head), Y+14 (middle), Y+29 (feet) or Y+30 (just below the feet). Java
	 * division truncates toward zero, so X from -14 to -1 still maps to column 0.
	 */
	private int TestBBL(int X, int Y) {
		int modx = X / UnitSize;
		int mody = (Y + UnitSizeMul2) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestBBR(int X, int Y) {
		int modx = (X + UnitSizeM1) / UnitSize;
		int mody = (Y + UnitSizeMul2) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestTL(int X, int Y) {
		int modx = X / UnitSize;
		int mody = (Y) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestTR(int X, int Y) {
		int modx = (X + UnitSizeM1) / UnitSize;
		int mody = (Y) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestBL(int X, int Y) {
		int modx = X / UnitSize;
		int mody = (Y + UnitSizeMul2M1) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestBR(int X, int Y) {
		int modx = (X + UnitSizeM1) / UnitSize;
		int mody = (Y + UnitSizeMul2M1) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestML(int X, int Y) {
		int modx = X / UnitSize;
		int mody = (Y + UnitSizeM1) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	private int TestMR(int X, int Y) {
		int modx = (X + UnitSizeM1) / UnitSize;
		int mody = (Y + UnitSizeM1) / UnitSize;
		if (((modx > -1) && (modx < 10) && (mody > -1) && (mody < 7))) {
			return map[UserScreen][mody][modx];
		} else
			return 0;
	}

	/**
	 * Replaces every monster from the screen's spawn list, so re-entering a screen restores all
	 * monsters at full strength.
	 */
	private void SetupMonsters() {
		// set up monsters for level
		ActiveMonsters.removeAllElements();

		// Each row gives kind, starting direction, hit points and speed; type 6, for example, is a
		// kind 2 monster facing left with 2 hit points moving 2 pixels per tick.
		byte[][] monsterEligible = new byte[][] { { 0, 0, 1, 5 },
				{ 0, 1, 1, 5 }, { 1, 0, 1, 5 }, { 1, 1, 1, 5 }, { 2, 0, 1, 5 },
				{ 2, 1, 1, 5 }, { 2, 0, 2, 2 }, { 2, 1, 2, 2 },
				{ 3, 0, 10, 2 } };

		for (int i = 0; i < (monsterdata[UserScreen].length / 3); i++) {
			int monstertype = monsterdata[UserScreen][(i * 3) + 2];

			ActiveMonsters.addElement(new int[] { monsterEligible[monstertype][0],
					monsterdata[UserScreen][i * 3 + 0],
					monsterdata[UserScreen][1 + i * 3], monsterEligible[monstertype][1], 0,
					monsterEligible[monstertype][2], monsterEligible[monstertype][3] });

		}
	}

	private void DrawBackGround() {

		backsurface.setColor(0xffffff);
		backsurface.fillRect(0, 0, backbuffer.getWidth(), backbuffer.getHeight());
		// Background tiles go first so the static cell graphics below are drawn over them.
		for (int i = 0; i < (backimages[UserScreen].length / 3); i++) {

			if ((backimages[UserScreen][i * 3] > 4)
					&& (backimages[UserScreen][i * 3] < 9)) {
				// check for a floor

				backsurface.drawImage(
						tileset[5 + getRandom(4)],
						backimages[UserScreen][1 + i * 3],
						backimages[UserScreen][2 + i * 3],
						Graphics.LEFT | Graphics.TOP);

			} else
				backsurface.drawImage(tileset[backimages[UserScreen][i * 3]],
						backimages[UserScreen][1 + i * 3],
						backimages[UserScreen][2 + i * 3], Graphics.LEFT
								| Graphics.TOP);

		}

		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 10; x++) {
				// Values 3 to 6 use statictileset[value - 3]; exit cells (7) and the other values
				// draw nothing here.
				if ((map[UserScreen][y][x] > 2) && (map[UserScreen][y][x] != 7))

					backsurface.drawImage(statictileset[map[UserScreen][y][x] - 3], x * UnitSize, y * UnitSize,
							Graphics.LEFT | Graphics.TOP);
				else if (map[UserScreen][y][x] == -3) {
					backsurface.drawImage(statictileset[3], x * UnitSize, y * UnitSize,
							Graphics.LEFT | Graphics.TOP);
				} else if (map[UserScreen][y][x] == -2) {
					backsurface.drawImage(statictileset[0], x * UnitSize, y * UnitSize,
							Graphics.LEFT | Graphics.TOP);
				}

			}
		}
	}

	public void paint(Graphics g) {

		// Until the first key press the whole canvas is cleared and boundary.png is drawn, loaded
		// fresh on each such paint.
		if (!FirstMove) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());

			// boundary.png

			try {
				g.drawImage(Image.createImage("/boundary.png"), 0, 39,
						Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
		}

		if ((GameOver != 2) && (GameOver != 3) && (GameOver != 4)) {

			g.drawImage(backbuffer, OffsetX, OffsetY, Graphics.TOP
					| Graphics.LEFT);

			// Clipping to the play area keeps sprites that stray past a screen edge from drawing
			// over the border.
			g.setClip(OffsetX, OffsetY, backbuffer.getWidth(), backbuffer.getHeight());

			if (Hitting != 0) {
				int mod = 0;
				// Hitting 3 and 2 show the first swing frame, 1 the second.
				if (Hitting < 2)
					mod = 1;

				if (UserDirection == 0) {
					// The left-facing swing image is drawn 5 pixels further left than the player's
					// box.
					g.drawImage(Player[8 + mod], UserX + OffsetX - 5, UserY
							+ OffsetY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(Player[10 + mod], UserX + OffsetX, UserY
							+ OffsetY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawImage(Player[UserFrame], UserX + OffsetX, UserY
						+ OffsetY, Graphics.TOP | Graphics.LEFT);
			}
			
			// Held so that the game thread cannot remove a monster between the size check and the
			// read.
			synchronized (ActiveMonsters) {
				for (int s = 0; s < ActiveMonsters.size(); s++) {
					int[] traits = (int[]) ActiveMonsters.elementAt(s);
					if (traits[5] < 0) {
						// draw dead mon

						if (traits[0] == 2) {
							// Death frame is 4 + (-hp)/3: hp -1 and -2 give frame 4, -3 to -5
							// frame 5, -6 to -8 frame 6; kind 2 death images are shifted 7 left
							// and 3 up.
							g.drawImage(MonsterGraphics[traits[0]][((-traits[5])
									/ 3) + 4], traits[1] + OffsetX - 7,
									traits[2] + OffsetY - 3, Graphics.TOP
											| Graphics.LEFT);
						} else
							g.drawImage(MonsterGraphics[traits[0]][((-traits[5])
									/ 3) + 4], traits[1] + OffsetX, traits[2]
									+ OffsetY, Graphics.TOP | Graphics.LEFT);

					} else {
						// Live frame is walk step + 2 * direction, 0 to 3.
						g.drawImage(MonsterGraphics[traits[0]][traits[4] + (traits[3] * 2)],
								traits[1] + OffsetX, traits[2] + OffsetY, Graphics.TOP | Graphics.LEFT);
					}

				}
			}

			for (int i = 0; i < frontimages[UserScreen].length / 3; i++) {

				g.drawImage(tileset[frontimages[UserScreen][i * 3]],
						frontimages[UserScreen][1 + i * 3] + OffsetX,
						frontimages[UserScreen][2 + i * 3] + OffsetY, Graphics.TOP
								| Graphics.LEFT);

			}

			// status bar
			g.setColor(0);
			g.setClip(0, 0, getWidth(), getHeight());

			g.fillRect(0, (getHeight() - 16), getWidth(), 16);

			// Subtracting 48 turns each digit character into its Numbers index; digits sit 7
			// pixels apart.
			for (int i = 0; i < ScoreString.length(); i++)
				g.drawImage(Numbers[ScoreString.charAt(i) - 48], i * 7
						+ StatusBarOffset, getHeight() - 16, Graphics.TOP
						| Graphics.LEFT);

			g.setColor(HealthColours[UserHealth]);

			// One 7-pixel bar per health point, 8 pixels apart.
			for (int i = 0; i < UserHealth; i++) {
				g.fillRect(29 + i * 8 + StatusBarOffset, getHeight() - 15, 7, UnitSizeM1);
			}
			// heart.png
			g.drawImage(heart, 70 + StatusBarOffset, getHeight() - 16,
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(Numbers[Lives], 86 + StatusBarOffset, getHeight() - 16, Graphics.TOP
					| Graphics.LEFT);

			g.drawImage(Options, OptionsLocation, getHeight() - 16,
					Graphics.TOP | Graphics.LEFT);

			if (CarryingKey) {
				g.drawImage(KeyGraphic, 93 + StatusBarOffset, getHeight() - 16, Graphics.TOP
						| Graphics.LEFT);
			}


			if (GameOver == 1) {
				// game over
				g.setFont(getFont(super.langA[2]));
				drawText(g, super.langT[2], getWidth() / 2, getHeight() / 2);

			}
			if (paused) {
				// paused
				g.setFont(getFont(super.langA[0]));

				drawText(g, super.langT[0], getWidth() / 2, getHeight() / 2);
			}
		} else {
			// end screen
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(endScreen, HalfWidth, HalfHeight, Graphics.VCENTER
					| Graphics.HCENTER);
			// Shows a window of TextDisplayLength characters from ScrollText, clamped at the end
			// of the text.
			if ((ScrollText >= 0) && (GameOver == 2)) {

				g.setFont(getFont(super.langA[1]));

				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);

				g.setColor(0x000000);

				int to = ScrollText + TextDisplayLength;

				if (to >= super.langT[1].length())
					to = super.langT[1].length();
				g.drawString(super.langT[1].substring(ScrollText, to), 0, 1,
						Graphics.TOP | Graphics.LEFT);

			} else if (GameOver == 3) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);

				g.setColor(0x000000);
				g.setFont(getFont(super.langA[3]));
				g.drawString(super.langT[3], 1, 1, Graphics.TOP
						| Graphics.LEFT);

			} else if (GameOver == 4) {
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);

				// level time
				g.setFont(getFont(super.langA[4]));
				g.drawString(super.langT[4], HalfWidth, 5, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("" + TimeBonus, HalfWidth, 20, Graphics.TOP
						| Graphics.HCENTER);
				// score
				g.setFont(getFont(super.langA[5]));
				g.drawString(super.langT[5], HalfWidth, 40, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("" + score, HalfWidth, 55, Graphics.TOP
						| Graphics.HCENTER);

			}

		}
	}

	/**
	 * x is the centre and y the top of the text, which is drawn over a filled box one pixel wider
	 * than it.
	 */
	public void drawText(Graphics g, String txt, int x, int y) {
		Font f = g.getFont();
		int w = f.stringWidth(txt);
		int h = f.getHeight();
		g.setColor(0xffcc33);
		g.fillRect(x - (w / 2) - 1, y - 2, w + 1, h + 1);
		g.setColor(0x000000);

		g.drawString(txt, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Pads with leading zeros; 42 becomes "0042", and longer strings are returned unchanged.
	 */
	private String ExtendString(String original, int targetLength) {
		while (original.length() < targetLength) {
			original = "0" + original;
		}
		return original;
	}

	/**
	 * The thread starts itself in its constructor. run picks one behaviour from GameOver as it
	 * stands after the first key press, so the GameOver value must be set before a replacement is
	 * created.
	 */
	private static class EnvironmentThread extends Thread {
		public boolean DieNow;

		private final GoldenWarrior6Canvas outer;

		public EnvironmentThread(GoldenWarrior6Canvas parent) {
			super();
			outer = parent;
			DieNow = false;

			start();

		}

		public void run() {
			int sleeptime = 100;

			// Busy-waits without sleeping until a key is pressed.
			while (!outer.FirstMove) {
			} // wait for the first key press

			// allow user to see game over graphic etc
			if (outer.GameOver == 1) {
				outer.UnifiedMethod(-1, null); // draw that game over

				// With GameOver 1 this waits once for 6 seconds, leaving the game-over message
				// visible, then ends the game.
				while (outer.GameOver > 0) {

					try {
						Thread.sleep(6000);
					} catch (Exception e) {
					}
					outer.GameOver--;
				}

				DieNow = true;

				outer.UnifiedMethod(101, null);
			} else if (outer.GameOver == 2) { // normal level completion

				outer.playSound(outer.Sounds[0]);

				outer.ScrollText = 0;

				// Advances one character per TextSleepTimer, then moves to state 3 and waits for a
				// key.
				while (outer.ScrollText < outer.langT[1].length()) {

					try {
						outer.UnifiedMethod(-1, null);
						Thread.sleep(outer.TextSleepTimer);
					} catch (Exception e) {
					}
					outer.ScrollText++;

				}

				DieNow = true;
				outer.GameOver++;
				outer.UnifiedMethod(-1, null); // draw that game over

			} else if (outer.GameOver == 4) {

				try {
					outer.UnifiedMethod(-1, null);

					Thread.sleep(5000);
				} catch (Exception e) {
				}

				outer.UnifiedMethod(101, null);
				DieNow = true;

			}

			else {

				// Main loop; a pause stops this thread. Request order matters: input and physics
				// run before the screen change, so monsters, combat and pickups are tested against
				// the screen the player is actually on.
				while (true) {

					if (outer.paused)
						DieNow = true;

					if (DieNow) {
						return;
					}

					// update ...

					outer.UnifiedMethod(2, null);

					// move user etc
					outer.UnifiedMethod(3, null);

					outer.UnifiedMethod(4, null);

					outer.UnifiedMethod(5, null);

					outer.UnifiedMethod(6, null);

					outer.UnifiedMethod(7, null);

					// On a won level the thread stops, waits 10 seconds, then asks for the
					// scrolling thread, unless a key press has already started it.
					if (outer.GameOver == 2) {
						outer.UnifiedMethod(-1, null); // draw that game
						// over
						DieNow = true;
						try {
							Thread.sleep(10000);
							outer.UnifiedMethod(10, null);
						}
						catch (Exception e) {
						}
						return;
					}

					// One point per tick, so the bonus lasts at least 700 seconds of play at the
					// 100 ms sleep.
					if (outer.TimeBonus > 0)
						outer.TimeBonus--;

					outer.UnifiedMethod(-1, null);

					try {
						sleep(sleeptime);
					} catch (Exception e) {
					}

				}
			}
		}
	}
}
