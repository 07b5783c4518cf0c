/*
 * Runs one timed session of a small puzzle on the 176 by 220 screen, with the puzzle chosen by
 * screenType and levelIndex. Type 0 shows a sequence of colors or symbols, or a grid to count,
 * that the player enters on a four-way pad; type 2 asks a question answered by typing digits; type
 * 3 is a grid edited with a cursor. The constructor loads images and board geometry, then calls
 * setupLevel to build a round. update then steps through phase 4 (intro), 0 (preview), 1 (play)
 * and 2 (win or loss banner, after which the next round is built), and ends through scoreRound
 * with banner phase 5 and results phase 3. paint draws whichever phase is current, and tick leaves
 * the screen. Static tables keyed by Game.gameId and Game.difficulty hold score divisors and the
 * best scores, names and times that scoreRound updates.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.display.ResourceLoader;

/**
 * All per-round state lives in instance fields. The tables, records, panel position, shuffled
 * palette, clue arrays and the path walker's last direction are static, so every instance shares
 * them and a new screen overwrites what the last one left.
 */
public final class PuzzleScreen {
    /**
     * Selects how digits are entered on grid levels 4 and 5 in handleInput. With 1, a digit key
     * from 1 to 9 writes straight into the cursor cell. With 2, the fire key first toggles
     * choiceIndex and the cell's lock to select the cell, and only then are digits accepted.
     */
    private static int hintMode = 1;
    /**
     * Eighteen entries, the same length as the other per-game tables indexed by Game.gameId;
     * indexes 10 and 12 are never assigned and keep Java's default 0.
     */
    public static final int[] slotTypes;

    static {
        int[] data = new int[18];
        data[0] = 0;
        data[1] = 0;
        data[2] = 2;
        data[3] = 2;
        data[4] = 3;
        data[5] = 3;
        data[6] = 2;
        data[7] = 2;
        data[8] = 2;
        data[9] = 2;
        data[11] = 2;
        data[13] = 3;
        data[14] = 2;
        data[15] = 2;
        data[16] = 3;
        data[17] = 3;
        slotTypes = data;
    }

    /**
     * Indexed [Game.gameId][Game.difficulty]. scoreRound divides the win count by this value to
     * get the score ratio, and divides the loss count by twice this value for the penalty, so the
     * value is the number of wins worth a full score at that difficulty.
     */
    private static int[][] scoreTable = {
            {11, 8, 5},
            {10, 8, 5},
            {11, 10, 8},
            {9, 12, 8},
            {11, 9, 5},
            {15, 7, 6},
            {13, 25, 11},
            {9, 4, 2},
            {10, 6, 5},
            {13, 13, 14},
            {12, 17, 10},
            {9, 9, 9},
            {0, 0, 0},
            {6, 3, 2},
            {11, 12, 11},
            {9, 11, 11},
            {7, 5, 5},
            {0, 0, 0}
    };

    /**
     * One value for each of the eighteen game ids; every index is set explicitly.
     */
    public static final int[] slotIcons;

    static {
        int[] data = new int[18];
        data[0] = 0;
        data[1] = 1;
        data[2] = 0;
        data[3] = 2;
        data[4] = 0;
        data[5] = 1;
        data[6] = 3;
        data[7] = 7;
        data[8] = 9;
        data[9] = 10;
        data[10] = 3;
        data[11] = 11;
        data[12] = 0;
        data[13] = 2;
        data[14] = 12;
        data[15] = 14;
        data[16] = 4;
        data[17] = 5;
        slotIcons = data;
    }

    /**
     * Holds 16 and 17, the two game ids that update and paint treat specially: they get no forced
     * redraw during the intro and closing banner, a filled circle behind the result icon, and no
     * shake on the closing frame.
     */
    public static final int[] bonusIds = {16, 17};

    /**
     * Maps each game id to a value from 0 to 3. drawCaption uses it to pick the icon from
     * Game.icons, and scoreRound uses it to pick the slot in Game.marathonResults that receives
     * the round's percentage.
     */
    public static final int[] sceneIndex;

    static {
        int[] data = new int[18];
        data[0] = 1;
        data[1] = 1;
        data[2] = 2;
        data[3] = 0;
        data[4] = 1;
        data[5] = 3;
        data[6] = 0;
        data[7] = 3;
        data[8] = 2;
        data[9] = 0;
        data[10] = 0;
        data[11] = 2;
        data[12] = 0;
        data[13] = 1;
        data[14] = 2;
        data[15] = 3;
        data[16] = 3;
        data[17] = 3;
        sceneIndex = data;
    }

    public static String[] labels;
    /**
     * Four groups of four game ids that cover 0 to 16 except 12, with each id appearing once.
     */
    public static final int[][] shuffleOrder = {{6, 9, 3, 10}, {1, 4, 13, 0}, {2, 14, 11, 8}, {15, 5, 16, 7}};
    public static String[] savedNames;
    public static String[] hintTexts;
    /**
     * Best earnedPoints per [game id][difficulty]. scoreRound replaces an entry only when it is
     * strictly beaten, and writes the player's name into bestNames at the same moment.
     */
    public static int[][] bestScores = new int[18][3];
    public static String[][] bestNames = new String[18][3];
    public static String[] statusLines;
    /**
     * Compact-mode best times per [Game.timeTrialId][difficulty]. Lower is better, so each slot
     * starts at Integer.MAX_VALUE and the first finished run always sets a record.
     */
    public static int[][] bestTimes;

    static {
        int[][] data = new int[2][3];
        data[0] = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        data[1] = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        bestTimes = data;
    }

    /**
     * scoreRound fills this with Game.profile.playerName whenever a compact-mode time record is
     * set, in step with bestTimes.
     */
    public static String[][] bestDates = new String[2][3];
    private Game game;
    /**
     * When set, the sliding-tile level (type 3, level 1) cuts its tiles from this image instead of
     * loading its default picture.
     */
    public static DeviceImage sharedSprite;
    private DeviceImage frameSprite;
    private DeviceImage scoreIcon;
    /**
     * Three rank badges loaded by showResults; paint indexes them with rankIndex 0 to 2.
     */
    private DeviceImage[] resultSprites;
    /**
     * Drawn centered on the cursor cell by drawBoard. Its width and height also size the strips
     * repainted beside and below the level 4 and 5 boards.
     */
    private DeviceImage gridCursor;
    /**
     * Eight card faces for the pairs board, four from each of two sheets; a board symbol from 0 to
     * 7 indexes this array directly.
     */
    private DeviceImage[] cardSprites;
    /**
     * Picture behind the play area. Its size sets boardWidth, boardHeight and the static panel
     * geometry; when it is null, drawBoardAt falls back to flat fills chosen by game id.
     */
    private DeviceImage levelSprite;
    private DeviceImage backdrop;
    private DeviceImage headerSprite;
    /**
     * Two banner images split from one sheet: index 0 is shown after a won round and index 1 after
     * a lost one, in phase 2.
     */
    private DeviceImage[] winIcons;
    private DeviceImage[] introSprites;
    private DeviceImage houseSprite;
    /**
     * Figures for the house-counting level: index 1 is drawn for groups leaving and index 0 for
     * groups arriving. The width of index 0 spaces both kinds.
     */
    private DeviceImage[] iconSprites;
    /**
     * Starting countdown for each screenType, which startRound then scales by game id. For
     * example, a type-2 game with id 4 on difficulty 2 gets 500 times 6, which is 3000 ticks.
     */
    private static int[] baseTicks = {300, 300, 500, 500};
    /**
     * Session state: 0 preview, 1 play, 2 win or loss banner, 3 results panel, 4 intro countdown,
     * 5 closing banner set by scoreRound. Both update and paint switch on it.
     */
    public int phase;
    /**
     * Puzzle family, one of 0, 2 or 3. setupLevel, update and drawPlayfield each switch on it, and
     * any other value builds no round and draws no playfield.
     */
    private int screenType;
    /**
     * Puzzle within the family. The same number means different puzzles in different families: 3
     * is the frequency count in family 0, the spinning shape in family 2 and the toggle grid in
     * family 3.
     */
    private int levelIndex;
    /**
     * Set on every update: 8 during the intro, 2 on the results panel, 0 on the closing banner and
     * 4 otherwise.
     */
    public int tickDelay;
    /**
     * Shared tick counter. It paces the preview in advanceCursor, the length of the phase-2 banner
     * and the results gauge fill, and in typed puzzles it counts the ticks since the last digit.
     * Most phase changes reset it to 0.
     */
    private int frameCounter;
    /**
     * Rounds won and lost this session. scoreRound turns them into the score, and the results
     * panel prints them.
     */
    private int winCount;
    private int lossCount;
    /**
     * Rounds finished so far. setupLevel and initRound raise the difficulty from it, and while it
     * is 0 setupLevel starts in intro phase 4.
     */
    private int attempts;
    /**
     * Outcome of the last finished round, set by finishRound. The phase-2 banner, the cue and the
     * streak count all read it.
     */
    private boolean won;
    /**
     * Digits typed this round, never more than inputDigits.length, which initRound sets to 5.
     */
    private int inputLength;
    /**
     * Ticks left in the session. It is only decremented outside compact mode, and scoreRound runs
     * when it reaches 0; paint draws the timer bar from countdown over maxTicks.
     */
    private int countdown;
    private int maxTicks;
    /**
     * Counts every update call from construction. The intro starts the round when it reaches 50,
     * and the blinking digits of level 9 use it as their clock.
     */
    private int animTick;
    private String[] inputDigits;
    private String inputText;
    /**
     * Static switch for the time-trial variant. The header shows elapsed time, finalScore counts
     * up instead of the countdown running down, the grid uses its own vertical layout, and the
     * first finished round goes straight to scoreRound.
     */
    public static boolean compactMode;
    /**
     * paint clears the screen and draws the backdrop only when both flags are set. drawBoard
     * clears both after drawing, and while needsRepaint is false it redraws only the cells around
     * the current and previous cursor.
     */
    public boolean needsRedraw = true;
    public boolean needsRepaint = true;
    /**
     * Size of levelSprite, or 0 when there is none. The play area starts at y 24, and its bottom
     * 56 pixels hold the prompt strip.
     */
    private int boardHeight;
    private int boardWidth;
    /**
     * Pixel width of the sliding-tile picture; drawBoard divides it by gridSize to get the tile
     * size.
     */
    private int maxSpriteWidth;
    /**
     * Vertical center of the area above the 56-pixel strip, equal to 24 plus half of panelHeight.
     * Being static, each new screen and drawCellsGrid on level 3 overwrite it for every instance.
     */
    private static int panelY;
    private static int panelHeight;
    /**
     * In compact mode, the elapsed time: it grows by 50 on each play tick and is formatted by
     * Game.formatTime. startRound resets it.
     */
    private int finalScore;
    /**
     * Points from scoreRound, the score ratio times 1000; marathon runs add it to
     * Game.marathonScore.
     */
    private int earnedPoints;
    /**
     * Set in scoreRound to 0 to 2 by the percentage thresholds 20, 50 and 80, or to -1 below 20,
     * which hides the rank badge.
     */
    private int rankIndex;
    private boolean newRecord;
    /**
     * Score ratio in 8-bit fixed point, where 256 is a full score, after the loss penalty and
     * clamped at 0. It also sets how high the results gauge fills.
     */
    private int scoreAccum;
    /**
     * Score ratio as a whole percentage. It picks the cue, the rank and the results title, and a
     * marathon stage records it capped at 100.
     */
    private int percent;
    /**
     * Streak tracking in update. streakStep is the next bonus step and is reset to 10 whenever a
     * streak breaks; streakBonus sums the steps added on consecutive wins.
     */
    private boolean previousWon;
    private int streakBonus;
    private int streakStep;
    public static String[] spareLabels;
    public static String[] rankNames;
    /**
     * Height of the compact time header, set in paint. drawBoard subtracts it from the height
     * available to levels 4 and 5.
     */
    private int headerHeight;
    /**
     * Source of the four colors that are shuffled into shuffledPalette for sequence level 0;
     * drawBoard uses the first entry as its default cell fill.
     */
    private static int[] palette = {5092863, 5111643, 16731767, 16773437};
    /**
     * Color order for sequence level 0, reshuffled by each constructor. A sequence value picks its
     * color through this array, so one value keeps one color for the whole screen.
     */
    private static int[] shuffledPalette;
    /**
     * The target for the pad puzzles as color or symbol ids in order, the direction of each step
     * on the house level (0 leaving, 1 arriving), or the three terms shown on the number-series
     * level.
     */
    private int[] sequence;
    /**
     * Player entries for the pad puzzles, -1 until filled. On the house level it holds the size of
     * the group moving at each step instead.
     */
    private int[] guess;
    /**
     * Per-level image set: the pegs that match symbolSprites on the pad puzzles, the counted
     * symbols, the shape's corner marker, the bar images or the ladder cursor.
     */
    private DeviceImage[] pegSprites;
    private DeviceImage[] symbolSprites;
    /**
     * Pad button images on the sequence levels, where they alias pegSprites, and on the
     * sliding-tile level the four arrows drawn around the gap.
     */
    private DeviceImage[] arrowSprites;
    /**
     * Empty and full gauge images for the results panel, loaded by showResults; the clip reveals
     * the second over the first.
     */
    private DeviceImage[] scoreSprites;
    /**
     * Ticks each preview step stays on screen before advanceCursor moves on. On the house level it
     * is also the length of each walking animation.
     */
    private int cellWaitTicks;
    /**
     * Reused position: the preview step or the number of entries on the pad puzzles, the current
     * step on the house level, or the flat cell index of the cursor on type-3 grids.
     */
    private int cursorIndex;
    /**
     * Pad button pressed since the last paint. drawPlayfield leaves that button out once, as press
     * feedback, and then resets this to -1.
     */
    private int lastPicked = -1;
    /**
     * Number of pad buttons in use, 3 or 4. With 3, the bottom button is neither drawn nor
     * accepted.
     */
    private int colorCount;
    /**
     * Indexed by choiceIndex on the arithmetic level, in the same order as computeAnswer's cases:
     * add, subtract, multiply, divide.
     */
    private static String[] operatorSymbols = {"+", "-", "*", "/"};
    /**
     * Ground height in pixels for the bouncing bars. Bar positions are kept in 8-bit fixed point
     * and compared with floorY shifted left by 8.
     */
    private int floorY;
    /**
     * Per-puzzle working data. Levels 9 and 10 keep six ints per item: for 9 the digit, x, y, x
     * speed, y speed and blink period; for 10 the bar number, fixed-point x and y, top falling
     * speed, vertical speed and horizontal drift. Other levels keep operands, counted symbols,
     * shape corners as x,y pairs, the series answer, two clock hours, color cells or running house
     * totals.
     */
    private int[] cells;
    /**
     * Reused by nearly every level. It holds the operator, the symbol kind counted, the digit
     * count of level 9, the 1-based correct bar, the running house total, the 1-based ladder end,
     * or the first card picked on the pairs board. On levels 4 and 5 it is the flag for a selected
     * entry cell.
     */
    private int choiceIndex;
    /**
     * Expected result from computeAnswer, compared with typedAnswer by isAnswerReached.
     * typedAnswer stays Integer.MIN_VALUE while nothing is typed.
     */
    private int answer;
    private int typedAnswer;
    /**
     * Line color for the spinning shape, set by initRound on level 3 and 0 otherwise.
     */
    private int highlightColor;
    /**
     * A rotation angle that grows during play for the spinning shape and the clock hands. On the
     * pairs board it is instead the number of cards turned in the current pair, 0 to 2.
     */
    private int placedCount;
    private int timerBase;
    private String expressionText;
    /**
     * Row count of the grids. It equals gridSize except on level 5, where the puzzle data gives
     * it, and on the ladder, which has 17 columns and 10 rows.
     */
    private int rows;
    /**
     * Previous answer or series key, so initRound can draw again until the new round differs from
     * the last.
     */
    private int lastRound = -1;
    /**
     * Bar-level question: 0 asks for the bar with the largest top speed, 1 for the smallest.
     * Difficulty 0 always uses 0.
     */
    private int subMode;
    /**
     * True while initRound walks the ladder to find where it ends, so moveCursorAlongPath sets no
     * highlight bits during that walk.
     */
    private boolean solving;
    /**
     * Last step of the path walker: 0 left, 2 right, 3 down, -1 none. It stops the walker from
     * stepping straight back along a rung.
     */
    private static int lastDirection = -1;
    private int gridSize = 3;
    private int cellSize = 20;
    private DeviceImage customSprite;
    /**
     * For type-3 grids, board is the target or hidden layout and solution is the player's current
     * state. isSolved compares the two, except on level 5, where solution is checked against the
     * clues.
     */
    private int[] board;
    private int[] solution;
    /**
     * Per-cell state. 2 marks a given cell on levels 4 and 5 and a matched card on the pairs
     * board; 1 marks a turned card waiting for its partner or a selected entry cell. Values above
     * 3 are a mismatched card counting down to being hidden.
     */
    private int[] locks;
    private int cursorX;
    private int cursorY;
    /**
     * Cursor index at the previous drawBoard call. Its neighbouring cells are redrawn too, so the
     * old cursor image gets erased.
     */
    private int lastCursor;
    /**
     * Sum clues for level 5, indexed like board. A blocked cell holds the sum of the run to its
     * right in rowClues and of the run below it in colClues, or 0 for none.
     */
    private static int[] rowClues;
    private static int[] colClues;

