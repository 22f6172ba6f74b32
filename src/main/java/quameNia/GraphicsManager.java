/*
 * Builds and runs every moving or animated object of a two-ship space shooter as a MIDP
 * LayerManager. The constructor loads images, using small variants on screens under 150 pixels in
 * either dimension, and fills a random tiled background. It also builds fixed-size pools of
 * sprites, appending them so that effects sit in front and scenery behind. createPlayerShip
 * (single player) or createShips (multiplayer, after setController) makes the ships, and
 * rebuildLayers then slots them between the effect pools and the scenery. updateFrame advances one
 * frame: latched input, scenery, spawns driven by chance and score or by controller messages,
 * collisions, then flames, shields and rings. hideAll resets the pools and boss bookkeeping
 * between games.
 */
package quameNia;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;


/**
 * As a LayerManager, it draws index 0 nearest the viewer, and each append() places the new layer
 * behind all earlier ones. The constructor's append order is therefore front to back, from the
 * explosions down to the tiled background appended last.
 */
public final class GraphicsManager extends LayerManager{
    
  /**
   * Static, so every instance shares one scroll origin; the constructor sets both to 0 and passes
   * those current values into each sprite it builds.
   */
  static public int scrollX;
  static public int scrollY;
  
  /**
   * Static screen size, rewritten by each constructor call; the constructor picks the full-size
   * image set only when both values are at least 150.
   */
  static public int screenWidth;
  static public int screenHeight;

  /**
   * Input latched between frames by setMoveX, setMoveY and setFireRequested; updateFrame hands all
   * three to steer() and zeroes them partway through the frame, so each request lasts one frame.
   */
  private int moveX = 0;
  private int moveY = 0;
  private int fireRequested = 0;
  
  /**
   * Only raises repositionPending; the next updateFrame clears it and relaunches earth and
   * atmosphere centered on the bottom edge of the screen.
   */
  public final void resetPositions(boolean ghosts) {    
    
    repositionPending = true;
    
    
  }
  
  private SpaceRocketDemo demo;     
  
  /**
   * Returns the field itself, so callers see and can change the four boss slots directly.
   */
  public final BossSprite [] getBosses() {
    return bosses;
  }
  
  public final GameStatus getStats() {
    return stats;
  }    
  
  /**
   * Synchronized decrement that spends one life and returns true only while extraLives is nonzero;
   * at zero it returns false and leaves the count unchanged. The constructor starts the count at
   * 0.
   */
  public synchronized final boolean consumeExtraLife() {
    if (extraLives != 0) {
      extraLives--;
      return true;
    }
    return false;
  }
  
  public final SpaceRocketSprite getPlayerShip() {
    return playerShip;
  }  
  
  public final SpaceRocketSprite getPartnerShip() {
    return partnerShip;
  }  
  
  final void setMoveX(int mx){
    moveX = mx;    
  }
  
    final void setMoveY(int my){
    moveY = my;
  }
  
  /**
   * Only sets the flag; updateFrame is the one place that resets it to 0, so several calls within
   * one frame still give a single fire request.
   */
  final void setFireRequested(){
    fireRequested = 1;
  }  
    
    
  /**
   * Local ship, made by createPlayerShip in single player or createShips in multiplayer;
   * updateFrame steers and collides it directly, so one of those must run before the first frame.
   */
  private SpaceRocketSprite playerShip;
  /**
   * Remote player's ship, created only in multiplayer; its position comes from controller messages
   * filtered through partnerAi.
   */
  private SpaceRocketSprite partnerShip;
  private EnemySprite[] enemies;
  /**
   * Every pool from here to strikeShotsB holds 16 sprites, and updateFrame walks several pools
   * with one index, so their lengths must stay equal. Pools ending in A go to the local ship,
   * those ending in B to the partner.
   */
  private RocketSprite[] playerBullets;
  private RocketSprite[] playerBulletsAlt;
  private RocketSprite[] partnerBullets;
  private RocketSprite[] partnerBulletsAlt;
  /**
   * Handed to every enemy and boss, so they all draw from this one set of 16 shots; each shot
   * keeps the random image and point value chosen at construction.
   */
  private RocketSprite[] enemyShots;
  private RocketSprite[] spreadShotsA;
  private RocketSprite[] leftShotsA;
  private RocketSprite[] rightShotsA;
  private RocketSprite[] strikeShotsA;
  private RocketSprite[] spreadShotsB;
  private RocketSprite[] leftShotsB;
  private RocketSprite[] rightShotsB;
  private RocketSprite[] strikeShotsB;
  private ExplosionSprite[] explosions;
  private BossSprite[] bosses;
  /**
   * Four slots, one per power-up image; in multiplayer the controller names a slot by this index.
   */
  private AsteroidSprite[] powerUps;
  private BoundedSprite[] stars;
  private BoundedSprite[] flames;
  private BoundedSprite[] shields;
  private BoundedSprite[] bossExplosions;
  private BoundedSprite[] planets;
  private BoundedSprite earth;
  private BoundedSprite atmosphere;
  private SmokeSprite[] smokeTrails;  
  private Sprite[] circles;
  /**
   * One flag per boss, set when single-player play spawns it; the count of leading true entries
   * also sets the enemy spawn rate. hideAll clears them for a new game.
   */
  private boolean[] bossSpawned;
  
     
  private ImageLoader[] planetImages;
  private ImageLoader[] bossImages;
  private ImageLoader[] enemyImages;
  private ImageLoader[] enemyShotImages;  
  private ImageLoader[] playerShotImages;
  private ImageLoader[] shootLeftImages; 
  private ImageLoader[] shootRightImages;
  private ImageLoader smokeImage;
  private ImageLoader earthImage;
  private ImageLoader atmosphereImage;
  private ImageLoader strikeImage;
  private ImageLoader spreadImage;
  private ImageLoader leftImage;
  private ImageLoader rightImage; 
  private ImageLoader playerImage;
  private ImageLoader partnerImage; 
  private ImageLoader explosionImage;
  private ImageLoader tileImage; 
  private ImageLoader boss1Image, bossNouImage, boss00Image;
  private ImageLoader boss01Image;
  private ImageLoader starImage;
  private ImageLoader flamesImage;  
  private ImageLoader shieldImage;
  private ImageLoader circleImage;   
  private ImageLoader [] powerUpImages;
  
  private int columns;
  private int rows;
  
  private TiledLayer backgroundLayer;
  
  private InputStream explodeStream, launchStream;
  
  /**
   * Both players are created once in the constructor; if either fails, demo is told sound is
   * unsupported, and updateFrame checks that before prefetching or starting explodePlayer.
   */
  private Player explodePlayer, launchPlayer;  
  
  private Random random;
  
  private GameStatus stats;
  
  /**
   * Multiplayer message source set by setController; createShips reads session coordinates from
   * it, so it must be set before that call.
   */
  private ConnectionThread controller;
    
  /**
   * Written by triggerDeathEffect and read-and-cleared by takeDeathFlag. Both are synchronized, so
   * a set that lands between the read and the clear cannot be lost.
   */
  private boolean deathFlag;
  
  /**
   * Set at the end of createShips and read through synchronized isReady.
   */
  private boolean ready;
  
  private int extraLives;
  
  /**
   * Slot index from the last controller target message; it is stored even when out of range, so
   * the extra-ready handling checks 0 to 3 again before using it.
   */
  private int currentPowerup = 0;
  
  /**
   * -1 means no boss has been launched by a controller message; updateFrame writes it under the
   * lock that getLaunchedBoss also takes.
   */
  private int currentBoss = -1;
  
  private Display display;
  
  /**
   * Raises the flag and shows ring 1, which updateFrame in multiplayer keeps on the partner ship
   * for three animation loops.
   */
  final synchronized void triggerDeathEffect() {
    deathFlag = true;
    circles[1].setVisible(true);    
  }
  
  /**
   * Read-and-clear under the lock: a true result is returned exactly once per triggerDeathEffect
   * call.
   */
  final synchronized boolean takeDeathFlag() {
    boolean state = deathFlag;
    deathFlag = false;
    return state;    
  }
  
  private PositionPredictor partnerAi;
  
  /**
   * Scratch pair reused for the partner's reported position, so no object is allocated each frame.
   */
  private IntPair tmpPoint = new IntPair();
  
  /**
   * Count how many full eight-frame loops each ring has shown; updateFrame hides a ring after
   * three loops and resets its counter.
   */
  private int circleCyclesA;
  private int circleCyclesB;
  
  /**
   * Last boss index acted on from a boss-killed message, so a repeated message does not fire the
   * same boss twice; hideAll sets it back to -1.
   */
  private int prevBoss = -1;
  
