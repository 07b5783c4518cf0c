/*
 * Runs a letter-guessing game round by round. The player cycles a cursor letter with the digit
 * keys and submits it, and each correct or wrong guess updates the shared word state and drives
 * the animation of one of several scenes. Most game state is static and shared by every instance,
 * while each instance holds sprites, menus and per-round timers; update() and paint() both switch
 * on state, so a new state needs a branch in each. The constructor picks a level and loads a scene
 * through startScreen, and loadCategory or startPuzzle fills wordLetters, letterHits, unguessed,
 * unusedLetters and guessed; handleKeys, setAnimation and updateScreen then react to guesses until
 * a win leads to the reward tally in state 7 or a loss to state 1. startMode runs three bonus
 * puzzles in state 9, and their success sets pendingAction for the next round. Static helpers keep
 * a 20-slot trophy table and provide fixed-point and sine-table math and color blending.
 */
package app.display;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas {

   /**
    * Engine that owns this canvas; called back for advanceStage on a loss or a final level,
    * onGameEnd from the circle picker and pickRandomMode after every third level.
    */
   private Engine host;
   /**
    * Zero-based high-score position from Engine.rankOf; showResult shows it plus one, so rank 0 is
    * displayed as 1.
    */
   private static int rank = 0;
   /**
    * Running totals for game modes 1, 2 and 3, always indexed with gameMode - 1; a won round in
    * mode 1 or 2 adds roundBonus to its slot.
    */
   public static int[] scores = new int[3];
   /**
    * Points for the last won round: 1000 plus timeScore, added to scores in state 4 and counted up
    * in the reward tally.
    */
   private static int roundBonus = 0;
   /**
    * Per-round bonus part. Mode 1 gives (10 - mistakes) * 100 * multiplier, so 5 mistakes at
    * difficulty 1 give 5 * 100 * 2 = 1000; mode 2 gives timeLeft * 10 * multiplier.
    */
   private static int timeScore = 0;
   /**
    * Letter from gradeForRound, 'A' to 'D'; chooseShape maps it to an outline and paint maps it to
    * a letter icon and a group of three palette colors.
    */
   private static char grade = '\0';
   /**
    * Selects the branch in update() and paint(): 0 takes guesses, 1 plays the losing end, 3 is the
    * circle picker menu, 4 plays the winning end, 5 is text entry, 6 shows the level text before
    * play, 7 is the reward tally and 9 a bonus puzzle; -1 is only handled in touch mode, where it
    * starts the timeout and switches to 0.
    */
   public int state;
   public static boolean[] modeUnlocked = {true, true, true};
   /**
    * True until the first pass of a level that is a multiple of three; that pass shows randomMenu
    * and later passes call host.pickRandomMode instead.
    */
   private static boolean firstRun = true;
   /**
    * Chooses the bonus puzzle run in state 9: 0 falling letters, 1 the 3 by 3 sliding board, 2 the
    * word unscramble.
    */
   public int puzzleType = 0;
   /**
    * Stage inside state 9: 0 waits for a confirm key before play, 1 runs the puzzle and its clock,
    * 2 shows the solved puzzle until a key opens the reward menu.
    */
   public static int phase = 0;
   /**
    * Mode 0 is a single round with no score, modes 1 and 2 add to scores, modes 2 and 3 run a
    * clock, and mode 3 is the multi-player round with a custom word and hint.
    */
   public static int gameMode;
   /**
    * Read when a game starts: level 1 fixes the scene to 1, level 2 rerolls a currentLevel of 1 to
    * a random scene id, and other levels step through screenIds. It is also shown in level texts,
    * tested for every third level and for 20 or more, and used as the slot in saveRecord.
    */
   public static int level = 0;
   /**
    * Trophy table of 20 slots held in three parallel arrays; a value of -1 marks an empty slot.
    * All three are null until initRecords runs.
    */
   private static byte[] trophyGameType;
   private static byte[] trophyLevel;
   private static short[] trophyDate;
   /**
    * Number of scene ids in MainCanvas.screenIds; the upper bound for random scene picks and for
    * levelCursor.
    */
   private static int screenCount = MainCanvas.screenIds.length;
   /**
    * Scene id picked by startScreen; setAnimation, updateScreen, paintGame and the end states all
    * switch on it, with cases 0 to 5.
    */
   private int screen = MainCanvas.screenIds[0];
   /**
    * When not -1 it replaces the scene asked for in startScreen, except for character 19, which
    * always uses its own scene.
    */
   public static int pendingScreen = -1;
   /**
    * Scratch list of frame images handed to Sprite.load; startScreen and startMode reassign it for
    * each sprite they load, so afterwards it only holds the last set.
    */
   private Sprite2[] sprites;
   /**
    * In scene 3, two images shared with sprites so that props[0], the weight, can be loaded from
    * its own animation data.
    */
   private Sprite2[] weightFrames;
   /**
    * Main scene sprite; its animations follow correct guesses, mistakes, wins and losses through
    * setAnimation.
    */
   private Sprite spr;
   /**
    * Secondary sprites whose role depends on the scene: walkers in scene 0, smoke puffs in scene 4
    * and thrown items in scene 5.
    */
   private Sprite[] actors;
   /**
    * Secondary sprites: partners shown on arrival in scene 0, the weight in scene 3, riders
    * launched one per mistake in scene 4, a ground layer in scene 5 and the letter bubble in bonus
    * puzzle 0.
    */
   private Sprite[] props;
   /**
    * Index of a named part of spr, found with frameIndexOf; partPosition of this part gives the
    * point where props and actors are attached or released.
    */
   private int anchorPart;
   /**
    * Every letter that can be guessed, taken from text 116; missingLetters builds its complement
    * for the current word.
    */
   private static char[] letterPool;
   /**
    * Distinct letters of the answer that are still hidden. handleKeys and revealVowel shrink it
    * with removeLetter, which never removes the last entry.
    */
   public static char[] unguessed;
   /**
    * Letters of the pool that are not in the answer and have not yet been guessed wrong.
    */
   public static char[] unusedLetters;
   public static char[] solutionChars;
   public static String categoryName;
   public static String hintText;
   /**
    * Hint wrapped into screen lines for the HUD; bonus puzzle 2 reuses it for its own hint.
    */
   private static String[] messageLines;
   private int wordIndex;
   /**
    * Seconds left on the round or bonus clock; tickTimer lowers it by one per elapsed second and
    * clamps it at 0.
    */
   public static int timeLeft;
   /**
    * System time in milliseconds at which tickTimer next removes a second.
    */
   private static long nextTickTime;
   /**
    * Wrong guesses that end the round; set to 10 whenever a word is loaded.
    */
   private int maxAttempts;
   /**
    * Wrong guesses so far, starting at 0, 3 or 6 by difficulty. It drives animations, score, grade
    * and the remaining-tries count of 10 - mistakes.
    */
   public static int mistakes;
   /**
    * Stage shown by the scene; raised together with mistakes. Scene 1 plays animation mistakeStage
    * - 1 and scene 5 throws item throwOrder[mistakeStage - 1].
    */
   public static int mistakeStage;
   private Sprite2[] tileFrames = null;
   private Sprite2[] tileFramesHit = null;
   private Sprite2[] cellFrames = null;
   private Sprite2[] particleFrames = null;
   private Sprite2 markFrame = null;
   private Sprite2 background = null;
   /**
    * Cursor on the on-screen keyboard: cursorRow picks text 108 + row, one row per digit key, and
    * cursorCol a letter in it; cursorChar caches that letter.
    */
   private int cursorRow = 0;
   private int cursorCol = 0;
   private char cursorChar;
   /**
    * One flag array per keyboard row, sized to the row text; 1 marks a letter already tried, so it
    * is ignored and drawn with a mark.
    */
   public static byte[][] guessed = new byte[8][];
   /**
    * Wrong guesses kept in sorted order for the panel shown while the star key is held.
    */
   public static String wrongLetters = "";
   /**
    * Category of the current word, used to pick the category icon and its width in the HUD.
    */
   public static int categoryIndex;
   public static int categoryEntry;
   /**
    * Left edge of the wrong-letters panel; it starts off screen to the left and eases toward 0
    * while the star key is held.
    */
   private int textScroll = 0;
   /**
    * Sub-screen of state 3; only 1, the circle picker, draws anything.
    */
   private int subState;
   /**
    * Smallest radius allowed in the circle picker; assigned in the next declaration, which must
    * stay before the two positions below that read it.
    */
   private static int baseRadius;
   /**
    * Current radius of the selection circle; its diameter, radius << 1, is the size of the square
    * cut from bigheadImage.
    */
   private static int radius = baseRadius = Engine.scaleX(20);
   /**
    * Top-left corner of the circle's bounding square. With a radius of 20 this gives 68 and 90,
    * which puts the centre at (88, 110).
    */
   private static int circleX = 88 - baseRadius;
   private static int circleY = 110 - baseRadius;
   private Sprite2[] menuFrames;
   /**
    * Circle picker choice: 0 moves the circle, 1 resizes it; the key 16 toggles it.
    */
   private int menuChoice;
   /**
    * Two cloud images for the scrolling backdrop, each drawn twice side by side through scrollX
    * and scrollY.
    */
   private Sprite2 cloudA;
   private Sprite2 cloudB;
   /**
    * Three boat images, one chosen at random each time the boat wraps around.
    */
   private Sprite2[] boatFrames;
   private Sprite2[] hitFrames;
   /**
    * One letter icon per grade, indexed 0 for 'A' to 3 for 'D'.
    */
   private Sprite2[] letterIcons;
   /**
    * Frames left in the guess feedback effect; flashIndex picks the look, 0 for a correct guess
    * and 1 for a wrong one.
    */
   private int flashTimer;
   private int flashIndex;
   /**
    * Four scrolling layer positions: slots 0 and 1 hold two copies of the first image, slots 2 and
    * 3 two copies of the second, and each slot wraps by twice its width.
    */
   private int[] scrollX = new int[4];
   private int[] scrollY = new int[4];
   private int[] scrollWidth = new int[4];
   /**
    * Boat position in 8.8 fixed point, so boatX >> 8 is the pixel x; boatSpeed is added to it on
    * each move.
    */
   private int boatX;
   private int boatY;
   private int boatSpeed;
   private int boatFrame;
   /**
    * Index of the Bighead part in spr, set only for character 19 in scene 1.
    */
   private int bigheadIndex;
   /**
    * Frames the transient message stays on screen; while it is above 0 the hint and category icon
    * are hidden.
    */
   private int messageTimer = 0;
   private String message = "";
   /**
    * Pool of 25 floating letter effects in parallel arrays. tileUsed is 0 for a free slot, 1 for
    * one waiting out tileTimer and 2 for one animating; tileRow and tileCol name the word letter
    * to reveal when it ends, or -1 for none.
    */
   private short[] tileX = new short[25];
   private short[] tileY = new short[tileX.length];
   private short[] tileTimer = new short[tileX.length];
   private short[] tileUsed = new short[tileX.length];
   private short[] tileFrame = new short[tileX.length];
   private short[] tileSubTimer = new short[tileX.length];
   private short[] tileRow = new short[tileX.length];
   private short[] tileCol = new short[tileX.length];
   /**
    * Background images of the current scene: three static pieces in scene 1, two scrolling layers
    * in scene 4.
    */
   private Sprite2[] screenBgs;
   /**
    * Selects the character; 19 forces scene 1, uses other animation data and draws a picture cut
    * from bigheadImage on the Bighead part.
    */
   public static int characterId;
   public static Sprite2 overlayA;
   public static Sprite2 overlayB;
   public static Sprite2 bigheadImage = null;
   public static Sprite2 bigheadOverlay = null;
   /**
    * True until the first end of a round or result screen, which then opens backMenu once instead
    * of mainMenu.
    */
   private static boolean showIntro = true;
   /**
    * Maps the n-th mistake to the scene 5 item thrown, and gives the draw order there. Its nine
    * entries hold each index 0 to 8 once.
    */
   private static int[] throwOrder = {0, 1, 2, 7, 8, 5, 6, 3, 4};
   /**
    * X of the road stripe in scene 4; it moves left by spr.counter * 16 each paint call.
    */
   private int stripeX = 0;
   /**
    * Paint calls until the next smoke puff is started in scene 4.
    */
   private int spawnTimer = 0;
   private Sprite2 bigheadSprite;
   /**
    * Downward offset of the word box, grown by 4 per paint call in state 7 up to 110, so the word
    * slides down behind the tally.
    */
   private int titleSlide = 0;
   /**
    * Milliseconds of the hint countdown set by bonus puzzle 2; updateScreen takes 60 from it per
    * call.
    */
   private static int hintTimer;
   /**
    * 0, 1 or 2; sets the starting mistakes, the score multiplier, the grade bands and the
    * difficulty icon.
    */
   public static int difficulty = 0;
   public static int playerCount = 2;
   /**
    * One-based number of the player in mode 3; player p's name and score sit at index p - 1.
    */
   public static int currentPlayer = 0;
   public static String customHint = "";
   public static String customWord = "";
   /**
    * Whether the round in progress may be resumed; cleared on any loss, on a won round in modes 0
    * and 3, and when the last level is reached.
    */
   public static boolean resumable = false;
   /**
    * Set elsewhere to keep the level and clock when a game is restarted; the constructor clears it
    * after use.
    */
   public static boolean skipLevelSelect = false;
   /**
    * False while the constructor replays difficulty mistakes, so the scene 4 jump and rider launch
    * stay on the ground.
    */
   private boolean started = false;
   private Image cachedImage = null;
   /**
    * Scene id chosen for the level in modes 1 to 3.
    */
   public static int currentLevel;
   /**
    * Position in screenIds for the round-robin scene choice; wraps to 0 past the last id.
    */
   private static int levelCursor = 0;
   /**
    * Names, results and scores of up to 8 players in mode 3; showPlayerScores sorts names and
    * scores in place.
    */
   public static String[] multiPlayerNames = {"", "", "", "", "", "", "", ""};
   private static boolean[] playerWon = {false, false, false, false, false, false, false, false};
   private static int[] playerScores = {0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Twelve colors, three per grade; paint reads entries gradeIndex * 3 to gradeIndex * 3 + 2 for
    * the three grade outlines.
    */
   private int[] colorPalette = {2183186, 4494635, 6936647, 1136232, 1606559, 2144479, 5583627, 10576150, 14649120, 6628638, 10566449, 14177607};
   /**
    * Answer split into display rows, at most two of which size the word box.
    */
   public static char[][] wordLetters;
   /**
    * One flag per letter in wordLetters; 0 draws an underscore and any other value shows the
    * letter.
    */
   public static byte[][] letterHits;
   /**
    * Number of entries in each of the six categories; the random entry index is drawn below this
    * bound.
    */
   public static final int[] wordLengths = {10, 10, 10, 10, 10, 9};
   /**
    * Six rows of letter positions shuffled by shuffleLetters.
    */
   public static byte[][] letterPermutation = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 0}};
   public static byte[] hitCounts = {0, 0, 0, 0, 0, 0, 0};
   /**
    * Answer text shown on screen after cheatCodeB is entered.
    */
   private String cheatText = "";
   /**
    * Completed loops of the end animation; the end states use it to decide when the scene is done.
    */
   private int endAnimLoops = 0;
   private int cheatProgressA = 0;
   /**
    * Key code sequences compared one key at a time against Engine.lastKey in state 0: finishing
    * cheatCodeA wins the round, finishing cheatCodeB shows the answer.
    */
   private int[] cheatCodeA = {42, 48, 35, 42, 48, 35};
   private int cheatProgressB = 0;
   private int[] cheatCodeB = {35, 42, 35, 42, 48, 48};
   private static boolean cheatActivated = false;
   /**
    * Index of the raised letter in the scroll text; it advances every second call of
    * drawScrollText.
    */
   private int scrollPos = 1;
   private int scrollTick = 0;
   private String scrollText = "";
   /**
    * Transient message y, eased down from -20 while messageTimer runs; messageX is the hint x,
    * reset to 176 so the hint slides back in.
    */
   private int messageY;
   private int messageX;
   /**
    * Number of the next player in mode 3: entry p - 1 is p + 1, so player 1 is followed by 2.
    */
   private int[] nextPlayerNumbers;
   public static int keyCount = 0;
   /**
    * Truncated system time of the last one-second tick in states 4 and 6; 0 makes the first check
    * fire at once.
    */
   private int lastTickMs;
   private int tickCount;
   /**
    * Outlines as x,y offset pairs around a centre: A and B are drawn by the guess effect, C to F
    * by the grade effect.
    */
   private int[] dropShapeA;
   private int[] dropShapeB;
   private int[] dropShapeC;
   private int[] dropShapeD;
   private int[] dropShapeE;
   private int[] dropShapeF;
   /**
    * Outline scale in 8.8 fixed point, where 256 is 1.0; startFlash sets 3.0 and chooseShape 5.0,
    * and each paint call removes 64 until it is 1.x.
    */
   private int particleScale;
   private int[] activeShape;
   /**
    * Height of the tally panel, grown toward 100 by half the gap per paint call.
    */
   private int barHeight;
   /**
    * rewardStage sets which tally lines show (6 and up is the grade screen), rewardState is the
    * current counting step and rewardValue the number being counted up.
    */
   private int rewardStage;
   private int rewardTick;
   private int rewardState;
   private int rewardValue;
   /**
    * Text of the tally lines: 0 level, 2 base points, 3 bonus, 4 round total, 5 overall score.
    */
   private String[] rewardLines;
   /**
    * Five falling letters of four ints each: active flag, x, y and the letter's char code.
    */
   private int[] fallingLetters;
   /**
    * Paint-independent countdown in update calls to the next falling letter.
    */
   private int dropTimer;
   /**
    * Points in bonus puzzle 0, 10 per popped letter; 250 or more wins the bonus.
    */
   private int puzzleScore;
   private static int usedWordCount = 0;
   /**
    * Words already used by bonus puzzle 2, so they are not offered again until clearUsedWords.
    */
   private static String[] usedWords = {"", "", "", "", "", "", "", ""};
   private String hintWord;
   private String chosenWord;
   private String scrambledText;
   /**
    * Bonus puzzle 2: targetChars is the answer, scrambledChars the shuffled letters shown,
    * shownChars the answer as typed so far with '_' for missing letters.
    */
   private char[] scrambledChars;
   private char[] targetChars;
   private char[] shownChars;
   /**
    * Position in targetChars of the next letter the player must type.
    */
   private int targetIndex;
   /**
    * Falling speed in pixels per update; tickTimer raises it every 15 seconds up to 8.
    */
   private int dropSpeed;
   private int animFrame;
   private int animTick;
   /**
    * Reward carried from a bonus puzzle to the next round: 0 reveals a vowel, 1 absorbs one wrong
    * guess, 2 absorbs wrong guesses until hintTimer runs out; -1 means none.
    */
   public static int pendingAction = -1;
   private boolean exitRequested;
   private static short[] sinTable;
   /**
    * Sliding puzzle cells in row-major order, index col + row * 3; '\0' marks the blank. goalBoard
    * holds the solved layout and blankRow and blankCol the blank.
    */
   private char[] board;
   private char[] goalBoard;
   private char[] alphabet;
   private int blankRow;
   private int blankCol;

   /**
    * Must run before any other trophy method, since the arrays are null until here; every slot
    * starts as -1, the empty mark.
    */
   public static void initRecords() {
      trophyGameType = new byte[20];
      trophyLevel = new byte[20];
      trophyDate = new short[20];

      for (int index = 0; index < 20; ++index) {
         trophyGameType[index] = -1;
         trophyLevel[index] = -1;
         trophyDate[index] = -1;
      }

   }

   /**
    * Writes into the slot numbered by the static level, not by a parameter, so level must be 0 to
    * 19; values are cut to byte and short.
    */
   public static void saveRecord(int gameType, int levelId, int date) {
      trophyGameType[level] = (byte)gameType;
      trophyLevel[level] = (byte)levelId;
      trophyDate[level] = (short)date;
   }

   /**
    * Writes 4 bytes per slot, 80 in all, in slot order; readRecords expects the same layout. Any
    * exception is swallowed, which can leave a partial write.
    */
   public static void writeRecords(DataOutputStream stream) {
      try {
         for (int index = 0; index < 20; ++index) {
            stream.writeByte(trophyGameType[index]);
            stream.writeByte(trophyLevel[index]);
            stream.writeShort(trophyDate[index]);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Reads the layout writeRecords wrote; on an exception the slots read so far keep their new
    * values and the rest keep the old ones.
    */
   public static void readRecords(DataInputStream stream) {
      try {
         for (int index = 0; index < 20; ++index) {
            trophyGameType[index] = stream.readByte();
            trophyLevel[index] = stream.readByte();
            trophyDate[index] = stream.readShort();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Needs an exact match of all three fields in one slot. Stored values are byte and short, so a
    * date above 32767 is kept as a negative short and an int date of 40000 never matches.
    */
   public static boolean hasRecord(int gameType, int levelId, int date) {
      for (int index = 0; index < 20; ++index) {
         if (trophyGameType[index] == gameType && trophyLevel[index] == levelId && trophyDate[index] == date) {
            return true;
         }
      }

      return false;
   }

   /**
    * Drops every reference from the previous scene and calls System.gc before loading, so the old
    * images can be freed first. Any exception during a load ends the method, leaving the fields
    * set so far and the rest null.
    */
   private void startScreen(int screenId) {
      // A pending scene overrides the request except for character 19, and touch mode then
      // overrides both with the scene of the current category round.
      if (pendingScreen != -1 && characterId != 19) {
         screenId = pendingScreen;
      }

      if (MainCanvas.touchEnabled) {
         screenId = Engine.categoryRound[Engine.currentCategory];
      }

      this.screen = screenId;
      this.spr = null;
      this.actors = null;
      this.props = null;
      this.screenBgs = null;
      this.background = null;
      this.lastTickMs = 0;
      this.weightFrames = null;
      this.sprites = null;
      this.cachedImage = null;
      System.gc();
      switch (this.screen) {
         case 0:
            // Scene 0 also uses the scrolling boat and clouds drawn by drawBackdropLayer.
            this.initBackdrop();

            try {
               this.spr = new Sprite(88, 144);
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65549)));
               this.sprites = new Sprite2[3];
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65624));
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65627));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65628));
               // Sprite.load reads animation data from the stream and binds its frames to the
               // images in sprites, so the array must be filled first.
               this.spr.load(stream, this.sprites);
               this.spr.rotating = true;
               this.spr.radius = 5;
               stream.close();
               DataInputStream actorStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65554)));
               // actors[0] is loaded once and the other nine copy it; their random starting points
               // are replaced in the placement loop below.
               this.actors = new Sprite[10];
               this.actors[0] = new Sprite(10, 10);
               this.sprites = new Sprite2[4];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65556));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65557));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65558));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65559));
               this.actors[0].load(actorStream, this.sprites);

               for (int index = 1; index < this.actors.length; ++index) {
                  this.actors[index] = new Sprite(Engine.randomInt(176), Engine.randomInt(220));
                  this.actors[index].copyFrom(this.actors[0]);
               }

               actorStream.close();
               DataInputStream propStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65538)));
               this.props = new Sprite[10];
               this.props[0] = new Sprite(10, 10);
               this.sprites = new Sprite2[9];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65539));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65540));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65541));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65542));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65543));
               this.sprites[5] = new Sprite2(ResourceLoader.loadResource(65544));
               this.sprites[6] = new Sprite2(ResourceLoader.loadResource(65545));
               this.sprites[7] = new Sprite2(ResourceLoader.loadResource(65546));
               this.sprites[8] = new Sprite2(ResourceLoader.loadResource(65652));
               this.props[0].load(propStream, this.sprites);

               for (int index = 1; index < this.props.length; ++index) {
                  this.props[index] = new Sprite(Engine.randomInt(176), Engine.randomInt(220));
                  this.props[index].copyFrom(this.props[0]);
                  this.props[index].animIndex = Engine.randomInt(8);
               }

               // Each partner sits at an offset pair from partnerOffsets relative to spr, its
               // parent, so it moves with spr; it stays hidden until its walker arrives.
               for (int index = 0; index < 10; ++index) {
                  this.props[index].setPosition(MainCanvas.partnerOffsets[index << 1] + 9, MainCanvas.partnerOffsets[(index << 1) + 1] - -24);
                  this.props[index].parent = this.spr;
                  this.props[index].animIndex = MainCanvas.partnerAnims[index];
                  this.props[index].frame = Engine.randomInt(this.props[index].anims[this.props[index].animIndex].length);
                  this.props[index].visible = false;
               }

               // A walker whose partner lies left of the centre line x 88 starts at the left edge
               // walking right with animation 0, otherwise at the right edge walking left with
               // animation 2; moveState 0 keeps it idle until a mistake.
               for (int index = 0; index < this.actors.length; ++index) {
                  this.actors[index].posX = this.props[index].posX + this.props[index].parent.posX;
                  this.actors[index].posY = this.props[index].posY + this.props[index].parent.posY - -24;
                  if (this.actors[index].posX < 88) {
                     this.actors[index].posX = 0;
                     this.actors[index].velX = 2;
                     this.actors[index].setAnimation(0);
                  } else {
                     this.actors[index].posX = 176;
                     this.actors[index].velX = -2;
                     this.actors[index].setAnimation(2);
                  }

                  this.actors[index].moveState = 0;
               }

               propStream.close();
               return;
            } catch (Exception e) {
               return;
            }
         case 1:
            try {
               this.spr = new Sprite(98, 173);
               this.screenBgs = new Sprite2[3];
               this.screenBgs[0] = new Sprite2(ResourceLoader.loadResource(65560));
               this.screenBgs[1] = new Sprite2(ResourceLoader.loadResource(65561));
               this.screenBgs[2] = new Sprite2(ResourceLoader.loadResource(65562));
               DataInputStream stream;
               // Character 19 uses other animation data with one more image slot, 25, for the
               // Bighead part.
               if (characterId == 19) {
                  stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65551)));
                  this.sprites = new Sprite2[26];
               } else {
                  stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65550)));
                  this.sprites = new Sprite2[25];
               }

               this.sprites[15] = new Sprite2(ResourceLoader.loadResource(65569));
               this.sprites[16] = new Sprite2(ResourceLoader.loadResource(65570));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65571));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65572));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65573));
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65583));
               this.sprites[12] = new Sprite2(ResourceLoader.loadResource(65609));
               this.sprites[13] = new Sprite2(ResourceLoader.loadResource(65610));
               this.sprites[14] = new Sprite2(ResourceLoader.loadResource(65611));
               this.sprites[17] = new Sprite2(ResourceLoader.loadResource(65618));
               this.sprites[19] = new Sprite2(ResourceLoader.loadResource(65619));
               this.sprites[18] = new Sprite2(ResourceLoader.loadResource(65654));
               this.sprites[20] = new Sprite2(ResourceLoader.loadResource(65655));
               this.sprites[10] = new Sprite2(ResourceLoader.loadResource(65658));
               this.sprites[11] = new Sprite2(ResourceLoader.loadResource(65659));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65665));
               this.sprites[5] = new Sprite2(ResourceLoader.loadResource(65666));
               this.sprites[6] = new Sprite2(ResourceLoader.loadResource(65667));
               this.sprites[21] = new Sprite2(ResourceLoader.loadResource(65673));
               this.sprites[22] = new Sprite2(ResourceLoader.loadResource(65674));
               this.sprites[23] = new Sprite2(ResourceLoader.loadResource(65675));
               this.sprites[24] = new Sprite2(ResourceLoader.loadResource(65676));
               this.sprites[7] = new Sprite2(ResourceLoader.loadResource(65678));
               this.sprites[8] = new Sprite2(ResourceLoader.loadResource(65679));
               this.sprites[9] = new Sprite2(ResourceLoader.loadResource(65680));
               if (characterId == 19) {
                  this.sprites[25] = new Sprite2(ResourceLoader.loadResource(65612));
               }

               this.spr.load(stream, this.sprites);
               if (characterId == 19) {
                  // The part index lets paintGame draw the Bighead part on its own.
                  this.bigheadIndex = this.spr.frameIndexOf("Bighead");
               }

               stream.close();
               break;
            } catch (Exception e) {
               return;
            }
         case 2:
            return;
         case 3:
            // Scene 3: spr shows the bar, and props[0], loaded with the two shared images, draws
            // one weight part per mistake.
            this.background = new Sprite2(ResourceLoader.loadResource(65684));
            this.spr = new Sprite(88, 165);

            try {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65683)));
               this.sprites = new Sprite2[5];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65547));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65567));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65608));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65625));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65629));
               this.spr.load(stream, this.sprites);
               this.anchorPart = this.spr.frameIndexOf("Weight_barshort");
               stream.close();
               this.weightFrames = new Sprite2[2];
               this.weightFrames[0] = this.sprites[2];
               this.weightFrames[1] = this.sprites[4];
               DataInputStream weightStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65685)));
               this.props = new Sprite[1];
               this.props[0] = new Sprite(0, 0);
               this.props[0].load(weightStream, this.weightFrames);
               weightStream.close();
               return;
            } catch (Exception e) {
               return;
            }
         case 4:
            // Two layer images are each placed twice, the copy one width to the right, so that
            // together they tile the scrolling strip.
            this.screenBgs = new Sprite2[2];
            this.screenBgs[1] = new Sprite2(ResourceLoader.loadResource(65552));
            this.screenBgs[0] = new Sprite2(ResourceLoader.loadResource(65553));
            this.scrollX[0] = 0;
            this.scrollX[1] = this.screenBgs[0].width;
            this.scrollWidth[0] = this.screenBgs[0].width;
            this.scrollWidth[1] = this.screenBgs[0].width;
            this.scrollX[2] = 0;
            this.scrollX[3] = this.screenBgs[1].width;
            this.scrollWidth[2] = this.screenBgs[1].width;
            this.scrollWidth[3] = this.screenBgs[1].width;
            this.spr = new Sprite(88, 190);
            this.spr.paused = false;

            try {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65647)));
               this.sprites = new Sprite2[7];
               this.sprites[6] = new Sprite2(ResourceLoader.loadResource(65555));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65568));
               this.sprites[5] = new Sprite2(ResourceLoader.loadResource(65600));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65606));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65607));
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65686));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65687));
               this.spr.load(stream, this.sprites);
               // spr.counter is the scroll speed: paintGame moves the stripe by counter * 16 and
               // the layers by counter or twice counter per paint call.
               this.spr.counter = 2;
               this.anchorPart = this.spr.frameIndexOf("bike");
               stream.close();
               // Ten riders, all moveState 1, sit on spr until launchNextPartner sends them off
               // one per mistake.
               this.props = new Sprite[10];
               DataInputStream propStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65646)));
               this.sprites = new Sprite2[2];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65649));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65650));
               this.props[0] = new Sprite(0, 0);
               this.props[0].moveState = 1;
               this.props[0].load(propStream, this.sprites);

               for (int index = 1; index < this.props.length; ++index) {
                  this.props[index] = new Sprite(0, 0);
                  this.props[index].copyFrom(this.props[0]);
                  this.props[index].moveState = 1;
               }

               propStream.close();
               // Ten smoke puffs, all idle at moveState 0 until paintGame starts them.
               this.actors = new Sprite[10];
               DataInputStream actorStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65648)));
               this.sprites = new Sprite2[1];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65668));
               this.actors[0] = new Sprite(0, 0);
               this.actors[0].moveState = 0;
               this.actors[0].load(actorStream, this.sprites);

               for (int index = 1; index < this.actors.length; ++index) {
                  this.actors[index] = new Sprite(0, 0);
                  this.actors[index].copyFrom(this.actors[0]);
                  this.actors[index].moveState = 0;
               }

               actorStream.close();
               break;
            } catch (Exception e) {
               return;
            }
         // Scene 5: spr carries the items, props[0] is the ground layer and actors holds one item
         // per throwOrder entry.
         case 5:
            this.background = new Sprite2(ResourceLoader.loadResource(65585));
            this.spr = new Sprite(88, 180);
            this.props = new Sprite[1];

            try {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65586)));
               this.sprites = new Sprite2[9];
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65577));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65581));
               this.sprites[8] = new Sprite2(ResourceLoader.loadResource(65588));
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65589));
               this.sprites[7] = new Sprite2(ResourceLoader.loadResource(65590));
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65591));
               this.sprites[5] = new Sprite2(ResourceLoader.loadResource(65592));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65593));
               this.sprites[6] = new Sprite2(ResourceLoader.loadResource(65594));
               this.spr.load(stream, this.sprites);
               this.anchorPart = this.spr.frameIndexOf("clown_car");
               stream.close();
               this.props[0] = new Sprite(88, 216);
               DataInputStream propStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65657)));
               this.sprites = new Sprite2[1];
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65656));
               this.props[0].load(propStream, this.sprites);
               propStream.close();
               DataInputStream actorStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65587)));
               this.sprites = new Sprite2[7];
               this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65575));
               this.sprites[2] = new Sprite2(ResourceLoader.loadResource(65576));
               this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65577));
               this.sprites[3] = new Sprite2(ResourceLoader.loadResource(65578));
               this.sprites[4] = new Sprite2(ResourceLoader.loadResource(65579));
               this.sprites[5] = new Sprite2(ResourceLoader.loadResource(65580));
               this.sprites[6] = new Sprite2(ResourceLoader.loadResource(65582));
               // Items start at spr's position with moveState 1, held; setAnimation switches one
               // to 2, thrown, per mistake.
               this.actors = new Sprite[throwOrder.length];
               this.actors[0] = new Sprite(this.spr.posX, this.spr.posY);
               this.actors[0].load(actorStream, this.sprites);
               this.actors[0].moveState = 1;

               for (int index = 1; index < this.actors.length; ++index) {
                  this.actors[index] = new Sprite(this.spr.posX, this.spr.posY);
                  this.actors[index].copyFrom(this.actors[0]);
                  this.actors[index].moveState = 1;
               }

               actorStream.close();
               return;
            } catch (Exception e) {
               // Breaking here ends the method the same way as a return.
               break;
            }
         default:
            break;
      }

   }

   /**
    * Mode 100 opens the circle picker (state 3, subState 1) and loads only its menu icons; any
    * other mode starts a round in that game mode with all its art. The field values set first must
    * exist before handleKeys, paint or update run.
    */
   public PuzzleCanvas(Engine host, int mode) {
      this.messageY = -20;
      this.messageX = 176;
      this.nextPlayerNumbers = new int[]{2, 3, 4, 5, 6, 7, 8};
      this.tickCount = 0;
      this.dropShapeA = new int[]{-9, -3, -6, -3, -3, 0, 5, -7, 8, -7, 8, -4, -3, 6, -9, 0};
      this.dropShapeB = new int[]{-7, -8, -4, -8, 0, -4, 4, -8, 7, -8, 7, -5, 3, -1, 7, 4, 7, 7, 4, 7, 0, 2, -4, 7, -7, 7, -7, 4, -3, -1, -7, -5};
      this.dropShapeC = new int[]{-9, -8, -7, -11, -5, -13, -3, -14, 2, -14, 4, -13, 6, -11, 8, -8, 8, 9, 6, 11, 1, 11, 0, 10, -2, 11, -7, 11, -9, 9};
      this.dropShapeD = new int[]{-8, -13, 5, -13, 8, -11, 9, -9, 9, -4, 7, -2, 9, 0, 9, 8, 6, 11, 4, 12, -8, 12};
      this.dropShapeE = new int[]{-3, -13, 6, -13, 8, -11, 8, -4, 6, -2, 1, -2, 1, 1, 6, 1, 8, 3, 8, 10, 6, 12, -2, 12, -6, 9, -9, 4, -9, -7, -7, -10};
      this.dropShapeF = new int[]{-8, -14, 3, -14, 6, -12, 9, -8, 9, 3, 7, 7, 5, 9, 3, 11, -8, 11};
      this.particleScale = 256;
      this.barHeight = 2;
      this.rewardStage = 0;
      this.rewardTick = 0;
      this.rewardState = 0;
      this.rewardValue = 0;
      this.rewardLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
      this.puzzleScore = 0;
      this.hintWord = "";
      this.targetIndex = 0;
      this.dropSpeed = 1;
      this.animFrame = 1;
      this.animTick = 0;
      this.exitRequested = false;
      this.board = new char[9];
      this.goalBoard = new char[9];
      this.alphabet = "ABCDEFGHI".toCharArray();
      this.host = host;
      cheatActivated = false;
      this.cheatProgressA = 0;
      this.cheatProgressB = 0;
      this.titleSlide = 0;
      if (mode != 100) {
         resumable = true;
         gameMode = mode;
         // Shared HUD art: menu icons, floating letter frames, the tried mark, word box caps,
         // letter button tiles and their hit versions, flash images and grade icons.
         this.menuFrames = (new Sprite2(ResourceLoader.loadResource(65596))).split(2);
         this.particleFrames = (new Sprite2(ResourceLoader.loadResource(65620))).split(4);
         this.markFrame = new Sprite2(ResourceLoader.loadResource(65623));
         this.cellFrames = (new Sprite2(ResourceLoader.loadResource(65630))).split(2);
         this.tileFrames = (new Sprite2(ResourceLoader.loadResource(65663))).split(2);
         this.tileFramesHit = (new Sprite2(ResourceLoader.loadResource(65664))).split(2);
         this.hitFrames = (new Sprite2(ResourceLoader.loadResource(65677))).split(2);
         this.letterIcons = (new Sprite2(ResourceLoader.loadResource(65653))).split(4);
         letterPool = Engine.getText(116).toCharArray();
         // Level choice for modes 1 to 3, skipped when a game is restarted. With five scene ids
         // and levelCursor 4, the increment gives 5, above 4, so the cursor wraps to 0.
         switch (gameMode) {
            case 1:
            case 2:
            case 3:
               if (!skipLevelSelect) {
                  if (level == 1) {
                     currentLevel = 1;
                     break;
                  }

                  if (level == 2) {
                     // Loops until the pick is not 1; if currentLevel is already another scene it
                     // is kept unchanged.
                     while (currentLevel == 1) {
                        currentLevel = MainCanvas.screenIds[Engine.randomInt(screenCount)];
                     }
                     break;
                  }

                  if (++levelCursor > screenCount - 1) {
                     levelCursor = 0;
                  }

                  currentLevel = MainCanvas.screenIds[levelCursor];
               }
               break;
            default:
               break;
         }

         // Mode 0 takes a random scene; modes 1 and 2 use the level's scene; mode 3 takes a random
         // one. Character 19 always plays scene 1.
         switch (gameMode) {
            case 0:
               this.startScreen(MainCanvas.screenIds[Engine.randomInt(screenCount)]);
               MainCanvas.runCommand(3, 1);
               break;
            case 1:
               if (characterId == 19) {
                  currentLevel = 1;
                  this.startScreen(currentLevel);
                  // Cuts the circle chosen in the picker, a square of side 2 * radius at circleX,
                  // circleY, from bigheadImage and lays it over the Bighead part, masked to the
                  // part's size.
                  if (bigheadImage != null) {
                     this.bigheadSprite = new Sprite2(bigheadImage, circleX, circleY, radius << 1, radius << 1);
                     this.spr.setOverlay(this.bigheadSprite, "Bighead");
                     this.bigheadSprite.buildMask(circleX, circleY, this.spr.overlayW, this.spr.overlayH);
                  }
               } else {
                  this.startScreen(currentLevel);
               }

               MainCanvas.runCommand(3, 1);
               break;
            case 2:
               if (!skipLevelSelect) {
                  // Mode 2 starts with 90 seconds unless the game was restarted, which keeps the
                  // clock; mode 3 always gets 120.
                  setTimeLeft(90);
               }

               if (characterId == 19) {
                  currentLevel = 1;
                  this.startScreen(currentLevel);
                  if (bigheadImage != null) {
                     this.bigheadSprite = new Sprite2(bigheadImage, circleX, circleY, radius << 1, radius << 1);
                     this.spr.setOverlay(this.bigheadSprite, "Bighead");
                     this.bigheadSprite.buildMask(circleX, circleY, this.spr.overlayW, this.spr.overlayH);
                  }
               } else {
                  this.startScreen(currentLevel);
               }

               MainCanvas.runCommand(3, 2);
               break;
            case 3:
               if (characterId == 19) {
                  currentLevel = 1;
                  this.startScreen(currentLevel);
                  if (bigheadImage != null) {
                     this.bigheadSprite = new Sprite2(bigheadImage, circleX, circleY, radius << 1, radius << 1);
                     this.spr.setOverlay(this.bigheadSprite, "Bighead");
                     this.bigheadSprite.buildMask(circleX, circleY, this.spr.overlayW, this.spr.overlayH);
                  }
               } else {
                  this.startScreen(MainCanvas.screenIds[Engine.randomInt(screenCount)]);
               }

               setTimeLeft(120);
               MainCanvas.runCommand(3, 2);
               break;
            default:
               break;
         }

         // Higher difficulties start with some mistakes already made.
         switch (difficulty) {
            // Replays each starting mistake so the scene matches: difficulty 1 plays stages 1 to 3
            // and difficulty 2 stages 1 to 6. The loop leaves mistakes one above the last stage,
            // and resetStage sets it to 3 or 6 when the word is loaded.
            case 1:
               mistakes = 1;

               while (mistakes < 4) {
                  mistakeStage = mistakes;
                  if (this.screen == 4) {
                     // started is still false here, so the rider gets no upward speed and the
                     // scene 4 jump is skipped.
                     this.launchNextPartner();
                  }

                  this.setAnimation(1);
                  ++mistakes;
               }
               break;
            case 2:
               mistakes = 1;

               while (mistakes < 7) {
                  mistakeStage = mistakes;
                  if (this.screen == 4) {
                     this.launchNextPartner();
                  }

                  this.setAnimation(1);
                  ++mistakes;
               }
               break;
            default:
               break;
         }

         // Clears keys pressed during loading so they do not count as guesses.
         Engine.clearKeys();
         skipLevelSelect = false;
      } else {
         this.menuFrames = (new Sprite2(ResourceLoader.loadResource(65596))).split(2);
         // The picker sets gameState 130 directly and skips the round setup.
         this.state = 3;
         this.subState = 1;
         this.menuChoice = 1;
         Engine.gameState = 130;
      }

      // Starts the one-second clock from now, so the loading time is not charged to timeLeft.
      resetTickTimer();
      this.started = true;
   }

   /**
    * Clears all 8 player slots, not just playerCount of them, and makes currentPlayer 0.
    */
   public static void resetPlayers() {
      currentPlayer = 0;

      for (int index = 0; index < multiPlayerNames.length; ++index) {
         multiPlayerNames[index] = "";
         playerWon[index] = false;
         playerScores[index] = 0;
      }

   }

   /**
    * Sorts the first playerCount entries by score, highest first, with a bubble sort that swaps
    * names with scores, so the order stays in the static arrays. Equal scores are never swapped,
    * so ties keep their entry order; scores 300, 500 become 500, 300.
    */
   public static void showPlayerScores() {
      String unsorted = Engine.texts[34] + "\n";

      for (int index = 0; index < playerCount; ++index) {
         String entry = new String(multiPlayerNames[index] + " " + playerScores[index] + "\n");
         unsorted = unsorted + (index + 1) + ". " + entry;
      }

      for (int pass = 0; pass < playerCount; ++pass) {
         for (int index = 0; index < playerCount - 1; ++index) {
            if (playerScores[index] < playerScores[index + 1]) {
               int value = playerScores[index];
               playerScores[index] = playerScores[index + 1];
               playerScores[index + 1] = value;
               String name = multiPlayerNames[index];
               multiPlayerNames[index] = multiPlayerNames[index + 1];
               multiPlayerNames[index + 1] = name;
            }
         }
      }

      String sorted = Engine.texts[34] + "\n";

      for (int index = 0; index < playerCount; ++index) {
         sorted = sorted + (index + 1) + ". " + multiPlayerNames[index] + " " + playerScores[index] + "\n";
      }

      // Shows the sorted list as the result menu, returning to the main menu.
      Engine.setMenu(Engine.resultMenu = Engine.makeMenu(Engine.texts[82], sorted, null, Engine.mainMenu));
      Engine.clearKeys();
   }

   /**
    * 30 paint calls of feedback; the scale of 3.0 lets drawFlash draw shrinking outlines first.
    */
   private void startFlash(int index) {
      this.flashTimer = 30;
      this.particleScale = 3 << 8;
      this.flashIndex = index;
   }

   /**
    * Starts the grade outline at scale 5.0; a grade other than 'A' to 'D' keeps the previous
    * shape.
    */
   private void chooseShape() {
      this.particleScale = 5 << 8;
      if (grade == 'A') {
         this.activeShape = this.dropShapeC;
      }

      if (grade == 'B') {
         this.activeShape = this.dropShapeD;
      }

      if (grade == 'C') {
         this.activeShape = this.dropShapeE;
      }

      if (grade == 'D') {
         this.activeShape = this.dropShapeF;
      }

   }

   /**
    * While the scale is above 1.x it draws three outlines at stepped scales, removing 64 per call,
    * then the hit image. From 768 the outlines show at 768, 704, 640, 576 and 512, and from the
    * sixth call, at 448, the image shows for the rest of the 30 calls.
    */
   private void drawFlash(Graphics g, int x, int y) {
      if (this.flashTimer > 0) {
         --this.flashTimer;
         if (this.particleScale >> 8 <= 1) {
            // Centres the hit image on the tile's right edge with its bottom on the tile's bottom.
            this.hitFrames[this.flashIndex].drawClipped(g, x + this.tileFrames[this.flashIndex].width - (this.hitFrames[this.flashIndex].width >> 1), y + this.tileFrames[this.flashIndex].height - this.hitFrames[this.flashIndex].height);
         }

         int centerX = x + this.tileFrames[this.flashIndex].width;
         int centerY = y + this.tileFrames[this.flashIndex].height - (this.hitFrames[this.flashIndex].height >> 1);
         if (this.particleScale >> 8 > 1) {
            this.particleScale -= 64;
            if (this.flashIndex == 0) {
               drawPolyline(g, this.dropShapeA, this.particleScale - 64, centerX, centerY, 2062855);
               drawPolyline(g, this.dropShapeA, this.particleScale - 128, centerX, centerY, 3260173);
               drawPolyline(g, this.dropShapeA, this.particleScale, centerX, centerY, 4190481);
               return;
            }

            drawPolyline(g, this.dropShapeB, this.particleScale - 64, centerX, centerY, 10095124);
            drawPolyline(g, this.dropShapeB, this.particleScale - 128, centerX, centerY, 13898272);
            drawPolyline(g, this.dropShapeB, this.particleScale, centerX, centerY, 16717093);
         }
      }

   }

   /**
    * Draws the two caps at the ends, then fills the inside with horizontal bands from
    * MainCanvas.palette, read as color and height pairs and stacked downward from y.
    */
   private void drawBox(Graphics g, int x, int y, int width) {
      this.cellFrames[0].drawClipped(g, x, y);
      this.cellFrames[1].drawClipped(g, x + width - this.cellFrames[0].width, y);
      clipScreen(g);
      int left = x + this.cellFrames[0].width;
      int innerWidth = width - (this.cellFrames[0].width << 1);

      for (int index = 0; index < MainCanvas.palette.length; index += 2) {
         g.setColor(MainCanvas.palette[index]);
         g.fillRect(left, y, innerWidth, MainCanvas.palette[index + 1]);
         y += MainCanvas.palette[index + 1];
      }

   }

   /**
    * Picks the command for the current mode: 7 mistakes always give the end command 6; in modes 2
    * and 3 so does 10 seconds or less. The tick timer restarts first in timed modes.
    */
   public final void checkGameOver() {
      switch (gameMode) {
         case 0:
            if (mistakes == 7) {
               MainCanvas.runCommand(3, 6);
            } else {
               MainCanvas.runCommand(3, 1);
            }
            break;
         case 1:
            if (mistakes == 7) {
               MainCanvas.runCommand(3, 6);
            } else {
               MainCanvas.runCommand(3, 1);
            }
            break;
         case 2:
            resetTickTimer();
            if (mistakes != 7 && timeLeft > 10) {
               MainCanvas.runCommand(3, 2);
            } else {
               MainCanvas.runCommand(3, 6);
            }
            break;
         case 3:
            resetTickTimer();
            if (mistakes != 7 && timeLeft > 10) {
               MainCanvas.runCommand(3, 2);
            } else {
               MainCanvas.runCommand(3, 6);
            }
            break;
         default:
            break;
      }

      // In a bonus puzzle the clock is restarted as well.
      if (this.state == 9) {
         resetTickTimer();
      }

   }

   public static void resetTickTimer() {
      nextTickTime = System.currentTimeMillis() + 1000L;
   }

   /**
    * Removes at most one second per call; as nextTickTime moves by exactly 1000, a long delay is
    * caught up over the next calls. At 75 seconds, 75 % 15 is 0, so dropSpeed rises by one.
    */
   private void tickTimer() {
      if (System.currentTimeMillis() > nextTickTime) {
         nextTickTime += 1000L;
         if (--timeLeft % 15 == 0 && this.dropSpeed < 8) {
            ++this.dropSpeed;
         }

         // The clock stops at 0; in normal play this ends the round, while state 9 checks timeLeft
         // itself.
         if (timeLeft < 0) {
            timeLeft = 0;
            if (this.state != 9) {
               this.loseRound();
            }
         }
      }

   }

   /**
    * Touch mode always uses 60 seconds.
    */
   private static void setTimeLeft(int seconds) {
      if (MainCanvas.touchEnabled && MainCanvas.touchEnabled) {
         timeLeft = 60;
      } else {
         timeLeft = seconds;
      }

   }

   /**
    * The argument is not read. Each of 20 passes swaps two different random positions in every
    * row, and hitCounts starts over as six zeros.
    */
   public static void shuffleLetters(int unused) {
      hitCounts = new byte[6];

      for (int pass = 0; pass < 20; ++pass) {
         for (int row = 0; row < letterPermutation.length; ++row) {
            int first;
            int second;
            do {
               first = Engine.randomInt(letterPermutation[row].length);
               second = Engine.randomInt(letterPermutation[row].length);
            } while (first == second);

            if (first != second) {
               byte value = letterPermutation[row][first];
               letterPermutation[row][first] = letterPermutation[row][second];
               letterPermutation[row][second] = value;
            }
         }
      }

   }

   /**
    * Sets the starting mistakes for the difficulty, 0, 3 or 6, and matches mistakeStage to it.
    */
   private static void resetStage() {
      switch (difficulty) {
         case 0:
            mistakes = 0;
            break;
         case 1:
            mistakes = 3;
            break;
         case 2:
            mistakes = 6;
            break;
         default:
            break;
      }

      mistakeStage = mistakes;
   }

   /**
    * Picks a random category and entry, then one of the entry's words. Category c's name is text
    * 117 + c; its hint is at a base text plus entry and its word list 10 texts further, 9 for
    * category 5, as the switch shows.
    */
   public final void loadCategory() {
      resetStage();
      this.maxAttempts = 10;
      int category = Engine.randomInt(wordLengths.length);
      String hint = "";
      wrongLetters = "";
      String name = Engine.getText(category + 117);
      int entry = Engine.randomInt(wordLengths[category]);
      String[] words = null;
      switch (category) {
         case 0:
            hint = Engine.getText(entry + 123);
            words = splitWords(entry + 133);
            break;
         case 1:
            hint = Engine.getText(entry + 143);
            words = splitWords(entry + 153);
            break;
         case 2:
            hint = Engine.getText(entry + 163);
            words = splitWords(entry + 173);
            break;
         case 3:
            hint = Engine.getText(entry + 183);
            words = splitWords(entry + 193);
            break;
         case 4:
            hint = Engine.getText(entry + 203);
            words = splitWords(entry + 213);
            break;
         case 5:
            hint = Engine.getText(entry + 223);
            words = splitWords(entry + 232);
            break;
         default:
            break;
      }

      categoryIndex = category;
      categoryEntry = entry;
      categoryName = name;
      hintText = hint;
      // The word index is chosen from the wrapped list, each wrapped line being one possible
      // answer.
      this.wordIndex = Engine.randomInt(words.length);
      String cheatWord;
      // A value for the ms-cheatPuzzle setting replaces the chosen word.
      if ((cheatWord = Engine.getSetting("ms-cheatPuzzle")) != null) {
         words[this.wordIndex] = cheatWord;
      }

      this.cheatText = new String(words[this.wordIndex]);
      // unguessed takes the distinct letters of the word, and unusedLetters is the pool without
      // them, so it must be built from unguessed.
      unusedLetters = missingLetters(unguessed = uniqueChars(words[this.wordIndex].toCharArray()));
      solutionChars = words[this.wordIndex].toCharArray();
      // The word is wrapped at 130 pixels into display rows, and every letter starts hidden
      // because the new letterHits arrays are all 0.
      String[] lines = Engine.wrapText(words[this.wordIndex], 130, 0);
      // The hint wraps to the screen width less the category icon and one pixel.
      messageLines = Engine.wrapText(hintText, 176 - (Engine.iconSprites[0].width + 1), 1);
      wordLetters = new char[lines.length][];
      letterHits = new byte[lines.length][];

      for (int index = 0; index < lines.length; ++index) {
         wordLetters[index] = lines[index].toCharArray();
         letterHits[index] = new byte[wordLetters[index].length];
      }

      // The cursor starts on the first letter of keyboard row 0.
      char[] firstKey = Engine.texts[108].toCharArray();
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.cursorChar = firstKey[this.cursorCol];

      // Fresh flags for all 8 keyboard rows clear every tried letter.
      for (int index = 0; index < 8; ++index) {
         guessed[index] = new byte[Engine.texts[index + 108].length()];
      }

   }

   /**
    * Like loadCategory but with the category, entry and word index given. Mode 3 uses customWord
    * with customHint as both name and hint, and touch mode uses text 280 + category as the word.
    * It ends in state 6, which shows the level text before play.
    */
   public final void startPuzzle(int category, int entry, int wordIndex) {
      resetStage();
      this.maxAttempts = 10;
      String hint = "";
      wrongLetters = "";
      String name;
      if (gameMode != 3) {
         name = Engine.getText(category + 117);
      } else {
         name = customHint;
         hint = customHint;
      }

      String[] words = null;
      if (gameMode != 3) {
         switch (category) {
            case 0:
               hint = Engine.getText(entry + 123);
               words = splitWords(entry + 133);
               break;
            case 1:
               hint = Engine.getText(entry + 143);
               words = splitWords(entry + 153);
               break;
            case 2:
               hint = Engine.getText(entry + 163);
               words = splitWords(entry + 173);
               break;
            case 3:
               hint = Engine.getText(entry + 183);
               words = splitWords(entry + 193);
               break;
            case 4:
               hint = Engine.getText(entry + 203);
               words = splitWords(entry + 213);
               break;
            case 5:
               hint = Engine.getText(entry + 223);
               words = splitWords(entry + 232);
               break;
            default:
               break;
         }
      }

      categoryIndex = category;
      categoryEntry = entry;
      categoryName = name;
      hintText = hint;
      String word;
      if (gameMode != 3) {
         if (MainCanvas.touchEnabled && MainCanvas.touchEnabled) {
            this.wordIndex = 0;
            word = Engine.texts[category + 280];
         } else {
            this.wordIndex = wordIndex;
            word = words[this.wordIndex];
         }
      } else {
         word = customWord;
      }

      this.cheatText = new String(word);
      unusedLetters = missingLetters(unguessed = uniqueChars(word.toCharArray()));
      solutionChars = word.toCharArray();
      String[] lines = Engine.wrapText(word, 130, 0);
      messageLines = Engine.wrapText(hintText, 176 - (Engine.iconSprites[0].width + 1), 1);
      wordLetters = new char[lines.length][];
      letterHits = new byte[lines.length][];

      for (int index = 0; index < lines.length; ++index) {
         wordLetters[index] = lines[index].toCharArray();
         letterHits[index] = new byte[wordLetters[index].length];
      }

      char[] firstKey = Engine.texts[108].toCharArray();
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.cursorChar = firstKey[this.cursorCol];

      for (int index = 0; index < 8; ++index) {
         guessed[index] = new byte[Engine.texts[index + 108].length()];
      }

      this.state = 6;
      this.lastTickMs = 0;
      this.tickCount = 0;
      // A bonus won in puzzle 0 reveals a vowel now and shows text 81.
      if (pendingAction != -1) {
         switch (pendingAction) {
            case 0:
               this.revealVowel();
               pendingAction = -1;
               this.setMessage(Engine.texts[81]);
               break;
            default:
               break;
         }
      }

   }

   /**
    * Returns the input array unchanged when it has one entry, so the last letter is never removed.
    * Otherwise the letter must occur exactly once: if absent, the copy runs past the shorter array
    * and throws; if present twice, the last slot stays '\0'.
    */
   private static char[] removeLetter(char[] letters, char letter) {
      if (letters.length == 1) {
         return letters;
      } else {
         char[] result = new char[letters.length - 1];
         int count = 0;

         for (int index = 0; index < letters.length; ++index) {
            if (letters[index] != letter) {
               result[count] = letters[index];
               ++count;
            }
         }

         return result;
      }
   }

   /**
    * Called once per update in states 0, 1 and 4: it advances floating letters, runs the hint
    * countdown and then the scene logic for the current state.
    */
   private void updateScreen() {
      this.updateFloating();
      // The countdown removes 60 per call, so 5000 lasts about 84 calls before pendingAction 2
      // ends.
      if (pendingAction == 2 && (hintTimer <= 0 || (hintTimer -= 60) < 0)) {
         hintTimer = 0;
         pendingAction = -1;
      }

      switch (this.screen) {
         case 0:
            this.moveBackdrop();
            // When spr finishes an animation during play it returns to animation 1; the end states
            // keep their own animation.
            if (this.spr.advanceFrame() && this.state != 1 && this.state != 4 && this.spr.animIndex != 1) {
               this.spr.setAnimation(1);
            }

            // Walkers: moveState 1 walks toward the partner, stepping 2 pixels vertically to the
            // target y, 2 plays an arrival animation, and 3 walks away. The arrival shows the
            // partner and lowers spr by 2.
            for (int index = 0; index < 10; ++index) {
               boolean finished = false;
               if (this.actors[index].moveState != 0) {
                  // The animation only advances for active walkers, so finished stays false for
                  // idle ones.
                  finished = this.actors[index].advanceFrame();
               }

               switch (this.actors[index].moveState) {
                  case 1: {
                     this.actors[index].move();
                     int targetY = this.props[index].parent.posY + this.props[index].posY + MainCanvas.arrowOffsets[(index << 1) + 1];
                     if (this.actors[index].posY < targetY) {
                        this.actors[index].posY += 2;
                     }

                     if (this.actors[index].posY > targetY) {
                        this.actors[index].posY -= 2;
                     }

                     if (Math.abs(this.props[index].parent.posX + this.props[index].posX - this.actors[index].posX) < 10) {
                        this.actors[index].moveTowards(this.props[index].posX + this.props[index].parent.posX + MainCanvas.arrowOffsets[index << 1], this.props[index].posY + this.props[index].parent.posY + MainCanvas.arrowOffsets[(index << 1) + 1]);
                     }
                     break;
                  }
                  case 2:
                     if (Math.abs(this.props[index].parent.posX + this.props[index].posX - this.actors[index].posX) < 10) {
                        this.actors[index].moveTowards(this.props[index].posX + this.props[index].parent.posX + MainCanvas.arrowOffsets[index << 1], this.props[index].posY + this.props[index].parent.posY + MainCanvas.arrowOffsets[(index << 1) + 1]);
                     }

                     if (finished) {
                        // A walker facing one way on arrival (animation 3) leaves to the left with
                        // animation 2, any other to the right with animation 0.
                        if (this.actors[index].animIndex == 3) {
                           this.actors[index].setAnimation(2);
                           this.actors[index].velX = -1;
                        } else {
                           this.actors[index].setAnimation(0);
                           this.actors[index].velX = 1;
                        }

                        this.actors[index].moveState = 3;
                        this.props[index].visible = true;
                        this.spr.posY += 2;
                     }
                     break;
                  case 3:
                     this.actors[index].move();
                     break;
                  default:
                     break;
               }

               this.props[index].advanceFrame();
            }

            return;
         // With mistakes, spr steps through its animation until animPos reaches length - 2 and
         // holds there; at the second-to-last animation it switches to the last and pauses. While
         // paused each completed loop adds to endAnimLoops.
         case 1:
            if (mistakeStage > 0) {
               if (!this.spr.paused) {
                  if (this.spr.animPos != this.spr.anims[this.spr.animIndex].length - 2) {
                     this.spr.advanceFrame();
                     return;
                  }

                  if (this.spr.animIndex == this.spr.animCount - 2) {
                     this.spr.setAnimation(this.spr.animCount - 1);
                     this.spr.paused = true;
                     return;
                  }
                  break;
               }

               if (this.spr.advanceFrame()) {
                  ++this.endAnimLoops;
               }
               return;
            }

            // With no mistakes spr only animates in the end states.
            if (this.state != 1 && this.state != 4) {
               break;
            }

            if (this.spr.advanceFrame()) {
               ++this.endAnimLoops;
            }
            return;
         case 2:
            return;
         case 3:
            // At the end of each loop the end states switch to their final animations, 6 for a
            // loss and 4 for a win, and count loops.
            if (this.spr.advanceFrame()) {
               if (this.state == 1) {
                  this.spr.setAnimation(6);
               } else if (this.state == 4) {
                  this.spr.setAnimation(4);
               }

               if (this.state != 1 && this.state != 4) {
                  break;
               }

               ++this.endAnimLoops;
               return;
            }
            break;
         case 4:
            // Animation 0 drifts spr back left to x 88, animation 3 drifts it right up to 88 +
            // travelLimitX.
            if (this.spr.animIndex == 0 && this.spr.posX > 88) {
               --this.spr.posX;
            }

            if (this.spr.animIndex == 3 && this.spr.posX < 88 + MainCanvas.travelLimitX) {
               ++this.spr.posX;
            }

            if (this.spr.advanceFrame()) {
               // duration counts completed loops; animation 3 returns to 0 when it reaches 0,
               // except during a win.
               if (this.spr.duration > 0) {
                  --this.spr.duration;
               }

               if (this.spr.animIndex == 1) {
                  this.spr.setAnimation(0);
               }

               if (this.state != 4 && this.spr.animIndex == 3 && this.spr.duration == 0) {
                  this.spr.setAnimation(0);
               }
            }

            // A jump in progress: apply gravity and bounce on the road.
            if (this.spr.paused) {
               // Positive velY moves down; gravity adds one per call and y 190 is the road. If a
               // jump starts at velY 7 with posY 197, the first landing bounces with -4 and sets
               // mode 1, the second, at velY 5, launches a rider and bounces with -2, and the
               // third, at velY 3, bounces with -1 and ends the jump.
               this.spr.posY += this.spr.velY;
               ++this.spr.velY;
               if (this.spr.posY >= 190) {
                  if (this.spr.mode == 1) {
                     this.spr.mode = 0;
                     this.launchNextPartner();
                  }

                  this.spr.posY = 190;
                  // Each landing keeps half the speed with reversed sign; the jump ends once that
                  // speed is -1 or 0.
                  this.spr.velY = -(this.spr.velY >> 1);
                  if (this.spr.mode == 2) {
                     this.spr.mode = 1;
                  }

                  if (this.spr.velY != 0 && this.spr.velY < -1) {
                     break;
                  }

                  this.spr.paused = false;
                  return;
               }
            }
            break;
         case 5:
            // The ground layer stops animating once the round is lost.
            if (this.state != 1) {
               this.props[0].advanceFrame();
            }

            if (this.spr.advanceFrame()) {
               // counter counts loops of animations 1, 2 and 4. During play it wraps past 4 and
               // returns spr to animation 0 at 4; in the end states it keeps rising, and update
               // ends them at counter 8 for a loss or above 4 for a win.
               if (this.spr.animIndex == 1 || this.spr.animIndex == 2 || this.spr.animIndex == 4) {
                  ++this.spr.counter;
                  if (this.state != 4 && this.state != 1) {
                     if (this.spr.counter > 4) {
                        this.spr.counter = 0;
                     }

                     if (this.spr.counter == 4) {
                        this.spr.setAnimation(0);
                     }
                  }
               }

               if (this.spr.animIndex == 3) {
                  this.spr.setAnimation(4);
               }
            }
            break;
         default:
            break;
      }

   }

   /**
    * Launches the first rider still sitting on spr (moveState 1) from the same point paintGame
    * draws it at, moving left at scaled speed -4. Upward speed -8 is given only after the
    * constructor; one rider per call, none if all have left.
    */
   private void launchNextPartner() {
      for (int index = 0; index < this.props.length; ++index) {
         if (this.props[index].moveState == 1) {
            this.props[index].moveState = 2;
            int[] anchor = this.spr.partPosition(this.spr.frame, this.anchorPart);
            this.props[index].posX = anchor[0] - 4 + MainCanvas.layoutOffsets[index];
            this.props[index].posY = anchor[1] - 28 + index * 5;
            this.props[index].velX = Engine.scaleX(-4);
            if (this.started) {
               this.props[index].velY = Engine.scaleX(-8);
               return;
            }

            this.props[index].velY = 0;
            return;
         }
      }

   }

   /**
    * Sets up the scrolling backdrop: the boat starts off the right edge at x 184 in 8.8 fixed
    * point and moves left by 32, an eighth of a pixel, per move. Each cloud image is placed twice,
    * the copy one width further right.
    */
   private void initBackdrop() {
      this.cloudA = new Sprite2(ResourceLoader.loadResource(65584));
      this.cloudB = new Sprite2(ResourceLoader.loadResource(65604));
      this.boatFrames = (new Sprite2(ResourceLoader.loadResource(65595))).split(3);
      this.boatX = 184 << 8;
      this.boatY = 220 - (this.cloudA.height + this.boatFrames[this.boatFrame].height) - Engine.randomInt(55);
      this.boatSpeed = -32;
      this.boatFrame = 1;
      this.scrollWidth[0] = this.cloudA.width;
      this.scrollWidth[1] = this.cloudA.width;
      this.scrollWidth[2] = this.cloudB.width;
      this.scrollWidth[3] = this.cloudB.width;
      this.scrollX[0] = 0;
      // The first clouds sit 34 scaled pixels above the bottom of the 220-pixel screen, the second
      // clouds on the bottom edge.
      this.scrollY[0] = 220 - (this.cloudA.height + Engine.scaleX(34));
      this.scrollX[2] = 0;
      this.scrollY[2] = 220 - this.cloudB.height;
      this.scrollX[1] = this.scrollWidth[0];
      this.scrollX[3] = this.scrollWidth[2];
      this.scrollY[1] = this.scrollY[0];
      this.scrollY[3] = this.scrollY[2];
   }

   /**
    * Sets every letter to shown; used when the round ends to reveal the whole word.
    */
   private static void resetLetterHits() {
      for (int row = 0; row < letterHits.length; ++row) {
         for (int col = 0; col < letterHits[row].length; ++col) {
            letterHits[row][col] = 1;
         }
      }

   }

   /**
    * Once the boat has fully passed the left edge it returns to the right: with a 30-pixel frame
    * and x at -31, adding 176 + 30 + extra puts it at 175 + extra, with a new height and frame.
    */
   private void moveBackdrop() {
      this.boatX += this.boatSpeed;
      if (this.boatX >> 8 < -this.boatFrames[this.boatFrame].width) {
         int span = 176 + this.boatFrames[this.boatFrame].width;
         int extra = Engine.randomInt(88);
         this.boatX += (span << 8) + (extra << 8);
         this.boatY = 220 - (this.cloudA.height + this.boatFrames[this.boatFrame].height) - Engine.randomInt(55);
         this.boatFrame = Engine.randomInt(3);
      }

      // Layers 0 and 1 move 1 pixel per call, layers 2 and 3 move 2. A copy that leaves by more
      // than its width moves two widths right, behind its partner: with width 176, x -177 becomes
      // 175.
      for (int index = 0; index < this.scrollX.length; ++index) {
         if (index < 2) {
            --this.scrollX[index];
         } else {
            this.scrollX[index] -= 2;
         }

         if (this.scrollX[index] < -this.scrollWidth[index]) {
            this.scrollX[index] += this.scrollWidth[index] + this.scrollWidth[index];
         }
      }

   }

   /**
    * Layer 0 is the boat, drawn only left of x 176; layers 1 and 2 are the two cloud pairs.
    * Nothing is drawn before initBackdrop has run.
    */
   private void drawBackdropLayer(Graphics g, int layer) {
      switch (layer) {
         case 0: {
            int x = this.boatX >> 8;
            if (this.boatFrames != null && x < 176) {
               this.boatFrames[this.boatFrame].drawClipped(g, x, this.boatY);
               return;
            }
            break;
         }
         case 1:
            if (this.cloudA != null) {
               this.cloudA.drawClipped(g, this.scrollX[0], this.scrollY[0]);
               this.cloudA.drawClipped(g, this.scrollX[1], this.scrollY[1]);
               return;
            }
            break;
         case 2:
            if (this.cloudB != null) {
               this.cloudB.drawClipped(g, this.scrollX[2], this.scrollY[2]);
               this.cloudB.drawClipped(g, this.scrollX[3], this.scrollY[3]);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Mode 0 handles guesses in a round, mode 1 the bonus puzzles. Nothing is read while the star
    * key is held, as that shows the wrong-letters panel.
    */
   private void handleKeys(int mode) {
      if (Engine.starHeld) {
         return;
      }

      // Each key is compared with the next expected key of both codes; a match advances that code
      // and a miss resets it to 0. A key used by either code is cleared so it does not also move
      // the cursor.
      if (this.state == 0 && Engine.lastKey != 0) {
         boolean consumed = false;
         if (Engine.lastKey == this.cheatCodeB[this.cheatProgressB]) {
            consumed = true;
            if (this.cheatProgressB < this.cheatCodeB.length - 1) {
               ++this.cheatProgressB;
            } else {
               this.cheatProgressB = 0;
               cheatActivated = true;
            }
         } else {
            this.cheatProgressB = 0;
         }

         if (Engine.lastKey == this.cheatCodeA[this.cheatProgressA]) {
            consumed = true;
            if (this.cheatProgressA < this.cheatCodeA.length - 1) {
               ++this.cheatProgressA;
            } else {
               // Finishing code A runs the same win steps as guessing the final letter.
               Engine.suppressBrand(true);
               if (level >= 20) {
                  resumable = false;
               }

               this.state = 4;
               this.tickCount = 0;
               this.endAnimLoops = 0;
               this.setScrollText(Engine.texts[247]);
               this.setAnimation(2);
               resetLetterHits();
               this.cheatProgressA = 0;
               if (this.screen == 5) {
                  this.spr.counter = 0;
               }

               MainCanvas.runCommand(3, 4);
            }
         } else {
            this.cheatProgressA = 0;
         }

         if (consumed) {
            Engine.lastKey = 0;
            return;
         }
      }

      // Multi-tap input: pressing the digit key of the current row again moves to the next letter
      // of text 108 + row and wraps, so a three-letter row gives columns 0, 1, 2, 0; a different
      // key starts its row at column 0. The row also indexes guessed, which has 8 rows.
      if (Engine.lastKey != 0) {
         int row = TextInput.digitKeys.length;

         while (row-- != 0) {
            if (Engine.lastKey == TextInput.digitKeys[row]) {
               this.flashTimer = 0;
               this.messageTimer = 0;
               if (this.cursorRow == row) {
                  if (++this.cursorCol >= Engine.texts[row + 108].length()) {
                     this.cursorCol = 0;
                  }
               } else {
                  this.cursorCol = 0;
                  this.cursorRow = row;
               }

               this.cursorRow = row;
               this.cursorChar = Engine.texts[row + 108].toCharArray()[this.cursorCol];
               break;
            }
         }

         Engine.lastKey = 0;
      }

      // Any of the three keys submits the cursor letter. In mode 1 its tried flag is cleared
      // first, so bonus puzzles accept repeats; in mode 0 a letter already tried is ignored.
      if (Engine.consumeKey(16) || Engine.consumeKey(64) || Engine.consumeKey(32)) {
         if (mode != 0) {
            guessed[this.cursorRow][this.cursorCol] = 0;
         }

         if (guessed[this.cursorRow][this.cursorCol] == 1) {
            return;
         }

         guessed[this.cursorRow][this.cursorCol] = 1;
         if (mode == 0) {
            Engine.clearKeys();
            // Spawns a floating effect for each position of the letter in the word; a wrong letter
            // spawns none.
            this.revealLetter(this.cursorChar);
            boolean found = false;

            for (int index = 0; index < unguessed.length; ++index) {
               if (unguessed[index] == this.cursorChar) {
                  found = true;
                  break;
               }
            }

            if (found) {
               this.setAnimation(0);
               this.startFlash(0);
               // removeLetter keeps a last entry, so the win is seen when one entry remains and
               // equals the guess. For the word CAT, guesses A and C leave [T], and guessing T
               // returns [T] again, which matches and wins.
               if ((unguessed = removeLetter(unguessed, this.cursorChar)).length == 1 && this.cursorChar == unguessed[0]) {
                  // A win ends a mode 0 or mode 3 game, so it cannot be resumed.
                  if (gameMode == 0 || gameMode == 3) {
                     resumable = false;
                  }

                  this.state = 4;
                  this.tickCount = 0;
                  this.endAnimLoops = 0;
                  this.setScrollText(Engine.texts[247]);
                  this.setAnimation(2);
                  if (this.screen == 5) {
                     this.spr.counter = 0;
                  }

                  MainCanvas.runCommand(3, 4);
                  return;
               }
            } else {
               this.startFlash(1);
               // Keep the list of wrong letters sorted.
               if (wrongLetters.length() > 0) {
                  // The wrong letter is inserted before the first larger one, so BFT with M
                  // becomes BFMT; if none is larger it is appended.
                  char[] typed = wrongLetters.toCharArray();
                  String sorted = "";
                  boolean inserted = false;

                  for (int index = 0; index < wrongLetters.length(); ++index) {
                     if (this.cursorChar < typed[index] && !inserted) {
                        sorted = sorted + this.cursorChar;
                        sorted = sorted + typed[index];
                        inserted = true;
                     } else {
                        sorted = sorted + typed[index];
                     }
                  }

                  if (!inserted) {
                     sorted = sorted + this.cursorChar;
                  }

                  wrongLetters = sorted;
               } else {
                  wrongLetters = wrongLetters + "" + this.cursorChar;
               }

               unusedLetters = removeLetter(unusedLetters, this.cursorChar);
               // A bonus can absorb the mistake: pendingAction 1 does so once and clears,
               // pendingAction 2 for every wrong guess until updateScreen ends its countdown. Both
               // show text 81.
               if (mistakes < this.maxAttempts) {
                  if (pendingAction == 1) {
                     pendingAction = -1;
                     this.setMessage(Engine.texts[81]);
                     return;
                  }

                  if (pendingAction == 2) {
                     this.setMessage(Engine.texts[81]);
                     return;
                  }

                  ++mistakes;
                  ++mistakeStage;
                  // Reaching 7 mistakes, or in mode 2 also 10 seconds or less, sends command 6
                  // while play goes on until maxAttempts.
                  if (gameMode == 2) {
                     if (mistakes == 7 || timeLeft <= 10) {
                        MainCanvas.runCommand(3, 6);
                     }
                  } else if (mistakes == 7) {
                     MainCanvas.runCommand(3, 6);
                  }

                  if (mistakes > 0) {
                     this.setAnimation(1);
                  }

                  // With 3 or fewer tries left a warning text is shown: 8 of 10 mistakes leaves 2
                  // and shows text 245.
                  if (this.maxAttempts - mistakes <= 3) {
                     int remaining = this.maxAttempts - mistakes;
                     this.setMessage(Engine.texts[244 + (3 - remaining)]);
                  }
               }

               // Reaching maxAttempts ends the round; at difficulty 2, which starts at 6, four
               // wrong letters do this.
               if (mistakes >= this.maxAttempts) {
                  this.loseRound();
               }
            }

            return;
         }

         if (mode == 1) {
            switch (this.puzzleType) {
               case 0:
                  // Pops every active falling letter equal to the cursor letter: a floating effect
                  // with row -1 marks its spot, the slot is freed and 10 points are added.
                  for (int index = 0; index < this.fallingLetters.length; index += 4) {
                     if (this.fallingLetters[index] == 1 && this.fallingLetters[index + 3] == this.cursorChar) {
                        this.spawnFloatingLetter((short)(this.fallingLetters[index + 1] - (this.particleFrames[0].width >> 1)), (short)(this.fallingLetters[index + 2] + 8 - (this.particleFrames[0].height >> 1)), (short)0, (short)-1, (short)-1);
                        this.fallingLetters[index] = 0;
                        this.puzzleScore += 10;
                     }
                  }
                  return;
               case 1:
                  return;
               case 2:
                  // The next letter must match; a single space after it is skipped and the index
                  // stops at the last position. For target AB C the index goes 0, 1, then from 2
                  // past the space to 3, where it stays.
                  if (this.cursorChar == this.targetChars[this.targetIndex]) {
                     this.shownChars[this.targetIndex] = this.cursorChar;
                     if (this.targetIndex < this.targetChars.length - 1) {
                        ++this.targetIndex;
                        if (this.targetIndex < this.targetChars.length - 1 && this.targetChars[this.targetIndex] == ' ') {
                           ++this.targetIndex;
                        }
                     }

                     this.startFlash(0);
                     return;
                  }

                  this.startFlash(1);
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Letters are 10 pixels apart, centred on x 88, so a 7-letter row starts at 88 - 35 = 53. Rows
    * are 24 apart from y 185, or 161 for two rows. With 4 particle frames the matches get delays
    * of 1, 6 and 11, so they pop in turn.
    */
   private void revealLetter(char letter) {
      int delay = 1;
      int y = 185;
      if (wordLetters.length > 1) {
         y -= 24;
      }

      for (int row = 0; row < wordLetters.length; ++row) {
         int left = 88 - (wordLetters[row].length * 10 >> 1);

         for (int col = 0; col < wordLetters[row].length; ++col) {
            if (wordLetters[row][col] == letter) {
               this.spawnFloatingLetter((short)(left + col * 10 + (TextRenderer.charWidth(0, letter) >> 1) - (this.particleFrames[0].width >> 1)), (short)y, (short)delay, (short)row, (short)col);
               delay += this.particleFrames.length + 1;
            }
         }

         y += 24;
      }

   }

   /**
    * The loop stops at the first letter that is a vowel. If every remaining letter is a
    * consonant, the last one is used. It must be called with unguessed not
    * empty.
    */
   private void revealVowel() {
      String vowels = "AEIOU";
      char letter = '\0';

      for (int index = 0; index < unguessed.length; ++index) {
         letter = unguessed[index];
         if (vowels.indexOf(letter) != -1) {
            break;
         }
      }

      this.revealLetter(letter);
      unguessed = removeLetter(unguessed, letter);

      // The revealed letter is also marked as tried in each keyboard row that holds it, so it
      // cannot be chosen again.
      for (int row = 0; row < guessed.length; ++row) {
         int col;
         if ((col = Engine.texts[row + 108].indexOf(letter)) != -1) {
            guessed[row][col] = 1;
         }
      }

   }

   /**
    * Restarts the scroll animation at the first letter.
    */
   private void setScrollText(String text) {
      this.scrollPos = 0;
      this.scrollTick = 0;
      this.scrollText = text;
   }

   /**
    * Draws the text with 9 pixels per letter centred on x 88, so 5 letters start at x 66. The
    * letter at scrollPos uses font 0, raised 2 pixels, and the index moves every second call.
    */
   private void drawScrollText(Graphics g) {
      clipScreen(g);
      g.setColor(16711680);
      int x = 88 - (9 * this.scrollText.length() >> 1);
      int y = 110 - (TextRenderer.maxHeights[0] >> 1);
      char[] letters = this.scrollText.toCharArray();

      for (int index = 0; index < letters.length; ++index) {
         int font;
         int offset;
         if (index == this.scrollPos) {
            font = 0;
            offset = -2;
         } else {
            font = 1;
            offset = 0;
         }

         TextRenderer.drawText(font, g, "" + letters[index], x, y + offset, 17);
         x += 9;
      }

      if (++this.scrollTick > 1) {
         this.scrollTick = 0;
         ++this.scrollPos;
         // Past the end the highlight restarts at 0, except in state 1, where it stays beyond the
         // last letter so none is raised.
         if (this.scrollPos > letters.length) {
            if (this.state != 1) {
               this.scrollPos = 0;
               return;
            }

            this.scrollPos = letters.length;
         }
      }

   }

   /**
    * Ends the round as lost: no resume, host.advanceStage, the whole word shown, the losing
    * animation and scroll text 241, and state 1. Any bonus reward still pending is dropped.
    */
   private void loseRound() {
      resumable = false;
      this.host.advanceStage();
      resetLetterHits();
      this.setAnimation(3);
      this.setScrollText(Engine.texts[241]);
      this.state = 1;
      this.endAnimLoops = 0;
      this.messageTimer = 0;
      pendingAction = -1;
      if (this.screen == 5) {
         this.spr.counter = 0;
      }

      MainCanvas.runCommand(3, 5);
   }

   /**
    * Takes the first free of the 25 slots; when all are in use the effect is dropped without
    * notice.
    */
   private void spawnFloatingLetter(short x, short y, short delay, short row, short col) {
      for (int index = 0; index < this.tileUsed.length; ++index) {
         if (this.tileUsed[index] == 0) {
            this.tileUsed[index] = 1;
            this.tileX[index] = x;
            this.tileY[index] = y;
            this.tileFrame[index] = 0;
            this.tileTimer[index] = delay;
            this.tileSubTimer[index] = 0;
            this.tileRow[index] = row;
            this.tileCol[index] = col;
            return;
         }
      }

   }

   /**
    * A waiting slot counts down its delay, then animates one frame every second call through
    * frames 0 to 3; after frame 3 it frees its slot and, unless its row is -1, shows the word
    * letter it belongs to.
    */
   private void updateFloating() {
      for (int index = 0; index < this.tileUsed.length; ++index) {
         if (this.tileUsed[index] == 2) {
            if (++this.tileSubTimer[index] > 1) {
               this.tileSubTimer[index] = 0;
               ++this.tileFrame[index];
               if (this.tileFrame[index] > 3) {
                  this.tileUsed[index] = 0;
                  if (this.tileRow[index] != -1) {
                     letterHits[this.tileRow[index]][this.tileCol[index]] = 1;
                  }
               }
            }
         } else if (this.tileUsed[index] == 1 && --this.tileTimer[index] <= 0) {
            this.tileUsed[index] = 2;
         }
      }

   }

   private void drawFloating(Graphics g) {
      for (int index = 0; index < this.tileUsed.length; ++index) {
         if (this.tileUsed[index] == 2) {
            this.particleFrames[this.tileFrame[index]].drawClipped(g, this.tileX[index], this.tileY[index]);
         }
      }

   }

   /**
    * Events: 0 a correct guess, 1 a mistake, 2 a win, 3 a loss. Each scene maps them to its own
    * animations and side effects.
    */
   private void setAnimation(int event) {
      switch (this.screen) {
         case 0:
            switch (event) {
               case 0:
                  this.spr.setAnimation(0);
                  return;
               case 1:
                  // The walker for this mistake starts walking, so mistakes must not be above the
                  // 10 actors.
                  if (mistakes > 0) {
                     this.actors[mistakes - 1].moveState = 1;
                     if (this.actors[mistakes - 1].animIndex == 2) {
                        this.spr.setAnimation(2);
                        return;
                     }

                     this.spr.setAnimation(2);
                     return;
                  }
                  break;
               case 2:
                  this.spr.setAnimation(3);
                  return;
               case 3:
                  this.spr.setAnimation(4);
                  break;
               default:
                  break;
            }

            return;
         case 1:
            switch (event) {
               // Scene 1 ignores events 0 to 2 because paintGame picks its animation from
               // mistakeStage on each paint; a loss switches to the second-to-last animation.
               case 0:
                  return;
               case 1:
                  return;
               case 2:
                  return;
               case 3:
                  this.spr.setAnimation(this.spr.animCount - 2);
                  break;
               default:
                  break;
            }

            return;
         case 2:
            return;
         case 3:
            switch (event) {
               case 0:
                  this.spr.setAnimation(0);
                  return;
               case 1:
                  // From the seventh mistake scene 3 uses animation 2 instead of 1.
                  if (mistakes >= 7) {
                     this.spr.setAnimation(2);
                     return;
                  }

                  this.spr.setAnimation(1);
                  return;
               case 2:
                  this.spr.setAnimation(3);
                  return;
               case 3:
                  this.spr.setAnimation(5);
                  break;
               default:
                  break;
            }

            return;
         case 4:
            switch (event) {
               case 0:
                  // A correct guess speeds the road to counter 4 for 3 loops, a mistake slows it
                  // to 2 and, once started, begins a jump, using paused as the airborne flag; a
                  // win sets speed 8.
                  this.spr.setAnimation(3);
                  this.spr.counter = 4;
                  this.spr.duration = 3;
                  return;
               case 1:
                  this.spr.setAnimation(1);
                  this.spr.counter = 2;
                  if (this.started) {
                     // Adding 7 and applying it once starts the jump with the first step before
                     // updateScreen takes over.
                     this.spr.velY -= -7;
                     this.spr.posY += this.spr.velY;
                     this.spr.mode = 2;
                     this.spr.paused = true;
                     return;
                  }
                  break;
               case 2:
                  this.spr.setAnimation(3);
                  this.spr.counter = 8;
                  return;
               case 3:
                  this.spr.setAnimation(2);
                  break;
               default:
                  break;
            }

            return;
         case 5:
            switch (event) {
               case 0:
                  this.spr.setAnimation(1);
                  return;
               case 1:
                  this.spr.setAnimation(2);
                  // Mistake n throws the actor at throwOrder[n - 1]. Stages above 9 throw nothing.
                  // Even indices fly right and odd indices fly left.
                  if (mistakeStage > 0 && mistakeStage <= 9) {
                     // The throw starts below and right of the anchor part, at the place paintGame
                     // draws held items.
                     int slot = mistakeStage - 1;
                     this.actors[throwOrder[slot]].moveState = 2;
                     int[] anchor = this.spr.partPosition(this.spr.frame, this.anchorPart);
                     this.actors[throwOrder[slot]].posX = anchor[0] + 22;
                     this.actors[throwOrder[slot]].posY = anchor[1] + 70;
                     int speed = Engine.scaleX(10);
                     if (throwOrder[slot] % 2 == 0) {
                        this.actors[throwOrder[slot]].velX = speed;
                     } else {
                        this.actors[throwOrder[slot]].velX = -speed;
                     }

                     this.actors[throwOrder[slot]].velY = -(Engine.scaleX(10) + Engine.randomInt(Engine.scaleX(10)));
                     return;
                  }
                  return;
               case 2:
                  this.spr.setAnimation(1);
                  return;
               case 3:
                  this.spr.setAnimation(3);
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Switches tile images every 8 frames, as bit 3 of Engine.frame toggles, so the button blinks;
    * the letter is centred 2 pixels high.
    */
   private void drawLetterButton(Graphics g, int x, int y) {
      if ((Engine.frame & 8) > 0) {
         this.tileFrames[0].drawClipped(g, x, y);
      } else {
         this.tileFrames[1].drawClipped(g, x, y);
      }

      TextRenderer.drawText(0, g, "" + this.cursorChar, x + (this.tileFrames[0].width >> 1), y + (this.tileFrames[0].height >> 1) - 2, 3);
   }

   /**
    * Shows text for 40 paint calls, starting above the screen, and puts the hint off screen right
    * so it slides back in afterwards.
    */
   private void setMessage(String text) {
      this.message = text;
      this.messageTimer = 40;
      this.messageX = 176;
      this.messageY = -20;
   }

   /**
    * Draws the scene for the current screen, then the HUD on top: difficulty icon with remaining
    * tries, category or next player, hint, message, word box and letters, cursor button, feedback,
    * clock, hint countdown and wrong letters.
    */
   private void paintGame(Graphics g) {
      switch (this.screen) {
         case 0:
            Engine.clearScreen(g, 5027575);
            this.drawBackdropLayer(g, 0);
            this.drawBackdropLayer(g, 1);
            this.spr.drawAnimated(g);

            for (int index = 0; index < 10; ++index) {
               this.props[index].drawAnimated(g);
               if (this.actors[index].moveState != 0) {
                  this.actors[index].drawAnimated(g);
               }
            }

            this.drawBackdropLayer(g, 2);
            break;
         case 1:
            // For character 19 the overlay image replaces the three background pieces.
            if (bigheadOverlay != null && characterId == 19) {
               bigheadOverlay.drawClipped(g, 0, 0);
            } else {
               Engine.clearScreen(g, 2965298);
               this.screenBgs[0].drawClipped(g, 0, Engine.scaleX(35));
               this.screenBgs[1].drawClipped(g, 176 - this.screenBgs[1].width, 64);
               this.screenBgs[2].drawClipped(g, Engine.scaleX(112), Engine.scaleX(152));
            }

            // The animation is reset from mistakeStage on every paint during play, and nothing is
            // drawn before the first mistake.
            if (mistakeStage > 0) {
               if (this.state != 1) {
                  this.spr.setAnimation(mistakeStage - 1);
               }

               this.spr.drawAnimated(g);
            }

            if (characterId == 19 && this.state != 1) {
               // The Bighead part is drawn at its place in frame 27, whatever frame spr shows.
               int[] anchor = this.spr.partPosition(27, this.bigheadIndex);
               this.spr.drawFrame(g, anchor[0], anchor[1], this.bigheadIndex);
            }
            break;
         case 3: {
            if (this.background != null) {
               this.background.drawClipped(g, 0, 0);
            }

            this.spr.drawAnimated(g);
            int[] anchor = this.spr.partPosition(this.spr.frame, this.anchorPart);
            // The weight shows part mistakes - 1, or part 0 before any mistake.
            if (mistakes > 0) {
               this.props[0].drawParts(g, 88, anchor[1] + 58, mistakes - 1);
               break;
            }

            this.props[0].drawParts(g, 88, anchor[1] + 58, 0);
            break;
         }
         case 4: {
            // Sky gradient over 154 rows: shade >> 8 is the blend percent, starting at 1 and
            // rising by 332/256 per row, capped at 100 from about row 77.
            int shade = 256;

            for (int row = 0; row < 154; ++row) {
               g.setColor(blendColor(2572382, 3300727, shade >> 8));
               g.fillRect(0, row, 176, 1);
               if ((shade += 332) > 25600) {
                  shade = 25600;
               }
            }

            clipScreen(g);
            g.setColor(7232075);
            // Road with a stripe that moves left by spr.counter * 16 per paint and returns at x
            // 176 once past -88.
            g.fillRect(0, 154, 176, 66);
            g.setColor(16247002);
            g.fillRect(this.stripeX, 162, 44, 3);
            this.stripeX -= this.spr.counter << 4;
            if (this.stripeX < -88) {
               this.stripeX = 176;
            }

            // Layers scroll by the road speed, the second image twice as fast, wrapping by two
            // widths as in moveBackdrop.
            for (int index = 0; index < this.scrollX.length; ++index) {
               if (index < 2) {
                  this.scrollX[index] -= this.spr.counter;
               } else {
                  this.scrollX[index] -= this.spr.counter << 1;
               }

               if (this.scrollX[index] < -this.scrollWidth[index]) {
                  this.scrollX[index] += this.scrollWidth[index] + this.scrollWidth[index];
               }
            }

            this.screenBgs[0].drawClipped(g, this.scrollX[0], 154 - this.screenBgs[0].height);
            this.screenBgs[0].drawClipped(g, this.scrollX[1], 154 - this.screenBgs[0].height);
            this.screenBgs[1].drawClipped(g, this.scrollX[2], 154 - this.screenBgs[1].height);
            this.screenBgs[1].drawClipped(g, this.scrollX[3], 154 - this.screenBgs[1].height);
            this.spr.drawAnimated(g);
            int[] anchor = this.spr.partPosition(this.spr.frame, this.anchorPart);

            // A riding rider is drawn at the anchor with a per-rider offset; a launched one falls
            // with velY capped at 5, steps its part up to 2 and is dropped once past x -176.
            for (int index = 0; index < this.props.length; ++index) {
               if (this.props[index].moveState > 0) {
                  if (this.props[index].moveState == 1) {
                     this.props[index].drawParts(g, anchor[0] - 4 + MainCanvas.layoutOffsets[index], anchor[1] - 28 + index * 5, 0);
                  }

                  if (this.props[index].moveState == 2) {
                     if (this.props[index].velY < 5) {
                        ++this.props[index].velY;
                     }

                     this.props[index].move();
                     this.props[index].drawParts(g, this.props[index].posX, this.props[index].posY, this.props[index].counter);
                     if (++this.props[index].counter > 2) {
                        this.props[index].counter = 2;
                     }

                     if (this.props[index].posX < -176) {
                        this.props[index].moveState = 0;
                     }
                  }
               }
            }

            // Every 1 to 3 paint calls one idle puff starts 50 pixels left of and 40 above spr,
            // with its animation reset and a random hold of 1 to 3 calls per step.
            if (--this.spawnTimer < 0) {
               this.spawnTimer = 1 + Engine.randomInt(3);

               for (int index = 0; index < this.actors.length; ++index) {
                  if (this.actors[index].moveState == 0) {
                     this.actors[index].moveState = 1;
                     Sprite puff = this.actors[index];
                     puff.frame = 0;
                     puff.animPos = 0;
                     // The step timer comes from the entry after animPos in the animation row.
                     puff.animTimer = puff.anims[puff.animIndex][puff.animPos + 1];
                     this.actors[index].setPosition(this.spr.posX - 50, this.spr.posY - 40);
                     this.actors[index].duration = 1 + Engine.randomInt(3);
                     this.actors[index].counter = 0;
                     break;
                  }
               }
            }

            // Active puffs drift 4 pixels left per paint, step their animation after each hold and
            // go idle when it ends.
            for (int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].moveState != 0) {
                  this.actors[index].drawAnimated(g);
                  this.actors[index].posX -= 4;
                  if (++this.actors[index].counter > this.actors[index].duration) {
                     this.actors[index].counter = 0;
                     if (this.actors[index].advanceFrame()) {
                        this.actors[index].moveState = 0;
                     }
                  }
               }
            }
            break;
         }
         case 5: {
            // A small random vertical offset shakes the background and ground layer each paint; it
            // is 0 once the round is lost.
            int shake = -1 + Engine.randomInt(2);
            if (this.state == 1) {
               shake = 0;
            }

            if (this.background != null) {
               this.background.drawClipped(g, 0, shake);
            }

            clipScreen(g);
            g.setColor(5987163);
            g.fillRect(0, this.background.height + shake, 176, 220 - this.background.height);
            // posY is restored so the shake does not build up between paints.
            int savedY = this.props[0].posY;
            this.props[0].posY = this.props[0].posY + shake;
            this.props[0].drawAnimated(g);
            this.props[0].posY = savedY;
            this.spr.drawAnimated(g);
            int[] anchor = this.spr.partPosition(this.spr.frame, this.anchorPart);

            for (int index = 0; index < this.actors.length; ++index) {
               // throwOrder sets the order items are drawn and thrown in. It must list each actor
               // index once, because actors has throwOrder.length entries.
               int kind = this.actors[throwOrder[index]].moveState;
               Sprite item = this.actors[throwOrder[index]];
               // Held items are drawn at the throw point with their own part; thrown items fall by
               // 2 per call up to 10, bounce on the middle of the ground strip and leave once
               // beyond x 264 either way. With a 150-pixel background the bounce line is 150 + 35
               // = 185.
               if (kind == 1) {
                  item.drawParts(g, anchor[0] + 22, anchor[1] + 70, throwOrder[index]);
               } else if (kind == 2) {
                  item.drawParts(g, item.posX, item.posY, throwOrder[index]);
                  item.velY += 2;
                  if (item.velY > 10) {
                     item.velY = 10;
                  }

                  item.posX += item.velX;
                  item.posY += item.velY;
                  if (item.posY > this.background.height + (220 - this.background.height >> 1)) {
                     item.posY = this.background.height + (220 - this.background.height >> 1);
                     item.velY = -item.velY;
                  }

                  if (item.posX > 264 || item.posX < -264) {
                     item.moveState = 0;
                  }
               }
            }
            break;
         }
         default:
            break;
      }

      int category = categoryIndex;
      // HUD row below the category icon.
      int tabY = 4 + Engine.iconSprites[0].height;
      Engine.drawIcon(g, 6 + difficulty, 2, tabY);
      clipScreen(g);
      // The remaining tries, 10 - mistakes, are centred on the difficulty icon.
      TextRenderer.drawText(1, g, "" + (10 - mistakes), 2 + (Engine.iconSprites[0].width >> 1), tabY + (Engine.iconSprites[0].height >> 1) - (TextRenderer.maxHeights[1] >> 1), 17);
      if (gameMode != 3) {
         if (this.messageTimer <= 0) {
            Engine.drawIcon(g, category, 2, 2);
         }
      } else {
         int nextPlayer = 1;
         // Player numbers start at 1, so nextPlayerNumbers[currentPlayer - 1] needs currentPlayer of
         // at least 1. The last player, currentPlayer equal to playerCount, shows player 1.
         if (currentPlayer != playerCount) {
            nextPlayer = this.nextPlayerNumbers[currentPlayer - 1];
         }

         // Shift binds looser than addition, so the y is (tabY + icon height) / 2.
         TextRenderer.drawText(1, g, Engine.texts[95] + " " + nextPlayer, 2 + Engine.iconSprites[0].width + 1, tabY + Engine.iconSprites[0].height >> 1, 20);
      }

      clipScreen(g);
      if (this.messageTimer <= 0) {
         int targetX;
         if (gameMode != 3) {
            targetX = Engine.iconSprites[category].width + 4;
         } else {
            targetX = 2;
         }

         // The hint moves half the gap to its target per paint; the arithmetic shift rounds down,
         // so from 176 to 30 it goes 103, 66, 48, 39, 34, 32, 31, 30 and arrives.
         this.messageX += targetX - this.messageX >> 1;
         if (this.messageX < targetX) {
            this.messageX = targetX;
         }

         g.setColor(16777215);
         if (gameMode != 3) {
            for (int index = 0; index < messageLines.length; ++index) {
               TextRenderer.drawText(1, g, messageLines[index], this.messageX, 2 + index * TextRenderer.maxHeights[1], 20);
            }
         } else {
            TextRenderer.drawText(1, g, Engine.texts[40] + hintText, this.messageX, 2, 20);
         }
      }

      if (cheatActivated) {
         TextRenderer.drawText(1, g, "CHEAT:" + this.cheatText, 4, 16, 20);
      }

      // The message drops from -20 by half its distance from 0 per paint: -10, -5, -3, -2, -1,
      // then stays at -1, as half of 1 is 0.
      if (this.state == 0 && this.messageTimer > 0) {
         --this.messageTimer;
         this.messageY += Math.abs(this.messageY) >> 1;
         clipScreen(g);
         TextRenderer.drawText(0, g, this.message, 88, this.messageY, 17);
      }

      // titleSlide pushes the word down during the tally.
      int rowY;
      if (wordLetters.length == 1) {
         rowY = this.titleSlide + 185;
      } else {
         rowY = this.titleSlide + 185 - 24;
      }

      // The cursor button sits just above the word box and the wrong-letters panel one button
      // height above that.
      int buttonY = rowY - this.tileFrames[0].height;
      int boxHeight = this.cellFrames[0].height;
      int typedY = buttonY - (this.tileFrames[0].height + 2);
      boolean alreadyGuessed = false;
      if (guessed[this.cursorRow][this.cursorCol] == 1) {
         alreadyGuessed = true;
      }

      // The box fits the wider of the first two rows at 10 pixels per letter plus two corners, and
      // doubles in height for two rows; 7 letters with 6-pixel corners give 82, so boxX is 47.
      int boxWidth;
      if (wordLetters.length > 1) {
         if (wordLetters[0].length * 10 + (Engine.cornerSprites[0].width << 1) > wordLetters[1].length * 10 + (Engine.cornerSprites[0].width << 1)) {
            boxWidth = wordLetters[0].length * 10 + (Engine.cornerSprites[0].width << 1);
         } else {
            boxWidth = wordLetters[1].length * 10 + (Engine.cornerSprites[0].width << 1);
         }

         boxHeight <<= 1;
      } else {
         boxWidth = wordLetters[0].length * 10 + (Engine.cornerSprites[0].width << 1);
      }

      int boxX = 88 - (boxWidth >> 1);
      int buttonX = boxX - Engine.cornerSprites[0].width;
      if ((Engine.frame & 8) > 0) {
         if (!alreadyGuessed) {
            this.tileFrames[0].drawClipped(g, buttonX, buttonY);
         } else {
            this.tileFramesHit[0].drawClipped(g, buttonX, buttonY);
         }
      } else if (!alreadyGuessed) {
         this.tileFrames[1].drawClipped(g, buttonX, buttonY);
      } else {
         this.tileFramesHit[1].drawClipped(g, buttonX, buttonY);
      }

      TextRenderer.drawText(0, g, "" + this.cursorChar, buttonX + (this.tileFrames[0].width >> 1), buttonY + (this.tileFrames[0].height >> 1) - 2, 3);
      Engine.drawButton(g, boxX, rowY + Engine.scaleX(4), boxWidth, boxHeight - Engine.scaleX(8));

      for (int row = 0; row < wordLetters.length; ++row) {
         int left = 88 - (wordLetters[row].length * 10 >> 1);
         int letterY = rowY + (this.cellFrames[0].height >> 1);

         for (int col = 0; col < wordLetters[row].length; ++col) {
            if (letterHits[row][col] != 0) {
               if (wordLetters[row][col] != 'I' && wordLetters[row][col] != 'i') {
                  TextRenderer.drawText(0, g, "" + wordLetters[row][col], left + col * 10, letterY, 6);
               } else {
                  TextRenderer.drawText(0, g, "" + wordLetters[row][col], left + col * 10 + 5, letterY, 3);
               }
            } else if (wordLetters[row][col] != ' ') {
               TextRenderer.drawText(0, g, "_", left + col * 10, letterY, 6);
            }
         }

         // The next row starts 24 pixels below the previous one.
         rowY = letterY + (24 - (this.cellFrames[0].height >> 1));
      }

      if (guessed[this.cursorRow][this.cursorCol] == 1) {
         this.markFrame.drawClipped(g, buttonX + (this.tileFrames[0].width >> 1) - (this.markFrame.width >> 1), buttonY + (this.tileFrames[0].height >> 1) - (this.markFrame.height >> 1));
      }

      this.drawFlash(g, buttonX, buttonY);
      clipScreen(g);
      this.drawFloating(g);
      // mm:ss clock: 75 seconds shows 1:15 and 65 shows 1:05.
      switch (gameMode) {
         case 2:
         case 3: {
            int seconds = timeLeft % 60;
            int minutes = timeLeft / 60;
            String clock = "" + minutes + ":";
            if (seconds < 10) {
               clock = clock + "0" + seconds;
            } else {
               clock = clock + seconds;
            }

            // The clock blinks during the last seconds.
            boolean hidden = false;
            // With 9 seconds or less the clock is hidden on alternate 8-frame phases, except after
            // a loss.
            if (this.state != 1 && timeLeft <= 9 && (Engine.frame & 8) > 0) {
               hidden = true;
            }

            if (!hidden) {
               clipScreen(g);
               TextRenderer.drawText(0, g, clock, 131, buttonY, 20);
            }
            break;
         }
         default:
            break;
      }

      // Whole seconds left of the hint bonus; 4940 ms shows 4.
      if (pendingAction == 2 && hintTimer > 0) {
         TextRenderer.drawText(0, g, "" + hintTimer / 1000, 2, tabY + Engine.iconSprites[0].height + 2, 20);
      }

      // While the star key is held the panel eases in by half its distance per paint and stops at
      // -1; on release it goes back to 10 pixels per letter plus 20 left of the screen.
      if (wrongLetters.length() >= 1) {
         if (Engine.starHeld && this.state == 0) {
            this.textScroll += Math.abs(this.textScroll >> 1);
            int boxLeft = this.textScroll;
            this.drawBox(g, boxLeft, typedY, TextRenderer.stringWidth(0, wrongLetters) + (this.cellFrames[0].width << 1));
            TextRenderer.drawText(0, g, "" + wrongLetters, boxLeft + this.cellFrames[0].width, typedY + (this.cellFrames[0].height >> 1), 6);
         } else {
            this.textScroll = -((wrongLetters.length() + 2) * 10);
         }
      }

      // The soft keys are hidden while the cursor letter has already been tried.
      if (!alreadyGuessed) {
         Engine.drawSoftKeys(g, 2);
      }

   }

   /**
    * Wraps a word list text at 352 pixels; each resulting line is one possible answer.
    */
   public static String[] splitWords(int id) {
      return Engine.wrapText(Engine.getText(id), 352, 0);
   }

   /**
    * Returns the pool letters that do not occur in letters, in pool order; a pool ABCDE with
    * letters CA gives BDE.
    */
   private static char[] missingLetters(char[] letters) {
      char[] buffer = new char[letterPool.length];
      int count = 0;

      for (int poolIndex = 0; poolIndex < letterPool.length; ++poolIndex) {
         boolean missing = true;

         for (int index = 0; index < letters.length; ++index) {
            if (letters[index] == letterPool[poolIndex]) {
               missing = false;
               break;
            }
         }

         if (missing) {
            buffer[count] = letterPool[poolIndex];
            ++count;
         }
      }

      char[] result = new char[count];

      for (int index = 0; index < result.length; ++index) {
         result[index] = buffer[index];
      }

      return result;
   }

   /**
    * Returns the distinct non-space letters in order of first appearance, so BOOK IT gives BOKIT.
    */
   private static char[] uniqueChars(char[] letters) {
      char[] buffer = new char[letters.length];
      int count = 0;

      for (int index = 0; index < letters.length; ++index) {
         boolean fresh = true;

         for (int seen = 0; seen < buffer.length; ++seen) {
            if (buffer[seen] == letters[index]) {
               fresh = false;
               break;
            }
         }

         if (letters[index] != ' ' && fresh) {
            buffer[count] = letters[index];
            ++count;
         }
      }

      char[] result = new char[count];

      for (int index = 0; index < result.length; ++index) {
         result[index] = buffer[index];
      }

      return result;
   }

   /**
    * Each point is scaled by scale / 256 and offset by x, y; at scale 512, point -9 lands 18
    * pixels left. Lines join consecutive pairs, and a last line closes the shape.
    */
   private static void drawPolyline(Graphics g, int[] points, int scale, int x, int y, int color) {
      clipScreen(g);
      g.setColor(color);

      int index;
      for (index = 0; index < points.length - 2; index += 2) {
         g.drawLine(((scale * (points[index] << 8) >> 8) >> 8) + x, ((scale * (points[index + 1] << 8) >> 8) >> 8) + y, ((scale * (points[index + 2] << 8) >> 8) >> 8) + x, ((scale * (points[index + 3] << 8) >> 8) >> 8) + y);
      }

      // Close the outline back to the first point.
      g.drawLine(((scale * (points[index] << 8) >> 8) >> 8) + x, ((scale * (points[index + 1] << 8) >> 8) >> 8) + y, ((scale * (points[0] << 8) >> 8) >> 8) + x, ((scale * (points[1] << 8) >> 8) >> 8) + y);
   }

   /**
    * state 6 draws the scene with the level text and no soft keys; state 5 is the name entry;
    * state 9 the bonus screens.
    */
   public final void paint(Graphics g) {
      switch (this.state) {
         case 0:
            this.paintGame(g);
            return;
         case 1:
            this.paintGame(g);
            this.drawScrollText(g);
            Engine.drawSoftKeys(g, 2);
            return;
         case 3:
            switch (this.subState) {
               case 0:
                  return;
               case 1: {
                  // Circle picker: the picture, the selected option's label, a blinking circle
                  // with a cross at its centre, and a frame around the chosen menu icon.
                  if (bigheadImage != null) {
                     bigheadImage.drawClipped(g, 0, 0);
                  }

                  int frameY = 0;
                  clipScreen(g);
                  switch (this.menuChoice) {
                     case 0:
                        TextRenderer.drawText(0, g, Engine.texts[49], this.menuFrames[0].width + 2, 0, 20);
                        break;
                     case 1:
                        TextRenderer.drawText(0, g, Engine.texts[50], this.menuFrames[0].width + 2, this.menuFrames[0].height, 20);
                        frameY = this.menuFrames[0].height;
                        break;
                     default:
                        break;
                  }

                  clipScreen(g);
                  if ((Engine.frame & 8) > 0) {
                     g.setColor(16711680);
                  } else {
                     g.setColor(16777215);
                  }

                  g.drawArc(circleX, circleY, radius << 1, radius << 1, 0, 360);
                  int centerX = circleX + radius;
                  int centerY = circleY + radius;
                  g.drawLine(centerX - 4, centerY, centerX + 4, centerY);
                  g.drawLine(centerX, centerY - 4, centerX, centerY + 4);
                  g.drawRect(0, frameY, this.menuFrames[0].width, this.menuFrames[0].height);
                  this.menuFrames[0].drawClipped(g, 0, 0);
                  this.menuFrames[1].drawClipped(g, 0, this.menuFrames[0].height);
                  Engine.drawSoftKeys(g, 2);
                  break;
               }
               default:
                  break;
            }

            return;
         case 4:
            this.paintGame(g);
            this.drawScrollText(g);
            this.drawFloating(g);
            Engine.drawSoftKeys(g, 2);
            return;
         case 5:
            Engine.clearScreen(g, 0);
            g.setColor(16711680);
            TextRenderer.drawText(0, g, Engine.texts[96], 88, 110, 17);
            TextInput.draw(g, 2, 220 - TextRenderer.maxHeights[1] >> 1);
            Engine.drawSoftKeys(g, 18);
            break;
         case 6:
            this.paintGame(g);
            this.drawScrollText(g);
            return;
         // Reward tally over the scene. The panel grows 2, 51, 75, 87, 93, 96, 98 and then snaps
         // to 100, and text is drawn only at full height.
         case 7: {
            this.paintGame(g);
            if (this.titleSlide < 110) {
               this.titleSlide += 4;
            }

            int left = Engine.scaleX(8);
            int lineY = 110 - (this.barHeight >> 1);
            int valueX = MainCanvas.rightPanelX;
            Engine.drawButton(g, left, lineY, 176 - (left << 1), this.barHeight);
            g.setColor(7423815);
            if (this.barHeight == 100) {
               if (gameMode != 3) {
                  // Lines appear as rewardStage passes 1 to 5 and hide from stage 6, which shows
                  // only the result and grade.
                  if (this.rewardStage > 0) {
                     TextRenderer.drawText(1, g, this.rewardLines[0], 88, lineY, 17);
                  }

                  lineY += 13;
               }

               if (this.rewardStage > 1 && this.rewardStage < 6) {
                  TextRenderer.drawText(1, g, Engine.texts[35], left, lineY, 20);
                  TextRenderer.drawText(1, g, this.rewardLines[2], valueX, lineY, 20);
               }

               lineY += 13;
               if (this.rewardStage > 2 && this.rewardStage < 6) {
                  if (gameMode == 2) {
                     TextRenderer.drawText(1, g, Engine.texts[37], left, lineY, 20);
                  } else {
                     TextRenderer.drawText(1, g, Engine.texts[36], left, lineY, 20);
                  }

                  if (difficulty != 0 && gameMode != 2) {
                     // The multiplier, 2 or 5, is written right-aligned just before the value
                     // column.
                     TextRenderer.drawText(1, g, rewardMultiplier() + " X ", valueX - TextRenderer.stringWidth(1, (difficulty + 1) + " X ") - 2, lineY, 20);
                  } else if (gameMode == 2 && difficulty != 0) {
                     TextRenderer.drawText(1, g, rewardMultiplier() + " X ", valueX - TextRenderer.stringWidth(1, rewardMultiplier() + " X ") - 2, lineY, 20);
                  }

                  if (gameMode == 2) {
                     lineY += 13;
                  }

                  TextRenderer.drawText(1, g, this.rewardLines[3], valueX, lineY, 20);
               }

               lineY += 13;
               if (this.rewardStage > 3 && this.rewardStage < 6) {
                  TextRenderer.drawText(1, g, Engine.texts[38], left, lineY, 20);
                  TextRenderer.drawText(1, g, this.rewardLines[4], valueX, lineY, 20);
               }

               lineY += 26;
               if (this.rewardStage > 4 && this.rewardStage < 6) {
                  TextRenderer.drawText(1, g, Engine.texts[39], left, lineY, 20);
                  TextRenderer.drawText(1, g, this.rewardLines[5], valueX, lineY, 20);
               }

               if (this.rewardStage >= 6) {
                  int titleY = 110 - (this.barHeight >> 1) + 26;
                  TextRenderer.drawText(1, g, Engine.texts[34], 88, titleY, 17);
                  titleY += 39;
                  int gradeIndex = 0;
                  if (grade == 'A') {
                     gradeIndex = 0;
                  }

                  if (grade == 'B') {
                     gradeIndex = 1;
                  }

                  if (grade == 'C') {
                     gradeIndex = 2;
                  }

                  if (grade == 'D') {
                     gradeIndex = 3;
                  }

                  // From 5.0 the outlines are drawn 13 times, scale 1280 down to 512, before the
                  // grade icon replaces them.
                  if (this.particleScale >> 8 <= 1) {
                     this.letterIcons[gradeIndex].drawClipped(g, 88 - (this.letterIcons[gradeIndex].width >> 1), titleY - (this.letterIcons[gradeIndex].height >> 1));
                  }

                  if (this.particleScale >> 8 > 1) {
                     this.particleScale -= 64;
                     // Each grade owns three palette colors, one per outline.
                     int paletteIndex = gradeIndex * 3;
                     drawPolyline(g, this.activeShape, this.particleScale - 200, 88, titleY, this.colorPalette[paletteIndex + 2]);
                     drawPolyline(g, this.activeShape, this.particleScale - 128, 88, titleY, this.colorPalette[paletteIndex + 1]);
                     drawPolyline(g, this.activeShape, this.particleScale, 88, titleY, this.colorPalette[paletteIndex]);
                  }
               }
            } else {
               this.barHeight += 100 - this.barHeight >> 1;
               if (this.barHeight >= 98) {
                  this.barHeight = 100;
               }
            }

            Engine.drawSoftKeys(g, 2);
            return;
         }
         // Bonus screen: the title is text 68 + puzzleType; phase 0 shows the backdrop with a
         // blinking prompt, phase 1 the puzzle and its clock, and phase 2 the solved puzzle with
         // the prompt.
         case 9: {
            Engine.clearScreen(g, 5027575);
            clipScreen(g);
            g.setColor(16777215);
            TextRenderer.drawText(1, g, Engine.texts[68 + this.puzzleType], 88, 2, 17);
            switch (phase) {
               case 0:
                  this.drawBackdropLayer(g, 0);
                  this.drawBackdropLayer(g, 1);
                  this.drawBackdropLayer(g, 2);
                  if ((Engine.frame & 8) > 0) {
                     clipScreen(g);
                     g.setColor(7423815);
                     TextRenderer.drawText(1, g, Engine.texts[267], 88, 220 - TextRenderer.maxHeights[1] * 3 + MainCanvas.backdropPromptOffsets[this.puzzleType], 17);
                  }
                  break;
               case 1:
                  this.drawPuzzleType(g);
                  break;
               case 2:
                  this.drawPuzzleType(g);
                  clipScreen(g);
                  if ((Engine.frame & 8) > 0) {
                     g.setColor(7423815);
                     TextRenderer.drawText(1, g, Engine.texts[267], 88, 220 - TextRenderer.maxHeights[1] * 3 + MainCanvas.puzzlePromptOffsets[this.puzzleType], 17);
                  }
                  break;
               default:
                  break;
            }

            if (phase == 1) {
               int seconds = timeLeft % 60;
               int minutes = timeLeft / 60;
               String clock = "" + minutes + ":";
               if (seconds < 10) {
                  clock = clock + "0" + seconds;
               } else {
                  clock = clock + seconds;
               }

               clipScreen(g);
               TextRenderer.drawText(0, g, clock, 136, 190, 20);
            }

            return;
         }
         default:
            break;
      }

   }

   /**
    * Clears the tally lines and counters so the next tally counts from 0.
    */
   private void resetRewards() {
      this.rewardState = 0;
      this.rewardValue = 0;

      for (int index = 0; index < this.rewardLines.length; ++index) {
         this.rewardLines[index] = "";
      }

   }

   public static void clearUsedWords() {
      usedWordCount = 0;

      for (int index = 0; index < usedWords.length; ++index) {
         usedWords[index] = "";
      }

   }

   /**
    * Uses indexOf, so a word counts as used when it appears inside any stored word; CAT matches a
    * stored CATS.
    */
   private static boolean isUsedWord(String word) {
      for (int index = 0; index < usedWords.length; ++index) {
         if (usedWords[index].indexOf(word) != -1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Starts the bonus puzzle in puzzleType: state 9, phase 0 and fresh tried flags, then per-type
    * setup. timeLeft is set directly, so touch mode's 60 does not apply.
    */
   public final void startMode() {
      Engine.refreshScreen();
      this.state = 9;
      Engine.gameState = 120;
      phase = 0;

      for (int index = 0; index < 8; ++index) {
         guessed[index] = new byte[Engine.texts[index + 108].length()];
      }

      switch (this.puzzleType) {
         case 0:
            this.dropSpeed = 1;
            // Five falling letter slots of four ints each, the first after 10 to 19 updates.
            this.fallingLetters = new int[20];
            this.dropTimer = 10 + Engine.randomInt(10);
            this.initBackdrop();
            timeLeft = 90;
            // One bubble sprite, drawn with part 0 for other letters and parts 2 and 3 for the
            // cursor letter.
            this.props = null;
            this.props = new Sprite[1];
            this.sprites = new Sprite2[2];
            this.sprites[0] = new Sprite2(ResourceLoader.loadResource(65599));
            this.sprites[1] = new Sprite2(ResourceLoader.loadResource(65614));

            try {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadResource(65621)));
               this.props[0] = new Sprite(0, 0);
               this.props[0].load(stream, this.sprites);
               stream.close();
               break;
            } catch (Exception e) {
               break;
            }
         case 1: {
            String pool = Engine.texts[116];
            // Nine consecutive pool letters from a random start; a bound of length - 8 keeps start
            // + 8 inside the pool as long as randomInt(n) stays below n.
            int start = Engine.randomInt(pool.length() - 8);
            char[] letters = pool.toCharArray();

            for (int index = 0; index < this.alphabet.length; ++index) {
               this.alphabet[index] = letters[start + index];
            }

            this.scrambleBoard(this.alphabet);
            this.initBackdrop();
            timeLeft = 60;
            break;
         }
         case 2: {
            this.initBackdrop();
            timeLeft = 60;
            // Picks a random category, entry and word as loadCategory does, but only words of 16
            // characters or less not yet used.
            int category = Engine.randomInt(wordLengths.length);
            int entry = Engine.randomInt(wordLengths[category]);
            String[] words = null;
            switch (category) {
               case 0:
                  this.hintWord = Engine.getText(entry + 123);
                  words = splitWords(entry + 133);
                  break;
               case 1:
                  this.hintWord = Engine.getText(entry + 143);
                  words = splitWords(entry + 153);
                  break;
               case 2:
                  this.hintWord = Engine.getText(entry + 163);
                  words = splitWords(entry + 173);
                  break;
               case 3:
                  this.hintWord = Engine.getText(entry + 183);
                  words = splitWords(entry + 193);
                  break;
               case 4:
                  this.hintWord = Engine.getText(entry + 203);
                  words = splitWords(entry + 213);
                  break;
               case 5:
                  this.hintWord = Engine.getText(entry + 223);
                  words = splitWords(entry + 232);
                  break;
               default:
                  break;
            }

            messageLines = Engine.wrapText(this.hintWord, 174, 0);
            this.chosenWord = words[Engine.randomInt(words.length)];

            while (this.chosenWord.length() > 16 || isUsedWord(this.chosenWord)) {
               this.chosenWord = words[Engine.randomInt(words.length)];
            }

            // Records the word so later bonus rounds skip it.
            usedWords[usedWordCount] = this.chosenWord;
            ++usedWordCount;
            this.targetChars = this.chosenWord.toCharArray();
            this.shownChars = new char[this.targetChars.length];
            this.scrambledChars = scrambleWord(this.chosenWord).toCharArray();

            // Letters start as underscores; spaces are shown from the start.
            for (int index = 0; index < this.shownChars.length; ++index) {
               if (this.targetChars[index] != ' ') {
                  this.shownChars[index] = '_';
               } else {
                  this.shownChars[index] = ' ';
               }
            }

            this.scrambledText = new String(this.scrambledChars);
            this.targetIndex = 0;
            break;
         }
         default:
            break;
      }

      Engine.clearKeys();
      MainCanvas.runCommand(3, 3);
   }

   /**
    * The menu text is 75 + pendingAction, so it must be set before this is called.
    */
   private static void showBonusWon() {
      Engine.setMenu(Engine.tutorialMenu = Engine.makeMenu(Engine.texts[74], Engine.texts[75 + pendingAction], null, Engine.categoryMenu));
   }

   private void drawPuzzleType(Graphics g) {
      switch (this.puzzleType) {
         case 0:
            this.drawBackdropLayer(g, 0);
            this.drawBackdropLayer(g, 1);
            // The highlighted bubble alternates parts 2 and 3 every 3 paint calls.
            if (++this.animTick > 2) {
               this.animTick = 0;
               if (++this.animFrame > 3) {
                  this.animFrame = 2;
               }
            }

            for (int index = 0; index < this.fallingLetters.length; index += 4) {
               if (this.fallingLetters[index] == 1) {
                  char letter;
                  if ((letter = (char)this.fallingLetters[index + 3]) == this.cursorChar) {
                     this.props[0].drawParts(g, this.fallingLetters[index + 1], this.fallingLetters[index + 2], this.animFrame);
                  } else {
                     this.props[0].drawParts(g, this.fallingLetters[index + 1], this.fallingLetters[index + 2], 0);
                  }

                  clipScreen(g);
                  if (letter != 'I' && letter != 'i') {
                     TextRenderer.drawText(0, g, "" + letter, this.fallingLetters[index + 1] + MainCanvas.letterOffsetX, this.fallingLetters[index + 2] + MainCanvas.letterOffsetY, 6);
                  } else {
                     TextRenderer.drawText(0, g, "" + letter, this.fallingLetters[index + 1] + MainCanvas.letterOffsetX + 2, this.fallingLetters[index + 2] + MainCanvas.letterOffsetY, 6);
                  }
               }
            }

            this.drawBackdropLayer(g, 2);
            this.drawFloating(g);
            clipScreen(g);
            TextRenderer.drawText(1, g, Engine.texts[35] + " " + this.puzzleScore, 2, 190, 20);
            // Score at the bottom left, the cursor letter button in the bottom centre.
            this.drawLetterButton(g, 88 - (this.tileFrames[0].width >> 1), 190);
            return;
         case 1:
            this.drawBackdropLayer(g, 0);
            this.drawBackdropLayer(g, 1);
            this.drawBackdropLayer(g, 2);
            this.drawPuzzleBoard(g);
            return;
         case 2: {
            this.drawBackdropLayer(g, 0);
            this.drawBackdropLayer(g, 1);
            this.drawBackdropLayer(g, 2);
            // Letters are 10 pixels apart and centred on x 88.
            int x = 88 - (this.chosenWord.length() * 10 >> 1);
            clipScreen(g);
            int lineY = TextRenderer.maxHeights[0] << 1;

            for (int index = 0; index < messageLines.length; ++index) {
               TextRenderer.drawText(0, g, messageLines[index], 88, lineY + index * TextRenderer.maxHeights[0], 17);
            }

            int bounce = 0;
            if ((Engine.frame & 8) > 0) {
               bounce = 2;
            }

            TextRenderer.stringWidth(0, this.scrambledText);
            int width = this.chosenWord.length() * 10 + (this.cellFrames[0].width << 1);
            // Two boxes: the scrambled letters at y 110 and the typed answer two text lines lower.
            this.drawBox(g, x - this.cellFrames[0].width, 110, width);
            this.drawBox(g, x - this.cellFrames[0].width, 110 + (TextRenderer.maxHeights[0] << 1), width);

            for (int index = 0; index < this.scrambledChars.length; ++index) {
               // Arrows above and below the answer mark the position to type next.
               if (index == this.targetIndex) {
                  int answerY = 110 + (TextRenderer.maxHeights[0] << 1);
                  Engine.buttonIcons[3].drawClipped(g, x - 3, answerY - (Engine.buttonIcons[3].height + bounce));
                  Engine.buttonIcons[2].drawClipped(g, x - 3, answerY + TextRenderer.maxHeights[0] + bounce - 1);
               }

               clipScreen(g);
               boolean narrow = this.scrambledChars[index] == 'i' || this.scrambledChars[index] == 'I';
               TextRenderer.drawText(0, g, "" + this.scrambledChars[index], x + (narrow ? 2 : 0), 110 + (this.cellFrames[0].height >> 1), 6);
               TextRenderer.drawText(0, g, "" + this.shownChars[index], x, 110 + (TextRenderer.maxHeights[0] << 1) + (this.cellFrames[0].height >> 1), 6);
               x += 10;
            }

            this.drawLetterButton(g, 88 - (this.tileFrames[0].width >> 1), 220 - this.tileFrames[0].height);
            this.drawFlash(g, 88 - (this.tileFrames[0].width >> 1), 220 - this.tileFrames[0].height);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Swaps each pair of neighbouring letters from the start, skipping spaces: ABCDEF becomes
    * BADCEF, as the loop stops before the last two. The word needs at least two characters.
    */
   private static String scrambleWord(String word) {
      Engine.randomInt(4);
      char[] letters = word.toCharArray();
      int index = 0;

      // Swap neighbouring letters pairwise, skipping spaces.
      do {
         if (letters[index] == ' ') {
            ++index;
         } else {
            if (letters[index] != ' ' && letters[index + 1] != ' ') {
               char letter = letters[index];
               letters[index] = letters[index + 1];
               letters[index + 1] = letter;
            }

            index += 2;
         }
      } while (index < letters.length - 2);

      return new String(letters);
   }

   /**
    * For modes 1 and 2, a high score outside touch mode leads to name entry; otherwise the intro
    * menu the first time, then the main menu.
    */
   public static void showResult() {
      if (Engine.isHighScore(gameMode - 1, scores[gameMode - 1]) && !MainCanvas.touchEnabled) {
         rank = Engine.rankOf(gameMode - 1, scores[gameMode - 1]);
         Engine.scoreUploaded[gameMode - 1] = false;
         Engine.playerScores[gameMode - 1] = scores[gameMode - 1];
         Engine.scoreNameMenu = Engine.makeMenu(Engine.texts[96], "\n\n", null, Engine.mainMenu);
         Engine.setMenu(Engine.tipMenu = Engine.makeMenu(Engine.texts[42], Engine.formatText(41, new String[]{"" + (rank + 1)}), null, Engine.scoreNameMenu));
      } else if (showIntro) {
         showIntro = false;
         Engine.setMenu(Engine.backMenu);
      } else {
         Engine.setMenu(Engine.mainMenu);
      }

      Engine.clearKeys();
   }

   /**
    * 1 for difficulty 0, 2 for difficulty 1, 5 for difficulty 2, and 1 for any other value.
    */
   private static int rewardMultiplier() {
      if (difficulty == 0) {
         return 1;
      } else if (difficulty == 1) {
         return 2;
      } else {
         return difficulty == 2 ? 5 : 1;
      }
   }

   /**
    * In touch mode state -1 sets a 60-unit timeout and starts play, and any other state leaves to
    * gameState 100 once the timeout ends or an exit was requested.
    */
   public final void update() {
      if (this.state != 0 && MainCanvas.touchEnabled && MainCanvas.touchEnabled) {
         if (this.state == -1) {
            if (MainCanvas.touchEnabled && MainCanvas.touchEnabled) {
               Engine.setTimeout(60);
            }

            this.state = 0;
            return;
         }

         if (Engine.timeoutMs <= 0 || this.exitRequested) {
            Engine.gameState = 100;
            return;
         }
      }

      if (MainCanvas.touchEnabled && MainCanvas.touchEnabled && Engine.tickTimeout()) {
         Engine.gameState = 100;
         return;
      }

      switch (this.state) {
         // Normal play: scene, keys, then the clock in modes 2 and 3.
         case 0:
            this.updateScreen();
            this.handleKeys(0);
            switch (gameMode) {
               case 1:
                  return;
               case 2:
                  this.tickTimer();
                  return;
               case 3:
                  this.tickTimer();
                  break;
               default:
                  break;
            }

            return;
         // Losing end: scene 0 sinks below y 330, scenes 1 to 3 wait for 3 loops, scene 4 rolls
         // off to x -176, scene 5 waits for counter 8; key 64 skips.
         case 1: {
            this.updateScreen();
            boolean finished = false;
            switch (this.screen) {
               case 0:
                  ++this.spr.posY;
                  if (this.spr.posY > 330) {
                     finished = true;
                  }
                  break;
               case 1:
               case 2:
               case 3:
                  if (this.endAnimLoops >= 3) {
                     finished = true;
                  }
                  break;
               case 4:
                  if (this.spr.posX > -176) {
                     --this.spr.posX;
                     break;
                  }

                  finished = true;
                  break;
               case 5:
                  if (this.spr.counter >= 8) {
                     finished = true;
                  }
                  break;
               default:
                  break;
            }

            if (Engine.consumeKey(64)) {
               finished = true;
            }

            if (finished) {
               resumable = false;
               if (MainCanvas.touchEnabled) {
                  this.exitRequested = true;
                  return;
               }

               // Mode 0 goes to a menu, modes 1 and 2 to the result, and mode 3 records a loss
               // with 0 points before the next player.
               switch (gameMode) {
                  case 0:
                     if (showIntro) {
                        showIntro = false;
                        Engine.setMenu(Engine.backMenu);
                        break;
                     }

                     Engine.setMenu(Engine.mainMenu);
                     break;
                  case 1:
                  case 2:
                     showResult();
                     break;
                  case 3:
                     playerWon[currentPlayer - 1] = false;
                     playerScores[currentPlayer - 1] = 0;
                     Engine.showNextPlayer();
                     break;
                  default:
                     break;
               }

               MainCanvas.runCommand(3, 0);
               return;
            }
            break;
         }
         case 3:
            // Key 16 toggles between moving and resizing; key 64 leaves, to onGameEnd while a high
            // score is edited or to the reset menu.
            if (Engine.consumeKey(16)) {
               if (this.menuChoice == 0) {
                  this.menuChoice = 1;
               } else {
                  this.menuChoice = 0;
               }
            } else if (Engine.consumeKey(64)) {
               if (!Engine.editingHighScore) {
                  Engine.setMenu(Engine.resetMenu);
               } else {
                  this.host.onGameEnd();
               }
            }

            // Menu choice 0 moves the selection circle, choice 1 resizes it.
            switch (this.menuChoice) {
               case 0:
                  // The held direction moves the circle one pixel per update while its square
                  // stays in the 176 by 220 screen.
                  if (Engine.isKeyHeld(4)) {
                     if (circleX > 0) {
                        --circleX;
                        return;
                     }
                     break;
                  }

                  if (Engine.isKeyHeld(8)) {
                     if (circleX < 175 - (radius << 1)) {
                        ++circleX;
                        return;
                     }
                     break;
                  }

                  if (Engine.isKeyHeld(1)) {
                     if (circleY > 0) {
                        --circleY;
                        return;
                     }
                     break;
                  }

                  if (Engine.isKeyHeld(2) && circleY < 219 - (radius << 1)) {
                     ++circleY;
                     return;
                  }
                  break;
               case 1:
                  if (Engine.isKeyHeld(2)) {
                     // The radius cannot go below its starting value or above 88. The
                     // position moves by one to keep the centre roughly fixed, and is put back if
                     // that would leave the allowed area.
                     if (--radius < baseRadius) {
                        radius = baseRadius;
                        return;
                     }

                     ++circleX;
                     ++circleY;
                     if (circleX + radius <= 175 && circleY + radius <= 219) {
                        break;
                     }

                     --circleX;
                     --circleY;
                     return;
                  }

                  // Growing needs room on every side and stops at radius 88; the corner moves up
                  // and left by one to keep the centre near its place.
                  if (Engine.isKeyHeld(1) && circleX > 0 && circleY > 0 && circleX + (radius << 1) < 175 && circleY + (radius << 1) < 219) {
                     if (++radius > 88) {
                        radius = 88;
                        return;
                     }

                     --circleX;
                     --circleY;
                     if (circleX + radius >= 0 && circleY + radius >= 0) {
                        break;
                     }

                     ++circleX;
                     ++circleY;
                  }
                  break;
               default:
                  break;
            }

            return;
         // Winning end: scene 0 rises above y -20, scene 1 waits about 4 one-second ticks, scene 3
         // one loop, scene 4 rides off to x 264, scene 5 waits for counter above 4; key 64 skips.
         case 4: {
            boolean finished = false;
            this.updateScreen();
            switch (this.screen) {
               case 0:
                  --this.spr.posY;
                  if (this.spr.posY < -20) {
                     finished = true;
                  }
                  break;
               case 1:
                  if (Math.abs((int)System.currentTimeMillis() - this.lastTickMs) > 1000) {
                     this.lastTickMs = (int)System.currentTimeMillis();
                     ++this.tickCount;
                     if (this.tickCount > 3) {
                        finished = true;
                        this.tickCount = 0;
                     }
                  }
                  break;
               case 3:
                  if (this.endAnimLoops >= 1) {
                     finished = true;
                  }
                  break;
               case 4:
                  if (this.spr.posX < 264) {
                     this.spr.posX += 4;
                     break;
                  }

                  finished = true;
                  break;
               case 5:
                  if (this.spr.counter > 4) {
                     finished = true;
                  }
                  break;
               default:
                  break;
            }

            if (Engine.consumeKey(64)) {
               finished = true;
            }

            if (finished) {
               if (MainCanvas.touchEnabled) {
                  this.exitRequested = true;
               }

               switch (gameMode) {
                  case 0:
                     // Mode 0 goes straight to the grade screen without points.
                     grade = gradeForRound();
                     this.state = 7;
                     this.rewardState = 1;
                     this.rewardStage = 6;
                     this.chooseShape();
                     break;
                  case 1: {
                     grade = gradeForRound();
                     this.chooseShape();
                     int multiplier = rewardMultiplier();
                     timeScore = (10 - mistakes) * 100 * multiplier;
                     roundBonus = 1000 + timeScore;
                     scores[gameMode - 1] += roundBonus;
                     this.state = 7;
                     this.resetRewards();
                     break;
                  }
                  case 2: {
                     int multiplier = rewardMultiplier();
                     grade = gradeForRound();
                     this.chooseShape();
                     // Mode 2 pays for time left: 45 seconds at difficulty 2 give 45 * 10 * 5 =
                     // 2250, so roundBonus is 3250.
                     timeScore = timeLeft * 10 * multiplier;
                     roundBonus = 1000 + timeScore;
                     scores[gameMode - 1] += roundBonus;
                     this.state = 7;
                     this.resetRewards();
                     break;
                  }
                  case 3: {
                     playerWon[currentPlayer - 1] = true;
                     int multiplier = rewardMultiplier();
                     // Mode 3 combines both bonuses: 30 seconds and 2 mistakes at difficulty 0
                     // give 1000 + 300 + 800 = 2100.
                     playerScores[currentPlayer - 1] = (1000 + timeLeft * 10 + (10 - mistakes) * 100) * multiplier;
                     Engine.setMenu(Engine.nextMenu = Engine.makeMenu(Engine.texts[33], Engine.texts[35] + playerScores[currentPlayer - 1], null, null));
                     break;
                  }
                  default:
                     break;
               }

               MainCanvas.runCommand(3, 0);
               return;
            }
            break;
         }
         case 5:
            // Once text entry returns a result, the field is cleared.
            if (TextInput.update() != null) {
               TextInput.setText(null, TextInput.maxLength);
            }
            break;
         case 6:
            // The first tick fires at once and sets the level text, and the second, a second
            // later, starts play.
            if (Math.abs((int)System.currentTimeMillis() - this.lastTickMs) > 1000) {
               this.lastTickMs = (int)System.currentTimeMillis();
               switch (this.tickCount) {
                  case 0:
                     this.setScrollText(Engine.texts[250] + " " + level);
                     break;
                  default:
                     break;
               }

               ++this.tickCount;
               if (this.tickCount > 1) {
                  this.state = 0;
                  this.tickCount = 0;
                  return;
               }
            }
            break;
         case 7:
            // After the grade screen key 64 continues: mode 0 to the main menu; modes 1 and 2 to a
            // bonus every third level, to the start menu from level 20, or otherwise to the next
            // round.
            if (this.rewardStage >= 6) {
               if (Engine.consumeKey(64)) {
                  if (gameMode == 0) {
                     Engine.setMenu(Engine.mainMenu);
                     return;
                  }

                  if (gameMode == 1 || gameMode == 2) {
                     if (level % 3 == 0) {
                        if (firstRun) {
                           firstRun = false;
                           Engine.setMenu(Engine.randomMenu);
                        } else {
                           this.host.pickRandomMode();
                        }
                     } else if (level >= 20) {
                        resumable = false;
                        this.host.advanceStage();
                        Engine.setMenu(Engine.startMenu);
                     } else {
                        Engine.pickRound(true);
                     }
                  }
               }
            } else if (Engine.consumeKey(64)) {
               // Skip the counting animation and show the final values.
               if (this.rewardStage < 5) {
                  // Skipping during counting jumps to the last count, and skipping then goes to
                  // the grade screen; both fill every line with its final value.
                  this.rewardTick = 0;
                  this.rewardStage = 5;
                  this.rewardValue = scores[gameMode - 1];
                  this.rewardState = 5;
               } else {
                  this.rewardState = 1;
                  this.rewardStage = 6;
               }

               this.rewardLines[0] = Engine.texts[33] + " " + level;
               this.rewardLines[1] = "" + grade;
               this.rewardLines[2] = "1000";
               if (gameMode == 1) {
                  this.rewardLines[3] = "" + (10 - mistakes) * 100;
               } else if (gameMode == 2 || gameMode == 3) {
                  if (gameMode == 3) {
                     this.rewardLines[3] = "" + timeScore;
                  } else {
                     this.rewardLines[3] = "" + timeLeft * 10;
                  }
               }

               if (gameMode == 3) {
                  this.rewardLines[4] = "" + playerScores[currentPlayer - 1];
               } else {
                  this.rewardLines[4] = "" + roundBonus;
               }

               if (gameMode != 3) {
                  this.rewardLines[5] = "" + scores[gameMode - 1];
               }

               return;
            }

            // Counting steps: state 0 shows the level line, 2 counts the base to 1000, 3 the
            // bonus, 4 the round total, and 5 the overall score from its old value, holding 30
            // updates before the grade screen.
            if (this.rewardStage != 7) {
               switch (this.rewardState) {
                  case 0:
                     if (gameMode != 3) {
                        this.rewardLines[0] = Engine.texts[33] + " " + level;
                     }

                     this.rewardStage = 1;
                     this.rewardState = 2;
                     return;
                  case 1:
                     return;
                  case 2:
                     this.rewardLines[2] = "" + this.rewardValue;
                     this.rewardStage = 2;
                     this.rewardValue += 100;
                     if (this.rewardValue >= 1000) {
                        this.rewardLines[2] = "1000";
                        this.rewardValue = 0;
                        this.rewardState = 3;
                        return;
                     }
                     break;
                  case 3:
                     this.rewardLines[3] = "" + this.rewardValue;
                     this.rewardStage = 3;
                     this.rewardValue += 100;
                     // Counting stops at half of timeScore and then shows the exact value: with
                     // 600, it shows 0, 100, 200 and then 600.
                     if (this.rewardValue >= timeScore / 2) {
                        if (gameMode == 1) {
                           this.rewardLines[3] = "" + (10 - mistakes) * 100;
                        } else if (gameMode == 2) {
                           this.rewardLines[3] = "" + timeLeft * 10;
                        } else if (gameMode == 3) {
                           this.rewardLines[3] = "" + timeScore;
                        }

                        this.rewardValue = 0;
                        this.rewardState = 4;
                        return;
                     }
                     break;
                  case 4:
                     this.rewardLines[4] = "" + this.rewardValue;
                     this.rewardStage = 4;
                     this.rewardValue += 100;
                     if (this.rewardValue >= roundBonus) {
                        this.rewardLines[4] = "" + roundBonus;
                        // The overall count starts from the total before this round.
                        this.rewardValue = scores[gameMode - 1] - roundBonus;
                        this.rewardState = 5;
                        this.rewardTick = 0;
                        return;
                     }
                     break;
                  case 5:
                     this.rewardLines[5] = "" + this.rewardValue;
                     this.rewardValue += 100;
                     this.rewardStage = 5;
                     if (this.rewardValue >= scores[gameMode - 1]) {
                        this.rewardValue = scores[gameMode - 1];
                        if (++this.rewardTick > 30) {
                           this.rewardLines[5] = "" + scores[gameMode - 1];
                           this.rewardState = 1;
                           this.rewardStage = 6;
                        }
                     }
                     break;
                  default:
                     break;
               }

               return;
            }
            break;
         case 8:
            return;
         case 9:
            switch (phase) {
               case 0:
                  // Any of the three confirm keys starts the puzzle and its clock from now.
                  if (!Engine.consumeKey(16) && !Engine.consumeKey(64) && !Engine.consumeKey(32)) {
                     return;
                  }

                  phase = 1;
                  resetTickTimer();
                  return;
               case 1:
                  this.moveBackdrop();
                  this.updateFloating();
                  switch (this.puzzleType) {
                     case 0:
                        // Starts one free falling letter at a random x and y -32 every 20 to 29
                        // updates; if all five are in use, none starts.
                        if (--this.dropTimer < 0) {
                           this.dropTimer = 20 + Engine.randomInt(10);

                           for (int index = 0; index < this.fallingLetters.length; index += 4) {
                              if (this.fallingLetters[index] == 0) {
                                 this.fallingLetters[index] = 1;
                                 this.fallingLetters[index + 1] = 10 + Engine.randomInt(136);
                                 this.fallingLetters[index + 2] = -32;
                                 char[] pool = Engine.texts[116].toCharArray();
                                 char letter = pool[Engine.randomInt(pool.length)];
                                 this.fallingLetters[index + 3] = letter;
                                 break;
                              }
                           }
                        }

                        for (int index = 0; index < this.fallingLetters.length; index += 4) {
                           if (this.fallingLetters[index] == 1) {
                              // Letters fall by dropSpeed and vanish past y 186 without points.
                              this.fallingLetters[index + 2] += this.dropSpeed;
                              if (this.fallingLetters[index + 2] > 186) {
                                 this.fallingLetters[index] = 0;
                              }
                           }
                        }

                        this.handleKeys(1);
                        break;
                     case 1: {
                        // Each direction key slides the tile on the opposite side of the blank
                        // into it: key 1 moves the blank down, so the tile below moves up.
                        if (Engine.consumeKey(1)) {
                           this.moveBlank(1);
                        } else if (Engine.consumeKey(2)) {
                           this.moveBlank(3);
                        } else if (Engine.consumeKey(8)) {
                           this.moveBlank(2);
                        } else if (Engine.consumeKey(4)) {
                           this.moveBlank(0);
                        }

                        boolean solved = true;

                        // Solved only when every cell, the blank included, matches goalBoard.
                        for (int index = 0; index < this.board.length; ++index) {
                           if (this.board[index] != this.goalBoard[index]) {
                              solved = false;
                              break;
                           }
                        }

                        // A solved board gives pendingAction 1 and a solved word pendingAction 2
                        // with 5000 ms of hint time.
                        if (solved) {
                           phase = 2;
                           pendingAction = 1;
                           Engine.clearKeys();
                        }
                        break;
                     }
                     case 2: {
                        this.handleKeys(1);
                        boolean solved = true;

                        for (int index = 0; index < this.shownChars.length; ++index) {
                           if (this.shownChars[index] != this.targetChars[index]) {
                              solved = false;
                              break;
                           }
                        }

                        if (solved) {
                           phase = 2;
                           pendingAction = 2;
                           hintTimer = 5000;
                           Engine.clearKeys();
                        }
                        break;
                     }
                     default:
                        break;
                  }

                  this.tickTimer();
                  // When the clock runs out, puzzle 0 wins with 250 points or more, 25 popped
                  // letters, and the others show the info menu.
                  if (timeLeft <= 0) {
                     switch (this.puzzleType) {
                        case 0:
                           if (this.puzzleScore >= 250) {
                              pendingAction = 0;
                              showBonusWon();
                              return;
                           }
                           // Too few points: handled like the other puzzles.
                        case 1:
                        case 2:
                           Engine.setMenu(Engine.infoMenu);
                           break;
                        default:
                           break;
                     }

                     return;
                  }

                  return;
               case 2:
                  // After solving, a confirm key shows the reward menu below.
                  this.moveBackdrop();
                  if (!Engine.consumeKey(16) && !Engine.consumeKey(64) && !Engine.consumeKey(32)) {
                     return;
                  }
                  break;
               default:
                  return;
            }

            showBonusWon();
            return;
         default:
            break;
      }

   }

   /**
    * Counts mistakes beyond the difficulty's start of 0, 3 or 6; checks run in order, so a shared
    * bound goes to the better grade. Difficulty 0: 0 gives A, 1 to 3 B, 4 to 6 C; difficulty 1,
    * extra mistakes: 0 A, 1 to 2 B, 3 to 5 C; difficulty 2: 0 A, 1 B, 2 C; otherwise D.
    */
   private static char gradeForRound() {
      int stageMistakes;
      switch (difficulty) {
         case 0:
            if (mistakes < 1) {
               return 'A';
            }

            if (mistakes >= 1 && mistakes <= 3) {
               return 'B';
            }

            if (mistakes >= 3 && mistakes <= 6) {
               return 'C';
            }
            break;
         case 1:
            stageMistakes = mistakes - 3;
            if (stageMistakes < 1) {
               return 'A';
            }

            if (stageMistakes >= 1 && stageMistakes <= 2) {
               return 'B';
            }

            if (stageMistakes >= 2 && stageMistakes <= 5) {
               return 'C';
            }
            break;
         case 2:
            stageMistakes = mistakes - 6;
            if (stageMistakes < 1) {
               return 'A';
            }

            if (stageMistakes == 1) {
               return 'B';
            }

            if (stageMistakes == 2) {
               return 'C';
            }
            break;
         default:
            break;
      }

      return 'D';
   }

   /**
    * Blends each 8-bit channel linearly, with percent 0 giving from and 100 giving to; a red of 0
    * to 200 at 50 gives 100, and the division truncates.
    */
   public static int blendColor(int from, int to, int percent) {
      int fromRed = from >> 16 & 255;
      int fromGreen = from >> 8 & 255;
      int fromBlue = from & 255;
      int toRed = to >> 16 & 255;
      int toGreen = to >> 8 & 255;
      int toBlue = to & 255;
      int red = fromRed + (toRed - fromRed) * percent / 100;
      int green = fromGreen + (toGreen - fromGreen) * percent / 100;
      int blue = fromBlue + (toBlue - fromBlue) * percent / 100;
      return red << 16 | green << 8 | blue;
   }

   public static void log(String text) {
      System.out.println("" + text);
   }

   /**
    * Resets the clip to the whole 176 by 220 screen before drawing shapes or text.
    */
   public static void clipScreen(Graphics g) {
      g.setClip(0, 0, 176, 220);
   }

   /**
    * Rotates a point one step per entry as a simple oscillator: velocity starts at 57 * 256, so
    * entries follow a sine of amplitude about 256, 1.0 in 8.8 fixed point, with 57 steps per
    * radian, close to one degree per entry.
    */
   public static void initSinTable() {
      sinTable = new short[360];
      int velocity = 14592;
      int position = 0;

      for (int angle = 0; angle < 360; ++angle) {
         int value = position / 57;
         sinTable[angle] = (short)value;
         velocity -= value;
         position += velocity / 57;
      }

   }

   /**
    * Product of both sizes in 32-pixel units, each truncated: 100 by 70 gives 3 * 2 = 6.
    */
   public static final int scaledArea(int width, int height) {
      return (width >> 5) * (height >> 5);
   }

   /**
    * Returns the table entry of the angle brought into 0 to 359, with 0 at 0 and 180; negative
    * angles return the entry negated, so -90 gives -sinTable[270].
    */
   public static int cosFixed(int angle) {
      int normalized;
      if (angle >= 0) {
         if ((normalized = normalizeAngle(angle)) != 0 && normalized != 180) {
            return sinTable[normalized];
         } else {
            return 0;
         }
      } else if ((normalized = normalizeAngle(angle)) != 0 && normalized != 180) {
         return -sinTable[normalized];
      } else {
         return 0;
      }
   }

   /**
    * Adds or removes 360 until the angle is in 0 to 359: -30 gives 330 and 725 gives 5.
    */
   private static int normalizeAngle(int angle) {
      while (angle < 0) {
         angle += 360;
      }

      while (angle >= 360) {
         angle -= 360;
      }

      return angle;
   }

   /**
    * Converts to 8.8 fixed point: 3 becomes 768.
    */
   public static int toFixed(int value) {
      return value << 8;
   }

   /**
    * Builds the solved layout from the first nine letters with a blank bottom-right, then makes 16
    * legal random slides. Starting from the solution and only sliding keeps the board solvable.
    */
   private void scrambleBoard(char[] letters) {
      for (int index = 0; index < this.board.length; ++index) {
         this.board[index] = letters[index];
         this.goalBoard[index] = letters[index];
      }

      this.board[this.board.length - 1] = '\0';
      this.goalBoard[this.goalBoard.length - 1] = '\0';
      this.blankRow = 2;
      this.blankCol = 2;
      int lastMove = -1;
      this.moveBlank(3);
      int moves = 0;

      // Random moves that never directly undo the previous one.
      while (moves < 16) {
         int move = Engine.randomInt(4);
         // A move that undoes the last one attempted is skipped; a blocked move is recorded but
         // not counted.
         boolean undoes = lastMove == 0 && move == 2 || lastMove == 2 && move == 0 || lastMove == 1 && move == 3 || lastMove == 3 && move == 1;
         if (!undoes) {
            boolean moved = this.moveBlank(move);
            lastMove = move;
            if (moved) {
               ++moves;
            }
         }
      }

   }

   /**
    * The goal is drawn small at (2, 24) with 16-pixel cells and the board at (52, 74) with
    * 24-pixel cells; the blank cell shows arrows toward each neighbour that can slide in.
    */
   private void drawPuzzleBoard(Graphics g) {
      int boardY = 74;
      clipScreen(g);
      int goalY = 24;
      g.setColor(16180515);
      g.drawRect(2, 24, 48, 48);
      g.setColor(16143395);
      g.drawRect(51, 73, 74, 74);
      g.setColor(16180515);
      g.drawRect(52, 74, 72, 72);

      for (int row = 0; row < 3; ++row) {
         int goalX = 2;
         int boardX = 52;

         for (int col = 0; col < 3; ++col) {
            char goal;
            if ((goal = this.goalBoard[row * 3 + col]) != '\0') {
               clipScreen(g);
               g.setColor(16180515);
               g.fillRect(goalX, goalY, 16, 16);
               g.setColor(16143395);
               g.drawRect(goalX, goalY, 16, 16);
               TextRenderer.drawText(1, g, "" + goal, goalX + 8, goalY + 8, 3);
            }

            char tile;
            if ((tile = this.board[row * 3 + col]) != '\0') {
               this.tileFrames[0].drawClipped(g, boardX, boardY);
               TextRenderer.drawText(0, g, "" + tile, boardX + 12, boardY + 12, 3);
            } else {
               // Arrows on the empty cell show where neighbouring tiles can slide from.
               boolean below = true;
               boolean above = true;
               boolean right = true;
               boolean left = true;
               if (col == 0) {
                  left = false;
               }

               if (col == 2) {
                  right = false;
               }

               if (row == 0) {
                  above = false;
               }

               if (row == 2) {
                  below = false;
               }

               if (below) {
                  Engine.buttonIcons[3].drawClipped(g, MainCanvas.arrowOffsets[4] + boardX + 12 - (Engine.buttonIcons[2].width >> 1), MainCanvas.arrowOffsets[5] + boardY + 24 - Engine.buttonIcons[3].height);
               }

               if (above) {
                  Engine.buttonIcons[2].drawClipped(g, MainCanvas.arrowOffsets[6] + boardX + 12 - (Engine.buttonIcons[2].width >> 1), MainCanvas.arrowOffsets[7] + boardY);
               }

               if (right) {
                  Engine.buttonIcons[5].drawClipped(g, MainCanvas.arrowOffsets[0] + boardX + 24 - Engine.buttonIcons[5].width, MainCanvas.arrowOffsets[1] + boardY + 12 - (Engine.buttonIcons[4].height >> 1));
               }

               if (left) {
                  Engine.buttonIcons[4].drawClipped(g, MainCanvas.arrowOffsets[2] + boardX, MainCanvas.arrowOffsets[3] + boardY + 12 - (Engine.buttonIcons[4].height >> 1));
               }
            }

            goalX += 16;
            boardX += 24;
         }

         goalY += 16;
         boardY += 24;
      }

   }

   /**
    * Moves the blank one cell, 0 right, 1 down, 2 left, 3 up, and the neighbour takes its place;
    * with the blank at row 2, col 2, direction 3 moves the tile at 5 to 8. Returns false and
    * changes nothing at an edge.
    */
   private boolean moveBlank(int direction) {
      switch (direction) {
         case 0:
            if (this.blankCol < 2) {
               char tile = this.board[this.blankCol + 1 + this.blankRow * 3];
               this.board[this.blankCol + 1 + this.blankRow * 3] = '\0';
               this.board[this.blankCol + this.blankRow * 3] = tile;
               ++this.blankCol;
               return true;
            }
            break;
         case 1:
            if (this.blankRow < 2) {
               char tile = this.board[this.blankCol + (this.blankRow + 1) * 3];
               this.board[this.blankCol + (this.blankRow + 1) * 3] = '\0';
               this.board[this.blankCol + this.blankRow * 3] = tile;
               ++this.blankRow;
               return true;
            }
            break;
         case 2:
            if (this.blankCol > 0) {
               char tile = this.board[this.blankCol - 1 + this.blankRow * 3];
               this.board[this.blankCol - 1 + this.blankRow * 3] = '\0';
               this.board[this.blankCol + this.blankRow * 3] = tile;
               --this.blankCol;
               return true;
            }
            break;
         case 3:
            if (this.blankRow > 0) {
               char tile = this.board[this.blankCol + (this.blankRow - 1) * 3];
               this.board[this.blankCol + (this.blankRow - 1) * 3] = '\0';
               this.board[this.blankCol + this.blankRow * 3] = tile;
               --this.blankRow;
               return true;
            }
            break;
         default:
            break;
      }

      return false;
   }
}
