/*
 * Turns each line of a map script into a Trigger and files it under its type in a static set of
 * three lists, which load rebuilds and clear throws away. Game code calls run(type) for a type,
 * which calls execute on each trigger in that list. execute checks the conditions in order through
 * test and then does the actions in order through act; both pass a parameter Vector whose string
 * entries are read by index with b, n, s or z. When an action loads a new script while run is
 * looping, run stops.
 */
import java.util.Vector;

/**
 * A map script's trigger: conditions, each a GameCore test with a flag (1 turns its result
 * round) and parameters, and actions, each a GameCore call with parameters. When every condition
 * holds, the actions run in order. Triggers are kept by type: 0 runs after a map loads, 1 on the
 * act key, 2 after every input on the field.
 *
 * A script "/map/s<map>.dat" is a ByteUtil table with one trigger a line under keys 0, 1, 2, ...:
 * the type, then "C,code,flag,parameters..." for each condition and "A,code,parameters..." for
 * each action. The codes are the constants below.
 */
final class Trigger
{
	static final byte IS_PLAYER_AT = 0, IS_TALKING_TO = 1, CONFIRM = 2, FLAG_EQUALS = 3, FLAG_LESS = 4,
			FLAG_GREATER = 5, HAS_MEMBER = 6, HAS_MEMBER_COUNT = 7, IS_HP_BELOW = 8, IS_FACING = 9,
			HAS_ITEM_COUNT = 10, HAS_AT_LEAST = 11, IS_EQUIPPED = 12, HAS_SKILL = 13, OPEN_CHEST = 14,
			REMOVE_NPC = 15, MARK_TALKED = 16, PAY = 17, SET_FLAG_RESULT = 18;

	static final byte SHOW_DIALOGUE = 0, CHANGE_MAP = 1, ADD_NPC = 2, ADD_MAP_NPC = 3, DISMISS_ACTOR = 4,
			TIP = 5, END_TALK = 6, SET_FLAG = 7, RANDOM_FLAG = 8, ASK_CHOICE = 9, CHECK_MONEY = 10,
			CHANGE_ITEM = 11, ADD_MONEY = 12, JOIN_PARTY = 13, LEAVE_PARTY = 14, RENAME_ACTOR = 15,
			CHANGE_SKILL = 16, LEVEL_UP = 17, SET_ACTOR_FACE = 18, TURN_ACTOR = 19, PLACE_ACTOR = 20,
			MOVE_ROLE_STEPS = 21, MOVE_ROLE_TO = 22, QUEUE_MOVE = 23, WAIT_MOVES = 24, SHOW_MAP_NAME = 25,
			SET_PAINT_ENABLED = 26, PAINT_AND_SLEEP = 27, ADD_SHOP_ITEM = 28, OPEN_SHOP = 29, START_WAR = 30,
			END_WAR = 31, OPEN_SAVE_MENU = 32, SHOW_NOTICE = 33, EXIT_TO_MAIN_MENU = 34, PLAY_BGM = 35;

	/**
	 * One list per trigger type 0 to 2; an entry stays null until addAll puts a trigger there.
	 */
	private static Vector[] lists = new Vector[3];

	private byte[] conditionTypes;
	private byte[] conditionFlags;
	private Vector[] conditionParams;
	private byte[] actionTypes;
	private Vector[] actionParams;
	private GameCore core;

	Trigger(byte[] conditionTypes, byte[] conditionFlags, Vector[] conditionParams, byte[] actionTypes, Vector[] actionParams, GameCore core)
	{
		this.conditionTypes = conditionTypes;
		this.conditionFlags = conditionFlags;
		this.conditionParams = conditionParams;
		this.actionTypes = actionTypes;
		this.actionParams = actionParams;
		this.core = core;
	}