  /**
   * Shared by all planets: it grows once per visible planet per frame, and reaching 45 triggers
   * one planet update.
   */
  private int planetFrames;
  
  private boolean repositionPending;
  
  /**
   * No range check is made; valid indices are 0 to 3.
   */
  public final BossSprite getBoss(int i) {
    return this.bosses[i];
  }
  
  public final SpaceRocketDemo getDemo() {
    return demo;
  }
  
  /**
   * Frame counter for earth and atmosphere, which update once every 45 frames.
   */
  private int frames;
  
  /** Creates a new instance of GraphicsManager */
  public GraphicsManager(int vx, int vy, int w, int h, SpaceRocketDemo demo, GameStatus stats, GameScreen parent){            
    
    // Kept for the vibrate and flashBacklight calls made when a boss appears.
    display = parent.getDisplay();
    
    
    //Drawing vars.
    this.scrollX = 0;
    // Statics are written through this, so a later instance replaces the size seen by every reader
    // of GraphicsManager.screenWidth and screenHeight.
    this.scrollY = 0;
    this.screenWidth = w;
    this.screenHeight = h;
    
    this.extraLives = 0;
           
    
     // Both objects are needed later: demo for sound flags, image loading and error reporting, and
     // stats for bosses, enemies and every score update.
     if (demo != null) this.demo = demo;
    if (stats != null) this.stats = stats;    
       
    // Seeded from the clock, so tile layout, enemy looks and spawns differ each run.
    random = new Random(System.currentTimeMillis());
     
    // The view window starts at the origin and spans the whole screen.
    this.setViewWindow(0, 0, screenWidth, screenHeight);                              
    
     
      
     if (bossSpawned == null) {
       bossSpawned = new boolean[4];
       for (int i=0; i<bossSpawned.length; ++i) {
         bossSpawned[i] = false;
       }
     }
               
     // Sound data comes from JAR resources through getResourceAsStream.
     if (explodeStream == null && launchStream == null) {
       explodeStream = (this.getClass().getResourceAsStream("/explode.wav"));
       launchStream = (this.getClass().getResourceAsStream("/launch.wav"));
     }
     
     if (explodePlayer == null && launchPlayer == null) {
       // Sound is first marked supported, then turned off if either Player cannot be created; a
       // failure other than a MediaException is also reported through errorMsg.
       demo.setSoundSupported(true);         
     

     try {
     explodePlayer =  Manager.createPlayer(explodeStream, "audio/x-wav");
     launchPlayer  =  Manager.createPlayer(launchStream, "audio/x-wav");
     } catch (MediaException mex) {       
       demo.setSoundSupported(false);     
     } catch (Exception ex) {
       demo.setSoundSupported(false);  
       demo.errorMsg(ex);
     }
     }
                     
     // Most images below come as a full-size and a "_sm" file, and the full one is chosen only
     // when width and height are both at least 150. For example, a 176x140 screen gets the small
     // set.
     if (smokeImage == null) {
       if (screenWidth >= 150 && screenHeight >= 150) smokeImage = new ImageLoader("/smoke2.png", demo);
       else smokeImage = new ImageLoader("/smoke2_sm.png", demo);
     }          
     if (earthImage == null) earthImage = new ImageLoader("/earth.png",demo);      
     if (atmosphereImage == null) atmosphereImage = new ImageLoader("/atmosphere.png",demo);
     if (planetImages == null) {
       // Four planet slots but only two distinct images, each used for two slots.
       planetImages = new ImageLoader[4];
       if (screenWidth >= 150 && screenHeight >= 150) {     
       planetImages[0] = new ImageLoader("/planet0.png", demo);
       planetImages[1] = new ImageLoader("/planet1.png", demo);
       planetImages[2] = new ImageLoader("/planet0.png", demo);
       planetImages[3] = new ImageLoader("/planet1.png", demo);
       } else {
       planetImages[0] = new ImageLoader("/planet0_sm.png", demo);
       planetImages[1] = new ImageLoader("/planet1_sm.png", demo);
       planetImages[2] = new ImageLoader("/planet0_sm.png", demo);
       planetImages[3] = new ImageLoader("/planet1_sm.png", demo);
       }
     }
     // These images feed bossExplosions below; the boss sprites themselves use the boss1, bossNou,
     // boss00 and boss01 images.
     if (bossImages == null) {
       bossImages = new ImageLoader[4];
       if (screenWidth >= 150 && screenHeight >= 150) {       
       bossImages[0] = new ImageLoader("/miniboss0.png", demo);
       bossImages[1] = new ImageLoader("/miniboss1.png", demo);
       bossImages[2] = new ImageLoader("/miniboss2.png", demo);
       bossImages[3] = new ImageLoader("/miniboss3.png", demo);
       } else {
       bossImages[0] = new ImageLoader("/miniboss0_sm.png", demo);
       bossImages[1] = new ImageLoader("/miniboss1_sm.png", demo);
       bossImages[2] = new ImageLoader("/miniboss2_sm.png", demo);
       bossImages[3] = new ImageLoader("/miniboss3_sm.png", demo);
       }
     }
     
     if (circleImage == null) {
       if (screenWidth >= 150 && screenHeight >= 150) {    
       circleImage = new ImageLoader("/circle.png", demo);
       } else {
       circleImage = new ImageLoader("/circle_sm.png", demo);
       }
     }
     if (starImage == null) {           
           starImage = new ImageLoader("/star1.png", demo);
     }                      
     if (flamesImage == null) {  
         if (screenWidth >= 150 && screenHeight >= 150) {     
           flamesImage = new ImageLoader("/flames.png", demo);
         } else {
           flamesImage = new ImageLoader("/flames_sm.png", demo);
         }
     }  
     if (boss1Image == null) {     
         if (screenWidth >= 150 && screenHeight >= 150) {    
           boss1Image = new ImageLoader("/boss1ff.png",demo);
         } else {
           boss1Image = new ImageLoader("/boss1ff_sm.png", demo);
         }
       }
     if (bossNouImage == null) {
       if (screenWidth >= 150 && screenHeight >= 150) {    
         bossNouImage = new ImageLoader("/bossnou.png",demo);
       } else {
        bossNouImage = new ImageLoader("/bossnou_sm.png", demo);
       }
     }
     if (boss00Image == null) {
         if (screenWidth >= 150 && screenHeight >= 150) {    
           boss00Image = new ImageLoader("/boss00.png",demo);
         } else {
           boss00Image = new ImageLoader("/boss00_sm.png",demo);
         }
     }
     
      if (boss01Image == null) {
         if (screenWidth >= 150 && screenHeight >= 150) {    
           boss01Image = new ImageLoader("/boss01.png",demo);
         } else {
           boss01Image = new ImageLoader("/boss01_sm.png",demo);
         }
     }
      
        // Slot order matters: slot i is later built with i+1 as its last argument, and
        // updateFrame's pickup switch handles the values 1 to 4.
        if (powerUpImages == null) {
         powerUpImages = new ImageLoader[4];
         if (screenWidth >= 150 && screenHeight >= 150) {
         powerUpImages[0] = new ImageLoader("/1upd.png",demo);
         powerUpImages[1] = new ImageLoader("/strikethrough3.png", demo);
         powerUpImages[2] = new ImageLoader("/multi2.png",demo);
         powerUpImages[3] = new ImageLoader("/shield1.png",demo);
         } else {
         powerUpImages[0] = new ImageLoader("/1upd_sm.png",demo);
         powerUpImages[1] = new ImageLoader("/strikethrough3_sm.png", demo);
         powerUpImages[2] = new ImageLoader("/multi2_sm.png",demo);
         powerUpImages[3] = new ImageLoader("/shield1_sm.png",demo);
         }
       }      
      
        if (shieldImage == null) {
          if (screenWidth >= 150 && screenHeight >= 150) {    
            shieldImage = new ImageLoader("/shield2.png", demo);
          } else {
            shieldImage = new ImageLoader("/shield2_sm.png", demo);
          }
        }
        
        if (spreadImage == null) {
          if (screenWidth >= 150 && screenHeight >= 150) {    
            spreadImage = new ImageLoader("/multishoot.png", demo);
          } else {
            spreadImage = new ImageLoader("/multishoot_sm.png", demo);
          }
        }     
        
        if (leftImage == null) {
          if (screenWidth >= 150 && screenHeight >= 150) {    
            leftImage = new ImageLoader("/multishootleft.png", demo);
          } else {
            leftImage = new ImageLoader("/multishootleft_sm.png", demo);
          }
        }                          
        
        if (rightImage == null) {
          if (screenWidth >= 150 && screenHeight >= 150) {    
            rightImage = new ImageLoader("/multishootright.png", demo);
          } else {
            rightImage = new ImageLoader("/multishootright_sm.png", demo);
          }
        }
        
        if (strikeImage == null) {
        if (screenWidth >= 150 && screenHeight >= 150) {    
        strikeImage = new ImageLoader("/strikethrough2.png",demo);
        } else {
        strikeImage = new ImageLoader("/strikethrough2_sm.png",demo);
        }
      }
    if (tileImage == null) {
    tileImage = new ImageLoader("/tiledback3.png", demo);
    }

    if (backgroundLayer == null) {

      // Rows and columns round up so the 32-pixel tiles cover the whole screen. On a 176x208
      // screen, 176 % 32 = 16 gives 6 columns and 208 % 32 = 16 gives 7 rows.
      int overflowY = screenHeight % 32;
      int overflowX = screenWidth % 32;
      if (overflowY > 0) rows = screenHeight / 32 + 1;
      else  rows = screenHeight / 32;
      if (overflowX > 0) columns = screenWidth / 32 + 1;
      else columns = screenWidth / 32;
      backgroundLayer = new TiledLayer(columns, rows, tileImage.getImage(), 32, 32);
      int rand;
      for (int y=0; y<rows;++y) {
        for (int x=0;x<columns;++x) {
          // TiledLayer treats cell value 0 as empty, so the random 0-3 is shifted to the tiles
          // 1-4.
          rand = random.nextInt(4);
          rand = rand + 1;
          backgroundLayer.setCell(x, y, rand);
        }
      }
      
    }

    // Explosions are appended first, so they draw over every later layer. At most 16 show at once,
    // and a request made while all are visible places nothing.
    if (explosions == null && explosionImage == null) {
        if (screenWidth >= 150 && screenHeight >= 150) {    
        explosionImage = new ImageLoader("/explosion.png",demo);
        } else {
        explosionImage = new ImageLoader("/explosion_sm.png", demo);
        }
        explosions = new ExplosionSprite[16];
        for (int i=0; i<explosions.length;++i) {
          explosions[i] = new ExplosionSprite(explosionImage.getImage());

          this.append(explosions[i]);
        }
      }

    if (enemies == null && enemyShots == null) {
        enemyImages = new ImageLoader[4];
        if (screenWidth >= 150 && screenHeight >= 150) {    
        enemyImages[0] = new ImageLoader("/enemy03.png",demo);
        enemyImages[1] = new ImageLoader("/enemy00.png",demo);
        enemyImages[2] = new ImageLoader("/enemy01.png",demo);
        enemyImages[3] = new ImageLoader("/enemy02.png",demo);
        } else {
        enemyImages[0] = new ImageLoader("/enemy03_sm.png", demo);
        enemyImages[1] = new ImageLoader("/enemy00_sm.png", demo);
        enemyImages[2] = new ImageLoader("/enemy01_sm.png", demo);
        enemyImages[3] = new ImageLoader("/enemy02_sm.png", demo);

        }
       enemyShotImages = new ImageLoader[4];
       if (screenWidth >= 150 && screenHeight >= 150) {    
       enemyShotImages[0] = new ImageLoader("/enemyshot0.png", demo);
       enemyShotImages[1] = new ImageLoader("/enemyshot1.png", demo);
       enemyShotImages[2] = new ImageLoader("/enemyshot2.png", demo);
       enemyShotImages[3] = new ImageLoader("/enemyshot3.png", demo);
       } else {
       enemyShotImages[0] = new ImageLoader("/enemyshot0_sm.png", demo);
       enemyShotImages[1] = new ImageLoader("/enemyshot1_sm.png", demo);
       enemyShotImages[2] = new ImageLoader("/enemyshot2_sm.png", demo);
       enemyShotImages[3] = new ImageLoader("/enemyshot3_sm.png", demo);
       }
       playerShotImages = new ImageLoader[1];
       if (screenWidth >= 150 && screenHeight >= 150) {    
       playerShotImages[0] = new ImageLoader("/playershoot.png",demo);
       } else {
       playerShotImages[0] = new ImageLoader("/playershoot_sm.png",demo);
       }
       shootLeftImages = new ImageLoader[1];
       if (screenWidth >= 150 && screenHeight >= 150) {    
       shootLeftImages[0] = new ImageLoader("/shootleft.png",demo);
       } else {
       shootLeftImages[0] = new ImageLoader("/shootleft_sm.png",demo);
       }

       shootRightImages = new ImageLoader[1];
       if (screenWidth >= 150 && screenHeight >= 150) {    
       shootRightImages[0] = new ImageLoader("/shootright.png",demo);
       } else {
       shootRightImages[0] = new ImageLoader("/shootright_sm.png",demo);
       }

       // The ring image is a strip of eight equal frames, hence width / 8. Ring 0 marks the local
       // ship after an eject message and ring 1 the partner after triggerDeathEffect; both start
       // hidden.
       circles = new Sprite[2];
       
       for (int i=0; i<circles.length;++i) { 
         circles[i] = new Sprite(circleImage.getImage(), circleImage.getImage().getWidth() / 8, circleImage.getImage().getHeight());
         circles[i].setVisible(false);
         this.append(circles[i]);
       }
              
       // Index 0 follows the local ship and index 1 the partner, the same split as for flames
       // below.
       shields = new BoundedSprite[2];
       for (int i=0; i<shields.length;++i) {
         shields[i] = new BoundedSprite(shieldImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 10, null,null,null);
         shields[i].setVisible(false);
         this.append(shields[i]);
       }         
      
       
       flames = new BoundedSprite[2];
       for (int i=0;i<flames.length;++i) {
         flames[i] = new BoundedSprite(flamesImage.getImage(),this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 4, null,null,null);
         flames[i].setVisible(false);
         this.append(flames[i]);
       }

       

       // Built before the power-ups, which receive this array as their explosions at the end of
       // the constructor.
       if (smokeTrails == null) {
       smokeTrails = new SmokeSprite[16];
       for (int i=0; i<smokeTrails.length;++i) {
         smokeTrails[i] = new SmokeSprite(smokeImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 12);

         this.append(smokeTrails[i]);
       }
       }

       if (powerUps == null) {
       powerUps = new AsteroidSprite[4];
        for (int i=0; i<powerUps.length; ++i) {
          
          // Each slot gets its own image and the value i+1, so slots 0-3 carry 1-4.
          powerUps[i] = new AsteroidSprite(powerUpImages[i].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 1, 10L, i+1);
          this.append(powerUps[i]);
        }
       }

       // Player bullets start destroyed, so none shows until the ship fires.
       this.playerBullets = new RocketSprite[16];
       for (int i=0; i<playerBullets.length; ++i) {
         playerBullets[i] = new RocketSprite(this.shootLeftImages[0].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true, 8, powerUps, demo, this.explosions);
         playerBullets[i].setDestroyed(true);
         this.append(playerBullets[i]);
       }

       this.playerBulletsAlt = new RocketSprite[16];
       for (int i=0; i<playerBulletsAlt.length;++i) {
         playerBulletsAlt[i] = new RocketSprite(this.shootRightImages[0].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true, 8, powerUps, demo, this.explosions);
         playerBulletsAlt[i].setDestroyed(true);
         this.append(playerBulletsAlt[i]);
       }
       
       // A and B pools share images and values; only the ship each pool is later handed to
       // differs.
       this.spreadShotsA = new RocketSprite[16];
       this.spreadShotsB = new RocketSprite[16];
       for (int i=0; i<spreadShotsA.length; ++i) {          
          spreadShotsA[i] = new RocketSprite(this.spreadImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);          
          this.append(spreadShotsA[i]);
          
          spreadShotsB[i] = new RocketSprite(this.spreadImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);          
          this.append(spreadShotsB[i]);          
       } 
       
        this.leftShotsA = new RocketSprite[16];
        this.leftShotsB = new RocketSprite[16];
        for (int i=0; i<leftShotsA.length; ++i) {          
          leftShotsA[i] = new RocketSprite(this.leftImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);          
          this.append(leftShotsA[i]);
          leftShotsB[i] = new RocketSprite(this.leftImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);                    
          this.append(leftShotsB[i]);                    
       }      
       
        
        this.rightShotsA = new RocketSprite[16];
        this.rightShotsB = new RocketSprite[16];
        for (int i=0; i<rightShotsA.length; ++i) {                    
          rightShotsA[i] = new RocketSprite(this.rightImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);          
          this.append(rightShotsA[i]);
          
          rightShotsB[i] = new RocketSprite(this.rightImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,1, powerUps, demo, this.explosions);          
          this.append(rightShotsB[i]);
          
       }   
       
       this.strikeShotsA = new RocketSprite[16];
       this.strikeShotsB = new RocketSprite[16];
        for (int i=0; i<strikeShotsA.length; ++i) {
          // Strike shots are built piercing and with value 4, against 1 for the other multi-shot
          // pools.
          strikeShotsA[i] = new RocketSprite(this.strikeImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,4, powerUps, demo, this.explosions);                                        
          strikeShotsA[i].setPiercing(true);
          this.append(strikeShotsA[i]);
        
          strikeShotsB[i] = new RocketSprite(this.strikeImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true,4, powerUps, demo, this.explosions);                                        
          strikeShotsB[i].setPiercing(true);
          this.append(strikeShotsB[i]);
        }
        
       
       
       this.enemyShots = new RocketSprite[16];
       for (int i=0; i<enemyShots.length;++i) {
         // The random type fixes both image and points for the whole game: type 0 is worth 4 and
         // types 1-3 are worth 1.
         int type = random.nextInt(4);
         int points = 0;
         switch (type) {
           case 0:
             points = 4;
             break;
           case 1:
             points = 1;
             break;
           case 2:
             points = 1;
             break;
           case 3:
             points = 1;
             break;
           default:
             points = 1;
             break;
         }
         
         enemyShots[i] = new RocketSprite(enemyShotImages[type].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, false, points, this.powerUps, demo, this.explosions);

         this.append(enemyShots[i]);
       }

       // Bosses must exist before bossExplosions below, which links each boss to its matching
       // explosion sprite through setBounds. Each boss also receives this manager, the shared shot
       // pool and stats.
       if (bosses == null) {
       bosses = new BossSprite[4];
       bosses[0] = new BossSprite(this.boss1Image.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions, this.enemyShots, this.powerUps, 4, this, 20, stats);

       this.append(bosses[0]);

       bosses[1] = new BossSprite(this.bossNouImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions, this.enemyShots, this.powerUps, 3, this, 30, stats);
       this.append(bosses[1]);

       bosses[2] = new BossSprite(this.boss00Image.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions, this.enemyShots, this.powerUps, 4, this, 40, stats);
       this.append(bosses[2]);

       bosses[3] = new BossSprite(boss01Image.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions,this.enemyShots, this.powerUps, 1, this, 60, stats);
       this.append(bosses[3]);
       }
       
       // Eight enemies; a roll of 0 (about one in four) uses the first image and value 3, any
       // other roll r uses image r and value 1.
       this.enemies = new EnemySprite[8];

       for (int i=0; i<enemies.length; ++i) {
         int r = random.nextInt(4);
         if (r == 0) {
            enemies[i] = new EnemySprite(this.enemyImages[0].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions, this.enemyShots, this.powerUps, this.demo, 3, this.stats);
         } else {
         enemies[i] = new EnemySprite(this.enemyImages[r].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, this.explosions, this.enemyShots, this.powerUps, this.demo, 1, this.stats);
         }

         this.append(enemies[i]);
       }


        if (playerImage == null) {
        if (screenWidth >= 150 && screenHeight >= 150) {
        playerImage = new ImageLoader("/player.png",demo);
        } else {
        playerImage = new ImageLoader("/player_sm.png",demo);
        }
       }
       if (partnerImage == null) {
       if (screenWidth >= 150 && screenHeight >= 150) {
       partnerImage = new ImageLoader("/Image2.png",demo);
       } else {
       partnerImage = new ImageLoader("/Image2_sm.png",demo);
       }
       }

       // Partner pools are built in either mode, so updateFrame can index them whenever mp is
       // true.
       if (this.partnerBullets == null) {
         this.partnerBullets = new RocketSprite[16];
         for (int i=0; i<partnerBullets.length; ++i) {
           this.partnerBullets[i] = new RocketSprite(shootLeftImages[0].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true, 8, powerUps, demo, explosions);
           this.partnerBullets[i].setDestroyed(true);
           this.append(partnerBullets[i]);
         }
       }

       if (this.partnerBulletsAlt == null) {
       this.partnerBulletsAlt = new RocketSprite[16];
       for (int i=0; i<partnerBulletsAlt.length;++i) {
         this.partnerBulletsAlt[i] = new RocketSprite(shootRightImages[0].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, true, 8, powerUps, demo, explosions);

         this.partnerBulletsAlt[i].setDestroyed(true);
         this.append(partnerBulletsAlt[i]);
       }
       }

       // Boss explosion i is tied to boss i, so both arrays must keep four entries in the same
       // order.
       if (bossExplosions == null) {
       bossExplosions = new BoundedSprite[4];
       for (int i=0; i<bossExplosions.length;++i) {
          bossExplosions[i] = new BoundedSprite(this.bossImages[i].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 3, null, null, null);
          bossExplosions[i].setVisible(false);
          bosses[i].setBounds(bossExplosions[i]);
          this.append(bossExplosions[i]);
       }
       }

       // Scenery is appended after all sprites and just before the background, so it draws behind
       // them. rebuildLayers removes and re-appends exactly these layers.
       if (planets == null) {
       planets = new BoundedSprite[4];
       for (int i=0;i<planets.length;++i) {
         planets[i] = new BoundedSprite(this.planetImages[i].getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 1, null, null, null);
         this.append(planets[i]);
       }
       }
       if (earth == null) {
       earth = new BoundedSprite(this.earthImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 1, null, null, null);
       this.append(earth);
       }
       if (atmosphere == null) {
       atmosphere = new BoundedSprite(this.atmosphereImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 1, null, null, null);
       this.append(atmosphere);
       }
       if (stars == null) {
       stars = new BoundedSprite[32];
       for (int i=0;i<stars.length;++i) {
         stars[i] = new BoundedSprite(starImage.getImage(), this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, 1, null, null, null);
         this.append(stars[i]);
       }
       }

       // Runs only after both smokeTrails and powerUps exist.
       for (int i=0; i<this.powerUps.length;++i) {
         this.powerUps[i].setExplosions(smokeTrails);
       }

       // Appended last, so the tiles sit behind everything.
       this.append(backgroundLayer);
       
  }    
  }
  
