/*
 * Runs the whole game on one worker thread. boot reads the texts and images, then each frame of
 * about 50 ms reads key presses, advances either the puzzle or the current menu, and draws into
 * the offscreen buffer. It then waits for paint to copy the buffer. Screen changes go through
 * setState, which builds the Menu for a state, and select and back move between states.
 * returnState, with the unlockedDifficulty and showOffer flags, routes the end of a game through
 * the notice and offer pages. Key events arrive on the UI thread and are handed over as bit masks
 * under the class lock, which the loop consumes through isKeyPressed.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.display.ResourceLoader;
import unnamed.Launcher;

/**
 * Canvas and main loop of game A: the menus, the pause, the marathon and time trial, and the
 * PuzzleScreen that plays one mini-game. Screens are numbered states; 100 is a PuzzleScreen.
 */
public final class Game extends MainCanvas implements Runnable {

    /**
     * PARENT and lastSelected are indexed by states 1 to 16, so those stay dense; PLAY lies
     * outside both tables and is handled before either is read.
     */
    private static final int MAIN = 1, CATEGORY = 2, GAMES = 3, DIFFICULTY = 4, INSTRUCTIONS = 5,
            TT_GAME = 6, TT_DIFFICULTY = 7, RECORDS = 8, RECORD_PAGE = 9, OPTIONS = 10, HELP = 11,
            HELP_PAGE = 12, STAGES = 13, SUMMARY = 14, NOTICE = 15, OFFER = 16, PLAY = 100;

    /** The state the back key leads to, per state; NOTICE, OFFER and INSTRUCTIONS go to returnState. */
    private static final int[] PARENT = {0, MAIN, MAIN, CATEGORY, GAMES, 0, MAIN, TT_GAME, MAIN, RECORDS,
            MAIN, MAIN, HELP, MAIN, MAIN, 0, 0};

    /**
     * All 15 low action bits, so any game-action key matches.
     */
    private static final int ANY_KEY = 0x7FFF;

    /**
     * Read by the loop thread each frame; volatile so a write from another thread is seen. hidden
     * also stops drawing and silences playSound.
     */
    public static volatile boolean pauseRequested, hidden;
    /** True when the player left through Exit, so the loop ends with Launcher.quit. */
    public static boolean exiting;
    public static boolean debugMode, marathon, showOffer, swapSoftKeys, vibrateEnabled;
    /**
     * frameSkip turns the puzzle's tick delay into milliseconds: at 4, a tickDelay of 4 gives a 50
     * ms frame.
     */
    public static int screenState, returnState, transition, frameSkip = 4, gameId, difficulty, themeCounter,
            stageIndex, marathonScore, timeTrialId;
    /**
     * -1 means no unlock to announce; 0 to 2 makes the next return to returnState show NOTICE
     * naming texts[20 + that value].
     */
    public static int unlockedDifficulty = -1;
    /**
     * The raw code of the last key pressed, zeroed by clearKeys.
     */
    public static volatile int keyCode;
    /** Zeroed by PuzzleScreen after each grid move; the repeat itself runs on timestamps. */
    public static int keyRepeatTimer;
    /**
     * Marathon only: the game id of each stage and the result of each category.
     */
    public static int[] stages, marathonResults;
    public static int[] fontHeights = new int[8];
    public static String[] texts;
    public static Random rng = new Random();
    /** The menu or page on screen (null while a puzzle plays). */
    public static Menu current;
    /** The menu backdrop (also the game background) and the 4 category icons. */
    public static DeviceImage menu, padImage, footer;
    public static DeviceImage[] icons;
    public static Profile profile;

    private static PuzzleScreen puzzle;
    private static int category, topic;
    /**
     * The last chosen item per state, so returning to a menu puts the cursor where it was.
     */
    private static int[] lastSelected = new int[17];
    private static String leftLabel, rightLabel;
    /**
     * pressedKeys gathers bits until isKeyPressed consumes them; heldKeys is the bit of the last
     * key pressed, and any release clears it.
     */
    private static int pressedKeys, heldKeys;
    /**
     * Time of the next automatic repeat of the held key.
     */
    private static long repeatAt;
    /**
     * Cue numbers loaded by loadSounds; players is indexed by cue number, so it must be longer
     * than the highest.
     */
    private static final int[] CUES = {1, 4, 5, 6};
    private static Player[] players = new Player[7];
    /**
     * The player started last, which stopSound halts.
     */
    private static Player playing;

