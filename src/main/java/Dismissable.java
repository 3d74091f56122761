import javax.microedition.lcdui.Graphics;

/**
 * A scene GameScreen drives (the title, then the game): it is attached once, gets one call of
 * handleKey a frame, and is released when GameScreen switches to another scene.
 */
public interface Dismissable
{
	public void attach(GameScreen screen);

	public void handleKey(int key);

	public void paint(Graphics g);

	public void releaseScene();

	public boolean selectTargetAt(int x, int y);

	public void pause();

	public void resume();

	/** Called when the last widget has left the stack, so the scene sets its soft keys again. */
	public void resumeControl();
}
