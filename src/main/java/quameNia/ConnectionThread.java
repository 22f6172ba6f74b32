/*
 * Reads a partner's multiplayer stream on its own thread and stores what it decodes for the game
 * thread to collect. It first waits for a 13-byte session header that sets the session size, start
 * point and screen size, and may double all of them. After that it reads fixed 17-byte packets
 * carrying flags, a pickup or item, the partner's position, a target, lives, health and an ack.
 * Decoded events are written under this object's lock and read through synchronized take methods
 * that clear each event as they return it, so each one is handled once. Lives and health go
 * straight to the partner sprite.
 */
package quameNia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public final class ConnectionThread extends Thread {

	/**
	 * Wraps the stream passed to the constructor; both the header and the packets are read from
	 * it.
	 */
	private DataInputStream in;
	private boolean stop;
	private byte[] initialbuff;
	private byte[] buff;
	private int sessionwidth;
	private int sessionheight;
	/**
	 * Set once the session header is decoded; until then the getters for session size and start
	 * return 0.
	 */
	private boolean sessionStarted = false;
	private int sessionstartx;
	private int sessionstarty;
	private boolean fire = false;
	private boolean sessionAborted = false;
	private boolean eject = false;
	private boolean landed = false;
	/**
	 * Pickup fields come from packet bytes 1 to 3 when byte 8 names no item slot.
	 */
	private int pickupValue, pickupKind, pickupCount;
	/**
	 * Item fields use the same packet bytes 1 to 3 as the pickup fields, so one packet fills only
	 * one of the two groups.
	 */
	private int itemValue, itemKind, itemCount;
	private int itemSlot;
	private int targetx;
	private int targety;
	private int targetSlot;
	private volatile SpaceRocketSprite partnerShip; // set by the game thread while run() polls it
	private SpaceRocketDemo gameEngine;


	/**
	 * Selects which phase run is in: header reading while true, packet reading once the header is
	 * decoded.
	 */
	private boolean waitingForSession = true;
	private boolean pickupReady;
	private boolean itemReady;
	private boolean targetReady;
	private boolean extraReady;
	private boolean boost;
	private boolean bossKilled;
	
	private boolean positionReady = false;
	/**
	 * Ack slot index from byte 16 of a packet; takeAck hands it out once and then leaves -1.
	 */
	private int currentAck;
	/**
	 * Partner position, already doubled when the session uses double resolution.
	 */
	private IntPair otherSpaceShipPos;

	
	/**
	 * A null argument is only logged and its field stays unset. The two buffers match the sizes
	 * run reads: 13 header bytes and 17 packet bytes. Both slot fields start at -1, the value the
	 * take methods leave for no pending slot.
	 */
	ConnectionThread(SocketConnection sc, InputStream in, OutputStream out, SpaceRocketDemo gameEngine) {
		if(sc == null) {System.out.println("socketconn == null");}
		if(in != null) {this.in = new DataInputStream(in);} else {System.out.println("in == null");}
		if(out == null) {System.out.println("out == null");}
		if(gameEngine != null) {this.gameEngine = gameEngine; gameThread = gameEngine.getMainThread();
		this.partnerShip = gameEngine.getSpaceCanvas().getWorld().getPartnerShip(); } else {System.out.println("ConnectionThread gameEngine == null");}
		itemSlot = -1;
		targetSlot = -1;
	    initialbuff = new byte[13];
	    buff = new byte[17];
		otherSpaceShipPos = new IntPair();
	}

	/**
	 * Like the other take methods, reads and clears under the lock, so a packet's event is
	 * returned to one caller only and later calls return the cleared value until another packet
	 * sets it.
	 */
	public final synchronized boolean takeBossKilled() {
		boolean killed = bossKilled;
		bossKilled = false;
		return killed;
	}

    public final synchronized int takeAck() {
        int ack = currentAck;
        currentAck = -1;
        return ack;
    }
	
	public final synchronized int takePickupValue() {
		int value = pickupValue;
		pickupValue = -1;
		return value;
	}

	public final synchronized int takeItemValue() {
		int value = itemValue;
		itemValue = -1;
		return value;
	}

	public final synchronized int getPickupKind() {
		return pickupKind;
	}

	public final synchronized int getItemKind() {
		return itemKind;
	}

    public final synchronized int getPickupCount() {
        return pickupCount;
    }

    public final synchronized int getItemCount() {
        return itemCount;
    }
    
	public final synchronized boolean takePickupReady() {
		boolean ready = pickupReady;
		pickupReady = false;
		return ready;
	}

	public final synchronized boolean takeItemReady() {
		boolean ready = itemReady;
		itemReady = false;
		return ready;
	}

	public final synchronized int takeItemSlot() {
		int slot = itemSlot;
		itemSlot = -1;
		return slot;
	}

	/**
	 * Set by flag 32 of a packet; no method here clears it, so it stays true once received.
	 */
	public final synchronized boolean isLanded() {
		return landed;
	}

	public final synchronized boolean takeEject() {
		boolean ejected = eject;
		eject = false;
		return ejected;
	}

	public final synchronized boolean isSessionAborted() {
		return false;
	}

	public final synchronized boolean takeFireReceived() {
		boolean fired = fire;
		fire = false;
		return fired;
	}

	public final synchronized int getReserved() {
		return 0;
	}

	public final synchronized boolean isSessionStarted() {
		return sessionStarted;
	}

	public final synchronized int getSessionWidth() {
		return sessionwidth;
	}

	public final synchronized int getSessionHeight() {
		return sessionheight;
	}

	public final synchronized int getSessionStartX() {
		return sessionstartx;
	}

	public final synchronized int getSessionStartY() {
		return sessionstarty;
	}

	public final synchronized int getTargetX() {
		return targetx;
	}

	public final synchronized int getTargetY() {
		return targety;
	}

	public final synchronized boolean takeTargetReady() {
		boolean ready = targetReady;
		targetReady = false;
		return ready;
	}

	public final synchronized int takeTargetSlot() {
		int slot = targetSlot;
		targetSlot = -1;
		return slot;
	}
	
	public final synchronized boolean takeExtraReady() {
	    boolean ready = extraReady;
	    extraReady = false;
	    return ready;
	}
	
	/**
	 * A null argument is ignored and the previous sprite is kept.
	 */
	public final synchronized void setOtherRocket(SpaceRocketSprite partnerShip) {
		if(partnerShip != null) {
			this.partnerShip = partnerShip;
		} else {
			System.out.println("sr == null in ConnectionThread setOtherSpaceRocket");
		}
	}
	
    /**
     * run checks this flag only at the top of its loop, so a thread blocked in a read leaves only
     * after that read returns or fails.
     */
    final synchronized void requestStop() {
        stop = true;
    }
    
    /**
     * Wakes any thread waiting on this object's monitor.
     */
    final synchronized void wakeUp() {
    	notifyAll();
    }
    
	public final synchronized boolean takeBoost() {
		boolean boosted = boost;
		boost = false;
		return boosted;
	}

    public final synchronized boolean takePositionReady() {
        boolean ready = positionReady;
        positionReady = false;
        return ready;
    }

	public final synchronized int getOtherX() {
		return otherSpaceShipPos.firstValue;
	}
	
	public final synchronized int getOtherY() {
		return otherSpaceShipPos.secondValue;
	}
	
	/**
	 * The engine's main thread, taken in the constructor; run reads its doubleResolution flag and
	 * sets it from the header.
	 */
	private GameThread gameThread;

	public final void run() {
		while(!stop) {
			if(waitingForSession) {
				try {	
					int numBytesRead;
					// One byte is the server's time-out; a connection closed before the session ends
					// the wait the same way.
					if((numBytesRead = in.read(initialbuff)) == 1 || numBytesRead == -1) {
						gameEngine.errorMsg("Connection timed out");
						try {
					    	sleep(3000);
						} catch (InterruptedException ie) {
						}
						gameEngine.getMainThread().finish();
						gameEngine.getHttpSend().stop();
						gameEngine.ExitToMainMenu();
						break;
					} else if(numBytesRead == 13) {
						System.out.println("Session start bytes received");
				        synchronized(this) {
				        	sessionwidth = ((initialbuff[0] & 0x000000ff) << 8) + (initialbuff[1] & 0x000000ff);
				        	sessionheight = ((initialbuff[2] & 0x000000ff) << 8) + (initialbuff[3] & 0x000000ff);
				        	sessionstartx = ((initialbuff[4] & 0x000000ff) << 8) + (initialbuff[5] & 0x000000ff);
				        	sessionstarty = ((initialbuff[6] & 0x000000ff) << 8) + (initialbuff[7] & 0x000000ff);
				        	GraphicsManager.screenWidth = ((initialbuff[8] & 0x000000ff) << 8) + (initialbuff[9] & 0x000000ff);
				        	GraphicsManager.screenHeight = ((initialbuff[10] & 0x000000ff) << 8) + (initialbuff[11] & 0x000000ff);
				        	// With byte 12 set to 1 every session and screen value is doubled,
				        	// e.g. a 320 width becomes 640, and later packet coordinates are
				        	// doubled to match.
				        	if (initialbuff[12] == 1) {
				        		gameThread.doubleResolution = true;
				        		sessionstartx = sessionstartx << 1;
				        		sessionstarty = sessionstarty << 1;
				        		sessionwidth = sessionwidth << 1;
				        		sessionheight = sessionheight << 1;
				        		GraphicsManager.screenWidth <<= 1;
				        		GraphicsManager.screenHeight <<= 1;
				        	}
			        		// These are set together under the lock so the game thread never sees
			        		// a started session without its size.
			        		sessionStarted = true;
			        		waitingForSession = false;
			        		gameEngine.setInMPSession(true);
				        }
					}
				} catch (IOException e) {
					e.printStackTrace();
					break; // the connection is broken: no session comes
				}
			}
			long starttime = System.currentTimeMillis();
	   	    
	   	    // Packets are read only after the header and once a partner sprite is set.
	   	    if ((waitingForSession == false) && (partnerShip != null)) {
				try {	
					in.readFully(buff); // a packet is taken only whole
				} catch (IOException e) {
					e.printStackTrace();
					break; // the connection is closed or broken: no more packets come
				}
		        synchronized(this) {
		        
		        // process flags byte
		  	    if((buff[0] & 2) != 0) {boost = true;}
		  	    if((buff[0] & 4) != 0) {fire = true;}
		  	    if((buff[0] & 16) != 0) {eject = true;}
		  	    if((buff[0] & 32) != 0) {landed = true;}
		  	    // pickup data present and no item slot
		  	    if ((buff[3] != 0) && ((buff[8] & 0x0000000f) == 0)) {
		  	    	// E.g. byte 3 of 0x23 gives kind 2 and count 3.
		  	    	int value = ((buff[1] & 0xff) << 8) + (buff[2] & 0xff);
		  	    	int kind = (buff[3] & 0x000000f0) >> 4;
		  	    	int count = buff[3] & 0x0000000f;
			        if(gameThread.doubleResolution) {
			            value <<= 1;
			        }
		  	    	pickupValue = value;
		  	    	pickupKind = kind;
		  	    	pickupCount = count;
		  	    	pickupReady = true;
		  	    }
		  	    
		  	    // Two bytes each, high byte first, in the sender's undoubled units.
		  	    int netposx = ((buff[4] & 0xff) << 8) + (buff[5] & 0xff);
		  	    int netposy = ((buff[6] & 0xff) << 8) + (buff[7] & 0xff);
		  	    
		  	    // An out-of-range position is only logged; it is still stored below.
		  	    if(netposx < 0 || netposx > GraphicsManager.screenWidth || netposy < 0 || netposy > GraphicsManager.screenHeight) {
		  	    	System.out.println("Pos error " + netposx + " " + netposy);
		  	    }
		        if(gameThread.doubleResolution) {
		            netposx <<= 1;
		            netposy <<= 1;
		        }
		  	    
		        otherSpaceShipPos.firstValue = netposx;
		  	    otherSpaceShipPos.secondValue = netposy;
		  	    positionReady = true;
		  	    
		  	    // process item byte
		  	    if((buff[8] & 0x0000000f) != 0) {
		  	    	// Item value, kind and count reuse pickup bytes 1 to 3.
		  	    	itemValue = ((buff[1] & 0xff) << 8) + (buff[2] & 0xff);
		  	    	if(gameThread.doubleResolution) {
		  	    		itemValue <<= 1;
		  	    	}
		  	    	itemKind = (buff[3] & 0x000000f0) >> 4;
		  	    	itemCount = (buff[3] & 0x0000000f);
		  	    	// The low nibble of byte 8 is the slot plus one, so 1 to 15 gives slots 0 to
		  	    	// 14 and 0 means no item.
		  	    	itemSlot = (buff[8] & 0x0000000f) - 1;
		  	    	itemReady = true;
		  	    }
	  	    
		  	    // process extra flag
		  	    if((buff[8] & 0xFFFFFF80) != 0) {
		  	    	// The byte is sign-extended, so this mask is nonzero exactly when bit 7 of
		  	    	// byte 8 is set.
		  	    	extraReady = true;
		  	    }

		  	    // process target
		  	    if((buff[8] & 0x00000070) != 0) {
		  	    	targetx = (buff[9] & 0xff) << 8 | buff[10] & 0xff;
		  	    	targety = (buff[11] & 0xff) << 8 | buff[12] & 0xff;
		  	    	if(gameThread.doubleResolution) {
		  	    		targetx <<= 1;
		  	    		targety <<= 1;
		  	    	}
		  	    	// Bits 4 to 6 of byte 8 hold the slot plus one, e.g. byte 8 of 0x21 gives item
		  	    	// slot 0 and target slot 1.
		  	    	targetSlot = ((buff[8] & 0x00000070) >> 4) - 1;
		  	    	targetReady = true;
		  	    }
		  	    
		  	    // Lives are two bytes and health one byte; both go to the partner sprite at once
		  	    // instead of waiting to be taken.
		  	    int lives = ((buff[13] & 0xff) << 8) + (buff[14] & 0xff);
		  	    int health = buff[15] & 0xff;
		  	    partnerShip.setLives(lives);
		  	    partnerShip.setHealth(health);
		  	    
		  	    //Ack: kept until taken, so that a later packet without one does not drop it
		  	    if ((buff[16] & 0x0000000f) != 0) {
		  	    	// E.g. a low nibble of 3 stores ack 2 and also marks a boss as killed.
		  	    	currentAck = (buff[16] & 0x0000000f) - 1;
		  	    	bossKilled = true;
		  	    }
		  	    }

			    // Logs only when one pass took a second or more.
			    if((System.currentTimeMillis() - starttime) >= 1000) {
			    	System.out.println("Network receive framerate: " + 0);
			    }
		    }
	   	}
	   	// Reached when stop is seen or a read fails, so the engine learns the receiver has ended.
	   	gameEngine.setConnectionThreadClosed();
        System.out.println("ConnectionThread exited");
	}
}
