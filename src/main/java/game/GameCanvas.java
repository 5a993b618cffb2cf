/*
 * Runs the game's screen and keypad on a 96×65 Nokia full-screen canvas. The constructor starts a
 * thread whose loop bumps frameCounter and forces a repaint roughly every 100 ms. paint() then
 * acts on the numeric screenState: loading (100–106), intro (31–33), title, slot menu, level
 * loading (121–126), text viewer (16/17), play (6), fade-out (10) and the result and reward
 * screens. keyPressed mostly sets flags (actionPressed, backPressed, missionChosen) and direction
 * codes that paint(), World and GameData read on the next frame, but it changes screenState
 * directly for the options menu and the viewer. All text uses a 4-pixel-wide bitmap font:
 * drawTextLine packs glyph codes into lineImages, and lineWidths keeps each line's glyph count so
 * callers can centre it.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas so the whole display is drawn here, and implements Runnable so this
 * same object also runs the frame loop.
 */
class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Replaced at the start of each paint() call; every static draw helper, including those that
     * keyPressed calls directly, draws through the most recent one.
     */
    static Graphics screenGraphics;
    /**
     * Stays negative until set elsewhere; drawProgressBar draws nothing for negative values, so
     * the first loading frames show no bar.
     */
    static int loadProgress = -1;
    /**
     * Cleared once a mission is picked in state 3; while true, entering the slot menu plays no
     * sound.
     */
    static boolean silentMenu = true;
    /**
     * Incremented once per unpaused frame by run(). Delays are measured as frameCounter -
     * stateEnteredAt, so 29 frames take at least 2.9 s, because each frame lasts at least 100 ms.
     */
    static int frameCounter = 0;
    /**
     * Starts at the first loading step; paint() moves it through 101–106 before the intro.
     */
    static int screenState = 100;
    /**
     * Cleared on key release, except while the options menu (state 20) is open.
     */
    static long lastKey; // Last key pressed
    /**
     * Set by drawGameWorld once a growing fade passes 50 px; state 10 waits for it and state 123
     * clears it before a level.
     */
    static boolean fadeDone; // end of fade-out sequence
    /**
     * When cleared, run() leaves its loop after the current frame and calls destroyApp.
     */
    static boolean running = true;
    /**
     * While true, run() skips its repaint. keyPressed sets it for the time it changes shared state
     * and clears it at the end, so any key handled past the intro check also cancels pause().
     */
    static boolean paused = false;
    static boolean introStarted = false;
    static boolean introDone = false; // intro finished, keys are accepted
    static boolean awaitingInput = false; // key input expected
    /**
     * In objectives mode this is pageCount, one past the normal pages, and any paging key closes
     * the viewer.
     */
    static int listIndex; // page shown in the text viewer
    static int nextState; // state to return to from the text viewer
    static boolean showingObjectives = false; // text viewer opened on the objectives
    static boolean menuEnabled = false;
    /**
     * Fetched once in state 100 from the paint graphics. All packed-pixel blits except the
     * progress bar and text-line rendering go through it.
     */
    static DirectGraphics fastGraphics;
    /**
     * Set by keys and by awaitingInput; each waiting state clears it after acting so one press
     * moves only one step.
     */
    static boolean actionPressed;
    static boolean backPressed; // back key pressed
    /**
     * Polled by state 3; a true value starts loading the selected slot's chapter.
     */
    static boolean missionChosen; // confirmed in the slot menu
    /**
     * Reward flags are read by state 50, which shows the weapon reward first, then health, then
     * elite, and clears each one after drawing it.
     */
    static boolean healthReward = false;
    static boolean weaponReward = false;
    static boolean eliteReward = false;
    /**
     * Ranges over slots 1 to 3 and becomes GameData.chapter when a mission is confirmed.
     */
    static int selectedSlot; // chosen in the slot menu
    /**
     * Subtracted from every world coordinate, so the map image is drawn at (-viewX, -viewY).
     */
    static int viewX = 0; // level viewport offset X
    static int viewY = 0; // level viewport offset Y
    /**
     * Shared by the title prompt and the alarm sign: blinkPhase flips when the low two bits are
     * zero, so each blink lasts four ticks.
     */
    static long animTick = 0; // animation frame counter
    static byte blinkPhase = 0; // blinking text phase
    static long lastTimeMillis; // used for timing
    static long playSeconds;
    /**
     * Drawn at the viewport offset as the bottom layer of every play frame.
     */
    static Image mapImage = Image.createImage(128, 128); // large image used to render the map
    /**
     * Drawn full-screen, 96×65, by title state 2.
     */
    static byte[] backgroundPixels = new byte[864];
    /**
     * Drawn as the 96×31 band at the top of the loading, text, stats, slot menu and game-over
     * screens.
     */
    static byte[] titleBarPixels = new byte[384];
    /**
     * Drawn as an 8×16 mark over each cleared mission's box on the tally screen (state 80).
     */
    static byte[] checkboxPixels = {0, 114, 102, 78, 28, -71, -45, -25, -1, -25, -61, 8, -107, -61, -103, -67};
    /**
     * Drawn as an 8×7 mark on page 0 of text set 1.
     */
    static byte[] cursorPixels = {-57, -69, 69, 93, 69, -69, -57};
    /**
     * The state the options menu restores when an item is chosen; set only through setMenu.
     */
    static int returnState; // initially 0
    /**
     * Both fonts are used only by the options menu in state 20.
     */
    static Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Row of menuItems used by the options menu: 0 outside play, 1 during play, as chosen by
     * setMenu.
     */
    static byte menuPage = 0;
    static byte menuCursor; // selected item of the current menu page
    /**
     * Each code is an index into labels. menuItems[0][1] holds the difficulty label (11–13), and
     * menuItems[0][2] and menuItems[1][3] hold the same sound label (3 or 4).
     */
    static byte[][] menuItems = {{1, 11, 4, 6, 10, 7, 9}, {0, 2, 5, 4, 8, 6, 7}};  // contiene los codigos de los botones del menu de opciones
    /**
     * Number of entries on each menu page, used to wrap the cursor in both directions.
     */
    static byte[] menuItemCounts = {7, 7};
    /**
     * Cursor position loaded into menuCursor when the options menu opens on each page.
     */
    static byte[] menuSavedCursors = {0, 0};
    /**
     * Reset and then possibly set by every drawGameWorld call. While true the HUD is not drawn and
     * key 6 is ignored.
     */
    static boolean overlayActive; // fade-to-black overlay
    /**
     * Indexed by the codes in menuItems; codes 11 to 13 are the difficulty labels.
     */
    static final String[] labels = {"Reanudar", "Iniciar", "Volver a iniciar", "Sonido No", "Sonido Si", "Objetivos", "Ayuda", "Salida", "Menú principal", "Volver", "Sobre", "Nivel: recluta", "Nivel: veterano", "Nivel: élite"};

    public static String statusText = "loading";
    /**
     * Time the current loop pass began; the loop spins until 100 ms have passed since then.
     */
    long frameStart;
    int stateEnteredAt; // frame at which the current state began
    /**
     * Digit d is glyph d + 4 and code 50 is the blank glyph, as used by the number writers below.
     */
    static byte[][] glyphRows = new byte[53][5];  // 53 glyphs of 5 rows; the high nibble of each byte holds the pixels
    /**
     * Holds up to 60 codes plus one blank pad, copied here so an odd count can be padded without
     * changing the source array.
     */
    static final byte[] rowBuffer = new byte[64]; // glyph codes of the line being drawn
    /**
     * All four images are 104×5. Slot 0 holds screen text; slots 1 to 3 are the message panel
     * lines that drawGameWorld shows.
     */
    static Image[] lineImages = new Image[4];
    /**
     * One byte per glyph row; after packing, each byte holds two 4-pixel glyphs side by side.
     */
    static byte[] glyphScratch = new byte[5];
    static int[] lineWidths = new int[4]; // aux array with the widths for the lines drawn with lineImages[]
    /**
     * Each digit image is 8×5, room for two packed glyphs. The HUD and bomb labels redraw these
     * images and never re-render the text.
     */
    static Image ammoDigitImage = Image.createImage(8, 5);
    static Image healthDigitImage = Image.createImage(8, 5);
    static Image timerDigitImage = Image.createImage(8, 5);
    /**
     * Separate scratch for drawTimerNumber, filled once for each bomb label.
     */
    static byte[] timerGlyphRow = new byte[5];

    public GameCanvas() {
        try {
            // screenGraphics is set only inside paint(), so it is null when the first canvas is
            // built.
            if (screenGraphics != null) {
                screenGraphics.setColor(0); // black
                screenGraphics.fillRect(0, 0, 96, 65);
            }
            // Creates the four line images before the thread starts, because the first paint
            // frames already render text into slot 0.
            lineImages[0] = Image.createImage(104, 5);
            lineImages[1] = Image.createImage(104, 5);
            lineImages[2] = Image.createImage(104, 5);
            lineImages[3] = Image.createImage(104, 5);
            // The canvas is made current before its own thread starts, so the first repaint
            // targets the canvas being shown.
            Display.getDisplay(r6Main.instance).setCurrent(this);
            new Thread(this).start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Keeps the player 40 px from the left and 29 px from the top of the view. The offset is then
     * clamped into the 128×128 map: X to 0..43 and Y to 0..63 (128 - 65). For example, playerX 100
     * gives 60, which is clamped to 43.
     */
    public static void centerViewport() {
        // Both offsets start at 0 so that a player near the top-left corner keeps the map edge at
        // the screen edge.
        viewY = 0;
        viewX = 0;
        if (World.playerX >= 120 / 3) {
            viewX = World.playerX - 120 / 3;
        }
        if (World.playerY >= 87 / 3) {
            viewY = World.playerY - 87 / 3;
        }
        if (viewX > 43) {
            viewX = 43;
        } else if (viewX < 0) {
            viewX = 0;
        }
        if (viewY > 63) {
            viewY = 63;
        } else if (viewY < 0) {
            viewY = 0;
        }
    }

    /**
     * Clears pause and puts this canvas back on the display only if it was paused, then always
     * asks for a repaint.
     */
    public void resumeDisplay() {
        if (paused) {
            paused = false;
            Display.getDisplay(r6Main.instance).setCurrent(this);
        }
        this.repaint();
    }

    /**
     * Stops run() from repainting until resumeDisplay runs or a handled key press clears the flag.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Page index selects an offset in groupValues[scriptIndex]. scriptData holds a line count
     * there, then for each line a length byte followed by that many glyph codes. Lines sit 7 px
     * apart from y = 34, and an empty line still takes its row. A centred line of 10 glyphs (40
     * px) starts at 48 - 20 = 28.
     */
    public static void drawTextPage(int index) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 96, 65);
        fastGraphics.drawPixels(titleBarPixels, null, 0, 96, 0, 0, 96, 31, 0, -1);
        int offset = GameData.groupValues[GameData.scriptIndex][index];
        byte lineCount = GameData.scriptData[offset++];
        for (int line = 0; line < lineCount; line++) {
            int len = GameData.scriptData[offset] & 0x7f;
            // the high bit centers the line
            int lineX = (GameData.scriptData[offset] & 0x80) != 0 ? 48 - (len << 1) : 5;
            // Steps past the length byte so the glyph codes start at offset; the offset is
            // advanced by len only for non-empty lines.
            offset++;
            if (len != 0) {
                drawTextLine(null, offset, len, false, 0);
                screenGraphics.drawImage(lineImages[0], lineX, 34 + line * 7, Graphics.TOP | Graphics.LEFT);
                offset += len;
            }
        }
        // Only page 0 of text set 1 gets the extra marker.
        if (GameData.scriptIndex == 1 && index == 0) {
            fastGraphics.drawPixels(cursorPixels, null, 0, 8, 13, 58 - 4, 8, 7, 0, 1);
        }
        // drawFrame leaves the colour white, so it is set back to black for the next caller.
        drawFrame();
        screenGraphics.setColor(0);
    }

    /**
     * resources[0] is a label whose byte 1 is its glyph count and whose codes start at byte 2. It
     * is centred at 51 - 2 × count. The bar's fill width is 60 × percent / 100, so 85 gives 51 of
     * the 60 px.
     */
    public static void drawProgressBar(int percent) {
        if (percent < 0) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 96, 65);
        DirectUtils.getDirectGraphics(screenGraphics).drawPixels(titleBarPixels, null, 0, 96, 0, 0, 96, 31, 0, -1);
        drawTextLine(GameData.resources[0], 2, GameData.resources[0][1], false, 0);
        screenGraphics.drawImage(lineImages[0], 51 - (GameData.resources[0][1] << 1), 41, Graphics.TOP | Graphics.LEFT);
        drawFrame();
        screenGraphics.drawRect(20 - 2, 48, 60, 8);
        // Integer division rounds the fill down, e.g. 15 % gives 9 px.
        screenGraphics.fillRect(20 - 2, 48, 60 * percent / 100, 8);
    }

    /**
     * Each case either draws a screen and moves to a waiting state, or polls flags and frame
     * counts to move on. The key handler only sets flags, so screen changes happen here on the
     * paint thread. Vibration is stopped both before and after drawing.
     */
    public void paint(Graphics g) {
        screenGraphics = g;
        DeviceControl.stopVibra();
        switch (screenState) {
            case 2:
                // Title screen: the background is redrawn every frame and the prompt sprite is
                // drawn only while blinkPhase is 1.
                fastGraphics.drawPixels(backgroundPixels, null, 0, 96, 0, 0, 96, 65, 0, -1);
                if ((animTick & 3) == 0) {
                    blinkPhase = (byte) (1 - blinkPhase);
                }
                if (blinkPhase == 1) {
                    fastGraphics.drawPixels(GameData.spriteSheets[17 + 1], null, 0, 24, 75, 51, 24, 8, 0, -1);
                }
                animTick++;
                break;
            case 3:
                // Slot menu: waits for missionChosen, stores the slot as the chapter and starts
                // level loading at 121.
                if (missionChosen) {
                    GameData.chapter = (short) selectedSlot;
                    screenState = 121;
                    drawProgressBar(0);
                    silentMenu = false;
                }
                break;
            case 6:
                // Play: the game state advances once before each world draw.
                GameData.update();
                drawGameWorld();
                break;
            case 10:
                // Fade-out: the world keeps drawing while drawGameWorld grows the fade bars, and
                // nothing else happens until fadeDone is set.
                drawGameWorld();
                if (fadeDone) {
                    GameData.resetLevel();
                    if (GameData.chapter == 0) { // Go to main menu
                        screenState = 14;
                        setMenu(0, 14);
                        break;
                    } else {
                        // Progress is saved before the result screen.
                        World.persist(true);
                        if (GameData.gameOver) {
                            screenState = 25;
                        } else {
                            screenState = 13;
                        }
                        actionPressed = false;
                        stateEnteredAt = frameCounter;
                        menuEnabled = false;

                        if (GameData.gameOver) {
                            fastGraphics.drawPixels(GameData.resources[30 + 1], null, 0, 96, 0, 0, 96, 65, 0, -1);
                        } else {
                            // Chapters 1 to 3 use pictures 28 to 30; game over uses picture 31.
                            fastGraphics.drawPixels(GameData.resources[28 + GameData.chapter - 1], null, 0, 96, 0, 0, 96, 65, 0, -1);
                        }
                        if (GameData.soundEnabled) {
                            if (GameData.gameOver) {
                                GameData.playSound(GameData.soundClips[3]);
                            } else {
                                GameData.playSound(GameData.soundClips[6 + 1]);
                            }
                        }
                    }
                }
                break;
            case 11:
                // The first visit runs the intro (31→32→33, 11 frames each) before the title.
                // introStarted sends later visits straight to the title with its sound.
                setMenu(0, 2);
                if (introStarted) {
                    screenState = 2;
                    if (GameData.soundEnabled) {
                        GameData.playSound(GameData.soundClips[0]);
                    }
                } else {
                    introStarted = true;
                    screenState = 31;
                }
                break;
            // Result picture: action or 29 frames draws the stats and moves to 19, with
            // awaitingInput so any key continues. Back moves to 19 without drawing the stats.
            case 13:
                if (backPressed) {
                    screenState = 19;
                } else if (actionPressed || frameCounter - stateEnteredAt >= 29) {
                    screenState = 19;
                    drawStats();
                    awaitingInput = true;
                    stateEnteredAt = frameCounter;
                    actionPressed = false;
                }
                break;
            case 14:
                // Resets the slot cursor to 1 and clears missionChosen so the previous
                // confirmation cannot carry over.
                selectedSlot = 1;
                missionChosen = false;
                screenState = 3;
                setMenu(0, 3);
                drawSlotMenu();// select a slot to load
                // silentMenu starts true and is set again by BACK, so the first arrival and returns
                // via BACK are silent.
                if (GameData.soundEnabled && !silentMenu) {
                    GameData.playSound(GameData.soundClips[0]);
                }
                break;
            case 16:
                menuEnabled = false;
                // Objectives start at page pageCount, the page after the normal help pages; other
                // text sets start at page 0.
                listIndex = showingObjectives ? GameData.pageCount : 0;
                drawTextPage(listIndex);
                screenState = 17;
                break;
            case 19:
                // The tally screen (80) follows only without game over and when, for both the
                // elite level and the third weapon, the bonus is still locked or its reward flag
                // is pending; a game on difficulty 2 also passes the elite test. Otherwise the
                // slot menu follows.
                if (actionPressed || backPressed) {
                    backPressed = false;
                    awaitingInput = false;
                    int nextScreen;
                    if (!GameData.gameOver && (eliteReward || !World.eliteUnlocked || GameData.difficulty == 2) && (weaponReward || !World.thirdWeaponUnlocked)) {
                        nextScreen = 80;
                    } else {
                        nextScreen = 14;
                        setMenu(0, 14);
                    }
                    if (GameData.gameOver) {
                        screenState = nextScreen;
                    } else {
                        // Without game over, text set 2 is shown first in the viewer, and the
                        // viewer then returns to the chosen screen.
                        nextState = nextScreen;
                        GameData.loadTextSet(3 - 1);
                        screenState = 16;
                        actionPressed = false;
                    }
                }
                break;
            case 20:
                // The options menu is drawn every frame: the previous item at y 23, the current
                // item in white on a black bar at y 36, and the next item at y 49.
                screenGraphics.setFont(headerFont);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(2, 7, 91, 54);
                screenGraphics.drawRect(2 + 1, 8, 91, 54);
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(2 + 1, 8, 90, 53);
                screenGraphics.setColor(0);
                screenGraphics.drawString("Options", 2 + 3, 9, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawLine(2, 21, 95, 21);
                screenGraphics.setFont(itemFont);
                // Wraps to the last entry when the cursor is 0; e.g. with 7 items, cursor 0 shows
                // item 6 above.
                screenGraphics.drawString(labels[menuItems[menuPage][(menuCursor == 0 ? menuItemCounts[menuPage] : menuCursor) - 1]], 2 + 3, 23, Graphics.TOP | Graphics.LEFT);
                // Wraps to entry 0 when the cursor is on the last entry.
                screenGraphics.drawString(labels[menuItems[menuPage][menuCursor < menuItemCounts[menuPage] - 1 ? menuCursor + 1 : 0]], 2 + 3, 49, Graphics.TOP | Graphics.LEFT);
                screenGraphics.fillRect(2 + 1, 35, 90, 13);
                screenGraphics.fillRect(55, 67, 44, 13);
                screenGraphics.setColor(0xffffff);
                screenGraphics.setFont(headerFont);
                screenGraphics.drawString(labels[menuItems[menuPage][menuCursor]], 2 + 3, 36, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawString("Select", 60, 68, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setColor(0);
                break;
            case 25:
                // Game-over picture: action or 29 frames draws text 2 and the ending text 3 +
                // endingType centred, then state 13 waits again before the stats.
                if (backPressed) {
                    screenState = 19;
                } else if (actionPressed || frameCounter - stateEnteredAt >= 29) {
                    screenState = 13;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 96, 65);
                    fastGraphics.drawPixels(titleBarPixels, null, 0, 96, 0, 0, 96, 31, 0, -1);
                    drawTextLine(GameData.resources[2], 2, GameData.resources[2][1], false, 0);
                    screenGraphics.drawImage(lineImages[0], 51 - (GameData.resources[2][1] << 1), 37, Graphics.TOP | Graphics.LEFT);
                    drawTextLine(GameData.resources[3 + GameData.endingType], 2, GameData.resources[3 + GameData.endingType][1], false, 0);
                    screenGraphics.drawImage(lineImages[0], 51 - (GameData.resources[3 + GameData.endingType][1] << 1), 47, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setColor(0xffffff);
                    drawFrame();
                    stateEnteredAt = frameCounter;
                    actionPressed = false;
                }
                break;
            case 31:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 96, 65);
                fastGraphics.drawPixels(GameData.resources[32], null, 0, 96, 0, 1, 96, 63, 0, -1);
                stateEnteredAt = frameCounter;
                screenState = 32;
                break;
            case 32:
                // Each intro picture stays for at least 11 frames.
                if (frameCounter - stateEnteredAt >= 11) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 96, 65);
                    fastGraphics.drawPixels(GameData.resources[33], null, 0, 96, 0, 17, 96, 28, 0, -1);
                    stateEnteredAt = frameCounter;
                    screenState = 33;
                }
                break;
            case 33:
                if (frameCounter - stateEnteredAt >= 11) {
                    screenState = 2;
                    introDone = true;
                    if (GameData.soundEnabled) {
                        GameData.playSound(GameData.soundClips[0]);
                    }
                }
                break;
            case 50: {
                // Text rows start at y 42, or 46 for the health reward, and are centred by each
                // row's glyph count.
                int rowY = 27 + 15;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 96, 65);
                int textIndex = -1;
                if (weaponReward) {
                    fastGraphics.drawPixels(GameData.resources[32 + 4], null, 0, 88, 4 + 4, 6, 88, 32, 0, -1);
                    weaponReward = false;
                    textIndex = 21;
                } else if (healthReward) {
                    fastGraphics.drawPixels(GameData.resources[32 + 3], null, 0, 40, 20 + 12, 4, 40, 40, 0, -1);
                    healthReward = false;
                    rowY += 4;
                    textIndex = 22;
                } else if (eliteReward) {
                    fastGraphics.drawPixels(GameData.resources[32 + 5], null, 0, 40, 20 + 12, 3, 40, 40, 0, -1);
                    eliteReward = false;
                    textIndex = 23;
                }
                // textIndex is still -1 when no reward is pending, which returns to the slot menu.
                if (textIndex > 0) {
                    int pos = 1;
                    // resources[textIndex] holds a row count in byte 0, then for each row a length
                    // byte and its glyph codes.
                    for (int row = 0; row < GameData.resources[textIndex][0]; row++) {
                        byte len = GameData.resources[textIndex][pos++];
                        drawTextLine(GameData.resources[textIndex], pos, len, false, 0);
                        pos += len;
                        screenGraphics.drawImage(lineImages[0], 48 + 3 - (lineWidths[0] << 1), rowY + row * 7, Graphics.TOP | Graphics.LEFT);
                    }
                    drawFrame();
                    screenState = 51;
                    actionPressed = false;
                    stateEnteredAt = frameCounter;
                    menuEnabled = false;
                } else {
                    screenState = 14;
                    setMenu(0, 14);
                    backPressed = false;
                }
                break;
            }
            case 51:
                // Back returns to the slot menu. Action or 29 frames goes back to 50, which shows
                // the next pending reward or leaves.
                if (backPressed) {
                    screenState = 14;
                    setMenu(0, 14);
                    backPressed = false;
                } else if (actionPressed || frameCounter - stateEnteredAt >= 29) {
                    screenState = 50;
                    actionPressed = false;
                }
                break;
            case 70: {
                // Briefing panel over the frozen world. The clip keeps the panel's fill, header
                // and text inside the 81×44 box, and the clip is widened again afterwards.
                int rowY = 23;
                screenGraphics.setColor(0);
                drawGameWorld();
                screenGraphics.setClip(3, 10, 81, 44);
                screenGraphics.fillRect(3, 10, 81, 44);
                screenGraphics.setColor(0xffffff);
                switch (GameData.chapter) {
                    case 1:
                        fastGraphics.drawPixels(GameData.resources[38], null, 0, 72, 9, 13, 72, 7, 0, -1);
                        break;
                    case 2:
                        fastGraphics.drawPixels(GameData.resources[39], null, 0, 72, 10, 13, 72, 7, 0, -1);
                        break;
                    case 3:
                        fastGraphics.drawPixels(GameData.resources[40], null, 0, 80, 6, 13, 80, 7, 0, -1);
                        break;
                    default:
                        break;
                }
                // Uses the last page of text group 2 + 2 × chapter; chapter 2 gives group 6.
                int idx = 2 + (GameData.chapter << 1);
                int off = GameData.groupValues[idx][GameData.groupSizes[idx] - 1];
                // Line count × 7 px is the loop bound; each line is read like in drawTextPage, but
                // every line is left-aligned at x 7.
                int textHeight = GameData.scriptData[off++] * 7;
                for (int yOff = 0; yOff < textHeight; yOff += 7) {
                    int len = GameData.scriptData[off++] & 0x7f;
                    if (len != 0) {
                        drawTextLine(null, off, len, false, 0);
                        screenGraphics.drawImage(lineImages[0], 7, rowY + yOff, Graphics.TOP | Graphics.LEFT);
                        off += len;
                    }
                }
                screenGraphics.drawRect(3 + 1, 10 + 1, 78, 41);
                screenGraphics.setClip(0, 0, 101, 65);
                screenGraphics.setColor(0);
                screenState = 70 + 1;
                stateEnteredAt = frameCounter;
                actionPressed = false;
                menuEnabled = false;
                break;
            }
            case 71:
                // Needs an action press and at least 9 frames after the panel, so a key held from
                // the loading screen does not skip it.
                if (actionPressed && frameCounter - stateEnteredAt >= 3 * 3) {
                    backPressed = false;
                    actionPressed = false;
                    screenState = 6;
                    setMenu(1, 6);
                    // Starts the play timer at the moment play begins.
                    lastTimeMillis = System.currentTimeMillis();
                }
                break;
            case 80: {
                int rowY = 35;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 96, 65);
                int textIndex;
                // clearedMissions has bit m set once mission m is cleared. A failure or a repeat
                // clear shows text 25. A first clear sets the bit and shows 24, or 26 when bits 1
                // to 3 are all set (14 = 2+4+8).
                if (GameData.gameOver || (World.clearedMissions & 1 << GameData.chapter) != 0) {
                    textIndex = 25;
                } else {
                    World.clearedMissions |= 1 << GameData.chapter;
                    textIndex = (World.clearedMissions == 14) ? 26 : 24;
                }
                int pos = 1;
                for (int row = 0; row < GameData.resources[textIndex][0]; row++) {
                    byte len = GameData.resources[textIndex][pos++];
                    drawTextLine(GameData.resources[textIndex], pos, len, false, 0);
                    pos += len;
                    screenGraphics.drawImage(lineImages[0], 49 - (lineWidths[0] << 1), rowY + row * 7, Graphics.TOP | Graphics.LEFT);
                }
                drawFrame();
                if ((World.clearedMissions & 2) != 0) {
                    // Missions 1 to 3 have boxes at x 30, 44 and 58; a cleared mission gets the
                    // mark and the others an empty rectangle.
                    fastGraphics.drawPixels(checkboxPixels, null, 0, 8, 36 - 6, 10, 8, 16, 0, 1);
                } else {
                    screenGraphics.drawRect(36 - 6, 10, 7, 15);
                }
                if ((World.clearedMissions & 4) != 0) {
                    fastGraphics.drawPixels(checkboxPixels, null, 0, 8, 50 - 6, 10, 8, 16, 0, 1);
                } else {
                    screenGraphics.drawRect(50 - 6, 10, 7, 15);
                }
                if ((World.clearedMissions & 8) != 0) {
                    fastGraphics.drawPixels(checkboxPixels, null, 0, 8, 64 - 6, 10, 8, 16, 0, 1);
                } else {
                    screenGraphics.drawRect(64 - 6, 10, 7, 15);
                }
                // After all three boxes have been drawn checked, the bits are cleared so the next
                // tally starts empty.
                if (World.clearedMissions == 14) {
                    World.clearedMissions = 0;
                }

                screenState = 80 + 1;
                actionPressed = false;
                menuEnabled = false;
                break;
            }
            case 81:
                // Back goes to the slot menu; action goes to the reward screen.
                if (backPressed) {
                    screenState = 14;
                    setMenu(0, 14);
                    backPressed = false;
                } else if (actionPressed) {
                    screenState = 50;
                    actionPressed = false;
                }
                break;
            case 100:
                // The DirectGraphics view is fetched here, before any other state uses
                // fastGraphics.
                fastGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                GameData.loadStep();
                drawProgressBar(loadProgress);
                screenState = 101;
                break;
            // States 101 to 105 each run one loading step and then move to the next state, one
            // step per frame.
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                GameData.loadStep();
                drawProgressBar(loadProgress);
                screenState++;
                break;
            case 106:
                GameData.loadStep();
                RecordStore rs = null;
                try {
                    // Opens the record store, creating it if absent, only to test that storage
                    // works. Any failure shows error screen 200.
                    rs = RecordStore.openRecordStore("R6", true);
                    rs.closeRecordStore();
                } catch (Exception ex) {
                    screenState = 200;
                    break;
                }
                screenState = 11;
                break;
            case 121:
                // Level loading spreads the work over one frame per step (121–126), with the bar
                // showing 0, 10, 15, 85, 90 and 100.
                menuEnabled = false;
                drawProgressBar(0);
                screenState = 121 + 1;
                break;
            case 122:
                GameData.resetLevel();
                drawProgressBar(10);
                screenState = 122 + 1;
                break;
            case 123:
                lastKey = 0;
                fadeDone = false;
                drawProgressBar(15);
                screenState = 123 + 1;
                break;
            case 124:
                GameData.startGame();
                drawProgressBar(85);
                screenState = 124 + 1;
                break;
            case 125:
                centerViewport();
                drawProgressBar(90);
                screenState = 125 + 1;
                break;
            case 126:
                Runtime.getRuntime().gc();
                // After loading, the viewer shows text set 1 and then returns to the briefing in
                // state 70.
                nextState = 70;
                GameData.loadTextSet(1);
                screenState = 16;
                drawProgressBar(100);
                break;
            case 200: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 96, 65);
                // Error text 27, centred; keyPressed sends any key from here back to state 11.
                int textIndex = 27;
                int rowY = 24;
                int pos = 1;
                for (int row = 0; row < GameData.resources[textIndex][0]; row++) {
                    byte len = GameData.resources[textIndex][pos++];
                    drawTextLine(GameData.resources[textIndex], pos, len, false, 0);
                    pos += len;
                    screenGraphics.drawImage(lineImages[0], 48 + 1 - (lineWidths[0] << 1), rowY + row * 7, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
        }
        // A positive soundDelay counts down once per frame and turns sound on when it reaches 0.
        // Muting sets it to -1, which this countdown never changes.
        if (GameData.soundDelay > 0) {
            GameData.soundDelay--;
            if (GameData.soundDelay == 0) {
                GameData.soundEnabled = true;
            }
        }
        DeviceControl.stopVibra();
    }

    /**
     * Back and action flags are recorded before the intro check so that waiting screens see them.
     * Movement keys give direction codes 0 to 7, numbering 2, 3, 6, 9, 8, 7, 4 and 1 clockwise
     * around the keypad, and these are stored only in play.
     */
    protected void keyPressed(final int n) {
        int dir = -1;
        boolean exitMenu = false;
        // In state 61 this key only sets actionPressed and nothing else.
        if (screenState == 61 && (n == -7)) {
            actionPressed = true;
            return;
        }

        if (n == -10) {
            backPressed = true;
        }

        // While the stats screen waits, any key counts as action.
        if (awaitingInput) {
            actionPressed = true;
        }

        // This key stops the frame loop at once, even before the intro ends.
        if (n == -12) {
            running = false;
            return;
        }
        if (screenState == 200) {
            screenState = 11;
        }
        // Until the intro reaches the title, keys get only this far: back, action and quit flags
        // are set and nothing else happens. The 6 key is also dropped while the fade overlay is
        // drawn.
        if (!introDone || (overlayActive && n == KEY_NUM6)) {
            return;
        }
        // Blocks the frame loop's repaint while this handler changes menu and world state.
        paused = true;
        switch (n) {
            case -6:
            case KEY_NUM5:
                // In play, tryAction(false) runs first and a shot is fired only when it returns
                // false.
                if (screenState == 6 && !GameData.tryAction(false)) {
                    World.fire();
                    break;
                }
                if (screenState == 3) {
                    missionChosen = true;
                }
                break;
            case -7:
                if (screenState == 20) {
                    // returnState is restored first, so items that do not set a state simply close
                    // the menu.
                    screenState = returnState;
                    switch (menuItems[menuPage][menuCursor]) {
                        case 1: // START
                            if (returnState == 3) {
                                missionChosen = true;
                            } else {
                                screenState = 14;
                            }
                            break;
                        case 2: // RESTART
                            screenState = 121;
                            break;
                        case 3: // SOUND TOGGLE
                            // falls through
                        case 4: {
                            // Code 3 turns sound on and code 4 turns it off. The code in
                            // menuItems[0][2] is then swapped by 7 - code, and menuItems[1][3]
                            // gets the same value so both pages match; the menu stays open.
                            GameData.soundEnabled = (menuItems[0][2] == 3);
                            if (!GameData.soundEnabled) {
                                GameData.soundDelay = -1;
                            }
                            menuItems[1][3] = (menuItems[0][2] = (byte) (7 - menuItems[0][2]));
                            screenState = 20;
                            break;
                        }
                        case 5: // TARGETS
                            // When the menu was opened from the viewer (state 17), text items only
                            // close the menu back to the viewer.
                            if (returnState != 17) {
                                nextState = returnState;
                                GameData.loadTextSet(1);
                                screenState = 16;
                                showingObjectives = true;
                            }
                            break;
                        case 6: // HELP
                            if (returnState != 17) {
                                nextState = returnState;
                                GameData.loadTextSet(0);
                                screenState = 16;
                            }
                            break;
                        case 7: // EXIT
                            // Saves progress, then the frame loop ends and destroys the app.
                            running = false;
                            World.persist(true);
                            break;
                        case 8: // MAIN MENU
                            GameData.resetLevel();
                            screenState = 11;
                            break;
                        case 9: // BACK
                            // Acts only when the menu was opened from the slot menu, returning
                            // there silently.
                            if (screenState == 3) {
                                silentMenu = true;
                                screenState = 14;
                            }
                            break;
                        case 10: // ABOUT
                            if (returnState != 17) {
                                nextState = returnState;
                                GameData.loadTextSet(3);
                                screenState = 16;
                            }
                            break;
                        case 11: // LEVEL RECRUIT
                        case 12: // LEVEL VETERAN
                        case 13: // LEVEL ELITE
                            menuItems[0][1]++;
                            // Difficulty labels cycle 11→12→13→11, and 13 is skipped unless
                            // World.eliteUnlocked. difficulty is the label minus 11, so 0 to
                            // 2.
                            if (menuItems[0][1] > 13 || (menuItems[0][1] == 13 && !World.eliteUnlocked)) {
                                menuItems[0][1] = 11;
                            }
                            GameData.difficulty = (byte) (menuItems[0][1] - 11);
                            screenState = 20;
                            break;
                    }
                } else {
                    // open the options menu, or leave the text viewer
                    if (menuEnabled) {
                        // menuEnabled is set only by setMenu and cleared by screens that lock the
                        // menu. While set, this key opens the options at the saved cursor; while
                        // clear in the viewer (17), it closes the viewer.
                        screenState = 20;
                        menuCursor = menuSavedCursors[menuPage];
                        break;
                    }
                    // In the viewer with the menu locked, this key closes the viewer.
                    exitMenu = screenState == 17;
                }
                break;
            case KEY_NUM1:
                if (screenState == 6) {
                    dir = 7;
                }
                break;
            case -2:
            case KEY_NUM8: {
                if (screenState == 20) {
                    // Down moves the menu cursor with wrap, moves the slot cursor, or pages the
                    // viewer forward, depending on the state.
                    ++menuCursor;
                    if (menuCursor >= menuItemCounts[menuPage]) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (screenState == 6) {
                    dir = 4;
                    break;
                }
                if (screenState == 3) {
                    // The cursor moves only onto slots 1 to 3 whose missionUnlocked entry is set,
                    // but the menu is redrawn either way.
                    if (selectedSlot < 3 && World.missionUnlocked[selectedSlot + 1]) {
                        selectedSlot++;
                    }
                    drawSlotMenu();
                    break;
                }
                if (screenState != 17) {
                    break;
                }
                if (showingObjectives) {
                    exitMenu = true;
                    break;
                }
                ++listIndex;
                // Paging past the last page keeps the index on it and closes the viewer.
                if (listIndex >= GameData.pageCount) {
                    listIndex = GameData.pageCount - 1;
                    exitMenu = true;
                    break;
                }
                drawTextPage(listIndex);
                break;
            }
            case -61:
            case KEY_NUM4:
                if (screenState == 6) {
                    dir = 6;
                }
                break;
            case KEY_NUM3:
                if (screenState == 6) {
                    dir = 1;
                }
                break;
            case -1:
            case KEY_NUM2: {
                if (screenState == 20) {
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (menuItemCounts[menuPage] - 1);
                    }
                    break;
                }
                if (screenState == 6) {
                    dir = 0;
                    break;
                }
                if (screenState == 3) { // selecting slot menu
                    // Up moves only onto an unlocked slot no lower than 1; the menu is redrawn
                    // either way.
                    if (selectedSlot > 1 && World.missionUnlocked[selectedSlot - 1]) {
                        selectedSlot--;
                    }
                    drawSlotMenu();
                    break;
                }
                if (screenState != 17) {
                    break;
                }
                if (showingObjectives) {
                    exitMenu = true;
                    break;
                }
                --listIndex;
                // Paging before the first page keeps the index at 0 and leaves the viewer open.
                if (listIndex < 0) {
                    listIndex = 0;
                    break;
                }
                drawTextPage(listIndex);
                break;
            }
            case KEY_NUM7:
                if (screenState == 6) {
                    dir = 5;
                }
                break;
            case -62:
            case KEY_NUM6:
                if (screenState == 6) {
                    dir = 2;
                }
                break;
            case KEY_NUM9:
                if (screenState == 6) {
                    dir = 3;
                }
                break;
            case -10:
            case KEY_STAR:
                if (screenState == 6) {
                    // Weapons cycle 0→1→2→0, and 2 is skipped unless World.thirdWeaponUnlocked.
                    // The new weapon's ammo is redrawn into the HUD digit image at once.
                    GameData.weapon = (GameData.weapon + 1) % 3;
                    if (!World.thirdWeaponUnlocked && GameData.weapon == 2) {
                        GameData.weapon = 0;
                    }
                    drawAmmoNumber(GameData.ammo[GameData.weapon]);
                    break;
                }
                break;
            case KEY_NUM0:
                if (screenState == 6) {
                    GameData.tryAction(true);
                    break;
                }
                break;
        }
        // Only an actual direction key in play updates World's direction; other keys leave it.
        if (screenState == 6 && dir >= 0) {
            World.dirIndex = (byte) dir;
            World.lastDir = (short) dir;
        }
        lastKey = n;
        // On the waiting screens the confirming key counts as action; in state 71 any key does,
        // and the state itself still waits 9 frames.
        if (((screenState == 13 || screenState == 19 || screenState == 25 || screenState == 51 || screenState == 81) && (n == -7)) || screenState == 71) {
            actionPressed = true;
        }
        // Leaving the viewer re-arms the options menu for the target state, on page 1 when the
        // target is play.
        if (exitMenu || (screenState == 17 && backPressed)) {
            if (nextState == 6) {
                setMenu(1, 6);
            } else {
                setMenu(0, nextState);
            }
            screenState = nextState;
            showingObjectives = false;
            backPressed = false;
        }
        paused = false;
    }

    /**
     * Releasing any key stops movement in play. lastKey is cleared except in the options menu.
     */
    protected void keyReleased(final int n) {
        if (screenState != 20) {
            lastKey = 0;
        }
        if (screenState == 6) {
            World.dirIndex = -1;
        }
    }

    /**
     * Layers are drawn in order: map, objects, team, actors, player, shots, health tags, alarm,
     * fade bars, message panel, then HUD. Each covers the earlier ones, and the HUD is skipped
     * while a fade is active.
     */
    private static void drawGameWorld() {
        // Starts with the colour black, so the projectile lines, bomb label boxes and fade bars
        // below are drawn in black.
        screenGraphics.setColor(0);
        screenGraphics.drawImage(mapImage, -viewX, -viewY, Graphics.TOP | Graphics.LEFT);
        int index;
        for (index = 0; index < GameData.triggerCount; ++index) {
            if (GameData.currentRegion == GameData.triggerRegion[index]) {
                byte type = GameData.triggerKind[index];
                // Objects on other floors are skipped. The image frame is triggerState >> 1, and
                // counts 1 to 4 advance each draw and stop at 5. So counts 1..5 show frames
                // 0,1,1,2,2, while 0 stays still.
                drawSprite(17 + 2 + type, GameData.triggerState[index] >> 1, GameData.triggerX[index] - viewX, GameData.triggerY[index] - viewY, GameData.tileSizes[type][0], GameData.tileSizes[type][1], false);
                if (GameData.triggerState[index] > 0 && GameData.triggerState[index] < 5) {
                    ++GameData.triggerState[index];
                }
            }
        }
        // Bombs are updated once per drawn frame, before the actors.
        for (index = 0; index < GameData.bombCount; ++index) {
            GameData.bombs[index].update();
        }
        for (index = 0; index < GameData.activeSpriteCount; ++index) {
            GameData.sprites[index].draw();
        }
        World.drawPlayer();
        // Ten projectile slots; a live one is drawn as a line from its previous to its current
        // position.
        for (index = 0; index < 10; ++index) {
            if (GameData.projLife[index] > 0) {
                screenGraphics.drawLine(GameData.prevX[index] - viewX, GameData.prevY[index] - viewY, GameData.projX[index] - viewX, GameData.projY[index] - viewY);
            }
        }
        for (index = 0; index < GameData.bombCount; ++index) {
            if (GameData.bombs[index].showTimer) {
                // The label box sits 9 px above the bomb's top-left corner, as the bomb's position
                // minus (5, 4).
                int left = GameData.bombs[index].x - viewX - 5;
                int top = GameData.bombs[index].y - viewY - 4;
                int iconX = left + 2;
                screenGraphics.fillRect(iconX - 1, top - 9, 9, 7);
                // Shows lifeLeft / 16, so 200 shows 12. drawTimerNumber ignores values over 99,
                // which leaves the previous digits in the image.
                drawTimerNumber(GameData.bombs[index].lifeLeft >> 4);
                screenGraphics.drawImage(timerDigitImage, iconX, top - 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Cleared every frame so that the HUD returns as soon as the fade ends.
        overlayActive = false;
        if (GameData.alarmOn) {
            if ((animTick & 3) == 0) {
                blinkPhase = (byte) (1 - blinkPhase);
            }
            if (blinkPhase == 1) {
                fastGraphics.drawPixels(GameData.resources[34], null, 0, 40, 24, 0, 40, 11, 0, -1);
            }
            animTick++;
        }
        if (GameData.fadeSize > 0) {
            overlayActive = true;
            // Bit 0 of fadeMode draws side bars and bit 1 draws top and bottom bars, each fadeSize
            // wide. A positive fadeStep grows the bars every frame until fadeSize exceeds 50; e.g.
            // step 5 from 5 reaches 55 on the eleventh frame and then sets fadeDone.
            if ((GameData.fadeMode & 1) > 0) {
                screenGraphics.fillRect(0, 0, GameData.fadeSize, 65);
                screenGraphics.fillRect(96 - GameData.fadeSize, 0, GameData.fadeSize, 65);
            }
            if ((GameData.fadeMode & 2) > 0) {
                screenGraphics.fillRect(0, 0, 96, GameData.fadeSize);
                screenGraphics.fillRect(0, 65 - GameData.fadeSize, 96, GameData.fadeSize);
            }
            if (GameData.fadeStep > 0 && GameData.fadeSize > 50) {
                fadeDone = true;
            } else {
                GameData.fadeSize += GameData.fadeStep;
            }
        }
        if (GameData.messageTimer != 0) {
            // One message line gives a 9 px panel at y 56 and two lines give 16 px at y 49. A
            // third line overrides both with 22 px at y 43.
            int panelHeight = 65 - ((lineWidths[2] != 0 ? 2 : 1) == 1 ? 56 : 49);
            final int panelY;
            if (lineWidths[3] != 0) {
                panelY = 43;
                panelHeight = 22;
            } else {
                panelY = lineWidths[2] != 0 ? 49 : 56;
            }
            screenGraphics.fillRect(0, panelY, 90, panelHeight);
            int row = 0;
            while (row < 3) {
                // Each line is centred as (96 - 4 × glyphs) / 2, so 10 glyphs start at x 28.
                screenGraphics.drawImage(lineImages[row + 1], 96 - (lineWidths[row + 1] << 2) >> 1, panelY + 2 + row * 7, Graphics.TOP | Graphics.LEFT);
                ++row;
            }
        }
        if (!overlayActive) {
            // HUD: a black strip on the right from x 85, overlaid with its sprite and the weapon,
            // health and ammo images.
            screenGraphics.drawLine(94 - 9, 0, 94 - 9, 65);
            screenGraphics.drawLine(96 - 2, 0, 96 - 2, 65);
            screenGraphics.drawLine(96 - 1, 0, 96 - 1, 65);
            screenGraphics.setColor(0xffffff);
            lineWidths[3] = 0;
            fastGraphics.drawPixels(GameData.spriteSheets[17], null, 0, 8, 86, 0, 8, 65, 0, -1);
            // The icon shows when the weapon has ammo or regionObjectives bit 1 is set.
            if (GameData.ammo[GameData.weapon] != 0 || ((GameData.regionObjectives >> 1 & 1) != 0)) {
                fastGraphics.drawPixels(GameData.spriteSheets[14 + GameData.weapon], null, 0, 8, 86, 0, 8, 28, 0, -1);
            }
            // drawHealthNumber keeps only the last two digits above 99, so a 1-pixel bar at x 86
            // is drawn before them and the digits move right by one pixel.
            if (World.health > 99) {
                screenGraphics.drawLine(86, 52 + 1, 86, 56 + 1);
                screenGraphics.drawImage(healthDigitImage, 88, 52 + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                screenGraphics.drawImage(healthDigitImage, 87, 52 + 1, Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.drawImage(ammoDigitImage, 87, 38, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setColor(0);
    }

    /**
     * Writes digit codes into the number slots of resource rows 15 to 19 and renders each row.
     * Play time uses slots 18 to 21, with leading blanks, so 347 becomes 50, 7, 8, 11.
     */
    public static void drawStats() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 96, 65);
        fastGraphics.drawPixels(titleBarPixels, null, 0, 96, 0, 0, 96, 31, 0, -1);
        int row = 15;

        // leading digits are blank (code 50) only while the whole number is below their place
        final int total = (int) playSeconds;
        int value = total;
        GameData.resources[row][17 + 1] = (total >= 1000) ? (byte) (value / 1000 + 4) : 50;
        value %= 1000;
        GameData.resources[row][17 + 1 + 1] = (total >= 100) ? (byte) (value / 100 + 4) : 50;
        value %= 100;
        GameData.resources[row][17 + 1 + 2] = (total >= 10) ? (byte) (value / 10 + 4) : 50;
        value %= 10;
        GameData.resources[row][17 + 1 + 3] = (byte) (value + 4);
        drawTextLine(GameData.resources[row], 2, GameData.resources[row][1], false, 0);
        screenGraphics.drawImage(lineImages[0], 8, 32, Graphics.TOP | Graphics.LEFT);

        // Accuracy is 100 × hitCount / missCount, and 0 when missCount is 0.
        final int percent = (GameData.missCount != 0) ? (100 * GameData.hitCount / GameData.missCount) : 0;
        value = percent;
        GameData.resources[++row][17 + 1] = (percent >= 100) ? (byte) (value / 100 + 4) : 50;
        value %= 100;
        GameData.resources[row][17 + 1 + 1] = (percent >= 10) ? (byte) (value / 10 + 4) : 50;
        value %= 10;
        GameData.resources[row][17 + 1 + 2] = (byte) (value + 4);
        drawTextLine(GameData.resources[row], 2, GameData.resources[row][1], false, 0);
        screenGraphics.drawImage(lineImages[0], 8, 38, Graphics.TOP | Graphics.LEFT);

        // Rows 17 to 19 show done/total for terrorists, hostages and bombs, each done count being
        // the total minus those left.
        drawNumberRow(GameData.terroristTotal - GameData.terroristsLeft, GameData.terroristTotal, ++row, 44);
        drawNumberRow(GameData.hostageTotal - GameData.hostagesLeft, GameData.hostageTotal, ++row, 50);
        drawNumberRow(GameData.bombTotal - GameData.bombsLeft, GameData.bombTotal, ++row, 56);

        drawFrame();
    }

    /**
     * Writes two 2-digit numbers into slots 17–18 and 20–21, leaving slot 19 as it is in the
     * resource. For example, 3 of 12 writes 50, 7 and 5, 6.
     */
    public static void drawNumberRow(int value, int total, int row, int y) {
        GameData.resources[row][17] = (value >= 10) ? (byte) (value / 10 + 4) : 50;
        value %= 10;
        GameData.resources[row][18] = (byte) (value + 4);

        GameData.resources[row][20] = (total >= 10) ? (byte) (total / 10 + 4) : 50;
        total %= 10;
        GameData.resources[row][21] = (byte) (total + 4);

        drawTextLine(GameData.resources[row], 2, GameData.resources[row][1], false, 0);
        screenGraphics.drawImage(lineImages[0], 8, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the centred heading from resource 14, then slots 1 to 3 at y 41, 48 and 55. Unlocked
     * slots show their mission name (byte 0 is the length), inverted when selected; locked slots
     * show resource 20.
     */
    public static void drawSlotMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 96, 65);
        fastGraphics.drawPixels(titleBarPixels, null, 0, 96, 0, 0, 96, 31, 0, -1);
        drawTextLine(GameData.resources[14], 2, GameData.resources[14][1], false, 0);
        int sprX = 48 + 2 - (lineWidths[0] << 1);
        screenGraphics.drawImage(lineImages[0], sprX, 34, Graphics.TOP | Graphics.LEFT);
        for (int slot = 1; slot < 4; slot++) {
            if (World.missionUnlocked[slot]) {
                drawTextLine(GameData.missionNames[slot], 1, GameData.missionNames[slot][0], selectedSlot == slot, 0);
            } else {
                drawTextLine(GameData.resources[20], 2, GameData.resources[20][1], false, 0);
            }
            // Each glyph is 4 px wide, so the highlight width is 4 × glyphs - 1 and the row starts
            // 2 × glyphs left of x 48.
            final int highlightW = (lineWidths[0] << 2) - 1;
            final int rowX = 48 - (lineWidths[0] << 1);
            final int rowY = 34 + slot * 7;
            screenGraphics.drawImage(lineImages[0], rowX, rowY, Graphics.TOP | Graphics.LEFT);
            if (selectedSlot == slot) {
                screenGraphics.fillRect(rowX + highlightW, rowY, 50, 5);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(rowX - 1, rowY - 1, highlightW + 1, 6);
                screenGraphics.setColor(0);
            }
        }
        drawFrame();
    }

    /**
     * Leaves the graphics colour white; callers set black again when they need it.
     */
    public static void drawFrame() {
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(1, 1, 93, 62);
    }

    /**
     * Each pass takes at least 100 ms, because the inner loop spins until then. A paused pass
     * still waits, without counting or painting a frame.
     */
    public void run() {
        frameCounter = 0;
        while (running) {
            DeviceControl.stopVibra();
            Thread.yield();
            this.frameStart = System.currentTimeMillis();
            if (!paused) {
                ++frameCounter;
                this.repaint();
                this.serviceRepaints();
            }
            while (System.currentTimeMillis() - this.frameStart < 100L) {
            }
            DeviceControl.stopVibra();
        }
        // Runs once the loop ends, whether running was cleared by the quit key or by the exit menu
        // item.
        r6Main.instance.destroyApp(true);
    }

    /**
     * Re-arms the options menu for a page and return state, always with the cursor at 0.
     */
    public static void setMenu(int page, int returnTo) {
        menuPage = (byte) page;
        menuCursor = 0;
        returnState = returnTo;
        menuEnabled = true;
    }

    // Renders a line of glyph codes into lineImages[slot]; odd lengths are padded with the blank glyph 50.
    public static final void drawTextLine(byte[] bytes, int offset, int count, boolean inverted, int slot) {
        // Slots outside 0–3 and lines of more than 60 glyphs are ignored. lineWidths is set to the
        // unpadded count, so a 3-glyph line records 3 but fills two 8-pixel blocks.
        if (slot < 0 || slot > 3 || count > 60) {
            return;
        }
        lineWidths[slot] = 0;
        if (bytes == null) {
            // A null array means the codes come from scriptData.
            bytes = GameData.scriptData;
        }
        System.arraycopy(bytes, offset, rowBuffer, 0, count);
        Graphics graphics = lineImages[slot].getGraphics();
        graphics.setColor(inverted ? 0xffffff : 0);
        // Clears the whole image first, white when inverted, so that text from a longer earlier
        // line does not remain.
        graphics.fillRect(0, 0, 96, 65);
        lineWidths[slot] = count;
        if ((count & 1) != 0) {
            rowBuffer[count] = (byte) 50;
            count++;
        }
        int src = 0;
        int dstX = 0;
        if (inverted) {
            while (src < count) { // Each pass packs two glyphs side by side into one 8-pixel block.
                final byte glyphA = rowBuffer[src++];
                final byte glyphB = rowBuffer[src++];
                for (int col = 0; col < 5; col++) {
                    // Inverted text complements each glyph's high nibble before packing, which
                    // swaps glyph and background bits.
                    int rowA = ~glyphRows[glyphA][col] & 0xF0;
                    final int rowB = ~glyphRows[glyphB][col] & 0xF0;
                    rowA = (rowA | rowB >> 4);
                    glyphScratch[col] = (byte) rowA;
                }
                DirectUtils.getDirectGraphics(graphics).drawPixels(glyphScratch, null, 0, 8, dstX, 0, 8, 5, 0, 1);
                dstX += 8;
            }
        } else {
            while (src < count) { // Each pass packs two glyphs side by side into one 8-pixel block.
                final byte glyphA = rowBuffer[src++];
                final byte glyphB = rowBuffer[src++];
                for (int col = 0; col < 5; col++) {
                    int rowA = glyphRows[glyphA][col] & 0xF0;
                    final int rowB = glyphRows[glyphB][col] & 0xF0;
                    rowA = (rowA | rowB >> 4);
                    glyphScratch[col] = (byte) rowA;
                }
                DirectUtils.getDirectGraphics(graphics).drawPixels(glyphScratch, null, 0, 8, dstX, 0, 8, 5, 0, 1);
                dstX += 8;
            }
        }
    }

    /**
     * Values outside 0–99 are ignored and leave the image unchanged. Two digits pack tens and
     * ones; a single digit goes in the right half, with the left half's nibble set to 0xF0.
     */
    public static final void drawAmmoNumber(final int value) {
        if (value < 0 || value > 99) {
            return;
        }
        if (value > 9) {
            for (int col = 0; col < 5; col++) {
                int tens = glyphRows[value / 10 + 4][col] & 0xF0;
                final int ones = glyphRows[value % 10 + 4][col] & 0xF0;
                tens = (tens | ones >> 4);
                glyphScratch[col] = (byte) tens;
            }
        } else {
            for (int col = 0; col < 5; col++) {
                int ones = glyphRows[value + 4][col] & 0xF0;
                ones = (0xF0 | ones >> 4);
                glyphScratch[col] = (byte) ones;
            }
        }
        DirectUtils.getDirectGraphics(ammoDigitImage.getGraphics()).drawPixels(glyphScratch, null, 0, 8, 0, 0, 8, 5, 0, 1);
    }

    /**
     * Always draws two digits, so 5 shows as 05; the image is reused for every bomb label in turn.
     */
    public static final void drawTimerNumber(final int value) {
        if (value < 0 || value > 99) {
            return;
        }
        for (int col = 0; col < 5; col++) {
            int tens = glyphRows[value / 10 + 4][col] & 0xF0;
            final int ones = glyphRows[value % 10 + 4][col] & 0xF0;
            tens = (tens | ones >> 4);
            timerGlyphRow[col] = (byte) tens;
        }
        DirectUtils.getDirectGraphics(timerDigitImage.getGraphics()).drawPixels(timerGlyphRow, null, 0, 8, 0, 0, 8, 5, 0, 1);
    }

    /**
     * Values above 99 keep only the last two digits, so 150 draws 50 and drawGameWorld adds the
     * leading bar. Single digits use the same right-hand layout as the ammo counter.
     */
    public static final void drawHealthNumber(final int value) {
        if (value < 0 || value > 999) {
            return;
        }
        if (value > 99) {
            final int rest = value % 100;
            for (int col = 0; col < 5; col++) {
                int tens = glyphRows[rest / 10 + 4][col] & 0xF0;
                final int ones = glyphRows[rest % 10 + 4][col] & 0xF0;
                tens = (tens | ones >> 4);
                glyphScratch[col] = (byte) tens;
            }
        } else if (value > 9) {
            for (int col = 0; col < 5; col++) {
                int tens = glyphRows[value / 10 + 4][col] & 0xF0;
                final int ones = glyphRows[value % 10 + 4][col] & 0xF0;
                tens = (tens | ones >> 4);
                glyphScratch[col] = (byte) tens;
            }
        } else {
            for (int col = 0; col < 5; col++) {
                int ones = glyphRows[value + 4][col] & 0xF0;
                ones = (0xF0 | ones >> 4);
                glyphScratch[col] = (byte) ones;
            }
        }
        DirectUtils.getDirectGraphics(healthDigitImage.getGraphics()).drawPixels(glyphScratch, null, 0, 8, 0, 0, 8, 5, 0, 1);
    }

    /**
     * Skips sprites wholly off the 96×65 screen. A sprite past the left or top edge starts at 0
     * and reads from further into its frame: with x = -3 and width 10, 7 columns are drawn,
     * starting at column 3.
     */
    static final void drawSprite(int spriteIndex, int frame, int x, int y, int width, int height, boolean masked) {
        if (x + width <= 0 || y + height <= 0 || x >= 96 || y >= 65) {
            return;
        }
        int srcOffset = 0;
        int dstX, dstW;
        if (x < 0) {
            dstX = 0;
            dstW = x + width;
            srcOffset = -x;
        } else {
            dstX = x;
            dstW = width;
        }
        int dstY, dstH;
        if (y < 0) {
            dstY = 0;
            dstH = y + height;
            srcOffset += -y * width;
        } else {
            dstY = y;
            dstH = height;
        }
        // When masked, the sheet after spriteIndex is passed as the alpha data.
        final byte[] alpha = masked ? GameData.spriteSheets[spriteIndex + 1] : null;
        // Frames sit one after another, so frame f starts at f × width × height; the scanline
        // length stays the full width.
        fastGraphics.drawPixels(GameData.spriteSheets[spriteIndex], alpha, frame * width * height + srcOffset,
                width, dstX, dstY, dstW, dstH, 0, -1);
    }
}