	/** Replaces all triggers with the script at path; a map without script has none. */
	static void load(String path, GameCore core)
	{
		clear();
		ByteUtil script;
		try
		{
			script = new ByteUtil(path);
		} catch (Exception e)
		{
			System.out.println("no script: " + path);
			return;
		}
		String[] values;
		// Keys are read as 0, 1, 2, ... and reading stops at the first missing key, so a gap in
		// the numbering leaves every later line unread.
		for (int i = 0; (values = script.get(String.valueOf(i))) != null; i++)
		{
			Vector conditions = new Vector();
			Vector actions = new Vector();
			Vector current = null;
			for (int v = 1; v < values.length; v++)
			{
				// Each "C" or "A" starts a new token list, and every token up to the next marker
				// goes into it. For the line values {"1","C","3","0","5","2","A","7","5","0"}, the
				// trigger has type 1, one condition list ["3","0","5","2"] and one action list
				// ["7","5","0"].
				if (values[v].equals("C") || values[v].equals("A"))
				{
					current = new Vector();
					(values[v].equals("C") ? conditions : actions).addElement(current);
				} else
				{
					current.addElement(values[v]);
				}
			}
			byte[] conditionTypes = new byte[conditions.size()];
			byte[] conditionFlags = new byte[conditions.size()];
			Vector[] conditionParams = new Vector[conditions.size()];
			for (int c = 0; c < conditionTypes.length; c++)
			{
				Vector params = (Vector) conditions.elementAt(c);
				// The first two tokens are the code and the flag. Both are removed so that the
				// parameters begin at index 0; in the example above, FLAG_EQUALS is left with
				// ["5","2"].
				conditionTypes[c] = Byte.parseByte((String) params.elementAt(0));
				conditionFlags[c] = Byte.parseByte((String) params.elementAt(1));
				params.removeElementAt(0);
				params.removeElementAt(0);
				conditionParams[c] = params;
			}
			byte[] actionTypes = new byte[actions.size()];
			Vector[] actionParams = new Vector[actions.size()];
			for (int a = 0; a < actionTypes.length; a++)
			{
				Vector params = (Vector) actions.elementAt(a);
				actionTypes[a] = Byte.parseByte((String) params.elementAt(0));
				params.removeElementAt(0);
				actionParams[a] = params;
			}
			// Each line is added on its own, under the type read from its first value; a type
			// outside 0 to 2 makes addAll throw ArrayIndexOutOfBoundsException.
			addAll(new Trigger[] { new Trigger(conditionTypes, conditionFlags, conditionParams, actionTypes, actionParams, core) }, Byte.parseByte(values[0]));
		}
	}

	static void addAll(Trigger[] triggers, byte type)
	{
		if (lists[type] == null)
			lists[type] = new Vector();
		for (int i = 0; i < triggers.length; i++)
			lists[type].addElement(triggers[i]);
	}

	/** Runs the triggers of the type in order; stops when an action has replaced them (a new map). */
	static void run(byte type)
	{
		Vector list = lists[type];
		// The identity check matters because load calls clear, which swaps in a new array. After
		// an action loads a new map, lists[type] is null or a different Vector, so the old list is
		// not run any further, even if the new script has triggers of the same type.
		for (int i = 0; list != null && list == lists[type] && i < list.size(); i++)
			((Trigger) list.elementAt(i)).execute();
	}

	static void clear()
	{
		// Here a new array is made and the old Vectors are not emptied, which is what lets run
		// notice the swap.
		lists = new Vector[3];
	}

	/** Runs the actions when every condition holds. */
	final void execute()
	{
		// A condition fails when its result equals (flag != 0): flag 0 needs the test to be true
		// and flag 1 needs it to be false. For example, a true test with flag 1 gives true ==
		// true, and execute returns. Tests after the first failing one are not evaluated.
		for (int i = 0; i < conditionTypes.length; i++)
			if (test(conditionTypes[i], conditionParams[i]) == (conditionFlags[i] != 0))
				return;
		// Once the actions have started, all of this trigger's actions run, even after one of them
		// has changed the map.
		for (int i = 0; i < actionTypes.length; i++)
			act(actionTypes[i], actionParams[i]);
	}

	private boolean test(byte type, Vector p)
	{
		switch (type)
		{
		case IS_PLAYER_AT:
			return core.isPlayerAt(b(p, 0), b(p, 1));
		case IS_TALKING_TO:
			return core.isTalkingTo(b(p, 0));
		case CONFIRM:
			return core.confirm(s(p, 0));
		case FLAG_EQUALS:
			return core.flagEquals(b(p, 0), b(p, 1));
		case FLAG_LESS:
			return core.flagLess(b(p, 0), b(p, 1));
		case FLAG_GREATER:
			return core.flagGreater(b(p, 0), b(p, 1));
		case HAS_MEMBER:
			return core.hasMember(b(p, 0));
		case HAS_MEMBER_COUNT:
			return core.hasMemberCount(b(p, 0));
		case IS_HP_BELOW:
			return GameCore.isHpBelow(b(p, 0), b(p, 1));
		case IS_FACING:
			return GameCore.isFacing(b(p, 0), b(p, 1));
		case HAS_ITEM_COUNT:
			return core.hasItemCount(b(p, 0), b(p, 1));
		case HAS_AT_LEAST:
			return core.hasAtLeast(b(p, 0), b(p, 1));
		case IS_EQUIPPED:
			return core.isEquipped(b(p, 0), b(p, 1));
		case HAS_SKILL:
			return GameCore.hasSkill(b(p, 0), b(p, 1));
		case OPEN_CHEST:
			return core.openChest(b(p, 0), b(p, 1), b(p, 2), b(p, 3), (short) n(p, 4));
		case REMOVE_NPC:
			return core.removeNpc(b(p, 0), b(p, 1));
		case MARK_TALKED:
			return core.markTalked(b(p, 0));
		case PAY:
			return core.pay(s(p, 0), b(p, 1));
		case SET_FLAG_RESULT:
			return core.setFlagResult(b(p, 0), b(p, 1));
		// An unknown code counts as false: it fails a condition with flag 0 and passes one with
		// flag 1.
		default:
			System.out.println("unknown condition " + type);
			return false;
		}
	}

