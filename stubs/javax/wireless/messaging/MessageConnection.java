package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * STAND-IN for the phone's messaging API (WMA, no registry serves it): the connection that
 * Connector.open("sms://...") gives, with the members the game calls.
 */
public interface MessageConnection extends Connection
{
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
