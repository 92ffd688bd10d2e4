/*
 * The owning screen sets keys and frameTime, then calls update once a frame, which advances
 * gameTime and runs the current state. Every state change goes through enter, which stamps
 * stateStart so getStateTime can time intros, pauses and results. During play, play moves the
 * hero, land settles it on a surface and touchObjects applies pickups, hazards and the goal. A
 * finished run flows through tallyResults, endRun and nextTurn to a fade (state 5), which reloads
 * the level or ends the session. The renderer reads the public fields and getters to draw each
 * frame.
 */
package monkey;

import Coral.Engine;

/**
 * The game itself: a monkey in a ball rolls along the paths and platforms of a level to its
 * goal. update runs one frame of the states GameRenderer draws: 0 fade in, 1 level intro, 2 start
 * hints, 3 play, 4 goal reached, 5 fade out, 6 results, 7 lost a life, 9 in-game menu,
 * 10 look-around, 11 level complete, 12 race statistics, 14 level failed, 15 final standings.
 * Positions of the hero are pixels, object positions 20.12 fixed point, speeds fixed point pixels
 * per second.
 */
public class LevelData {
    /**
     * The hero's radius in pixels: the gap between its centre and the surface it rests on.
     */
    private static final int RADIUS = 8;
    /**
     * Downward acceleration in 20.12 fixed point pixels per second squared.
     */
    private static final int GRAVITY = 600 << 12;
    /**
     * Indexed by hero type modulo 4, as are JUMP_SPEEDS; pixels per second.
     */
    private static final int[] MAX_SPEEDS = {200, 240, 180, 220};
    private static final int[] JUMP_SPEEDS = {280, 260, 320, 290};
    private static final int LIVES = 3;
    /**
     * At one sample per 250 ms, 400 samples cover the first 100 seconds of a race.
     */
    private static final int GHOST_SAMPLES = 400;

    // The ghost of the best race run, kept while the program runs.
    private static int ghostLevel = -1;
    /**
     * Static, so the best ghost outlives this object; ghostLevel says which level it belongs to.
     */
    private static short[] bestGhostX, bestGhostY;
    private static int bestGhostLength, bestGhostPlayer;

    private GameScreen game;
    public GameRenderer renderer;
    public EntityList entities;
    public boolean pauseRequested;
    public boolean ready;

    /**
     * Key bits held this frame; update derives the fresh presses by comparing them with lastKeys.
     */
    public int keys;
    public int frameTime;
    private int lastKeys;

    public int gameMode;
    public int levelIndex;
    public int stage;
    /**
     * The levels of a multi-level session in play order; null when only one level is played.
     */
    private int[] sequence;
    private int sequencePos;
    /**
     * One hero type per player; playerIndex picks whose turn it is.
     */
    private int[] characters = new int[1];
    public int playerIndex;
    /**
     * Per player: [0] hero type, [1] total score, [2] runs finished, [3] coins, [4] items, [5]
     * time of the last run.
     */
    public int[][] playerStats;
    private boolean sessionOver;

    private int state;
    private int stateStart;
    private int returnState;
    private int lookReturnState;
    /**
     * gameTime advances on every frame in every state; clock and raceTime only while state 3
     * plays.
     */
    public int gameTime;
    public int clock;

    /**
     * Hero centre and speed in 20.12 fixed point; heroX and heroY are the same position in whole
     * pixels.
     */
    private int hx, hy, vx, vy;
    public int heroX, heroY;
    private int angle;
    private int direction = 1;
    private boolean onGround;
    public boolean jumping, bouncing, stunned;
    /**
     * Full at 4096; each hurt takes 1366, so three hurts from full leave -2 and cost a life.
     */
    public int energy;
    public int hurtTime = -1000;
    public int lives, coins, timeLeft, score;
    public int respawnIndex = -1;
    private int checkpoint;
    /**
     * The y past which the hero counts as fallen; set in loadLevel.
     */
    private int bottomY;
    private int lookX, lookY;

    public int itemsCollected, itemsTotal, itemMultiplier, itemScore;
    public int comboScore, comboCount, bonusCount, totalScore;
    private int comboBase, chain, lastPickup;
    public boolean newRecord;

    public int raceTime, splitTime, lapTime, distance;
    public short[] ghostX, ghostY;
    public int ghostLength, ghostPlayer = -1;
    private short[] recordX = new short[GHOST_SAMPLES], recordY = new short[GHOST_SAMPLES];
    private int recordLength;

    public int[] menuItems = new int[0];
    public int menuSelection, menuItemCount, confirmExit, confirmQuit;

