/*
 * Opens the merchant's shop on one new game and trades through its quantity list, checking gold in
 * itemCounts[0] and item 1 in itemCounts[1]. b starts from the 40 gold and 5 of item 1 that a
 * leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's shop: buying and selling move the game's own gold and counts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
	private static GameCore core;

	@BeforeClass
	public static void startNewGame() throws Exception
	{
		core = Driver.newGame();
	}

	/** Talks to the merchant and waits for the shop. */
	private static ShopPanel openShop() throws Exception
	{
		// Column 5, row 8 facing 2 is in front of the merchant; one box closes before the shop
		// appears.
		Driver.place(core, 5, 8, 2);
		Driver.press(Driver.FIRE);
		Driver.closeBox();
		return (ShopPanel) Driver.widget(ShopPanel.class);
	}

	/** Confirms the selected row and picks a quantity choice (0 first). */
	private static void trade(int choice) throws Exception
	{
		// Quantity choice n needs n DOWN presses.
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		for (int i = 0; i < choice; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.widget(ShopPanel.class);
	}

	@Test
	public void a_buyingAndSellingMoveGoldAndCountsByTheShownPrices() throws Exception
	{
		core.itemCounts[0] = 150;
		openShop();
		// From 150: choice 0 buys 1 at 20 (130 left), choice 1 buys 5 for 100 (30 left, 6 held).
		trade(0);
		assertEquals(130, core.itemCounts[0]);
		assertEquals(1, core.itemCounts[1]);
		trade(1);
		assertEquals(30, core.itemCounts[0]);
		assertEquals(6, core.itemCounts[1]);
		// RIGHT switches to the selling list, where one sells for 10: 30 becomes 40.
		Driver.press(Driver.RIGHT);
		trade(0);
		assertEquals(40, core.itemCounts[0]);
		assertEquals(5, core.itemCounts[1]);
		Driver.press(Driver.SOFT_RIGHT);
		Driver.await(() -> GameScreen.screen.getWidgetLayer() == null);
		assertNull(core.party[0].target);
	}

	@Test
	public void b_aDisabledChoiceDoesNothingAndASoldOutRowLeaves() throws Exception
	{
		ShopPanel shop = openShop();
		// With 40 gold the third buy choice is disabled, so nothing changes.
		trade(2);
		assertEquals(40, core.itemCounts[0]);
		assertEquals(5, core.itemCounts[1]);
		Driver.press(Driver.RIGHT);
		Item[][] items = (Item[][]) Driver.get(shop, "items");
		int rows = items[1].length;
		// Choice 3 sells all 5 for 50, 40 to 90, and the sold-out row leaves the list, which may
		// become null.
		trade(3);
		assertEquals(0, core.itemCounts[1]);
		assertEquals(90, core.itemCounts[0]);
		assertEquals(rows - 1, items[1] == null ? 0 : items[1].length);
		Driver.press(Driver.SOFT_RIGHT);
		Driver.await(() -> GameScreen.screen.getWidgetLayer() == null);
	}
}
