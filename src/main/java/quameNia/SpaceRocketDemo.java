/*
 * Runs the application lifecycle and routes the menu commands. At construction it opens the record
 * stores for high scores, login details, server address and ship options. startApp builds the game
 * screen, the forms and the game thread, and commandAction tells each Command apart by reference.
 * The game thread, the connection threads and the session form run alongside it and share state
 * through the synchronized flag accessors, such as the multiplayer, session and message-mode
 * flags. Leaving multiplayer goes through Exit, which waits for three worker threads before
 * closing the socket. Leaving single player saves a 16-byte record that ContinueCommand reads
 * back, and ExitToMainMenu nulls the screen and thread so startApp rebuilds them with fresh flags.
 */
package quameNia;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This class is the main midlet class and it is seen by the MIDP runtime environment. 
 * It holds related references to objects that take care of most of the game logic.
 * Commands and events from the MIDP runtime environment are handled here.
 */

public class SpaceRocketDemo extends MIDlet implements CommandListener 
{
    
    /**
     * The canvas also works as a marker: startApp builds the screens and resets the session flags
     * only while it is null, so ExitToMainMenu nulls it to force a full rebuild.
     */
    private GameScreen spaceCanvas;
    /**
     * Kept across pause and resume; while non-null, startApp resumes it instead of creating and
     * starting a new GameThread.
     */
    private GameThread mainThread;
    private ContactMenu pimList;
    private SmsController smsSender;
    /**
     * Supplied from outside through setGameSession; the Go command wakes it only in multiplayer.
     */
    private ConnectionThread gameSession;
    private boolean started = false;
    /**
     * Opened in the constructor. destroyApp closes the four login and address stores every time,
     * but closes the high-score store only outside multiplayer.
     */
    private RecordStore highScoreStore, nameStore, passwordStore, userIdStore, httpIpStore;
    /**
     * Created without keepUpdated, so each reflects its store as of creation or the last rebuild;
     * readers reset them after use so the next read starts again at the first record.
     */
    private RecordEnumeration ipEnum, userIdEnum,highScoreEnum, nameEnum, passwordEnum;
    private ScoreComparator highScoreComparator;
    private String name, password;
    private String[] userIds;
    /**
     * selectedUserId starts empty and its setter ignores null, so getSelectedUserID never returns
     * null.
     */
    private String address, magicNumber, selectedUserId = "";
    private int mpPlayerNum;
    private boolean mp = false, selectionMade = false, soundOn = true;
    private boolean playRandomPlayer = false, waitingPpc = false;
    private SessionForm httpSender;
    private Form form;
    private boolean beginSet = false, openConnectionComplete = false;
    private OptionsForm optionsForm;
    private String currentIp;
    /**
     * exitRequested makes ExitGame wait in waitForResetDB for the session form before it saves and
     * shuts down.
     */
    private boolean inMpSession = false, exitRequested = false;
    
    /**
     * commandAction compares commands by reference, so ReturnToMainCommand is handled apart from
     * ExitCommand despite the same type and priority, and ErrorCommand apart from OkCommand
     * despite the same label.
     */
    public Command ExitCommand = new Command("Exit", Command.EXIT, 99);
    public Command ReturnToMainCommand = new Command("Disconnect", Command.EXIT, 99);
    public Command NewCommand = new Command("Play Again", Command.SCREEN, 1);
    public Command GoCommand = new Command("Go", Command.SCREEN, 1);
    public Command PauseCommand = new Command("Pause", Command.SCREEN, 1);
    public Command OkCommand = new Command("Ok", Command.OK, 1);
    public Command SPCommand = new Command("SP", "SinglePlayer", Command.SCREEN, 1);
    public Command MPCommand = new Command("MP", "MultiPlayer", Command.SCREEN, 1);
    public Command OptionsCommand = new Command("Options", Command.SCREEN, 1);
    public Command ErrorCommand = new Command("Ok", Command.SCREEN, 1);
    public Command HelpCommand = new Command("Help", Command.SCREEN, 99);
    public Command CreditsCommand = new Command("About", Command.SCREEN, 99);
    public Command BackCommand = new Command("Back", Command.SCREEN, 1);
    public Command SendCommand = new Command("Send", "Send message", Command.SCREEN, 1);
    public Command ReceivedCommand = new Command("Received", "Show received message", Command.SCREEN, 1);
    public Command SendMessageCommand = new Command("Send",Command.SCREEN, 1);
    /**
     * Shares its label with BackCommand but only clears message mode and shows the canvas; it
     * never resumes the game thread.
     */
    public Command DoneReceivedCommand = new Command("Back", Command.SCREEN, 1);
    public Command DoneResultsCommand = new Command("Done", Command.EXIT, 1);
    public Command ExitFromWaitingSessionCommand = new Command("Back", Command.EXIT, 1);
    public Command ContinueCommand = new Command("Continue","Resume last session", Command.SCREEN, 1);
    private SocketThread socketThread;
    /**
     * Each worker thread reports through its own synchronized setter and Exit polls all three;
     * startApp resets them when it rebuilds the screens.
     */
    private boolean connectionThreadClosed = false, sendThreadClosed = false, receiveThreadClosed = false;
    private boolean pimSupported = false;
    private String pimVersion;
    private boolean smsSupported = false;
    private String smsVersion;
    private TextField messageField;
    private boolean messageMode = false, noExitToMainMenu = false;
    private GameResults finalResults;
    /**
     * Created with the object and never replaced, so the chosen difficulty survives
     * ExitToMainMenu.
     */
    private DifficultyMenu difficultySelection = new DifficultyMenu(this);
    private boolean pauseCommandSelected = false;
    private boolean soundSupported;
	/**
	 * Set by ReturnToMainCommand while no session has been entered yet, and read by other code
	 * through the synchronized accessors.
	 */
	private boolean breakFromEnterId;
	private boolean breakFromCheckCoop;
	private int shipOptionsIndex;