    /**
     * Inserts the ships into the layer stack. Scenery and background are removed, the ships
     * appended behind every effect pool, and the scenery re-appended behind the ships. The partner
     * is added only in multiplayer. playerShip must already exist, since it is appended and made
     * visible without a check.
     */
    public final void rebuildLayers() {    
      
      this.remove(backgroundLayer);
      for (int i=0;i<stars.length; ++i) {
        this.remove(stars[i]);
      }
            
      this.remove(atmosphere);
      this.remove(earth);
      for (int i=0;i<planets.length; ++i) {
        this.remove(planets[i]);
      }
      
      this.append(playerShip);
      playerShip.setVisible(true);
      if (demo.isMP()) {
        this.append(partnerShip);
        partnerShip.setVisible(true);
      }      
      
      for (int i=0; i<planets.length; ++i) {
        this.append(planets[i]);
      }            
      this.append(earth);
      this.append(atmosphere);
      for (int i=0;i<stars.length; ++i) {
        this.append(stars[i]);
      }
      // Re-appending the background last keeps it at the very back.
      this.append(backgroundLayer);    
            
    }
    
    
    /**
     * Single player only, and only when no ship exists yet: the ship starts centered horizontally
     * and two-thirds down. On a 176x208 screen that is x = 88 and y = 416 / 3 = 138.
     */
    public final void createPlayerShip() {
      if (playerShip == null && !demo.isMP()) playerShip = new SpaceRocketSprite(screenWidth >> 1, (screenHeight << 1) / 3, playerImage.getImage(), playerBullets, playerBulletsAlt, spreadShotsA, leftShotsA, rightShotsA, strikeShotsA, this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, launchPlayer, this.flames[0], this);
    }
    
    
    /**
     * A null argument only prints a message and keeps any controller set before.
     */
    public final void setController(ConnectionThread ct) {
      if (ct != null) {
        controller = ct;
      } else {
        System.out.println("ct == null in GraphicsManager");
      }
    }
    
