package quameNia;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator's headless host and works it as a user does. */
final class Phone {

	/** The host's key codes of the arrow keys and the select key (game action FIRE). */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	final SpaceRocketDemo demo;

	private Phone(SpaceRocketDemo demo) {
		this.demo = demo;
	}

	static Phone start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "quameNia.SpaceRocketDemo" });
		final Phone phone = new Phone((SpaceRocketDemo) MIDletBridge.getCurrentMIDlet());
		phone.waitUntil("the start screen", new Condition() {
			public boolean holds() {
				return phone.current() instanceof GameScreen;
			}
		});
		return phone;
	}

	interface Condition {
		boolean holds();
	}

	void waitUntil(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; showing " + current());
			Thread.sleep(20);
		}
	}

	Displayable current() {
		return Display.getDisplay(demo).getCurrent();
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
		throw new AssertionError("no command " + label + " on " + current() + ": " + labels());
	}

	/** Highlights entry index of the current list and presses fire on it. */
	void choose(int index) {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
		keyDown(SELECT);
		keyUp(SELECT);
	}

	void keyDown(int keyCode) {
		display().keyPressed(keyCode);
	}

	void keyUp(int keyCode) {
		display().keyReleased(keyCode);
	}
}
