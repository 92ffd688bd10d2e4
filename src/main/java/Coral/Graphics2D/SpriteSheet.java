package Coral.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frameData holds a slot 0 and then six shorts per frame: x, y, width, height, x offset, y offset.
 * Frame i starts at 1 + 6*i. A first value of -2 marks a composite frame whose next five entries
 * are frame numbers, ended early by -1.
 */
public class SpriteSheet {
	private Image image;
	private Image[] frameImages = new Image[64];
	private short[] frameData;
	private int frameCount;

	/**
	 * Load the frames of a sprite.
	 * @param image		The image from which the frames are obtained from.
	 * @param frames	The frame metadata.
	 */
	public void loadFrames(Image image, short[] frames) {
		short header, i;
		
		this.image = image;
		
		// Load and decompress the sprite data
		header = frames[0];
		// If no bit above the low ten is set, the caller's array is kept as is, not copied, and
		// slot 0 is the frame count.
		if ((header & 0x03FF) == header) { // raw sprite data
			frameData = frames;
			
			this.frameCount = frames[0];
		}
		else { // compressed sprite data
			// The low ten bits give the count, at most 1023 frames. Bit 11 is the packed flag and
			// bits 12 to 15 select the method. For example, 0x2805 gives method 2, packed, 5
			// frames.
			this.frameCount = (header & 0x03FF);
			// Frames that are not filled below keep six zeros, so they have width 0. Slot 0 stays
			// 0 on this path.
			frameData = new short[1 + 6 * this.frameCount];
			
			final short compressionMethod = (short)(header >> 12); // determines the algorithm used
			// Only method 2 decodes anything. Any other method leaves every frame zero.
			switch (compressionMethod) {
			// Type 2: each frame is either six plain values or, when packed, three values of two bytes each
			case 2:
				final boolean packed = ((header >> 11) & 0x0001) == 1;
								
				int src = 1;

				for (i = 0; i < this.frameCount; i++) {
					
					// A -1 uses one input value and leaves the frame blank.
					if (frames[src] == -1) { // Skipped frame
						src++;
						continue;
					}
					
					int j = 1 + 6 * i;
					
					// Composite frames (-2) are always stored as six plain values, even in packed
					// data.
					if (!packed || frames[src] == -2) {
						// No unpack needed
						frameData[j++] = frames[src++];
						frameData[j++] = frames[src++];
						frameData[j++] = frames[src++];
						frameData[j++] = frames[src++];
						frameData[j++] = frames[src++];
						frameData[j] = frames[src++];
					}
					else {

						// A short shift keeps the sign, so the mask is needed. For example, 0x8040
						// gives X 128 and Y 64.
						frameData[j++] = (short)((frames[src] >> 8) & 0x00FF); // X
						frameData[j++] = (short)(frames[src] & 0x00FF); // Y
						src++;
						frameData[j++] = (short)((frames[src] >> 8) & 0x00FF); // Width
						frameData[j++] = (short)(frames[src] & 0x00FF); // Height
						src++;
						
						// offsets are stored biased by 128
						int xOffset = (frames[src] >> 8) & 0x00FF;
						// For example, a byte of 0x7C gives -4, so offsets range from -128 to 127.
						xOffset -= 0x0080;
						frameData[j++] = (short)(xOffset); // X offset
						int yOffset = frames[src] & 0x00FF;
						yOffset -= 0x0080;
						frameData[j++] = (short)(yOffset); // Y offset
						src++;
					}
				}		
				break;
			}
		}
	}

	/**
	 * Use the spite as a fixed size grid of sprites.
	 * @param image 		The image from which the frames are obtained from.
	 * @param frameWidth 	Width of individual frames.
	 * @param frameHeight 	Height of individual frames.
	 * @param xOffset 		Centre point (X coordinate).
	 * @param yOffset 		Centre point (Y coordinate).
	 */
	public void setGrid(Image image, int frameWidth, int frameHeight, int xOffset, int yOffset) {
		int i, j, x, y, rowLength;

		this.image = image;
		// Integer division drops partial cells at the right and bottom. For example, a 100x40
		// image with 16x16 frames gives 6 per row, 2 rows and 12 frames.
		rowLength = image.getWidth() / frameWidth;
		this.frameCount = rowLength * (image.getHeight() / frameHeight);
		frameData = new short[1 + 6 * this.frameCount];

		// The count is also kept in slot 0, as in raw data.
		frameData[0] = (short)frameCount;
		for (i = 0; i < this.frameCount; i++) {
			j = 1 + 6 * i;
			// Frames are numbered row by row, left to right.
			x = (i % rowLength) * frameWidth;
			y = (i / rowLength) * frameHeight;

			frameData[j++] = (short)x;
			frameData[j++] = (short)y;
			frameData[j++] = (short)frameWidth;
			frameData[j++] = (short)frameHeight;
			frameData[j++] = (short)xOffset;
			frameData[j] = (short)yOffset;
		}
	}