	public int getShipOptionsIndex() {
		return shipOptionsIndex;
	}

	public void setShipOptionsIndex(int shipOptionsIndex) {
		this.shipOptionsIndex = shipOptionsIndex;
	}

	public boolean getPauseCommandSelected(){
		return(pauseCommandSelected);
	}
	
	public void setPauseCommandSelected(boolean pauseCommandSelected){
		this.pauseCommandSelected = pauseCommandSelected;
	}
	
	public DifficultyMenu getDifficultySelection(){
		return(difficultySelection);
	}
	
	public OptionsForm getOptionsForm(){
		return(optionsForm);
	}
	
	/**
	 * This and the other synchronized accessors guard flags that worker threads read and write,
	 * using this object's lock.
	 */
	public synchronized void setInMPSession(boolean inMPSession){
		this.inMpSession = inMPSession;
	}
	
	public synchronized boolean getInMPSession(){
		return(inMpSession);
	}
	
	public synchronized void setOpenConnectionComplete(boolean openConnectionComplete){
		this.openConnectionComplete = openConnectionComplete; 
	}
	
	public synchronized boolean getOpenConnectionComplete(){
		return(openConnectionComplete);
	}
	
	public synchronized void setBeginSet(boolean beginSet){
		this.beginSet = beginSet;
	}
	
	public synchronized boolean getBeginSet(){
		return(beginSet);
	}
	
    public void setForm(Form f){
    	// A null argument is ignored and the previous form stays.
    	if (f != null)
    		form = f;
    }
    
    public Form getForm(){
    	return(form);
    }
    
    public void setGameSession(ConnectionThread session){
    	gameSession = session;
    }
    
    public SessionForm getHttpSend(){
    	return(httpSender);
    }
    
    public void setWaitingPPC(boolean wppc){
    	waitingPpc = wppc;
    }
    
    public boolean getWaitingPPC(){
    	return(waitingPpc);
    }
    
    public void setMPPlayerNum(int num){
    	mpPlayerNum = num;
    }
    
    public int getMPPlayerNum(){
    	return(mpPlayerNum);
    }
    
    public void setSelectedUserID(String userID){
    	if (userID != null)
    		selectedUserId = userID;
    }
    
    public String getSelectedUserID(){
    	return(selectedUserId);
    }
    
    public synchronized void setPlayRandomPlayer(boolean set){
    	playRandomPlayer = set;
    }
    
    public synchronized boolean getPlayRandomPlayer(){
    	return(playRandomPlayer);
    }
    
    public void setMagicNumber(String s){
    	if (s != null)
    		magicNumber = s;
    }
    
    public String getMagicNumber(){
    	return(magicNumber);
    }
    
    public void setAddress(String s){
    	if (s != null)
    		address = s;
    }
    
    public String getAddress(){
    	return(address);
    }
    
    public synchronized boolean getSoundOn(){
    	return(soundOn);
    }
    
    public synchronized void setSoundOn(boolean b){
    	soundOn = b;
    }
    
    public boolean getIsPIMSupported(){
    	return(pimSupported);
    }
    
    public boolean getIsSMSSupported(){
    	return(smsSupported);
    }
    
    public SmsController getSMSSender(){
    	return(smsSender);
    }
    
    public ContactMenu getPIMList(){
    	return(pimList);
    }
    
    /**
     * The flag can only be set to true here; startApp puts it back to false when it rebuilds the
     * screens.
     */
    public synchronized void setSelectionMade(){
    	selectionMade = true;
    }
    
    public synchronized boolean getSelectionMade(){
    	return(selectionMade);
    }
    
    public synchronized boolean isMP(){
        return(mp);
    }
    
    public synchronized void setMP(boolean mp){
        this.mp = mp;
    }
    
