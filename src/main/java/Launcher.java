/*
 * Holds the calling thread until a payment screen finishes. start2 returns -2 at once when the
 * cached "Shuttle" property matches or PaymentCanvas reports paid. Otherwise it shows the worker
 * canvas, starts its thread and waits on lock while result stays -1. setResult, then signal,
 * release the waiter, and returnToScreen puts the game's displayable back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Launcher
{
	private static MIDlet midlet = null;
	private static Displayable displayable = null;
	private static PaymentCanvas worker = new PaymentCanvas();
	private static Launcher lock = new Launcher();
	private static byte result = -1;
	private static String shuttleProperty = null;
	private static boolean licensed;

	public static final byte start2(MIDlet game, Displayable canvas, byte paymentCode, String applicationName, String priceDescription, String telephoneNumbers)
	{
		// The property is read only on the first call, and the licence flag is cached for every
		// later call.
		if (shuttleProperty == null)
		{
			shuttleProperty = game.getAppProperty("Shuttle");
			licensed = (shuttleProperty == null ? "" : shuttleProperty).equals("(13580)");
		}

		result = -1;
		if (licensed)
		{
			result = -2;
			return result;
		}
		PaymentCanvas.open(paymentCode, applicationName, priceDescription, telephoneNumbers);
		if (PaymentCanvas.isPaid())
		{
			result = -2;
			return result;
		}
		midlet = game;
		displayable = canvas;
		Display.getDisplay(game).setCurrent(worker);
		PaymentCanvas.running = true;
		new Thread(worker).start();
		try
		{
			// The loop checks result again after each wake-up, so result must be set through
			// setResult before signal, or the thread keeps waiting.
			while (result == -1)
				synchronized (lock)
				{
					lock.wait();
				}
		} catch (InterruptedException error)
		{
			error.printStackTrace();
		}
		return result;
	}

	public static final void setSoftKeyCodes(int leftRelativeKey, int rightRelativeKey)
	{
		// The arguments are not read; the soft keys are always given these fixed codes.
		PaymentCanvas.KEY_LEFT = -6;
		PaymentCanvas.KEY_RIGHT = -7;
	}

	public static final void setResult(int callResult)
	{
		result = (byte) callResult;
	}

	public static final void returnToScreen()
	{
		Display.getDisplay(midlet).setCurrent(displayable);
		displayable = worker;
	}

	public static final void signal()
	{
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}
}
