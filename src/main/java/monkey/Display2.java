/*
 * Static drawing helpers for MIDP Graphics. 12-bit fixed-point values become pixels, a sine of the
 * game clock gives small wobbles, and RGB colors are blended into gradient bands. drawIcon needs
 * initFonts to have filled the shared sprite sheet first. drawFadeOverlay reads the shared
 * fadeAlpha and steps it toward 0 on each call until resetFade starts over. switchTheme keeps one
 * Scene in currentTheme, and the three time formatters all overwrite one byte buffer.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

public class Display2 implements TextMetrics {
    protected Enemy particles;

    public static final byte[] dirOffsets = { 0, 1, 0, -1, -1, 0, 1, 0, 0, 0 };

    protected int width;
    protected int height;

    public LevelData level;
    public static Scene currentTheme;
    // text and sprite resources
    public static Coral.Graphics2D.TextRenderer valueFont;
    public static Coral.Graphics2D.TextRenderer labelFont;
    public static Coral.Graphics2D.SpriteSheet sprites;

    /**
     * Each drawFadeOverlay call takes 16 off, so a fade lasts 16 calls: 255 - 16 * 15 = 15, and
     * the next step gives -1, which clamps to 0.
     */
    protected static int fadeAlpha = 255;

    /**
     * All three time formatters overwrite this buffer, so it holds only the latest text.
     */
    static byte[] timeBuffer = new byte[10];

    /**
     * The arithmetic shift floors, so 20480 gives 5 and -1 gives -1. The * 4 >> 2 step gives back
     * the same value, since x >> 12 fits in 20 bits.
     */
    public static final int fixedToInt(int x) {
        return (x >> 12) * 4 >> 2;
    }

    /**
     * Returns x unchanged while x << 12 fits in an int, that is from -2^19 to 2^19 - 1; 7 goes to
     * 28672 and back to 7.
     */
    public static final int toPixels(int x) {
        return fixedToInt(x << 12);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public void initParticles() {
        particles = new Enemy(100);
    }

    public void onClose() {
    }

    public static void initFonts() {
        // sprite sheet

        sprites = new Coral.Graphics2D.SpriteSheet();

        sprites.setGridColumns(Coral.Engine.resources.loadImage(822991466988984L), 14);

        // text renderers

        labelFont = new Coral.Graphics2D.TextRenderer();
        labelFont.fitSprite(Coral.Engine.resources.getSprite(809402931656023L), 10, 0);

        valueFont = new Coral.Graphics2D.TextRenderer();
        valueFont.fitSprite(Coral.Engine.resources.getSprite(792743622808713L), 10, 0);
    }

    public static int wobble(int phase, int range, int freqScale) {
        return wobbleAt(phase, range, freqScale, GameScreen.lastTick);
    }

    /**
     * The timeMs modulus keeps timeMs * 5000 within long range. With time 0 and freqScale 1, phase
     * 1 gives t = 10,000,000 and angle 10000000 >> 12 = 2441. The angle is reduced modulo 25736
     * before FixedMath.sin, and Java's % keeps its sign. The sine is then scaled by range and
     * converted with FixedMath.toInt.
     */
    public static int wobbleAt(int phase, int range, int freqScale, long timeMs) {
        // The result depends only on phase, time and freqScale, so equal inputs give equal output.
        // The literal is a long, so phase * 10000000L does not overflow int.
        long t = timeMs % 1844674407370955L * 5000L + phase * 10000000L;

        int angle = (int) (t * freqScale >> 12);
        angle %= 25736;

        return FixedMath.toInt(FixedMath.sin(angle) * range);
    }

    /**
     * Clamps blend to 0..255, then moves each 8-bit channel by blend/256 of its difference. From
     * 0x000000 to 0xFF0000 at 128 this is 255 * 128 >> 8 = 127, giving 0x7F0000. At 255 it gives
     * 0xFE0000, one short of the end color.
     */
    public static int blendColor(int startColor, int endColor, int blend) {
        int r1 = startColor >> 16 & 255;
        int g1 = startColor >> 8 & 255;
        int b1 = startColor & 255;

        int r2 = endColor >> 16 & 255;
        int g2 = endColor >> 8 & 255;
        int b2 = endColor & 255;

        int rdiff = r2 - r1;
        int gdiff = g2 - g1;
        int bdiff = b2 - b1;

        if (blend > 255) {
            blend = 255;
        } else if (blend < 0) {
            blend = 0;
        }

        int r = (r1 + (rdiff * blend >> 8)) & 255;
        int g = (g1 + (gdiff * blend >> 8)) & 255;
        int b = (b1 + (bdiff * blend >> 8)) & 255;

        return (r << 16) + (g << 8) + b;
    }

    /**
     * Stacks bands of steps[i] pixels starting at yOffset, which is clamped to 0 or less, and band
     * i blends colors[i] into colors[i + 1]. Bands ending at or above y0 are skipped, and a band
     * that overlaps y0 is drawn from its own top. The loop stops at the first band that starts
     * below y1.
     */
    public static void drawGradientBars(Graphics g, int[] steps, int[] colors, int interval, int x, int w, int y0, int y1, int yOffset) {
        if (yOffset > 0) {
            yOffset = 0;
        }

        int y = yOffset;

        for (int i = 0; i < colors.length - 1; i++) {
            if (y > y1) {
                break;
            }

            int h0 = steps[i];

            if (y + h0 > y0) {
                int startColor = colors[i];
                int endColor = colors[i + 1];
                int h = h0;

                // When a band is cut at y1, its end color is pulled back to match. A 40-pixel band
                // cut to 10 gives (10 << 12) / 40 >> 4 = 64, a quarter of the way.
                if (y + h0 > y1) {
                    h = y1 - y;
                    endColor = blendColor(startColor, endColor, (h << 12) / steps[i] >> 4);
                }

                fillGradientBar(g, startColor, endColor, interval, x, y, w, h);
            }

            y += steps[i];
        }
    }

    /**
     * 1044480 is 255 << 12, so inc is 255/h with 8 fraction bits, and it is added before each
     * strip is drawn. For h 10 and interval 1, inc is 6528: the first row uses blend 25 and the
     * last uses 255. An h of 0 would divide by zero, and an interval of 0 or less would never
     * advance i.
     */
    public static void fillGradientBar(Graphics g, int startColor, int endColor, int interval, int x, int y, int w, int h) {
        if (h == 0) {
            return;
        }

        int inc = 1044480 / h >> 4;
        int idx = 0;

        if (interval <= 0) {
            interval = 1;
        }

        for (int i = 0; i < h; i += interval) {
            idx += inc * interval;

            int color = blendColor(startColor, endColor, idx >> 8);

            g.setColor(color);

            // Strips are a whole interval tall. With h 10 and interval 4 they start at rows 0, 4
            // and 8, and the last one covers rows 8 to 11.
            g.fillRect(x, y + i, w, interval);
        }
    }

    /**
     * Icons below 8 get a 12x12 square of color centred under the sprite. Icons 8 and 9 shift
     * along x with opposite signs of a range-3 wobble, and 10 and 11 shift along y the same way.
     * Icons from 12 up are not moved.
     */
    public static void drawIcon(Graphics g, int x, int y, int color, int icon) {
        if (icon < 8) {
            g.setColor(color);

            g.fillRect(x - 6, y - 6, 12, 12);
        }

        if (icon >= 8) {
            int offs = wobble(0, 3, 30);

            switch (icon) {
            case 8:
                x -= offs;

                break;

            case 9:
                x += offs;

                break;

            case 10:
                y += offs;

                break;

            case 11:
                y -= offs;

                break;
            }
        }

        sprites.drawFrame(g, x, y, icon);
    }

    public static boolean isFadeDone() {
        return fadeAlpha == 0;
    }

    public static void resetFade() {
        fadeAlpha = 255;
    }

    /**
     * Strips are spaced clipHeight / 32 apart and are fade * spacing / 128 tall, so they just meet
     * at fade 128. A clip height of 320 gives a spacing of 10, and fade 64 gives 5-pixel strips.
     * Fading out uses fadeAlpha, so the strips shrink with each call; otherwise 255 - fadeAlpha is
     * used and they grow.
     */
    public static void drawFadeOverlay(Graphics g, boolean fadeOut, int color) {
        int fade = fadeAlpha;

        if (!fadeOut) {
            fade = 255 - fadeAlpha;
        }

        if (fade <= 0 && fadeOut) {
            return;
        }

        g.setColor(0xFFFFFF);

        int stripHeight = g.getClipHeight() / 32;

        for (int i = 0; stripHeight * i < g.getClipHeight(); i++) {
            int sh = fade * stripHeight / 128;

            g.fillRect(0, stripHeight * i, g.getClipWidth(), sh);
        }

        if (fadeAlpha > 0) {
            fadeAlpha -= 16;
        }

        if (fadeAlpha < 0) {
            fadeAlpha = 0;
        }
    }

    /**
     * A new Scene is built only when there is no theme yet or the mode has changed. The old mode's
     * two resources are then released, the new pair is loaded, and its backdrop and sprite sheets
     * are handed to the Scene. init and setMode run on every call. With reset set, the pair is not
     * requested here, but getSprite still reads it.
     */
    public static void switchTheme(int width, int height, int mode, boolean reset) {
        // free the previous theme, if any

        if (currentTheme == null || mode != currentTheme.getMode()) {
            Coral.Util.TextTable resources = Coral.Engine.resources;

            if (currentTheme != null) {
                switch (currentTheme.getMode()) {
                case 0:
                    resources.release(185593540251582L);
                    resources.release(168063158866700L);

                    break;

                case 1:
                    resources.release(114043452996905L);
                    resources.release(91644783687648L);

                    break;

                case 2:
                    resources.release(246094652126650L);
                    resources.release(213224894246540L);

                    break;
                }

                try {
                    resources.flush();
                    resources.flush();
                } catch (Throwable e) {
                }
            }

            // load a new theme

            long[] rids = new long[2];

            switch (mode) {
            case 0:
                rids[0] = 185593540251582L;
                rids[1] = 168063158866700L;

                break;

            case 1:
                rids[0] = 114043452996905L;
                rids[1] = 91644783687648L;

                break;

            case 2:
                rids[0] = 246094652126650L;
                rids[1] = 213224894246540L;

                break;
            }

            if (!reset) {
                resources.request(rids);
                resources.flush();
                resources.flush();
                resources.flush();
            }

            currentTheme = new Scene(width, height, mode);

            // get images from the text table

            Coral.Graphics2D.SpriteSheet backdrop = new Coral.Graphics2D.SpriteSheet();
            // For a mode other than 0, 1 or 2 no case below matches, so the Scene gets these two
            // empty sheets.
            Coral.Graphics2D.SpriteSheet themeSprites = new Coral.Graphics2D.SpriteSheet();

            switch (mode) {
            case 0:
                backdrop = resources.getSprite(185593540251582L);
                themeSprites = resources.getSprite(168063158866700L);

                break;

            case 1:
                backdrop = resources.getSprite(114043452996905L);
                themeSprites = resources.getSprite(91644783687648L);

                break;

            case 2:
                backdrop = resources.getSprite(246094652126650L);
                themeSprites = resources.getSprite(213224894246540L);

                break;
            }

            currentTheme.setImages(backdrop, themeSprites);
        }

        // init the theme

        currentTheme.init();

        currentTheme.setMode(mode);
    }

    /**
     * Draws four copies shifted by one pixel in outlineColor, taken from dirOffsets, and then the
     * unshifted line in lineColor. That line comes last so it lies on top.
     */
    public static void drawOutlinedLine(Graphics g, int x1, int y1, int x2, int y2, int lineColor, int outlineColor) {
        for (int i = 0; i < dirOffsets.length; i += 2) {
            int color;

            if (i == dirOffsets.length - 2) {
                color = lineColor;
            } else {
                color = outlineColor;
            }

            g.setColor(color);

            g.drawLine(x1 + dirOffsets[i], y1 + dirOffsets[i + 1], x2 + dirOffsets[i], y2 + dirOffsets[i + 1]);
        }
    }

    /**
     * Hours keep only their last three digits, and 48 is added to each digit to get its ASCII
     * code. For example, 3,723,000 ms is shown as 001:02:03.
     */
    public static int drawTimeHms(Coral.Graphics2D.TextRenderer font, Graphics g, int x, int y, long ms) {
        int sec = (int) (ms / 1000 % 60);
        int min = (int) (ms / 60000 % 60);
        int hour = (int) (ms / 3600000);

        timeBuffer[0] = (byte) (hour / 100 % 10 + 48);
        timeBuffer[1] = (byte) (hour / 10 % 10 + 48);
        timeBuffer[2] = (byte) (hour % 10 + 48);
        timeBuffer[3] = ':';
        timeBuffer[4] = (byte) (min / 10 % 10 + 48);
        timeBuffer[5] = (byte) (min % 10 + 48);
        timeBuffer[6] = ':';
        timeBuffer[7] = (byte) (sec / 10 % 10 + 48);
        timeBuffer[8] = (byte) (sec % 10 + 48);
        timeBuffer[9] = 0;

        return font.drawText(g, x, y, timeBuffer);
    }

    /**
     * Hours are dropped: 83,456 ms gives 01:23.45, with the hundredths taken from ms / 100 and ms
     * / 10.
     */
    public static int drawTimeMs(Coral.Graphics2D.TextRenderer font, Graphics g, int x, int y, long ms) {
        int sec = (int) (ms / 1000 % 60);
        int min = (int) (ms / 60000 % 60);

        timeBuffer[0] = (byte) (min / 10 % 10 + 48);
        timeBuffer[1] = (byte) (min % 10 + 48);
        timeBuffer[2] = ':';
        timeBuffer[3] = (byte) (sec / 10 % 10 + 48);
        timeBuffer[4] = (byte) (sec % 10 + 48);
        timeBuffer[5] = '.';
        timeBuffer[6] = (byte) (ms / 100 % 10 + 48);
        timeBuffer[7] = (byte) (ms / 10 % 10 + 48);
        timeBuffer[8] = 0;

        return font.drawText(g, x, y, timeBuffer);
    }

    /**
     * Minutes are dropped: -1,230 ms gives -01.23. The sign is stored first and ms is then
     * negated, so the digits come from a positive value.
     */
    public static int drawSignedTime(Coral.Graphics2D.TextRenderer font, Graphics g, int x, int y, long ms) {
        if (ms < 0) {
            timeBuffer[0] = '-';
            ms = -ms;
        } else {
            timeBuffer[0] = '+';
        }

        int sec = (int) (ms / 1000 % 60);

        timeBuffer[1] = (byte) (sec / 10 % 10 + 48);
        timeBuffer[2] = (byte) (sec % 10 + 48);
        timeBuffer[3] = '.';
        timeBuffer[4] = (byte) (ms / 100 % 10 + 48);
        timeBuffer[5] = (byte) (ms / 10 % 10 + 48);
        timeBuffer[6] = 0;

        return font.drawText(g, x, y, timeBuffer);
    }
}