    /**
     * Loads the images every puzzle needs, then those the chosen family and level draw. It then
     * derives the board and panel geometry from the level picture and builds the first round.
     * setupLevel comes last because several levels read boardWidth, boardHeight and panelHeight
     * while generating.
     */
    public PuzzleScreen(Game game, int screenType, int levelIndex) {
        this.game = game;
        MainCanvas.handleActionWithArg(4, 4);
        Game.frameSkip = 4;
        // Each screen starts with a fresh Game.rng; every random draw here and in the round
        // builders goes through Game.randomInt or Game.randomSigned.
        Game.rng = new Random();
        this.screenType = screenType;
        this.levelIndex = levelIndex;
        this.introSprites = new DeviceImage[1];
        this.introSprites[0] = new DeviceImage(ResourceLoader.loadResource(65539));
        this.backdrop = new DeviceImage(ResourceLoader.loadResource(65593));
        this.scoreIcon = new DeviceImage(ResourceLoader.loadResource(65571));
        this.gridCursor = new DeviceImage(ResourceLoader.loadResource(65542));
        this.frameSprite = new DeviceImage(ResourceLoader.loadResource(65594));
        this.winIcons = new DeviceImage(ResourceLoader.loadResource(65541)).split(2);
        switch (screenType) {
            case 0:
                this.headerSprite = new DeviceImage(ResourceLoader.loadResource(65559));
                switch (levelIndex) {
                    case 0:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65586));
                        // Copies the four colors, then swaps each position with a random one, so
                        // every color still appears exactly once afterwards.
                        shuffledPalette = new int[4];
                        for (int i = 0; i < 4; ++i) {
                            shuffledPalette[i] = palette[i];
                        }
                        for (int i = 0; i < 4; ++i) {
                            int other = Game.randomInt(4);
                            int color = shuffledPalette[i];
                            shuffledPalette[i] = shuffledPalette[other];
                            shuffledPalette[other] = color;
                        }
                        break;
                    case 1:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65586));
                        // Game.themeCounter modulo 3 picks one of three matching pairs of symbol
                        // and peg sheets.
                        if (Game.themeCounter % 3 == 0) {
                            this.symbolSprites = new DeviceImage(ResourceLoader.loadResource(65563)).split(4);
                            this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65566)).split(4);
                        } else if (Game.themeCounter % 3 == 1) {
                            this.symbolSprites = new DeviceImage(ResourceLoader.loadResource(65565)).split(4);
                            this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65568)).split(4);
                        } else {
                            this.symbolSprites = new DeviceImage(ResourceLoader.loadResource(65564)).split(4);
                            this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65567)).split(4);
                        }
                        // shuffle both sets the same way so symbols keep their matching pegs
                        for (int i = 0; i < 4; ++i) {
                            int other = Game.randomInt(4);
                            DeviceImage symbol = this.symbolSprites[i];
                            DeviceImage peg = this.pegSprites[i];
                            this.symbolSprites[i] = this.symbolSprites[other];
                            this.pegSprites[i] = this.pegSprites[other];
                            this.symbolSprites[other] = symbol;
                            this.pegSprites[other] = peg;
                        }
                        // The pad buttons reuse the peg images, so each button shows the same
                        // image as the peg it enters.
                        this.arrowSprites = this.pegSprites;
                        break;
                    // Frequency level: it uses the same sheets without shuffling, and the pegs
                    // double as the colored cells drawn by drawCellsGrid.
                    case 3:
                        this.symbolSprites = new DeviceImage(ResourceLoader.loadResource(65565)).split(4);
                        this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65568)).split(4);
                        this.arrowSprites = this.pegSprites;
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65587));
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (levelIndex) {
                    case 0:
                    case 7:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65578));
                        break;
                    case 2:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65580));
                        this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65567)).split(4);
                        this.symbolSprites = new DeviceImage(ResourceLoader.loadResource(65564)).split(4);
                        break;
                    case 3:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65591));
                        // A single corner marker for the spinning shape.
                        this.pegSprites = new DeviceImage[1];
                        this.pegSprites[0] = new DeviceImage(ResourceLoader.loadResource(65573));
                        break;
                    case 9:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65585));
                        break;
                    case 10:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65577));
                        // Six bar images; drawPlayfield picks one by bar number modulo six, and
                        // moveBars uses the width of the first as the right-hand limit.
                        this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65570)).split(6);
                        break;
                    case 11:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65579));
                        break;
                    case 12:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65581));
                        // House level: the figures and the house drawn over them.
                        this.iconSprites = new DeviceImage(ResourceLoader.loadResource(65546)).split(2);
                        this.houseSprite = new DeviceImage(ResourceLoader.loadResource(65543));
                        break;
                    case 14:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65589));
                        this.pegSprites = new DeviceImage(ResourceLoader.loadResource(65572)).split(1);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (levelIndex) {
                    case 0:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65588));
                        break;
                    case 1:
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65582));
                        // A picture handed in through sharedSprite takes the place of the default
                        // one, and its width sets the tile size.
                        if (sharedSprite != null) {
                            this.customSprite = sharedSprite;
                        } else {
                            this.customSprite = new DeviceImage(ResourceLoader.loadResource(65561));
                        }
                        this.maxSpriteWidth = this.customSprite == null ? 150 : this.customSprite.width;
                        this.arrowSprites = new DeviceImage(ResourceLoader.loadResource(65569)).split(4);
                        break;
                    case 2: {
                        this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65586));
                        // Card faces 0 to 3 come from the first sheet and 4 to 7 from the second.
                        this.cardSprites = new DeviceImage[8];
                        DeviceImage[] firstHalf = new DeviceImage(ResourceLoader.loadResource(65567)).split(4);
                        for (int i = 0; i < firstHalf.length; ++i) {
                            this.cardSprites[i] = firstHalf[i];
                        }
                        DeviceImage[] secondHalf = new DeviceImage(ResourceLoader.loadResource(65568)).split(4);
                        for (int i = 0; i < secondHalf.length; ++i) {
                            this.cardSprites[i + 4] = secondHalf[i];
                        }
                        break;
                    }
                    case 4:
                    case 5:
                        // In compact mode levels 4 and 5 get no picture, so the geometry below
                        // falls back to the compact panel height.
                        if (!compactMode) {
                            this.levelSprite = new DeviceImage(ResourceLoader.loadResource(65582));
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // With a picture, the panel is the picture minus its 56-pixel strip: a 176-pixel-high
        // picture gives panelHeight 120 and panelY 24 + 60 = 84. Without one, compact mode uses
        // the 220-pixel screen height minus the footer, and non-compact mode uses the zero board
        // height.
        if (this.levelSprite != null) {
            panelHeight = this.levelSprite.height - 56;
            this.boardHeight = this.levelSprite.height;
            this.boardWidth = this.levelSprite.width;
        } else {
            this.boardHeight = 0;
            this.boardWidth = 0;
            panelHeight = !compactMode ? this.boardHeight - 56 : 220 - Game.footer.height;
        }
        panelY = 24 + (panelHeight >> 1);
        this.setupLevel();
    }

    /**
     * Reads at most one digit per call from Game.keyCode, where 48 to 57 are the character codes
     * of '0' to '9'. inputText is rebuilt before the new digit is stored, so a digit typed now
     * appears in inputText, and therefore in typedAnswer, only on the next call.
     */
    private void updateInput() {
        this.inputText = "";
        for (int i = 0; i < this.inputLength; ++i) {
            this.inputText = this.inputText + this.inputDigits[i];
        }
        // Typing resets frameCounter, which the wrong-digit check in update counts from.
        // Game.clearKeys consumes the key so that one press adds one digit, and extra digits
        // beyond five are ignored.
        if (Game.keyCode > 47 && Game.keyCode < 58 && this.inputLength < this.inputDigits.length) {
            this.frameCounter = 0;
            int digit = Game.keyCode - 48;
            Game.clearKeys();
            this.inputDigits[Math.min(this.inputDigits.length,
                    this.inputLength)] = ("" + digit);
            if (this.inputLength < this.inputDigits.length) {
                ++this.inputLength;
            }
        }
    }

    /**
     * Builds a fresh round for the current family and level from attempts and Game.difficulty,
     * then enters phase 0, or phase 4 on the first round so the intro runs. It replaces sequence,
     * guess, cells, board, solution and locks as each level needs, and the draw and input code
     * read the new arrays from then on.
     */
    private void setupLevel() {
        Game.clearKeys();
        frameCounter = 0;
        // The label lets the toggle-grid scramble leave the whole family switch from inside its
        // loop.
        setup:
        switch (screenType) {
            case 0: {
                // Starting at -1 makes advanceCursor spend one full wait showing nothing before
                // the first step.
                cursorIndex = -1;
                // For example, attempts 0 gives 20 - 2 = 18 ticks per step. From attempts 12 the
                // subtracted term is capped at 14, leaving 6, before the difficulty rules below
                // adjust it.
                cellWaitTicks = 20 - Math.min(14, attempts + 2);
                int length = 2;
                colorCount = 4;
                // Worked lengths: difficulty 0 with 3 attempts gives 3 steps, and difficulty 1
                // with 6 attempts gives 5. Difficulty 2 with 3 attempts gives 4 + 1 = 5 steps,
                // with the wait cut to max(10, 15 - 3) = 12.
                switch (Game.difficulty) {
                    case 0: {
                        int size = 2 + attempts / 3;
                        if (attempts > 2) {
                            size = Math.max(size, 3);
                        }
                        length = Math.min(4, size);
                        break;
                    }
                    case 1:
                        cellWaitTicks = Math.max(14, cellWaitTicks);
                        length = Math.min(5, 3 + attempts / 3);
                        break;
                    case 2: {
                        int size = 4 + attempts / 2;
                        cellWaitTicks -= attempts;
                        cellWaitTicks = Math.max(10, cellWaitTicks);
                        length = Math.min(6, size);
                        break;
                    }
                    default:
                        break;
                }
                sequence = new int[length];
                frameCounter = 0;
                // Frequency level: instead of a replayed sequence, it shows a grid of 8, 16 or 24
                // colored cells, and the answer is the colors ordered from most to least frequent.
                if (levelIndex == 3) {
                    cursorIndex = 0;
                    int colors = 3;
                    if (Game.difficulty == 2) {
                        colors = 4;
                    }
                    colorCount = colors;
                    sequence = new int[colors];
                    cells = new int[8 + 8 * Game.difficulty];
                    int[] counts = new int[colors];
                    // regenerate until every color occurs a different number of times
                    while (true) {
                        // The first pass sees the all-zero counts as a tie, so the cells are
                        // always generated at least once. Later passes retry until no two colors
                        // share a count.
                        boolean duplicate = false;
                        for (int i = 0; i < counts.length && !duplicate; ++i) {
                            for (int j = 0; j < counts.length; ++j) {
                                if (j != i && counts[i] == counts[j]) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            for (int i = 0; i < colors; ++i) {
                                sequence[i] = i;
                            }
                            // Bubble-sorts counts into descending order and swaps sequence along
                            // with it. Counts 3, 5 and 0 for colors 0, 1 and 2 make the answer 1,
                            // 0, 2.
                            boolean sorted = false;
                            while (!sorted) {
                                sorted = true;
                                for (int i = 1; i < counts.length; ++i) {
                                    if (counts[i] > counts[i - 1]) {
                                        int count = counts[i - 1];
                                        counts[i - 1] = counts[i];
                                        counts[i] = count;
                                        int color = sequence[i - 1];
                                        sequence[i - 1] = sequence[i];
                                        sequence[i] = color;
                                        sorted = false;
                                    }
                                }
                            }
                            break;
                        }
                        counts = new int[colors];
                        for (int i = 0; i < cells.length; ++i) {
                            cells[i] = Game.randomInt(colors);
                        }
                        for (int i = 0; i < cells.length; ++i) {
                            counts[cells[i]]++;
                        }
                    }
                } else {
                    if (Game.difficulty == 0) {
                        colorCount = 3;
                    }
                    // Stepping i back redraws the same slot whenever it equals the one before, so
                    // no color repeats back to back.
                    for (int i = 0; i < sequence.length; ++i) {
                        sequence[i] = Game.randomInt(colorCount);
                        if (i > 0 && sequence[i] == sequence[i - 1]) {
                            --i;
                        }
                    }
                }
                // -1 marks an empty slot: isGuessCorrect fails on it, and drawRowOfPegs leaves
                // that box blank.
                guess = new int[sequence.length];
                for (int i = 0; i < sequence.length; ++i) {
                    guess[i] = -1;
                }
                break;
            }
            case 2:
                this.initRound();
                break;
            case 3: {
                frameCounter = 0;
                cursorIndex = 0;
                cursorX = 0;
                placedCount = 0;
                cursorY = 0;
                // Default grid size for the type-3 levels: 3 for attempts 0 to 2, then 4 for
                // attempts 3 to 5. Only the toggle level 3 keeps it; the other levels set their
                // own size below.
                gridSize = 3 + attempts / 3;
                rows = gridSize;
                board = new int[gridSize * gridSize];
                solution = new int[board.length];
                switch (levelIndex) {
                    case 0: {
                        gridSize = 3 + Game.difficulty;
                        rows = gridSize;
                        board = new int[gridSize * gridSize];
                        solution = new int[board.length];
                        // Lights up to lit random cells of the target, and a repeat can land on
                        // the same cell, so fewer may end up lit. Difficulty 1 with 2 attempts
                        // gives min(15, 1 + 2 * 2) = 5.
                        int lit = Math.min(board.length - 1, 1 + attempts * (Game.difficulty + 1));
                        for (int i = 0; i < lit; ++i) {
                            board[Game.randomInt(board.length)] = 1;
                        }
                        break;
                    }
                    case 1: {
                        gridSize = 3 + Game.difficulty;
                        rows = gridSize;
                        board = new int[gridSize * gridSize];
                        solution = new int[board.length];
                        // The last cell is the gap, -1 in both arrays. The fresh arrays are both
                        // all zero, so isSolved is true and the loop runs at least once; after
                        // that it repeats only when a scramble happens to end solved.
                        int empty = solution.length - 1;
                        while (isSolved()) {
                            for (int i = 0; i < solution.length; ++i) {
                                solution[i] = i;
                                board[i] = i;
                            }
                            solution[empty] = -1;
                            board[empty] = -1;
                            int moves = 0;
                            // For example, difficulty 1 with 4 attempts makes min(25, 6 + 8) = 14
                            // gap moves.
                            switch (Game.difficulty) {
                                case 0:
                                    moves = Math.min(13, 4 + attempts);
                                    break;
                                case 1:
                                    moves = Math.min(25, 6 + (attempts << 1));
                                    break;
                                case 2:
                                    moves = Math.min(30, 8 + (attempts << 1));
                                    break;
                                default:
                                    break;
                            }
                            Game.randomInt(4);
                            int previous = -1;
                            // cursorX and cursorY track the gap, which moveTile moves. The
                            // scramble changes only solution, so board keeps the solved order.
                            cursorX = empty % gridSize;
                            cursorY = empty / gridSize;
                            for (int i = 0; i < moves; ++i) {
                                int direction = Game.randomInt(4);
                                // never undo the previous move
                                while (previous == 0 && direction == 2 || previous == 2 && direction == 0
                                        || previous == 1 && direction == 3 || previous == 3 && direction == 1) {
                                    direction = Game.randomInt(4);
                                }
                                moveTile(direction);
                                previous = direction;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Difficulty 0, 1 and 2 give a 3x3, 4x4 or 5x5 board with 4, 8 or 12
                        // pairs, that is 8, 16 or 24 cards, leaving one cell empty on the odd
                        // sizes. Symbols wrap at 8, the number of card faces, so on difficulty 2
                        // four symbols appear as two pairs each.
                        int[] sizes = {3, 4, 5};
                        int[] pairCounts = {4, 8, 12};
                        int level = Game.difficulty;
                        int[] symbols = new int[pairCounts[level]];
                        for (int i = 0; i < symbols.length; ++i) {
                            symbols[i] = i % 8;
                        }
                        gridSize = sizes[level];
                        rows = gridSize;
                        board = new int[gridSize * gridSize];
                        solution = new int[board.length];
                        locks = new int[board.length];
                        for (int i = 0; i < board.length; ++i) {
                            board[i] = -1;
                            solution[i] = -1;
                        }
                        for (int i = 0; i < symbols.length; ++i) {
                            int symbol = symbols[i];
                            int remaining = 2;
                            while (remaining > 0) {
                                int position = Game.randomInt(board.length);
                                System.out.println("placePosition: " + position);
                                // Skips the center cell (index 4 of 3x3, index 12 of 5x5), which
                                // stays empty, and any cell already taken. Every card finds a free
                                // cell, because the cards exactly fill the remaining cells.
                                if (position == 4 && Game.difficulty == 0 || position == 12 && Game.difficulty == 2
                                        || board[position] != -1) {
                                    continue;
                                }
                                board[position] = symbol;
                                --remaining;
                            }
                        }
                        break;
                    }
                    case 3:
                        // The target and the player's grid both start fully lit; only the player's
                        // grid is scrambled, so the goal is to light every cell again.
                        for (int i = 0; i < solution.length; ++i) {
                            solution[i] = 1;
                            board[i] = 1;
                        }
                        // scramble until the lights are no longer all the same
                        while (true) {
                            int first = solution[0];
                            boolean uniform = true;
                            for (int i = 0; i < solution.length; ++i) {
                                if (solution[i] != first) {
                                    uniform = false;
                                    break;
                                }
                            }
                            // The labeled break leaves the whole family switch. The loop has no
                            // other exit, so control never runs on into the next case.
                            if (!uniform) {
                                break setup;
                            }
                            // Makes attempts + 1 random presses per pass. A press undoes itself,
                            // so presses can cancel and leave the grid uniform, in which case the
                            // loop scrambles again.
                            for (int i = 0; i < attempts + 1; ++i) {
                                toggleNeighbors(solution, Game.randomInt(gridSize), Game.randomInt(gridSize));
                            }
                        }
                    case 4: {
                        gridSize = 9;
                        rows = gridSize;
                        board = new int[gridSize * gridSize];
                        solution = new int[board.length];
                        locks = new int[board.length];
                        // Picks one of 50 stored grids. In each byte the low four bits are the
                        // digit and the top bit marks a given cell, which is shown from the start
                        // and locked with lock 2.
                        byte[] data = ResourceLoader.loadResource(65654 + Game.randomInt(50));
                        int hidden = 0;
                        for (int i = 0; i < 81; ++i) {
                            int value = data[i] & 15;
                            int given = (data[i] & 255) >> 7;
                            board[i] = value;
                            if (given == 1) {
                                solution[i] = value;
                                locks[i] = 2;
                            } else {
                                ++hidden;
                                solution[i] = -1;
                            }
                        }
                        // For example, outside compact mode difficulty 1 with 4 attempts leaves 5
                        // + min(5, 2) = 7 cells hidden. Compact mode uses 15 or 30, and on
                        // difficulty 2 keeps every cell the data hides.
                        int target = 10;
                        if (!compactMode) {
                            switch (Game.difficulty) {
                                case 0:
                                    target = 3 + Math.min(4, attempts / 3);
                                    break;
                                case 1:
                                    target = 5 + Math.min(5, attempts / 2);
                                    break;
                                case 2:
                                    target = 7 + Math.min(7, attempts);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (Game.difficulty) {
                                case 0:
                                    target = 15;
                                    break;
                                case 1:
                                    target = 30;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (Game.difficulty == 2 && compactMode) {
                            break;
                        }
                        // reveal cells until only the target number remains hidden
                        while (hidden > target) {
                            int position = Game.randomInt(solution.length);
                            if (solution[position] == -1) {
                                locks[position] = 2;
                                solution[position] = board[position];
                            }
                            hidden = 0;
                            for (int i = 0; i < solution.length; ++i) {
                                if (solution[i] == -1) {
                                    ++hidden;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        // The difficulty selects a block of puzzle resources 15, 15 or 10 long,
                        // and one is drawn from it. data[0] is the width, data[1] the height, and
                        // the cells follow with 0 meaning a blocked cell.
                        int[] puzzleCounts = {15, 15, 10};
                        byte[] data = ResourceLoader.loadResource((new int[]{0, 15, 30})[Game.difficulty]
                                + Game.randomInt(puzzleCounts[Game.difficulty]) + 65614);
                        gridSize = data[0];
                        rows = data[1];
                        board = new int[gridSize * rows];
                        solution = new int[board.length];
                        locks = new int[board.length];
                        rowClues = new int[board.length];
                        colClues = new int[board.length];
                        // board receives the solution digits of the open cells, while solution
                        // starts at 0 everywhere, which isSolved treats as empty.
                        for (int i = 0; i < board.length; ++i) {
                            if (data[i + 2] == 0) {
                                locks[i] = 2;
                            } else {
                                board[i] = data[i + 2];
                            }
                        }
                        // a blocked cell holds the sum of the run to its right / below
                        int sum = 0;
                        // For a row 0, 3, 1, 0, 2, scanning right to left gives the clue 2 at the
                        // second blocked cell and 3 + 1 = 4 at the first. A run that reaches the
                        // left edge with no blocked cell gets no clue.
                        for (int row = 0; row < rows; ++row) {
                            for (int column = gridSize - 1; column > -1; --column) {
                                int index = column + row * gridSize;
                                int value = board[index];
                                if (value == 0) {
                                    if (sum != 0) {
                                        rowClues[index] = sum;
                                    }
                                    sum = 0;
                                } else {
                                    sum += value;
                                }
                            }
                            sum = 0;
                        }
                        int columnSum = 0;
                        for (int column = 0; column < gridSize; ++column) {
                            for (int row = rows - 1; row > -1; --row) {
                                int index = column + row * gridSize;
                                int value = board[index];
                                if (value == 0) {
                                    if (columnSum != 0) {
                                        colClues[index] = columnSum;
                                    }
                                    columnSum = 0;
                                } else {
                                    columnSum += value;
                                }
                            }
                            columnSum = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        this.phase = 0;
        // Only the very first round goes through the intro countdown.
        if (this.attempts == 0) {
            this.phase = 4;
        }
        this.needsRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Draws a caption centered at x 88, half the 176-pixel width. The game's scene icon is drawn
     * in the corner only once Game.transition has reached 100.
     */
    public static final void drawCaption(Graphics graphics, String text) {
        if (Game.icons != null) {
            DeviceImage icon = Game.icons[sceneIndex[Game.gameId]];
            if (Game.transition == 100) {
                icon.drawClipped(graphics, 6, 6);
            }
        }
        Game.drawText(1, graphics, text, 88, Game.lineY(11), 17);
    }

    /**
     * Ends the current puzzle. Outside compact mode it records whether the round was won, using
     * the family's checker, and shows the banner in phase 2, after which update counts the round
     * and builds the next one. In compact mode it goes straight to scoreRound.
     */
    private void finishRound() {
        Game.clearKeys();
        this.frameCounter = 0;
        if (compactMode) {
            this.scoreRound();
        } else {
            switch (this.screenType) {
                case 0: {
                    this.won = this.isGuessCorrect();
                    this.phase = 2;
                    break;
                }
                case 2: {
                    this.won = this.isAnswerReached();
                    this.phase = 2;
                    break;
                }
                case 3: {
                    this.won = this.isSolved();
                    this.phase = 2;
                    this.needsRedraw = true;
                    this.needsRepaint = true;
                    break;
                }
                default: {
                    this.won = true;
                    this.phase = 2;
                }
            }
        }
    }

    /**
     * Turns the session into a score and a rank, updates records and unlocks, then moves to
     * closing phase 5, or in compact mode straight to the results. Values are in 8-bit fixed
     * point, as the shifts by 8 show. For example, 11 wins and 2 losses against a table value of
     * 11 give 256 - 23 = 233, about 91 percent and 910 points.
     */
    private void scoreRound() {
        Game.clearKeys();
        if (!compactMode) {
            // Wins over the table value; reaching that many wins gives 256, a full score.
            this.scoreAccum
                    = Game.fixedDiv(this.winCount << 8, scoreTable[Game.gameId][Game.difficulty] << 8);
            // Losses are divided by twice the table value, so each loss costs half of what a win
            // gains.
            int penalty
                    = Game.fixedDiv(this.lossCount << 8, scoreTable[Game.gameId][Game.difficulty] << 1 << 8);
            this.scoreAccum -= penalty;
            this.scoreAccum = Math.max(0, this.scoreAccum);
            // 256000 and 25600 are 1000 and 100 shifted left by 8, so a full ratio is worth 1000
            // points and 100 percent.
            this.earnedPoints = Game.fixedMul(this.scoreAccum, 256000) >> 8;
            this.percent = Game.fixedMul(this.scoreAccum, 25600) >> 8;
        }
        // Picks one of two cues: the first below 50 percent outside compact mode, the second
        // otherwise.
        if (this.percent < 50 && !compactMode) {
            MainCanvas.handleActionWithArg(3, 1);
        } else {
            MainCanvas.handleActionWithArg(3, 6);
        }
        if (!Game.marathon) {
            if (compactMode) {
                // Lower time wins, and the first run always beats the Integer.MAX_VALUE starting
                // value.
                if (this.finalScore < bestTimes[Game.timeTrialId][Game.difficulty]) {
                    this.newRecord = true;
                    bestTimes[Game.timeTrialId][Game.difficulty] = this.finalScore;
                    bestDates[Game.timeTrialId][Game.difficulty] = Game.profile.playerName;
                }
                this.showResults();
            } else {
                // At 80 percent or more, the next difficulty of this game is unlocked when one
                // exists, the game is not a trial and it is still locked. Game.unlockedDifficulty
                // records the unlock, and tick raises its offer only while that value is -1.
                if (this.percent >= 80) {
                    if (Game.difficulty < 2 && !Game.isTrial()
                            && !Game.profile.unlocked[Game.gameId][Game.difficulty + 1]) {
                        Game.unlockedDifficulty = Game.difficulty + 1;
                        Game.profile.unlocked[Game.gameId][Game.difficulty + 1] = true;
                    }
                    this.rankIndex = 2;
                } else if (this.percent >= 50) {
                    this.rankIndex = 1;
                } else if (this.percent >= 20) {
                    this.rankIndex = 0;
                } else {
                    this.rankIndex = -1;
                }
                // A tie with the stored best does not replace it.
                if (this.earnedPoints > bestScores[Game.gameId][Game.difficulty]) {
                    this.newRecord = true;
                    bestScores[Game.gameId][Game.difficulty] = this.earnedPoints;
                    bestNames[Game.gameId][Game.difficulty] = Game.profile.playerName;
                }
                Game.profile.setRank(Game.gameId, this.rankIndex);
                this.phase = 5;
            }
        } else if (Game.marathon) {
            Game.marathonScore += this.earnedPoints;
            Game.marathonResults[sceneIndex[Game.gameId]] = Math.min(100, this.percent);
            if (Game.stageIndex == Game.stages.length - 1) {
                Game.profile.saveResults(Game.marathonResults);
            }
            this.phase = 5;
        }
        this.frameCounter = 0;
    }

    /**
     * Resets the session clock before play. The countdown starts from baseTicks for the family,
     * then some game ids scale it: id 13 multiplies by 6 on difficulty 2 and by 4 otherwise, while
     * ids 6 and 14 can halve it. update calls this from the intro once animTick reaches 50.
     */
    public final void startRound() {
        this.finalScore = 0;
        this.maxTicks = baseTicks[this.screenType];
        switch (Game.gameId) {
            case 4: {
                if (Game.difficulty == 2) {
                    this.maxTicks *= 6;
                } else {
                    this.maxTicks <<= 1;
                }
                break;
            }
            case 5: {
                this.maxTicks <<= 1;
                break;
            }
            case 6: {
                if (Game.difficulty == 0) {
                    this.maxTicks /= 2;
                }
                break;
            }
            case 7: {
                if (Game.difficulty == 2) {
                    this.maxTicks <<= 1;
                }
                break;
            }
            case 13: {
                if (Game.difficulty == 2) {
                    this.maxTicks *= 6;
                } else {
                    this.maxTicks <<= 2;
                }
                break;
            }
            case 14: {
                this.maxTicks /= 2;
                break;
            }
            case 16: {
                if (Game.difficulty == 2) {
                    this.maxTicks *= 6;
                } else {
                    this.maxTicks <<= 1;
                }
                break;
            }
            default:
                break;
        }
        this.countdown = this.maxTicks;
        this.tickDelay = 4;
        this.phase = 0;
        this.needsRedraw = true;
        this.needsRepaint = true;
    }

    /**
     * Advances the screen by one tick. The first switch runs the phase timers and transitions
     * shared by all puzzles, and the second runs the family's play logic. A phase change made in
     * the first switch is therefore handled by the second in the same call.
     */
    public final void update() {
        ++this.animTick;
        this.tickDelay = 4;
        // With Game.debugMode set, key mask 4096 scores the session at once, and 16384 does so
        // after forcing 40 wins.
        if (Game.debugMode) {
            if (Game.isKeyPressed(4096)) {
                Game.clearKeys();
                this.scoreRound();
            } else if (Game.isKeyPressed(16384)) {
                Game.clearKeys();
                this.winCount = 40;
                this.scoreRound();
            }
        }
        switch (this.phase) {
            // Outside compact mode the countdown ends the session through scoreRound when it
            // reaches 0. In compact mode the clock instead runs upward by 50 per tick.
            case 1: {
                if (!compactMode) {
                    this.countdown--;
                    if (this.countdown == 0) {
                        this.scoreRound();
                    }
                    break;
                }
                this.finalScore += 50;
                break;
            }
            case 2: {
                this.needsRedraw = true;
                this.needsRepaint = true;
                // frameCounter is 0 after finishRound and is incremented after this test, so the
                // win or loss cue plays once, on the second banner tick.
                if (this.frameCounter == 1) {
                    if (this.won) {
                        MainCanvas.handleActionWithArg(3, 4);
                    } else {
                        MainCanvas.handleActionWithArg(3, 5);
                        MainCanvas.vibrate(400);
                    }
                }
                ++this.frameCounter;
                boolean next = false;
                // For game id 15 the banner stays up until cursorY reaches the last row, instead
                // of for a fixed 20 ticks.
                if (Game.gameId == 15) {
                    if (this.cursorY == this.rows - 1) {
                        next = true;
                    }
                } else if (this.frameCounter > 20) {
                    next = true;
                }
                if (next) {
                    this.frameCounter = 0;
                    Game.clearKeys();
                    // The first round always resets the step to 10, because previousWon starts
                    // false. Three wins in a row then add 10 and 11, giving a streakBonus of 21
                    // with streakStep at 12.
                    if (this.previousWon && this.won) {
                        this.streakBonus += this.streakStep;
                        ++this.streakStep;
                    } else {
                        this.streakStep = 10;
                    }
                    this.previousWon = this.won;
                    if (this.won) {
                        ++this.winCount;
                    } else {
                        ++this.lossCount;
                    }
                    // attempts grows before setupLevel runs, so the next round is built one step
                    // harder.
                    ++this.attempts;
                    this.setupLevel();
                }
                break;
            }
            case 3: {
                this.tickDelay = 2;
                ++this.frameCounter;
                break;
            }
            case 4: {
                this.tickDelay = 8;
                // animTick counts from construction, so the intro lasts 50 updates. paint shows 3
                // and 2 for 16 ticks each, and 1 for the rest.
                if (this.animTick == 50) {
                    this.startRound();
                }
                if (Game.gameId != 16
                        && Game.gameId != 17) {
                    this.needsRedraw = true;
                    this.needsRepaint = true;
                }
                Game.updateIntro(3);
                Game.animateIntro();
                break;
            }
            case 5: {
                ++this.frameCounter;
                this.tickDelay = 0;
                // The closing banner lasts 40 ticks before the results panel replaces it.
                if (this.frameCounter >= 40) {
                    this.frameCounter = 0;
                    Game.clearKeys();
                    this.showResults();
                }
                if (Game.gameId != 16
                        && Game.gameId != 17) {
                    this.needsRepaint = true;
                    this.needsRedraw = true;
                }
                break;
            }
            default:
                break;
        }
        switch (this.screenType) {
            case 0: {
                switch (this.phase) {
                    case 0:
                        // Preview: advanceCursor walks through the sequence and switches to play
                        // when it reaches the end.
                        this.advanceCursor();
                        return;
                    case 1: {
                        boolean mistake = false;
                        // Checks only the slots entered so far, so a wrong entry is caught as soon
                        // as it is made.
                        for (int i = 0; i < this.cursorIndex; ++i) {
                            if (this.guess[i] != this.sequence[i]) {
                                mistake = true;
                            }
                        }
                        // A full correct entry sets cursorIndex to the length, so every entered
                        // peg shows on the banner.
                        if (this.isGuessCorrect()) {
                            this.cursorIndex = this.guess.length;
                            this.finishRound();
                            return;
                        }
                        if (this.cursorIndex != this.guess.length && !mistake) {
                            int pick = -1;
                            // Key masks 1, 2, 4 and 8 pick the buttons drawn above, below, left
                            // and right of the pad center, which are values 1, 3, 0 and 2. Mask 2
                            // is refused when only three buttons are in play.
                            if (Game.isKeyPressed(1)) {
                                pick = 1;
                            } else if (Game.isKeyPressed(2) && this.colorCount > 3) {
                                pick = 3;
                            } else if (Game.isKeyPressed(4)) {
                                pick = 0;
                            } else if (Game.isKeyPressed(8)) {
                                pick = 2;
                            }
                            if (pick != -1) {
                                this.lastPicked = pick;
                                if (this.cursorIndex < this.guess.length) {
                                    this.guess[this.cursorIndex] = pick;
                                }
                                Game.clearKeys();
                                ++this.cursorIndex;
                                if (this.cursorIndex == this.guess.length) {
                                    this.frameCounter = 0;
                                }
                            }
                            break;
                        }
                        // Reached after a wrong entry or a full entry that does not match.
                        // frameCounter is never negative here, so the round ends on this update.
                        ++this.frameCounter;
                        if (this.frameCounter > 0) {
                            this.frameCounter = 0;
                            this.finishRound();
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                switch (this.phase) {
                    case 0:
                        // Only the house level has a preview; the other typed puzzles go straight
                        // to play.
                        switch (this.levelIndex) {
                            case 12:
                                this.advanceCursor();
                                return;
                            default:
                                this.phase = 1;
                                return;
                        }
                    case 1: {
                        ++this.frameCounter;
                        if (this.levelIndex == 10) {
                            this.moveBars();
                        } else if (this.levelIndex == 3) {
                            // The shape turns by min(15, attempts) degrees more each tick, so it
                            // stays still on the first round.
                            this.placedCount += Math.min(15, this.attempts);
                        } else if (this.levelIndex == 11) {
                            // Both clock hands turn one step per tick, which leaves the hour
                            // difference unchanged.
                            this.placedCount++;
                        } else if (this.levelIndex == 9) {
                            // bounce the moving numbers off the board edges
                            for (int i = 0; i < this.cells.length; i += 6) {
                                this.cells[i + 1] += this.cells[i + 3];
                                this.cells[i + 2] += this.cells[i + 4];
                                if (this.cells[i + 1] < 0) {
                                    this.cells[i + 1] = 0;
                                    this.cells[i + 3] = -this.cells[i + 3];
                                }
                                // The right and bottom limits keep one digit inside the board and
                                // above the 56-pixel strip. A digit that crosses an edge is put
                                // back on it and that speed is reversed.
                                int maxX = this.boardWidth - Game.textWidth(3, "8");
                                if (this.cells[i + 1] >= maxX) {
                                    this.cells[i + 1] = maxX;
                                    this.cells[i + 3] = -this.cells[i + 3];
                                }
                                if (this.cells[i + 2] < 0) {
                                    this.cells[i + 2] = 0;
                                    this.cells[i + 4] = -this.cells[i + 4];
                                }
                                int maxY = this.boardHeight - Game.fontHeights[3] - 56;
                                if (this.cells[i + 2] >= maxY) {
                                    this.cells[i + 2] = maxY;
                                    this.cells[i + 4] = -this.cells[i + 4];
                                }
                            }
                        }
                        // Compares the typed prefix with the answer digit by digit, so a wrong
                        // digit is caught before the entry is complete.
                        String answerText = this.answer + "";
                        boolean wrong = false;
                        if (this.inputText.length() > 0) {
                            int count = Math.min(answerText.length(), this.inputText.length());
                            for (int i = 0; i < count; ++i) {
                                if (this.inputText.charAt(i) != answerText.charAt(i)) {
                                    wrong = true;
                                }
                            }
                        }
                        if (this.isAnswerReached()) {
                            this.finishRound();
                            return;
                        }
                        // frameCounter restarts at 0 when a digit is typed, and the digit enters
                        // inputText one update later. This check at 2 therefore sees each new
                        // digit once, after it has been drawn, and a wrong digit loses the round.
                        if (wrong && this.frameCounter == 2) {
                            this.finishRound();
                            return;
                        }
                        // typedAnswer is parsed from the text built before this call's digit, so
                        // it lags one update like inputText does.
                        this.updateInput();
                        if (this.inputText.length() > 0) {
                            this.typedAnswer = Integer.parseInt(this.inputText);
                            return;
                        }
                        this.typedAnswer = Integer.MIN_VALUE;
                        return;
                    }
                    case 2:
                    case 5:
                        if (this.levelIndex == 14) {
                            // On the ladder, the banner walks the path one step per tick and marks
                            // it for drawing.
                            this.moveCursorAlongPath();
                        }
                        return;
                    default:
                        return;
                }
            }
            case 3: {
                switch (this.phase) {
                    case 0:
                        ++this.frameCounter;
                        // Only level 0 keeps a preview, showing the target for 20 ticks before
                        // play; the other grids start play at once.
                        if (this.levelIndex != 1 && this.levelIndex != 2 && this.levelIndex != 3
                                && this.levelIndex != 4 && this.levelIndex != 5) {
                            if (this.frameCounter > 20) {
                                this.frameCounter = 0;
                                Game.clearKeys();
                                this.phase = 1;
                                this.needsRedraw = true;
                                this.needsRepaint = true;
                                return;
                            }
                            break;
                        }
                        this.frameCounter = 0;
                        this.phase = 1;
                        this.needsRedraw = true;
                        this.needsRepaint = true;
                        return;
                    case 1:
                        switch (this.levelIndex) {
                            case 0:
                            case 2:
                            case 3:
                                this.needsRepaint = true;
                                break;
                            case 1:
                                this.needsRepaint = true;
                                // Each key slides a neighbouring tile into the gap. Mask 1 moves
                                // the gap down, so the tile below rises, and mask 2 does the
                                // reverse. Mask 8 moves the gap left, so the left tile slides
                                // right, and mask 4 does the reverse.
                                if (Game.isKeyPressed(1)) {
                                    this.moveTile(1);
                                    this.needsRedraw = true;
                                } else if (Game.isKeyPressed(2)) {
                                    this.moveTile(3);
                                    this.needsRedraw = true;
                                } else if (Game.isKeyPressed(8)) {
                                    this.moveTile(2);
                                    this.needsRedraw = true;
                                } else if (Game.isKeyPressed(4)) {
                                    this.moveTile(0);
                                    this.needsRedraw = true;
                                }
                                if (this.isSolved()) {
                                    this.finishRound();
                                    this.needsRedraw = true;
                                    return;
                                }
                                return;
                            case 4:
                            case 5:
                                break;
                            default:
                                return;
                        }
                        if (this.isSolved()) {
                            this.finishRound();
                            this.needsRedraw = true;
                        } else if (this.levelIndex == 0) {
                            int playerLit = 0;
                            int targetLit = 0;
                            for (int i = 0; i < this.solution.length; ++i) {
                                if (this.solution[i] == 1) {
                                    ++playerLit;
                                }
                                if (this.board[i] == 1) {
                                    ++targetLit;
                                }
                            }
                            if (playerLit == targetLit) {
                                this.won = false;
                                this.finishRound();
                                this.needsRedraw = true;
                            }
                        }
                        // Cursor movement, digit entry, card timers and fire actions for the grid
                        // levels.
                        this.handleInput();
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Switches to the results panel. It drops the per-level images, calls Game.freeMemory, and
     * loads the badge and gauge images that paint needs in phase 3. winIcons is dropped too, so
     * the phase must not go back to 2 after this.
     */
    private final void showResults() {
        this.phase = 3;
        this.levelSprite = null;
        this.iconSprites = null;
        this.arrowSprites = null;
        this.houseSprite = null;
        this.symbolSprites = null;
        this.winIcons = null;
        Game.freeMemory();
        this.resultSprites = new DeviceImage(ResourceLoader.loadResource(65547)).split(3);
        this.scoreSprites = new DeviceImage(ResourceLoader.loadResource(65592)).split(2);
    }

    /**
     * Draws the puzzle area for the current family and phase over the backdrop that paint has
     * drawn. As side effects it resets lastPicked, the frequency grid moves panelY, and drawBoard
     * clears the redraw flags.
     */
    private void drawPlayfield(Graphics graphics) {
        switch (this.screenType) {
            case 0: {
                int padHeight;
                if (Game.padImage != null) {
                    padHeight = Game.padImage.height;
                } else {
                    padHeight = 0;
                }
                // Pad center, 15 pixels above where a pad centered on the board bottom would sit:
                // with a 176-pixel board and an 80-pixel pad that is 24 + 176 - 40 - 15 = 145.
                int centerY = 24 + this.boardHeight - (padHeight >> 1) - 15;
                switch (this.phase) {
                    case 0: {
                        graphics.setColor(8421504);
                        if (this.levelIndex != 3) {
                            if (this.headerSprite != null) {
                                // In 176 - w >> 1 the subtraction binds first, so this is (176 -
                                // w) / 2, which centers the image on the 176-pixel screen.
                                this.headerSprite.draw(graphics, 176 - this.headerSprite.width >> 1,
                                        centerY - (this.headerSprite.height >> 1));
                            } else if (this.symbolSprites != null) {
                                graphics.setColor(16777215);
                                int size = this.symbolSprites[0].width + (this.symbolSprites[0].width >> 1);
                                graphics.fillRect(176 - size >> 1, centerY - (size >> 1), size, size);
                            }
                        }
                        // Nothing is shown during the first wait, while cursorIndex is still -1.
                        if (this.cursorIndex != -1) {
                            switch (this.levelIndex) {
                                case 0:
                                    // Shows the current color as a 55-pixel square centered on x
                                    // 88, since 61 + 27 = 88.
                                    drawFramedRect(graphics, 61, centerY - 27, 55, 55,
                                            shuffledPalette[this.sequence[this.cursorIndex]], 8421504);
                                    break;
                                case 1: {
                                    int half = this.symbolSprites[this.sequence[this.cursorIndex]].width >> 1;
                                    this.symbolSprites[this.sequence[this.cursorIndex]].drawClipped(graphics,
                                            88 - half, centerY - half);
                                    break;
                                }
                                case 3:
                                    this.drawCellsGrid(graphics, 4, this.pegSprites[0].width);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (this.levelIndex != 3) {
                            // Reveals the preview row up to and including the step now on screen.
                            this.drawRowOfPegs(graphics, this.sequence, this.cursorIndex + 1);
                            return;
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 5: {
                        Game.padImage.drawClipped(graphics, 176 - Game.padImage.width >> 1,
                                centerY - (Game.padImage.height >> 1));
                        for (int i = 0; i < this.colorCount; ++i) {
                            // Buttons 0 and 2 sit at x 52 and 124, and buttons 1 and 3 sit 36
                            // pixels above and below the center. The button just pressed is left
                            // out for this one frame.
                            if (i == 0 || i == 2) {
                                int x = 52;
                                if (i == 2) {
                                    x = 124;
                                }
                                if (this.lastPicked != i) {
                                    switch (this.levelIndex) {
                                        case 0:
                                            drawFramedRect(graphics, x - 12, centerY - 12, 24, 24,
                                                    shuffledPalette[i], 8421504);
                                            break;
                                        case 1:
                                        case 3:
                                            this.arrowSprites[i].drawClipped(graphics, x - 12, centerY - 12);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (i == 1 || i == 3) {
                                int y = centerY - 36;
                                if (i == 3) {
                                    y = centerY + 36;
                                }
                                if (this.lastPicked != i) {
                                    switch (this.levelIndex) {
                                        case 0:
                                            drawFramedRect(graphics, 75, y - 12, 24, 24, shuffledPalette[i],
                                                    8421504);
                                            break;
                                        case 1:
                                        case 3:
                                            this.arrowSprites[i].drawClipped(graphics, 76, y - 12);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        this.lastPicked = -1;
                        // Only the slots entered so far are filled in.
                        this.drawRowOfPegs(graphics, this.guess, this.cursorIndex);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                switch (this.phase) {
                    case 0:
                        switch (this.levelIndex) {
                            case 12: {
                                int x = 88;
                                // Each group crosses half the board. A leaving group starts one
                                // figure left of center and is clipped to the right half; an
                                // arriving group starts just outside the board's left edge, ends
                                // at the center and is clipped to the left half. Progress is
                                // frameCounter over cellWaitTicks, so halfway through a step an
                                // 88-pixel travel has covered 44 pixels.
                                int travel = this.boardWidth >> 1;
                                int sprite = 0;
                                switch (this.sequence[this.cursorIndex]) {
                                    case 0:
                                        x = 88 - this.iconSprites[0].width;
                                        travel += this.iconSprites[0].width;
                                        sprite = 1;
                                        graphics.setClip(88, 24, this.boardWidth >> 1, this.boardHeight);
                                        break;
                                    case 1: {
                                        int left = 88 - travel;
                                        int groupWidth = this.guess[this.cursorIndex] * this.iconSprites[0].width;
                                        travel += groupWidth;
                                        x = left - groupWidth;
                                        graphics.setClip(176 - this.boardWidth >> 1, 24, this.boardWidth >> 1,
                                                this.boardHeight);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                int drawX = x + (Game.fixedMul(travel << 8,
                                        Game.fixedDiv(this.frameCounter << 8, this.cellWaitTicks << 8)) >> 8);
                                for (int i = 0; i < this.guess[this.cursorIndex]; ++i) {
                                    this.iconSprites[sprite].drawClipped(graphics, drawX, 117);
                                    drawX += this.iconSprites[sprite].width;
                                }
                                // The house is drawn after the clip is reset, so it covers the
                                // figures.
                                graphics.setClip(0, 0, 176, 220);
                                this.drawHouse(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    case 1:
                    case 2:
                    case 5:
                        switch (this.levelIndex) {
                            case 0:
                                // Shows the operands and operator, followed by the digits typed so
                                // far.
                                Game.drawText(3, graphics, this.cells[0] + "" + operatorSymbols[this.choiceIndex] + ""
                                        + this.cells[1] + "=" + this.inputText, 88, 80, 3);
                                return;
                            case 2: {
                                int size = this.pegSprites[0].width;
                                this.drawCellsGrid(graphics, 4 + Game.difficulty, size);
                                String label = Game.texts[211];
                                int labelWidth = Game.textWidth(0, label);
                                int symbolWidth = this.symbolSprites[this.choiceIndex].width;
                                // The shift applies to the whole difference, centering the label,
                                // the symbol and " = ?" together as one line.
                                int x = 176 - symbolWidth - labelWidth - Game.textWidth(0, " = ?") >> 1;
                                Game.drawText(0, graphics, label, x, 190, 6);
                                int symbolX = x + labelWidth;
                                this.symbolSprites[this.choiceIndex].drawClipped(graphics, symbolX,
                                        190 - (this.symbolSprites[this.choiceIndex].height >> 1));
                                int answerX = symbolX + symbolWidth;
                                String shown = "?";
                                if (this.inputText.length() > 0) {
                                    shown = this.inputText;
                                }
                                Game.drawText(0, graphics, " = " + shown, answerX, 190, 6);
                                return;
                            }
                            case 3: {
                                graphics.setColor(this.highlightColor);
                                int centerY = panelY;
                                // Index of the selected corner's x value in the x,y pairs.
                                int selected = this.cursorIndex << 1;
                                int angle = this.placedCount;
                                int[] points = new int[this.cells.length];
                                for (int i = 0; i < points.length; ++i) {
                                    points[i] = this.cells[i];
                                }
                                if (angle != 0) {
                                    // rotate the shape around its center
                                    for (int i = 0; i < points.length; i += 2) {
                                        int rotatedX = Game.fixedMul(points[i], Game.cos(angle))
                                                - Game.fixedMul(points[i + 1], -Game.sin(angle));
                                        int rotatedY = Game.fixedMul(points[i], -Game.sin(angle))
                                                + Game.fixedMul(points[i + 1], Game.cos(angle));
                                        points[i] = rotatedX;
                                        points[i + 1] = rotatedY;
                                    }
                                }
                                // Drops the fixed-point fraction, leaving pixel offsets from the
                                // center at x 88 and y panelY.
                                for (int i = 0; i < points.length; ++i) {
                                    points[i] >>= 8;
                                }
                                for (int i = 0; i < points.length; i += 2) {
                                    if (this.pegSprites != null) {
                                        int half = this.pegSprites[0].width >> 1;
                                        this.pegSprites[0].drawClipped(graphics, 88 + points[i] - half,
                                                centerY + points[i + 1] - half);
                                    }
                                    if (i > 0) {
                                        graphics.drawLine(88 + points[i - 2], centerY + points[i - 1],
                                                88 + points[i], centerY + points[i + 1]);
                                    }
                                    if (i == selected) {
                                        graphics.drawRect(88 + points[i] - 2, centerY + points[i + 1] - 2, 4, 4);
                                    }
                                }
                                // Closes the outline from the last corner back to the first.
                                int length = points.length;
                                graphics.drawLine(88 + points[length - 2], centerY + points[length - 1],
                                        88 + points[0], centerY + points[1]);
                                drawPrompt(graphics, Game.texts[204], this.inputText);
                                return;
                            }
                            case 7: {
                                String shown = this.inputText;
                                if (this.inputText.length() == 0) {
                                    shown = "?";
                                }
                                Game.drawText(3, graphics, this.expressionText + "," + shown, 88, 80, 3);
                                return;
                            }
                            case 9:
                            case 10: {
                                int top = 24;
                                int left = 176 - this.boardWidth >> 1;
                                if (this.levelIndex == 10) {
                                    // With floorY at 100, the bar area starts at 24 + 19 = 43.
                                    top = 24 + (119 - this.floorY);
                                }
                                for (int i = 0; i < this.cells.length; i += 6) {
                                    int value = this.cells[i];
                                    int x = this.cells[i + 1];
                                    int y = this.cells[i + 2];
                                    if (this.levelIndex == 10) {
                                        // The * 100 / 100 terms cancel, so offsetY is the bar's
                                        // fixed-point y shifted right by 8, and the bar image is
                                        // drawn ending at that height.
                                        int offsetY = (y * 100 / 100 >> 8)
                                                + (this.floorY - this.floorY * 100 / 100);
                                        int offsetX = x >> 8;
                                        int spriteHeight = this.pegSprites[0].height;
                                        int half = spriteHeight >> 1;
                                        this.pegSprites[value % this.pegSprites.length].drawClipped(graphics,
                                                left + offsetX, top + offsetY - spriteHeight);
                                        Game.drawText(4, graphics, "" + value, left + offsetX + half,
                                                top + offsetY - half, 3);
                                    } else if (this.cells[i + 5] == 0
                                            || this.animTick % this.cells[i + 5] > this.cells[i + 5] >> 1) {
                                        // A nonzero period p shows the digit only while animTick %
                                        // p is above p / 2. With p 12 that is remainders 7 to 11,
                                        // five ticks in every twelve.
                                        Game.drawText(3, graphics, "" + value, left + x, top + y, 20);
                                    }
                                }
                                if (this.levelIndex == 9) {
                                    drawPrompt(graphics, Game.texts[206], this.inputText);
                                    return;
                                }
                                if (this.levelIndex == 10) {
                                    // The prompt matches subMode: one text when the largest top
                                    // speed is asked for, another for the smallest.
                                    if (this.subMode == 0) {
                                        drawPrompt(graphics, Game.texts[209], this.inputText);
                                        return;
                                    }
                                    drawPrompt(graphics, Game.texts[210], this.inputText);
                                    return;
                                }
                                return;
                            }
                            case 11: {
                                int centerY = panelY;
                                // Two clocks, one left and higher, the other right and lower. The
                                // answer is the difference between their hours.
                                this.drawClockHand(graphics, 45, centerY - 15, 96, this.cells[0]);
                                this.drawClockHand(graphics, 131, centerY + 11, 96, this.cells[1]);
                                drawPrompt(graphics, Game.texts[202], this.inputText);
                                return;
                            }
                            case 12:
                                this.drawHouse(graphics);
                                drawPrompt(graphics, Game.texts[203], this.inputText);
                                return;
                            case 14: {
                                // Each cell becomes a box step wide and rowHeight tall. Bit 1
                                // draws the rail down its left edge and bit 2 a rung along its
                                // bottom, and bits 8 and 4 recolor them while the result is shown.
                                // Rails reaching the last row are numbered from 1, left to right,
                                // the same numbering as choiceIndex.
                                int usableWidth = this.boardWidth - 20;
                                int step = usableWidth / this.gridSize;
                                int startX = (176 - step * this.gridSize >> 1) + 5;
                                int x = startX;
                                int y = 34;
                                int rowHeight = (this.boardHeight - 66 - 20) / this.rows;
                                int label = 0;
                                for (int row = 0; row < this.rows; ++row) {
                                    for (int column = 0; column < this.gridSize; ++column) {
                                        int cell = this.board[column + row * this.gridSize];
                                        if ((cell & 1) != 0) {
                                            graphics.setColor(11457741);
                                            if ((this.phase == 2 || this.phase == 5) && (cell & 8) != 0) {
                                                graphics.setColor(16773632);
                                            }
                                            graphics.drawLine(x, y, x, y + rowHeight);
                                            if (row == this.rows - 1) {
                                                ++label;
                                                Game.drawText(2, graphics, "" + label, x, y + rowHeight + 3, 17);
                                            }
                                        }
                                        if ((cell & 2) != 0) {
                                            graphics.setColor(11457741);
                                            if ((this.phase == 2 || this.phase == 5) && (cell & 4) != 0) {
                                                graphics.setColor(16773632);
                                            }
                                            graphics.drawLine(x, y + rowHeight, x + step, y + rowHeight);
                                        }
                                        if (column == this.cursorX && row == this.cursorY) {
                                            this.pegSprites[0].drawClipped(graphics,
                                                    x - (this.pegSprites[0].width >> 1), y);
                                        }
                                        x += step;
                                    }
                                    y += rowHeight;
                                    x = startX;
                                }
                                drawPrompt(graphics, Game.texts[205], this.inputText);
                                return;
                            }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
            case 3: {
                switch (this.phase) {
                    case 0:
                        switch (this.levelIndex) {
                            case 0:
                                // During the preview, level 0 shows the target, 15 pixels lower
                                // than the grid shown during play.
                                this.drawBoard(graphics, this.board, 15);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                    case 2:
                    case 5:
                        switch (this.levelIndex) {
                            case 0:
                                if (this.needsRedraw) {
                                    this.drawBoard(graphics, this.solution, 15);
                                }
                                return;
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                if (this.needsRedraw) {
                                    this.drawBoard(graphics, this.solution, 0);
                                    this.drawBoard(graphics, this.solution, 0);
                                    this.drawBoard(graphics, this.solution, 0);
                                    this.drawBoard(graphics, this.solution, 0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the screen for the current phase: the backdrop only when both redraw flags are set,
     * then the compact time header, the board picture and the timer bar, then the phase's content.
     * Puzzles that leave needsRepaint false get only the partial redraw done by drawBoard.
     */
    public final void paint(Graphics graphics) {
        if (this.needsRedraw && this.needsRepaint) {
            graphics.setClip(0, 0, 176, 220);
            Game.paintBackground(graphics);
        }
        if (compactMode && this.phase != 3) {
            this.headerHeight = 4 + Game.fontHeights[0] + 1;
            graphics.setClip(0, 0, 176, this.headerHeight);
            Game.paintBackground(graphics);
            // The time is drawn twice, one pixel apart in two fonts, which gives it a shadow.
            String timeText = Game.formatTime(this.finalScore, true, true);
            Game.drawText(0, graphics, timeText, 88, 5, 17);
            Game.drawText(2, graphics, timeText, 87, 4, 17);
            graphics.setClip(0, 0, 176, 220);
        }
        if (this.phase != 3) {
            if (this.needsRedraw && this.needsRepaint) {
                this.drawBoardAt(graphics, 176 - this.boardWidth >> 1, 24);
            }
            if (!compactMode) {
                this.backdrop.draw(graphics, 0, 0);
                graphics.setColor(3234130);
                // The bar is 131 pixels wide times countdown over maxTicks, so with half the time
                // left it is about 65 pixels.
                graphics.fillRect(20, 9,
                        Game.fixedMul(Game.fixedDiv(this.countdown << 8, this.maxTicks << 8), 131 << 8) >> 8, 5);
            }
        }
        if (this.phase == 3 && Game.marathon) {
            Game.formatText(212, new String[]{"" + (Game.stageIndex + 1)});
        }
        switch (this.phase) {
            case 0: {
                this.drawPlayfield(graphics);
                return;
            }
            case 1:
            case 2:
            case 5: {
                this.drawPlayfield(graphics);
                if (this.phase == 2) {
                    int dialogIdx = 0;
                    if (!this.won) {
                        dialogIdx = 1;
                    }
                    int dialogX = 176 - this.winIcons[dialogIdx].width >> 1;
                    int dialogY = 220 - this.winIcons[dialogIdx].height >> 1;
                    if (Game.gameId == 16
                            || Game.gameId == 17) {
                        graphics.setColor(16777215);
                        graphics.fillArc(dialogX, dialogY, this.winIcons[dialogIdx].height,
                                this.winIcons[dialogIdx].height, 0, 360);
                    }
                    // The result icon blinks: three ticks on, three off.
                    if (this.frameCounter % 6 < 3) {
                        this.winIcons[dialogIdx].drawClipped(graphics, dialogX, dialogY);
                    }
                    return;
                }
                if (this.phase == 5) {
                    // Shifts the frame by a small random offset each paint to make it shake.
                    int shakeX = Game.randomSigned(3);
                    int shakeY = Game.randomSigned(3);
                    if (Game.gameId == 16
                            || Game.gameId == 17) {
                        shakeX = 0;
                        shakeY = 0;
                    }
                    this.frameSprite.drawClipped(graphics, (176 - this.frameSprite.width >> 1) + shakeX,
                            (220 - this.frameSprite.height >> 1) + shakeY);
                    // The text is drawn at four one-pixel offsets in font 0, then once in font 2
                    // on top, giving it an outline.
                    Game.drawText(0, graphics, Game.texts[223], 88, 120, 3);
                    Game.drawText(0, graphics, Game.texts[223], 89, 120, 3);
                    Game.drawText(0, graphics, Game.texts[223], 88, 121, 3);
                    Game.drawText(0, graphics, Game.texts[223], 88, 119, 3);
                    Game.drawText(0, graphics, Game.texts[223], 87, 120, 3);
                    Game.drawText(2, graphics, Game.texts[223], 88, 120, 3);
                }
                break;
            }
            case 3: {
                Game.drawPanel(graphics, 3, 5, 170, 213, false);
                if (compactMode) {
                    int lineY = 111 - Game.fontHeights[3] - 10;
                    Game.drawText(0, graphics, Game.texts[190], 88, lineY, 3);
                    lineY += Game.fontHeights[3] + 10;
                    Game.drawText(3, graphics, Game.formatTime(this.finalScore, true, true), 88, lineY, 3);
                    lineY += Game.fontHeights[3] + 10;
                    Game.drawText(0, graphics, Game.texts[191], 88, lineY, 3);
                    return;
                }
                // The rank is shown only outside marathons, and only when the score reached at
                // least 20 percent.
                boolean showRank = !Game.marathon && this.rankIndex >= 0;
                int lineHeight = Game.fontHeights[0];
                int titleY = lineHeight + 5;
                String title;
                // A new record takes priority over the percentage-based titles.
                if (this.newRecord && !Game.marathon) {
                    title = Game.texts[194];
                } else if (this.percent >= 100) {
                    title = Game.texts[195];
                } else if (this.percent >= 80) {
                    title = Game.texts[196];
                } else if (this.percent >= 50) {
                    title = Game.texts[197];
                } else {
                    title = Game.texts[198];
                }
                graphics.setColor(16777215);
                graphics.fillRect(7, 9, 10, 10);
                this.scoreIcon.drawClipped(graphics, 13, titleY - (this.scoreIcon.height >> 1) + 4);
                Game.drawText(0, graphics, title, 88, titleY, 17);
                // Without a rank badge, the gauge moves down by half the badge height.
                int scoreY = titleY + lineHeight + (lineHeight >> 1);
                if (!showRank) {
                    scoreY += this.resultSprites[0].height >> 1;
                }
                Game.textWidth(3, "" + this.earnedPoints);
                this.scoreSprites[0].drawClipped(graphics, 176 - this.scoreSprites[0].width >> 1, scoreY);
                // fullFill is the gauge's inner height minus 20, scaled by the score ratio.
                // fillHeight grows with frameCounter up to 40 (10240 is 40 shifted by 8), so after
                // 20 frames half of it shows, revealed upward from 10 pixels above the gauge
                // bottom.
                int fullFill = Game.fixedMul(this.scoreAccum, this.scoreSprites[0].height - 20 << 8);
                // the fill rises over the first 40 frames
                int fillHeight = Game.fixedMul(Game.fixedDiv(Math.min(40, this.frameCounter) << 8, 10240),
                        fullFill) >> 8;
                graphics.setClip(0, scoreY + this.scoreSprites[0].height - fillHeight - 10, 176, fillHeight);
                this.scoreSprites[1].drawClipped(graphics, 176 - this.scoreSprites[0].width >> 1, scoreY);
                graphics.setClip(0, 0, 176, 220);
                Game.drawText(3, graphics, this.earnedPoints + "", 88,
                        scoreY + (this.scoreSprites[0].height >> 1), 3);
                int boxY = scoreY + (lineHeight + this.scoreSprites[1].height);
                graphics.setColor(14737632);
                int boxHeight = lineHeight * 3;
                graphics.fillRect(8, boxY, 160, boxHeight);
                graphics.setColor(16777215);
                graphics.fillRect(8, boxY + 1, 160, 1);
                graphics.fillRect(8, boxY + boxHeight - 2, 160, 1);
                int textY = boxY + (lineHeight >> 1);
                Game.drawText(0, graphics, Game.formatText(199, new String[]{"" + this.winCount}), 88, textY, 17);
                textY += lineHeight;
                Game.drawText(0, graphics, Game.formatText(200, new String[]{"" + this.lossCount}), 88, textY, 17);
                int rankY = textY + lineHeight + lineHeight;
                if (showRank) {
                    this.resultSprites[this.rankIndex].drawClipped(graphics,
                            176 - this.resultSprites[0].width >> 1, rankY);
                    int labelY = rankY + ((lineHeight >> 1) + this.resultSprites[0].height);
                    Game.drawText(0, graphics, Game.formatText(201, new String[]{rankNames[this.rankIndex]}), 88,
                            labelY, 17);
                }
                return;
            }
            case 4: {
                // Counts 3, 2, 1 while animTick runs from 0 to 50, never showing less than 1.
                int count = Math.max(1, 3 - this.animTick / 16);
                Game.menu.drawClipped(graphics, 0, 0);
                this.introSprites[0].draw(graphics, 10, 40);
                Game.drawText(3, graphics, "" + count, 61, 78, 3);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Sets color as the current color, then fills a rectangle of zero width and height at x, y.
     */
    private static void fillPoint(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 0, 0);
    }

    /**
     * Fills the 56-pixel strip at the bottom of the board area with color and draws a black
     * one-pixel line along its top.
     */
    private void drawBackground(Graphics graphics, int color) {
        int top = 24 + this.boardHeight - 56;
        graphics.setColor(color);
        graphics.fillRect(0, top, 176, 56);
        graphics.setColor(0);
        graphics.fillRect(0, top, 176, 1);
    }

    /**
     * Draws the board backdrop at x, always with its top at 24. It uses the level picture when
     * there is one, and otherwise, outside compact mode, flat fills chosen by game id.
     */
    private final void drawBoardAt(Graphics graphics, int x, int y) {
        int top = 24;
        if (this.levelSprite != null) {
            this.levelSprite.drawClipped(graphics, x, top);
        } else if (!compactMode) {
            switch (Game.gameId) {
                case 0:
                case 1:
                case 13: {
                    fillPoint(graphics, 3824762, x, top);
                    break;
                }
                case 2:
                case 7: {
                    fillPoint(graphics, 8639209, x, top);
                    graphics.setColor(13103871);
                    graphics.fillRect(0, top + 86, 176, top + 86);
                    graphics.setColor(16777215);
                    graphics.fillRect(5, top + 56
                            - (Game.fontHeights[3] >> 1) - 2, 166, Game.fontHeights[3] + 4);
                    break;
                }
                case 3: {
                    fillPoint(graphics, 2324811, x, top);
                    this.drawBackground(graphics, 16777215);
                    break;
                }
                case 6:
                case 15: {
                    fillPoint(graphics, 864867, x, top);
                    this.drawBackground(graphics, 16777215);
                    break;
                }
                case 10: {
                    fillPoint(graphics, 2324811, x, top);
                    break;
                }
                case 11: {
                    fillPoint(graphics, 10337716, x, top);
                    this.drawBackground(graphics, 16777215);
                    break;
                }
                case 9: {
                    fillPoint(graphics, 9358077, x, top);
                    graphics.setColor(11968369);
                    graphics.fillRect(0, top + 119, 176, top + 196);
                    this.drawBackground(graphics, 16777215);
                    break;
                }
                case 8: {
                    fillPoint(graphics, 16777215, x, top);
                    this.drawBackground(graphics, 16768460);
                    break;
                }
                case 4: {
                    fillPoint(graphics, 1788029, x, top);
                    graphics.setColor(558);
                    graphics.fillRect(10, top + 10, 156, 196 + top);
                    break;
                }
                case 14: {
                    fillPoint(graphics, 406393, x, top);
                    graphics.setColor(7052899);
                    graphics.fillRect(0, top + 93
                                    + this.iconSprites[0].height, 176,
                            110);
                    this.drawBackground(graphics, 16777215);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fills width by height at x, y and outlines it one pixel outside. Because MIDP drawRect
     * covers width + 1 pixels, the outline starting at x - 1 wraps the fill exactly.
     */
    public static final void drawFramedRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(borderColor);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Steps the preview: every cellWaitTicks calls, cursorIndex moves on, and after the last step
     * it returns to 0 and play begins. For a three-step sequence with a wait of 18 that is 18
     * blank ticks at -1 plus 54 for the steps; levels that start at 0 skip the blank part.
     */
    private void advanceCursor() {
        ++this.frameCounter;
        if (this.frameCounter == this.cellWaitTicks) {
            this.frameCounter = 0;
            ++this.cursorIndex;
            if (this.cursorIndex == this.sequence.length) {
                this.cursorIndex = 0;
                Game.clearKeys();
                this.phase = 1;
            }
        }
    }

    /**
     * True only when every slot matches. An unfilled -1 slot never equals a sequence value, so a
     * partial entry fails.
     */
    private boolean isGuessCorrect() {
        boolean correct = true;
        for (int i = 0; i < this.guess.length; ++i) {
            if (this.guess[i] == this.sequence[i])
                continue;
            correct = false;
            break;
        }
        return correct;
    }

    /**
     * Draws values as white 25-pixel boxes on a 28-pixel pitch, centered on the screen at y 40,
     * and fills the first visible ones that hold a value. With four values the first box starts at
     * (176 - 112) / 2 + 2 = 34 and is drawn from 33.
     */
    private void drawRowOfPegs(Graphics graphics, int[] values, int visible) {
        int x = (176 - values.length * 28 >> 1) + 2;
        for (int i = 0; i < values.length; ++i) {
            drawFramedRect(graphics, x - 1, 40, 25, 25, 16777215, 16777215);
            if (i < visible && values[i] >= 0) {
                switch (this.levelIndex) {
                    case 0: {
                        graphics.setColor(shuffledPalette[values[i]]);
                        graphics.fillRect(x - 1, 40, 25, 25);
                        break;
                    }
                    case 1:
                    case 3: {
                        this.pegSprites[values[i]].drawClipped(graphics, x + 12
                                        - (this.pegSprites[values[i]].width
                                        >> 1), 53
                                - (this.pegSprites[values[i]].height
                                >> 1));
                        break;
                    }
                    default:
                        break;
                }
            }
            x += 28;
        }
    }

    /**
     * Builds a typed-answer round for family 2. It clears the input, generates the level's cells
     * and helper values, then stores computeAnswer's result in answer; several levels draw again
     * until the round differs from lastRound.
     */
    private void initRound() {
        this.inputLength = 0;
        this.inputText = "";
        this.inputDigits = new String[5];
        for (int i = 0; i < this.inputDigits.length; ++i) {
            this.inputDigits[i] = "";
        }
        this.timerBase = 100;
        this.highlightColor = 0;
        this.cells = new int[2];
        this.typedAnswer = Integer.MIN_VALUE;
        this.choiceIndex = Game.randomInt(4);
        this.cursorIndex = -1;
        // Default preview wait; the house level replaces it with its own timing.
        this.cellWaitTicks = 20 - this.attempts;
        switch (this.levelIndex) {
            case 0: {
                if (Game.difficulty == 0) {
                    this.choiceIndex = Game.randomInt(3);
                }
                switch (this.choiceIndex) {
                    case 0: {
                        this.cells[0] = Game.randomInt(10 * (1 + Game.difficulty));
                        this.cells[1] = Game.randomInt(10 * (1 + Game.difficulty));
                        break;
                    }
                    case 1: {
                        this.cells[0] = Game.randomInt(20 * (1 + Game.difficulty));
                        // The second operand is drawn from a range bounded by the first operand
                        // minus one.
                        this.cells[1] = Game.randomInt(this.cells[0] - 1);
                        break;
                    }
                    case 2: {
                        this.cells[0] = Game.randomInt(10 * (1 + Game.difficulty));
                        this.cells[1] = Game.randomInt(10);
                        // On difficulty 2 a multiplier of 0 or 1 is drawn again.
                        if (Game.difficulty == 2) {
                            while (this.cells[1] == 0 || this.cells[1] == 1) {
                                this.cells[1] = Game.randomInt(10);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Starting both operands at 1 forces a draw. The outer loop rejects a
                        // divisor of 1 or one equal to the dividend, and the inner loop redraws
                        // the divisor until it divides evenly, for example 42 and 7 giving 6.
                        this.cells[0] = 1;
                        this.cells[1] = 1;
                        // pick a divisor that leaves no remainder
                        while (this.cells[1] == 1 || this.cells[1] == this.cells[0]) {
                            this.cells[0] = Game.randomInt(100 * (1 + Game.difficulty));
                            this.cells[1] = Game.randomInt(100 * (1 + Game.difficulty)) + 1;
                            while (this.cells[0] % this.cells[1] != 0) {
                                this.cells[1] = Game.randomInt(100 * (1 + Game.difficulty)) + 1;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                // Counts how often one of 3 symbol kinds (difficulty 0) or 4 kinds appears in 16,
                // 20 or 24 cells. Drawn with 4 + difficulty columns, that is always four rows.
                int kinds = 4;
                if (Game.difficulty == 0) {
                    kinds = 3;
                }
                this.choiceIndex = Game.randomInt(kinds);
                this.cells = new int[16 + (Game.difficulty << 2)];
                for (int i = 0; i < this.cells.length; ++i) {
                    this.cells[i] = Game.randomInt(kinds);
                }
                break;
            }
            case 3: {
                this.answer = this.lastRound;
                this.highlightColor = 16770720;
                // The corner count is drawn again until it differs from the previous round's.
                while (this.answer == this.lastRound) {
                    this.answer = 3 + Game.randomInt(4 * (Game.difficulty + 1));
                    if (Game.difficulty == 2) {
                        this.answer = 4 + Game.randomInt(7);
                    }
                }
                int angleStep = 0;
                this.lastRound = this.answer;
                if (Game.difficulty == 2) {
                    // Random corners must differ by at least 10 pixels (2560 is 10 shifted by 8)
                    // in x or in y from every earlier corner.
                    this.cells = new int[this.answer << 1];
                    for (int i = 0; i < this.cells.length; i += 2) {
                        boolean tooClose = true;
                        while (tooClose) {
                            this.cells[i] = Game.randomInt(this.boardWidth) << 8;
                            this.cells[i + 1] = Game.randomInt(panelHeight) << 8;
                            tooClose = false;
                            for (int j = 0; j < i; j += 2) {
                                if (i != j && Math.abs(this.cells[i] - this.cells[j]) < 2560
                                        && Math.abs(this.cells[i + 1] - this.cells[j + 1]) < 2560) {
                                    tooClose = true;
                                }
                            }
                        }
                    }
                } else {
                    // Walks around a regular polygon from the origin. Each edge is 100 pixels
                    // (25600 is 100 shifted by 8), and the direction turns by 360 / answer each
                    // time, for example 72 for a pentagon.
                    angleStep = 360 / this.answer;
                    int angle = 0;
                    this.cells = new int[this.answer << 1];
                    for (int i = 2; i < this.cells.length; i += 2) {
                        int stepX = Game.fixedMul(25600, Game.sin(angle));
                        int stepY = Game.fixedMul(25600, Game.cos(angle));
                        this.cells[i] = this.cells[i - 2] + stepX;
                        this.cells[i + 1] = this.cells[i - 1] + stepY;
                        angle += angleStep;
                    }
                }
                // scale the shape into a 75 pixel box centered on the origin
                int[] points = this.cells;
                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (int i = 0; i < points.length; ++i) {
                    if (i % 2 == 0) {
                        minX = Math.min(minX, points[i]);
                        maxX = Math.max(maxX, points[i]);
                    } else {
                        minY = Math.min(minY, points[i]);
                        maxY = Math.max(maxY, points[i]);
                    }
                }
                // 19200 and 9600 are 75 and 37.5 shifted by 8. Both axes are stretched to 75
                // pixels and shifted to span -37.5 to 37.5, so the shape sits around the origin
                // that the drawing rotates about.
                int width = maxX - minX;
                int height = maxY - minY;
                int scaleX = Game.fixedDiv(19200, width);
                int scaleY = Game.fixedDiv(19200, height);
                for (int i = 0; i < points.length; ++i) {
                    if (i % 2 == 0) {
                        points[i] -= minX;
                        points[i] = Game.fixedMul(points[i], scaleX) - 9600;
                    } else {
                        points[i] -= minY;
                        points[i] = Game.fixedMul(points[i], scaleY) - 9600;
                    }
                }
                int angle = -90;
                // -5120 is 20 pixels. Even corners move along an angle that starts at -90 and
                // steps by angleStep, while odd corners stay put, so the corner count and the
                // answer do not change.
                if (Game.difficulty < 2 && this.answer > 6 && this.answer % 2 == 0) {
                    // pull every other corner inwards to form a star
                    for (int i = 0; i < this.cells.length; i += 2) {
                        int radius = 0;
                        if (i / 2 % 2 == 0) {
                            radius = -5120;
                        }
                        int shiftX = Game.fixedMul(radius, Game.sin(angle));
                        int shiftY = Game.fixedMul(radius, Game.cos(angle));
                        this.cells[i] += shiftX;
                        this.cells[i + 1] += shiftY;
                        angle += angleStep;
                    }
                }
                break;
            }
            case 7: {
                this.cells = new int[1];
                int start = 0;
                int add = 0;
                int factor = 0;
                int key;
                // Draws a start, an added step and a factor until start + factor + add differs
                // from the previous key. Each term is the previous one times (1 + factor) plus
                // add: difficulty 0 gives an arithmetic run, and higher difficulties multiply.
                // Start 2 with factor 3 shows 2, 8, 32 and expects 128.
                for (key = this.lastRound; this.lastRound == key; key = start + factor + add) {
                    switch (Game.difficulty) {
                        case 0: {
                            start = 1 + Game.randomInt(2);
                            add = 1 + Game.randomInt(10);
                            break;
                        }
                        case 1: {
                            start = 1 + Game.randomInt(5);
                            factor = 2 + Game.randomInt(3);
                            break;
                        }
                        case 2: {
                            start = 3 + Game.randomInt(4);
                            factor = 3 + Game.randomInt(4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.lastRound = key;
                this.sequence = new int[3];
                this.sequence[0] = start;
                this.expressionText = "" + start;
                for (int i = 1; i < 3; ++i) {
                    this.sequence[i] = this.sequence[i - 1]
                            + add + this.sequence[i - 1] * factor;
                    this.expressionText = this.expressionText + "," + this.sequence[i];
                }
                this.cells[0] = this.sequence[2] + add
                        + this.sequence[2] * factor;
                break;
            }
            case 9: {
                // Places 3 to 6 digits, plus 3 per difficulty level, six ints each. The answer
                // sums only the moving digits, and more digits move as attempts grow; each moving
                // digit's speed is drawn until at least one component is nonzero.
                this.choiceIndex = 3 + Game.randomInt(4) + Game.difficulty * 3;
                this.cells = new int[this.choiceIndex * 6];
                int moving = 0;
                int speed = 3 + Game.difficulty;
                switch (Game.difficulty) {
                    case 0: {
                        moving = Math.min(3, this.attempts + 1) + Game.randomInt(2);
                        break;
                    }
                    case 1: {
                        moving = Math.min(4, this.attempts + 1) + Game.randomInt(3);
                        break;
                    }
                    case 2: {
                        moving = Math.min(5, this.attempts + 1) + Game.randomInt(3);
                        break;
                    }
                    default:
                        break;
                }
                for (int i = 0; i < this.cells.length; i += 6) {
                    this.cells[i] = Game.randomInt(10);
                    this.cells[i + 1] = Game.randomInt(this.boardWidth - this.boardWidth / 3);
                    this.cells[i + 2] = Game.randomInt(this.boardHeight - 56 - Game.fontHeights[3]);
                    if (moving > 0) {
                        --moving;
                        while (Math.abs(this.cells[i + 3]) < 1 && Math.abs(this.cells[i + 4]) < 1) {
                            this.cells[i + 3] = Game.randomSigned(speed);
                            this.cells[i + 4] = Game.randomSigned(speed);
                        }
                    } else {
                        this.cells[i + 3] = 0;
                        this.cells[i + 4] = 0;
                        // On difficulty 2, one still digit in three blinks with a period near 12
                        // ticks.
                        if (this.levelIndex == 9 && Game.randomInt(3) == 0 && Game.difficulty == 2) {
                            this.cells[i + 5] = 12 + Game.randomSigned(6);
                        }
                    }
                }
                // When two neighbouring records share an x or a y, the earlier one is nudged 5
                // pixels along both axes.
                for (int i = 6; i < this.cells.length; i += 6) {
                    if (this.cells[i - 6 + 1] == this.cells[i + 1] || this.cells[i - 6 + 2] == this.cells[i + 2]) {
                        this.cells[i - 6 + 1] += 5;
                        this.cells[i - 6 + 2] += 5;
                    }
                }
                break;
            }
            case 10: {
                // Difficulty 0 with 0 attempts gives min(5, 2) = 2 bars; difficulty 2 reaches the
                // cap of 9 bars at 6 attempts. There are always at least 2 bars, so count - 1
                // below is never 0.
                int count = Math.min(Math.min(9, (Game.difficulty / 2 + 1) * 5),
                        2 + Math.max(0, this.attempts - 1 + Game.difficulty));
                this.cells = new int[count * 6];
                this.subMode = 0;
                if (Game.difficulty == 2 || Game.difficulty == 1) {
                    this.subMode = Game.randomInt(2);
                }
                this.floorY = 100;
                // regenerate until all bounce speeds differ clearly
                while (true) {
                    // Top speeds must differ pairwise by at least 64, a quarter pixel per tick, so
                    // one bar is clearly the fastest or the slowest. The all-zero first pass
                    // always fails, which forces generation.
                    boolean spaced = true;
                    for (int i = 0; i < this.cells.length; i += 6) {
                        for (int j = 0; j < this.cells.length; j += 6) {
                            if (i != j && Math.abs(this.cells[i + 3] - this.cells[j + 3]) < 64) {
                                spaced = false;
                            }
                        }
                    }
                    if (spaced) {
                        break;
                    }
                    this.cells = new int[count * 6];
                    int fastest = 0;
                    int slowest = Integer.MAX_VALUE;
                    for (int i = 0; i < this.cells.length; i += 6) {
                        int index = i / 6;
                        this.cells[i] = i / 6 + 1;
                        int spriteWidth = this.pegSprites[0].width;
                        // The shift applies to the whole sum, so the bars are spread evenly
                        // between one image width from each side, in fixed point.
                        this.cells[i + 1] = index * ((this.boardWidth - (spriteWidth << 1)) / (count - 1))
                                - (this.pegSprites[0].width >> 1) + spriteWidth << 8;
                        this.cells[i + 2] = Game.randomInt(this.floorY << 8) / 2;
                        // Top speeds run from 1024 to 2303 in fixed point, that is 4 to just under
                        // 9 pixels per tick.
                        this.cells[i + 3] = 1024 + Game.randomInt(1280);
                        if (this.subMode == 0) {
                            if (fastest < this.cells[i + 3]) {
                                fastest = this.cells[i + 3];
                                this.choiceIndex = index + 1;
                            }
                        } else if (slowest > this.cells[i + 3]) {
                            slowest = this.cells[i + 3];
                            this.choiceIndex = index + 1;
                        }
                        if (Game.difficulty > 0 || this.attempts > 6) {
                            this.cells[i + 5] = Game.randomSigned(3) << 8;
                        }
                    }
                }
                // Runs 50 steps so the bars are already in motion when play starts.
                for (int i = 0; i < 50; ++i) {
                    this.moveBars();
                }
                break;
            }
            case 11: {
                this.cells = new int[2];
                // First hour 1 to 6; the second is 1 to range hours later. For example, 4 and a
                // draw of 2 give 7, with answer 3.
                this.cells[0] = 1 + Game.randomInt(6);
                int range = 0;
                switch (Game.difficulty) {
                    case 0: {
                        range = 3;
                        break;
                    }
                    case 1: {
                        range = 8;
                        break;
                    }
                    case 2: {
                        range = 11;
                        break;
                    }
                    default:
                        break;
                }
                this.cells[1] = this.cells[0] + 1 + Game.randomInt(range);
                break;
            }
            case 12: {
                this.cursorIndex = 0;
                // Difficulty 0 with 0 attempts gives 20 + 9 = 29 ticks per step. Difficulty 2 with
                // 10 attempts would give 13, which is raised to the minimum of 15.
                this.cellWaitTicks = 20 - Math.min(10, this.attempts) + (3 - Game.difficulty) * 3;
                this.cellWaitTicks = Math.max(this.cellWaitTicks, 15);
                // (difficulty + 1) << 1 bounds the random extra steps, and the step count is then
                // held between 1 and 7.
                int length = Game.difficulty + Math.min(2, this.attempts) + Game.randomInt(Game.difficulty + 1 << 1);
                if (Game.difficulty == 0 && this.attempts > 3) {
                    ++length;
                }
                this.sequence = new int[Math.max(1, Math.min(7, length))];
                this.guess = new int[this.sequence.length];
                this.cells = new int[this.sequence.length];
                this.choiceIndex = 1 + Game.randomInt(3);
                this.sequence[0] = 1;
                this.guess[0] = this.choiceIndex;
                this.cells[0] = this.choiceIndex;
                for (int i = 1; i < this.sequence.length; ++i) {
                    // A leaving group takes from 1 up to everyone inside, and with fewer than 2
                    // inside the step is forced to be an arrival, so the total never drops below
                    // 0.
                    this.sequence[i] = Game.randomInt(2);
                    if (this.choiceIndex < 2) {
                        this.sequence[i] = 1;
                    }
                    switch (this.sequence[i]) {
                        case 0: {
                            this.guess[i] = 1 + Game.randomInt(this.cells[i - 1]);
                            this.choiceIndex -= this.guess[i];
                            break;
                        }
                        case 1: {
                            this.guess[i] = 1 + Game.randomInt(3);
                            this.choiceIndex += this.guess[i];
                            break;
                        }
                        default:
                            break;
                    }
                    this.cells[i] = this.choiceIndex;
                }
                break;
            }
            case 14: {
                // startColumn 0 and choiceIndex 1 make the loop condition true, so the ladder is
                // built at least once.
                int startColumn = 0;
                this.choiceIndex = 1;
                // rebuild the ladder until the path does not end where it started
                while (startColumn == this.choiceIndex - 1) {
                    this.gridSize = 17;
                    this.rows = 10;
                    // At least 3 rails; spacing is 17 / (lines - 1), so three rails sit at columns
                    // 0, 8 and 16.
                    int lines = Math.max(3, (1 + Game.difficulty << 1) + Game.randomInt(4));
                    this.board = new int[this.gridSize * this.rows];
                    int x = 0;
                    int[] columns = new int[lines];
                    int spacing = this.gridSize / (lines - 1);
                    for (int i = 0; i < lines; ++i) {
                        for (int row = 0; row < this.rows; ++row) {
                            this.board[x + row * this.gridSize] = 1;
                        }
                        columns[i] = x;
                        x += spacing;
                    }
                    int extra = 2 * Game.difficulty;
                    switch (Game.difficulty) {
                        case 0: {
                            extra += this.attempts / 5;
                            break;
                        }
                        case 1: {
                            extra += 5;
                            extra += this.attempts / 2;
                            break;
                        }
                        case 2: {
                            extra += 6;
                            extra += this.attempts;
                            break;
                        }
                        default:
                            break;
                    }
                    int rungs = lines + Game.randomInt(extra);
                    for (int i = 0; i < rungs; ++i) {
                        // A rung starts at a rail other than the last and sets bit 2 on the cells
                        // up to the next rail, in a row other than the first and last. It is
                        // refused when a rung already ends at this rail or starts at the next one
                        // in that row, so no two rungs meet at a rail; a refused rung is retried.
                        int column = columns[Game.randomInt(columns.length - 1)];
                        int row = 1 + Game.randomInt(this.rows - 2);
                        boolean leftRung = false;
                        if (column > 0) {
                            leftRung = (this.board[column - 1 + row * this.gridSize] & 2) != 0;
                        }
                        boolean rightRung = (this.board[column + spacing + row * this.gridSize] & 2) != 0;
                        if (!leftRung && !rightRung) {
                            for (int k = 0; k < spacing; ++k) {
                                this.board[column + k + row * this.gridSize] |= 2;
                            }
                        } else {
                            --i;
                        }
                    }
                    startColumn = Game.randomInt(columns.length);
                    this.cursorX = columns[startColumn];
                    this.cursorY = 0;
                    this.solving = true;
                    // Walks the path from the top without marking it. The 1-based index of the
                    // rail it ends on becomes the answer.
                    while (this.cursorY < this.rows - 1) {
                        this.moveCursorAlongPath();
                    }
                    this.solving = false;
                    for (int i = 0; i < columns.length; ++i) {
                        if (this.cursorX == columns[i]) {
                            this.choiceIndex = i + 1;
                        }
                    }
                    this.cursorY = 0;
                    this.cursorX = columns[startColumn];
                    lastDirection = -1;
                }
                break;
            }
            default:
                break;
        }
        this.answer = this.computeAnswer();
    }

    /**
     * Derives the expected number from the data initRound just built. Levels 10, 12 and 14 already
     * put it in choiceIndex during generation. Level 9 counts only records with a nonzero speed,
     * and the shape's answer is its corner count, half of cells.length.
     */
    private int computeAnswer() {
        switch (this.levelIndex) {
            case 0: {
                switch (this.choiceIndex) {
                    case 0: {
                        return this.cells[0]
                                + this.cells[1];
                    }
                    case 1: {
                        return this.cells[0]
                                - this.cells[1];
                    }
                    case 2: {
                        return this.cells[0]
                                * this.cells[1];
                    }
                    case 3: {
                        return this.cells[0]
                                / this.cells[1];
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 2: {
                int count = 0;
                for (int i = 0; i < this.cells.length; ++i) {
                    if (this.cells[i] != this.choiceIndex)
                        continue;
                    ++count;
                }
                return count;
            }
            case 3: {
                return this.cells.length
                        >> 1;
            }
            case 7: {
                return this.cells[0];
            }
            case 9: {
                int sum = 0;
                for (int i = 0; i < this.cells.length; i += 6) {
                    if (this.cells[i + 3] == 0 && this.cells[i
                            + 4] == 0)
                        continue;
                    sum += this.cells[i];
                }
                return sum;
            }
            case 10:
            case 12:
            case 14: {
                return this.choiceIndex;
            }
            case 11: {
                return this.cells[1] - this.cells[0];
            }
            default:
                return 0;
        }
    }

    /**
     * True when the parsed entry equals the answer; while nothing is typed, typedAnswer is
     * Integer.MIN_VALUE.
     */
    private boolean isAnswerReached() {
        if (this.answer == this.typedAnswer) {
            return true;
        }
        return false;
    }

    private void moveBars() {
        // Steps every bar once. Vertical speed gains gravity up to its top speed and is reflected
        // at the floor, and the horizontal drift bounces between 0 and the board width minus the
        // bar image.
        for (int i = 0; i < this.cells.length; i += 6) {
            this.cells[i + 2] += this.cells[i
                    + 4];
            // Each tick adds 0.5 pixel (128) of gravity, capped at this bar's top speed. Reaching
            // the floor at floorY reverses the velocity.
            this.cells[i + 4] += 128;
            this.cells[i + 4] = Math.min(this.cells[i + 3], this.cells[i + 4]);
            if (this.cells[i + 2] >= this.floorY << 8) {
                this.cells[i + 2] = this.floorY << 8;
                this.cells[i + 4] = -this.cells[i + 4];
            }
            this.cells[i + 1] += this.cells[i
                    + 5];
            // The right limit is (boardWidth - image width) shifted left by 8, in the same fixed
            // point as x.
            if (this.cells[i + 1] >= this.boardWidth - this.pegSprites[0].width << 8) {
                this.cells[i + 1] = this.boardWidth - this.pegSprites[0].width << 8;
                this.cells[i + 5] = -this.cells[i + 5];
                continue;
            }
            if (this.cells[i + 1] >= 0) continue;
            this.cells[i + 1] = 0;
            this.cells[i + 5] = -this.cells[i + 5];
        }
    }

    /**
     * Moves the walker one cell: right when possible, else left, else down, never reversing a
     * sideways move. Along a rung it reaches the next rail, where the empty cell beyond stops it,
     * and it then goes down.
     */
    private void moveCursorAlongPath() {
        boolean moved = false;
        if (this.cursorX < this.gridSize - 1 && this.board[this.cursorX + 1
                + this.cursorY * this.gridSize]
                != 0 && lastDirection != 0) {
            lastDirection = 2;
            ++this.cursorX;
            moved = true;
        }
        if (this.cursorX > 0 && !moved && this.board[this.cursorX - 1
                + this.cursorY * this.gridSize]
                != 0 && lastDirection != 2) {
            lastDirection = 0;
            --this.cursorX;
            moved = true;
        }
        if (this.cursorY < this.rows - 1 && !moved && this.board[this.cursorX
                + (this.cursorY + 1) * this.gridSize]
                != 0) {
            lastDirection = 3;
            ++this.cursorY;
            moved = true;
        }
        if (this.solving || !moved)
            return;
        // mark the visited path so it can be highlighted
        if (lastDirection == 3) {
            this.board[this.cursorX + this.cursorY * this.gridSize] = this.board[this.cursorX + this.cursorY
                    * this.gridSize] | 8;
        }
        if (lastDirection != 3 || (this.board[this.cursorX + this.cursorY * this.gridSize]
                & 2) != 0) {
            this.board[this.cursorX + this.cursorY * this.gridSize] = this.board[this.cursorX + this.cursorY
                    * this.gridSize] | 4;
        }
    }

    /**
     * Draws cells as a grid with the given number of columns, size + 3 pixels apart, centered on x
     * 88 and on panelY.
     */
    private void drawCellsGrid(Graphics graphics, int columns, int size) {
        int half = size / 2;
        int count = this.cells.length;
        int startX = 88 - ((size + 3) * (columns - 1) >> 1);
        int x = startX;
        int step = size + 3;
        int rowCount = count / columns;
        // The frequency grid recenters the static panelY on the board middle.
        if (this.levelIndex == 3) {
            panelY = 24 + (this.boardHeight >> 1);
        }
        int y = panelY - (rowCount * step >> 1);
        for (int i = 0; i < count; ++i) {
            if (this.levelIndex != 2 && this.levelIndex != 3) {
                graphics.setColor(palette[this.cells[i]]);
                graphics.fillArc(x - half, y - half, size,
                        size, 0, 360);
            } else {
                this.pegSprites[this.cells[i]].drawClipped(graphics, x - half,
                        y);
            }
            x += size + 3;
            if ((i + 1) % columns != 0)
                continue;
            y += step;
            x = startX;
        }
    }

    /**
     * Draws one clock: a dial when there is no level picture, a fixed upright hand 36 pixels long,
     * and an hour hand 24 pixels long (6144 is 24 shifted by 8). Each line is drawn first in a
     * lighter color offset by one pixel, then in black.
     */
    private void drawClockHand(Graphics graphics, int x, int y, int size, int hour) {
        x--;
        if (this.levelSprite == null) {
            graphics.setColor(16777215);
            graphics.fillArc(x - 49, y - 49, 99, 99, 0, 360);
            graphics.setColor(8421504);
            graphics.drawArc(x - 49, y - 49, 99, 99, 0, 360);
            graphics.setColor(0);
            for (int i = 0; i < 12; ++i) {
                int markAngle = i * 30;
                graphics.fillRect(x + (Game.fixedMul(12416, Game.sin(markAngle)) >> 8) - 1,
                        y + (Game.fixedMul(12416, Game.cos(markAngle)) >> 8) - 1, 2, 2);
            }
        }
        // With Game.sin and Game.cos taking degrees, as the 30-per-hour step implies, angle 180 -
        // hour * 30 points hour 3 right and hour 6 down. placedCount turns the hand on from there.
        int angle = 180 - hour * 30 - this.placedCount;
        int handX = Game.fixedMul(Game.sin(angle), 6144) >> 8;
        int handY = Game.fixedMul(Game.cos(angle), 6144) >> 8;
        graphics.setColor(12303291);
        graphics.drawLine(x + 1, y - 36, x + 1, y);
        graphics.drawLine(x, y + 1, x + handX, y + handY + 1);
        graphics.drawLine(x + 1, y, x + handX + 1, y + handY);
        graphics.setColor(0);
        graphics.drawLine(x, y - 36, x, y);
        graphics.drawLine(x, y, x + handX, y + handY);
    }

    /**
     * Centers the house one pixel left of the screen middle at y 117, the same line the figures
     * walk on.
     */
    private void drawHouse(Graphics graphics) {
        this.houseSprite.drawClipped(
                graphics,
                (176 - this.houseSprite.width >> 1) - 1,
                117);
    }

    /**
     * Shows prefix followed by the typed digits, or "?" while nothing is typed, centered at x 88
     * on y 190.
     */
    private static void drawPrompt(Graphics graphics, String prefix, String suffix) {
        String output = new String(prefix);
        if (suffix.length() == 0) {
            output = output + "?";
        } else {
            output = output + suffix;
        }
        Game.drawText(0, graphics,
                output, 88, 190, 3);
    }

    /**
     * On level 5 the player's digits are checked against the clues; every other grid is solved
     * when solution equals board cell by cell.
     */
    private boolean isSolved() {
        if (this.levelIndex == 5) {
            // every run must add up to its clue without repeating a digit
            for (int column = 0; column < this.gridSize; ++column) {
                for (int row = 0; row < this.rows; ++row) {
                    int index = column + row * this.gridSize;
                    if (rowClues[index] > 0) {
                        // Eleven counters, so any digit the player can enter indexes a counter.
                        int[] used = new int[11];
                        int remaining = rowClues[index];
                        int offset = 1;
                        while (true) {
                            int cell = column + offset + row * this.gridSize;
                            // A run ends at the grid edge or at the next blocked cell; an empty
                            // cell inside it means not solved.
                            if (column + offset == this.gridSize || this.locks[cell] == 2) {
                                break;
                            }
                            if (this.solution[cell] == 0) {
                                return false;
                            }
                            int value = this.solution[cell];
                            remaining -= value;
                            used[value]++;
                            ++offset;
                        }
                        if (remaining != 0) {
                            return false;
                        }
                        for (int i = 0; i < used.length; ++i) {
                            if (used[i] > 1) {
                                return false;
                            }
                        }
                    }
                    if (colClues[index] > 0) {
                        int[] used = new int[11];
                        int remaining = colClues[index];
                        int offset = 1;
                        while (true) {
                            int cell = column + (row + offset) * this.gridSize;
                            if (row + offset == this.rows || this.locks[cell] == 2) {
                                break;
                            }
                            if (this.solution[cell] == 0) {
                                return false;
                            }
                            int value = this.solution[cell];
                            remaining -= value;
                            used[value]++;
                            ++offset;
                        }
                        if (remaining != 0) {
                            return false;
                        }
                        for (int i = 0; i < used.length; ++i) {
                            if (used[i] > 1) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
        for (int i = 0; i < this.board.length; ++i) {
            if (this.board[i] == this.solution[i])
                continue;
            return false;
        }
        return true;
    }

    /**
     * Moves the gap at cursorX, cursorY one cell in direction 0 right, 1 down, 2 left or 3 up, by
     * pulling that neighbour's tile into it. At an edge nothing happens. Only solution changes,
     * and the grid is treated as square.
     */
    private void moveTile(int direction) {
        switch (direction) {
            case 0: {
                if (this.cursorX < this.gridSize - 1) {
                    int tile = this.solution[this.cursorX + 1
                            + this.cursorY * this.gridSize];
                    this.solution[this.cursorX + 1
                            + this.cursorY * this.gridSize] = -1;
                    this.solution[this.cursorX + this.cursorY * this.gridSize] = tile;
                    ++this.cursorX;
                    break;
                }
                break;
            }
            case 1: {
                if (this.cursorY < this.gridSize - 1) {
                    int tile = this.solution[this.cursorX + (this.cursorY + 1) * this.gridSize];
                    this.solution[this.cursorX + (this.cursorY + 1) * this.gridSize] = -1;
                    this.solution[this.cursorX + this.cursorY * this.gridSize] = tile;
                    ++this.cursorY;
                    break;
                }
                break;
            }
            case 2: {
                if (this.cursorX > 0) {
                    int tile = this.solution[this.cursorX - 1
                            + this.cursorY * this.gridSize];
                    this.solution[this.cursorX - 1
                            + this.cursorY * this.gridSize] = -1;
                    this.solution[this.cursorX + this.cursorY * this.gridSize] = tile;
                    --this.cursorX;
                    break;
                }
                break;
            }
            case 3: {
                if (this.cursorY > 0) {
                    int tile = this.solution[this.cursorX + (this.cursorY - 1) * this.gridSize];
                    this.solution[this.cursorX + (this.cursorY - 1) * this.gridSize] = -1;
                    this.solution[this.cursorX + this.cursorY * this.gridSize] = tile;
                    --this.cursorY;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies one tick of grid input: cursor moves from held keys, digit entry on levels 4 and 5,
     * wrapping, the pairs board's hide timers, and the fire key's action for the level. It ends by
     * clearing the keys and the repeat timer, so each call acts on one key state.
     */
    private void handleInput() {
        // On other levels the direction keys always move the cursor. On levels 4 and 5 a digit key
        // with hintMode 1 goes to digit entry instead, and while choiceIndex is 1 the cursor stays
        // put and only digits are taken.
        if (this.levelIndex != 4 && this.levelIndex != 5
                || this.choiceIndex != 1 && (hintMode != 1 || Game.keyCode <= 48 || Game.keyCode >= 58)) {
            if (hintMode != 1 || Game.keyCode <= 48 || Game.keyCode >= 58
                    || this.levelIndex != 4 && this.levelIndex != 5) {
                if (Game.isKeyRepeated(1)) {
                    --this.cursorY;
                    this.needsRedraw = true;
                } else if (Game.isKeyRepeated(2)) {
                    ++this.cursorY;
                    this.needsRedraw = true;
                } else if (Game.isKeyRepeated(8)) {
                    ++this.cursorX;
                    this.needsRedraw = true;
                } else if (Game.isKeyRepeated(4)) {
                    --this.cursorX;
                    this.needsRedraw = true;
                }
            }
        } else if (Game.keyCode > 48 && Game.keyCode < 58
                && this.locks[this.cursorX + this.cursorY * this.gridSize] != 2) {
            // Digit keys 1 to 9 write their value into a cell that is not given; key code 48 is
            // excluded, so 0 is never written. Writing clears the selection flag and the cell's
            // lock.
            this.solution[this.cursorX
                    + this.cursorY * this.gridSize] = Game.keyCode - 48;
            Game.clearKeys();
            this.choiceIndex = 0;
            this.locks[this.cursorX
                    + this.cursorY * this.gridSize] = 0;
            this.needsRedraw = true;
        }
        // wrap the cursor around the board edges
        if (this.cursorX < 0) {
            // For example, moving left from column 0 lands on the last column; rows wrap the same
            // way.
            this.cursorX = this.gridSize - 1;
        }
        if (this.cursorX >= this.gridSize) {
            this.cursorX = 0;
        }
        if (this.cursorY < 0) {
            this.cursorY = this.rows - 1;
        }
        if (this.cursorY >= this.rows) {
            this.cursorY = 0;
        }
        this.cursorIndex = this.cursorX
                + this.cursorY * this.gridSize;
        // Counts the mismatched cards that are still face up on the pairs board; new picks are
        // allowed while fewer than two are.
        int flipping = 0;
        if (this.levelIndex == 2) {
            // A mismatched card starts at 15 and counts down one per call. When it reaches 3,
            // after twelve calls, it is hidden again, and the decrement and the reset cancel in
            // flipping.
            for (int i = 0; i < this.locks.length; ++i) {
                if (this.locks[i] > 3) {
                    this.locks[i]--;
                    ++flipping;
                    this.needsRedraw = true;
                    this.needsRepaint = true;
                }
                if (this.locks[i] == 3) {
                    this.needsRedraw = true;
                    this.needsRepaint = true;
                    --flipping;
                    this.locks[i] = 0;
                    this.solution[i] = -1;
                }
            }
            // The empty center cell is skipped by running the input step again while the same key
            // is still held, which moves the cursor past it.
            if (this.board[this.cursorIndex] == -1) {
                this.handleInput();
            }
        }
        if (Game.isKeyPressed(16)) {
            this.needsRedraw = true;
            switch (this.levelIndex) {
                case 0: {
                    this.solution[this.cursorIndex] = 1 - this.solution[this.cursorIndex];
                    break;
                }
                case 2: {
                    // The first card of a pair sets choiceIndex to its symbol. On the second,
                    // every card with lock 1 becomes matched (2) when the symbols agree, or starts
                    // the hide countdown at 15 when they do not.
                    if (this.locks[this.cursorIndex] == 0 && flipping < 2) {
                        ++this.placedCount;
                        this.locks[this.cursorIndex] = 1;
                        if (this.placedCount == 1) {
                            this.choiceIndex = this.board[this.cursorIndex];
                        }
                        this.solution[this.cursorIndex] = this.board[this.cursorIndex];
                        if (this.placedCount == 2) {
                            this.placedCount = 0;
                            for (int i = 0; i < this.locks.length; ++i) {
                                if (this.locks[i] == 1) {
                                    if (this.choiceIndex != this.board[this.cursorIndex]) {
                                        this.locks[i] = 15;
                                    } else {
                                        this.locks[i] = 2;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    this.toggleNeighbors(this.solution, this.cursorX, this.cursorY);
                    break;
                }
                case 4:
                case 5: {
                    // With hintMode 2, the fire key toggles a non-given cell between selected
                    // (choiceIndex 1, lock 1) and not selected.
                    if (hintMode == 2 && this.locks[this.cursorX
                            + this.cursorY * this.gridSize] != 2) {
                        if (this.choiceIndex == 0) {
                            this.choiceIndex = 1;
                            this.locks[this.cursorX
                                    + this.cursorY * this.gridSize] = 1;
                            break;
                        }
                        this.choiceIndex = 0;
                        this.locks[this.cursorX
                                + this.cursorY * this.gridSize] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Clearing the repeat timer with the keys makes a held direction wait for a fresh repeat
        // before moving again.
        Game.clearKeys();
        Game.keyRepeatTimer = 0;
    }

    /**
     * Row-major write at index x + y * stride.
     */
    private static void setCell(int[] values, int x, int y, int value, int stride) {
        values[x + y * stride] = value;
    }

    // Flips a cell and its four direct neighbours.
    private void toggleNeighbors(int[] values, int x, int y) {
        // Cell values must be 0 or 1. Neighbours outside the square gridSize grid are skipped, so
        // a corner press flips three cells.
        setCell(values, x, y, 1 - values[x
                + y * this.gridSize], this.gridSize);
        if (x - 1 >= 0) {
            setCell(values, x - 1, y, 1 - values[x - 1
                    + y * this.gridSize], this.gridSize);
        }
        if (x + 1 <= this.gridSize - 1) {
            setCell(values, x + 1, y, 1 - values[x + 1
                    + y * this.gridSize], this.gridSize);
        }
        if (y - 1 >= 0) {
            setCell(values, x, y - 1, 1 - values[x
                    + (y - 1) * this.gridSize], this.gridSize);
        }
        if (y + 1 <= this.gridSize - 1) {
            setCell(values, x, y + 1, 1 - values[x
                    + (y + 1) * this.gridSize], this.gridSize);
        }
    }

    /**
     * Draws a type-3 grid from values at a cell size chosen per level, then the grid lines and the
     * cursor. It then clears both redraw flags and stores the cursor for the next partial redraw;
     * offsetY moves the whole grid down.
     */
    private void drawBoard(Graphics graphics, int[] values, int offsetY) {
        int gap = 4;
        int tileSize = 0;
        if (this.levelIndex == 0) {
            this.cellSize = 15;
        }
        if (this.levelIndex == 5 || this.levelIndex == 4) {
            gap = 0;
            int maxCell = 24;
            if (this.levelIndex == 4) {
                maxCell = 20;
            }
            // Level 4 outside compact mode has headerHeight 0, giving min(20, 191 / 9 = 21) = 20
            // and then min(20, 166 / 9 = 18) = 18-pixel cells.
            this.cellSize = Math.min(maxCell, (191 - this.headerHeight) / this.rows);
            this.cellSize = Math.min(this.cellSize, 166 / this.gridSize);
        }
        if (this.levelIndex == 2) {
            this.cellSize = this.cardSprites[0].width;
        }
        // The shift halves the whole sum of cells and gaps, centering the grid on x 88.
        int halfWidth = this.cellSize * this.gridSize + (gap * this.gridSize - 1) >> 1;
        if (this.levelIndex == 1) {
            tileSize = this.maxSpriteWidth / this.gridSize;
            gap = 1;
            halfWidth = this.maxSpriteWidth / 2;
        }
        int left = 88 - halfWidth;
        int x = left;
        int top;
        if (!compactMode) {
            // Outside compact mode the grid is centered on the board, with its height taken equal
            // to its width.
            top = 24 + (this.boardHeight >> 1) - halfWidth + offsetY;
        } else {
            top = 110 - (this.rows * (this.cellSize + gap) + 1 >> 1) + offsetY;
        }
        int y = top;
        if (this.levelIndex == 0) {
            y = 60;
            top = 60;
        }
        int lineIndex = 0;
        // On a partial redraw, drawing is clipped to the grid so the rest of the screen is left as
        // it was.
        if (!this.needsRepaint) {
            graphics.setClip(left, top, (halfWidth << 1) + 3, this.rows * (this.cellSize + gap) + 1);
        }
        for (int i = 0; i < values.length; ++i) {
            int fill = palette[0];
            int border = 8421504;
            if (values[i] == 0) {
                fill = 16777215;
            }
            if (this.levelIndex == 0) {
                fill = 16771179;
                border = 16777215;
                if (values[i] == 0) {
                    fill = 269899;
                }
            }
            if (this.levelIndex == 1) {
                // A tile's number is its home position, so its column and row say which square of
                // the picture it shows. The whole picture is drawn offset by that square and
                // clipped to the tile; without a picture the tile shows number + 1.
                int tile = this.solution[i];
                if (tile != -1) {
                    graphics.setClip(x, y, tileSize, tileSize);
                    int column = tile % this.gridSize;
                    int row = tile / this.gridSize;
                    if (this.customSprite != null) {
                        this.customSprite.drawClipped(graphics, x
                                        - column * tileSize, y
                                - row * tileSize);
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(x, y, tileSize, tileSize);
                        Game.drawText(3, graphics, "" + (tile + 1), x
                                + (tileSize >> 1), y
                                + (tileSize >> 1), 3);
                    }
                    graphics.setClip(0, 0, 176, 220);
                } else {
                    // The gap shows an arrow on each side that has a neighbouring tile able to
                    // slide in.
                    int arrowHalf = this.arrowSprites[0].height >> 1;
                    if (this.cursorX > 0) {
                        this.arrowSprites[0].drawClipped(graphics, x, y
                                + (tileSize >> 1) - arrowHalf);
                    }
                    if (this.cursorY > 0) {
                        this.arrowSprites[1].drawClipped(graphics, x
                                + (tileSize >> 1) - arrowHalf, y);
                    }
                    if (this.cursorX < this.gridSize - 1) {
                        this.arrowSprites[2].drawClipped(graphics, x
                                        + tileSize - (arrowHalf << 1),
                                y + (tileSize >> 1) - arrowHalf);
                    }
                    if (this.cursorY < this.gridSize - 1) {
                        this.arrowSprites[3].drawClipped(graphics, x
                                        + (tileSize >> 1) - arrowHalf,
                                y + tileSize - (arrowHalf << 1));
                    }
                }
                x += tileSize + gap;
            } else {
                if (this.levelIndex == 2 || this.levelIndex == 4 || this.levelIndex == 5) {
                    fill = 16777215;
                    if (this.levelIndex == 4 || this.levelIndex == 5) {
                        if (this.locks[i] == 2) {
                            if (this.levelIndex == 5) {
                                fill = 13882323;
                            } else {
                                fill = 14145495;
                            }
                        }
                        if (this.choiceIndex == 1 && this.cursorIndex == i) {
                            fill = 11184878;
                        }
                    }
                }
                // only cells around the current and previous cursor are redrawn unless a full repaint is due
                if ((this.board[i] != -1 || this.levelIndex != 2)
                        && (this.cursorIndex == i || this.cursorIndex + 1 == i || this.cursorIndex + this.gridSize == i
                        || this.cursorIndex + this.gridSize + 1 == i || this.lastCursor == i || this.lastCursor + 1 == i
                        || this.lastCursor + this.gridSize == i || this.lastCursor + this.gridSize + 1 == i
                        || this.needsRepaint)) {
                    // Levels other than 0 and 2 fill the cell one pixel in without a border;
                    // levels 0 and 2 get the framed box.
                    if (this.levelIndex != 0 && this.levelIndex != 2) {
                        graphics.setColor(fill);
                        graphics.fillRect(x + 1, y + 1, this.cellSize, this.cellSize);
                    } else {
                        drawFramedRect(graphics, x, y, this.cellSize, this.cellSize, fill, border);
                    }
                    // On the pairs board a turned card shows its face, and on levels 4 and 5 a
                    // nonzero digit is printed in the cell.
                    if (this.levelIndex == 2 && values[i] >= 0) {
                        this.cardSprites[values[i]].drawClipped(graphics, x, y);
                    } else if ((this.levelIndex == 4 || this.levelIndex == 5) && values[i] > 0) {
                        Game.drawText(4, graphics, "" + values[i], x
                                        + (this.cellSize >> 1), y
                                + (this.cellSize >> 1), 3);
                    }
                    // A clue cell is split by a diagonal, with the row clue in its upper right and
                    // the column clue in its lower left.
                    if (this.levelIndex == 5 && (rowClues[i] > 0 || colClues[i] > 0)) {
                        graphics.setColor(8421504);
                        graphics.drawLine(x, y, x + this.cellSize, y + this.cellSize);
                        if (rowClues[i] > 0) {
                            Game.drawText(4, graphics, "" + rowClues[i], x
                                            + this.cellSize - 2, y + 2,
                                    24);
                        }
                        if (colClues[i] > 0) {
                            Game.drawText(4, graphics, "" + colClues[i], x + 2, y
                                            + this.cellSize - 2,
                                    36);
                        }
                    }
                }
                x += this.cellSize + gap;
                int lineColor = border;
                // Column lines are drawn while passing the last row, black every third column on
                // level 4. In the last row of a 9x9 grid, i % 3 equals the column % 3, since 72 is
                // a multiple of 3.
                if ((this.levelIndex == 5 || this.levelIndex == 4) && i / this.gridSize == this.rows - 1) {
                    if (this.levelIndex == 4 && i % 3 == 0) {
                        lineColor = 0;
                    }
                    graphics.setColor(lineColor);
                    graphics.drawRect(left + i % this.gridSize * (this.cellSize + gap), top, 0, this.rows
                            * (this.cellSize + gap));
                }
            }
            if ((i + 1) % this.gridSize == 0) {
                // A row line is drawn along the top of each row as the row ends, black every third
                // row on level 4.
                if (this.levelIndex == 5 || this.levelIndex == 4) {
                    int lineColor = border;
                    if (this.levelIndex == 4 && i / this.gridSize % 3 == 0) {
                        lineColor = 0;
                    }
                    graphics.setColor(lineColor);
                    graphics.drawRect(left, top + lineIndex % this.gridSize * (this.cellSize + gap),
                            (halfWidth << 1) + 1, 0);
                    ++lineIndex;
                }
                x = left;
                if (this.levelIndex == 1) {
                    y += tileSize + gap;
                } else {
                    y += this.cellSize + gap;
                }
            }
        }
        if (this.levelIndex == 5 || this.levelIndex == 4) {
            int frameColor = 8421504;
            if (this.levelIndex == 4) {
                frameColor = 0;
            }
            graphics.setColor(frameColor);
            // Closes the grid with bottom and right edges, plus one more horizontal line when
            // there are more rows than columns.
            if (this.rows > this.gridSize) {
                graphics.drawRect(left, top + (this.rows
                        - 1) * (this.cellSize + gap), (halfWidth << 1) + 1, 0);
            }
            graphics.drawRect(left, top + this.rows
                    * (this.cellSize + gap), (halfWidth << 1) + 1, 0);
            graphics.drawRect(left + this.gridSize * (this.cellSize + gap), top, 0, this.rows
                    * (this.cellSize + gap));
        }
        int cursorPixelX = this.cursorX * (this.cellSize + gap) + left;
        int cursorPixelY = this.cursorY * (this.cellSize + gap) + top;
        // The cursor is drawn during play on every grid except the sliding tiles, and on levels 4
        // and 5 only while no cell is selected for entry.
        if (this.levelIndex != 1 && this.phase != 0 && this.cursorY < this.rows
                && (this.levelIndex != 4 && this.levelIndex != 5 || this.choiceIndex != 1)) {
            if (this.levelIndex == 4 || this.levelIndex == 5) {
                // restore the background where the cursor may overhang the board
                graphics.setClip(left + (halfWidth << 1) + 3, top, this.gridCursor.width,
                        this.rows * (this.cellSize + gap) + 1);
                Game.paintBackground(graphics);
                this.drawBoardAt(graphics, 176 - this.boardWidth >> 1, 24);
                graphics.setClip(left, top + (this.rows * (this.cellSize + gap) + 1), 176,
                        this.gridCursor.height >> 1);
                Game.paintBackground(graphics);
                this.drawBoardAt(graphics, 176 - this.boardWidth >> 1, 24);
            }
            graphics.setClip(0, 0, 176, 220);
            this.gridCursor.drawClipped(graphics, cursorPixelX + (this.cellSize >> 1),
                    cursorPixelY + (this.cellSize >> 1));
        }
        graphics.setClip(0, 0, 176, 220);
        // Clearing both flags makes the next paint a partial redraw, and lastCursor lets that
        // redraw erase this cursor.
        this.needsRedraw = false;
        this.needsRepaint = false;
        this.lastCursor = this.cursorIndex;
    }

    /**
     * Leaves the screen. Outside a marathon it may raise the offer, every fourth session when the
     * offer text is not empty and nothing was unlocked this time, then returns to
     * Game.returnState. In a marathon it advances Game.stageIndex and asks the game for the next
     * stage.
     */
    public final void tick() {
        if (!Game.marathon) {
            if (Game.texts[241].length() > 0 && Game.unlockedDifficulty == -1 && Game.profile.sessionCount % 4 == 0) {
                Game.showOffer = true;
                ++Game.profile.offerCount;
            }
            Game.setState(Game.returnState);
        } else {
            ++Game.stageIndex;
            this.game.nextStage();
        }
    }
}
