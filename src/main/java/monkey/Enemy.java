package monkey;

import javax.microedition.lcdui.Graphics;

import Coral.Graphics2D.SpriteSheet;
import Coral.Util.Rand;

/**
 * Per-type rows: stats feeds emit, and stats[type][2] is also the life used for frame timing, so
 * it must be non-zero.
 */
public final class Enemy extends ParticleSystem {
	public static final int[][] stats={
		{10,10,0x7d0,0x32,0x1e},
		{0x1e,0x1e,0x3e8,0x14,0x32},
		{15,15,0x1f4,0x32,5},
		{0x1e,5,0x1f4,0x1,0x14},
		{40,40,0x1f4,0x14,0x28},
		{0x3c,0x3c,0x1f4,0x14,0x28},
		
	};
	public static final int[][] bounds={
		{-75,75,-75,0},
		{-25,25,-10,10},
		{-50,50,-50,50},
		{-150,150,-50,50},
		{0,0,0,0},
		{-75,75,-75,75}
	};
	public static final int [] flags={
		1,1,1,1,1,1,
		0,0
	};
	/**
	 * Frame count is next start minus 1 minus start, e.g. entry 6 gives 31 - 1 - 28 = 2. The last
	 * entry only bounds entry 7.
	 */
	public static final int[] frameStarts={0,5,9,14,17,22,28,31,34};
	public static final int[][]frameSeqs={
		{6,7,4,5,2},
		{4,5,2,2},
		{4,5,2,2},
		{2,2,4},
		{2,2,4},
		{2,2,4}
	};

	private SpriteSheet sheet;

	public Enemy(int maxparticles) {
		super(maxparticles);
	}

	protected void spawn(int i, int kind){
		super.spawn(i,kind);
		int angle,speed;
		angle=speed=0;
		int xMin,xMax,yMin,yMax;
		// Bounds are whole units and are scaled to 20.12; row 4 spawns with zero velocity.
		xMin=0x1000*bounds[tints[i]][0];
		xMax=0x1000*bounds[tints[i]][1];
		yMin=0x1000*bounds[tints[i]][2];
		yMax=0x1000*bounds[tints[i]][3];
		int vx=Rand.between(xMin,xMax);
		int vy=Rand.between(yMin,yMax);
		vxs[i]=vx;
		vys[i]=vy;
	}

	protected void advance(int i,int tick){
		switch(tints[i]){
			case 0:
				// gravity
				vys[i]+=0x19000*tick/1000;
				break;
		}
		super.advance(i,tick);
	}

	protected void drawParticle(Graphics g, int i,int x,int y){
		int alpha=0;
		int type=tints[i];
		int life=stats[type][2];
		int coef=life-lives[i];
		// Using the slot index lets neighbouring particles of one type pick different sequences.
		int val=i%frameSeqs[type].length;
		int seqEntry=frameSeqs[type][val];
		int flag=flags[seqEntry];
		int frameStart=frameStarts[seqEntry];
		int frameCount=frameStarts[seqEntry+1]-1-frameStart;
		int f;
		// Flag 0 loops one frame per 500 units of age. Flag 1 plays once over the life, e.g. life
		// 500, age 250, 4 frames gives start + 2.
		if(flag==0)
			f=(coef/500)%frameCount+frameStart;
		else
			f=(coef*frameCount)/life+frameStart;
		sheet.drawFrame(g,x,y,f);
	}

	public int spawnType(int x,int y,int type){
		return emit(x,y,stats[type][0],stats[type][1],stats[type][2],stats[type][3],stats[type][4],type);
	}

	public void setSheet(SpriteSheet sheet){
		this.sheet=sheet;
	}

}