    /**
     * Multiplayer counterpart of createPlayerShip, run under the manager's lock. The local ship is
     * placed at the controller's session width and height values, and the partner at its session
     * start values with a PositionPredictor of its own. ready becomes true even when mp is false
     * and nothing is created.
     */
    public final void createShips() {
      synchronized(this) {
      if (playerShip == null && demo.isMP()) {
      playerShip = new SpaceRocketSprite(controller.getSessionWidth(), controller.getSessionHeight(), playerImage.getImage(), playerBullets, playerBulletsAlt, spreadShotsA, leftShotsA, rightShotsA, strikeShotsA, this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, launchPlayer, flames[0], this);       
      }        
      
      if (partnerShip == null && demo.isMP()) {
      this.partnerShip = new SpaceRocketSprite(controller.getSessionStartX(), controller.getSessionStartY(), partnerImage.getImage(), partnerBullets, partnerBulletsAlt, spreadShotsB, leftShotsB, rightShotsB, strikeShotsB, this.scrollX, this.screenWidth, this.scrollY, this.screenHeight, launchPlayer, flames[1], this);
      partnerAi = new PositionPredictor(partnerShip);
      }
      
      ready = true;
    }
    }
    
    public final synchronized boolean isReady() {
      return ready;
    }
    
    /**
     * Resets a game. It deactivates or hides ships, enemies, shots, effects and scenery, and
     * clears bossSpawned so single-player bosses can spawn again. Each pool is null-checked before
     * use.
     */
    final void hideAll() {
      if (playerShip != null) playerShip.deactivate();
      if (partnerShip != null && demo.isMP()) partnerShip.deactivate();
           
      if (enemies != null) {
        for (int i=0; i<enemies.length;++i) {
          enemies[i].setVisible(false);
        }
      }
      
      if (enemyShots != null) {
        for (int i=0; i<enemyShots.length;++i) {
          enemyShots[i].deactivate();
        }
      }
      
      
      if (partnerBullets != null) {
        for(int i=0;i<partnerBullets.length;++i) {
          partnerBullets[i].deactivate();
        }
      }
      
      if (partnerBulletsAlt != null) {
        for (int i=0;i<partnerBulletsAlt.length;++i) {
          partnerBulletsAlt[i].deactivate();
        }
      }
      
      
      if (playerBullets != null) {
        for(int i=0;i<playerBullets.length;++i) {
          playerBullets[i].deactivate();
        }
      }
      
      if (playerBulletsAlt != null) {
        for (int i=0;i<playerBulletsAlt.length;++i) {
          playerBulletsAlt[i].deactivate();
        }
      }
      
      if (spreadShotsA != null) {
        for (int i=0; i<spreadShotsA.length;++i) {
          spreadShotsA[i].setVisible(false);
        }
      }
      
      if (leftShotsA != null) {
        for (int i=0; i<leftShotsA.length;++i) {
          leftShotsA[i].setVisible(false);
        }
      }
      
      if (rightShotsA != null) {
        for (int i=0; i<rightShotsA.length;++i) {
          rightShotsA[i].setVisible(false);
        }
      }
      
      if (strikeShotsA != null) {
        for (int i=0; i<strikeShotsA.length;++i) {
          this.strikeShotsA[i].setVisible(false);
        }
      }
      
      if (explosions != null) {
        for(int i=0; i<explosions.length;++i) {
          explosions[i].setVisible(false);
        }
      }
      
      
      if (bosses != null) {
        for (int i=0; i<bosses.length; ++i) {            
            bosses[i].deactivate();
         }
      }
      
      // Both back to -1, so a new game accepts any boss index from the controller.
      currentBoss = -1;
      prevBoss = -1;
      if (powerUps != null) {
        for (int i=0; i<powerUps.length; ++i) {
          powerUps[i].setVisible(false);
        }
      }
      if (bossSpawned != null) {
        for (int i=0; i<bossSpawned.length; ++i) {
          bossSpawned[i] = false;
        }
      }
      
      if (circles != null) {
        for (int i=0; i<circles.length;++i) {
          circles[i].setVisible(false);
        }
      }
      
      if (flames != null) {
        for (int i=0;i<flames.length;++i) {
          flames[i].deactivate();
        }
      }
      
      if (shields != null) {
        for (int i=0;i<shields.length;++i) {
          shields[i].deactivate();
        }
      }
      
      if (bossExplosions != null) {
        for (int i=0; i<bossExplosions.length;++i) {
          bossExplosions[i].deactivate();
        }
      }
      
      if (planets != null) {
        for (int i=0;i<planets.length;++i) {
          planets[i].deactivate();
        }
      }
      if (earth != null) earth.deactivate();
      if (atmosphere != null) atmosphere.deactivate();
      
      if (smokeTrails != null) {
        for (int i=0; i<smokeTrails.length; ++i) {
          smokeTrails[i].deactivate();
        }
      }
      
    }
    
