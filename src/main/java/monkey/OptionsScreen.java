/*
 * Runs a carousel-style options and level menu on top of MenuScreen, reading its layout from the
 * int row returned by currentRow(). In that row, index 0 is the row's action code, 2 is the title,
 * 3 and 5 are the side labels, 8 is the item count, 9 is the paint/navigation mode, and item
 * triples start at 11. checkEntry moves subIndex on key input and previews toggles live.
 * selectItem receives a negative action code and either calls enterSubmenu, which rebuilds
 * itemIcons for the new row, or calls GameScreen to start levels, change audio, or store scores.
 * onRefresh then paints according to row[9]; paintCarousel places five cells on an arc and
 * paintCell picks their icons and badges. Timing state (startTick, lastInputTick, slideDirection)
 * and the pathStack/pathDepth steps are shared between input and painting.
 */
package monkey;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Coral.Graphics2D.SpriteSheet;
import Coral.Graphics2D.TextRenderer;
import Coral.Util.ByteStrings;

public class OptionsScreen extends MenuScreen
    implements TextMetrics
{

    /**
     * findIconGroup turns an item id into the index of the group that lists it, and that index is
     * the frame drawn from iconSprites. Both ids in a pair share one frame; for example 82 and 160
     * both map to group 4.
     */
    private static final int[][] iconGroups = {
        {
            64
        }, {
            65
        }, {
            66
        }, {
            67
        }, {
            82, 160
        }, {
            81, 161
        }, {
            155
        }, {
            156
        }, {
            157
        }, {
            158, 162
        }, {
            113
        }, {
            28
        }, {
            103
        }, {
            2, 23
        }, {
            3, 22
        }, {
            29
        }, {
            31
        }, {
            123
        }, {
            18
        }, {
            6
        }, {
            19, 74
        }, {
            12
        }, {
            122, 83
        }, {
            27
        }, {
            32
        }, {
            33
        }, {
            34
        }, {
            47
        }, {
            36, 37
        }
    };
    /**
     * Maps a carousel position to a level offset inside a group; indexFor(i, false) reads it
     * forward and findIndex inverts it. For example, position 5 gives offset 6 and position 10
     * gives offset 5. Its 15 entries set itemCount on -33 and -1 rows.
     */
    public static final int tableOrder[] = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 
        5, 11, 12, 13, 14
    };
    /**
     * Read by indexFor(i, true). In the -19 action, group 3 starts at stepOffsets[0], which is 11,
     * instead of canvas.groupStart.
     */
    public static final int stepOffsets[] = {
        11, 12, 13, 14, 26, 27, 28, 29, 41, 42, 
        43, 44
    };
    public static final int colorValues[] = {
        3182808, 6340752, 16293936, 15757376, 14698616, 11026528
    };
    /**
     * The key-bit sequence trackCheatCode follows: step i needs the pressed key code to contain
     * keyMasks[i]. After all nine steps match in a row, canvas.finished is set.
     */
    public static final int keyMasks[] = {
        1, 1, 2, 2, 4, 8, 4, 8, 256
    };
    /**
     * Text ids for the totals page, indexed by page position j. The value shown beside each label
     * comes from canvas.totals[pageOrder[j]].
     */
    public static final int totalLabels[] = {
        105, 107, 166, 106, 108, 167, 168, 169
    };
    /**
     * Order in which canvas.totals entries appear on the totals page. paintScores shows five of
     * them from pageStart, so pageStart can range from 0 to 3.
     */
    public static final int pageOrder[] = {
        0, 2, 5, 1, 3, 8, 6, 7
    };
    /**
     * In each entry, index 8 holds a count and as many triples follow from index 11. For example,
     * the first entry has count 7 and seven triples, from (27, -28, 0) to (174, -11, 0).
     */
    public static final int menuRows[][] = {
        {
            -16, 1, 16, 7, -27, 6, -8, 0, 7, -9, 
            2, 27, -28, 0, 28, -23, 0, 19, -21, 0, 
            12, -4, 0, 18, -17, 0, 6, -8, 0, 174, 
            -11, 0
        }, {
            -28, 1, 46, 7, -27, 5, -16, 0, 4, -9, 
            2, 29, -25, 0, 31, -37, 0, 123, -20, 0, 
            74, -22, 0
        }, {
            -23, 1, 104, 0, -12, 5, -16, 0, 5, -6, 
            2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 
            37, -23, 0, 103, -23, 0
        }, {
            -21, 1, 19, 0, -12, 5, -32, 0, 0, -8, 
            2
        }, {
            -4, 1, 12, 114, -12, 5, -32, 0, 0, -8, 
            2
        }, {
            -17, 1, 18, 7, -16, 5, -16, 0, 0, -1, 
            2
        }, {
            -8, 1, 55, 7, -27, 5, -16, 0, 2, -9, 
            2, 3, -16, 0, 2, -34, 0
        }, {
            -26, 1, 61, 7, -26, 122, -30, 0, 0, -7, 
            2
        }, {
            -38, 1, 109, 4, -38, 5, -17, 0, 2, -9, 
            2, 3, -17, 0, 2, -38, 0
        }, {
            -24, 1, 111, 4, -17, 5, -17, 0, 4, -2, 
            2, 155, -24, 0, 156, -24, 0, 157, -24, 0, 
            158, -24, 0
        }, {
            -35, 1, 112, 4, -17, 5, -17, 0, 4, -2, 
            2, 155, -35, 0, 156, -35, 0, 157, -35, 0, 
            158, -35, 0
        }, {
            -25, 1, 115, 7, -29, 5, -28, 0, 4, -5, 
            2, 116, -29, 0, 117, -29, 0, 118, -29, 0, 
            119, -29, 0
        }, {
            -29, 1, 39, 7, -33, 5, -25, 0, 3, -4, 
            2, 32, -33, 0, 33, -33, 0, 34, -33, 0
        }, {
            -33, 1, 40, 7, -10, 5, -29, 0, 0, -3, 
            2
        }, {
            -13, 1, 164, 7, -27, 5, -33, 0, 2, -9, 
            2, 2, -13, 0, 3, -33, 0
        }, {
            -22, 1, 63, 7, -27, 5, -28, 0, 4, -9, 
            2, 64, -31, 0, 65, -31, 0, 66, -31, 0, 
            67, -31, 0
        }, {
            -31, 1, 115, 7, -27, 5, -22, 0, 4, -5, 
            2, 116, -15, 0, 117, -15, 0, 118, -15, 0, 
            119, -15, 0
        }, {
            -37, 1, 63, 7, -9, 5, -28, 0, 4, -9, 
            2, 64, -9, 0, 65, -9, 0, 66, -9, 0, 
            67, -9, 0
        }, {
            -5, 1, 39, 7, -19, 5, -9, 0, 4, -4, 
            2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 
            37, -19, 0
        }, {
            -6, 1, 75, 76, -19, 6, -16, 0, 2, -9, 
            2, 76, -19, 0, 77, -5, 0
        }, {
            -9, 1, 115, 7, -5, 5, -37, 0, 4, -5, 
            2, 116, -5, 0, 117, -5, 0, 118, -5, 0, 
            119, -5, 0
        }, {
            -40, 1, 115, 7, -36, 5, -20, 0, 4, -5, 
            2, 116, -36, 0, 117, -36, 0, 118, -36, 0, 
            119, -36, 0
        }, {
            -20, 1, 63, 7, -40, 5, -28, 0, 4, -9, 
            2, 64, -40, 0, 65, -40, 0, 66, -40, 0, 
            67, -40, 0
        }, {
            -14, 1, 113, 4, -14, 5, -17, 0, 2, -2, 
            2, 23, -14, 0, 22, -14, 0
        }, {
            -2, 1, 159, 4, -2, 5, -17, 0, 4, -2, 
            2, 155, -2, 0, 156, -2, 0, 157, -2, 0, 
            158, -2, 0
        }, {
            -7, 1, 160, 4, -7, 5, -17, 0, 2, -2, 
            2, 82, -7, 0, 161, -7, 0
        }, {
            -3, 1, 18, 7, -27, 5, -16, 0, 4, -1, 
            2, 160, -7, 0, 162, -2, 0, 83, -38, 0, 
            113, -14, 0
        }, {
            -39, 1, 18, 7, -27, 5, -16, 0, 3, -1, 
            2, 162, -2, 0, 83, -38, 0, 113, -14, 0
        }, {
            -18, 1, 18, 7, -27, 5, -16, 0, 4, -1, 
            2, 82, -24, 0, 81, -35, 0, 83, -38, 0, 
            113, -14, 0
        }, {
            -36, 1, 39, 7, -1, 5, -40, 0, 3, -4, 
            2, 32, -1, 0, 33, -1, 0, 34, -1, 0
        }, {
            -1, 1, 40, 7, -10, 5, -36, 0, 0, -3, 
            2
        }, {
            -11, 1, 14, 7, -27, 5, -16, 0, 2, -9, 
            2, 3, -16, 0, 2, -11, 0
        }
    };
    /**
     * Two-column sheet. paintCell draws frame 1 behind the active cell and frame 0 behind the
     * others.
     */
    private SpriteSheet cellSprites;
    /**
     * Frame index comes from itemIcons or from fixed frames 24 to 28 on level rows.
     */
    private SpriteSheet iconSprites;
    /**
     * Used only on rows whose row[9] is -5, where the frame number is the item number itself.
     */
    private SpriteSheet valueSprites;
    private Image headerImage;
    private Image titleImage;
    /**
     * Game host used for audio, vibration, progress checks, saved scores and level starts.
     */
    private GameScreen canvas;
    /**
     * paintLabels clears this on -8 rows so the left label does not overlap the scrolled text.
     * checkEntry sets it again on any other row.
     */
    boolean showLeftLabel;
    /**
     * -1 until a group is chosen. Used with canvas.groupStart to turn a carousel position into an
     * absolute level number.
     */
    private int selectedGroup;
    private int selectedLevel;
    private int selectedCharacter;
    /**
     * Reset when a different row is entered. elapsedTicks grows from here, and paintCarousel uses
     * it to open the arc radius from 0.
     */
    private int startTick;
    /**
     * -1 after moving to the next item, 1 after moving back, 0 when idle. The sign sets which way
     * paintCarousel eases the arc during the 100 ticks after a move.
     */
    private int slideDirection;
    private int lastInputTick;
    /**
     * Name being typed: created with 7 bytes on the first paintNameSlot. Slot nameLength holds the
     * letter under the cursor, and a 0 ends the name.
     */
    public byte nameBuffer[];
    private int nameLength;
    private int cheatProgress;
    /**
     * Value returned by the last wrapText call. handleScrollKeys and paintScroll compare it with
     * the string length to tell whether the current entry has more text to show.
     */
    private int scrollResult;
    /**
     * Offset into the current text entry where wrapping starts.
     */
    private int scrollOffset;
    /**
     * Text table index of the current title. The body is at cursorIndex + 1, so valid values step
     * by 2 from cursorHome while staying below cursorLimit.
     */
    private int cursorIndex;
    private int cursorLimit;
    private int cursorHome;
    /**
     * Holds the subIndex chosen at each step of a multi-step choice; pathLength is its size and
     * pathDepth is the current step. Its first entry is passed to startLevelWithMode as the second
     * argument.
     */
    public static int pathStack[];
    private int pathLength;
    public int pathDepth;
    /**
     * Frame index for each item of the current row, rebuilt by enterSubmenu from row[11 + 3*i]
     * through findIconGroup.
     */
    private int itemIcons[];
    private int itemCount;
    /**
     * Stack of (scrollOffset, cursorIndex) pairs that lets the back key in handleScrollKeys return
     * to earlier pages; it has room for 64 entries.
     */
    private int history[][];
    private int historyDepth;
    /**
     * Values saved on entering the music, vibration and volume rows, so the -17 action can undo
     * the live previews made by applyAction.
     */
    boolean savedMusic;
    boolean savedVibration;
    int savedVolume;
    /**
     * First pageOrder position shown on the totals page. checkEntry clamps it to 0 through
     * pageOrder.length - 5.
     */
    int pageStart;
    public static int playerIndex;
    public static final int rowIconSet[] = {
        20, 110
    };
    public static final int rowIconSetAlt[] = {
        115, 115
    };
    public static final int toggleValues[] = {
        0, 1
    };
    public static int palette[] = {
        9751292, 0, 16777215, 16711680
    };

    /**
     * Starts with no group, level or character chosen (-1). It also allocates the 64-entry scroll
     * history; sprites and fonts wait for init.
     */
    public OptionsScreen(GameScreen screen)
    {
        showLeftLabel = true;
        selectedGroup = -1;
        selectedLevel = -1;
        selectedCharacter = -1;
        cheatProgress = 0;
        itemCount = 0;
        history = new int[64][2];
        nameLength = 0;
        canvas = screen;
    }

    private int elapsedTicks()
    {
        return GameScreen.tick - startTick;
    }

    /**
     * Ticks since the last accepted move. A gap above 1000 is treated as stale: lastInputTick is
     * moved to now and 0 is returned, so after tick 5000 with a last input at 3500 the result is
     * 0, not 1500.
     */
    private int idleTicks()
    {
        int idle = Math.abs(GameScreen.tick - lastInputTick);
        if(idle > 1000)
        {
            lastInputTick = GameScreen.tick;
            idle = 0;
        }
        return idle;
    }

    /**
     * Must run before any painting, since the paint methods use fontBank, the three sprite sheets
     * and both images set here. fontBank[0] draws body text and labels, and fontBank[1] draws
     * titles.
     */
    public void init()
    {
        fontBank = new TextRenderer[2];
        fontBank[0] = Display2.labelFont;
        fontBank[1] = Display2.valueFont;
        startTick = GameScreen.tick;
        cellSprites = new SpriteSheet();
        cellSprites.setGridColumns(Coral.Engine.resources.loadImage(1019460138148568L), 2);
        valueSprites = new SpriteSheet();
        valueSprites.setGridColumns(Coral.Engine.resources.loadImage(1173168642570510L), 4);
        iconSprites = Coral.Engine.resources.getSprite(1123911271276984L);
        headerImage = Coral.Engine.resources.loadImage(1110889332111798L);
        titleImage = Coral.Engine.resources.loadImage(1114951846347630L);
        GameData.prepare();
    }

    private int[] currentRow()
    {
        return menuTable[menuIndex];
    }

    /**
     * Reads field idx of the triple under the cursor; for example, subIndex 2 and idx 1 read
     * row[18].
     */
    private int rowValue(int idx)
    {
        return menuTable[menuIndex][11 + 3 * subIndex + idx];
    }

    private boolean canStart(int offset, int level)
    {
        // offset is the level's offset within its group. Offsets of 11 and above pass only while
        // the world is not open, and never for 14. Offsets below 11 pass except 5. Offsets 5 and 14
        // pass once the level is played. canvas.finished lets everything through.
        boolean lateOpen = offset >= 11 && !canvas.isWorldOpen() && offset != 14;
        boolean earlyOpen = offset < 11 && offset != 5;
        // For example, offset 14 with the world closed and the level played: lateOpen is false
        // because the offset is 14 and earlyOpen is false, but specialOpen holds, so the level can
        // start.
        boolean specialOpen = (offset == 5 && canvas.isLevelPlayed(level)) || (offset == 14 && !canvas.isWorldOpen());
        specialOpen = specialOpen && canvas.isLevelPlayed(level);
        return lateOpen || earlyOpen || specialOpen || canvas.finished;
    }

    /**
     * Plays a sound, then branches on the action code. Many branches end in enterSubmenu, which
     * moves to the row for that code, while others change settings or start a level through
     * canvas.
     */
    protected void selectItem(int action)
    {
        int row[] = currentRow();
        int rowOp = row[0];
        // Rows painted as value sprites (row[9] == -5) play the sound numbered subIndex + 1 unless
        // one of the four back actions is pressed. Other rows play sound 5, except for -23 chosen
        // on a -23 row.
        if(row[9] == -5 && action != -28 && action != -37 && action != -20 && action != -22)
            canvas.playSfx(subIndex + 1);
        else
        if(action != -23 || rowOp != -23)
            canvas.playSfx(5);
        switch(action)
        {
            case -40:
            case -31:
            case -9:
                // From rows other than -36 and -5, this opens a new multi-step choice with
                // subIndex + 1 steps and resets the group and level. From -36 or -5, it returns
                // into the step at pathDepth and puts its earlier choice back under the cursor.
                if(rowOp != -36 && rowOp != -5)
                {
                    pathLength = subIndex + 1;
                    pathStack = new int[pathLength];
                    enterSubmenu(action);
                    selectedGroup = 0;
                    selectedLevel = 0;
                    break;
                }
                enterSubmenu(action);
                subIndex = pathStack[pathDepth];
                break;

            case -38:
                if(rowOp == -38)
                {
                    // Clears progress with argument false, saves it at once, then returns to the
                    // -3 row.
                    canvas.resetProgress(false);
                    canvas.saveProgress();
                    resetAfterKey();
                } else
                {
                    enterSubmenu(action);
                }
                break;

            case -37:
            case -22:
            case -20:
                // In demo mode, these three back actions do nothing.
                if(Coral.Engine.demoMode)
                    break;
                if(rowOp == -40 || rowOp == -9 || rowOp == -31)
                {
                    // On a step row, back moves one step earlier and restores that step's choice.
                    // Stepping back past the first step leaves for the action's row with both
                    // indexes at 0.
                    pathDepth--;
                    if(pathDepth < 0)
                    {
                        enterSubmenu(action);
                        pathDepth = subIndex = 0;
                        break;
                    }
                    startTick = GameScreen.tick;
                    subIndex = pathStack[pathDepth];
                    break;
                }
                // -22 only opens its row when canvas.canContinue() is false; when it is true, this
                // case does nothing.
                if(action == -22 && !canvas.canContinue())
                {
                    enterSubmenu(action);
                    break;
                }
                if(action != -22)
                    enterSubmenu(action);
                break;

            case -36:
            case -15:
            case -5:
                // Records the current choice for this step; -1 rows skip the record. This branch
                // relies on pathStack having been sized by the -40/-31/-9 branch.
                if(rowOp != -1)
                    pathStack[pathDepth] = subIndex;
                pathDepth++;
                // Once every step is chosen, -15 starts a level in mode 4 from pathStack[0]. Any
                // other action opens its row and steps back to the last step, keeping that step's
                // choice only if the row did not change.
                if(pathDepth == pathLength)
                {
                    if(action != -15)
                    {
                        enterSubmenu(action);
                        pathDepth--;
                        subIndex = rowOp != action ? 0 : pathStack[pathDepth];
                        break;
                    }
                    pathDepth = 0;
                    canvas.startLevelWithMode(0, pathStack[0], 4);
                }
                // After a normal step, the next step starts at its first item with the arc
                // animation restarted.
                startTick = GameScreen.tick;
                subIndex = 0;
                break;

            case -34: // exit
                canvas.shutdown();
                break;

            case -33:
            case -1:
                // From the -13 row, this goes back to the level carousel and uses findIndex to
                // place the cursor on the previously chosen level.
                if(rowOp == -13)
                {
                    enterSubmenu(action);
                    subIndex = findIndex(selectedLevel, selectedGroup);
                    break;
                }
                selectedGroup = subIndex;
                // The group is opened only when canAfford returns false; switchTheme then changes
                // the background to match that group.
                if(!canvas.canAfford(selectedGroup))
                {
                    Display2.switchTheme(screenWidth, screenHeight, selectedGroup, false);
                    enterSubmenu(action);
                }
                break;

            case -30: // delete char
                // Clears the slot under the cursor and moves back one letter, stopping at 0.
                nameBuffer[nameLength] = 0;
                nameLength--;
                if(nameLength < 0)
                    nameLength = 0;
                break;

            case -29:
                if(Coral.Engine.demoMode)
                {
                    // In demo mode, a -25 row accepts only the first character (subIndex 0). Other
                    // rows proceed as usual.
                    if(rowOp == -25)
                    {
                        if(subIndex <= 0)
                        {
                            selectedCharacter = subIndex;
                            enterSubmenu(action);
                        }
                        break;
                    }
                    enterSubmenu(action);
                    break;
                }
                if(rowOp == -25)
                    selectedCharacter = subIndex;
                enterSubmenu(action);
                break;

            case -27:
                // Uses the second int of the selected triple as a new action code and handles it
                // recursively; for subIndex 1 this reads row[15].
                selectItem(rowValue(1));
                break;

            case -26: // input name
                nameLength++;
                // A name is finished after a sixth press or when the end item 37 is chosen.
                // nameLength is then held at 5, so together with the terminator it stays inside
                // the 7-byte buffer.
                if(nameLength >= 6 || subIndex == 37)
                {
                    nameLength = 5;
                    enterSubmenu(-23);
                    // Stores the typed name with the score in the current score table, then shows
                    // that table.
                    canvas.insertHighScore(GameData.scoreTable, GameData.lastScore, nameBuffer);
                    subIndex = GameData.scoreTable;
                    canvas.saveProgress();
                }
                break;

            case -21:
                // Scroll pages for this action run from text 224 while below 237, so titles 224,
                // 226, and so on up to 236 can be shown.
                cursorHome = 224;
                cursorLimit = 237;
                cursorIndex = cursorHome;
                resetCursor();
                enterSubmenu(action);
                break;

            case -19:
                selectedGroup = subIndex;
                if(!canvas.canAfford(subIndex))
                {
                    // The level is started in mode 2 only when canAfford returns false, at the
                    // group's first level, or at offset 11 for group 3.
                    int groupStart = canvas.groupStart(selectedGroup);
                    if(subIndex == 3)
                        groupStart = stepOffsets[0];
                    subIndex = 0;
                    canvas.startLevelWithMode(groupStart, pathStack[0], 2);
                }
                break;

            case -17: // toggle back
                if(rowOp == -7)
                {
                    // Each branch restores the value saved when its row was entered. This undoes
                    // whatever applyAction previewed while the user browsed, and audio is
                    // restarted or stopped to match.
                    GameScreen.musicEnabled = savedMusic;
                    if(!GameScreen.musicEnabled)
                        canvas.stopAudio();
                    else
                        canvas.playIntro();
                } else
                if(rowOp == -14)
                    GameScreen.vibrationEnabled = savedVibration;
                else
                if(rowOp == -2)
                {
                    canvas.setVolume(savedVolume);
                    canvas.stopAudio();
                    canvas.playIntro();
                }
                resetAfterKey();
                break;

            case -14: // toggle vibration
                if(rowOp == -14)
                {
                    // Entry 0 switches vibration on; the 500 vibration lets the user feel the new
                    // setting before returning to the -3 row.
                    GameScreen.vibrationEnabled = subIndex == 0;
                    canvas.vibrate(500);
                    resetAfterKey();
                } else
                {
                    enterSubmenu(action);
                    // savedVibration keeps the vibration flag so -17 can undo a change. Entry 0 means on
                    // and 1 means off.
                    savedVibration = GameScreen.vibrationEnabled;
                    subIndex = GameScreen.vibrationEnabled ? 0 : 1;
                }
                break;

            case -13: // start level
                subIndex = 0;
                // Starts the level chosen earlier with the chosen character, using mode 1.
                canvas.startLevelWithMode(selectedLevel, selectedCharacter, 1);
                break;

            case -11:
                // On the -11 row, entry 1 opens Coral.Engine.moreGamesUrl instead of changing
                // rows.
                if(rowOp == -11 && subIndex == 1)
                    canvas.monkey.requestUrl(Coral.Engine.moreGamesUrl);
                else
                    enterSubmenu(action);
                break;

            case -10: // start level
                try
                {
                    GameData.lastScore = 0;
                    // Turns the carousel position into an offset through tableOrder, then into an
                    // absolute level. For example, group start 30 and subIndex 10 give offset 5
                    // and level 35.
                    int levelOffset = indexFor(subIndex, false);
                    selectedLevel = canvas.groupStart(selectedGroup) + levelOffset;
                    // In demo mode, offsets 3 and above do nothing.
                    boolean fullVersionOnly = Coral.Engine.demoMode && levelOffset >= 3;
                    if(!fullVersionOnly)
                    {
                        // A level already played, chosen from a row other than -1, goes first to
                        // the -13 row, whose -13 action later starts it.
                        if(canvas.isLevelPlayed(selectedLevel) && rowOp != -1)
                        {
                            enterSubmenu(-13);
                            break;
                        }
                        if(canStart(levelOffset, selectedLevel))
                        {
                            subIndex = 0;
                            // -1 rows start in mode 3 with pathStack[0]; other rows start in mode
                            // 0 with the chosen character.
                            if(rowOp == -1)
                            {
                                canvas.startLevelWithMode(selectedLevel, pathStack[0], 3);
                                break;
                            }
                            canvas.startLevelWithMode(selectedLevel, selectedCharacter, 0);
                        }
                    }
                }
                catch(Throwable t)
                {
                    // Any Throwable from the lookups or level start is printed and ends this case.
                    t.printStackTrace();
                }
                break;

            case -7: // toggle music
                if(rowOp == -7)
                {
                    // Entry 0 means music on. The audio restarts or stops so the choice takes
                    // effect at once.
                    canvas.setMusicEnabled(subIndex == 0);
                    if(!GameScreen.musicEnabled)
                        canvas.stopAudio();
                    else
                        canvas.playIntro();
                    resetAfterKey();
                } else
                {
                    // Entering the music row puts the cursor on the current state: entry 0 for on,
                    // entry 1 for off.
                    enterSubmenu(action);
                    // savedMusic keeps the music flag, and -17 restores it from here.
                    savedMusic = GameScreen.musicEnabled;
                    subIndex = GameScreen.musicEnabled ? 0 : 1;
                }
                break;

            case -4:
                // Only title 222 and its body at 223 are in range here, so the scroll view pages
                // within one text entry.
                cursorHome = 222;
                cursorLimit = 223;
                cursorIndex = cursorHome;
                resetCursor();
                enterSubmenu(action);
                break;

            case -2:
                if(rowOp == -2)
                {
                    // subIndex is the volume value itself, and the audio restarts so the
                    // change takes effect.
                    canvas.setVolume(subIndex);
                    canvas.stopAudio();
                    canvas.playIntro();
                    resetAfterKey();
                } else
                {
                    enterSubmenu(action);
                    // The current volume is saved for -17 and also used as the starting cursor
                    // position.
                    savedVolume = GameScreen.volume;
                    subIndex = GameScreen.volume;
                }
                break;

            default:
                enterSubmenu(action);
                break;
        }
    }

    private void resetAfterKey()
    {
        // Returns to the row for action -3.
        enterSubmenu(-3);
    }

    private void resetCursor()
    {
        // Starts scrolling from the first page of cursorHome with an empty back history. Callers
        // set cursorHome and cursorLimit before calling this.
        scrollOffset = scrollResult = historyDepth = 0;
        cursorIndex = cursorHome;
    }

    public void enterSubmenu(int action)
    {
        // The timer and cursor are reset only when the action differs from the current row's code,
        // so re-entering the same row keeps its position.
        if(currentRow()[0] != action)
        {
            startTick = GameScreen.tick;
            subIndex = 0;
        }
        super.enterSubmenu(action);
        // The row is read again after the superclass call, so the icon list is built for the row
        // in effect afterward.
        int row[] = currentRow();
        // On the name row with a buffer already present, the cursor starts on the end item 37.
        if(action == -26 && nameBuffer != null)
            subIndex = 37;
        // row[8] is the item count. Each item takes three ints starting at row[11], and the first
        // of each triple picks the icon through iconGroups.
        int count = row[8];
        itemIcons = new int[count];
        for(int i = 0; i < count; i++)
        {
            int icon = row[11 + i * 3];
            itemIcons[i] = findIconGroup(icon);
        }

    }

    /**
     * Runs key handling for a row. It returns false after it moved the cursor or handled scroll
     * keys, and true when it left the input alone: no items, input arriving too soon, key 256 or
     * 512 held, or no left/right move.
     */
    protected boolean checkEntry(int keyCode, int row[])
    {
        trackCheatCode(keyCode);
        // needsRedraw is raised only when the engine reports pending repaints or repaintDone is
        // set; repaintDone is then consumed.
        canvas.needsRedraw = false;
        if(Coral.Engine.repaintCount > 0 || canvas.repaintDone)
        {
            canvas.needsRedraw = true;
            canvas.repaintDone = false;
        }
        itemCount = row[8];
        int navAction = row[9];
        int rowOp = row[0];
        if(navAction != -8)
            showLeftLabel = true;
        switch(navAction)
        {
            case -8: // show letters
                handleScrollKeys();
                return false;

            case -7:
                // The name row has 38 items: 26 letters, 10 digits, a space (36) and an end marker
                // (37); see letterFor.
                itemCount = 38;
                break;

            case -6:
                if(subIndex == 4)
                {
                    // On the totals page (subIndex 4), key 1 or key 2 on a fresh press pages
                    // pageStart by one; the result is clamped to 0 through 3.
                    if(Coral.Engine.keyReady == 1)
                        if(GameScreen.isKeyHeld(1) && !GameScreen.isKeyHeld(5) && !GameScreen.isKeyHeld(9))
                            pageStart--;
                        else
                        if(GameScreen.isKeyHeld(2) && !GameScreen.isKeyHeld(6) && !GameScreen.isKeyHeld(10))
                            pageStart++;
                    if(pageStart < 0)
                    {
                        pageStart = 0;
                        break;
                    }
                    if(pageStart > pageOrder.length - 5)
                        pageStart = pageOrder.length - 5;
                    break;
                }
                pageStart = 0;
                break;

            case -5: // limited to 4
                itemCount = 4;
                break;

            case -3:
                // Level carousels get one item per tableOrder entry. Other -3 rows instead let
                // keys 1 and 2 step selectedLevel.
                if(rowOp == -33 || rowOp == -1)
                    itemCount = tableOrder.length;
                else
                if(Coral.Engine.keyReady == 1)
                {
                    if(GameScreen.isKeyHeld(1))
                        selectedLevel--;
                    else
                    if(GameScreen.isKeyHeld(2))
                        selectedLevel++;
                }
                break;
        }
        // Without the extra item, -16 rows lose their last item; paintItem and paintCell drop it
        // too.
        if(rowOp == -16 && !Coral.Engine.extraItemEnabled)
            itemCount--;
        if(itemCount == 0)
            return true;
        // Input rate gate. With keyReady 1 (a fresh press), more than 100 idle ticks are needed.
        // With keyReady 0 (after a move), more than 250 are needed, which sets the repeat rate.
        // Any other keyReady value blocks input here.
        if(Coral.Engine.keyReady != 1 && (idleTicks() <= 250 || Coral.Engine.keyReady != 0) || idleTicks() <= 100)
            return true;
        if(GameScreen.isKeyHeld(256))
            return true;
        if(GameScreen.isKeyHeld(512))
            return true;
        int last = subIndex;
        // Key 8 moves forward. The name row wraps from the last item to 0. Other rows stop at the
        // last item without setting a slide, so with 4 items, pressing at 3 stays at 3 with no
        // animation.
        if(GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(10) && !GameScreen.isKeyHeld(9))
        {
            subIndex++;
            if(rowOp == -26)
            {
                if(subIndex > itemCount - 1)
                    subIndex = 0;
                slideDirection = -1;
                lastInputTick = GameScreen.tick;
            } else
            if(subIndex > itemCount - 1)
                subIndex = itemCount - 1;
            else
            {
                slideDirection = -1;
                lastInputTick = GameScreen.tick;
            }
            Coral.Engine.keyReady = 0;
        } else
        if(!GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(6) || GameScreen.isKeyHeld(5))
        {
            slideDirection = 0;
            lastInputTick = GameScreen.tick;
            return true;
        } else
        {
            // Key 4 moves back, wrapping to the last item on the name row and stopping at 0
            // elsewhere.
            subIndex--;
            if(rowOp == -26)
            {
                if(subIndex < 0)
                    subIndex = itemCount - 1;
                lastInputTick = GameScreen.tick;
                slideDirection = 1;
            } else
            if(subIndex < 0)
                subIndex = 0;
            else
            {
                slideDirection = 1;
                lastInputTick = GameScreen.tick;
            }
            Coral.Engine.keyReady = 0;
        }
        // Applies the new cursor value to the live setting, so music, vibration and volume can be
        // heard or felt while browsing.
        applyAction(rowOp);
        // On an actual change, the music row's audio is brought in line with the flag and the move
        // sound plays.
        if(subIndex != last)
        {
            if(rowOp == -7)
                if(!GameScreen.musicEnabled)
                    canvas.stopAudio();
                else
                    canvas.playIntro();
            canvas.playSfx(5);
        }
        return false;
    }

    /**
     * Preview step for the three settings rows; nothing is saved here, and -17 can put the saved
     * values back.
     */
    private void applyAction(int action)
    {
        switch(action)
        {
            case -14: 
                GameScreen.vibrationEnabled = subIndex == 0;
                canvas.vibrate(500);
                break;

            case -7: // toggle music
                canvas.setMusicEnabled(subIndex == 0);
                break;

            case -2:
                canvas.setVolume(subIndex);
                canvas.stopAudio();
                canvas.playIntro();
                break;

            default:
                break;
        }
    }

    private void handleScrollKeys()
    {
        // Key 512 leaves the text view for the -16 row.
        if(GameScreen.isKeyHeld(512))
        {
            enterSubmenu(-16);
            Coral.Engine.keyReady = 0;
            return;
        }
        // The body text is entry cursorIndex + 1, and the title (paintLabels) is entry
        // cursorIndex, so the cursor moves by 2.
        ByteStrings str = Coral.Util.TextTable.strings[cursorIndex + 1];
        if(Coral.Engine.keyReady == 1 && idleTicks() > 100)
        {
            if(GameScreen.isKeyHeld(8) && !GameScreen.isKeyHeld(10) && !GameScreen.isKeyHeld(9))
            {
                lastInputTick = GameScreen.tick;
                // The position is pushed before advancing, but only while a later title is still
                // in range, so back can return to it.
                if(cursorIndex < cursorLimit - 2)
                {
                    history[historyDepth][0] = scrollOffset;
                    history[historyDepth][1] = cursorIndex;
                    historyDepth++;
                }
                // If the last wrap stopped before the end of the text, the next page continues
                // from there. If it reached the end and another title fits below cursorLimit, the
                // view moves on 2 entries and starts from the top.
                if(scrollResult != str.getLength())
                    scrollOffset = scrollResult;
                if(str.getLength() == scrollResult && cursorIndex + 2 < cursorLimit)
                {
                    cursorIndex += 2;
                    scrollOffset = 0;
                }
                str = Coral.Util.TextTable.strings[cursorIndex + 1];
                // Same wrap arguments as paintScroll except for the graphics, so scrollResult is
                // updated for the new page right after the key.
                scrollResult = fontBank[0].wrapText(null, 20, 53, canvas.getWidth() - 40, 260, str.getBytes(), null, scrollOffset);
            } else
            if(GameScreen.isKeyHeld(4) && !GameScreen.isKeyHeld(5) && !GameScreen.isKeyHeld(6))
            {
                lastInputTick = GameScreen.tick;
                // Back pops the saved position. An empty history leaves the view unchanged.
                if(historyDepth > 0)
                {
                    historyDepth--;
                    scrollOffset = history[historyDepth][0];
                    cursorIndex = history[historyDepth][1];
                }
            }
        }
        Coral.Engine.keyReady = 0;
    }

    private void trackCheatCode(int code)
    {
        if(Coral.Engine.demoMode)
            return;
        // Only fresh presses count. A press without the required bit resets the sequence to its
        // start, and matching continues only while canvas.finished is false.
        if(!canvas.finished && Coral.Engine.keyReady == 1)
            if((code & keyMasks[cheatProgress]) > 0)
            {
                cheatProgress++;
                if(cheatProgress > keyMasks.length - 1)
                    canvas.finished = true;
            } else
            {
                cheatProgress = 0;
            }
    }

    /**
     * Returns the position of the group holding textId. Values in no group fall back to group 0.
     */
    private int findIconGroup(int textId)
    {
        // For example, textId 160 returns 4; an id listed nowhere returns 0, which draws group 0's
        // frame.
        for(int i = 0; i < iconGroups.length; i++)
        {
            for(int j = 0; j < iconGroups[i].length; j++)
                if(iconGroups[i][j] == textId)
                    return i;

        }

        return 0;
    }

    protected void onLoad()
    {
    }

    public void onShow()
    {
        // Draws the animated theme background. It does nothing until graphics exists, and any
        // Throwable while painting is printed and ignored.
        if(graphics == null)
            return;
        try
        {
            // The x offset swings around 500 as Display2.wobble changes.
            int dx = Display2.wobble(0, 250, 1) + 500;
            Display2.currentTheme.update((int)Coral.Engine.elapsedTime);
            Display2.currentTheme.paint(graphics, canvas.frameCount, dx);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    protected void paintLabels()
    {
        int[] row = currentRow();
        int navAction = row[9];
        
        int titleText = row[2];
        if (titleText != 0) {
            TextRenderer font = fontBank[1];
            int drawX = screenWidth >> 1;
            int drawY = 2;
            int alignment = Graphics.HCENTER | Graphics.TOP;
            
            // 1. 标题背景图片总是绘制的
            graphics.drawImage(titleImage, drawX, drawY, alignment);
            
            // 2. 确定要绘制的文本 ID
            if (navAction == -8) {
                titleText = cursorIndex;
                showLeftLabel = false;
            } else {
                showLeftLabel = true;
            }
            
            // 3. 绘制标题文本
            font.setAlignment(1);
            // The title is centered horizontally at half the title image's height, over the image
            // drawn above.
            font.drawTextEntry(graphics, drawX, titleImage.getHeight() / 2, titleText);
        }
        // The left label comes from row[3] and is hidden while showLeftLabel is false. The right
        // label comes from row[5]; both are drawn at getBottomY.
        int label = row[3];
        if (label != 0 && showLeftLabel)
        {
        	fontBank[0].setAlignment(0);
            fontBank[0].drawTextEntry(graphics, getIconX(label), getBottomY(), label);
        }
        label = row[5];
        if (label != 0)
        {
        	fontBank[0].setAlignment(0);
            fontBank[0].drawTextEntry(graphics, getRightX(label), getBottomY(), label);
        }

    }


    /**
     * Chooses a painter from row[9]. Whatever the mode, a note (text 129) is added at the bottom
     * once canvas.finished is set.
     */
    protected void onRefresh()
    {
        int row[] = currentRow();
        int navAction = row[9];
        int rowOp = row[0];
        switch(navAction)
        {
            case -8: // show letters
                paintScroll();
                break;

            case -7:
                paintNameSlot();
                break;

            case -6:
                // The totals/score row paints a five-item carousel, then the score list or totals
                // page for the selected item.
                paintCarousel(row[8], Coral.Util.TextTable.strings[getItemValue(0)].getBytes(), subIndex, 110, 60);
                paintScores();
                break;

            case -5: // limited to 4
                paintText(4, Coral.Util.TextTable.strings[getItemValue(0)].getBytes(), subIndex);
                // Step rows also show which step is current (text 124 + pathDepth) followed by
                // text 128.
                if(rowOp == -9 || rowOp == -40 || rowOp == -31)
                {
                    TextRenderer f = fontBank[0];
                    int y = f.drawTextEntry(graphics, canvas.getWidth() >> 1, 160, 124 + pathDepth);
                    f.drawTextEntry(graphics, canvas.getWidth() >> 1, y, 128);
                }
                break;

            case -4: // show text and extra info
                paintItem(row);
                int y = 180;
                // When canAfford returns true, text 172 is shown. Otherwise, on -29 rows, text 102
                // and the summed best scores for the item are shown.
                if(canvas.canAfford(subIndex))
                {
                    fontBank[0].drawTextEntry(graphics, screenWidth >> 1, y, 172);
                } else
                if(rowOp == -29)
                {
                    y = fontBank[0].drawTextEntry(graphics, screenWidth >> 1, y, 102);
                    fontBank[0].drawNumber(graphics, screenWidth >> 1, y, canvas.sumBestScores(subIndex), 7);
                }
                break;

            case -3:
                paintInfo();
                break;

            default:
                paintItem(row);
                if(rowOp == -28)
                {
                    // Text under each of the four items of a -28 row. The last entry depends on
                    // canContinue, and subIndex is expected to stay below 4 here.
                    int textIds[] = {
                        170, 171, 171, canvas.canContinue() ? 172 : 171
                    };
                    fontBank[0].drawTextEntry(graphics, screenWidth >> 1, 180, textIds[subIndex]);
                }
                break;
        }
        if(canvas.finished)
        {
            fontBank[0].setAlignment(1);
            fontBank[0].drawTextEntry(graphics, canvas.getWidth() >> 1, canvas.getHeight() - 20, 129);
        }
    }

    private void paintScroll()
    {
        ByteStrings str = Coral.Util.TextTable.strings[cursorIndex + 1];
        try
        {
            // Draws the current page starting at scrollOffset and keeps wrapText's result for the
            // next key press. A Throwable while drawing is ignored, and the arrows below are still
            // drawn.
            scrollResult = fontBank[0].wrapText(graphics, 20, 53, canvas.getWidth() - 40, 260, str.getBytes(), null, scrollOffset);
        }
        catch(Throwable f) { }
        // The left arrow appears once the view has moved past the very first page of cursorHome.
        if(cursorIndex > cursorHome || cursorIndex == cursorHome && scrollOffset != 0)
            Display2.drawIcon(graphics, 10, canvas.getViewHeight() / 2, 0, 9);
        int length = str.getLength();
        // The right arrow appears when a later title fits below cursorLimit or when the current
        // entry still has text past scrollResult.
        if(cursorIndex + 2 < cursorLimit || cursorIndex + 2 == cursorHome && scrollResult <= length - 1 || cursorIndex + 1 == cursorLimit && scrollResult < length)
            Display2.drawIcon(graphics, canvas.getWidth() - 10, canvas.getViewHeight() / 2, 0, 8);
    }

    private int indexFor(int index, boolean rest)
    {
        if(rest)
            return stepOffsets[index];
        else
            return tableOrder[index];
    }

    /**
     * Inverse of tableOrder for a level inside a group. For example, groupStart + 5 gives offset 5
     * and position 10. It returns -1 when the offset is not listed.
     */
    private int findIndex(int level, int group)
    {
        int offset = level - canvas.groupStart(group);
        for(int i = 0; i < tableOrder.length; i++)
            if(tableOrder[i] == offset)
                return i;

        return -1;
    }

    private void paintInfo()
    {
        int action = currentRow()[0];
        TextRenderer f = fontBank[0];
        if(action == -33 || action == -1)
        {
            // Titles are indexed by absolute level: 177 plus the group start plus the tableOrder
            // offset.
            int offset = indexFor(subIndex, false), level = offset;
            if(action == -33 || action == -1)
                level += canvas.groupStart(selectedGroup);
            ByteStrings titlestr = Coral.Util.TextTable.strings[177 + level];
            paintCarousel(itemCount, titlestr.getBytes(), subIndex, 110, 60);
            f.setAlignment(1);
            int y = 180;
            // Same lock rule paintCell uses for its lock badge. A locked level shows text 172,
            // followed by 36 unless the offset is 5 or demo mode is on.
            if((subIndex > 10 && canvas.isWorldOpen()) || ((offset == 5 || offset == 14) && !canvas.isLevelPlayed(level) && !canvas.finished) || (Coral.Engine.demoMode && level >= 3))
            {
                y = f.drawTextEntry(graphics, screenWidth >> 1, y, 172);
                if(offset != 5 && !Coral.Engine.demoMode)
                    f.drawTextEntry(graphics, screenWidth >> 1, y, 36);
            } else
            if(action == -33)
            {
                // Level carousels on -33 rows show the best score; -1 rows show the best time.
                y = f.drawTextEntry(graphics, screenWidth >> 1, y, 176);
                f.drawNumber(graphics, screenWidth >> 1, y, canvas.levelBestScores[level], 6);
            } else
            if(canvas.levelBestTimes[level] == 0)
            {
                // Drawn instead of a time when levelBestTimes for the level is 0.
                f.drawText(graphics, screenWidth >> 1, y, new byte[] {
                    45, 45, 58, 45, 45, 46, 45, 45, 0
                });
            } else
            {
                Display2.drawTimeMs(f, graphics, screenWidth >> 1, y, canvas.levelBestTimes[level]);
            }
        }
    }

    private void paintScores()
    {
        TextRenderer f = fontBank[0];
        f.setAlignment(0);
        // Items 0 to 3 list the saved high scores of that type, names on the left and scores on
        // the right. Rows stop being drawn once y nears the bottom.
        if(subIndex != 4)
        {
            int type = subIndex;
            int y = 160;
            for(int j = 0; j < canvas.highScores[type].length; j++)
            {
                if(y < canvas.getHeight() - 2 * Coral.Graphics2D.TextRenderer.font.getHeight())
                {
                    f.setAlignment(0);
                    f.drawText(graphics, 40, y, canvas.highScoreNames[type][j]);
                    f.setAlignment(2);
                    y = f.drawNumber(graphics, canvas.getWidth() - 40, y, canvas.highScores[type][j], 6);
                }
            }

        } else
        {
            int y = 160;
            // Item 4 shows five totals from pageStart. Positions 0 to 2 are drawn as times and the
            // rest as plain numbers.
            for(int j = pageStart; j < pageStart + 5; j++)
            {
                int i = pageOrder[j];
                int value = canvas.totals[i];
                if(y < canvas.getHeight() - 2 * Coral.Graphics2D.TextRenderer.font.getHeight())
                {
                    f.setAlignment(0);
                    f.drawTextEntry(graphics, 10, y, totalLabels[j]);
                    f.setAlignment(2);
                    if(j < 3)
                        y = Display2.drawTimeHms(f, graphics, canvas.getWidth() - 10, y, value);
                    else
                        y = f.drawNumber(graphics, canvas.getWidth() - 10, y, value, 4);
                }
            }

            // Arrows show when there are totals before or after the visible five.
            if(pageStart != 0)
                Display2.drawIcon(graphics, screenWidth >> 1, 160, 0, 10);
            if(pageStart + 5 != pageOrder.length)
                Display2.drawIcon(graphics, screenWidth >> 1, y + 1, 0, 11);
        }
    }

    private byte letterFor(int id)
    {
        // Maps 0 to 25 to ASCII A to Z, 26 to 35 to digits 0 to 9, and 36 or more to a space. For
        // example, id 27 gives 49, the digit 1.
        return id >= 26 ? (id >= 36 ? 32 : (byte) (id + 48 + -26)) : (byte) (id + 65);
    }

    private void paintNameSlot()
    {
        if(nameBuffer == null)
        {
            nameBuffer = new byte[7];
            nameLength = 0;
        }
        // The slot under the cursor shows the letter being considered. Choosing the end item
        // writes 0 there, which ends the name.
        nameBuffer[nameLength] = subIndex != 37 ? letterFor(subIndex) : 0;
        paintText(38, nameBuffer, subIndex);
        TextRenderer f = fontBank[0];
        // Text 124 + playerIndex, with entry 61 underneath, is drawn below the name.
        int y = f.drawTextEntry(graphics, centerX, 160, 124 + OptionsScreen.playerIndex);
        f.drawTextEntry(graphics, centerX, y, 61);
    }

    private void paintCell(int x, int y, boolean active, int item)
    {

        int row[] = currentRow();
        int navAction = row[9];
        int rowOp = row[0];
        // The background frame is drawn for every slot; item -1 means an empty slot with no
        // content.
        cellSprites.drawFrame(graphics, x, y, active ? 1 : 0);
        if(item == -1)
            return;
        if(rowOp == -16 && !Coral.Engine.extraItemEnabled && item == 6)
            return;
        // Value rows bob the active sprite with wobble. In demo mode, every item from 1 on gets a
        // lock badge.
        if(navAction == -5)
        {
            int dy = -5;
            if(active)
                dy = Display2.wobble(0, 6, 20);
            dy -= 3;
            valueSprites.drawFrame(graphics, x, y + dy, item);
            if (Coral.Engine.demoMode && item >= 1)
                paintBadge(x, y, false, -1);
        } else
        if(rowOp != -33 && rowOp != -1)
        {
            int index = 0;
            // Items covered by itemIcons draw their icon. Any later items can only occur on the
            // name page, where the letter itself is drawn.
            if(itemIcons.length > 0 && item < itemIcons.length)
            {
                index = itemIcons[item];
                iconSprites.drawFrame(graphics, x, y, index);
                boolean demoLocked = (Coral.Engine.demoMode && (index == 17 || index == 16));
                // Group icons 24 to 26 carry their group number at top left, and a lock badge when
                // canAfford returns true for that group.
                if(index >= 24 && index <= 26)
                {
                    paintBadge(x, y, true, (index - 24) + 1);
                    if(canvas.canAfford(index - 24))
                        paintBadge(x, y, false, -1);
                } else
                if(rowOp != -16)
                {
                    if((index == 20 && canvas.canContinue()) || demoLocked )
                        paintBadge(x, y, false, -1);
                    if((index == 28 && canvas.isWorldOpen()) || demoLocked)
                        paintBadge(x, y, false, -1);
                }
            } else
            {
            	// Input Name letter 
                fontBank[0].setAlignment(1);
                if(item != 37)
                    fontBank[0].drawText(graphics, x, y - 5, new byte[] {
                        letterFor(item), 0
                    });
                else
                    fontBank[0].drawTextEntry(graphics, x, y - 5, 4);
            }
        } else
        {
            // Level cells use frame 27 for offsets 5 and 14, frame 28 for other offsets from 11
            // on, and otherwise the selected group's icon with the position number.
            int offset = indexFor(item, false);
            if(offset == 5 || offset == 14)
                iconSprites.drawFrame(graphics, x, y, 27);
            else
            if(offset >= 11)
            {
                iconSprites.drawFrame(graphics, x, y, 28);
            } else
            {
                iconSprites.drawFrame(graphics, x, y, 24 + selectedGroup);
                paintBadge(x, y, true, item + 1);
            }

            int level = canvas.groupStart(selectedGroup) + indexFor(item, false);
            // A played level gets the -2 badge on -33 rows. An unplayed level gets a lock when
            // paintInfo's lock rule holds.
            if(canvas.isLevelPlayed(level) && (!Coral.Engine.demoMode || item < 3))
            {
                if(rowOp == -33)
                    paintBadge(x, y, false, -2);
            } else 
            if((canvas.isWorldOpen() && item > 10 && offset != 14) || (((offset == 5 || offset == 14) && !canvas.isLevelPlayed(level) && !canvas.finished)) || (Coral.Engine.demoMode && item >= 3))
                paintBadge(x, y, false, -1);
        }
    }

    /**
     * top puts the badge 14 px left of the cell centre, otherwise 14 px right. A number of 0 or
     * more draws digits, -1 draws icon 12 lower down, and -2 draws icon 13.
     */
    private void paintBadge(int x, int y, boolean top, int number)
    {
        int dx = top ? -14 : 14;
        if(number >= 0)
            fontBank[0].drawNumber(graphics, x + dx, y - 5, number, 0);
        else
        if(number == -1)
            Display2.drawIcon(graphics, x + dx, (y - 5) + 10, 0, 12);
        else
        if(number == -2)
        {
       		Display2.drawIcon(graphics, x + dx, y - 5, 0, 13);
        }
    }

    private void paintItem(int row[])
    {
        if(row[8] > 0)
        {
            int count = row[8];
            int op = row[0];
            // The item count drops by one on -16 rows without the extra item, matching checkEntry.
            // The caption is the first field of the selected triple.
            if(!Coral.Engine.extraItemEnabled && op == -16)
                count--;
            paintText(count, Coral.Util.TextTable.strings[getItemValue(0)].getBytes(), subIndex);
        }
    }

    private void paintText(int count, byte text[], int index)
    {
        paintCarousel(count, text, index, 110, 60);
    }

    /**
     * Lays out slots index - 2 to index + 2 on a circle centred at the bottom middle of the
     * screen. Fixed-point sin and cos are scaled by radius and shifted 12 bits, and the radius
     * grows by one per two ticks up to 210.
     */
    private void paintCarousel(int count, byte text[], int index, int top, int y)
    {
        if(count <= 0)
            return;
        paintBackground(top);
		int rowOp = currentRow()[0];
        int step = 1838; // angle step between items
        int c = (index + 1) * step;
        int angle = 0;
        if(idleTicks() < 100 && slideDirection != 0)
            angle = (FixedMath.mul(step, ((100 - idleTicks() << 12) / 100)) * -slideDirection) >> 4096;
        angle -= c;
        int baseY = canvas.getHeight() - 0;
        int radius = Math.min(elapsedTicks() / 2, 210); // radius limit
        angle -= 6434;
        int first = index - 2;
        angle += first * step;
        for(int slot = first; slot < first + 5; slot++)
        {
			angle += step;
            int cx = ((canvas.getWidth() >> 1) + ((FixedMath.cos(angle) * radius) >> 12)) 
            							+ 0;
            int cy = (baseY + ((FixedMath.sin(angle) * radius) >> 12));
            int item = slot % count;
            // Java's % keeps the sign, so slots before 0 come out negative. The name page remaps
            // slot -1 to the end item 37 and -2 to the space 36; with index 0 the slots show 36,
            // 37, 0, 1, 2.
            if(rowOp == -26) {
            	// Name page
            	item = slot % count;
            	if (slot == -1) item = 37;
            	else if (slot > itemCount) item = slot - count;
            	else if (slot == -2) item = 36;
            } else if(slot >= count || slot < 0) item = -1;
            paintCell(cx, cy, slot % count == index, item);
        }

		// Arrows are drawn only while the arc is at rest. The name page always shows both because
		// it wraps.
		if(slideDirection == 0)
        {
            if(index < count - 1 || rowOp == -26)
                Display2.drawIcon(graphics, (canvas.getWidth() >> 1) + 35, 110, 0, 8);
            if(index > 0 || rowOp == -26)
                Display2.drawIcon(graphics, (canvas.getWidth() >> 1) - 35, 110, 0, 9);
        }
        fontBank[0].setAlignment(1);
        fontBank[0].drawText(graphics, canvas.getWidth() >> 1, y, text);
    }

    private void paintBackground(int top)
    {
        // The header image is placed 30 px above the arc's top value.
        graphics.drawImage(headerImage, 0, top - 30, Graphics.TOP | Graphics.LEFT);
    }

	}
