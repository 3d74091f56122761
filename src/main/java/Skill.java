import java.util.Hashtable;

/**
 * A skill, read from the skill table "/skill.dat" (ByteUtil format, key = skill id): name, kind
 * (0 strikes an enemy, otherwise helps the party), range (0 one target, 1 and 2 a whole side),
 * mp cost, power, accuracy, motion (1 steps up to the target), animated (1 plays the effect
 * "/sprite/e<animation id>.png"), animation id, hit frame, the status it leaves (0 none;
 * effect "/sprite/s<status>.png") and how long that lasts in ms. The skills in play are kept
 * in table by id. Skill also holds the game's message box, showMessage and confirm.
 */
final class Skill
{
	static Hashtable table = new Hashtable();
	private static ByteUtil data;

	String name;
	byte kind;
	byte range;
	short cost;
	short power;
	short accuracy;
	byte motion;
	byte animated;
	byte animId;
	byte hitFrame;
	byte effectKind;
	long duration;
	Sprite anim;
	Sprite effect;

	private Skill(String[] values)
	{
		name = values[0];
		kind = Byte.parseByte(values[1]);
		range = Byte.parseByte(values[2]);
		cost = Short.parseShort(values[3]);
		power = Short.parseShort(values[4]);
		accuracy = Short.parseShort(values[5]);
		motion = Byte.parseByte(values[6]);
		animated = Byte.parseByte(values[7]);
		animId = Byte.parseByte(values[8]);
		hitFrame = Byte.parseByte(values[9]);
		effectKind = Byte.parseByte(values[10]);
		duration = Long.parseLong(values[11]);
	}

	static Skill get(byte id)
	{
		return (Skill) table.get(new Byte(id));
	}

	/** Adds the skill of the given table values, unless it is already in play. */
	static void register(byte id, String[] values)
	{
		if (values != null && !table.containsKey(new Byte(id)))
			table.put(new Byte(id), new Skill(values));
	}

	/** The skill table, read once. */
	static ByteUtil data()
	{
		if (data == null)
			try
			{
				data = new ByteUtil("/skill.dat");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		return data;
	}

	/** Puts every skill the actor knows in play. */
	static void loadFor(Actor actor, ByteUtil data)
	{
		for (int i = 0; i < actor.skillIds.length; i++)
			if (actor.skillIds[i] != 0)
				register(actor.skillIds[i], data.get(String.valueOf(actor.skillIds[i])));
	}

	static void reset()
	{
		table.clear();
	}

	final void startAnimation()
	{
		anim = Sprite.createSprite("e" + animId, 0, (byte) 1);
		anim.setFrameIndex((byte) 0);
	}

	/** Moves the effect on one frame; after the last one the frame equals frameCount. */
	final void nextFrame()
	{
		anim.advance();
	}

	/** Loads the effect drawn over an actor while its status lasts. */
	final void activate()
	{
		effect = Sprite.createSprite("s" + effectKind, 0, (byte) 1);
	}

	/**
	 * The game's message box: text in a box of rows lines, centred when modal, else at the
	 * bottom. Fire and the left soft key turn the pages, then confirm; the right soft key
	 * cancels when cancel is set. With no confirm key the last page closes as a cancel. Blocks
	 * until closed; true when confirmed.
	 */
	static boolean showMessage(String text, int rows, byte confirm, byte cancel, byte style, GameScreen screen, boolean modal)
	{
		ScrollingTextPanel panel = new ScrollingTextPanel(screen);
		panel.setText(text, rows);
		panel.setPosition(0, modal ? GameScreen.height - panel.getHeight() >> 1 : GameScreen.height - panel.getHeight());
		panel.setSoftKeys(confirm, cancel);
		screen.pushWidget(panel);
		screen.resetKeys();
		while (true)
		{
			int key = screen.getKey();
			if ((key == 16 || key == 32) && panel.update())
			{
				screen.popWidget();
				return confirm != -1;
			}
			if (key == 64 && cancel != -1)
			{
				screen.popWidget();
				return false;
			}
			panel.handleKey(key);
			screen.flushGraphics();
			GameCore.sleep(30L);
		}
	}

	static boolean confirm(String text, byte confirm, byte cancel, GameScreen screen, boolean modal)
	{
		return showMessage(text, 3, confirm, cancel, (byte) 0, screen, modal);
	}
}
