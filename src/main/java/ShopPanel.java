/*
 * Draws and drives a two-tab shop: tab 0 lists goods for sale and tab 1 the owned goods that can
 * be sold. Each row shows a name, the player's count from GameCore.itemCounts and a price, full
 * when buying and half when selling. setItems fills the lists and must run before keys or trades
 * are handled. handleKey moves cursor and scrollOffset within a window of pageSize rows, and
 * refreshLines rewraps the selected item's description. confirmTrade opens a ListMenu, changes
 * itemCounts (slot 0 holds the gold) and grows or shrinks the owned list through addItem or
 * removeItem; paint reads all of this state every frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Shop screen: a header with the gold and the buy/sell tabs, a scrolling item
// list and a description box for the selected item.
public final class ShopPanel extends Widget
{
    private GameCore player;
    private GameScreen screen;
    // [0] = items for sale, [1] = owned items that can be sold
    private Item[][] items;
    /**
     * Wrapped description of the selected item, or null when nothing is selected or the list has
     * just changed; paint draws it in the bottom box.
     */
    private String[] lines;
    /**
     * Only 0 or 1, flipped by 1 - tabIndex; it picks the array in items.
     */
    private int tabIndex;
    /**
     * Absolute index into items[tabIndex], not a row number within the visible page.
     */
    private int cursor;
    private Sprite scrollUpArrow;
    private Sprite scrollDownArrow;
    private Sprite coinIcon;
    /**
     * Index of the first visible row; handleKey keeps cursor between scrollOffset and scrollOffset
     * + pageSize - 1.
     */
    private int scrollOffset;
    private int pageSize;
    private String buyLabel;
    private String sellLabel;
    
    public ShopPanel(GameCore core, GameScreen gameScreen)
    {
        items = new Item[2][];
        pageSize = 8;
        buyLabel = "\u4e70";
        sellLabel = "\u5356";
        player = core;
        screen = gameScreen;
        Sprite.loadSprite("allgui", null, false);
        scrollUpArrow = Sprite.getSprite("r-2_3", false);
        scrollDownArrow = Sprite.getSprite("r-2_2", false);
        coinIcon = Sprite.getSprite("r-2_0", false);
    }
    
    /**
     * Either array may be null; refreshLines then skips, and the other methods treat a null tab as
     * having no rows.
     */
    public final void setItems(Item[] shopItems, Item[] ownedItems)
    {
        items[0] = shopItems;
        items[1] = ownedItems;
        refreshLines();
    }
    
    private void refreshLines()
    {
        // A null tab leaves lines unchanged.
        if(items[tabIndex] == null)
        {
            return;
        }
        Item item;
        // Reads the slot at cursor, so cursor must lie inside the current array; a null slot
        // clears the description.
        if((item = items[tabIndex][cursor]) != null)
        {
            Vector wrapped;
            // Wrap width is the panel width less padding on both sides and 6 more pixels, e.g.
            // width 176 with paddingX 4 gives 176 - 8 - 6 = 162.
            GameScreen.wrapText(wrapped = new Vector(), item.description, width - (paddingX << 1) - 6);
            lines = new String[wrapped.size()];
            wrapped.copyInto(lines);
        }
        else
        {
            lines = null;
        }
    }
    
    /**
     * Appends a bought item to the sell list unless an entry with the same id is already there, so
     * buying more of an owned item changes only its count; the array is regrown by exactly one
     * slot each time.
     */
    private void addItem(Item item)
    {
        if(items[1] != null)
        {
            for(int i = 0; i < items[1].length; ++i)
            {
                if(items[1][i].id == item.id)
                {
                    return;
                }
            }
            
            Item[] grown = new Item[items[1].length + 1];
            System.arraycopy(items[1], 0, grown, 0, items[1].length);
            grown[grown.length - 1] = item;
            items[1] = grown;
        }
        else
        {
            items[1] = new Item[1];
            items[1][0] = item;
        }
    }
    
    /**
     * Drops the first owned item whose count in itemCounts has reached 0; if none has, e.g. after
     * selling 1 of 3, the list is left alone. At most one entry is removed per call.
     */
    private void removeItem()
    {
        int index;
        for(index = 0; index < items[1].length; ++index)
        {
            if(player.itemCounts[items[1][index].id] == 0)
            {
                items[1][index] = null;
                break;
            }
        }
        
        // index equals the length only when the loop found no zero count.
        if(index == items[1].length)
        {
            return;
        }
        
        // Removing the only entry makes the tab null rather than an empty array, which is the
        // state the other methods check for.
        if(items[1].length == 1)
        {
            items[1] = null;
            cursor = 0;
            lines = null;
            return;
        }
        
        int i;
        // Shifts later entries left over the cleared slot, then copies all but the last slot into
        // a shorter array; removing index 1 of [A, B, C] gives [A, C].
        for(i = index; i < items[1].length - 1; ++i)
        {
            items[1][i] = items[1][i + 1];
        }
        
        Item[] shrunk = new Item[items[1].length - 1];
        System.arraycopy(items[1], 0, shrunk, 0, items[1].length - 1);
        items[1] = shrunk;
        // The view returns to the top because the old cursor may point past the shorter list.
        cursor = 0;
        scrollOffset = 0;
        lines = null;
    }
    
    public final void handleKey(int key)
    {
        // The Widget's onKey gets the first chance; only keys it does not consume are handled
        // below.
        if(onKey(key))
        {
            return;
        }
        
        // Key 1 moves up; when the page is scrolled and the cursor sits on its first row, the page
        // scrolls up along with it.
        if(key == 1)
        {
            if(items[tabIndex] == null)
            {
                return;
            }
            
            if(scrollOffset != 0)
            {
                if(scrollOffset != cursor)
                {
                    --cursor;
                }
                else
                {
                    --cursor;
                    --scrollOffset;
                }
                
                refreshLines();
                return;
            }
            
            // On the top row of an unscrolled page nothing moves.
            if(cursor != 0)
            {
                --cursor;
                refreshLines();
                return;
            }
        }
        else if(key == 2)
        {
            if(items[tabIndex] == null)
            {
                return;
            }
            
            // Key 2 moves down, stopping at the last item, and scrolls the page by one once the
            // cursor would leave it: with pageSize 8 and no scroll, moving from cursor 7 to 8 sets
            // scrollOffset to 1, so rows 1 to 8 show.
            if(scrollOffset == 0)
            {
                if(cursor >= items[tabIndex].length - 1)
                {
                    return;
                }
                ++cursor;
                if(cursor >= pageSize)
                {
                    ++scrollOffset;
                }
                refreshLines();
                return;
            }
            
            if(cursor >= items[tabIndex].length - 1)
            {
                return;
            }
            
            ++cursor;
            // The general form of the test above: cursor - scrollOffset equal to pageSize means
            // the cursor is one row below the page.
            if(cursor - scrollOffset >= pageSize)
            {
                ++scrollOffset;
            }
            refreshLines();
            return;
        }
        else if(key == 4 || key == 8)
        {
            // Keys 4 and 8 both switch tabs and reset the view to the top; lines is cleared first,
            // so an empty tab shows no stale description.
            tabIndex = 1 - tabIndex;
            cursor = 0;
            scrollOffset = 0;
            lines = null;
            refreshLines();
        }
    }
    
    /**
     * Runs a modal ListMenu through ListMenu.runMenu and applies the chosen quantity; a cancelled
     * menu or any unlisted choice changes nothing but still rewraps the description.
     */
    public final void confirmTrade()
    {
        if(items[tabIndex] == null)
        {
            return;
        }
        
        Item item;
        if((item = items[tabIndex][cursor]) == null)
        {
            return;
        }
        
        byte choice;
        ListMenu menu;
        // player.itemCounts[0] holds the gold
        if(tabIndex == 0)
        {
            String[] buyOptions;
            (buyOptions = new String[3])[0] = "\u8d2d\u4e701\u4e2a";
            buyOptions[1] = "\u8d2d\u4e705\u4e2a";
            buyOptions[2] = "\u8d2d\u4e7010\u4e2a";
            boolean[] buyDisabled;
            (buyDisabled = new boolean[3])[0] = player.itemCounts[0] < item.price;
            buyDisabled[1] = player.itemCounts[0] < item.price * 5;
            buyDisabled[2] = player.itemCounts[0] < item.price * 10;
            (menu = new ListMenu(width >> 1, 3, null, buyOptions, null, null, screen)).setDisabled(buyDisabled);
            menu.setSoftKeys((byte)0, (byte)1);
            if((choice = ListMenu.runMenu(false, menu, screen)) == 0)
            {
                // Gold is taken directly from itemCounts[0], the count is raised through
                // player.addItem, and the item then joins the sell tab.
                player.itemCounts[0] -= item.price;
                player.addItem(item.id, 1);
                this.addItem(item);
            }
            else if(choice == 1)
            {
                player.itemCounts[0] -= item.price * 5;
                player.addItem(item.id, 5);
                this.addItem(item);
            }
            else if(choice == 2)
            {
                player.itemCounts[0] -= item.price * 10;
                player.addItem(item.id, 10);
                this.addItem(item);
            }
            
            refreshLines();
            return;
        }
        String[] sellOptions;
        (sellOptions = new String[4])[0] = "\u5356\u51fa1\u4e2a";
        sellOptions[1] = "\u5356\u51fa5\u4e2a";
        sellOptions[2] = "\u5356\u51fa10\u4e2a";
        sellOptions[3] = "\u5356\u51fa\u5168\u90e8";
        boolean[] sellDisabled;
        (sellDisabled = new boolean[4])[0] = player.itemCounts[item.id] <= 0;
        sellDisabled[1] = player.itemCounts[item.id] < 5;
        sellDisabled[2] = player.itemCounts[item.id] < 10;
        sellDisabled[3] = player.itemCounts[item.id] <= 0;
        (menu = new ListMenu(width >> 1, 4, null, sellOptions, null, null, screen)).setDisabled(sellDisabled);
        menu.setSoftKeys((byte)0, (byte)1);
        if((choice = ListMenu.runMenu(false, menu, screen)) == 0)
        {
            player.itemCounts[item.id]--;
            // The sale price is price / 2 with integer division before multiplying, e.g. price 25
            // sells 5 for 12 * 5 = 60.
            player.itemCounts[0] += item.price / 2;
            // removeItem drops the entry only if this sale brought its count to 0.
            this.removeItem();
        }
        else if(choice == 1)
        {
            player.itemCounts[item.id] -= 5;
            player.itemCounts[0] += item.price / 2 * 5;
            this.removeItem();
        }
        else if(choice == 2)
        {
            player.itemCounts[item.id] -= 10;
            player.itemCounts[0] += item.price / 2 * 10;
            this.removeItem();
        }
        else if(choice == 3)
        {
            // Gold is credited before the count is zeroed, because the credit reads that count.
            player.itemCounts[0] += item.price / 2 * player.itemCounts[item.id];
            player.itemCounts[item.id] = 0;
            this.removeItem();
        }
        
        refreshLines();
    }
    
    public final boolean pointerPressed(int pointerX, int pointerY)
    {
        // Touch input is not handled; every point returns false.
        return false;
    }
    
    public final void paint(Graphics g)
    {
        int x = this.x + this.paddingX;
        int y = this.y + this.paddingY;
        int headerHeight;
        // The header frame is one font line tall plus vertical padding on both sides; its height
        // offsets the list and description frames below.
        drawFrame(0, 0, this.width, headerHeight = GameScreen.fontHeight + (this.paddingY << 1), g);
        g.setColor(16711680);
        // Anchor 20 is TOP|LEFT in MIDP Graphics; the tab labels use 17 (TOP|HCENTER) and 24
        // (TOP|RIGHT).
        GameScreen.drawText(player.itemCounts[0] + "G", x, y, 16777215, 16711680, 20, g);
        g.setColor(16777215);
        g.drawString(buyLabel, this.width >> 1, y, 17);
        g.drawString(sellLabel, this.width - this.paddingX, y, 24);
        // The animated coin marks the active tab, drawn left of that tab's label at label start
        // minus 2 minus 12, and at (headerHeight - 12) / 2 vertically.
        if(tabIndex == 0)
        {
            coinIcon.draw((this.width >> 1) - 2 - (GameScreen.textWidth(buyLabel) >> 1) - 12, (headerHeight - 12 >> 1), g);
            coinIcon.nextFrame();
        }
        else if(tabIndex == 1)
        {
            coinIcon.draw(this.width - this.paddingX - GameScreen.textWidth(sellLabel) - 2 - 12, (headerHeight - 12 >> 1), g);
            coinIcon.nextFrame();
        }
        
        int listHeight;
        // The list frame holds pageSize rows of fontHeight + 1 pixels plus padding, e.g. 8 rows
        // with fontHeight 14 take 120 pixels plus 2 * paddingY.
        drawFrame(0, headerHeight, this.width, listHeight = pageSize * (GameScreen.fontHeight + 1) + (this.paddingY << 1), g);
        y += headerHeight;
        if(items[tabIndex] != null)
        {
            for(int row = 0; row < pageSize; ++row)
            {
                int index;
                // index is absolute, and the loop stops early at the end of a short list.
                if((index = row + scrollOffset) >= items[tabIndex].length)
                {
                    break;
                }
                
                // The selected row differs only by the filled bar behind it; the text and price
                // drawing is the same in both branches.
                if(cursor == index)
                {
                    g.setColor(3355443);
                    g.fillRect(x, y, this.width - (this.paddingX << 1), GameScreen.fontHeight + 1);
                    g.setColor(16777215);
                    g.drawString(items[tabIndex][index].name, x, y, 20);
                    g.drawString(player.itemCounts[items[tabIndex][index].id] + "", (this.width >> 1) + 20, y, 20);
                    int price = 0;
                    if(tabIndex == 0)
                    {
                        price = items[tabIndex][index].price;
                    }
                    else
                    {
                        // The sell price is shown as price >> 1, which for non-negative prices
                        // equals the price / 2 that confirmTrade pays.
                        price = items[tabIndex][index].price >> 1;
                    }
                    
                    g.drawString(price + "G", this.width - this.paddingX, y, 24);
                }
                else
                {
                    g.setColor(16777215);
                    g.drawString(items[tabIndex][index].name, x, y, 20);
                    g.drawString(player.itemCounts[items[tabIndex][index].id] + "", (this.width >> 1) + 20, y, 20);
                    int price = 0;
                    if(tabIndex == 0)
                    {
                        price = items[tabIndex][index].price;
                    }
                    else
                    {
                        price = items[tabIndex][index].price >> 1;
                    }
                    
                    g.drawString(price + "G", this.width - this.paddingX, y, 24);
                }
                
                y += GameScreen.fontHeight + 1;
            }
        }
        
        // The description box takes whatever height remains below the header and the list.
        int descriptionHeight = this.height - listHeight - headerHeight;
        drawFrame(0, listHeight + headerHeight, this.width, descriptionHeight, g);
        y = listHeight + headerHeight + this.paddingY;
        
        if(lines!=null)
        {
            for(int i = 0; i < lines.length; ++i)
            {
                g.setColor(0);
                g.drawString(lines[i], x, y, 20);
                y += GameScreen.fontHeight + 1;
            }
        }
        
        if(items[tabIndex] != null)
        {
            // Arrows show only when rows exist above or below the page, e.g. 10 items at offset 0
            // show just the down arrow, since 0 + 8 < 10.
            if(scrollOffset != 0)
            {
                scrollUpArrow.draw((this.width >> 1) - 6, headerHeight, g);
                scrollUpArrow.nextFrame();
            }
            
            if(scrollOffset + pageSize < items[tabIndex].length)
            {
                scrollDownArrow.draw((this.width >> 1) - 6, headerHeight + listHeight - 12, g);
                scrollDownArrow.nextFrame();
            }
        }
    }
}
