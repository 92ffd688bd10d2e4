/*
 * Draws and animates a scrolling background layer in one of four modes. paint fills gradient
 * bands, then adds parallax backdrop strips and up to 20 depth-scaled sprites, in a draw order
 * chosen by mode. In modes 0 to 2, init has to run before update or paint, because it allocates
 * the per-sprite arrays and places every sprite. Positions are kept in 20.12 fixed point and moved
 * by update. A sprite's scale doubles as its depth: paint divides the position by it, so higher
 * scales drift more slowly with the camera and are drawn first.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

import Coral.Graphics2D.SpriteSheet;
import Coral.Util.Rand;

/**
 * Mode selects the row of every table below. Mode 3 uses only bandHeights and bandColors
 * (gradient plus grid) and allocates no sprite arrays.
 */
public final class Scene implements Layer {
	/**
	 * Four rows, one per mode 0..3, handed to Display2.drawGradientBars with the matching
	 * bandColors row.
	 */
	public static final int [][] bandHeights = new int [][] {
		{ 700, 400, 5000, 5000 }, { 40, 800, 5000, 5000 }, { 80, 8, 250, 5000, 5000 },
		{ 500, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750 },
	};

	public final static int [][] bandColors = new int [][] {
		{ 0x000000, 0x4878ff, 0x6fe0f4, 0xffffff }, { 0x52ea, 0x52ea, 0x6fe0f4, 0x8eefef, 0xffffff },
		{ 0xffdd8b, 0xff8f54, 0x3c4d9c, 0x296bb5 },
		{ 0x2000, 0x00ff00, 0x0000ff, 0xff00ff, 0xffff00, 0x00ffff, 0xff0000, 0x00ff00, 0x0000ff, 0xff0000, 0x00ff00, 0x0000ff, },
	};

	/**
	 * Per mode and kind, the frames that update cycles through; -1 entries are skipped when
	 * drawing, and there is no row for mode 3.
	 */
	public final static int [][][] frameTable = new int [][][] {
		{
			{ 0 }, { 1 }, { 2 }, { 3 }, { 4 },
		},
		{
			{ 0 }, { 1 }, { 2 }, { 3 }, { 5, 6, 7, 8 }, { 10, 11, 12, 13 }, { 4 }, { 9 }, { 14, },
		},
		{
			{ 0 }, { 1 }, { 2 }, { 3, 4, 5 }, { 6, 7, 8 },
			{ -1, -1, -1, 16, 16, 15, 15, 9, 10, 11, 12, 11, 12, 13, 13, 14, 15, 16, 16, 16, 16, -1, -1 },
			{ 17, 18, 19, 20, 21, 22 },
		},
	};

	/**
	 * Minimum and maximum scale per kind; the chosen scale divides the on-screen offset and
	 * selects the draw pass, and only scales 1 to 10 are drawn.
	 */
	public final static int [][][] scaleRanges = new int [][][] {
		{
			{ 7, 7 }, { 4, 6 }, { 10, 10 }, { 10, 10 }, { 4, 6 },
		},
		{
			{ 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 10 }, { 2, 4 }, { 2, 3 }, { 6, 7 }, { 6, 7 }, { 6, 7 },
		},
		{
			{ 10, 10 }, { 8, 8 }, { 8, 8 }, { 2, 2 }, { 3, 3 }, { 9, 9 }, { 2, 2 },
		},
	};

	/**
	 * Weights handed to Rand.weightedIndex to pick each sprite's kind.
	 */
	public final static int [][] kindWeights = new int [][] {
		{ 5, 2, 5, 5, 2 }, { 20, 20, 20, 20, 6, 6, 8, 8, 8 }, { 5, 8, 8, 2, 3, 6, 0 },
	};

