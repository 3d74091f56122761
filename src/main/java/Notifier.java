import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Record store "notify001": record 1 keeps how many messages of each of the game's own SMS
 * offers went through (by kind, 0..31), so an offer broken off resumes where it stopped;
 * record 2 logs the paid events PayDispatch reports, as (event, value) int pairs.
 */
final class Notifier
{
	private static final int KINDS = 32;

	/** How many of total messages of kind are still to send. */
	static int getRemaining(int kind, int total)
	{
		int remaining = total - read()[kind];
		return remaining < 0 ? 0 : remaining;
	}

	static void setProgress(int kind, int sent)
	{
		int[] progress = read();
		progress[kind] = sent;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < KINDS; i++)
				out.writeInt(progress[i]);
			RecordStoreUtil.open("notify001", 2, null);
			RecordStoreUtil.write(bytes.toByteArray(), 1);
			RecordStoreUtil.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Adds a paid event to the log. */
	static void sendEvent(int event, int value)
	{
		try
		{
			RecordStoreUtil.open("notify001", 2, null);
			byte[] log = RecordStoreUtil.read(2);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (log != null)
				out.write(log);
			out.writeInt(event);
			out.writeInt(value);
			RecordStoreUtil.write(bytes.toByteArray(), 2);
			RecordStoreUtil.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static int[] read()
	{
		int[] progress = new int[KINDS];
		RecordStoreUtil.open("notify001", 2, null);
		DataInputStream in = RecordStoreUtil.readStream(1);
		RecordStoreUtil.close();
		try
		{
			for (int i = 0; in != null && i < KINDS; i++)
				progress[i] = in.readInt();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return progress;
	}
}
