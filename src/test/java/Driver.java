import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts GameMIDlet the way the host does (MicroEmulator headless, in-memory record stores) and
 * plays it through the key entry points GameScreen and PaymentCanvas read.
 */
final class Driver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		await(() -> GameScreen.screen != null && GameScreen.screen.scene instanceof TitleScreen
				&& ((Integer) get(GameScreen.screen.scene, "menuTextWidth")).intValue() != 0);
	}

	/** Presses and releases a key, then gives the game loop time to read it. */
	static void press(int keyCode) throws Exception
	{
		GameScreen.screen.keyPressed(keyCode);
		Thread.sleep(60);
		GameScreen.screen.keyReleased(keyCode);
		Thread.sleep(140);
	}

	static void hold(int keyCode, long millis) throws Exception
	{
		GameScreen.screen.keyPressed(keyCode);
		Thread.sleep(millis);
		GameScreen.screen.keyReleased(keyCode);
		Thread.sleep(140);
	}

	static void await(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	static Object current()
	{
		return Display.getDisplay(GameMIDlet.instance).getCurrent();
	}

	static PaymentCanvas payment() throws Exception
	{
		await(() -> current() instanceof PaymentCanvas);
		return (PaymentCanvas) current();
	}

	static Object get(Object owner, String name) throws Exception
	{
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static GameCore core() throws Exception
	{
		await(() -> GameScreen.screen.scene instanceof GameCore);
		return (GameCore) GameScreen.screen.scene;
	}

	/** From the first frame: shows the title menu and picks the entry at the given place. */
	static void chooseTitleEntry(int place) throws Exception
	{
		TitleScreen title = (TitleScreen) GameScreen.screen.scene;
		while (((Byte) get(title, "phase")).byteValue() < 2)
			press(FIRE);
		while (((Integer) get(TitleScreen.class, "menuIndex")).intValue() != place)
			press(RIGHT);
		press(FIRE);
	}

	/**
	 * Buys the full game through the payment screens with the billing stand-ins answering paid
	 * (a test's own call): the fee server hands over a free and a paid fee point, the SMS device
	 * delivers. Leaves the title screen behind the lock.
	 */
	static void payForGame() throws Exception
	{
		Dispatcher.answerWith(new NetInfo[] { new NetInfo("10660000", "1", 0, "验证"), new NetInfo("10660000", "2", 200, "正式版") });
		org.microemu.cldc.sms.Connection.deliver(true);
		chooseTitleEntry(1);
		payment().keyPressed(SOFT_LEFT);
		await(() -> ((Byte) get(PaymentCanvas.class, "state")).byteValue() == 4);
		payment().keyPressed(SOFT_LEFT);
		await(() -> ((Byte) get(PaymentCanvas.class, "state")).byteValue() == 7);
		payment().keyPressed(SOFT_LEFT);
		await(() -> ((Byte) get(PaymentCanvas.class, "state")).byteValue() == 9);
		payment().keyPressed(FIRE);
		await(() -> current() == GameScreen.screen);
		Dispatcher.answerWith(null);
		org.microemu.cldc.sms.Connection.deliver(false);
	}

	/** Pays, then starts a new game; returns once the leader stands on map 0. */
	static GameCore newGame() throws Exception
	{
		start();
		payForGame();
		chooseTitleEntry(1);
		GameCore core = core();
		await(() -> core.party != null && Actor.actors != null && Actor.actors.contains(core.party[0]));
		return core;
	}
}
