package quameNia;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator's headless host and works it as a user does. */
final class Phone {

	/** The host's key codes of the arrow keys and the select key (game action FIRE). */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	SpaceRocketDemo demo;

	/** Starts the game in a new emulator, with empty record stores. */
	static Phone start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "quameNia.SpaceRocketDemo" });
		Phone phone = new Phone();
		phone.awaitStart(null);
		return phone;
	}

	/** Starts the game again in the same emulator, which keeps its record stores. */
	void restart() throws Exception {
		SpaceRocketDemo previous = demo;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitStart(previous);
	}

	private void awaitStart(final SpaceRocketDemo previous) throws InterruptedException {
		waitUntil("the start screen", new Condition() {
			public boolean holds() {
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (!(midlet instanceof SpaceRocketDemo) || midlet == previous)
					return false;
				demo = (SpaceRocketDemo) midlet;
				return current() == demo.getSpaceCanvas();
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	void waitUntil(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; showing " + text());
			Thread.sleep(20);
		}
	}

	/** Waits until the screen shows this text, in its title or content. */
	void await(final String shown) throws InterruptedException {
		waitUntil("\"" + shown + "\"", new Condition() {
			public boolean holds() {
				return text().indexOf(shown) >= 0;
			}
		});
	}

	void awaitCanvas() throws InterruptedException {
		waitUntil("the game canvas", new Condition() {
			public boolean holds() {
				return current() == demo.getSpaceCanvas();
			}
		});
	}

	Displayable current() {
		return Display.getDisplay(demo).getCurrent();
	}

	GameScreen canvas() {
		return demo.getSpaceCanvas();
	}

	GraphicsManager world() {
		return canvas().getWorld();
	}

	GameStatus status() {
		return canvas().getGameState();
	}

	/** The title and the text of the current screen. */
	String text() {
		Displayable d = current();
		if (d == null)
			return "nothing";
		StringBuffer text = new StringBuffer(String.valueOf(d.getTitle()));
		if (d instanceof Alert)
			text.append('\n').append(((Alert) d).getString());
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				text.append('\n').append(item.getLabel());
				if (item instanceof StringItem)
					text.append(((StringItem) item).getText());
			}
		}
		return text.toString();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The labels of the commands the current screen offers. */
	Vector labels() {
		Vector labels = new Vector();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
			labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
		return labels;
	}

	/** Presses the soft key of the current screen's command with this label. */
	void press(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + text() + ": " + labels());
	}

	/** Waits for a list, highlights its entry index and presses select on it. */
	void choose(final int index) throws InterruptedException {
		waitUntil("a list", new Condition() {
			public boolean holds() {
				return current() instanceof List;
			}
		});
		((List) current()).setSelectedIndex(index, true);
		keyDown(SELECT);
		keyUp(SELECT);
	}

	/** Types into the text fields of the current form, in their order. */
	void type(String[] values) {
		Form form = (Form) current();
		for (int i = 0, v = 0; i < form.size() && v < values.length; i++)
			if (form.get(i) instanceof TextField)
				((TextField) form.get(i)).setString(values[v++]);
	}

	void keyDown(int keyCode) {
		display().keyPressed(keyCode);
	}

	void keyUp(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** SP, the difficulty, then fire on the start screen: the game is on. */
	void startGame(int difficulty) throws InterruptedException {
		press("SP");
		choose(difficulty);
		awaitCanvas();
		keyDown(SELECT);
		waitUntil("the game to start", new Condition() {
			public boolean holds() {
				return !status().onStartScreen;
			}
		});
		keyUp(SELECT);
	}

	/** Options, the name and password, then Accept. */
	void setAccount(String name, String password) throws InterruptedException {
		press("Options");
		await("Options");
		type(new String[] { name, password });
		press("Accept");
		awaitCanvas();
	}

	/** Points every request of the game at this address through the hidden area. */
	void setServerAddress(String address) throws InterruptedException {
		press("Options");
		await("Options");
		type(new String[] { "we hate cereals", "" });
		press("Accept");
		await("Hidden Area");
		type(new String[] { "we hate cereals" });
		press("Ok");
		await("Enter the new HTTP address");
		type(new String[] { address });
		press("Accept");
		await("Options");
		press("Back");
		awaitCanvas();
	}
}
