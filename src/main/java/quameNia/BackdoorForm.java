/*
 * Hidden settings screen that, once a passphrase typed into its first form matches, opens a second
 * form for replacing the stored server address. Both forms send their commands to the one
 * commandAction, which tells them apart by command identity. The editingIp flag links the
 * passphrase check to the later save. Saving deletes every record in the game's IP record store,
 * writes the new address as its only record and asks the game to check it again.
 */
package quameNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BackdoorForm extends Form implements CommandListener
{
    private SpaceRocketDemo game;
    /**
     * backCommand and returnCommand share a label and type but are separate objects: the first
     * leaves the hidden area, and the second goes from the address form back to the passphrase
     * form.
     */
    private static final Command backCommand;
    private static final Command returnCommand;
    private static final Command okCommand;
    private static final Command acceptCommand;
    private TextField backdoorField;
    private TextField ipField;
    /**
     * Set only after the passphrase matched; Accept writes only while it is set and clears it
     * before writing.
     */
    private boolean editingIp = false;
    private String backdoorText;
    private Displayable previousScreen;

    static {
        backCommand = new Command("Back", Command.BACK, 99);
        returnCommand = new Command("Back", Command.BACK, 99);
        okCommand = new Command("Ok", Command.SCREEN, 0);
        acceptCommand = new Command("Accept", Command.ITEM, 0);
    }

    public BackdoorForm(final SpaceRocketDemo game, final Displayable previousScreen) {
        super("Welcome to the Hidden Area");
        this.game = game;
        this.previousScreen = previousScreen;
        this.backdoorField = new TextField("Enter evil text for backdoor access", null, 50, TextField.ANY);
        this.addCommand(BackdoorForm.backCommand);
        this.addCommand(BackdoorForm.okCommand);
        this.append(this.backdoorField);
        this.setCommandListener(this);
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == BackdoorForm.backCommand) {
            Display.getDisplay(this.game).setCurrent(this.previousScreen);
        }
        else if (c == BackdoorForm.okCommand) {
            this.backdoorText = this.backdoorField.getString();
            // Matching ignores case; any other text, empty included, just goes back to the
            // previous screen.
            if (this.backdoorText.equalsIgnoreCase("we hate cereals")) {
                this.editingIp = true;
                final Form f = new Form("Enter the new HTTP address");
                // Prefilled with the game's current address and limited to 15 characters.
                this.ipField = new TextField("Enter IP", this.game.getCurrentIP(), 15, TextField.ANY);
                f.addCommand(BackdoorForm.returnCommand);
                f.addCommand(BackdoorForm.acceptCommand);
                f.append(this.ipField);
                f.setCommandListener(this);
                Display.getDisplay(this.game).setCurrent(f);
            }
            else {
                Display.getDisplay(this.game).setCurrent(this.previousScreen);
            }
        }
        else if (c == BackdoorForm.returnCommand) {
            Display.getDisplay(this.game).setCurrent(this);
        }
        else if (c == BackdoorForm.acceptCommand) {
            if (this.editingIp) {
                this.editingIp = false;
                final RecordStore store = this.game.getIPRecordStore();
                final RecordEnumeration en = this.game.getIPEnum();
                try {
                    final String newIp = this.ipField.getString();
                    final byte[] b = newIp.getBytes();
                    while (en.hasNextElement()) {
                        // Calling rebuild after each delete refreshes the enumeration from the
                        // store, so the loop walks only records still present and ends when none
                        // remain.
                        store.deleteRecord(en.nextRecordId());
                        en.rebuild();
                    }
                    en.rebuild();
                    // The address is stored as bytes in the platform default encoding.
                    store.addRecord(b, 0, b.length);
                    en.rebuild();
                    en.reset();
                    this.game.checkIP();
                }
                catch (Exception e) {
                    this.game.errorMsg(e);
                }
            }
            // Runs after a save and after an error reported through errorMsg alike, bringing back
            // the screen shown before the hidden area.
            Display.getDisplay(this.game).setCurrent(this.previousScreen);
        }
    }
}
