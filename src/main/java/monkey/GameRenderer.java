/*
 * Draws one frame of the game screen and the particle effects around it. render smooths the camera
 * toward the level's focus point and then draws the world translated by the camera: theme, paths,
 * objects, ghost, hero and particles. It then adds the header, results and menu layer that matches
 * the level state, in screen coordinates. Sprites load once and are cached, and each hero avatar
 * is cached by player index. update and setPhase control timing: in state 9 the frame delta is
 * zero, which freezes the hero, theme and particles. The menu draws write level.menuItems and
 * level.menuItemCount, and the level reads those back for selection.
 */
package monkey;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameRenderer extends Display2 {

    /**
     * Six label text ids for the left column of the default results screen; drawMenuItems pairs
     * them row by row with six values drawn in the right column.
     */
    public static final int[] statLabelIds = {135, 141, 142, 101, 234, 87};
    /**
     * Default menu item lists indexed by level.gameMode, so it covers modes 0 to 4; drawMenuItems
     * copies the row for the current mode before any state-specific override.
     */
    public static final int[][] modeMenuItems = {{4}, {4}, {4}, {165, 4}, {4}};
    public static final int[][] emptyTable = {};


    private Coral.Graphics2D.TextRenderer textRenderer;
    public Coral.Graphics2D.SpriteSheet currentAvatar;
    public Coral.Graphics2D.SpriteSheet heroSprite;
    private Coral.Graphics2D.SpriteSheet bubbleSprite;
    private Coral.Graphics2D.SpriteSheet coinSprite;
    private Coral.Graphics2D.SpriteSheet markerSprite;
    private Coral.Graphics2D.SpriteSheet stripSprite;
    private Coral.Graphics2D.SpriteSheet cursorSprite;
    private Coral.Graphics2D.SpriteSheet badgeSprite;
    private Coral.Graphics2D.SpriteSheet chainSprite;
    private Coral.Graphics2D.SpriteSheet flagpoleSprite;
    private Coral.Graphics2D.SpriteSheet goalSprite;
    private Coral.Graphics2D.SpriteSheet mineSprite;
    private Coral.Graphics2D.SpriteSheet arrowSprite;
    private Coral.Graphics2D.SpriteSheet[] avatarSprites;
    private Coral.Graphics2D.SpriteSheet heroTypeIcons;

    private Image shadowImage;
    private Image titleImage;
    private Image glowImage;
    private Image frameImage;
    /**
     * Camera offset in pixels; drawWorld translates by its negation, so world coordinates minus
     * camX/camY give screen coordinates.
     */
    private int camX;
    private int camY;
    /**
     * The two previous camera positions feed the three-sample average in smoothCamera.
     */
    private int prevCamX;
    private int prevCamY;
    private int centerX;
    private int centerY;
    /**
     * Screen-space position of the last type-16 object seen by isOnScreen, used by
     * drawCursorArrows.
     */
    private int targetX;
    private int targetY;
    /**
     * Chain of up to 16 object indices from buildPathIds, padded with -1; drawPaths skips linking
     * lines for type-5 objects in this chain.
     */
    private int[] pathIds = new int[16];
    private Graphics graphics;

    /**
     * Particle slot indices that updateSelection and updateHover keep alive; -1 means no particle
     * spawned yet.
     */
    private int lastSelectIdx;
    private int hoverIdx;
    /**
     * Milliseconds to advance animations this frame; zero while the level is in state 9.
     */
    private int frameDelta;
    private int animTick;
    public int themeIndex;

    /**
     * Hero animation state: frameIndex counts 100 ms steps within the current row, and animState
     * picks the row of 8 frames in heroSprite.
     */
    int frameIndex;
    int frameTimer;
    int animState;
    /**
     * Timing of the centred phase text: animStartTime is the GameScreen.tick at which lastPhase
     * last changed, and animDone is set once 4500 ms have passed.
     */
    boolean animDone;
    int olderCamX;
    int olderCamY;
    int animStartTime;
    int lastPhase;

    public GameRenderer() {
        // -1 marks both particle slots as empty, so the first updateSelection or updateHover call
        // spawns a particle.
        this.lastSelectIdx = -1;
        this.hoverIdx = -1;
    }

    public void update(int dt) {
        // Reset first so that in state 9 the delta stays zero; drawHero and drawTheme then hold
        // their animation still.
        this.frameDelta = 0;
        // animTick follows the level's game time even while frozen, so frame choices based on it
        // stay consistent with the level.
        animTick = level.gameTime;
        if (level.getState() != 9) {
            this.frameDelta = dt;
            particles.update(this.frameDelta);
        }
    }

    public void loadSprites() {
        // Runs on every call; the sprite sheets below it load only once, guarded by textRenderer
        // being null.
        particles.setSheet(Coral.Engine.resources.getSprite(45672360903796L));

        // Rebuilds the background theme for the current screen size and themeIndex on every call.
        switchTheme(getWidth(), getHeight(), themeIndex, false);

        if (textRenderer == null) {
            textRenderer = new Coral.Graphics2D.TextRenderer();
            textRenderer.fitSprite(Coral.Engine.resources.getSprite(33182288652429L), 1, 0);
            badgeSprite = new Coral.Graphics2D.SpriteSheet();
            // setGrid splits the loaded image into frames by the given numbers, while
            // setGridColumns below splits it by a column count.
            badgeSprite.setGrid(Coral.Engine.resources.loadImage(55629796891085L), 46, 13, 22, 9);
            stripSprite = new Coral.Graphics2D.SpriteSheet();
            stripSprite.setGrid(Coral.Engine.resources.loadImage(31026764560051L), 16, 18, 8, 6);
            flagpoleSprite = new Coral.Graphics2D.SpriteSheet();
            flagpoleSprite.setGrid(Coral.Engine.resources.loadImage(60155858806504L), 52, 12, 26, 6);
            shadowImage = Coral.Engine.resources.loadImage(44743004369239L);
            goalSprite = new Coral.Graphics2D.SpriteSheet();
            goalSprite.setGridColumns(Coral.Engine.resources.loadImage(61589534941494L), 2);
            mineSprite = new Coral.Graphics2D.SpriteSheet();
            mineSprite.setGridColumns(Coral.Engine.resources.loadImage(84270250213835L), 2);
            heroTypeIcons = new Coral.Graphics2D.SpriteSheet();
            heroTypeIcons.setGridColumns(Coral.Engine.resources.loadImage(37762068104231L), 4);
            arrowSprite = new Coral.Graphics2D.SpriteSheet();
            arrowSprite.setGridColumns(Coral.Engine.resources.loadImage(67721960881425L), 4);
            cursorSprite = new Coral.Graphics2D.SpriteSheet();
            cursorSprite.setGridColumns(Coral.Engine.resources.loadImage(87573867208873L), 2);
            markerSprite = new Coral.Graphics2D.SpriteSheet();
            markerSprite.setGrid(Coral.Engine.resources.loadImage(16515607132521L), 10, 16, 5, 4);
            bubbleSprite = Coral.Engine.resources.getSprite(24671526841302L);
            coinSprite = Coral.Engine.resources.getSprite(27185911979748L);
            chainSprite = Coral.Engine.resources.getSprite(57786424165328L);
            titleImage = Coral.Engine.resources.loadImage(41321859421783L);
            glowImage = Coral.Engine.resources.loadImage(66551419022290L);
            frameImage = Coral.Engine.resources.loadImage(86760509522987L);
        }
        // Four avatar slots indexed by player index; drawGhost shares this cache for the ghost
        // player's avatar.
        if (avatarSprites == null) {
            avatarSprites = new Coral.Graphics2D.SpriteSheet[4];
        }
        if (avatarSprites[level.playerIndex] == null) {
            currentAvatar = new Coral.Graphics2D.SpriteSheet();
            currentAvatar.setGridColumns(Coral.Engine.resources.loadImage(Tables.avatarImages[level.playerIndex]), 16);
            avatarSprites[level.playerIndex] = currentAvatar;
        }
        // Taken from the cache so that a player whose avatar loaded earlier reuses it without
        // another image load.
        currentAvatar = avatarSprites[level.playerIndex];
        // The hero sprite is looked up again on every call, so a change of hero type takes effect
        // the next time sprites are loaded.
        heroSprite = Coral.Engine.resources.getSprite(Tables.heroSprites[level.getHeroType()]);
    }

    /**
     * Hands the keys and the frame time to the level; on the first frame of a level there is
     * none yet.
     */
    public void handleKeys(int keys) {
        if (level != null) {
            level.keys = keys;
        }
    }

    public void advance(int delta) {
        if (level != null) {
            level.frameTime = delta;
        }
    }

    public void setThemeIndex(int mode) {
        this.themeIndex = mode;
    }

    public void render(final Graphics graphics) {
        // Nothing is drawn until a Graphics, a level and level.ready are all present.
        if (graphics == null || level == null || !level.ready) {
            return;
        }
        // Kept in a field so the private draw helpers can use it without passing it along.
        this.graphics = graphics;
        this.centerX = getWidth() / 2;
        this.centerY = getHeight() / 2;
        smoothCamera();
        drawWorld();

        // The HUD layer is chosen by level state: fades for 0, 5 and 8, the selection screen for
        // 1, results for 6, the pause menu for 9, end-of-level menus for 11, 12, 14 and 15, and
        // the full HUD otherwise.
        switch (level.getState()) {
            case 0:
            case 5:
                drawFadeOverlay(this.graphics, level.getState() == 0, 16777215);
                break;
            case 1:
                drawSelectionScreen();
                drawPlayerName();
                break;
            case 6:
                drawIntroAnim();
                drawResultsHud();
                break;
            case 8:
                drawFadeOverlay(this.graphics, true, 16777215);
                break;
            case 9:
                drawFullHud();
                showMainMenu();
                // Clears the fade so that leaving state 9 does not resume a half-finished fade.
                fadeAlpha = 0;
                break;
            case 11:
            case 12:
            case 14:
            case 15:
                drawMenuItems();
                break;
            case 13:
                drawIntroAnim();
                break;
            default:
                drawFullHud();
                drawPlayerName();
                break;
        }

        drawOverlays();
    }

    private void smoothCamera() {
        // In state 9 the camera and its history stay fixed, so the view does not drift behind the
        // menu.
        if (level.getState() != 9) {
            this.olderCamX = this.prevCamX;
            this.olderCamY = this.prevCamY;
            this.prevCamX = this.camX;
            this.prevCamY = this.camY;

            int targetPx = level.getFocusX();
            int targetPy = level.getFocusY();
            // A negative focus Y is clamped to 0, so the camera never follows the focus above the
            // world's top edge.
            if (targetPy < 0) targetPy = 0;

            int screenTargetX = fixedToInt(targetPx << 12) - this.centerX;
            // The focus is placed a third of the way down the screen rather than at the centre.
            int screenTargetY = fixedToInt(targetPy << 12) - getHeight() / 3;

            // Averages the new target with the two previous camera positions. For example, a
            // target of 90 after positions 60 and 30 gives 60, so a jump is spread over three
            // frames.
            this.camX = (screenTargetX + prevCamX + olderCamX) / 3;
            this.camY = (screenTargetY + prevCamY + olderCamY) / 3;
        }
    }

    private void drawWorld() {
        drawTheme();
        // From here until the matching translate, all drawing is in world coordinates; the two
        // translates must stay balanced or the HUD drawn afterwards would be offset.
        graphics.translate(-this.camX, -this.camY);
        drawPaths();
        drawObjects();
        if (level.getState() != 5 && level.getState() != 0 && level.getState() != 1) {
            if (level.gameMode == 3) {
                drawGhost();
            }
            // An exception thrown while drawing the hero is swallowed so the rest of the frame
            // still draws.
            try {
                if (level.getState() != 12) {
                    drawHero();
                }
            } catch (Throwable ex) {
            }
        } else {
            // In states 0, 1 and 5 the hero is not drawn; a bobbing glow image is drawn 30 px
            // above the hero's position instead.
            int screenX = toPixels(level.heroX);
            int screenY = toPixels(level.heroY);
            graphics.drawImage(glowImage, screenX, screenY - 30 + wobble(0, 10, 15), Graphics.HCENTER | Graphics.VCENTER);
        }
        drawParticles();
        graphics.translate(this.camX, this.camY);
    }

    private void drawGhost() {
        if (level.ghostX != null && level.ghostPlayer != -1) {
            // The ghost recording has one sample every 250 ms starting 250 ms into the race. For
            // example, raceTime 1375 gives sample 4, and the remainder of 125 below interpolates
            // halfway toward sample 5.
            int frame = Math.min(level.ghostLength, (level.raceTime - 250) / 250);
            // Caps the index at 399, the highest sample index used; a negative index means the
            // race is still in its first 250 ms, so no ghost is drawn.
            if (frame > 399) {
                frame = 399;
            } else if (frame < 0) {
                return;
            }
            if (avatarSprites == null) {
                avatarSprites = new Coral.Graphics2D.SpriteSheet[4];
            }
            if (avatarSprites[level.ghostPlayer] == null) {
                avatarSprites[level.ghostPlayer] = new Coral.Graphics2D.SpriteSheet();
                avatarSprites[level.ghostPlayer].setGridColumns(Coral.Engine.resources.loadImage(Tables.avatarImages[level.ghostPlayer]), 16);
            }
            int baseX = level.ghostX[frame];
            int baseY = level.ghostY[frame];

            // Interpolation needs a next sample, so it is skipped on the last recorded one.
            if (frame != level.ghostLength) {
                short nextX = level.ghostX[frame + 1];
                short nextY = level.ghostY[frame + 1];
                int frac = (level.raceTime - 250) % 250;
                int dx = nextX - baseX;
                int dy = nextY - baseY;
                baseX += dx * frac / 250;
                baseY += dy * frac / 250;
            }
            int screenX = toPixels(baseX);
            int screenY = toPixels(baseY);
            // The ghost avatar frame advances every 100 ms of race time.
            avatarSprites[level.ghostPlayer].drawFrame(graphics, screenX, screenY, level.raceTime / 100);
        }
    }

    private int drawStatRow(int y, int labelId, int unitValue, int count, int total, int threshold) {
        // Each stat row appears only after its delay in the results state, which staggers the
        // rows. The returned y is below the row, or unchanged if the row is not shown yet.
        if (level.getStateTime() > threshold) {
            y = drawRowItems(valueFont.drawTextEntry(graphics, this.centerX, y, labelId), unitValue, count, total) + labelFont.getHeight();
        }
        return y;
    }

    /**
     * Draws one row at fixed x positions: the per-unit value at 30, text 97 at 90, the count at
     * 105, text 98 at 130, and the total at 150 padded to six digits. It returns the y below the
     * row.
     */
    private int drawRowItems(int y, int unitValue, int count, int total) {
        labelFont.setAlignment(0);
        labelFont.drawNumber(graphics, 30, y, unitValue, 1);
        labelFont.setAlignment(0);
        labelFont.drawTextEntry(graphics, 90, y, 97);
        labelFont.drawNumber(graphics, 105, y, count, 1);
        labelFont.drawTextEntry(graphics, 130, y, 98);
        return labelFont.drawNumber(graphics, 150, y, total, 6);
    }

    private void drawResultsHud() {
        int top = 20;
        valueFont.setAlignment(1);
        if (level.gameMode != 3) {
            // The item row appears after 750 ms and the combo row after 1500 ms; the combo row's
            // unit value is the average combo score.
            int rowY = drawStatRow(drawStatRow(top, 87, level.itemsCollected * 100, level.itemMultiplier, level.itemScore, 750), 90, level.comboScore / level.comboCount, level.comboCount, level.comboScore, 1500);
            if (level.stage != 3) {
                // The bonus row appears after 2250 ms, counts 1000 per bonus, and is left out when
                // level.stage is 3.
                rowY = drawStatRow(rowY, 99, 1000, level.bonusCount, level.bonusCount * 1000, 2250);
            }
            if (level.getStateTime() > 3000) {
                int scoreY = valueFont.drawTextEntry(graphics, this.centerX, rowY, 100);
                int elapsed = level.getStateTime() - 3000;
                // The total score counts up from 3000 ms over 1500 ms. For example, a state time
                // of 3750 gives elapsed 750, which shows half the total, and later values are
                // capped at the full total.
                int shownScore = Math.min(level.totalScore, level.totalScore * elapsed / 1500);
                valueFont.drawNumber(graphics, this.centerX, scoreY, shownScore, 0);
            }
        } else {
            // Game mode 3 shows the time summary instead of score rows.
            drawSummary();
        }
    }

    private void drawMenuItems() {
        int activatedCount = 0;
        // Counts entities with a nonzero activation time; the count is shown in the default stats
        // column.
        for (int k = 0; k < level.entities.activationTimes.length; k++) {
            if (level.entities.activationTimes[k] != 0) {
                activatedCount++;
            }
        }
        int headerTextId = 103;
        // Picks the header text for the end-of-level states; state 15 in game mode 3 draws nothing
        // here.
        switch (level.getState()) {
            case 11:
                if (level.stage + 1 < 3) {
                    headerTextId = 59;
                } else {
                    if (level.newRecord) {
                        headerTextId = 38;
                    } else {
                        headerTextId = 38;
                    }
                }
                break;
            case 14:
                headerTextId = 8;
                break;
            case 15:
                headerTextId = 85;
                if (level.gameMode == 3) {
                    return;
                }
                break;
        }

        valueFont.setAlignment(1);
        int textY = valueFont.drawTextEntry(graphics, this.centerX, 20, headerTextId);
        textY += 10;
        // The right-hand value column starts level with the first left-hand label, so each value
        // lines up with its label.
        int headerY = textY;

        switch (level.getState()) {
            case 11:
                labelFont.setAlignment(1);
                // While the next stage number is below 3, text 38 is shown and then the stage text
                // 32 + stage + 1.
                if (level.stage + 1 < 3) {
                    int nextY = labelFont.drawTextEntry(graphics, this.centerX, textY, 38);
                    textY = labelFont.drawTextEntry(graphics, this.centerX, nextY, 32 + level.stage + 1);
                } else if (level.newRecord) {
                    textY = labelFont.drawTextEntry(graphics, this.centerX, textY, 35);
                } else {
                    textY = labelFont.drawTextEntry(graphics, this.centerX, textY, 37);
                }
                break;
            case 14:
                break;
            case 15:
                if (level.gameMode == 2 || level.gameMode == 4) {
                    int bestScore = 0;
                    int bestIdx = 0;
                    // Finds the player with the highest value in column 1 of playerStats; ties
                    // keep the earlier player, and an all-zero table leaves bestScore 0, which
                    // skips the whole ranking block.
                    for (int j = 0; j < level.playerStats.length; j++) {
                        int score = level.playerStats[j][1];
                        if (bestScore < score) {
                            bestScore = score;
                            bestIdx = j;
                        }
                    }
                    if (bestScore != 0) {
                        int nextY = valueFont.drawTextEntry(graphics, this.centerX, textY, 124 + bestIdx);
                        textY = valueFont.drawTextEntry(graphics, this.centerX, nextY, 17);
                        for (int j = 0; j < level.playerStats.length; j++) {
                            labelFont.setAlignment(0);
                            // Each player's label is drawn on the left, then their value
                            // right-aligned at 20 px from the right edge; drawNumber's return
                            // moves to the next row.
                            labelFont.drawTextEntry(graphics, 20, textY, 124 + j);
                            labelFont.setAlignment(2);
                            textY = labelFont.drawNumber(graphics, getWidth() - 20, textY, level.playerStats[j][1], 6);
                        }
                    }
                }
                break;
            default:
                int labelX = 10;
                labelFont.setAlignment(0);
                for (int j = 0; j < statLabelIds.length; j++) {
                    textY = labelFont.drawTextEntry(graphics, labelX, textY, statLabelIds[j]);
                }
                int rightX = getWidth() - 10;
                labelFont.setAlignment(2);
                // Right column in the order of statLabelIds: split time, lap time, distance /
                // 10000, distance / raceTime, activated entities and items collected.
                int lapY = drawSignedTime(labelFont, graphics, rightX, headerY, level.splitTime);
                int distanceY = drawSignedTime(labelFont, graphics, rightX, lapY, level.lapTime);
                int speedY = labelFont.drawNumber(graphics, rightX, distanceY, level.distance / 10000, 4);
                int activatedY = labelFont.drawNumber(graphics, rightX, speedY, level.distance / level.raceTime, 4);
                int itemsY = labelFont.drawNumber(graphics, rightX, activatedY, activatedCount, 4);
                textY = labelFont.drawNumber(graphics, rightX, itemsY, level.itemsCollected, 4);
                break;
        }
        // The trial text goes with the trial's menu, after a level and after a session.
        if (Coral.Engine.demoMode && (level.getState() == 11 || level.getState() == 15)) {
            labelFont.setAlignment(1);
            // The trial text is wrapped to the screen width minus 20, and its measured height
            // moves the menu down below it.
            int rowH = measureHeight(labelFont, 173, getWidth() - 20);
            Coral.Util.ByteStrings text = Coral.Util.TextTable.strings[173];
            labelFont.wrapText(graphics, 10, textY, getWidth() - 20, rowH, text.getBytes(), null, 0);
            textY += rowH;
        }

        // Menu lists start from the mode's default row; the state-specific branches below may
        // replace the whole array.
        level.menuItems = new int[modeMenuItems[level.gameMode].length];
        int titleId = -1;
        if (level.confirmExit == 0) {
            for (int j = 0; j < level.menuItems.length; j++) {
                level.menuItems[j] = modeMenuItems[level.gameMode][j];
            }
            // In game mode 3 with a single player, the first item is replaced by text 165.
            if (level.gameMode == 3 && level.playerStats.length == 1) {
                level.menuItems[0] = 165;
            }
            if (level.getState() == 14) {
                level.menuItems = new int[2];
                level.menuItems[0] = 2;
                level.menuItems[1] = 3;
            } else if (level.getState() == 15 || level.getState() == 11 || ((level.gameMode == 2 || level.gameMode == 4) && level.getState() == 15)) {
                level.menuItems = new int[1];
                level.menuItems[0] = 4;
                if (Coral.Engine.demoMode) {
                    titleId = 175;
                    level.menuItems = new int[2];
                    level.menuItems[0] = 3;
                    level.menuItems[1] = 2;
                }
            }
        } else {
            // While confirmExit is nonzero, a two-item confirmation list with title 14 replaces
            // any other menu.
            level.menuItems = new int[2];
            level.menuItems[0] = 3;
            level.menuItems[1] = 2;
            titleId = 14;
        }
        // openMenu draws the panel below the last text and keeps menuSelection in range of the new
        // list.
        openMenu(titleId, textY);
    }

    private void drawSummary() {
        int top = 20;
        valueFont.setAlignment(1);
        int rowY;
        // When the race took at least the level's target time and a target exists, the target time
        // is shown, then the difference on the right and the race time on the left; otherwise only
        // the race time is centred.
        if (level.raceTime >= GameData.targetTimes[level.levelIndex] && GameData.targetTimes[level.levelIndex] != 0) {
            int titleY = valueFont.drawTextEntry(graphics, this.centerX, top, 135);
            int timeY = drawTimeMs(valueFont, graphics, this.centerX, titleY, GameData.targetTimes[level.levelIndex]);
            timeY += 20;
            int diff = level.raceTime - GameData.targetTimes[level.levelIndex];
            valueFont.setAlignment(2);
            drawSignedTime(valueFont, graphics, getWidth() - 20, timeY, diff);
            valueFont.setAlignment(0);
            rowY = drawTimeMs(valueFont, graphics, 20, timeY, level.raceTime);
        } else {
            int titleY = valueFont.drawTextEntry(graphics, this.centerX, top, 134);
            rowY = drawTimeMs(valueFont, graphics, this.centerX, titleY, level.raceTime);
        }
        rowY += 20;
        // Row order is the identity, so players are listed in playerStats order.
        int[] rows = new int[level.playerStats.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        for (int i = 0; i < level.playerStats.length; i++) {
            int row = rows[i];
            labelFont.setAlignment(0);
            labelFont.drawTextEntry(graphics, 20, rowY, 137 + i);
            labelFont.setAlignment(1);
            // Column 5 holds a player's time; zero means no time, and the row is drawn with empty
            // text.
            if (level.playerStats[row][5] != 0) {
                drawTimeMs(labelFont, graphics, this.centerX, rowY, level.playerStats[row][5]);
                labelFont.setAlignment(2);
                int delta = level.playerStats[row][5] - GameData.targetTimes[level.levelIndex];
                // The delta equals the player's own time only when the target is zero, so a level
                // without a target shows a zero difference.
                if (delta == level.playerStats[row][5]) {
                    delta = 0;
                }
                rowY = drawSignedTime(labelFont, graphics, getWidth() - 20, rowY, delta);
            } else {
                labelFont.drawText(graphics, getWidth() - 20, rowY, new byte[]{});
                rowY = labelFont.drawText(graphics, this.centerX, rowY, new byte[]{});
            }
        }
        // The summary always ends with a single-item menu holding text 4.
        level.menuItems = new int[1];
        level.menuItems[0] = 4;
        openMenu(-1, rowY);
    }

    private void drawIntroAnim() {
        // Once 4500 ms have passed after the last setPhase change, nothing more is drawn until the
        // phase changes again.
        if (animDone) return;
        int elapsed = getElapsed();
        if (elapsed < 4500) {
            int cx = this.centerX;
            // The text's y follows a sine of elapsed time scaled to half the screen height, so the
            // phase text moves vertically as time passes.
            int bob = FixedMath.toInt(FixedMath.sin(elapsed * 7 * 3000 >> 12) * (getHeight() >> 1));
            valueFont.setAlignment(1);
            switch (level.getState()) {
                case 2:
                case 4:
                case 13:
                    // Control hints show only in the first 2000 ms of states 2, 4 and 13, outside
                    // game mode 3 and level mode 3, and only when showHints is set; controlScheme
                    // 1 and 3 pick their own hint texts.
                    if (level.gameMode != 3 && elapsed < 2000 && level.showHints && level.getMode() != 3) {
                        int hintId = 130;
                        if (level.controlScheme == 1) hintId = 131;
                        else if (level.controlScheme == 3) hintId = 132;
                        valueFont.drawTextEntry(graphics, this.centerX, this.centerY + 25, hintId);
                    }
                    break;
                case 9:
                    return;
            }
            int textY = bob;
            // In game modes 2, 3 and 4 the player's name is drawn above the phase text when the
            // phase is 51.
            if ((level.gameMode == 2 || level.gameMode == 3 || level.gameMode == 4) && lastPhase == 51) {
                textY = valueFont.drawTextEntry(graphics, cx, textY, 124 + level.playerIndex);
            }
            valueFont.drawTextEntry(graphics, cx, textY, lastPhase);
        } else {
            // Setting animDone stops the phase text for later frames until setPhase restarts it.
            animDone = true;
        }
    }

    private void drawFullHud() {
        drawHeader();
        drawCursorArrows();
        drawIntroAnim();
    }

    private void drawHeader() {
        int rightX = getWidth() - 5;
        graphics.drawImage(titleImage, this.centerX, 5, Graphics.HCENTER | Graphics.TOP);
        valueFont.setAlignment(1);
        // bitmapMode is a static switch shared by every TextRenderer, so it is turned off again at
        // the end of this method before other text is drawn.
        Coral.Graphics2D.TextRenderer.bitmapMode = true;
        if (level.gameMode != 3) {
            int timeLeft = level.timeLeft;
            // Below 100 ms the time shows as zero; at or below 10 seconds the whole seconds blink,
            // shown only during even 200 ms intervals.
            if (timeLeft < 100) timeLeft = 0;
            if (timeLeft > 10000 || timeLeft / 200 % 2 == 0) {
                valueFont.drawNumber(graphics, this.centerX, 19, timeLeft / 1000, 2);
            }
            // The hundredths are drawn in the small font under the seconds, for example 4570 ms
            // shows 4 and then 57.
            drawSmallNumber(this.centerX, 35, timeLeft / 10 % 100, 2, 1);
            // Two frames on each side form the backgrounds for lives and score on the right, and
            // coins and speed on the left.
            drawHeaderBar(getWidth() - 55, 10, 54);
            drawHeaderBar(getWidth() - 71, 30, 70);
            heroTypeIcons.drawFrame(graphics, getWidth() - 40, 10, level.getHeroType());
            drawSmallNumber(rightX, 10, level.lives, 2, 2);
            drawSmallNumber(rightX, 30, level.score, 6, 2);
            drawHeaderBar(1, 10, 54);
            drawHeaderBar(1, 30, 70);
            drawSmallNumber(5, 30, level.getSpeed(), 3, 0);
            textRenderer.setAlignment(0);
            textRenderer.drawTextEntry(graphics, 37, 30, 101);
            drawSmallNumber(5, 10, level.coins, 3, 0);
            coinSprite.drawFrame(graphics, 45, 10, 0);
        } else {
            // Game mode 3 shows the running race time in seconds and hundredths instead of the
            // countdown and score panels.
            valueFont.drawNumber(graphics, this.centerX, 19, level.raceTime / 1000, 3);
            drawSmallNumber(this.centerX, 35, level.raceTime / 10 % 100, 2, 1);
        }
        if (level.getMode() == 3) {
            // Level mode 3 adds an items collected and items total counter near the bottom of the
            // screen.
            valueFont.drawNumber(graphics, this.centerX - 30, 280, level.itemsCollected, 3);
            valueFont.drawChar(graphics, this.centerX - 8, 280, (byte) 47);
            valueFont.drawNumber(graphics, this.centerX + 24, 280, level.itemsTotal, 3);
        }
        Coral.Graphics2D.TextRenderer.bitmapMode = false;
        // The progress bar is left out in state 9.
        if (level.getState() != 9) {
            drawProgressBar();
        }
    }

    private void drawPlayerName() {
        if (level.gameMode == 2 || level.gameMode == 3 || level.gameMode == 4) {
            labelFont.setAlignment(0);
            labelFont.drawTextEntry(graphics, 15, 50, 137 + level.playerIndex);
        }
    }

    /**
     * Draws a number with the small header font, using the given digit count and alignment.
     */
    private void drawSmallNumber(int x, int y, int value, int digits, int align) {
        textRenderer.setAlignment(align);
        textRenderer.drawNumber(graphics, x, y, value, digits);
    }

    private void drawOverlays() {
        // States 2 and 10 draw cursor frame 1 at the bottom left; every state except 9 draws frame
        // 0 at the bottom right.
        if (level.getState() == 2 || level.getState() == 10) {
            cursorSprite.drawFrame(graphics, 15, getHeight() - 15, 1);
        }
        if (level.getState() != 9) {
            cursorSprite.drawFrame(graphics, getWidth() - 10, getHeight() - 10, 0);
        }
        // Bottom-left soft-key text: text 58 on the selection screen, and text 7 on the menu and
        // results states listed.
        if (level.getState() == 1) {
            labelFont.setAlignment(0);
            labelFont.drawTextEntry(graphics, 5, getHeight() - 12, 58);
        } else if (level.getState() == 12 || level.getState() == 15 || level.getState() == 11 || level.getState() == 14 || (level.getState() == 6 && level.gameMode == 3) || level.getState() == 9) {
            labelFont.setAlignment(0);
            labelFont.drawTextEntry(graphics, 5, getHeight() - 12, 7);
        }
    }

    private void drawProgressBar() {
        // The progress becomes a percentage, and each 4 px segment covers 4 percent. For example,
        // 50 percent fills 12 segments, and the colour blend value is (i << 8) / 100 * 4, which
        // goes from 0 at the first segment to 244 at the 25th.
        int filled = level.progress * 100 / level.progressMax;
        int startX = (getWidth() >> 1) - 50;
        drawHeaderBar(startX - 10, getHeight() - 10, 120);
        int step = 4;
        for (int i = 0; i < filled / step; i++) {
            int color = blendColor(12255232, 65280, (i << 8) / 100 * step);
            graphics.setColor(color);
            graphics.fillRect(i * step + startX, getHeight() - 15, step, 10);
        }
        // Colour is reset after the bar so later drawing does not inherit the last segment's
        // colour.
        graphics.setColor(16777215);
    }

    public void setPhase(int phase) {
        // Calling again with the same phase does nothing, so calling it every frame does not
        // restart the animation.
        if (phase != this.lastPhase) {
            this.animStartTime = GameScreen.tick;
            this.lastPhase = phase;
            this.animDone = false;
        }
    }

    /**
     * Milliseconds of GameScreen.tick since the current phase began.
     */
    public int getElapsed() {
        return GameScreen.tick - this.animStartTime;
    }

    private void drawSelectionScreen() {
        // The intro text comes from the string table at 177 plus the level's intro index, wrapped
        // to at most three lines of valueFont.
        Coral.Util.ByteStrings introText = Coral.Util.TextTable.strings[177 + level.getIntroTextIndex()];
        valueFont.setAlignment(1);
        valueFont.wrapText(graphics, 20, 80, getWidth() - 40, valueFont.getHeight() * 3, introText.getBytes(), null, 0);
        // The info panel appears only when the level's info entry in column 2 is not -1.
        if (GameData.levelInfo[level.levelIndex][2] != -1) {
            drawInfoPanel();
        }
        drawIntroAnim();
    }

    private void drawInfoPanel() {
        // The text width inside the panel: the panel's screen width minus 20, less 10 px of
        // outline inset and 4 px of padding.
        int width = (getWidth() - 20) - 10 - 4;
        int id = GameData.levelInfo[level.levelIndex][2];
        Coral.Util.ByteStrings text = Coral.Util.TextTable.strings[id + 238];
        int lines = 1;
        int lineH = labelFont.getHeight();
        int textEnd = text.getLength() - 1;
        byte[] bytes = text.getBytes();
        // Measures by wrapping with a null Graphics and adding lines until the wrap reaches the
        // last byte of the text.
        while (labelFont.wrapText(null, 0, 0, width, lines * lineH, bytes, null, 0) < textEnd) {
            lines++;
        }
        int panelH = lineH * lines;
        // The panel sits 25 px above the bottom of the screen, with its text starting one line
        // below the panel's top.
        int panelY = (getHeight() - panelH) - 25;
        drawPanelBox(panelY, panelH);
        labelFont.wrapText(graphics, 15, panelY + lineH, width, panelH, text.getBytes(), null, 0);
    }

    // Points an arrow at the tracked target when it lies outside the screen margins
    private void drawCursorArrows() {
        int direction = -1;
        // Converts the target to screen coordinates; the checks below clamp it into a box 25 px
        // from the left, 50 from the top and 25 or 30 from the right and bottom edges.
        int arrowX = this.targetX - this.camX;
        int arrowY = this.targetY - this.camY;
        int maxX = getWidth() - 5 - 20;
        int maxY = getHeight() - 10 - 20;
        int minX = 25;
        int minY = 50;
        // Each clamp sets a side direction: 0 right, 2 bottom, 4 left and 6 top. A later check
        // overrides an earlier one, and the corner checks then replace them with 1, 3, 5 or 7.
        if (arrowX > maxX) {
            arrowX = maxX;
            direction = 0;
        }
        if (arrowY > maxY) {
            arrowY = maxY;
            direction = 2;
        }
        if (arrowX < minX) {
            arrowX = minX;
            direction = 4;
        }
        if (arrowY < minY) {
            arrowY = minY;
            direction = 6;
        }
        if (arrowY >= maxY && arrowX >= maxX) {
            direction = 1;
        }
        if (arrowY >= maxY && arrowX <= minX) {
            direction = 3;
        }
        if (arrowY <= minY && arrowX <= minX) {
            direction = 5;
        }
        if (arrowY <= minY && arrowX >= maxX) {
            direction = 7;
        }
        if (direction != -1) {
            // The arrow fades with distance: the larger of the x and y offsets is divided by 4 and
            // subtracted from 255, with a floor of 0. For example, an offset of 400 gives 155, and
            // the value then wobbles over time before blending the colour.
            int fade = 255 - (Math.max(Math.abs(this.targetX - this.camX), Math.abs(this.targetY - this.camY)) >> 2);
            if (fade < 0) {
                fade = 0;
            }
            int color = blendColor(16711680, 65280, fade + wobble(0, 60, 20));
            if (level.getMode() != 3) {
                drawIcon(this.graphics, arrowX, arrowY, color, direction);
            }
        }
        // State 10 also draws four fixed icons, 8 to 11, at the middles of the clamp box's sides.
        if (level.getState() == 10) {
            drawIcon(this.graphics, minX, getHeight() >> 1, 65280, 9);
            drawIcon(this.graphics, maxX, getHeight() >> 1, 65280, 8);
            drawIcon(this.graphics, getWidth() >> 1, minY, 65280, 10);
            drawIcon(this.graphics, getWidth() >> 1, maxY, 65280, 11);
        }
    }

    private void drawParticles() {
        particles.render(graphics);
    }

    public void openMenu(int titleId, int y) {
        // Resets the selection to the first item when the list has become shorter than the stored
        // selection, for example when a six-item menu turns into a two-item confirmation.
        if (level.menuSelection > level.menuItems.length - 1) {
            level.menuSelection = 0;
        }
        drawMenu(titleId, level.menuItems, level.menuSelection, y);
    }

    private void showMainMenu() {
        // Builds the pause menu; its item ids are offset by the current settings, so each item
        // shows its setting's state: music 151 or 152, volume 155 plus the level, and vibration
        // 153 or 154.
        if (level.confirmQuit == 0) {
            int[] items = new int[6];
            int count = 0;
            items[count++] = 11;
            // Only game modes 0, 1 and 3 get the extra item 40.
            if (level.gameMode == 0 || level.gameMode == 3 || level.gameMode == 1) {
                items[count++] = 40;
            }
            items[count++] = 151 + (GameScreen.musicEnabled ? 0 : 1);
            items[count++] = 155 + GameScreen.volume;
            items[count++] = 153 + (GameScreen.vibrationEnabled ? 1 : 0);
            items[count++] = 16;
            // Copied into an array of the exact size, because level.menuItems.length is the item
            // count used by openMenu.
            level.menuItems = new int[count];
            System.arraycopy(items, 0, level.menuItems, 0, count);
            openMenu(79, 55);
        } else {
            // While confirmQuit is nonzero, a two-item confirmation titled 14 replaces the pause
            // menu.
            level.menuItems = new int[2];
            level.menuItems[0] = 3;
            level.menuItems[1] = 2;
            openMenu(14, 55);
        }
    }

    /**
     * Starts at 1 and adds one font height until a measuring wrap, with no Graphics, reaches the
     * text's last byte. The result is 1 plus n line heights; for example, a 10 px font and text
     * needing two lines gives 21.
     */
    public static int measureHeight(Coral.Graphics2D.TextRenderer font, int textId, int maxWidth) {
        int height = 1;
        Coral.Util.ByteStrings text = Coral.Util.TextTable.strings[textId];
        while (font.wrapText(null, 0, 0, maxWidth, height, text.getBytes(), null, 0) < text.getLength() - 1) {
            height += font.getHeight();
        }
        return height;
    }

    private void drawTheme() {
        // The theme's animation advances only outside state 9, but it is painted every frame at
        // the current camera.
        if (level.getState() != 9) {
            currentTheme.update(frameDelta);
        }
        currentTheme.paint(this.graphics, this.camX, this.camY);
    }

    private void drawPanelBox(int y, int height) {
        this.graphics.setColor(6834208);
        // Fills a rounded box inset 10 px from each side, then draws a second outline inset a
        // further 5 px inside it.
        this.graphics.fillRoundRect(10, y, (getWidth() - 20), height, 20, 20);
        this.graphics.setColor(11042880);
        this.graphics.drawRoundRect(15, y + 5, (getWidth() - 20) - 10 - 1, height - 10 - 1, 15, 15);
    }

    private void drawHero() {
        // The hero is hidden while a respawn index is set.
        if (level.respawnIndex != -1) return;

        int prevState;
        int angle;
        int flip;
        int facing;
        int screenX;
        int screenY;
        int heroX = level.heroX;
        int heroY = level.heroY;
        screenX = fixedToInt(heroX << 12);
        screenY = fixedToInt(heroY << 12);
        // The angle is brought into 0 to 359, since Java's % keeps the sign of a negative angle.
        angle = level.getAngle() % 360;
        if (angle < 0) angle += 360;
        facing = level.getDirection();
        flip = Sprite.TRANS_NONE;
        if (facing == -1) flip = Sprite.TRANS_MIRROR;
        prevState = this.animState;
        this.frameTimer += this.frameDelta;
        // Advances the frame once for every full 100 ms, keeping the remainder for the next frame.
        while (this.frameTimer > 100) {
            this.frameTimer -= 100;
            this.frameIndex++;
        }
        // The hurt pose is used when 100 to 300 ms have passed since hurtTime, or at any time
        // while stunned.
        boolean justHurt = (level.clock - level.hurtTime < 300 && level.clock - level.hurtTime > 100);
        boolean special = justHurt || level.stunned;
        if (special) {
            this.animState = 6;
            // Hurt or stunned uses row 6 with two frames toggling every 100 ms. When stunned
            // without being hurt, energy below 819 adds 3 to the frame and energy below 1365 uses
            // frame 2; a fresh hurt always shows frame 2.
            this.frameIndex = (this.animTick / 100) % 2;
            if (!justHurt) {
                if (level.energy < 819) this.frameIndex += 3;
                else if (level.energy < 1365) this.frameIndex = 2;
            } else {
                this.frameIndex = 2;
            }
        } else if (level.jumping || level.bouncing) {
            this.animState = 3;
            this.frameIndex = this.animTick / 200;
            flip = Sprite.TRANS_NONE;
        } else if (level.getState() == 6 || level.getState() == 13 || (level.entities.activeCount == 0 && level.getStateTime() < 2000 && level.getState() == 2)) {
            this.animState = 5;
        } else if (level.entities.activeCount == 0 && level.getContactTime() > 300) {
            this.animState = 2;
        } else if (level.getState() == 4) {
            this.animState = 4;
            this.frameIndex = this.animTick / 200;
        } else {
            // While running (state 1), the frames cycle every 100 ms and are mirrored in index
            // when facing left. Otherwise the frame comes from the angle in 60-degree steps,
            // giving frames 0 to 5.
            if (this.animState == 1) {
                this.frameIndex = (this.animTick / 100) % 8;
                if (facing == -1) {
                    if (level.steerMode == 2) flip = Sprite.TRANS_NONE;
                    this.frameIndex = 8 - this.frameIndex;
                }
            } else {
                this.frameIndex = angle / 60;
            }
            // The row switches between running (above speed 60) and idle (below 30) only when the
            // frame is on a multiple of 8; any other leftover row falls back to idle.
            if (level.getSpeed() > 60 && this.frameIndex % 8 == 0) {
                this.animState = 1;
            } else if (level.getSpeed() < 30 && this.frameIndex % 8 == 0) {
                this.animState = 0;
            } else if (this.animState != 1 && this.animState != 0) {
                this.animState = 0;
            }
        }
        // A change of row restarts it from its first frame.
        if (prevState != this.animState) {
            this.frameIndex = 0;
        }
        // Each animation state owns a row of 8 frames. For example, state 3 with frameIndex 10
        // draws frame 2 + 24 = 26.
        int frame = Math.abs(this.frameIndex % 8) + this.animState * 8;
        // Steer mode 2, idle and facing left shifts the sprite 2 px to the left.
        if (level.steerMode == 2 && this.animState == 0 && facing == -1) {
            heroSprite.drawFrameAt(this.graphics, screenX - 2, screenY, frame, flip);
        } else {
            heroSprite.drawFrameAt(this.graphics, screenX, screenY, frame, flip);
        }
        if (special) {
            Image image = this.currentAvatar.getImage();
            int col1 = 4;
            int col2 = 4;

            // When hurt or stunned, two 34 by 17 regions from column 4 of the avatar image are
            // drawn 17 px to each side above the hero.
            this.graphics.drawRegion(image, col1 * 34, 0, 34, 17, Sprite.TRANS_NONE, screenX - 17, screenY - 17, Graphics.HCENTER | Graphics.VCENTER);
            this.graphics.drawRegion(image, col2 * 34, 0, 34, 17, Sprite.TRANS_NONE, screenX + 17, screenY - 17, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Otherwise the avatar frame comes from the angle in 23-degree steps: 0 degrees gives
            // frame 16 and 359 gives frame 1.
            int frame2 = 16 - angle / 23;
            this.currentAvatar.drawFrame(this.graphics, screenX, screenY, frame2);
        }
    }

    private void drawDottedLine(int x1, int y1, int x2, int y2, int length, int baseFrame, boolean highlight, int wave) {
        // The number of gaps is the length divided by 10 and rounded up, for example 25 gives 3.
        // The step is in 12-bit fixed point, and one extra marker is added so both end points get
        // one: 4 markers at 0, 1/3, 2/3 and the whole way.
        int count = length / 10;
        if (count * 10 < length) {
            count++;
        }
        if (count <= 0) return;
        int stepX = (x2 - x1 << 12) / count;
        int stepY = (y2 - y1 << 12) / count;
        count++;
        int px = x1 << 12;
        int py = y1 << 12;
        // Highlighted lines use the base frame, and other lines use the frame 7 further on.
        int frameId = highlight ? baseFrame : baseFrame + 7;
        for (int s = 0; s < count; s++) {
            markerSprite.drawFrame(this.graphics, px >> 12, py >> 12, frameId);
            px += stepX;
            py += stepY;
            // With a positive wave, py is scaled by FixedMath.mul with wave + 4096 after each
            // step, so the bend builds up along the line.
            if (wave > 0) {
                py = FixedMath.mul(py, wave + 4096);
            }
        }
    }

    private boolean hasFlag(int value, int mask) {
        // True only when the masked value is positive.
        return (value & mask) > 0;
    }

    public void buildPathIds() {
        int start = 0;
        // Uses the first type-1 object as the start of the chain, or object 0 when there is none.
        int[] types = level.getObjectTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 1) {
                start = i;
                break;
            }
        }
        int cur = start;
        for (int i = 0; i < this.pathIds.length; i++) {
            this.pathIds[i] = cur;
            // Follows links until -1 is returned, after which the remaining slots stay -1; a chain
            // longer than 16 is cut at 16.
            if (cur != -1) cur = level.getLinkedObject(cur);
        }
    }

    private void drawPaths() {
        int[] types = level.getObjectTypes();
        int x;
        int y;
        WorldPoint[] positions = level.getObjectPositions();

        for (int i = 0; i < types.length; i++) {
            x = fixedToInt(positions[i].x);
            y = fixedToInt(positions[i].y);
            int[] data = level.getObjectData(i);
            switch (types[i]) {
                case 2:
                    int flags = data[2];
                    if (hasFlag(flags, 8)) {
                        int group = data[2] >> 8;
                        for (int j = i + 1; j < types.length; j++) {
                            if (j != i && types[j] == 2 && level.getObjectData(j)[2] >> 8 == group) {
                                int partnerX = fixedToInt(positions[j].x);
                                int partnerY = fixedToInt(positions[j].y);
                                drawOutlinedLine(this.graphics, x - 10, y, partnerX - 10, partnerY, 12632256, 8421504);
                                drawOutlinedLine(this.graphics, x + 10, y, partnerX + 10, partnerY, 12632256, 8421504);
                                break;
                            }
                        }
                        break;
                    } else {
                        if (hasFlag(flags, 128)) {
                            int partner = level.getLinkedObject(i);
                            if (partner != -1) {
                                int partnerX = fixedToInt(positions[partner].x);
                                int partnerY = fixedToInt(positions[partner].y);
                                drawOutlinedLine(this.graphics, x, y, partnerX, partnerY, 12632256, 8421504);
                            }
                        }
                        break;
                    }
                case 5:
                    // Type-5 objects in the pathIds chain are skipped, so only objects outside
                    // that chain get a line to their linked object.
                    boolean free = true;
                    for (int k = 0; k < this.pathIds.length; k++) {
                        if (this.pathIds[k] == i) {
                            free = false;
                            break;
                        }
                    }

                    if (free) {
                        int partner = level.getLinkedObject(i);
                        if (partner != -1) {
                            int partnerX = fixedToInt(positions[partner].x);
                            int partnerY = fixedToInt(positions[partner].y);
                            drawOutlinedLine(this.graphics, x, y, partnerX, partnerY, 12632256, 8421504);
                        }
                    }
                    break;
            }
        }
    }

    private boolean isOnScreen(int x, int y, int type, int idx) {
        // Works in screen terms using a 50 px margin around the view; object types not listed
        // below always count as on screen.
        int dx = x - this.camX;
        int dy = y - this.camY;
        switch (type) {
            case 2:
                // Type-2 objects are culled only vertically, and only while data[4] is 0 and the
                // object has not been triggered.
                if (level.getObjectData(idx)[4] == 0 && level.objectTriggered[idx] == 0 && (dy < -50 || dy > height + 50)) {
                    return false;
                }
                break;
            case 3:
            case 4:
            case 6:
            case 11:
            case 12:
            case 15:
                if (dx < -50 || dy < -50 || dx > width + 50 || dy > height + 50) {
                    return false;
                }
                break;
            case 16:
                // Records the type-16 position before the visibility test and then falls through
                // into the type-18 vertical check, so drawCursorArrows still gets the position
                // when the object is culled.
                this.targetX = x;
                this.targetY = y;
            case 18:
                if (dy < -50 || dy > height + 50) {
                    return false;
                }
                break;
        }
        return true;
    }

    private void drawObjects() {
        int[] types = level.getObjectTypes();
        WorldPoint[] positions = level.getObjectPositions();

        // A shared vertical bob from the game time, applied to bubbles, coins and text objects.
        int bob = toPixels(wobbleAt(0, 5, 20, level.gameTime));
        int screenX = 0;
        int screenY = 0;
        int drawn = 0;
        for (int i = 0; i < types.length; i++) {
            boolean visible = level.getObjectVisibility()[i];
            if (visible) {
                screenX = fixedToInt(positions[i].x);
                screenY = fixedToInt(positions[i].y);
                // Objects the level marks invisible skip the on-screen test, so they do not update
                // targetX and targetY.
                visible = isOnScreen(screenX, screenY, types[i], i);
            }
            if (visible) {
                int[] data = level.getObjectData(i);
                drawn++;
                switch (types[i]) {
                    case 2:
                        drawEntity(i, screenX, screenY, data);
                        continue;
                    case 3:
                        // Bubbles, coins and arrows step their animation every 200 ms of animTick.
                        bubbleSprite.drawFrame(this.graphics, screenX, screenY + bob, this.animTick / 200);
                        continue;
                    case 4:
                        coinSprite.drawFrame(this.graphics, screenX, screenY + bob, this.animTick / 200);
                        continue;
                    case 6:
                        // Goals and mines show frame 1 for the first 300 ms of contact, when
                        // nothing is locked or the contact object is the locked one.
                        if (i == level.contactObject && (level.lockedObject == -1 || level.lockedObject == level.contactObject) && level.getContactTime() < 300) {
                            goalSprite.drawFrame(this.graphics, screenX, screenY, 1);

                            continue;
                        }
                        goalSprite.drawFrame(this.graphics, screenX, screenY, 0);
                        continue;
                    case 8:
                        drawDecor(screenX, screenY, data);
                        continue;
                    case 11:
                        if (i == level.contactObject && (level.lockedObject == -1 || level.lockedObject == level.contactObject) && level.getContactTime() < 300) {

                            mineSprite.drawFrame(this.graphics, screenX, screenY, 1);

                            continue;

                        }
                        mineSprite.drawFrame(this.graphics, screenX, screenY, 0);
                        continue;
                    case 12:
                        drawBadge(screenX, screenY, data);
                        continue;
                    case 15:
                        arrowSprite.drawFrame(this.graphics, screenX, screenY, this.animTick / 200);
                        continue;
                    case 16:
                        drawEntityIcons(i, data);
                        continue;
                    case 18:
                        drawChain(i, data);
                        continue;
                    case 19:
                        drawTurnIndicator(i, screenX, screenY);
                        continue;
                    case 20:
                        drawSlotMarker(i);
                        continue;
                    case 21:
                        // Text objects wrap string 249 + data[2] in a box 100 px narrower than the
                        // screen, centred on the object.
                        int barW = getWidth() - 100;
                        Coral.Util.ByteStrings text = Coral.Util.TextTable.strings[249 + data[2]];
                        labelFont.wrapText(graphics, screenX - barW / 2, screenY + bob, barW, 100, text.getBytes(), null, 0);
                        continue;
                }
            }
        }
    }

    private void drawDecor(int x, int y, int[] data) {
    }

    private void drawSlotMarker(int index) {
        // Only linked objects get a line, drawn between the object's point and the one after it,
        // when both exist.
        if (level.getLinkedObject(index) != -1) {
            int slot = level.entities.getPointIndex(index);
            WorldPoint start = level.entities.points[slot];
            WorldPoint end = level.entities.points[slot + 1];
            if (start != null && end != null) {
                int startX = fixedToInt(start.x);
                int startY = fixedToInt(start.y);
                int endX = fixedToInt(end.x);
                int endY = fixedToInt(end.y);
                drawOutlinedLine(this.graphics, startX, startY, endX, endY, 11184810, 5263440);
            }
        }
    }

    private void drawTurnIndicator(int index, int x, int y) {
        int lift = 0;
        // While the hero is in contact with this indicator, the flag starts 7 px up and drops 1 px
        // every 50 ms, for example 5 px at 100 ms contact, reaching 0 at 350 ms.
        if (index == level.contactObject && (level.lockedObject == -1 || level.lockedObject == level.contactObject)) {
            lift = 7 - level.getContactTime() / 50;
            if (lift < 0) lift = 0;
        }
        flagpoleSprite.drawFrame(this.graphics, x, y + 5, 1);
        flagpoleSprite.drawFrame(this.graphics, x, y - lift, 0);
    }

    private void drawBadge(int x, int y, int[] data) {
        int transform = Sprite.TRANS_NONE;
        // data[1] picks a rotation (1 is 180, 2 is 90, 3 is 270) and any other value draws
        // unrotated; data[0] is the frame.
        switch (data[1]) {
            case 1:
                transform = Sprite.TRANS_ROT180;
                break;
            case 2:
                transform = Sprite.TRANS_ROT90;
                break;
            case 3:
                transform = Sprite.TRANS_ROT270;
                break;
        }
        badgeSprite.drawFrameAt(this.graphics, x, y, data[0], transform);
    }

    private void drawChain(int index, int[] data) {
        int slot = level.entities.getPointIndex(index);
        int startX = fixedToInt(level.entities.points[slot].x);
        int startY = fixedToInt(level.entities.points[slot].y);
        int endX = fixedToInt(level.entities.points[slot + 1].x);
        // The phase cycles through 0 to 2 every 100 ms, with the sign of data[0] setting the
        // direction. For example, animTick 250 with data[0] positive gives -2, corrected to 1, so
        // the end frames are 1 and 7 and the middle frame is 4.
        int phase = -(this.animTick * (data[0] > 0 ? 1 : -1) / 100) % 3;
        if (phase < 0) phase += 3;
        int start = 2 - phase;
        int first = start;
        int last = 6 + start;
        int frameW = chainSprite.getFrameWidth(last);
        int x = startX;
        chainSprite.drawFrame(this.graphics, x, startY, first);
        int cx = x + chainSprite.getFrameWidth(first);
        int mid = 3 + (start % 3);
        int midWidth = chainSprite.getFrameWidth(mid);
        // Middle links are repeated until there is no more room before the end piece, which then
        // closes the chain at the current x.
        while (cx < endX - frameW) {
            chainSprite.drawFrame(this.graphics, cx, startY, mid);
            cx += midWidth;
        }
        chainSprite.drawFrame(this.graphics, cx, startY, last);
    }

    private void drawEntityIcons(int index, int[] data) {
        int slot = level.entities.getPointIndex(index);
        int y = fixedToInt(level.entities.points[slot].y) + 4;
        int widthA = data[0];
        int widthB = data[1];
        int half = data[2] >> 1;
        int widthC = half;
        int widthD = data[3];
        int widthE = data[4];
        // Six rows are laid end to end from the point's x. Each start is the previous start plus
        // the previous row's width, and half of data[2] is used for both the third and fourth
        // rows.
        int xBase = level.entities.points[slot].x >> 12;
        int xA = xBase + widthA;
        int xB = xA + widthB;
        int xC = xB + half;
        int xD = xC + widthC;
        int xE = xD + widthD;
        drawRowTiles(xB, y, half, 2);
        drawRowTiles(xA, y, widthB, 1);
        drawRowTiles(xBase, y, widthA, 0);
        drawRowTiles(xC, y, widthC, 3);
        drawRowTiles(xD, y, widthD, 4);
        drawRowTiles(xE, y, widthE, 5);
    }

    private void drawEntity(int index, int x, int y, int[] data) {
        int flags = data[2];
        int kind = -1;
        boolean highlight = false;
        int slot = level.entities.getPointIndex(index);
        int count = level.getSegmentCount(index);
        int wave = 0;
        // An entity with flag 64 activated over a second ago bends its lines by a growing wave.
        // For example, 1400 ms after activation gives (1400 - 1000) / 4 = 100.
        if (level.entities.hasFlag(flags, 64) && level.entities.activationTimes[index] != 0 && level.gameTime - level.entities.activationTimes[index] > 1000) {
            wave = (level.gameTime - level.entities.activationTimes[index] - 1000) / 4;
        }

        for (int s = 0; s < count; s++) {
            // The kind is chosen once on the first segment by flag priority 8, 64, 1, 16, 2, 128,
            // defaulting to 2. The line is highlighted when this entity is the ground object.
            if (kind == -1) {
                kind = 2;
                if (hasFlag(flags, 8)) {
                    kind = 6;
                } else if (hasFlag(flags, 64)) {
                    kind = 5;
                } else if (hasFlag(flags, 1)) {
                    kind = 0;
                } else if (hasFlag(flags, 16)) {
                    kind = 3;
                } else if (hasFlag(flags, 2)) {
                    kind = 4;
                } else if (hasFlag(flags, 128)) {
                    kind = 1;
                }

                highlight = index == level.groundObject;
            }
            drawDottedLine(fixedToInt(level.entities.points[slot].x), fixedToInt(level.entities.points[slot].y),
                    fixedToInt(level.entities.points[slot + 1].x), fixedToInt(level.entities.points[slot + 1].y),
                    fixedToInt((level.getSegmentLength(index, s) << 12) * ((s != 0 || count == 2) ? 1 : 2)),
                    kind, highlight, wave);
            slot++;
        }

        // The shadow is drawn only when at least one segment was drawn and the entity is not
        // bending.
        if (kind != -1 && wave == 0) {
            graphics.drawImage(this.shadowImage, x, y + 4, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawMenu(int titleId, int[] items, int selected, int y) {
        // Publishes the item count for the level's selection handling.
        level.menuItemCount = items.length;
        // The panel is one font line per item plus 20 px of padding, plus the wrapped title height
        // and 4 px when there is a title.
        int height = labelFont.getHeight() * items.length + 20;
        int width = getWidth() - 20 - 10 - 1;
        int titleH = 0;
        if (titleId != -1) {
            titleH = measureHeight(valueFont, titleId, width);
            height += titleH + 4;
        }
        drawPanelBox(y, height);
        int curY = y + 20;
        if (titleId != -1) {
            Coral.Util.ByteStrings text = Coral.Util.TextTable.strings[titleId];
            valueFont.setAlignment(1);
            valueFont.wrapText(graphics, 15, curY, width, titleH, text.getBytes(), null, 0);
            curY += 4 + titleH;
        }
        labelFont.setAlignment(1);
        for (int j = 0; j < items.length; j++) {
            // The selected row is marked with icons 8 and 9 at its left and right; drawTextEntry's
            // return becomes the next row's y.
            if (j == selected) {
                drawIcon(this.graphics, 30, curY, 0, 8);
                drawIcon(this.graphics, getWidth() - 10 - 20, curY, 0, 9);
            }
            curY = labelFont.drawTextEntry(graphics, this.centerX, curY, items[j]);
        }
    }

    private void drawRowTiles(int x, int y, int width, int kind) {
        int startX = toPixels(x);
        int pixelWidth = toPixels(width);
        // Works in pixels: one tile per 16 px, with at least two tiles.
        int tiles = pixelWidth / 16;
        int rem = pixelWidth - (16 * tiles);
        if (tiles < 2) tiles = 2;

        // Kinds 3 to 5 are drawn left to right and mirrored, with one extra tile (two for kind 5)
        // from frame row 5 - kind. They stop once a tile would start past the view's right edge
        // plus 8.
        if (kind > 2) {
            int count = tiles + 1;
            if (kind == 5) count++;
            int frameBase = (3 - kind) + 2;
            for (int t = 0; t < count; t++) {
                int tx = startX + 16 * t;
                if (tx > this.width + camX + 8) return;
                int frame = frameBase * 3;
                // The first tile uses frame offset 2 of its row, middle tiles offset 1 and the
                // last offset 0.
                if (t == 0) frame += 2;
                else if (t != count - 1) frame++;

                stripSprite.drawFrameAt(this.graphics, tx, y, frame, Sprite.TRANS_MIRROR);
            }
        } else {
            // Kinds 0 to 2 are drawn right to left from frame row kind, with kind 0 adding a tile
            // at index -1. They stop once a tile would start left of the view minus 8.
            int first = 0;
            if (kind == 0) first--;
            for (int t = tiles; t >= first; t--) {
                int tx = startX + 16 * t;
                if (tx < camX - 8) return;
                int frame = kind * 3;
                if (t == tiles) frame += 2;
                else if (t != first) frame++;
                stripSprite.drawFrameAt(this.graphics, tx, y, frame, Sprite.TRANS_NONE);
            }
        }
    }

    private void drawHeaderBar(int x, int y, int width) {
        // y is the bar's vertical centre, and the bar is 16 px tall.
        y -= 8;
        // The bar is built from two clipped pieces of frameImage: the image's left part fills all
        // but the last 16 px, then 17 columns from column 112 of the image form the end cap, so
        // one image serves any width.
        this.graphics.setClip(x, y, width - 16, 16);
        this.graphics.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(x + width - 16, y, 17, 16);
        this.graphics.drawImage(frameImage, (x + width - 16) - 112, y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen, otherwise later drawing would be cut to the end
        // cap.
        this.graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void flashTargets() {
        // Spawns two type-0 particles 20 px to each side of the hero and 30 px above it.
        particles.spawnType(level.heroX - 20, level.heroY - 30, 0);
        particles.spawnType(level.heroX + 20, level.heroY - 30, 0);
    }

    public void flashHighlight() {
        particles.spawnType(level.heroX - 20, level.heroY - 20, 4);
    }

    public void updateHover() {
        int x = level.heroX - 17;
        int y = level.heroY - 17;
        // Keeps one type-1 particle moving with the hero while it is alive, and spawns a new one
        // once it has finished.
        if (this.hoverIdx != -1 && particles.active[this.hoverIdx]) {
            if (this.hoverIdx != -1) {
                particles.setStart(this.hoverIdx, x, y);
            }
        } else {
            this.hoverIdx = particles.spawnType(x, y, 1);
        }
    }

    public void markCell(int x, int y) {
        particles.spawnType(x, y, 2);
    }

    public void markCentered(int x, int y) {
        // Moves the position up and left by half the width and height in Enemy.stats[5], so the
        // type-5 particle is centred on the given point.
        int left = x - (Enemy.stats[5][0] >> 1);
        int top = y - (Enemy.stats[5][1] >> 1);
        particles.spawnType(left, top, 5);
    }

    public void updateSelection() {
        // Spawns a type-3 particle 17 px below the hero only when the previous one has finished,
        // so at most one is alive at a time.
        if (lastSelectIdx == -1 || !particles.active[lastSelectIdx]) {
            lastSelectIdx = particles.spawnType(level.heroX, level.heroY + 17, 3);
        }
    }


}
