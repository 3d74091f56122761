import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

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

	interface Value
	{
		Object get() throws Exception;
	}

	static void start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		await(() -> GameScreen.screen != null && GameScreen.screen.scene instanceof TitleScreen
				&& ((Integer) get(GameScreen.screen.scene, "menuTextWidth")).intValue() != 0);
	}

	/** The methods that read keys in a loop, sleeping between its frames, and the wait for the payment screens. */
	private static final String KEY_LOOPS = " GameScreen.run ListMenu.runMenu ListMenu.runMenuWithInfo PartyMenuScreen.showEquipment Skill.showMessage GameCore.showStatus GameCore.chooseTarget GameCore.showDialogue GameCore.loseBattle Launcher.start2 ";

	/** Taps a key (released at once, so it never repeats as held), and waits until the game has read it and that frame is done. */
	static void press(int keyCode) throws Exception
	{
		GameScreen.screen.keyPressed(keyCode);
		GameScreen.screen.keyReleased(keyCode);
		await(() -> ((Integer) get(GameScreen.screen, "pressedKey")).intValue() == 0);
		rest(KEY_LOOPS);
	}

	static void await(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting; the game thread is at " + gameThreadStack() + paymentReport());
			Thread.sleep(20);
		}
	}

	/** Waits until the value is there, and returns it. */
	static Object await(Value value) throws Exception
	{
		Object[] found = new Object[1];
		await(() -> (found[0] = value.get()) != null);
		return found[0];
	}

	static Object current()
	{
		return Display.getDisplay(GameMIDlet.instance).getCurrent();
	}

	/**
	 * Presses a key on the payment screens as the phone does: on the host's event thread, behind a
	 * paint of the page now up (its keys act on what was last painted), and waits until it was handled.
	 */
	static void payKey(int keyCode) throws Exception
	{
		payment().repaint();
		MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().keyPressed(keyCode);
		settle();
	}

	/** Waits until the host's event thread has run what was posted before, and what that posted in turn (a show posts the hide of the displayable before). */
	static void settle() throws Exception
	{
		Display display = Display.getDisplay(GameMIDlet.instance);
		boolean[] ran = new boolean[1];
		display.callSerially(() -> display.callSerially(() -> ran[0] = true));
		await(() -> ran[0]);
	}

	static PaymentCanvas payment() throws Exception
	{
		await(() -> current() instanceof PaymentCanvas);
		return (PaymentCanvas) current();
	}

	/** A field of the owner (an object, or a class for a static field), declared there or above. */
	static Object get(Object owner, String name) throws Exception
	{
		for (Class type = owner instanceof Class ? (Class) owner : owner.getClass();; type = type.getSuperclass())
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e)
			{
				if (type.getSuperclass() == null)
					throw e;
			}
	}

	static GameCore core() throws Exception
	{
		await(() -> GameScreen.screen.scene instanceof GameCore);
		return (GameCore) GameScreen.screen.scene;
	}

	static String gameThreadStack()
	{
		StackTraceElement[] stack = gameStack();
		return stack == null ? "nowhere" : java.util.Arrays.toString(stack);
	}

	/** While the payment screens are up: their state, actionPending, and the stack of every thread. */
	private static String paymentReport() throws Exception
	{
		if (!(current() instanceof PaymentCanvas))
			return "";
		StringBuffer report = new StringBuffer("; payment state " + paymentState() + ", actionPending " + get(PaymentCanvas.class, "actionPending"));
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			report.append("\n").append(thread.getKey().getName()).append(": ").append(java.util.Arrays.toString(thread.getValue()));
		return report.toString();
	}

	/** The stack of the thread that runs GameScreen's loop, or null. */
	private static StackTraceElement[] gameStack()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (java.util.Arrays.toString(stack).indexOf("GameScreen.run") != -1)
				return stack;
		return null;
	}

	/** Waits until the game loop is between frames: sleeping in GameScreen.run itself. */
	static void idle() throws Exception
	{
		rest(" GameScreen.run ");
	}

	/** Waits until the game thread sleeps (or waits) in one of the loops, or the game has ended. */
	private static void rest(String loops) throws Exception
	{
		await(() -> {
			if (Boolean.FALSE.equals(get(GameScreen.screen, "running")))
				return true;
			StackTraceElement[] stack = gameStack();
			if (stack == null)
				return false;
			int i = 0;
			while (i < stack.length && (stack[i].getMethodName().startsWith("sleep") || stack[i].getMethodName().equals("wait")))
				i++;
			return i > 0 && i < stack.length && loops.indexOf(" " + stack[i].getClassName() + "." + stack[i].getMethodName() + " ") != -1;
		});
	}

	/** Waits for a widget of the type on top of GameScreen's stack. */
	static Widget widget(Class type) throws Exception
	{
		Widget widget = (Widget) await(() -> type.isInstance(GameScreen.screen.getWidgetLayer()) ? GameScreen.screen.getWidgetLayer() : null);
		rest(KEY_LOOPS);
		return widget;
	}

	/** Waits for a message or dialogue box and closes it with fire, page by page. */
	static void closeBox() throws Exception
	{
		Widget box = widget(ScrollingTextPanel.class);
		for (int i = 0; i < 10 && GameScreen.screen.getWidgetLayer() == box; i++)
			press(FIRE);
	}

	/** Puts the leader on a tile facing a direction (0 right, 1 left, 2 down, 3 up), as scripts do. */
	static void place(GameCore core, int x, int y, int facing) throws Exception
	{
		GameCore.placeActor((byte) 0, (byte) x, (byte) y);
		core.party[0].setDirection(facing);
		core.centerOn(core.party[0], 0);
		idle();
	}

	/** From the first page of 杰西卡's dialogue: accepts her offer, and waits until she has joined. */
	static void acceptJessica(GameCore core) throws Exception
	{
		closeBox();
		widget(ListMenu.class);
		press(FIRE);
		closeBox();
		closeBox();
		await(() -> core.memberCount == 2);
	}

	/** From the first frame: shows the title menu and picks the entry at the given place. */
	static void chooseTitleEntry(int place) throws Exception
	{
		pointTitleMenuAt(place);
		press(FIRE);
	}

	/** From the first frame: shows the title menu and moves to the entry at the given place. */
	static void pointTitleMenuAt(int place) throws Exception
	{
		TitleScreen title = (TitleScreen) GameScreen.screen.scene;
		for (int i = 0; i < 2 && ((Byte) get(title, "phase")).byteValue() < 2; i++)
			press(FIRE);
		for (int i = 0; i < 6 && ((Integer) get(TitleScreen.class, "menuIndex")).intValue() != place; i++)
			press(RIGHT);
	}

	/**
	 * Buys the full game through the payment screens with the billing stand-ins answering paid
	 * (a test's own call): the fee server hands over a free and a paid fee point, the SMS device
	 * delivers. Leaves the title screen behind the lock.
	 */
	static void payForGame() throws Exception
	{
		chooseTitleEntry(1);
		pay();
	}

	/**
	 * On the payment screens, with the billing stand-ins answering paid (a test's own call):
	 * from the connect page (or the pay page, when the fee points are known) on, confirms each
	 * page until the success page, then leaves it.
	 */
	static void pay() throws Exception
	{
		Dispatcher.answerWith(new NetInfo[] { new NetInfo("10660000", "1", 0, "验证"), new NetInfo("10660000", "2", 200, "正式版") });
		org.microemu.cldc.sms.Connection.answer(0);
		payment();
		for (byte state = paymentState(); state != PaymentCanvas.STATE_PAY_SUCCESS; state = paymentState())
		{
			byte before = state;
			payKey(SOFT_LEFT);
			// the pages shown while a request or a send is under way (the send-fail page stands before the free message's send) are passed over
			await(() -> {
				byte now = paymentState();
				return now != before && now != PaymentCanvas.STATE_WAITING && now != PaymentCanvas.STATE_SEND_FAIL && now != PaymentCanvas.STATE_PAY_SENDING;
			});
		}
		payKey(FIRE);
		await(() -> current() == GameScreen.screen);
		idle();
		Dispatcher.answerWith(null);
		org.microemu.cldc.sms.Connection.answer(1);
	}

	static byte paymentState() throws Exception
	{
		return ((Byte) get(PaymentCanvas.class, "state")).byteValue();
	}

	/** Pays, then starts a new game; returns once the leader stands on map 2. */
	static GameCore newGame() throws Exception
	{
		start();
		payForGame();
		return newStory();
	}

	/** From the first frame of the title screen, behind the payment lock: starts 新的故事; returns once the leader stands on map 2. */
	static GameCore newStory() throws Exception
	{
		chooseTitleEntry(1);
		GameCore core = core();
		await(() -> get(core, "map") != null && ((TileMap) get(core, "map")).name.length() > 0);
		idle();
		return core;
	}
}
