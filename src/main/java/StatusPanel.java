/*
 * Draws one party member's level, experience, HP, MP and six stats as white text inside the frame
 * that opens over four paints, with a face image above when one exists for that member's role id.
 * Left and right step through the party, but Widget.onKey sees each key first, so a key it uses
 * for confirm or cancel never changes the member shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle's 状态 page: one member's level, experience and stats with equipment; left and right
 * go through the party. Faces, when given, are drawn by role id.
 */
final class StatusPanel extends Widget
{
	private Image[] faces;
	private GameCore core;
	/**
	 * Index into core.party that handleKey moves between 0 and memberCount - 1; it starts at the
	 * leader.
	 */
	private int member;

	StatusPanel(Image[] faces, GameCore core, GameScreen screen, int width, int height)
	{
		this.faces = faces;
		this.core = core;
		setSize(width, height);
	}

	final void handleKey(int key)
	{
		if (onKey(key))
			return;
		if (key == 4 && member > 0)
			member--;
		else if (key == 8 && member < core.memberCount - 1)
			member++;
	}

	public final void paint(Graphics g)
	{
		// Until the fourth paint only the growing frame is drawn, so the text never shows in a
		// half-open box.
		if (!drawBackground(g))
			return;
		Actor actor = core.party[member];
		int left = x + paddingX + 2;
		int top = y + paddingY + 2;
		// The faces array is indexed by role id, not by party slot; each line of text starts below
		// the face, its height plus 2 lower.
		if (faces != null && faces[actor.id] != null)
		{
			g.drawImage(faces[actor.id], left, top, Graphics.TOP | Graphics.LEFT);
			top += faces[actor.id].getHeight() + 2;
		}
		String[] lines = { actor.name + "  Lv" + actor.level, "经验 " + actor.exp + "/" + actor.expForLevel(),
				"HP " + actor.hp + "/" + actor.maxHp(), "MP " + actor.mp + "/" + actor.maxMp(),
				"攻击 " + actor.getAttack(), "防御 " + actor.getDefense(), "敏捷 " + actor.getAgility(),
				"幸运 " + actor.getLuck(), "精神 " + actor.getFortune(), "速度 " + actor.getSpeed() };
		// Line i is drawn i * (fontHeight + lineSpacing) below the first.
		for (int i = 0; i < lines.length; i++)
			GameScreen.drawText(lines[i], left, top + i * (GameScreen.fontHeight + GameScreen.lineSpacing), 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT, g);
	}
}
