package monkey;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling background layer: update advances it by the frame time, paint draws it for a
 * camera position.
 */
public interface Layer {
	void update(int delta);

	void paint(Graphics g, int camX, int camY);
}
