/*
 * Talks to the game's main server over HTTP for the game and its worker threads. connectToServer
 * opens a POST connection to the session script at the game's current address. fetchCoopName uses
 * that connection synchronously, while startGame, sendMessage, startSessionCheck and startResetDB
 * each start a thread built around this form. The package-level accessors expose the connection,
 * streams and shared flags. The ready flag is set and consumed under this object's monitor. The
 * class also swaps the canvas's menu commands between game states.
 */
package quameNia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SessionForm extends Form implements javax.microedition.lcdui.CommandListener
{
    private String magicNumber;
    private String address;
    private String mpPlayerNum;
    /**
     * Server replies meaning the lookup failed; fetchCoopName compares against the first five,
     * ignoring case.
     */
    private String invalidUsernameMessage = "Invalid username";
    private String invalidPasswordMessage = "Invalid password";
    private String invalidCoopNameMessage = "Invalid coopname value";
    private String duplicateUserMessage = "Internal error! Multiple users with same username";
    private String invalidMagicNumberMessage = "Invalid magic number";
    private String noServersMessage = "No game servers available!";
    private HttpConnection httpConnection;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private SpaceRocketDemo game;
    private UserIdForm session;
    private boolean ready;
    private String receivedMessage;
    private boolean stopped;
    private String messageText;

    public SessionForm(final SpaceRocketDemo game)
    {
        super("Error");
        this.magicNumber = "";
        this.address = "";
        this.mpPlayerNum = "";
        this.ready = false;
        this.receivedMessage = "";
        this.stopped = false;
        this.messageText = "";
        // game must not be null, since a null game leaves the field unset and the setForm call
        // then throws NullPointerException.
        if (game != null) {
            this.game = game;
        }
        this.game.setForm(this);
    }

    public final void setSession(final UserIdForm session) {
        this.session = session;
    }

    // Returns the ready flag and clears it.
    public final synchronized boolean takeReady() {
        final boolean ready = this.ready;
        this.ready = false;
        return ready;
    }

    private void connectToServer() {
        try {
            // The address is read from the game on each call, so the request targets whatever
            // getCurrentIP returns at that moment.
            this.httpConnection = (HttpConnection) Connector.open("http://" + this.game.getCurrentIP() + "/mobile/mobile_session.php/", Connector.READ_WRITE);
            // A null result is only logged; the next line then throws NullPointerException, which
            // the catch turns into the connection alert.
            if (this.httpConnection == null) {
                System.out.println("hc == null");
            }
            this.httpConnection.setRequestMethod("POST");
            this.httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            this.httpConnection.setRequestProperty("Accept_Language", "en-US");
            this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            synchronized (this) {}
        }
        catch (Exception e) {
            // Failure is not reported to the caller: a 3-second alert is shown, followed by the
            // refreshed contact list, and fetchCoopName still goes on to use whatever
            // httpConnection holds.
            final Alert alert = new Alert("SpaceRocket", "Could not connect to main server! Check connection settings!", null, AlertType.INFO);
            alert.setTimeout(3000);
            this.game.getPIMList().populateList();
            Display.getDisplay(this.game).setCurrent(alert, this.game.getPIMList().getContactList());
        }
    }

    // Closes what the last request opened, after a failure; what is closed already or never opened is passed over.
    final void closeConnection() {
        try {
            if (this.outputStream != null) this.outputStream.close();
        } catch (IOException e) {}
        try {
            if (this.inputStream != null) this.inputStream.close();
        } catch (IOException e) {}
        try {
            if (this.httpConnection != null) this.httpConnection.close();
        } catch (IOException e) {}
    }

    public final void showAlert(final String alertText, final int time) {
        final Alert alert = new Alert("SpaceRocket", alertText, null, AlertType.INFO);
        alert.setTimeout(time);
        Display.getDisplay(this.game).setCurrent(alert);
    }

    /**
     * Strips seven menu and in-game commands from the canvas and leaves only ReturnToMain;
     * addMainCommands restores five of them, but not Exit or Continue.
     */
    public final void showReturnToMainCommands() {
        this.game.getSpaceCanvas().removeCommand(this.game.SPCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.MPCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.OptionsCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.HelpCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.CreditsCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.ExitCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.ContinueCommand);
        this.game.getSpaceCanvas().addCommand(this.game.ReturnToMainCommand);
    }

    public final void addMainCommands() {
        this.game.getSpaceCanvas().addCommand(this.game.SPCommand);
        this.game.getSpaceCanvas().addCommand(this.game.MPCommand);
        this.game.getSpaceCanvas().addCommand(this.game.OptionsCommand);
        this.game.getSpaceCanvas().addCommand(this.game.HelpCommand);
        this.game.getSpaceCanvas().addCommand(this.game.CreditsCommand);
    }

    public final void removeSendCommands() {
        this.game.getSpaceCanvas().removeCommand(this.game.SendCommand);
        this.game.getSpaceCanvas().removeCommand(this.game.ReceivedCommand);
    }

    public final void addSendCommands() {
        this.game.getSpaceCanvas().addCommand(this.game.SendCommand);
        this.game.getSpaceCanvas().addCommand(this.game.ReceivedCommand);
    }

    public final synchronized String getReceivedMessage() {
        return this.receivedMessage;
    }

    public final void fetchCoopName() {
        this.connectToServer();
        // Credentials are form-encoded so that characters such as '&' or '=' in a name or password
        // cannot split the request fields.
        final String requestText = "username=" + formEncode(this.game.getName()) + "&password=" + formEncode(this.game.getPassword()) + "&coopname=1";
        try {
            // The whole exchange runs under this object's monitor, so synchronized methods such as
            // takeReady or getReceivedMessage wait until the reply has been read.
            synchronized (this) {
                String serverResponse = "";
                this.outputStream = this.httpConnection.openDataOutputStream();
                this.outputStream.write(requestText.getBytes());
                this.outputStream.flush();
                this.inputStream = this.httpConnection.openDataInputStream();
                int c;
                // Reads to end of stream one byte at a time, turning each byte into the char of
                // the same value, so the reply is taken as single-byte text.
                while ((c = this.inputStream.read()) != -1) {
                    serverResponse = serverResponse + (char)c;
                }
                // Any of the five known error replies, in any case, falls back to the generic name
                // "Co-op"; any other reply, even an empty one, becomes the opponent name as is.
                if (serverResponse.equalsIgnoreCase(this.invalidUsernameMessage) || serverResponse.equalsIgnoreCase(this.invalidPasswordMessage) || serverResponse.equalsIgnoreCase(this.invalidCoopNameMessage) || serverResponse.equalsIgnoreCase(this.duplicateUserMessage) || serverResponse.equalsIgnoreCase(this.invalidMagicNumberMessage)) {
                    this.game.getSpaceCanvas().setOpponentName("Co-op");
                }
                else {
                    this.game.getSpaceCanvas().setOpponentName(serverResponse);
                }
                this.outputStream.close();
                this.inputStream.close();
                this.httpConnection.close();
            }
        }
        catch (Exception e) {
            // closeConnection is used because the failure may have come before some streams
            // opened. After the error is shown, the calling thread sleeps 3 seconds.
            this.closeConnection();
            this.game.errorMsg("Could not retrieve name");
            this.game.getSpaceCanvas().setOpponentName("Co-op");
            try {
                Thread.sleep(3000L);
            }
            catch (InterruptedException e2) {}
        }
    }

    /**
     * Encodes text as application/x-www-form-urlencoded using the bytes of the platform default
     * encoding. Letters, digits and - _ . * are kept, a space becomes '+', and any other byte
     * becomes %XX in upper-case hex, so "a b/" gives "a+b%2F" because '/' is 0x2F. A null value is
     * encoded as the text "null".
     */
    static String formEncode(final String value) {
        final String hex = "0123456789ABCDEF";
        final byte[] bytes = String.valueOf(value).getBytes();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking keeps bytes above 127 positive, so c >> 4 stays within 0..15 and indexes hex
            // within bounds.
            final int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char)c);
            }
            else if (c == ' ') {
                sb.append('+');
            }
            else {
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    public final String getMessageText() {
        return this.messageText;
    }

    public final void sendMessage(final String text) {
        // The text is stored before start(), so it is already set when the new thread begins; the
        // thread receives this form, not the text.
        final Thread thread = new MessageSender(this);
        this.messageText = text;
        thread.start();
    }

    public final synchronized void stop() {
        this.stopped = true;
    }

    public final void startSessionCheck() {
        final Thread checkSessionThread = new PlayerCheckThread(this);
        checkSessionThread.start();
    }

    public final void startResetDB() {
        final Thread resetDBThread = new ResetDBThread(this);
        resetDBThread.start();
    }

    public final void startGame() {
        // The thread is created first but started only when name, password and selected user ID
        // are all non-null. Otherwise an error form appears, and the game handles its
        // ErrorCommand.
        final Thread loginThread = new LoginThread(this);
        if (this.game.getName() == null || this.game.getPassword() == null || this.game.getSelectedUserID() == null) {
            final Form f = new Form("Error");
            f.append("Make sure that your username is correct, your password is correct and that you introduced the others' player name correctly");
            f.addCommand(this.game.ErrorCommand);
            f.setCommandListener(this.game);
            Display.getDisplay(this.game).setCurrent(f);
            return;
        }
        loginThread.start();
    }

    public final void commandAction(final Command arg0, final Displayable arg1) {
    }

    final void runConnect() {
        this.connectToServer();
    }

    final SpaceRocketDemo getGame() {
        return this.game;
    }

    final HttpConnection getConnection() {
        return this.httpConnection;
    }

    final void setOutputStream(final DataOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    final DataOutputStream getOutputStream() {
        return this.outputStream;
    }

    final void setInputStream(final DataInputStream inputStream) {
        this.inputStream = inputStream;
    }

    final DataInputStream getInputStream() {
        return this.inputStream;
    }

    final boolean isStopped() {
        return this.stopped;
    }

    final void setReceivedMessage(final String message) {
        this.receivedMessage = message;
    }

    final String getNoServersMessage() {
        return this.noServersMessage;
    }

    // Splits a "magicNumber+address+playerNum" answer and hands the parts to the game.
    final boolean applyServerInfo(final String serverAnswer) {
        final byte[] bytes = serverAnswer.getBytes();
        boolean firstPlusFound = false;
        boolean secondPlusFound = false;
        int i;
        for (i = 0; i < bytes.length; ++i) {
            if (bytes[i] == '+') {
                firstPlusFound = true;
                break;
            }
        }
        int l;
        // The second search starts just past the first '+'. For "7+host:81+2" this gives i = 1 and
        // l = 9, hence magic number "7", address "host:81" and player number 2. Byte positions
        // double as string positions, which holds while each character encodes to one byte.
        for (l = i + 1; l < bytes.length; ++l) {
            if (bytes[l] == '+') {
                secondPlusFound = true;
                break;
            }
        }
        // Only when both separators exist are the game's fields set and the connection marked
        // complete; otherwise nothing changes and false is returned. A non-numeric third part
        // makes parseInt throw after the magic number and address have already reached the game.
        if (firstPlusFound && secondPlusFound) {
            this.magicNumber = serverAnswer.substring(0, i);
            this.address = serverAnswer.substring(i + 1, l);
            this.mpPlayerNum = serverAnswer.substring(l + 1, serverAnswer.length());
            this.game.setMagicNumber(this.magicNumber);
            this.game.setAddress(this.address);
            this.game.setMPPlayerNum(Integer.parseInt(this.mpPlayerNum));
            this.game.setOpenConnectionComplete(true);
            return true;
        }
        return false;
    }

    /**
     * Shares the monitor with takeReady, so a set cannot fall between that method's read and
     * clear.
     */
    final synchronized void markReady(final boolean ready) {
        this.ready = ready;
    }

    final UserIdForm getSession() {
        return this.session;
    }
}
