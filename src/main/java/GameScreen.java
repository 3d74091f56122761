import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one canvas. Its thread runs the loop: it switches scenes (1 the title, 4 the game),
 * hands each frame's key to the top widget or else to the scene, flushes the frame with the
 * widget stack and the soft-key labels drawn over it, and runs a queued payment. Keys are the
 * game's bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key.
 * Also holds the drawing helpers every screen shares.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	static GameScreen screen;
	static int width;
	static int height;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();
	static int lineSpacing = 2;
	static int fontOffset = 1;

	private static final String[] softKeyLabels = { "确定", "返回", "取消", "菜单" };

	private MIDlet midlet;
	private Graphics graphics;
	Dismissable scene;
	private byte nextState = 1;
	private Vector widgets = new Vector();
	private Widget tapped;
	private byte leftKey = -1;
	private byte rightKey = -1;
	private int heldKey;
	private int pressedKey;
	private long pressTime;
	private boolean running;

	GameScreen(MIDlet midlet)
	{
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		screen = this;
		width = getWidth();
		height = getHeight();
		graphics = super.getGraphics();
		graphics.setFont(font);
	}

	final void start()
	{
		running = true;
		new Thread(this).start();
	}

	final void stop()
	{
		running = false;
	}

	public final void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			try
			{
				if (nextState != 0)
					changeScene();
				if (tapped != null)
				{
					tapped.listener.onWidgetChanged(tapped);
					tapped = null;
				}
				// A direction held past a quarter second repeats, so the leader keeps walking; other
				// keys act once.
				int key = getKey();
				if (key == 0 && start - pressTime > 250)
					key = heldKey & 15;
				if (widgets.isEmpty())
					scene.handleKey(key);
				else
					((Widget) widgets.lastElement()).handleKey(key);
				flushGraphics();
				PayDispatch.runPendingAction();
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			long elapsed = System.currentTimeMillis() - start;
			GameCore.sleep(elapsed < 40 ? 50 - elapsed : 10);
		}
	}

	private void changeScene()
	{
		byte state = nextState;
		nextState = 0;
		if (scene != null)
			scene.releaseScene();
		widgets.removeAllElements();
		hideSoftKeys();
		resetKeys();
		if (state == 4)
			scene = new GameCore();
		else
			scene = new TitleScreen();
		scene.attach(this);
	}

	/** The switch happens at the start of the next frame, once the current scene has returned. */
	final void setState(byte state)
	{
		nextState = state;
	}

	final MIDlet getMidlet()
	{
		return midlet;
	}

	public final Graphics getGraphics()
	{
		return graphics;
	}

	/** The widget on top of the stack, or null. */
	final Widget getWidgetLayer()
	{
		return widgets.isEmpty() ? null : (Widget) widgets.lastElement();
	}

	final void pushWidget(Widget widget)
	{
		widgets.addElement(widget);
	}

	final void popWidget()
	{
		if (widgets.isEmpty())
			return;
		widgets.removeElementAt(widgets.size() - 1);
		if (widgets.isEmpty() && scene != null)
			scene.resumeControl();
	}

	final void clearWidgets()
	{
		widgets.removeAllElements();
	}

	final void setSoftKeys(byte left, byte right)
	{
		leftKey = left;
		rightKey = right;
	}

	final void hideSoftKeys()
	{
		setSoftKeys((byte) -1, (byte) -1);
	}

	/** The key pressed since the last call, once, or 0. */
	final int getKey()
	{
		int key = pressedKey;
		pressedKey = 0;
		return key;
	}

	final void resetKeys()
	{
		pressedKey = 0;
		heldKey = 0;
	}

	/** Paints the widget stack and the soft-key labels over the frame, then shows it. */
	public final void flushGraphics()
	{
		byte left = leftKey;
		byte right = rightKey;
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget widget = (Widget) widgets.elementAt(i);
			graphics.setClip(0, 0, width, height);
			if (widget.visible)
				widget.paint(graphics);
			left = widget.getConfirmKey();
			right = widget.getCancelKey();
		}
		graphics.setClip(0, 0, width, height);
		if (left != -1)
			drawText(softKeyLabels[left], 2, height - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, graphics);
		if (right != -1)
			drawText(softKeyLabels[right], width - 2, height - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, graphics);
		super.flushGraphics();
	}

	/** Clears the screen to black. */
	final void prepare()
	{
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
	}

	/** Shows text alone on a black screen for the given number of frames (50 ms each). */
	final void showNotice(String text, long frames)
	{
		Vector lines = new Vector();
		wrapText(lines, text, width - 8);
		for (long i = 0; i < frames; i++)
		{
			prepare();
			int y = height - lines.size() * (fontHeight + lineSpacing) >> 1;
			for (int line = 0; line < lines.size(); line++)
				drawText((String) lines.elementAt(line), width >> 1, y + line * (fontHeight + lineSpacing), 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, graphics);
			super.flushGraphics();
			GameCore.sleep(50);
		}
	}

	protected final void keyPressed(int keyCode)
	{
		int key;
		if (keyCode == -6)
			key = 32;
		else if (keyCode == -7)
			key = 64;
		else
			key = actionOf(keyCode);
		if (key != 0)
		{
			pressedKey = key;
			heldKey = key;
			pressTime = System.currentTimeMillis();
		}
	}

	protected final void keyReleased(int keyCode)
	{
		heldKey = 0;
	}

	private int actionOf(int keyCode)
	{
		try
		{
			switch (getGameAction(keyCode))
			{
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 0;
			}
		} catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	/**
	 * A tap goes to the top widget, else to the scene. A widget with a listener reports the
	 * result it chose on the loop thread; one without (a menu that is running) reads it as fire.
	 */
	protected final void pointerPressed(int x, int y)
	{
		Widget top = getWidgetLayer();
		if (top == null)
		{
			if (scene != null)
				scene.selectTargetAt(x, y);
		} else if (top.pointerPressed(x, y))
		{
			if (top.listener != null)
				tapped = top;
			else
				pressedKey = 16;
		}
	}

	protected final void showNotify()
	{
		if (scene != null)
			scene.resume();
	}

	protected final void hideNotify()
	{
		if (scene != null)
			scene.pause();
	}

	static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		} catch (Exception e)
		{
			System.out.println("image not loaded: " + path);
			return null;
		}
	}

	/** Cuts img into rows x columns equal pieces, row by row. */
	static Image[] cutImage(Image img, int rows, int columns)
	{
		int w = img.getWidth() / columns;
		int h = img.getHeight() / rows;
		Image[] pieces = new Image[rows * columns];
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < columns; column++)
				pieces[row * columns + column] = Image.createImage(img, column * w, row * h, w, h, 0);
		return pieces;
	}

	/** Cuts img into cells of w x h pixels. */
	static Image[] splitImage(Image img, int w, int h)
	{
		return cutImage(img, img.getHeight() / h, img.getWidth() / w);
	}

	static Image[] loadFrames(String path, int w, int h)
	{
		return splitImage(loadImage(path), w, h);
	}

	static int getScreenWidth()
	{
		return width;
	}

	static int getScreenHeight()
	{
		return height;
	}

	static int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	static void wrapText(Vector lines, String text, int width)
	{
		TextUtil.wrap(lines, text, width, font);
	}

	/** Text in color with a one-pixel outline; anchor as Graphics.drawString takes it. */
	static void drawText(String text, int x, int y, int color, int outline, int anchor, Graphics g)
	{
		g.setFont(font);
		TextUtil.drawOutlinedText(g, text, x, y, color, outline, anchor);
	}

	/** A bar of width w: color above, shade in its lower half when shaded, corners rounded by arcs. */
	static void fillBar(int color, int shade, int x, int y, int w, int h, int arcWidth, int arcHeight, boolean shaded, Graphics g)
	{
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
		if (shaded)
		{
			g.setColor(shade);
			g.fillRect(x, y + (h >> 1) + 1, w, h - (h >> 1) - 1);
		}
	}
}
