import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game's screen full screen and runs its frame loop. */
public final class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	protected void pauseApp() {
		screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		screen.stop();
	}
}
