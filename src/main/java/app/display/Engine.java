/*
 * Runs the app's single canvas: a loop thread ticks a state machine held in gameState, and paint
 * draws whatever that state shows. Key events from the UI thread set bitmasks that the loop
 * consumes. Menus are Record objects chained through next and prev links and switched by setMenu,
 * and handleSelect maps each chosen label to an action by comparing it with entries of texts.
 * Settings, high scores and saved games go to and from a record store through loadRecord and
 * saveRecord, keyed by slot. Score upload reuses run on a second thread: when running is already
 * true, the call posts the masked buffer built by startUpload and turns the reply into a message
 * page.
 */
package app.display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

/**
 * The canvas, the loop thread's body and the command listener are one object. The constructor
 * starts the thread, and the public static fields let other classes read and change the current
 * state, menus and texts without holding a reference.
 */
public final class Engine extends MainCanvas implements Runnable, CommandListener
{
    /**
     * While true, each tick retries MainCanvas.runCommand(2), and the flag stays set for as long
     * as that call returns 0.
     */
    private boolean pendingSound;
    /**
     * Raised from outside the loop. The next tick clears it and moves to pause state 40, unless
     * the network wait screen (state 70) is showing.
     */
    public static boolean pauseRequested;
    /**
     * Set to true when the loop starts, so any later call of run takes the upload branch. Setting
     * it false ends the loop, which then runs command 1, destroys the bootstrap and quits.
     */
    public static boolean running;
    /**
     * While true the loop does no updates and no repaints, but it keeps pacing and checking
     * pauseRequested; resetFlags clears it.
     */
    public static boolean frozen;
    /**
     * Track to restart when a key leaves pause state 40; -1 means there is none.
     */
    public static int pendingTrack = -1;
    private static boolean vibrateOn = false;
    public static boolean musicOn = true;
    /**
     * Current game. openPuzzle clears it and runs the collector before building the next one, and
     * quitting to the main menu sets it to null.
     */
    private PuzzleCanvas puzzle;
    private static Display display;
    public static Bootstrap bootstrap;
    /**
     * Set by the constructor. repaintNow and the other static code paint through it, so it has to
     * be set before the loop thread starts.
     */
    public static Engine instance;
    private static Random random = new Random();
    /**
     * Tick counter, raised once per loop pass in every state; paint reads bits 4 and 8 of it to
     * blink text, arrows and soft keys.
     */
    public static int frame;
    /**
     * Low 32 bits of the time the last brand image was loaded; loadBrandImage waits 2000 ms from
     * it before loading the next one.
     */
    private int lastBrandMs;
    /**
     * Ten frames cut from one sprite. drawSoftKeys uses frames 0, 1, 6, 7 and 9, and the menu
     * scroll arrows use frames 2 and 3.
     */
    public static Sprite2 buttonIcons[];
    /**
     * Four corner frames for drawButton, drawn top left, top right, bottom left and bottom right
     * in that order.
     */
    public static Sprite2 cornerSprites[];
    private static Sprite2 logo;
    /**
     * Positions pair with state codes in the static block: position 0 goes with -1 and position n
     * with n times 10, so GS_MENU at position 6 goes with state 60.
     */
    private static final String stateNames[] = {
        "GS_UNUSED", "GS_INIT_APP", "GS_SPLASH", "GS_LOADING", "GS_PAUSE", "GS_BRAND", "GS_MENU", "GS_COMMUNICATING", "GS_INPUT", "GS_DEMO", 
        "GS_CLOSE_GAMEWORLD", "GS_CAMERA", "GS_INGAME", "GS_CAPTURE_FACE", "GS_PAINTCAMERASCREEN", "GS_INIT_CAMERA"
    };
    /**
     * State code that the loop and paint switch on; -1 until run sets 10. Codes handled here: 10
     * init, 20 title, 30 loading paint, 40 paused, 50 brand screens, 60 menus, 70 network wait, 80
     * text input, 90 message screen, 100 closing, 110 camera, 120 game, 140 overlay paint, 150
     * camera start.
     */
    public static int gameState;
    /**
     * State to restore when a key leaves the pause screen; assigned only when the loop enters
     * state 40.
     */
    private static int savedState;
    /**
     * Set to null when a key leaves the title screen; paint for state 20 reads it.
     */
    private Sprite2 splash;
    public static Sprite2 iconSprites[];
    /**
     * Vertical position of the splash image; it starts one image height above the screen and falls
     * by splashVel on each paint.
     */
    private int splashY;
    /**
     * Falling speed in pixels per paint. It grows by 4 up to 27 and is halved and reversed on each
     * landing.
     */
    private int splashVel;
    /**
     * x of the title image on the title screen. It starts at the right edge, 176, and slides to
     * the centre.
     */
    private int brandX;
    /**
     * Angle in degrees for the sideways wobble, advanced by 8 per paint once the bounce has
     * settled.
     */
    private int splashAngle = 0;
    /**
     * Decremented on each unfrozen tick, and the tick that brings it to exactly 0 runs the overlay
     * step. Below 0 it keeps counting down with no effect.
     */
    private static int countdown;
    private static int countdownStep;
    /**
     * Set when setting ms-demoMode is "2". With touch input it sends the closing screen and the
     * main menu through MessageScreen.
     */
    private boolean skipIntro = false;
    /**
     * When set, the high score detail menu offers two actions instead of three. Only the static
     * block resets it.
     */
    private static boolean noBrand;
    /**
     * Number used in the next brandN.png file name to load.
     */
    private static int brandIndex;
    private static Sprite2 brandImage;
    private boolean resumeFlag;
    /**
     * Remaining milliseconds for tickTimeout, which takes 60 off per call to match the loop's pace
     * of about 60 ms per tick.
     */
    public static int timeoutMs;
    /**
     * Title logo for the chosen language, loaded by loadLogo and drawn at the top of the title
     * screen and of most menus.
     */
    public static Sprite2 titleImage;
    /**
     * Language picker built from multi.dat. Its selected index picks both the text file, through
     * langNames, and the logo.
     */
    private Record langMenu;
    private String langNames[];
    /**
     * Read from ms-skPos. "1" moves the soft key icons, and the overlay logo, to the opposite
     * corners.
     */
    public static boolean softKeysSwapped;
    /**
     * Line height of font 1, read in setMenu before the row layout is worked out.
     */
    private static int rowHeight;
    /**
     * Menu shown in state 60. It is assigned only in setMenu, which also sets up its links and
     * layout.
     */
    public static Record currentMenu;
    /**
     * Page shown after a failed upload. setMenu links it back to the menu that was current when it
     * appeared, select follows that link, and the back key is ignored on it.
     */
    private Record errorMenu;
    private static Record confirmMenu;
    public static Record topScoresMenu;
    /**
     * Name entry screen for a new high score; the entered name goes into the table for group
     * gameMode - 1.
     */
    public static Record scoreNameMenu;
    public static Record tipMenu;
    private static Record newGameMenu;
    public static Record categoryMenu;
    private static Record modeMenu;
    public static Record mainMenu;
    public static Record randomMenu;
    public static Record infoMenu;
    private static Record facePhotoMenu;
    public static Record backgroundPhotoMenu;
    public static Record resetMenu;
    private static Record hsMenu;
    private static Record noScoresMenu;
    public static Record tutorialMenu;
    private static Record randomChoiceMenu;
    private static Record playerCountMenu;
    private static Record nextPlayerMenu;
    private static Record hintMenu;
    private static Record wordMenu;
    public static Record resultMenu;
    private static Record sceneMenu;
    private static Record resumeMenu;
    private static Record restartMenu;
    private static Record helpListMenu;
    private static Record gameOverMenu;
    private static Record sharePromptMenu;
    private static Record roundMenu;
    /**
     * Select on this menu calls showNextPlayer.
     */
    public static Record nextMenu;
    private static Record resultInfoMenu;
    /**
     * Select on this page returns to the main menu.
     */
    public static Record backMenu;
    private static Record difficultyPickMenu;
    private static Record reviewMenu;
    public static Record startMenu;
    private static Record settingsMenu;
    private static Record aboutMenu;
    private static Record musicMenu;
    private static Record highScoreListMenu;
    private static Record highScoreDetailMenu;
    /**
     * Rebuilt by buildPauseMenu and pickRound. A back key on a menu whose next has the title
     * texts[10] goes to whichever object is held here at that moment.
     */
    private static Record pauseMenu;
    private static Record upSellMenu;
    /**
     * Rows shown at once: the item count, capped at 4.
     */
    private static int visibleRows;
    /**
     * Pixel height of the visible rows, visibleRows × (rowHeight + 2) − 2, so four rows of 12 px
     * give 54.
     */
    private static int menuHeight;
    /**
     * First row shown, inclusive; lastVisible is the exclusive end.
     */
    private static int firstVisible;
    private static int lastVisible;
    /**
     * Width for wrapping page text, 168 px as set by the static block.
     */
    private static int wrapWidth;
    /**
     * 0 means no animation, 1 means the page box is growing, 2 means it has finished. The text
     * input screens accept input only at 2.
     */
    public static int menuTransition;
    /**
     * Current height of the growing page box; setMenu starts it at 2.
     */
    private static int animHeight;
    /**
     * x of the icon beside the selected row. It is set two icon widths left of the screen whenever
     * the selection changes, so the icon slides in again.
     */
    private static int selectorX;
    /**
     * Height of the highlight bar. A selection change resets it to 2, and each paint grows it by 2
     * until it snaps to 14.
     */
    private int barGrow;
    /**
     * Vertical offset of the title logo in menus. It is set to minus the logo height on leaving
     * the title screen and shrinks toward 0 each tick.
     */
    private int slideY;
    /**
     * Colour for each band of the background, one array per checker colour, stripeCount entries
     * each.
     */
    private int gradientA[];
    private int gradientB[];
    /**
     * Background grid of stripeCols × stripeRows squares, stripeSize pixels wide. At the largest
     * scroll of 88 the grid still reaches 352 − 88 = 264 px, past both the 176 and the 220 px
     * edges of the screen.
     */
    private int stripeCols;
    private int stripeSize;
    private int stripeRows;
    /**
     * Top-left corners of the grid squares, indexed by row × stripeCols + col.
     */
    private short stripeX[];
    private short stripeY[];
    /**
     * Number of gradient bands, equal to stripeSize.
     */
    private int stripeCount;
    /**
     * Diagonal scroll offset applied to every square; see drawStripes.
     */
    private int stripeScroll;
    /**
     * Keys and labels alternate; the labels at odd positions fill hsMenu.
     */
    private static String highScoreKeys[];
    /**
     * Chooses which picture a choice in hsMenu clears: true clears bigheadOverlay, false clears
     * bigheadImage.
     */
    public static boolean editingHighScore;
    /**
     * One flag per mode; a flag is cleared the first time that mode's first-play prompt is shown.
     */
    private static boolean hintsShown[];
    /**
     * Difficulty restored when a saved game is declined, because loading a save overwrites
     * PuzzleCanvas.difficulty.
     */
    private static int savedDifficulty;
    public static int currentCategory;
    public static int categoryRound[];
    private int langIndex;
    private int gameChoice;
    /**
     * For each of the three category rows, the base added to its group's first text id to pick a
     * word list.
     */
    private static int wordBases[];
    /**
     * For each category row, the word group id; pickRound avoids the previous three ids when it
     * chooses new ones.
     */
    private static int wordGroups[];
    /**
     * Three groups of ten scores in descending order, built by initScoreTable once texts are
     * loaded; null before that.
     */
    private static int scoreTable[][];
    private static String scoreNames[][];
    /**
     * Last finished text input, or null while the user is still typing; saved in record 0.
     */
    private static String inputResult;
    private String hsGameCode;
    private String hsUrl;
    private String hsPortalCode;
    /**
     * 1 sends a score and 2 fetches the list; it decides what run does with the reply.
     */
    private int uploadType;
    /**
     * Name last entered for each score group; sent with a type 1 upload and saved in record 0.
     */
    private static String playerNames[] = {
        "", "", ""
    };
    public static int playerScores[] = new int[3];
    private boolean uploadEnabled;
    /**
     * Group names sent to the server, indexed by score slot 0 to 2.
     */
    private String scoreGroups[] = {
        "challenge", "timed", "multi"
    };
    /**
     * For each slot, whether uploadReply holds that slot's fetched list; any successful reply
     * clears all of these flags first.
     */
    private boolean uploadDone[];
    private int uploadSlot;
    /**
     * For each slot, false while the stored score has not been sent. It starts true and is saved
     * and loaded with record 0.
     */
    public static boolean scoreUploaded[] = {
        true, true, true
    };
    /**
     * Id sent as ep-ms-uid. It is empty until loaded from record 0, read from a setting, or made
     * by initHighScoreUpload.
     */
    private static String uid = new String();
    /**
     * Text of the last server reply, kept so a later view of the same slot can show it without a
     * new request.
     */
    private String uploadReply;
    private ByteArrayOutputStream uploadBuf;
    private DataOutputStream uploadOut;
    /**
     * Byte count of the type and the two codes written first; masking starts at this offset.
     */
    private int uploadHeaderLen;
    /**
     * Default name prefix for each language, in the same order as languageFiles; translatePrefix
     * swaps one for another.
     */
    private String languagePrefixes[] = {
        "PLAYER", "JOUEUR", "SPIELER", "GIOCATORE", "JUGADOR", "JOGADOR"
    };
    private int languageCount;
    /**
     * Text file for each language; the position found here becomes langIndex, which also picks the
     * name prefix.
     */
    private String languageFiles[] = {
        "en.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat"
    };
    /**
     * Read from and written to record 0. A mode's first-play prompt appears only while this is
     * below 2.
     */
    private static int playCount;
    /**
     * Localised strings loaded by loadTexts. Menus hold these same String objects as labels, so
     * handleSelect can compare labels with ==.
     */
    public static String texts[];
    /**
     * Bitmask of keys currently down, as given by mapKey; bits drop when a key is released.
     */
    private static int keysHeld;
    /**
     * Bitmask of keys pressed since the last consume; any successful consume clears all of its
     * bits.
     */
    private static int keysPressed;
    public static int lastKey;
    /**
     * True while key code 42, the MIDP star key, is held down.
     */
    public static boolean starHeld = false;

    /**
     * Start values set once when the class loads, before any instance exists.
     */
    static 
    {
        // Flat list of pairs, a state code followed by its name's position: -1 with 0, 10 with 1,
        // and so on up to 150 with 15.
        int ai[] = {
            -1, indexOfString(stateNames, 1, 0, "GS_UNUSED"), 10, indexOfString(stateNames, 1, 0, "GS_INIT_APP"), 20, indexOfString(stateNames, 1, 0, "GS_SPLASH"), 30, indexOfString(stateNames, 1, 0, "GS_LOADING"), 40, indexOfString(stateNames, 1, 0, "GS_PAUSE"), 
            50, indexOfString(stateNames, 1, 0, "GS_BRAND"), 60, indexOfString(stateNames, 1, 0, "GS_MENU"), 70, indexOfString(stateNames, 1, 0, "GS_COMMUNICATING"), 80, indexOfString(stateNames, 1, 0, "GS_INPUT"), 90, indexOfString(stateNames, 1, 0, "GS_DEMO"), 
            100, indexOfString(stateNames, 1, 0, "GS_CLOSE_GAMEWORLD"), 110, indexOfString(stateNames, 1, 0, "GS_CAMERA"), 120, indexOfString(stateNames, 1, 0, "GS_INGAME"), 130, indexOfString(stateNames, 1, 0, "GS_CAPTURE_FACE"), 140, indexOfString(stateNames, 1, 0, "GS_PAINTCAMERASCREEN"), 
            150, indexOfString(stateNames, 1, 0, "GS_INIT_CAMERA")
        };
        gameState = -1;
        noBrand = false;
        // Multiplying by 100 and dividing by 100 leaves 8, so wrapWidth becomes 176 − 8 = 168.
        int i = 8;
        i = i * 100 / 100;
        wrapWidth = 176 - i;
        menuTransition = 0;
        animHeight = 2;
        selectorX = 0;
        highScoreKeys = null;
        editingHighScore = false;
        hintsShown = (new boolean[] {
            true, true, true, true
        });
        // Copies whatever difficulty PuzzleCanvas holds when this class loads.
        savedDifficulty = PuzzleCanvas.difficulty;
        currentCategory = 0;
        categoryRound = (new int[] {
            1, 0, 3
        });
        // All three category rows start at group 0, which pickRound then treats as taken on its
        // first run.
        wordBases = new int[3];
        wordGroups = new int[3];
        scoreTable = null;
        inputResult = "";
    }
	
