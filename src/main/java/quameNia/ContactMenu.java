/*
 * Builds an implicit list of contact options whose entries depend on SMS and PIM support, shows it
 * on the demo's display when run, and handles its commands. Choosing "Random Player" turns on
 * random play, switches to the game canvas and starts the game through the demo's HTTP sender.
 * Every other entry shows a modal alert saying the feature is unavailable. Back returns to the
 * game canvas. The entry order in populateList and the index mapping in commandAction must stay in
 * step, because entries shift when SMS is absent.
 */
package quameNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ContactMenu implements Runnable, CommandListener {
	private List contactList;
	private SpaceRocketDemo demo;
	
	private static final Command backCommand = new Command("Back", Command.BACK, 0);
	private static final Command selectCommand = new Command("Select", Command.SCREEN, 99);
	private static final Command backToListCommand = new Command("Back", Command.BACK, 0);
	private static final Command selectContactCommand = new Command("Select", Command.SCREEN, 99);

	private String unavailableMessage = "Not available in the demo version. Please purchase the full version for access to this feature!";
	
	public final List getContactList() {
		return contactList;
	}
	
	/**
	 * Clears the list first so that repeated calls do not duplicate entries. Without SMS the list
	 * holds three entries (Enter ID, Random Player, Check if session available), because
	 * ContactList also needs SMS.
	 */
	public final void populateList() {
		contactList.deleteAll();
		if (demo.getIsSMSSupported()) {
			contactList.append("Enter number", null);
		}
		contactList.append("Enter ID", null);
		contactList.append("Random Player", null);
		contactList.append("Check if session available", null);
		if (demo.getIsPIMSupported() && demo.getIsSMSSupported()) {
			contactList.append("ContactList", null);
		}
	}
	
	
	public ContactMenu(SpaceRocketDemo demo) {
		
		this.contactList = new List("Contact list", Choice.IMPLICIT);
		// With this select command, picking an item sends selectCommand to commandAction instead
		// of List.SELECT_COMMAND, which is why commandAction tests for selectCommand.
		contactList.setSelectCommand(selectCommand);
		contactList.addCommand(backCommand);
		contactList.setCommandListener(this);
		if (demo != null) {
			this.demo = demo;
		}
		populateList();
	} // End of constructor

	
	/**
	 * Makes the contact list the current screen of the demo's display.
	 */
	public final void run() {
		Display.getDisplay(demo).setCurrent(contactList);
	}
	
	private void showDemoAlert() {
		final Alert alert = new Alert("SpaceRocketDemo", unavailableMessage, null, AlertType.INFO);
		// A FOREVER timeout keeps the alert up until the user dismisses it. MIDP then shows the
		// screen that was current before the alert.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(Alert.DISMISS_COMMAND);
		Display.getDisplay(demo).setCurrent(alert);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand) {
			final int index = contactList.getSelectedIndex();
			// The list has no "Enter number" entry without SMS support.
			int enterNumberIndex = 0, enterIdIndex = 1, randomPlayerIndex = 2, sessionIndex = 3, contactsIndex = 4;
			// Without SMS, Enter ID moves to position 0, so enterIdIndex becomes 0 and
			// enterNumberIndex becomes -1, which no valid selection matches. With SMS but no PIM
			// the list has only positions 0 to 3, so contactsIndex 4 is never selected.
			if (!demo.getIsSMSSupported()) {
				enterNumberIndex--;
				enterIdIndex--;
				randomPlayerIndex--;
				sessionIndex--;
				contactsIndex--;
			}
			if (index == enterNumberIndex) {
				showDemoAlert();
			} else if (index == enterIdIndex) {
				showDemoAlert();
			} else if (index == randomPlayerIndex) {
				// The random-player flag is set and the game canvas shown before startGame, so the
				// game starts in random-player mode on the visible canvas.
				demo.setPlayRandomPlayer(true);
				demo.getHttpSend().showReturnToMainCommands();
				// Display game canvas:
				Display.getDisplay(demo).setCurrent(demo.getSpaceCanvas());
				demo.getHttpSend().startGame();
			} else if (index == sessionIndex) {
				showDemoAlert();
			} else if (index == contactsIndex) {
				showDemoAlert();
			}
			return;
		}
		if (command == backCommand) {
			// Display game canvas:
			Display display = Display.getDisplay(demo);
			display.setCurrent(demo.getSpaceCanvas());
			return;
		}
		if (command == backToListCommand) {
			if (demo.getIsPIMSupported()) {
				((ContactStore) null).clearContacts();
			}
			Display display = Display.getDisplay(demo);
			display.setCurrent(contactList);
			return;			
		}
		if (command == selectContactCommand) {
			final int index = ((List) null).getSelectedIndex();
			if (index < 0) {
				return;
			}
			UserIdForm session = new UserIdForm(demo, contactList, false);
			demo.getHttpSend().setSession(session);
			demo.getHttpSend().startGame();

			if (demo.getIsSMSSupported()) {
				demo.getSMSSender().setListener(session);
				SmsController sender = demo.getSMSSender();
				sender.sendSms((String) ((Object[]) null)[index]);
			}
		}
	}
}