    /**
     * lives serves as the life count. Once it reaches 0 the call returns at once, so
     * livesLost stops growing after game over.
     */
    public final synchronized void onPlayerHit(boolean mp, boolean effect) {
      // With one life left, a hit drops lives to 0, counts one livesLost and hides the ship.
      if (stats.lives > 0) --stats.lives;
      else return;
              
            stats.livesLost++;
            
            if (effect) {
              // Only the first free explosion is used; when all 16 are showing, the hit still
              // counts but no blast appears.
              IntPair spawnPoint = playerShip.getHitPoint();
              for (int i=0;i<explosions.length;++i) {
                if (!explosions[i].isVisible()) {
                  explosions[i].place(spawnPoint.firstValue, spawnPoint.secondValue);                  
                  break;
                }                
              }
              
            }
            
            //Game over:
            if (stats.lives == 0) {
              playerShip.setVisible(false);              
            }             
            
             // In multiplayer the ship also records the hit, including on the final life.
             if (mp) {
               playerShip.addPendingHit();
             }
    }
    
    public final synchronized int getLaunchedBoss() {
      return currentBoss;
    }
    
    /**
     * Advances the game one frame in a fixed order: input, scenery, multiplayer messages, bosses,
     * power-ups, enemies and shots, then attached effects. Everything sits in one try block, so
     * any exception ends the frame at that point. A MediaException only prints; anything else goes
     * to demo.errorMsg.
     */
    final void updateFrame(){
    boolean mp = demo.isMP();
    try {
      
      // Steering is skipped on the start screen and once no lives remain.
      if(!stats.onStartScreen && stats.lives != 0){
        this.playerShip.steer(moveX, moveY, fireRequested);
      }
      
      // Prefetching each frame keeps the explosion sound ready for start() at the end of the
      // frame.
      if (demo.isSoundSupported()) explodePlayer.prefetch();
       
       
       for (int i=0;i<smokeTrails.length; ++i) {
          if (smokeTrails[i].isVisible()) {
            smokeTrails[i].update();
          }
        }                            
            

       
       // One-shot: clearing the flag first means each resetPositions call relaunches once. Both
       // sprites are centered at the bottom; a 64-pixel earth on a 176-wide screen starts at x =
       // 88 - 32 = 56.
       if (repositionPending) {
       repositionPending = false;
       earth.launch((screenWidth >> 1) - (earth.getWidth() >> 1), screenHeight - earth.getHeight(), 0, 1);
       atmosphere.launch((screenWidth >> 1) - (atmosphere.getWidth() >> 1), screenHeight - atmosphere.getHeight(), 0, 1);       
       }
       
       // The counter wraps at 45, so earth and atmosphere move once every 45 frames.
       if (++frames == 45) {
        frames = 0;
        if (earth.isVisible()) earth.update();
        if (atmosphere.isVisible()) atmosphere.update();
       }                     
       
       // A 1-in-10 roll each frame brings in the first hidden star; with all 32 visible the roll
       // does nothing.
       int e_rand = random.nextInt(10);
       if (e_rand == 0) {
         for(int i=0;i<this.stars.length;++i) {
           if (!this.stars[i].isVisible()) {              
              this.stars[i].spawnRandom();
              break;
           }
         }
       }
       for (int i=0;i<this.stars.length;++i) {
         if (this.stars[i].isVisible()) this.stars[i].update();
       }
       
       // A new planet may only appear while none is on screen.
       boolean noPlanetVisible = true;
       for (int i=0; i<planets.length; ++i) {
         if (planets[i].isVisible()) {
           noPlanetVisible = false;
           break;
         }
       }
       
       // Even with no planet showing, a new one needs a 1-in-30 roll, and the slot is picked at
       // random.
       if (noPlanetVisible && random.nextInt(30) == 0) {
         this.planets[random.nextInt(4)].spawnWithSpread(3,1);
       }
       
       // Spawning waits until no planet is visible, so this check sees at most one planet, which
       // moves once per 45 frames.
       for (int i=0;i<planets.length;++i) {
         if (planets[i].isVisible()) {
           ++planetFrames;
           if (planetFrames == 45) {
            planets[i].update();
            planetFrames = 0;
           }
         }
       }
       
       
       
      // In multiplayer a ship with no lives is hidden every frame until an eject message revives
      // it.
      if (mp && playerShip != null) {        
        if (stats.lives == 0) {
          playerShip.setVisible(false);
        }
      }
      
      // An eject message revives a dead local ship by resetting and showing it, adds a life up to
      // the cap of 15, and shows ring 0 around the ship.
      if (mp && this.controller != null && this.controller.takeEject()) {
        if (stats.lives == 0) {
          playerShip.deactivate();
          playerShip.setVisible(true);
        }
        
        if (stats.lives < 15) stats.lives++;
        
        this.circles[0].setVisible(true);
      }
      
       // For each visible boss the pools are tried in a fixed order, and the search stops at the
       // first pool that lands a hit, so a boss takes at most one hit per frame. Hits from local
       // pools (player = true) add to score. While the ship touches a boss, it loses a life every
       // frame.
       for (int k=0;k<bosses.length;++k) {
         boolean bossHit = false;
         if (bosses[k].isVisible()) {
         
         bosses[k].update();     
         
            bossHit = this.checkBossHits(this.playerBullets, true,k);
            if (!bossHit) bossHit = this.checkBossHits(this.playerBulletsAlt, true, k);
            if (!bossHit) bossHit = this.checkBossHits(this.spreadShotsA, true, k);
            if (!bossHit) bossHit = checkBossHits(this.leftShotsA, true, k);
            if (!bossHit) bossHit = checkBossHits(this.rightShotsA, true,k);
            if (!bossHit) bossHit = checkBossHits(this.strikeShotsA, true, k);
            if (!bossHit) bossHit = checkBossHits(this.partnerBullets, false, k);
            if (!bossHit) bossHit = checkBossHits(this.partnerBulletsAlt, false,k);
            if (!bossHit) bossHit = checkBossHits(this.spreadShotsB, false,k);
            if (!bossHit) bossHit = checkBossHits(this.leftShotsB, false,k);
            if (!bossHit) bossHit = checkBossHits(this.rightShotsB, false,k);
            if (!bossHit) bossHit = checkBossHits(this.strikeShotsB, false,k);            
            
            if(playerShip.collideWithSprite(bosses[k])) {
            onPlayerHit(mp, true);
            }
        }
         
       }
      
      
      int killedBoss;
      
      // A boss-killed message names a boss index; fire() runs on it only if the index is 0-3 and
      // differs from the last one handled. The else branch prints for a repeated index as well as
      // for one outside 0-3.
      if (mp && this.controller != null &&  (this.controller.takeBossKilled())) {
        killedBoss = this.controller.takeAck();
        if (killedBoss >= 0 && killedBoss < 4 && prevBoss != killedBoss) {
          
            bosses[killedBoss].fire();
             System.out.println("Boss: " + killedBoss + " has been killed");    
             prevBoss = killedBoss;          
        }
        else System.out.println("killedBoss out of range: " + killedBoss);
      }
      
      // Single-player bosses appear by score, each once per game and only after every earlier boss
      // isDead: 20 for the first, then 60, 120 and 200. Vibration follows the sound setting; the
      // backlight flash always happens.
      if (!mp && stats.score >= 20 && !bosses[0].isActive() && !bossSpawned[0]) {
        bosses[0].spawnRandom();        
        bossSpawned[0] = true;
        if (this.demo.getSoundOn()) display.vibrate(500);
        display.flashBacklight(500);
      }
      
      if (!mp && stats.score >= 60 && !bosses[1].isActive() && !bossSpawned[1] && bosses[0].isDead()) {
        bosses[1].spawnRandom();
        bossSpawned[1] = true;
        if (this.demo.getSoundOn()) display.vibrate(500);
        display.flashBacklight(500);
      }
      
      if (!mp && stats.score >= 120  && !bosses[2].isActive() && !bossSpawned[2] && bosses[0].isDead() && bosses[1].isDead()) {
        bosses[2].spawnRandom();
						bossSpawned[2] = true;
                        if (this.demo.getSoundOn()) display.vibrate(500);
                        display.flashBacklight(500);
      }
      
      if (!mp && stats.score >= 200 && !bosses[3].isActive() && !bossSpawned[3] && bosses[0].isDead() && bosses[1].isDead() && bosses[2].isDead()) {
        bosses[3].spawnRandom();
						bossSpawned[3] = true;
                        if (this.demo.getSoundOn()) display.vibrate(500);
                        display.flashBacklight(500);
      }                             
      
      // On a 1-in-20 roll, every visible boss fires in the same frame.
      int rand = random.nextInt(20);
      if (rand == 0) {
         for (int i = 0; i<bosses.length; ++i) {            
            if (bosses[i].isVisible()) {
              
            bosses[i].fireShots();
	    }
	 }
      }
      
      for (int i=0; i<powerUps.length;++i){
        if (powerUps[i].isVisible()) powerUps[i].update();
      }
      
      int iAsteroid;
      
      // Single player spawns power-ups itself: a 1-in-75 roll picks a random slot, and nothing
      // happens if that slot is already showing. In multiplayer, slots appear only through
      // controller target messages.
      if (!mp) {
        int rand2 = random.nextInt(75);
        if (rand2 == 0) {
          iAsteroid = random.nextInt(4);
          if (!powerUps[iAsteroid].isVisible()) {
            powerUps[iAsteroid].spawnRandom();
          }
        }
      }     
      
      
      if (this.playerShip != null) {
       
        for(int i=0; i<powerUps.length;++i){          
          if (powerUps[i].isVisible()) {
            // A result of 0 means no pickup. Any other value becomes a pending action on the ship,
            // counts in powerupsTaken and selects a case below.
            int powerUpKind = powerUps[i].hitShip(this.playerShip);

            if (powerUpKind != 0) {
              this.playerShip.setPendingAction(powerUpKind);
              stats.powerupsTaken++;
              
              switch (powerUpKind) {
              case 1:                             
                // Value 1 adds a life, capped at 15.
                if (stats.lives < 15) ++stats.lives;                                                  
                break;
              case 2:
                // Value 2 starts side fire and shows frame 1. In multiplayer it enrages only the
                // boss launched by the controller; in single player it enrages the first boss
                // whose isDead() is false.
                if (mp) {
                      if (currentBoss >= 0 && currentBoss < 4) bosses[currentBoss].enrage();
                      else System.out.println("CurrentBoss: " + currentBoss);
                      playerShip.startSideFire();
                      playerShip.setFrame(1);
                } else {
                  playerShip.startSideFire();
                  playerShip.setFrame(1);
                  for (int q=0;q<bosses.length;++q) {
                  if (!bosses[q].isDead()) {
                    bosses[q].enrage();
                    break;
                    }
                  }
                  
                }
                break;
              case 3:                
                playerShip.startCenterFire();                
                this.playerShip.setFrame(2);                
                break;
              case 4:                
                this.playerShip.startCooldown();
                break;
              default:
                System.out.println("Powerup Type error " + powerUpKind);
                break;
              } // END: switch statement.              
              
              
            }
          }
        }      
      }     
      
      // Partner power-ups. currentPowerup is a slot index, one less than the local pickup value,
      // so slot 1 gives the partner side fire and enrage like local value 2. Slot 2 matches value
      // 3, slot 3 matches value 4, and slot 0 only removes the power-up. Each handled slot adds
      // one to enemiesDestroyed.
      if (mp && this.controller != null) {  
        
        if (this.controller.takeExtraReady()) {
          if (currentPowerup <= 3 && currentPowerup >= 0) {
            this.powerUps[currentPowerup].deactivate();
            stats.enemiesDestroyed++;
          }
                    
          switch(currentPowerup) {
              case 1:                                                                           
                this.partnerShip.startSideFire();                
                partnerShip.setFrame(1);
                if (currentBoss >= 0 && currentBoss < 4) bosses[currentBoss].enrage();
                else System.out.println("CurrentBoss: " + currentBoss);
                break;
              case 2:                
                this.partnerShip.startCenterFire();                
                this.partnerShip.setFrame(2);                
                break;
              case 3:
                this.partnerShip.startCooldown();
                break;
              default:
                break;              
              
            }
        }
        // A target message sets which slot appears and where; the slot is remembered for the
        // following extra-ready message.
        if (this.controller.takeTargetReady()) {
          currentPowerup = controller.takeTargetSlot();          
          if (currentPowerup <= 3 && currentPowerup >= 0) this.powerUps[currentPowerup].spawnAt(controller.getTargetX(), controller.getTargetY());
          else System.out.println("CurrentPowerup error: " + currentPowerup);
        }        
      
        
      if (mp && this.partnerShip != null) {
       
        // A fresh position at 0 frames ahead feeds the predictor, as an init point until it is
        // initialized, and is used as is. Otherwise the fresh position goes through
        // correctPosition. With no fresh position, an initialized predictor supplies the next
        // point.
        if (this.controller.takePositionReady()) {
          tmpPoint.firstValue = controller.getOtherX();
          tmpPoint.secondValue = controller.getOtherY();

          int framesAhead = partnerAi.getFramesAhead();

          if (framesAhead == 0) {
            if (partnerAi.initialized) partnerAi.pushPosition(tmpPoint.firstValue, tmpPoint.secondValue);
            else partnerAi.addInitPoint(tmpPoint.firstValue, tmpPoint.secondValue);

            partnerShip.setTarget(tmpPoint.firstValue, tmpPoint.secondValue);
            partnerShip.applyTarget(false);
          }
          else {            
            IntPair correctedPoint = partnerAi.correctPosition(tmpPoint.firstValue, tmpPoint.secondValue);
            
            partnerShip.setTarget(correctedPoint.firstValue, correctedPoint.secondValue);

            partnerShip.applyTarget(false);
          }
        } else {
          
          if (partnerAi.initialized) {
            IntPair predictedPoint = partnerAi.predictNext();
            this.partnerShip.setTarget(predictedPoint.firstValue, predictedPoint.secondValue);
            this.partnerShip.applyTarget(false);
          }
        }
      } 
          
         // A fire message makes the partner ship shoot locally from its own B pools.
         if (this.controller.takeFireReceived()) {
           this.partnerShip.fireShots();
         }
         
         // The partner hides when out of health, or when the session aborts while it is showing.
         // Otherwise a hidden partner with health left is reset and shown again.
         if (this.partnerShip.getHealth() <= 0 || (this.controller.isSessionAborted() && this.partnerShip.isVisible())) {           
           this.partnerShip.setVisible(false);
         } else {
           if (!partnerShip.isVisible() && partnerShip.getHealth() > 0) {
             partnerShip.deactivate();
             partnerShip.setVisible(true);

           }
         }
      }  
      
      // Background tiles change slowly: on a 1-in-10 roll, one random cell gets a new tile from 1
      // to 4.
      int rand3 = random.nextInt(10);
      if (rand3 == 0) {
        this.backgroundLayer.setCell(random.nextInt(this.columns), random.nextInt(this.rows), random.nextInt(4) + 1);
      }
      
      // Input is consumed here, so only requests latched after this point survive to the next
      // frame.
      this.moveX = 0;
      this.moveY = 0;   
      this.fireRequested = 0;
      if(!mp) {
        
        // Number of bosses already spawned in order; enemies appear more often later on.
        int pos = 0;
				// Stops at the first boss not yet spawned, so pos ranges from 0 to 4.
				for (int i=0; i<bossSpawned.length + 1;++i) {
                                    if (i == bossSpawned.length) break;
				  if (bossSpawned[i] == true) pos = pos + 1;
                                    else break;
				}
      
                    // ch is the 1-in-ch enemy spawn chance per frame. Difficulty 0 starts at 20,
                    // difficulties 1 and 2 at 0, and anything else at -1. The boss count then adds
                    // 30, 20, 15, 10 or 5. For example, difficulty 1 with two bosses spawned gives
                    // ch = 15, a 1-in-15 chance, and difficulty 0 always gives the rarest spawns.
                    int ch = 0;
                    int difficulty = demo.getDifficultySelection().getDifficulty();

                    switch (difficulty)    {
                                case 0:
                                    ch = 20;
                                    break;
                                case 1:
                                    ch = 0;
                                    break;
                                case 2:
                                    ch = 0;
                                    break;
                                default:
                                    ch = -1;
                                    break;
                            }

                        switch (pos)
                            {                                
                                case 0:
                                    ch += 30;
                                    break;
                                case 1:
                                    ch += 20;
                                    break;
                                case 2:
                                    ch += 15;
                                    break;
                                case 3:
                                    ch += 10;
                                    break;
                                case 4:
                                    ch += 5;
                                    break;
                                default:
                                    ch = -1;
                                    break;
                            }

                        // nextInt needs a positive bound. Only the first hidden enemy spawns, so
                        // with all eight showing nothing happens.
                        if (ch > 0)
                            {
                                rand = random.nextInt(ch);
                                if (rand == 0)
                                {
                                  for (int i=0; i<enemies.length; ++i) {
                                    if (!enemies[i].isVisible()) {
                                      enemies[i].spawnRandom();
                                      break;
                                    }
                                  }
                                }

                            }           
      } else {
        
        // In multiplayer, enemies appear only through controller pickup messages, placed in the
        // first hidden slot.
        if(controller != null && controller.takePickupReady()) {
          
          for (int i=0;i<enemies.length; ++i) {
            if (!enemies[i].isVisible()) {
              enemies[i].spawnAt(controller.takePickupValue(), controller.getPickupKind(), controller.getPickupCount());
              break;
            }
          }
        }
      }
      
      int bossIndex;
      
      // A boost message launches the named boss at the controller's position, unless it is already
      // currentBoss. The launched boss gets doubled health and becomes currentBoss under the lock
      // that getLaunchedBoss also takes.
      if (controller != null && mp && controller.takeBoost()) {
        bossIndex = controller.takeItemSlot();
        if (bossIndex >= 0 && bossIndex < 4) {
            if (this.currentBoss != bossIndex) {              
              bosses[bossIndex].spawnAt(controller.takeItemValue(), controller.getItemKind(), controller.getItemCount());
              bosses[bossIndex].doubleHealth();
              if (this.demo.getSoundOn()) display.vibrate(500);
              display.flashBacklight(500);
              System.out.println("Boss: " + bossIndex + " has been launched");
              synchronized (this) {
              this.currentBoss = bossIndex;
              }
          }
        } else {
          System.out.println("Wrong bossnum: " + bossIndex);
        }
      }
      
      // Enemies move first; then, outside the start screen, each one touching the local ship costs
      // a life through onPlayerHit.
      for (int i=0; i<enemies.length;++i) {
        if (enemies[i].isVisible()) {
          enemies[i].update();
          // Collisions with the local ship are checked only while stats.onStartScreen is false, matching
          // the steering check at the top.
          if (!stats.onStartScreen) {
            if (playerShip.collideWithSprite(enemies[i])) {
              this.onPlayerHit(mp, true);
              if (i < enemies.length - 1) ++i; else continue;
            }          
            if (mp) this.partnerShip.collideWithRocket(enemies[i]);
          }  
        }
      }
      
      for (int i=0; i<enemies.length; ++i) {
        if (enemies[i].isVisible()) {

          // Each visible enemy fires on its own 1-in-20 roll.
          int rand2 = random.nextInt(20);
          if (rand2 == 0) enemies[i].fireShots();
          
          for (int q=0; q<playerBullets.length; ++q) {
            if (playerBullets[q].isVisible() && enemies[i].isVisible()) {
              if (enemies[i].collidesWithShot(playerBullets[q])) {
              //handle for first player.
              stats.shotsFired = stats.shotsFired + 100;                                 
              // A local hit adds 100 to shotsFired and 1 to score; partner bullets below change
              // neither.
              stats.score++;
              
              if (i < enemies.length - 1) ++i; else break;
              }
                          
            }
            
            if (mp  && partnerBullets[q].isVisible() && enemies[i].isVisible()) {            
              if (enemies[i].collidesWithShot(partnerBullets[q])) {
                if (i < enemies.length - 1) ++i; else break;
              }               
            }
              
          }
          
          for (int p=0;p<playerBulletsAlt.length;++p) {            
            if(playerBulletsAlt[p].isVisible() && enemies[i].isVisible()) {
              if (enemies[i].collidesWithShot(playerBulletsAlt[p])) {
                stats.shotsFired = stats.shotsFired + 100;          
                stats.score++;    
                if (i < enemies.length - 1) ++i; else break;
              }
            }                        

            if (mp && partnerBulletsAlt[p].isVisible() && enemies[i].isVisible()) {
              if (enemies[i].collidesWithShot(partnerBulletsAlt[p])) {
                if (i < enemies.length - 1) ++i; else break;                
              }
            }
          }
          
          // The multi-shot pools go through checkBulletHits with the same test; only the A pools
          // score.
          checkBulletHits(spreadShotsA, true, i);
          checkBulletHits(leftShotsA, true, i);
          checkBulletHits(rightShotsA, true,i);
          checkBulletHits(strikeShotsA, true, i);
          
          if (mp) {            
            checkBulletHits(spreadShotsB, false, i);
            checkBulletHits(leftShotsB, false, i);
            checkBulletHits(rightShotsB, false, i);
            checkBulletHits(strikeShotsB, false, i);
          } 
        }
      }       
      // Bullets can also destroy enemy shots; every pool is checked against the shared enemyShots
      // array.
      checkBulletsVsEnemies(playerBullets);
      checkBulletsVsEnemies(playerBulletsAlt);
      checkBulletsVsEnemies(spreadShotsA);
      checkBulletsVsEnemies(leftShotsA);
      checkBulletsVsEnemies(rightShotsA);
      checkBulletsVsEnemies(strikeShotsA);
      
      if (mp) {            
        checkBulletsVsEnemies(partnerBullets);
        checkBulletsVsEnemies(partnerBulletsAlt);
        checkBulletsVsEnemies(spreadShotsB);
        checkBulletsVsEnemies(leftShotsB);
        checkBulletsVsEnemies(rightShotsB);
        checkBulletsVsEnemies(strikeShotsB);
      }     
      

        // One index covers four pools of 16; the partner pools update only in multiplayer.
        for (int i=0; i<playerBullets.length; ++i) {
          if (playerBullets[i].isVisible()) playerBullets[i].update();
          
          if (playerBulletsAlt[i].isVisible()) playerBulletsAlt[i].update();
          
          if (mp) {
            if (partnerBullets[i].isVisible()) partnerBullets[i].update();
            if (partnerBulletsAlt[i].isVisible()) partnerBulletsAlt[i].update();
          }        
          
        }       
        
        // A and B multi-shot pools update every frame in either mode.
        for (int i=0; i<spreadShotsA.length; ++i) {
          if (spreadShotsA[i].isVisible()) spreadShotsA[i].update();
          if (leftShotsA[i].isVisible()) leftShotsA[i].update();
          if (rightShotsA[i].isVisible()) rightShotsA[i].update();
          
          if (spreadShotsB[i].isVisible()) spreadShotsB[i].update();
          if (leftShotsB[i].isVisible()) leftShotsB[i].update();
          if (rightShotsB[i].isVisible()) rightShotsB[i].update();
        }
        
        
        for (int i=0; i<strikeShotsA.length; ++i) {
          if (strikeShotsA[i].isVisible()) strikeShotsA[i].update();
          if (strikeShotsB[i].isVisible()) strikeShotsB[i].update();
        }
        
        // Enemy shots move every frame, but they only cost the local ship a life outside the start
        // screen.
        for (int i=0; i<enemyShots.length;++i) {
          if(enemyShots[i].isVisible()) {
            enemyShots[i].update();
            if (!stats.onStartScreen) {
              if (playerShip.collideWithSprite(enemyShots[i])) {
                this.onPlayerHit(mp, true);
              }
            }            
          }
        }
      
                      
        if (this.playerShip != null) {          
          // The flame is centered on the ship's middle at its top edge. A 24-wide ship at x = 40
          // with an 8-wide flame puts it at 40 + 12 - 4 = 48.
          this.flames[0].setPosition(playerShip.getX() + (playerShip.getWidth() >> 1) - (flames[0].getWidth() >> 1), playerShip.getY());
          if (this.playerShip.isVisible()) {
            flames[0].setVisible(true);
            flames[0].nextFrame();
          } else {
            flames[0].setVisible(false);
          }
          
          // The shield shows only while the ship reports isReady and is visible, and it animates
          // one frame per update.
          if (this.playerShip.isReady() && playerShip.isVisible()) {
            shields[0].setPosition(playerShip.getX(), playerShip.getY());
            shields[0].setVisible(true);
            shields[0].nextFrame();
          } else {
            shields[0].setVisible(false);
          }
        }
        
         
        if (mp && this.partnerShip != null) {            
            
            // The partner's cooldown is ticked here each frame, while the local ship's state
            // changes through steer() and pickups.
            partnerShip.tickCooldown();            
            this.flames[1].setPosition(partnerShip.getX() + (partnerShip.getWidth() >> 1) - (flames[1].getWidth() >> 1), partnerShip.getY());
                    
              if (this.partnerShip.isVisible()) {
                  flames[1].setVisible(true);
                  flames[1].nextFrame();
              } else {
                flames[1].setVisible(false);
              }              
              
              // Partner fire modes expire only while its shield is shown.
              if (this.partnerShip.isReady() && partnerShip.isVisible()) {
                partnerShip.expireFireModes();
                shields[1].setPosition(partnerShip.getX(), partnerShip.getY());
                shields[1].setVisible(true);
                shields[1].nextFrame();
              } else {
                shields[1].setVisible(false);
              }
          
          }
         
        // Rings follow their ship and animate. Each wrap back to frame 0 counts one eight-frame
        // loop, and after three loops, about 24 frames, the ring hides and its counter resets.
        if (mp) {
        for (int i=0;i<circles.length;++i) {
          if (circles[i].isVisible()) {
            if (i == 0) circles[i].setPosition(playerShip.getX(), playerShip.getY());
            else circles[i].setPosition(partnerShip.getX(), partnerShip.getY());
            circles[i].nextFrame();
            if (circles[i].getFrame() == 0) {
              if (i == 0) ++circleCyclesA; else ++circleCyclesB;
              if (circleCyclesA == 3) {
                circleCyclesA = 0;
                circles[i].setVisible(false);              
              }              
              if (circleCyclesB == 3) {
                circleCyclesB = 0;
                circles[i].setVisible(false);
              }
            }
          }
        }
      
        }
        
        // Only the first visible boss explosion advances in a frame.
        for (int i=0; i<bossExplosions.length;++i) {
          if (bossExplosions[i].isVisible()) {
             bossExplosions[i].update();
             break;
          }
        }
        
        // Visible explosions advance every frame; the sound starts only for one placed since its
        // last check, and only when sound is on and supported.
        for(int i=0; i<explosions.length;++i) {          
            if (explosions[i].isVisible()) {              
              explosions[i].advanceFrame();
              if (demo.getSoundOn() && explosions[i].consumeNewlyPlaced() && demo.isSoundSupported()) explodePlayer.start();
          }
        }
      } catch (MediaException mex) {
        // Sound errors only print, and the rest of the frame after the failing call is skipped.
        System.out.println("Explosion snd error");
      } catch (Exception ex) {
        demo.errorMsg(ex);
      }
    }
    
