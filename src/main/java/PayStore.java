import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Storage and sending of the payment module. Each name (a pay code, or "FeeInfos" for the fee
 * points the fee server gave) is its own record store of one record. Messages go out through
 * the phone's messaging API as "sms://address:port"; the last send's result is 0 sent,
 * 1 failed, 2 cancelled (the user refused the send).
 */
final class PayStore
{
	private static int sendResult = 1;

	static void save(String name, byte[] data)
	{
		RecordStoreUtil.open(name, 1, null);
		RecordStoreUtil.write(data, 1);
		RecordStoreUtil.close();
	}

	/** The stored record of name, or null when nothing is stored. */
	static DataInputStream openStream(String name)
	{
		RecordStoreUtil.open(name, 1, null);
		DataInputStream in = RecordStoreUtil.readStream(1);
		RecordStoreUtil.close();
		return in;
	}

	/** How many messages of the pay code went through. */
	static byte readCount(String payCode)
	{
		try
		{
			DataInputStream in = openStream(payCode);
			return in == null ? 0 : in.readByte();
		} catch (Exception e)
		{
			return 0;
		}
	}

	static void saveState(String payCode, int count)
	{
		save(payCode, new byte[] { (byte) count });
	}

	static void clear(String payCode)
	{
		save(payCode, new byte[0]);
	}

	static void sendSms(String address, String port)
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection) Connector.open("sms://" + address + ":" + port);
			connection.send(connection.newMessage(MessageConnection.TEXT_MESSAGE));
			sendResult = 0;
		} catch (SecurityException e)
		{
			sendResult = 2;
		} catch (Exception e)
		{
			System.out.println("sms not sent: " + e.getMessage());
			sendResult = 1;
		} finally
		{
			try
			{
				if (connection != null)
					connection.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	static int getSendResult()
	{
		return sendResult;
	}

	/** True when a stored fee point's address is text (an address that failed to decode). */
	static boolean askYes(String text)
	{
		return storedFieldEquals(0, text);
	}

	/** True when a stored fee point's port is text (a port that failed to decode). */
	static boolean askNo(String text)
	{
		return storedFieldEquals(1, text);
	}

	private static boolean storedFieldEquals(int field, String text)
	{
		try
		{
			DataInputStream in = openStream("FeeInfos");
			for (int count = in == null ? 0 : in.read(); count > 0; count--)
			{
				String address = in.readUTF();
				String port = in.readUTF();
				in.readInt();
				in.readUTF();
				if ((field == 0 ? address : port).equals(text))
					return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
