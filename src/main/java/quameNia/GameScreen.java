/*
 * Game canvas that both draws and drives play. processInput turns key states into movement and
 * fire requests and switches from the start screen to a game. updateFrame advances
 * GraphicsManager, applies the delayed end of a single-player game and repaints into the
 * off-screen buffer. paint draws the world and then either the start screen, with the high-score
 * list read from the "highscores" record store, or the score HUD. The GameStatus created here is
 * passed to GraphicsManager, and requestMessage, consumeMessageFlag and paint share the message
 * flags under this object's lock.
 */
package quameNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas with two modes. While gameState.onStartScreen is true it shows the start screen with
 * the high-score list. Otherwise it runs the game HUD. When a game ends it asks for a name if the
 * score beats the stored top entry.
 */
public final class GameScreen extends GameCanvas {
	private Display display;
	private SpaceRocketDemo demo;
	private GameStatus gameState;
	private TextBox nameBox;
	
	/**
	 * Set by resumeAt and cleared by the next processInput after the selection is made, so a
	 * resumed game leaves the start screen exactly once.
	 */
	private boolean selectionDone;
	/**
	 * Limits the alert and the lives override to one time per game; cleared when the end-of-game
	 * delay finishes.
	 */
	private boolean limitAlertShown;
	
	
	
	private int screenWidth, screenHeight;
	/**
	 * Movement step in pixels: 2 on screens up to 150x150 and 4 otherwise. BossSprite reads these
	 * for its speeds.
	 */
	public static int moveStepX;
	public static int moveStepY;
	/**
	 * Starting value for shotsFired; a single-player game also ends when shotsFired reaches 0.
	 */
	private int startValue = 950;
	
	/**
	 * Font metrics are cached once in the constructor and shared statically. playerScoreWidth and
	 * livesNameWidth stay 0 until setOpponentName.
	 */
	private static Font font;
	private static int fontHeight;
	private static int playerScoreWidth;
	private static int livesWidth;
	private static int messageWidth;
	private static int livesNameWidth;
	private static int highScoreWidth;
	
	private RecordStore recordStore;
	private RecordEnumeration recordEnumeration;
	private ScoreComparator recordComparator;
	
	private GraphicsManager world;
	/**
	 * Last key code from keyPressed or keyRepeated; keyPressedFlag marks it unconsumed so # and *
	 * act once per press.
	 */
	private int lastKey;
	private boolean keyPressedFlag = false;
	/** Takes off the session's commands: Disconnect, Send and Received. */
	public final void resetCommands() {
		removeCommand(demo.ReturnToMainCommand);
		removeCommand(demo.SendCommand);
		removeCommand(demo.ReceivedCommand);
	}
	/**
	 * With no enumeration, paint draws no score lines, and checkHighScore builds a new one when
	 * records exist.
	 */
	public final void clearRecordEnumeration() {
		recordEnumeration = null;
	}
	/**
	 * Counts held-key repeats of the 3 key; reset on release.
	 */
	private int repeatCount = 0;
	
	private boolean messagePending = false;
	/**
	 * Paints since the message appeared; at 100 the message is hidden.
	 */
	private int messageTicks = 0;
	private String pendingText = "You have a message pending";
	private String playerName = "";
	private boolean messageVisible = false;

	/**
	 * End-of-game delay state; startTime is taken on the first frame that meets the end condition.
	 */
	private boolean timerStarted;
	private long startTime;

	public GameScreen(SpaceRocketDemo demo) {
		super(false);
		this.display = Display.getDisplay(demo);
		this.demo = demo;
		this.gameState = new GameStatus();
		gameState.lives = 10;
		gameState.shotsFired = startValue;
		
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		moveStepX = (screenWidth <= 150 && screenHeight <= 150) ? 2 : 4;
		moveStepY = (screenWidth <= 150 && screenHeight <= 150) ? 2 : 4;
		font = this.getGraphics().getFont();
		fontHeight=font.getHeight();
		highScoreWidth = font.stringWidth("HIGH_SCORE:");
		livesWidth = font.stringWidth("Lives : 00");
		messageWidth = font.stringWidth(pendingText);
		
		this.recordComparator = new ScoreComparator();
		
		
		// world is always null at this point, so a new GraphicsManager is built with this screen
		// and the shared GameStatus. A failure goes to demo.errorMsg and leaves world null.
		if (this.world == null)
			try {
				this.world = new GraphicsManager(0, 0, this.screenWidth, this.screenHeight, this.demo, this.gameState, this);
			} catch (Exception e) {
				this.demo.errorMsg(e);
			}
		
		try {
			// Opens the record store, creating it if absent. Failures are only printed and leave
			// recordStore null.
			this.recordStore = RecordStore.openRecordStore("highscores", true);
		} catch (RecordStoreFullException e1) {
			e1.printStackTrace();
		} catch (RecordStoreNotFoundException e1) {
			e1.printStackTrace();
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		}
		try {
			// The enumeration is sorted by ScoreComparator and not kept updated, so it must be
			// rebuilt or replaced after records change.
			this.recordEnumeration = recordStore.enumerateRecords(null,recordComparator, false);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		}
	}

