package monkey;

/**
 * A point of the level in 20.12 fixed point.
 */
public class WorldPoint {
    public int x;
    public int y;

    public WorldPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
