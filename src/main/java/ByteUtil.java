import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the game's key/values tables: a UTF-8 text resource with one entry a line, written as
 * key=value,value,... (values hold no ASCII comma). Also holds the byte helpers and one shared
 * byte, value, that a talking NPC saves and puts back.
 */
final class ByteUtil
{
	static byte value;

	private Hashtable entries = new Hashtable();

	ByteUtil(String path) throws IOException
	{
		String text = TextUtil.readTextResource(path);
		if (text.length() == 0)
			throw new IOException("no data: " + path);
		String[] lines = split(text, '\n');
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			int equals = line.indexOf('=');
			if (equals > 0)
				entries.put(line.substring(0, equals), split(line.substring(equals + 1), ','));
		}
	}

	/** The values stored under key, or null when the table has no such entry. */
	final String[] get(String key)
	{
		return (String[]) entries.get(key);
	}

	static String[] split(String text, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, start))
		{
			parts.addElement(text.substring(start, i));
			start = i + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static int toUnsigned(int b)
	{
		return b & 0xff;
	}

	static byte toByte(int number)
	{
		return (byte) number;
	}

	static byte getValue()
	{
		return value;
	}

	static void setValue(byte newValue)
	{
		value = newValue;
	}
}
