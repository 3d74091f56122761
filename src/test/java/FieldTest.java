/*
 * Runs one new game through walking, the camera, a chest, an NPC's talk, a map jump, a villager's
 * wandering and a music pause. The letter prefixes with NAME_ASCENDING fix the order, so later
 * tests see earlier effects, such as the chest at column 14, row 5 left open by c and actor 13
 * gone after d. Driver.place sets tile and facing before keys are pressed, and each step is waited
 * out until the leader's state is back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The field of a new game, started as 新的故事 starts it behind the payment lock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest
{
	/**
	 * Shared by every test of the class, so the state one test leaves is where the next one
	 * starts.
	 */
	private static GameCore core;

	@BeforeClass
	public static void startNewGame() throws Exception
	{
		core = Driver.newGame();
	}

	@Test
	public void a_newGameStartsOnMap2At11And8() throws Exception
	{
		assertEquals((byte) 2, Driver.get(core, "currentMap"));
		assertEquals(11, core.party[0].tileX);
		assertEquals(8, core.party[0].tileY);
		assertEquals("小山村", ((TileMap) Driver.get(core, "map")).name);
	}

	@Test
	public void b_theLeaderWalksButNotOntoABlockedTile() throws Exception
	{
		Driver.place(core, 14, 7, 2);
		// Facing 2, this first UP only turns the leader to direction 3 and keeps tileY at 7; the
		// second press steps to row 6.
		Driver.press(Driver.UP);
		assertEquals(3, core.party[0].direction);
		assertEquals(7, core.party[0].tileY);
		Driver.press(Driver.UP);
		Driver.await(() -> core.party[0].state == 0);
		assertEquals(6, core.party[0].tileY);
		// Row 5 above holds the chest that c reads as map[5][14], so this step is refused and
		// tileY stays 6.
		Driver.press(Driver.UP);
		Driver.await(() -> core.party[0].state == 0);
		assertEquals(6, core.party[0].tileY);
	}

	@Test
	public void b_theCameraFollowsTheLeaderAndStopsAtTheMapsEdge() throws Exception
	{
		Driver.place(core, 9, 8, 0);
		int cameraX = core.cameraX;
		// Stepping right from column 9, the camera scrolls with the leader, cameraX growing by 16
		// for the one tile stepped.
		Driver.press(Driver.RIGHT);
		Driver.await(() -> core.party[0].state == 0);
		assertEquals(10, core.party[0].tileX);
		assertEquals(cameraX + 16, core.cameraX);
		Driver.place(core, 2, 8, 1);
		// Near the left edge the camera is held at 0, both at column 2 and after stepping to
		// column 1.
		assertEquals(0, core.cameraX);
		Driver.press(Driver.LEFT);
		Driver.await(() -> core.party[0].state == 0);
		assertEquals(1, core.party[0].tileX);
		assertEquals(0, core.cameraX);
	}

	@Test
	public void c_theChestGivesItsContentOnce() throws Exception
	{
		Driver.place(core, 14, 6, 3);
		// Count of item 10 before opening, since the check is by difference.
		int swords = core.itemCounts[10];
		Driver.press(Driver.FIRE);
		Driver.closeBox();
		assertEquals(swords + 1, core.itemCounts[10]);
		TileMap map = (TileMap) Driver.get(core, "map");
		// map is indexed [row][column], so map[5][14] is the chest at column 14, row 5, now
		// showing lastTileIndex.
		assertEquals(map.lastTileIndex, map.map[5][14]);
		// A second act on the emptied chest opens no widget and adds nothing, so the chest pays
		// once.
		Driver.press(Driver.FIRE);
		Driver.idle();
		assertNull(GameScreen.screen.getWidgetLayer());
		assertEquals(swords + 1, core.itemCounts[10]);
	}

	@Test
	public void d_talkingRunsTheNpcsTriggerItsDialogueAndChoice() throws Exception
	{
		// Facing 1 toward actor 13, fire makes it the leader's target and turns it to direction 0.
		Driver.place(core, 9, 6, 1);
		Driver.press(Driver.FIRE);
		ScrollingTextPanel dialogue = (ScrollingTextPanel) Driver.widget(ScrollingTextPanel.class);
		assertEquals(Actor.findById(13), core.party[0].target);
		assertEquals(0, Actor.findById(13).direction);
		// After acceptJessica takes the dialogue's choice, the effects are 杰西卡 as member 1, 3 of
		// item 1, gold at 100 and flag 1 at 1.
		Driver.acceptJessica(core);
		assertEquals("杰西卡", core.party[1].name);
		assertEquals(3, core.itemCounts[1]);
		assertEquals(100, core.itemCounts[0]);
		assertTrue(core.flagEquals((byte) 1, (byte) 1));
		// Actor 13 leaves the map afterwards, and with it the leader's target is cleared.
		Driver.await(() -> Actor.findById(13) == null);
		assertNull(core.party[0].target);
	}

	@Test
	public void e_theJumperChangesTheMapAndBack() throws Exception
	{
		Driver.place(core, 17, 8, 0);
		// Stepping right from column 17 onto the jumper loads map 1 with the leader at column 2,
		// row 6.
		Driver.press(Driver.RIGHT);
		Driver.await(() -> ((Byte) Driver.get(core, "currentMap")).byteValue() == 1);
		Driver.idle();
		assertEquals(2, core.party[0].tileX);
		assertEquals(6, core.party[0].tileY);
		// Two LEFT presses take the leader back onto the jumper to map 2, landing at column 17,
		// row 8.
		Driver.press(Driver.LEFT);
		Driver.press(Driver.LEFT);
		Driver.await(() -> ((Byte) Driver.get(core, "currentMap")).byteValue() == 2);
		Driver.idle();
		assertEquals(17, core.party[0].tileX);
		assertEquals(8, core.party[0].tileY);
		TileMap map = (TileMap) Driver.get(core, "map");
		// The chest opened in c and actor 13's removal in d both persist across the map reload.
		assertEquals(map.lastTileIndex, map.map[5][14]);
		assertNull(Actor.findById(13));
	}

	@Test
	public void f_aVillagerWandersNearHomeAndAwayFromTheMapsEdge() throws Exception
	{
		Actor villager = Actor.findById(14);
		// Waits for a first wander away from home before sampling.
		Driver.await(() -> villager.tileX != villager.homeX || villager.tileY != villager.homeY);
		for (int i = 0; i < 20; i++)
		{
			// Each of 20 samples, 100 ms apart, must lie within 5 tiles of home on both axes.
			assertTrue(Math.abs(villager.tileX - villager.homeX) <= 5 && Math.abs(villager.tileY - villager.homeY) <= 5);
			Thread.sleep(100);
		}
		// on column 0, a walk toward the edge finds no destination: it has to be dropped, not drawn again for ever
		villager.canWander = false;
		Driver.await(() -> villager.state == 0);
		// A fresh queue drops any walks still queued from before.
		villager.moveQueue = new ObjectQueue();
		// Puts actor 14 on column 0, row 8.
		GameCore.placeActor((byte) 14, (byte) 0, (byte) 8);
		Actor.random.setSeed(0); // the first walk drawn then has no destination off column 0
		villager.canWander = true;
		// tileX above 0 shows the villager left column 0 after the walk drawn first.
		Driver.await(() -> villager.tileX > 0);
	}

	@Test
	public void g_pausingTheMidletStopsTheFieldMusicAndResumingRestartsIt() throws Exception
	{
		// MidiPlayer's player field is read once it is set, then the test waits for it to reach
		// STARTED.
		Player player = (Player) Driver.await(() -> Driver.get(MidiPlayer.class, "player"));
		Driver.await(() -> player.getState() == Player.STARTED);
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
		// Pausing through the emulator's MIDletAccess leaves the player in PREFETCHED rather than
		// STARTED; startApp then brings it back to STARTED.
		host.pauseApp();
		assertEquals(Player.PREFETCHED, player.getState());
		host.startApp();
		Driver.settle();
		assertEquals(Player.STARTED, player.getState());
	}
}
