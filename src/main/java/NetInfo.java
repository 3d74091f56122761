/**
 * One fee point of the payment module: the SMS address and port to send to, the fee in
 * hundredths, its description and the status the fee server gave (0 means the free message may
 * come first).
 */
final class NetInfo
{
	private String address;
	private String port;
	private int fee;
	private String description;
	int status;

	NetInfo(String address, String port, int fee, String description)
	{
		this.address = address;
		this.port = port;
		this.fee = fee;
		this.description = description;
	}

	final String getAddress()
	{
		return address;
	}

	final String getPort()
	{
		return port;
	}

	final int getFee()
	{
		return fee;
	}

	final String getDescription()
	{
		return description;
	}

	final int getStatus()
	{
		return status;
	}
}
