package monkey;

import Coral.Util.TextTable;

/**
 * The objects of a level, read from its level file. The first line holds the time limit in
 * seconds, then one object a line: type, x, y, linked object (-1 for none), five data values and
 * then any number of x y pairs, the object's points. Positions are given in pixels.
 */
public class EntityList {
    public int timeLimit;
    public int[] types;
    public WorldPoint[] positions;
    public int[][] data;
    public int[] links;
    public boolean[] visible;
    /**
     * All objects' points one after another; an object's first point is at getPointIndex.
     */
    public WorldPoint[] points;
    public int[] pointCounts;
    private int[] pointStarts;
    /**
     * The game time at which a crumbling path was first touched or a flag raised, 0 if never.
     */
    public int[] activationTimes;
    /**
     * The number of objects touching the hero.
     */
    public int activeCount;

    public EntityList(byte[] file) {
        String[] lines = TextTable.lines(file);
        int n = lines.length - 1;
        timeLimit = parseInts(lines[0])[0];
        types = new int[n];
        positions = new WorldPoint[n];
        data = new int[n][5];
        links = new int[n];
        visible = new boolean[n];
        pointCounts = new int[n];
        pointStarts = new int[n];
        activationTimes = new int[n];
        int[][] values = new int[n][];
        int total = 0;
        for (int i = 0; i < n; i++) {
            values[i] = parseInts(lines[i + 1]);
            pointCounts[i] = (values[i].length - 9) / 2;
            pointStarts[i] = total;
            total += pointCounts[i];
        }
        points = new WorldPoint[total];
        for (int i = 0; i < n; i++) {
            int[] v = values[i];
            types[i] = v[0];
            positions[i] = new WorldPoint(v[1] << 12, v[2] << 12);
            links[i] = v[3];
            System.arraycopy(v, 4, data[i], 0, 5);
            visible[i] = true;
            for (int p = 0; p < pointCounts[i]; p++) {
                points[pointStarts[i] + p] = new WorldPoint(v[9 + 2 * p] << 12, v[10 + 2 * p] << 12);
            }
        }
    }

    /**
     * True when every bit of mask is set in value, so 5 means up and left together.
     */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) == mask;
    }

    public int getPointIndex(int object) {
        return pointStarts[object];
    }

    public static int[] parseInts(String line) {
        String[] fields = TextTable.split(line);
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = Integer.parseInt(fields[i]);
        }
        return values;
    }
}