    /** MainCanvas' paint is empty, so the frames go to this buffer, which paint shows. */
    private final Image buffer = Image.createImage(176, 220);

    /**
     * Shows the canvas and starts the loop thread; everything from boot on runs in run.
     */
    public Game(GameRunner runner) {
        Launcher.getDisplay().setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        boot();
        Graphics g = buffer.getGraphics();
        // Runs until screenState becomes 0, as the Exit item sets it.
        while (screenState != 0) {
            long start = System.currentTimeMillis();
            int delay = 50;
            // Frame-local copy of the puzzle, since setState nulls the field when a game ends.
            PuzzleScreen p = puzzle;
            if (pauseRequested) {
                pauseRequested = false;
                stopSound();
                // A pause request opens the pause menu only while a puzzle plays with no menu up
                // and is not in phase 3.
                if (screenState == PLAY && current == null && p.phase != 3) {
                    pause();
                }
            }
            if (screenState == PLAY && current == null) {
                // The puzzle sets the pace: tickDelay 2 with frameSkip 4 gives a 25 ms frame.
                delay = p.tickDelay * 50 / frameSkip;
                // In phase 3 any key calls tick; otherwise bits 64 or 128, which the menus treat
                // as select and back, open the pause menu and that frame skips update.
                if (p.phase == 3 && isKeyPressed(ANY_KEY)) {
                    p.tick();
                } else if (p.phase != 3 && isKeyPressed(64 | 128)) {
                    pause();
                } else {
                    p.update();
                }
            } else if (current != null) {
                updateMenu();
            }
            // Skipped while hidden and on the frame that set state 0.
            if (!hidden && screenState != 0) {
                if (screenState == PLAY && current == null) {
                    puzzle.paint(g);
                    // Compact puzzles, as the time trial starts, get the footer with only
                    // texts[10] on the back side, except in phase 3.
                    if (PuzzleScreen.compactMode && puzzle.phase != 3) {
                        drawSoftKeys(g, null, texts[10]);
                    }
                } else {
                    paintMenu(g);
                }
                // serviceRepaints waits for paint to copy the buffer, so the next frame does not
                // draw into it while it is being shown.
                repaint();
                serviceRepaints();
            }
            try {
                // Sleeps what is left of the frame, at least 10 ms: with delay 50 and 35 ms spent
                // it sleeps 15, with 60 ms spent it sleeps 10.
                Thread.sleep(Math.max(10, delay - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        stopSound();
        // Launcher.quit runs when the Exit item has set exiting.
        if (exiting) {
            Launcher.quit();
        }
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Order matters: texts and fontHeights must be ready before setState builds and sizes the
     * first menu. The language resource named by the ms-multiLang setting is read as an int count,
     * then that many readUTF strings, the layout ResBuild's language builder writes. A read
     * failure ends the loop thread with a RuntimeException.
     */
    private void boot() {
        try {
            DataInputStream in = new DataInputStream(
                    Launcher.getResourceStream("/" + Launcher.readSetting("ms-multiLang")));
            texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("texts: " + e);
        }
        for (int i = 0; i < fontHeights.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
        menu = new DeviceImage(ResourceLoader.loadResource(imageIds[0]));
        icons = new DeviceImage(ResourceLoader.loadResource(imageIds[1])).split(4);
        padImage = new DeviceImage(ResourceLoader.loadResource(imageIds[2]));
        footer = new DeviceImage(ResourceLoader.loadResource(imageIds[3]));
        // Rank names are texts 44 to 46.
        PuzzleScreen.rankNames = textRange(44, 3);
        // Only the exact setting "1" swaps the soft keys.
        swapSoftKeys = "1".equals(Launcher.readSetting("ms-skPos"));
        profile = Profile.load();
        // Each boot counts one session and saves it at once.
        ++profile.sessionCount;
        profile.save();
        handleAction(0);
        setState(MAIN);
    }

    /** The trial stays on unless the JAD setting ms-upSell is "0". */
    public static boolean isTrial() {
        String upSell = Launcher.readSetting("ms-upSell");
        // Trimmed, so " 0 " also turns the trial off.
        return upSell == null || !upSell.trim().equals("0");
    }

    // ---- states and menus ----

    /**
     * Shows the screen of a state (0 ends the loop). Leaving a puzzle saves the profile; going back
     * to returnState shows the unlock notice or the offer first when a game asked for one.
     */
    public static void setState(int state) {
        // Leaving a game drops the puzzle and saves the profile, whatever state comes next.
        if (screenState == PLAY && state != PLAY) {
            puzzle = null;
            profile.save();
        }
        // NOTICE goes before OFFER: backing out of NOTICE clears unlockedDifficulty and calls
        // setState(returnState) again, which then shows OFFER if showOffer is still set.
        if (state == returnState && unlockedDifficulty >= 0) {
            state = NOTICE;
        } else if (state == returnState && showOffer) {
            state = OFFER;
        }
        screenState = state;
        // transition is PLAY only for the two pages that lead into a puzzle.
        transition = (state == INSTRUCTIONS || state == STAGES) ? PLAY : 0;
        // Default soft-key labels, which some states replace below.
        leftLabel = texts[8];
        rightLabel = texts[9];
        Menu m;
        switch (state) {
            case MAIN:
                m = new Menu(texts[0], textRange(1, 7), 0);
                // The main menu has no back label.
                rightLabel = null;
                break;
            case CATEGORY:
                m = new Menu(texts[14], textRange(15, 4), 0);
                break;
            case GAMES: {
                String[] names = new String[4];
                for (int i = 0; i < 4; i++) {
                    // shuffleOrder maps a category and menu position to a game id; a game's name
                    // is texts[50 + id] and its instructions texts[70 + id].
                    names[i] = texts[50 + PuzzleScreen.shuffleOrder[category][i]];
                }
                m = new Menu(texts[15 + category], names, 0);
                break;
            }
            case DIFFICULTY: {
                // unlocking goes one difficulty at a time, so the unlocked ones are 0..n-1
                int n = 1;
                // Difficulty 0 is always offered: unlocked[gameId] of {x, true, false} gives n = 2
                // and the items texts[20] and texts[21].
                while (n < 3 && profile.unlocked[gameId][n]) {
                    n++;
                }
                m = new Menu(texts[50 + gameId], textRange(20, n), 0);
                break;
            }
            case TT_DIFFICULTY:
                // A trial time trial offers only the first difficulty.
                m = new Menu(texts[50 + gameId], textRange(20, isTrial() ? 1 : 3), 0);
                break;
            case TT_GAME:
                m = new Menu(texts[3], new String[] {texts[66], texts[67]}, 0);
                break;
            case RECORDS:
                m = new Menu(texts[4], new String[] {texts[15], texts[16], texts[17], texts[18], texts[3], texts[2]}, 0);
                break;
            case HELP:
                m = new Menu(texts[6], new String[] {texts[15], texts[16], texts[17], texts[18], texts[32]}, 0);
                break;
            case OPTIONS:
                // The items show the sound and vibration settings and the player name; OPTIONS
                // relabels them in place when they change.
                m = new Menu(texts[5], new String[] {onOff(24, soundEnabled), onOff(25, vibrateEnabled),
                        formatText(26, new String[] {profile.playerName})}, 0);
                break;
            case INSTRUCTIONS:
                m = page(texts[50 + gameId], texts[70 + gameId]);
                leftLabel = texts[23];
                break;
            case RECORD_PAGE:
                m = page(texts[4], recordsText());
                leftLabel = null;
                break;
            case HELP_PAGE:
                m = page(texts[6], helpText());
                leftLabel = null;
                break;
            case STAGES: {
                StringBuffer text = new StringBuffer();
                // Marks the current stage with "> " and numbers the stages from 1.
                for (int i = 0; i < stages.length; i++) {
                    text.append(i == stageIndex ? "> " : "").append(i + 1).append(". ")
                            .append(texts[50 + stages[i]]).append('\n');
                }
                m = page(formatText(212, new String[] {"" + (stageIndex + 1)}), text + "\n" + texts[70 + gameId]);
                leftLabel = texts[23];
                break;
            }
            case SUMMARY:
                // texts[39] takes the total score, and resultsText then lists each category's
                // result.
                m = page(texts[38], formatText(39, new String[] {"" + marathonScore}) + "\n" + resultsText(marathonResults));
                leftLabel = texts[30];
                break;
            case NOTICE:
                m = page(texts[34], formatText(35, new String[] {texts[20 + unlockedDifficulty], texts[50 + gameId]}));
                leftLabel = texts[30];
                break;
            case OFFER:
                m = page(texts[36], texts[241]);
                // The left key offers the link only when the ms-upSellUrl setting exists; without
                // it, select does nothing on this page.
                leftLabel = Launcher.readSetting("ms-upSellUrl") != null ? texts[37] : null;
                break;
            default:
                m = null;
        }
        // Only selectable menus restore the remembered item, clamped to the last one for a menu
        // that now has fewer items, as DIFFICULTY can.
        if (m != null && m.selectable) {
            m.selected = Math.min(lastSelected[state], m.size() - 1);
        }
        current = m;
    }

    /**
     * One key per frame, tested as up (1), down (2), select (16 or 64), back (128); bits not
     * tested stay pending for later frames. Selectable menus wrap, so with 7 items up from 0 goes
     * to 6. Pages scroll their first shown line between 0 and size minus pageRows, e.g. 0 to 10
     * for 20 lines and 10 rows.
     */
    private void updateMenu() {
        Menu m = current;
        if (isKeyPressed(1)) {
            m.selected = m.selectable ? (m.selected + m.size() - 1) % m.size() : Math.max(0, m.selected - 1);
        } else if (isKeyPressed(2)) {
            m.selected = m.selectable ? (m.selected + 1) % m.size() : Math.min(Math.max(0, m.size() - pageRows()), m.selected + 1);
        } else if (isKeyPressed(16 | 64)) {
            // Pages without a left label ignore select.
            if (m.selectable || leftLabel != null) {
                select(m.selected);
            }
        } else if (isKeyPressed(128)) {
            back();
        }
    }

    private void select(int i) {
        // Item 1 ends the game through setState(returnState), which drops the puzzle and saves the
        // profile.
        if (screenState == PLAY) {
            // the pause menu: resume or end the game
            if (i == 0) {
                back();
            } else {
                setState(returnState);
            }
            return;
        }
        lastSelected[screenState] = i;
        switch (screenState) {
            case MAIN:
                switch (i) {
                    case 0:
                        setState(CATEGORY);
                        break;
                    case 1:
                        // one random game per category, at the first difficulty
                        marathon = true;
                        PuzzleScreen.compactMode = false;
                        returnState = MAIN;
                        difficulty = 0;
                        // A marathon returns to MAIN when done, and stage c plays a random game of
                        // category c.
                        stages = new int[4];
                        for (int c = 0; c < 4; c++) {
                            stages[c] = PuzzleScreen.shuffleOrder[c][randomInt(4)];
                        }
                        marathonResults = new int[4];
                        marathonScore = 0;
                        stageIndex = 0;
                        // Opens the stage list for stage 0.
                        nextStage();
                        break;
                    case 2:
                        setState(TT_GAME);
                        break;
                    case 3:
                        setState(RECORDS);
                        break;
                    case 4:
                        setState(OPTIONS);
                        break;
                    case 5:
                        setState(HELP);
                        break;
                    default:
                        // State 0 ends the loop, which then calls Launcher.quit.
                        exiting = true;
                        setState(0);
                }
                break;
            case CATEGORY:
                category = i;
                setState(GAMES);
                break;
            case GAMES:
                gameId = PuzzleScreen.shuffleOrder[category][i];
                marathon = false;
                PuzzleScreen.compactMode = false;
                // Leaving a game comes back to the difficulty menu of the same game.
                returnState = DIFFICULTY;
                setState(DIFFICULTY);
                break;
            case TT_GAME:
                timeTrialId = i;
                // The time trial plays one of the bonusIds games in compact mode.
                gameId = PuzzleScreen.bonusIds[i];
                marathon = false;
                PuzzleScreen.compactMode = true;
                returnState = TT_DIFFICULTY;
                setState(TT_DIFFICULTY);
                break;
            case DIFFICULTY:
            case TT_DIFFICULTY:
                difficulty = i;
                setState(INSTRUCTIONS);
                break;
            case INSTRUCTIONS:
            case STAGES:
                // Starting a game clears any pending notice or offer. The state is set directly
                // rather than through setState, so the returnState routing and menu build are
                // skipped, and clearKeys keeps the select press from reaching the puzzle.
                unlockedDifficulty = -1;
                showOffer = false;
                ++themeCounter;
                puzzle = new PuzzleScreen(this, PuzzleScreen.slotTypes[gameId], PuzzleScreen.slotIcons[gameId]);
                current = null;
                screenState = PLAY;
                clearKeys();
                break;
            case RECORDS:
            case HELP:
                topic = i;
                // RECORD_PAGE and HELP_PAGE are numbered one above RECORDS and HELP; topic picks
                // the page's text.
                setState(screenState + 1);
                break;
            case OPTIONS:
                if (i == 0) {
                    handleStringAction(1, soundEnabled ? "0" : "1");
                    if (!soundEnabled) {
                        handleAction(1);
                    }
                    // Relabelled from soundEnabled after both handlers ran, so the label shows the
                    // resulting setting.
                    current.setItem(onOff(24, soundEnabled));
                } else if (i == 1) {
                    vibrateEnabled = !vibrateEnabled;
                    current.setItem(onOff(25, vibrateEnabled));
                } else {
                    editName();
                }
                // For a name edit this save runs as soon as the box opens, before a name is
                // entered; the listener saves again on OK.
                profile.save();
                break;
            case OFFER:
                try {
                    handleStringAction(0, Launcher.readSetting("ms-upSellUrl"));
                } catch (Exception e) {
                    // the platform request may pass on ConnectionNotFoundException
                }
                // back clears showOffer and leaves the page whether or not the request worked.
                back();
                break;
            default:
                back();
        }
    }

    private void back() {
        if (screenState == PLAY) {
            // leaving the pause menu: the puzzle draws its whole screen again
            current = null;
            puzzle.needsRedraw = true;
            puzzle.needsRepaint = true;
            return;
        }
        // Remembers the cursor even when leaving by back.
        if (current.selectable) {
            lastSelected[screenState] = current.selected;
        }
        switch (screenState) {
            case NOTICE:
                // Clearing the notice first lets setState(returnState) go on to the offer or to
                // the real target.
                unlockedDifficulty = -1;
                setState(returnState);
                break;
            case OFFER:
                showOffer = false;
                setState(returnState);
                break;
            case INSTRUCTIONS:
                setState(returnState);
                break;
            default:
                setState(PARENT[screenState]);
        }
    }

    /**
     * screenState stays PLAY; a non-null current is what makes the loop run the menu instead of
     * the puzzle, and clearKeys drops the press that paused.
     */
    private static void pause() {
        clearKeys();
        current = new Menu(texts[11], new String[] {texts[12], texts[13]}, 0);
        leftLabel = texts[8];
        rightLabel = texts[9];
    }

    /** Marathon: shows the stage list before each stage, and the summary after the last. */
    public void nextStage() {
        // Sets gameId for the stage before its list page; past the last stage the summary shows
        // instead.
        if (stageIndex < stages.length) {
            gameId = stages[stageIndex];
            setState(STAGES);
        } else {
            setState(SUMMARY);
        }
    }

    private void editName() {
        // Names are limited to 12 characters.
        final TextBox box = new TextBox(texts[29], profile.playerName, 12, TextField.ANY);
        final Command ok = new Command(texts[30], Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(texts[9], Command.BACK, 1));
        // Runs on the UI thread when either command is chosen; only OK with a non-blank trimmed
        // name changes the profile, and both return the display to the game.
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                String name = box.getString().trim();
                if (c == ok && name.length() > 0) {
                    profile.playerName = name;
                    profile.save();
                    current.setItem(formatText(26, new String[] {name}));
                }
                Launcher.getDisplay().setCurrent(Game.this);
            }
        });
        Launcher.getDisplay().setCurrent(box);
    }

    private static String recordsText() {
        StringBuffer text = new StringBuffer();
        // Topics 0 to 3 are the categories, 4 the time trial and 5 the marathon, in the order of
        // the RECORDS items.
        if (topic < 4) {
            for (int i = 0; i < 4; i++) {
                int g = PuzzleScreen.shuffleOrder[topic][i];
                text.append(texts[50 + g]).append('\n');
                for (int d = 0; d < 3; d++) {
                    // A score of 0 counts as no record and prints texts[42].
                    text.append(PuzzleScreen.bestScores[g][d] > 0
                            ? formatText(41, new String[] {texts[20 + d], "" + PuzzleScreen.bestScores[g][d], PuzzleScreen.bestNames[g][d]})
                            : formatText(42, new String[] {texts[20 + d]})).append('\n');
                }
                if (profile.ranks[g] >= 0) {
                    text.append(formatText(43, new String[] {PuzzleScreen.rankNames[profile.ranks[g]]})).append('\n');
                }
                text.append('\n');
            }
        } else if (topic == 4) {
            for (int t = 0; t < 2; t++) {
                text.append(texts[50 + PuzzleScreen.bonusIds[t]]).append('\n');
                for (int d = 0; d < 3; d++) {
                    // Integer.MAX_VALUE marks a difficulty with no time yet.
                    text.append(PuzzleScreen.bestTimes[t][d] < Integer.MAX_VALUE
                            ? formatText(41, new String[] {texts[20 + d], formatTime(PuzzleScreen.bestTimes[t][d], true, true), PuzzleScreen.bestDates[t][d]})
                            : formatText(42, new String[] {texts[20 + d]})).append('\n');
                }
                text.append('\n');
            }
        } else {
            text.append(profile.results == null ? texts[47] : texts[48] + "\n" + resultsText(profile.results));
        }
        return text.toString();
    }

    private static String resultsText(int[] results) {
        StringBuffer text = new StringBuffer();
        // Always four entries, one per category, so results needs at least length 4.
        for (int c = 0; c < 4; c++) {
            text.append(formatText(40, new String[] {texts[15 + c], "" + results[c]})).append('\n');
        }
        return text.toString();
    }

    private static String helpText() {
        if (topic == 4) {
            return texts[33];
        }
        StringBuffer text = new StringBuffer();
        // Lists each of the 18 games whose sceneIndex is the chosen topic.
        for (int g = 0; g < 18; g++) {
            // game 12 is an unused copy of game 0
            if (PuzzleScreen.sceneIndex[g] == topic && g != 12) {
                text.append(texts[50 + g]).append('\n').append(texts[70 + g]).append("\n\n");
            }
        }
        return text.toString();
    }

    private static String onOff(int text, boolean on) {
        return formatText(text, new String[] {texts[on ? 27 : 28]});
    }

    /**
     * Copies count texts from first, e.g. (20, 2) gives texts[20] and texts[21].
     */
    private static String[] textRange(int first, int count) {
        String[] range = new String[count];
        System.arraycopy(texts, first, range, 0, count);
        return range;
    }

    /** A non-selectable menu holding the text wrapped into lines; its selected is the first line shown. */
    private static Menu page(String title, String text) {
        // Words end at a space or newline and join the current line while it stays within 156 px
        // in font 0; a word that would pass that starts a new line, and a newline or the end of
        // the text closes the line. A word wider than 156 px stays alone on its line. "ab cd\nef"
        // gives "ab cd" and "ef", and a trailing newline adds an empty last line.
        Vector lines = new Vector();
        String line = "";
        int i = 0;
        // Uses <= so the last word, with no separator after it, is still taken.
        while (i <= text.length()) {
            int end = text.length();
            int space = text.indexOf(' ', i);
            int newline = text.indexOf('\n', i);
            if (space >= 0) {
                end = space;
            }
            if (newline >= 0 && newline < end) {
                end = newline;
            }
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && textWidth(0, joined) > 156) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (end == text.length() || text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            i = end + 1;
        }
        String[] items = new String[lines.size()];
        lines.copyInto(items);
        return new Menu(title, items, 3);
    }

    private static int pageRows() {
        // Font 0 lines that fit between the 36 px above and the footer: a 20 px footer and a 14 px
        // font give 11.
        return (220 - footer.height - 36) / fontHeights[0];
    }

    private static void paintMenu(Graphics g) {
        Menu m = current;
        g.setClip(0, 0, 176, 220);
        paintBackground(g);
        PuzzleScreen.drawCaption(g, m.label);
        int bottom = 220 - footer.height;
        if (m.selectable) {
            // Rows are 24 px apart from y 28, and the list scrolls to keep the selected item on
            // the last row: with 7 rows and item 9 selected, items 3 to 9 show.
            int rows = (bottom - 28) / 24;
            int first = Math.max(0, m.selected - rows + 1);
            for (int i = first; i < m.size() && i < first + rows; i++) {
                int y = 28 + (i - first) * 24;
                drawPanel(g, 8, y, 160, 20, i == m.selected);
                // Anchor 3 is HCENTER | VCENTER, which drawText turns into a top anchor half a
                // line higher.
                drawText(3, g, m.items[i], 88, y + 10, 3);
            }
        } else {
            drawPanel(g, 4, 26, 168, bottom - 30, false);
            for (int i = m.selected; i < m.size() && i < m.selected + pageRows(); i++) {
                // Anchor 20 is TOP | LEFT.
                drawText(0, g, m.items[i], 10, 30 + (i - m.selected) * fontHeights[0], 20);
            }
        }
        drawSoftKeys(g, leftLabel, rightLabel);
    }

    /** The footer with the label of the select key (left, or right when swapped) and of the back key. */
    private static void drawSoftKeys(Graphics g, String select, String back) {
        footer.drawClipped(g, 0, 220 - footer.height);
        if (select != null) {
            // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, so each label sits on the
            // bottom edge at its own side.
            drawText(2, g, select, swapSoftKeys ? 172 : 4, 218, swapSoftKeys ? 40 : 36);
        }
        if (back != null) {
            drawText(2, g, back, swapSoftKeys ? 4 : 172, 218, swapSoftKeys ? 36 : 40);
        }
    }

    public static void paintBackground(Graphics g) {
        menu.drawClipped(g, 0, 0);
    }

    /** A framed box; highlight marks the selected menu entry. */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean highlight) {
        // A dark fill with a lighter one inset by 2 px, which leaves a 2 px frame.
        g.setColor(0x1A3350);
        g.fillRect(x, y, width, height);
        g.setColor(highlight ? 0xFFD860 : 0xF4F4F4);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /** The intro backdrop is a still image: there is nothing to advance. */
    public static void updateIntro(int step) {
    }

    public static void animateIntro() {
    }

    public static void freeMemory() {
        System.gc();
    }

    // ---- keys ----

    protected void keyPressed(int code) {
        // Runs on the UI thread and shares the class lock of the static synchronized key methods,
        // so the loop never sees the masks halfway through an update. The new key replaces any
        // held one, and its first repeat is due 400 ms later.
        int bit = keyToGameAction(code);
        synchronized (Game.class) {
            keyCode = code;
            pressedKeys |= bit;
            heldKeys = bit;
            repeatAt = System.currentTimeMillis() + 400;
        }
    }

    protected void keyReleased(int code) {
        // Any release stops the repeat, whichever key it was.
        heldKeys = 0;
    }

    public static synchronized void clearKeys() {
        // heldKeys stays, so a key still held begins repeating again once its repeat time passes.
        pressedKeys = 0;
        keyCode = 0;
    }

    /** True once per press of a key in mask (the press is consumed). */
    public static synchronized boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) == 0) {
            return false;
        }
        pressedKeys &= ~mask;
        return true;
    }

