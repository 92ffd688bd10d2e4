package Coral.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import Coral.Graphics2D.SpriteSheet;

/**
 * The resource package. Its index file lists one resource a line: id, kind and file, and for
 * the kind spr the grid columns and rows. Kinds: img (an image), spr (an image cut into a
 * grid of frames), bin (raw bytes). Requested resources load one a call to flush, and a
 * resource that is asked for before it is loaded is loaded at once.
 */
public class TextTable extends Module {
	private static final int IDLE = 0;
	private static final int LOADING = 1;
	private static final int LOADED = 2;

	/**
	 * The text table, one entry per text id.
	 */
	public static ByteStrings[] strings;

	private String path = "/";
	private Hashtable index = new Hashtable();
	private Hashtable loaded = new Hashtable();
	private Vector queue = new Vector();
	private int requested;

	/**
	 * Files are read from dir followed by subdir, e.g. "/" and "" read from the class path root.
	 */
	public void setPath(String dir, String subdir) {
		path = dir + subdir;
	}

	/**
	 * Reads the index file. The size, count and version describe the package as built; this
	 * loader reads the index whatever they are.
	 */
	public void open(int size, int count, int version, String name) throws Exception {
		index.clear();
		String[] lines = lines(readFile(name));
		for (int i = 0; i < lines.length; i++) {
			String[] fields = split(lines[i]);
			index.put(new Long(Long.parseLong(fields[0])), fields);
		}
		state = LOADED;
	}

	/**
	 * Not needed here: every loaded resource stays in memory until it is released.
	 */
	public void configure(int a, int b, int c, int d) {
	}

	/**
	 * Queues the ids not loaded yet; getState gives 2 again once all of them are in.
	 */
	public void request(long[] ids) {
		for (int i = 0; i < ids.length; i++) {
			Long id = new Long(ids[i]);
			if (!loaded.containsKey(id) && !queue.contains(id)) {
				queue.addElement(id);
			}
		}
		requested = queue.size();
		state = queue.isEmpty() ? LOADED : LOADING;
	}

	/**
	 * Loads the next queued resource.
	 */
	public void flush() {
		if (!queue.isEmpty()) {
			Long id = (Long) queue.elementAt(0);
			queue.removeElementAt(0);
			load(id);
		}
		if (queue.isEmpty()) {
			state = LOADED;
		}
	}

	public int getProgress() {
		if (requested == 0) {
			return 100;
		}
		return (requested - queue.size()) * 100 / requested;
	}

	public long[] getLoadedIds() {
		long[] ids = new long[loaded.size()];
		int i = 0;
		for (Enumeration e = loaded.keys(); e.hasMoreElements();) {
			ids[i++] = ((Long) e.nextElement()).longValue();
		}
		return ids;
	}

	public void release(long id) {
		loaded.remove(new Long(id));
	}

	public void releaseAll(long[] ids) {
		for (int i = 0; i < ids.length; i++) {
			release(ids[i]);
		}
	}

	public Image loadImage(long id) {
		return (Image) get(id);
	}

	public SpriteSheet getSprite(long id) {
		return (SpriteSheet) get(id);
	}

	public byte[] getData(long id) {
		return (byte[]) get(id);
	}

	public void close() {
		loaded.clear();
		queue.removeAllElements();
		index.clear();
		state = IDLE;
	}

	private Object get(long id) {
		Long key = new Long(id);
		Object o = loaded.get(key);
		if (o == null) {
			o = load(key);
		}
		return o;
	}

	/**
	 * Returns null for an id that is not in the index or whose file cannot be read.
	 */
	private Object load(Long id) {
		String[] fields = (String[]) index.get(id);
		if (fields == null) {
			return null;
		}
		Object o = null;
		try {
			byte[] data = readFile(fields[2]);
			if (fields[1].equals("bin")) {
				o = data;
			} else {
				Image image = Image.createImage(data, 0, data.length);
				o = image;
				if (fields[1].equals("spr")) {
					int columns = Integer.parseInt(fields[3]);
					int rows = Integer.parseInt(fields[4]);
					SpriteSheet sheet = new SpriteSheet();
					sheet.setGridBySize(image, columns * rows, rows);
					o = sheet;
				}
			}
			loaded.put(id, o);
		} catch (Exception e) {
		}
		return o;
	}

	private byte[] readFile(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream(path + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Splits a file into its lines, leaving out empty lines and lines starting with #.
	 */
	public static String[] lines(byte[] data) {
		String text = ByteStrings.decode(data);
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.trim().length() > 0 && line.charAt(0) != '#') {
				lines.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Splits a line at its spaces.
	 */
	public static String[] split(String line) {
		Vector parts = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end == -1) {
				end = line.length();
			}
			if (end > start) {
				parts.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		String[] fields = new String[parts.size()];
		parts.copyInto(fields);
		return fields;
	}
}
