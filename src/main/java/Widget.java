import javax.microedition.lcdui.Graphics;

/**
 * A panel on GameScreen's widget stack: place and size, soft keys with the listener they report
 * to, the opening animation, and the framed box all panels are drawn in. A new widget covers the
 * screen until it sets its size.
 */
public abstract class Widget
{
	static int paddingX = 4;
	static int paddingY = 3;

	int x;
	int y;
	int width = GameScreen.width;
	int height = GameScreen.height;
	boolean visible = true;
	ActionListener listener;
	private byte confirmKey = -1;
	private byte cancelKey = -1;
	int openStep;

	/** Key input, after the soft-key check onKey. */
	abstract void handleKey(int key);

	public abstract void paint(Graphics g);

	/** A tap; true when it chose a result. */
	boolean pointerPressed(int pointerX, int pointerY)
	{
		return false;
	}

	/**
	 * The soft-key check: with a listener, 16 or 32 confirms when a confirm key is set and 64
	 * cancels when a cancel key is set. Returns true when the key was used.
	 */
	final boolean onKey(int key)
	{
		if (listener == null)
			return false;
		if (confirmKey != -1 && (key == 16 || key == 32))
		{
			listener.onWidgetConfirmed(this);
			return true;
		}
		if (cancelKey != -1 && key == 64)
		{
			listener.onWidgetClosed(this);
			return true;
		}
		return false;
	}

	final void setSoftKeys(byte confirm, byte cancel)
	{
		confirmKey = confirm;
		cancelKey = cancel;
	}

	final byte getConfirmKey()
	{
		return confirmKey;
	}

	final byte getCancelKey()
	{
		return cancelKey;
	}

	final void setListener(ActionListener listener)
	{
		this.listener = listener;
	}

	final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	final int getX()
	{
		return x;
	}

	final int getY()
	{
		return y;
	}

	final int getWidth()
	{
		return width;
	}

	final int getHeight()
	{
		return height;
	}

	/** Grows the frame open from its centre over four paints; true once it is fully open. */
	final boolean drawBackground(Graphics g)
	{
		if (openStep < 4)
			openStep++;
		int w = width * openStep >> 2;
		int h = height * openStep >> 2;
		drawFrame(x + (width - w >> 1), y + (height - h >> 1), w, h, g);
		return openStep == 4;
	}

	/** Both side borders of the frame together. */
	static int frameWidth()
	{
		return 4;
	}

	/** Top and bottom border of the frame together. */
	static int frameHeight()
	{
		return 4;
	}

	/** Draws the frame and clips what follows to it. */
	static void drawFrame(int x, int y, int w, int h, Graphics g)
	{
		g.setClip(x, y, w, h);
		g.setColor(0x5878A8);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x283858);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