	private void act(byte type, Vector p)
	{
		switch (type)
		{
		case SHOW_DIALOGUE:
			core.showDialogue(n(p, 0), s(p, 1), b(p, 2));
			break;
		case CHANGE_MAP:
			core.changeMap(b(p, 0), b(p, 1), b(p, 2), b(p, 3));
			break;
		case ADD_NPC:
			GameCore.addNpc(s(p, 0), n(p, 1), b(p, 2), b(p, 3), b(p, 4), b(p, 5), z(p, 6), b(p, 7));
			break;
		case ADD_MAP_NPC:
			core.addMapNpc(s(p, 0), n(p, 1), b(p, 2), b(p, 3), b(p, 4), b(p, 5), z(p, 6), b(p, 7));
			break;
		case DISMISS_ACTOR:
			GameCore.dismissActor(b(p, 0));
			break;
		case TIP:
			core.tip(s(p, 0));
			break;
		case END_TALK:
			core.endTalk();
			break;
		case SET_FLAG:
			core.setFlag(b(p, 0), b(p, 1));
			break;
		case RANDOM_FLAG:
			core.randomFlag(b(p, 0), b(p, 1));
			break;
		case ASK_CHOICE:
			core.askChoice(b(p, 0), b(p, 1), s(p, 2), s(p, 3));
			break;
		case CHECK_MONEY:
			core.checkMoney((short) n(p, 0), b(p, 1), b(p, 2));
			break;
		case CHANGE_ITEM:
			core.changeItem(b(p, 0), b(p, 1));
			break;
		case ADD_MONEY:
			core.addMoney(n(p, 0));
			break;
		case JOIN_PARTY:
			core.joinParty(b(p, 0));
			break;
		case LEAVE_PARTY:
			core.leaveParty(b(p, 0));
			break;
		case RENAME_ACTOR:
			GameCore.renameActor(b(p, 0), s(p, 1));
			break;
		case CHANGE_SKILL:
			core.changeSkill(b(p, 0), b(p, 1), b(p, 2));
			break;
		case LEVEL_UP:
			core.levelUp(b(p, 0), b(p, 1));
			break;
		case SET_ACTOR_FACE:
			GameCore.setActorFace(b(p, 0), b(p, 1));
			break;
		case TURN_ACTOR:
			GameCore.turnActor(b(p, 0), b(p, 1));
			break;
		case PLACE_ACTOR:
			GameCore.placeActor(b(p, 0), b(p, 1), b(p, 2));
			break;
		case MOVE_ROLE_STEPS:
			core.moveRoleSteps(b(p, 0), z(p, 1), b(p, 2), b(p, 3), b(p, 4));
			break;
		case MOVE_ROLE_TO:
			core.moveRoleTo(b(p, 0), z(p, 1), b(p, 2), b(p, 3), b(p, 4));
			break;
		case QUEUE_MOVE:
			core.queueMove(b(p, 0), b(p, 1), b(p, 2), b(p, 3), b(p, 4));
			break;
		case WAIT_MOVES:
			core.waitMoves();
			break;
		case SHOW_MAP_NAME:
			core.showMapName(s(p, 0));
			break;
		case SET_PAINT_ENABLED:
			core.setPaintEnabled(z(p, 0));
			break;
		case PAINT_AND_SLEEP:
			core.paintAndSleep(n(p, 0));
			break;
		case ADD_SHOP_ITEM:
			core.addShopItem(b(p, 0));
			break;
		case OPEN_SHOP:
			core.openShop();
			break;
		case START_WAR:
			core.startWar((short) n(p, 0));
			break;
		case END_WAR:
			core.endWar();
			break;
		case OPEN_SAVE_MENU:
			core.openSaveMenu();
			break;
		case SHOW_NOTICE:
			core.showNotice(s(p, 0));
			break;
		case EXIT_TO_MAIN_MENU:
			core.exitToMainMenu();
			break;
		case PLAY_BGM:
			GameCore.playBgm(b(p, 0), b(p, 1));
			break;
		// An unknown action is logged and skipped, and the actions after it still run.
		default:
			System.out.println("unknown action " + type);
		}
	}

	/**
	 * This narrows to a byte without a range check, so "300" becomes 44.
	 */
	private static byte b(Vector p, int i)
	{
		return (byte) n(p, i);
	}

	/**
	 * Each entry is parsed from its string form; a token that is not a number throws
	 * NumberFormatException, which is not caught by execute or run.
	 */
	private static int n(Vector p, int i)
	{
		return Integer.parseInt(p.elementAt(i).toString());
	}

	private static String s(Vector p, int i)
	{
		return p.elementAt(i).toString();
	}

	/**
	 * Any nonzero number is true, so "2" counts as true as well as "1".
	 */
	private static boolean z(Vector p, int i)
	{
		return n(p, i) != 0;
	}
}
