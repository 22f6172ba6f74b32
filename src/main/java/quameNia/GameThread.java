package quameNia;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * The game loop: each frame it reads the input, updates and draws the canvas, then waits for the
 * next frame. In multiplayer it also starts the session's threads once the socket is connected,
 * and the ships once the session has started. It is a Runnable with its own start(), since
 * Thread's suspend() and resume() are final.
 */
public final class GameThread implements Runnable {

	private static final int FRAMES_PER_SECOND = 30;

	private GameScreen canvas;
	private SpaceRocketDemo demo;
	private boolean suspended = false;
	private boolean exitRequested = false;

	private SocketThread connector;
	private ConnectionThread session;
	private SendThread sendThread;
	private boolean sessionStarted = false;
	public boolean doubleResolution = false;

	public GameThread(GameScreen canvas, SpaceRocketDemo demo) {
		this.canvas = canvas;
		this.demo = demo;
	}

	public static int getFrameDelay() {
		return 1000 / FRAMES_PER_SECOND;
	}

	public final GameScreen getCanvas() {
		return canvas;
	}

	public final SpaceRocketDemo getDemo() {
		return demo;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final synchronized void suspend() {
		suspended = true;
	}

	public final synchronized void resume() {
		suspended = false;
		notifyAll();
	}

	/** After a failed request from Options, the game goes on as Options' Back would let it. */
	public final void resumeAfterError() {
		if (!demo.isMP() && !demo.getPauseCommandSelected())
			resume();
	}

	/** Ends the loop; in multiplayer it also stops the session's threads and hands on the results. */
	public final void requestExit() {
		if (demo.isMP() && session != null) {
			sendThread.requestStop();
			session.requestStop();
			SpaceRocketSprite partner = canvas.getWorld().getPartnerShip();
			demo.setFinalResults(new GameResults(demo, canvas.getGameState(), partner == null ? 0 : partner.getLives()));
		}
		endLoop();
	}

	/** Ends a session that did not start: its threads stop, the socket closes and the loop ends. */
	public final void finish() {
		demo.setMP(false);
		if (session != null) {
			sendThread.requestStop();
			session.requestStop();
		}
		if (connector != null)
			connector.close();
		endLoop();
	}

	private synchronized void endLoop() {
		exitRequested = true;
		notifyAll();
	}

	public final void setConnector(SocketThread connector) {
		this.connector = connector;
	}

	public final SendThread getSendThread() {
		return sendThread;
	}

	public final InputStream getInputStream() {
		return connector.getInputStream();
	}

	public final OutputStream getOutputStream() {
		return connector.getOutputStream();
	}

	public final SocketConnection getSocket() {
		return connector.getSocket();
	}

	public final void run() {
		while (true) {
			synchronized (this) {
				while (suspended && !exitRequested) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (exitRequested)
					break;
			}
			if (connector != null && !sessionStarted)
				startSession();
			canvas.processInput();
			canvas.updateFrame();
			try {
				Thread.sleep(getFrameDelay());
			} catch (InterruptedException e) {
			}
		}
	}

	private void startSession() {
		if (session == null && connector.isConnected()) {
			session = new ConnectionThread(getSocket(), getInputStream(), getOutputStream(), demo);
			sendThread = new SendThread(this);
			demo.setGameSession(session);
			session.start();
			sendThread.start();
		} else if (session != null && session.isSessionStarted()) {
			// The world gets the connection only now, as its frame reads the partner's ship
			// whenever it has one.
			GraphicsManager world = canvas.getWorld();
			world.setController(session);
			world.createShips();
			sendThread.setPlayerShip(world.getPlayerShip());
			session.setOtherRocket(world.getPartnerShip());
			sessionStarted = true;
			demo.getHttpSend().fetchCoopName();
			new MessageReceiverThread(demo.getHttpSend()).start();
		}
	}
}