    /** A press, then every 120 ms while the key is held (after 400 ms); kept until clearKeys. */
    public static synchronized boolean isKeyRepeated(int mask) {
        // The bit is set again only when this is called after repeatAt, so repeats follow the
        // calls. The bit stays in pressedKeys until an isKeyPressed or clearKeys removes it.
        if ((heldKeys & mask) != 0 && System.currentTimeMillis() >= repeatAt) {
            repeatAt = System.currentTimeMillis() + 120;
            pressedKeys |= heldKeys & mask;
        }
        return (pressedKeys & mask) != 0;
    }

    // ---- sound: cue i is the MIDI entry 71 + i of /a/1.pak ----

    public static void loadSounds() {
        for (int i = 0; i < CUES.length; i++) {
            try {
                // Cue i reads resource 0x10047 + i, where 0x47 is 71, and is prefetched here
                // rather than on first play; a cue that fails to load stays null and playSound
                // skips it.
                players[CUES[i]] = Manager.createPlayer(
                        new ByteArrayInputStream(ResourceLoader.loadResource(0x10047 + CUES[i])), "audio/midi");
                players[CUES[i]].prefetch();
            } catch (Exception e) {
                players[CUES[i]] = null;
            }
        }
    }

    public static void stopSound() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    public static boolean isSoundPlaying() {
        return playing != null && playing.getState() == Player.STARTED;
    }

