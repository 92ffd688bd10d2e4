package Coral.Graphics2D;

import Coral.Util.ByteStrings;
import Coral.Util.TextTable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class TextRenderer {
	public static final int[][] DIRECTIONS = {
			{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
	};
	public int xOffset, charCount, lineCount;

	private SpriteSheet sprite;
	private int cellWidth, cellHeight, displayMode, alignment;
	/**
	 * These statics are shared by every renderer, so setFont or init on one changes them all.
	 */
	private static int lineHeight;

	/**
	 * Amount of space added between characters.
	 */
	public int charSpacing = 0;

	/**
	 * Whether the text renderer treats blank frames as a
	 * "half character width" to display.
	 */
	private boolean halfSpaceOnBlank = true;

	private byte[] buffer = new byte[128];
	private static int textColor;
	
	/**
	 * Font for text rendering
	 */
	public static Font font;
	
	/**
	 * Vertical offset applied when drawing with the font
	 */
	private static int ascent;

	/**
	 * Shadow color
	 */
	private int shadowColor;

	private byte pendingFlag = 0;

	private static byte[] widthCache;
	
	public static boolean bitmapMode = false;

	/**
	 * This must run before measureChar with a font, which reads widthCache. The byte 0xFF marks a
	 * width not yet measured.
	 */
	public static void init (Font font_, int lineHeight_, int textColor_) {
		setFont(font_, lineHeight_, textColor_);
		// drawWithFont draws top-anchored at y - ascent, so y is roughly the middle of a line.
		ascent = (lineHeight >> 1);
		widthCache = new byte[256];
		for (int i = 0; i < widthCache.length; i++) {
			widthCache[i] = (byte) 0xFF;
		}
	}
	
	public static void setFont(Font font_, int lineHeight_, int textColor_) {
		font = font_;
		textColor = textColor_;
		lineHeight = lineHeight_;
	}

	/**
	 * Automatically configure a sprite sheet for drawing text,
	 * using the largest frame size found in the sheet.
	 *
	 * @param sheet		The sprite sheet from which to pull the frames for text.
	 * @param minWidth	The minimum cell width.
	 * @param displayMode	Method to use. See drawRegion.
	 */
	public void fitSprite(SpriteSheet sheet, int minWidth, int displayMode) {
		int maxWidth = minWidth, height = 0, spriteWidth, spriteHeight;

		for (int i = 0; i < sheet.getFrameCount(); i++) {
			spriteWidth = sheet.getFrameMetric(i, 2);
			spriteHeight = sheet.getFrameMetric(i, 3);

			if (spriteWidth > maxWidth) {
				maxWidth = spriteWidth;
			}
			if (spriteHeight > height) {
				height = spriteHeight;
			}
		}

		configureSprite(sheet, maxWidth, height, displayMode);
	}

	/**
	 * Manually set up the font.
	 *
	 * @param sheet	The sprite sheet for the font.
	 * @param cellWidth	Width of the font.
	 * @param cellHeight Height of individual characters.
	 * @param displayMode	Text drawing methods to use. See drawRegion.
	 */
	public void configureSprite(SpriteSheet sheet, int cellWidth, int cellHeight, int displayMode) {
		sprite = sheet;
		// Only the low four bits are kept, which is enough for the Sprite TRANS values 0 to 7.
		this.displayMode = displayMode & 0xF;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		xOffset = 0;
	}

	/**
	 * Sets the alignment mode of the text.
	 *
	 * @param mode Alignment mode. Possible values are
	 * 0 for left aligned (default), 1 for center aligned
	 * and 2 for right aligned.
	 */
	public void setAlignment(int mode) {
		alignment = mode;
	}

	/**
	 * @param c		The character to check.
	 * @return	The relative position in the font of the character.
	 */
	// Converts a request for an ASCII string to frame number
	private final int charIndex(byte c) {
		// Frame 0 must be the space glyph. For example, 'A' (65) maps to frame 33. Bytes below 32
		// and '|' also map to frame 0.
		int result = 0, code = c & 0x00FF;

		// Start at character 32
		if (code >= 32 && code != '|') {
			result += code - 32;
		}

		return result;
	}

	/**
	 * Measure the width of an ASCII text in pixels.
	 *
	 * @param string	The text to be measured.
	 * @return	Width of entire text.
	 */
	public final int measureText(byte[] string) {
		// This path stops at a 0 byte or at the array end.
		if (bitmapMode || font == null) {
			int width = 0, index;
			for (int i = 0; i < string.length && string[i] != 0; i++) {
				index = charIndex(string[i]);
				int charWidth = sprite.getFrameWidth(index);
				if (charWidth == 0 && halfSpaceOnBlank) {
					// A blank frame counts as half a cell plus spacing, matching drawChar.
					charWidth = (cellWidth / 2) + charSpacing;
				} else {
					charWidth += charSpacing;
				}
				width += charWidth;
			}
			return width;
		}
		return font.stringWidth(ByteStrings.decode(string));
	}

	/**
	 * Measure the width of an ASCII character in pixels.
	 *
	 * @param c	The character to be measured.
	 * @return	Width of the character.
	 */
	public final int measureChar(byte c) {
		if (!bitmapMode && font != null) {
			// The cache is indexed by unsigned byte value. Widths are stored as signed bytes, so
			// only 0 to 127 read back unchanged.
			if (widthCache[c & 0xFF] == (byte) 0xFF) {
				widthCache[c & 0XFF] = (byte) font.charWidth((char) c);
			}
			return widthCache[c & 0XFF];
		} else {
			// The sprite path returns the bare frame width, and callers add charSpacing.
			return sprite.getFrameWidth(charIndex(c));
		}
	}

	/**
	 * @return Text sprite height.
	 */
	public final int getHeight() {
		if (bitmapMode) {
			return cellHeight;
		}
		return lineHeight;
	}

	/**
	 * Draw a character.
	 *
	 * @param g		Graphics object for the screen.
	 * @param x		Centre point (X coordinate).
	 * @param y		Centre point (Y coordinate).
	 * @param c		The character to be drawn.
	 * @return	Width of the character.
	 */
	public int drawChar(Graphics g, int x, int y, byte c) {
		int i, charWidth;

		i = charIndex(c);
		sprite.drawFrameAt(g, x, y, i, displayMode);

		// Blank frames count as half a cell
		if (halfSpaceOnBlank) {
			charWidth = sprite.getFrameWidth(i);
			if (charWidth == 0) {
				charWidth = cellWidth / 2;
			}

			return charWidth + charSpacing;
		} else {
			return cellWidth;
		}
	}

	/**
	 * Draw a numerical value on the screen.
	 *
	 * @param g			Graphics object for the screen.
	 * @param x			Centre point (X coordinate).
	 * @param y			Centre point (Y coordinate).
	 * @param number	The value to be drawn.
	 * @param minDigits	Minimum number of digits to draw
	 * @return The y-coordinate below the drawn line.
	 */
	public int drawNumber(Graphics g, int x, int y, int number, int minDigits) {
		return drawPaddedNumber(g, x, y, number, minDigits, '0');
	}

	/**
	 * Draws a numerical value on the screen padded with a given character.
	 *
	 * @param g The graphics object of the screen.
	 * @param x The x-coordinate of the string.
	 * @param y The y-coordinate of the string.
	 * @param number The number to draw.
	 * @param minDigits The minimum amount of digits to draw.
	 * @param padding The character to pad with.
	 * @return The y-coordinate below the drawn line.
	 */
	public int drawPaddedNumber(Graphics g, int x, int y, int number, int minDigits, char padding) {
		int digits = 0, div = 1, extra = 0;

		// get digits in number
		while (div <= number) {
			div *= 10;
			digits++;
		}
		if (digits == 0) {
			digits = 1;
		}

		// For example, 42 with minDigits 5 gives "00042". digits + extra must stay below 128, the
		// buffer size.
		if (digits < minDigits) {
			extra = minDigits - digits;
		}
		for (int i = 0; i < extra; i++) {
			buffer[i] = (byte) padding;
		}

		for (int i = extra; i < digits+extra; i++) {
			// div starts at 10^digits and steps down one place per digit. For 0 it drops from 1 to
			// 0 and is reset, giving the single digit 0.
			div /= 10;

			if (div == 0) {
				div = 1;
			}

			int digit = (number / div) % 10;
			buffer[i] = (byte) (digit + '0');
		}
		// This 0 ends the string for the drawing loops.
		buffer[digits+extra] = 0;

		return drawText(g, x, y, buffer);
	}

	/**
	 * Draws a text from the text array table.
	 *
	 * @param g The graphics object of the screen.
	 * @param x The x-coordinate of the string.
	 * @param y The y-coordinate of the string.
	 * @param index The text to draw.
	 * @return The y-coordinate below the drawn line.
	 */
	public int drawTextEntry(Graphics g, int x, int y, int index) {
		// getBytes adds no 0 terminator, so the horizontal path stops at the array length.
		return drawText(g, x, y, TextTable.strings[index].getBytes());
	}

	/**
	 * Draw text over the screen.
	 *
	 * @param g		Graphics object for the screen.
	 * @param x		Starting position (X coordinate).
	 * @param y		Starting position (Y coordinate).
	 * @param text	The text to be drawn.
	 * @return The y-coordinate below the drawn line.
	 */
	public int drawText(Graphics g, int x, int y, byte[] text) {
		// xOffset is left holding the advance of the line just drawn, on the sprite path only.
		xOffset = 0;
		int i, advance = 0, off = 0;
		switch (alignment) {
		case 1 :
			// For example, a 60-pixel line centred gets off -30, and right alignment shifts by the
			// whole width.
			off = -(measureText(text) >> 1);
			break;
		case 2 :
			off = -measureText(text);
			break;
		default :
			break;
		}

		// ROT180 and ROT270 draw nothing and return 0.
		switch (displayMode) {
		case Sprite.TRANS_ROT180 :
		case Sprite.TRANS_ROT270 :
			return 0;
		case Sprite.TRANS_ROT90 :
			// Vertical text drawing.
			for (i = 0; i < text.length && text[i] != 0; i++) {
				if (text[i] != '|') {
					advance += drawChar(g, x+off, y + advance, text[i]);
				}
			}
			return x - lineHeight;
		default :
			if (bitmapMode || font == null) {
				for (i = 0; i < text.length; i++) {
					if (text[i] == 0) {
						break;
					}
					if (text[i] == '|') {
						// '|' is a line-break marker and takes no width.
						xOffset += 0;
					} else {
						xOffset += drawChar(g, x+xOffset+off, y, text[i]);
					}
				}
			} else {
				// The font path does not advance xOffset.
				drawWithFont(g, x + xOffset + off, y, text);
			}

			y += lineHeight;
			break;
		}
		return y;
	}
	
	private void drawWithFont(Graphics g, int x, int y, byte[] text) {
		int i = 0;
				
		// Drawing stops at a 0 byte or '|'. Only the bytes before it are decoded as UTF-8.
		while (i < text.length && text[i] != 0 && text[i] != 124) {
			i++;
		}
		
		String parsedText = null;
		try {
			parsedText = new String(text, 0, i, "UTF-8");
		} catch (Throwable t) {
		}
		g.setFont(font);
		int top = y - ascent;
		// The shadow is drawn first, one pixel right and down, so the main text lies on top.
		g.setColor(shadowColor);
		g.drawString(parsedText, x + 1, top + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(parsedText, x, top, Graphics.TOP | Graphics.LEFT);
	}
	
	private boolean isSeparator(byte b) {
		// '|', '{', '}' and '~' are layout markers and are never drawn.
		if (b == 124 || b == 123 || b == 125 || b == 126) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Format and draw a text on the screen.
	 *
	 * @param g			Graphics object for the screen.
	 * @param x			Starting position (X coordinate).
	 * @param y			Starting position (Y coordinate).
	 * @param maxWidth	Maximum width the text can occupy.
	 * @param maxHeight	Maximum height the text can occupy.
	 * @param text		The text to be drawn.
	 * @param besides	Unused.
	 * @param index		The amount of characters to skip in the beginning of the array.
	 * @return	Position in the array where it stopped formatting/drawing.
	 */
	public int wrapText(Graphics g, int x, int y, int maxWidth, int maxHeight, byte[] text, byte[] besides, int index) {
		int pos, i, width, offset, textEnd;

		textEnd = index;
		i = index;
		int startY = y;

		offset = 0;
		lineCount = 0;
		charCount = 0;
		// apply the alignment markers in the skipped part
		for (int k = 0; k < index; k++) {
			switch (text[k]) {
			case '{' :
				this.setAlignment(0);
				break;
			case '}' :
				this.setAlignment(2);
				break;
			case '~' :
				this.setAlignment(1);
				break;
			}
		}

		pos = index;
		// textEnd ends at the first 0 byte or at the array end.
		while (pos < text.length && text[pos++] != 0) {
			textEnd++;
		}

		while (i < textEnd) {
			int lineStart = i;
			pos = i;
			width = 0;
			offset = 0;

			// limit line width, breaking at the last space
			measure:
			while (width < maxWidth) {
				if (pos >= textEnd) {
					// rest of the text fits
					offset = textEnd - i;
					break;
				}
				boolean control = false;
				// Markers change alignment while measuring, so a line is drawn with the last
				// marker met here.
				switch (text[pos]) {
				case '{' :
					this.setAlignment(0);
					control = true;
					break;
				case '}' :
					this.setAlignment(2);
					control = true;
					break;
				case '~' :
					this.setAlignment(1);
					control = true;
					break;
				case '|' :
					// Force line break
					offset = pos - i;
					break measure;
				case ' ' :
					offset = pos - i;
					break;
				}
				if (!control) {
					// A byte with the high bit set is taken as a three-byte UTF-8 character, one
					// CJK glyph wide. This needs font to be set.
					if ((text[pos] & 0x80) > 0) {
						// UTF-8 character, always counted as one wide character
						width += font.stringWidth("字");
						pos += 3;
						continue;
					}
					int charWidth = measureChar(text[pos]);
					if (charWidth == 0 && halfSpaceOnBlank) {
						width += (cellWidth / 2) + charSpacing;
					} else {
						width += charWidth + charSpacing;
					}
				}
				pos++;
			}
			// cut out separators
			int count = 0;
			// The line is copied without markers. It must stay under 128 bytes, the buffer size.
			for (int k = i; k < i+offset; k++) {
				if (k < textEnd && !isSeparator(text[k])) {
					buffer[count] = text[k];
					count++;
				}
			}
			buffer[count] = 0;
			i += offset;

			// check for leading space
			if (i < textEnd) {
				// One space or marker at the cut is consumed, so the next line does not start with
				// it.
				if (text[i] == ' ' || isSeparator(text[i])) {
					i++;
				}
			}

			// A line is drawn only if its bottom stays strictly inside. For example, with
			// lineHeight 12 and maxHeight 36, only two lines fit.
			if (y + lineHeight < startY + maxHeight) {
				int textStart;
				switch (alignment) {
				case 0 :
					textStart = x;
					break;
				case 1 :
					// textStart is the reference point that drawText's alignment shifts from.
					textStart = x + (maxWidth >> 1);
					break;
				default :
					textStart = x + maxWidth;
					break;
				}

				// A null g only advances through the text, so the caller can find where a page
				// ends.
				if (g != null) {
					drawText(g, textStart, y, buffer);
				}

				y += lineHeight;
			} else {
				// no room left: return the start of the line that did not fit
				i = lineStart;
				break;
			}
		}
		return i;
	}
}
