/*
 * MIDlet entry point that creates one GameScreen on first start, makes it the current display,
 * attaches itself as host and starts it; later starts only redisplay the screen. Pause and destroy
 * are forwarded to the screen.
 */
package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Monkey extends MIDlet {
	private GameScreen game;

	protected void destroyApp(boolean unconditional) {
		try {
			game.shutdown();
		} catch (Throwable t) {}
		
		game.releaseResources();
	}

	protected void pauseApp() {
		game.onPause();
	}

	protected void startApp() {
		if (game == null) {
			game = new GameScreen(this);
			Display.getDisplay(this).setCurrent(game);
			game.setHost(this);
			game.begin();
		} else {
			// Shown again on resume, so that showNotify offers the resume screen.
			Display.getDisplay(this).setCurrent(game);
		}
	}

	public void requestUrl(String url) {
		try {
			platformRequest(url);
		} catch (Throwable t) {}
		
		game.shutdown();
	}
	
	public void exit() {
		try {
			notifyDestroyed();
		} catch (Throwable t) {}
	}
}
