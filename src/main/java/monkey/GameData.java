package monkey;

import Coral.Engine;
import Coral.Util.ByteStrings;
import Coral.Util.TextTable;

/**
 * The level table and the text table. levelInfo holds per level its group (0 to 2 for the
 * worlds, 3 for the bonus offsets 11 to 14 of each world), its world theme and the text shown in
 * its info panel (-1 for none); targetTimes the race target in milliseconds.
 */
public class GameData {
    public static final long LEVEL_TABLE = 0xffffffff00000000L;
    public static final long TEXT_TABLE = 0xffffffff00000001L;

    public static int[][] levelInfo;
    public static int[] targetTimes;
    /**
     * The high-score table and the score the name entry stores.
     */
    public static int scoreTable;
    public static int lastScore;

    /**
     * Reads the level table, one line a level: group, theme, info text, target time.
     */
    public static void init() {
        String[] lines = TextTable.lines(Engine.resources.getData(LEVEL_TABLE));
        levelInfo = new int[lines.length][];
        targetTimes = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int[] v = EntityList.parseInts(lines[i]);
            levelInfo[i] = new int[] {v[0], v[1], v[2]};
            targetTimes[i] = v[3];
        }
    }

    /**
     * Reads the text table, one line an entry: its id, a tab and the text. Ids not listed are
     * empty.
     */
    public static void prepare() {
        String[] lines = TextTable.lines(Engine.resources.getData(TEXT_TABLE));
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            count = Math.max(count, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('\t'))) + 1);
        }
        ByteStrings[] strings = new ByteStrings[count];
        for (int i = 0; i < count; i++) {
            strings[i] = new ByteStrings(new byte[0]);
        }
        for (int i = 0; i < lines.length; i++) {
            int tab = lines[i].indexOf('\t');
            try {
                strings[Integer.parseInt(lines[i].substring(0, tab))] = new ByteStrings(lines[i].substring(tab + 1).getBytes("UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
            }
        }
        TextTable.strings = strings;
    }

}
