/*
 * Drives the running game through its title menu with JUnit, pressing keys through Driver and then
 * checking the settings, the current screen and the music player. The game is started once for the
 * class, so each test continues from the screen and settings the earlier tests left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The title screen: settings kept in "global001", help, about, exit, and the music. */
public class TitleTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Driver.start();
	}

	private static Player player() throws Exception
	{
		// Reads the static field "player" of MidiPlayer through Driver; the sound test expects
		// null here once sound is switched off.
		return (Player) Driver.get(MidiPlayer.class, "player");
	}

	@Test
	public void settingsAreKeptInGlobal001AndSoundFollowsThem() throws Exception
	{
		// Waits for the music to be playing, so the first toggle switches sound from on to off.
		Driver.await(() -> player() != null && player().getState() == Player.STARTED);
		Driver.chooseTitleEntry(2);
		Driver.press(Driver.FIRE);
		assertFalse(GameCore.isSoundOn());
		assertNull(player());
		Driver.chooseTitleEntry(2);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		assertTrue(GameCore.hasSpeedBonus());

		RecordStoreUtil.open("global001", 1, null);
		// Replaces the in-memory settings with a different array before reloading record 1, so the
		// asserts below expect the choices made above to come back from "global001".
		GameCore.globalSettings = new byte[] { 17, 0, 0, 0, 4, 0 };
		GameCore.loadGlobals(RecordStoreUtil.readStream(1));
		RecordStoreUtil.close();
		assertFalse(GameCore.isSoundOn());
		assertTrue(GameCore.hasSpeedBonus());

		Driver.chooseTitleEntry(2);
		Driver.press(Driver.FIRE);
		assertTrue(GameCore.isSoundOn());
		assertEquals(Player.STARTED, player().getState());
	}

	@Test
	public void pausingTheMidletStopsTheMusicAndResumingRestartsIt() throws Exception
	{
		Driver.await(() -> player() != null && player().getState() == Player.STARTED);
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
		host.pauseApp();
		// Pausing keeps the player prefetched rather than dropping it, so resuming can start the
		// same player again.
		assertEquals(Player.PREFETCHED, player().getState());
		host.startApp();
		Driver.settle();
		assertEquals(Player.STARTED, player().getState());
	}

	@Test
	public void pausingAndResumingOnThePaymentScreensKeepsThemAndTheLock() throws Exception
	{
		Driver.chooseTitleEntry(1);
		PaymentCanvas canvas = Driver.payment();
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
		host.pauseApp();
		host.startApp();
		Driver.settle();
		assertSame(canvas, Driver.current());
		// Leaving the payment screen with the right soft key returns to the title scene without
		// marking the game as paid.
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.await(() -> Driver.current() == GameScreen.screen);
		Driver.idle();
		assertTrue(GameScreen.screen.scene instanceof TitleScreen);
		assertFalse(PaymentCanvas.isPaid());
	}

	@Test
	public void helpScrollsAndClosesOnAKey() throws Exception
	{
		Driver.chooseTitleEntry(3);
		ScrollingTextPanel help = (ScrollingTextPanel) Driver.await(() -> GameScreen.screen.getWidgetLayer());
		assertEquals(0, Driver.get(help, "firstLine"));
		Driver.press(Driver.FIRE);
		// One FIRE press scrolls the help text down by eight lines.
		assertEquals(8, Driver.get(help, "firstLine"));
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(GameScreen.screen.getWidgetLayer());
		assertTrue(GameScreen.screen.scene instanceof TitleScreen);
	}

	@Test
	public void aboutShowsItsNoticeForItsTime() throws Exception
	{
		Driver.pointTitleMenuAt(4);
		long start = System.currentTimeMillis();
		GameScreen.screen.keyPressed(Driver.FIRE);
		// FIRE is held until the game thread is inside showNotice, so the 2500 ms check times the
		// notice itself.
		Driver.await(() -> Driver.gameThreadStack().indexOf("showNotice") != -1);
		GameScreen.screen.keyReleased(Driver.FIRE);
		Driver.idle();
		assertTrue(System.currentTimeMillis() - start >= 2500);
		assertTrue(GameScreen.screen.scene instanceof TitleScreen);
	}
}
