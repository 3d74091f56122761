import javax.microedition.lcdui.Graphics;

/**
 * A short tip shown in a framed box at the top of the field or battle for two seconds.
 */
final class ChatPanel
{
	private String text;
	private int y;
	private long shownUntil;

	final void show(String text, int y)
	{
		this.text = text;
		this.y = y;
		shownUntil = System.currentTimeMillis() + 2000L;
	}

	/** False once the tip's time is over. */
	final boolean update()
	{
		return System.currentTimeMillis() < shownUntil;
	}

	final void paint(Graphics g)
	{
		int w = GameScreen.textWidth(text) + (Widget.paddingX << 1) + Widget.frameWidth();
		int h = GameScreen.fontHeight + (Widget.paddingY << 1) + Widget.frameHeight();
		int x = GameScreen.width - w >> 1;
		Widget.drawFrame(x, y, w, h, g);
		GameScreen.drawText(text, GameScreen.width >> 1, y + (h - GameScreen.fontHeight >> 1), 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, g);
	}
}