	/**
	 * Automatically build a grid of sprites, given the size of the entire image.
	 * @param image 			The image to be divided into sprite frames.
	 * @param maxFrameCount 	The total number of individual frames.
	 * @param rows 			The number of rows in the grid.
	 */
	public void setGridBySize(Image image, int maxFrameCount, int rows) {
		int rowLength, frameWidth, frameHeight;

		// For example, 12 frames in 2 rows on a 96-pixel-wide image gives 6 per row and 16-pixel
		// frames. maxFrameCount must be at least rows, or this divides by zero.
		rowLength = maxFrameCount / rows;
		frameWidth = image.getWidth() / rowLength;
		frameHeight = image.getHeight() / rows;

		setGrid(image, frameWidth, frameHeight, frameWidth >> 1, frameHeight >> 1);
	}

	/**
	 * Use the sprite as a fixed size grid of sprites.
	 * @param image 		The image to be divided into sprite frames.
	 * @param columns 		Number of wanted columns.
	 */
	public void setGridColumns(Image image, int columns) {
		setGridBySize(image, columns, 1);
	}

	/**
	 * Draw a sprite frame from the sheet.
	 * @param g 			Graphics object of the screen.
	 * @param x 			Centre point (X coordinate).
	 * @param y 			Centre point (Y coordinate).
	 * @param frame 		Number of the frame to be drawn.
	 */
	public void drawFrame(Graphics g, int x, int y, int frame) {
		drawFrameAt(g, x, y, frame, 0);
	}

	/**
	 * Draw a sprite frame from the sheet.
	 * @param g 			Graphics object of the screen.
	 * @param x 			Centre point (X coordinate).
	 * @param y 			Centre point (Y coordinate).
	 * @param frame 		Number of the frame to be drawn.
	 * @param transform 	How to flip the sprite. See drawRegion.
	 */
	public void drawFrameAt(Graphics g, int x, int y, int frame, int transform) {
		int token, i;

		if (image == null) {
			return;
		}
		
		// Frames past the end wrap, so frameCount must be above zero here.
		if (frame >= frameCount) {
			frame %= frameCount;
		}
		else if (frame < 0) {
			// Negative frames clamp to 0 instead of wrapping.
			frame = 0;
		}
		i = 1 + 6 * frame;

		token = frameData[i++];
		// Parts are drawn at the same point, so each part's own offsets place it. Parts are drawn
		// untransformed.
		if (token == -2) { // composite frame: up to five frame numbers, -1 terminated
			for (int j = i; j < i + 6 - 1; j++) {
				token = frameData[j];
				if (token == -1) {
					break;
				}
				else {
					drawFrame(g, x, y, token);
				}
			}
		}
		else {
			int frameX = token;
			int frameY = frameData[i++];
			int frameW = frameData[i++];
			int frameH = frameData[i++];
			int offsetX = frameData[i++];
			int offsetY = frameData[i];

			// Subtracting the offsets puts the frame's anchor point at (x, y).
			g.drawRegion(image, frameX, frameY, frameW, frameH,
					transform, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * @return The number of frames contained in the sprite sheet.
	 */
	public int getFrameCount() {
		return frameCount;
	}
	
	/**
	 * @return The image.
	 */
	public Image getImage() {
		return image;
	}
	
	/**
	 * @param frame The frame to get the metric of.
	 * @param metric The metric to get. 0 for frame x, 1 for frame y, 2 for frame width, 3 for frame height, 4 for x offset, 5 for y offset.
	 * @return The frame metric requested.
	 */
	public int getFrameMetric(int frame, int metric) {
		
		int value;
		int start = 1 + 6 * frame;
		
		value = frameData[start + metric];
		
		if (frameData[start] == -2) {
			
			// For composites, height is the combined vertical extent of all parts, and every other
			// metric is taken from the first part. For example, parts of height 10 with y offset
			// 10 and height 6 with y offset 2 span -10 to 4, giving 14.
			switch(metric) {
				
			case 3:
				
				int top = -getFrameMetric(frameData[start + 1], 5);
				int bottom = getFrameMetric(frameData[start + 1], 3) + top;
				
				for (int i = 2; i < 6; i++) {
					
					if (frameData[start + i] == -1) {
						break;
					}
					
					int partTop = -getFrameMetric(frameData[start + i], 5);
					int partBottom = getFrameMetric(frameData[start + i], 3) + partTop;
					
					if (partTop < top) {
						top = partTop;
					}
					
					if (bottom < partBottom) {
						bottom = partBottom;
					}
				}
				
				value = bottom - top;
				
				break;
				
			default:
				value = getFrameMetric(frameData[start + 1], metric);
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * @param frame The frame to get the width of.
	 * @return The width of the frame in pixels.
	 */
	public int getFrameWidth(int frame) {
		return getFrameMetric(frame, 2);
	}
	
	/**
	 * @param frame The frame to get the height of.
	 * @return The height of the frame in pixels.
	 */
	public int getFrameHeight(int frame) {
		return getFrameMetric(frame, 3);
	}

}
