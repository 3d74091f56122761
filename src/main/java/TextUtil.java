import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text helpers of the payment module, which the game's own text drawing shares: UTF-8 resources
 * (a leading U+FEFF is kept for the caller to drop), line wrapping by font width, and outlined
 * text.
 */
final class TextUtil
{
	/** The resource as text, or "" when it cannot be read. */
	static String readTextResource(String path)
	{
		try
		{
			InputStream in = TextUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
				bytes.write(buffer, 0, count);
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e)
		{
			System.out.println("no text resource: " + path);
			return "";
		}
	}

	static String[] wrapText(String text, int width, Font font)
	{
		Vector lines = new Vector();
		wrap(lines, text, width, font);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Appends the lines of text to lines: a line ends at '\n' (which it does not keep) or before
	 * the character that would make it wider than width, and holds at least one character.
	 */
	static void wrap(Vector lines, String text, int width, Font font)
	{
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\n')
			{
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(ch);
			if (lineWidth + charWidth > width && i > start)
			{
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += charWidth;
		}
		if (start < text.length())
			lines.addElement(text.substring(start));
	}

	static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline, int anchor)
	{
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	static void debugLog(String text)
	{
		System.out.println(text);
	}
}
