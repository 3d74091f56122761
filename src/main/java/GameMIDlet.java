import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. At the first start it reads the saved settings (record store
 * "global001") and hands the display to GameScreen, whose thread runs the game. A resume leaves
 * the displayable of before the pause current and resumes the scene only when GameScreen is shown.
 */
public final class GameMIDlet extends MIDlet
{
	static GameMIDlet instance;

	private GameScreen screen;

	public GameMIDlet()
	{
		instance = this;
	}

	protected final void startApp()
	{
		if (screen == null)
		{
			RecordStoreUtil.open("global001", 1, null);
			DataInputStream stream = RecordStoreUtil.readStream(1);
			if (stream != null)
				GameCore.loadGlobals(stream);
			RecordStoreUtil.close();
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		} else if (screen.isShown())
			screen.showNotify();
	}

	protected final void pauseApp()
	{
		screen.hideNotify();
	}

	protected final void destroyApp(boolean unconditional)
	{
		if (screen != null)
			screen.stop();
		MidiPlayer.fadeOut();
	}

	final void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/** Page 1 is the title screen. */
	final void showPage(byte page)
	{
		screen.setState(page);
	}
}
