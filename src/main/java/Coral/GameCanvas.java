package Coral;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import Coral.Util.TextTable;
import Coral.Util.Utils;

/**
 * Runs the game thread: every frame calls update(), then draws through drawFrame into an
 * offscreen buffer that paint shows. Keys are kept as bits: 1 up, 2 down, 4 left, 8 right,
 * 16 fire, 256 left soft key, 512 right soft key.
 */
public abstract class GameCanvas extends Engine implements Runnable {
	private static final int FRAME_MS = 40;

	protected int state;
	public long currentTime;
	/**
	 * Keys down in this frame. A key released before an update saw it stays set for the next.
	 */
	public static int keyState;
	/**
	 * Keys down right now.
	 */
	public static int heldKeys;
	private static int releasedKeys;
	public static int frameDelta;
	public boolean fullRepaint;
	public boolean frameDone;
	private Image buffer;

	protected GameCanvas() {
		setFullScreenMode(true);
		resources = new TextTable();
	}

	protected abstract void update();

	protected abstract void drawFrame(Graphics g);

	public abstract void onPause();

	public abstract void onResume();

	/**
	 * Reads the "more games" address from the descriptor.
	 */
	public void setHost(MIDlet host) {
		moreGamesUrl = host.getAppProperty("More-Games-URL");
		extraItemEnabled = moreGamesUrl != null && moreGamesUrl.length() > 0;
	}

	public void begin() {
		new Thread(this).start();
	}

	/**
	 * The loop ends when the resources are closed, as on shutdown.
	 */
	public void run() {
		currentTime = System.currentTimeMillis();
		while (resources != null) {
			long now = System.currentTimeMillis();
			frameDelta = (int) (now - currentTime);
			elapsedTime = frameDelta;
			currentTime = now;

			if (resources.getState() == 1) {
				resources.flush();
			}
			int released = releasedKeys;
			releasedKeys = 0;
			update();
			keyState &= ~released;

			if (frameDone) {
				frameDone = false;
				paintFrame();
			}

			long spent = System.currentTimeMillis() - now;
			if (spent < FRAME_MS) {
				Utils.sleep(FRAME_MS - spent);
			}
		}
	}

	private void paintFrame() {
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Image.createImage(getWidth(), getHeight());
		}
		width = getWidth();
		needsRepaint = true;
		drawFrame(buffer.getGraphics());
		fullRepaint = false;
		repaintCount = 0;
		repaint();
	}

	protected void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void requestRepaint(boolean full) {
		fullRepaint = full;
		repaintCount++;
	}

	public void clearKeys() {
		keyState = 0;
		heldKeys = 0;
		keyReady = 0;
		pressedKey = 0;
	}

	public int screenWidth() {
		return getWidth();
	}

	public int screenHeight() {
		return getHeight();
	}

	public int getViewHeight() {
		return getHeight();
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keyState |= bit;
		heldKeys |= bit;
		releasedKeys &= ~bit;
		pressedKey = keyCode;
		keyReady = 1;
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		heldKeys &= ~bit;
		releasedKeys |= bit;
	}

	private int keyBit(int keyCode) {
		if (keyCode == -6) {
			return 256;
		}
		if (keyCode == -7) {
			return 512;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	/**
	 * A screen shown again is painted, also while update holds its frames for the resume screen.
	 */
	protected void showNotify() {
		onResume();
		frameDone = true;
	}

	protected void hideNotify() {
		onPause();
	}
}
