/*
 * Small system font metrics for implementers: line height plus one, wide-character width.
 */
package monkey;

import javax.microedition.lcdui.Font;

public interface TextMetrics {
    Font uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int lineHeight = uiFont.getHeight() + 1;
    int wideCharWidth = uiFont.charWidth('字');
}
