/*
 * Runs the game as a per-frame state machine: update advances logic for the current integer state
 * and drawFrame paints the same state, and some states (4, 3, 6) make progress only in drawFrame.
 * startGame drives every screen change by unloading resources outside RESIDENT_GROUPS, requesting
 * new asset groups and entering a loading state that later hands over to a stored next state. The
 * flags paused and musicPending are shared by onPause, onResume, handleInput and drawFrame to show
 * a resume panel and restart menu music. Totals, high scores, per-level bests and sound settings
 * are serialized to record store "a" by saveProgress and read back by loadProgress. Audio helpers
 * pack music ids and volumes into a track array for SoundPlayer. initGame, reached from state 0,
 * creates the menu and audio, so they are null before that first update.
 */
package monkey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import Coral.GameCanvas;
import Coral.Audio.SoundPlayer;
import Coral.Graphics2D.TextRenderer;
import Coral.Util.ByteStrings;
import Coral.Util.Rand;
import Coral.Util.TextTable;
import Coral.Util.Utils;

public class GameScreen extends GameCanvas implements TextMetrics {

    public static final String[] LANGUAGE_CODES = {"en", "fr", "it", "de", "es"};

    /**
     * MENU_GROUPS.length (four) also sets how many high-score types exist, so adding a group
     * changes the saved record layout. Ids in any RESIDENT_GROUPS array are never released by
     * startGame.
     */
    public static final long[][] MENU_GROUPS = {
                Tables.menuAssets, Tables.world1Theme, Tables.menuMusic, Tables.soundBanks},
            RESIDENT_GROUPS = {
                Tables.residentAssets, Tables.soundBanks, Tables.gameMusic, Tables.menuMusic};

    /**
     * Seven bytes, the size of each name slot in highScoreNames.
     */
    public static final byte[] DEFAULT_NAME = {'A', 'I', 'A', 'I', 0, 0, 0};

    /**
     * Six values, matching the six slots per high-score type, in descending order.
     */
    public static final int[] DEFAULT_SCORES = {300000, 200000, 100000, 50000, 25000, 10000};

    public static final int[] MAIN_TRACK_VOLUMES = {1, 1, 1, 3, 3},
            MENU_TRACK_VOLUMES = {1, 3, 3, 3, 3, 3};

    public Monkey monkey;
    public OptionsScreen menu;
    public SoundPlayer audio;
    /**
     * Set on every update and every state change.
     */
    boolean needsRedraw;
    private GameRenderer renderer;
    private LevelData level;
    public int frameCount;
    /**
     * State entered once loading reports state 2, read by update cases 14 and 5.
     */
    private int nextState;
    /**
     * Value of tick at the latest enterState.
     */
    private int stateStartTick;
    public int[][] highScores;
    public byte[][][] highScoreNames;
    public int[] levelBestTimes;
    public int[] levelBestScores;
    public int[] totals;
    /**
     * currentTime cut to an int and shifted back to non-negative in update.
     */
    public static int tick;
    public static long lastTick;
    public boolean finished = false;
    /**
     * Flattened ids from the latest startGame; state 15 requests them again after its fade.
     */
    long[] requestedIds;
    /**
     * Loading state that startGame enters, and the state that case 15 moves to once the fade is
     * done.
     */
    int pendingState;
    public static boolean vibrationEnabled = true;
    /**
     * Index into SoundPlayer.VOLUME_LEVELS; 0 silences effects and intro music. Saved with
     * progress.
     */
    public static int volume;
    public static boolean musicEnabled = true;
    /**
     * Index into Tables.soundBanks for playMainTrack, set per world by startLevelWithMode.
     */
    public static int currentTrack;
    int fadeStep = 0, pauseStep = 0;
    /**
     * Loaded lazily by drawLoading or drawTitle and reused by drawResumePanel, which draws it only
     * if already loaded.
     */
    Image logoImage;
    Image backgroundImage;
    Image titleImage;
    /**
     * Set by onPause and cleared only by handleInput, either at once in state 9 or after a key on
     * the resume screen.
     */
    boolean paused;
    public static int memoryUsed, peakMemory;
    /**
     * Set to "u:" when update throws and "r:" when drawFrame throws.
     */
    public static String errorTag;
    /**
     * True while menu music still has to start; handleInput calls playIntro while it stays set and
     * nothing is paused.
     */
    boolean musicPending;
    int pauseCount = 0, resumeCount = 0;

    // Asset groups per world, indexed by theme.
    public static final long[][] THEME_ASSETS = {
            Tables.world0Theme, Tables.world1Theme, Tables.world2Theme};

    /**
     * renderer and level are built here, but menu and audio stay null until initGame runs in state
     * 0.
     */
    public GameScreen(Monkey monkey) {
        this.monkey = monkey;
        TextRenderer.init(TextMetrics.uiFont, TextMetrics.lineHeight, 0xFFFFFF);
        renderer = new GameRenderer();
        level = new LevelData(this);
    }

