/*
 * Sends this player's state to the multiplayer server on its own thread. run writes a 9-byte
 * header once, made of a four-byte magic number, the screen width and height as two bytes each and
 * the player number, then one 8-byte update per frame while a player ship is set. Each update
 * carries a flags byte, the ship position, the score and the lives. requestStop makes the next
 * update carry flag 8 and ends the loop after it; a failed write also ends it.
 */
package quameNia;

import java.io.IOException;
import java.io.OutputStream;

public final class SendThread extends Thread {

	private GameScreen canvas;
	private GraphicsManager world;
	private GameThread gameThread;
	private boolean headersent = false;
	private byte[] headerbuff;
	private byte[] updatebuffer;
	private int magicnumber;
	private boolean stop;
	private boolean exitsent = false;
	private SpaceRocketSprite playerShip;
	private boolean forceUpdate;

    private OutputStream out;
	
    public SendThread(GameThread gameThread) {

	// A null thread is only logged, leaving every field that depends on it unset.
	if(gameThread == null) {
	    System.out.println("SendThread gameThread == null");
	} else {
	    this.gameThread = gameThread;
	    canvas = gameThread.getCanvas();
	    world = canvas.getWorld();
	    out = gameThread.getOutputStream();
	}
	headerbuff = new byte[9];
	updatebuffer = new byte[8];
    }
    
    public final synchronized void requestStop() {
    	stop = true;
    }
	
	public final synchronized void setPlayerShip(SpaceRocketSprite playerShip) {
		if(playerShip != null) {
			this.playerShip = playerShip;
		} else {
			System.out.println("sr == null in SendThread setSpaceRocket()");
		}
	}
	
	/**
	 * Makes the next update carry flag 1 even without a collision; it is not notified, so it takes
	 * effect at the next frame.
	 */
	public final synchronized void requestUpdate() {
		forceUpdate = true;
	}
	
	public final void run() {
		if(!headersent) {
		    int screenwidth = canvas.getScreenWidth();
		    int screenheight = canvas.getScreenHeight();
		    synchronized(this) {
		    	// parseInt throws NumberFormatException on a string that is not a decimal integer,
		    	// ending run before the header is sent.
		    	magicnumber = Integer.parseInt(gameThread.getDemo().getMagicNumber());
		    }
		    // Four bytes, high byte first, e.g. 258 gives 0, 0, 1, 2.
		    headerbuff[0] = (byte)((magicnumber & 0xff000000) >> 24);
		    headerbuff[1] = (byte)((magicnumber & 0x00ff0000) >> 16);
		    headerbuff[2] = (byte)((magicnumber & 0x0000ff00) >> 8);
		    headerbuff[3] = (byte) (magicnumber & 0x000000ff);
		    headerbuff[4] = (byte) (screenwidth >> 8);
		    headerbuff[5] = (byte) screenwidth;
		    headerbuff[6] = (byte) (screenheight >> 8);
		    headerbuff[7] = (byte) screenheight;
		    headerbuff[8] = (byte) gameThread.getDemo().getMPPlayerNum();
		    try {
			out.write(headerbuff);
		    } catch (IOException e) {
			e.printStackTrace();
			exitsent = true; // the connection is broken: nothing more is sent
		    }
		    headersent = true;
		}
	
		while(!exitsent) {
		    int flags = 0;
		    // The exit flag is written in one last update; if no ship is set, the loop still ends
		    // without writing it.
		    if(stop) {
		    	flags |= 8;
		    	exitsent = true;
		    	System.out.println("Exit flag sent");
		    }
		    long starttime = System.currentTimeMillis();
		    synchronized(this) {
		    	if(playerShip != null) {
		    		int spaceshipx = playerShip.getX();
		    		int spaceshipy = playerShip.getY();
		    		// Halved to undo the doubling the receiver applies, e.g. x of 640 is sent as
		    		// 320, bytes 0x01 and 0x40.
		    		if(gameThread.doubleResolution) {
						spaceshipx >>= 1;
						spaceshipy >>= 1;
					}

		    		if(playerShip.consumeCollided() || (forceUpdate)) {
		    			forceUpdate = false;
		    			flags |= 1;
		    		}
					if(playerShip.consumeFired()) {
						flags |= 2;
					}
					world.consumeExtraLife();
					// Flag 16 marks that the launched boss is active; a negative index means no
					// boss is launched.
					if((world.getLaunchedBoss() >= 0) && (world.getBoss(world.getLaunchedBoss()).isActive())) {
						flags |= 16;
					}
					
					if(world.takeDeathFlag()) {
						flags |= 32;
					}
					
		    		playerShip.consumePendingHit();
		    		if (playerShip.getPendingAction() != 0) {
		    			flags |= 128;
		    		}
		    		updatebuffer[0] = (byte) flags;
		    		updatebuffer[1] = (byte) (spaceshipx >> 8);
		    		updatebuffer[2] = (byte) spaceshipx;
		    		updatebuffer[3] = (byte) (spaceshipy >> 8);
		    		updatebuffer[4] = (byte) spaceshipy;
		    		GameStatus stats = world.getStats();
	    		    int score = stats.score;
	    		    int lives = stats.lives;
	    		    // Only the low 16 bits of the score and the low 8 bits of the lives are sent.
	    		    updatebuffer[5] = (byte) (score >> 8);
	    		    updatebuffer[6] = (byte) score;
	    		    updatebuffer[7] = (byte) lives;
	    		    
				    try {
				    	out.write(updatebuffer);
				    } catch (IOException e) {
				    	e.printStackTrace();
				    	exitsent = true; // the connection is broken: nothing more is sent
				    }
		    	}
		    }
		    
	   	    synchronized(this) {
	   	    	try {
	   	    		// Waiting releases the lock, so the synchronized setters can run between
	   	    		// frames.
	   	    		wait(GameThread.getFrameDelay());
	   	    	} catch (Exception e) {
	   	    	}
	   	    }
		    
		    if((System.currentTimeMillis() - starttime) >= 1000) {
		    	System.out.println("Network receive framerate: " + 0);
		    }
		}
		// Tells the game that the sender has finished.
		gameThread.getDemo().setSendThreadClosed();
		System.out.println("SendThread exited");
    }
}
