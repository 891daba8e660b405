/*
 * Keeps a scrollable, selectable view over the items of a Post's header, and a character cursor
 * that moves through the text of its selectable lines. applyState sets post, key and font, and
 * load or filterItems then rebuild the visible items list and choose a selection. The drag, page,
 * top and bottom methods change scrollX/scrollY and the pointer position, clamp them, hit-test the
 * pointer through updateCurrent, and return the signed distance scrolled. The cursor methods move
 * lineIndex/partIndex/charIndex (with a saved copy as the other end of a range), and
 * scrollToCursor keeps the cursor in view while extractText copies the text between the two
 * positions. Static helpers fill "$name" templates and build name=value query strings from form
 * items bound to input fields and choices, and getFields finds a password field and the user-name
 * field before it for setCredentials.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Most fields are public and are read or written directly by other code; the item and cursor
 * methods read post.header without a null check, so post must be set first.
 */
public final class TextEditor {
  public boolean enabled;

  /**
   * Saved end of a text range; with savedPartIndex and savedCharIndex it is compared against
   * lineIndex/partIndex/charIndex by orderCursor. The constructor sets it to -1.
   */
  public int savedLineIndex;

  /**
   * Font selector passed to Config.getFont and Config.getFontHeight; the line step used for paging
   * and cursor scrolling is that height plus the theme spacing.
   */
  public byte fontType;

  /**
   * Index into items (not post.header) of currentItem, or -1 when no selection exists; load
   * chooses a default only while it is -1.
   */
  public int selectedIndex;

  /**
   * Index stride for the backward walk in scrollPageUp; previousItem resets it to 1 on every call.
   */
  private int step;

  public BaseMessage currentItem;

  /**
   * Starts as "UTF-8" and is replaced by applyState only when the snapshot supplies a non-null
   * encoding.
   */
  public String encoding;

  /**
   * Cache built by getFields: slot 0 is the user-name field and slot 1 the password field. Once
   * built, getFields returns this same array on every later call.
   */
  private InputField[] fields;

  /**
   * Result of the last updateCurrent: true only when the pointer is over an item of items whose
   * kind is not 36 or whose attribute 110 is set.
   */
  public boolean onItem;

  public Hashtable icons;

  public int charIndex;

  public String name;

  public boolean hasDefault;

  public String key;

  public int partIndex;

  /**
   * Items whose attribute 110, resolved against key, equals the string last given to findMatches;
   * isMatched reads it.
   */
  private Vector matches;

  /**
   * Pointer position in viewport coordinates, used for hit testing; clampY keeps it between 5 and
   * height - 5.
   */
  public int pointerY;

  /**
   * Header index of the password field filled by setCredentials.
   */
  public int fieldIndex;

  /**
   * Cursor line as an index into post.header; partIndex selects a child of that line and charIndex
   * a position from 0 to the part's text length.
   */
  public int lineIndex;

  public int height;

  protected String caption;

  /**
   * Visible subset of post.header built by filterItems; selectedIndex refers to positions in this
   * vector.
   */
  public Vector items;

  public int width;

  /**
   * Horizontal offset: 0 at the left edge and negative as content moves left; clampX keeps it
   * between width - contentWidth and 0.
   */
  public int scrollX;

  public int savedPartIndex;

  /**
   * Pixels moved by each drag call, for both the pointer and the scroll offset.
   */
  public static int scrollStep = 10;

  public int contentHeight;

  public Hashtable images;

  public Hashtable properties;

  public int status;

  public int contentWidth;

  public Painter viewState;

  public String altKey;

  /**
   * Vertical offset: 0 at the top and negative as content moves up; the lowest allowed value is
   * height - contentHeight.
   */
  public int scrollY;

  public int pointerX;

  public int savedCharIndex;

  private boolean focused;

  public Post post;

  public String label;

  /**
   * Last element of post.header, set by applyState, or null when the header is empty.
   */
  public BaseMessage lastItem;

  /**
   * Header items of kind 36 gathered by load; load adds items but never clears this vector, and
   * contains keeps duplicates out.
   */
  public Vector labels;

  private Vector hiddenItems;

  /**
   * Map from a named InputField or Session to the item itself; load builds it only when
   * post.privacy is 1, and otherwise it stays as it was or null.
   */
  public Hashtable itemsByKey;

  /**
   * Sets the defaults and then the font: a name equal to "1", ignoring case, gets font 0 and a
   * pointer at (60, 12), and any other name gets Config.defaultFont with the pointer at (100,
   * 100).
   */
  public TextEditor(String name) {
    this.name = "";
    this.labels = new Vector(5);
    this.items = new Vector();
    this.properties = null;
    this.hiddenItems = new Vector();
    this.itemsByKey = null;
    this.selectedIndex = -1;
    this.pointerX = 100;
    this.pointerY = 100;
    this.onItem = false;
    this.encoding = "UTF-8";
    this.enabled = true;
    this.images = new Hashtable(1);
    this.icons = new Hashtable(1);
    this.status = 101;
    this.fieldIndex = -1;
    this.savedLineIndex = -1;
    this.savedPartIndex = -1;
    this.savedCharIndex = -1;
    this.lineIndex = -1;
    this.partIndex = -1;
    this.charIndex = -1;
    this.hasDefault = false;
    Platform.init();
    this.step = 1;
    byte fontType;
    this.name = name;
    if (name.equalsIgnoreCase("1")) {
      fontType = (byte) 0;
      this.pointerX = 60;
      this.pointerY = 12;
    } else 
      fontType = Config.defaultFont;
    this.fontType = fontType;
  }

  public final boolean isFocused() {
    return this.focused;
  }

  public final void setFocused(boolean focused) {
    this.focused = focused;
  }

