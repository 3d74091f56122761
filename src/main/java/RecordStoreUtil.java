import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record store the game has open, one at a time, addressed by record id. A store gets its
 * records made up front, so write can always replace a record.
 */
final class RecordStoreUtil
{
	private static RecordStore store;

	/** Opens name, creating it if needed, with at least count records; new ones hold initial. */
	static void open(String name, int count, byte[] initial)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
			while (store.getNumRecords() < count)
				store.addRecord(initial, 0, initial == null ? 0 : initial.length);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Opens name as a new, empty store of count records. */
	static void create(String name, int count)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (Exception e)
		{
			// there was no such store yet
		}
		open(name, count, null);
	}

	/** Copies every record of from into a new store to, which stays open. */
	static void copy(String from, String to)
	{
		try
		{
			open(from, 0, null);
			int count = store.getNumRecords();
			byte[][] records = new byte[count][];
			for (int i = 0; i < count; i++)
				records[i] = store.getRecord(i + 1);
			close();
			create(to, count);
			for (int i = 0; i < count; i++)
				if (records[i] != null)
					write(records[i], i + 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The record's bytes, or null when it is empty or cannot be read. */
	static byte[] read(int id)
	{
		try
		{
			return store.getRecord(id);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	static DataInputStream readStream(int id)
	{
		byte[] data = read(id);
		if (data == null || data.length == 0)
			return null;
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	static void write(byte[] data, int id)
	{
		try
		{
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void close()
	{
		try
		{
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		store = null;
	}
}
