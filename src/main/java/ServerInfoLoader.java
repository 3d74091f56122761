import java.io.DataInputStream;

/**
 * Sends the game's own pay messages (GameCore.pay and the level-cap offer): count messages with
 * the game's code as port, to the address of the first fee point the fee server gave, as
 * PaymentCanvas stored it. With no fee point stored there is nowhere to send to.
 */
final class ServerInfoLoader
{
	ServerInfoLoader(GameMIDlet midlet)
	{
	}

	/** 0 when all messages went through, otherwise PayStore's failure code (1 or 2). */
	final int send(byte code, byte count)
	{
		String address;
		try
		{
			DataInputStream in = PayStore.openStream("FeeInfos");
			in.read();
			address = in.readUTF();
		} catch (Exception e)
		{
			System.out.println("no fee point stored");
			return 1;
		}
		for (int i = 0; i < count; i++)
		{
			PayStore.sendSms(address, String.valueOf(code));
			if (PayStore.getSendResult() != 0)
				return PayStore.getSendResult();
		}
		return 0;
	}
}
