/*
 * Equipment panel for one party member, chosen from a row of portraits across the top. showUnit
 * rebuilds the three-slot ListMenu (weapon, armor, accessory) and the six base stat strings.
 * loadBonuses fills the bonus strings for the item in the highlighted slot, and paint draws the
 * portraits, the slot menu and a two-column stat grid. Keys 4 and 8 switch member, keys 1 and 2
 * move the slot cursor, and equipItem changes the item in the selected slot. pendingIndex keeps
 * the slot cursor in place across every rebuild, and core.equipSlots is read at id*3+slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipScreen extends Widget
{
	// 游戏核心
	private GameCore core;
	// 单位头像数组
	private Image[] icons;
	// 当前选择的单位
	private int selectedIndex;
	// 顶部头像栏高度
	private int headerHeight;
	// 装备栏菜单
	private ListMenu slotMenu;
	// 属性数据显示
	private Image[] attrIcons;
	private Image numImage;
	private Image bonusNumImage;
	private int digitWidth;
	private int digitHeight;
	
	private Actor current;
	private Item selectedItem;
	private String[] baseStats;
	private String[] bonusStats;
	
	/** 游戏画面 */
	private GameScreen canvas;
    
	private int pendingIndex;

	// 构造函数
	public EquipScreen(Image[] images, GameCore core,
			GameScreen screen, int panelX, int panelY)
	{
		attrIcons = GameScreen.splitImage(
				GameScreen.loadImage("/attributes.png"), 16, 16);
		numImage = GameScreen.loadImage("/num1.png");
		bonusNumImage = GameScreen.loadImage("/num2.png");
		// The sheet is cut into 11 equal cells side by side; digitWidth is the width of one cell.
		digitWidth = numImage.getWidth() / 11;
		digitHeight = numImage.getHeight();
		
		this.canvas = screen;
		this.core = core;
		setPosition(panelX, panelY);
		this.icons = images;
		// The header height is the padding above and below plus one portrait; for example,
		// paddingY 4 and a 32-pixel icon give 40.
		this.headerHeight = (Widget.paddingY << 1)
				+ images[0].getHeight();
		this.showUnit(core.party[0]);
	}

	// 显示单位数据
	private void showUnit(Actor unit)
	{
		this.current = unit;
		String[] names = new String[]
		{ "武器  ", "防具  ", "饰品  " };
		byte[] kinds = new byte[3];
		for (int i = 0; i < 3; i++)
		{
			// The three slots of a unit are stored next to each other; for example, unit id 2,
			// slot 1 reads index 7. An empty slot keeps the bare label and kind 0.
			Item item = Item.get(core.equipSlots[current.id * 3 + i]);
			if (item != null)
			{
				names[i] += item.name;
				kinds[i] = item.kind;
			}
		}

		this.slotMenu = new ListMenu(width, 3, null,
				names, null, kinds, canvas);

		// The cursor is restored before loadBonuses reads the selected index, so the bonuses shown
		// match the slot that was highlighted before the rebuild.
		this.slotMenu.setSelected(this.pendingIndex);
		this.slotMenu.setPosition(x, y + headerHeight);
		this.slotMenu.disableAnimation(false);
		
		this.baseStats = new String[6];
		baseStats[0] = new StringBuffer().append(current.maxHpBase).toString();
		baseStats[1] = new StringBuffer().append(current.maxMpBase).toString();
		baseStats[2] = new StringBuffer().append(current.attack).toString();
		baseStats[3] = new StringBuffer().append(current.agility).toString();
		baseStats[4] = new StringBuffer().append(current.defense).toString();
		baseStats[5] = new StringBuffer().append(current.luck).toString();
		this.loadBonuses(slotMenu.getSelectedIndex());
	}
	
	private void loadBonuses(int index)
	{
		// A null item sets bonusStats to null and hides the bonus digits. A zero bonus becomes a
		// null entry, so paint skips only that stat.
		this.selectedItem = Item.get(core.equipSlots[current.id * 3 + index]);
		if (this.selectedItem != null)
		{
			this.bonusStats = new String[6];
			bonusStats[0] = this.selectedItem.getMaxHpBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getMaxHpBonus()).toString() : null;
			bonusStats[1] = this.selectedItem.getMaxMpBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getMaxMpBonus()).toString() : null;
			bonusStats[2] = this.selectedItem.getAttackBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getAttackBonus()).toString() : null;
			bonusStats[3] = this.selectedItem.getAgilityBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getAgilityBonus()).toString() : null;
			bonusStats[4] = this.selectedItem.getDefenseBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getDefenseBonus()).toString() : null;
			bonusStats[5] = this.selectedItem.getLuckBonus() != 0 ? 
					new StringBuffer().append("+").append(this.selectedItem.getLuckBonus()).toString() : null;
		}
		else
		{
			this.bonusStats = null;
		}
	}

	public final boolean pointerPressed(int x, int y) { return false; }

	// 装备
	final void equipItem()
	{
		// The slot index plus one is the item category passed to collectItems.
		Vector items = core.collectItems(null,
				(byte) (slotMenu.getSelectedIndex() + 1));
		String[] itemNames = new String[items.size() + 1];
		byte[] itemIds = new byte[items.size() + 1];
		for (int i = 0; i < items.size(); i++)
		{
			Item item = (Item) items.elementAt(i);
			itemNames[i] = item.name;
			itemIds[i] = item.id;
		}
		// A final "卸下" entry with value -1 is added after the real items.
		itemNames[itemNames.length - 1] = "卸下";
		itemIds[itemIds.length - 1] = -1;

		ListMenu listMenu = new ListMenu((width >> 1)
				+ (width >> 2), 4, null, itemNames, null,
				itemIds, canvas);

		listMenu.setSoftKeys((byte) 0, (byte) 1);

		byte result = ListMenu.runMenu(true, listMenu,
				canvas);

		// Any result of -1 from runMenu takes the unequip branch for the selected slot.
		if (result != -1)
		{
			Item item = Item.get((byte) listMenu.getSelectedValue());
			// A failed canEquip leaves the equipment unchanged and shows a message naming the unit
			// and the item.
			if (item.canEquip(current))
			{
				core.equipItem(current.id,
						listMenu.getSelectedValue());

				showUnit(current);
			}
			else
			{
				Skill.confirm(
						new StringBuffer().append(current.name).append("还没有达到装备").append(item.name).append("的条件！").toString(),
						(byte) 0, (byte) -1, canvas, true);
			}
		}
		else
		{
			core.unequip((byte) current.id,
					(byte) (slotMenu.getSelectedIndex() + 1));

			showUnit(current);
		}
	}

	// 按键
	public final void handleKey(int keyCode)
	{
		// onKey gets the key first; a consumed key never reaches the slot or member navigation.
		if (onKey(keyCode))
			return;
		
		if (keyCode == 1)
		{
			if (slotMenu != null)
			{
				slotMenu.handleKey(keyCode);
				this.loadBonuses(slotMenu.getSelectedIndex());
				// The cursor is recorded so that the next showUnit puts the slot menu back on this
				// row.
				pendingIndex = slotMenu.getSelectedIndex();
			}
		}else if (keyCode == 2)
		{
			if (slotMenu != null)
			{
				slotMenu.handleKey(keyCode);
				this.loadBonuses(slotMenu.getSelectedIndex());
				pendingIndex = slotMenu.getSelectedIndex();
			}
		}else if (keyCode == 4)
		{
			// Member navigation stops at either end instead of wrapping.
			if (selectedIndex > 0)
			{
				selectedIndex--;
				this.current = core.party[selectedIndex];
				showUnit(current);
			}
		}else if (keyCode == 8)
		{
			if (selectedIndex < core.memberCount - 1)
			{
				selectedIndex++;
				this.current = core.party[selectedIndex];
				showUnit(current);
			}
		}
	}

	// 绘制界面
	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		Widget.drawFrame(0, 0, width, headerHeight, g);
		for (int i = 0; i < core.memberCount; i++)
		{
			// Portraits sit left to right, each step being the icon width plus 2; for example,
			// paddingX 4, 24-pixel icons and i = 2 give x+58.
			int drawX = x + Widget.paddingX + 2 + i
					* (icons[core.party[i].id].getWidth() + 2);
			int drawY = y + Widget.paddingY;
			if (selectedIndex == i)
			{
				g.setColor(0x333333);
				g.fillRect(drawX, drawY,
						icons[core.party[i].id].getWidth(),
						icons[core.party[i].id].getHeight());
			}

			g.drawImage(icons[core.party[i].id], drawX, drawY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (slotMenu != null)
		{
			slotMenu.paint(g);
			int drawX = x;
			int drawY = headerHeight + slotMenu.getHeight();

			Widget.drawFrame(drawX, drawY, width,
					height - headerHeight
					- slotMenu.getHeight(), g);

			// Each pass draws two stats on one row, with the left column at paddingX and the right
			// column at half the width; three passes cover all six stats.
			for (int i = 0; i < 6; i += 2)
			{
				int curX = drawX + Widget.paddingX;
				int curY = drawY + 4;
				g.drawImage(attrIcons[i], curX, curY,
						Graphics.TOP | Graphics.LEFT);

				// drawDigits returns the x just past the base digits, so the bonus starts right
				// after them. (iconHeight-8)>>1 centres an 8-pixel band on the icon; a 16-pixel
				// icon gives 4.
				int bonusX = core.drawDigits(baseStats[i],
						numImage, curX + attrIcons[i].getWidth()
						+ 2, curY + ((attrIcons[i].getHeight()
						- 8) >> 1),
						digitWidth, digitHeight);
				if (bonusStats != null && bonusStats[i] != null)
				{
					core.drawDigits(bonusStats[i],
							bonusNumImage, bonusX,
							curY + ((attrIcons[i].getHeight()
							- 8) >> 1),
							digitWidth, digitHeight);
				}
				curX += (width >> 1);
				g.drawImage(attrIcons[i + 1], curX, curY,
						Graphics.TOP | Graphics.LEFT);
				bonusX = core.drawDigits(baseStats[i + 1],
						numImage, curX + attrIcons[i].getWidth()
						+ 2, curY + ((attrIcons[i + 1].getHeight()
						- 8) >> 1), digitWidth, digitHeight);
				if (bonusStats != null && bonusStats[i + 1] != null)
				{
					core.drawDigits(bonusStats[i + 1],
							bonusNumImage, bonusX,
							curY + ((attrIcons[i].getHeight()
							- 8) >> 1),
							digitWidth, digitHeight);
				}

				// Rows move down by one icon height each.
				drawY += attrIcons[i].getHeight();
			}
		}
	}
}