	/**
	 * Divisor of elapsed per frame change; with 250, a kind's frame advances once every 250 units.
	 */
	public final static int [][] frameSteps = new int [][] {
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 250, 150, 1, 1, 1 },
		{ 1, 1, 1, 250, 150, 300, 100 },
	};

	private int [] xs;
	private int [] ys;
	private int [] scales;
	private int [] kinds;
	private int [] frames;
	/**
	 * Passed through as the last argument of drawFrameAt; update sets it to 0 or 2 for some kinds.
	 */
	private int [] states;
	private int width;
	private int height;
	private int mode;
	private SpriteSheet backdrop;
	private SpriteSheet sprites;
	int lastTime;
	/**
	 * Sum of every delta given to update; it drives the frame cycles.
	 */
	int elapsed;
	
	public static final int [] defaultFrames = new int [] { 1, 2, 1 };

	public Scene(int w, int h, int mode) {
		width = w;
		height = h;
		this.mode = mode;
	}

	public void setMode(int m) {
		mode = m;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setImages(SpriteSheet backdrop, SpriteSheet sprites) {
		this.backdrop = backdrop;
		this.sprites = sprites;
	}

	private int [] randomPosition(int scale, int w, int h, int fw, int fh, int slot) {
		// The range is ±w·scale so that, after paint divides by scale, the offset lands in ±w
		// before wrapping.
		int x = Rand.between(-w * scale, w * scale);
		int y = Rand.between(-h * scale, h * scale);

		return new int [] { x, y };
	}

	private void initSprite(int i) {
		if (sprites == null) {
			return;
		}

		int kind = Rand.weightedIndex(kindWeights[mode]);
		kinds[i] = kind;
		frames[i] = frameTable[mode][kind][0];
		states[i] = 0;

		int w = width * 4 / 3;
		int h = height * 4 / 3;

		scales[i] = Rand.between(scaleRanges[mode][kind][0], scaleRanges[mode][kind][1]);

		// Mode 2 kind 5 starts on frame -1, so the sheet is not asked for that frame's size.
		int fw = frames[i] != -1 ? sprites.getFrameWidth(frames[i]) : 0x20;
		int fh = frames[i] != -1 ? sprites.getFrameHeight(frames[i]) : 0x20;
		int[] pos = randomPosition(scales[i], w, h, fw, fh, i);

		xs[i] = pos[0];
		ys[i] = pos[1];

		// Mode 2 overrides y per kind with fixed rows in whole pixels; kinds 1 and 2 are also
		// spread along x by slot and scale.
		switch (mode) {
			case 2:
				switch (kind) {
					case 0:
						ys[i] = 20;
						break;
 
					case 1:
						ys[i] = 260;
						xs[i] = i * scales[i] * 110;
						break;

					case 2:
						ys[i] = 40;
						xs[i] = i * scales[i] * 110;
						break;

					case 3:
						ys[i] = 240;
						break;

					case 4:
						ys[i] = 280;
						break;

					case 5:
						ys[i] = 60;
						break;

					case 6:
						ys[i] = 160;
						break;
				}
				break;
		}
	}

	public void init() {
		if (mode != 3) {
			xs = new int [0x14];
			ys = new int [0x14];
			scales = new int [0x14];
			kinds = new int [0x14];
			frames = new int [0x14];
			states = new int [0x14];

			for (int i = 0; i < 0x14; ++i) {
				initSprite(i);
			}

			for (int i = 0; i < 0x14; ++i) {
				// The shift to 20.12 comes only after every slot is placed, since initSprite
				// writes whole pixels.
				xs[i] <<= 12;
				ys[i] <<= 12;
			}
		}

		lastTime = GameScreen.tick;
	}

	public void update(int delta) {
		elapsed += delta;
		lastTime = GameScreen.tick;

		if (mode == 3) {
			return;
		}

		for (int i = 0; i < 0x14; ++i) {
			int kind = kinds[i];
			// The slot number offsets the cycle so sprites of one kind are out of step; for mode 1
			// kind 4, step 250, elapsed 1000 and slot 3, the index is (4 + 3) % 4 = 3, giving
			// frame 8.
			frames[i] = frameTable[mode][kind][(elapsed / frameSteps[mode][kind] + i) % frameTable[mode][kind].length];

			switch (mode) {
				case 2:
					switch (kind) {
						case 3:
						case 5:
							// Moves are in 20.12 units, so each delta unit shifts the sprite left
							// by 310/4096 px.
							xs[i] = xs[i] - 310 * delta;
							break;
					}
					break;

				case 1:
					switch (kind) {
						case 0:
						case 1:
						case 2:
						case 3:
							xs[i] = xs[i] - 500 * delta;
							states[i] = 2;

							if ((i % 2) == 0) {
								states[i] = 0;
							}

							break;

						case 6:
						case 7:
						case 8:
							ys[i] = ys[i] - 125 * delta;
							break;

						case 4:
						case 5:
							int adj;
							adj = 625 * delta;
							states[i] = 2;

							// Every third slot moves the other way and keeps state 0.
							if ((i % 3) == 0) {
								states[i] = 0;
								adj = -adj;
							}

							xs[i] = xs[i] + adj;
							break;
					}
					break;

				case 0:
					switch (kind) {
						case 1:
							int adj;
							adj = 50 * (i % 10) * delta;
							if ((i % 2) == 0) {
								adj = -adj;
							}

							xs[i] = xs[i] - adj;
							ys[i] = ys[i] - adj;
							break;

						case 4:
							adj = 500 * delta;
							if ((i % 2) == 0) {
								adj = -adj;
							}
							xs[i] = xs[i] - adj;
							ys[i] = ys[i] + Display2.wobble(0, 20480, 1);
							break;
					}
			}
		}
	}

	public void paint(Graphics g, int camX, int camY) {
		if (g == null) {
			return;
		}

		// Negative camera x is clamped to 0 before any layer uses it.
		if (camX < 0) {
			camX = 0;
		}

		paintBackground(g, camX, camY);
		paintLayers(g, camX, camY);

		// Mode 2 puts sprites behind the backdrop, while modes 0 and 1 put them in front; mode 3
		// draws only the background and grid.
		if (mode == 0) {
			paintBackdrop(g, camX, camY);
			paintSprites(g, camX, camY);
			
		} else if (mode == 2) {
			paintSprites(g, camX, camY);
			paintBackdrop(g, camX, camY);
			
		} else if (mode == 1) {
			paintBackdrop(g, camX, camY);
			paintSprites(g, camX, camY);
		}
	}

	private void paintSprites(Graphics g, int camX, int camY) {
		int i;

		if ((sprites == null) || (backdrop == null)) {
			return;
		}

		int w = width * 4 / 3;
		int h = height * 4 / 3;

		if (mode == 2) {
			camY = 0;
		}

		// farther sprites (higher scale) are drawn first
		for (int z = 10; z > 0; z--) {
			for (i = 0; i < 0x14; i++) {
				if (scales[i] != z) {
					continue;
				}

				if (frames[i] == -1) {
					continue;
				}

				// The offset from the camera is divided by scale, so a sprite at scale 2 moves
				// half as far per camera pixel.
				int x = (xs[i] >> 12) - camX;
				int y = (ys[i] >> 12) - camY;
				int s = scales[i];

				int adjY = 0;
				int adjX = 0;

				x /= s;
				y /= s;

				if (mode != 2) {
					adjY = height >> 1;
					// Wrapped into ±h and ±w around the screen centre, so sprites repeat across a
					// field wider than the screen.
					y = wrap(y, h);
					y += adjY;
					adjX = width >> 1;
					x = wrap(x, w);
					x += adjX;
				} else {
					adjY = (height >> 1) + 200;
					y = wrap(y, 200);
					y += adjY;

					adjX = width >> 1;
					x = wrap(x, w * 6);
					x += adjX;
					x *= 1;
				}

				// In mode 0 only frames 1 and 4 are drawn here, in front of the backdrop;
				// paintLayers draws the rest behind it.
				if (mode == 0) {
					if (frames[i] == 1 || frames[i] == 4) {
						sprites.drawFrameAt(g, x, y, frames[i], states[i]);
					}
				} else {
					sprites.drawFrameAt(g, x, y, frames[i], states[i]);
				}
			}
		}
	}

	private void paintBackdrop(Graphics g, int camX, int camY) {
		if (backdrop == null) {
			return;
		}

		int y;

		switch (mode) {
			case 0:
				// Frame 0 moves up at a sixth of the camera y speed but never above y = height;
				// frame 1 scrolls at a fifth of the camera speed on both axes, clamped at y 50 and
				// x -30.
				y = height + (0 - 0);
				y -= camY / 6;
				y += 0x3c;
				y = Math.max(y, height);
				backdrop.drawFrame(g, 0, y, 0);

				int y2 = 50;
				y = height;
				y -= camY / 5;
				y += 50;
				y = Math.max(y, y2);

				int x1 = 150;
				x1 -= camX / 5;
				x1 = Math.max(x1, -30);

				backdrop.drawFrame(g, x1, y, 1);

				break;

			case 2:
				y = height;
				y -= camY / 8;
				y += 50;
				y = Math.max(y, height - 50);

				// Scrolls at half the camera x speed; paintRepeated steps right from there and
				// skips tiles left of -212.
				int x2 = -(camX >> 1);
				x2 -= 212;

				paintRepeated(g, 0, 212, x2, y);

				break;
		}
	}

	private void paintLayers(Graphics g, int camX, int camY) {
		if (backdrop == null) {
			return;
		}

		int y;

		switch (mode) {
			case 2:
				// Two strips scroll at 1/16 and 1/4 of the camera x speed; the second moves up as
				// camera y grows but stops at height - 10.
				paintRepeated(g, 1, 240, -(camX >> 4) - 240, 100);
				paintRepeated(g, 2, 180, -(camX >> 2) - 180, Math.max(height - 10, height + (25 - camY / 20)));
				break;

			case 1:
				int p1 = 20;
				int x1 = -(camX >> 3);
				x1 -= p1;

				int p2 = 0;
				int x2 = -(camX >> 2);
				x2 -= p2;

				int p3 = 0;
				int x3 = -(camX >> 1);
				x3 -= p3;

				// Three 302 px strips scroll at 1/8, 1/4 and 1/2 of the camera x speed; each moves
				// up with camera y at its own rate but no higher than height + 10.
				int w = 302;

				y = Math.max(height + 10, height + (40 - (camY / 5)));
				paintRepeated(g, 1, w, x1, y);
				y = Math.max(height + 10, height + (40 - (camY / 15)));
				paintRepeated(g, 0, w, x2, y);
				y = Math.max(height + 10, height + 40 - (camY / 20));
				paintRepeated(g, 2, w, x3, y);
				break;

			case 0:
				if (sprites == null) {
					return;
				}

				int z;

				int w1 = width * 4 / 3;
				int h1 = height * 4 / 3;

				for (z = 10; z > 0; z--) {
					for (int i = 0; i < 0x14; i++) {
						if (scales[i] != z) {
							continue;
						}

						int x4 = (xs[i] >> 12) - camX;
						y = (ys[i] >> 12) - camY;

						x4 /= scales[i];
						y /= scales[i];

						x4 = wrap(x4, w1);
						x4 += width >> 1;

						y = wrap(y, h1);
						y += height >> 1;

						// This is the complement of paintSprites' mode 0 filter: every frame
						// except 1 and 4 is drawn here, behind the backdrop.
						if (frames[i] != 1 && frames[i] != 4) {
							sprites.drawFrameAt(g, x4, y, frames[i], states[i]);
						}
					}
				}

				break;
		}
	}

	/**
	 * Tiles `frame` every w px, drawing only tiles with x > -w and stopping at 2w. For w 240
	 * and x -300 it draws at -60, 180 and 420.
	 */
	private void paintRepeated(Graphics g, int frame, int w, int x, int y) {
		while (x < w + w) {
			if (x > -w) {
				backdrop.drawFrame(g, x, y, frame);
			}

			x += w;
		}
	}

	private void paintBackground(Graphics g, int camX, int camY) {
		int yOffset;

		yOffset = -camY;

		if (g == null) {
			return;
		}

		if (mode == 3) {
			// Mode 3 scrolls the gradient at four times camera y, modes 0 and 2 keep it fixed, and
			// mode 1 follows camera y directly.
			yOffset *= 4;
		} else if (mode == 0 || mode == 2) {
			yOffset = 0;
		}

		Display2.drawGradientBars(g, bandHeights[mode], bandColors[mode], 0x10, 0, width, 0, height, yOffset);

		if (mode == 3) {
			// The grid scrolls at a quarter of the camera speed.
			paintGrid(g, camX >> 2, camY >> 2, 60);
		}
	}

	private void paintGrid(Graphics g, int x, int y, int cellSize) {
		// Columns are two cells apart and odd rows shift by one cell, giving a checkerboard; the
		// scroll offset is twice x % cellSize, so cellSize 60 and x 70 shift the grid left by 20.
		for (int i = 0; i < (width / cellSize) + 2; i++) {
			for (int j = -1; j < (height / cellSize) + 2; j++) {
				// For odd j the row shifts by cellSize; Java gives -1 for (-1 % 2), so row -1 shifts
				// left.
				g.fillRect(i * cellSize * 2 + (cellSize * (j % 2)) - ((x % cellSize) * 2), (j * cellSize) - ((y % cellSize) * 2), cellSize, cellSize);
			}
		}
	}

	/**
	 * Maps val into [-max, max] with period 2·max, offset by max; for max 100, the inputs 250,
	 * -150 and 50 all give -50.
	 */
	private int wrap(int val, int max) {
		if (val > 0) {
			val = (val % (max * 2)) - max;
		} else {
			val = (val % (max * 2)) + max;
		}

		return val;
	}
}
