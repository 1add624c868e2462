/*
 * Runs a mini golf game on a MIDP canvas. A state machine in update and render moves through the
 * splash, character selection, hole loading, play, message screens and score screens. Hole data is
 * read into three record arrays, turned into a height and surface grid by buildLevel, painted once
 * into an off-screen level image, and then simulated by stepBall in fixed-point units where 1024
 * is one tile. Key handlers only set input flags; the next update call acts on them and clears
 * them. Options and a hole in progress are kept in record stores through saveOptions, saveState,
 * saveRecord and loadRecord.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most game state is held in static fields, which the static helpers stepBall, heightAt,
 * buildLevel, initTables, resetBall and getImage read and write directly; the instance methods
 * drive screens and input around that shared state.
 */
public class MiniGolfCastles extends GameMIDlet implements GameListener {
   /**
    * Loading step used by runStage, from 0 to 7. Any nonzero value makes render draw the loading
    * bar instead of the current screen, with a target of 14 percent per step, so step 7 aims at
    * 98.
    */
   private int stage;
   static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * The layout values below are recomputed by layoutScreen from screenWidth and screenHeight, so
    * they hold valid positions only after initSession has run.
    */
   static int centerX;
   static int centerY;
   /**
    * On the character screen the prompt text ends at textTopY and the chosen name starts at
    * textBottomY, 13 pixels either side of the screen centre.
    */
   static int textTopY;
   static int textBottomY;
   static int innerWidth;
   static int innerHeight;
   static int msgPad = 5;
   static int msgW;
   static int msgH;
   static int msgY;
   static int panelRight;
   static int panelBottom;
   static int halfW;
   static int panelInnerW;
   static int panelInnerH;
   static int panelX;
   static int panelY;
   static int dialogW;
   static int dialogH;
   static int dialogX;
   static int dialogY;
   static int availH;
   /**
    * Row height of the per-hole score table; availH divided by it gives the rows per page.
    */
   static final int lineHeight = bigFont.getHeight();
   static int colW;
   /**
    * Both score screens share pageCount: updateScores sets it from table rows and setupScoreMenu
    * overwrites it from portrait slots.
    */
   private int rowsPerPage;
   private int pageCount;
   static int midX;
   static int arrowBottomY;
   /**
    * Wrapped lines of the results title, one line per page, cycled every three seconds by
    * drawResultsHeader.
    */
   private String[][] titlePages;
   static final int fontHeight = bigFont.getHeight();
   /**
    * Spacing unit of a quarter of the font height, used to place the results title and the
    * portrait under it.
    */
   static final int gap = fontHeight / 4;
   static int titleX;
   static final int titleY = gap;
   boolean showBallIcon = true;
   boolean showWinnerIcon = false;
   static int iconCenterX;
   /**
    * Vertical centre of the portrait under the results title: two gaps, one line of text, two
    * pixels, then half of the 16 pixel portrait.
    */
   static final int iconCenterY = gap * 2 + fontHeight + 2 + 8;
   /**
    * Top of the stroke-info message panel, just below the title and portrait block.
    */
   static final int infoTop = fontHeight + gap * 2 + 16 + 4 + 2 + 0;
   static int infoHeight;
   static int infoWidth;
   static int scoreAreaH;
   static int scoreCenterX;
   /**
    * Top of the portrait rows on the points screen; rowsTop adds room for the up arrow.
    */
   static final int scoreRowTop = fontHeight + gap * 2 + 0 + 0;
   static int scoreArrowY;
   static int colSpan;
   static final int rowsTop = scoreRowTop + 5 + 2;
   private int scoreGap;
   private int scoreItemWidth;
   private int scoreItemsPerRow;
   static int splashX;
   static int splashY;
   /**
    * Character index whose portrait drawWaveText shows under the winner text.
    */
   private int winnerIcon;
   /**
    * Set when the final point totals are tied, which hides the winner portrait.
    */
   private boolean tieShown = false;
   /**
    * Left offset of each letter image relative to the first one, filled by buildLetterImages.
    */
   private int[] letterX;
   private int textWidth;
   /**
    * One pre-rendered image per character of the winner text; freeResources keeps this array while
    * gameState is 16 because drawWaveText draws it every frame.
    */
   private Image[] letterImages;
   /**
    * Returned unchanged by getStageTable.
    */
   static final int[][] holeLayouts = {{61, 61}, {62, 62}, {63, 63}};
   /**
    * Splash position: -1 not running, 0 first image for 2 s, 1 second image for 5 s. While it is
    * not -1, key presses only skip ahead and set no input flags.
    */
   private int splashPhase = -1;
   private int splashDeadline = -1;
   private boolean splashKeyPressed;
   private Image firstSplashImage;
   private Image secondSplashImage;
   /**
    * Deferred request carried out by tick: 1 leaves with code 1, 2 leaves with code 2 after saving
    * the hole. tick resets it to 0 on every call.
    */
   private int pendingAction = 0;
   private Command menuCommand = null;
   private Command nextCommand = null;
   private Image menuIcon = null;
   private boolean soundOn = true;
   /**
    * Raised by releaseGame; the loading loops in runStage, loadCourseData, buildLevel,
    * renderTerrain, drawObjects and drawEdges test it and return early.
    */
   public static boolean exitRequested = false;
   /**
    * Record read by initGame. While it is non-null, runStage restores the saved hole from it, and
    * the first screen after loading is play rather than the hole intro.
    */
   byte[] saveData;
   String saveName = "saveData";
   /**
    * Mode 2 plays one randomly chosen golfer and totals strokes only; other modes add bonus points
    * and fill the remaining columns with generated results.
    */
   static int gameMode;
   static int courseNumber;
   /**
    * Guards updateScores so a hole is entered in scoreTable only once; it is also set when a
    * resumed save had the ball already holed.
    */
   boolean scoreRecorded = false;
   private int leaderIndex;
   private int leaderPoints;
   private boolean resultsDone = false;
   private boolean resultMessageShown = false;
   private int returnState;
   /**
    * On the character screen, true for 300 ms after a pick is confirmed while the portrait border
    * flashes; all input is cleared during that time.
    */
   boolean holePlaced = false;
   /**
    * Character index under the cursor on the selection screen, 0 to 3; selectionName caches its
    * text and is set to null whenever the index changes.
    */
   int selection = 0;
   String selectionName;
   /**
    * Number of human players who have already picked a character; once it reaches golfers.length
    * the selection is over.
    */
   int pickIndex = 0;
   /**
    * Lowest and highest character index still free, which bound the left and right cursor moves.
    */
   int firstFree;
   int lastFree;
   /**
    * One entry per character, set to 1 once a player took it; cursor moves skip those entries.
    */
   int[] taken;
   /**
    * Border colour used by drawPortrait: white during the pick flash, otherwise set by the screen
    * being entered.
    */
   int frameColor = 0;
   /**
    * Current page of whichever paged screen is shown; on the character screen render recomputes it
    * from the clock.
    */
   static int page;
   /**
    * Prompt lines per page on the character screen: 2 when at least two font lines fit above the
    * prompt area, else 1.
    */
   private int lineCount;
   String[][] promptPages;
   /**
    * Sprite frame for the message panel, picked at random per message in showMessage.
    */
   private int portraitFrame;
   int lastFrameTime;
   /**
    * Last time a diagonal pan key moved the camera; automatic following waits 500 ms after it.
    */
   static int lastInputTime;
   /**
    * Loading bar: progressValue creeps up by 2 per frame toward progressTarget.
    */
   private int progressTarget;
   private int progressValue;
   /**
    * Bonus points indexed by 4 + strokes - par: index 0 is four under par, index 4 is par, index
    * 10 is six over. Par 3 in 2 strokes gives index 3 and 150 points; par 3 in 5 strokes gives
    * index 6 and 80.
    */
   static final short[] strokeBonusTable = {500, 300, 200, 150, 120, 100, 80, 30, 20, 10, 5};
   /**
    * True while drawScoreScreen is still counting a bonus up; a key press then skips the count
    * instead of paging.
    */
   static boolean bonusCounting;
   /**
    * Ten rows of ten: row 0 holds totals and rows 1 to 9 the holes. Column 0 is the hole number, 1
    * the par, 2 to 5 strokes per player slot, 6 to 9 bonus points per slot.
    */
   static int[][] scoreTable;
   /**
    * Key flags are set by setKeyState on press and release, and most handlers clear them all with
    * clearInputFlags after acting once.
    */
   private boolean upPressed;
   private boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean diagUpLeft;
   private boolean diagUpRight;
   private boolean diagDownLeft;
   private boolean diagDownRight;
   private boolean aimLeft;
   private boolean aimRight;
   /**
    * True while the shot key is held and the power meter oscillates; releasing the key lets
    * stepBall fire the shot.
    */
   private static boolean charging;
   private boolean firePressed;
   /**
    * Holds the last eight key codes, four low bits each, shifted in by onKeyPressed.
    */
   int cheatCode;
   boolean cheatEnabled;
   boolean gameOver;
   /**
    * Progress percentage during level preparation, updated before each repaint.
    */
   static int renderStep;
   private static int frameTime;
   /**
    * Start time shared by several timed effects: the power oscillation and a pending shot during
    * play, where 0 means no shot is pending, and the clocks of the letter wave, the titles, the
    * prompts and the bonus count-up.
    */
   static int shotStartTime;
   final int cellSize;
   /**
    * Set by stepBall when a cup, teleport or gate takes the ball; it ends the physics loop for
    * that tick and hides the ball.
    */
   static boolean ballCaptured;
   /**
    * Stroke count for the current hole, capped at 99; stepBall adds one when the club hits.
    */
   static int strokes;
   static int parStrokes;
   /**
    * Linear congruential generator state; showMessage and the mode 2 start step it, and bits from
    * 10 upward are used. updateScores runs the same step on a separate seed.
    */
   static int randomSeed = (int)System.currentTimeMillis();
   static int currentPlayer;
   /**
    * Character index 0 to 3 for each human player; its length is the number of human players.
    */
   static byte[] golfers;
   /**
    * Tee position in 1/1024 tile units, used by the star cheat key.
    */
   static int startX;
   static int startY;
   /**
    * Hole records from loadCourseData. Ground rectangles are type, x1, y1, x2, y2 and base height;
    * objects are type followed by tile x and y; obstacles are a cached length byte followed by two
    * tile end points.
    */
   static byte[][] groundRecords;
   static byte[][] objectRecords;
   static byte[][] obstacleRecords;
   /**
    * Club backswing: drawGolfer sets it to 16 times shotPower while charging, and after release
    * stepBall drains it before the hit.
    */
   static int powerCharge;
   /**
    * Pre-rendered terrain image grid, holding one image for the whole level.
    */
   static Image[][] levelImages;
   /**
    * Tile used as the origin of the isometric projection; every renderer subtracts it before
    * projecting.
    */
   static int ballTileX;
   static int ballTileY;
   /**
    * One short per tile: the low byte is the height in steps of 1024 world units, the high byte
    * the surface type.
    */
   static short[][] terrainGrid;
   static int levelTilesWide = 48;
   static int levelTilesHigh = 48;
   /**
    * Size of the pre-rendered level image in pixels, and the bounds the camera is clamped to.
    */
   static int levelWidth;
   static int levelHeight;
   /**
    * Aim direction with 1024 units per turn, masked with 1023 before indexing sineTable.
    */
   static int aimAngle;
   /**
    * Shot strength 0 to 99 taken from the charging triangle wave.
    */
   static int shotPower;
   static int lastPlaced;
   /**
    * Last resting ball position, written by drawGolfer while the ball is still. resetBall returns
    * the ball here, saveState stores it, and the golfer is drawn beside it.
    */
   static int savedX;
   static int savedY;
   /**
    * 1-based hole within the course, 1 to 9.
    */
   static int holeNumber;
   /**
    * Ball position on screen, written by drawBall and read by updateCamera on the next tick.
    */
   static int ballScreenX;
   static int ballScreenY;
   /**
    * 0 while the ball rests; otherwise the last measured speed, with bit 1 set whenever a slope,
    * the air, a cup's pull or the bridge should keep the ball counted as moving.
    */
   static int ballState;
   /**
    * Camera scroll in pixels, x then y; renderLevelTiles temporarily points it at the image
    * origin.
    */
   static int[] cameraOffset = new int[3];
   /**
    * Aim rotation per tick; it rises by 1 per tick while a turn key is held, up to 30, and drops
    * to 0 when none is.
    */
   static int aimSpeed;
   /**
    * Clock of the 50 ms physics tick; pushing it 500 ms ahead pauses the ball after a capture.
    */
   static int nextTickTime;
   /**
    * Maps each getImage index to the resource number loaded through ResourceLoader.
    */
   static final int[] resourceIds = {47, 5, 6, 7, 8, 9, 10, 45, 11, 12, 13, 14, 15, 16, 17, 18, 19, 1, 1, 49, 48, 50, 51, 0, 0,
         -1, -1, 0, -2147483628, -2147483627, -2147483626, -2147483625, 56, -1, -1, -1, 42, -1, 0, 0, -1, -1,
         -2147483624, -1, -2147483623, -1, -2147483622, -2147483621, -2147483620, -2147483619, -1, -1, -2147483618,
         -1, -2147483617, -1, 1, 2, 3, 4, 32, 0, 0, 57, 58, 59, 60, 61, 62, -1, -1, -1, -1, -1, 0, 0, 33, 34, 35, 39,
         36, 37, 38, 40, 41, 43, 44, 46, -2147483595, -2147483594, -2147483593, -2147483596, 0, 0, 0, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Lazily filled image cache indexed like resourceIds; setting it to null releases every cached
    * image.
    */
   static Image[] imageCache;
   /**
    * Current screen; update and render both switch on it.
    */
   static int gameState;
   /**
    * Ball position and velocity in x, y and z, with 1024 units per tile and per height step.
    */
   static int[] ballPosition = new int[3];
   static int[] ballVelocity = new int[3];
   /**
    * 1024-entry periodic table scaled to 1023: entry 0 is 1023, 256 is 0, 512 is -1023 and 768 is
    * 0.
    */
   static short[] sineTable;
   /**
    * Read from the hole data.
    */
   static int levelTheme = 1;
   static boolean ballHoled;
   /**
    * Gate phase, set by drawObjects every frame and read by stepBall: while it is 1 the gate
    * bounces the ball, otherwise a hit on the gate's own row sends the ball on and other rows
    * bounce.
    */
   static int gateState;
   /**
    * True while the ball is on a switch pad; it lowers the bridge and raises friction.
    */
   private static boolean onSwitch = false;
   /**
    * Set once the bridge has fully lowered; saved with the hole.
    */
   private static boolean bridgeDown = false;
   /**
    * Bridge lift in 1/1024 pixel units; it rises toward 16384 and lowers to 1024.
    */
   private static int bridgeHeight;
   private int lastTickTime;
   /**
    * floor(16 * sqrt(n)) for n from 0 to 255, used by isqrt for its first guess.
    */
   static short[] sqrtTable;
   /**
    * Set when a type 92 cup throws the ball to a type 91 object; cleared when a hole finishes
    * loading.
    */
   private static int launched;

   private void stopMusic() {
      sound.stop();
   }

   private void onScoreTable() {
   }

   private void playMusic() {
      sound.play(68, -1);
   }

   /**
    * Drops every cached image and calls ResourceLoader.release so images reload on demand. The
    * winner letter images survive only while the winner screen is showing.
    */
   protected void freeResources() {
      imageCache = null;
      if(gameState != 16) {
         this.letterImages = null;
      }

      ResourceLoader.release();
   }

   /**
    * Derives every layout position from the screen size. On a 176 by 208 screen, centerY is 104,
    * textTopY 91, textBottomY 117, colW 29 and availH 176.
    */
   private void layoutScreen() {
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      textTopY = centerY - 8 - 5;
      textBottomY = centerY + 8 + 5;
      innerWidth = screenWidth - 4;
      innerHeight = screenHeight - 4;
      msgW = innerWidth - 1;
      msgH = innerHeight - 0 - msgPad * 2;
      msgY = 2 + innerHeight - msgH - 1;
      panelRight = screenWidth - 2;
      panelBottom = screenHeight - 2;
      halfW = screenWidth / 2;
      panelInnerW = panelRight - 0;
      panelInnerH = panelBottom - 0 - 0 - 5 - 0;
      panelX = 1;
      panelY = 1 + panelBottom - 5 - panelInnerH;
      dialogW = panelInnerW - 0;
      dialogH = panelInnerH - 0;
      dialogX = panelX + 0;
      dialogY = panelY + 0;
      // Screen height less 32 pixels for the header, borders and arrows; table rows start at y 25
      // in drawScoreTable.
      availH = screenHeight - 18 - 2 - 2 - 5 - 5;
      // Six equal columns: hole, par and four player slots.
      colW = (screenWidth - 0) / 6;
      midX = screenWidth / 2;
      arrowBottomY = 25 + availH + 2;
      titleX = screenWidth / 2;
      iconCenterX = screenWidth / 2;
      infoHeight = screenHeight - infoTop - 4;
      infoWidth = screenWidth - 0;
      scoreAreaH = screenHeight - fontHeight - gap * 2 - 0 - 0 - 2 - 2 - 5 - 5;
      scoreCenterX = screenWidth / 2;
      scoreArrowY = scoreRowTop + 5 + 2 + scoreAreaH + 2;
      colSpan = (screenWidth - 0) / 3;
      splashX = screenWidth / 2;
      splashY = screenHeight * 3 / 4;
   }

   /**
    * Prepares the winner screen. Each character becomes its own image, drawn four times at offsets
    * 3 down to 0 in different colours with the last one on top; then the letter offsets are summed
    * and the wave clock restarts.
    */
   private void buildLetterImages(String text, int icon) {
      this.resultsDone = false;
      this.resultMessageShown = false;
      this.frameColor = 16769103;
      this.winnerIcon = icon;
      String label = text;
      char[] chars = label.toCharArray();
      this.letterImages = new Image[chars.length];

      for(int n = 0; n < chars.length; ++n) {
         String letter = new Character(chars[n]).toString();
         this.letterImages[n] = Image.createImage(bigFont.charWidth(chars[n]) + 2, bigFont.getHeight());
         Graphics g = this.letterImages[n].getGraphics();
         g.setColor(13410109);
         g.setFont(bigFont);
         g.fillRect(0, 0, this.letterImages[n].getWidth(), this.letterImages[n].getHeight());
         g.setColor(8413990);
         g.drawString(letter, 3, 3, Graphics.TOP | Graphics.LEFT);
         g.setColor(14384438);
         g.drawString(letter, 2, 2, Graphics.TOP | Graphics.LEFT);
         g.setColor(16694856);
         g.drawString(letter, 1, 1, Graphics.TOP | Graphics.LEFT);
         g.setColor(16769103);
         g.drawString(letter, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The wave animation reads sineTable.
      initTables();
      this.textWidth = bigFont.stringWidth(label);
      this.letterX = new int[chars.length];

      // Each letter starts its width plus 2 pixels after the previous one; first widths of 6 and 5
      // give offsets 0, 8 and 15.
      for(int n = 1; n < chars.length; ++n) {
         this.letterX[n] = this.letterX[n - 1] + bigFont.charWidth(chars[n - 1]) + 2;
      }

      shotStartTime = frameTime;
   }

   /**
    * Draws the winner text sliding side to side with each letter bobbing on a sine wave, plus the
    * winner's portrait unless there was a tie.
    */
   private void drawWaveText(Graphics g) {
      int elapsed = frameTime - shotStartTime;
      this.fillBackground(g);
      // Triangle wave 0 to 1024 and back over 32.768 s, driving the sideways slide.
      int phase = elapsed >> 4 & 2047;
      if(phase > 1023) {
         phase = 2048 - phase;
      }

      // At phase 512 the first term is 0 and the letters are centred on the last letter's offset;
      // phases 0 and 1024 shift them by the full difference between that offset and the screen
      // width, in opposite directions.
      int left = (-(phase - 512) * (this.letterX[this.letterX.length - 1] - screenWidth) >> 9) + (screenWidth - this.letterX[this.letterX.length - 1] >> 1);

      for(int n = 0; n < this.letterImages.length && this.letterImages[n] != null; ++n) {
         int x = left + this.letterX[n];
         // Letters sit 50 table entries apart, so neighbours are at different heights of the wave;
         // the swing is up to one font height either side of a quarter of the screen height.
         int y = (screenHeight >> 2) + (sineTable[(elapsed >> 1) + n * 50 & 1023] * bigFont.getHeight() >> 10);
         g.drawImage(this.letterImages[n], x, y, 0);
      }

      if(!this.tieShown) {
         this.drawPortrait(g, splashX, splashY, this.winnerIcon, 2);
      }

   }

   public MiniGolfCastles() {
      this.cellSize = 8;
   }

   /**
    * Rebuilds option flags from the stored record "l". With no record every flag gets its default;
    * otherwise byte 0 sets options 11 and 14 together, byte 1 sets 12 and 15, and bytes 2 and 3
    * set 45 and 46 only when the record is longer than 3 bytes.
    */
   private void applyOptions() {
      byte[] data = loadRecord("l");
      if(data == null) {
         DisplayState.setOption(11, 2);
         DisplayState.setOption(12, 2);
         DisplayState.setOption(14, 2);
         DisplayState.setOption(15, 2);
         DisplayState.setOption(16, 1);
         DisplayState.setOption(45, 2);
         DisplayState.setOption(46, 2);
      } else {
         if(data[0] == 2) {
            DisplayState.setOption(11, 2);
            DisplayState.setOption(14, 2);
         } else {
            DisplayState.setOption(11, 0);
            DisplayState.setOption(14, 0);
         }

         if(data[1] == 2) {
            DisplayState.setOption(12, 2);
            DisplayState.setOption(15, 2);
         } else {
            DisplayState.setOption(12, 0);
            DisplayState.setOption(15, 0);
         }

         DisplayState.setOption(16, 1);
         if(data.length > 3) {
            DisplayState.setOption(45, data[2]);
            DisplayState.setOption(46, data[3]);
         }
      }
   }

   /**
    * Writes the four bytes applyOptions reads; options 14 and 15 are not stored because
    * applyOptions derives them from 11 and 12.
    */
   private void saveOptions() {
      byte[] data = new byte[4];
      data[0] = (byte)DisplayState.getOption(11);
      data[1] = (byte)DisplayState.getOption(12);
      data[2] = (byte)DisplayState.getOption(45);
      data[3] = (byte)DisplayState.getOption(46);
      saveRecord("l", data);
   }

   protected void pauseGame() {
   }

   /**
    * Must run before any drawing: loads the options, computes the layout and builds the lookup
    * tables. Option 6 ends as 1 when there is no saved hole and 0 when there is.
    */
   protected void initSession() {
      this.applyOptions();
      this.layoutScreen();
      initTables();
      if(this.saveData == null) {
         DisplayState.setOption(6, 1);
      } else {
         DisplayState.setOption(6, 0);
      }

   }

   protected void startGame() {
   }

   /**
    * Makes the loading loops abort, blocks key handling and queues exit code 2 for tick.
    */
   protected void releaseGame() {
      exitRequested = true;
      this.gameOver = true;
      this.pendingAction = 2;
      sound.stop();
   }

   protected void onShown() {
   }

   protected void initGame() {
      this.saveData = loadRecord(this.saveName);
   }

   /**
    * Writes the hole in progress to the save record unless cheats are on. Layout: course, hole,
    * par, strokes, then savedX, savedY and aimAngle as 24-bit little-endian values at bytes 4 to
    * 12, then player, mode, golfer count, bridge and holed flags, golfers from byte 20 and the
    * score table from byte 30.
    */
   protected void saveState() {
      this.freeResources();
      if(this.cheatEnabled) {
         return;
      }

      if(gameState == 3) {
         byte[] data = new byte[300];
         data[0] = (byte)courseNumber;
         data[1] = (byte)holeNumber;
         data[2] = (byte)parStrokes;
         // A moving ball has already had its stroke counted, so one is taken off and the resumed
         // hole starts again from savedX and savedY.
         if(ballState == 0) {
            data[3] = (byte)strokes;
         } else {
            data[3] = (byte)(strokes - 1);
         }

         data[4] = (byte)savedX;
         data[5] = (byte)(savedX >> 8);
         data[6] = (byte)(savedX >> 16);
         data[7] = (byte)savedY;
         data[8] = (byte)(savedY >> 8);
         data[9] = (byte)(savedY >> 16);
         data[10] = (byte)aimAngle;
         data[11] = (byte)(aimAngle >> 8);
         data[12] = (byte)(aimAngle >> 16);
         data[13] = (byte)currentPlayer;
         data[14] = (byte)gameMode;
         data[15] = (byte)golfers.length;
         if(bridgeDown) {
            data[16] = 1;
         } else {
            data[16] = 0;
         }

         if(ballHoled) {
            data[17] = 1;
         } else {
            data[17] = 0;
         }

         for(int n = 0; n < golfers.length; ++n) {
            data[n + 20] = golfers[n];
         }

         // Each cell takes two little-endian bytes at 30 + 2 * (col + 10 * row); row 1, column 2
         // lands at bytes 54 and 55. Values above 65535 lose their high bits.
         for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 10; ++col) {
               data[30 + (col + row * 10) * 2] = (byte)scoreTable[row][col];
               data[31 + (col + row * 10) * 2] = (byte)(scoreTable[row][col] >> 8);
            }
         }

         saveRecord(this.saveName, data);
      }
   }

   /**
    * Returns record 1 of the named store, or null when the store is missing or any call fails.
    */
   public static byte[] loadRecord(String name) {
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Replaces the store's contents by deleting it and adding data as its only record; null data
    * just deletes the store. All failures are ignored.
    */
   public static void saveRecord(String name, byte[] data) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }

      if(data != null) {
         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Loads both splash images and sound 68 before the splash runs.
    */
   protected void loadSplash() {
      this.firstSplashImage = ResourceLoader.loadImage(64, "r");
      this.secondSplashImage = ResourceLoader.loadImage(-2147483582, "r");
      sound.load(68);
   }

   protected void freeSplash() {
      this.firstSplashImage = null;
      this.secondSplashImage = null;
   }

   /**
    * Runs the two-image splash and returns false once it is over. The first call starts a 2 s
    * timer for image one; a timeout or a key moves to image two for 5 s and plays the sound when
    * setting 3 is 0; a timeout or another key ends the splash and resets the phase to -1.
    */
   protected boolean updateSplash(int delta, int time) {
      boolean running = true;
      if(this.splashPhase == -1) {
         this.splashDeadline = time + 2000;
         this.splashPhase = 0;
      }

      if(this.splashPhase == 0 && (this.splashDeadline < time || this.splashKeyPressed)) {
         this.splashDeadline = time + 5000;
         this.splashPhase = 1;
         this.splashKeyPressed = false;
         if(DisplayState.getSetting(3) == 0) {
            sound.play(68, 1);
         }
      }

      if(this.splashPhase == 1 && (this.splashDeadline < time || this.splashKeyPressed)) {
         this.splashPhase = -1;
         running = false;
         this.splashKeyPressed = false;
      }

      return running;
   }

   /**
    * Draws the splash image for the current phase on a full-screen background, white for the first
    * and black for the second.
    */
   protected void paintSplash(Graphics g) {
      if(this.splashPhase == 0) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(this.firstSplashImage != null) {
            g.drawImage(this.firstSplashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }
      } else if(this.splashPhase == 1) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(this.secondSplashImage != null) {
            g.drawImage(this.secondSplashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   /**
    * Loads a hole one step per call so render can show the loading bar between steps; update calls
    * it while gameState is 10. Order matters: the saved course and hole must be known before step
    * 2 reads the hole data, and step 3 restores the ball after loadCourseData has set the tee.
    */
   void runStage() {
      switch(this.stage) {
      case 0:
         this.stage = 1;
         this.progressValue = 0;
         this.scoreRecorded = false;
         this.freeResources();
         terrainGrid = null;
         break;
      case 1:
         // Only course, hole and bridge state come from the save here; the rest waits until the
         // hole data is loaded.
         if(this.saveData != null) {
            courseNumber = this.saveData[0];
            holeNumber = this.saveData[1];
            if(this.saveData[16] == 1) {
               bridgeDown = true;
            } else {
               bridgeDown = false;
            }
         } else {
            bridgeDown = false;
         }

         powerCharge = 0;
         shotStartTime = 0;
         ballHoled = false;
         this.stage = 2;
         break;
      case 2:
         this.freeResources();
         if(exitRequested) {
            levelImages = null;
            return;
         }

         // Hole data resources are laid out nine per course: course 1 hole 1 reads 75, and course
         // 2 hole 3 reads 75 + 3 + 18 - 10 = 86.
         this.loadCourseData(75 + (holeNumber + courseNumber * 9) - 10);
         this.stage = 3;
         break;
      case 3:
         if(this.saveData != null) {
            // Overwrites the tee values that loadCourseData just set with the saved strokes,
            // position, aim, player, mode, golfers and scores from bytes 3 to 229.
            strokes = this.saveData[3];
            savedX = this.saveData[4] & 255 | (this.saveData[5] & 255) << 8 | this.saveData[6] << 16 & 255;
            savedY = this.saveData[7] & 255 | (this.saveData[8] & 255) << 8 | this.saveData[9] << 16 & 255;
            aimAngle = this.saveData[10] & 255 | (this.saveData[11] & 255) << 8 | this.saveData[12] << 16 & 255;
            ballPosition[0] = savedX;
            ballPosition[1] = savedY;
            currentPlayer = this.saveData[13];
            gameMode = this.saveData[14];
            golfers = new byte[this.saveData[15]];

            for(int n = 0; n < this.saveData[15]; ++n) {
               golfers[n] = this.saveData[n + 20];
            }

            scoreTable = new int[10][10];

            for(int row = 0; row < 10; ++row) {
               for(int col = 0; col < 10; ++col) {
                  scoreTable[row][col] = this.saveData[30 + (col + row * 10) * 2] & 255
                        | (this.saveData[31 + (col + row * 10) * 2] & 255) << 8;
               }
            }

            // A hole saved after the ball dropped is already in scoreTable, so scoreRecorded stops
            // updateScores from adding it twice.
            if(this.saveData[17] == 1) {
               ballHoled = true;
               this.scoreRecorded = true;
            }
         }

         this.stage = 4;
         break;
      case 4:
         // Fills terrainGrid from the ground records.
         buildLevel();
         if(exitRequested) {
            levelImages = null;
            this.freeResources();
            return;
         }

         this.stage = 5;
         break;
      case 5:
         // Paints the level image, which moves cameraOffset, so the camera is reset right after.
         this.renderLevelTiles();
         cameraOffset[0] = 0;
         cameraOffset[1] = 0;
         this.stage = 6;
         break;
      case 6:
         this.clearInputFlags();
         nextTickTime = 0;
         lastPlaced = 0;
         ballState = 0;
         canvas.setSoftKey(this.menuCommand, this.menuIcon);
         this.stage = 7;
         break;
      // Chooses the first screen: a resumed save goes straight to play, several players get a
      // whose-turn message first, and a single player gets the hole intro, text 89 + 9 * course +
      // hole - 10. Setting stage back to 0 ends loading.
      case 7:
         if(this.saveData != null) {
            this.saveData = null;
            shotStartTime = 0;
            gameState = 3;
         } else if(golfers.length > 1) {
            this.showMessage(0, ResourceLoader.getText(119, new String[]{"" + (currentPlayer + 1)}));
            gameState = 11;
         } else {
            this.showMessage(2, ResourceLoader.getString(89 + courseNumber * 9 + holeNumber - 10));
            gameState = 9;
         }

         this.freeResources();
         onSwitch = false;
         // Restarts the bridge animation clock so its first frame does not count the whole loading
         // time as elapsed.
         this.lastTickTime = frameTime;
         launched = 0;
         this.stopMusic();
         this.frameColor = 0;
         this.stage = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Pages the current message box with the keys; down or fire on the last page closes it and
    * returns true. The flags are cleared after each action so one press moves one page.
    */
   boolean handleMessageInput() {
      if(this.upPressed) {
         MessageBox.scroll(-1);
         this.clearInputFlags();
      }

      if(this.downPressed) {
         if(MessageBox.isLastPage()) {
            MessageBox.refresh();
            this.clearInputFlags();
            return true;
         }

         MessageBox.scroll(1);
         this.clearInputFlags();
      }

      if(this.firePressed) {
         if(MessageBox.isLastPage()) {
            MessageBox.refresh();
            this.clearInputFlags();
            return true;
         }

         MessageBox.scroll(1);
         this.clearInputFlags();
      }

      return false;
   }

   /**
    * Advances the current screen once per frame; play runs its physics in fixed 50 ms ticks,
    * catching up on the time since the last tick.
    */
   public void update(int delta, int time) {
      frameTime = time;
      // After a gap of more than 400 ms, such as a pause, the tick clock jumps to now instead of
      // running a burst of catch-up ticks.
      if(time - nextTickTime > 400) {
         nextTickTime = time;
      }

      switch(gameState) {
      case 3:
         while(nextTickTime < time) {
            nextTickTime += 50;
            this.updateCamera();
            // Holding a turn key accelerates aiming: the first tick moves 0 units, the next 1,
            // then 2 and so on, up to 30 units per tick.
            if(this.aimLeft) {
               aimAngle += aimSpeed;
               if(aimSpeed < 30) {
                  ++aimSpeed;
               }
            } else if(this.aimRight) {
               aimAngle -= aimSpeed;
               if(aimSpeed < 30) {
                  ++aimSpeed;
               }
            } else {
               aimSpeed = 0;
            }

            // Power is a triangle wave with a 6144 ms period: 1536 ms after the press the phase is
            // 512 and shotPower is 100 * 512 >> 10 = 50. The highest value reachable is 99.
            if(charging) {
               int phase = (frameTime - shotStartTime) / 3 & 2047;
               if(phase > 1023) {
                  phase = 2047 - phase;
               }

               shotPower = 100 * phase >> 10;
            }

            // Two physics steps per 50 ms tick; a capture ends the tick early.
            int steps = 2;
            ballCaptured = false;
            int step = 0;

            while(step < steps && !ballCaptured) {
               // Physics continues unless the ball is holed, or in mode 1 the ball has come to
               // rest after more than 7 strokes.
               if(!ballHoled && (gameMode != 1 || strokes <= 7 || ballState != 0)) {
                  stepBall();
                  ++step;
                  continue;
               }

               // Hole finished: the scores are recorded and the hole saved before the next screen
               // is chosen.
               ballState = 0;
               this.updateScores();
               this.saveState();
               if(gameMode == 1) {
                  int offset = 0;
                  String text = null;
                  // Two of the four characters use message variants 7 entries further on.
                  if(28 + golfers[currentPlayer] == 29 || 28 + golfers[currentPlayer] == 30) {
                     offset = 7;
                  }

                  // Result message: 70 for a hole in one, 71 with the count for two or three
                  // under, 72 to 75 for one under through two over, 76 for anything else. Par 4 in
                  // 2 strokes gives diff -2 and text 71 with "2".
                  int diff = strokes - parStrokes;
                  int textId;
                  if(strokes == 1) {
                     textId = 70;
                  } else if(diff != -3 && diff != -2) {
                     if(diff == -1) {
                        textId = 72;
                     } else if(diff == 0) {
                        textId = 73;
                     } else if(diff == 1) {
                        textId = 74;
                     } else if(diff == 2) {
                        textId = 75;
                     } else {
                        textId = 76;
                     }
                  } else {
                     textId = 71;
                     text = ResourceLoader.getText(textId + offset, new String[]{"" + -diff});
                  }

                  // Stopping after more than 7 strokes without holing replaces the message with
                  // text 124.
                  if(!ballHoled && strokes > 7) {
                     text = ResourceLoader.getText(124, new String[]{"8"});
                  }

                  if(text == null) {
                     text = ResourceLoader.getString(textId + offset);
                  }

                  this.showMessage(2, text);
                  gameState = 5;
               } else {
                  // Outside mode 1 the save is deleted, and unless cheats are on, holes 1 and 2 of
                  // course 4 clear options 45 and 46 from 2 to 0 and store them.
                  saveRecord(this.saveName, null);
                  if(!this.cheatEnabled && courseNumber == 4) {
                     if(holeNumber == 1) {
                        if(DisplayState.getOption(45) == 2) {
                           DisplayState.setOption(45, 0);
                           this.saveOptions();
                        }
                     } else if(holeNumber == 2 && DisplayState.getOption(46) == 2) {
                        DisplayState.setOption(46, 0);
                        this.saveOptions();
                     }
                  }

                  gameState = 6;
                  canvas.removeSoftKey(this.menuCommand);
                  canvas.setSoftKey(this.nextCommand, null);
                  this.onScoreTable();
               }

               // Returning skips the remaining ticks of this frame so no physics runs after the
               // screen change.
               this.freeResources();
               return;
            }
         }
         break;
      // Result message screen; closing it opens the hole score table.
      case 5:
         if(this.handleMessageInput()) {
            canvas.removeSoftKey(this.menuCommand);
            gameState = 6;
            this.freeResources();
            this.clearInputFlags();
            canvas.setSoftKey(this.nextCommand, null);
            this.onScoreTable();
         }
         break;
      // Hole score table: up and down page through it. Paging past the end leaves it, in mode 1 to
      // the stroke info screen, in mode 2 to the exit with pendingAction 1.
      case 6:
         if(this.upPressed) {
            if(page > 0) {
               --page;
            }

            this.clearInputFlags();
         }

         if(this.downPressed || this.firePressed) {
            if(page + 1 < this.pageCount) {
               ++page;
               this.clearInputFlags();
            } else {
               levelImages = null;
               canvas.removeSoftKey(this.nextCommand);
               terrainGrid = null;
               switch(gameMode) {
               case 1:
                  this.showStrokeInfo();
                  this.setupResultTitle();
                  gameState = 14;
                  this.freeResources();
                  this.clearInputFlags();
                  break;
               case 2:
                  DisplayState.setOption(6, 1);
                  gameState = 18;
                  this.pendingAction = 1;
                  this.freeResources();
                  this.clearInputFlags();
                  break;
               default:
                  break;
               }
            }
         }

         return;
      // Character selection. After a confirmed pick the border flashes for 300 ms; then either the
      // next player's prompt is set up or, once every human player has a character, loading
      // begins.
      case 7:
         if(this.holePlaced) {
            if(time - shotStartTime > 300) {
               this.holePlaced = false;
               this.frameColor = 0;
               if(this.pickIndex < golfers.length) {
                  this.firstFree = 0;
                  this.lastFree = 0;
                  int found = 0;

                  // Scans the four characters for the lowest and highest still free, to bound the
                  // cursor and start it on the first free one.
                  for(int n = 0; n < 4; ++n) {
                     if(this.taken[n] == 0) {
                        this.lastFree = n;
                        if(found == 0) {
                           this.firstFree = n;
                           found = 1;
                        }
                     }
                  }

                  this.selection = this.firstFree;
                  this.promptPages = MessageBox.wrapPages(ResourceLoader.getText(84, new String[]{"" + (this.pickIndex + 1)}),
                        this.lineCount, screenWidth, bigFont);
                  page = 0;
                  shotStartTime = time;
               } else {
                  canvas.removeSoftKey(this.nextCommand);
                  this.clearInputFlags();
                  gameState = 10;
                  this.freeResources();
               }
            }

            this.clearInputFlags();
         }

         if(!this.holePlaced) {
            if(this.leftPressed) {
               // The checks against firstFree and lastFree make sure a free entry exists in the
               // direction moved, so the skip loops stop on it.
               if(this.selection > this.firstFree) {
                  // skip characters already taken
                  while(this.taken[--this.selection] != 0) {
                  }

                  this.selectionName = null;
               }

               this.clearInputFlags();
            }

            if(this.rightPressed) {
               if(this.selection < this.lastFree) {
                  while(this.taken[++this.selection] != 0) {
                  }

                  this.selectionName = null;
               }

               this.clearInputFlags();
            }

            // Confirming stores the character for this player, marks it taken and starts the 300
            // ms flash.
            if(this.firePressed) {
               golfers[this.pickIndex] = (byte)this.selection;
               this.taken[this.selection] = 1;
               ++this.pickIndex;
               this.frameColor = 16777215;
               this.holePlaced = true;
               shotStartTime = time;
               this.selectionName = null;
               this.clearInputFlags();
            }
         }
         break;
      // Hole intro closed: play starts with no pending shot and a fresh tick clock.
      case 9:
         if(this.handleMessageInput()) {
            nextTickTime = 0;
            gameState = 3;
            shotStartTime = 0;
            this.freeResources();
            this.clearInputFlags();
         }
         break;
      // One loading step per frame until runStage switches the state.
      case 10:
         this.runStage();
         this.clearInputFlags();
         break;
      // Whose-turn message closed: the hole intro is shown next.
      case 11:
         if(this.handleMessageInput()) {
            nextTickTime = time;
            shotStartTime = 0;
            this.showMessage(2, ResourceLoader.getString(89 + courseNumber * 9 + holeNumber - 10));
            gameState = 9;
            this.freeResources();
            this.clearInputFlags();
         }
         break;
      // New game setup for the selected mode; cached images and any save are dropped first.
      case 12:
         this.freeResources();
         canvas.removeSoftKey(this.menuCommand);
         levelImages = null;
         imageCache = null;
         this.saveData = null;
         switch(gameMode) {
         case 1:
            holeNumber = 1;
            // The number of human players comes from setting 9; the four portraits are loaded one
            // by one with a repaint after each so progress shows.
            golfers = new byte[DisplayState.getSetting(9)];
            currentPlayer = 0;
            getImage(56);
            renderStep = 20;
            this.repaint();
            getImage(57);
            renderStep = 60;
            this.repaint();
            getImage(58);
            renderStep = 80;
            this.repaint();
            getImage(59);
            renderStep = 100;
            this.repaint();
            this.selection = 0;
            this.firstFree = 0;
            this.lastFree = 3;
            this.pickIndex = 0;
            this.holePlaced = false;
            this.taken = new int[4];
            // Two prompt lines are used when at least two font heights fit above the prompt area.
            if((textTopY - 5) / bigFont.getHeight() > 1) {
               this.lineCount = 2;
            } else {
               this.lineCount = 1;
            }

            this.promptPages = MessageBox.wrapPages(ResourceLoader.getText(84, new String[]{"" + (this.pickIndex + 1)}),
                  this.lineCount, screenWidth, bigFont);
            page = 0;
            shotStartTime = frameTime;
            gameState = 7;
            canvas.setSoftKey(this.nextCommand, null);
            break;
         case 2:
            golfers = new byte[1];
            // linear congruential step picks a random character
            golfers[0] = (byte)((randomSeed = -1644122275 * randomSeed - 1644122275) >> 10 & 3);
            currentPlayer = 0;
            gameState = 10;
            break;
         default:
            break;
         }

         // Scores start empty in either mode.
         scoreTable = new int[10][10];
         this.clearInputFlags();
         break;
      // Reached when the cheat sequence is typed: with cheats on, options 11, 12, 14 and 15 are
      // cleared to 0, otherwise the stored options are applied again; the message then leads back
      // to play.
      case 13: {
         String text;
         if(this.cheatEnabled) {
            text = ResourceLoader.getString(128);
            DisplayState.setOption(11, 0);
            DisplayState.setOption(14, 0);
            DisplayState.setOption(12, 0);
            DisplayState.setOption(15, 0);
         } else {
            text = ResourceLoader.getString(129);
            this.applyOptions();
         }

         this.showMessage(2, text);
         gameState = 9;
         this.freeResources();
         break;
      }
      // Stroke info closed: the next human player reloads and plays the same hole, or after the
      // last one the points screen opens with player 0.
      case 14:
         if(this.handleMessageInput()) {
            if(currentPlayer + 1 < golfers.length) {
               ++currentPlayer;
               gameState = 10;
               this.freeResources();
               this.clearInputFlags();
               break;
            }

            currentPlayer = 0;
            this.setupScoreMenu();
            this.setupResultTitle();
            gameState = 15;
            this.freeResources();
            this.clearInputFlags();
         }
         break;
      // Points screen: a press first skips a bonus still counting, then pages, then advances to
      // the next hole; after hole 9 it picks the winner.
      case 15: {
         if(this.upPressed) {
            if(page > 0) {
               --page;
            }

            this.clearInputFlags();
         }

         if(!this.downPressed && !this.firePressed) {
            break;
         }

         if(bonusCounting) {
            // The count shows one point per 16 ms, so moving the start back 10 s adds 625 points,
            // more than any bonus in the table.
            shotStartTime -= 10000;
            this.clearInputFlags();
            break;
         }

         if(page + 1 < this.pageCount) {
            ++page;
            this.clearInputFlags();
            break;
         }

         if(holeNumber < 9) {
            ++holeNumber;
            gameState = 10;
            this.freeResources();
            this.clearInputFlags();
            break;
         }

         int best = 0;
         int previous = 0;
         int bestIndex = 0;

         // Scans the four point totals keeping the last highest, with previous holding the best
         // before the last replacement. Totals 300, 500, 500, 200 end with best 500 at index 2 and
         // previous 500, which counts as a tie.
         for(int n = 0; n < 4; ++n) {
            if(scoreTable[0][6 + n] >= best) {
               previous = best;
               best = scoreTable[0][6 + n];
               bestIndex = n;
            }
         }

         String points = "" + best;
         String text;
         if(previous == best) {
            this.tieShown = true;
            text = ResourceLoader.getText(132, new String[]{points});
         } else {
            this.tieShown = false;
            String name = ResourceLoader.getString(85 + this.golferAt(bestIndex));
            text = ResourceLoader.getText(125, new String[]{name, points});
         }

         this.freeResources();
         this.buildLetterImages(text, this.golferAt(bestIndex));
         gameState = 16;
         canvas.setSoftKey(this.nextCommand, null);
         this.clearInputFlags();
         break;
      }
      // Winner screen: the first fire press works out the unlock and ranking messages and shows
      // them. When neither applies, or once that message is closed, the game exits with
      // pendingAction 1.
      case 16:
         if(!this.firePressed && !this.upPressed && !this.downPressed) {
            break;
         }

         if(this.resultMessageShown && this.handleMessageInput()) {
            this.resultsDone = true;
         }

         if(!this.resultsDone && !this.resultMessageShown && this.firePressed) {
            String text = "";
            int unlocked = 0;
            int ranked = 0;
            if(!this.cheatEnabled) {
               int beatPar = 0;

               // beatPar becomes 1 when any human player's stroke total is at or below the par
               // total.
               for(int n = 0; n < golfers.length; ++n) {
                  if(scoreTable[0][1] >= scoreTable[0][2 + n]) {
                     beatPar = 1;
                  }
               }

               // Only courses 1 and 2 can unlock the next course, and only while their option is
               // still 2; without beatPar, text 136 is used instead.
               if(courseNumber < 3 && DisplayState.getOption(11 + courseNumber - 1) == 2) {
                  if(beatPar != 0) {
                     DisplayState.setOption(11 + courseNumber - 1, 0);
                     DisplayState.setOption(14 + courseNumber - 1, 0);
                     text = ResourceLoader.getText(127, new String[]{ResourceLoader.getString(62 + courseNumber - 1)});
                     unlocked = 1;
                     this.saveOptions();
                  } else {
                     text = ResourceLoader.getText(136, null);
                     unlocked = 1;
                  }
               }

               // The highest point total among the human players is passed to engine.loadData; a
               // returned rank below 6 adds text 131 with points and rank, wrapping any unlock
               // text.
               int bestPoints = 0;

               for(int n = 0; n < golfers.length; ++n) {
                  if(scoreTable[0][6 + n] > bestPoints) {
                     bestPoints = scoreTable[0][6 + n];
                  }
               }

               saveRecord(this.saveName, null);
               int rank = engine.loadData(courseNumber - 1, new int[]{bestPoints}, null);
               if(rank < 6) {
                  ranked = 1;
                  text = ResourceLoader.getText(131, new String[]{"" + bestPoints, "" + rank, text});
               }

               if(unlocked == 0 && ranked == 0) {
                  this.resultsDone = true;
               } else {
                  MessageBox.showPanel(1, 1, panelRight, panelBottom, 255, 1, null);
                  MessageBox.setText(text);
                  this.resultMessageShown = true;
               }
            } else {
               this.resultsDone = true;
            }

            canvas.removeSoftKey(this.nextCommand);
         }

         this.clearInputFlags();
         if(this.resultsDone) {
            this.pendingAction = 1;
            gameState = 18;
            DisplayState.setOption(6, 1);
            this.freeResources();
         }
         break;
      // Returns to returnState. For states other than 16 and 10 the level image is painted again
      // first, with stage set nonzero so the repaints show the loading screen.
      case 17:
         if(this.returnState != 16 && this.returnState != 10) {
            this.stage = 1;
            this.repaint();
            this.renderLevelTiles();
            this.stage = 10;
            this.repaint();
            this.stage = 0;
         }

         gameState = this.returnState;
         break;
      default:
         break;
      }

   }

   /**
    * Enters the finished hole into scoreTable and sets up the table's paging. The page layout is
    * always recomputed, but scores are added only once per hole through scoreRecorded.
    */
   void updateScores() {
      int player = currentPlayer;
      // Rows per page are capped at 10 and the page count rounds up: 4 rows per page give 3 pages.
      this.rowsPerPage = availH / lineHeight;
      if(this.rowsPerPage > 10) {
         this.rowsPerPage = 10;
      }

      this.pageCount = 10 / this.rowsPerPage;
      if(10 % this.rowsPerPage != 0) {
         ++this.pageCount;
      }

      // Opens on the page holding the current hole, whose table line is holeNumber - 1; with 4
      // rows per page, hole 4 is on page 0 and hole 5 on page 1.
      page = holeNumber / this.rowsPerPage;
      if(holeNumber % this.rowsPerPage == 0 && page > 0) {
         --page;
      }

      if(!this.scoreRecorded) {
         int[] holeRow = scoreTable[holeNumber];
         int[] totals = scoreTable[0];
         // Seed for the generated results, one generator step from the tick clock divided by 1024.
         int seed = -1644122275 * (nextTickTime >> 10) - 1644122275;

         for(int row = 1; row < scoreTable.length; ++row) {
            scoreTable[row][0] = row;
         }

         // Par is added to the totals only once per hole, with the first player.
         holeRow[1] = parStrokes;
         holeRow[2 + player] = strokes;
         totals[2 + player] += strokes;
         if(currentPlayer == 0) {
            totals[1] += parStrokes;
         }

         int strokeSum = 0;
         int parSum = 0;
         // Mode 2 totals are recomputed from the hole rows rather than accumulated.
         if(gameMode == 2) {
            for(int row = 1; row <= 9; ++row) {
               strokeSum += scoreTable[row][2 + player];
               parSum += scoreTable[row][1];
            }

            totals[2 + player] = strokeSum;
            totals[1] = parSum;
         } else {
            short bonus = 0;
            if(ballHoled) {
               // Only a holed ball earns a bonus; a ball given up gets 0.
               bonus = strokeBonusTable[4 + strokes - parStrokes];
            }

            holeRow[6 + player] = bonus;
            totals[6 + player] += bonus;
            // Generated results are added once the last human player has finished the hole.
            if(player == golfers.length - 1) {
               // the remaining opponents get simulated results
               for(int other = player + 1; other < 4; ++other) {
                  seed = -1644122275 * seed - 1644122275 + strokes;
                  // The result is par plus a value between -(par / 2) and par - par / 2: par 3
                  // gives 2 to 5 strokes, par 5 gives 3 to 8.
                  int result = parStrokes + ((seed >>> 10) % (parStrokes + 1) - (parStrokes >> 1));
                  short otherBonus = strokeBonusTable[4 + result - parStrokes];
                  holeRow[2 + other] = result;
                  holeRow[6 + other] = otherBonus;
                  totals[2 + other] += result;
                  totals[6 + other] += otherBonus;
               }
            }
         }
      }

      this.clearInputFlags();
   }

   /**
    * Scrolls the camera each tick. At rest, diagonal keys pan 5 pixels; after 500 ms without
    * panning it drifts 5 pixels per tick toward keeping the ball in the middle half of the screen.
    * While the ball moves it jumps the full distance to keep it there. The result is clamped to
    * the level image.
    */
   void updateCamera() {
      int left = screenWidth >> 2;
      int right = screenWidth * 3 >> 2;
      int top = screenHeight >> 2;
      int bottom = screenHeight * 3 >> 2;
      int camX = cameraOffset[0];
      int camY = cameraOffset[1];
      if(ballState == 0) {
         if(this.diagUpLeft) {
            camX -= 5;
            camY -= 5;
            lastInputTime = frameTime;
         } else if(this.diagUpRight) {
            camX += 5;
            camY -= 5;
            lastInputTime = frameTime;
         } else if(this.diagDownLeft) {
            camX -= 5;
            camY += 5;
            lastInputTime = frameTime;
         } else if(this.diagDownRight) {
            camX += 5;
            camY += 5;
            lastInputTime = frameTime;
         } else if(lastInputTime + 500 < frameTime) {
            if(ballScreenX > right) {
               camX += 5;
            }

            if(ballScreenY > bottom) {
               camY += 5;
            }

            if(ballScreenX < left) {
               camX -= 5;
            }

            if(ballScreenY < top) {
               camY -= 5;
            }
         }
      } else {
         // On a 176 pixel wide screen the right bound is 132, so a moving ball at x 150 scrolls
         // the camera 18 pixels.
         if(ballScreenX > right) {
            camX += ballScreenX - right;
         }

         if(ballScreenY > bottom) {
            camY += ballScreenY - bottom;
         }

         if(ballScreenX < left) {
            camX -= left - ballScreenX;
         }

         if(ballScreenY < top) {
            camY -= top - ballScreenY;
         }
      }

      if(camX < 0) {
         camX = 0;
      }

      if(camY < 0) {
         camY = 0;
      }

      if(camX > levelWidth - screenWidth) {
         camX = levelWidth - screenWidth;
      }

      if(camY > levelHeight - screenHeight) {
         camY = levelHeight - screenHeight;
      }

      cameraOffset[0] = camX;
      cameraOffset[1] = camY;
   }

   /**
    * Music restarts only when sound goes from off to on, not on every call.
    */
   protected void updateSound() {
      boolean wasOn = this.soundOn;
      this.soundOn = DisplayState.getSetting(3) == 0;
      sound.setEnabled(this.soundOn);
      if(!wasOn && this.soundOn) {
         this.playMusic();
      }

   }

   /**
    * Runs when the game screen is entered. Setting 4 equal to 1 resumes the current screen,
    * restoring its soft keys and any saved message box; otherwise a new game starts through
    * gameState 12 with the mode, course and hole from settings 6, 7 and 8.
    */
   public void onEnter() {
      this.stage = 0;
      if(this.menuCommand == null) {
         this.menuIcon = ResourceLoader.loadImage(63, "r");
         this.menuCommand = new Command("", Command.BACK, 1);
      }

      if(this.nextCommand == null) {
         this.nextCommand = new Command(ResourceLoader.getString(6), Command.OK, 1);
      }

      exitRequested = false;
      this.gameOver = false;
      lastInputTime = -500;
      this.clearInputFlags();
      this.pendingAction = 0;
      MessageBox.textLines = null;
      nextTickTime = 0;
      renderStep = 130;
      if(DisplayState.getSetting(4) == 1) {
         canvas.setSoftKey(this.menuCommand, this.menuIcon);
         if(gameState != 11 && gameState != 9 && gameState != 5 && gameState != 3) {
            if(gameState != 6 && gameState != 14 && gameState != 15) {
               if(gameState == 16 || gameState == 7) {
                  sound.stop();
               }
            } else {
               this.onScoreTable();
            }
         } else {
            this.stopMusic();
            canvas.setSoftKey(this.menuCommand, this.menuIcon);
         }

         if(gameState == 7 || gameState == 6 || gameState == 16) {
            canvas.setSoftKey(this.nextCommand, null);
         }

         if(MessageBox.stateSaved) {
            MessageBox.showPanel(MessageBox.savedX, MessageBox.savedY, MessageBox.savedWidth, MessageBox.savedHeight,
                  MessageBox.savedStyle, MessageBox.savedAlign, null);
            MessageBox.setText(MessageBox.text);
         }

         this.freeResources();
         // A pending save forces a reload through the loading state.
         if(this.saveData != null) {
            gameState = 10;
         }
      } else {
         this.saveData = null;
         gameMode = DisplayState.getSetting(6);
         courseNumber = DisplayState.getSetting(7);
         holeNumber = DisplayState.getSetting(8);
         gameState = 12;
         this.freeResources();
         DisplayState.setOption(6, 0);
      }

      DisplayState.setOption(6, 0);
   }

   /**
    * Carries out pendingAction: both codes restart the music, release images and remove the menu
    * key before GameExit.leave; code 2 also saves the hole unless an exit was requested.
    */
   public void tick() {
      switch(this.pendingAction) {
      case 1:
         sound.stop();
         this.playMusic();
         this.freeResources();
         canvas.removeSoftKey(this.menuCommand);
         GameExit.leave(1);
         this.updateSound();
         break;
      case 2:
         sound.stop();
         this.playMusic();
         this.freeResources();
         canvas.removeSoftKey(this.menuCommand);
         if(!exitRequested) {
            this.saveState();
         }

         GameExit.leave(2);
         this.updateSound();
         break;
      default:
         break;
      }

      this.pendingAction = 0;
   }

   /**
    * Draws the play field: the pre-rendered terrain, moving conveyors, animated objects, then ball
    * and golfer. The tables are built first if they do not exist yet.
    */
   void drawCourse(Graphics g) {
      if(sqrtTable == null) {
         initTables();
      }

      if(levelImages != null) {
         this.drawTiles(g);
         this.drawConveyors(g);
         this.drawObjects(0, g);
         if(ballState == 0) {
            // For aim angles between 128 and 640 the ball is drawn first so the golfer covers it;
            // otherwise the golfer comes first.
            int angle = aimAngle & 1023;
            if(angle > 128 && angle < 640) {
               this.drawBall(g);
               this.drawGolfer(g);
            } else {
               this.drawGolfer(g);
               this.drawBall(g);
            }
         } else {
            this.drawBall(g);
            this.drawGolfer(g);
         }
      }

   }

   /**
    * While loading, draws a bar that creeps 2 percent per frame toward 14 percent per loading
    * step, so stage 3 targets 42. Otherwise draws the screen for gameState.
    */
   public void render(Graphics g, boolean forced) {
      int now = frameTime;
      int elapsed = now - this.lastFrameTime;
      this.lastFrameTime = now;
      if(this.stage != 0) {
         this.progressTarget = this.stage * 14;
         if(this.progressValue < this.progressTarget) {
            this.progressValue += 2;
         }

         // The bar is 10 pixels tall, or an eighth of the screen height if that is smaller, and
         // three quarters of the screen wide.
         int barH = 10;
         if(barH > screenHeight >> 3) {
            barH = screenHeight >> 3;
         }

         int barY = screenHeight - barH >> 1;
         g.setColor(13410109);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(this.progressValue <= 100) {
            int barX = screenWidth >> 3;
            int barW = screenWidth * 6 >> 3;
            g.setColor(15059082);
            g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
            g.setColor(16701773);
            g.fillRect(barX, barY, barW * this.progressValue / 100, barH);
         }

         // Keeps the physics clock at the present so loading time is not replayed as ticks.
         nextTickTime = frameTime;
      } else {
         switch(gameState) {
         case 3:
            this.drawCourse(g);
            this.drawHud(g);
            break;
         case 5:
            g.setColor(13410109);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.drawPanel(g, 1, this.portraitFrame);
            MessageBox.scroll(0);
            DisplayState.needsRepaint = true;
            MessageBox.paint(g);
            break;
         case 6:
            g.setFont(bigFont);
            this.drawScoreTable(g);
            break;
         case 7:
            g.setFont(bigFont);
            this.fillBackground(g);
            this.drawPortrait(g, centerX, centerY, this.selection, 2);
            if(!this.holePlaced) {
               // The arrows bounce outward by 0 to 9 pixels over each 1024 ms.
               int bounce = (now & 1023) * 10 >> 10;
               if(this.selection > this.firstFree) {
                  g.setClip(centerX - 8 - 8 - 8 - bounce, centerY - 7, 8, 14);
                  g.drawImage(getImage(60), centerX - 8 - 8 - 8 - bounce, centerY - 7, Graphics.TOP | Graphics.LEFT);
               }

               if(this.selection < this.lastFree) {
                  g.setClip(centerX + 8 + 8 + bounce, centerY - 7, 8, 14);
                  g.drawImage(getImage(60), centerX + 8 + 8 - 8 + bounce, centerY - 7, Graphics.TOP | Graphics.LEFT);
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               g.setColor(6704927);
               g.setClip(0, 0, screenWidth, screenHeight);
               g.setColor(6704927);
               g.setFont(bigFont);
               // Prompt pages rotate every 3 s; with two pages, 4500 ms after the start shows page
               // 4500 % 6000 / 3000 = 1.
               page = (now - shotStartTime) % (3000 * this.promptPages.length) / 3000;
               int line1Y = textTopY - (bigFont.getHeight() << 1);
               int line2Y = textTopY - bigFont.getHeight();
               int nameY = textBottomY;
               String line2;
               if(this.lineCount > 1) {
                  String line1 = this.promptPages[page][0];
                  if(this.promptPages[page].length > 1 && this.promptPages[page][1] != null) {
                     line2 = this.promptPages[page][1];
                  } else {
                     line2 = "";
                  }

                  g.drawString(line1, centerX, line1Y, Graphics.TOP | Graphics.HCENTER);
               } else {
                  line2 = this.promptPages[page][0];
               }

               g.drawString(line2, centerX, line2Y, Graphics.TOP | Graphics.HCENTER);
               if(this.selectionName == null) {
                  this.selectionName = ResourceLoader.getText(85 + this.selection, null);
               }

               g.drawString(this.selectionName, centerX, nameY, Graphics.TOP | Graphics.HCENTER);
            }
            break;
         case 9:
            g.setColor(13410109);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.drawPanel(g, 2, this.portraitFrame);
            MessageBox.scroll(0);
            DisplayState.needsRepaint = true;
            MessageBox.paint(g);
            break;
         case 11:
            g.setColor(13410109);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.drawPanel(g, 0, golfers[currentPlayer]);
            MessageBox.scroll(0);
            DisplayState.needsRepaint = true;
            MessageBox.paint(g);
            break;
         case 14:
            g.setFont(bigFont);
            this.drawResultsHeader(g, now);
            MessageBox.scroll(0);
            DisplayState.needsRepaint = true;
            MessageBox.paint(g);
            break;
         case 15:
            g.setFont(bigFont);
            this.drawScoreScreen(g, now);
            break;
         case 16:
            g.setFont(bigFont);
            this.drawWaveText(g);
            if(this.resultMessageShown) {
               MessageBox.scroll(0);
               DisplayState.needsRepaint = true;
               MessageBox.paint(g);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Paints the message background: style 0 fills the inner screen rectangle, other styles draw a
    * rounded panel over a rounded shape one pixel larger in colour 0.
    */
   private void drawPanel(Graphics g, int style, int frame) {
      int top;
      if(style == 0) {
         int left = 2;
         top = 2;
         int width = innerWidth;
         int height = innerHeight;
         g.setColor(13410109);
         g.fillRect(left, top, width, height);
      } else {
         int left = 1;
         top = 1;
         int width = panelRight;
         int height = panelBottom;
      }

      int centre = halfW;
      int contentTop = top + 0 + 0;
      if(style != 0) {
         g.setColor(0);
         g.fillRoundRect(panelX - 1, panelY - 1, panelInnerW + 2, panelInnerH + 2, 14, 14);
         g.setColor(16711422);
         g.fillRoundRect(panelX, panelY, panelInnerW, panelInnerH, 14, 14);
      }

   }

   /**
    * Draws portrait image icon + 56 with its top-left corner 8 pixels up and left of x and y, then
    * border squares of 17 pixels that grow by 2 per ring, in frameColor.
    */
   private void drawPortrait(Graphics g, int x, int y, int icon, int border) {
      g.drawImage(getImage(icon + 56), x - 8, y - 8, Graphics.TOP | Graphics.LEFT);

      for(int n = 0; n < border; ++n) {
         g.setColor(this.frameColor);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawRect(x - 8 - 1 - n, y - 8 - 1 - n, 17 + (n << 1), 17 + (n << 1));
      }

   }

   /**
    * Draws the paged score table: the current player's column and the current hole row
    * highlighted, hole rows then the totals row, column separators, page arrows, and a header of
    * icons and portraits.
    */
   private void drawScoreTable(Graphics g) {
      this.fillBackground(g);
      int currentRow = holeNumber - 1;
      int rows = this.rowsPerPage;
      // The last page may hold fewer rows; with 4 rows per page, page 2 holds 2.
      if(this.rowsPerPage * (page + 1) > 10) {
         rows = 10 - this.rowsPerPage * page;
      }

      int tableH = lineHeight * rows - 1;
      g.setColor(16762444);
      g.fillRect(0 + colW * 2 + colW * currentPlayer, 25, colW, tableH + 1);

      for(int line = 0; line < this.rowsPerPage; ++line) {
         int totalRow = 0;
         int y = 25 + line * lineHeight;
         if(line + this.rowsPerPage * page == currentRow) {
            g.setColor(16762444);
            g.fillRect(0, y, screenWidth, lineHeight);
         }

         if(line + this.rowsPerPage * page == 9) {
            g.setColor(16777215);
            g.drawLine(0, y - 1, screenWidth, y - 1);
            totalRow = 1;
         }

         for(int col = 0; col < 6; ++col) {
            if(line + this.rowsPerPage * page < 10) {
               int row = line + this.rowsPerPage * page + 1;
               if(row > 9) {
                  row = 0;
               }

               int value = scoreTable[row][col];
               String cell;
               // Empty cells show "-", and so does a real value of 0.
               if(value == 0) {
                  cell = "-";
               } else {
                  cell = "" + value;
               }

               if(row == 0 && col == 0) {
                  cell = "=";
               }

               int x = 0 + colW / 2 + col * colW;
               g.setColor(0);
               if(totalRow != 0 || col == 0 || col == 1) {
                  g.setColor(16777215);
               }

               g.drawString(cell, x, y, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

      g.setColor(16777215);
      g.drawLine(0 + colW, 25, 0 + colW, 25 + tableH);
      g.drawLine(0 + colW * 2, 25, 0 + colW * 2, 25 + tableH);
      g.drawLine(0, 24, screenWidth, 24);
      Image arrow = getImage(61);
      // The up arrow shows only when there is an earlier page; the lower arrow shows a different 5
      // pixel band of the arrow image depending on whether more pages follow.
      if(page > 0) {
         g.setClip(midX - 2, 18, 5, 5);
         g.drawImage(arrow, midX - 2, 18, Graphics.TOP | Graphics.LEFT);
      }

      if(page + 1 < this.pageCount) {
         g.setClip(midX - 2, arrowBottomY, 5, 5);
         g.drawImage(arrow, midX - 2, arrowBottomY - 5, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setClip(midX - 2, arrowBottomY, 5, 5);
         g.drawImage(arrow, midX - 2, arrowBottomY - 10, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      Image holeIcon = getImage(47);
      g.drawImage(holeIcon, 0 + colW / 2 - (holeIcon.getWidth() >> 1), 9 - (holeIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      Image parIcon = getImage(49);
      g.drawImage(parIcon, 0 + colW / 2 + colW - (parIcon.getWidth() >> 1), 9 - (parIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      int width = getImage(30).getWidth();
      width += 2;
      int players;
      // Mode 2 shows one golfer column; other modes show all four slots through golferAt.
      if(gameMode == 2) {
         players = 1;
      } else {
         players = 4;
      }

      for(int n = 0; n < players; ++n) {
         Image portrait = getImage(28 + this.golferAt(n));
         int x = 0 + colW / 2 + colW * 2 + colW * n - (width >> 1);
         int y = 9 - (width >> 1);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(x - 2, y - 2, width + 4, width + 4);
         g.setColor(16701773);
         g.fillRect(x - 1, y - 1, width + 2, width + 2);
         g.setColor(0);
         g.fillRect(x, y, width, width);
         g.setClip(x, y, width, width);
         g.drawImage(portrait, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Restarts the title clock and wraps the results title into one-line pages.
    */
   private void setupResultTitle() {
      shotStartTime = frameTime;
      this.titlePages = MessageBox.wrapPages(ResourceLoader.getString(130), 1, screenWidth, bigFont);
   }

   /**
    * Opens the stroke info panel: text 123 when the player gave up, otherwise 120, 122 or 121 with
    * the strokes under or over par and the bonus. Par 4 in 3 strokes gives diff -1 and bonus
    * strokeBonusTable[3] = 150.
    */
   private void showStrokeInfo() {
      MessageBox.showPanel(0, infoTop, infoWidth, infoHeight, 0, 1, null);
      int diff = strokes - parStrokes;
      if(!ballHoled && strokes > 7) {
         MessageBox.setText(ResourceLoader.getString(123));
      } else if(diff < 0) {
         MessageBox.setText(ResourceLoader.getText(120, new String[]{"" + -diff, "" + strokeBonusTable[4 + diff]}));
      } else if(diff == 0) {
         MessageBox.setText(ResourceLoader.getText(122, new String[]{"" + strokeBonusTable[4 + diff]}));
      } else if(diff > 0) {
         MessageBox.setText(ResourceLoader.getText(121, new String[]{"" + diff, "" + strokeBonusTable[4 + diff]}));
      }

   }

   /**
    * Fits portrait rows into scoreAreaH. With scoreAreaH 160 and a 16 pixel portrait the gap is
    * (40 - 16) / 2 = 12, four rows of 40 pixels fit, and there is one page.
    */
   private void setupScoreMenu() {
      this.scoreItemWidth = getImage(30).getWidth();
      this.scoreGap = (scoreAreaH / 4 - this.scoreItemWidth) / 2;
      if(this.scoreGap < 2) {
         this.scoreGap = 2;
      }

      this.scoreItemsPerRow = scoreAreaH / (this.scoreItemWidth + this.scoreGap * 2);
      this.pageCount = 4 / this.scoreItemsPerRow;
      if(4 % this.scoreItemsPerRow != 0) {
         ++this.pageCount;
      }

      page = 0;
      shotStartTime = frameTime;
   }

   /**
    * Draws the points screen: for each visible slot a portrait, the hole bonus still to add and
    * the running total, counting up one point per 16 ms since setupScoreMenu. It also tracks the
    * leader and sets bonusCounting while any count is running.
    */
   private void drawScoreScreen(Graphics g, int now) {
      this.leaderIndex = 0;
      this.leaderPoints = 0;
      this.drawResultsHeader(g, now);
      Image arrow = getImage(61);
      if(page > 0) {
         g.setClip(scoreCenterX - 2, scoreRowTop, 5, 5);
         g.drawImage(arrow, scoreCenterX - 2, scoreRowTop, Graphics.TOP | Graphics.LEFT);
      }

      if(page + 1 < this.pageCount) {
         g.setClip(scoreCenterX - 2, scoreArrowY, 5, 5);
         g.drawImage(arrow, scoreCenterX - 2, scoreArrowY - 5, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setClip(scoreCenterX - 2, scoreArrowY, 5, 5);
         g.drawImage(arrow, scoreCenterX - 2, scoreArrowY - 10, Graphics.TOP | Graphics.LEFT);
      }

      int counted = now - shotStartTime >>> 4;
      bonusCounting = false;

      for(int slot = 0; slot < this.scoreItemsPerRow; ++slot) {
         if(slot + page * this.scoreItemsPerRow < 4) {
            int player = slot + page * this.scoreItemsPerRow;
            Image portrait = getImage(28 + this.golferAt(player));
            int x = 0 + colSpan / 2 - (this.scoreItemWidth >> 1);
            int y = rowsTop + slot * (this.scoreItemWidth + this.scoreGap * 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(x - 2, y - 2, this.scoreItemWidth + 4, this.scoreItemWidth + 4);
            g.setColor(16701773);
            g.fillRect(x - 1, y - 1, this.scoreItemWidth + 2, this.scoreItemWidth + 2);
            g.setColor(0);
            g.fillRect(x, y, this.scoreItemWidth, this.scoreItemWidth);
            g.setClip(x, y, this.scoreItemWidth, this.scoreItemWidth);
            g.drawImage(portrait, x + (this.scoreItemWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            int bonusX = x + colSpan;
            int holeBonus = scoreTable[holeNumber][6 + player];
            int earlier = scoreTable[0][6 + player] - holeBonus;
            int pending;
            int shown;
            // With a 150 point hole bonus, after 800 ms 50 points are counted: 100 show as pending
            // and the total shows the earlier points plus 50.
            if(counted < holeBonus) {
               pending = holeBonus - counted;
               shown = earlier + counted;
               bonusCounting = true;
            } else {
               shown = earlier + holeBonus;
               pending = 0;
            }

            if(shown + pending > this.leaderPoints) {
               this.leaderIndex = player;
               this.leaderPoints = shown + pending;
            }

            g.drawString("+ " + pending, bonusX, y, Graphics.TOP | Graphics.HCENTER);
            int totalX = bonusX + colSpan;
            g.drawString("" + shown, totalX, y, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   /**
    * Clears the screen and draws the title page for the current 3 s slot. On the points screen it
    * adds the leader's portrait only when counting has ended and showWinnerIcon is true; elsewhere
    * it shows the current player's portrait.
    */
   private void drawResultsHeader(Graphics g, int now) {
      this.fillBackground(g);
      g.setColor(6704927);
      g.drawString(this.titlePages[(now - shotStartTime) / 3000 % this.titlePages.length][0], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
      if(gameState == 15) {
         if(this.showWinnerIcon && !bonusCounting) {
            this.drawPortrait(g, iconCenterX, iconCenterY, this.golferAt(this.leaderIndex), 2);
         }
      } else if(this.showBallIcon) {
         this.drawPortrait(g, iconCenterX, iconCenterY, golfers[currentPlayer], 2);
      }

   }

   /**
    * Maps a score slot to a character: slots of human players use their choice, later slots take
    * the unchosen characters in ascending order. With golfers {2}, slots 1, 2 and 3 get 0, 1 and
    * 3.
    */
   int golferAt(int index) {
      int value = 0;
      if(index < golfers.length) {
         value = golfers[index];
      } else {
         int count = 0;
         int wanted = index - golfers.length;

         for(int candidate = 0; candidate < 4; ++candidate) {
            int unused = 1;

            for(int n = 0; n < golfers.length; ++n) {
               if(golfers[n] == candidate) {
                  unused = 0;
                  break;
               }
            }

            if(unused != 0) {
               if(count == wanted) {
                  return candidate;
               }

               ++count;
            }
         }
      }

      return value;
   }

   /**
    * Shows text in a message panel. Style 0 uses the lower message area; other styles use the
    * dialog area, step the random generator, pick a portrait frame for the current character, and
    * for about one message in four prefix text 126 naming the character.
    */
   private void showMessage(int style, String text) {
      String prefix = "";
      int left;
      int top;
      int width;
      int height;
      if(style == 0) {
         left = 2;
         top = msgY;
         width = msgW;
         height = msgH;
      } else {
         left = dialogX;
         top = dialogY;
         width = dialogW;
         height = dialogH;
         randomSeed = -1644122275 * randomSeed - 1644122275;
         int coin = randomSeed >> 10 & 1;
         switch(28 + golfers[currentPlayer]) {
         case 28:
         case 31:
            this.portraitFrame = 1 + coin;
            break;
         case 29:
         case 30:
            this.portraitFrame = 3 * coin;
            break;
         default:
            break;
         }

         // Mask 5 tests two bits, both zero in one case of four.
         if((randomSeed >> 10 & 5) == 0) {
            String name = ResourceLoader.getString(85 + golfers[currentPlayer]);
            prefix = ResourceLoader.getText(126, new String[]{name});
         }
      }

      MessageBox.showPanel(left, top, width, height, 0, 1, null);
      MessageBox.setText(prefix + text);
   }

   /**
    * Draws value, clamped to 0 to 99, from a strip of ten equal digit glyphs: each digit is
    * clipped to one glyph width and the strip is shifted left by digit times width. For 47 the 4
    * is drawn, x moves on by one glyph plus a pixel, then the 7.
    */
   void drawScore(int value, int x, int y, Graphics g) {
      if(value > 99) {
         value = 99;
      }

      if(value < 0) {
         value = 0;
      }

      Image digits = getImage(48);
      int digitW = digits.getWidth() / 10;
      int height = digits.getHeight();
      int top = y - (height >> 1);
      int tens = value / 10;
      int ones = value - tens * 10;
      if(tens != 0) {
         g.setClip(x, top, digitW, height);
         g.drawImage(digits, x - tens * digitW, top, 0);
         x += digitW + 1;
      }

      g.setClip(x, top, digitW, height);
      g.drawImage(digits, x - digitW * ones, top, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws the top bar in quarters: hole icon and number, par icon and number, stroke icon and
    * count, the last moved left by one digit when strokes reach 10. While a shot charges it adds a
    * power bar filled to shotPower percent with marks at each quarter.
    */
   void drawHud(Graphics g) {
      Image digits = getImage(48);
      int halfDigitH = digits.getHeight() >> 1;
      int digitWidth = digits.getWidth() / 10;
      int quarter = screenWidth >> 2;
      Image holeIcon = getImage(47);
      g.drawImage(holeIcon, quarter >> 1, 5 + halfDigitH - (holeIcon.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
      this.drawScore(holeNumber, quarter + 5 >> 1, 5 + halfDigitH, g);
      Image parIcon = getImage(49);
      g.drawImage(parIcon, quarter << 1, 5 + halfDigitH - (parIcon.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
      this.drawScore(parStrokes, (quarter << 1) + 2, 5 + halfDigitH, g);
      Image strokeIcon = getImage(46);
      int halfIconH = strokeIcon.getHeight() >> 1;
      int shift = 0;
      if(strokes > 9) {
         shift = digitWidth;
      }

      g.drawImage(strokeIcon, quarter * 3 + (quarter >> 1) - shift, 5 + halfDigitH - halfIconH, Graphics.TOP | Graphics.RIGHT);
      this.drawScore(strokes, quarter * 3 + (quarter + 5 >> 1) - shift, 5 + halfDigitH, g);
      if(shotStartTime != 0 && charging) {
         int barW = screenWidth >> 1;
         int barH = 2 + (screenHeight >> 6);
         int barX = screenWidth - barW >> 1;
         int tick = barH >> 2;
         int barY = screenHeight - 10;
         g.setColor(15057733);
         g.fillRect(barX, barY, barW, barH);
         g.setColor(16711680);
         g.fillRect(barX, barY, barW * shotPower / 100, barH);
         g.setColor(0);
         g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
         g.setColor(16711422);
         g.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);

         for(int n = 0; n < 3; ++n) {
            barX += barW >> 2;
            g.drawLine(barX, barY, barX, barY + (barH >> 2));
         }
      }

   }

   /**
    * Handles key presses unless the game is shutting down: feeds the cheat register, runs the
    * cheat keys during play, and routes the key to the splash or to the input flags.
    */
   public void onKeyPressed(int key, int action) {
      if(this.gameOver) {
         return;
      }

      // Keeps the low four bits of the last eight key codes, the oldest shifted out at the top.
      this.cheatCode = this.cheatCode << 4 | key & 15;
      // secret key sequence unlocks the cheats
      if(this.cheatCode == 2019763782) {
         this.cheatEnabled = true;
         gameState = 13;
      }

      if(this.cheatEnabled && gameState == 3) {
         switch(key) {
         // Pound holes the ball at once, setting strokes to par - 4 when par exceeds 4; star puts
         // the ball back on the tee with no strokes.
         case Canvas.KEY_POUND:
            ballHoled = true;
            if(parStrokes > 4) {
               strokes = parStrokes - 4;
            }
            break;
         case Canvas.KEY_STAR:
            ballPosition[0] = startX;
            ballPosition[1] = startY;
            strokes = 0;
            break;
         default:
            break;
         }
      }

      // During the splash a key only advances it.
      if(this.splashPhase == -1) {
         this.setKeyState(key, action, true);
      } else {
         this.splashKeyPressed = true;
      }

   }

   public void onKeyRepeated(int key, int action) {
   }

   public void onKeyReleased(int key, int action) {
      this.setKeyState(key, action, false);
   }

   /**
    * Soft keys: the menu key queues a save and exit; the next key acts as fire on the character
    * and winner screens, and on the hole table it leaves the table the same way paging past its
    * end does.
    */
   public void onCommand(Command command) {
      if(command == this.menuCommand) {
         this.pendingAction = 2;
         if(DisplayState.musicOn) {
            this.playMusic();
         }
      }

      if(gameState == 7 && command == this.nextCommand) {
         this.firePressed = true;
      }

      if(gameState == 16 && command == this.nextCommand) {
         this.firePressed = true;
      }

      if(gameState == 6 && command == this.nextCommand) {
         canvas.removeSoftKey(this.nextCommand);
         levelImages = null;
         terrainGrid = null;
         switch(gameMode) {
         case 1:
            this.showStrokeInfo();
            this.setupResultTitle();
            gameState = 14;
            this.freeResources();
            this.clearInputFlags();
            break;
         case 2:
            DisplayState.setOption(6, 1);
            gameState = 18;
            this.pendingAction = 1;
            this.freeResources();
            this.clearInputFlags();
            break;
         default:
            break;
         }
      }

   }

   public int[][] getStageTable() {
      return holeLayouts;
   }

   /**
    * Formats any cell as its plain number.
    */
   public String formatText(int row, int col, int value) {
      return "" + value;
   }

   /**
    * Clears every input flag, including charging, so a call during play also cancels a power
    * charge in progress.
    */
   private void clearInputFlags() {
      this.upPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.diagUpLeft = false;
      this.diagUpRight = false;
      this.diagDownLeft = false;
      this.diagDownRight = false;
      this.aimLeft = false;
      this.aimRight = false;
      charging = false;
      this.firePressed = false;
   }

   /**
    * Maps keys to flags, checking digit keys first and then the game action. 4 and 6, or left and
    * right, set both the aim and the cursor flags. 5 or fire starts charging only while playing
    * with the ball at rest and no shot pending; releasing it stops charging, which lets stepBall
    * fire.
    */
   private void setKeyState(int key, int action, boolean down) {
      if(key == Canvas.KEY_NUM2) {
         this.upPressed = down;
      } else if(key == Canvas.KEY_NUM8) {
         this.downPressed = down;
      } else if(key == Canvas.KEY_NUM4) {
         this.aimLeft = down;
         this.leftPressed = down;
      } else if(key == Canvas.KEY_NUM6) {
         this.aimRight = down;
         this.rightPressed = down;
      } else if(key == Canvas.KEY_NUM1) {
         this.diagUpLeft = down;
      } else if(key == Canvas.KEY_NUM3) {
         this.diagUpRight = down;
      } else if(key == Canvas.KEY_NUM7) {
         this.diagDownLeft = down;
      } else if(key == Canvas.KEY_NUM9) {
         this.diagDownRight = down;
      } else if(key == Canvas.KEY_NUM5) {
         if(down) {
            if(gameState == 3 && ballState == 0 && shotStartTime == 0) {
               shotStartTime = frameTime;
               charging = down;
            }

            this.firePressed = down;
         } else {
            charging = false;
         }
      } else if(action == Canvas.UP) {
         this.upPressed = down;
      } else if(action == Canvas.DOWN) {
         this.downPressed = down;
      } else if(action == Canvas.LEFT) {
         this.leftPressed = down;
         this.aimLeft = down;
      } else if(action == Canvas.RIGHT) {
         this.rightPressed = down;
         this.aimRight = down;
      } else if(action == Canvas.FIRE) {
         if(down) {
            if(gameState == 3 && ballState == 0 && shotStartTime == 0) {
               shotStartTime = frameTime;
               charging = true;
            }

            this.firePressed = true;
         } else {
            charging = false;
         }
      }

   }

   private void fillBackground(Graphics g) {
      g.setColor(13410109);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws the level image grid, here one image, skipping any image lying entirely off screen.
    */
   void drawTiles(Graphics g) {
      int tileW = levelWidth / 1;
      int tileH = levelHeight / 1;
      int camX = cameraOffset[0];
      int camY = cameraOffset[1];

      for(int row = 0; row < 1; ++row) {
         for(int col = 0; col < 1; ++col) {
            int x = col * tileW - camX;
            int y = row * tileH - camY;
            if(0 < x + tileW && 0 < y + tileH && screenWidth > x && screenHeight > y) {
               g.drawImage(levelImages[row][col], x, y, 0);
            }
         }
      }

   }

   /**
    * Paints the level in two passes: terrain, then static objects and obstacle edges. Each pass
    * points cameraOffset at the image origin so the drawing helpers paint in image coordinates,
    * which leaves the camera moved; runStage resets it after the call. The image cache is dropped
    * after each pass, releasing the sprites it loaded.
    */
   void renderLevelTiles() {
      int tileW = levelWidth / 1;
      int tileH = levelHeight / 1;
      if(levelImages == null) {
         levelImages = new Image[1][1];

         for(int row = 0; row < 1; ++row) {
            for(int col = 0; col < 1; ++col) {
               levelImages[row][col] = Image.createImage(levelWidth / 1, levelHeight / 1);
            }
         }
      }

      for(int row = 0; row < 1; ++row) {
         for(int col = 0; col < 1; ++col) {
            Graphics tileGraphics = levelImages[row][col].getGraphics();
            cameraOffset[0] = tileW * col;
            cameraOffset[1] = tileH * row;
            this.renderTerrain(tileGraphics, col);
         }
      }

      imageCache = null;

      for(int row = 0; row < 1; ++row) {
         for(int col = 0; col < 1; ++col) {
            Graphics tileGraphics = levelImages[row][col].getGraphics();
            cameraOffset[0] = tileW * col;
            cameraOffset[1] = tileH * row;
            this.drawObjects(1, tileGraphics);
            this.drawEdges(tileGraphics);
         }
      }

      imageCache = null;
   }

   /**
    * Reads the hole stream: a count and six-byte ground records, a count and four-byte obstacles
    * stored at bytes 1 to 4, a count and five-byte objects with the type last, then theme, tee
    * tile, aim, one skipped byte, projection origin tile and par. Any exception ends the read
    * silently.
    */
   void loadCourseData(int courseId) {
      try {
         DataInputStream stream = ResourceLoader.openStream(courseId, "r");
         int groundCount = stream.read();
         groundRecords = new byte[groundCount][6];

         for(int n = 0; n < groundCount; ++n) {
            if(exitRequested) {
               this.freeResources();
               return;
            }

            byte[] record = new byte[6];
            record[0] = (byte)stream.read();
            record[1] = (byte)stream.read();
            record[2] = (byte)stream.read();
            record[3] = (byte)stream.read();
            record[4] = (byte)stream.read();
            record[5] = (byte)stream.read();
            groundRecords[n] = record;
         }

         int obstacleCount = stream.read();
         obstacleRecords = new byte[obstacleCount][5];

         for(int n = 0; n < obstacleCount; ++n) {
            if(exitRequested) {
               this.freeResources();
               return;
            }

            byte[] record = new byte[5];
            // Byte 0 stays 0 so stepBall computes and caches the segment length on first contact.
            record[1] = (byte)stream.read();
            record[2] = (byte)stream.read();
            record[3] = (byte)stream.read();
            record[4] = (byte)stream.read();
            obstacleRecords[n] = record;
         }

         int objectCount = stream.read();
         objectRecords = new byte[objectCount][6];
         int offset = 0;

         for(int n = 0; n < objectCount; ++n) {
            if(exitRequested) {
               this.freeResources();
               return;
            }

            byte[] record = new byte[6];
            record[1] = (byte)stream.read();
            record[2] = (byte)stream.read();
            record[3] = (byte)stream.read();
            record[4] = (byte)stream.read();
            // Object types below 24 are moved up by 6.
            record[0] = (byte)stream.read();
            if(record[0] < 24) {
               record[0] += 6;
            }

            objectRecords[n] = record;
         }

         levelTheme = stream.read();
         // Tile coordinates become world units of 1024 per tile, so the tee sits on a tile corner.
         startX = stream.read() << 10;
         startY = stream.read() << 10;
         ballPosition[0] = startX;
         ballPosition[1] = startY;
         ballPosition[2] = 0;
         ballVelocity[0] = 0;
         ballVelocity[1] = 0;
         ballVelocity[2] = 0;
         savedX = startX;
         savedY = startY;
         // The aim byte times 8 gives 1024 units per turn; a byte of 32 becomes 256, a quarter
         // turn.
         aimAngle = stream.read() << 3;
         stream.read();
         ballTileX = (byte)stream.read();
         ballTileY = (byte)stream.read();
         strokes = 0;
         // A par of 0 or less falls back to 2.
         parStrokes = (byte)stream.read();
         if(parStrokes <= 0) {
            parStrokes = 2;
         }

         ResourceLoader.release();
         return;
      } catch (Exception e) {
      }

   }

   /**
    * Returns the cached image for id, loading it on first use through resourceIds; only the low 16
    * bits of id are used. Images stay cached until imageCache is set to null.
    */
   static Image getImage(int id) {
      int index = id & 65535;
      if(imageCache == null) {
         imageCache = new Image[resourceIds.length];
      }

      Image[] cache = imageCache;
      if(cache[index] == null) {
         byte[] data = ResourceLoader.readBytes(resourceIds[index], "r");
         cache[index] = Image.createImage(data, 0, data.length);
         ResourceLoader.release();
      }

      return cache[index];
   }

   /**
    * Builds the square root and sine tables. sqrtTable[n] is found bit by bit as the largest root
    * whose square fits n * 256, so it holds floor(16 * sqrt(n)); n = 4 gives 32. The sine table
    * comes from an incremental rotation, one quarter computed and mirrored into the other three.
    */
   static void initTables() {
      sqrtTable = new short[256];

      for(int n = 0; n < 256; ++n) {
         int target = n << 8;
         int root = 0;

         for(int bit = 256; bit != 0; bit >>= 1) {
            root ^= bit;
            if(root * root > target) {
               root ^= bit;
            }
         }

         sqrtTable[n] = (short)root;
      }

      sineTable = new short[1024];
      int sin = 0;
      int cos = 32768;
      // 201 is close to 32768 * 2 * pi / 1024, one table step of rotation in 15-bit fixed point.
      int step = 201;

      for(int n = 1; n <= 256; ++n) {
         sin += step * cos >> 15;
         cos -= step * sin >> 15;
         // Scales the 32768 amplitude down to 1024 and clamps it to 1023.
         short value = (short)(sin >> 5);
         if(value > 1023) {
            value = 1023;
         }

         sineTable[256 - n] = value;
         sineTable[767 + n] = value;
         sineTable[255 + n] = (short)(-value);
         if(value > 1023) {
            value = 1023;
         }

         sineTable[256 - n] = value;
         sineTable[767 + n] = value;
         sineTable[255 + n] = (short)(-value);
         sineTable[768 - n] = (short)(-value);
      }

      // Exact values at the four quarter points.
      sineTable[0] = 1023;
      sineTable[256] = 0;
      sineTable[512] = -1023;
      sineTable[768] = 0;
   }

   /**
    * Advances the ball by one physics step: ground height and surface under the ball, friction and
    * slope forces, a released shot, movement against tile walls, ground contact, collisions with
    * obstacle segments, and object effects such as cups, teleports, gates, bridges and switch
    * pads. x, y and z use 1024 units per tile and per height step.
    */
   static void stepBall() {
      if(sqrtTable == null) {
         initTables();
      }

      ballCaptured = false;
      short[][] grid = terrainGrid;
      int tilesWide = levelTilesWide;
      int tilesHigh = levelTilesHigh;
      int x = ballPosition[0];
      int y = ballPosition[1];
      int z = ballPosition[2];
      int tileX = x >> 10;
      int tileY = y >> 10;
      int surface = 0;
      int ground = 0;
      if(tileX >= 0 && tileY >= 0 && tileX < tilesWide && tileY < tilesHigh) {
         short cell = grid[tileY][tileX];
         // Ground height is the tile base times 1024 plus, on ramps, four times the position
         // across the tile, so a ramp tile climbs four height steps.
         int base = (cell & 255) << 10;
         surface = cell >> 8 & 255;
         int slope = 0;
         switch(surface) {
         case 2:
         case 13:
            slope = x & 1023;
            break;
         case 3:
         case 14:
            slope = y & 1023;
            break;
         case 4:
         case 15:
            slope = 1023 - (y & 1023);
            break;
         case 5:
         case 16:
            slope = 1023 - (x & 1023);
            break;
         default:
            break;
         }

         ground = base + (slope << 2);
      }

      int vx = ballVelocity[0];
      int vy = ballVelocity[1];
      int vz = ballVelocity[2];
      int height = z - ground;
      // Speed is the length of the horizontal velocity; below 30 the ball counts as resting.
      int speed = isqrt(vx * vx + vy * vy);
      ballState = speed;
      if(speed < 30) {
         ballState = 0;
      }

      int dvx = 0;
      int dvy = 0;
      if(speed > 0) {
         int friction;
         // Friction is 4 per step, or 10 on surface 6 or while on a switch pad, against the
         // direction of motion.
         if(surface != 6 && !onSwitch) {
            friction = 4;
         } else {
            friction = 10;
         }

         dvx = -((vx << 10) / speed) * friction >> 10;
         // Friction never reverses the velocity: a change larger than the component becomes
         // exactly its negation.
         if(dvx > 0 && dvx > -vx || dvx < 0 && dvx < -vx) {
            dvx = -vx;
         }

         dvy = -((vy << 10) / speed) * friction >> 10;
         if(dvy > 0 && dvy > -vy || dvy < 0 && dvy < -vy) {
            dvy = -vy;
         }
      }

      // Within 256 units of the ground, ramps add 8 per step downhill and conveyor types 13 to 16
      // force at least 400 in their direction.
      if(height < 256) {
         switch(surface) {
         case 2:
            dvx -= 8;
            break;
         case 3:
            dvy -= 8;
            break;
         case 4:
            dvy += 8;
            break;
         case 5:
            dvx += 8;
            break;
         case 13:
            if(vx < 400) {
               vx = 400;
            }
            break;
         case 14:
            if(vy < 400) {
               vy = 400;
            }
            break;
         case 15:
            if(vy > -400) {
               vy = -400;
            }
            break;
         case 16:
            if(vx > -400) {
               vx = -400;
            }
            break;
         default:
            break;
         }
      }

      // After release the backswing drains by 2 * shotPower per step; at power 50 drawGolfer set
      // it to 800, so the hit comes on the eighth step with full-scale components of 50 * 1023 >>
      // 6 = 799 along the aim.
      if(!charging && shotStartTime != 0) {
         powerCharge -= shotPower << 1;
         if(powerCharge <= 0) {
            dvx += shotPower * sineTable[aimAngle & 1023] >> 6;
            dvy += shotPower * sineTable[256 - aimAngle & 1023] >> 6;
            ballState |= 1;
            ++strokes;
            if(strokes > 99) {
               strokes = 99;
            }

            shotPower = 0;
            powerCharge = 0;
            shotStartTime = 0;
         }
      }

      // Positions advance by a quarter of the velocity per step.
      int newVx = vx + dvx;
      int newVy = vy + dvy;
      int newX = x + (newVx >> 2);
      int newY = y + (newVy >> 2);
      int newZ = z + (vz >> 2);
      int newTileX = newX >> 10;
      int newTileY = newY >> 10;
      int newGround = 0;
      int newSurface = 0;
      // A tile whose height exceeds the ball's height level plus 5 blocks movement: x is tested
      // first along the old row, then y with the possibly reset x, each bouncing back at three
      // quarters speed.
      if(newTileX >= 0 && newTileY >= 0 && newTileX < levelTilesWide && newTileY < levelTilesHigh) {
         int wallX = grid[tileY][newTileX] & 255;
         int limit = (newZ >> 10) + 5;
         if(wallX > limit) {
            newVx = -newVx * 3 >> 2;
            newX = x;
            newTileX = newX >> 10;
            newTileY = newY >> 10;
         }

         newGround = grid[newTileY][newTileX] & 255;
         if(newGround > limit) {
            newVy = -newVy * 3 >> 2;
            newY = y;
            newTileX = newX >> 10;
            newTileY = newY >> 10;
         }
      }

      if(newTileX >= 0 && newTileY >= 0 && newTileX < tilesWide && newTileY < tilesHigh) {
         short cell = grid[newTileY][newTileX];
         int base = (cell & 255) << 10;
         newSurface = cell >> 8 & 255;
         int slope = 0;
         switch(newSurface) {
         case 2:
         case 13:
            slope = newX & 1023;
            ballState |= 1;
            break;
         case 3:
         case 14:
            slope = newY & 1023;
            ballState |= 1;
            break;
         case 4:
         case 15:
            slope = 1023 - (newY & 1023);
            ballState |= 1;
            break;
         case 5:
         case 16:
            slope = 1023 - (newX & 1023);
            ballState |= 1;
            break;
         default:
            break;
         }

         newGround = base + (slope << 2);
      }

      // Above the ground, gravity takes 500 per step; on or below it, the surface type decides.
      int clearance = newZ - newGround;
      surfaceCheck: {
         if(clearance > 0) {
            vz -= 500;
            if(clearance > 512) {
               ballState |= 1;
            }
         } else {
            switch(newSurface) {
            // Types 0, 7 and 85 return the ball to its last rest spot.
            case 0:
            case 7:
            case 85:
               resetBall();
               return;
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 86:
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
               // On ramps the ball is pushed up in proportion to how far it sank, or by a fixed
               // 12384 when more than 3096 below, and stays on the surface.
               if(clearance > -3096) {
                  vz -= clearance << 2;
               } else {
                  vz += 12384;
               }

               newZ = newGround;
               break surfaceCheck;
            case 6:
               vz = 0;
               break;
            default:
               break surfaceCheck;
            }

            // The other ground types bounce a falling ball back at half speed; surface 6 stops
            // vertical motion instead.
            if(vz < 0) {
               vz = -vz >> 1;
            }

            newZ = newGround;
         }
      }

      int nearest = Integer.MAX_VALUE;
      int blocked = 0;
      int obstacleCount = obstacleRecords.length;
      // Obstacles matter only while the ball moves and is within 8192 units of the ground.
      if(speed > 0 && height < 8192 && clearance < 8192) {
         for(int n = 0; n < obstacleCount; ++n) {
            byte[] wall = obstacleRecords[n];
            int x1 = wall[1] << 10;
            int y1 = wall[2] << 10;
            int x2 = wall[3] << 10;
            int y2 = wall[4] << 10;
            int segLength = (wall[0] & 255) << 8;
            int minX;
            int maxX;
            if(x1 < x2) {
               minX = x1;
               maxX = x2;
            } else {
               minX = x2;
               maxX = x1;
            }

            int minY;
            int maxY;
            if(y1 < y2) {
               minY = y1;
               maxY = y2;
            } else {
               minY = y2;
               maxY = y1;
            }

            // Quick reject with a 600 unit margin around the segment's bounding box.
            if(newX >= minX - 600 && newX <= maxX + 600 && newY >= minY - 600 && newY <= maxY + 600) {
               int dx = x2 - x1;
               int dy = y2 - y1;
               // The length is cached in byte 0 in units of 256: a three tile segment along x is
               // 3072, or'ed to 3073, stored as 12 and read back as 3072.
               if(segLength == 0) {
                  segLength = isqrt(dx * dx + dy * dy) | 1;
                  wall[0] = (byte)(segLength >> 8);
               }

               // Unit direction along the segment scaled to 1024; along is the projection of the
               // new position onto it and side its signed distance from the line.
               int dirX = (dx << 10) / segLength;
               int dirY = (dy << 10) / segLength;
               int oldRelX = x - x1;
               int oldRelY = y - y1;
               int oldSide = oldRelY * dirX - oldRelX * dirY >> 10;
               int oldAlong = oldRelX * dirX + oldRelY * dirY >> 10;
               int relX = newX - x1;
               int relY = newY - y1;
               int side = relY * dirX - relX * dirY >> 10;
               int along = relX * dirX + relY * dirY >> 10;
               // Before the start point the ball collides with that end point as a circle of
               // radius 400, distance squared 160000; the closest contact over all segments wins.
               if(along < 0) {
                  int ex = newX - x1;
                  int ey = newY - y1;
                  int distSq = ex * ex + ey * ey;
                  if(distSq <= 160000 && distSq < nearest) {
                     nearest = distSq;
                     int px = x - x1;
                     int py = y - y1;
                     int dist = isqrt(px * px + py * py) | 1;
                     int nx = (px << 10) / dist;
                     int ny = (py << 10) / dist;
                     int normal = ballVelocity[0] * nx + ballVelocity[1] * ny >> 10;
                     int tangent = ballVelocity[1] * nx - ballVelocity[0] * ny >> 10;
                     // Only a ball moving toward the point bounces: adding 7/4 of the normal part
                     // reverses it at three quarters, and an eighth of the tangential part is
                     // removed.
                     if(normal < 0) {
                        int pushN = -normal * 7 >> 2;
                        int pushT = -tangent >> 3;
                        newVx = ballVelocity[0] + (pushN * nx - pushT * ny >> 10);
                        newVy = ballVelocity[1] + (pushN * ny + pushT * nx >> 10);
                        blocked = 1;
                     }
                  }
               } else if(along <= segLength) {
                  int sideSq = side * side;
                  if(sideSq <= 160000 && sideSq < nearest) {
                     nearest = sideSq;
                     int normal = ballVelocity[1] * dirX - ballVelocity[0] * dirY >> 10;
                     int tangent = ballVelocity[0] * dirX + ballVelocity[1] * dirY >> 10;
                     if(normal * side < 0) {
                        int pushN = -normal * 7 >> 2;
                        int pushT = -tangent >> 3;
                        newVx = ballVelocity[0] + (pushT * dirX - pushN * dirY >> 10);
                        newVy = ballVelocity[1] + (pushT * dirY + pushN * dirX >> 10);
                        blocked = 1;
                     }
                  }
               } else {
                  int ex = newX - x2;
                  int ey = newY - y2;
                  int distSq = ex * ex + ey * ey;
                  if(distSq <= 160000 && distSq < nearest) {
                     nearest = distSq;
                     int px = x - x2;
                     int py = y - y2;
                     int dist = isqrt(px * px + py * py) | 1;
                     int nx = (px << 10) / dist;
                     int ny = (py << 10) / dist;
                     int normal = ballVelocity[0] * nx + ballVelocity[1] * ny >> 10;
                     int tangent = ballVelocity[1] * nx - ballVelocity[0] * ny >> 10;
                     if(normal < 0) {
                        int pushN = -normal * 7 >> 2;
                        int pushT = -tangent >> 3;
                        newVx = ballVelocity[0] + (pushN * nx - pushT * ny >> 10);
                        newVy = ballVelocity[1] + (pushN * ny + pushT * nx >> 10);
                        blocked = 1;
                     }
                  }
               }
            }
         }
      }

      int objectCount = objectRecords.length;
      // Objects act only while either the old or the new height above ground is under 4096.
      if(height < 4096 || clearance < 4096) {
         for(int n = 0; n < objectCount; ++n) {
            byte[] object = objectRecords[n];
            byte type = object[0];
            switch(type) {
            case 27:
            case 38:
            case 92: {
               int holeX = (object[1] << 10) + 512;
               int holeY = (object[2] << 10) + 512;
               int toX = holeX - newX;
               int toY = holeY - newY;
               int distSq = toX * toX + toY * toY;
               // Within 800 units the ball is pulled toward the cup by 30 per step; within about
               // 346 units it slows by 1/32 per step and is captured once its speed is below 500.
               if(distSq < 640000) {
                  if(distSq < 120000) {
                     newVx = newVx * 31 >> 5;
                     newVy = newVy * 31 >> 5;
                     if(speed < 500) {
                        ballCaptured = true;
                        // Type 27 holes the ball; type 38 moves it to the next type 39 object
                        // after it in the list and pops it up with vertical speed 10000.
                        if(type == 27) {
                           nextTickTime += 500;
                           ballHoled = true;
                           newVx = 0;
                           newVy = 0;
                           newZ = 0;
                           break;
                        }

                        if(type == 38) {
                           nextTickTime += 500;
                           int other = n + 1;

                           while(true) {
                              if(other >= objectCount) {
                                 break;
                              }

                              byte[] target = objectRecords[other];
                              if(target[0] == 39) {
                                 newX = (target[1] << 10) + 512;
                                 newY = (target[2] << 10) + 512;
                                 newZ = heightAt(newX, newY) + 256;
                                 newVx = 0;
                                 newVy = 0;
                                 vz = 10000;
                                 break;
                              }

                              ++other;
                           }

                           break;
                        }

                        // Type 92 sends the ball to the next type 91 object, offset by the same
                        // sweep drawObjects uses for that object, so the ball starts where it is
                        // drawn, then throws it upward.
                        int sweep = frameTime >> 2 & 2047;
                        if(sweep > 1023) {
                           sweep = 2048 - sweep;
                        }

                        int offset = sweep * 8;

                        for(int other = n + 1; other < objectCount; ++other) {
                           byte[] target = objectRecords[other];
                           if(target[0] == 91) {
                              newX = (target[1] << 10) + offset;
                              newY = (target[2] << 10) + 1024;
                              newZ = heightAt(target[1] << 10, target[2] << 10) + 20480;
                              newVx = 0;
                              newVy = 700;
                              vz = 15000;
                              launched = 1;
                              break;
                           }
                        }
                     }

                     break;
                  }

                  ballState |= 1;
                  int pull = 30;
                  int dist = isqrt(toX * toX + toY * toY) | 1;
                  int dirX = (toX << 10) / dist;
                  int dirY = (toY << 10) / dist;
                  newVx += dirX * pull >> 10;
                  newVy += dirY * pull >> 10;
               }

               break;
            }
            case 88: {
               int gateX = object[1];
               byte gateY = object[2];
               gateX += 3;
               int aheadX = gateX - (newX >> 10);
               int offsetY = gateY - (newY >> 10);
               // Triggers when the ball moves from tile column x + 2 or beyond to x + 1 or less,
               // within one row of the object's row.
               if(gateX - (x >> 10) < 2 && aheadX >= 2 && offsetY < 2 && offsetY >= -1) {
                  // An open gate on the exact row teleports the ball to the next type 39 object;
                  // otherwise the ball bounces back at three quarters speed.
                  if(gateState != 1 && offsetY == 0) {
                     int other = n + 1;

                     while(true) {
                        if(other >= objectCount) {
                           break;
                        }

                        byte[] target = objectRecords[other];
                        if(target[0] == 39) {
                           newX = (target[1] << 10) + 512;
                           newY = (target[2] << 10) + 512;
                           newZ = heightAt(newX, newY) + 256;
                           newVx = 0;
                           newVy = 0;
                           vz = 10000;
                           nextTickTime += 500;
                           ballCaptured = true;
                           break;
                        }

                        ++other;
                     }

                     break;
                  }

                  newVx = -newVx * 3 >> 2;
                  newX = ballPosition[0];
                  blocked = 1;
               }

               break;
            }
            case 93: {
               int bridgeX = object[1];
               byte bridgeY = object[2];
               bridgeX += 2;
               int aheadX = bridgeX - (newX >> 10);
               int offsetY = bridgeY - (newY >> 10);
               // The bridge blocks the same kind of crossing one column nearer until bridgeDown is
               // set.
               if(bridgeX - (x >> 10) < 2 && aheadX >= 2 && offsetY < 2 && offsetY >= -1 && !bridgeDown) {
                  newVx = -newVx * 3 >> 2;
                  newX = ballPosition[0];
                  blocked = 1;
               }

               break;
            }
            case 94: {
               byte padX = object[1];
               byte padY = object[2];
               int dx = padX - (newX >> 10);
               int dy = padY - (newY >> 10);
               // Covers ball tiles within one column and up to two rows before the pad; each pad
               // overwrites onSwitch, so with several pads the last one decides.
               if(dx < 2 && dx > -2 && dy < 3 && dy > -1) {
                  onSwitch = true;
                  break;
               }

               onSwitch = false;
               break;
            }
            default:
               break;
            }
         }
      }

      ballVelocity[0] = newVx;
      ballVelocity[1] = newVy;
      // A blocked ball keeps its old position and only takes the new velocity.
      if(blocked == 0) {
         ballVelocity[2] = vz;
         ballPosition[0] = newX;
         ballPosition[1] = newY;
         ballPosition[2] = newZ;
      }

   }

   /**
    * Puts the ball back at the last rest spot with no velocity.
    */
   static void resetBall() {
      ballPosition[0] = savedX;
      ballPosition[1] = savedY;
      ballVelocity[0] = 0;
      ballVelocity[1] = 0;
      ballVelocity[2] = 0;
   }

   /**
    * Integer square root using sqrtTable, which initTables must have filled. Negative input gives
    * 0, values below 256 come straight from the table, values up to 65535 use one lookup corrected
    * down by one, and larger values refine a table guess with one or two Newton steps.
    */
   public static int isqrt(int value) {
      if(value < 0) {
         return 0;
      }

      short[] table = sqrtTable;
      if(value >= 65536) {
         if(value >= 16777216) {
            int guess;
            if(value >= 268435456) {
               if(value >= 1073741824) {
                  guess = table[value >> 24] << 8;
               } else {
                  guess = table[value >> 22] << 7;
               }
            } else if(value >= 67108864) {
               guess = table[value >> 20] << 6;
            } else {
               guess = table[value >> 18] << 5;
            }

            int first = guess + 1 + value / guess >> 1;
            int second = first + 1 + value / first >> 1;
            if(second * second > value) {
               --second;
            }

            return second;
         }

         int guess;
         if(value >= 1048576) {
            if(value >= 4194304) {
               guess = table[value >> 16] << 4;
            } else {
               guess = table[value >> 14] << 3;
            }
         } else if(value >= 262144) {
            guess = table[value >> 12] << 2;
         } else {
            guess = table[value >> 10] << 1;
         }

         // For 1000000 the guess is table[244] = 249 shifted to 996, then (997 + 1004) >> 1 =
         // 1000.
         int root = guess + 1 + value / guess >> 1;
         if(root * root > value) {
            --root;
         }

         return root;
      }

      if(value >= 256) {
         int root;
         if(value >= 4096) {
            if(value >= 16384) {
               root = table[value >> 8] + 1;
            } else {
               root = (table[value >> 6] >> 1) + 1;
            }
         } else if(value >= 1024) {
            root = (table[value >> 4] >> 2) + 1;
         } else {
            root = (table[value >> 2] >> 3) + 1;
         }

         if(root * root > value) {
            --root;
         }

         return root;
      }

      // table[n] is floor(16 * sqrt(n)), so shifting right by 4 gives floor(sqrt(n)); 100 gives
      // 160, then 10.
      return table[value] >> 4;
   }

   /**
    * Builds terrainGrid from the ground records for a 160 by 100 pixel level, with the height
    * raised to at least the screen height. Each record fills tiles from x1 to x2 - 1 and y1 to y2
    * - 1 after ordering its corners; later records overwrite earlier ones, and tiles in row or
    * column 0 are skipped.
    */
   static void buildLevel() {
      levelWidth = 160;
      levelHeight = 100;
      terrainGrid = new short[levelTilesHigh][levelTilesWide];
      if(levelHeight < screenHeight) {
         levelHeight = screenHeight;
      }

      int stepX = 4;
      int stepY = 2;
      int count = groundRecords.length;

      for(int n = 0; n < count; ++n) {
         if(exitRequested) {
            return;
         }

         byte[] record = groundRecords[n];
         byte x1 = record[1];
         byte y1 = record[2];
         byte x2 = record[3];
         byte y2 = record[4];
         byte base = record[5];
         byte type = record[0];
         if(x1 > x2) {
            byte swap = x1;
            x1 = x2;
            x2 = swap;
         }

         if(y1 > y2) {
            byte swap = y1;
            y1 = y2;
            y2 = swap;
         }

         for(int row = y1; row < y2; ++row) {
            for(int col = x1; col < x2; ++col) {
               int rise = 0;
               if(col > 0 && col < levelTilesWide && row > 0 && row < levelTilesHigh) {
                  byte cellType = type;
                  switch(type) {
                  case 2:
                  case 13:
                     // Ramps climb four height steps per tile from their low edge: type 2 at
                     // column x1 + 2 adds 8 to the base.
                     rise = col - x1 << 2;
                     break;
                  case 3:
                  case 14:
                     rise = row - y1 << 2;
                     break;
                  case 4:
                  case 15:
                     rise = y2 - row - 1 << 2;
                     break;
                  case 5:
                  case 16:
                     rise = x2 - col - 1 << 2;
                     break;
                  // Types 8 to 11 split the rectangle along a diagonal: tiles on one side become
                  // flat type 1, tiles on the diagonal keep the type, and tiles on the other side
                  // are left as they were.
                  case 8: {
                     int dx = col - x1;
                     int dy = row - y1;
                     if(dx - dy < 0) {
                        cellType = 1;
                        break;
                     }

                     if(dx - dy == 0) {
                        cellType = 8;
                        break;
                     }

                     continue;
                  }
                  case 9: {
                     int dx = col - x1;
                     int dy = row - y1;
                     if(dx - dy > 0) {
                        cellType = 1;
                        break;
                     }

                     if(dx - dy == 0) {
                        cellType = 9;
                        break;
                     }

                     continue;
                  }
                  case 10: {
                     int dx = col - x1;
                     int dy = row - y1;
                     // Types 10 and 11 use the anti-diagonal, where dx + dy equals the width minus
                     // 1.
                     int diagonal = x2 - x1 - 1;
                     if(dx + dy > diagonal) {
                        cellType = 1;
                        break;
                     }

                     if(dx + dy == diagonal) {
                        cellType = 10;
                        break;
                     }

                     continue;
                  }
                  case 11: {
                     int dx = col - x1;
                     int dy = row - y1;
                     int diagonal = x2 - x1 - 1;
                     if(dx + dy < diagonal) {
                        cellType = 1;
                        break;
                     }

                     if(dx + dy == diagonal) {
                        cellType = 11;
                        break;
                     }

                     continue;
                  }
                  default:
                     break;
                  }

                  // Height and base are added and kept to one byte; the type goes in the high
                  // byte.
                  terrainGrid[row][col] = (short)(rise + base & 255 | cellType << 8);
               }
            }
         }
      }

   }

   /**
    * Draws the terrain in isometric view, walking rows of tiles in a zigzag from near the
    * projection origin. Each tile gets brick walls down to its neighbours' heights and then its
    * top image, with separate wall handling for type 86 and the diagonal types. It repaints with a
    * progress value after each row and stops when an exit is requested.
    */
   public void renderTerrain(Graphics g, int part) {
      if(terrainGrid == null) {
         return;
      }

      int offsetX = -cameraOffset[0];
      int offsetY = -cameraOffset[1];
      int width = levelWidth / 1;
      int height = levelHeight / 1;
      int shift = -offsetX / 8;
      int originX = ballTileX;
      int originY = ballTileY;
      int columns = width / 8 + 2;
      int rows = height / 2 + 7;
      int startCol = originX - 2 + shift;
      int startRow = originY - 1 + shift;
      short[][] grid = terrainGrid;
      int tilesWide = levelTilesWide;
      int tilesHigh = levelTilesHigh;
      int theme = levelTheme;
      g.setColor(87, 87, 87);
      g.fillRect(0, 0, levelWidth, levelHeight);

      for(int line = 0; line < rows; ++line) {
         // Progress runs from 20 toward 100 over the rows, offset by 40 per part.
         renderStep = 20 + 40 * part + line * 80 / 1 / rows;
         if(renderStep > 100) {
            renderStep = 100;
         }

         this.repaint();
         if(exitRequested) {
            this.freeResources();
            return;
         }

         int tileY = startRow;
         int tileX = startCol;
         // Odd rows start one row up and even rows one column right, so consecutive rows
         // interleave and cover the diamond grid.
         if((line & 1) == 1) {
            --startRow;
         } else {
            ++startCol;
         }

         for(int step = 0; step < columns; ++step) {
            if(exitRequested) {
               this.freeResources();
               return;
            }

            ++tileY;
            ++tileX;
            // Isometric projection: one tile in x moves 4 pixels right and 2 down, one tile in y
            // moves 4 right and 2 up.
            int screenX = (tileX + tileY - originX - originY) * 4 + offsetX;
            int screenY = (tileX - tileY - originX + originY) * 2 + offsetY;
            if(tileX > 1 && tileX < tilesWide - 1 && tileY > 1 && tileY < tilesHigh - 1) {
               short cell = grid[tileY][tileX];
               int stripe = cell >>> 4 & 1;
               int type = cell >> 8 & 255;
               // Height steps become half a pixel each.
               int rise = (cell & 255) * 2 >> 2;
               int riseBack = (grid[tileY - 1][tileX] & 255) * 2 >> 2;
               int riseRight = (grid[tileY][tileX + 1] & 255) * 2 >> 2;
               int top = screenY - rise;
               int relX = tileX - originX;
               int relY = tileY - originY;
               int left = (relX + relY - 1) * 4 + offsetX;
               int leftBottom = (relX - relY + 1) * 2 - riseBack + offsetY;
               int right = (relX + 1 + relY) * 4 + offsetX;
               int rightBottom = (relX + 1 - relY) * 2 - riseRight + offsetY;
               tileX = relX + originX;
               tileY = relY + originY;
               int wallY = top + 2;
               int brick = 4;
               getImage(1);
               // Type 86 draws each side wall only where that neighbour is neither 86 nor 7, and
               // edge images where the right or back neighbour is not 86.
               if(type == 86) {
                  int below = grid[tileY + 1][tileX] >> 8 & 255;
                  if(below != 86 && below != 7) {
                     for(; wallY < top + rise + 2; wallY += brick) {
                        g.drawImage(getImage(19), left + 4, wallY, 0);
                     }
                  }

                  int leftType = grid[tileY][tileX - 1] >> 8 & 255;
                  if(leftType != 86 && leftType != 7) {
                     for(wallY = top + 2; wallY < top + rise + 2; wallY += brick) {
                        g.drawImage(getImage(20), left, wallY, 0);
                     }
                  }

                  if((grid[tileY][tileX + 1] >> 8 & 255) != 86) {
                     g.drawImage(getImage(21), screenX, top + 2, 0);
                  }

                  if((grid[tileY - 1][tileX] >> 8 & 255) != 86) {
                     g.drawImage(getImage(22), screenX - 4, top + 2, 0);
                  }

                  int capY = top + 2;
                  Image base = getImage(87);
                  g.drawImage(base, left, top + 2 + 2 - base.getHeight() + rise, 0);
                  g.drawImage(getImage(86), left, capY + 2 - base.getHeight(), 0);
               } else {
                  // Type 8 draws its edge image, then alternating bricks down the left wall.
                  if(type == 8) {
                     int brickId = 83;
                     Image edge = getImage(0);
                     g.drawImage(edge, left, rightBottom + 2 - edge.getHeight(), 0);

                     for(; wallY < leftBottom - brick; wallY += brick) {
                        stripe = stripe + 1 & 1;
                        g.drawImage(getImage(brickId + stripe), left, wallY, 0);
                     }

                     if(wallY < leftBottom) {
                        g.drawImage(getImage(79), left, wallY, 0);
                     }
                  } else if(type != 10) {
                     int below = grid[tileY + 1][tileX] >> 8 & 255;
                     if(type == 11) {
                        Image edge = getImage(below);
                        g.drawImage(edge, screenX - 4, top + rise - riseRight + 2 + 2 - edge.getHeight(), 0);
                     }

                     int behind = grid[tileY - 1][tileX] >> 8 & 255;

                     // Left wall bricks are 4 pixels tall and alternate with stripe; the last
                     // partial step gets cap 76, or a brick when the tile behind is flat type 1.
                     for(; wallY < leftBottom - brick; wallY += brick) {
                        Image brickImage = getImage(77 + stripe);
                        stripe = stripe + 1 & 1;
                        g.drawImage(brickImage, left, wallY, 0);
                     }

                     if(wallY < leftBottom) {
                        int capId = 76;
                        if(behind == 1) {
                           capId = 77 + stripe;
                        }

                        g.drawImage(getImage(capId), left, wallY, 0);
                     }
                  }

                  int sideY = top + 2;
                  if(type != 11 && type != 8) {
                     if(type != 3 && type != 5) {
                        int leftType = grid[tileY][tileX - 1] >> 8 & 255;
                        if(type == 10) {
                           Image edge = getImage(leftType);
                           g.drawImage(edge, left, leftBottom + 2 - edge.getHeight(), 0);
                        }

                        // The right wall runs down to the right neighbour's height the same way,
                        // capped with 80 unless that neighbour is type 1.
                        for(; sideY < rightBottom - brick; sideY += brick) {
                           Image brickImage = getImage(81 + stripe);
                           stripe = stripe + 1 & 1;
                           g.drawImage(brickImage, left + 4, sideY, 0);
                        }

                        int rightType = grid[tileY][tileX + 1] >> 8 & 255;
                        if(sideY < rightBottom) {
                           int capId = 80;
                           if(rightType == 1) {
                              capId = 81 + stripe;
                           }

                           g.drawImage(getImage(capId), left + 4, sideY, 0);
                        }
                     } else {
                        for(; sideY < rightBottom; sideY += brick) {
                           Image brickImage = getImage(81 + stripe);
                           stripe = stripe + 1 & 1;
                           g.drawImage(brickImage, left + 4, sideY, 0);
                        }
                     }
                  }
               }

               // The top image is drawn last so it covers the wall tops; its bottom sits 4 pixels
               // below the tile's raised screen position.
               Image tileImage = getImage(type);
               g.drawImage(tileImage, left, top + 2 + 2 - tileImage.getHeight(), 0);
            } else {
               // Tiles outside the usable grid draw image 0.
               Image empty = getImage(0);
               g.drawImage(empty, screenX - 4, screenY + 2 + 2 - empty.getHeight(), 0);
            }
         }
      }

   }

   /**
    * Ground height at a world point by the same rule stepBall uses: base times 1024 plus four
    * times the position across a ramp tile; outside the grid it is 0.
    */
   static int heightAt(int x, int y) {
      int tileX = x >> 10;
      int tileY = y >> 10;
      int height = 0;
      if(tileX >= 0 && tileX < levelTilesWide && tileY >= 0 && tileY < levelTilesHigh) {
         short cell = terrainGrid[tileY][tileX];
         int type = cell >> 8 & 255;
         height = (cell & 255) << 10;
         if(type != 0) {
            int slope = 0;
            switch(type) {
            case 2:
            case 13:
               slope = x & 1023;
               break;
            case 3:
            case 14:
               slope = y & 1023;
               break;
            case 4:
            case 15:
               slope = 1023 - (y & 1023);
               break;
            case 5:
            case 16:
               slope = 1023 - (x & 1023);
               break;
            default:
               break;
            }

            height += slope << 2;
         }
      }

      return height;
   }

   /**
    * Draws the ball and its shadow, records the ball's screen position for the camera, and while
    * the ball rests draws the dotted aim line.
    */
   void drawBall(Graphics g) {
      if(!ballHoled && !ballCaptured) {
         int ballX = ballPosition[0];
         int ballY = ballPosition[1];
         int offsetX = -cameraOffset[0];
         int offsetY = -cameraOffset[1];
         int originX = ballTileX << 10;
         int originY = ballTileY << 10;
         int relX = ballX - originX;
         int relY = ballY - originY;
         int screenX = ((relX + relY) * 4 >> 10) - 4 + offsetX;
         int screenY = ((relX - relY) * 2 >> 10) + 2 + offsetY;
         int floor = 0;
         int groundZ = heightAt(ballX, ballY);
         // Height lifts a sprite by half a pixel per 1024 units.
         int shadowY = screenY - (groundZ * 2 >> 12);
         int ballTop = screenY - (ballPosition[2] * 2 >> 12);
         ballScreenX = screenX;
         ballScreenY = ballTop;
         int tilesWide = levelTilesWide;
         if(ballState == 0) {
            int angle = aimAngle & 1023;
            short sin = sineTable[angle];
            short cos = sineTable[256 - angle & 1023];
            // Dots start 512 to 1535 units out and creep outward with time, one every 1024 units
            // up to 8000, with the colour changing per dot.
            int start = (frameTime << 1 & 1023) + 512;
            g.setColor(16711422);

            // dotted aiming line, stops at the first hole or out-of-bounds tile
            for(int dist = start; dist < 8000; dist += 1024) {
               int dotX = ballX + (dist * sin >> 10);
               int dotY = ballY + (dist * cos >> 10);
               int dotZ = heightAt(dotX, dotY) * 2 >> 12;
               int dotTileX = dotX >> 10;
               int dotTileY = dotY >> 10;
               int surface = 7;
               if(dotTileY >= 0 && dotTileX >= 0 && dotTileY < tilesWide && dotTileX < tilesWide) {
                  surface = terrainGrid[dotTileY][dotTileX] >>> 8;
               }

               if(surface == 0 || surface == 7 || surface == 85) {
                  break;
               }

               int nextX = dotX + (sin >> 2);
               int nextY = dotY + (cos >> 2);
               int nextTileX = nextX >> 10;
               int nextTileY = nextY >> 10;
               int nextZ = heightAt(nextX, nextY) * 2 >> 12;
               if(nextTileY > 0 && nextTileX > 0 && nextTileY < tilesWide && nextTileX < tilesWide) {
                  surface = terrainGrid[nextTileY][nextTileX] >>> 8;
               }

               if(surface == 0 || surface == 7 || surface == 85) {
                  break;
               }

               int dotRelX = dotX - originX;
               int dotRelY = dotY - originY;
               int nextRelX = nextX - originX;
               int nextRelY = nextY - originY;
               int dotScreenX = ((dotRelX + dotRelY) * 4 >> 10) - 4 + offsetX;
               int dotScreenY = ((dotRelX - dotRelY) * 2 >> 10) + 2 - dotZ + offsetY;
               int nextScreenX = ((nextRelX + nextRelY) * 4 >> 10) - 4 + offsetX;
               int nextScreenY = ((nextRelX - nextRelY) * 2 >> 10) + 2 - nextZ + offsetY;
               g.setColor(dist / 1024 * 9 + 179, dist / 1024 * 15 + 24, dist / 1024 * 7 + 0);
               g.fillRect(dotScreenX - 1, dotScreenY - 1, 3, 3);
            }
         }

         int half = getImage(63).getWidth() >> 1;
         Image shadow = getImage(64);
         // floor is 0, so the shadow and ball are drawn unless their heights are negative.
         if(floor <= groundZ) {
            g.drawImage(shadow, screenX - (half >> 1) - 1, shadowY - half, 0);
         }

         Image ball = getImage(63);
         if(floor <= ballPosition[2]) {
            g.drawImage(ball, screenX - (half >> 1), ballTop - half - 1, 0);
         }

         return;
      }
   }

   /**
    * Draws the golfer beside the ball, facing the aim, and the club. While the ball rests it also
    * records the rest spot in savedX and savedY, which resetBall and saveState use.
    */
   void drawGolfer(Graphics g) {
      if(ballState == 0 && !ballHoled) {
         savedX = ballPosition[0];
         savedY = ballPosition[1];
      }

      int baseX = savedX;
      int baseY = savedY;
      int offsetX = -cameraOffset[0];
      int offsetY = -cameraOffset[1];
      int angle = aimAngle & 1023;
      short sin = sineTable[angle];
      short cos = sineTable[256 - angle & 1023];
      int groundZ = heightAt(baseX, baseY) * 2 >> 12;
      int standX;
      int standY;
      // The golfer stands about one tile from the ball, perpendicular to the aim; the side flips
      // when sin + cos changes sign.
      if(sin + cos > 0) {
         standX = baseX - cos;
         standY = baseY + sin;
      } else {
         standX = baseX + cos;
         standY = baseY - sin;
      }

      int relX = standX - (ballTileX << 10);
      int relY = standY - (ballTileY << 10);
      int screenX = ((relX + relY) * 4 >> 10) - 4 + offsetX;
      int screenY = ((relX - relY) * 2 >> 10) + 2 - groundZ + offsetY;
      int sprite = 28 + golfers[currentPlayer];
      int mirrored = 0;
      // Facing folds into half a turn: up to 170 uses the base sprite, above 170 and below 340 an
      // alternate sprite, and from 340 the base sprite mirrored.
      int facing = angle + 128 & 1023;
      if(facing >= 512) {
         facing -= 512;
      }

      switch(sprite) {
      case 28:
         if(facing > 170) {
            if(facing < 340) {
               sprite = 52;
               break;
            }

            mirrored = 1;
            sprite = 28;
         }
         break;
      case 29:
         if(facing > 170) {
            if(facing < 340) {
               sprite = 42;
               break;
            }

            mirrored = 1;
            sprite = 29;
         }
         break;
      case 30:
         if(facing > 170) {
            if(facing < 340) {
               sprite = 44;
               break;
            }

            mirrored = 1;
            sprite = 30;
         }
         break;
      case 31:
         if(facing > 170) {
            if(facing < 340) {
               sprite = 54;
               break;
            }

            mirrored = 1;
            sprite = 31;
         }
         break;
      default:
         break;
      }

      Image image = getImage(sprite);
      int imageH = image.getHeight();
      int imageW = image.getWidth();
      if(mirrored != 0) {
         DirectUtils.getDirectGraphics(g).drawImage(image, screenX - (imageW >> 1), screenY - imageH, 0, DirectGraphics.FLIP_HORIZONTAL);
      } else {
         g.drawImage(image, screenX - (imageW >> 1), screenY - imageH, 0);
      }

      // While charging, the backswing follows the power meter at 16 times shotPower; stepBall
      // drains that same value after release, so the club's swing and the hit stay in step.
      if(charging && shotStartTime != 0) {
         powerCharge = shotPower << 4;
      }

      int clubX;
      int clubY;
      if(sin + cos > 0) {
         clubX = relX + cos;
         clubY = relY - sin;
      } else {
         clubX = relX - cos;
         clubY = relY + sin;
      }

      int swingX = clubX - (powerCharge * sin >> 10);
      int swingY = clubY - (powerCharge * cos >> 10);
      int handX = screenX;
      int handY = screenY - (imageH * 3 >> 3);
      int headX = ((swingX + swingY) * 4 >> 10) - 4 + offsetX;
      // The club head is pulled back along the aim by the backswing and lifted by an amount that
      // grows with it.
      int headY = ((swingX - swingY) * 2 >> 10) + 2 - 2 - groundZ + offsetY - ((1023 - sineTable[powerCharge >> 3 & 1023]) * 2 >> 9);
      g.setColor(2236962);
      g.drawLine(handX, handY, headX, headY);
      g.fillRoundRect(headX - 2, headY - 0, 4, 1, 2, 0);
   }

   /**
    * Draws objects in one of two layers: layer 0 is the animated set drawn every frame (gate,
    * sweeping type 91 object, bridge, switch pad), layer 1 the static set painted once into the
    * level image (cups, teleports, types 32 and 36, the gate base and the type 91 rails).
    */
   void drawObjects(int layer, Graphics g) {
      int offsetX = -cameraOffset[0];
      int offsetY = -cameraOffset[1];
      int count = objectRecords.length;

      for(int n = 0; n < count; ++n) {
         if(exitRequested) {
            this.freeResources();
            return;
         }

         byte[] object = objectRecords[n];
         byte tileX = object[1];
         byte tileY = object[2];
         byte type = object[0];
         int rise = 0;
         if(tileX >= 0 && tileX < levelTilesWide && tileY >= 0 && tileY < levelTilesHigh) {
            short cell = terrainGrid[tileY][tileX];
            rise = (cell & 255) * 2 >> 2;
         }

         int relX = tileX - ballTileX;
         int relY = tileY - ballTileY;
         int screenX = (relX + relY - 1) * 4 + offsetX;
         int screenY = (relX - relY + 2) * 2 - rise + offsetY;
         if(layer == 0) {
            switch(type) {
            case 88: {
               screenX += 0;
               Image image;
               // The gate alternates every 2048 ms; gateState is set here and read by stepBall, so
               // the gate changes only while the course is being drawn.
               if((frameTime >> 1 & 2047) > 1023) {
                  gateState = 0;
                  image = getImage(89);
                  screenY -= 4;
               } else {
                  gateState = 1;
                  image = getImage(90);
                  ++screenY;
               }

               g.drawImage(image, screenX, screenY - image.getHeight(), 0);
               break;
            }
            case 91: {
               int sweep = frameTime >> 2 & 2047;
               if(sweep > 1023) {
                  sweep = 2048 - sweep;
               }

               int offset = sweep * 8;
               int worldX = relX << 10;
               int worldY = relY << 10;
               int cartX = ((worldX + offset + worldY - 1024) * 4 >> 10) + offsetX;
               int cartY = ((worldX + offset - worldY + 2048) * 2 >> 10) - rise + offsetY;
               Image image = getImage(91);
               g.drawImage(image, cartX - 8, cartY - image.getHeight(), 0);
               break;
            }
            case 93: {
               int elapsed = frameTime - this.lastTickTime;
               this.lastTickTime = frameTime;
               // While the pad is pressed the bridge lowers by 8 units per ms until 1024 and then
               // stays down; otherwise it rises by 16 per ms up to 16384. From the top, lowering
               // takes 15360 / 8 = 1920 ms.
               if(onSwitch && !bridgeDown) {
                  ballState |= 1;
                  if(bridgeHeight > 1024) {
                     bridgeHeight -= 2 * elapsed << 2;
                     if(bridgeHeight < 1024) {
                        bridgeHeight = 1024;
                     }
                  } else {
                     bridgeHeight = 1024;
                     bridgeDown = true;
                  }
               } else if(bridgeHeight < 16384 && !bridgeDown) {
                  bridgeHeight += 2 * elapsed << 3;
                  if(bridgeHeight > 16384) {
                     bridgeHeight = 16384;
                  }
               }

               // lift is 0 to 16 pixels: three posts 4 pixels apart and one plank per 2 pixels of
               // lift.
               int lift = bridgeHeight >> 10;
               int postX = screenX;
               int postY = screenY;

               for(int post = 0; post < 3; ++post) {
                  postX = screenX + post * 4;
                  postY = screenY - post * 2;
                  g.setColor(118, 117, 147);
                  g.drawLine(postX, postY, postX, postY - lift);
                  g.setColor(63, 62, 85);
                  g.drawLine(postX + 1, postY, postX + 1, postY - lift);
               }

               int planks = lift / 2;
               int fromX = screenX;
               int fromY = screenY;
               int toX = postX;
               int toY = postY;

               for(int plank = 0; plank < planks; ++plank) {
                  int y1 = screenY - plank * 2 - lift % 2;
                  int y2 = postY - plank * 2 - lift % 2;
                  g.setColor(50, 50, 50);
                  g.drawLine(fromX, y1, toX, y2);
                  g.setColor(100, 100, 100);
                  g.drawLine(fromX, y1 - 1, toX, y2 - 1);
               }

               break;
            }
            case 94: {
               int leftX = (relX + relY - 1) * 4 + offsetX - 8;
               int leftY = (relX - relY + 2) * 2 - rise + offsetY;
               int frontX = (relX + relY - 1) * 4 + offsetX;
               int frontY = (relX - relY + 2) * 2 - rise + offsetY + 4;
               int rightX = (relX + relY - 1) * 4 + offsetX + 8;
               int rightY = (relX - relY + 2) * 2 - rise + offsetY;
               int backX = (relX + relY - 1) * 4 + offsetX;
               int backY = (relX - relY + 2) * 2 - rise + offsetY - 4;
               g.setColor(16, 111, 16);
               // A raised pad is drawn as an outline 2 pixels up with two side strips; a pressed
               // pad or a lowered bridge draws it flat.
               if(!onSwitch && !bridgeDown) {
                  g.drawLine(leftX, leftY - 2, frontX, frontY - 2);
                  g.drawLine(frontX, frontY - 2, rightX, rightY - 2);
                  g.drawLine(rightX, rightY - 2, backX, backY - 2);
                  g.drawLine(backX, backY - 2, leftX, leftY - 2);

                  for(int level = 0; level < 2; ++level) {
                     g.setColor(16, 111, 16);
                     g.drawLine(leftX, leftY - level, frontX, frontY - level);
                     g.setColor(20, 140, 20);
                     g.drawLine(frontX, frontY - level, rightX, rightY - level);
                  }

                  break;
               }

               g.drawLine(leftX, leftY, frontX, frontY);
               g.drawLine(frontX, frontY, rightX, rightY);
               g.drawLine(rightX, rightY, backX, backY);
               g.drawLine(backX, backY, leftX, leftY);
               break;
            }
            default:
               break;
            }
         } else {
            switch(type) {
            case 27:
            case 92: {
               Image image = getImage(65);
               g.drawImage(image, screenX + 4 - (image.getWidth() >> 1), screenY - 2 - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 32:
            case 36: {
               Image image = getImage(type);
               g.drawImage(image, screenX, screenY - image.getHeight(), 0);
               break;
            }
            case 38: {
               Image image = getImage(66);
               g.drawImage(image, screenX + 4 - (image.getWidth() >> 1), screenY - 2 - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 39: {
               Image image;
               if(ballCaptured) {
                  image = getImage(67);
               } else {
                  image = getImage(68);
               }

               g.drawImage(image, screenX + 4 - (image.getWidth() >> 1), screenY - 2 - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 88: {
               screenY += 4;
               int left = screenX - ((getImage(88).getWidth() >> 1) + 4 >> 1);
               Image image = getImage(type);
               g.drawImage(image, left, screenY - image.getHeight(), 0);
               break;
            }
            case 91: {
               int x1 = screenX - 8;
               int y1 = screenY - 4;
               int x2 = screenX + 32;
               int y2 = screenY + 16;
               g.setColor(100, 100, 100);
               g.drawLine(x1, y1, x2, y2);
               g.drawLine(x1 + 8, y1 - 4, x2 + 8, y2 - 4);
               g.setColor(50, 50, 50);
               g.drawLine(x1, y1 + 1, x2, y2 + 1);
               g.drawLine(x1 + 8, y1 + 1 - 4, x2 + 8, y2 + 1 - 4);
               break;
            }
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws moving stripes on conveyor records 13 to 16: every two tiles a three-line stripe
    * crosses the belt, sliding with the clock and climbing the ramp as it goes.
    */
   void drawConveyors(Graphics g) {
      int offsetX = -cameraOffset[0];
      int offsetY = -cameraOffset[1];
      int count = groundRecords.length;

      for(int n = 0; n < count; ++n) {
         byte[] record = groundRecords[n];
         byte type = record[0];
         if(type == 13 || type == 15 || type == 14 || type == 16) {
            int x1 = record[1] - ballTileX;
            int y1 = record[2] - ballTileY;
            int x2 = record[3] - ballTileX;
            int y2 = record[4] - ballTileY;
            byte base = record[5];
            // scroll covers two tiles every 2048 units, and lift = scroll * 4 climbs 8 height
            // steps over that distance, matching the ramp's 4 steps per tile.
            int scroll = frameTime * 3 & 2047;
            int lift = scroll << 2;
            switch(type) {
            case 13: {
               int rise = 0;
               int fromY = y1 << 10;
               int toY = y2 << 10;

               for(int col = x1; col < x2; col += 2) {
                  int worldX = (col << 10) + scroll;
                  int worldZ = (rise + base << 10) + lift;
                  rise += 8;
                  // Height converts to pixels at half a pixel per 1024 units.
                  int dz = worldZ * 2 >> 2 >> 10;
                  int px1 = (worldX + fromY) * 4 >> 10;
                  int px2 = (worldX + toY) * 4 >> 10;
                  int py1 = (worldX - fromY) * 2 >> 10;
                  int py2 = (worldX - toY) * 2 >> 10;
                  py1 += 2;
                  py2 += 2;
                  int sx1 = px1 + offsetX;
                  int sy1 = py1 + offsetY;
                  int sx2 = px2 + offsetX;
                  int sy2 = py2 + offsetY;
                  g.setColor(8947848);
                  g.drawLine(sx1 - 4, sy1 - dz - 2, sx2 - 4, sy2 - dz - 2);
                  g.setColor(6710886);
                  g.drawLine(sx1 - 4, sy1 - dz - 1, sx2 - 4, sy2 - dz - 1);
                  g.setColor(4473924);
                  g.drawLine(sx1 - 4, sy1 - dz, sx2 - 4, sy2 - dz);
               }

               break;
            }
            case 14: {
               int rise = 0;
               int fromX = x1 << 10;
               int toX = x2 << 10;

               for(int row = y1; row < y2; row += 2) {
                  int worldY = (row << 10) + scroll;
                  int worldZ = (rise + base << 10) + lift;
                  rise += 8;
                  int dz = worldZ * 2 >> 2 >> 10;
                  int px1 = (fromX + worldY) * 4 >> 10;
                  int px2 = (toX + worldY) * 4 >> 10;
                  int py1 = (fromX - worldY) * 2 >> 10;
                  int py2 = (toX - worldY) * 2 >> 10;
                  py1 += 2;
                  py2 += 2;
                  int sx1 = px1 + offsetX;
                  int sy1 = py1 + offsetY;
                  int sx2 = px2 + offsetX;
                  int sy2 = py2 + offsetY;
                  g.setColor(8947848);
                  g.drawLine(sx1 - 4, sy1 - dz - 2, sx2 - 4, sy2 - dz - 2);
                  g.setColor(6710886);
                  g.drawLine(sx1 - 4, sy1 - dz - 1, sx2 - 4, sy2 - dz - 1);
                  g.setColor(4473924);
                  g.drawLine(sx1 - 4, sy1 - dz, sx2 - 4, sy2 - dz);
               }

               break;
            }
            // Types 15 and 16 run the other way: stripes start at the far end at full height and
            // move back down.
            case 15: {
               int rise = 0;
               int fromX = x1 << 10;
               int toX = x2 << 10;
               int startRise = base + (y2 - y1 - 2 << 2);

               for(int row = y1 + 2; row < y2 + 2; row += 2) {
                  int worldY = (row << 10) - scroll;
                  int worldZ = (rise + startRise << 10) + lift;
                  rise -= 8;
                  int dz = worldZ * 2 >> 2 >> 10;
                  int px1 = (fromX + worldY) * 4 >> 10;
                  int px2 = (toX + worldY) * 4 >> 10;
                  int py1 = (fromX - worldY) * 2 >> 10;
                  int py2 = (toX - worldY) * 2 >> 10;
                  py1 += 2;
                  py2 += 2;
                  int sx1 = px1 + offsetX;
                  int sy1 = py1 + offsetY;
                  int sx2 = px2 + offsetX;
                  int sy2 = py2 + offsetY;
                  g.setColor(8947848);
                  g.drawLine(sx1 - 4, sy1 - dz - 2, sx2 - 4, sy2 - dz - 2);
                  g.setColor(6710886);
                  g.drawLine(sx1 - 4, sy1 - dz - 1, sx2 - 4, sy2 - dz - 1);
                  g.setColor(4473924);
                  g.drawLine(sx1 - 4, sy1 - dz, sx2 - 4, sy2 - dz);
               }

               break;
            }
            case 16: {
               int rise = 0;
               int fromY = y1 << 10;
               int toY = y2 << 10;
               int startRise = base + (x2 - x1 - 2 << 2);

               for(int col = x1 + 2; col < x2 + 2; col += 2) {
                  int worldX = (col << 10) - scroll;
                  int worldZ = (rise + startRise << 10) + lift;
                  rise -= 8;
                  int dz = worldZ * 2 >> 2 >> 10;
                  int px1 = (worldX + fromY) * 4 >> 10;
                  int px2 = (worldX + toY) * 4 >> 10;
                  int py1 = (worldX - fromY) * 2 >> 10;
                  int py2 = (worldX - toY) * 2 >> 10;
                  py1 += 2;
                  py2 += 2;
                  int sx1 = px1 + offsetX;
                  int sy1 = py1 + offsetY;
                  int sx2 = px2 + offsetX;
                  int sy2 = py2 + offsetY;
                  g.setColor(8947848);
                  g.drawLine(sx1 - 4, sy1 - dz - 2, sx2 - 4, sy2 - dz - 2);
                  g.setColor(6710886);
                  g.drawLine(sx1 - 4, sy1 - dz - 1, sx2 - 4, sy2 - dz - 1);
                  g.setColor(4473924);
                  g.drawLine(sx1 - 4, sy1 - dz, sx2 - 4, sy2 - dz);
               }

               break;
            }
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws obstacle segments as three-pixel-wide lines in two passes, the second one pixel higher
    * in another colour. Each end point's height is the highest of the four tiles meeting at it,
    * with ramps counted at their raised edge.
    */
   void drawEdges(Graphics g) {
      int offsetX = -cameraOffset[0];
      int offsetY = -cameraOffset[1];

      for(int pass = 0; pass < 2; ++pass) {
         int shade = 112 * pass / 2;
         g.setColor(shade * 2, shade, 0);
         int count = obstacleRecords.length;

         for(int n = 0; n < count; ++n) {
            if(exitRequested) {
               this.freeResources();
               return;
            }

            byte[] record = obstacleRecords[n];
            byte x1 = record[1];
            byte y1 = record[2];
            byte x2 = record[3];
            byte y2 = record[4];
            if(x1 > 1 && x1 < levelTilesWide && x2 > 1 && x2 < levelTilesWide && y1 > 1 && y1 < levelTilesHigh && y2 > 1 && y2 < levelTilesHigh) {
               short cell = terrainGrid[y1][x1];
               int cellType = cell >> 8 & 255;
               int top = cell & 255;
               // Ramp types whose high side meets this corner add 4.
               if(cellType == 5 || cellType == 4 || cellType == 16 || cellType == 15) {
                  top += 4;
               }

               short backCell = terrainGrid[y1 - 1][x1];
               int backType = backCell >> 8 & 255;
               int backTop = backCell & 255;
               if(backType == 5 || backType == 3 || backType == 16 || backType == 14) {
                  backTop += 4;
               }

               short leftCell = terrainGrid[y1][x1 - 1];
               int leftType = leftCell >> 8 & 255;
               int leftKind = leftType;
               int leftTop = leftCell & 255;
               if(leftType == 4 || leftType == 2 || leftType == 15 || leftType == 13) {
                  leftTop += 4;
               }

               short cornerCell = terrainGrid[y1 - 1][x1 - 1];
               int cornerType = cornerCell >> 8 & 255;
               int cornerTop = cornerCell & 255;
               if(cornerType == 2 || cornerType == 3 || cornerType == 13 || cornerType == 14) {
                  cornerTop += 4;
               }

               if(top < backTop) {
                  top = backTop;
               }

               // A left tile of type 85 is ignored.
               if(top < leftTop && leftKind != 85) {
                  top = leftTop;
               }

               if(top < cornerTop) {
                  top = cornerTop;
               }

               int rise = top * 2 >> 2;
               int relX = record[1] - ballTileX;
               int relY = record[2] - ballTileY;
               int fromX = (relX + relY - 1) * 4 + offsetX;
               int fromY = (relX - relY + 1) * 2 - rise + offsetY;
               short endCell = terrainGrid[y2][x2];
               int endType = endCell >> 8 & 255;
               int endTop = endCell & 255;
               if(endType == 5 || endType == 4 || endType == 16 || endType == 15) {
                  endTop += 4;
               }

               short endBackCell = terrainGrid[y2 - 1][x2];
               int endBackType = endBackCell >> 8 & 255;
               int endBackTop = endBackCell & 255;
               if(endBackType == 5 || endBackType == 3 || endBackType == 16 || endBackType == 14) {
                  endBackTop += 4;
               }

               short endLeftCell = terrainGrid[y2][x2 - 1];
               int endLeftType = endLeftCell >> 8 & 255;
               int endLeftTop = endLeftCell & 255;
               int endLeftKind = endLeftType;
               if(endLeftType == 4 || endLeftType == 2 || endLeftType == 15 || endLeftType == 13) {
                  endLeftTop += 4;
               }

               short endCornerCell = terrainGrid[y2 - 1][x2 - 1];
               int endCornerType = endCornerCell >> 8 & 255;
               int endCornerTop = endCornerCell & 255;
               if(endCornerType == 2 || endCornerType == 3 || endCornerType == 13 || endCornerType == 14) {
                  endCornerTop += 4;
               }

               if(endTop < endBackTop) {
                  endTop = endBackTop;
               }

               if(endTop < endLeftTop && endLeftKind != 85) {
                  endTop = endLeftTop;
               }

               if(endTop < endCornerTop) {
                  endTop = endCornerTop;
               }

               int endRise = endTop * 2 >> 2;
               int endRelX = record[3] - ballTileX;
               int endRelY = record[4] - ballTileY;
               int toX = (endRelX + endRelY - 1) * 4 + offsetX;
               int toY = (endRelX - endRelY + 1) * 2 - endRise + offsetY;
               // A zero-length segment is widened by one pixel each way so it still shows.
               if(toX == fromX && toY == fromY) {
                  ++toX;
                  ++toY;
                  --fromX;
                  --fromY;
               }

               g.drawLine(fromX - 1, fromY - pass, toX - 1, toY - pass);
               g.drawLine(fromX, fromY - pass, toX, toY - pass);
               g.drawLine(fromX + 1, fromY - pass, toX + 1, toY - pass);
            }
         }
      }

   }
}
