/*
 * Displays a list of MenuItems as a popup that the user moves through by keys or pointer and
 * activates to send the item's command to its ActionHandler. layout sizes the menu from its items
 * and the screen, choosing how many rows fit and switching to a scrolled view with arrow bands
 * when they do not; paint, handlePointer and openSubmenu all rely on the visibleCount and
 * scrollOffset it sets. Input goes to the innermost open submenu first, and openSubmenu attaches a
 * new type 1 menu beside an item of the innermost menu. A static compress helper deflates a byte
 * array independently of any menu.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup menu that can have one submenu open; painting and pointer handling walk out through
 * each open submenu, while closing walks back through the menu that opened each one.
 */
public class Menu {
    /**
     * Type 1 menus can be opened as submenus and closed with LEFT; in type 2 menus items that
     * carry a param get no number prefix.
     */
    private int menuType;
    private Rect bounds;
    private Vector items;
    /**
     * Index into items; set to -1 by a pointer press outside the bounds, which the following
     * release treats as a request to close.
     */
    private int selected;
    /**
     * Cleared by close; handleKey ignores input while it is false.
     */
    private boolean active;
    private Screen owner;
    private int padding;
    private int lineGap;
    private int arrowSize;
    /**
     * Forward link to the open child menu; paired with the child's opener link, and both are
     * cleared when the child closes.
     */
    private Menu submenu;
    private Menu opener;
    private String separator;
    private boolean pressed;
    /**
     * How many rows are shown at once, set by layout; when it is smaller than the item count the
     * menu scrolls.
     */
    private byte visibleCount;
    /**
     * Index of the item drawn in the first visible row.
     */
    private int scrollOffset;

    public Menu(Screen owner) {
        this(owner, 0);
    }

    /**
     * arrowSize is half the font height minus 2, rounded up to an even number: a font height of 15
     * gives 5, then 6, which keeps arrowSize / 2 exact for the arrow's tip in paint.
     */
    public Menu(Screen owner, int type) {
        this.active = true;
        this.padding = 6;
        this.lineGap = 2 + Config.fontSize;
        this.separator = ".";
        this.owner = owner;
        this.menuType = type;
        this.bounds = new Rect();
        this.items = new Vector();
        this.arrowSize = Config.getFont(Config.fontSize).getHeight() / 2 - 2;

        if (this.arrowSize % 2 == 1) {
            this.arrowSize++;
        }
    }

    /**
     * Relayouts after every addition, so the size is recomputed and the selection returns to the
     * first enabled item; always returns true.
     */
    public final boolean addItem(MenuItem item) {
        this.items.addElement(item);
        this.layout();
        return true;
    }

    /**
     * Key events always report true whatever handleKey did; only pointer events can report false.
     */
    public final boolean handleEvent(InputEvent event) {
        switch (event.getType()) {
            case InputEvent.KEY_PRESSED:
                // key event: x carries the key code
                this.handleKey(event.x);
                break;
            case InputEvent.POINTER_PRESSED:
            case InputEvent.POINTER_DRAGGED:
            case InputEvent.POINTER_RELEASED:
                return this.handlePointer(event);
            default:
                break;
        }
        return true;
    }

    private boolean handlePointer(InputEvent event) {
        // The submenu is tested again after it handled the event because handling can close it,
        // which clears this link.
        if (this.submenu != null && this.submenu.handlePointer(event) && this.submenu != null) {
            return true;
        }

        // When scrolling, 6-pixel bands at the top and bottom hold the arrows, so 12 pixels leave
        // the row area. Example: height 100 and 4 visible rows give rows of 22; a tap 50 pixels
        // down lands on row (50 - 6) / 22 = 2 past scrollOffset.
        int scrollable = (this.items.size() > this.visibleCount) ? 1 : 0;
        int rowHeight = (this.bounds.height - (scrollable != 0 ? 12 : 0)) / this.visibleCount;

        if (InputEvent.POINTER_PRESSED == event.getType()) {
            // Returning false lets the opener or caller see that the press fell outside this menu.
            if (!this.bounds.contains(event.x, event.y)) {
                this.selected = -1;
                return false;
            }
            this.pressed = true;
            this.owner.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            this.selected = (event.y - this.bounds.y - (scrollable != 0 ? 6 : 0)) / rowHeight + this.scrollOffset;
            // A tap in the bottom band selects the last visible row instead of a hidden item.
            if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                this.selected = this.scrollOffset + this.visibleCount - 1;
            }
        } else if (InputEvent.POINTER_RELEASED == event.getType()) {
            // A release that follows an outside press closes this menu.
            if (this.selected < 0) {
                this.close(false);
                this.owner.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            // Activation needs the press inside the menu and the release on the same row, so
            // sliding to another row cancels it.
            if (this.pressed && this.bounds.contains(event.x, event.y)) {
                int itemIndex = (event.y - this.bounds.y - (scrollable != 0 ? 6 : 0)) / rowHeight + this.scrollOffset;
                if (itemIndex == this.selected) {
                    this.activateSelected();
                    this.owner.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                }
            }

            this.pressed = false;
        }

        return true;
    }

