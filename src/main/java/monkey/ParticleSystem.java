/*
 * A particle pool in parallel arrays of fixed capacity, fed by a ring of 10 emitters. emit fills
 * the next emitter slot and returns its index for setStart and release. Each update first moves
 * and ages live particles. It then lets every due emitter spawn into free slots and schedules that
 * emitter's next spawn. Positions are 12-bit fixed point and become pixels only in render.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem {
    private int capacity;
    protected int[] xs;
    protected int[] ys;
    protected int[] vxs;
    protected int[] vys;
    protected int[] lives;
    protected int[] sources;
    protected int[] types;
    protected int[] startXs = new int[10];
    protected int[] startYs = new int[10];
    protected int[] spreadXs = new int[10];
    protected int[] spreadYs = new int[10];
    protected int[] intervals = new int[10];
    protected int[] lifeTicks = new int[10];
    protected int[] nextTicks = new int[10];
    protected int[] emitterTypes = new int[10];
    protected boolean[] active = new boolean[10];
    protected int[] repeats = new int[10];
    /**
     * head is the last emitter slot used; age is the sum of every deltaMillis passed to update.
     */
    private int head;
    private int age;

    public ParticleSystem(int maxParticles) {
        this.capacity = maxParticles;
        this.xs = new int[maxParticles];
        this.ys = new int[maxParticles];
        this.vxs = new int[maxParticles];
        this.vys = new int[maxParticles];
        this.lives = new int[maxParticles];
        this.sources = new int[maxParticles];
        this.types = new int[maxParticles];
    }

    /**
     * The slot advances before use, so the first call returns 1 and the eleventh call overwrites
     * that slot again. interval must be above 0 because update divides by it. A repeatCount of -1
     * means unlimited; otherwise it is the number of particles spawned before the emitter releases
     * itself.
     */
    public int emit(int startX, int startY, int spreadX, int spreadY, int lifeTicks, int interval, int repeatCount, int type) {
        this.head++;
        this.head %= 10;
        this.startXs[this.head] = startX;
        this.startYs[this.head] = startY;
        this.spreadXs[this.head] = spreadX;
        this.spreadYs[this.head] = spreadY;
        this.lifeTicks[this.head] = lifeTicks;
        this.intervals[this.head] = interval;
        this.nextTicks[this.head] = this.age + interval;
        this.emitterTypes[this.head] = type;
        this.active[this.head] = true;
        this.repeats[this.head] = repeatCount;
        return this.head;
    }

    public void setStart(int emitterId, int startX, int startY) {
        this.startXs[emitterId] = startX;
        this.startYs[emitterId] = startY;
    }

    /**
     * With releaseParticles set, this emitter's particles die at once; otherwise they live out
     * their time.
     */
    public void release(int emitterId, boolean releaseParticles) {
        this.active[emitterId] = false;
        if (releaseParticles) {
            for (int particle = 0; particle < this.capacity; particle++) {
                if (this.sources[particle] == emitterId) {
                    this.lives[particle] = 0;
                }
            }
        }
    }

    /**
     * Catches up on late spawns. With interval 100, a spawn due at 1000 and age 1250, overdue is
     * 250, so 2 particles spawn and the next one is due at 1350. Particles spawned here are first
     * moved on the next update.
     */
    public void update(int deltaMillis) {
        this.age += deltaMillis;

        for (int particle = 0; particle < this.capacity; particle++) {
            if (this.lives[particle] > 0) {
                this.advance(particle, deltaMillis);
            }
        }

        for (int emitter = 0; emitter < 10; emitter++) {
            if (!this.active[emitter] || this.nextTicks[emitter] > this.age) {
                continue;
            }

            int overdue = this.age - this.nextTicks[emitter];
            int spawnCount = overdue / this.intervals[emitter];

            if (spawnCount == 0) {
                spawnCount = 1;
            }

            for (int spawned = 0; spawned < spawnCount; spawned++) {
                // When the pool is full, the spawn is skipped.
                int slot = this.findFree();

                if (slot != -1) {
                    this.spawn(slot, emitter);
                }
            }

            this.nextTicks[emitter] = this.age + this.intervals[emitter];
        }
    }

    protected final int findFree() {
        for (int particle = 0; particle < this.capacity; particle++) {
            if (this.lives[particle] <= 0) {
                return particle;
            }
        }
        return -1;
    }

    protected void advance(int particle, int deltaMillis) {
        this.xs[particle] += this.vxs[particle] * deltaMillis / 1000;
        this.ys[particle] += this.vys[particle] * deltaMillis / 1000;
        this.lives[particle] -= deltaMillis;
    }

    /**
     * When repeats reaches 0, the emitter is released instead of spawning. Position is random
     * between start and start + spread, life is within 50 of lifeTicks, and each velocity
     * component is within ±20480. That is at most 5 pixels per 1000 deltaMillis.
     */
    protected void spawn(int particle, int emitter) {
        if (this.repeats[emitter] != -1) {
            if (this.repeats[emitter] == 0) {
                this.release(emitter, false);
                return;
            }
            this.repeats[emitter] -= 1;
        }

        int originX = this.startXs[emitter] << 12;
        int originY = this.startYs[emitter] << 12;
        int spreadX = this.spreadXs[emitter] << 12;
        int spreadY = this.spreadYs[emitter] << 12;
        int maxVx = 20480;
        int maxVy = 20480;
        int lifeTime = this.lifeTicks[emitter];

        this.xs[particle] = Coral.Util.Rand.between(originX, originX + spreadX);
        this.ys[particle] = Coral.Util.Rand.between(originY, originY + spreadY);
        this.lives[particle] = Coral.Util.Rand.between(lifeTime - 50, lifeTime);
        this.vxs[particle] = Coral.Util.Rand.between(-maxVx, maxVx);
        this.vys[particle] = Coral.Util.Rand.between(-maxVy, maxVy);
        this.sources[particle] = emitter;
        this.types[particle] = this.emitterTypes[emitter];
    }

    public void render(Graphics graphics) {
        for (int particle = 0; particle < this.capacity; particle++) {
            if (this.lives[particle] > 0) {
                int x = Display2.fixedToInt(this.xs[particle]);
                int y = Display2.fixedToInt(this.ys[particle]);
                this.drawParticle(graphics, particle, x, y);
            }
        }
    }

    /**
     * Default look: a red outline square with its corner at the particle's position.
     */
    protected void drawParticle(Graphics graphics, int particle, int x, int y) {
        graphics.setColor(255 << 16);
        graphics.drawRect(x, y, 5, 5);
    }
}