  /**
   * Clears items and the name map, copies the content size from post, rebuilds items through
   * filterItems, adds kind-36 header items to labels, indexes named fields when post.privacy is 1,
   * and then fixes currentItem. The loops read post.header directly, so post and its header must
   * be set.
   */
  public final void load(String filterTag) {
    if (this.hiddenItems != null)
      this.hiddenItems.removeAllElements();

    if (this.items != null)
      this.items.removeAllElements();

    if (this.itemsByKey != null)
      this.itemsByKey.clear();

    if (this.post != null) {
      this.contentHeight = this.post.contentHeight;
      this.contentWidth = this.post.contentWidth;
    }
    this.filterItems(filterTag);

    int i;
    for (i = 0; i < this.post.header.count(); i++) {
      BaseMessage item = (BaseMessage) this.post.header.get(i);
      if (item.kind == 36 && !this.labels.contains(item))
        this.labels.addElement(item);
    }

    if (this.post.privacy == 1) {
      this.itemsByKey = new Hashtable();
      for (i = 0; i < this.post.header.count(); i++) {
        BaseMessage item = (BaseMessage) this.post.header.get(i);
        if (item instanceof InputField && ((InputField) item).name != null)
          this.itemsByKey.put(((InputField) item).name, item);
        else if (item instanceof Session && ((Session) item).name != null)
          this.itemsByKey.put(((Session) item).name, item);
      }
    }

    // Runs only when filterItems found no default. The selection becomes the first item whose kind
    // is not 36, or index 0 when every item is kind 36; e.g. kinds [36, 36, 5] give selectedIndex
    // 2.
    if (this.items != null && this.items.size() > 0 && this.selectedIndex == -1) {
      this.selectedIndex = 0;
      for (int idx = 0; idx < this.items.size(); idx++) {
        BaseMessage selected = (BaseMessage) this.items.elementAt(idx);
        if (selected.kind != 36) {
          this.selectedIndex = idx;
          break;
        }
      }
    }

    // A selectedIndex left over from an earlier post may lie past the new items, so currentItem is
    // set only when the index is in range.
    if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size())
      this.currentItem = (BaseMessage) this.items.elementAt(this.selectedIndex);
  }

  /**
   * Clears the match list, then adds every item whose attribute 110, resolved by UrlUtils.resolve
   * against key, equals match; a null match leaves the list empty.
   */
  public final void findMatches(String match) {
    if (this.matches == null)
      this.matches = new Vector(1);
    else
      this.matches.removeAllElements();

    if (match != null && this.items != null) {
      int sz = this.items.size();

      for (int i = 0; i < sz; ++i) {
        BaseMessage item = (BaseMessage) this.items.elementAt(i);

        String label = item.getAttr((short) 110);
        if (label != null && match.equals(UrlUtils.resolve(this.key, item.getAttr((short) 110))))
          this.matches.addElement(item);
      }
    }
  }

  /**
   * Keeps the visible header items in header order. When filterTag is "1", an item also needs a
   * non-empty attribute 148 per FileUtils.isEmpty. An item whose int attribute 216 is 1 becomes
   * the selection and sets hasDefault; when several do, the last one wins. filterTag is
   * dereferenced whenever an item's attribute 148 is empty, so it must not be null then.
   */
  public final void filterItems(String filterTag) {
    this.hasDefault = false;
    if (this.items != null)
      this.items.removeAllElements();
    else
      this.items = new Vector();

    if (this.post != null && this.post.header != null) {
      for (int i = 0; i < this.post.header.count(); i++) {
        BaseMessage item = (BaseMessage) this.post.header.get(i);

        if (item.isVisible() && (!FileUtils.isEmpty(item.getAttr((short) 148)) || !filterTag.equals("1"))) {
          this.items.addElement(item);

          if (item.getIntAttr((short) 216) == 1) {
            this.selectedIndex = this.items.indexOf(item);
            this.hasDefault = true;
          }
        }
      }
    }
  }

  public final String getKey() {
    return this.key;
  }

  /**
   * Copies post, key, altKey and caption from a snapshot, plus the font and encoding when given;
   * items are not rebuilt here, which load does.
   */
  public final void applyState(Snapshot newState) {
    if (newState != null) {
      // A snapshot font of -1 keeps the current font.
      if (newState.fontType != -1)
        this.fontType = newState.fontType;

      this.post = newState.post;
      if (this.post != null && this.post.header != null && this.post.header.count() > 0)
        this.lastItem = (BaseMessage) this.post.header.get(this.post.header.count() - 1);
      else
        this.lastItem = null;

      String newKey = newState.key;
      if (newKey != null) {
        // A key that differs ignoring case from the old one drops the selection and scrolls to the
        // origin; a null key keeps both the old key and the position.
        if (!newKey.equalsIgnoreCase(this.key)) {
          this.selectedIndex = -1;
          this.currentItem = null;
          this.scrollY = 0;
          this.scrollX = 0;
        }
        this.key = newKey;
      }
      this.altKey = newState.altKey;

      String enc = newState.encoding;
      this.caption = newState.caption;
      if (enc != null)
        this.encoding = enc;
    }
  }

  /**
   * Only a Session current item counts; nextChoice and previousChoice cast currentItem to Session.
   */
  public final boolean isChoiceSelected() {
    if (this.currentItem == null)
      return false;
    return this.currentItem instanceof Session;
  }

  /**
   * Returns the item after selectedIndex in items, or null when there is no current item or the
   * selection is the last item.
   */
  public final BaseMessage nextItem() {
    BaseMessage item;
    if (this.currentItem != null) {
      item = this.itemAfter(this.selectedIndex);
    } else
      item = null;

    return item;
  }

  /**
   * Index-based neighbour lookup: with 3 items, index 1 gives element 2 and index 2 gives null;
   * index -1 gives element 0.
   */
  private BaseMessage itemAfter(int index) {
    if (this.items == null || this.items.size() == 0)
      return null;

    if (index >= this.items.size() - 1)
      return null;
    else
      return (BaseMessage) this.items.elementAt(index + 1);
  }

  /**
   * Moves the view down the content in three phases: while the pointer is more than 30 pixels
   * above the bottom it moves down by scrollStep; then scrollY decreases until the content bottom
   * is reached; after that the pointer may still move down to 15 pixels from the bottom. E.g.
   * height 200 and pointerY 165: 165 < 170, so the pointer moves to 175.
   */
  public final int dragUp() {
    int previousY = this.scrollY;

    if (this.pointerY < this.height - 2 * 15)
      this.pointerY += scrollStep;
    else if (this.pointerY >= this.height - 2 * 15 && this.scrollY > this.height - this.contentHeight) {
      this.scrollY -= scrollStep;
      // Stops at the bottom limit so the last content row stays at the viewport bottom.
      if (this.scrollY < this.height - this.contentHeight)
        this.scrollY = this.height - this.contentHeight;

    } else if (this.pointerY <= this.height - 15)
      this.pointerY += scrollStep;
    this.clampY();
    this.updateCurrent();

    // The value is the unsigned scroll distance; dragDown returns the negative of its distance.
    return Math.abs(this.scrollY - previousY);
  }

  /**
   * Hit-tests the pointer position. When no item is under the pointer, currentItem becomes null,
   * onItem false, and selectedIndex keeps its old value.
   */
  public final void updateCurrent() {
    this.currentItem = this.itemAt(this.pointerX, this.pointerY);
    if (this.currentItem != null) {
      this.onItem = this.select(this.currentItem);
      if (this.currentItem.kind != 36 || this.currentItem.getAttr((short) 110) != null)
        return;
    }

    this.onItem = false;
  }

  /**
   * True when scrollY is 0 and the selection is empty, the first item, or starts inside the first
   * item's vertical span (the first item's bottom more than 1 pixel below the current item's top).
   * With no items it is true when contentHeight is 0 or scrollY is 0.
   */
  private boolean isAtTop(boolean checkScroll) {
    if (this.items != null && this.items.size() > 0) {
      Rect currentBounds = null;
      if (this.currentItem != null)
        currentBounds = this.currentItem.getBounds();

      BaseMessage firstItem = (BaseMessage) this.items.elementAt(0);
      Rect topBounds = null;
      if (firstItem != null)
        topBounds = firstItem.getBounds();

      if ((this.currentItem == null || this.currentItem == firstItem || topBounds != null && currentBounds != null && topBounds.y + topBounds.height > currentBounds.y + 1)
          && this.scrollY == 0)
        return true;
    } else if (this.contentHeight == 0 || this.scrollY == 0)
      return true;

    return false;
  }

  /**
   * Mirror of dragUp: the pointer moves up while it is below 30, content scrolls toward the top
   * while the pointer is at or above 50 and scrollY is negative, and otherwise the pointer moves
   * up while at or below... at or above 10; clampY keeps it at least 5.
   */
  public final int dragDown() {
    int previousY = this.scrollY;

    if (this.pointerY > 30)
      this.pointerY -= scrollStep;
    else if (this.pointerY <= 50 && this.scrollY < 0) {
      this.scrollY += scrollStep;
      if (this.scrollY > 0)
        this.scrollY = 0;

    } else if (this.pointerY >= 10)
      this.pointerY -= scrollStep;
    this.clampY();
    this.updateCurrent();

    return -Math.abs(this.scrollY - previousY);
  }

  /**
   * At the top it clears the theme highlight, refreshes the menu and returns 0. Otherwise the new
   * offset is scrollY + height - lineStep, capped at 0, so one line of the old page stays visible;
   * e.g. height 200, step 20 and scrollY -500 give -320.
   */
  public final int scrollPageUp(boolean keepSelection) {
    if (this.isAtTop(true)) {
      Theme.getInstance().setHighlighted(false);

      Theme.getMenu().menu.refresh();
      Theme.getMenu().dirty = true;

      return 0;
    }
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    int scrollOffset = this.height;
    int scrPos = this.scrollY + scrollOffset - step;
    if (scrPos > 0)
      scrPos = 0;

    BaseMessage last = this.getPreviousItem();
    BaseMessage nextSelect = last;
    int currItemWeight = this.step;

    int currItemWeightIndex = currItemWeight;

    // With keepSelection the previous item is chosen only if its bottom is still on screen at the
    // new offset; otherwise last becomes null and the selection stays.
    if (keepSelection) {
      if (last != null && last.getBounds().y + last.getBounds().height + scrPos < 0)
        last = null;
    } else
      // nextSelect and currItemWeightIndex lag one step behind the item being tested
      while (this.selectedIndex - currItemWeightIndex >= 0 && last != null && last.getBounds().y > -scrPos) {
        currItemWeightIndex = currItemWeight;
        nextSelect = last;
        last = this.previousItem(this.selectedIndex - currItemWeight);
        currItemWeight += this.step;
      }

    // The selection moves to the last item found still inside the new page; when none remains, the
    // first item is chosen only if the computed index is exactly 0.
    if (last != null)
      this.setCurrent(nextSelect, this.selectedIndex - currItemWeightIndex);
    else if (this.selectedIndex - currItemWeightIndex == 0 && this.items != null && this.items.size() != 0)
      this.setCurrent((BaseMessage) this.items.firstElement(), 0);

    int prevScrollY = this.scrollY;
    // The short cast keeps only 16 bits, so offsets must stay within -32768..32767.
    this.scrollY = (short) scrPos;
    if (this.scrollY > 0)
      this.scrollY = 0;

    this.updateCurrent();

    if (this.scrollY != prevScrollY)
      return -Math.abs(this.scrollY - prevScrollY);
    return 0;
  }

  /**
   * Returns 0 when already at the bottom or when the content fits the viewport. The new offset is
   * scrollY - height + lineStep, limited to height - contentHeight; e.g. height 200, step 20,
   * scrollY 0 and contentHeight 1000 give -180.
   */
  public final int scrollPageDown() { // Scrolls page down
    if (this.scrollY == this.height - this.contentHeight || this.height >= this.contentHeight)
      return 0;

    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    int scrPos = this.scrollY - this.height + step;

    if (scrPos < this.height - this.contentHeight)
      scrPos = this.height - this.contentHeight;

    BaseMessage current = this.nextItem();

    int currItemWeight = 1;
    // Skips items whose top is above the new top edge; currItemWeight tracks the index offset, so
    // after k passes current is the item at selectedIndex + k + 1... and the index passed to
    // setCurrent matches it.
    while (current != null && current.getBounds().y <= -scrPos) {
      current = this.itemAfter(this.selectedIndex + currItemWeight);
      currItemWeight++;
    }
    // Selects the first item that starts inside the new page; if none does, the selection stays.
    if (current != null && current.getBounds().y < -scrPos + this.height)
      this.setCurrent(current, this.selectedIndex + currItemWeight);
    int prevScrollY = this.scrollY;
    this.scrollY = (short) scrPos;
    this.clampY();
    this.updateCurrent();

    if (this.scrollY != prevScrollY)
      return Math.abs(this.scrollY - prevScrollY);
    return 0;
  }

  /**
   * Resets only the scroll offset; the selection and pointer stay where they are.
   */
  public final int scrollTop() {
    if (this.isAtTop(true))
      return 0;
    if (this.scrollY != 0) {
      int prevScrollY = this.scrollY;
      this.scrollY = 0;

      if (this.scrollY != prevScrollY)
        return -Math.abs(this.scrollY - prevScrollY);
    }
    return 0;
  }

  /**
   * Always selects the last item when items is not empty, but scrolls only when the content is
   * taller than the viewport.
   */
  public final int scrollBottom() {
    if (this.items != null && this.items.size() != 0)
      this.setCurrent((BaseMessage) this.items.lastElement(), this.items.size() - 1);

    if (this.scrollY != this.height - this.contentHeight && this.height <= this.contentHeight) {
      int prevScrollY = this.scrollY;
      this.scrollY = this.height - this.contentHeight;
      this.clampY();
      if (this.scrollY != prevScrollY)
        return Math.abs(this.scrollY - prevScrollY);
    }

    return 0;
  }

  /**
   * When the viewport shrinks and the current item straddles the new bottom edge, scrolls up by
   * the height lost. E.g. height 300 to 200, scrollY 0, item y 250 and height 20: 250 < 300 and
   * 270 > 200, so scrollY becomes -100.
   */
  public final void setViewport(int newWidth, int newHeight) {
    if (newHeight < this.height && this.currentItem != null) {
      Rect currentBounds = this.currentItem.getBounds();
      if (currentBounds != null && currentBounds.y < this.height - this.scrollY && currentBounds.y + currentBounds.height > newHeight
          - this.scrollY)
        this.scrollY -= this.height - newHeight;
    }
    this.width = newWidth;
    this.height = newHeight;

    // A scrolled view is pulled back to the new bottom limit; an unscrolled view at 0 is left
    // alone.
    if (this.scrollY < 0 && this.scrollY < newHeight - this.contentHeight)
      this.scrollY = newHeight - this.contentHeight;
  }

  /**
   * Returns the item before index, or null when index is 0 or less or items is empty; it also
   * resets step to 1.
   */
  private BaseMessage previousItem(int index) {
    this.step = 1;
    if (this.items == null || this.items.size() == 0)
      return null;

    if (index <= 0)
      return null;
    else
      return (BaseMessage) this.items.elementAt(index - 1);
  }

  /**
   * Ignores a null item or a negative index, so callers can pass computed values without checking
   * them.
   */
  private void setCurrent(BaseMessage item, int nextSelected) {
    if (item == null || nextSelected < 0)
      return;

    this.currentItem = item;
    this.selectedIndex = nextSelected;
  }

  public final BaseMessage getPreviousItem() {
    BaseMessage item = null;

    if (this.currentItem != null)
      item = this.previousItem(this.selectedIndex);

    return item;
  }

  /**
   * Horizontal version of dragUp: the pointer moves right until 30 pixels from the right edge,
   * then scrollX decreases to the right limit, then the pointer may move to 12 pixels from the
   * edge.
   */
  public final int dragLeft() {
    int prevScrollX = this.scrollX;

    if (this.pointerX < this.width - 2 * 15)
      this.pointerX += scrollStep;
    else if (this.pointerX >= this.width - 2 * 15 && this.scrollX > this.width - this.contentWidth) {
      this.scrollX -= scrollStep;
      if (this.scrollX < this.width - this.contentWidth)
        this.scrollX = this.width - this.contentWidth;
    } else if (this.pointerX <= this.width - 12)
      this.pointerX += scrollStep;

    this.clampX();
    this.updateCurrent();

    return Math.abs(this.scrollX - prevScrollX);
  }

  /**
   * Horizontal version of dragDown, returning a negative distance.
   */
  public final int dragRight() {
    int prevScrollX = this.scrollX;

    if (this.pointerX > 30)
      this.pointerX -= scrollStep;
    else if (this.pointerX <= 50 && this.scrollX < 0) {
      this.scrollX += scrollStep;
      if (this.scrollX > 0)
        this.scrollX = 0;

    } else if (this.pointerX >= 10)
      this.pointerX -= scrollStep;
    this.clampX();
    this.updateCurrent();

    return -Math.abs(this.scrollX - prevScrollX);
  }

  /**
   * Advances the current Session's cursor, stepping over one Record entry, and moves the page
   * window. currentItem must be a Session. Always returns true.
   */
  public final boolean nextChoice() {
    Session choice = (Session) this.currentItem;

    // A cursor at the end or negative jumps to the last index; cursor is stored as a byte, so
    // sizes above 128 wrap.
    if (choice.cursor < choice.choices.size() - 1 && choice.cursor >= 0)
      choice.cursor++;
    else
      choice.cursor = (byte) (choice.choices.size() - 1);

    if (choice.choices.elementAt(choice.cursor) instanceof Record) {
      if (choice.cursor < choice.choices.size() - 1 && choice.cursor >= 0)
        choice.cursor++;
      else
        choice.cursor = (byte) (choice.choices.size() - 1);
    }
    int pageLength = choice.choices.size() > choice.pageSize ? choice.pageSize : choice.choices.size();

    // With no anchor the window centres on the cursor: 10 choices, page size 4 and cursor 5 give
    // pageStart 3. With an anchor it moves only as far as needed: anchor 3 and cursor 7 give
    // pageStart 4.
    if (choice.anchor < 0) {
      choice.pageStart = choice.cursor - pageLength / 2;

      if (choice.pageStart < 0)
        choice.pageStart = 0;
      else if (choice.pageStart + pageLength > choice.choices.size())
        choice.pageStart = choice.choices.size() - pageLength;
    } else if (choice.anchor > choice.cursor)
      choice.pageStart = choice.cursor;
    else if (choice.anchor <= choice.cursor - pageLength)
      choice.pageStart = choice.cursor - pageLength + 1;
    else
      choice.pageStart = choice.anchor;

    // The anchor remembers the window start, so later calls scroll the window instead of
    // recentring it.
    choice.anchor = choice.pageStart;

    return true;
  }

  /**
   * Mirror of nextChoice: moves the cursor back, stepping over one Record entry; an out-of-range
   * cursor goes to 0. Always returns true.
   */
  public final boolean previousChoice() {
    Session choice = (Session) this.currentItem;
    int c = choice.choices.size();

    if (choice.cursor <= c - 1 && choice.cursor > 0)
      choice.cursor--;
    else
      choice.cursor = 0;

    if (choice.choices.elementAt(choice.cursor) instanceof Record) {
      if (choice.cursor <= c - 1 && choice.cursor > 0)
        choice.cursor--;
      else
        choice.cursor = 0;
    }
    int pageLength = c > choice.pageSize ? choice.pageSize : c;

    if (choice.anchor < 0) {
      choice.pageStart = choice.cursor - pageLength / 2;

      if (choice.pageStart < 0)
        choice.pageStart = 0;
      else if (choice.pageStart + pageLength > c)
        choice.pageStart = c - pageLength;
    } else if (choice.anchor > choice.cursor)
      choice.pageStart = choice.cursor;
    else if (choice.anchor <= choice.cursor - pageLength)
      choice.pageStart = choice.cursor - pageLength + 1;
    else
      choice.pageStart = choice.anchor;

    choice.anchor = choice.pageStart;

    return true;
  }

  /**
   * itemIndex is an index into post.header, not items. Scrolls so the item's top sits at the
   * viewport top (then clamps), and selects the first item of items whose top lies below that
   * item's top. Returns previous minus new scrollY, so a positive value means the content moved
   * up.
   */
  public final int scrollToItem(int itemIndex) {
    GrowableBuffer items;
    if (this.post == null)
      items = null;
    else
      items = this.post.header;

    if (itemIndex < 0 || items == null || items.count() == 0 || itemIndex >= items.count())
      return 0;

    int yCoord = ((BaseMessage) items.get(itemIndex)).getBounds().y;
    int previousScrollY = this.scrollY;
    this.scrollY = -yCoord;
    this.clampY();

    int scrollAmount = previousScrollY - this.scrollY;
    if (this.items != null) {
      // When the view moved toward the top, the search restarts: with selectedIndex -1, nextItem
      // yields element 0 as long as a current item exists.
      if (scrollAmount < 0)
        this.selectedIndex = -1;

      BaseMessage selected = this.nextItem();

      int newSelected = 1;

      while (selected != null && selected.getBounds().y <= yCoord) {
        selected = this.itemAfter(this.selectedIndex + newSelected);
        newSelected++;
      }
      if (selected != null)
        this.setCurrent(selected, this.selectedIndex + newSelected);
    }
    return scrollAmount;
  }

  /**
   * x and y are viewport coordinates; returns false when items is empty or nothing lies under the
   * point.
   */
  public final boolean selectAt(int x, int y) {
    if (this.items != null && this.items.size() > 0)
      return this.select(this.itemAt(x, y));

    return false;
  }

  /**
   * Makes item current only when it is in items; indexOf gives the first position, so a duplicated
   * item selects its first occurrence.
   */
  private boolean select(BaseMessage item) {
    Vector items = this.items;

    int pos = -1;
    if (item != null && items != null)
      pos = items.indexOf(item);

    if (item == null || pos < 0)
      return false;

    this.currentItem = item;
    this.selectedIndex = this.items.indexOf(item);

    return true;
  }

  /**
   * Converts the point to content coordinates by subtracting the scroll offsets and shifts x 2
   * pixels right. Items with children are tested only by the children's rectangles, others by
   * their own; the first hit in items order wins. E.g. scrollY -100 and y 50 test content y 150.
   */
  private BaseMessage itemAt(int x, int y) {
    int xPos = x - this.scrollX;
    int yPos = y - this.scrollY;
    BaseMessage selectedItem = null;

    if (this.items != null && this.items.size() > 0) {
      int i = 0;

      while (i < this.items.size()) {
        boolean treatedX = false;
        BaseMessage item = (BaseMessage) this.items.elementAt(i);

        int testX = xPos + 2;

        if (item.children != null && item.children.length != 0) {
          int j = 0;

          while (true) {
            if (j >= item.children.length)
              break;

            BaseMessage child = item.children[j];
            Rect childBounds = new Rect(child.x, child.y, child.width, child.height);

            if (childBounds.contains(testX, yPos)) {
              treatedX = true;
              break;
            }

            ++j;
          }
        } else {
          Rect bounds = new Rect(item.x, item.y, item.width, item.height);

          if (bounds.contains(testX, yPos))
            treatedX = true;
        }
        if (treatedX) {
          selectedItem = item;
          break;
        }

        ++i;
      }
    }

    return selectedItem;
  }

  /**
   * False until findMatches has run.
   */
  public final boolean isMatched(BaseMessage item) {
    if (this.matches != null) {
      if (this.matches.indexOf(item) != -1)
        return true;
      else
        return false;
    }
    return false;
  }

  /**
   * Prefers key and falls back to altKey; returns null for a null editor or when both are null.
   */
  public static String getKeyOrAlt(TextEditor editor) {
    String result = null;

    if (editor != null)
      if (editor.key != null)
        result = editor.key;
      else if (editor.altKey != null)
        result = editor.altKey;
    return result;
  }

  /**
   * Drops items, the name map and the match list and clears focus; items becomes null, and
   * filterItems creates a new vector the next time it runs. fields, labels and post are kept.
   */
  public final void reset() {
    if (this.hiddenItems != null) {
      this.hiddenItems.removeAllElements();
      this.hiddenItems = null;
    }
    if (this.items != null) {
      this.items.removeAllElements();
      this.items = null;
    }

    if (this.itemsByKey != null) {
      this.itemsByKey.clear();
      this.itemsByKey = null;
    }

    this.matches = null;

    this.focused = false;
  }

  /**
   * Returns false when getFields found no password field. Otherwise it sets the password field's
   * state to 1 and records its header index, which needs post to be set.
   */
  public final boolean setCredentials(String userName, String passwd) {
    InputField[] loginFields = this.getFields();
    if (loginFields[1] != null) {
      // Fills the password field and, when one was found, the user name field
      loginFields[1].setValue(passwd);
      loginFields[1].state = 1;
      this.fieldIndex = this.post.header.indexOf(loginFields[1]);
      if (loginFields[0] != null)
        loginFields[0].setValue(userName);
      return true;
    }
    return false;
  }

  public final InputField[] getFields() {
    if (this.fields != null)
      return this.fields;

    // Extracts username and password fields from the post document
    this.fields = new InputField[2];
    if (this.post != null && this.post.header != null) {
      for (int i = 0; i < this.post.header.count(); i++) {
        BaseMessage line = (BaseMessage) this.post.header.get(i);
        if (line instanceof InputField) {
          InputField field = (InputField) line;

          // A field is a password when its state is 1, or when its state is 0 and its name or
          // attribute 114 passes isPasswordField; the first such field wins.
          boolean isPassword = field.state == 1
              || field.state == 0 && (isPasswordField(field.name) || isPasswordField(field.getAttr((short) 114)));

          if (isPassword) {
            this.fields[1] = field;
            break;
          }
        } else {
          int type = line.getIntAttr((short) 12);
          String paramName = line.getAttr((short) 127);

          // Parameters named like a password refer to their field by name
          if (type == 99 && isPasswordField(paramName)) {
            // parseTag returns null unless the value starts with '$'; e.g. "$(pw:escape)" and
            // "$pw" both give the name "pw".
            String[] info = parseTag(line.getAttr((short) 160));
            String param = info == null ? null : info[0];

            if (param != null) {
              // itemsByKey is filled by load only when post.privacy is 1, and reset drops it.
              line = this.itemsByKey == null ? null : (BaseMessage) this.itemsByKey.get(param);

              if (line instanceof InputField) {
                InputField field = (InputField) line;

                if (field.state == 1 || field.state == 0) {
                  this.fields[1] = field;
                  break;
                }
              }
            }
          }
        }
      }

      // Search backward from password field to find the preceding username field
      // This assumes the username field comes before the password field
      if (this.fields[1] != null) {
        // Only a state-0 field counts as the user name, and the nearest one before the password
        // field wins.
        for (int i = this.post.header.indexOf(this.fields[1]) - 1; i >= 0; i--) {
          BaseMessage line = (BaseMessage) this.post.header.get(i);
          if (line instanceof InputField) {
            InputField field = (InputField) line;

            if (field.state == 0) {
              this.fields[0] = field;
              break;
            }
          }
        }
      }
    }
    return this.fields;
  }

  /**
   * Case-insensitive test: names ending in "password", "pwd" or "passwd", or exactly "pass" or
   * "p", match; e.g. "UserPwd" matches, "passcode" does not.
   */
  private static boolean isPasswordField(String fieldName) {
    if (fieldName == null)
      return false;

    String field = fieldName.toLowerCase();

    if (field.endsWith("password") || field.endsWith("pwd") || field.endsWith("passwd") || field.equals("pass")
        || field.equals("p"))
      return true;
    return false;
  }

  /**
   * Null names or images are skipped, since Hashtable rejects null keys and values.
   */
  public final void addImage(String name, Image image) {
    if (name != null && image != null)
      this.images.put(name, image);
  }

  public final void addIcon(String key, Image icon) {
    if (key != null && icon != null)
      this.icons.put(key, icon);
  }

  public final void removeImage(String name) {
    if (name != null)
      this.images.remove(name);
  }

  /**
   * Layout is [savedLine, savedPart, savedChar, line, part, char]; setCursorState reads the same
   * six slots.
   */
  public final int[] getCursorState() {
    int[] state = new int[6];

    state[0] = this.savedLineIndex;
    state[1] = this.savedPartIndex;
    state[2] = this.savedCharIndex;
    state[3] = this.lineIndex;
    state[4] = this.partIndex;
    state[5] = this.charIndex;

    return state;
  }

  public final void setCursorState(int[] state) {
    this.savedLineIndex = state[0];
    this.savedPartIndex = state[1];
    this.savedCharIndex = state[2];
    this.lineIndex = state[3];
    this.partIndex = state[4];
    this.charIndex = state[5];
  }

  /**
   * Moves the cursor one character forward. At the end of a part it goes to the next part of the
   * line, or to the first part with text in the next selectable header line, at charIndex 0. If no
   * later line has text, the cursor stays. Returns the scroll change from scrollToCursor.
   */
  public final int nextChar() {
    GrowableBuffer header = this.post.header;

    BaseMessage current = (BaseMessage) header.get(this.lineIndex);
    String currentText = getItemText(current, this.partIndex);

    // charIndex may equal the text length, which marks the position after the last character.
    if (currentText != null && this.charIndex < currentText.length())
      this.charIndex++;
    else {
      int partCount;

      if (current.children == null)
        partCount = 1;
      else
        partCount = current.children.length;

      if (this.partIndex >= partCount - 1) {
        for (int i = this.lineIndex + 1; i < this.post.header.count(); i++) {
          BaseMessage candidate = (BaseMessage) this.post.header.get(i);

          if (candidate.isSelectable()) {
            int candidatePartCount;
            if (candidate.children == null)
              candidatePartCount = 1;
            else
              candidatePartCount = candidate.children.length;

            int j;
            for (j = 0; j < candidatePartCount; ++j) {
              String candidatePartText = getItemText(candidate, j);
              if (candidatePartText != null) {
                this.lineIndex = i;
                this.partIndex = j;
                this.charIndex = 0;
                break;
              }
            }

            // j below the part count means the inner loop broke on a part with text, so the search
            // is over.
            if (j < candidatePartCount)
              break;
          }
        }
      } else {
        this.partIndex++;
        this.charIndex = 0;
      }
    }
    return this.scrollToCursor();
  }

  /**
   * Keeps one line step of margin around the cursor. E.g. height 200, step 20, scrollY 0, cursor y
   * 190 and height 15: 190 + 15 + 20 > 200, so scrollY becomes -190 - 15 + 200 - 20 = -25. Returns
   * previous minus new scrollY.
   */
  private int scrollToCursor() {
    int previousY = this.scrollY;
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    int[] rect = this.getCursorRect(this.lineIndex, this.partIndex, this.charIndex);

    if (rect[1] + rect[2] + this.scrollY + step > this.height)
      this.scrollY = -rect[1] - rect[2] + this.height - step;
    else if (rect[1] - step + this.scrollY < 0)
      this.scrollY = -rect[1] + step;

    this.clampY();

    return previousY - this.scrollY;
  }

  /**
   * Moves the cursor to the next visual row. Parts less than one step below the cursor are
   * skipped. A part entirely left of the cursor x becomes a candidate at its text end; after a
   * candidate is found, the search stops at parts two steps lower. A part reaching the cursor x
   * takes the first character whose prefix width reaches the x offset.
   */
  public final int findCursorForward() {
    Font f = Config.getFont(this.fontType);
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    int[] rect = this.getCursorRect(this.lineIndex, this.partIndex, this.charIndex);

    boolean found = false;

    for (int line = this.lineIndex; line < this.post.header.count(); ++line) {
      BaseMessage current = (BaseMessage) this.post.header.get(line);

      if (current.isSelectable()) {
        int partsLength;
        int i = 0;

        if (current.children == null)
          partsLength = 1;
        else
          partsLength = current.children.length;

        while (i < partsLength) {
          BaseMessage part = getPart(current, i);
          if (part.y >= rect[1] + step * 2 && found)
            break;

          String text = part.getAttr((short) 155);
          if (text == null || part.y < rect[1] + step) {
            ++i;
          } else if (part.x + part.width < rect[0]) {
            this.partIndex = i;
            this.lineIndex = line;
            this.charIndex = text.length();
            found = true;
            ++i;
          } else {
            this.lineIndex = line;
            int j;
            // E.g. cursor x 40, part x 10 and prefix widths 0, 8, 16, 24, 32: the first width at
            // least 30 is at j 4; if none reaches it, j ends at the text length.
            for (j = 0; j < text.length(); ++j)
              if (f.stringWidth(text.substring(0, j)) >= rect[0] - part.x)
                break;
            this.partIndex = i;
            this.charIndex = j;

            break;
          }
        }
        // i below the part count means the inner loop broke, either on an exact hit or because a
        // found candidate lies far enough above.
        if (i < partsLength)
          break;
      }
    }
    return this.scrollToCursor();
  }

  /**
   * A line without children is its own single part.
   */
  private static BaseMessage getPart(BaseMessage line, int part) {
    if (line.children == null)
      return line;

    return line.children[part];
  }

  private static String getItemText(BaseMessage item, int index) {
    if (item.children == null)
      return item.getAttr((short) 155);
    return item.children[index].getAttr((short) 155);
  }

  /**
   * Moves the cursor one character back. At the start of a part it goes to the end of the previous
   * part, or to the end of the last part of the previous selectable line; parts without text are
   * passed by calling itself again. At the very first position nothing changes.
   */
  public final int previousChar() {
    if (this.charIndex > 0)
      this.charIndex--;
    else {
      if (this.partIndex == 0) {
        GrowableBuffer items = this.post.header;

        for (int i = this.lineIndex - 1; i >= 0; --i) {
          BaseMessage candidate = (BaseMessage) items.get(i);

          if (candidate.isSelectable()) {
            this.lineIndex = i;
            this.partIndex = candidate.children != null ? (candidate.children.length - 1) : 0;
            String text = getItemText(candidate, this.partIndex);
            // A last part without text is stepped back over as in the branch below.
            this.charIndex = 0;
            if (text == null)
              previousChar();
            else
              this.charIndex = text.length();

            break;
          }
        }
      } else {
        this.partIndex--;
        String text = getItemText((BaseMessage) this.post.header.get(this.lineIndex), this.partIndex);
        if (text == null)
          previousChar();
        else
          this.charIndex = text.length();
      }
    }
    return this.scrollToCursor();
  }

  /**
   * Moves the cursor to the previous visual row, mirroring findCursorForward: parts less than one
   * step above the cursor are skipped, a part right of the cursor x becomes a candidate at its
   * text end, and a part at or left of x takes the largest prefix that fits.
   */
  public final int findCursorBackward() {
    Font f = Config.getFont(this.fontType);
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    int[] rect = this.getCursorRect(this.lineIndex, this.partIndex, this.charIndex);

    boolean found = false;

    for (int i = this.lineIndex; i >= 0; --i) { // Walk back from lineIndex towards the first line
      BaseMessage current = (BaseMessage) this.post.header.get(i);

      if (current.isSelectable()) {
        int partsLength;

        if (current.children == null)
          partsLength = 1;
        else
          partsLength = current.children.length;

        int j;
        for (j = partsLength - 1; j >= 0; --j) {
          BaseMessage part = getPart(current, j);
          String text = part.getAttr((short) 155);

          if (text == null)
            continue;

          if (part.y <= rect[1] - step * 2 && found)
            break;

          if (part.y > rect[1] - step)
            continue;

          if (part.x > rect[0]) {
            this.lineIndex = i;
            this.partIndex = j;
            this.charIndex = text.length();
            found = true;

            continue;
          }

          this.lineIndex = i;
          this.partIndex = j;

          int k;
          // E.g. target 30 and prefix widths 0, 8, 16, 24, 32: k stops at 3. Here part.x is at
          // most the cursor x, so the target is at least 0 and k is at least 0.
          for (k = text.length(); k >= 0; --k) {
            if (f.stringWidth(text.substring(0, k)) <= rect[0] - part.x)
              break;
          }
          this.charIndex = k;
          break;
        }
        if (j >= 0)
          break;
      }
    }
    return this.scrollToCursor();
  }

  /**
   * Returns [x, y, height] in content coordinates for a cursor position; non-selectable lines give
   * their own bounds. ch must lie between 0 and the part's text length.
   */
  public final int[] getCursorRect(int item, int part, int ch) {
    int[] rect = new int[3];
    BaseMessage current = (BaseMessage) this.post.header.get(item);
    Font f = Config.getFont(this.fontType);

    rect[0] = current.x;
    rect[1] = current.y;
    rect[2] = current.height;

    if (current.isSelectable()) {
      if (current.children == null) {
        if (current.getAttr((short) 155) != null) {
          String text = current.getAttr((short) 155).substring(0, ch);
          rect[0] += f.stringWidth(text);
        }
        return rect;
      }
      BaseMessage partItem = current.children[part];
      String text = getItemText(current, part);

      rect[0] = partItem.x;

      if (text != null)
        rect[0] += f.stringWidth(text.substring(0, ch));

      rect[1] = partItem.y;
      rect[2] = partItem.height;
    }
    return rect;
  }

  /**
   * A tap within two line steps of the top scrolls up one step, and one near the bottom scrolls
   * down one step. The cursor then moves to the first text part containing the point, at the first
   * character whose prefix width reaches the tap's x offset. Returns the signed scroll change; a
   * miss leaves the cursor unchanged.
   */
  public final int handlePointer(int x, int y) {
    int delta = 0;
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    Font f = Config.getFont(this.fontType);
    int oldScrollY = this.scrollY;

    if (y < step * 2) {
      this.scrollY += step;
      if (this.scrollY > 0)
        this.scrollY = 0;

      delta = -Math.abs(this.scrollY - oldScrollY);
    } else if (y > this.height - step * 2) {
      this.scrollY -= step;
      this.clampY();

      delta = Math.abs(this.scrollY - oldScrollY);
    }
    int lastItem = this.post.header.count() - 1;

    int[] found = new int[3];
    // Uses the scroll offsets after the step above, so the hit test matches what is drawn next.
    x -= this.scrollX;
    y -= this.scrollY;
    found[0] = -1;
    found[1] = -1;
    found[2] = -1;
    int i = 0;

    while (i <= lastItem) {
      BaseMessage current = (BaseMessage) this.post.header.get(i);

      if (current.isSelectable()) {
        int partsLength;
        int j = 0;

        if (current.children == null)
          partsLength = 1;
        else
          partsLength = current.children.length;

        while (j < partsLength) {
          BaseMessage part = getPart(current, j);
          String text = part.getAttr((short) 155);

          if (text != null && part.getBounds().contains(x, y)) {
            int k;
            found[0] = i;
            found[1] = j;
            for (k = 0; k < text.length(); ++k)
              if (f.stringWidth(text.substring(0, k)) >= x - part.x)
                break;
            found[2] = k;

            break;
          }
          ++j;
        }
        if (j < partsLength)
          break;
      }
      ++i;
    }
    if (found[0] >= 0 && found[1] >= 0) {
      this.lineIndex = found[0];
      this.partIndex = found[1];
      this.charIndex = found[2];
    }
    return delta;
  }

  /**
   * Returns the text between the saved position and the cursor in document order. orderCursor may
   * swap the two ends, so the state is captured first and restored afterwards.
   */
  public final String getTextBeforeCursor() {
    int[] stateNow = this.getCursorState();
    this.orderCursor();
    String retval = this.extractText(this.post, this.savedLineIndex, this.savedPartIndex, this.savedCharIndex,
        this.lineIndex, this.partIndex, this.charIndex);
    this.setCursorState(stateNow);
    return retval;
  }

  /**
   * Copies every selectable line; an end position of -1 means the end of the last part's text. The
   * header must hold at least one item.
   */
  public final String getAllText() {
    int lastItem = this.post.header.count() - 1;
    BaseMessage last = (BaseMessage) this.post.header.get(lastItem);
    int lastPart;

    if (last.children == null)
      lastPart = 0;
    else
      lastPart = last.children.length - 1;

    String retval = this.extractText(this.post, 0, 0, 0, lastItem, lastPart, -1);
    return retval;
  }

  /**
   * Concatenates text parts from the start to the end position across selectable lines; a position
   * of -1 in fromChar or toChar means the edge of that part.
   */
  private String extractText(Post post, int startItem, int startPart, int startChar, int endItem, int endPart,
      int endChar) {
    StringBuffer sb = new StringBuffer();
    int step = Config.getFontHeight(this.fontType) + Theme.getInstance().getSpacing();
    // Starting one step below the maximum keeps the first line from getting a newline and keeps
    // lastY + step from overflowing.
    int lastY = Integer.MAX_VALUE - step;

    for (int i = startItem; i <= endItem; ++i) {
      BaseMessage current = (BaseMessage) post.header.get(i);

      if (!current.isSelectable())
        continue;

      // A newline marks a new row: with step 20 and a previous lastY of 100, a line at y 120
      // starts a row and one at y 110 is joined.
      if (current.y >= lastY + step)
        sb.append('\n');

      BaseMessage lastPart;

      if (current.children == null)
        lastY = current.y;
      else {
        lastPart = current.children[current.children.length - 1];
        lastY = lastPart.y;
      }
      int partsLength;
      if (current.children == null)
        partsLength = 1;
      else
        partsLength = current.children.length;

      for (int j = 0; j < partsLength; ++j) {
        if (i == startItem && j < startPart)
          continue;

        if (i == endItem && j > endPart) {
          break;
        }
        int fromChar = -1;
        int toChar = -1;

        if (i == startItem && j == startPart)
          fromChar = startChar;

        if (i == endItem && j == endPart)
          toChar = endChar;

        String text = getItemText(current, j);

        if (text == null)
          continue;
        if (fromChar >= 0 || toChar >= 0) {
          if (fromChar < 0)
            fromChar = 0;

          if (toChar < 0)
            toChar = text.length();

          sb.append(text.substring(fromChar, toChar));

        } else
          sb.append(text);
      }
    }
    return sb.toString();
  }

  /**
   * Compares the positions by line, then part, then character, and swaps them when the cursor lies
   * before the saved position; e.g. saved (3, 0, 5) and cursor (2, 1, 0) are swapped.
   */
  public final void orderCursor() {
    if (this.lineIndex < this.savedLineIndex || this.lineIndex == this.savedLineIndex
        && this.partIndex < this.savedPartIndex || this.lineIndex == this.savedLineIndex
        && this.partIndex == this.savedPartIndex && this.charIndex < this.savedCharIndex)
      this.swapCursor();
  }

  public final void swapCursor() {
    int lineIndex = this.savedLineIndex;
    int charIndex = this.savedCharIndex;
    int partIndex = this.savedPartIndex;

    this.savedLineIndex = this.lineIndex;
    this.savedPartIndex = this.partIndex;
    this.savedCharIndex = this.charIndex;

    this.lineIndex = lineIndex;
    this.charIndex = charIndex;
    this.partIndex = partIndex;
  }

  /**
   * Replaces "$(key...)" or "$key" references in body with the URL-encoded value of the matching
   * param: an InputField's value, or a Session's selected choice text or its attribute 160. Other
   * param types give "". A null or empty body returns "". Keys are visited in Hashtable
   * enumeration order.
   */
  public static String expandTemplate(Hashtable params, String body, boolean encodeValues) {
    String retval = body;

    if (body == null || retval.length() == 0)
      return "";

    for (Enumeration e = params.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      int idx = -1;
      boolean optional = false;

      // The form is chosen per key: "$(" anywhere selects the parenthesised form, otherwise the
      // bare form; with no "$" at all the text is returned as it is.
      if (retval.indexOf("$(") < 0) {
        idx = retval.indexOf("$");
        if (idx < 0)
          return retval;
      } else {
        idx = retval.indexOf("$(");
        optional = true;
      }
      if (key.length() > 0) {
        int idx2 = -1;
        while (true) {
          if (optional) {
            idx = retval.indexOf("$(" + key, idx2);
            if (idx >= 0)
              idx2 = retval.indexOf(')', idx);
          } else {
            idx = retval.indexOf("$" + key, idx2);
            if (idx >= 0)
              idx2 = idx + key.length();
          }
          // Stops when the key no longer occurs or a "$(" has no closing ')'.
          if (idx < 0 || idx2 <= 0)
            break;

          String start = retval.substring(0, idx);
          String end = retval.substring(idx2 + 1);
          String strVal = "";
          BaseMessage val = (BaseMessage) params.get(key);

          if (val instanceof InputField) {
            strVal = ((InputField) val).value;
            if (strVal == null)
              strVal = "";

            if (strVal.length() != 0)
              strVal = UrlUtils.urlEncode(strVal, true);
          } else if (val instanceof Session) {
            Session choice = (Session) val;
            if (choice.selectedIndex >= 0)
              strVal = strVal
                  + UrlUtils.urlEncode(((Choice) choice.choices.elementAt(choice.selectedIndex)).text, true);
            else
              strVal = strVal + UrlUtils.urlEncode(choice.getAttr((short) 160), true);
          }

          retval = start + strVal + end;
        }
      }
    }
    return retval;
  }

  /**
   * For each form item whose int attribute 12 is 99, appends name=value& using attribute 127 as
   * the name, keeping the trailing '&'. The value is attribute 160 as written, or, when that is a
   * "$" reference, the bound field's value or choice text(s) or the choice's default.
   */
  public static String buildQuery(Form form, Hashtable values, boolean noMultipleInputs) {
    StringBuffer query = new StringBuffer();
    int size = form.items.size();
    String encodedValue;
    String value;

    for (int i = 0; i < size; i++) {
      BaseMessage item = (BaseMessage) form.items.elementAt(i);
      if (item.getIntAttr((short) 12) == 99) {
        value = item.getAttr((short) 160);

        String[] tagInfo = parseTag(value);
        if (tagInfo != null) {

          value = null;
          String param = tagInfo[0];
          String escapeStyle = tagInfo[1];

          Object bound = values.get(param);

          if (bound instanceof InputField) {
            InputField field = (InputField) bound;
            if (field.value != null)
              value = field.value;
          } else if (bound instanceof Session) {
            Session choice = (Session) bound;

            // Selected options are joined with ';' by their Form.encodeChoice form, and the final
            // ';' is removed when the value is longer than one character.
            if (choice.multiple) {
              // Handle multiple selection
              value = "";

              int vsize = choice.choices.size();
              for (int j = 0; j < vsize; j++) {
                bound = choice.choices.elementAt(j);
                if (bound instanceof Choice) {
                  Choice option = (Choice) bound;
                  if (option.selected) {
                    String encoded = Form.encodeChoice(option);
                    value = value + encoded + ";";
                  }
                }
              }
              if (value.length() > 1)
                value = value.substring(0, value.length() - 1);
            } else
              // Single selection between choices
              if (choice.selectedIndex >= 0)
              value = ((Choice) choice.choices.elementAt(choice.selectedIndex)).text;
            else
              // No current selection, get the default value
              value = choice.getAttr((short) 160);
          }

          // The "escape" and "unesc" styles are applied before the final encoding that every value
          // gets; "noesc" or any other style leaves the value as it is.
          if (value == null)
            value = "";
          else if (ESCAPE.equals(escapeStyle))
            value = UrlUtils.urlEncode(value, true);
          else if (UNESCAPE.equals(escapeStyle))
            value = UrlUtils.unescape(value, true);

        }

        if (value == null)
          value = "";

        encodedValue = UrlUtils.urlEncode(value, true);

        query.append(item.getAttr((short) 127)).append('=').append(encodedValue).append('&');
      }
    }
    return query.toString();
  }

  /**
   * Style names are compared exactly, so case matters.
   */
  private static final String ESCAPE = "escape";

  private static final String UNESCAPE = "unesc";

  private static String[] parseTag(String tag) { // Splits a "$name" or "$(name:style)" reference into name and escape style
    String[] tagInfo = null; // Array holding the key and its escape style

    // Check if tag is null or empty
    if (tag == null || tag.length() <= 0)
      return tagInfo;

    // Check if tag starts with '$'
    if (tag.charAt(0) == '$') {
      // Find the first occurrence of '(' in the tag
      int parenStart = tag.indexOf('(', 1);
      String value = "noesc"; // Default value for no escape
      String key; // Variable to hold the key

      // Check if '(' is found
      if (parenStart >= 0) {
        parenStart++; // Move index to after the '('
        // Find the last occurrence of ')' in the tag
        int parenEnd = tag.lastIndexOf(')');
        // Check if ':' is found after '('
        int colon = tag.indexOf(':', parenStart);
        if (colon >= 0) {
          key = tag.substring(parenStart, colon); // Extract key
          value = tag.substring(colon + 1, parenEnd); // Extract escape style
        } else
          key = tag.substring(parenStart, parenEnd); // Extract key
      } else
        key = tag.substring(1); // Extract key if '(' not found

      // E.g. "$(user:escape)" gives ["user", "escape"], "$(user)" gives ["user", "noesc"], and
      // "$user" gives ["user", "noesc"].
      tagInfo = new String[2]; // Initialize array for tag info
      tagInfo[0] = key; // Store key
      tagInfo[1] = value; // Store escape style
    }

    return tagInfo; // Return tag info
  }

  /**
   * The lower bound is applied before the upper bound, so content shorter than the viewport ends
   * at 0: height 200 and contentHeight 150 first give 50, then 0. The pointer stays between 5 and
   * height - 5.
   */
  public final void clampY() {
    if (this.scrollY < this.height - this.contentHeight)
      this.scrollY = this.height - this.contentHeight;

    if (this.scrollY > 0)
      this.scrollY = 0;

    if (this.pointerY > this.height - 5)
      this.pointerY = this.height - 5;

    if (this.pointerY < 5)
      this.pointerY = 5;
  }

  /**
   * Horizontal version of clampY, applying the same bound order to scrollX and pointerX.
   */
  public final void clampX() {
    if (this.scrollX < this.width - this.contentWidth)
      this.scrollX = this.width - this.contentWidth;

    if (this.scrollX > 0)
      this.scrollX = 0;

    if (this.pointerX > this.width - 5)
      this.pointerX = this.width - 5;

    if (this.pointerX < 5)
      this.pointerX = 5;
  }
}
