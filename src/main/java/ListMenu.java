/*
 * A list box widget drawn in a bordered panel, with optional wrapped title lines above a window of
 * selectable items. The constructors size and place the box and call initContent to fill the
 * title, item and value arrays. handleKey and pointerPressed move the cursor (selected) and the
 * window start (firstVisible). paint draws the visible rows and stores each row's y in itemYs,
 * which pointerPressed reads for hit testing, so taps do nothing before the first paint. runMenu
 * and runMenuWithInfo push the menu onto the GameScreen widget stack and poll keys until a confirm
 * or cancel action, popping before they return.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu extends Widget {

	private GameScreen game;

	/**
	 * Title wrapped to the box width. Each line takes one itemHeight row above the items and is
	 * subtracted from visibleCount. It is an empty array when there is no title.
	 */
	private String[] titleLines;
	
    private String[] items;

    private Image[] icons;

    /**
     * Codes parallel to items, returned by getSelectedValue.
     */
    private byte[] values;

    /**
     * Parallel to items; null means every item is enabled. A disabled item can still be
     * highlighted, but getSelectedIndex and getSelectedValue return -1 for it and paint draws it
     * grey.
     */
    private boolean[] disabled;

    /**
     * Number of item rows that fit in the window below the title lines.
     */
    private int visibleCount;

    /**
     * 选中文字索引
     */
    private int selected;

    /**
     * 第1个可显示列表项的索引
     */
    private int firstVisible;

    /**
     * Row height in pixels, used for layout, hit testing and the scroll bar.
     */
    private int itemHeight = GameScreen.fontHeight + 2;

    /**
     * X offset of item text from the content edge: the first icon's width plus 2 when icons are
     * given, else 1.
     */
    private int iconDescGap;

    /**
     * Horizontal scroll, in pixels, of the selected item's text when it is too wide. Every cursor
     * move resets it to 0.
     */
    private int textOffset;

    /**
     * When true, paint decreases textOffset by 2 per frame; when false, it increases it by 2.
     */
    private boolean scrollRight = true;

    /**
     * Top y of each visible row as last painted. paint allocates it with visibleCount entries and
     * keeps it null until then.
     */
    private int[] itemYs;

    /**
     * 构造1个菜单对象 , GameScreen 绘制位置为 居中
     * @param width 宽度
     * @param rows 总行数
     * @param str 标题
     * @param items 选项列表 String[]
     * @param iconDescs 选项图标 Image[]（未使用）
     * @param values 选项代码 byte[]
     * @param game GameScreen
     */
    public ListMenu(int width, int rows, String str, String[] items,
            Image[] iconDescs, byte[] values, GameScreen game) {

        this.game = game;
        // Holds the total row count for now; the title lines are subtracted after initContent.
        visibleCount = rows;

        // The total is the rows plus top and bottom padding plus a 1 px border on each side. For
        // example, 5 rows of 14 px with paddingY 4 give 80.
        int totalHeight = rows * (itemHeight) + (paddingY << 1) + 2;

        // Size is set first because the centring below reads this.width and this.height.
        setSize(width, totalHeight);
        // 绘制在 GameScreen 正中位置

        setPosition((GameScreen.getScreenWidth() - this.width) >> 1,
                (GameScreen.getScreenHeight() - this.height) >> 1);

        // 此菜单不显示图标
        initContent(str, items, null, values);
        // The title lines take rows of the box, so fewer item rows are left.
        visibleCount -= this.titleLines.length;

        // When title plus items need fewer rows than requested, the box shrinks to fit and is
        // re-centred vertically, keeping x. For example, with rows 5, one title line and two
        // items, h is 3.
        if (items.length + this.titleLines.length < rows) {
            int h = items.length + this.titleLines.length;
            setSize(this.width, h * (itemHeight) + (paddingY << 1) + 2);
            setPosition(x,
                    (GameScreen.getScreenHeight() - this.height) >> 1);
        }
    }

    /**
     * 构造 Menu 对象
     * @param x int 绘制位置 x坐标
     * @param y int 绘制位置 y坐标
     * @param width int 宽度
     * @param height int 总高度
     * @param str String 标题（未使用）
     * @param items String[] 选项列表
     * @param values byte[] 选项代码
     * @param game GameScreen
     */
    public ListMenu(int x, int y, int width, int height, String str,
            String[] items, byte[] values, GameScreen game) {

        this.game = game;

        setSize(width, height);
        setPosition(x, y);

        // The title argument is not passed on, so titleLines is empty and every row of the box
        // holds items.
        initContent(null, items, null, values);

        // Rows that fit inside padding and border. For example, with height 80, paddingY 4 and
        // itemHeight 14, this gives (80 - 8 - 2) / 14 = 5.
        visibleCount = (height - (paddingY << 1) - 2) / itemHeight - titleLines.length;
    }

    private void initContent(String str, String[] items, Image[] iconDescs,
            byte[] values) {
        if (str != null) {
            Vector desc = new Vector();
            // wrapText fills desc with the lines of str that fit in the given width.
            GameScreen.wrapText(desc, str, width - paddingX - 2);
            titleLines = new String[desc.size()];
            desc.copyInto(titleLines);
        } else {
            titleLines = new String[0];
        }
        this.items = items;
        icons = iconDescs;
        this.values = values;

        // 如果有图标，设置绘制文字的起始X偏移
        if (iconDescs != null) {
            // Only the first icon's width is read, so all icons are laid out as that wide; the
            // array must be non-empty.
            iconDescGap = iconDescs[0].getWidth() + 1 + 1;
        } else {
            iconDescGap = 1;
        }
    }

    /**
     * 移动文本选择光标
     * @param dir int 按键动作，1 向上，2 向下
     */
    public final void handleKey(int dir) {

        // 如果该事件已被处理，直接返回，否则继续处理
        if (onKey(dir)) {
            // The base widget consumed the key, so the cursor stays put.
            return;
        }

        // Up moves the cursor back, wrapping from the first item to the last. When wrapping, the
        // window is placed so the last item is the bottom row; for example, 10 items with
        // visibleCount 4 give selected 9 and firstVisible 6. Otherwise the window scrolls up one
        // row when the cursor moves above it.
        if (dir == 1) {
            selected--;
            if (selected < 0) {
                selected = items.length - 1;
                if (visibleCount < items.length) {
                    firstVisible = items.length - visibleCount;
                }
            } else if (firstVisible > selected) {
                firstVisible--;
            }
            // A new selection starts its marquee at the left edge.
            textOffset = 0;
            scrollRight = true;
        } else if (dir == 2) {
            // Down moves the cursor forward, wrapping to item 0 and the top of the list. Otherwise
            // the window scrolls one row when the cursor passes the last visible row. Any other
            // dir value changes nothing.
            selected++;
            if (selected >= items.length) {
                selected = 0;
                firstVisible = 0;
            } else if (selected >= firstVisible + visibleCount) {
                firstVisible++;
            }
            textOffset = 0;
            scrollRight = true;
        }
    }

    public final void setSelected(int selected) {
        this.selected = selected;
        // No range check is made. The window moves only when the index lies past the first page,
        // and then it puts the item on the bottom row; for example, visibleCount 4 and selected 6
        // give firstVisible 3.
        if (selected >= visibleCount) {
            this.firstVisible = (selected) - visibleCount + 1;
        }
    }

    public final int getSelectedIndex() {
        if (disabled != null && disabled[selected]) { // 如果当前项已被禁用
            return -1;
        }
        return selected;
    }

    public final int getSelectedValue() {
        // Returns -1 when there are no values or the item is disabled. The caller in runMenu casts
        // the result to byte.
        if (values != null && values.length > 0) {
            // 如果当前项已被禁用
            if (disabled != null && disabled[selected]) {
                return -1;
            }
            return values[selected];
        }
        return -1;
    }

    public final void setItem(String item, int index) {
        // An index out of range is ignored. A valid one writes into the array given to the
        // constructor.
        if (index >= 0 && index < items.length) {
            items[index] = item;
        }
    }

    public final void setDisabled(boolean[] disabled) {
        this.disabled = disabled;
    }

    public final int getItemCount() {
        return items.length;
    }

    /** 是否使用菜单展开效果. */
    private boolean animate = true;

    /** 禁用菜单展开效果. */
    public final void disableAnimation(boolean disable) {
        // The argument is not read; any call turns the expanding effect off.
        animate = false;
    }

    public final boolean pointerPressed(int px, int py) {
        if (itemYs == null) return false;

        // 判断是否在控件区域内
        if (px < x || px > x + width) {  // 指针离开了控件x坐标方向
            return false;
        }
        // 判断指针点着的是控件的哪一行
        for (int i = 0; i < itemYs.length && firstVisible + i < items.length; ++i) {
            int item_y = itemYs[i];
            // 判断指针的y坐标落在控件的哪一行
            if (py >= item_y && py < item_y + itemHeight) { // 指针在控件i行
                // 点在已选定的行上
                if (selected == i + firstVisible) {
                    setSelected(firstVisible + i);
                    return true;
                }
                // 点在未选定的行上
                setSelected(firstVisible + i);
                break;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {

        if (animate) { // 菜单由扩展方式显示
            if (!super.drawBackground(g)) {
                return;
            }
        } else { // 菜单显示，直接显示出来
            Widget.drawFrame(x, y, width, height, g);
        }

        // 内容区域的起点和大小（除去边距和边框）
        int titleY = y + paddingY + 1;
        int titleX = x + paddingX + 1;
        int textWidth = width - (paddingX << 1) - 2;
        int actualHeight = height - (paddingY << 1) - 2;

        // 判断是否需要绘制滚动条
        boolean hasArrow = items.length + titleLines.length > visibleCount
                + titleLines.length;

        // 绘制滚动条 x 坐标
        int arrowX = titleX + textWidth - 3 + 1;
        // 绘制滚动条 y 坐标
        int arrowY = titleY + titleLines.length * itemHeight;

        // 与滚动条的高度相同
        int barHeight = actualHeight - titleLines.length * itemHeight;

        // 绘制项目文本的宽度，如果需要绘制滚动条，缩短文本的宽度来避开滚动条
        int textMaxWidth;
        // With a bar, the text is narrowed by the bar width plus 2 px of gap.
        if (hasArrow) { // 如果绘制滚动条
            textMaxWidth = textWidth - 3 - 2;
        } else { // 如果没绘制滚动条
            textMaxWidth = textWidth - 1;
        }

        if (icons != null) { // 如果有图标
            textMaxWidth -= (icons[0].getWidth()) + 1;
        }

        if (titleLines.length != 0) {
            g.setColor(0x0);
            // 绘制提示
            for (int count = 0; count < titleLines.length; ++count) {
                // Title lines are centred on the box's horizontal middle.
                g.drawString(titleLines[count], x + (width >> 1), titleY + 1,
                        Graphics.HCENTER | Graphics.TOP);
                titleY += itemHeight;
            }
        }
        if (itemYs == null) {
            // Allocated once, so its length follows visibleCount at the first paint.
            itemYs = new int[visibleCount];
        }
        // 绘制菜单项及其图标，以及高亮显示选择的项目
        for (int i = firstVisible; i < firstVisible + visibleCount
                && i < items.length; ++i) {
            if (icons != null) {
                g.setClip(titleX, titleY, icons[i].getWidth(), icons[i]
                        .getHeight());
                g.drawImage(icons[i], titleX, titleY
                        + (icons[i].getHeight() >> 1), Graphics.LEFT
                        | Graphics.VCENTER);
            }
            // Clipping to the text cell hides the part of a scrolled or long item that lies
            // outside it.
            g.setClip(titleX + iconDescGap, titleY, textMaxWidth, itemHeight);
            itemYs[i - firstVisible] = titleY;
            if (i == selected) { // 如果是当前选择的项
                g.setColor(0x333333);
                g.fillRect(titleX + iconDescGap, titleY, textMaxWidth,
                        itemHeight);
                g.setColor(0xffffff);

                // fw is how many pixels the text overflows the cell. The marquee only runs when it
                // is positive. For example, with fw 20 the offset falls by 2 from 0 to -32, which
                // is the first value below -30, then turns and rises to 12, the first value above
                // 10, then turns again.
                int fw = GameScreen.font.stringWidth(items[i]) - textMaxWidth;
                // 文本过长时左右滚动显示
                if (fw > 0) {
                    if (scrollRight) {
                        textOffset -= 2;
                    } else {
                        textOffset += 2;
                    }
                    // 如果文本偏左绘制
                    if (textOffset > 10) {
                        scrollRight = !scrollRight;
                    }
                    // 如果文本偏右绘制
                    if (textOffset < -fw - 10) {
                        scrollRight = !scrollRight;
                    }
                }

                if (disabled != null && disabled[i]) { // 选择的项已被禁用
                    g.setColor(0x999999);
                    g.drawString(items[i], titleX + iconDescGap + textOffset,
                            titleY + 1, Graphics.LEFT | Graphics.TOP);
                } else { // 选择的项可用
                    g.drawString(items[i], titleX + iconDescGap + textOffset,
                            titleY + 1, Graphics.LEFT | Graphics.TOP);
                }
             } // 如果菜单项已被禁用，使用灰色显示
                else if (disabled != null && disabled[i]) {
                    g.setColor(0x999999);

                    g.drawString(items[i], titleX + iconDescGap,
                            titleY, Graphics.LEFT | Graphics.TOP);
                    
                } else { // 如果菜单项可用，使用白色显示
                    g.setColor(0xffffff);

                    g.drawString(items[i], titleX + iconDescGap,
                            titleY + 1, Graphics.LEFT | Graphics.TOP);
                }
            titleY += itemHeight;
        }
        // The clip is reset to the whole screen so later drawing is not cut to the last row's
        // cell.
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        // 绘制滚动条
        if (hasArrow) {
            // Pixels per item in the bar's inner height. Multiplying by 10000 and then dividing by
            // 10000 gives the same integer as plain division.
            int barStep = ((barHeight - 2) * 10000) / items.length / 10000;
            // The remainder is added to the thumb height so the thumb at the last item reaches the
            // bottom. For example, with barHeight 58 and 10 items, the step is 5 and the remainder
            // is 6, so the thumb is 11 px; at item 9 it spans offsets 46 to 57.
            int barSpace = (barHeight - 2) % items.length;
            g.setColor(0x333333);
            g.fillRect(arrowX, arrowY, 3, barHeight);
            g.setColor(0x888888);

            g.fillRect(arrowX + 1, arrowY + 1 + (selected * barStep), 1,
                    barStep + barSpace);
        }
    }

    /**
     * 运行 菜单
     * @param byValue boolean true 返回 value, false 返回 index
     * @param menu ListMenu , 要运行的菜单
     * @param gameScreen GameScreen
     * @return byte Menu 选择项的 值 / 索引
     */
    public static byte runMenu(boolean byValue,
            final ListMenu menu, GameScreen gameScreen) {

        // Pushed and painted once so the menu shows before the first key arrives.
        gameScreen.pushWidget(menu);

        // 菜单选择键
        byte confirmKey = menu.getConfirmKey();
        // 菜单取消键
        byte cancelKey = menu.getCancelKey();
        gameScreen.getWidgetLayer().paint(gameScreen.getGraphics());
        // 当前获取到的动作
        int action;
        for (;;) {
            // Actions 32 and 16 confirm and 64 cancels, but only when the matching key is not -1.
            // Every other action goes to handleKey, which acts only on 1 and 2.
            action = gameScreen.getKey();

            // 如果按的确认键 && 菜单选择键可用
            if (confirmKey != -1
                    && (action == 32 || action == 16)) {
                gameScreen.popWidget();
                // The result is -1 when the chosen item is disabled or, in value mode, has no
                // value.
                return (byte) (byValue ? menu.getSelectedValue() : menu
                        .getSelectedIndex());

            }
            // 取消键
            if (cancelKey != -1 && action == 64) {
                gameScreen.popWidget();
                return -1;
            }

            // 移动选择光标
            menu.handleKey(action);

            gameScreen.flushGraphics();
            try {
                // Polls about 30 times a second.
                Thread.sleep(33);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * itemDescs is read at the selected index, so it needs an entry for each item.
     */
    public static byte runMenuWithInfo(boolean byValue, final ListMenu menu,
            final String[] itemDescs, GameScreen gameScreen) {
        /* 选项描述 */
        ScrollingTextPanel it = new ScrollingTextPanel(gameScreen);
        int index = menu.selected;
        it.setText(itemDescs[index], 2);
        it.showFrame = false;

        // The description panel sits at the bottom of the screen. It is pushed before the menu, so
        // the two pops on exit remove both.
        it.setPosition(0, GameScreen.getScreenHeight() - it.getHeight());
        it.setVisible(true);

        gameScreen.pushWidget(it);
        gameScreen.getWidgetLayer().paint(gameScreen.getGraphics());
        gameScreen.flushGraphics();

        gameScreen.pushWidget(menu);

        // 菜单选择键
        byte confirmKey = menu.getConfirmKey();
        // 菜单取消键
        byte cancelKey = menu.getCancelKey();

        for (;;) {

            int action = gameScreen.getKey();

            // 如果按的确认键 && 菜单选择键可用
            if (confirmKey != -1
                    && (action == 32 || action == 16)) {
                gameScreen.popWidget();
                gameScreen.popWidget();

                // This always returns the value, whatever byValue is.
                return (byte) menu.getSelectedValue();
            }
            // 取消键
            if (cancelKey != -1 && action == 64) {
                gameScreen.popWidget();
                gameScreen.popWidget();
                return -1;
            }

            // 移动选择光标
            menu.handleKey(action);
            int selected = menu.selected;
            // The panel text is replaced only when the selection changes, so it is not reset on
            // every frame.
            if (selected != index) {
                it.setText(itemDescs[selected], 2);
                it.setVisible(true);
                index = selected;
            }
            gameScreen.flushGraphics();
            try {
                Thread.sleep(33);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