	public final int getScreenWidth() {
		return this.screenWidth;
	}

	public final int getScreenHeight() {
		return this.screenHeight;
	}

	public final GraphicsManager getWorld() {
		return this.world;
	}
	public final GameStatus getGameState() {
		return this.gameState;
	}

	public final TextBox getNameBox() {
		return this.nameBox;
	}
	
	public final void resumeGame() {
		gameState.setPaused(false);
		display.setCurrent(this);
		this.repaint();
	}

	/**
	 * Restores the shot budget to 950 but keeps score and lives; resetGame clears those first.
	 */
	private void restartGame() {
		gameState.setPaused(false);
		gameState.shotsFired = startValue;
		display.setCurrent(this);
		this.repaint();
	}

	public final void resetGame() {
		this.world.hideAll();
		gameState.score = 0;
		gameState.lives = 10;
		restartGame();
	}
	/**
	 * A zero score or lives, a bossIndex of -1 or a zero bossHealth leaves the current value
	 * untouched.
	 */
	public final void resumeAt(int x,int y,int score,int lives,int bossIndex, int bossHealth) {
		// Hides everything and places the player ship before applying the saved values.
		this.world.hideAll();
		this.world.getPlayerShip().setPosition(x,y);
		if(score !=0) {
			gameState.score = score;
		}
		if(lives !=0) {
			gameState.lives = lives;
		}
		if(bossIndex !=-1) {
			// spawnRandom does not touch health, so the restored value survives the respawn.
			if(bossHealth != 0) {
				this.world.getBosses()[bossIndex].setHealth(bossHealth);
				this.world.getBosses()[bossIndex].spawnRandom();
			}
		}
		restartGame();
		// Both flags are needed: processInput returns early until the demo's selection is made,
		// then uses selectionDone to leave the start screen once.
		selectionDone = true;
		world.getDemo().setSelectionMade();
	}

	public final Display getDisplay() {
		return this.display;
	}
	protected final void hideNotify() {
	}
	public final RecordEnumeration getRecordEnumeration() {
		return recordEnumeration;
	}
	
	/**
	 * Synchronized with consumeMessageFlag and with the block in paint, which advance and clear
	 * the same flags.
	 */
	final synchronized void requestMessage() {
		this.messagePending = true;
		messageVisible = true;
		messageTicks = 0;
	}

	final synchronized boolean consumeMessageFlag() {
		boolean f = this.messagePending;
		this.messagePending = false;
		messageVisible = false;
		return f;
	}

	public final void setOpponentName(String name) {
		this.playerName = name;
		// These widths right-align the partner's HUD lines, and the four zeros reserve room for
		// four digits.
		playerScoreWidth = font.stringWidth(this.playerName + " Score : 0000");
		livesNameWidth = font.stringWidth(this.playerName + " Lives : 0000");
	}

	public final String getPlayerName() {
		return this.playerName;
	}