    /**
     * Tests each visible bullet in the pool against each visible enemy shot. Each collision places
     * the first free explosion at the bullet's position.
     */
    private void checkBulletsVsEnemies(RocketSprite[] bullets){
      for(int i=0; i<bullets.length;++i) {
      for(int q=0; q<enemyShots.length;++q) {
        if (bullets[i].isVisible()
          && enemyShots[q].isVisible()) {
            if (bullets[i].checkCollision(enemyShots[q])) 
           {
              for (int k=0; k<explosions.length;++k) {
                if (!explosions[k].isVisible()) {
                  explosions[k].place(bullets[i].getX(), bullets[i].getY());
                  break;
                }
              }
              
              if (i < bullets.length - 1) ++i; else break;
          }
        }
      }
    }
    }
    
    /**
     * Tests one pool against enemy i. When player is true, each hit adds 100 to shotsFired and 1
     * to score; partner pools leave the local stats alone.
     */
    private void checkBulletHits(RocketSprite[] bullets, boolean player, int i){
      for (int q=0; q<bullets.length; ++q) {
        if (bullets[q].isVisible()
        && enemies[i].isVisible()) {
          if (enemies[i].collidesWithShot(bullets[q])) {
            
            if (player) {
              this.stats.shotsFired = this.stats.shotsFired + 100;                                 
              this.stats.score++;
            }
            
            if (i < enemies.length - 1) ++i; else break;
            }
          }
      }
      
    }
    
    /**
     * Returns true at the first visible bullet that boss i reports a collision with, adding 1 to
     * score for local pools; later bullets are not checked that frame. It returns false when
     * nothing hits, which lets updateFrame try the next pool.
     */
    private boolean checkBossHits(RocketSprite[] bullets, boolean player, int i) {
      for (int q=0; q<bullets.length; ++q) {
        if (bullets[q].isVisible() && bosses[i].collidesWithShot(bullets[q])) {
           if (player) this.stats.score++;
          return true;
        }       
      }
      return false;
    }
    
    
    
}
