/*
 * Walks one new game through the party menu only by key presses, checking with Driver.widget which
 * screen is up before each next key. The letter prefixes with NAME_ASCENDING make the tests a
 * sequence: c saves slot 1 after opening the chest, d finds that slot used and declines, and h
 * exits to the title and loads it into a second GameCore. openEntry and closeMenu bracket most
 * tests, so they begin and end on the field with no widget layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The party menu of the field: equipment, items, the system menu's save and load, the pay menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest
{
	/**
	 * Shared by all tests, so items, flags and saves carry over from one to the next.
	 */
	private static GameCore core;

	@BeforeClass
	public static void startNewGame() throws Exception
	{
		core = Driver.newGame();
	}

	/** Opens the party menu and runs its entry (0 人物, 1 物品, 2 技能, 3 系统). */
	private static void openEntry(int entry) throws Exception
	{
		Driver.idle();
		// With the field idle, the left soft key opens the party menu; entry n needs n DOWN
		// presses, e.g. 3 for 系统.
		Driver.press(Driver.SOFT_LEFT);
		Driver.widget(PartyMenuScreen.class);
		for (int i = 0; i < entry; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
	}

	private static void closeMenu() throws Exception
	{
		Driver.widget(PartyMenuScreen.class);
		// The right soft key on the party menu closes it; the wait ends once no widget layer is
		// left.
		Driver.press(Driver.SOFT_RIGHT);
		Driver.await(() -> GameScreen.screen.getWidgetLayer() == null);
		Driver.idle();
	}

	@Test
	public void a_equippingTakesTheItemAndTakingOffGivesItBackWithHpClamped() throws Exception
	{
		// Item 20 goes into slot 1 through EquipScreen's second row and its candidate list.
		core.addItem(20, 1);
		openEntry(0);
		Driver.widget(EquipScreen.class);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.FIRE);
		Driver.widget(EquipScreen.class);
		assertEquals(20, core.equipSlots[1]);
		assertEquals(0, core.itemCounts[20]);
		// Hp is filled to the maximum with the item on, so removing it lowers the maximum by 10
		// and hp is clamped with it, e.g. 90 becomes 80.
		short maxHp = core.party[0].maxHp();
		core.party[0].hp = maxHp;
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		// UP then FIRE in the candidate list takes the item off and returns it to itemCounts.
		Driver.press(Driver.UP);
		Driver.press(Driver.FIRE);
		Driver.widget(EquipScreen.class);
		assertEquals(0, core.equipSlots[1]);
		assertEquals(1, core.itemCounts[20]);
		assertEquals(maxHp - 10, core.party[0].hp);
		Driver.press(Driver.SOFT_RIGHT);
		closeMenu();
	}

	@Test
	public void b_aPotionHealsUpToTheMaximumOnlyAndIsUsedUp() throws Exception
	{
		// Two of item 1 and hp 10 below the maximum, so the heal is capped at the maximum.
		core.addItem(1, 2);
		core.party[0].hp = (short) (core.party[0].maxHp() - 10);
		openEntry(1);
		ListMenu items = (ListMenu) Driver.widget(ListMenu.class);
		// Waits until the list has laid out its row positions, which the tap below is checked
		// against.
		Driver.await(() -> Driver.get(items, "itemYs") != null);
		// a tap at the top of the screen, above the first row, on a row that holds no item
		GameScreen.screen.pointerPressed(1, 2);
		assertEquals(0, Driver.get(items, "selected"));
		// FIRE picks the item, a second FIRE picks the member in the next list; one of the two is
		// used up, leaving 1.
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.FIRE);
		Driver.widget(PartyMenuScreen.class);
		assertEquals(core.party[0].maxHp(), core.party[0].hp);
		assertEquals(1, core.itemCounts[1]);
		closeMenu();
	}

	private static void saveToSlot(int slot) throws Exception
	{
		// System entry 3, whose first row opens the slot list; slot n needs n DOWN presses.
		openEntry(3);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		for (int i = 0; i < slot; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
	}

	@Test
	public void c_saveThenLoadGivesBackTheGame() throws Exception
	{
		// State to be saved: item 10 worn by member 0, flag 40 at 7 and the chest opened.
		core.addItem(10, 1);
		core.equipItem(0, 10);
		core.setFlag((byte) 40, (byte) 7);
		Driver.place(core, 14, 6, 3);
		Driver.press(Driver.FIRE);
		Driver.closeBox();
		saveToSlot(1);
		Driver.closeBox();
		closeMenu();
		// After the save, globalSettings[2] holds 1 and slot 1's name is no longer 无.
		assertEquals((byte) 1, GameCore.globalSettings[2]);
		assertFalse("无".equals(GameCore.saveNames[1]));

		// Changes made after the save, each of which the load must undo: another tile, 4 of item 3
		// and flag 40 back to 0.
		Driver.place(core, 4, 12, 2);
		core.addItem(3, 4);
		core.setFlag((byte) 40, (byte) 0);
		openEntry(3);
		Driver.widget(ListMenu.class);
		// Second system row, then the slot list's second row, loads slot 1.
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.await(() -> GameScreen.screen.getWidgetLayer() == null);
		Driver.idle();
		assertEquals((byte) 2, Driver.get(core, "currentMap"));
		assertEquals(14, core.party[0].tileX);
		assertEquals(6, core.party[0].tileY);
		assertEquals(0, core.itemCounts[3]);
		assertEquals(10, core.equipSlots[0]);
		assertTrue(core.flagEquals((byte) 40, (byte) 7));
		// memberCount is back to the one member held at the save.
		assertEquals(1, core.memberCount);
		TileMap map = (TileMap) Driver.get(core, "map");
		assertEquals(map.lastTileIndex, map.map[5][14]);
	}

	@Test
	public void d_aUsedSlotAsksBeforeItIsOverwrittenAndADeclinedSaveKeepsTheRoleThatLeft() throws Exception
	{
		// Slot 1's name from c, compared again after the declined save.
		String stamp = GameCore.saveNames[1];
		// 莱特 joins and leaves, so only the next save can write his record
		Driver.idle();
		core.party[0].setDirection(2);
		Trigger.load("/script-leave.dat", core);
		Driver.press(Driver.FIRE);
		Driver.closeBox();
		// Two boxes of the script close, and Trigger.clear removes its triggers so later FIRE
		// presses run none of them.
		Driver.closeBox();
		Trigger.clear();
		Thread.sleep(1000);
		saveToSlot(1);
		// Saving onto the used slot asks first; the right soft key declines.
		Driver.widget(ScrollingTextPanel.class);
		Driver.press(Driver.SOFT_RIGHT);
		closeMenu();
		// Declined, the slot keeps its name, yet storedRoles still holds 莱特 under key 2 after he
		// left.
		assertEquals(stamp, GameCore.saveNames[1]);
		assertEquals("莱特", ((Actor) ((java.util.Hashtable) Driver.get(core, "storedRoles")).get(new Byte((byte) 2))).name);
	}

	/** The right soft key's pay menu, its third entry: 10000 gold. */
	private static void buyGold() throws Exception
	{
		Driver.idle();
		// The right soft key on the idle field opens the pay menu; two DOWNs reach the third
		// entry.
		Driver.press(Driver.SOFT_RIGHT);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
	}

	@Test
	public void e_thePayMenuOpensThePaymentScreensAndComesBackUnchanged() throws Exception
	{
		int gold = core.itemCounts[0];
		buyGold();
		// Driver.payment brings up PaymentCanvas, whose payCode names the entry bought.
		Driver.payment();
		assertEquals("购买金币", Driver.get(PaymentCanvas.class, "payCode"));
		// The right soft key leaves the payment screens unpaid; gold, widget layer and scene come
		// back as before.
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.await(() -> Driver.current() == GameScreen.screen);
		Driver.idle();
		assertEquals(gold, core.itemCounts[0]);
		assertNull(GameScreen.screen.getWidgetLayer());
		assertTrue(GameScreen.screen.scene == core);
	}

	@Test
	public void f_aPaidPayMenuEntryGivesItsReward() throws Exception
	{
		int gold = core.itemCounts[0];
		buyGold();
		// Driver.pay completes the purchase, so the entry's reward of 10000 gold is added.
		Driver.pay();
		Driver.idle();
		assertEquals(gold + 10000, core.itemCounts[0]);
		// Unlike the game unlock, 购买金币 leaves its PayStore count at 0.
		assertEquals(0, PayStore.readCount("购买金币"));
		RecordStoreUtil.open("notify001", 2, null);
		byte[] events = RecordStoreUtil.read(2);
		RecordStoreUtil.close();
		assertEquals(12, events[events.length - 5]);
	}

	@Test
	public void g_skillsAreListedByNameBelowTheTitleInsideTheBox() throws Exception
	{
		// Skills 2 to 6 are added so the list is long enough to test its fit inside the box.
		for (int id = 2; id <= 6; id++)
			core.party[0].addSkill((byte) id);
		openEntry(2);
		Driver.widget(ListMenu.class);
		// FIRE on the first row of the skills entry's list opens the skill list.
		Driver.press(Driver.FIRE);
		ListMenu skills = (ListMenu) Driver.widget(ListMenu.class);
		assertEquals("攻击", ((String[]) Driver.get(skills, "items"))[0]);
		int[] rows = (int[]) Driver.await(() -> Driver.get(skills, "itemYs"));
		// Waits until the last row's y is laid out, being 0 before that.
		Driver.await(() -> rows[rows.length - 1] != 0);
		// The last row's bottom, its y plus itemHeight, must not pass the box's bottom, skills.y
		// plus its height.
		assertTrue(rows[rows.length - 1] + (Integer) Driver.get(skills, "itemHeight") <= skills.y + skills.getHeight());
		Driver.press(Driver.SOFT_RIGHT);
		closeMenu();
	}

	@Test
	public void h_exitToTheTitleThenContinueLoadsTheSavedSlot() throws Exception
	{
		openEntry(3);
		Driver.widget(ListMenu.class);
		// Fourth system row, then FIRE on the confirmation leaves for the title.
		for (int i = 0; i < 3; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.widget(ScrollingTextPanel.class);
		Driver.press(Driver.FIRE);
		Driver.await(() -> GameScreen.screen.scene instanceof TitleScreen);
		// Waits for the title menu's text width to be measured before an entry is chosen.
		Driver.await(() -> ((Integer) Driver.get(GameScreen.screen.scene, "menuTextWidth")).intValue() != 0);
		Driver.chooseTitleEntry(0);
		ListMenu slots = (ListMenu) Driver.widget(ListMenu.class);
		// Title entry 0 lists the slots by the names in saveNames, so row 1 is the slot saved in
		// c.
		assertEquals(GameCore.saveNames[1], ((String[]) Driver.get(slots, "items"))[1]);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		// The loaded game is a new GameCore; the wait ends once its map is read with a name.
		GameCore loaded = Driver.core();
		Driver.await(() -> Driver.get(loaded, "map") != null && ((TileMap) Driver.get(loaded, "map")).name.length() > 0);
		Driver.idle();
		assertTrue(loaded != core);
		// Position and equipment match what c saved, not the changes made after it.
		assertEquals(14, loaded.party[0].tileX);
		assertEquals(6, loaded.party[0].tileY);
		assertEquals(10, loaded.equipSlots[0]);
	}
}
