/*
 * Starts one new game and, in each test, sets game state directly, fires a test script and reads
 * what its triggers changed through GameCore's fields and Driver.get. The tests run in name order
 * on shared state: a leaves flags and actors behind, b clears the target a set, and c ends on the
 * title screen, so it has to stay last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script engine: test scripts read by Trigger.load reach each condition and action of
 * GameCore. They are act-key triggers, fired on the game's own thread by the act key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
	private static GameCore core;

	@BeforeClass
	public static void startNewGame() throws Exception
	{
		core = Driver.newGame();
	}

	/** Loads a script and fires its act-key triggers, facing an empty tile. */
	private static void fire(String script) throws Exception
	{
		Driver.idle();
		core.party[0].setDirection(2);
		Trigger.load(script, core);
		Driver.press(Driver.FIRE);
	}

	private static boolean flag(int flag)
	{
		// A flag counts as set when it equals 1.
		return core.flagEquals((byte) flag, (byte) 1);
	}

	@Test
	public void a_eachConditionReachesItsGameCoreTestAndAFailedOneRunsNoAction() throws Exception
	{
		// State for the conditions: leader at 11,8 facing 2, actor 12 at 12,9, a finished step,
		// actor 13 as target, flag 50 at 5, items, item 10 worn and hp 10.
		Driver.place(core, 11, 8, 2);
		GameCore.placeActor((byte) 12, (byte) 12, (byte) 9);
		core.stepFinished = true;
		core.party[0].target = Actor.findById(13);
		core.setFlag((byte) 50, (byte) 5);
		core.addItem(1, 3);
		core.addItem(10, 1);
		core.equipItem(0, 10);
		core.party[0].hp = 10;
		// Gold before the run, to show the failed trigger's action paid nothing.
		int gold = core.itemCounts[0];
		fire("/script-test.dat");
		// Two boxes close, then a ScrollingTextPanel that the right soft key dismisses.
		Driver.closeBox();
		Driver.closeBox();
		Driver.widget(ScrollingTextPanel.class);
		Driver.press(Driver.SOFT_RIGHT);
		Driver.idle();
		for (int i = 100; i <= 119; i++)
			assertEquals("condition of trigger " + (i - 100), i != 115 && i != 118, flag(i));
		// Flag 120 and unchanged gold show a failed condition ran none of its actions, while flag
		// 60 at 9 and actor 12 disabled show actions that did run.
		assertFalse(flag(120));
		assertEquals(gold, core.itemCounts[0]);
		assertTrue(core.flagEquals((byte) 60, (byte) 9));
		assertFalse(Actor.findById(12).enabled);
	}

	@Test
	public void b_eachActionReachesItsGameCoreCall() throws Exception
	{
		// Clears the target left by a.
		core.party[0].target = null;
		core.itemCounts[0] = 100;
		int gold = core.itemCounts[0];
		int tonics = core.itemCounts[2];
		fire("/script-actions.dat");
		Driver.idle();
		Actor actor = Actor.findById(30);
		assertEquals("丙", actor.name);
		assertNull(Actor.findById(31));
		assertTrue(core.flagEquals((byte) 70, (byte) 3));
		// Flag 71 is checked only to lie from 1 to 3.
		assertTrue(core.flagGreater((byte) 71, (byte) 0) && core.flagLess((byte) 71, (byte) 4));
		assertTrue(core.flagEquals((byte) 72, (byte) 12));
		assertEquals(tonics + 4, core.itemCounts[2]);
		assertEquals(gold + 25, core.itemCounts[0]);
		assertTrue(GameCore.hasSkill((byte) 0, (byte) 4));
		assertEquals(2, core.party[0].level);
		assertNotNull(Driver.get(actor, "bubble"));
		assertEquals(16, actor.tileX);
		assertEquals(10, actor.tileY);
		assertEquals(1, actor.direction);
		assertEquals((byte) 0, Driver.get(core, "paintState"));
		assertEquals((byte) 2, Driver.get(GameCore.class, "bgmId"));
		assertEquals("新名字", ((TileMap) Driver.get(core, "map")).name);
		assertEquals("提示", Driver.get(Driver.get(core, "chatPanel"), "text"));
		// The script leaves a shop open whose first list holds 2 items; the right soft key closes
		// it.
		ShopPanel shop = (ShopPanel) Driver.widget(ShopPanel.class);
		assertEquals(2, ((Item[][]) Driver.get(shop, "items"))[0].length);
		Driver.press(Driver.SOFT_RIGHT);
		Driver.await(() -> GameScreen.screen.getWidgetLayer() == null);
	}

	@Test
	public void c_partyChangesTheSaveMenuAndTheWayBackToTheTitle() throws Exception
	{
		// After the party script and its two boxes, memberCount is 1 and storedRoles holds 莱特
		// under key 2.
		fire("/script-party.dat");
		Driver.closeBox();
		Driver.closeBox();
		assertEquals(1, core.memberCount);
		assertEquals("莱特", ((Actor) ((java.util.Hashtable) Driver.get(core, "storedRoles")).get(new Byte((byte) 2))).name);
		ListMenu saveMenu = (ListMenu) Driver.widget(ListMenu.class);
		// The save menu it opens offers values 8, 9 and 10; the right soft key there returns to
		// the title.
		assertArrayEquals(new byte[] { 8, 9, 10 }, (byte[]) Driver.get(saveMenu, "values"));
		Driver.press(Driver.SOFT_RIGHT);
		Driver.await(() -> GameScreen.screen.scene instanceof TitleScreen);
	}
}