    public int contactObject = -1, lockedObject = -1, groundObject = -1;
    private int contactStart;
    /**
     * Set to 1 for an object once the hero has stood on it.
     */
    public int[] objectTriggered;
    public int controlScheme, steerMode;
    public boolean showHints;
    /**
     * progressMax starts at 1 and loadLevel keeps it at 1 or more.
     */
    public int progress, progressMax = 1;
    private int startX;

    public LevelData(GameScreen game) {
        this.game = game;
    }

    /**
     * With ready cleared, the next update runs startSession again.
     */
    public void reset() {
        sequence = null;
        sequencePos = 0;
        characters = new int[1];
        playerIndex = 0;
        sessionOver = false;
        ready = false;
        pauseRequested = false;
    }

    public void setMode(int mode) {
        gameMode = mode;
    }

    public void setCharacter(int character) {
        characters[0] = character;
    }

    public void setLevelSequence(int[] levels) {
        sequence = levels;
        sequencePos = 0;
    }

    public void setMonkeys(int[] monkeys) {
        characters = monkeys;
    }

    /**
     * Loads the level at once and leaves the state at 0; stage is taken from it, which
     * startSession needs in mode 2.
     */
    public void setLevel(int level) {
        levelIndex = level;
        loadLevel();
    }

    public int getMode() {
        return gameMode;
    }

    public int getState() {
        return state;
    }

    public int getStateTime() {
        return gameTime - stateStart;
    }

    public int getHeroType() {
        return characters[playerIndex];
    }

    public int getIntroTextIndex() {
        return levelIndex;
    }

    /**
     * In look-around (state 10) the view follows the free look point instead of the hero.
     */
    public int getFocusX() {
        return state == 10 ? lookX : heroX;
    }

    public int getFocusY() {
        return state == 10 ? lookY : heroY;
    }

