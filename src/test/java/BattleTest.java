/*
 * These tests share one game that Driver set up and paid for, and they run in name order, each
 * starting from the state the previous one left. a starts the slime fight, b fights in it and c
 * escapes from it; d starts and wins a new fight; e loses the fight without escape; f begins a new
 * story with two members.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights started by the guard's script: turns, damage, escape, victory and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	/**
	 * Set once for the class, then replaced in f by the game that newStory returns.
	 */
	private static GameCore core;

	@BeforeClass
	public static void startNewGame() throws Exception
	{
		core = Driver.newGame();
	}

	/** Talks to the guard and picks a fight: 0 war 1 (slimes, escapable), 1 war 2 (the wolf). */
	private static void startWar(int choice) throws Exception
	{
		// Stands the leader on tile 15,10 facing down (2), where fire opens the guard's talk.
		Driver.place(core, 15, 10, 2);
		Driver.press(Driver.FIRE);
		Driver.closeBox();
		Driver.widget(ListMenu.class);
		for (int i = 0; i < choice; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		// Waits for inWar and for cursorSprites as well, so that the battle menu can take keys
		// before the caller goes on.
		Driver.await(() -> Boolean.TRUE.equals(Driver.get(core, "inWar")) && Driver.get(core, "cursorSprites") != null);
	}

	/** Waits for the party's battle menu and runs an entry of it by place. */
	private static ListMenu battleMenu(int place) throws Exception
	{
		ListMenu menu = (ListMenu) Driver.widget(ListMenu.class);
		for (int i = 0; i < place; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		return menu;
	}

	/** 技能, the first skill (攻击), the first target that stands. */
	private static void attack() throws Exception
	{
		battleMenu(0);
		Driver.widget(ListMenu.class);
		Driver.press(Driver.FIRE);
		Driver.press(Driver.FIRE);
	}

	@Test
	public void a_aStartedFightPlacesMembersAndMonstersOnTheirSlots() throws Exception
	{
		startWar(0);
		Actor slime = Actor.findById(20);
		Actor wolf = Actor.findById(21);
		assertEquals(2, slime.tileX);
		assertEquals(10, slime.tileY);
		assertEquals(4, wolf.tileX);
		assertEquals(7, wolf.tileY);
		assertEquals(12, core.party[0].tileX);
		assertEquals(10, core.party[0].tileY);
		assertEquals(2, Driver.get(core, "warRoleCount"));
		Player player = (Player) Driver.get(MidiPlayer.class, "player");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(55, Driver.get(core, "warMonsterExp"));
	}

	@Test
	public void b_damageFollowsPowerAndDefenseAndNeverDropsBelowOne() throws Exception
	{
		Actor slime = Actor.findById(20);
		Actor wolf = Actor.findById(21);
		slime.baseSpeed = 0;
		wolf.baseSpeed = 0;
		core.party[0].agility = 500;
		core.party[0].attack = 30;
		slime.defense = 20;
		slime.hp = 100;
		attack();
		Driver.await(() -> slime.hp < 100);
		Driver.idle();
		// With an attack of 30 against a defense of 20, one hit must leave hp between 86 and 94,
		// that is 6 to 14 damage.
		assertTrue(slime.hp >= 100 - 14 && slime.hp <= 100 - 6);
		core.party[0].attack = 1;
		short before = slime.hp;
		attack();
		Driver.await(() -> slime.hp < before);
		// With an attack of 1 against a defense of 20 the damage would fall below one, so exactly
		// 1 hp must be lost.
		assertEquals(before - 1, slime.hp);
	}

	@Test
	public void c_escapeFromAnEscapableFightReturnsToTheField() throws Exception
	{
		// battleMenu(4) both reads the menu's values and runs the entry at place 4. Test e expects
		// the same array without 31 for the fight that has no escape.
		ListMenu menu = battleMenu(4);
		assertArrayEquals(new byte[] { 27, 28, 29, 6, 31, 30, 43 }, (byte[]) Driver.get(menu, "values"));
		Driver.await(() -> Boolean.FALSE.equals(Driver.get(core, "inWar")));
		Driver.idle();
		// After the escape the leader is back on the tile where startWar placed him.
		assertEquals(15, core.party[0].tileX);
		assertEquals(10, core.party[0].tileY);
	}

	@Test
	public void d_winningSharesTheExperienceAndLevelsUp() throws Exception
	{
		startWar(0);
		Actor.findById(20).baseSpeed = 0;
		Actor.findById(21).baseSpeed = 0;
		Actor.findById(20).hp = 1;
		Actor.findById(21).hp = 1;
		core.party[0].agility = 500;
		attack();
		Driver.await(() -> Actor.findById(20) == null);
		attack();
		// Presses fire on every message panel until the fight has ended, which pages through the
		// messages shown at the end of the fight.
		while (Boolean.TRUE.equals(Driver.get(core, "inWar")))
			if (GameScreen.screen.getWidgetLayer() instanceof ScrollingTextPanel)
				Driver.press(Driver.FIRE);
		assertEquals(3, core.party[0].level);
		assertEquals(19, core.party[0].exp);
		assertTrue(GameCore.hasSkill((byte) 0, (byte) 3));
	}

	@Test
	public void e_aFightWithoutEscapeOffersNoneAndDefeatOffersTheRevive() throws Exception
	{
		Driver.idle();
		startWar(1);
		ListMenu menu = battleMenu(4);
		assertArrayEquals(new byte[] { 27, 28, 29, 6, 30, 43 }, (byte[]) Driver.get(menu, "values"));
		core.party[0].baseSpeed = 0;
		core.party[0].hp = 1;
		core.party[0].agility = 0;
		Driver.closeBox();
		Driver.press(Driver.FIRE);
		Driver.press(Driver.FIRE);
		Driver.payment();
		// Defeat opens the payment screens with this pay code; the right soft key declines, and
		// after the box closes the game must end up on the title screen.
		assertEquals("提升等级", Driver.get(PaymentCanvas.class, "payCode"));
		Driver.payKey(Driver.SOFT_RIGHT);
		Driver.closeBox();
		Driver.await(() -> GameScreen.screen.scene instanceof TitleScreen);
	}

	@Test
	public void f_aFailedEscapeRaisesTheDownedWhoThenCountAsStanding() throws Exception
	{
		// Waits until the title menu can be drawn, because newStory needs it from its first frame.
		Driver.await(() -> ((Integer) Driver.get(GameScreen.screen.scene, "menuTextWidth")).intValue() != 0);
		core = Driver.newStory();
		Driver.place(core, 9, 6, 1);
		Driver.press(Driver.FIRE);
		Driver.acceptJessica(core);
		startWar(0);
		Actor leader = core.party[0], jessica = core.party[1];
		leader.baseSpeed = 0;
		jessica.baseSpeed = 0;
		leader.defense = 10000;
		jessica.hp = 1;
		// Waits for state 60, and later for state 0; the test's name reads these as downed and
		// standing.
		Driver.await(() -> jessica.state == 60);
		Actor.findById(20).baseSpeed = 0;
		Actor.findById(21).baseSpeed = 0;
		leader.agility = -1000;
		leader.baseSpeed = 500;
		battleMenu(4);
		Driver.await(() -> jessica.state == 0);
		Driver.idle();
		// After the escape fails, both members must count as fighting.
		assertEquals(2, Driver.get(core, "warPartyCount"));
	}
}
