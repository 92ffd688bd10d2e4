/*
 * Drives enemy particles on top of ParticleSystem. spawnType emits a particle using its type's
 * stats row. The overridden spawn then gives it a random velocity from that type's velocityBounds
 * row. advance adds downward acceleration for type 0 before the parent step, and drawParticle maps
 * the particle's age to a sprite-sheet frame. setSheet has to be called before any particle is
 * drawn, because drawParticle uses the sheet directly.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

import Coral.Graphics2D.SpriteSheet;
import Coral.Util.Rand;

public final class Enemy extends ParticleSystem {
	/**
	 * Column 2 is the lifetime that drawParticle measures age against; spawnType passes all five
	 * columns, in order, to emit.
	 */
	public static final int[][] stats={
		{10,10,0x7d0,0x32,0x1e},
		{0x1e,0x1e,0x3e8,0x14,0x32},
		{15,15,0x1f4,0x32,5},
		{0x1e,5,0x1f4,0x1,0x14},
		{40,40,0x1f4,0x14,0x28},
		{0x3c,0x3c,0x1f4,0x14,0x28},
		
	};
	public static final int[][] velocityBounds={
		{-75,75,-75,0},
		{-25,25,-10,10},
		{-50,50,-50,50},
		{-150,150,-50,50},
		{0,0,0,0},
		{-75,75,-75,75}
	};
	public static final int [] playModes={
		1,1,1,1,1,1,
		0,0
	};
	/**
	 * Entry k's frames start at frameStarts[k] and are bounded by frameStarts[k+1]; the last value
	 * only closes the range of entry 7.
	 */
	public static final int[] frameStarts={0,5,9,14,17,22,28,31,34};
	/**
	 * Indexed by type; a particle's slot number modulo the row length picks the sequence entry it
	 * shows, so neighbouring slots of one type can differ.
	 */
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

	protected void spawn(int i, int emitter){
		super.spawn(i,emitter);
		int vxMin,vxMax,vyMin,vyMax;
		// Velocity bounds are whole units and are scaled to 20.12; row 4 spawns with zero velocity.
		vxMin=0x1000*velocityBounds[types[i]][0];
		vxMax=0x1000*velocityBounds[types[i]][1];
		vyMin=0x1000*velocityBounds[types[i]][2];
		vyMax=0x1000*velocityBounds[types[i]][3];
		int vx=Rand.between(vxMin,vxMax);
		int vy=Rand.between(vyMin,vyMax);
		vxs[i]=vx;
		vys[i]=vy;
	}

	protected void advance(int i,int deltaMillis){
		switch(types[i]){
			case 0:
				// gravity
				vys[i]+=0x19000*deltaMillis/1000;
				break;
		}
		super.advance(i,deltaMillis);
	}

	protected void drawParticle(Graphics g, int i,int x,int y){
		int type=types[i];
		int life=stats[type][2];
		int age=life-lives[i];
		int seqIndex=i%frameSeqs[type].length;
		int seqEntry=frameSeqs[type][seqIndex];
		int playMode=playModes[seqEntry];
		int frameStart=frameStarts[seqEntry];
		// Example for type 0, slot 7: seqIndex 2, entry 4, start 17, count 22-1-17 = 4; with life
		// 2000 and age 1000 the play-once mode gives 17 + 2 = 19.
		int frameCount=frameStarts[seqEntry+1]-1-frameStart;
		int frame;
		// Mode 0 loops one frame per 500 units of age. Mode 1 plays once over the life, e.g. life
		// 500, age 250, 4 frames gives start + 2.
		if(playMode==0)
			frame=(age/500)%frameCount+frameStart;
		else
			frame=(age*frameCount)/life+frameStart;
		sheet.drawFrame(g,x,y,frame);
	}

	public int spawnType(int x,int y,int type){
		return emit(x,y,stats[type][0],stats[type][1],stats[type][2],stats[type][3],stats[type][4],type);
	}

	public void setSheet(SpriteSheet sheet){
		this.sheet=sheet;
	}

}
