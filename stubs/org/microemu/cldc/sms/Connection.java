package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * STAND-IN device for "sms://" (billing, which is not rebuilt). MicroEmulator resolves
 * Connector.open("sms://...") to this class. No network is behind it: every send fails with
 * "not sent", unless a test's own call to deliver(true) lets sends through; those are counted.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
	private static boolean delivering;

	private static int delivered;

	public static void deliver(boolean on)
	{
		delivering = on;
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
		};
	}

	public void send(Message message) throws IOException
	{
		if (!delivering)
			throw new IOException("not sent");
		delivered++;
	}

	public void close()
	{
	}
}
