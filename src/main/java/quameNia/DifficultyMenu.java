/*
 * Implicit list that lets the player pick a difficulty, stores the chosen index, and then hands
 * control back to the paused main thread and the game canvas.
 */
package quameNia;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class DifficultyMenu implements javax.microedition.lcdui.CommandListener
{
    private static final Command okCommand;
    private SpaceRocketDemo game;
    private List difficultyList;
    /**
     * List index of the choice (0 Easy, 1 Medium, 2 Hard). It is 0 until a choice is made or
     * setDifficulty stores another value, which is not range-checked.
     */
    private int selectedDifficulty;

    static {
        okCommand = new Command("Ok", Command.OK, 0);
    }

    public DifficultyMenu(final SpaceRocketDemo game) {
        this.difficultyList = new List("Select difficulty", Choice.IMPLICIT);
        this.difficultyList.append("Easy", null);
        this.difficultyList.append("Medium", null);
        this.difficultyList.append("Hard", null);
        this.difficultyList.setSelectCommand(DifficultyMenu.okCommand);
        this.game = game;
    }

    public final void show() {
        // Until show runs, the list has no listener and selections go unhandled.
        this.difficultyList.setCommandListener(this);
        Display.getDisplay(this.game).setCurrent(this.difficultyList);
    }

    public final int getDifficulty() {
        return this.selectedDifficulty;
    }

    public final void setDifficulty(final int difficulty) {
        this.selectedDifficulty = difficulty;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // The select command fires when an item is chosen. The game is flagged, its main thread is
        // resumed, and then the canvas is shown.
        if (command == DifficultyMenu.okCommand) {
            this.selectedDifficulty = this.difficultyList.getSelectedIndex();
            this.game.setSelectionMade();
            this.game.getMainThread().resume();
            Display.getDisplay(this.game).setCurrent(this.game.getSpaceCanvas());
        }
    }
}