	public final void paint(Graphics g) {

		g.setColor(0x000000);
		// Clears the whole canvas to black before the world draws over it.
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		try {
			this.world.paint(g, GraphicsManager.scrollX,
					GraphicsManager.scrollY);
		} catch (Exception e) {
			this.demo.errorMsg(e);
		}
		if (gameState.onStartScreen) {
			g.setColor(255, 255, 255);
			g.setFont(font);
			if (demo.getIsPIMSupported())
				g.drawString("PIM Supported", 10, 10, Graphics.LEFT | Graphics.TOP);
			else
				g.drawString("PIM Not Supported", 10, 10, Graphics.LEFT | Graphics.TOP);
			if (demo.getIsSMSSupported())
				g.drawString("SMS Supported", 10, 50, Graphics.LEFT | Graphics.TOP);
			else
				g.drawString("SMS Not Supported", 10, 50, Graphics.LEFT | Graphics.TOP);
			/*
			 * Draw high score list
			 */
			g.setColor(255, 255, 255);
			g.setFont(font);

			g.drawString("HIGH SCORE:", (screenWidth - highScoreWidth) >> 1,screenHeight-100, Graphics.BOTTOM | Graphics.LEFT);

			byte[] data = null;
			String name = "";
			String score = "";
			String difficulty = "";
			int yOffset = 80;
			// Walks the sorted enumeration backwards, drawing each record 15 pixels lower than the
			// one before, starting 80 pixels above the bottom.
			while (recordEnumeration != null && recordEnumeration.hasPreviousElement()) {
				try {
					data = recordEnumeration.previousRecord();
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				boolean nameFound = false;
				// Records read as "name, score, difficulty". The first comma ends the name, and
				// score and difficulty each start two bytes after a comma, skipping the comma and
				// a space. For "Ann, 120, Hard" the commas are at 3 and 8, giving "Ann", "120" and
				// "Hard".
				for (int i = 0; i < data.length; i++) {
					if (data[i] == ',') {
						name = new String(data, 0, i);
						for (int j = i + 1; j < data.length; j++) {
							if (data[j] == ',') {
								score = new String(data, i + 2, j - i - 2);
								difficulty = new String(data, j + 2, data.length- j - 2);
								nameFound = true;
								break;
							}
						}
						break;
					}
				}
				// A record without two commas wipes the whole store and rebuilds the enumeration.
				if (nameFound == false) {
					try {
						recordEnumeration.reset();
						while (recordEnumeration.hasNextElement()) {
							recordStore.deleteRecord(recordEnumeration.nextRecordId());
						}
						recordEnumeration.rebuild();
					} catch (InvalidRecordIDException e) {
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
				String line = new StringBuffer().append(name).append(" ").append(score).append(" ").append(difficulty).toString();
				g.drawString(line, (screenWidth - font.stringWidth(line)) >> 1, screenHeight - yOffset,Graphics.BOTTOM | Graphics.LEFT);
				yOffset = yOffset - 15;
			}
			// Reset so the next paint can walk the list again from the end.
			if (recordEnumeration != null)
				recordEnumeration.reset();
		} else {
			g.setColor(255, 255, 255);
			g.setFont(font);
			if (!demo.isMP()) {
				g.drawString("Score: " + gameState.score, 0, 50,Graphics.LEFT | Graphics.TOP);
				g.drawString("Lives: " + gameState.lives,screenWidth - livesWidth, 50, Graphics.LEFT | Graphics.TOP);
			}
			// In multiplayer the partner's lines are right-aligned with the widths from
			// setOpponentName and take their values from the partner ship's getLives and
			// getHealth.
			if (demo.isMP() && this.world.getPartnerShip() != null) {
				
				g.drawString(demo.getName() + " Score: "+ gameState.score, 0, 50,Graphics.LEFT | Graphics.TOP);
				
				g.drawString(demo.getName() + " Lives: "+ gameState.lives, 0, 30,Graphics.LEFT | Graphics.TOP);
				
				g.drawString(playerName + " Score: "+ this.world.getPartnerShip().getLives(),screenWidth - playerScoreWidth, 50,Graphics.LEFT | Graphics.TOP);
				
				g.drawString(playerName + " Lives: "+ this.world.getPartnerShip().getHealth(), screenWidth- livesNameWidth, 30, Graphics.LEFT| Graphics.TOP);
				
				synchronized(this) {
					// The pending message shows for 99 paints and then hides itself;
					// consumeMessageFlag can hide it sooner.
					if(messageVisible) {
						messageTicks++;
						if(messageTicks<100)
							g.drawString(pendingText, (screenWidth- messageWidth) >> 1,screenHeight-70, Graphics.LEFT | Graphics.TOP);
						else {
							messageTicks=0;
							messageVisible = false;
						}
					}
				}
				
			}
		}
		// While paused, every paint calls demo.onGameOver and draws a white band four font heights
		// tall with the game-over text.
		if (gameState.isPaused()) {
			demo.onGameOver();
			g.setColor(0xffffff);
			g.fillRect(0, 0, this.screenWidth, fontHeight << 2);
			int stringWidth = font.stringWidth("Game Over!");
			g.setColor(0x000000);
			g.setFont(font);
			g.drawString("Game Over!", (screenWidth - stringWidth) >> 1, fontHeight,Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void updateFrame() {
		world.updateFrame();
		 boolean limitReached = false;
		// A score of 35 or more forces lives negative so the end check below fires. The
		// alert shows once per game, and its flag is cleared when the game ends.
		if(this.gameState.score>=35) {
			limitReached = true;
			if(!limitAlertShown) {
				limitAlertShown = true;
				this.gameState.lives = -9999;
				String msg = "You have reached the limit of the demo version of SpaceRocket. Please purchase the full version of the game in order to unlock the full features of the game such as full multiplayer, all bosses and unlimited score! You can buy the game at:\nhttp://www.shop.example/buy.htm";
				Alert alert = new Alert("SpaceRocket", msg, null, AlertType.INFO);
				alert.setTimeout(10000);
				Display.getDisplay(this.demo).setCurrent(alert);
			}
		}
		// In single player the game ends when shots run out or lives reach 0. The end is applied
		// after a delay of 3 s, or 10 s once the limit was reached.
		if ((gameState.shotsFired == 0 || gameState.lives <= 0)&& !gameState.isPaused() && !demo.isMP()) {
			if (!timerStarted) {
				startTime = System.currentTimeMillis();
				timerStarted = true;
			}
			long timeToCount = 3000;
			if(limitReached) 
				timeToCount = 10000;
			
			// After the delay, a score above the stored top opens a name box whose commands go to
			// the demo's listener. The game is then paused, and the timer and alert flag are reset
			// for the next game.
			if (System.currentTimeMillis() - startTime > timeToCount) {
				if (this.checkHighScore()) {
					this.nameBox = new TextBox("Enter your name:",this.demo.getName(), 32, TextField.ANY);
					this.nameBox.addCommand(demo.OkCommand);
					this.display.setCurrent(this.nameBox);
					this.nameBox.setCommandListener(this.demo);
				}
				this.gameState.setPaused(true);
				timerStarted = false;
				limitAlertShown = false;
				this.demo.pauseApp();
			}
		}
		try {
			// Paints into the GameCanvas off-screen buffer and shows it with flushGraphics.
			this.paint(this.getGraphics());
			this.flushGraphics();
		} catch (Exception e) {
			this.demo.errorMsg(e);
		}
	}

	protected final void keyPressed(int keyCode) {
		lastKey = keyCode;
		keyPressedFlag = true;
	}

	protected final void keyRepeated(int keyCode) {
		lastKey = keyCode;
		keyPressedFlag = true;
		// Holding 3 long enough for 10 repeat events opens BackdoorForm; releasing the key
		// restarts the count.
		if (keyCode == Canvas.KEY_NUM3) {
			repeatCount++;
			if (repeatCount == 10) {
				repeatCount = 0;
				BackdoorForm backdoorForm = new BackdoorForm(this.demo,this);
				this.display.setCurrent(backdoorForm);
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == Canvas.KEY_NUM3)
			repeatCount = 0;
	}

	public final void processInput() {
		// Nothing is processed until the demo reports a selection.
		if (!demo.getSelectionMade())
			return;
		if (selectionDone) {
			selectionDone = false; // once: the resumed game is on
			gameState.onStartScreen = false;
			this.world.rebuildLayers();
		}
		// On the single-player start screen only FIRE counts. It starts a fresh game with score 0
		// and 10 lives and resets positions.
		if (gameState.onStartScreen && !demo.isMP()) {
			int k = this.getKeyStates();
			if ((k & FIRE_PRESSED) != 0) {
				/*
				 * Fire pressed on the start screen: begin a new game
				 */
				gameState.onStartScreen = false;
				if (!selectionDone)
					resetGame();
				this.world.rebuildLayers();
				this.world.resetPositions(true);
				return;
			}
			return;
		}

		/* Restart in MP mode once the world is ready */
		if (gameState.onStartScreen && demo.isMP() && this.world.isReady()) {
			resetGame();
			this.world.rebuildLayers();
			gameState.onStartScreen = false;
		}
		if (!gameState.isPaused()) {
			int k = this.getKeyStates();
			// Left wins over right, and up over down, when both keys are held.
			if ((k & LEFT_PRESSED) != 0)
				world.setMoveX(-1);
			else if ((k & RIGHT_PRESSED) != 0)
				world.setMoveX(1);
			else
				world.setMoveX(0);

			if ((k & UP_PRESSED) != 0)
				this.world.setMoveY(-1);
			else if ((k & DOWN_PRESSED) != 0)
				this.world.setMoveY(1);
			else
				this.world.setMoveY(0);

			if ((k & FIRE_PRESSED) != 0)
				world.setFireRequested();
			if (demo.isMP()) {
				// In multiplayer, # costs the player a life through the world's hit handling, once
				// per press and only while lives remain.
				if (lastKey == Canvas.KEY_POUND && keyPressedFlag == true ) {
					if(gameState.lives >0) {
						this.world.triggerDeathEffect();
						this.world.onPlayerHit(true, false);
					}
					keyPressedFlag = false;
				}
			}
			// * fires once per press, while message mode requests fire on every call.
			if((lastKey == Canvas.KEY_STAR && keyPressedFlag == true) || demo.isMessageMode()) {
				world.setFireRequested();
				keyPressedFlag = false;
			}

		}
	}

	// *****************************************************
	// Method to check wether entered score is higher
	// *****************************************************
	private boolean checkHighScore() {
		try {
			// An empty store means any score qualifies.
			if (recordStore.getNumRecords() == 0)
				return true;
			else {
				try {
					if (recordEnumeration != null)
						recordEnumeration.destroy(); // replaced by a fresh one
					// A fresh sorted enumeration is built, so nextRecord returns the first record
					// in ScoreComparator order.
					recordEnumeration = recordStore.enumerateRecords(null,recordComparator, false);
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				}
				String dataString = null;
				byte[] data = recordEnumeration.nextRecord();
				int score = 0;
				boolean corruptedRecord = false;
				boolean nameFound = false;
				// comma2 is the last comma in the record, and the score lies between the first
				// comma and this one.
				int comma2 = data.length - 1;
				for (int i = data.length - 1; i >= 0; i--) {
					if (data[i] == ',') {
						comma2 = i;
						nameFound = true;
						break;
					}
				}
				if (nameFound == false) {
					/*
					 * Corrupted score record delete all and start with fresh
					 * ones
					 */
					try {
						recordEnumeration.reset();
						while (recordEnumeration.hasNextElement()) {
							recordStore.deleteRecord(recordEnumeration.nextRecordId());
						}
						recordEnumeration.rebuild();
					} catch (InvalidRecordIDException e1) {
					} catch (RecordStoreException e1) {
						e1.printStackTrace();
					}
					// A corrupt record clears the store and returns false, so no name is asked
					// for.
					return corruptedRecord;
				}
				boolean foundScore = false;
				// For "Ann, 120, Hard" comma2 is 8 and the first comma is 3, so bytes 5 to 7 parse
				// as 120.
				for (int i = 0; i < data.length; i++) {
					if (data[i] == ',') {
						if (i == comma2)
							continue;
						score = Integer.parseInt(new String(data, i + 2, comma2- i - 2));
						foundScore = true;
						break;
					}
				}
				if (foundScore == false)
					/*
					 * Corrupted score record delete all and start with fresh
					 * ones
					 */
					try {
						recordEnumeration.reset();
						while (recordEnumeration.hasNextElement()) {
							recordStore.deleteRecord(recordEnumeration.nextRecordId());
						}
						recordEnumeration.rebuild();
					} catch (InvalidRecordIDException e1) {
					} catch (RecordStoreException e1) {
						e1.printStackTrace();
					}

				if (foundScore == false)
					return corruptedRecord;
				// Rebuild and reset leave the enumeration at its start for the next walk in paint.
				recordEnumeration.rebuild();
				recordEnumeration.reset();
				// Ties do not qualify; the current score must be strictly greater.
				if (score < gameState.score) {
					return true;
				}

				return false;
			}
		} catch (NumberFormatException nfe) {
			/* Corrupted score record clean all and start with fresh ones */
			try {
				// A score that does not parse also clears the store and returns false.
				recordEnumeration.reset();
				while (recordEnumeration.hasNextElement()) {
					recordStore.deleteRecord(recordEnumeration.nextRecordId());
				}
				recordEnumeration.rebuild();
			} catch (InvalidRecordIDException e1) {
				nfe.printStackTrace();
			} catch (RecordStoreException e1) {
				e1.printStackTrace();
			}
			nfe.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			// Record store failures are reported to the demo and count as no high score.
			e.printStackTrace();
			this.demo.errorMsg(e);
			return false;
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
			this.demo.errorMsg(e);
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			this.demo.errorMsg(e);
			return false;
		}
	}
}
