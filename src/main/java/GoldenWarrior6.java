/*
 * A MIDlet that handles every command in one commandAction: the canvas's own requests and the five
 * menu entries. It switches the display between the menu, the loading form and the canvas. The
 * playing flag is set when DISPLAY_CANVAS arrives and cleared on GAME_ENDED, and it gates Back,
 * Continue and Save. A saved game is kept as record 1 of one record store. Loading runs on a new
 * thread while the gauge shows progress.
 */
import com.bsg.nokiacolor.BSCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: the menu, the loading form, and the saved game as the one record of a record
 * store.
 */
public class GoldenWarrior6 extends MIDlet implements CommandListener {

	private GoldenWarrior6Canvas canvas = new GoldenWarrior6Canvas();

	private List menu = new List("Golden Warrior 6", List.IMPLICIT, new String[] { "New game",
			"Continue", "Save game", "Load game", "Exit" }, null);

	private Command back = new Command("Back", Command.BACK, 1);

	private Form loading = new Form("Loading");

	private Gauge gauge = new Gauge(null, false, 100, 0);

	private boolean playing; // a game is in progress

	public GoldenWarrior6() {
		canvas.setCommandListener(this);
		menu.addCommand(back);
		menu.setCommandListener(this);
		loading.append(gauge);
	}

	protected void startApp() {
		// Reuses the DISPLAY_MENU branch, so the app opens on the menu with the canvas marked
		// paused.
		commandAction(BSCanvas.DISPLAY_MENU, canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == BSCanvas.DISPLAY_CANVAS) {
			playing = true;
			Display.getDisplay(this).setCurrent(canvas);
		} else if (c == BSCanvas.DISPLAY_MENU) {
			canvas.paused = true;
			Display.getDisplay(this).setCurrent(menu);
		} else if (c == BSCanvas.GAME_ENDED) {
			playing = false;
			Display.getDisplay(this).setCurrent(menu);
		} else if (c == back) {
			// Back returns to the game only while one is in progress; otherwise the menu stays.
			if (playing)
				Display.getDisplay(this).setCurrent(canvas);
		} else if (menu.getSelectedIndex() == 0) {
			load(null);
		} else if (menu.getSelectedIndex() == 1) {
			if (playing) {
				canvas.paused = false;
				Display.getDisplay(this).setCurrent(canvas);
			}
		} else if (menu.getSelectedIndex() == 2) {
			if (playing) {
				try {
					byte[] data = canvas.saveGame(gauge);
					RecordStore store = RecordStore.openRecordStore("GoldenWarrior6", true);
					// The first save adds record 1 and later saves overwrite it, so the store
					// keeps a single game.
					if (store.getNumRecords() == 0)
						store.addRecord(data, 0, data.length);
					else
						store.setRecord(1, data, 0, data.length);
					store.closeRecordStore();
				} catch (Exception e) {
					System.out.println("error");
				}
			}
		} else if (menu.getSelectedIndex() == 3) {
			try {
				RecordStore store = RecordStore.openRecordStore("GoldenWarrior6", true);
				// With nothing saved, nothing loads and the menu stays shown.
				if (store.getNumRecords() > 0)
					load(store.getRecord(1));
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("error");
			}
		} else {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/**
	 * Shows the loading form and, off the UI thread, starts a new game or, given saved data,
	 * loads it. The canvas then asks for DISPLAY_CANVAS.
	 */
	private void load(final byte[] data) {
		// Cleared before the thread starts so the new or loaded game does not begin paused.
		canvas.paused = false;
		gauge.setValue(0);
		Display.getDisplay(this).setCurrent(loading);
		new Thread() {
			public void run() {
				if (data == null)
					canvas.startGame(0, gauge);
				else
					canvas.loadGame(data, gauge);
			}
		}.start();
	}
}
