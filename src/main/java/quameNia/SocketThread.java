/*
 * Opens a TCP socket to the game's multiplayer address on its own thread and exposes the socket
 * and its streams through synchronized getters. Callers poll isConnected, which becomes true only
 * after both streams have opened. On failure the thread shows an alert and waits. It then switches
 * the game out of multiplayer and puts the single-player, multiplayer and exit commands back on
 * the canvas.
 */
package quameNia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class SocketThread extends Thread
{
    private SpaceRocketDemo game;
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean connected;

    public SocketThread(final SpaceRocketDemo game) {
        this.connected = false;
        this.game = game;
    }

    public final void close() {
        // Each part is closed even when closing another fails; a part never opened is passed over.
        try {
            try {
                if (this.inputStream != null) this.inputStream.close();
            }
            finally {
                try {
                    if (this.outputStream != null) this.outputStream.close();
                }
                finally {
                    if (this.socket != null) this.socket.close();
                }
            }
        }
        catch (Exception e) {
            // Only one exception arrives here: one thrown from an outer finally replaces any
            // earlier one.
            this.game.errorMsg(e);
        }
    }

    public final void run() {
        boolean isConnected = false;
        // The socket: scheme expects the address in host:port form.
        final String uri = "socket://" + this.game.getAddress();
        try {
            // Opening under the monitor makes the synchronized getters wait until the socket and
            // both streams are set or the attempt fails.
            synchronized (this) {
                this.socket = (SocketConnection)Connector.open(uri);
                this.inputStream = this.socket.openInputStream();
                this.outputStream = this.socket.openOutputStream();
                isConnected = true;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.close(); // the socket, if it opened
            final Alert failedAlert = new Alert("SpaceRocket", "Open connection: connection failed", null, AlertType.ERROR);
            failedAlert.setTimeout(1000);
            final Display display = Display.getDisplay(this.game);
            display.setCurrent(failedAlert);
            // The 3-second sleep holds the monitor, so isConnected and the stream getters block
            // until the game has been reset.
            synchronized (this) {
                try {
                    Thread.sleep(3000L);
                }
                catch (InterruptedException ex2) {}
                this.game.setMP(false);
                this.game.getSpaceCanvas().addCommand(this.game.SPCommand);
                this.game.getSpaceCanvas().addCommand(this.game.MPCommand);
                this.game.getSpaceCanvas().addCommand(this.game.ExitCommand);
                this.game.getSpaceCanvas().resetCommands();
            }
        }
        // connected is set in its own locked block after a successful open and stays false after a
        // failure.
        if (isConnected) {
            synchronized (this) {
                this.connected = true;
            }
        }
        System.out.println("Connection opened");
    }

    public final synchronized boolean isConnected() {
        return this.connected;
    }

    public final synchronized SocketConnection getSocket() {
        return this.socket;
    }

    public final synchronized InputStream getInputStream() {
        return this.inputStream;
    }

    public final synchronized OutputStream getOutputStream() {
        return this.outputStream;
    }
}
