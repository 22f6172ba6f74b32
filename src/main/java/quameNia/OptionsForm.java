/*
 * Builds the options screen with user name and password fields plus submenus for sound and for
 * ship behaviour when a movement key is released. commandAction dispatches every command from the
 * form and both lists, switching the display between them. Accept replaces the stored name and
 * password records, and the ship submenu saves its choice in its own record store. When leaving to
 * the game canvas outside multiplayer and without a selected pause, the main game thread is
 * resumed.
 */
package quameNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class OptionsForm extends Form implements CommandListener {

	private TextField userNameField;
	private TextField passwordField;

	private List sl;
	private List slShip;

	private SpaceRocketDemo game;

	/**
	 * The back and ok commands are separate objects with matching labels; commandAction tells them
	 * apart by identity, so back on the form returns to the game while back on a list returns to
	 * this form.
	 */
	private static final Command backCommand = new Command("Back", Command.BACK, 0);
	private static final Command backToOptionsCommand = new Command("Back", Command.BACK, 0);
	private static final Command soundCommand = new Command("Sound", Command.SCREEN, 99);
	private static final Command shipCommand = new Command("Ship", Command.SCREEN, 99);
	private static final Command acceptCommand = new Command("Accept", Command.SCREEN, 0);
	private static final Command okSoundCommand = new Command("Ok", Command.BACK, 0);
	private static final Command okShipCommand = new Command("Ok", Command.BACK, 0);
	private static final Command highScoreCommand = new Command("HighScore", "Check HighScore", Command.SCREEN, 0);
	public static final Command doneCommand = new Command("Done", Command.BACK, 0);

	public OptionsForm(SpaceRocketDemo game) {
		super("Options");

		if (game != null) {
			this.game = game;
		}

		// The sound list and its command exist only when sound is supported, so the sound branches
		// in commandAction run only when sl is set.
		if (game.isSoundSupported()) {
			sl = new List("Sound On/Off", List.EXCLUSIVE);
			sl.append("On", null);
			sl.append("Off", null);
			sl.addCommand(backToOptionsCommand);
			sl.addCommand(okSoundCommand);
		}

		// Entry order gives the index saved by the ok command: 0 retain inertia, 1 grind to a
		// halt, 2 stop immediately.
		slShip = new List("Ship options when movement key released", List.EXCLUSIVE);
		slShip.append("retain inertia", null);
		slShip.append("grind to a halt", null);
		slShip.append("stop immediately", null);
		slShip.addCommand(backToOptionsCommand);
		slShip.addCommand(okShipCommand);

		rebuildFields();

		addCommand(backCommand);
		addCommand(acceptCommand);

		if (game.isSoundSupported()) {
			addCommand(soundCommand);
		}

		addCommand(shipCommand);
		
		addCommand(highScoreCommand);

		this.setCommandListener(this);
	}

	private void rebuildFields() {
		// Both fields are set only after the first call, so the form is cleared only when
		// rebuilding, not in the constructor.
		if (userNameField != null && (passwordField != null)) {
			this.deleteAll();

		}

		// Reloaded from the game's current values so the form shows what was just saved; each
		// field holds at most 30 characters.
		userNameField = new TextField(
				"User Name when playing online",
				game.getName(),
				30,
				TextField.ANY
		);

		passwordField = new TextField(
				"Password",
				game.getPassword(),
				30,
				TextField.PASSWORD
		);

		this.append(userNameField);
		this.append(passwordField);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Display.getDisplay(game).setCurrent(game.getSpaceCanvas());
			if (!game.isMP() && !game.getPauseCommandSelected()) {
				game.getMainThread().resume();
			}
		} else if (c == soundCommand) {
			Display.getDisplay(game).setCurrent(sl);
			sl.setCommandListener(this);
		} else if (c == backToOptionsCommand) {
			Display.getDisplay(game).setCurrent(this);
		} else if (c == okSoundCommand) {
			Display.getDisplay(game).setCurrent(this);
			// Any index other than 0 or 1 leaves the sound setting as it was.
			if (sl.getSelectedIndex() == 0) {
				game.setSoundOn(true);
			} else if (sl.getSelectedIndex() == 1) {
				game.setSoundOn(false);
			}
		} else if (c == acceptCommand) {
			final String name = userNameField.getString();
			final String password = passwordField.getString();
			// The fixed pair checked here opens a BackdoorForm and returns early, so nothing is
			// saved and the game thread is not resumed.
			if (name != null && password != null && name.equalsIgnoreCase("we hate cereals") && password.equalsIgnoreCase("")) {
				final BackdoorForm f = new BackdoorForm(game, this);
				Display.getDisplay(game).setCurrent(f);
				return;
			} else if (name != null && password != null) {
				final RecordStore nameRS = game.getNameRecordStore();
				final RecordStore passwordRS = game.getPasswordRecordStore();


				try {
					final RecordEnumeration name_re = game.getNameEnum();
					final RecordEnumeration password_re = game.getPasswordEnum();

					// Every old record is deleted first, so each store ends up with only the
					// record added below.
					while (name_re.hasNextElement()) {
						nameRS.deleteRecord(name_re.nextRecordId());
					}

					while (password_re.hasNextElement()) {
						passwordRS.deleteRecord(password_re.nextRecordId());
					}

					// getBytes uses the platform's default character encoding.
					byte namebuff[] = name.getBytes();
					byte passwordbuff[] = password.getBytes();				


					nameRS.addRecord(namebuff, 0, namebuff.length);
					passwordRS.addRecord(passwordbuff, 0, passwordbuff.length);
					// Rebuilt so the game's enumerations include the newly added records.
					name_re.rebuild();
					password_re.rebuild();

				} catch (RecordStoreNotOpenException e) {
					game.errorMsg(e);
				} catch (RecordStoreFullException e) {
					e.printStackTrace();
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				//update screen
				game.updateUsernameAndPassword();
				rebuildFields();
			}
			if (!game.isMP() && !game.getPauseCommandSelected()) {
				game.getMainThread().resume();
			}
			Display.getDisplay(game).setCurrent(game.getSpaceCanvas());
		} else if (c == highScoreCommand) {
			// The fetch runs on its own thread and the display stays on this form; nothing starts
			// unless both name and password are set.
			if (game.getName() != null && game.getPassword() != null) {
				final SessionForm httpSend = game.getHttpSend();
				final HighScoreFetcher hst = new HighScoreFetcher(httpSend);
				hst.start();
			}
		} else if (c == doneCommand) {
			Display.getDisplay(game).setCurrent(this);
		} else if (c == shipCommand) {
			Display.getDisplay(game).setCurrent(slShip);
			slShip.setCommandListener(this);
		} else if (c == okShipCommand) {
			Display.getDisplay(game).setCurrent(this);
			int index = slShip.getSelectedIndex();
			byte[] buff = new byte[1];
			// The index fits in one byte because the list has three entries.
			buff[0] = (byte) index;
			game.setShipOptionsIndex(index);
			RecordStore rs = null;
			RecordEnumeration re = null;
			try {
				// Opened with create set, so the store is made on first use; old records are
				// removed so one record remains.
				rs = RecordStore.openRecordStore("shipoptions", true);
				re = rs.enumerateRecords(null, null, true);
				while (re.hasNextElement()) {
					rs.deleteRecord(re.nextRecordId());
				}
				re.rebuild();
				rs.addRecord(buff, 0, 1);
				re.destroy();
				rs.closeRecordStore();
			} catch (RecordStoreException rse) {
				game.errorMsg("Could not save the ship options! You will need to reset them the next time you play the game");
				try { // released on failure too
					if (re != null) re.destroy();
					if (rs != null) rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}
}