    /** Plays sound cue i when the sound option is on and the game is on screen. */
    public static void playSound(int i) {
        if (!soundEnabled || hidden || players[i] == null) {
            return;
        }
        // Only one cue plays at a time: the last is stopped and this one rewound to its start.
        stopSound();
        try {
            players[i].setMediaTime(0);
            players[i].start();
            playing = players[i];
        } catch (Exception e) {
        }
    }

    // ---- text ----

    /** texts[i] with each %U replaced by the next argument. */
    public static String formatText(int i, String[] args) {
        // Each argument takes the first %U still left, and arguments beyond the markers are
        // dropped: "%U: %U" with {"Easy", "120"} gives "Easy: 120".
        String text = texts[i];
        for (int a = 0; a < args.length; a++) {
            int at = text.indexOf("%U");
            if (at >= 0) {
                text = text.substring(0, at) + args[a] + text.substring(at + 2);
            }
        }
        return text;
    }

    /** drawString with font and colour of the given font index; VCENTER is turned into TOP here. */
    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        g.setFont(fonts[font]);
        // The colour of font i is colorTable[2 * i + 1].
        g.setColor(colorTable[2 * font + 1]);
        if ((anchor & Graphics.VCENTER) != 0) {
            // A centred line of a 14 px font at y 100 is drawn with its top at 93.
            y -= fontHeights[font] / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public static int textWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    /** The top of a font 1 line centred on y. */
    public static int lineY(int y) {
        // The same shift drawText applies for VCENTER, using font 1.
        return y - fontHeights[1] / 2;
    }

    /** ms as [m:ss | s][.t]. */
    public static String formatTime(int ms, boolean minutes, boolean tenths) {
        // 83456 ms gives "1:23.4" with minutes and tenths and "83.4" without minutes; seconds
        // under 10 get a leading 0 after the colon.
        int seconds = ms / 1000;
        String text = minutes ? seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60 : "" + seconds;
        return tenths ? text + "." + ms / 100 % 10 : text;
    }

    // ---- maths (8.8 fixed point) and random ----

    public static int fixedMul(int a, int b) {
        // The product is formed in long before the shift: 384 (1.5) times 512 (2.0) is 196608,
        // shifted to 768 (3.0).
        return (int) ((long) a * b >> 8);
    }

    /** a / b rounded (8 of 10 wins is 80%), or 0 for b == 0 (PuzzleScreen draws the timer bar with maxTicks 0 during the intro). */
    public static int fixedDiv(int a, int b) {
        // b / 2 is added before dividing to round to nearest: 8 and 10 give (2048 + 5) / 10 = 205.
        return b == 0 ? 0 : (int) ((((long) a << 8) + b / 2) / b);
    }

    public static int sin(int degrees) {
        // An 8.8 value rounded to nearest: 30 degrees gives 128, 90 gives 256.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    public static int cos(int degrees) {
        // cos 0 is sin 90, which is 256.
        return sin(degrees + 90);
    }

    /** 0..n-1, or 0 for n <= 0. */
    public static int randomInt(int n) {
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    /** -n..n. */
    public static int randomSigned(int n) {
        // n = 2 gives randomInt(5) - 2, so -2 to 2; n = 0 gives 0.
        return randomInt(2 * n + 1) - n;
    }
}