    public int getAngle() {
        return angle;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * The speed shown in the HUD: half the pixels per second.
     */
    public int getSpeed() {
        // For example vx of 200 << 12 shows as 100.
        return Math.abs(vx >> 12) / 2;
    }

    public int getContactTime() {
        return gameTime - contactStart;
    }

    public int[] getObjectTypes() {
        return entities.types;
    }

    public WorldPoint[] getObjectPositions() {
        return entities.positions;
    }

    public int[] getObjectData(int object) {
        return entities.data[object];
    }

    public boolean[] getObjectVisibility() {
        return entities.visible;
    }

    public int getLinkedObject(int object) {
        return entities.links[object];
    }

    public int getSegmentCount(int object) {
        // A path of n points has n - 1 segments; an object with one point gives 0.
        return entities.pointCounts[object] - 1;
    }

    public int getSegmentLength(int object, int segment) {
        WorldPoint a = entities.points[entities.getPointIndex(object) + segment];
        WorldPoint b = entities.points[entities.getPointIndex(object) + segment + 1];
        // Converted to whole pixels before squaring, so a 30 by 40 step gives exactly 50.
        int dx = (b.x - a.x) >> 12;
        int dy = (b.y - a.y) >> 12;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The in-game menu opens over the level while it is being started or played.
     */
    public void pause() {
        // Intro states 0 to 3, a lost life (7) and look-around (10) can pause; results and end
        // menus ignore it, and returnState remembers where to go back to.
        if (state <= 3 || state == 7 || state == 10) {
            returnState = state;
            confirmQuit = 0;
            menuSelection = 0;
            enter(9);
        }
    }

    /**
     * Runs one frame; false once the session is over.
     */
    public boolean update() {
        int dt = frameTime;
        // Only keys down now but not last frame count as presses: keys 17 after 16 gives pressed
        // 1.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        gameTime += dt;

        if (!ready) {
            startSession();
        }
        // A pause asked for from outside is handled here, at the start of a frame.
        if (pauseRequested) {
            pauseRequested = false;
            pause();
        }

        switch (state) {
            case 0:
                if (Display2.isFadeDone()) {
                    enter(1);
                    // Modes 2 and above get phase 51, the others 50.
                    renderer.setPhase(gameMode >= 2 ? 51 : 50);
                }
                break;
            case 1:
                // Fire or five seconds end the intro; the left soft key looks around first.
                if (has(pressed, 16) || getStateTime() > 5000) {
                    startPlay();
                } else if (has(pressed, 256)) {
                    look(1);
                }
                break;
            case 2:
                if (getStateTime() > 1500) {
                    enter(3);
                    renderer.setPhase(52);
                }
                break;
            case 3:
                play(dt, pressed);
                break;
            case 4:
                // The goal is shown for 1.5 s before the results are scored, once, on leaving
                // state 4.
                if (getStateTime() > 1500) {
                    tallyResults();
                    enter(6);
                }
                break;
            case 5:
                // Once the fade-out ends, the session either ends (update returns false) or the
                // level in levelIndex is loaded again, which also serves the next player or level
                // chosen by nextTurn.
                if (Display2.isFadeDone()) {
                    if (sessionOver) {
                        return false;
                    }
                    loadLevel();
                    setupRenderer();
                }
                break;
            case 6:
                // Presses in the first 500 ms of the results are ignored.
                if (getStateTime() > 500 && has(pressed, 16 | 256)) {
                    endRun();
                }
                break;
            case 7:
                if (getStateTime() > 1000) {
                    respawn();
                }
                break;
            case 9:
                handleGameMenu(pressed);
                break;
            case 10:
                // 300 pixels per second along each held direction; a 40 ms frame moves 12 pixels.
                lookX += ((has(keys, 8) ? 300 : 0) - (has(keys, 4) ? 300 : 0)) * dt / 1000;
                lookY += ((has(keys, 2) ? 300 : 0) - (has(keys, 1) ? 300 : 0)) * dt / 1000;
                if (has(pressed, 256 | 512)) {
                    // Leaving look-around opened from the intro goes on to the start hints rather
                    // than back to the intro.
                    if (lookReturnState == 1) {
                        startPlay();
                    } else {
                        enter(lookReturnState);
                    }
                }
                break;
            case 11:
            case 12:
            case 14:
            case 15:
                handleEndMenu(pressed);
                break;
        }

        // The stun lasts 800 ms of clock, which only runs during play.
        if (stunned && clock - hurtTime > 800) {
            stunned = false;
        }
        if (stunned) {
            renderer.updateHover();
        }
        renderer.update(dt);
        return true;
    }

    private static boolean has(int keys, int mask) {
        return (keys & mask) != 0;
    }

    /**
     * States 0 and 5 wait on isFadeDone, so entering them restarts the fade.
     */
    private void enter(int newState) {
        state = newState;
        stateStart = gameTime;
        if (newState == 0 || newState == 5) {
            Display2.resetFade();
        }
    }

    private void look(int from) {
        lookReturnState = from;
        lookX = heroX;
        lookY = heroY;
        enter(10);
    }

    private void startPlay() {
        enter(2);
        game.playIntro();
    }

    /**
     * The first frame of a session: the players and the levels they play.
     */
    private void startSession() {
        // Stats are rebuilt each session; column 0 is the hero type.
        playerStats = new int[characters.length][6];
        for (int i = 0; i < characters.length; i++) {
            playerStats[i][0] = characters[i];
        }
        // A mode 2 session without a given order plays, in order, the levels between the group's
        // bounds whose group equals the current stage, leaving out levels of other groups in that
        // range.
        if (gameMode == 2 && sequence == null) {
            int start = game.groupStart(stage);
            int end = game.groupEnd(stage);
            int n = 0;
            int[] levels = new int[end - start + 1];
            for (int i = start; i <= end; i++) {
                if (GameData.levelInfo[i][0] == stage) {
                    levels[n++] = i;
                }
            }
            sequence = new int[n];
            System.arraycopy(levels, 0, sequence, 0, n);
        }
        setupRenderer();
        ready = true;
    }

    private void setupRenderer() {
        int theme = GameData.levelInfo[levelIndex][1];
        renderer.setWidth(game.screenWidth());
        renderer.setHeight(game.screenHeight());
        renderer.setThemeIndex(theme);
        renderer.loadSprites();
        renderer.buildPathIds();
        // The music restarts only when the theme changes or on the first setup of a session.
        if (GameScreen.currentTrack != theme + 1 || !ready) {
            GameScreen.currentTrack = theme + 1;
            game.playMainTrack();
        }
        enter(0);
    }

    /**
     * Reads the level file and places the hero at the start, the object of type 1.
     */
    private void loadLevel() {
        // The level file is looked up by level index in Tables.levelEntities.
        entities = new EntityList(Engine.resources.getData(Tables.levelEntities[levelIndex]));
        int[] types = entities.types;
        stage = GameData.levelInfo[levelIndex][0];
        objectTriggered = new int[types.length];
        itemsTotal = 0;
        bottomY = 0;
        int goalX = 0;
        for (int i = 0; i < types.length; i++) {
            // The last object of type 1 becomes the start; types 3 and 4 count as items and the
            // last type 6 gives the goal x.
            if (types[i] == 1) {
                checkpoint = i;
            } else if (types[i] == 3 || types[i] == 4) {
                itemsTotal++;
            } else if (types[i] == 6) {
                goalX = entities.positions[i].x >> 12;
            }
            bottomY = Math.max(bottomY, entities.positions[i].y >> 12);
        }
        for (int i = 0; i < entities.points.length; i++) {
            bottomY = Math.max(bottomY, entities.points[i].y >> 12);
        }
        // 200 pixels below the lowest object or point; a lowest y of 480 puts the limit at 680.
        bottomY += 200;
        startX = entities.positions[checkpoint].x >> 12;
        progressMax = Math.max(1, goalX - startX);

        lives = LIVES;
        energy = 4096;
        coins = itemsCollected = score = 0;
        comboBase = chain = 0;
        comboCount = 1;
        timeLeft = entities.timeLimit * 1000;
        clock = raceTime = distance = 0;
        recordLength = 0;
        newRecord = false;
        confirmExit = 0;
        stunned = false;
        // Hints show only in the first three levels of a world group, never in the bonus group 3.
        showHints = stage != 3 && levelIndex - game.groupStart(stage) < 3;
        controlScheme = steerMode = getHeroType();
        ghostX = ghostY = null;
        ghostPlayer = -1;
        // The saved ghost is used only in race mode and only on the level it was recorded on.
        if (gameMode == 3 && ghostLevel == levelIndex) {
            ghostX = bestGhostX;
            ghostY = bestGhostY;
            ghostLength = bestGhostLength;
            ghostPlayer = bestGhostPlayer;
        }
        respawn();
        // Set directly, without restarting the timer or fade; setupRenderer's enter(0) does that.
        state = 0;
    }

    /**
     * Puts the hero back at the checkpoint; paths that crumbled under it are whole again.
     */
    private void respawn() {
        for (int i = 0; i < entities.types.length; i++) {
            // Crumbling paths get their touch time cleared, which makes them solid again.
            if (crumbles(i)) {
                entities.activationTimes[i] = 0;
            }
        }
        WorldPoint p = entities.positions[checkpoint];
        hx = p.x;
        // The centre goes one radius above the start point, so the hero rests on it.
        hy = p.y - (RADIUS << 12);
        vx = vy = 0;
        onGround = jumping = bouncing = false;
        respawnIndex = -1;
        lockedObject = -1;
        updateHero();
        // Only a respawn after a lost life goes back to play; from loadLevel the state is left as
        // it is.
        if (state == 7) {
            enter(3);
        }
    }

    private void updateHero() {
        heroX = hx >> 12;
        heroY = hy >> 12;
        progress = heroX - startX;
    }

    private void play(int dt, int pressed) {
        // Both soft keys leave the frame at once, so the clocks do not run for it.
        if (has(pressed, 512)) {
            pause();
            return;
        }
        if (has(pressed, 256)) {
            look(3);
            return;
        }
        clock += dt;
        raceTime += dt;
        // A race has no time limit and records the ghost instead; other modes fail with phase 54
        // when time runs out.
        if (gameMode == 3) {
            recordGhost();
        } else {
            timeLeft -= dt;
            if (timeLeft <= 0) {
                timeLeft = 0;
                fail(54);
                return;
            }
        }

        int character = getHeroType() % MAX_SPEEDS.length;
        int maxSpeed = MAX_SPEEDS[character] << 12;
        int[] ground = groundObject != -1 ? entities.data[groundObject] : null;
        // groundObject is set whenever onGround is, so its type can be read here; flag 1 removes
        // rolling friction and flag 16 halves the top speed.
        boolean ice = onGround && entities.types[groundObject] == 2 && EntityList.hasFlag(ground[2], 1);
        if (onGround && entities.types[groundObject] == 2 && EntityList.hasFlag(ground[2], 16)) {
            maxSpeed >>= 1;
        }
        if (!stunned) {
            // 500 pixels per second squared on the ground, 250 in the air: a 40 ms frame adds 20
            // << 12.
            int accel = ((onGround ? 500 : 250) * dt << 12) / 1000;
            if (has(keys, 8)) {
                vx += accel;
            } else if (has(keys, 4)) {
                vx -= accel;
            } else if (onGround && !ice) {
                // Takes vx / 500 per millisecond, about 8% of the speed in a 40 ms frame.
                vx -= vx / 500 * dt;
            }
            // Fire or up jumps, only from the ground.
            if (has(pressed, 16 | 1) && onGround) {
                vy = -(JUMP_SPEEDS[character] << 12);
                onGround = false;
                jumping = true;
            }
        }
        // Clamped before gravity, slopes and arrows act, so a speed set by an arrow stands for
        // this frame and is clamped on the next.
        vx = Math.max(-maxSpeed, Math.min(maxSpeed, vx));

        // The bottom before moving lets land tell that the hero passed a surface from above within
        // this frame.
        int prevBottom = (hy >> 12) + RADIUS;
        // Velocity is updated before position; 600 << 12 / 1000 is 2457, so a 40 ms frame adds
        // about 24 pixels per second.
        vy += GRAVITY / 1000 * dt;
        hx += vx / 1000 * dt;
        hy += vy / 1000 * dt;
        distance += Math.abs(vx >> 12) * dt / 2;
        // With vx at 200 pixels per second and a 40 ms frame the angle grows by 57.
        angle += (vx >> 12) * dt * 360 / 50000;
        if (vx > 0) {
            direction = 1;
        } else if (vx < 0) {
            direction = -1;
        }
        land(prevBottom, dt);
        // Refills at half a unit per millisecond, 8192 ms from empty to full, but not while
        // stunned.
        if (energy < 4096 && !stunned) {
            energy = Math.min(4096, energy + dt / 2);
        }
        updateHero();
        touchObjects();

        // State is checked again because touchObjects may have ended play this frame.
        if (state == 3 && heroY > bottomY) {
            loseLife();
        }
    }

    /**
     * Puts the hero on the highest surface under it that it crossed or rolls along: path
     * segments (type 2, except crumbled ones), platforms (16), chains (18) and linked bridges
     * (20).
     */
    private void land(int prevBottom, int dt) {
        int x = hx >> 12;
        int bottom = (hy >> 12) + RADIUS;
        int best = -1;
        int bestY = Integer.MAX_VALUE;
        int slopeX = 1, slopeY = 0;
        int[] types = entities.types;
        for (int i = 0; i < types.length; i++) {
            if (!entities.visible[i] || !isSolid(i)) {
                continue;
            }
            int slot = entities.getPointIndex(i);
            // Only paths have several segments; the other solid types are one flat span.
            int segments = types[i] == 2 ? getSegmentCount(i) : 1;
            for (int s = 0; s < segments; s++) {
                int x1 = entities.points[slot + s].x >> 12;
                int y1 = entities.points[slot + s].y >> 12;
                int x2, y2;
                if (types[i] == 2 || types[i] == 20) {
                    x2 = entities.points[slot + s + 1].x >> 12;
                    y2 = entities.points[slot + s + 1].y >> 12;
                } else if (types[i] == 18) {
                    // A chain spans from its first point to the second point's x at the first
                    // point's height; a platform spans the sum of its five data values rightwards
                    // from its first point.
                    x2 = entities.points[slot + 1].x >> 12;
                    y2 = y1;
                } else {
                    int[] d = entities.data[i];
                    x2 = x1 + d[0] + d[1] + d[2] + d[3] + d[4];
                    y2 = y1;
                }
                // Vertical segments are skipped, which also keeps the division below from dividing
                // by zero.
                if (x1 == x2 || x < Math.min(x1, x2) || x > Math.max(x1, x2)) {
                    continue;
                }
                // Height under the hero by interpolation: from (0, 100) to (100, 50) at x 40 gives
                // 80.
                int y = y1 + (y2 - y1) * (x - x1) / (x2 - x1);
                // crossed allows the bottom to start up to 2 pixels below the surface; rolling
                // keeps a grounded hero on surfaces within 8 pixels, so it follows slopes and
                // small steps.
                boolean crossed = prevBottom <= y + 2 && bottom >= y;
                boolean rolling = onGround && Math.abs(bottom - y) <= 8;
                // The highest surface, the smallest y, wins.
                if ((crossed || rolling) && y < bestY) {
                    best = i;
                    bestY = y;
                    slopeX = x2 - x1;
                    slopeY = y2 - y1;
                }
            }
        }

        // While rising the hero never lands, so it can jump up through surfaces.
        if (best == -1 || vy < 0) {
            onGround = false;
            groundObject = -1;
            entities.activeCount = 0;
            return;
        }
        // The minus binds before the shift, so the centre is put one radius above the surface in
        // fixed point.
        hy = bestY - RADIUS << 12;
        int[] d = entities.data[best];
        // A path with flag 2 hit faster than 150 pixels per second bounces back at half speed.
        if (entities.types[best] == 2 && EntityList.hasFlag(d[2], 2) && vy > 150 << 12) {
            vy = -vy / 2;
            bouncing = true;
            onGround = false;
            game.playSfx(2);
        } else {
            vy = 0;
            onGround = true;
            jumping = bouncing = false;
        }
        // The contact timer starts only on a new surface, not on every frame spent on it.
        if (groundObject != best) {
            touch(best);
        }
        groundObject = best;
        entities.activeCount = 1;
        // A crumbling path's timer starts on the first touch and stays until respawn clears it.
        if (entities.activationTimes[best] == 0 && crumbles(best)) {
            entities.activationTimes[best] = gameTime;
        }
        objectTriggered[best] = 1;
        // The slope is turned to point right, so a positive slopeY means the surface drops towards
        // the right and pushes vx up.
        if (slopeX < 0) {
            slopeX = -slopeX;
            slopeY = -slopeY;
        }
        // slopeY / (slopeX + |slopeY|) scales gravity by steepness: 100 across and 100 down gives
        // half of GRAVITY. The product is taken in long since GRAVITY times a slope of about a
        // thousand pixels leaves int range.
        vx += (int) ((long) GRAVITY * slopeY / (slopeX + Math.abs(slopeY)) / 1000 * dt);
        if (entities.types[best] == 18) {
            // A chain carries the hero at 60 pixels per second, the direction given by the sign of
            // its first data value.
            hx += ((d[0] > 0 ? 60 : -60) * dt << 12) / 1000;
        }
    }

    private boolean crumbles(int i) {
        return entities.types[i] == 2 && EntityList.hasFlag(entities.data[i][2], 64);
    }

    private boolean isSolid(int i) {
        switch (entities.types[i]) {
            case 2:
                int activated = entities.activationTimes[i];
                // A crumbling path stays solid until touched and then for 1000 ms: touched at 5000
                // it is gone after 6000.
                return !EntityList.hasFlag(entities.data[i][2], 64) || activated == 0 || gameTime - activated <= 1000;
            case 16:
            case 18:
                return true;
            case 20:
                // A bridge is solid only while it has a linked object.
                return entities.links[i] != -1;
        }
        return false;
    }

    private void touch(int object) {
        contactObject = object;
        contactStart = gameTime;
    }

    /**
     * Bubbles and coins are picked up, the goal ends the run, mines hurt, arrows boost and flags
     * become the place the hero comes back to.
     */
    private void touchObjects() {
        int[] types = entities.types;
        for (int i = 0; i < types.length; i++) {
            if (!entities.visible[i]) {
                continue;
            }
            int type = types[i];
            // Only pickups, the goal, mines, arrows and flags react to touch.
            if (type != 3 && type != 4 && type != 6 && type != 11 && type != 15 && type != 19) {
                continue;
            }
            int dx = (entities.positions[i].x >> 12) - heroX;
            int dy = (entities.positions[i].y >> 12) - heroY;
            // The goal is a post: passing over it counts as reaching it.
            boolean near = type == 6 ? dx * dx <= 16 * 16 && dy >= -16 && dy <= 96 : dx * dx + dy * dy <= 16 * 16;
            if (!near) {
                continue;
            }
            // The same object counts again as a fresh touch once it has been touched for over 500
            // ms, so an arrow fires at most every 500 ms while the hero stays on it.
            boolean fresh = contactObject != i || getContactTime() > 500;
            switch (type) {
                case 3:
                    entities.visible[i] = false;
                    pickUp(100);
                    renderer.flashHighlight();
                    game.addTotal(6, 1);
                    break;
                case 4:
                    entities.visible[i] = false;
                    coins++;
                    pickUp(50);
                    renderer.markCell(heroX, heroY);
                    game.addTotal(3, 1);
                    break;
                case 6:
                    reachGoal();
                    break;
                case 11:
                    entities.visible[i] = false;
                    hurt();
                    break;
                case 15:
                    if (fresh) {
                        int push = entities.data[i][0];
                        // A push of 0 launches the hero up at 450 pixels per second; any other
                        // value sets vx to push times 300, its sign giving the direction.
                        if (push == 0) {
                            vy = -(450 << 12);
                            onGround = false;
                            jumping = true;
                        } else {
                            vx = push * (300 << 12);
                        }
                        game.playSfx(2);
                    }
                    break;
                case 19:
                    // Only a flag other than the current checkpoint counts, and its raise time is
                    // kept.
                    if (checkpoint != i) {
                        checkpoint = i;
                        entities.activationTimes[i] = gameTime;
                        renderer.markCentered(heroX, heroY);
                        game.playSfx(2);
                    }
                    break;
            }
            if (fresh) {
                touch(i);
            }
            // Once the goal or a lost life changes the state, no more objects are handled this
            // frame.
            if (state != 3) {
                return;
            }
        }
    }

    /**
     * Pickups less than a second apart make a chain; each chain of two or more adds 50 points a
     * pickup and raises the combo multiplier.
     */
    private void pickUp(int points) {
        itemsCollected++;
        score += points;
        // Pickups at 1000, 1400 and 1700 form a chain of 3; one at 3000 closes it, adding 150 to
        // comboBase and raising comboCount to 2.
        if (gameTime - lastPickup < 1000) {
            chain++;
            renderer.updateSelection();
        } else {
            endChain();
            chain = 1;
        }
        lastPickup = gameTime;
        game.playSfx(1);
    }

    private void endChain() {
        if (chain >= 2) {
            comboBase += chain * 50;
            comboCount++;
        }
        chain = 0;
    }

    private void hurt() {
        stunned = true;
        // Timed with clock, which the stun check in update also uses.
        hurtTime = clock;
        // The hero is thrown back against its motion and upwards.
        vx = -vx;
        vy = -(250 << 12);
        onGround = false;
        energy -= 1366;
        renderer.flashTargets();
        game.playSfx(3);
        game.vibrate(300);
        game.addTotal(8, 1);
        renderer.setPhase(56);
        if (energy <= 0) {
            loseLife();
        }
    }

    private void loseLife() {
        lives--;
        // Energy is refilled; the last life fails the level with phase 57, otherwise state 7 waits
        // and then respawns.
        energy = 4096;
        game.addTotal(7, 1);
        if (lives <= 0) {
            fail(57);
        } else {
            respawnIndex = checkpoint;
            enter(7);
        }
    }

    private void fail(int phase) {
        renderer.setPhase(phase);
        confirmExit = 0;
        menuSelection = 0;
        enter(14);
    }

    private void reachGoal() {
        vx = 0;
        renderer.flashTargets();
        renderer.setPhase(53);
        game.playSfx(4);
        enter(4);
    }

    /**
     * Every 250 ms of a race the hero's position is kept, so that the best run can be shown as a
     * ghost.
     */
    private void recordGhost() {
        int sample = raceTime / 250;
        // A frame longer than 250 ms fills each skipped sample with the current position; at
        // raceTime 1000 samples 0 to 4 exist.
        while (recordLength <= sample && recordLength < GHOST_SAMPLES) {
            recordX[recordLength] = (short) heroX;
            recordY[recordLength] = (short) heroY;
            recordLength++;
        }
    }

    /**
     * Scores the run, records it and saves progress.
     */
    private void tallyResults() {
        // A chain still open at the goal is counted first.
        endChain();
        // Collecting every item doubles the item points.
        itemMultiplier = itemsCollected == itemsTotal ? 2 : 1;
        itemScore = itemsCollected * 100 * itemMultiplier;
        comboScore = comboBase * comboCount;
        // One bonus per full 10 s left plus one: 25000 ms left gives 3, worth 3000 points; races
        // always get 1, bonus levels 0.
        bonusCount = 1 + timeLeft / 10000;
        if (gameMode == 3) {
            bonusCount = 1;
        } else if (stage == 3) {
            bonusCount = 0;
        }
        totalScore = itemScore + comboScore + bonusCount * 1000;

        int[] stats = playerStats[playerIndex];
        stats[1] += totalScore;
        stats[2]++;
        stats[3] += coins;
        stats[4] += itemsCollected;
        // Holds only the time of the last run, not a sum.
        stats[5] = raceTime;

        // In race mode the score record is replaced by the time record below.
        newRecord = game.updateBestScore(totalScore, levelIndex);
        if (gameMode == 3) {
            int best = game.levelBestTimes[levelIndex];
            // splitTime is positive when slower than the level's target; lapTime compares with the
            // best time, 0 when none exists.
            splitTime = raceTime - GameData.targetTimes[levelIndex];
            lapTime = best == 0 ? 0 : raceTime - best;
            newRecord = best == 0 || raceTime < best;
            if (newRecord) {
                game.levelBestTimes[levelIndex] = raceTime;
                ghostLevel = levelIndex;
                // The copies hold one element more than was recorded; bestGhostLength is the index
                // of the last recorded sample.
                bestGhostX = new short[recordLength + 1];
                bestGhostY = new short[recordLength + 1];
                System.arraycopy(recordX, 0, bestGhostX, 0, recordLength);
                System.arraycopy(recordY, 0, bestGhostY, 0, recordLength);
                bestGhostLength = recordLength - 1;
                bestGhostPlayer = playerIndex;
            }
            game.addTotal(2, raceTime);
        } else if (gameMode == 2 || gameMode == 4) {
            game.addTotal(5, clock);
        }
        game.addTotal(0, clock);
        game.addTotal(1, 1);
        game.saveProgress();
    }

    /**
     * After the results: a single level ends with its menu, a turn of a multi-player session
     * hands on to the next player or level.
     */
    private void endRun() {
        // Modes 0 and 1 play one level and end in its menu; the others go on through nextTurn.
        if (gameMode == 0 || gameMode == 1) {
            menuSelection = 0;
            enter(11);
        } else {
            nextTurn();
        }
    }

    private void nextTurn() {
        // Next player on the same level first, then the next level from player 0, and after the
        // last of both the final screen: 12 for a race, 15 otherwise.
        if (playerIndex + 1 < characters.length) {
            playerIndex++;
        } else if (sequence != null && sequencePos + 1 < sequence.length) {
            playerIndex = 0;
            sequencePos++;
            levelIndex = sequence[sequencePos];
        } else {
            menuSelection = 0;
            enter(gameMode == 3 ? 12 : 15);
            return;
        }
        enter(5);
    }

    private void handleGameMenu(int pressed) {
        // The right soft key goes straight back to the paused state.
        if (has(pressed, 512)) {
            enter(returnState);
            return;
        }
        int item = selectMenuItem(pressed);
        switch (item) {
            case 11:
                enter(returnState);
                break;
            case 40:
                // A fade with the session still running reloads the level, so play starts over.
                enter(5);
                break;
            case 151:
            case 152:
                game.setMusicEnabled(item == 152);
                game.playIntro();
                break;
            case 155:
            case 156:
            case 157:
            case 158:
                // Cycles the volume through 0 to 3, 3 wrapping to 0.
                game.setVolume((GameScreen.volume + 1) % 4);
                game.stopAudio();
                game.playIntro();
                break;
            case 153:
            case 154:
                GameScreen.vibrationEnabled = item == 153;
                game.vibrate(500);
                break;
            case 16:
                // 16 opens the quit question, 3 closes it and 2 ends the session.
                confirmQuit = 1;
                menuSelection = 0;
                break;
            case 3:
                confirmQuit = 0;
                break;
            case 2:
                endSession();
                break;
        }
    }

    /**
     * The menus of level complete (11), level failed (14) and final standings (15). The right
     * soft key asks whether to leave the session.
     */
    private void handleEndMenu(int pressed) {
        // The first right soft key opens the leave question; while it is open only items 2 and 3
        // count.
        if (has(pressed, 512) && confirmExit == 0) {
            confirmExit = 1;
            menuSelection = 0;
            return;
        }
        int item = selectMenuItem(pressed);
        if (confirmExit != 0) {
            if (item == 2) {
                endSession();
            } else if (item == 3) {
                confirmExit = 0;
            }
        } else if (state == 14 && item == 2) {
            enter(5);
        } else if (state == 14 && item == 3 && (gameMode == 2 || gameMode == 4)) {
            nextTurn();
        } else if (item == 165) {
            playerIndex = 0;
            enter(5);
        } else if (item != -1) {
            offerHighScore();
            endSession();
        }
    }

    /**
     * Up and down move the selection; fire or the left soft key pick the item, returned as its
     * text id, or -1 when nothing was picked.
     */
    private int selectMenuItem(int pressed) {
        if (menuItemCount > 0) {
            if (has(pressed, 1)) {
                // Selection wraps: up from 0 with four items gives 3.
                menuSelection = (menuSelection + menuItemCount - 1) % menuItemCount;
            } else if (has(pressed, 2)) {
                menuSelection = (menuSelection + 1) % menuItemCount;
            }
        }
        // The count check keeps a selection past the end of menuItems from being read.
        if (has(pressed, 16 | 256) && menuSelection < menuItems.length) {
            game.playSfx(1);
            return menuItems[menuSelection];
        }
        return -1;
    }

    /**
     * A score that beats an entry of its high-score table opens the name entry in the menu:
     * single levels go to their group's table, tournaments to the last one.
     */
    private void offerHighScore() {
        // The table is the level's group, 0 to 3; mode 4 uses table 3 and the player with the most
        // points, ties kept by the lower index.
        int table = stage;
        int player = 0;
        if (gameMode == 4) {
            table = 3;
            for (int i = 0; i < playerStats.length; i++) {
                if (playerStats[i][1] > playerStats[player][1]) {
                    player = i;
                }
            }
        } else if (gameMode != 0 && gameMode != 1) {
            return;
        }
        int points = playerStats[player][1];
        // A score of 0 never opens the name entry.
        if (points > 0 && game.isHighScore(table, points)) {
            GameData.scoreTable = table;
            GameData.lastScore = points;
            OptionsScreen.playerIndex = player;
            game.enterSubmenu(-26);
        }
    }

    private void endSession() {
        // With sessionOver set, the fade of state 5 ends in update returning false.
        sessionOver = true;
        enter(5);
    }
}