    public void onPause() {
        // Any Throwable is printed and dropped, so a failure while pausing never reaches the
        // caller.
        try {
            // The paused guard makes repeated pause calls count once and pause the level once.
            if (!paused) {
                this.paused = true;
                pauseCount++;
                // In play (9) the level is paused directly; while its assets load (5) it is only
                // flagged, since play has not begun.
                if (state == 9) {
                    level.pause();
                } else if (state == 5) {
                    level.pauseRequested = true;
                }
                // Audio is stopped in every state except play.
                if (audio != null && state != 9) {
                    stopAudio();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        try {
            // paused is not cleared here; the resume is only counted and the music restart is
            // armed for handleInput.
            if (paused) {
                resumeCount++;
                // Only the title and menu states with audio arm the resume screen. paused and
                // musicPending together make handleInput wait for a key and make drawFrame show
                // drawResumePanel.
                if (audio != null && (state == 8 || state == 7)) {
                    musicPending = true;
                }
            }

            // The 500 sleep runs on every call, paused or not, before the redraw flags are set.
            Utils.sleep(500);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        needsRedraw = true;
        repaintDone = true;
    }

    /**
     * Both fields are nulled after release, so a second call does nothing.
     */
    public void releaseResources() {
        if (audio != null) {
            audio.release();
            audio = null;
        }
        if (resources != null) {
            resources.close();
            resources = null;
        }
    }

    /**
     * Resources are released before progress is written and the midlet exits.
     */
    public void shutdown() {
        releaseResources();
        saveProgress();
        monkey.exit();
    }

    /**
     * Every transition restarts the fade, so drawFrame draws the fade overlay again after each
     * state change.
     */
    private void enterState(int newState) {
        this.needsRedraw = true;
        state = newState;
        this.stateStartTick = tick;
        Display2.resetFade();
    }

    /**
     * Returns true while the resume screen is shown and the frame must not advance.
     */
    private boolean handleInput() {
        // Play drops both pause flags without waiting for a key, so the resume panel never appears
        // during play.
        if (state == 9) {
            this.paused = false;
            musicPending = false;
            if (audio != null) {
                audio.update();
            }

            return false;
        }
        // Keys 256 or 16 dismiss the resume screen and restart the menu music. musicPending stays
        // set, so later frames retry playIntro.
        if (paused && musicPending) {
            if (isKeyHeld(256) || isKeyHeld(16)) {
                this.paused = false;
                clearKeys();
                playMenuTrack();
            }
            return true;
        }

        if (audio != null) {
            audio.update();
        }

        // After the intro is started, musicPending is set to the negation of audio.isBlocked(0)
        // for the next frame.
        if (musicPending && !paused) {
            playIntro();
            audio.update();
            musicPending = !audio.isBlocked(0);
        }
        return false;
    }

    protected void update() {
        this.needsRedraw = true;
        try {
            // Example: currentTime 2147483658 casts to -2147483638; adding Integer.MAX_VALUE gives
            // tick 9.
            lastTick = currentTime;
            tick = (int) lastTick;
            if (tick < 0) {
                tick += Integer.MAX_VALUE;
            }

            // While the resume screen waits for a key, no state logic runs.
            if (handleInput()) {
                return;
            }
            switch (state) {
                // First frame: loads progress and assets, then hands off to state 2.
                case 0:
                    initGame();
                    enterState(2);
                    break;

                // State 2 only forces a repaint; state 4 then continues inside drawFrame.
                case 2:
                    requestRepaint(true);
                    enterState(4);
                    break;

                // Loading started by startGame. Once resources report state 2, the stored
                // nextState is entered. Setting musicPending makes handleInput retry playIntro
                // every frame until channel 0 plays.
                case 14:
                    needsRedraw = true;
                    fullRepaint = true;
                    if (resources.getState() == 2) {
                        enterState(nextState);
                        initMenu();
                        musicPending = true;
                    }
                    break;

                case 5:
                    if (resources.getState() == 2) {
                        enterState(nextState);
                        Display2.resetFade();
                    }
                    break;

                // Waits for the fade to finish before entering pendingState and requesting the
                // stored ids.
                case 15:
                    needsRedraw = true;
                    if (Display2.isFadeDone()) {
                        enterState(pendingState);
                        resources.request(requestedIds);
                    }
                    fullRepaint = true;
                    break;

                // Any key leaves the title. Its image resource is released and titleImage nulled,
                // so drawTitle would load it again if the title came back.
                case 7:
                    if (keyState != 0) {
                        enterState(8);
                        resources.release(1024925404620678L);
                        titleImage = null;
                        clearKeys();
                    }
                    break;

                // The menu receives the raw key bits each frame.
                case 8:
                    menu.handleKey(keyState);
                    break;

                // renderer and level are linked again every frame, so instances that
                // startLevelWithMode replaced are connected before updateLevel runs.
                case 9:
                    renderer.handleKeys(heldKeys);
                    renderer.advance(frameDelta);
                    renderer.level = level;
                    level.renderer = renderer;

                    updateLevel();
                    break;

                // States without update logic, such as 4, 3 and 6, only request a repaint; their
                // work happens in drawFrame.
                default:
                    requestRepaint(true);
            }

        } catch (Throwable e) {
            errorTag = "u:";
        }
        frameDone = true;
        Utils.sleep(5);
    }

    private void initMenu() {
        // menu.init runs before the menu track starts and before a theme is chosen.
        menu.init();

        playMenuTrack();
        if (Display2.currentTheme == null) {
            // Starts at 2 and steps down while canAfford is true; canAfford(0) is always false, so
            // the loop stops at 0 at the latest. Example: canAfford(2) true and canAfford(1) false
            // gives theme 1.
            int themeIndex = 2;
            while (canAfford(themeIndex)) {
                themeIndex--;
            }

            Display2.switchTheme(screenWidth(), screenHeight(), themeIndex, true);
        }
    }

    /**
     * title picks state 7 (title screen) after loading, otherwise state 8 (menu). Either way the
     * loading state is 14.
     */
    public void startMenu(boolean title) {
        // One slot more than MENU_GROUPS, for the world asset set chosen below.
        long groups[][] = new long[MENU_GROUPS.length + 1][];
        int firstState = 8;
        if (title) {
            firstState = 7;
        }
        for (int i = 0; i < MENU_GROUPS.length; i++) {
            groups[i] = MENU_GROUPS[i];
        }
        // Returning from play keeps the active theme's world assets. The first start, or a start
        // with no theme, picks the world the same way initMenu does.
        if (!title && Display2.currentTheme != null) {
            groups[MENU_GROUPS.length] = THEME_ASSETS[Display2.currentTheme.getMode()];
        } else {

            int j = 2;
            while (canAfford(j)) {
                j--;
            }
            groups[MENU_GROUPS.length] = THEME_ASSETS[j];
        }
        startGame(groups, firstState, 14);

    }

    /**
     * Order matters: audio stops and the level and renderer are dropped before the loading state
     * is entered. Level and renderer stay null until startLevelWithMode creates them again, so
     * only states reached through it may use them.
     */
    public void startGame(long groups[][], int nextState, int pendingState) {
        stopAudio();
        if (level != null) {
            level = null;
        }
        if (renderer != null) {
            renderer.onClose();
            renderer = null;
        }
        this.nextState = nextState;
        this.pendingState = pendingState;

        enterState(this.pendingState);

        // Unload every resource that is not part of a permanently kept group.
        long owned[] = resources.getLoadedIds();
        for (int i = 0; i < owned.length; i++) {
            boolean unload = true;
            for (int j = 0; j < RESIDENT_GROUPS.length; j++) {
                for (int k = 0; k < RESIDENT_GROUPS[j].length; k++) {
                    if (RESIDENT_GROUPS[j][k] == owned[i]) {
                        unload = false;
                        break;
                    }
                }
            }
            if (unload) {
                resources.release(owned[i]);
            }
        }
        // The ids are kept so state 15 can request the same set again.
        requestedIds = flattenGroups(groups);
        Display2.resetFade();
        resources.request(requestedIds);

    }

    /**
     * Counts first to size the array, then copies in order, skipping null groups. Example: {{a,
     * b}, null, {c}} gives {a, b, c}. Duplicates are kept.
     */
    private long[] flattenGroups(long[][] sets) {
        int n = 0;
        for (int i = 0; i < sets.length; i++) {
            if (sets[i] == null) {
                continue;
            }
            n += sets[i].length;
        }

        long[] ids = new long[n];
        n = 0;
        for (int i = 0; i < sets.length; i++) {
            if (sets[i] == null) {
                continue;
            }
            for (int j = 0; j < sets[i].length; j++) {
                ids[n++] = sets[i][j];
            }
        }

        return ids;
    }

    private void updateLevel() {
        // A false result from level.update ends the level: progress is saved, then the menu (not
        // the title) is loaded.
        if (!level.update()) {
            saveProgress();
            startMenu(false);
        }
    }

    private void drawScene(Graphics g) {

        renderer.render(g);
    }

    public void enterSubmenu(int menuId) {
        menu.enterSubmenu(menuId);
    }

    protected void drawFrame(Graphics g) {
        try {
            frameCount++;

            // The resume panel replaces all state drawing while menu music is waiting on a key.
            if (paused && musicPending && g != null) {
                drawResumePanel(g);
                drawOverlay(g);
                return;
            }

            switch (state) {

                // Runs once: configures resources and moves to the dialog state.
                case 4:
                    menu.setGraphics(g);
                    fullRepaint = true;
                    resources.configure(250, 223, 222, 223);
                    enterState(3);
                    break;

                case 3:
                    menu.setGraphics(g);
                    fullRepaint = true;
                    // -1 means no choice yet, so the dialog is drawn again next frame.
                    int choice = menu.handleDialog(keyState);
                    if (choice == -1) {
                        break;
                    }
                    // Choice 0 sets volume 0. Any other choice restores 2 only when volume
                    // was 0, so a saved nonzero value is kept.
                    if (choice == 0) {
                        volume = 0;

                    } else if (volume == 0) {
                        volume = 2;
                    }
                    enterState(6);
                    break;

                // Splash images play until playSplash returns true, then the title assets load.
                case 6:
                    menu.setGraphics(g);
                    if (menu.playSplash(Tables.splashImages, new int[]{0xFFFFFF, 0xFFFFFF}, 3)) {
                        startMenu(true);
                    }
                    break;

                case 14:
                    drawLoading(g, resources.getProgress());
                    break;

                case 5:
                    drawLoading(g, resources.getProgress());
                    break;

                // Plain white screen while the fade runs before the pending state.
                case 15:
                    fullRepaint = true;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth(), screenHeight());
                    break;

                case 8:
                case 10:
                case 11:
                    menu.paint(g);
                    break;

                case 7:
                    drawTitle(g);
                    break;

                case 9:
                    drawScene(g);

                    break;

                default:
                    break;
            }

            // The fade overlay is drawn while a fade runs, and always during the splash, but never
            // over the loading screens 14 and 5.
            if ((!Display2.isFadeDone() || state == 6) && !(state == 5 || state == 14)) {
                Display2.drawFadeOverlay(g, true, 0xFFFFFF);
            }

        } catch (Throwable e) {
            errorTag = "r:";
        }

        drawOverlay(g);
    }

    private void drawResumePanel(Graphics g) {
        try {
            // Nothing is drawn until both fonts and the string table exist.
            if (g == null || Display2.labelFont == null || Display2.valueFont == null || TextTable.strings == null) {
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth(), screenHeight());
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth() >> 1, screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            Display2.labelFont.setAlignment(0);
            Display2.labelFont.drawTextEntry(g, 0, screenHeight() - 10, 7);

            int lineHeight = Display2.labelFont.getHeight();
            int textX = 20;

            int y = 0;

            final int entries[] = {11};

            // With one entry the panel is one line plus 20 pixels high, and descIndex being 79
            // always adds the description height plus 4. Example: on a 240-wide screen the outer
            // box is 220 wide at x 10 and the inner outline is 240 - 20 - 10 - 1 = 209 wide at x
            // 15.
            int panelHeight = entries.length * lineHeight + 20 + y;
            textX = 10;
            int textY = 0;
            int descIndex = 79;
            int panelWidth = screenWidth() - (textX << 1) - 10 - 1;
            int descHeight = 0;
            if (descIndex != -1) {
                descHeight = GameRenderer.measureHeight(Display2.valueFont, descIndex, panelWidth);
                panelHeight += descHeight + 4;
            }

            g.setColor(6834208);
            g.fillRoundRect(textX, screenHeight() >> 1, screenWidth() - (textX << 1), panelHeight, 20, 20);
            g.setColor(11042880);
            g.drawRoundRect(textX + 5, (screenHeight() >> 1) + 5, panelWidth, panelHeight - 10 - 1, 15, 15);
            // textY starts 20 pixels below the panel top at half the screen height.
            textY = (screenHeight() >> 1) + 20 - textY;
            ByteStrings desc = TextTable.strings[descIndex];
            Display2.valueFont.setAlignment(1);
            Display2.valueFont.wrapText(g, textX + 5, textY, panelWidth, descHeight, desc.getData(), null, 0);

            textY += descHeight + 4;
            Display2.labelFont.setAlignment(1);
            // Two icons flank the centred label, at x 30 and at screenWidth minus 30.
            Display2.drawIcon(g, 30, textY, 0, 8);
            Display2.drawIcon(g, screenWidth() - 10 - 20, textY, 0, 9);

            Display2.labelFont.drawTextEntry(g, screenWidth() >> 1, textY, entries[0]);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * memoryUsed is measured right after System.gc; peakMemory keeps the largest value seen.
     */
    public static void collectGarbage() {
        System.gc();
        memoryUsed = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        if (memoryUsed > peakMemory) {
            peakMemory = memoryUsed;
        }
    }

    public boolean repaintDone;

    private void drawOverlay(Graphics g) {
    }

    private void drawLoading(Graphics g, int percent) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        // 25 is added so the bar never starts empty. Example: progress 50 on a 240-wide screen
        // gives 75 * 240 / 100 = 180 columns.
        percent += 25;
        int progResolution = 1;
        int progWidth = (percent * screenWidth() / 100) / progResolution;
        int progY = screenHeight() / 2;

        for (int i = 0; i < progWidth; i++) {

            // Each one-pixel column gets a colour from blendColor with its x position, 16 pixels
            // tall at half height.
            g.setColor(Display2.blendColor(13755638, 5217472, i * progResolution));
            g.fillRect(i * progResolution, progY, progResolution, 16);
        }

        if (backgroundImage == null) {
            backgroundImage = resources.loadImage(839289823405745L);
        }

        // Tiles are drawn while i is below screenWidth plus the tile width, so one tile starts
        // past the edge. Example: width 100 on a 240 screen draws at 0, 100, 200 and 300.
        for (int i = 0; i - backgroundImage.getWidth() < screenWidth();
                i += backgroundImage.getWidth()) {
            g.drawImage(backgroundImage, i, screenHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (logoImage == null) {
            logoImage = resources.loadImage(827415977629357L);
        }
        if (logoImage != null) {
            g.drawImage(logoImage, screenWidth() >> 1, screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (TextTable.strings != null) {
            // Entry 9 of the string table is drawn in black, centred 25 pixels below mid-screen.
            ByteStrings waitText = TextTable.strings[9];
            g.setColor(0, 0, 0);
            g.drawString(waitText.toString(), screenWidth() >> 1, (screenHeight() >> 1) + 25, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            titleImage = resources.loadImage(1024925404620678L);
        }

        if (logoImage == null) {
            logoImage = resources.loadImage(827415977629357L);
        }

        // Neither image is drawn unless both loaded.
        if (titleImage != null && logoImage != null) {
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImage, 125, 268, Graphics.HCENTER | Graphics.BOTTOM);
        }

        TextRenderer text = Display2.labelFont;
        text.setAlignment(1);
        // Blinking prompt.
        if ((tick / 300) % 2 == 0) {
            text.drawTextEntry(g, screenWidth() >> 1, screenHeight() - 20, 96);
        }

    }

    private void initGame() {
        // Any exception ends the rest of this sequence silently, and state 0 still moves on to 2.
        try {
            collectGarbage();
            menu = new OptionsScreen(this);
            // Progress loads before assets, so volume and the sound flags are set before audio
            // exists.
            loadProgress();
            loadAssets();

            Display2.initFonts();
            menu.init(this, 3, OptionsScreen.menuRows, 5);
            menu.openMenu(-16);
            menu.enterSubmenu(-16);
            // Audio is created only once across restarts.
            if (audio == null) {
                createAudio();
            }
        } catch (Throwable e) {
        }
    }

    private void loadAssets() throws Exception {

        resources.setPath("/", "");
        // Opens the "data.spg" pack from the root path before anything is requested.
        resources.open(280184, 107, 20006, "data.spg");

        // Layout: index 0 is GameData.LEVEL_TABLE, then the splash images, then the resident
        // assets. Example: two splash images and three resident assets give six ids.
        long[] alwaysLoaded = new long[Tables.splashImages.length + 1 + Tables.residentAssets.length];
        alwaysLoaded[0] = GameData.LEVEL_TABLE;
        for (int i = 0; i < Tables.splashImages.length; i++) {
            alwaysLoaded[i + 1] = Tables.splashImages[i];
        }

        for (int i = 0; i < Tables.residentAssets.length; i++) {
            alwaysLoaded[i + 1 + Tables.splashImages.length] = Tables.residentAssets[i];
        }
        resources.request(alwaysLoaded);
        // flush is called once per requested id, and GameData.init runs only after all those
        // calls.
        for (int i = 0; i < alwaysLoaded.length; i++) {
            resources.flush();
        }
        GameData.init();
    }

    /**
     * Picks five distinct random levels from each of the three worlds.
     */
    private int[] pickLevelSet() {
        final int per = 5;
        final int[] srcs = {0, 1, 2};
        final int nGroups = srcs.length;
        int[] picks = new int[nGroups * per];

        // Slots start at -1, which no level index from groupStart can equal, so empty slots never
        // block a pick.
        for (int i = 0; i < picks.length; i++) {
            picks[i] = -1;
        }
        for (int i = 0; i < nGroups; i++) {
            final int first = groupStart(srcs[i]);

            // The range runs from the world's first index to groupEndFrom's last index, which can
            // include group 3 entries lying inside it.
            int last = groupEndFrom(srcs[i], first);
            for (int k = 0; k < per;) {
                int taken = 0;
                int pick;
                int slot = i * per + k;
                // Draws again until pick appears nowhere in picks. Each world's range must
                // therefore offer at least five distinct values, or this loop never ends.
                do {
                    pick = Rand.between(first, last);

                    taken = 0;
                    // The duplicate check covers all worlds' picks, not only the current world.
                    for (int m = 0; m < picks.length; m++) {
                        if (picks[m] == pick) {
                            taken = 1;
                            break;
                        }
                    }
                } while (taken != 0);
                picks[slot] = pick;
                k++;

            }

        }
        return picks;
    }

    public void startLevelWithMode(int levelIndex, int character, int mode) {
        // Resets the menu's path depth before the level's assets are chosen.
        menu.pathDepth = 0;
        long[] heroSprite = {Tables.heroSprites[character]};
        int[] levels;
        // Mode 4 plays a random set, and its first pick replaces levelIndex before the world
        // lookup below.
        if (mode == 4) {
            levels = pickLevelSet();
            levelIndex = levels[0];
        } else {
            levels = null;
        }

        long[] themeAssets = new long[0];
        // currentTrack becomes the soundBanks index that playMainTrack uses, 1 to 3 by world;
        // playMenuTrack uses index 0. A world value outside 0 to 2 leaves themeAssets empty and
        // currentTrack unchanged.
        switch (GameData.levelInfo[levelIndex][0]) {
            case 0:
                currentTrack = 1;
                themeAssets = Tables.world0Theme;
                break;
            case 1:
                currentTrack = 2;
                themeAssets = Tables.world1Theme;
                break;
            case 2:
                currentTrack = 3;
                themeAssets = Tables.world2Theme;
                break;
        }
        // One entity resource per level, indexed the same way as GameData.levelInfo.
        long[] levelData = {Tables.levelEntities[levelIndex]};
        long[][] sets = {
            heroSprite,
            Tables.gameAssets, {Tables.avatarImages[0]},
            themeAssets, levelData,
            Tables.gameMusic, {Tables.soundBanks[currentTrack]}
        };

        // Modes 2, 3 and 4 load every avatarImages entry; other modes load only the first.
        if (mode == 2 || mode == 3 || mode == 4) {
            sets = new long[][]{
                        heroSprite,
                        Tables.gameAssets, Tables.avatarImages,
                        themeAssets, levelData,
                        Tables.gameMusic, {Tables.soundBanks[currentTrack]}
                    };
        }
        // Must run before renderer and level are created, since startGame sets both to null.
        startGame(sets, 9, 5);
        // Both are always null at this point because startGame just dropped them, so fresh
        // instances are built.
        if (renderer == null) {
            renderer = new GameRenderer();
        }
        renderer.initParticles();
        if (level == null) {
            level = new LevelData(this);
        }
        // setMode, setCharacter and any sequence are applied before setLevel.
        level.reset();
        level.setMode(mode);
        level.setCharacter(character);
        if (mode == 4) {
            level.setLevelSequence(levels);
        } else if (mode == 2) {
            // Mode 2 uses the stepOffsets sequence only when play starts at its first level.
            if (levelIndex == OptionsScreen.stepOffsets[0]) {
                level.setLevelSequence(OptionsScreen.stepOffsets);
            }
        }
        level.setLevel(levelIndex);

        // Same modes that loaded every avatar image hand the menu's path stack to the level.
        if (mode == 2 || mode == 3 || mode == 4) {
            level.setMonkeys(OptionsScreen.pathStack);
        }
    }

    /**
     * The tables start as zeros. Inserting the thresholds from highest to lowest puts each one
     * after the previous, so types 0 to 3 end up holding DEFAULT_SCORES in order, each with
     * DEFAULT_NAME as its name.
     */
    public void resetProgress(boolean loadLevelInfo) {
        // Nine totals, plus one best score and one best time per entry in Tables.levelEntities.
        totals = new int[9];
        levelBestScores = new int[Tables.levelEntities.length];
        levelBestTimes = new int[Tables.levelEntities.length];

        highScores = new int[MENU_GROUPS.length][6];
        highScoreNames = new byte[MENU_GROUPS.length][6][7];

        // Needs MENU_GROUPS.length to be at least four, since types 0 to 3 are filled.
        for (int i = 0; i < DEFAULT_SCORES.length; i++) {
            insertHighScore(1,
                    DEFAULT_SCORES[i], DEFAULT_NAME);
            insertHighScore(0,
                    DEFAULT_SCORES[i], DEFAULT_NAME);
            insertHighScore(2,
                    DEFAULT_SCORES[i], DEFAULT_NAME);
            insertHighScore(3,
                    DEFAULT_SCORES[i], DEFAULT_NAME);
        }
    }

    /**
     * A missing record yields fresh progress with volume 2. A record that cannot be read to
     * the end is treated the same way and is overwritten at once.
     */
    public void loadProgress() {
        // Reads record 1 of store "a"; null covers both a missing store and a failed read.
        byte[] data = readRecord("a");
        if (data == null) {

            resetProgress(true);

            // Only volume is reset here; musicEnabled and vibrationEnabled keep their current
            // values.
            volume = 2;
        } else {

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Arrays are rebuilt at current sizes before reading, so the record must match
                // these sizes exactly.
                totals = new int[9];
                highScores = new int[MENU_GROUPS.length][6];
                highScoreNames = new byte[MENU_GROUPS.length][6][7];
                levelBestTimes = new int[Tables.levelEntities.length];
                levelBestScores = new int[Tables.levelEntities.length];

                for (int i = 0; i < totals.length; i++) {
                    totals[i] = dis.readInt();
                }
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < 6; j++) {
                        highScores[i][j] = dis.readInt();
                        // read, unlike readFully, does not throw when fewer than seven bytes
                        // remain; a later readInt does.
                        dis.read(highScoreNames[i][j], 0, 7);
                    }
                }
                for (int i = 0; i < levelBestTimes.length; i++) {
                    levelBestTimes[i] = dis.readInt();
                    levelBestScores[i] = dis.readInt();
                }
                volume = dis.readInt();
                musicEnabled = dis.readBoolean();
                vibrationEnabled = dis.readBoolean();
                dis.close();
                bais.close();
            } catch (Throwable e) {
                resetProgress(true);

                volume = 2;
                saveProgress();
            }
        }
    }

    /**
     * The byte layout must match loadProgress field for field: nine ints of totals; for each of
     * the MENU_GROUPS.length types, six pairs of an int score and a 7-byte name; a levelBestTimes
     * int and a levelBestScores int per level; then volume and the music and vibration flags.
     * Resizing any of these arrays changes the layout, so an older record stops parsing and is
     * replaced.
     */
    public void saveProgress() {
        // Example size: 36 bytes of totals, 4 * 6 * 11 = 264 bytes of scores and names, 8 per
        // level, then 4 + 1 + 1, giving 306 + 8 * levels bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < totals.length; i++) {
                dos.writeInt(totals[i]);
            }
            for (int i = 0; i < highScores.length; i++) {
                for (int j = 0; j < 6; j++) {
                    dos.writeInt(highScores[i][j]);
                    dos.write(highScoreNames[i][j]);
                }

            }
            for (int i = 0; i < levelBestTimes.length; i++) {
                dos.writeInt(levelBestTimes[i]);
                dos.writeInt(levelBestScores[i]);
            }
            dos.writeInt(volume);
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(vibrationEnabled);
            // Both streams are closed before toByteArray; any failure skips writeRecord and leaves
            // the stored record unchanged.
            dos.close();
            baos.close();
            writeRecord("a", baos.toByteArray());
        } catch (Throwable e) {
        }
    }

    private byte[] readRecord(String name) {
        byte[] data = null;
        try {
            // false means a missing store throws instead of being created; the exception is
            // swallowed and null returned.
            RecordStore recordStore = RecordStore.openRecordStore(name, false);
            try {
                data = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Throwable e) {
        }
        return data;
    }

    private void writeRecord(String name, byte[] data) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            try {
                // setRecord replaces record 1. In a new store it fails, and addRecord creates the
                // first record, which RMS numbers 1.
                recordStore.setRecord(1, data, 0, data.length);
            } catch (Throwable e) {
                recordStore.addRecord(data, 0, data.length);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    public void addTotal(int id, int incr) {
        // id must index totals, which holds nine entries.
        totals[id] += incr;
    }

    /**
     * Uses the same scan as insertHighScore, so this is true exactly when insertHighScore would accept score
     * for this type.
     */
    public boolean isHighScore(int type, int score) {
        // Ties qualify. Example: with the lowest entry at 10000, a score of 10000 stops the scan
        // at slot 5 and returns true; 9999 runs past the end and returns false.
        int i = 0;
        for (; i < highScores[type].length
                && score < highScores[type][i]; i++) {
        }
        if (i >= highScores[type].length) {
            return false;
        }

        return true;
    }

    public int sumBestScores(int group) {
        // end is the group's last index as groupEnd returns it, and the loop stops before it, so
        // that level's score is not added.
        final int start = groupStart(group);
        final int end = groupEnd(group);
        int sum = 0;
        for (int j = start; j < end; j++) {
            sum += levelBestScores[j];
        }
        return sum;
    }

    public boolean isLevelInSet(int id)
    {
        // Linear search of the step sequence.
        for (int i = 0; i < OptionsScreen.stepOffsets.length; i++)
        {
            if (OptionsScreen.stepOffsets[i] == id)
                return true;
        }
        return false;
    }

    public boolean isLevelPlayed(int id) {

        // Out-of-range ids return false instead of throwing.
        return id >= 0 && id < levelBestScores.length && levelBestScores[id] != 0;
    }

    /**
     * levelBestScores holds each level's best score. isLevelPlayed and countCompleted treat any nonzero
     * value as played.
     */
    public boolean updateBestScore(int score, int id) {
        // Strictly greater only, so an equal score returns false and a score of 0 is never stored.
        if (levelBestScores[id] < score) {
            levelBestScores[id] = score;
            return true;
        }
        return false;
    }

    public boolean canContinue() {
        // Outside demo mode, a finished game cannot continue.
        if (!GameCanvas.demoMode && finished) {
            return false;
        }
        // Otherwise continuing is allowed while world 2 is still short of eight counted levels, or
        // while any level is unplayed.
        if (isWorldOpen()) {
            return true;

        }

        for (int i = 0; i < levelBestScores.length; i++) {
            if (!isLevelPlayed(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True means the previous world still has fewer than eight counted completions. Example: stage
     * 2 asks countCompleted(1) < 8. Stage 0 is always false, which ends the theme loops in
     * initMenu and startMenu.
     */
    public boolean canAfford(int stage) {
        if (stage == 0) {
            return false;
        }
        if (finished) {
            return false;
        }
        // Demo mode makes every positive stage true unless finished is set.
        if (GameCanvas.demoMode && stage > 0) {
            return true;
        }
        return countCompleted(stage - 1) < 8;
    }

    public boolean isWorldOpen() {
        return canAfford(3);
    }

    /**
     * Counts levels with a nonzero levelBestScores entry from groupStart up to, but not including, the
     * index groupEnd returns. The sixth level of the group (offset 5) is skipped, and the scan is
     * capped at levelBestScores.length.
     */
    public int countCompleted(int group) {
        // Example: a group starting at index 10 with bests at 10, 11 and 15 counts 2, because
        // offset 5 (index 15) is skipped.
        final int start = groupStart(group);
        final int end = groupEnd(group);
        int n = 0;
        for (int i = start; i < Math.min(end, levelBestScores.length); i++) {
            if (levelBestScores[i] == 0 || (i - start) == 5) {
                continue;
            }
            n++;
        }
        return n;
    }

    /**
     * Returns an inclusive last index.
     */
    public int groupEnd(int group) {
        return groupEndFrom(group, groupStart(group));
    }

    /**
     * Scans from start and returns the last index before the first entry of another group. Group
     * 3 entries are stepped over as if they belonged to the running group. Example: groups 0, 0,
     * 3, 0, 1 from start = 0 give 3. If no other group follows start, the last index is returned.
     */
    public int groupEndFrom(int group, int start) {
        for (int i = start; i < GameData.levelInfo.length; i++) {
            if (GameData.levelInfo[i][0] != group) {
                if (GameData.levelInfo[i][0] == 3) {
                    continue;
                }
                return i - 1;
            }
        }
        return GameData.levelInfo.length - 1;
    }

    public int groupStart(int group) {
        // First index whose world value equals group, or -1 if none does.
        for (int i = 0; i < GameData.levelInfo.length; i++) {
            if (GameData.levelInfo[i][0] == group) {
                return i;
            }
        }
        return -1;
    }

    public boolean insertHighScore(int type, int score, byte[] name) {
        int i = 0;
        // Same scan as isHighScore: i ends at the first slot holding a score not above the new
        // one, so an equal score is placed ahead of the old entry.
        for (; i < highScores[type].length
                && score < highScores[type][i]; i++) {
        }
        if (i >= highScores[type].length) {
            return false;
        }
        // New arrays are built, and the old ones are swapped out afterwards. Example: inserting
        // 150000 into the defaults stops at slot 2, gives 300000, 200000, 150000, 100000, 50000,
        // 25000 and drops 10000.
        int[] scores = new int[highScores[type].length];
        byte[][] names =
                new byte[highScores[type].length][7];
        for (int j = 0; j < i; j++) {
            scores[j] = highScores[type][j];
            names[j] = highScoreNames[type][j];
        }
        // Entries from i on move down one slot, and the last one falls off.
        for (int j = i; j < scores.length - 1; j++) {
            scores[j + 1] = highScores[type][j];
            names[j + 1] = highScoreNames[type][j];
        }
        scores[i] = score;
        // name is copied into a 7-byte slot, so it must be at most seven bytes long.
        System.arraycopy(name, 0, names[i], 0, name.length);
        highScores[type] = scores;
        highScoreNames[type] = names;

        return true;
    }

    /**
     * trackInfo holds the sound bank and volumes[0], then one pair of music id and volume per
     * channel. Example: music {m0, m1} gives {bank, v0, m0, v1, m1, v2}. volumes therefore needs
     * music.length + 1 entries; MAIN_TRACK_VOLUMES has five and MENU_TRACK_VOLUMES six.
     */
    private void playTrack(long[] music, int[] volumes, int bank) {
        // Current playback and all channels are reset first, so any earlier track stops even if
        // the early return below is taken.
        audio.finishPlayback();
        audio.resetChannels();

        final int channelCount = music.length;
        long[] trackInfo =
                new long[2 * channelCount + 2];
        // With no sound banks, nothing is loaded and audio stays silent.
        if (Tables.soundBanks.length == 0) {
            return;
        }
        trackInfo[0] = Tables.soundBanks[bank];
        trackInfo[1] = volumes[0];
        for (int i = 1; i < channelCount + 1; i++) {
            trackInfo[i * 2] = music[i - 1];
            trackInfo[i * 2 + 1] =
                    volumes[i];
        }
        audio.loadMedia(trackInfo);
        // Called after loadMedia, on every track load.
        audio.setAutoStop(false);
    }

    public void playMainTrack() {
        // Uses the world bank that startLevelWithMode stored in currentTrack.
        playTrack(Tables.gameMusic, MAIN_TRACK_VOLUMES, currentTrack);
    }

    private void playMenuTrack() {
        // The menu always uses bank 0.
        playTrack(Tables.menuMusic, MENU_TRACK_VOLUMES, 0);
    }

    private void createAudio() {
        audio = new SoundPlayer();
        audio.initializeWithDisplay(resources, 6, 6, 1, Display.getDisplay(monkey));
    }

    public void setVolume(int volume) {
        GameScreen.volume = volume;
    }

    public void playSfx(int sfx) {
        // Difficulty 0 mutes this call, playSfxLoop and playIntro; otherwise it indexes
        // SoundPlayer.VOLUMES. Effects play only while music is off.
        if (!musicEnabled && volume != 0) {
            audio.play(sfx, SoundPlayer.VOLUME_LEVELS[volume], 1);
        }

    }

    /**
     * Unlike playSfx, this ignores musicEnabled and stops current playback before playing.
     */
    public void playSfxLoop(int sfx) {
        if (volume == 0) {
            return;
        }
        audio.finishPlayback();
        audio.play(sfx, SoundPlayer.VOLUME_LEVELS[volume], 1);
    }

    public void playIntro() {
        // Disabled music or a pending pause skips the intro; handleInput keeps musicPending and
        // may call again.
        if (!musicEnabled || paused) {
            return;
        }
        if (volume == 0) {
            return;
        }
        try {
            // Failures are swallowed; handleInput's check of channel 0 decides what happens next
            // frame.
            audio.play(0, SoundPlayer.VOLUME_LEVELS[volume], -1);
        } catch (Throwable e) {
        }
    }

    public void stopAudio() {
        try {
            // Does nothing without audio; any exception is swallowed.
            if (audio != null) {

                audio.finishPlayback();
                audio.update();
            }
        } catch (Throwable e) {
        }
    }

    public void setMusicEnabled(boolean active) {
        musicEnabled = active;
        // Disabling stops playback and resets channel 0. Enabling only sets the flag; music
        // restarts through playIntro.
        if (!active) {
            audio.finishPlayback();
            audio.resetChannel(0);
        }
    }

    public void vibrate(int duration) {
        // Vibration requests are dropped while disabled.
        if (vibrationEnabled) {
            audio.queueVibrate(duration);
        }
    }

    public static final boolean isKeyHeld(int key) {
        // Tests a flag bit in the current key state, such as 256 or 16 used by handleInput.
        return EntityList.hasFlag(keyState, key);
    }
}