	/**
	 * Linear search for the first element equal to s, returning its position or -1. Elements must
	 * not be null, because equals is called on them.
	 */
	private static int indexOfString(String as[], int j, int k, String s)
    {
        int l = as.length;
        for(int i = 0; i < l; i++)
            if(as[i].equals(s))
                return i;

        return -1;
    }
	
	/**
	 * Sets the instance fields, loads the splash and title images, shows this canvas and starts
	 * the loop thread. instance is assigned before the thread starts, since repaintNow relies on
	 * it.
	 */
	public Engine(Bootstrap boot)
    {
        barGrow = 4;
        stripeCols = 8;
        stripeSize = 44;
        stripeRows = 8;
        stripeCount = stripeSize;
        stripeScroll = 0;
        langIndex = -1;
        gameChoice = 0;
        uploadDone = new boolean[scoreGroups.length];
        uploadSlot = -1;
        languageCount = languagePrefixes.length;
        bootstrap = boot;
        instance = this;
        PuzzleCanvas.initSinTable();
        splash = new Sprite2(ResourceLoader.loadResource(65699));
        String s;
        // ms-multiLang picks the title logo. "1" leaves it to be set when the language menu is
        // answered. A known file name maps to its language position, and any other value falls
        // back to 0, as does a missing setting.
        if((s = getSetting("ms-multiLang")) != null)
        {
            if(!s.equals("1"))
            {
                int i = 0;
                if(s.equals("0"))
                    i = 0;
                else
                if(s.equals("fr.dat"))
                    i = 1;
                else
                if(s.equals("it.dat"))
                    i = 3;
                else
                if(s.equals("de.dat"))
                    i = 2;
                else
                if(s.equals("pt.dat"))
                    i = 5;
                else
                if(s.equals("es.dat"))
                    i = 4;
                else
                if(s.equals("en.dat"))
                    i = 0;
                else
                if(s.equals("lang.dat"))
                    i = 0;
                loadLogo(i);
            }
        } else
        {
            loadLogo(0);
        }
        // Sixteen icons for menu rows; a -1 in a menu's data draws none.
        iconSprites = (new Sprite2(ResourceLoader.loadResource(65536))).split(16);
        splashY = -splash.height;
        brandX = 176;
        // Makes this canvas current before the thread starts, so the first repaint has a surface
        // to draw on.
        display = Launcher.getDisplay();
        display.setCurrent(this);
        Thread thread = new Thread(this);
        // The grid and gradients have to exist before the title screen paints; the init state
        // rebuilds them after the settings load.
        initStripes();
        PuzzleCanvas.initRecords();
        thread.start();
    }
	
