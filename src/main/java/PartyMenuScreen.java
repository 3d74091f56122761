import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The party menu over the faded field (left soft key): GameCore's commands 0 to 3 (人物, 物品,
 * 技能, 系统) in a row, with a line for each member below. The right soft key closes it through
 * GameCore.onWidgetClosed.
 */
final class PartyMenuScreen extends Widget
{
	private GameCore core;
	private GameScreen screen;
	private int selected;
	private String[] members;

	PartyMenuScreen(GameCore core, GameScreen screen, int width, int height)
	{
		this.core = core;
		this.screen = screen;
		setSize(width, height);
		setListener(core);
		setSoftKeys((byte) -1, (byte) 1);
	}

	/** Reads the members' level, hp and mp again. */
	final void update()
	{
		members = new String[core.memberCount];
		for (int i = 0; i < members.length; i++)
		{
			Actor member = core.party[i];
			members[i] = member.name + " Lv" + member.level + " HP" + member.hp + "/" + member.maxHp() + " MP" + member.mp + "/" + member.maxMp();
		}
	}

	/** Opens the menu again, the way it first opened. */
	final void activate()
	{
		openStep = 0;
	}

	final void handleKey(int key)
	{
		if (onKey(key))
			return;
		if (key == 1 || key == 4)
			selected = (selected + 3) % 4;
		else if (key == 2 || key == 8)
			selected = (selected + 1) % 4;
		else if (key == 16 || key == 32)
		{
			if (selected == 0)
				showEquipment();
			else if (selected == 1)
				useItem();
			else if (selected == 2)
				showSkills();
			else
				core.handleCommand((byte) 3);
			update();
		}
	}

	/** 人物: the equipment screen until the right soft key; fire equips in the chosen slot. */
	private void showEquipment()
	{
		EquipScreen equip = new EquipScreen(GameScreen.loadFrames("/system_face.png", 40, 44), core, screen, 0, 0);
		screen.pushWidget(equip);
		screen.resetKeys();
		for (int key = 0; key != 64; key = screen.getKey())
		{
			if (key == 16 || key == 32)
				equip.equipItem();
			else
				equip.handleKey(key);
			screen.flushGraphics();
			GameCore.sleep(30L);
		}
		screen.popWidget();
	}

	/** 物品: an owned item, then the member it is for. */
	private void useItem()
	{
		Vector items = core.collectItems(null, (byte) -1);
		if (items.size() == 0)
		{
			Skill.confirm("没有物品", (byte) 0, (byte) -1, screen, true);
			return;
		}
		ListMenu itemMenu = new ListMenu(width, 4, null, core.itemLabels(items), null, GameCore.itemIds(items), screen);
		itemMenu.setPosition(0, 0);
		itemMenu.setSoftKeys((byte) 0, (byte) 1);
		byte itemId = ListMenu.runMenuWithInfo(true, itemMenu, GameCore.itemDescriptions(items), screen);
		byte member = itemId == -1 ? -1 : chooseMember();
		if (member != -1)
			core.applyItem(member, itemId);
	}

	/** 技能: the skills of a member, by name. */
	private void showSkills()
	{
		byte member = chooseMember();
		if (member == -1 || member == -127)
			return;
		Actor actor = core.party[member];
		Skill.loadFor(actor, Skill.data());
		Vector names = new Vector();
		for (int i = 0; i < actor.skillIds.length; i++)
			if (Skill.get(actor.skillIds[i]) != null)
				names.addElement(Skill.get(actor.skillIds[i]).name);
		if (names.size() == 0)
			names.addElement("-");
		String[] texts = new String[names.size()];
		names.copyInto(texts);
		ListMenu skillMenu = new ListMenu(width >> 1, 5, actor.name, texts, null, null, screen);
		skillMenu.setSoftKeys((byte) 0, (byte) 1);
		ListMenu.runMenu(false, skillMenu, screen);
	}

	/** A member's party index, -127 for an empty place, -1 when cancelled. */
	private byte chooseMember()
	{
		ListMenu menu = new ListMenu(width >> 1, 4, null, core.memberNames(), null, core.memberIds(), screen);
		menu.setSoftKeys((byte) 0, (byte) 1);
		byte id = ListMenu.runMenu(true, menu, screen);
		return id == -1 || id == -127 ? id : core.partyIndexOf(id);
	}

	public final void paint(Graphics g)
	{
		if (!drawBackground(g))
			return;
		int lineHeight = GameScreen.fontHeight + GameScreen.lineSpacing;
		int top = y + paddingY + 2;
		int cellWidth = width >> 2;
		for (int i = 0; i < 4; i++)
		{
			if (i == selected)
			{
				g.setColor(0x333333);
				g.fillRect(x + i * cellWidth + 2, top, cellWidth - 4, lineHeight);
			}
			GameScreen.drawText(core.labels[i], x + i * cellWidth + (cellWidth >> 1), top + 1, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, g);
		}
		for (int i = 0; members != null && i < members.length; i++)
			GameScreen.drawText(members[i], x + paddingX + 2, top + (i + 2) * lineHeight, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT, g);
	}
}
