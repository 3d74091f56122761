import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps, in record store "notify001", how many messages of each of the game's own SMS offers
 * went through (by kind, 0..31), so an offer broken off resumes where it stopped, and marks the
 * paid events PayDispatch reports.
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
			RecordStoreUtil.open("notify001", 1, null);
			RecordStoreUtil.write(bytes.toByteArray(), 1);
			RecordStoreUtil.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Marks a paid event; value is kept under the event's kind. */
	static void sendEvent(int event, int value)
	{
		setProgress(event, value);
	}

	private static int[] read()
	{
		int[] progress = new int[KINDS];
		RecordStoreUtil.open("notify001", 1, null);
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
