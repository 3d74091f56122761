import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed text box across the screen showing a set number of rows at a time. The text is laid
 * out by TextLayout; a part written "#r...#" is shown in red. Fire turns to the next page, and
 * up and down page back and forth.
 */
final class ScrollingTextPanel extends Widget
{
	boolean showFrame = true;
	private TextLayout[] layouts;
	private boolean[] highlighted;
	private int rows;
	private int lineCount;
	private int firstLine;

	ScrollingTextPanel(GameScreen screen)
	{
	}

	final void setText(String text, int rows)
	{
		this.rows = rows;
		setSize(GameScreen.width, rows * lineHeight() + (paddingY << 1) + 2);
		String[] parts = ByteUtil.split(text, '#');
		Vector laid = new Vector();
		Vector red = new Vector();
		int number = 0;
		TextLayout last = null;
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];
			boolean isRed = (i & 1) == 1 && part.startsWith("r");
			if (isRed)
				part = part.substring(1);
			if (part.length() == 0)
				continue;
			int spare = last == null ? 0 : last.spareWidth;
			int prefix = last == null ? 0 : last.lastLineWidth;
			last = new TextLayout(this, prefix, part, spare, prefix, width);
			number = last.assignLineNumbers(number);
			laid.addElement(last);
			red.addElement(new Boolean(isRed));
		}
		layouts = new TextLayout[laid.size()];
		laid.copyInto(layouts);
		highlighted = new boolean[layouts.length];
		for (int i = 0; i < highlighted.length; i++)
			highlighted[i] = ((Boolean) red.elementAt(i)).booleanValue();
		lineCount = last == null ? 0 : last.lineNumbers[last.lineNumbers.length - 1] + 1;
		firstLine = 0;
	}

	/** On fire: turns to the next page and returns false, or returns true on the last page. */
	final boolean update()
	{
		if (firstLine + rows < lineCount)
		{
			firstLine += rows;
			return false;
		}
		return true;
	}

	/** True while the box is still opening. */
	final boolean isBusy()
	{
		return showFrame && openStep < 4;
	}

	final void handleKey(int key)
	{
		if (onKey(key))
			return;
		if (key == 1 && firstLine > 0)
			firstLine -= rows;
		else if (key == 2)
			update();
	}

	public final void paint(Graphics g)
	{
		if (showFrame && !drawBackground(g))
			return;
		int left = x + paddingX + 1;
		int top = y + paddingY + 1;
		for (int i = 0; i < layouts.length; i++)
		{
			TextLayout layout = layouts[i];
			for (int line = 0; line < layout.lines.length; line++)
			{
				int row = layout.lineNumbers[line] - firstLine;
				if (row < 0 || row >= rows)
					continue;
				int lineX = line == 0 ? left + layout.startOffset : left;
				GameScreen.drawText(layout.lines[line], lineX, top + row * lineHeight(), highlighted[i] ? 0xFF3030 : 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT, g);
			}
		}
		if (firstLine + rows < lineCount)
			GameScreen.drawText("▼", x + width - paddingX - 2, y + height - 2, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
	}

	private static int lineHeight()
	{
		return GameScreen.fontHeight + GameScreen.lineSpacing;
	}
}