	/**
	 * Entry point for two threads. The first call sets running and runs the game loop until
	 * running is cleared. A call made while running is true posts one score upload and returns.
	 */
	public final void run()
    {
        if(running)
        {
            // Upload thread: started by startUpload while the main loop is running
            try
            {
                // Copies the written bytes, so the masking below works on its own array.
                byte data[] = uploadBuf.toByteArray();
                // Obfuscate upload
                String s = "M4Fg213a1QsT";
                if(s.length() > 0)
                {
                    // The key's bytes are taken once and reused in a cycle over the body.
                    byte keyBytes[] = s.getBytes();
                    // Bytes from uploadHeaderLen on are XORed with the repeating key; the int type
                    // and the two UTF codes before that point are sent as written. The key index
                    // is the absolute offset i % key length, not the offset from the header. For
                    // a 20-byte header and a 12-byte key, the first masked byte uses key byte 8,
                    // and the receiver must line up the key the same way.
                    for(int i = uploadHeaderLen; i < data.length; i++)
                        data[i] ^= keyBytes[i % keyBytes.length];

                }
                // The streams are closed only after their bytes were copied; startUpload makes
                // fresh ones for the next upload.
                uploadBuf.close();
                uploadOut.close();
                // The URL comes from initHighScoreUpload's settings, and the masked buffer goes
                // out as the body of a single POST.
                HttpConnection httpconnection = (HttpConnection)Connector.open(hsUrl);
                httpconnection.setRequestMethod("POST");
                // Content-Length is the full length, including the unmasked header.
                httpconnection.setRequestProperty("Content-Length", Integer.toString(data.length));
                httpconnection.setRequestProperty("Connection", "close");
                // The body is written in one call, then flushed and closed before the reply stream
                // is opened.
                OutputStream outputstream;
                (outputstream = httpconnection.openOutputStream()).write(data);
                outputstream.flush();
                outputstream.close();
                // The status is checked before the body is read; any code other than 200 closes
                // the connection and ends at the error menu.
                DataInputStream datainputstream = httpconnection.openDataInputStream();
                if(httpconnection.getResponseCode() != 200)
                {
                    if(httpconnection != null)
                        httpconnection.close();
                    throw new Exception();
                }
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                int b;
                // Reads the reply one byte at a time until end of stream, then parses it from
                // memory.
                while((b = datainputstream.read()) != -1) 
                {
                    bytearrayoutputstream.write(b);
                }
                data = bytearrayoutputstream.toByteArray();
                bytearrayoutputstream.close();
                datainputstream.close();
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                // The first eight bytes are skipped; the int after them is the reply status, and 1
                // is the one value accepted.
                DataInputStream input;
                (input = new DataInputStream(bytearrayinputstream)).readLong();
                if(input.readInt() == 1)
                {
                    // Rank of the sent score, or -1 when the reply has none. The string after it
                    // is read and dropped.
                    int rank = input.readInt();
                    input.readUTF();
                    int count;
                    // At most ten entries are shown even if the count is larger; the rest stay
                    // unread.
                    if((count = input.readInt()) > 10)
                        count = 10;
                    // For rank 3 the text starts with texts[106], then 3, then a blank line.
                    if(rank != -1)
                        uploadReply = (new StringBuffer()).append(texts[106]).append(rank).append("\n\n").toString();
                    else
                        uploadReply = "";
                    // Each entry adds a line of its number and two strings with a space between
                    // them, for example "1. X Y".
                    for(int k = 0; k < count; k++)
                    {
                        uploadReply = (new StringBuffer()).append(uploadReply).append(k + 1).append(". ").append(input.readUTF()).append(" ").append(input.readUTF()).append("\n").toString();
                    }

                    // Removes the newline after the last entry.
                    uploadReply = uploadReply.trim();
                } else
                {
                    // Any other status is a refusal, so the catch shows errorMenu.
                    if(httpconnection != null)
                        httpconnection.close();
                    throw new Exception();
                }
                // The connection is closed on the success path before the menu changes.
                if(httpconnection != null)
                    httpconnection.close();
                // The one uploadReply now belongs to this slot, so no other slot's cache holds.
                for(int i = 0; i < uploadDone.length; i++)
                    uploadDone[i] = false;
                // Type 1 marks the slot uploaded and saves that with record 0. Type 2 caches the
                // reply for the slot, so a later view reuses uploadReply without a new request.
                if(uploadType == 1)
                {
                    // currentMenu is still the detail menu, and its next is the list menu, so that
                    // list's index is the slot of the score just sent.
                    scoreUploaded[currentMenu.next.index] = true;
                    saveRecord(0);
                    // The reply page's back link leads to the detail menu.
                    setMenu(makeMenu(texts[102], uploadReply, highScoreDetailMenu, null));
                } else
                if(uploadType == 2)
                {
                    uploadDone[uploadSlot] = true;
                    setMenu(makeMenu(texts[93], uploadReply, highScoreDetailMenu, null));
                }
            }
            catch(Exception exception)
            {
                // Any failure, whether a refused status, a malformed reply or a network error,
                // shows errorMenu; scoreUploaded keeps its value here.
                setMenu(errorMenu);
            }
            // The upload thread ends here and does not reach the loop below.
            return;
        }
        // Setting running before the loop makes any later call of run an upload.
        running = true;
        // The first tick runs the init state.
        gameState = 10;
        while(running) 
        {
            // Start of the tick, used at the end to pace ticks to about 60 ms.
            long l = System.currentTimeMillis();
            try
			{
                // On a pause request the keys and tick timer are reset. A running game gets a pause
                // menu, and the sound stops. The state becomes 40 and the old one is kept in
                // savedState. State 70 is left alone so the network wait screen stays up.
                if(pauseRequested)
                {
                    pauseRequested = false;
                    if(gameState != 70)
                    {
                        clearKeys();
                        PuzzleCanvas.resetTickTimer();
                        // Pausing a running game also builds the pause menu, so resuming from the
                        // pause screen lands on it.
                        if(puzzle != null && gameState == 120)
                            buildPauseMenu(true);
                        if(gameState != 40)
                        {
                            MainCanvas.runCommand(1);
                            // Before texts load, the state is kept as it is, since the pause
                            // screen paints texts[266].
                            if(texts != null)
                            {
                                savedState = gameState;
                                gameState = 40;
                            }
                        }
                    }
                }
                // While frozen nothing updates or repaints, but the loop still sleeps and checks
                // pauseRequested.
                if(!frozen)
                {
                    try
					{
                        // Only the tick on which countdown reaches exactly 0 runs command 22. The
                        // state is switched to 140 for one synchronous repaint and then put back,
                        // so the logic state does not change.
                        if(--countdown == 0)
                        {
                            MainCanvas.systemCommand(22, null);
                            if(gameState != 140)
                            {
                                int previousState = gameState;
                                gameState = 140;
                                repaintNow();
                                gameState = previousState;
                            }
                        }
                        if(pendingSound)
                            pendingSound = MainCanvas.runCommand(2) == 0;
                        switch(gameState)
						{
                        // Init state: loads shared images, fonts and settings, reads record 0,
                        // rebuilds the background and ends by showing the language or the music
                        // menu, which moves the state on.
                        case 10:
                        {
                            // Paints the loading screen first; texts are not loaded yet, so it
                            // shows "...".
                            refreshScreen();
                            buttonIcons = (new Sprite2(ResourceLoader.loadResource(65537))).split(10);
                            cornerSprites = (new Sprite2(ResourceLoader.loadResource(65651))).split(4);
                            logo = new Sprite2(ResourceLoader.loadResource(65700));
                            TextRenderer.loadFont(0);
                            TextRenderer.loadFont(1);
                            MainCanvas.runCommand(0);
                            String s;
                            if((s = getSetting("ms-skPos")) != null)
                                softKeysSwapped = s.equals("1");
                            String demoMode;
                            // Any ms-demoMode value turns on touch handling, and "2" also sets
                            // skipIntro.
                            if((demoMode = getSetting("ms-demoMode")) != null)
                            {
                                MainCanvas.touchEnabled = true;
                                if(demoMode.equals("2"))
                                    skipIntro = true;
                            }
                            // scoreTable is still null here, so only the settings part of record 0
                            // is read; selectLanguage reads the record again once the table
                            // exists. An empty store gets a blank 2-byte record.
                            loadRecord(0);
                            // The old gradients and grid are dropped and collected, so initStripes
                            // can build new ones for the difficulty just loaded.
                            gradientA = null;
                            gradientB = null;
                            stripeX = null;
                            stripeX = null;
                            System.gc();
                            initStripes();
                            // Runs after record 0 is read, so a stored uid is kept rather than
                            // replaced.
                            initHighScoreUpload();
                            playCount++;
                            // Either shows the language menu, or loads a language and shows the
                            // music menu; both go through setMenu, which sets state 60. If
                            // multi.dat cannot be read, the state stays 10 and this block runs
                            // again on the next tick.
                            loadLanguage();
                            frame++;
                            break;
                        }

                        case 20:
                            // Any key leaves the title screen for the main menu, with the logo
                            // sliding down from above.
                            if(consumePressed())
                            {
                                splash = null;
                                setMenu(mainMenu);
                                slideY = -titleImage.height;
                                System.gc();
                            }
                            frame++;
                            break;

                        case 40:
                            // Any key resumes the saved state and restarts the pending track, if
                            // one is set.
                            if(consumePressed())
                            {
                                gameState = savedState;
                                if(pendingTrack != -1)
                                    MainCanvas.runCommand(3, pendingTrack);
                            }
                            frame++;
                            break;

                        case 50:
                            // Advances the brand slideshow; it moves on to the title screen when
                            // the images run out or the skip key is pressed.
                            loadBrandImage(false);
                            frame++;
                            break;

                        case 60:
                        {
                            int changed = 0;
                            // The logo offset shrinks by half its size each tick, so -40 becomes
                            // -20, then -10.
                            if(slideY != 0)
                            {
                                slideY += Math.abs(slideY) >> 1;
                                if(slideY > 0)
                                    slideY = 0;
                            }
                            if(menuTransition != 0)
                            {
                                // Only state 1 needs work here; state 2 means the box has reached
                                // full size.
                                switch(menuTransition)
								{
                                case 1:
                                    // Grows the box by half the remaining height. For a 62 px menu
                                    // it goes 2, 32, 47, 54, 58, 60, and at 60 it snaps to 62 and
                                    // the animation ends.
                                    if((animHeight += (menuHeight - animHeight) / 2) >= menuHeight - 2)
                                    {
                                        menuTransition = 2;
                                        animHeight = menuHeight;
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }
                            // Menu navigation for every menu except the text input screens
                            navigation:
                            if(currentMenu != scoreNameMenu && currentMenu != nextPlayerMenu && currentMenu != hintMenu && currentMenu != wordMenu)
                            {
                                // 1 when mask 1 moved the selection and 0 when mask 2 did; only
                                // playerCountMenu reads it.
                                int direction = -1;
                                // consumeKey clears every pressed bit when it matches, so the
                                // checks after it in this tick find no key unless a new one has
                                // arrived.
                                if(consumeKey(1))
                                {
                                    // Pages (flags 2) stop at the top, while lists wrap round to
                                    // the last row.
                                    if(--currentMenu.index < 0)
                                    {
                                        if(currentMenu.flags == 2)
                                            currentMenu.index = 0;
                                        else
                                        {
                                            currentMenu.index = currentMenu.values.length - 1;
                                            changed = 1;
                                        }
                                    } else
                                    {
                                        changed = 1;
                                    }
                                    direction = 1;
                                } else
                                if(consumeKey(2))
                                {
                                    int limit = currentMenu.values.length;
                                    if(currentMenu.flags == 2)
                                    {
                                        if(currentMenu.index < currentMenu.values.length - 4)
                                        {
                                            limit -= 3;
                                            if(++currentMenu.index >= limit)
                                                currentMenu.index = limit - 1;
                                            else
                                                changed = 1;
                                        }
                                    } else
                                    {
                                        // Lists wrap from the last row back to the first.
                                        if(++currentMenu.index >= limit)
                                            currentMenu.index = 0;
                                        changed = 1;
                                        direction = 0;
                                    }
                                } else
                                if(!consumeKey(16) && !consumeKey(64))
                                {
                                    // Back key: a few menus have their own target, and the rest
                                    // follow their next link.
                                    if(consumeKey(128))
                                    {
                                        // The error page ignores the back key; only select leaves
                                        // it.
                                        if(currentMenu == errorMenu)
                                            break navigation;
                                        if(currentMenu == playerCountMenu)
                                        {
                                            // Back from the player count returns to the mode menu
                                            // and recentres its rows.
                                            setMenu(modeMenu);
                                            updateVisibleRows();
                                            break navigation;
                                        }
                                        if(currentMenu == gameOverMenu)
                                        {
                                            // Only the first player may go back to the player
                                            // count; for any other player the key does nothing.
                                            if(PuzzleCanvas.currentPlayer == 0)
                                                setMenu(playerCountMenu);
                                            break navigation;
                                        }
                                        if(currentMenu.next != null)
                                        {
                                            currentMenu.index = 0;
                                            // Titles are the same String objects taken from texts,
                                            // so == finds a link to any pause menu, and the key
                                            // then goes to the pause menu held now, since
                                            // buildPauseMenu and pickRound replace that object.
                                            if(currentMenu.next.name == texts[10])
                                                setMenu(pauseMenu);
                                            else
                                                setMenu(currentMenu.next);
                                        } else
                                        if(currentMenu == pauseMenu)
                                        {
                                            gameState = 120;
                                            puzzle.checkGameOver();
                                            break navigation;
                                        }
                                    }
                                } else
                                {
                                    // Select key: pages with a fixed action are handled first,
                                    // then a prev link is followed, and anything else goes to
                                    // handleSelect.
                                    if(currentMenu == errorMenu)
                                    {
                                        // Select on the error page goes to its next, the menu
                                        // shown before it.
                                        setMenu(currentMenu.next);
                                        break navigation;
                                    }
                                    if(currentMenu == randomMenu)
                                    {
                                        // Picks a random puzzle type and either shows its intro
                                        // page or starts it.
                                        pickRandomMode();
                                        break navigation;
                                    }
                                    if(currentMenu == randomChoiceMenu)
                                    {
                                        puzzle.startMode();
                                        break navigation;
                                    }
                                    if(currentMenu == tutorialMenu || currentMenu == infoMenu)
                                    {
                                        // Builds a new category list with no back link.
                                        pickRound(true);
                                        break navigation;
                                    }
                                    if(currentMenu == startMenu)
                                    {
                                        PuzzleCanvas.showResult();
                                        break navigation;
                                    }
                                    if(currentMenu == backMenu)
                                    {
                                        setMenu(mainMenu);
                                        break navigation;
                                    }
                                    if(currentMenu == sharePromptMenu)
                                    {
                                        setMenu(difficultyPickMenu);
                                        break navigation;
                                    }
                                    if(currentMenu == restartMenu)
                                    {
                                        PuzzleCanvas.level--;
                                        pickRound(false);
                                        break navigation;
                                    }
                                    if(currentMenu == gameOverMenu)
                                    {
                                        // Starts the entry chain for a multiplayer turn: the hint
                                        // page first, then the word page.
                                        setMenu(hintMenu = makeMenu(texts[97], "\n\n", null, null));
                                        TextInput.setText(null, TextInput.spaceLimit);
                                        break navigation;
                                    }
                                    // Pages made by makeMenu use prev as the select target; its
                                    // index is reset so it opens at the top row.
                                    if(currentMenu.prev != null)
                                    {
                                        currentMenu.prev.index = 0;
                                        setMenu(currentMenu.prev);
                                        break navigation;
                                    }
                                    handleSelect(currentMenu, currentMenu.index);
                                }
                                // changed marks a selection change. That restarts the highlight bar
                                // and the icon slide, and on playerCountMenu it steps the count.
                                if(changed != 0)
                                {
                                    // The selection moved: recentre the window, restart the
                                    // highlight bar and slide the icon in again.
                                    updateVisibleRows();
                                    barGrow = 2;
                                    if(currentMenu.data != null)
                                        selectorX = -(iconSprites[0].width << 1);
                                    if(currentMenu == playerCountMenu)
                                    {
                                        // Mask 1 raises the count and wraps from 8 to 2; mask 2
                                        // lowers it and wraps from 2 to 8. The single row then
                                        // shows the new number.
                                        if(direction == 1)
                                            if(++PuzzleCanvas.playerCount > 8)
                                                PuzzleCanvas.playerCount = 2;
                                        if(direction == 0)
                                            if(--PuzzleCanvas.playerCount < 2)
                                                PuzzleCanvas.playerCount = 8;
                                        currentMenu.values[0] = (new StringBuffer()).append("").append(PuzzleCanvas.playerCount).toString();
                                    }
                                }
                            }
                            // Text entry starts only once the page box has finished growing.
                            if(menuTransition == 2)
                            {
                                if(currentMenu == scoreNameMenu || currentMenu == nextPlayerMenu || currentMenu == hintMenu || currentMenu == wordMenu)
                                {
                                    // Holding the back key while the cursor shows leaves the entry
                                    // screen: the hint page goes back to gameOverMenu and the word
                                    // page back to the hint page. The name screen and the
                                    // next-player screen stay where they are.
                                    if(isKeyHeld(128) && TextInput.cursorVisible)
                                    {
                                        if(consumeKey(128))
                                            clearKeys();
                                        if(currentMenu == scoreNameMenu)
                                        {
                                            clearKeys();
                                            break;
                                        }
                                        if(currentMenu != nextPlayerMenu)
                                            if(currentMenu == hintMenu)
                                            {
                                                setMenu(gameOverMenu);
                                                if(PuzzleCanvas.currentPlayer != 0)
                                                    gameOverMenu.next = null;
                                            } else
                                            if(currentMenu == wordMenu)
                                            {
                                                setMenu(hintMenu = makeMenu(texts[97], "\n\n", null, null));
                                                TextInput.setText(null, TextInput.spaceLimit);
                                            }
                                        break;
                                    }
                                    // update returns the finished text, or null while the user is
                                    // still typing.
                                    inputResult = TextInput.update();
                                }
                                if(currentMenu == scoreNameMenu)
                                {
                                    if(inputResult != null)
                                    {
                                        // gameMode − 1 picks the score group, so mode 1 uses group
                                        // 0. The name is kept for uploads, and the new score is
                                        // inserted and saved before the top ten are shown.
                                        playerNames[PuzzleCanvas.gameMode - 1] = inputResult;
                                        insertScore(PuzzleCanvas.gameMode - 1, PuzzleCanvas.scores[PuzzleCanvas.gameMode - 1], inputResult);
                                        String scoreText = formatScores(PuzzleCanvas.gameMode - 1);
                                        // The list page's prev is mainMenu, so select on it
                                        // returns to the main menu.
                                        setMenu(topScoresMenu = makeMenu(texts[92], scoreText, null, mainMenu));
                                    }
                                } else
                                if(currentMenu == nextPlayerMenu)
                                {
                                    // An empty name is ignored and typing goes on.
                                    if(inputResult != null && inputResult.length() != 0)
                                    {
                                        PuzzleCanvas.multiPlayerNames[PuzzleCanvas.currentPlayer - 1] = inputResult;
                                        // After the last player's name the scores are shown;
                                        // otherwise the next player's turn menus are prepared.
                                        if(PuzzleCanvas.currentPlayer == PuzzleCanvas.playerCount)
                                            PuzzleCanvas.showPlayerScores();
                                        else
                                        {
                                            PuzzleCanvas.log((new StringBuffer()).append("GameWorld.currMultiPlayer ").append(PuzzleCanvas.currentPlayer).toString());
                                            PuzzleCanvas.log((new StringBuffer()).append("GameWorld.numMultiPlayers ").append(PuzzleCanvas.playerCount).toString());
                                            prepareMultiPlayerMenus();
                                        }
                                    }
                                } else
                                if(currentMenu == hintMenu)
                                {
                                    if(inputResult != null && inputResult.length() != 0)
                                    {
                                        PuzzleCanvas.customHint = inputResult;
                                        // The hint is stored and the word page follows with fresh
                                        // input.
                                        setMenu(wordMenu = makeMenu(texts[98], "\n\n", null, null));
                                        TextInput.setText(null, TextInput.spaceLimit);
                                    }
                                } else
                                if(currentMenu == wordMenu && inputResult != null && inputResult.length() != 0)
                                {
                                    PuzzleCanvas.customWord = inputResult;
                                    // currentPlayer never goes past playerCount.
                                    if(PuzzleCanvas.currentPlayer < PuzzleCanvas.playerCount)
                                        PuzzleCanvas.currentPlayer++;
                                    // roundMenu was built by prepareMultiPlayerMenus for this
                                    // turn.
                                    setMenu(roundMenu);
                                    break;
                                }
                            }
                            frame++;
                            break;
                        }

                        case 80:
                            // Stays in state 80 until the text is finished, then returns to the
                            // menu state.
                            if((inputResult = TextInput.update()) != null)
                            {
                                gameState = 60;
                                frame++;
                                break;
                            }
                            frame++;
                            break;

                        case 90:
                            // MessageScreen.handleKey does the key work in this state.
                            MessageScreen.handleKey();
                            frame++;
                            break;

                        case 100:
                        {
                            // Mode 4 when leaving from the pause menu, 3 otherwise.
                            int j = currentMenu == pauseMenu ? 4 : 3;
                            // With touch input and skipIntro, MessageScreen takes over. With touch
                            // input alone, an info page leading to the main menu is shown;
                            // otherwise the menu state resumes.
                            if(MainCanvas.touchEnabled && skipIntro)
                            {
                                MessageScreen.setMode(j);
                                frame++;
                                break;
                            }
                            if(MainCanvas.touchEnabled && !skipIntro)
                            {
                                setMenu(resultInfoMenu = makeMenu(texts[284], texts[285], null, mainMenu));
                                frame++;
                                break;
                            }
                            gameState = 60;
                            frame++;
                            break;
                        }

                        case 110:
                            // Mask 64 sends commands 24 and then 23 while the camera holds the
                            // screen.
                            if(consumeKey(64))
                            {
                                MainCanvas.systemCommand(24, null);
                                MainCanvas.systemCommand(23, null);
                            }
                            frame++;
                            break;

                        case 120:
                            // Back during play opens the pause menu, except in mode 0 while the
                            // game is in state 7 or 1.
                            if(consumeKey(128))
                            {
                                if(PuzzleCanvas.gameMode == 0 && puzzle.state == 7 || PuzzleCanvas.gameMode == 0 && puzzle.state == 1)
                                {
                                    frame++;
                                    break;
                                }
                                buildPauseMenu(true);
                                frame++;
                                break;
                            }
                            // With no back key the game advances one step.
                            puzzle.update();
                            frame++;
                            break;

                        case 150:
                            // State 110 hands the screen to the camera. countdown 1 makes the next
                            // frame run command 22 and paint one overlay frame. The music stops
                            // while the camera holds the screen.
                            resumeFlag = false;
                            gameState = 110;
                            countdown = 1;
                            countdownStep = 0;
                            MainCanvas.runCommand(1);
                            frame++;
                            break;

                        default:
                            frame++;
                            break;
                        }
                    } 
                    catch(Exception exception) { }
                    // The repaint runs even after an exception in the tick, since the catch above
                    // is empty.
                    repaintNow();
                }
                long elapsed;
                // Short ticks sleep until about 60 ms have passed in total, so a 20 ms tick sleeps
                // 40; ticks of 50 ms or more still sleep 10 ms before the next one.
                if((elapsed = System.currentTimeMillis() - l) < 50L)
                {
                    Thread.sleep(60L - elapsed);
                    continue;
                }
                Thread.sleep(10L);
            } 
            catch(Exception exception) { }
        }
        // Reached once running is cleared: stops sound, destroys the bootstrap and quits.
        MainCanvas.runCommand(1);
        bootstrap.destroy();
        Launcher.quit();
    }

    /**
     * Builds the turn menus for the next player. Players are shown counting from 1: with three
     * players and currentPlayer 2, the texts name player 3 and then player 1.
     */
    private static void prepareMultiPlayerMenus()
    {
        int i = PuzzleCanvas.currentPlayer + 1;
        int j = PuzzleCanvas.currentPlayer + 2;
        if(PuzzleCanvas.currentPlayer == PuzzleCanvas.playerCount - 1)
            j = 1;
        String player = (new StringBuffer()).append("").append(i).toString();
        String nextPlayer = (new StringBuffer()).append("").append(j).toString();
        // formatText fills the two %U markers with the two numbers, in order.
        roundMenu = makeMenu(texts[263], formatText(264, new String[] {
            player, nextPlayer
        }), null, null);
        setMenu(gameOverMenu = makeMenu(texts[261], formatText(262, new String[] {
            player, nextPlayer
        }), playerCountMenu, mainMenu));
        // Only the first player's turn keeps a back link to the player count.
        if(PuzzleCanvas.currentPlayer != 0)
            gameOverMenu.next = null;
    }

    /**
     * Builds and shows the pause menu, except when the game is in state 3 or 5, or in state 9 with
     * phase 2. State 9 adds texts[257], which leads to reviewMenu.
     */
    private void buildPauseMenu(boolean flag)
    {
        if(puzzle.state == 3)
			return;
        if(puzzle.state == 5)
			return;
        if(puzzle.state == 9 && PuzzleCanvas.phase == 2)
			return;
        String as[];
        if(puzzle.state != 9)
        {
            Vector vector;
            (vector = new Vector()).addElement(texts[22]);
            vector.addElement(texts[4]);
            vector.addElement(texts[6]);
            vector.addElement(texts[2]);
            as = new String[vector.size()];
            for(int i = 0; i < vector.size(); i++)
                as[i] = (String)vector.elementAt(i);

        } else
            as = (new String[] {
                texts[22], texts[257], texts[4], texts[6], texts[2]
            });
        // The title texts[10] is what state 60 checks to route back keys to this menu.
        setMenu(pauseMenu = new Record(texts[10], as, 0, null));
        pauseMenu.index = 0;
        // No next link, so back on it resumes the game.
        pauseMenu.next = null;
        // Plays track 0, with the same command used to restart pendingTrack.
        MainCanvas.runCommand(3, 0);
    }

    /**
     * Draws the current state, and draws nothing in camera state 110. Exceptions are swallowed, so
     * one bad frame does not stop later paints.
     */
    public final void paint(Graphics g)
    {
        if(gameState == 110)
            return;
        try
        {
            switch(gameState)
			{
            default:
                break;

            case 20:
            {
                drawStripes(g);
                // Bounce: the speed grows by 4 up to 27, and on landing it is halved and flipped,
                // so 27 becomes -13; the wobble starts once the speed is 1 or less.
                splashVel += 4;
                if(splashVel > 27)
                    splashVel = 27;
                splashY += splashVel;
                if(splashY >= 0)
                {
                    splashY = 0;
                    splashVel /= 2;
                    splashVel = -splashVel;
                }
                int j = 0;
                // Wobble: an offset worked out from splashAngle moves the splash sideways.
                if(splashVel <= 1)
                {
                    splashAngle += 8;
                    if(splashAngle > 360)
                        splashAngle -= 360;
                    j = PuzzleCanvas.scaledArea(PuzzleCanvas.toFixed(10), PuzzleCanvas.cosFixed(splashAngle)) >> 8;
                }
                splash.drawClipped(g, (176 - splash.width >> 1) + j, splashY);
                if(titleImage != null)
                {
                    // Title slide: 22 px steps until within half the title's width of the centre,
                    // then half the remaining gap each paint. For a 100 px title the centre is 38,
                    // and brandX goes 176, 154, 132, 110, 88, 63, 50, 44, 41, 39, 38.
                    j = 176 - titleImage.width >> 1;
                    if(brandX > j + (titleImage.width >> 1))
                        brandX -= 22;
                    else
                        brandX += j - brandX >> 1;
                    if(brandX < j)
                        brandX = j;
                    titleImage.drawClipped(g, brandX, 1);
                    PuzzleCanvas.clipScreen(g);
                }
                int lineHeight = TextRenderer.maxHeights[1];
                // With touch input an extra hint line sits four lines above the bottom.
                if(MainCanvas.touchEnabled)
                    TextRenderer.drawText(1, g, texts[275], 88, 220 - (lineHeight << 2), 17);
                // Blinks: shown for 4 frames out of every 8.
                if((frame & 4) != 0)
                    TextRenderer.drawText(1, g, texts[266], 88, 220 - (lineHeight + (lineHeight >> 1)), 17);
                break;
            }

            case 100:
            case 30:
                clearScreen(g, 0);
                g.setColor(16777215);
                // Centred message; "..." is shown until texts load.
                TextRenderer.drawText(1, g, texts == null ? "..." : texts[265], 88, 220 - TextRenderer.maxHeights[0] >> 1, 17);
                break;

            case 40:
                clearScreen(g, 0);
                g.setColor(16777215);
                TextRenderer.drawText(1, g, texts[266], 88, 220 - TextRenderer.maxHeights[0] >> 1, 17);
                break;

            case 50:
                clearScreen(g, 0);
                // Brand image centred on the screen; soft key mask 8 draws icon 6 in the left
                // slot.
                if(brandImage != null)
                    brandImage.drawClipped(g, 176 - brandImage.width >> 1, 220 - brandImage.height >> 1);
                drawSoftKeys(g, 8);
                break;

            case 60:
            {
                drawStripes(g);
                // The music menu hides the title logo.
                if(titleImage != null && currentMenu != musicMenu)
                    titleImage.drawClipped(g, 176 - titleImage.width >> 1, 1 + slideY);
                if(menuTransition != 0)
                {
                    PuzzleCanvas.clipScreen(g);
                    // Growing box centred on the menu area at y 102 + menuHeight / 2.
                    drawButton(g, 4, 102 + (menuHeight >> 1) - (animHeight >> 1), 168, animHeight);
                }
                PuzzleCanvas.clipScreen(g);
                // The category list without touch input also shows the round counter, level + 1
                // out of 20.
                if(currentMenu == categoryMenu && !MainCanvas.touchEnabled)
                {
                    g.setColor(16777215);
                    TextRenderer.drawText(1, g, (new StringBuffer()).append(texts[250]).append(" ").append(PuzzleCanvas.level + 1).append("/").append(20).toString(), 88, 220 - TextRenderer.maxHeights[1], 17);
                }
                if(currentMenu.name != null)
                {
                    g.setColor(16777215);
                    TextRenderer.drawText(0, g, currentMenu.name, 88, 70, 17);
                }
                // Rows start at y 102, one every rowHeight + 2 pixels.
                int i = 102;
                int j = rowHeight + 2;
                // A page's rows are held back while its box is still growing.
                if(currentMenu.flags != 2 || menuTransition != 1)
                {
                    for(int k = firstVisible; k < lastVisible; k++)
                    {
                        if(currentMenu.flags != 2 && k == currentMenu.index)
                        {
                            // The bar grows 2 px per paint and snaps from 12 to 14.
                            if(barGrow < 14)
                            {
                                barGrow += 2;
                                if(barGrow >= 12)
                                    barGrow = 14;
                            }
                            drawButton(g, 4, (i + (j >> 1)) - (barGrow >> 1) - 1, 168, barGrow);
                            g.setColor(7423815);
                            TextRenderer.drawText(1, g, currentMenu.values[k], 88, i, 17);
                            if(currentMenu.data != null)
                            {
                                // The icon's target is just left of the centred label, measured on
                                // the upper-case text; starting from the left, the icon moves half
                                // the distance each paint.
                                int iconX = 88 - (TextRenderer.stringWidth(1, currentMenu.values[k].toUpperCase()) >> 1) - iconSprites[0].width;
                                selectorX += Math.abs(iconX - selectorX) >> 1;
                                drawIcon(g, currentMenu.data[k], selectorX, i - 1);
                            }
                        } else
                        if(currentMenu.flags == 2)
                        {
                            g.setColor(11549721);
                            TextRenderer.drawText(2, g, currentMenu.values[k], 88, i, 17);
                        } else
                        {
                            g.setColor(7423815);
                            TextRenderer.drawText(1, g, currentMenu.values[k], 88, i, 17);
                        }
                        i += j;
                    }
                    // Pages keep the last three lines out of the count, matching the scroll limit
                    // in the loop.
                    int len = currentMenu.values.length;
                    if(currentMenu.flags == 2)
                        len -= 3;
                    int anim = 0;
                    if((frame & 8) > 0)
                        anim = 2;
                    // Lists show both arrows. A page hides the up arrow at its top and the down
                    // arrow at its last window. Both arrows bob by 2 px on frame bit 8.
                    if(currentMenu.index > 0 || currentMenu.flags != 2)
                        buttonIcons[3].drawClipped(g, 176 - buttonIcons[3].width >> 1, 98 - (buttonIcons[3].height + anim));
                    if(currentMenu.index < len - 1 || currentMenu.flags != 2)
                        buttonIcons[2].drawClipped(g, 176 - buttonIcons[2].width >> 1, 103 + menuHeight + anim);
                    // Soft keys: 4 for the category list, 1 where next leads somewhere or on the
                    // pause menu, plus 2 when prev is set or on any list; the error page shows
                    // only 2.
                    int softKeys = 0;
                    if(currentMenu == categoryMenu)
                        softKeys = 4;
                    else
                    if(currentMenu.next != null || currentMenu == pauseMenu)
                        softKeys = 1;
                    if(currentMenu.prev != null || currentMenu.flags != 2)
                        softKeys |= 2;
                    if(currentMenu == errorMenu)
                        softKeys = 2;
                    drawSoftKeys(g, softKeys);
                }
                // Other pages and lists stop here, and the pages with fixed actions also draw soft
                // key 2.
                if(currentMenu != scoreNameMenu && currentMenu != nextPlayerMenu && currentMenu != hintMenu && currentMenu != wordMenu)
                {
                    if(currentMenu == randomMenu || currentMenu == randomChoiceMenu || currentMenu == tutorialMenu || currentMenu == infoMenu || currentMenu == startMenu || currentMenu == backMenu || currentMenu == sharePromptMenu || currentMenu == restartMenu || currentMenu == nextMenu || currentMenu == roundMenu)
                        drawSoftKeys(g, 2);
                    break;
                }
                // Input screens draw the text field once the box is full; with no cursor showing
                // they draw keys 2 and 0x10.
                if(menuTransition == 2)
                {
                    TextInput.draw(g, 88, 102);
                    if(currentMenu != scoreNameMenu)
                    {
                        if(!TextInput.cursorVisible)
                            drawSoftKeys(g, 2 | 0x10);
                        else
                        if(currentMenu != nextPlayerMenu)
                            drawSoftKeys(g, 1);
                    } else
                    if(!TextInput.cursorVisible)
                        drawSoftKeys(g, 2 | 0x10);
                }
                break;
            }

            case 70:
                clearScreen(g, 0);
                g.setColor(16777215);
                TextRenderer.drawText(1, g, texts[103], 88, 220 - TextRenderer.maxHeights[0] >> 1, 17);
                break;

            case 80:
                clearScreen(g, 0);
                TextInput.draw(g, 2, 220 - TextRenderer.maxHeights[1] >> 1);
                break;

            case 90:
                MessageScreen.paintScreen(g);
                break;

            case 120:
                puzzle.paint(g);
                // Soft key 4 shows in game states 0 and 4, in 9 unless phase is 2, and in 7 for
                // modes 1 and 2. While keyCount is above 0 it blinks, and the count drops by one
                // per paint.
                if((puzzle.state == 0 || puzzle.state == 9 && PuzzleCanvas.phase != 2 || puzzle.state == 4 || puzzle.state == 1 || puzzle.state == 7 && (PuzzleCanvas.gameMode == 1 || PuzzleCanvas.gameMode == 2)) && puzzle.state != 1)
                    if(PuzzleCanvas.keyCount > 0)
                    {
                        PuzzleCanvas.keyCount--;
                        if((frame & 8) > 0)
                            drawSoftKeys(g, 4);
                    } else
                    {
                        drawSoftKeys(g, 4);
                    }
                break;

            case 140:
            {
                clearScreen(g, 0);
                int screen[];
                // Screen data gives x, y, width and height, with y shifted 12 px down. The
                // two-tone frame is drawn only if the area fits within 174 by 218.
                int x = (screen = MainCanvas.getScreenData())[0];
                int y = screen[1] + 12;
                int w = screen[2];
                int h = screen[3];
                if(w <= 174 && h <= 218)
                {
                    g.setColor(16773632);
                    g.drawRect(x - 1, y - 1, w + 1, h + 1);
                    g.setColor(15241984);
                    g.drawRect(x - 2, y - 2, w + 3, h + 3);
                }
                // The logo sits in the bottom-left corner, or the bottom-right when soft keys are
                // swapped.
                x = 176 - logo.width - 1;
                y = 220 - (logo.height + 1);
                logo.drawClipped(g, softKeysSwapped ? x : 1, y);
                break;
            }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Replaces the game with a new one of type i: paints the loading screen, stops sound, frees
     * the old game and collects, builds the new one, then enters state 120. State 30 is held
     * during construction, so any repaint meanwhile shows the loading screen.
     */
    public final void openPuzzle(int i)
    {
        refreshScreen();
        MainCanvas.runCommand(1);
        gameState = 30;
        puzzle = null;
        System.gc();
        puzzle = new PuzzleCanvas(this, i);
        gameState = 120;
    }

    /**
     * Sets noBrand for the rest of the run; nothing in this class clears it afterwards.
     */
    public static final void suppressBrand(boolean flag)
    {
        noBrand = true;
    }

    /**
     * Starts the brand slideshow from brand0.png in state 50, with keys cleared so a key already
     * pressed does not skip it at once.
     */
    private void beginBrand()
    {
        brandIndex = 0;
        clearKeys();
        gameState = 50;
        loadBrandImage(true);
    }

    /**
     * On the first call, or 2000 ms after the previous image, loads the next brandN.png. A missing
     * file, a load error or mask 64 ends the slideshow: track 0 starts and the title screen
     * follows.
     */
    private void loadBrandImage(boolean first)
    {
        boolean done = false;
        if(!first && consumeKey(64))
            done = true;
        else
        if((int)System.currentTimeMillis() - lastBrandMs > 2000 || first)
            try
            {
                brandImage = null;
                byte data[];
                // Files are tried as brand0.png, brand1.png and so on; a missing one ends the
                // slideshow.
                if((data = ResourceLoader.loadFile((new StringBuffer()).append("brand").append(brandIndex).append(".png").toString())) != null)
                    brandImage = new Sprite2(data);
                if(brandImage == null)
                    done = true;
                brandIndex++;
                // Both times are cut to int and subtracted as int, so the gap stays right across a
                // wraparound of the low 32 bits.
                lastBrandMs = (int)System.currentTimeMillis();
            }
            catch(Exception exception)
            {
                done = true;
            }
        if(done)
        {
            brandImage = null;
            // Starts track 0 as the title screen appears.
            MainCanvas.runCommand(3, 0);
            clearKeys();
            gameState = 20;
        }
    }

    /**
     * Fills the whole 176 × 220 screen with one colour.
     */
    public static void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Starts a countdown of 60 000 ms, which is 1000 calls of tickTimeout.
     */
    public static void setTimeout(int i)
    {
        timeoutMs = 60 * 1000;
    }

    /**
     * Takes 60 off per call and clamps at 0, returning true at 0, including when no countdown was
     * set. From 100 it goes to 40 and then 0, so the second call returns true.
     */
    public static boolean tickTimeout()
    {
        if(timeoutMs > 0)
            if((timeoutMs -= 60) < 0)
                timeoutMs = 0;
        if(timeoutMs == 0)
            return true;
        else
            return false;
    }

    private static void showMusicMenu()
    {
        clearKeys();
        setMenu(musicMenu);
    }

    public static void returnToMenu()
    {
        setMenu(mainMenu);
    }

    /**
     * Chooses the language. Setting "1" shows a picker built from multi.dat, another value names
     * the text file, and no setting uses lang.dat. The last two cases load texts and go straight
     * to the music menu.
     */
    private void loadLanguage()
    {
        String s;
        if((s = getSetting("ms-multiLang")) != null)
            if(s.equals("1"))
            {
                DataInputStream datainputstream;
                try
                {
                    byte data[] = ResourceLoader.loadFile("multi.dat");
                    // multi.dat holds a count, then that many labels, then that many file names in
                    // the same order.
                    datainputstream = new DataInputStream(new ByteArrayInputStream(data));
                    int k;
                    String labels[] = new String[k = datainputstream.readInt()];
                    langNames = new String[k];
                    for(int i = 0; i < k; i++)
                        labels[i] = datainputstream.readUTF();

                    for(int j = 0; j < k; j++)
                        langNames[j] = datainputstream.readUTF();

                    // Flags 0 gives the picker no back link, so back does nothing on it.
                    langMenu = new Record(null, labels, 0, null);
                    clearKeys();
                    setMenu(langMenu);
                }
                catch(Exception exception) { }
                // On a read failure no menu is shown.
                return;
            } else
            {
                selectLanguage(s);
                showMusicMenu();
                return;
            }
        selectLanguage("lang.dat");
        showMusicMenu();
    }

    /**
     * Maps the file name to langIndex, defaulting to 0, then loads texts, builds the score table,
     * reads record 0 again and builds the menus. initScoreTable needs texts[95] and must run
     * before loadRecord so the scores are read; buildMenus needs all the labels.
     */
    private void selectLanguage(String s)
    {
        langIndex = 0;
        for(int i = 0; i < languageFiles.length; i++)
            if(s.equals(languageFiles[i]))
            {
                langIndex = i;
                break;
            }

        refreshScreen();
        // Text files are read from the root of the resources.
        loadTexts((new StringBuffer()).append("/").append(s).toString());
        try
        {
            // Command 1 receives texts[0]; a failure here is ignored.
            MainCanvas.systemCommand(1, texts[0]);
        }
        catch(Exception exception) { }
		initScoreTable();
        loadRecord(0);
        buildMenus();
    }

    /**
     * Bits: 1 draws icon 1 and 4 draws icon 9 in the right slot, 2 draws icon 0 and 8 draws icon 6
     * in the left slot, and 0x10 draws icon 7 in the right slot. Swapped soft keys trade the
     * slots. 1 takes precedence over 4, and 2 over 8.
     */
    public static void drawSoftKeys(Graphics g, int keys)
    {
        // Icons sit one pixel in from the bottom corners.
        int rx = 176 - buttonIcons[0].width - 1;
        int by = 220 - (buttonIcons[0].height + 1);
        if((keys & 1) != 0)
            buttonIcons[1].drawClipped(g, softKeysSwapped ? 1 : rx, by);
        else
        if((keys & 4) != 0)
            buttonIcons[9].drawClipped(g, softKeysSwapped ? 1 : rx, by);
        if((keys & 2) != 0)
            buttonIcons[0].drawClipped(g, softKeysSwapped ? rx : 1, by);
        else
        if((keys & 8) != 0)
            buttonIcons[6].drawClipped(g, softKeysSwapped ? rx : 1, by);
        if((keys & 0x10) != 0)
            buttonIcons[7].drawClipped(g, softKeysSwapped ? 1 : rx, by);
    }

    /**
     * Paints the loading screen at once by borrowing state 30 for one synchronous repaint.
     */
    public static void refreshScreen()
    {
        if(gameState == 30)
        {
            repaintNow();
            return;
        }
        int i = gameState;
        gameState = 30;
        repaintNow();
        gameState = i;
    }

    /**
     * Builds the menus from the current texts. Labels are the texts entries themselves, not
     * copies, because handleSelect matches them with ==.
     */
    private void buildMenus()
    {
        String yesNo[] = {
            texts[88], texts[89]
        };
        // Menus whose first label is texts[88] open on their second option; setMenu does this.
        resumeMenu = new Record(texts[24], yesNo, 1, null);
        resetMenu = new Record(texts[44], yesNo, 1, null);
        int i = 0;
        String playerCountLabels[] = {
            (new StringBuffer()).append("").append(PuzzleCanvas.playerCount).toString()
        };
        // One row showing the count; state 60 steps it with the up and down keys.
        playerCountMenu = new Record(texts[16], playerCountLabels, 1, null);
        reviewMenu = new Record(texts[258], yesNo, 1, null);
        String s;
        // ms-upSell picks the up-sell entry: absent or 0 gives none, and 2 without ms-upSellUrl is
        // turned off. Otherwise the entry is added, and 1 with a URL also gets a page that opens
        // first.
        if((s = getSetting("ms-upSell")) != null)
            i = Integer.valueOf(s);
        if(i != 0)
        {
            String upSellUrl = getSetting("ms-upSellUrl");
            if(i == 2 && upSellUrl == null)
                i = 0;
            else
            {
                String upSellText = texts[278];
                if(upSellUrl != null && i == 1)
                {
                    new Record(texts[279], yesNo, 1, null);
                    upSellMenu = makeMenu(texts[276], upSellText, null, mainMenu);
                }
            }
        }
        randomMenu = makeMenu(texts[66], texts[67], null, null);
        infoMenu = makeMenu(texts[79], texts[80], null, categoryMenu);
        tutorialMenu = makeMenu(texts[74], texts[75], null, categoryMenu);

        Vector vector = new Vector();
        int l = 0;
        // With touch input texts[3] itself is replaced, so the main menu label and the texts[3]
        // test in handleSelect refer to the same object.
        if(MainCanvas.touchEnabled)
            texts[3] = texts[275];
        int textIds[];
        // Touch input gets a shorter main menu without texts[12] and texts[5].
        if(MainCanvas.touchEnabled)
        {
            textIds = new int[] {
                3, 6, 4, 7, 8
            };
        } else
        {
            textIds = new int[] {
                12, 3, 5, 6, 4, 7, 8
            };
        }
        for(int k = 0; k < textIds.length; k++)
            vector.addElement(texts[textIds[k]]);

        String label;
        // A MessageScreen label goes first when there is one, and the up-sell entry comes right
        // after it.
        if(MainCanvas.touchEnabled && skipIntro && (label = (String)MessageScreen.getLabel(0)) != null)
        {
            vector.insertElementAt(label, 0);
            l++;
        }
        if(i != 0)
            vector.insertElementAt(texts[276], l);
        String mainLabels[] = new String[vector.size()];
        for(int k = 0; k < mainLabels.length; k++)
            mainLabels[k] = (String)vector.elementAt(k);

        mainMenu = new Record(texts[2], mainLabels, 0, null);
        String pauseLabels[] = {
            texts[22], texts[4], texts[6], texts[2]
        };
        pauseMenu = new Record(texts[10], pauseLabels, 0, null);
        aboutMenu = new Record(texts[86], yesNo, 1, null);
        musicMenu = new Record(texts[87], yesNo, 0, null);
        confirmMenu = new Record(texts[21], yesNo, 1, null);
        // Built with no links; setMenu links it back to the menu that was current when it appears.
        errorMenu = makeMenu(texts[93], texts[104], null, null);
        String modeLabels[] = {
            texts[13], texts[14], texts[15]
        };
        modeMenu = new Record(texts[11], modeLabels, 1, null);
        String newGameLabels[] = {
            texts[18], texts[43]
        };
        newGameMenu = new Record(texts[17], newGameLabels, 1, null);
        byte difficultyIcons[] = {
            6, 7, 8
        };
        String difficultyLabels[] = {
            texts[253], texts[254], texts[255]
        };
        // The difficulty rows carry icons 6, 7 and 8.
        difficultyPickMenu = new Record(texts[252], difficultyLabels, 1, difficultyIcons);
        String scoreActionLabels[] = {
            texts[92], texts[93], texts[94]
        };
        // The list handler rebuilds this menu with the group's name as title.
        highScoreDetailMenu = new Record(texts[5], scoreActionLabels, 1, null);
        String scoreModeLabels[] = {
            texts[13], texts[14]
        };
        highScoreListMenu = new Record(texts[5], scoreModeLabels, 1, null);
        String helpTopics[] = {
            texts[25], texts[27], texts[29], texts[31]
        };
        helpListMenu = new Record(texts[4], helpTopics, 1, null);
        Vector sceneLabels = new Vector();
        Vector sceneIcons = new Vector();
        sceneLabels.addElement(texts[54]);
        // -1 means the first scene row has no icon.
        sceneIcons.addElement(new Integer(-1));
        sceneLabels.addElement(texts[55]);
        sceneIcons.addElement(new Integer(9));
        sceneLabels.addElement(texts[56]);
        sceneIcons.addElement(new Integer(10));
        sceneLabels.addElement(texts[58]);
        sceneIcons.addElement(new Integer(12));
        sceneLabels.addElement(texts[59]);
        sceneIcons.addElement(new Integer(13));
        sceneLabels.addElement(texts[60]);
        sceneIcons.addElement(new Integer(14));
        int count;
        String scenes[] = new String[count = sceneLabels.size()];
        byte icons[] = new byte[count];
        // Filled from the end, but each position matches the vectors, so the order is kept.
        for(int k = count - 1; k >= 0; k--)
        {
            scenes[k] = (String)sceneLabels.elementAt(k);
            icons[k] = ((Integer)sceneIcons.elementAt(k)).byteValue();
        }

        sceneMenu = new Record(texts[53], scenes, 1, icons);
        String photoLabels[] = {
            texts[47]
        };
        facePhotoMenu = new Record(texts[45], photoLabels, 1, null);
        backgroundPhotoMenu = new Record(texts[46], photoLabels, 1, null);
        // Pages with fixed actions; state 60 gives each of them its select action.
        startMenu = makeMenu(texts[242], texts[243], null, null);
        backMenu = makeMenu(texts[252], texts[259], null, null);
        sharePromptMenu = makeMenu(texts[252], texts[260], null, null);
        // The settings menu is built in its full form.
        buildSettingsMenu(true);
    }

    /**
     * The full form lists difficulty, music and the scene entry. The pause form lists only the
     * music toggle, which is written to the last slot.
     */
    private static void buildSettingsMenu(boolean full)
    {
        int textId;
        String labels[];
        int slot;
        // The slot, 2 in the full form or 0 in the pause form, gets texts[textId]. A difficulty
        // outside 0 to 2 leaves an empty label.
        if(full)
        {
            String s = "";
            switch(PuzzleCanvas.difficulty)
            {
            case 0:
                s = texts[253];
                break;

            case 1:
                s = texts[254];
                break;

            case 2:
                s = texts[255];
                break;
            }
            labels = new String[] {
                s, texts[musicOn ? 62 : 63], null
            };
            slot = 2;
            textId = 53;
        } else
        {
            labels = new String[] {
                null
            };
            slot = 0;
            textId = musicOn ? 62 : 63;
        }
        labels[slot] = texts[textId];
        // Rebuilt on every call, so its labels reflect the current settings.
        settingsMenu = new Record(texts[6], labels, 1, null);
    }

    /**
     * Makes menu current and resets its layout; a null menu only resets menuTransition. A menu
     * with flags other than 0 and no next gets the old current menu as next, which the back key
     * follows. That link is set before currentMenu changes.
     */
    public static void setMenu(Record menu)
    {
        menuTransition = 0;
        if(menu == null)
            return;
        if(menu.flags != 0 && menu.next == null)
            menu.next = currentMenu;
        currentMenu = menu;
        // These screens drop next, so the back key finds no link. The random pages and the four
        // input screens also drop prev, so select is handled by state 60 or handleSelect.
        if(menu == scoreNameMenu || currentMenu == topScoresMenu || currentMenu == tipMenu || currentMenu == randomMenu || currentMenu == randomChoiceMenu || currentMenu == tutorialMenu || currentMenu == infoMenu || currentMenu == startMenu || currentMenu == backMenu || currentMenu == nextPlayerMenu || currentMenu == hintMenu || currentMenu == wordMenu || currentMenu == resultMenu || currentMenu == restartMenu || currentMenu == resultInfoMenu || currentMenu == nextMenu || currentMenu == roundMenu)
        {
            if(currentMenu == scoreNameMenu)
            {
                // The name screen starts empty, limited to visibleChars.
                TextInput.setText(null, TextInput.visibleChars);
                currentMenu.prev = null;
            }
            if(currentMenu == randomMenu || currentMenu == randomChoiceMenu || currentMenu == nextPlayerMenu || currentMenu == hintMenu || currentMenu == wordMenu)
                currentMenu.prev = null;
            currentMenu.next = null;
        }
        rowHeight = TextRenderer.maxHeights[1];
        if(menu.flags == 2)
        {
            currentMenu.index = 0;
            menuTransition = 1;
            animHeight = 2;
            // Pages open at the top with a growing box; the height works out as for lists, since
            // rowHeight is the same font height.
            menuHeight = (visibleRows = Math.min(currentMenu.values.length, 4)) * (TextRenderer.maxHeights[1] + 2) - 2;
        } else
        {
            menuHeight = (visibleRows = Math.min(currentMenu.values.length, 4)) * (rowHeight + 2) - 2;
        }
        updateVisibleRows();
        // Also forces index 0 on the mode menu and on pages; && binds before ||.
        if(texts != null && currentMenu == modeMenu || currentMenu.flags == 2)
            currentMenu.index = 0;
        if(currentMenu == pauseMenu)
        {
            currentMenu.index = 0;
            updateVisibleRows();
        }
        // Yes/no style menus whose first label is texts[88] open on index 1.
        if(texts != null && currentMenu.values[0] == texts[88])
            currentMenu.index = 1;
        // Menus with icons start the icon slide off the left of the screen.
        if(currentMenu.data != null)
            selectorX = -(iconSprites[0].width << 1);
        // Any non-null menu change puts the loop in state 60.
        gameState = 60;
    }

    /**
     * Draws icon index at x, y; -1 draws nothing. The clip is reset afterwards.
     */
    public static void drawIcon(Graphics g, int index, int x, int y)
    {
        if(index == -1)
            return;
        iconSprites[index].drawClipped(g, x, y);
        PuzzleCanvas.clipScreen(g);
    }

    /**
     * Builds one colour per row, from from toward to. The third argument to blendColor starts at 1
     * and rises by about 200 / height per row, capped at 100. For 44 rows it runs 1, 5, 10, 14 and
     * so on up to 96 at row 21, then stays at 100 from row 22.
     */
    private static int[] makeGradient(int height, int from, int to)
    {
        int step = 51200 / height;
        int acc = 256;
        int gradient[] = new int[height];
        for(int y = 0; y < height; y++)
        {
            gradient[y] = PuzzleCanvas.blendColor(from, to, acc >> 8);
            if((acc += step) > 0x6400)
                acc = 0x6400;
        }

        return gradient;
    }

    /**
     * Picks two gradient sets by difficulty; a value outside 0 to 2 keeps the current arrays.
     */
    private void updateGradient()
    {
        switch(PuzzleCanvas.difficulty)
        {
        case 0:
            gradientA = makeGradient(stripeCount, 9300102, 7784304);
            gradientB = makeGradient(stripeCount, 6411352, 5552460);
            break;

        case 1:
            gradientA = makeGradient(stripeCount, 6936059, 10076141);
            gradientB = makeGradient(stripeCount, 5558009, 9810663);
            break;

        case 2:
            gradientA = makeGradient(stripeCount, 15884103, 13389626);
            gradientB = makeGradient(stripeCount, 13975078, 11022108);
            break;
        }
    }

    /**
     * Places the grid corners at multiples of stripeSize and builds the gradients for the current
     * difficulty.
     */
    private void initStripes()
    {
        stripeX = new short[stripeCols * stripeRows];
        stripeY = new short[stripeX.length];
        updateGradient();
        for(int row = 0; row < stripeRows; row++)
        {
            for(int col = 0; col < stripeCols; col++)
            {
                int i = (row * stripeCols) + col;
                stripeX[i] = (short)(col * stripeSize);
                stripeY[i] = (short)(row * stripeSize);
            }

        }

    }

    /**
     * Fills the grid shifted up and left by stripeScroll. The offset rises by one each paint and
     * drops by 44 once past 88, so after the first pass it cycles through 45 to 88. Each square's
     * colour is the gradient band under its shifted top edge, band = (y − scroll) / 5, clamped to
     * 0 and 43.
     */
    public final void drawStripes(Graphics g)
    {
        PuzzleCanvas.clipScreen(g);
        if(++stripeScroll > stripeSize << 1)
            stripeScroll -= stripeSize;
        int y = 0;
        for(int row = 0; row < stripeRows; row++)
        {
            // alternates per row to build a checkerboard
            y = y == 0 ? 1 : 0;
            for(int col = 0; col < stripeCols; col++)
            {
                int s = (row * stripeCols) + col;
                int seg;
                // A square at y 132 with scroll 50 uses band 82 / 5 = 16.
                if(stripeY[s] - stripeScroll > 0)
                    seg = (stripeY[s] - stripeScroll) / (220 / stripeCount);
                else
                    seg = 0;
                if(seg >= stripeCount)
                    seg = stripeCount - 1;
                int c;
                // With eight squares per row, the parity of s is the parity of the column;
                // combined with the row flip in y this gives a checkerboard.
                if(s % 2 == 0)
                {
                    if(y == 0)
                        c = gradientB[seg];
                    else
                        c = gradientA[seg];
                } else
                {
                    if(y != 0)
                        c = gradientB[seg];
                    else
                        c = gradientA[seg];
                }
                g.setColor(c);
                g.fillRect(stripeX[s] - stripeScroll, stripeY[s] - stripeScroll, stripeSize, stripeSize);
            }

        }

    }

    /**
     * Chooses puzzle type 0, 1 or 2 at random. A type still flagged in modeUnlocked shows its
     * intro page and clears its flag, and select on that page starts it. Any other type starts at
     * once.
     */
    public final void pickRandomMode()
    {
        boolean okay = false;
        while(!okay)
        {
            puzzle.puzzleType = randomInt(3);
            okay = true;

        }
        if(PuzzleCanvas.modeUnlocked[puzzle.puzzleType])
        {
            PuzzleCanvas.modeUnlocked[puzzle.puzzleType] = false;
            setMenu(randomChoiceMenu = makeMenu(texts[68 + puzzle.puzzleType], texts[71 + puzzle.puzzleType], null, null));
        } else
        {
            puzzle.startMode();
        }
    }

    /**
     * Sets the row window [firstVisible, lastVisible). Pages start at the index and show up to
     * four lines. Lists centre the selection and shift back near the end: with 7 rows and 4
     * visible, index 1 shows rows 0 to 3, and index 5 or 6 shows rows 3 to 6.
     */
    private static void updateVisibleRows()
    {
        if(currentMenu.flags == 2)
        {
            firstVisible = currentMenu.index;
            lastVisible = Math.min(firstVisible + 4, currentMenu.values.length);
        } else
        {
            firstVisible = Math.max(0, currentMenu.index - (visibleRows >> 1));
            if((lastVisible = firstVisible + visibleRows) >= currentMenu.values.length)
            {
                lastVisible = currentMenu.values.length;
                firstVisible = Math.max(0, lastVisible - visibleRows);
            }
        }
    }

    /**
     * Runs the action for the chosen row. Labels are matched by reference against texts entries,
     * so a label built any other way would match nothing.
     */
    private void handleSelect(Record menu, int i)
    {
        String action = menu.values[i];
        if(menu == mainMenu)
        {
            // Touch input hands new games to MessageScreen; otherwise the mode menu opens with the
            // level and scores cleared.
            if(action == texts[3])
            {
                if(MainCanvas.touchEnabled)
                {
                    MessageScreen.setMode(2);
                } else
                {
                    setMenu(modeMenu);
                    PuzzleCanvas.level = 0;
                    PuzzleCanvas.scores[0] = 0;
                    PuzzleCanvas.scores[1] = 0;
                    PuzzleCanvas.scores[2] = 0;
                }
            } else
            if(action == texts[12])
            {
                // Opens puzzle type 0 at once, with the first category loaded and the scores
                // cleared.
                PuzzleCanvas.resumable = true;
                PuzzleCanvas.characterId = 12;
                openPuzzle(0);
                gameChoice = 0;
                puzzle.loadCategory();
                PuzzleCanvas.level = 0;
                PuzzleCanvas.scores[0] = 0;
                PuzzleCanvas.scores[1] = 0;
                PuzzleCanvas.scores[2] = 0;
            } else
            if(action == texts[4])
            {
                setMenu(helpListMenu);
                // Back from the help list returns here.
                helpListMenu.next = mainMenu;
            } else
            if(action == texts[5])
                setMenu(highScoreListMenu);
            else
            if(action == texts[6])
            {
                buildSettingsMenu(true);
                setMenu(settingsMenu);
            } else
            if(action == texts[7])
            {
                String s;
                // Shows texts[1] and the MIDlet-Version attribute, or "?" when it is missing; back
                // returns to the main menu.
                if((s = getSetting("MIDlet-Version")) == null)
                    s = "?";
                setMenu(makeMenu(texts[83], formatText(84, new String[] {
                    texts[1], s
                }), menu, null));
            } else
            if(action == texts[8])
                setMenu(aboutMenu);
            // Checked after the chain above: the up-sell entry shows its page when one was built,
            // or opens ms-upSellUrl through command 0 and ends the loop.
            if(action == texts[276])
            {
                if(upSellMenu != null)
                {
                    upSellMenu.prev = mainMenu;
                    setMenu(upSellMenu);
                } else
                {
                    String upSellUrl;
                    if((upSellUrl = getSetting("ms-upSellUrl")) != null)
                    {
                        try
                        {
                            MainCanvas.systemCommand(0, upSellUrl);
                        }
                        catch(Exception exception) { }
                        running = false;
                    }
                }
            }
            if(MainCanvas.touchEnabled && skipIntro && action == MessageScreen.getLabel(0))
                MessageScreen.handleSoftKey(0);
        } else
        if(currentMenu == helpListMenu)
        {
            // Help topics open pages whose back link leads to the help list.
            if(action == texts[25])
                setMenu(makeMenu(texts[25], formatText(26, new String[] {
                    texts[90], texts[91]
                }), currentMenu, null));
            else
            if(action == texts[27])
                setMenu(makeMenu(texts[27], texts[28], currentMenu, null));
            else
            if(action == texts[29])
                setMenu(makeMenu(texts[29], formatText(30, new String[] {
                    texts[71], texts[72], texts[73]
                }), currentMenu, null));
            else
            if(action == texts[31])
                setMenu(makeMenu(texts[31], texts[32], currentMenu, null));
        } else
        if(menu == nextMenu)
        {
            showNextPlayer();
        } else
        if(currentMenu == playerCountMenu)
        {
            // Resets the players for a new multiplayer match and shows the first turn.
            PuzzleCanvas.resetPlayers();
            prepareMultiPlayerMenus();
        } else
        if(menu == resumeMenu)
        {
            // texts[88] continues the saved game through restartMenu. texts[89] clears the scores,
            // restores the difficulty from before the load and starts over; multiplayer goes back
            // to the player count with 2 players.
            if(action == texts[88])
            {
                updateGradient();
                PuzzleCanvas.skipLevelSelect = true;
                setMenu(restartMenu = makeMenu(texts[252], texts[256], null, null));
            } else
            if(action == texts[89])
            {
                PuzzleCanvas.scores[0] = 0;
                PuzzleCanvas.scores[1] = 0;
                PuzzleCanvas.scores[2] = 0;
                PuzzleCanvas.difficulty = savedDifficulty;
                PuzzleCanvas.pendingAction = -1;
                PuzzleCanvas.pendingAction = -1;
                if(PuzzleCanvas.gameMode != 3)
                {
                    PuzzleCanvas.skipLevelSelect = false;
                    startNewGame();
                } else
                {
                    PuzzleCanvas.playerCount = 2;
                    setMenu(playerCountMenu);
                }
            }
        } else
        if(menu == reviewMenu)
        {
            // texts[88] builds a new category list, and texts[89] resumes play.
            if(action == texts[88])
            {
                pickRound(true);
                return;
            }
            if(action == texts[89])
            {
                gameState = 120;
                puzzle.checkGameOver();
            }
        } else
        if(menu == resetMenu)
        {
            if(action == texts[88])
            {
                // texts[88] opens the background photo menu with editingHighScore set; texts[89]
                // drops the overlay and calls onGameEnd.
                setMenu(backgroundPhotoMenu);
                editingHighScore = true;
            } else
            if(action == texts[89])
            {
                PuzzleCanvas.bigheadOverlay = null;
                onGameEnd();
            }
        } else
        if(menu == facePhotoMenu || menu == backgroundPhotoMenu)
        {
            if(action == texts[47])
            {
                // Starts the camera: state 150 switches to state 110 on the next tick.
                gameState = 150;
                return;
            } else
            if(action == texts[48])
            {
                // Without keys, the flags are reset and a page with texts[272] is shown.
                if(highScoreKeys == null)
                {
                    resetFlags();
                    setMenu(makeMenu(texts[48], texts[272], null, null));
                    return;
                }
                if(highScoreKeys.length != 0 && highScoreKeys != null)
                {
                    // keys and labels are stored in pairs; show the labels
                    String as[] = new String[highScoreKeys.length / 2];
                    for(int j = 0; j < as.length; j++)
                        as[j] = highScoreKeys[(j << 1) + 1];

                    hsMenu = new Record(texts[48], as, 1, null);
                    resetFlags();
                    gameState = 60;
                    setMenu(hsMenu);
                } else
                {
                    highScoreKeys = null;
                    resetFlags();
                    gameState = 60;
                    PuzzleCanvas.overlayA = null;
                    setMenu(noScoresMenu = makeMenu(texts[273], getText(274), null, null));
                }
            }
        } else
        if(menu == hsMenu)
        {
            // Clears the overlay or the head image depending on editingHighScore, then shows the
            // texts[272] page.
            if(editingHighScore)
                PuzzleCanvas.bigheadOverlay = null;
            else
                PuzzleCanvas.bigheadImage = null;
            resetFlags();
            setMenu(makeMenu(texts[48], texts[272], null, null));
        } else
        if(menu == modeMenu)
        {
            // gameChoice becomes 1 to 3 from the three mode labels, and newGameMenu follows.
            PuzzleCanvas.shuffleLetters(20);
            if(action == texts[13])
                gameChoice = 1;
            else
            if(action == texts[14])
                gameChoice = 2;
            else
            if(action == texts[15])
                gameChoice = 3;
            setMenu(newGameMenu);
        } else
        if(currentMenu == roundMenu)
        {
            // Opens the chosen puzzle at group, base and word 0.
            openPuzzle(gameChoice);
            puzzle.startPuzzle(0, 0, 0);
        } else
        if(menu == newGameMenu)
        {
            // Play: modes 1 and 2 load their save slot to learn whether a game can be resumed, and
            // mode 3 goes to the player count.
            if(action == texts[18])
            {
                PuzzleCanvas.characterId = 18;
                savedDifficulty = PuzzleCanvas.difficulty;
                switch(gameChoice)
				{
                case 1:
                    PuzzleCanvas.resumable = false;
                    // loadRecord sets resumable from the stored flag; the line above clears it
                    // first, so a missing or blank record counts as not resumable.
                    loadRecord(1);
                    if(PuzzleCanvas.resumable)
                        setMenu(resumeMenu);
                    else
                    {
                        PuzzleCanvas.pendingAction = -1;
                        // The first-play prompt shows once per mode while the class is loaded, and
                        // only while playCount is below 2.
                        if(hintsShown[0] && playCount < 2)
                        {
                            hintsShown[0] = false;
                            setMenu(sharePromptMenu);
                        } else
                        {
                            startNewGame();
                        }
                    }
                    break;

                case 2:
                    PuzzleCanvas.resumable = false;
                    loadRecord(2);
                    if(PuzzleCanvas.resumable)
                        setMenu(resumeMenu);
                    else
                    {
                        PuzzleCanvas.pendingAction = -1;
                        if(hintsShown[1] && playCount < 2)
                        {
                            hintsShown[1] = false;
                            setMenu(sharePromptMenu);
                        } else
                        {
                            startNewGame();
                        }
                    }
                    break;

                case 3:
                    PuzzleCanvas.resumable = false;
                    PuzzleCanvas.pendingAction = -1;
                    setMenu(playerCountMenu);
                    break;
                }
            } else
            if(action == texts[43])
            {
                // texts[43] clears the pictures and opens the face photo menu.
                PuzzleCanvas.characterId = 19;
                editingHighScore = false;
                PuzzleCanvas.overlayB = null;
                PuzzleCanvas.overlayA = null;
                PuzzleCanvas.bigheadImage = null;
                setMenu(facePhotoMenu);
            }
        } else
        if(menu == categoryMenu)
        {
            // At level 0 the used-word records are cleared.
            if(PuzzleCanvas.level == 0)
            {
                PuzzleCanvas.initRecords();
                PuzzleCanvas.clearUsedWords();
            }
            if(MainCanvas.touchEnabled)
                gameChoice = 2;
            String as[] = null;
            // Word list id = the group's first id + base: group 0 starts at 133, 1 at 153, 2 at
            // 173, 3 at 193, 4 at 213 and 5 at 232. Group 2 with base 4 reads list 177.
            int k = wordBases[menu.index];
            currentCategory = menu.index;
            switch(wordGroups[menu.index])
			{
            case 0:
                as = PuzzleCanvas.splitWords(k + 133);
                break;

            case 1:
                as = PuzzleCanvas.splitWords(k + 153);
                break;

            case 2:
                as = PuzzleCanvas.splitWords(k + 173);
                break;

            case 3:
                as = PuzzleCanvas.splitWords(k + 193);
                break;

            case 4:
                as = PuzzleCanvas.splitWords(k + 213);
                break;

            case 5:
                as = PuzzleCanvas.splitWords(k + 232);
                break;
            }
            int group = wordGroups[menu.index];
            int word;
            // pick a word that has not been used yet
            for(word = randomInt(as.length); PuzzleCanvas.hasRecord(group, k, word); word = randomInt(as.length));
            // The word is recorded as used before the puzzle opens.
            PuzzleCanvas.saveRecord(group, k, word);
            PuzzleCanvas.level++;
            openPuzzle(gameChoice);
            puzzle.startPuzzle(wordGroups[menu.index], wordBases[menu.index], word);
            // With touch input the game's state is set to -1 after it starts.
            if(MainCanvas.touchEnabled)
                puzzle.state = -1;
        } else
        if(menu == pauseMenu)
        {
            // Pause options: review, resume, help, settings, or the quit confirmation.
            if(action == texts[257])
                setMenu(reviewMenu);
            else
            if(action == texts[22])
            {
                gameState = 120;
                puzzle.checkGameOver();
            } else
            if(action == texts[4])
            {
                setMenu(helpListMenu);
                helpListMenu.next = pauseMenu;
            } else
            if(action == texts[6])
            {
                buildSettingsMenu(false);
                setMenu(settingsMenu);
            } else
            if(action == texts[2])
                setMenu(confirmMenu);
        } else
        if(menu == confirmMenu)
        {
            // Quit to the menu: for modes 1 and 2 progress is saved through advanceStage before
            // the level and scores are cleared, and closing state 100 decides what follows.
            if(action == texts[88])
            {
                // With skipLevelSelect set, the level moves one further before the save.
                if(PuzzleCanvas.skipLevelSelect)
                    PuzzleCanvas.level++;
                advanceStage();
                setMenu(mainMenu);
                PuzzleCanvas.level = 0;
                PuzzleCanvas.scores[0] = 0;
                PuzzleCanvas.scores[1] = 0;
                PuzzleCanvas.scores[2] = 0;
                gameState = 100;
                puzzle = null;
                System.gc();
            } else
            if(action == texts[89])
                setMenu(pauseMenu);
        } else
        if(menu == settingsMenu)
        {
            // Music toggle: the label shows the current setting; selecting it flips the setting,
            // swaps the label in place and stops sound (command 1) or starts it (command 2).
            if(action == texts[62])
            {
                musicOn = false;
                menu.setValue(texts[63]);
                MainCanvas.runCommand(1);
            } else
            if(action == texts[63])
            {
                musicOn = true;
                menu.setValue(texts[62]);
                MainCanvas.runCommand(2);
            } else
            if(action == texts[64])
            {
                vibrateOn = false;
                menu.setValue(texts[65]);
            } else
            if(action == texts[65])
            {
                vibrateOn = true;
                menu.setValue(texts[64]);
            } else
            if(action == texts[253])
            {
                // The difficulty label cycles 0 to 1 to 2 and back to 0: selecting the label of
                // the current level moves to the next one, keeps it in savedDifficulty and
                // recolours the background.
                PuzzleCanvas.difficulty = 1;
                savedDifficulty = 1;
                menu.setValue(texts[254]);
                updateGradient();
            } else
            if(action == texts[254])
            {
                PuzzleCanvas.difficulty = 2;
                savedDifficulty = 2;
                menu.setValue(texts[255]);
                updateGradient();
            } else
            if(action == texts[255])
            {
                PuzzleCanvas.difficulty = 0;
                savedDifficulty = 0;
                menu.setValue(texts[253]);
                updateGradient();
            } else
            if(action == texts[53])
            {
                setMenu(sceneMenu);
            }
        } else
        if(currentMenu == sceneMenu)
        {
            // The first entry sets pendingScreen -1; entries with no match set 1.
            if(currentMenu.index == 0)
            {
                PuzzleCanvas.pendingScreen = -1;
            } else
            {
                PuzzleCanvas.pendingScreen = 1;
                if(action == texts[55])
                    PuzzleCanvas.pendingScreen = 0;
                else
                if(action == texts[56])
                    PuzzleCanvas.pendingScreen = 1;
                else
                if(action == texts[57])
                    PuzzleCanvas.pendingScreen = 2;
                else
                if(action == texts[58])
                    PuzzleCanvas.pendingScreen = 3;
                else
                if(action == texts[59])
                    PuzzleCanvas.pendingScreen = 4;
                else
                if(action == texts[60])
                    PuzzleCanvas.pendingScreen = 5;
                else
                if(action == texts[61])
                    PuzzleCanvas.pendingScreen = 6;
            }
            setMenu(settingsMenu);
        } else
        if(menu == difficultyPickMenu)
        {
            // The row index is the difficulty; coming from settings returns there, otherwise a new
            // game starts.
            PuzzleCanvas.difficulty = difficultyPickMenu.index;
            updateGradient();
            if(currentMenu.next == settingsMenu)
                setMenu(settingsMenu);
            else
                startNewGame();
        } else
        if(menu == highScoreListMenu)
        {
            // With uploads on, a detail menu titled with the group name offers texts[92],
            // texts[93] and texts[94]; touch input gives only the first, and noBrand drops the
            // third. Without uploads the score list shows at once.
            if(uploadEnabled)
            {
                String labels[];
                if(MainCanvas.touchEnabled)
                {
                    labels = (new String[] {
                        texts[92]
                    });
                } else
                if(!noBrand)
                {
                    labels = new String[] {
                        texts[92], texts[93], texts[94]
                    };
                } else
                {
                    labels = new String[] {
                        texts[92], texts[93]
                    };
                }
                setMenu(highScoreDetailMenu = new Record(action, labels, 1, null));
            } else
            {
                String scores = formatScores(menu.index);
                setMenu(makeMenu(texts[92], scores, menu, null));
            }
        } else
        if(menu == highScoreDetailMenu)
        {
            // menu.next is the list menu, whose index is the score slot. texts[92] shows the
            // stored list; texts[94] sends a score not yet sent as a type 1 upload, or shows
            // texts[101] if it was sent.
            if(action == texts[92])
            {
                String s = formatScores(menu.next.index);
                setMenu(makeMenu(texts[92], s, menu, null));
            } else
            if(action == texts[93])
            {
                // A cached reply is reused; otherwise a type 2 request goes out with an empty name
                // and score.
                if(uploadDone[menu.next.index])
                    setMenu(makeMenu(texts[93], uploadReply, highScoreDetailMenu, null));
                else
                    startUpload(2, hsGameCode, hsPortalCode, "", "", menu.next.index);
            } else
            if(action == texts[94])
                if(!scoreUploaded[menu.next.index])
                    startUpload(1, hsGameCode, hsPortalCode, playerNames[menu.next.index], Integer.toString(playerScores[menu.next.index]), menu.next.index);
                else
                    setMenu(makeMenu(texts[93], texts[101], highScoreDetailMenu, null));
        } else
        if(menu == aboutMenu)
        {
            // texts[88] ends the loop, and with it the app.
            if(action == texts[88])
                running = false;
            else
            if(action == texts[89])
                setMenu(mainMenu);
        } else
        if(menu == musicMenu)
        {
            // Either answer sets the music, rebuilds the settings to match, and starts the brand
            // slideshow.
            if(action == texts[88])
            {
                musicOn = true;
                buildSettingsMenu(true);
                beginBrand();
            } else
            if(action == texts[89])
            {
                musicOn = false;
                buildSettingsMenu(true);
                beginBrand();
            }
        } else
        if(menu == langMenu)
        {
            // The chosen row gives both the text file and the logo, so multi.dat's order has to
            // follow loadLogo's cases.
            selectLanguage(langNames[langMenu.index]);
            langNames = null;
            showMusicMenu();
            loadLogo(langMenu.index);
        }

        if(MainCanvas.touchEnabled && menu == MessageScreen.getLabel(1))
            MessageScreen.handleSoftKey(1);
    }

    /**
     * Loads the title logo for language position 0 to 5; any other index keeps the current one.
     */
    private static void loadLogo(int i)
    {
        getSetting("ms-multiLang");
        switch (i)
        {
            case 0: // '\0'
                //en
                titleImage = new Sprite2(ResourceLoader.loadResource(65689));
                break;
            case 1: // '\001'
                //fr
                titleImage = new Sprite2(ResourceLoader.loadResource(65692));
                break;
            case 2: // '\002'
                //de
                titleImage = new Sprite2(ResourceLoader.loadResource(65690));
                break;
            case 3: // '\003'
                //it
                titleImage = new Sprite2(ResourceLoader.loadResource(65693));
                break;
            case 4: // '\004'
                //es
                titleImage = new Sprite2(ResourceLoader.loadResource(65691));
                break;
            case 5: // '\005'
                //pt
                titleImage = new Sprite2(ResourceLoader.loadResource(65694));
                break;
        }
    }

    /**
     * Builds a new category list with a back link and starts again from level 0.
     */
    private static void startNewGame()
    {
        PuzzleCanvas.characterId = 18;
        pickRound(false);
        PuzzleCanvas.level = 0;
    }

    /**
     * After a round, modes 1 and 2 get a new category list from level 0, and mode 3 returns to the
     * player count; other values do nothing.
     */
    public final void onGameEnd()
    {
        PuzzleCanvas.characterId = 19;
        switch(gameChoice)
		{
        default:
            break;

        case 1: // '\001'
            pickRound(false);
            PuzzleCanvas.level = 0;
            break;

        case 2: // '\002'
            pickRound(false);
            PuzzleCanvas.level = 0;
            break;

        case 3: // '\003'
            PuzzleCanvas.resumable = false;
            setMenu(playerCountMenu);
            break;
        }
    }

    /**
     * Opens name entry for the next player, currentPlayer + 1, which wraps to 1 after the last, so
     * with 4 players currentPlayer 4 gives 1. The input starts with a space.
     */
    public static void showNextPlayer()
    {
        int slot = PuzzleCanvas.currentPlayer + 1;
        if(PuzzleCanvas.currentPlayer == PuzzleCanvas.playerCount)
            slot = 1;
        String s = (new StringBuffer()).append("").append(slot).toString();
        nextPlayerMenu = makeMenu(formatText(99, new String[] {
            s
        }), "\n\n", null, null);
        TextInput.setText(" ", TextInput.visibleChars);
        setMenu(nextPlayerMenu);
    }

    /**
     * Saves progress for modes 1 and 2 into the slot of the same number. The resumable check uses
     * the level before it is raised: at level 20 or more, game state 4 clears it. States 4, 7 and
     * 9 count as a finished level.
     */
    public final void advanceStage()
    {
        if(PuzzleCanvas.level >= 20 && puzzle != null && puzzle.state == 4)
            PuzzleCanvas.resumable = false;
        if(puzzle != null && (puzzle.state == 4 || puzzle.state == 7 || puzzle.state == 9))
            PuzzleCanvas.level++;
        switch(PuzzleCanvas.gameMode)
		{
        default:
            break;

        case 1: // '\001'
            saveRecord(1);
            break;

        case 2: // '\002'
            saveRecord(2);
            break;
        }
    }

    /**
     * Ten lines of rank, name and score, for example "1. X 20000" with the default table.
     */
    private static String formatScores(int group)
    {
        String s = "";
        for(int i = 0; i < 10; i++)
            s = (new StringBuffer()).append(s).append(i + 1).append(". ").append(scoreNames[group][i]).append(" ").append(scoreTable[group][i]).append("\n").toString();

        return s;
    }

    /**
     * Builds the category list: three group ids, distinct from each other and from the previous
     * three, labelled texts[117 + group] with the group as icon. The retry loops end only when
     * enough groups exist, at least six once the previous three differ.
     */
    public static void pickRound(boolean noBack)
    {
        int picks[] = new int[3];
        int i;
        for(i = randomInt(PuzzleCanvas.wordLengths.length); i == wordGroups[0]  || i == wordGroups[1]  || i == wordGroups[2] ; i = randomInt(PuzzleCanvas.wordLengths.length));
        picks[0] = i;
        int j;
        for(j = randomInt(PuzzleCanvas.wordLengths.length); j == wordGroups[0]  || j == wordGroups[1]  || j == wordGroups[2]  || j == picks[0]; j = randomInt(PuzzleCanvas.wordLengths.length));
        picks[1] = j;
        int k;
        for(k = randomInt(PuzzleCanvas.wordLengths.length); k == wordGroups[0]  || k == wordGroups[1]  || k == wordGroups[2]  || k == picks[0]  || k == picks[1]; k = randomInt(PuzzleCanvas.wordLengths.length));
        picks[2] = k;
        // Touch input uses the fixed groups 0 to 2 and the bases 7, 4 and 8 instead of the picks.
        if(MainCanvas.touchEnabled)
        {
            wordGroups[0] = 0;
            wordGroups[1] = 1;
            wordGroups[2] = 2;
        } else
        {
            wordGroups[0] = picks[0];
            wordGroups[1] = picks[1];
            wordGroups[2] = picks[2];
        }
        String as[];
        (as = new String[3])[0] = getText(117 + wordGroups[0]);
        as[1] = getText(117 + wordGroups[1]);
        as[2] = getText(117 + wordGroups[2]);
        byte icons[];
        (icons = new byte[3])[0] = (byte)wordGroups[0];
        icons[1] = (byte)wordGroups[1];
        icons[2] = (byte)wordGroups[2];
        if(MainCanvas.touchEnabled)
        {
            wordBases[0] = 7;
            wordBases[1] = 4;
            wordBases[2] = 8;
        } else
        {
            // The base comes from the group's permutation at its current position, which then
            // advances and wraps past the end: a group with 5 entries at position 4 uses entry 4
            // and goes back to 0.
            wordBases[0] = PuzzleCanvas.letterPermutation[wordGroups[0]][PuzzleCanvas.hitCounts[wordGroups[0]]];
            wordBases[1] = PuzzleCanvas.letterPermutation[wordGroups[1]][PuzzleCanvas.hitCounts[wordGroups[1]]];
            wordBases[2] = PuzzleCanvas.letterPermutation[wordGroups[2]][PuzzleCanvas.hitCounts[wordGroups[2]]];
            // advance each group's position and wrap around at the end
            if(++PuzzleCanvas.hitCounts[wordGroups[0]] > PuzzleCanvas.letterPermutation[wordGroups[0]].length - 1)
                PuzzleCanvas.hitCounts[wordGroups[0]] = 0;
            if(++PuzzleCanvas.hitCounts[wordGroups[1]] > PuzzleCanvas.letterPermutation[wordGroups[1]].length - 1)
                PuzzleCanvas.hitCounts[wordGroups[1]] = 0;
            if(++PuzzleCanvas.hitCounts[wordGroups[2]] > PuzzleCanvas.letterPermutation[wordGroups[2]].length - 1)
                PuzzleCanvas.hitCounts[wordGroups[2]] = 0;
        }
        // noBack true gives flags 0, so setMenu does not link back. Otherwise flags 1 and the
        // previous menu becomes next.
        setMenu(categoryMenu = new Record(texts[20], as, (noBack ? 0 : 1), icons));
        String pauseLabels[] = {
            texts[4], texts[6], texts[2]
        };
        // Links the list and a fresh pause menu both ways, replacing the back link setMenu gave,
        // so back on the list opens this pause menu.
        categoryMenu.next = null;
        pauseMenu = null;
        pauseMenu = new Record(texts[10], pauseLabels, 0, null);
        pauseMenu.next = categoryMenu;
        categoryMenu.next = pauseMenu;
        if(currentMenu.data != null)
            selectorX = -(iconSprites[0].width << 1);
    }

    /**
     * Builds a page: the text wrapped to wrapWidth in font 2, with flags 2. next is where back
     * goes and prev is where select goes.
     */
    public static Record makeMenu(String title, String text, Record next, Record prev)
    {
        Record menu;
        (menu = new Record(title, wrapText(text, wrapWidth, 2), 2, null)).next = next;
        menu.prev = prev;
        return menu;
    }

    /**
     * Commands are not used; keys arrive through keyPressed.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * The first call builds three tables of ten entries, 20000 down to 2000 in steps of 2000,
     * named texts[95] plus the rank; later calls keep the existing tables.
     */
    private static void initScoreTable()
    {
        if(scoreTable == null)
        {
            scoreTable = new int [3][10];
            scoreNames = new String [3][10];
            for(int i = 0; i < 10; i++)
            {
                scoreTable[0][i] = (10 - i) * 2000;
                scoreNames[0][i] = (new StringBuffer()).append(texts[95]).append(" ").append(i + 1).toString();
                scoreTable[1][i] = (10 - i) * 2000;
                scoreNames[1][i] = (new StringBuffer()).append(texts[95]).append(" ").append(i + 1).toString();
                scoreTable[2][i] = (10 - i) * 2000;
                scoreNames[2][i] = (new StringBuffer()).append(texts[95]).append(" ").append(i + 1).toString();
            }

        }
    }

    /**
     * True when the score beats the tenth entry; a tie does not count.
     */
    public static boolean isHighScore(int group, int i)
    {
        if(i > scoreTable[group][9])
            return true;
        else
            return false;
    }

    /**
     * Moves lower entries down one place, dropping the tenth, then saves record 0. With the
     * default table, 15000 lands at rank 3, between 16000 and 14000, and 2000 falls off.
     */
    private static void insertScore(int group, int i, String s)
    {
        int j = rankOf(group, i);
        for(int k = 9; k > j; k--)
        {
            scoreTable[group][k] = scoreTable[group][k - 1];
            scoreNames[group][k] = scoreNames[group][k - 1];
        }

        scoreTable[group][j] = i;
        scoreNames[group][j] = s;
        saveRecord(0);
    }

    /**
     * Scans from the bottom for j with the score above entry j and at most entry j − 1; returns 0
     * when no j fits.
     */
    public static int rankOf(int group, int i)
    {
        for(int j = 9; j > 0; j--)
            if(i > scoreTable[group][j] && i <= scoreTable[group][j - 1])
                return j;

        return 0;
    }

    /**
     * Reads the upload settings when ms-highscoreUpload is "1". A non-empty uid already loaded is
     * kept. Otherwise, if ms-uid names a setting that exists, its value is used; if not, eight
     * random characters from A (65) to y (121) are made.
     */
    private void initHighScoreUpload()
    {
        String s;
        if((s = getSetting("ms-highscoreUpload")) != null)
            uploadEnabled = s.equals("1");
        if(uploadEnabled)
        {
            hsUrl = getSetting("ProvisionX-Highscore-Url");
            hsGameCode = getSetting("ProvisionX-Highscore-gameCode");
            hsPortalCode = getSetting("ProvisionX-Highscore-portalCode");
            if(uid.length() == 0)
            {
                boolean generate = true;
                String uidKey;
                if((uidKey = getSetting("ms-uid")) != null)
                {
                    if((uid = getSetting(uidKey)) != null)
                        generate = false;
                    if(uid == null)
                        uid = new String();
                }
                if(generate && uid.length() == 0)
                    for(int i = 8; i-- != 0;)
                    {
                        char c = (char)(65 + randomInt(57));
                        uid = (new StringBuffer()).append(uid).append(c).toString();
                    }

            }
        }
    }

    /**
     * Writes the request and starts the thread that sends it. Layout: int type, portal code, game
     * code, then name and value string pairs for player, group, returned group, score and uid.
     * Only the bytes after the codes are masked.
     */
    private void startUpload(int type, String gameCode, String portalCode, String player, String scoreValue, int slot)
    {
        gameState = 70;
        uploadSlot = slot;
        gameState = 70;
        try
        {
            uploadType = type;
            uploadBuf = new ByteArrayOutputStream();
            uploadOut = new DataOutputStream(uploadBuf);
            uploadOut.writeInt(uploadType);
            uploadOut.writeUTF(portalCode);
            uploadOut.writeUTF(gameCode);
            // Recorded after the codes and before the first pair; run masks from this offset on.
            uploadHeaderLen = uploadBuf.size();
            uploadOut.writeUTF("playerName");
            uploadOut.writeUTF(player);
            uploadOut.writeUTF("scoreGroup");
            uploadOut.writeUTF(scoreGroups[slot]);
            uploadOut.writeUTF("ap-returnScoreGroup");
            uploadOut.writeUTF(scoreGroups[slot]);
            uploadOut.writeUTF("score");
            uploadOut.writeUTF(scoreValue);
            // The uid is sent whenever it is not null, so an empty uid goes out as an empty value.
            if(uid != null)
            {
                uploadOut.writeUTF("ep-ms-uid");
                uploadOut.writeUTF(uid);
            }
            (new Thread(this)).start();
        }
        catch(Exception exception)
        {
            // If writing fails, a send attempt marks the slot as not sent and the error page
            // shows.
            if(type == 1)
                scoreUploaded[slot] = false;
            setMenu(errorMenu);
        }
    }

    /**
     * Swaps a leading language prefix for the current language's one: with French, "PLAYER 3"
     * becomes "JOUEUR 3". null stays null, and other text is returned unchanged.
     */
    private String translatePrefix(String s)
    {
        if(s == null)
            return null;
        for(int i = 0; i < languageCount; i++)
        {
            String prefix;
            if(s.startsWith(prefix = languagePrefixes[i]))
                return (new StringBuffer()).append(languagePrefixes[langIndex]).append(s.substring(prefix.length())).toString();
        }

        return s;
    }

	/**
	 * Applies the swap to the three upload names and, once the table exists, to all thirty table
	 * names.
	 */
	private void translateScores()
    {
        playerNames[0] = translatePrefix(playerNames[0]);
        playerNames[1] = translatePrefix(playerNames[1]);
        playerNames[2] = translatePrefix(playerNames[2]);
        if(scoreTable != null)
        {
            for(int i = 0; i < 10; i++)
            {
                scoreNames[0][i] = translatePrefix(scoreNames[0][i]);
                scoreNames[1][i] = translatePrefix(scoreNames[1][i]);
                scoreNames[2][i] = translatePrefix(scoreNames[2][i]);
            }

        }
    }

    /**
     * Reads record slot + 1. Slot 0 holds the settings and, when scoreTable exists, the scores;
     * slots 1 to 3 hold a saved game, and slot 3 adds multiplayer data. If the store has too few
     * records, one blank 2-byte record is added. The field order must match saveRecord exactly.
     */
    private void loadRecord(int slot)
    {
        String s = "TEMPLATE";
        RecordStore recordstore = null;
        try
        {
            // Opens or creates the store; record ids start at 1, so slot n is record n + 1.
            if((recordstore = Launcher.openRecordStore(s, true)).getNumRecords() > slot)
            {
                byte data[] = recordstore.getRecord(slot + 1);
                ByteArrayInputStream bytearrayinputstream;
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream = new ByteArrayInputStream(data));
                if(slot == 0)
                {
                    playCount = datainputstream.readInt();
                    vibrateOn = datainputstream.readBoolean();
                    PuzzleCanvas.pendingScreen = datainputstream.readInt();
                    PuzzleCanvas.difficulty = datainputstream.readInt();
                    scoreUploaded[0] = datainputstream.readBoolean();
                    scoreUploaded[1] = datainputstream.readBoolean();
                    scoreUploaded[2] = datainputstream.readBoolean();
                    playerScores[0] = datainputstream.readInt();
                    playerScores[1] = datainputstream.readInt();
                    playerScores[2] = datainputstream.readInt();
                    playerNames[0] = datainputstream.readUTF();
                    playerNames[1] = datainputstream.readUTF();
                    playerNames[2] = datainputstream.readUTF();
                    uid = datainputstream.readUTF();
                    inputResult = datainputstream.readUTF();
                    if(scoreTable != null)
                    {
                        for(int j = 0; j < 10; j++)
                        {
                            scoreTable[0][j] = datainputstream.readInt();
                            scoreNames[0][j] = datainputstream.readUTF();
                            scoreTable[1][j] = datainputstream.readInt();
                            scoreNames[1][j] = datainputstream.readUTF();
                            scoreTable[2][j] = datainputstream.readInt();
                            scoreNames[2][j] = datainputstream.readUTF();
                        }

                    }
                } else if((slot == 1 || slot == 2 || slot == 3) && data.length > 2 && (PuzzleCanvas.resumable = datainputstream.readBoolean()))
                {
                    // Blank records are 2 bytes, which length > 2 skips; the flag read just before
                    // this is the saved resumable value, and it gates the rest.
                    for(int k = 0; k < PuzzleCanvas.scores.length; k++)
                        PuzzleCanvas.scores[k] = datainputstream.readInt();

                    PuzzleCanvas.currentLevel = datainputstream.readInt();
                    PuzzleCanvas.gameMode = datainputstream.readInt();
                    PuzzleCanvas.difficulty = datainputstream.readInt();
                    PuzzleCanvas.level = datainputstream.readInt();
                    PuzzleCanvas.mistakes = datainputstream.readInt();
                    PuzzleCanvas.mistakeStage = datainputstream.readInt();
                    PuzzleCanvas.categoryIndex = datainputstream.readInt();
                    PuzzleCanvas.categoryEntry = datainputstream.readInt();
                    PuzzleCanvas.pendingAction = datainputstream.readInt();
                    PuzzleCanvas.timeLeft = datainputstream.readInt();
                    PuzzleCanvas.solutionChars = datainputstream.readUTF().toCharArray();
                    PuzzleCanvas.unguessed = datainputstream.readUTF().toCharArray();
                    PuzzleCanvas.unusedLetters = datainputstream.readUTF().toCharArray();
                    PuzzleCanvas.categoryName = datainputstream.readUTF();
                    PuzzleCanvas.hintText = datainputstream.readUTF();
                    PuzzleCanvas.wrongLetters = datainputstream.readUTF();
                    int len;
                    // Each word's letters come first, then a count and that many hit bytes;
                    // saveRecord writes the letter count there, so each hit array has to be as
                    // long as its letters.
                    PuzzleCanvas.wordLetters = new char[len = datainputstream.readInt()][];
                    PuzzleCanvas.letterHits = new byte[len][];
                    for(int l = 0; l < PuzzleCanvas.wordLetters.length; l++)
                    {
                        PuzzleCanvas.wordLetters[l] = datainputstream.readUTF().toCharArray();
                        int i1 = datainputstream.readInt();
                        PuzzleCanvas.letterHits[l] = new byte[i1];
                        datainputstream.read(PuzzleCanvas.letterHits[l]);
                    }

                    for(int i1 = 0; i1 < 8; i1++)
                    {
                        // Each guessed array is sized by the length of texts[108 + i], so the
                        // record has to be read with texts of the same lengths as when it was
                        // written.
                        PuzzleCanvas.guessed[i1] = new byte[texts[i1 + 108].length()];
                        datainputstream.read(PuzzleCanvas.guessed[i1]);
                    }

                    if(slot == 3)
                    {
                        for(int j1 = 0; j1 < PuzzleCanvas.multiPlayerNames.length; j1++)
                            PuzzleCanvas.multiPlayerNames[j1] = datainputstream.readUTF();

                        PuzzleCanvas.currentPlayer = datainputstream.readInt();
                        PuzzleCanvas.playerCount = datainputstream.readInt();
                        PuzzleCanvas.customHint = datainputstream.readUTF();
                        PuzzleCanvas.customWord = datainputstream.readUTF();
                    }
                    PuzzleCanvas.readRecords(datainputstream);
                }
                datainputstream.close();
                bytearrayinputstream.close();
            } else
            {
                byte placeholder[] = new byte[2];
                recordstore.addRecord(placeholder, 0, placeholder.length);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // The store is closed even after a failed read.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception ignored) { }
        }
        // Names are translated even when the read failed.
        translateScores();
    }

    /**
     * Writes slot i and returns true, or false on any exception. When the store has i records or
     * fewer the data is appended, so slot i lands at record i + 1 only if the earlier slots exist;
     * the blank records added by loadRecord keep it that way.
     */
    public static boolean saveRecord(int i)
    {
        String s = "TEMPLATE";
        try
        {
            RecordStore recordstore = Launcher.openRecordStore(s, true);
            ByteArrayOutputStream bytearrayoutputstream;
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream = new ByteArrayOutputStream());
            if(i == 0)
            {
                dataoutputstream.writeInt(playCount);
                dataoutputstream.writeBoolean(vibrateOn);
                dataoutputstream.writeInt(PuzzleCanvas.pendingScreen);
                dataoutputstream.writeInt(PuzzleCanvas.difficulty);
                dataoutputstream.writeBoolean(scoreUploaded[0]);
                dataoutputstream.writeBoolean(scoreUploaded[1]);
                dataoutputstream.writeBoolean(scoreUploaded[2]);
                dataoutputstream.writeInt(playerScores[0]);
                dataoutputstream.writeInt(playerScores[1]);
                dataoutputstream.writeInt(playerScores[2]);
                dataoutputstream.writeUTF(playerNames[0]);
                dataoutputstream.writeUTF(playerNames[1]);
                dataoutputstream.writeUTF(playerNames[2]);
                dataoutputstream.writeUTF(uid);
                dataoutputstream.writeUTF(inputResult);
                for(int i1 = 0; i1 < 10; i1++)
                {
                    dataoutputstream.writeInt(scoreTable[0][i1]);
                    dataoutputstream.writeUTF(scoreNames[0][i1]);
                    dataoutputstream.writeInt(scoreTable[1][i1]);
                    dataoutputstream.writeUTF(scoreNames[1][i1]);
                    dataoutputstream.writeInt(scoreTable[2][i1]);
                    dataoutputstream.writeUTF(scoreNames[2][i1]);
                }

            } else if(i == 1 || i == 2 || i == 3)
            {
                dataoutputstream.writeBoolean(PuzzleCanvas.resumable);
                for(int j = 0; j < PuzzleCanvas.scores.length; j++)
                    dataoutputstream.writeInt(PuzzleCanvas.scores[j]);

                // A save that cannot be resumed holds only the flag and the scores.
                if(PuzzleCanvas.resumable)
                {
                    dataoutputstream.writeInt(PuzzleCanvas.currentLevel);
                    dataoutputstream.writeInt(PuzzleCanvas.gameMode);
                    dataoutputstream.writeInt(PuzzleCanvas.difficulty);
                    dataoutputstream.writeInt(PuzzleCanvas.level);
                    dataoutputstream.writeInt(PuzzleCanvas.mistakes);
                    dataoutputstream.writeInt(PuzzleCanvas.mistakeStage);
                    dataoutputstream.writeInt(PuzzleCanvas.categoryIndex);
                    dataoutputstream.writeInt(PuzzleCanvas.categoryEntry);
                    dataoutputstream.writeInt(PuzzleCanvas.pendingAction);
                    dataoutputstream.writeInt(PuzzleCanvas.timeLeft);
                    dataoutputstream.writeUTF(new String(PuzzleCanvas.solutionChars));
                    dataoutputstream.writeUTF(new String(PuzzleCanvas.unguessed));
                    dataoutputstream.writeUTF(new String(PuzzleCanvas.unusedLetters));
                    dataoutputstream.writeUTF(PuzzleCanvas.categoryName);
                    dataoutputstream.writeUTF(PuzzleCanvas.hintText);
                    dataoutputstream.writeUTF(PuzzleCanvas.wrongLetters);
                    dataoutputstream.writeInt(PuzzleCanvas.wordLetters.length);
                    for(int l = 0; l < PuzzleCanvas.wordLetters.length; l++)
                    {
                        dataoutputstream.writeUTF(new String(PuzzleCanvas.wordLetters[l]));
                        dataoutputstream.writeInt(PuzzleCanvas.wordLetters[l].length);
                        dataoutputstream.write(PuzzleCanvas.letterHits[l]);
                    }

                    for(int l1 = 0; l1 < 8; l1++)
                        dataoutputstream.write(PuzzleCanvas.guessed[l1]);

                    if(i == 3)
                    {
                        for(int i2 = 0; i2 < PuzzleCanvas.multiPlayerNames.length; i2++)
                            dataoutputstream.writeUTF(PuzzleCanvas.multiPlayerNames[i2]);

                        dataoutputstream.writeInt(PuzzleCanvas.currentPlayer);
                        dataoutputstream.writeInt(PuzzleCanvas.playerCount);
                        dataoutputstream.writeUTF(PuzzleCanvas.customHint);
                        dataoutputstream.writeUTF(PuzzleCanvas.customWord);
                    }
                    PuzzleCanvas.writeRecords(dataoutputstream);
                }
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
            bytearrayoutputstream.close();
            if(recordstore.getNumRecords() <= i)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(i + 1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

	/**
	 * Reads a count and that many strings. texts is replaced first, so a failure part way leaves
	 * the later entries null.
	 */
	private static void loadTexts(String s)
    {
        try
        {
            InputStream inputstream = Launcher.getResourceStream(s);
            DataInputStream datainputstream;
			texts = new String[(datainputstream = new DataInputStream(inputstream)).readInt()];
            for(int i = 0; i < texts.length; i++)
                texts[i] = datainputstream.readUTF();

            datainputstream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * An id past the end gives "No text: " followed by the id.
     */
    public static String getText(int i)
    {
        if(i < texts.length)
            return texts[i];
        else
            return (new StringBuffer()).append("No text: ").append(i).toString();
    }

    /**
     * Fills %U markers from left to right with the values in s: "%U of %U" with 3 and 1 gives "3
     * of 1". Extra markers stay, and extra values are ignored.
     */
    public static String formatText(int i, String s[])
    {
        String text = new String(getText(i));
        if(s.length == 1)
            text = replaceFirst(text, "%U", s[0]);
        else
            for(int j = 0; j < s.length; j++)
                text = replaceFirst(text, "%U", s[j]);

        return text;
    }

    /**
     * Replaces the first match only; with no match the input is returned.
     */
    private static String replaceFirst(String input, String find, String replace)
    {
        String output = null;
        int idx = 0;
        if((idx = input.indexOf(find)) != -1)
            output = (new StringBuffer()).append(input.substring(0, idx)).append(replace).append(input.substring(idx + find.length())).toString();
        else
            output = input;
        return output;
    }

    /**
     * Greedy wrap: words are added while the trimmed line fits maxWidth, a newline forces a break,
     * and a single word that is too wide is cut at the last character that fits. "\n\n" gives two
     * empty lines. str must not be empty, as breakIndex reads its first character.
     */
    public static String[] wrapText(String str, int maxWidth, int fontIdx)
    {
        Vector lines = new Vector();
        int lineStart = 0;
        int strLen = str.length();
        String lineStr = null;
        while(true)
        {
            int end = lineStart;
            int nl = str.indexOf('\n', end);
            while(true)
            {
                int last = end;
                String prevLine = lineStr;
                // end moves past the next word, or up to the next wide character.
                end = breakIndex(str, end);
                if(nl > -1 && nl < end)
                    end = nl;
                lineStr = str.substring(lineStart, end).trim();
                // Width is measured on the trimmed line in font fontIdx.
                if(TextRenderer.stringWidth(fontIdx, lineStr) > maxWidth)
                {
                    if(last == lineStart)
                    {
                        // a single word that is too wide: cut it where it still fits
                        for(int i = lineStr.length() - 1; i > 0; i--)
                        {
                            String body = lineStr.substring(0, i);
                            if(TextRenderer.stringWidth(fontIdx, body) <= maxWidth)
                            {
                                end = last + i;
                                lineStr = body;
                                break;
                            }
                        }

                    } else
                    {
                        // Too wide after earlier words: go back to the last break that fitted.
                        end = last;
                        lineStr = prevLine;
                    }
                } else if(end == nl)
                    end++;
                else if(end < strLen)
                    continue;
                // A finished line; the loop breaks to start the next line, or returns at the end
                // of the string.
                lines.addElement(lineStr);
                lineStart = end;
                if(end < strLen)
                    break;
                String result[] = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
        }
    }

    /**
     * End of the word that starts at start: just past the next space, or the end of the string,
     * but cut before any wide character, and a wide first character stands alone. For "ab cd" from
     * 0 it returns 3.
     */
    private static int breakIndex(String s, int start)
    {
        if(isWideChar(s.charAt(start)))
            return start + 1;
        else
        {
            int end = 0;
			int p = 0;
            while((p = s.indexOf(' ', start)) == 0)
                start++;
            if(p == -1)
                end = s.length();
            else
                end = p + 1;
            for(int i = start + 1; i < end; i++)
                if(isWideChar(s.charAt(i)))
                    return i;

            return end;
        }
    }

    /**
     * Unicode U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, ranges that hold CJK
     * scripts and fullwidth forms; these wrap one character at a time.
     */
    private static boolean isWideChar(int c)
    {
        if(c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504)
            return true;
        else
            return false;
    }

    /**
     * Reads an application setting through Launcher, trimmed; null when it is absent.
     */
    public static String getSetting(String key)
    {
        String value;
        if((value = Launcher.readSetting(key)) != null)
            return value.trim();
        else
            return null;
    }

    /**
     * Value from 0 to max − 1: the remainder lies in (−max, max) and abs folds it. max has to be
     * above 0.
     */
    public static int randomInt(int max)
    {
        return Math.abs(random.nextInt() % max);
    }

    public static boolean isKeyHeld(int mask)
    {
        if((keysHeld & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * On a match clears every pressed bit, not just the matched ones.
     */
    public static boolean consumeKey(int mask)
    {
        if((keysPressed & mask) != 0)
        {
            keysPressed = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True if any key was pressed, and then clears them all.
     */
    private static boolean consumePressed()
    {
        if(keysPressed != 0)
        {
            keysPressed = 0;
            return true;
        } else
        {
            return false;
        }
    }

    public static void clearKeys()
    {
        lastKey = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * Called on the UI thread and synchronized with keyReleased. Soft keys are dropped while
     * MainCanvas.running is set; other keys add their mask to both the held and the pressed bits.
     */
    public final synchronized void keyPressed(int key)
    {
        try
        {
            if(MainCanvas.running && (key == MainCanvas.softKeyLeft || key == MainCanvas.softKeyRight))
            {
                clearKeys();
                return;
            }
            int k = mapKey(key);
            keysHeld |= k;
            keysPressed |= k;
            lastKey = key;
            if(key == 42)
                starHeld = true;
        }
        catch(Exception exception) { }
    }

    /**
     * Clears only the held bits; a pressed bit stays until it is consumed.
     */
    public final synchronized void keyReleased(int key)
    {
        try
        {
            int k = mapKey(key);
            keysHeld &= ~k;
            if(key == 42)
                starHeld = false;
        }
        catch(Exception exception) { }
    }

    /**
     * Repaints and waits for paint to finish, so the state swaps made around it take effect;
     * skipped while the camera holds the screen.
     */
    private static void repaintNow()
    {
        if(gameState == 110)
            return;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Returns a copy of png with its PLTE chunk replaced by palette, which must be a whole chunk
     * with length, type, data and CRC. A chunk spans its data length plus 12 bytes. If no PLTE is
     * found, 37 is used: 8 signature bytes, a 25-byte IHDR and 4 length bytes.
     */
    public static byte[] spliceBytes(byte png[], byte palette[])
    {
        int plteAt = 37;
        for(int i = 0; i < png.length - 4; i++)
            if(png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69)//"PLTE"
            {
                plteAt = i;
                break;
            }

        int start = plteAt - 4;
        // Big-endian data length from the 4 bytes before the type.
        int size = (png[start] & 0xff) << 24 | (png[start + 1] & 0xff) << 16 | (png[start + 2] & 0xff) << 8 | png[start + 3] & 0xff;
        size += 12;
        // New size: the old length minus the old chunk plus the palette.
        byte spliced[] = new byte[(png.length - size + palette.length)];
        System.arraycopy(png, 0, spliced, 0, start);
        System.arraycopy(palette, 0, spliced, start, palette.length);
        System.arraycopy(png, start + size, spliced, start + palette.length, png.length - (start + size));
        return spliced;
    }

    /**
     * Returns i unchanged, multiplying and dividing by 100.
     */
    public static int scaleX(int i)
    {
        return i * 100 / 100;
    }

    /**
     * Scales by 2.2, so 50 gives 110.
     */
    public static int scaleY(int i)
    {
        return i * 220 / 100;
    }

    public static void stopRunning()
    {
        running = false;
    }

    /**
     * Clears the freeze and the pause request.
     */
    private static void resetFlags()
    {
        frozen = false;
        pauseRequested = false;
    }

    /**
     * Draws a filled box with a layered border: line i of each side uses entry i of buttonColors
     * or buttonShadows and sits i pixels further in, and the corner sprites go outside the box.
     * buttonShadows must be at least as long as buttonColors.
     */
    public static void drawButton(Graphics g, int x, int y, int w, int h)
    {
        short s = cornerSprites[0].width;
        short cornerH = cornerSprites[0].height;
        PuzzleCanvas.clipScreen(g);
        g.setColor(16246854);
        g.fillRect(x, y, w, h);
        // Edge anchors: l holds the x of the top line's start, the left column, the right column
        // and the bottom line's start, and r holds the matching y values.
        int l[] = {
            x, x - s, x + w + s - 1, x
        };
        int r[] = {
            y - cornerH, y, y, y + h + cornerH - 1
        };
        for(int i = 0; i < MainCanvas.buttonColors.length; i++)
        {
            g.setColor(MainCanvas.buttonColors[i]);
            g.drawLine(l[0], r[0] + i, l[0] + w, r[0] + i);
            g.setColor(MainCanvas.buttonShadows[i]);
            g.drawLine(l[1] + i, r[1], l[1] + i, r[1] + h);
            g.drawLine(l[2] - i, r[2], l[2] - i, r[2] + h);
            g.drawLine(l[3], r[3] - i, l[3] + w, r[3] - i);
        }

        // Corners sit outside the box: the left ones at x minus the corner width, the top ones at
        // y minus the corner height.
        cornerSprites[0].drawClipped(g, x - s, y - cornerH);
        cornerSprites[1].drawClipped(g, x + w, y - cornerH);
        cornerSprites[2].drawClipped(g, x - s, y + h);
        cornerSprites[3].drawClipped(g, x + w, y + h);
        PuzzleCanvas.clipScreen(g);
    }
}