    public GameScreen getSpaceCanvas(){
        return(spaceCanvas);
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getPassword(){
        return password;
    }
    
    /**
     * Returns the array itself, which stays null until updateUserID reads at least one ID.
     */
    public String[] getUserID(){
        return userIds;
    }
    
    public RecordStore getNameRecordStore(){
        return nameStore;
    }
    
    public RecordStore getPasswordRecordStore(){
        return passwordStore;
    }
    
    public RecordStore getUserIDRecordStore(){
        return userIdStore;
    }
    
    public RecordStore getIPRecordStore(){
        return httpIpStore;
    }
       
    public RecordEnumeration getNameEnum(){
        
        return nameEnum;
    }
    
    public RecordEnumeration getPasswordEnum(){
        
        return passwordEnum;
    }
    
    public RecordEnumeration getUserIDEnum(){
        
        return userIdEnum;
    }
    
    public RecordEnumeration getIPEnum(){
        
        return ipEnum;
    }
    
    public String getCurrentIP(){
        return currentIp;
    }
    
    /**
     * Opens the stores and loads saved settings before startApp runs; each open failure is only
     * printed with its stack trace.
     */
    public SpaceRocketDemo(){
        super();
        
        try{
        // Opened in its own try, so a failure here does not stop the login and address stores from
        // opening.
        highScoreStore = RecordStore.openRecordStore("highscores", true); 
        }
        catch (RecordStoreFullException ex)
        {ex.printStackTrace();}
        catch (RecordStoreNotFoundException ex)
        {ex.printStackTrace();}
        catch (RecordStoreException ex)
        {ex.printStackTrace();}
        RecordStore shipOptions = null;
        try {
            nameStore = RecordStore.openRecordStore("name", true);
            passwordStore = RecordStore.openRecordStore("password", true);
            userIdStore = RecordStore.openRecordStore("UserID", true);
            httpIpStore = RecordStore.openRecordStore("httpip", true);
            // Opened last and without creation. When no ship options were ever saved, the
            // not-found exception is swallowed after the other four stores are already open, and
            // shipOptions stays null.
            shipOptions = RecordStore.openRecordStore("shipoptions", false);
        }
        catch (RecordStoreFullException ex)
        {ex.printStackTrace();}
        catch (RecordStoreNotFoundException ex){
            // no ship options saved yet
        }
        catch (RecordStoreException ex)
        {ex.printStackTrace();}
             
        highScoreComparator = new ScoreComparator();
        
        try{
            // The high-score enumeration is ordered by ScoreComparator, while the others follow
            // stored order; none is kept updated.
            highScoreEnum = highScoreStore.enumerateRecords(null,highScoreComparator,false);
            nameEnum = nameStore.enumerateRecords(null, null, false);
            passwordEnum = passwordStore.enumerateRecords(null, null, false);
            userIdEnum = userIdStore.enumerateRecords(null, null, false);
            ipEnum = httpIpStore.enumerateRecords(null, null, false);
            
            if(shipOptions!= null){
            	// Only the first record is read, then the enumeration and the store are closed;
            	// any exception while reading is ignored and leaves the index at its default of 0.
            	RecordEnumeration recordEnum = shipOptions.enumerateRecords(null, null, true);
            	try{
            		if(recordEnum.hasNextElement()){
            			byte[] recordData = recordEnum.nextRecord();
            			// The byte is widened with its sign, so a stored value of 200 comes back
            			// as -56.
            			setShipOptionsIndex(recordData[0]);
            			
            		}
            		recordEnum.destroy();
            		shipOptions.closeRecordStore();
            	}
            	catch(Exception e){
                }
            }
        }
        catch (RecordStoreNotOpenException ex){ex.printStackTrace();}
        
        // Loads the name, password, user IDs and server address from their stores before any
        // screen exists.
        updateUsernameAndPassword();
        updateUserID();
        checkIP();
            
        // Prints each high-score record in comparator order; the reset afterwards lets SaveGame
        // start again from the first record.
        for (;highScoreEnum.hasNextElement();){
            
            byte[] record;
            String rec;
            
            try{
                record = highScoreEnum.nextRecord();
                rec = new String(record);
                System.out.println(rec);
            }
            catch (InvalidRecordIDException ex)
            {ex.printStackTrace();}
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
        }
        highScoreEnum.reset();
        
    }
    
    public void checkIP(){
        try{
            if (ipEnum.hasNextElement()){
                byte[] record = ipEnum.nextRecord();
                currentIp = new String(record);
            }
            else
                currentIp = "127.0.0.1";
            }
                catch (InvalidRecordIDException ex){
                    ex.printStackTrace();
                }
                catch (RecordStoreNotOpenException ex){
                    ex.printStackTrace();
                }
                catch (RecordStoreException ex){
                    ex.printStackTrace();
                }
    }
    
   /**
    * Rebuilds userIds only when the store has records; with none, the array keeps its previous
    * value.
    */
   public void updateUserID(){
        if (userIdEnum.hasNextElement()){
                
            try
                {
                 // Sized from numRecords and filled in enumeration order, so three stored IDs land
                 // at indexes 0 to 2.
                 userIds = new String[userIdEnum.numRecords()];
                 int i=0;
                 while (userIdEnum.hasNextElement()){
                     byte[] record=null;
                     record = userIdEnum.nextRecord();
                     userIds[i] = new String(record);
                     i++;
                 }
            }
            catch (InvalidRecordIDException ex)
            {ex.printStackTrace();}
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
            
            // Reset so the next call reads from the first record again.
            userIdEnum.reset();    
         }
           
    }
    
    /**
     * Reads only the first record of each store; an empty store leaves the field null, which
     * MPCommand treats as login details not set.
     */
    public void updateUsernameAndPassword(){
        byte[] temp;
        if (nameEnum.hasNextElement()){
                
            try{
                // A NullPointerException while building the string sets the name to an empty
                // string instead of leaving it unset; the password below is handled the same way.
                temp=nameEnum.nextRecord();
                name = new String(temp);
               }
            catch (NullPointerException ex) {name = "";}
            catch (InvalidRecordIDException ex)
            {ex.printStackTrace();}
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
            
            nameEnum.reset();    
         }
           
        if (passwordEnum.hasNextElement()){
            
            try{
                temp=passwordEnum.nextRecord();
                password = new String(temp);
               }
            catch (NullPointerException ex) {password = "";}
            catch (InvalidRecordIDException ex)
            {ex.printStackTrace();}
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
        
            passwordEnum.reset();
       }
       
    }
    
    /**
     * SendCommand and ReceivedCommand set this flag, and SendMessageCommand and
     * DoneReceivedCommand clear it, all under this object's lock, so other threads read a
     * consistent value here.
     */
    final synchronized boolean isMessageMode() {
		return this.messageMode;
	}
    
    public GameThread getMainThread(){
        return(mainThread);
    }
    
    /**
     * Always returns false.
     */
    public boolean getShouldStart(){
    	return(false);
    }
	
	// Offers a new game once the current one has ended
	final void onGameOver()
    {
        // Replaces Pause and Go with Play Again; in multiplayer it also asks the send thread for
        // an update.
        this.spaceCanvas.removeCommand(this.PauseCommand);
        this.spaceCanvas.removeCommand(this.GoCommand);
        this.spaceCanvas.addCommand(this.NewCommand);
        if(this.isMP())
        {
        	 this.mainThread.getSendThread().requestUpdate();
        }
        
    }
    
    /**
     * All steps run inside one try, so any exception, runtime ones included, skips the remaining
     * steps and is only printed.
     */
    protected void destroyApp(boolean unconditional) {
        
        try{
            // In single player the game thread is asked to exit; in multiplayer the streams and
            // socket are closed directly instead.
            if (mainThread != null && !this.isMP()){     
                 mainThread.requestExit(); 
            }
            if (this.isMP() == true) /* Close the streams if they were opened  */
            { try {
                this.mainThread.getInputStream().close();
                this.mainThread.getOutputStream().close();
                this.mainThread.getSocket().close();
            } catch (IOException ioe) 
            { 
                ioe.printStackTrace(); 
                // A failed close shows an error alert for one second.
                Alert closeAlert = new Alert("SpaceRocket", "Close connection: connection failed", null, AlertType.ERROR);
                closeAlert.setTimeout(1000);
                Display.getDisplay(this).setCurrent(closeAlert);
               } 
            }
            // The canvas's enumeration is destroyed and cleared before the canvas reference is
            // dropped.
            if(spaceCanvas.getRecordEnumeration()!=null){
            spaceCanvas.getRecordEnumeration().destroy();
            spaceCanvas.clearRecordEnumeration();
            }
            gameSession = null;
            mainThread = null;
            spaceCanvas = null;
            
            // In multiplayer the high-score store is left open.
            if (!this.isMP()){
            try
                {
                highScoreStore.closeRecordStore();
                }
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
            }
            try{
                nameStore.closeRecordStore();
                passwordStore.closeRecordStore();
                userIdStore.closeRecordStore();
                httpIpStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ex)
            {ex.printStackTrace();}
            catch (RecordStoreException ex)
            {ex.printStackTrace();}
            
            System.gc();
        }
        catch(Exception e){
            System.out.println("Exception in destroyApp"+e.toString());
            
        }
    }
    
    /**
     * Swaps Pause and Play Again for Go, so play continues only when the player picks it; the game
     * thread is suspended only in single player.
     */
    protected void pauseApp() {
        if (spaceCanvas != null){
            spaceCanvas.removeCommand(PauseCommand);
            spaceCanvas.removeCommand(NewCommand);
            spaceCanvas.addCommand(GoCommand);
        }
        if (mainThread != null && !this.isMP())
            mainThread.suspend();
    }
    
    public void setFinalResults(GameResults gr){
        if (gr != null)
            finalResults = gr;
        else
            System.out.println("Error setting finalResults");
    }
    
    public GameResults getFinalResults(){
        return(finalResults);
    }
    
    /**
     * Runs at launch, on resume after pauseApp and from ExitToMainMenu; any exception is shown
     * through errorMsg.
     */
    protected void startApp() {
        
        try{
            
            // PIM and SMS support are judged only by whether the optional property exists; the
            // version strings are stored but their values are not checked.
            pimVersion = System.getProperty("microedition.pim.version");
            if (pimVersion!=null){
                pimSupported = true;
            }
            else{
                pimSupported = false;
            }
            smsVersion = System.getProperty("wireless.messaging.version");
            if (smsVersion!=null){
                smsSupported = true;
            }
            else{
                smsSupported = false;
            }
            
            // The contact menu is rebuilt on every call, while the SMS controller is created once,
            // and only when messaging is available.
            pimList = new ContactMenu(this);
            if (smsSender == null && smsSupported)
                smsSender = new SmsController(this);
        
            // Screens, main-menu commands and every session flag are reset only while the canvas
            // is null, which holds at first launch and after ExitToMainMenu.
            if (spaceCanvas == null){
                httpSender = new SessionForm(this);
                spaceCanvas = new GameScreen(this);
                optionsForm = new OptionsForm(this);
                spaceCanvas.addCommand(ExitCommand);
                spaceCanvas.addCommand(SPCommand);
                spaceCanvas.addCommand(MPCommand);
                spaceCanvas.addCommand(OptionsCommand);
                spaceCanvas.addCommand(HelpCommand);
                spaceCanvas.addCommand(CreditsCommand);
                spaceCanvas.addCommand(ContinueCommand);
                spaceCanvas.setCommandListener(this);
                mp = false;
                started = false;
                selectionMade = false;
                playRandomPlayer = false;
                waitingPpc = false;
                beginSet = false;
                openConnectionComplete = false;
                inMpSession = false;
                exitRequested = false;
                receiveThreadClosed = false;
                connectionThreadClosed = false;
                sendThreadClosed = false;
                messageMode = false;
                noExitToMainMenu = false;
                pauseCommandSelected = false;
            }
          
            // A surviving thread means a resume after pauseApp: Go is removed, the key states are
            // read, the thread resumes, and the method returns before any results are shown.
            if (mainThread != null){
                spaceCanvas.removeCommand(GoCommand);
                spaceCanvas.getKeyStates();
                mainThread.resume();
                return;
            }
            
            else{
                // Otherwise a new game thread is created on the current canvas and started after
                // resumeGame.
                mainThread = new GameThread(spaceCanvas,this);
                spaceCanvas.resumeGame();
                mainThread.start();
            }         
            // Results kept from a finished session are shown again on each launch of this path
            // until DoneResultsCommand clears them.
            if (finalResults != null)
                finalResults.showResults();
        }
        catch(Exception ex){
            errorMsg(ex);
        }
    }
        
    public synchronized void setConnectionThreadClosed(){
    	connectionThreadClosed = true;
    }
    
    public synchronized void setSendThreadClosed(){
    	sendThreadClosed = true;
    }
    
    public synchronized void setReceiveMessageThreadClosed(){
    	receiveThreadClosed = true;
    }
    
    public synchronized boolean getNoExitToMainMenu(){
    	return noExitToMainMenu;
    }
    
    /**
     * Does nothing outside multiplayer. In multiplayer it shows a waiting form, asks the game
     * thread to exit, polls every 500 ms until the connection, send and receive threads have all
     * reported closed, then closes the socket thread.
     */
    public void Exit()
    {
    	if (this.isMP() == true) /* Exit a multiPlayerSession  */
        {
    		Form disconnectForm = new Form("");
    		disconnectForm.append("Session shutting down. Please wait...");
    		Display.getDisplay(this).setCurrent(disconnectForm);
    		this.mainThread.requestExit();
    		int tryCloseNum = 0;
    		while (true){ 
    		
    		  // The three flags are read under the same lock their setters take.
    		  synchronized(this){
    		  if (connectionThreadClosed && sendThreadClosed && receiveThreadClosed)
    		   {break;}
    			
    		  // The limit is checked before the counter grows, so the loop gives up when the
    		  // counter reaches 51, after 51 sleeps or about 25.5 seconds, and still closes the
    		  // socket thread.
    		  if(tryCloseNum>50)
    		  break;
    		  }
    		  System.out.println("tryCloseNum = " + tryCloseNum);
    		  tryCloseNum++;
    		  try {
    			  Thread.sleep(500);
		      }
			  catch(InterruptedException ex){
				 System.out.println("Sleep interrupted in ExitGame() " + ex); 
				}
    		}
    		socketThread.close();
    		System.out.println("ConnectionThread, SendThread and ReceiveMessgeThread exited");
        }
    }
    
    // Waits until the HTTP sender reports it is ready
    public void waitForResetDB()
    {
        // Polls takeReady under this object's lock every 50 ms with no time limit; an interrupt
        // shows an error alert but the loop keeps going.
        while (true) {
            synchronized(this){
  		     if(this.httpSender.takeReady())
  		     {
  			    return; 
 		     }
  		    }
            try {
                // Sleep for 50 milli seconds to avoid busy waiting
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
                this.errorMsg(ex);
            }
        }
        
    }
    
    /**
     * Shuts the application down. It ends any multiplayer session, waits for the session form when
     * an exit was requested, and saves a single-player game. It then destroys the login and
     * address enumerations, calls destroyApp and finally notifyDestroyed.
     */
    public void ExitGame()
    {
       Exit();
       if(this.exitRequested)
       {
    	   waitForResetDB();
       }
       
        
       if (!this.isMP()){
            // A game is saved only in single player, only while a player ship exists and only when
            // the game is not paused.
            if ((spaceCanvas.getWorld().getPlayerShip() != null) && (!spaceCanvas.getWorld().getStats().isPaused())){
                RecordStore saveGame;
                try{
                    // Every existing record is deleted first, so the store holds only the newest
                    // save.
                    saveGame = RecordStore.openRecordStore("save", true);
                    RecordEnumeration re = saveGame.enumerateRecords(null, null, true);
                    while (re.hasNextElement()){
                        saveGame.deleteRecord(re.nextRecordId());
                    }
                    re.rebuild();
                    // bossSprite stays -1 when no boss is both active and alive; it is stored as
                    // byte -1 and ContinueCommand passes it on unchanged.
                    int x = 0, y = 0, score = 0,lives = 0,bossSprite = -1,bossHealth = 0, difficulty = 0;
                    SpaceRocketSprite playerShip;
                    GraphicsManager world = spaceCanvas.getWorld();
                    playerShip = world.getPlayerShip();
                    x = playerShip.getX();
                    y = playerShip.getY();
                    GameStatus gameStatus = world.getStats();
                    score = gameStatus.score;
                    lives = gameStatus.lives;
                    BossSprite boss[] = world.getBosses();
                    // Only the first active, living boss in array order is saved.
                    for(int i=0;i<boss.length;i++){
                        if((boss[i].isActive()) && (!boss[i].isDead()))
                        {
                            bossSprite = i;
                            bossHealth = boss[i].getHealth();
                            break;
                        }

                    }
                     difficulty = difficultySelection.getDifficulty();
                    // The save record is 16 bytes: x, y and score as big-endian 4-byte ints at
                    // offsets 0, 4 and 8, then lives, boss index, boss health and difficulty as
                    // one byte each at offsets 12 to 15. For x = 300 the first four bytes are 0,
                    // 0, 1, 44. The ContinueCommand branch reads this exact layout, so both must
                    // change together.
                    byte[] data = new byte[16];
                    data[0] = (byte)(x >> 24);
                    data[1] = (byte)(x >>> 16);
                    data[2] = (byte)(x >>> 8);
                    data[3] = (byte) x;
                    data[4] = (byte)(y >> 24);
                    data[5] = (byte)(y >>> 16);
                    data[6] = (byte)(y >>> 8);
                    data[7] = (byte) y;
                    data[8] = (byte)(score >> 24);
                    data[9] = (byte)(score >>> 16);
                    data[10] = (byte)(score >>> 8);
                    data[11] = (byte) score;
                    // Lives, boss index, boss health and difficulty are cast to one byte each, so
                    // only values from -128 to 127 come back unchanged; a boss health of 200 reads
                    // back as -56.
                    data[12] = (byte)lives;
                    data[13] = (byte)bossSprite;
                    data[14] = (byte)bossHealth;
                    data[15] = (byte)difficulty;
                    saveGame.addRecord(data, 0, data.length);
                    re.destroy();
                    saveGame.closeRecordStore();
                }
                catch (RecordStoreException ex){
                    // On failure the error alert stays up for two seconds before shutdown
                    // continues.
                    errorMsg("Could not save game!");
                    try{
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e){}
                }
            }
        }
        
        // The enumerations are destroyed under the lock before destroyApp closes their stores.
        synchronized (this) {
			if (this.nameEnum != null) {
				this.nameEnum.destroy();
			}
			if (this.passwordEnum != null) {
				this.passwordEnum.destroy();
			}
			
			if (this.userIdEnum != null) {
				this.userIdEnum.destroy();
			}
			
			if (this.ipEnum != null) {
				this.ipEnum.destroy();
			}
		}
        destroyApp(false);
        this.notifyDestroyed();
    }
    
    /**
     * Ends any multiplayer session and drops the canvas, game thread, contact menu and SMS
     * controller. It then calls startApp, which sees the null canvas and rebuilds the screens and
     * flags from scratch; exceptions are ignored.
     */
    public void ExitToMainMenu()
    {
       Exit();
       
        spaceCanvas = null;
        mainThread = null;
        pimList = null;
        smsSender = null;
        System.gc();
        try{
            
            startApp();
        }
        catch(Exception e){
            
        }
        
    }
    
    public void commandAction(Command c, Displayable s) {
        
        // Go restores Pause, clears the player-pause flag and resumes the game thread; in
        // multiplayer it also wakes the session thread.
        if (c == GoCommand) {
            spaceCanvas.removeCommand(GoCommand);
            this.setPauseCommandSelected(false);
            spaceCanvas.addCommand(PauseCommand);
            spaceCanvas.getKeyStates();
            this.mainThread.resume();
            if (this.isMP()){
                gameSession.wakeUp();
            }
        } else if (c == PauseCommand){
        	// The flag stops BackCommand from resuming a game the player paused on purpose.
        	this.setPauseCommandSelected(true);
            spaceCanvas.removeCommand(PauseCommand);
            spaceCanvas.addCommand(GoCommand);
            mainThread.suspend();
            if (isMP())
                return;
        } else if ((c == NewCommand) && (!this.isMP())){
            spaceCanvas.removeCommand(NewCommand);
            spaceCanvas.addCommand(PauseCommand);
            spaceCanvas.resetGame();
            difficultySelection.show();
            spaceCanvas.getWorld().resetPositions(true);
        } else if ((c == NewCommand) && (this.isMP())){
            spaceCanvas.removeCommand(NewCommand);
            spaceCanvas.resetGame();
            mainThread.resume();
        } else if (c == OkCommand){
            // In single player, Ok stores the name and score as a high score and restores Exit and
            // Play Again; in both modes the canvas is shown again.
            if (!this.isMP()){
                spaceCanvas.removeCommand(OkCommand);
                spaceCanvas.addCommand(ExitCommand);
                spaceCanvas.addCommand(NewCommand);
                this.SaveGame();
            }
            spaceCanvas.getDisplay().setCurrent(spaceCanvas);
            spaceCanvas.repaint();
        } else if (c == MPCommand){      
            // Multiplayer needs both a name and a password. The contact menu then runs on its own
            // thread, so commandAction returns at once. Without them a modal warning appears, and
            // dismissing it returns to the canvas through the DISMISS_COMMAND branch.
            this.setInMPSession(false);
            if (this.name != null && this.password != null){         
                Thread runnable = new Thread(pimList);
                runnable.start();
            }
            else{
                Alert noname = new Alert("SpaceRocket", "Please set name and password in options menu!", null, AlertType.WARNING);
                noname.setCommandListener(this);
                noname.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(noname);      
            }
        } else if (c == SPCommand){
            // The main-menu choices are removed before a fresh game and player ship are created;
            // the difficulty menu is then shown.
            spaceCanvas.removeCommand(MPCommand);
            spaceCanvas.removeCommand(SPCommand);
            spaceCanvas.removeCommand(ContinueCommand);
            spaceCanvas.addCommand(ExitCommand);
            spaceCanvas.addCommand(PauseCommand);
            spaceCanvas.resetGame();
            spaceCanvas.getWorld().createPlayerShip();
            spaceCanvas.getKeyStates();
            difficultySelection.show();
        } else if (c == ContinueCommand){
            try{
                // Opening without creation throws RecordStoreNotFoundException when nothing was
                // ever saved, which is shown as an error; other record store errors are ignored.
                RecordStore continueGame = RecordStore.openRecordStore("save",false);
                spaceCanvas.removeCommand(MPCommand);
                spaceCanvas.removeCommand(SPCommand);
                spaceCanvas.removeCommand(ContinueCommand);
                spaceCanvas.addCommand(ExitCommand);
                spaceCanvas.addCommand(PauseCommand);
                spaceCanvas.getWorld().createPlayerShip();
                spaceCanvas.getKeyStates();
                RecordEnumeration re = continueGame.enumerateRecords(null, null, false);
                byte[] data;
                int x = 0;
                int y = 0;
                int score = 0;
                byte lives = 0;
                byte boss = 0;
                byte bossHealth = 0;
                byte difficulty = 0;
                if (re.hasNextElement()){
                    data = re.nextRecord();
                    // Each byte is masked to 0 to 255 before shifting, so 0, 0, 1, 44 decodes to
                    // 300 without picking up sign bits.
                    x = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
                    y = ((data[4] & 0xff) << 24) + ((data[5] & 0xff) << 16) + ((data[6] & 0xff) << 8) + (data[7] & 0xff);
                    score = ((data[8] & 0xff) << 24) + ((data[9] & 0xff) << 16) + ((data[10] & 0xff) << 8) + (data[11] & 0xff);
                    lives = data[12];
                    boss = data[13];
                    bossHealth = data[14];
                    difficulty = data[15];
                    // A stored difficulty of -1 keeps the current difficulty.
                    if (difficulty != -1)
                        difficultySelection.setDifficulty(difficulty);
                    spaceCanvas.resumeAt(x,y, score, lives, boss, bossHealth);
                }
                re.destroy();
                continueGame.closeRecordStore();
            }
            catch (RecordStoreNotFoundException ex) {
                errorMsg("There is no saved game!");
            }
            catch (RecordStoreException ex){}
            
        } else if (c == OptionsCommand){
            // Options, Help and About suspend the game thread only in single player; a multiplayer
            // game keeps running behind the form.
            if (!mp)
                mainThread.suspend();
            Display.getDisplay(this).setCurrent(optionsForm);
            
        } else if (c == HelpCommand){
            if (!mp)
                mainThread.suspend();
            Form helpForm = new Form("Help");
            StringItem helpText = new StringItem(null,"Use keys 4, 6, 2, 8 for movement.\n" +
                    "Use 5 or * to fire rockets.\n" +
                    "Use # to give a life to the other player(only in multiplayer).\n\nThe game has two playing modes: singleplayer(SP) and multiplayer(MP)\n" +
                    "To play in singleplayer select " +
                    "SinglePlayer(SP) from main menu, select the difficulty and then press fire(5) in " +
                    "order to begin the game. If you choose to exit the game during singleplayer, the game will " +
                    "be saved and you can restore the game next time by selecting Resume last session.\n" +
                    "To play in multiplayer you have to go to options menu and set an username and a password. " +
                    "The username and password may include alphanumerics and underscore and must have between 1 and 20 characters. " +
                    "If the typed username has never been used before then a new account will be created when you enter a new multiplayer session. " +
                    "After entering the username and password go to MultiPlayer(MP) in main menu where you will find a list with options.\n" +
                    "The first option is Enter number if your phone support sending a sms from java applications and it's used to send a SMS to another player in order to see if he wants to play with you.\n" +
                    "The second option is Enter ID which is used to enter the person's ID with whom you want to play.\n" +
                    "The third option is Random Player which lets you play with a random person that is waiting a session at this moment. This is used when you want to jump directly into the game and not worry if your friends are available for playing a game with you.\n" +
                    "The last option is Check if session available and is used to connect directly to a session if you already know you are being waited by another player. " +
                    "If your phone supports showing the contact list then you should see a list with all your " +
                    " phone contacts. Selecting one contact will send a SMS to that contact asking him if he wants to play " +
                    "with you. Then you will be asked to enter the id of the person you just sent the SMS in order to begin a session " +
                    "with him.\nWhile in game you have 3 options:\n" +
                    "1. You can press Exit in order to exit the game at any moment. This will save the new score in the server's database and will show you the results of the game you just exited.\n" +
                    "2. You can send a message to the other player by pressing Send message(Send). While you type the message to be sent, " +
                    "your ship will be in auto-firing mode, meaning it will keep firing rockets until you get back to the game " +
                    "screen.\n3. You can check the message you have received using the Check Receive Message(Received) button. " +
                    "Again, while reading the message your ship will be in auto-firing mode.");
            helpForm.addCommand(BackCommand);
            helpForm.append(helpText);
            helpForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(helpForm);
        } else if (c == CreditsCommand){
            if (!mp)
                mainThread.suspend();
            Form creditsForm = new Form("Credits");
            StringItem creditsText = new StringItem(null,"SPACEROCKET\nProgrammed by Alex Doe\nArt by Sam Roe\nExample Studio Copyright 2009");
            creditsForm.addCommand(BackCommand);
            creditsForm.append(creditsText);
            creditsForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(creditsForm);
            
        } else if (c == BackCommand){
            // Back resumes the thread only in single player, and only when the player had not
            // pressed Pause.
            if (!mp && !this.getPauseCommandSelected())
                mainThread.resume();
            Display.getDisplay(this).setCurrent(spaceCanvas);
        } else if (c == SendCommand){
            Form sendForm = new Form("Send message");
            // The field accepts any text of up to 160 characters.
            messageField = new TextField("Enter text to send to the other player", null, 160, TextField.ANY);
            sendForm.addCommand(DoneReceivedCommand);
            sendForm.addCommand(SendMessageCommand);
            sendForm.append(messageField);
            sendForm.setCommandListener(this);
            // Message mode is set under the lock before the form is shown.
            synchronized (this) {
				this.messageMode = true;
			}
                
            Display.getDisplay(this).setCurrent(sendForm);
        } else if (c == ReceivedCommand){
            Form receivedForm = new Form("Received message");
            receivedForm.addCommand(DoneReceivedCommand);
            // The received message from the session form is appended only when consumeMessageFlag
            // returns true; otherwise a placeholder line is shown.
            if (spaceCanvas.consumeMessageFlag())
                receivedForm.append(httpSender.getReceivedMessage());
            else
                receivedForm.append("No message received");
            receivedForm.setCommandListener(this);
            synchronized (this) {
				this.messageMode = true;
			}
            Display.getDisplay(this).setCurrent(receivedForm);
        } else if (c == SendMessageCommand){
            String toSend;
            toSend = messageField.getString();
            // Text is sent only when the field is not empty; message mode is cleared either way.
            if (!toSend.equalsIgnoreCase(""))
                httpSender.sendMessage(toSend);
           synchronized (this) {
				this.messageMode = false;
		   }
            Display.getDisplay(this).setCurrent(spaceCanvas);
        } else if (c == DoneReceivedCommand){
            synchronized (this) {
				this.messageMode = false;
		   }
            Display.getDisplay(this).setCurrent(spaceCanvas);
        } else if (c == DoneResultsCommand){
            // Cleared so that startApp no longer shows these results.
            finalResults = null;
            Display.getDisplay(this).setCurrent(spaceCanvas);
        } else if (c == ExitFromWaitingSessionCommand){
            // Leaving a waiting session turns off multiplayer mode before the game thread is
            // finished.
            this.setMP(false);
            mainThread.finish();
        } else if (c == ErrorCommand){
            this.ExitToMainMenu();
        } else if (c == ExitCommand){
            // When a session was begun but not yet entered, or random-player matching is on, the
            // session form is stopped and exitRequested makes ExitGame wait for it.
            // noExitToMainMenu is then set under the lock, and the exit path taken depends on
            // multiplayer mode.
            if((getBeginSet() && !getInMPSession()) || getPlayRandomPlayer())
            {
              httpSender.stop();  
              this.exitRequested = true;
              
            }
            
            synchronized (this) {
				this.noExitToMainMenu = true;
            }
            if(isMP())
            	this.ExitToMainMenu();
            else
            	this.ExitGame();
        } else if (c == Alert.DISMISS_COMMAND){
            Display.getDisplay(this).setCurrent(this.getSpaceCanvas());
        } else if (c == this.ReturnToMainCommand){
            // Outside a session, which break flag is set depends on whether random-player matching
            // was active. The session form is then stopped, an exit is marked and the app returns
            // to the main menu.
            if(!this.getInMPSession())
            {
                if(getPlayRandomPlayer()){
                    this.setBreakFromCheckCoop(true);
                 }
                else{
                    this.setBreakFromEnterID(true);
                }
                 
                
                
            }
            httpSender.stop();
            exitRequested = true;
            synchronized (this) {
				this.noExitToMainMenu = true;
            }
            this.ExitToMainMenu();
        }
        
    }
    
    /**
     * Prints the stack trace, then shows the class name, followed by a colon and the message when
     * there is one.
     */
    public void errorMsg(Exception ex){
        ex.printStackTrace();
        if (ex.getMessage() == null)
        	errorMsg(ex.getClass().getName());
        else
        	errorMsg(ex.getClass().getName()+":"+ex.getMessage());
    }
    
    /** Shows a form with an error message **/
    public void errorMsg(String message){
        // The alert stays until it is dismissed and sends its commands here, so dismissing it
        // returns to the canvas.
        Alert errorForm = new Alert("error",message,null,AlertType.ERROR);
        errorForm.setCommandListener(this);
        errorForm.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(errorForm);
    }
    
    /** this function saves the user's name and score to a RecordStore **/
    public void SaveGame(){
        // Builds a "name, score, difficulty" record from the name box, adds it to the high-score
        // store, and removes one record when the store then holds more than five.
        String scoreString;
        String nameString;
        String playerData;
        byte[] name;
        int difficulty;
        TextBox nameBox = spaceCanvas.getNameBox();
        nameString = nameBox.getString();
        name = nameString.getBytes();
        // Commas in the name become spaces because commas separate the fields; name A,B with score
        // 120 on difficulty 1 gives "A B, 120, Medium".
        for (int i=0;i<name.length;i++){
            if (name[i] == ',') 
                name[i] = ' ';
        }
        nameString = new String(name);
        scoreString = String.valueOf(spaceCanvas.getGameState().score);
        difficulty = difficultySelection.getDifficulty();
        playerData=nameString + ", " + scoreString;
        // A difficulty other than 0, 1 or 2 adds no label.
        switch (difficulty){
            case 0:
                playerData = playerData + ", Easy";
                break;
            case 1:
                playerData = playerData + ", Medium";
                break;
            case 2:
                playerData = playerData + ", Hard";
                break;
        }
        // The name box is cleared for the next entry.
        nameBox.delete(0, nameBox.size());
        
        try
        {
        	byte[] playerBytes = playerData.getBytes();
        	this.highScoreStore.addRecord(playerBytes, 0, playerBytes.length);
        }
        catch (RecordStoreNotOpenException ex)
        {ex.printStackTrace();}
        catch (RecordStoreFullException ex)
        {ex.printStackTrace();}
        catch (RecordStoreException ex)
        {ex.printStackTrace();}
        
        
        try
     	{
    	 int id = 0;
     	 // With six or more records, the id that the comparator-ordered enumeration returns next
     	 // is deleted.
     	 if(this.highScoreStore.getNumRecords()>5)
     	 {
     		 try
     	 	 {
     	 	  id = this.highScoreEnum.nextRecordId();	
     	 	 }
     		 catch(InvalidRecordIDException ex)
     		 {ex.printStackTrace();}
     		 try
     	 	 {
     	 	  this.highScoreStore.deleteRecord(id);	
     	 	 }
     		 catch(RecordStoreNotOpenException ex)
     		 {ex.printStackTrace();}
     		catch(InvalidRecordIDException ex)
     		 {ex.printStackTrace();}
     		catch(RecordStoreException ex)
     		{ex.printStackTrace();}
     	 }
     	}
     	catch (RecordStoreNotOpenException ex)
        {ex.printStackTrace();}
     	
    	
    	// Rebuild and reset make the enumeration reflect the added and deleted records and start
    	// again at the first one.
    	highScoreEnum.rebuild();
        highScoreEnum.reset();

    }
    
    public RecordStore getHighScoreRS(){
    	return(this.highScoreStore);
    }
    
    /**
     * Sets multiplayer mode and the selection flag before the socket thread starts, then hands
     * that thread to the game thread as its connector.
     */
    public void beginMPGame(){
    	this.setMP(true);
        this.setSelectionMade();
        socketThread = new SocketThread(this);
        socketThread.start();
        this.mainThread.setConnector(socketThread);
        spaceCanvas.getKeyStates();
    }

    public boolean isSoundSupported() {
        return soundSupported;
    }

    public void setSoundSupported(boolean soundSupported) {
        this.soundSupported = soundSupported;
    }
    
    public synchronized boolean isBreakFromEnterID(){
    	return this.breakFromEnterId;
    }
    
    public synchronized void setBreakFromEnterID(boolean breakFromEnterID)
    {
    	this.breakFromEnterId = breakFromEnterID;
    }
    
    public synchronized boolean isBreakFromCheckCoop(){
    	return this.breakFromCheckCoop;
    }
    
    public synchronized void setBreakFromCheckCoop(boolean breakFromCheckCoop){
    	this.breakFromCheckCoop = breakFromCheckCoop;
    }	


}
