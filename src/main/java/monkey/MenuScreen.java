/*
 * Runs menus described by rows of menuTable. In each row, column 0 holds the menu id, column 1
 * holds flag bits, and columns 3 to 10 say which keys act and where they lead; from column 11 on,
 * each item takes three ints. Most state is static, so every instance shares the current row, the
 * selection and the saved position. handleKey passes keys to handleInput, which first asks the
 * subclass's checkEntry. It then opens a submenu for a non-negative target or calls selectItem for
 * a negative one. paint runs the redraw hooks only when Coral.Engine.needsRepaint is set, and init
 * must run first.
 */
package monkey;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen implements TextMetrics {
    /**
     * Row index into menuTable, not the menu id; findMenu maps an id to its row.
     */
    protected static int menuIndex;
    /**
     * One-level back position written by enterSubmenu; a second nested enterSubmenu overwrites it.
     */
    protected static int savedIndex;
    protected static int subIndex;
    protected static int pendingAction;
    protected static int savedSubIndex;
    protected Coral.Engine host;
    protected static int[][] menuTable;
    /**
     * Last subIndex for each row, so a reopened menu returns to its previous item unless flag
     * value 4 is set in column 1.
     */
    protected static int[] selectionMemory;
    protected static boolean busy;
    protected static boolean wasSelected;
    protected static int holdTicks;
    protected static int screenWidth;
    protected static int screenHeight;
    protected static int centerX;
    protected static int centerY;
    protected static int cursor;
    public static int lastKey = 0;
    public static int activeIndex;
    /**
     * Must be assigned before fontHeight, measureItem or getBottomY run, because init does not set
     * it.
     */
    public static Coral.Graphics2D.TextRenderer[] fontBank;
    protected static int menuId = 0;

    protected Graphics graphics;
    /**
     * Splash step index. A phaseStart of 0 means the current step has not started yet.
     */
    int phase = 0;
    int phaseStart;

    /**
     * Resets the selection state, gives selectionMemory one slot per row and selects startMenu's
     * row. If no row has that id, row 0 stays current.
     */
    public void init(Coral.Engine host, int startMenu, int[][] menuTable, int handler) {
        this.host = host;
        menuId = startMenu;
        MenuScreen.menuTable = menuTable;
        cursor = 0;
        pendingAction = -1;
        activeIndex = 0;

        selectionMemory = new int[menuTable.length];

        screenWidth = host.getWidth();
        screenHeight = host.getHeight();

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        subIndex = 0;
        menuIndex = 0;
        findMenu(startMenu);
    }

    /**
     * The mode bit is read after handleInput, so it comes from whichever menu is current after the
     * key.
     */
    public void handleKey(int keyCode) {
        handleInput(keyCode);

        if (getMenuMode() == 1) {
            Coral.Engine.needsRepaint = true;
        }
    }

    abstract void selectItem(int id);

    abstract void onRefresh();

    protected void onLoad() {
    }

    protected void paintLabels() {
    }

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The lifecycle runs only when a repaint was requested, in this order: onShow, onLoad,
     * paintLabels, onRefresh. The flag is then cleared.
     */
    public void paint(Graphics graphics) {
        setGraphics(graphics);

        if (Coral.Engine.needsRepaint) {
            onShow();
            runLifecycle();

            // Cleared after the hooks have run, so a repaint request made inside them is cleared
            // too.
            Coral.Engine.needsRepaint = false;
        }
    }

    public void onShow() {
    }

    private void runLifecycle() {
        onLoad();
        paintLabels();
        onRefresh();
    }

    public int fontHeight(int font) {
        return fontBank[font].getHeight();
    }

    public int measureItem(Coral.Util.ByteStrings text) {
        return fontBank[activeIndex].measureText(text.getBytes());
    }

    /**
     * Items start at column 11 with three ints each, so field 1 of item 2 is column 11 + 1 + 6 =
     * 18. Field 1 is the item's target, which handleInput reads as entry[12 + subIndex * 3].
     */
    public final int getItemValue(int field) {
        return menuTable[menuIndex][11 + field + subIndex * 3];
    }

    public final int getMenuMode() {
        return menuTable[menuIndex][1] & 1;
    }

    private void saveState() {
        savedIndex = menuIndex;
        savedSubIndex = subIndex;
    }

    private void restoreState() {
        menuIndex = savedIndex;
        subIndex = savedSubIndex;
    }

    public void enterSubmenu(int menuId) {
        saveState();
        openMenu(menuId);
    }

    /**
     * Saves the current item for the old row before switching. If menuId has no row, findMenu
     * leaves the row unchanged and the same menu reopens. Flag value 4 sends the selection to item
     * 0 instead of the remembered item.
     */
    public final void openMenu(int menuId) {
        selectionMemory[menuIndex] = subIndex;

        findMenu(menuId);

        if ((menuTable[menuIndex][1] & 4) == 0) {
            subIndex = selectionMemory[menuIndex];
        } else {
            subIndex = 0;
        }

        holdTicks = 0;

        busy = false;
        wasSelected = false;

        holdTicks = 0;

        Coral.Engine.needsRepaint = true;
    }

    private void onMenuReset() {
    }

    public final int getMargin() {
        return 4;
    }

    public final int getBottomPad() {
        return 0;
    }

    /**
     * Call once per frame until it returns true. Each phase fills the screen with colors[phase]
     * for delay * 1000 GameScreen ticks. Phase 0 also draws rids[0] and phase 1 draws /logo.png;
     * later phases show only the color. When a phase ends, its resource is released and the fade
     * reset, and after the last phase all rids are released. colors needs one entry for each rid.
     */
    public boolean playSplash(long[] rids, int[] colors, int delay) {
        Coral.Engine.needsRepaint = true;

        if (phaseStart == 0) {
            phaseStart = GameScreen.tick;
        }

        if (GameScreen.tick < phaseStart + delay * 1000) {
            graphics.setColor(colors[phase]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            Image image = null;

            if (phase == 0) {
                image = Coral.Engine.resources.loadImage(rids[phase]);
            } else if (phase == 1) {
                // If the logo cannot be loaded, this phase shows only its color.
                try {
                    image = Image.createImage("/logo.png");
                } catch (Throwable e) {
                }
            }

            if (image != null) {
                graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            Coral.Engine.resources.release(rids[phase]);

            phase++;
            Display2.resetFade();

            if (phase >= rids.length) {
                Coral.Engine.resources.releaseAll(rids);

                return true;
            }

            phaseStart = GameScreen.tick;
        }

        return false;
    }

    /**
     * Draws the prompt once per repaint request. It shows a bordered rounded square holding two
     * discs joined by bars, drawn dark first and then white two pixels up and left, with the
     * question centred below and the two answers in the bottom corners. Returns 1 for key bits 16
     * or 256, 0 for bit 512 and -1 otherwise, and clears pressedKey and keyReady when it returns 0
     * or 1.
     */
    public int handleDialog(int lastKey) {
        int ret = -1;

        if (Coral.Engine.needsRepaint) {
            Coral.Engine.needsRepaint = false;

            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            int fontHeight = font.getHeight();

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            int x = centerX - 32;
            int y = centerY - 48;

            graphics.setColor(0x505050);
            graphics.fillRoundRect(x - 1, y - 1, 66, 66, 16, 16);
            graphics.setColor(0xFFFFFF);
            graphics.fillRoundRect(x, y, 64, 64, 16, 16);
            graphics.setColor(0x58B4);
            graphics.fillRoundRect(x + 2, y + 2, 60, 60, 16, 16);

            graphics.setColor(0x505050);
            y += 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);

            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);

            graphics.setColor(0xFFFFFF);
            x -= 2;
            y -= 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);

            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);

            y += 72;

            graphics.setFont(font);
            graphics.setColor(0x000000);

            int textWidth = graphics.getFont().stringWidth("啟動聲音?");

            graphics.drawString("啟動聲音?", Coral.Engine.getScreenWidth() - textWidth >> 1, y, 0);

            y = screenHeight - fontHeight - getBottomPad();

            graphics.setColor(0x000000);
            graphics.drawString("是", getLabelPad("是"), y, 0);
            graphics.drawString("否", getRightAlignX("否"), y, 0);
        }

        if ((lastKey & 16) == 16 || (lastKey & 256) == 256) {
            Coral.Engine.pressedKey = 0;
            Coral.Engine.keyReady = 0;

            ret = 1;
        } else if ((lastKey & 512) == 512) {
            Coral.Engine.pressedKey = 0;
            Coral.Engine.keyReady = 0;

            ret = 0;
        }

        return ret;
    }

    public final int getBottomY() {
        return screenHeight - getBottomPad() - fontHeight(0);
    }

    public final int getIconX(int textId) {
        return getMargin();
    }

    /**
     * Right-aligns string textId from TextTable in the activeIndex font, 4 pixels from the edge.
     */
    public final int getRightX(int textId) {
        return screenWidth - measureItem(Coral.Util.TextTable.strings[textId]) - getMargin();
    }

    public final int getLabelPad(String label) {
        return getMargin();
    }

    /**
     * Uses the Graphics' current font, so it must be called after setFont, as handleDialog does.
     * With a 176-pixel screen and a 12-pixel label it returns 176 - 12 - 4 = 160.
     */
    public final int getRightAlignX(String label) {
        return screenWidth - graphics.getFont().stringWidth(label) - getMargin();
    }

    /**
     * Linear search for the first row whose column 0 equals id. menuIndex is left untouched when
     * no row matches.
     */
    private boolean findMenu(int id) {
        boolean found = false;

        int count = menuTable.length;

        for (int i = 0; i < count; i++) {
            if (menuTable[i][0] == id) {
                menuIndex = i;
                found = true;

                break;
            }
        }

        return found;
    }

    /**
     * Gate supplied by the subclass: returning false drops the key without clearing keyReady.
     */
    abstract boolean checkEntry(int keyCode, int[] row);

    /**
     * Non-negative ids are menu ids, opened as submenus with the back position saved. Negative ids
     * are actions passed to selectItem.
     */
    private void activate(int id) {
        if (id >= 0)
            enterSubmenu(id);
        else
            selectItem(id);

        onMenuReset();

        pendingAction = -1;
    }

    /**
     * Acts only when keyReady is 1 and clears it after any such key. Bit 16 is tried first, then
     * 256, then 512. On a menu whose column 10 is 4, a press with bit 16 therefore falls through
     * to the other checks.
     */
    private void handleInput(int keyCode) {
        int[] entry = menuTable[menuIndex];

        if (!checkEntry(keyCode, entry)) {
            return;
        }

        if (Coral.Engine.keyReady == 1) {
            if ((keyCode & 16) == 16 & (menuTable[menuIndex][10] != 4)) {
                // If column 8 is nonzero, select goes to the current item's target; otherwise it
                // goes to column 4's target, if one is set.
                if (entry[8] != 0)
                    activate(entry[12 + subIndex * 3]);
                else if (entry[4] != 0)
                    activate(entry[4]);
            } else if ((keyCode & 256) == 256) {
                // Column 3 enables this key, and column 4's fixed target takes priority over the
                // current item's target.
                if (entry[3] != 0) {
                    if (entry[4] != 0)
                        activate(entry[4]);
                    else
                        activate(entry[12 + subIndex * 3]);
                }
            } else if ((keyCode & 512) == 512 && entry[5] != 0) {
                // Column 5 enables back, and column 6 gives a fixed target. Without a fixed
                // target, the position saved by the last enterSubmenu is restored and
                // selectionMemory is not consulted.
                if (entry[6] != 0)
                    activate(entry[6]);
                else {
                    restoreState();
                    Coral.Engine.needsRepaint = true;

                    onMenuReset();
                }
            }
            Coral.Engine.keyReady = 0;
        }
    }
}