    /** The index of the numbered item at that position (unnumbered items skipped), or -1. */
    private int numberedIndex(int position) {
        for (int i = 0; i < this.items.size(); i++) {
            // position only counts down for numbered items, because the decrement is skipped when
            // numbered is false. Example: items a (unnumbered), b, c with position 1 skip a, pass
            // b and return 2.
            if (((MenuItem) this.items.elementAt(i)).numbered && position-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false when inactive, empty or when a submenu takes the key; the back key closes this
     * menu, digit keys jump to numbered items, pound and star reach fixed positions and other keys
     * go through game actions.
     */
    private boolean handleKey(int keyCode) {
        if (!this.active || this.items.size() == 0) {
            return false;
        }

        if (this.submenu != null) {
            this.submenu.handleKey(keyCode);
            return false;
        }

        boolean handled = false;
        MenuItem item;
        int action;

        if (!this.owner.isBackKey(keyCode)) {
            if (Screen.isKeypadKey(keyCode)) {
                switch (keyCode) {
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                    case Canvas.KEY_NUM0:
                        // keys 1..9 map to the numbered items 1..9, key 0 to the tenth
                        int itemIndex = numberedIndex((keyCode - Canvas.KEY_NUM0 - 1 + 10) % 10);
                        // A -1 from numberedIndex fails the lower bound, so a digit with no
                        // matching item does nothing.
                        if (this.items.size() > itemIndex && itemIndex >= 0) {
                            this.selected = itemIndex;
                            // Scrolls just far enough to show the item: with 5 visible rows at
                            // offset 0, item 7 moves the offset to 3 so it sits in the bottom row,
                            // and an item above the window becomes the top row.
                            if (itemIndex >= this.visibleCount + this.scrollOffset) {
                                this.scrollOffset += itemIndex - this.visibleCount + 1 - this.scrollOffset;
                            }
                            if (itemIndex < this.scrollOffset) {
                                this.scrollOffset -= this.scrollOffset - itemIndex;
                            }

                            this.activateItem((MenuItem) this.items.elementAt(itemIndex));
                            handled = true;
                        }
                        break;
                    case Canvas.KEY_POUND:
                        // Pound and star use the raw item positions 9 and 10 rather than numbered
                        // positions, and do not move the selection.
                        if (this.items.size() >= 10) {
                            this.activateItem((MenuItem) this.items.elementAt(9));
                            handled = true;
                        }
                        break;
                    case Canvas.KEY_STAR:
                        if (this.items.size() >= 11) {
                            this.activateItem((MenuItem) this.items.elementAt(10));
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                action = this.owner.getGameAction(keyCode);
                if (this.active) {
                    switch (action) {
                        case Canvas.DOWN:
                            // Moving down past the last item wraps to the first and scrolls back
                            // to the top.
                            if (this.selected < this.items.size() - 1) {
                                this.selected++;
                                if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                                    this.scrollOffset++;
                                }
                            } else {
                                this.selected = 0;
                                this.scrollOffset = 0;
                            }
                            handled = true;
                            // An item whose label contains the greeting string is not selectable,
                            // so the selection moves on one more step down.
                            MenuItem selectedItem = (MenuItem) this.items.elementAt(this.selected);
                            if (-1 != selectedItem.label.indexOf(Strings.get("qtj_facebook_hi") + " ")) {
                                this.handleKey(keyCode);
                            }
                            break;
                        case Canvas.UP:
                            if (this.selected > 0) {
                                this.selected--;
                                if (this.selected < this.scrollOffset) {
                                    this.scrollOffset--;
                                }
                            } else {
                                this.selected = this.items.size() - 1;
                                // Wrapping up to the last item shows the final page: 12 items with
                                // 5 visible rows give an offset of 7.
                                this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
                            }
                            handled = true;
                            // The greeting item is skipped upward in the same way.
                            MenuItem upItem = (MenuItem) this.items.elementAt(this.selected);
                            if (-1 != upItem.label.indexOf(Strings.get("qtj_facebook_hi") + " ")) {
                                this.handleKey(keyCode);
                            }
                            break;
                        case Canvas.RIGHT:
                            // RIGHT only opens items that have a submenu, while FIRE activates any
                            // item.
                            item = (MenuItem) this.items.elementAt(this.selected);
                            if (item.hasSubmenu()) {
                                this.activateItem(item);
                                handled = true;
                            }
                            break;
                        case Canvas.FIRE:
                            this.activateItem((MenuItem) this.items.elementAt(this.selected));
                            handled = true;
                            break;
                        case Canvas.LEFT:
                            // Only a type 1 menu closes on LEFT, handing control back to the menu
                            // that opened it.
                            if (this.menuType == 1) {
                                this.close(false);
                                handled = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            this.close(false);
            handled = true;
        }

        // Only this menu's own bounds are repainted.
        if (handled) {
            this.owner.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }

        return handled;
    }

    /**
     * Walks to the innermost open submenu and activates its selected item.
     */
    public final void activateSelected() {
        Menu menu;

        for (menu = this; menu.submenu != null; menu = menu.submenu) {
        }

        menu.activateItem((MenuItem) menu.items.elementAt(menu.selected));
    }

    /**
     * Disabled items do nothing; an item without a submenu closes this menu and every menu that
     * opened it before its handler runs.
     */
    private void activateItem(MenuItem item) {
        if (item.isDisabled()) {
            return;
        }

        if (!item.hasSubmenu()) {
            Menu next;
            for (Menu current = this; current != null; current = next) {
                // The opener is read before close because close clears it.
                next = current.opener;
                current.close(false);
            }
        }

        ActionHandler handler;

        if ((handler = item.handler) != null) {
            // Items without a param pass -1 to the handler.
            if (item.hasParam()) {
                handler.handleCommand(item.command, item.param);
            } else {
                handler.handleCommand(item.command, -1);
            }
        }
    }

    /**
     * Paints each menu of the chain after the one that opened it, so submenus appear on top;
     * palette entries come from Fonts.colors.
     */
    public final void paint(Graphics graphics) {
        for (Menu menu = this; menu != null; menu = menu.submenu) {
            int normalText = Fonts.colors[8];
            int selectedText = Fonts.colors[9];
            int disabledText = Fonts.colors[10];
            int border = Fonts.colors[48];
            int dark = Fonts.colors[49];
            int light = Fonts.colors[50];
            int background = Fonts.colors[7];
            graphics.setFont(Fonts.getMenuFont());

            int x = menu.bounds.x;
            int y = menu.bounds.y;
            // Trims the width so the menu ends at the screen's right edge; the change is kept in
            // bounds, which pointer hit tests also use.
            if (menu.bounds.width + x > menu.owner.getBounds().width) {
                menu.bounds.width = menu.owner.getBounds().width - x;
            }

            graphics.setColor(background);
            graphics.fillRect(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height);
            DrawUtils.drawImage(Fonts.images[3], menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height, false, false, graphics);
            graphics.setColor(border);
            DrawUtils.drawOutline(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height, graphics);

            int lineHeight = Fonts.getMenuFont().getHeight() + menu.lineGap;
            if (menu.items.size() > menu.visibleCount) {
                graphics.setColor(Fonts.colors[52]);
                graphics.drawLine(x + 1, y + 8, x + menu.bounds.width - 2, y + 8);
                graphics.drawLine(x + 1, y + menu.bounds.height - 9, x + menu.bounds.width - 2, y + menu.bounds.height - 9);
                menu.paintScrollArrow(true, graphics);
                menu.paintScrollArrow(false, graphics);
            }

            int count = Math.min(menu.scrollOffset + menu.visibleCount, menu.items.size());

            int number = menu.scrollOffset;
            for (int index = menu.scrollOffset; index < count; index++) {
                // Example: y 50, lineGap 4, rows of 20, index 3 with offset 1 in a scrolled menu
                // gives 50 + 4 + 40 + 6 = 100.
                int itemY = y + menu.lineGap + (index - menu.scrollOffset) * lineHeight
                        + ((menu.items.size() > menu.visibleCount) ? 6 : 0);

                if (index == menu.selected) {
                    DrawUtils.fillRect(x + 3, itemY + menu.lineGap, menu.bounds.width - 6, lineHeight -
                            menu.lineGap, dark, light, 1, false, graphics);
                    DrawUtils.drawImage(Fonts.images[4], x + 3, itemY + menu.lineGap, menu.bounds.width - 6, lineHeight -
                            menu.lineGap, true, false, graphics);
                }

                StringBuffer itemText;
                String label;
                MenuItem item = (MenuItem) menu.items.elementAt(index);
                itemText = new StringBuffer();
                // Disabled wins over selected for the text colour, and the zone and greeting
                // checks below can override both.
                if (item.isDisabled()) {
                    graphics.setColor(disabledText);
                } else if (index == menu.selected) {
                    graphics.setColor(selectedText);
                } else {
                    graphics.setColor(normalText);
                }

                // Type 2 items with a param get no number prefix.
                if (menu.menuType != 2 || !item.hasParam()) {
                    if (item.numbered) {
                        // Numbered items show 1 to 9, then 0 for the tenth; number advances
                        // only for items that are actually numbered.
                        if (index < 9) {
                            itemText.append((number + 1) % 10).append(menu.separator);
                        } else if (number == 9) {
                            itemText.append("#").append(menu.separator);
                        } else if (number == 10) {
                            itemText.append("*").append(menu.separator);
                        }
                        number++;
                    }
                }

                itemText.append(item.label);
                // Text width leaves padding on both sides and room for the submenu arrow when the
                // item has one.
                int textWidth = menu.bounds.width - 2 * menu.padding;
                if (item.hasSubmenu()) {
                    textWidth -= menu.arrowSize;
                }
                label = FileUtils.wrap(itemText.toString(), textWidth, Fonts.getMenuFont(), Config.getUnit());

                // Unselected items whose label contains the zone string get their own coloured
                // band and a top line, with text in the selected colour.
                if (index != menu.selected && -1 != label.indexOf(Strings.get("qtj_menu_facebook_zone"))) {
                    graphics.setColor(Fonts.colors[90]);
                    graphics.drawLine(x + 3, itemY + menu.lineGap - 1, x + menu.bounds.width - 4, itemY + menu.lineGap - 1);
                    DrawUtils.fillRect(x + 3, itemY + menu.lineGap, menu.bounds.width - 6, lineHeight -
                            menu.lineGap, Fonts.colors[89], Fonts.colors[88], 1, false, graphics);
                    DrawUtils.drawImage(Fonts.images[4], x + 3, itemY + menu.lineGap, menu.bounds.width - 6, lineHeight - menu.lineGap, true, false, graphics);
                    graphics.setColor(selectedText);
                }

                // Labels containing the greeting string are always drawn in the normal colour,
                // even when selected or banded.
                if (-1 != label.indexOf(Strings.get("qtj_facebook_hi") + " ")) {
                    graphics.setColor(normalText);
                }

                Fonts.drawText(label, x + menu.padding, itemY + menu.lineGap, Graphics.TOP | Graphics.LEFT, graphics);
                if (item.hasSubmenu()) {
                    // A right-pointing triangle centred on the row: arrowSize 6, rows of 20,
                    // lineGap 4 and itemY 100 give a top of 110, a bottom of 116 and a tip at 113.
                    int arrowX = x + menu.bounds.width - menu.arrowSize - 1;
                    int arrowTop = itemY + (lineHeight - menu.arrowSize) / 2 - 1 + menu.lineGap;
                    int arrowBottom = arrowTop + menu.arrowSize;
                    graphics.fillTriangle(arrowX, arrowTop, arrowX, arrowBottom, arrowX + menu.arrowSize / 2, arrowTop + (arrowBottom - arrowTop) / 2);
                }

                // flag bit 4 draws a separator line under the item
                if ((item.flags & 4) != 0) {
                    graphics.setColor(border);
                    graphics.drawLine(x + 3, itemY + lineHeight, x + menu.bounds.width - 4, itemY + lineHeight);
                }
            }
        }
    }

    /**
     * Both arrows are 8 pixels wide and 4 tall; each uses the colour at index 53 when more items
     * lie in its direction and index 54 otherwise.
     */
    private void paintScrollArrow(boolean top, Graphics graphics) {
        int middleX = this.bounds.x + this.bounds.width / 2;
        int left = middleX - 4;
        int right = middleX + 4;

        if (top) {
            int startY;
            int endY = (startY = this.bounds.y + 2) + 4;
            if (this.scrollOffset > 0) {
                graphics.setColor(Fonts.colors[53]);
            } else {
                graphics.setColor(Fonts.colors[54]);
            }

            graphics.fillTriangle(middleX, startY, left, endY, right, endY);
        } else {
            if (this.scrollOffset + this.visibleCount < this.items.size()) {
                graphics.setColor(Fonts.colors[53]);
            } else {
                graphics.setColor(Fonts.colors[54]);
            }

            int startY;
            int endY = (startY = this.bounds.y + this.bounds.height - 3) - 4;
            graphics.fillTriangle(middleX, startY, left, endY, right, endY);
        }
    }

    /**
     * Moves the menu without changing its size, which comes from layout.
     */
    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Closing resets the selection and scroll position and lets go of the opener, which is why a
     * closed menu reopens at its first item.
     */
    private void close(boolean recursive) {
        // Repeated calls do nothing once the menu is inactive.
        if (this.active) {
            this.selected = 0;
            this.scrollOffset = 0;

            // Unlinking stops the opener from forwarding paint and input to this menu.
            if (this.opener != null) {
                this.opener.submenu = null;
                this.opener = null;
            }

            this.owner.clearMenu();
            this.active = false;
        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight2() {
        return this.bounds.height;
    }

    /**
     * Resets the selection, then sets the height, visibleCount and width from the items, the menu
     * font and the screen size.
     */
    public final void layout() {
        // Check if all items are disabled
        boolean allDisabled = true;
        for (int i = 0; i < this.items.size(); i++) {
            if (!((MenuItem) this.items.elementAt(i)).isDisabled()) {
                allDisabled = false;
                break;
            }
        }

        if (allDisabled) {
            this.selected = 0;
        } else {
            // Select first non-disabled item
            for (int i = 0; i < this.items.size(); i++) {
                if (!((MenuItem) this.items.elementAt(i)).isDisabled()) {
                    this.selected = i;
                    break;
                }
            }
        }

        MenuItem item;
        String text;
        int w;

        Font font = Fonts.getMenuFont();
        int lineHeight = font.getHeight() + this.lineGap;

        // Four lineGaps of space are added around the rows.
        int totalHeight = this.items.size() * lineHeight + 4 * this.lineGap;

        // Tries one row fewer than there are items and keeps shrinking, now counting 2 * arrowSize
        // for the arrows, until the height fits. Example: rows of 20, lineGap 4, arrowSize 6, 12
        // items and 180 usable pixels stop at 7 rows, 168 pixels high.
        if (totalHeight > this.owner.getBounds().height - DrawUtils.bottomMargin) {
            this.visibleCount = (byte) (this.items.size() - 1);
            while (this.visibleCount > 0) {
                this.bounds.height = this.visibleCount * lineHeight
                        + 4 * this.lineGap + 2
                        * this.arrowSize;
                if (this.bounds.height <= this.owner.getBounds().height - DrawUtils.bottomMargin) break;
                this.visibleCount--;
            }
        } else {
            this.bounds.height = totalHeight;
            this.visibleCount = (byte) this.items.size();
        }

        this.bounds.width = this.padding << 1;

        for (int i = 0; i < this.items.size(); ++i) {
            item = (MenuItem) this.items.elementAt(i);
            text = item.label;

            if (this.menuType != 2 || !item.hasParam()) {
                // Widths are measured with a number prefix on every item except type 2 items with
                // a param, so there is room for the prefix paint may draw.
                text = (i + 1) % 10 + this.separator + text;
            }

            w = font.stringWidth(text) + (this.padding << 1) + 2;

            if (item.hasSubmenu()) {
                w += this.arrowSize;
            }

            if (w > this.bounds.width) {
                this.bounds.width = w;
            }
        }

        // The width is capped at 15 units or the screen width less 10, whichever is smaller.
        int maxWidth = Math.min(15 * Config.getUnit(), this.owner.getBounds().width - 10);
        if (this.bounds.width > maxWidth) {
            this.bounds.width = maxWidth;
        }
    }

    /**
     * Attaches a type 1 menu beside the item of the innermost open menu whose command matches
     * itemID; nothing happens for other types or when that menu has no items.
     */
    public final void openSubmenu(Menu submenu, int itemID) {
        MenuItem targetItem;

        Menu topMenu;

        for (topMenu = this; topMenu.submenu != null; topMenu = topMenu.submenu) {
        }

        // Find item by command ID; falls back to the last item when none matches
        targetItem = null;
        for (int i = 0; i < topMenu.items.size(); i++) {
            MenuItem item = (MenuItem) topMenu.items.elementAt(i);
            targetItem = item;
            if (item.command == itemID) {
                break;
            }
        }

        if (submenu.menuType == 1 && targetItem != null) {
            topMenu.submenu = submenu;
            // Layout runs before positioning so the submenu's size is known for the edge checks
            // below.
            topMenu.submenu.layout();

            submenu.opener = topMenu;

            // Overlaps the opener's right edge by 4 pixels.
            int x = topMenu.bounds.x + topMenu.bounds.width - 4;

            int itemIndexActual = topMenu.items.indexOf(targetItem);
            int itemIndexVisible = itemIndexActual - topMenu.scrollOffset;
            int yAdjustment = (topMenu.items.size() > topMenu.visibleCount) ? 6 : 0;
            int y = topMenu.bounds.y + itemIndexVisible * (Fonts.getMenuFont().getHeight() + topMenu.lineGap) + yAdjustment;

            // Pulled up to end at the bottom margin: screen height 320, bottomMargin 20 and a
            // submenu height of 100 move y from 250 to 200.
            if (y + submenu.bounds.height > topMenu.owner.getBounds().height - DrawUtils.bottomMargin) {
                y = topMenu.owner.getBounds().height - DrawUtils.bottomMargin - submenu.bounds.height;
            }

            // Kept 2 pixels from the right edge and at least 4 from the left.
            if (x + submenu.bounds.width > topMenu.owner.getBounds().width - 2) {
                x = topMenu.owner.getBounds().width - 2 - submenu.bounds.width;
            }
            if (x < 4) {
                x = 4;
            }

            submenu.setPosition(x, y);
            topMenu.owner.invalidate(submenu.bounds.x, submenu.bounds.y, submenu.bounds.width, submenu.bounds.height);
        }
    }

    /**
     * True when any menu in the open chain overlaps rect.
     */
    public final boolean intersects(Rect rect) {
        for (Menu menu = this; menu != null; menu = menu.submenu) {
            if (menu.bounds.intersects(rect)) return true;
        }
        return false;
    }

    /**
     * Closes only the innermost menu of the chain; close unlinks it from its opener, which stays
     * open.
     */
    public final void closeAll() {
        if (this.submenu != null) {
            this.submenu.closeAll();
        } else {
            this.close(false);
        }
    }

    /**
     * Leaves every field at its Java default: no owner, bounds or item list, and active is false.
     */
    public Menu() {
    }

    /**
     * Returns null for null input or when any step throws; otherwise returns the bytes
     * DeflaterStream wrote.
     */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream baos = null;
        DeflaterStream dstream = null;
        DataOutputStream outStream = null;
        byte compressed[] = null;
        if (data != null) {
            try {
                baos = new ByteArrayOutputStream();
                dstream = new DeflaterStream(baos, 1);
                outStream = new DataOutputStream(dstream);
                outStream.write(data);
                // Flush and close both run before toByteArray so everything written reaches the
                // byte buffer first.
                outStream.flush();
                dstream.close();
                compressed = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
            }
        }
        return compressed;
    }
}
