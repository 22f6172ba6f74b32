package quameNia;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * The screen where the player picks a stored ID of the other player or enters a new one. The ID
 * chosen is stored and selected, and the form is then ready for the login by ID.
 */
public final class UserIdForm extends Form implements CommandListener {

	private static final Command okCommand = new Command("Ok", Command.OK, 0);
	private static final Command backCommand = new Command("Back", Command.BACK, 0);

	private SpaceRocketDemo demo;
	private Displayable previousScreen;
	private ChoiceGroup storedIds;
	private TextField newId;
	private boolean ready = false;

	/** With show false, the form waits for showUserList(), as after an SMS invitation. */
	public UserIdForm(SpaceRocketDemo demo, Displayable previousScreen, boolean show) {
		super("Other player's ID");
		this.demo = demo;
		this.previousScreen = previousScreen;
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		if (show)
			showUserList();
	}

	public final synchronized boolean isReady() {
		return ready;
	}

	public final void showUserList() {
		deleteAll();
		storedIds = new ChoiceGroup("Stored IDs", Choice.EXCLUSIVE);
		String[] ids = demo.getUserID();
		for (int i = 0; ids != null && i < ids.length; i++)
			storedIds.append(ids[i], null);
		newId = new TextField("New ID", null, 20, TextField.ANY);
		append(storedIds);
		append(newId);
		Display.getDisplay(demo).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Display.getDisplay(demo).setCurrent(previousScreen);
			return;
		}
		String id = newId.getString();
		if (id.length() > 0) {
			byte[] record = id.getBytes();
			try {
				demo.getUserIDRecordStore().addRecord(record, 0, record.length);
				demo.getUserIDEnum().rebuild();
				demo.updateUserID();
			} catch (RecordStoreException e) {
				demo.errorMsg(e);
			}
		} else if (storedIds.getSelectedIndex() >= 0) {
			id = storedIds.getString(storedIds.getSelectedIndex());
		} else {
			return;
		}
		demo.setSelectedUserID(id);
		synchronized (this) {
			ready = true;
		}
		Display.getDisplay(demo).setCurrent(demo.getSpaceCanvas());
	}
}
