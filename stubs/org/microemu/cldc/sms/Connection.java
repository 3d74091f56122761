package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * STAND-IN device for "sms://" (billing, which is not rebuilt). It takes the place of the
 * messaging package's own sms device of this name (which sends nothing yet reports success):
 * this class comes first on the class path, so MicroEmulator resolves Connector.open("sms://...")
 * to it. No network is behind it: every send fails with "not sent" (answer 1). Only a test's own
 * call to answer makes it deliver (0, counted) or act as a user refusing the send (2). The
 * members the game doesn't call do nothing.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
	private static int answer = 1;

	private static int delivered;

	public static void answer(int code)
	{
		answer = code;
	}

	public static int delivered()
	{
		return delivered;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return new Connection();
	}

	public Message newMessage(String type)
	{
		return new Message()
		{
			public String getAddress()
			{
				return null;
			}

			public Date getTimestamp()
			{
				return null;
			}

			public void setAddress(String address)
			{
			}
		};
	}

	public Message newMessage(String type, String address)
	{
		return newMessage(type);
	}

	public int numberOfSegments(Message message)
	{
		return 1;
	}

	public Message receive()
	{
		return null;
	}

	public void setMessageListener(MessageListener listener)
	{
	}

	public void send(Message message) throws IOException
	{
		if (answer == 2)
			throw new SecurityException("refused by the user");
		if (answer != 0)
			throw new IOException("not sent");
		delivered++;
	}

	public void close()
	{
	}
}
