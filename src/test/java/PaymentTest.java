/*
 * Starts the MIDlet once and steps through PaymentCanvas's pages by soft keys, reading the page
 * with Driver.paymentState. a to c run in that order on shared payment state: a backs out locked,
 * b sets answers through Dispatcher and the SMS Connection to reach the fail, cancel and
 * port-error pages, and c pays. The two unlettered tests sort after them and reach PaymentCanvas's
 * private fields and static methods by reflection, with a null receiver.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The payment screens and the lock: unpaid as shipped, paid only through a test's own call. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Driver.start();
	}

	private static byte state() throws Exception
	{
		return Driver.paymentState();
	}

	private static Object call(String name, Class type, Object argument) throws Exception
	{
		// Finds the method by name and its single parameter type; setAccessible opens private
		// ones.
		Method method = PaymentCanvas.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		return method.invoke(null, argument);
	}

	@Test
	public void a_unpaidNewGameShowsThePaymentScreensAndComesBackLocked() throws Exception
	{
		assertNull(GameMIDlet.instance.getAppProperty("Shuttle"));
		// With no Shuttle app property, title entry 1 leads into the payment screens at the fee
		// page.
		Driver.chooseTitleEntry(1);
		Driver.payment();
		assertEquals(PaymentCanvas.STATE_FEE_INFO, state());
		// The left soft key tries to connect; with no answer set it ends on the connect-fail page.
		Driver.payKey(Driver.SOFT_LEFT);
		Driver.await(() -> state() == PaymentCanvas.STATE_CONNECT_FAIL);
		// Right returns to the fee page, and right there leaves to the game screen.
		Driver.payKey(Driver.SOFT_RIGHT);
		assertEquals(PaymentCanvas.STATE_FEE_INFO, state());
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.await(() -> Driver.current() == GameScreen.screen);
		Driver.idle();
		// Backing out leaves Launcher unlicensed, no pending PayDispatch action (-1), the game
		// unpaid and the title shown.
		assertEquals(Boolean.FALSE, Driver.get(Launcher.class, "licensed"));
		assertEquals((byte) -1, Driver.get(PayDispatch.class, "pendingAction"));
		assertFalse(PaymentCanvas.isPaid());
		assertTrue(GameScreen.screen.scene instanceof TitleScreen);
	}

	@Test
	public void b_failedRefusedAndTamperedSendsShowTheirPages() throws Exception
	{
		// A fee point with status 1 that Dispatcher hands back, so the connect step reaches the
		// pay page.
		NetInfo paid = new NetInfo("10660000", "2", 200, "正式版");
		paid.status = 1;
		Dispatcher.answerWith(new NetInfo[] { paid });
		Driver.chooseTitleEntry(1);
		Driver.payKey(Driver.SOFT_LEFT);
		Driver.await(() -> state() == PaymentCanvas.STATE_PAY_INFO);
		// The first send fails; with Connection.answer(2) set, the next one reaches
		// STATE_PAY_CANSEL.
		Driver.payKey(Driver.SOFT_LEFT);
		Driver.await(() -> state() == PaymentCanvas.STATE_PAY_FAIL);
		Driver.payKey(Driver.SOFT_RIGHT);
		org.microemu.cldc.sms.Connection.answer(2);
		Driver.payKey(Driver.SOFT_LEFT);
		Driver.await(() -> state() == PaymentCanvas.STATE_PAY_CANSEL);
		// answer(1) is set before the two right presses back out to the game, and no count is
		// stored.
		org.microemu.cldc.sms.Connection.answer(1);
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.await(() -> Driver.current() == GameScreen.screen);
		assertEquals(0, PayStore.readCount("烽火龙骑士"));

		// A fee point whose second field is the 密文不对,请更正 text sends the left key straight to
		// STATE_PORT_ERROR, with no wait.
		NetInfo tampered = new NetInfo("10660000", "密文不对,请更正", 200, "正式版");
		tampered.status = 1;
		PaymentCanvas.setFeeInfos(new NetInfo[] { tampered });
		Driver.chooseTitleEntry(1);
		Driver.payKey(Driver.SOFT_LEFT);
		assertEquals(PaymentCanvas.STATE_PORT_ERROR, state());
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.await(() -> Driver.current() == GameScreen.screen);
		// Restores the paid fee point and clears the Dispatcher answer before c runs.
		PaymentCanvas.setFeeInfos(new NetInfo[] { paid });
		Dispatcher.answerWith(null);
	}

	@Test
	public void c_paidThroughTheStandInsUnlocksTheGame() throws Exception
	{
		// payForGame must raise the SMS Connection's delivered count and store a count of 1 for
		// 烽火龙骑士.
		int delivered = org.microemu.cldc.sms.Connection.delivered();
		Driver.payForGame();
		assertTrue(org.microemu.cldc.sms.Connection.delivered() > delivered);
		assertEquals(1, PayStore.readCount("烽火龙骑士"));
		assertTrue(PaymentCanvas.isPaid());
	}

	@Test
	public void placeholdersAreFilledInOrderAndFromTheFeePoints() throws Exception
	{
		// Three fee points, the first free at 0; feeIndex is forced to 0 before filling.
		PaymentCanvas.setFeeInfos(new NetInfo[] { new NetInfo("1", "1", 0, "免费"), new NetInfo("1", "2", 200, "第一条"), new NetInfo("1", "3", 300, "第二条") });
		java.lang.reflect.Field index = PaymentCanvas.class.getDeclaredField("feeIndex");
		index.setAccessible(true);
		index.setByte(null, (byte) 0);
		assertEquals("第一条 2 2 0 5 2", call("fillPlaceholders", String.class, "\ufeffSN EC NSC StC TC N"));
	}

	@Test
	public void keysTurnPagesUntilTheLastPageConfirms() throws Exception
	{
		StringBuffer text = new StringBuffer();
		// 60 short lines, 第0行 to 第59行, wrapped at width 100 so they span several pages.
		for (int i = 0; i < 60; i++)
			text.append("第").append(i).append("行\n");
		Driver.get(PaymentCanvas.class, "textLines");
		java.lang.reflect.Field lines = PaymentCanvas.class.getDeclaredField("textLines");
		lines.setAccessible(true);
		lines.set(null, TextUtil.wrapText(text.toString(), 100, javax.microedition.lcdui.Font.getDefaultFont()));
		java.lang.reflect.Field offset = PaymentCanvas.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		offset.setInt(null, 0);
		Method draw = PaymentCanvas.class.getDeclaredMethod("drawTextPage", javax.microedition.lcdui.Graphics.class, String.class, String[].class, String.class, String.class);
		draw.setAccessible(true);
		// An off-screen 176 by 220 image supplies the Graphics that drawTextPage needs; pageSize
		// is read only after a draw.
		javax.microedition.lcdui.Graphics g = Image.createImage(176, 220).getGraphics();
		draw.invoke(null, g, "t", lines.get(null), "确定", "退出");
		int page = ((Integer) Driver.get(PaymentCanvas.class, "pageSize")).intValue();
		Method map = PaymentCanvas.class.getDeclaredMethod("mapKeyToAction", int.class);
		map.setAccessible(true);
		// Left on a page that is not the last scrolls forward one page and returns -1, no action.
		assertEquals((byte) -1, map.invoke(null, Driver.SOFT_LEFT));
		assertEquals(page, offset.getInt(null));
		draw.invoke(null, g, "t", lines.get(null), "确定", "退出");
		// Right on a later page scrolls back to 0, again returning -1.
		assertEquals((byte) -1, map.invoke(null, Driver.SOFT_RIGHT));
		assertEquals(0, offset.getInt(null));
		draw.invoke(null, g, "t", lines.get(null), "确定", "退出");
		// Right on the first page returns 1.
		assertEquals((byte) 1, map.invoke(null, Driver.SOFT_RIGHT));
		// Draws and presses left once per page, e.g. 6 times for a page of 10, to reach the last
		// page.
		for (int i = 0; i * page < 60; i++)
		{
			draw.invoke(null, g, "t", lines.get(null), "确定", "退出");
			map.invoke(null, Driver.SOFT_LEFT);
		}
		draw.invoke(null, g, "t", lines.get(null), "确定", "退出");
		// Left on the last page returns 0.
		assertEquals((byte) 0, map.invoke(null, Driver.SOFT_LEFT));
	}
}
