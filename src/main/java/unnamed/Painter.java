/*
 * Lays out the elements of a post's header to a given width and then paints the visible part of
 * that layout with the page's editor scroll, focus, selection and choice list. layout walks the
 * elements once, moving an x/y cursor. It keeps the items of the current line pending until
 * newLine aligns their bottoms and moves y down. Text and links are split into fragment children,
 * one per line they cover. After the last line, each parent's box is set to the union of its
 * fragments. layout also stores the font, line width and spacing that paint later uses, so a page
 * must be laid out before it is painted; both methods are synchronized on this instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays the element model of a page out to a width, line by line, and paints it.
 */
public final class Painter {
    /**
     * Inset kept on the left and top, and on the right through lineWidth; it is also added below
     * the last line in contentHeight.
     */
    public static final int MARGIN = 2;

    private Font font;
    private int fontHeight;
    private int spacing;
    private int lineWidth;
    /**
     * Layout cursor; x equal to MARGIN means the cursor is at the start of a line, which
     * layoutText and place both test.
     */
    private int x;
    private int y;
    /**
     * False once anything has been placed since the last type-2 break gap, so several type-2
     * breaks in a row add the half-line gap only once.
     */
    private boolean gapDone;
    /**
     * Elements already placed on the current line, waiting for newLine to give them their final y.
     */
    private final Vector line = new Vector();

    /** Places every element of the post and sets its contentWidth and contentHeight. */
    public final synchronized void layout(Post post, int width, Font font, int spacing, Hashtable images) {
        this.font = font;
        this.fontHeight = font.getHeight();
        this.spacing = spacing;
        // The floor of 16 keeps the fitting loops working on very narrow views: width 20 gives 16,
        // width 100 gives 96.
        this.lineWidth = Math.max(width - 2 * MARGIN, 16);
        this.x = MARGIN;
        this.y = MARGIN;
        // Starting as true means a type-2 break before any content adds no gap.
        this.gapDone = true;
        this.line.removeAllElements();
        GrowableBuffer header = post.header;
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            // Clears fragments from an earlier layout; only text and link elements get new ones
            // below.
            e.children = null;
            switch (e.kind) {
                case BaseMessage.KIND_BREAK: {
                    // A break ends a non-empty line. On an empty line, type 1 adds a blank line
                    // instead. With fontHeight 14 and spacing 2 that adds 16, and type 2 then adds
                    // 7 more if content came before it.
                    int type = e.getIntAttr(BaseMessage.ATTR_TYPE);
                    if (!this.line.isEmpty())
                        newLine();
                    else if (type == 1)
                        this.y += this.fontHeight + spacing;
                    if (type == 2 && !this.gapDone) {
                        this.y += this.fontHeight / 2;
                        this.gapDone = true;
                    }
                    setBox(e, this.x, this.y, 0, 0);
                    break;
                }
                case BaseMessage.KIND_RULE:
                    if (!this.line.isEmpty())
                        newLine();
                    setBox(e, MARGIN, this.y + 2, this.lineWidth, 1);
                    this.y += 5;
                    break;
                case BaseMessage.KIND_ANCHOR:
                case BaseMessage.KIND_HIDDEN:
                    // Gives the element a position at the cursor without moving the cursor or
                    // joining the line.
                    setBox(e, this.x, this.y, 0, 0);
                    break;
                case BaseMessage.KIND_TEXT:
                case BaseMessage.KIND_LINK:
                    layoutText(e);
                    break;
                default:
                    place(e, images);
                    break;
            }
        }
        // Flushes the last line so its items get a final y and y includes its height.
        if (!this.line.isEmpty())
            newLine();
        // Runs after all lines are closed because newLine still moves fragments down. For example,
        // fragments at (10,2,50,14) and (2,18,30,14) give the parent x 2, y 2, width 58, height
        // 30.
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            if (e.children != null && e.children.length > 0) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
                for (int j = 0; j < e.children.length; j++) {
                    BaseMessage f = e.children[j];
                    left = Math.min(left, f.x);
                    top = Math.min(top, f.y);
                    right = Math.max(right, f.x + f.width);
                    bottom = Math.max(bottom, f.y + f.height);
                }
                setBox(e, left, top, right - left, bottom - top);
            }
        }
        post.contentHeight = this.y + MARGIN;
        post.contentWidth = width;
    }

    private static void setBox(BaseMessage e, int x, int y, int width, int height) {
        e.x = x;
        e.y = y;
        e.width = width;
        e.height = height;
    }

    /**
     * The line height is the largest of fontHeight and the item heights. Each item's y is set so
     * its bottom lies on the line's bottom. With fontHeight 14 and a 30-high image, a text
     * fragment gets y + 16.
     */
    private void newLine() {
        int height = this.fontHeight;
        for (int i = 0; i < this.line.size(); i++)
            height = Math.max(height, ((BaseMessage) this.line.elementAt(i)).height);
        for (int i = 0; i < this.line.size(); i++) {
            BaseMessage e = (BaseMessage) this.line.elementAt(i);
            e.y = this.y + height - e.height;
        }
        this.line.removeAllElements();
        this.y += height + this.spacing;
        this.x = MARGIN;
    }

    private void layoutText(BaseMessage e) {
        String text = e.getAttr(BaseMessage.ATTR_TEXT);
        Vector fragments = new Vector();
        int length = text == null ? 0 : text.length();
        int pos = 0;
        while (pos < length) {
            // Leading spaces are dropped at the start of a line; if only spaces remain, no
            // fragment is made.
            if (this.x == MARGIN) {
                while (pos < length && text.charAt(pos) == ' ')
                    pos++;
                if (pos >= length)
                    break;
            }
            // Width left between the cursor and the right edge of the line.
            int room = MARGIN + this.lineWidth - this.x;
            int end = fitWords(text, pos, room);
            // When no whole word fits mid-line, the text wraps and is retried on a fresh line. At
            // the start of a line the word is split by characters instead.
            if (end == pos) {
                if (this.x > MARGIN) {
                    newLine();
                    continue;
                }
                // fitChars returns at least pos + 1, so the loop always advances even if one
                // character is wider than the line.
                end = fitChars(text, pos, room);
            }
            BaseMessage fragment = new BaseMessage(null);
            fragment.kind = e.kind;
            fragment.setAttr(BaseMessage.ATTR_TEXT, text.substring(pos, end));
            // The fragment width is measured with the font, so the next inline element starts
            // exactly after it.
            setBox(fragment, this.x, this.y, this.font.substringWidth(text, pos, end - pos), this.fontHeight);
            this.line.addElement(fragment);
            fragments.addElement(fragment);
            this.x += fragment.width;
            this.gapDone = false;
            pos = end;
            // Remaining text means this fragment filled the line. The last fragment stays on the
            // open line, so later inline elements follow it.
            if (pos < length)
                newLine();
        }
        // With no fragments, children stays null, the element keeps a zero box at the cursor, and
        // paintText draws nothing for it.
        if (fragments.isEmpty()) {
            setBox(e, this.x, this.y, 0, 0);
            return;
        }
        e.children = new BaseMessage[fragments.size()];
        fragments.copyInto(e.children);
    }

    /**
     * Returns the index just past the last whole word, and its trailing space, whose text from pos
     * fits in room; the space itself is not measured. For "ab cd ef", if "ab cd" fits but "ab cd
     * ef" does not, it returns 6. It returns pos when even the first word is too wide.
     */
    private int fitWords(String text, int pos, int room) {
        int best = pos;
        int length = text.length();
        int i = pos;
        while (i < length) {
            int space = text.indexOf(' ', i);
            int wordEnd = space < 0 ? length : space;
            if (this.font.substringWidth(text, pos, wordEnd - pos) > room)
                break;
            best = space < 0 ? length : space + 1;
            i = best;
        }
        return best;
    }

    /**
     * Takes one character even if it overflows, then adds characters while the text still fits in
     * room.
     */
    private int fitChars(String text, int pos, int room) {
        int end = pos + 1;
        while (end < text.length() && this.font.substringWidth(text, pos, end + 1 - pos) <= room)
            end++;
        return end;
    }

    private void place(BaseMessage e, Hashtable images) {
        int w;
        // Controls default to one text line plus 4 pixels of height.
        int h = this.fontHeight + 4;
        switch (e.kind) {
            case BaseMessage.KIND_INPUT:
            case BaseMessage.KIND_PASSWORD: {
                // A missing or non-positive size counts as 12 characters, and size is capped at
                // 40. With a '0' width of 6 and size 20 the field is 126 wide, and never less than
                // 40.
                int size = e.getIntAttr(BaseMessage.ATTR_SIZE);
                if (size <= 0)
                    size = 12;
                w = Math.max(40, this.font.charWidth('0') * Math.min(size, 40) + 6);
                break;
            }
            case BaseMessage.KIND_SELECT: {
                Session list = (Session) e;
                w = 20;
                // The widest choice label, at least 20, plus room for the drop-down arrow.
                for (int i = 0; i < list.choices.size(); i++) {
                    Object o = list.choices.elementAt(i);
                    if (o instanceof Choice)
                        w = Math.max(w, this.font.stringWidth(((Choice) o).label));
                }
                w += this.fontHeight + 8;
                break;
            }
            case BaseMessage.KIND_CHECKBOX:
            case BaseMessage.KIND_RADIO:
                w = h = Math.max(8, this.fontHeight - 2);
                break;
            case BaseMessage.KIND_BUTTON:
                w = this.font.stringWidth(((InputField) e).getDisplayText()) + 10;
                break;
            case BaseMessage.KIND_IMAGE: {
                Image image = (Image) images.get(String.valueOf(e.getAttr(BaseMessage.ATTR_SRC)));
                String alt = e.getAttr(BaseMessage.ATTR_TEXT);
                // A loaded image uses its own size. Otherwise declared dimensions are used if
                // showImages is set, then the alt text in a box, then a 12 by 12 placeholder. When
                // the declared width fits the line, the height is capped at 400.
                if (image != null) {
                    w = image.getWidth();
                    h = image.getHeight();
                } else if (e.getIntAttr(BaseMessage.ATTR_WIDTH) > 0 && e.getIntAttr(BaseMessage.ATTR_HEIGHT) > 0 && Config.showImages) {
                    w = e.getIntAttr(BaseMessage.ATTR_WIDTH);
                    h = Math.min(e.getIntAttr(BaseMessage.ATTR_HEIGHT), w > this.lineWidth ? h * this.lineWidth / w : 400);
                } else if (alt != null && alt.trim().length() > 0) {
                    w = this.font.stringWidth(alt) + 6;
                    h = this.fontHeight + 2;
                } else {
                    w = h = 12;
                }
                break;
            }
            default:
                w = h = 0;
                break;
        }
        // No element is wider than the line; one that overflows wraps unless it already starts the
        // line. A 2-pixel gap follows each placed element.
        w = Math.min(w, this.lineWidth);
        if (this.x + w > MARGIN + this.lineWidth && this.x > MARGIN)
            newLine();
        setBox(e, this.x, this.y, w, h);
        this.line.addElement(e);
        this.x += w + 2;
        this.gapDone = false;
    }

    /** Paints the visible part of the page into a view of the given size. */
    public final synchronized void paint(Graphics g, PageContent page, int viewWidth, int viewHeight) {
        // The background is cleared even when there is no editor to paint.
        g.setColor(Fonts.colors[0]);
        g.fillRect(0, 0, viewWidth, viewHeight);
        TextEditor editor = page.editor;
        if (editor == null)
            return;
        // Uses the font from the last layout, which also set every box being painted.
        g.setFont(this.font);
        int dy = editor.scrollY;
        int dx = editor.scrollX;
        BaseMessage focus = page.isFocusShown() ? editor.currentItem : null;
        GrowableBuffer header = editor.post.header;
        int top = -dy;
        int bottom = top + viewHeight;
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            // Element y plus dy is its screen y, so elements wholly above or below the view are
            // skipped.
            if (e.y + e.height < top || e.y > bottom)
                continue;
            boolean focused = e == focus;
            switch (e.kind) {
                case BaseMessage.KIND_TEXT:
                case BaseMessage.KIND_LINK:
                    paintText(g, e, focused, dx, dy);
                    break;
                case BaseMessage.KIND_RULE:
                    g.setColor(Fonts.colors[10]);
                    g.drawLine(e.x + dx, e.y + dy, e.x + e.width + dx, e.y + dy);
                    break;
                case BaseMessage.KIND_IMAGE:
                    paintImage(g, e, editor.images, focused, dx, dy);
                    break;
                case BaseMessage.KIND_INPUT:
                case BaseMessage.KIND_PASSWORD:
                case BaseMessage.KIND_SELECT:
                case BaseMessage.KIND_CHECKBOX:
                case BaseMessage.KIND_RADIO:
                case BaseMessage.KIND_BUTTON:
                    paintControl(g, e, focused, dx, dy);
                    break;
                default:
                    break;
            }
        }
        // Any non-zero copy mode draws the caret, and mode 2 also draws the selected range.
        if (page.getCopyMode() != 0)
            paintSelection(g, editor, page.getCopyMode() == 2, dx, dy);
        // The open choice list is painted last so it covers the page under it.
        if (page.mode == PageContent.MODE_CHOICE && editor.currentItem instanceof Session)
            paintChoices(g, (Session) editor.currentItem, viewWidth, viewHeight, dx, dy);
    }

    private void paintText(Graphics g, BaseMessage e, boolean focused, int dx, int dy) {
        if (e.children == null)
            return;
        boolean link = e.kind == BaseMessage.KIND_LINK;
        for (int j = 0; j < e.children.length; j++) {
            BaseMessage f = e.children[j];
            String text = f.getAttr(BaseMessage.ATTR_TEXT);
            // Focus fills each fragment's box behind its text, so a wrapped link is highlighted on
            // every line.
            if (focused) {
                g.setColor(Fonts.colors[4]);
                g.fillRect(f.x + dx, f.y + dy, f.width, f.height);
            }
            g.setColor(link ? Fonts.colors[2] : Fonts.colors[1]);
            g.drawString(text, f.x + dx, f.y + dy, Graphics.TOP | Graphics.LEFT);
            if (link) {
                // The underline runs along the fragment's bottom row and stops before a trailing
                // space.
                int end = text.endsWith(" ") ? this.font.substringWidth(text, 0, text.length() - 1) : f.width;
                g.drawLine(f.x + dx, f.y + dy + f.height - 1, f.x + dx + end - 1, f.y + dy + f.height - 1);
            }
        }
    }

    private void paintImage(Graphics g, BaseMessage e, Hashtable images, boolean focused, int dx, int dy) {
        Image image = (Image) images.get(String.valueOf(e.getAttr(BaseMessage.ATTR_SRC)));
        int ex = e.x + dx, ey = e.y + dy;
        if (image != null) {
            g.drawImage(image, ex, ey, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(Fonts.colors[10]);
            g.drawRect(ex, ey, e.width - 1, e.height - 1);
            String alt = e.getAttr(BaseMessage.ATTR_TEXT);
            // Alt text is drawn only when the frame is tall enough for a line. It is clipped
            // inside the frame, with the previous clip restored afterwards, and uses the link
            // colour when the image has an href.
            if (alt != null && e.height >= this.fontHeight) {
                Rect clip = FileUtils.getClip(g);
                g.clipRect(ex + 1, ey + 1, e.width - 2, e.height - 2);
                g.setColor(e.getAttr(BaseMessage.ATTR_HREF) != null ? Fonts.colors[2] : Fonts.colors[10]);
                g.drawString(alt, ex + 3, ey + 1, Graphics.TOP | Graphics.LEFT);
                FileUtils.restoreClip(clip, g);
            }
        }
        // Two nested rectangles make a 2-pixel focus ring just outside and inside the box.
        if (focused) {
            g.setColor(Fonts.colors[4]);
            g.drawRect(ex - 1, ey - 1, e.width + 1, e.height + 1);
            g.drawRect(ex, ey, e.width - 1, e.height - 1);
        }
    }

    private void paintControl(Graphics g, BaseMessage e, boolean focused, int dx, int dy) {
        int ex = e.x + dx, ey = e.y + dy;
        // Saved first so the button and field branches can restore it after clipping; the checkbox
        // branch does not change the clip.
        Rect clip = FileUtils.getClip(g);
        switch (e.kind) {
            case BaseMessage.KIND_CHECKBOX:
            case BaseMessage.KIND_RADIO: {
                InputField box = (InputField) e;
                g.setColor(focused ? Fonts.colors[4] : Fonts.colors[0]);
                g.fillRect(ex, ey, e.width, e.height);
                g.setColor(Fonts.colors[66]);
                if (e.kind == BaseMessage.KIND_RADIO)
                    g.drawArc(ex, ey, e.width - 1, e.height - 1, 0, 360);
                else
                    g.drawRect(ex, ey, e.width - 1, e.height - 1);
                if (box.checked) {
                    g.setColor(Fonts.colors[1]);
                    if (e.kind == BaseMessage.KIND_RADIO)
                        g.fillArc(ex + 3, ey + 3, e.width - 6, e.height - 6, 0, 360);
                    else
                        g.fillRect(ex + 3, ey + 3, e.width - 6, e.height - 6);
                }
                return;
            }
            case BaseMessage.KIND_BUTTON:
                g.setColor(focused ? Fonts.colors[4] : Fonts.colors[22]);
                g.fillRoundRect(ex, ey, e.width, e.height, 6, 6);
                g.setColor(Fonts.colors[66]);
                g.drawRoundRect(ex, ey, e.width - 1, e.height - 1, 6, 6);
                g.clipRect(ex, ey, e.width, e.height);
                g.setColor(Fonts.colors[1]);
                g.drawString(((InputField) e).getDisplayText(), ex + 5, ey + 2, Graphics.TOP | Graphics.LEFT);
                FileUtils.restoreClip(clip, g);
                return;
            default: {
                // Select elements take their text from the list, and the other fields from their
                // input value.
                String text = e instanceof Session ? ((Session) e).getDisplayText() : ((InputField) e).getDisplayText();
                g.setColor(focused ? 0xfff4cc : Fonts.colors[0]);
                g.fillRect(ex, ey, e.width, e.height);
                g.setColor(focused ? 0xcc8800 : Fonts.colors[66]);
                g.drawRect(ex, ey, e.width - 1, e.height - 1);
                int textWidth = e.width - 6;
                if (e.kind == BaseMessage.KIND_SELECT) {
                    // The arrow is half a line wide and sits 4 pixels from the right edge. With
                    // fontHeight 14 and width 80 it starts at ex + 69, and the text gets 63
                    // pixels.
                    int arrow = this.fontHeight / 2;
                    int ax = ex + e.width - arrow - 4;
                    int ay = ey + (e.height - arrow / 2) / 2;
                    g.fillTriangle(ax, ay, ax + arrow, ay, ax + arrow / 2, ay + arrow / 2);
                    textWidth -= arrow + 4;
                }
                // An empty field shows its title in the muted colour; a select never does.
                if (text.length() == 0 && e.getAttr(BaseMessage.ATTR_TITLE) != null && e.kind != BaseMessage.KIND_SELECT) {
                    text = e.getAttr(BaseMessage.ATTR_TITLE);
                    g.setColor(Fonts.colors[10]);
                } else {
                    g.setColor(Fonts.colors[1]);
                }
                g.clipRect(ex + 2, ey, textWidth + 2, e.height);
                g.drawString(text, ex + 3, ey + 2, Graphics.TOP | Graphics.LEFT);
                FileUtils.restoreClip(clip, g);
            }
        }
    }

    private void paintSelection(Graphics g, TextEditor editor, boolean selecting, int dx, int dy) {
        GrowableBuffer header = editor.post.header;
        // Nothing is drawn, not even the caret, when the cursor's element index is outside the
        // header.
        if (editor.lineIndex < 0 || editor.lineIndex >= header.count())
            return;
        if (selecting && editor.savedLineIndex >= 0) {
            // The cursor is ordered so the saved position is the start and the current one the
            // end. It is then put back, so painting leaves the editor's cursor as it was.
            int[] state = editor.getCursorState();
            editor.orderCursor();
            int[] from = { editor.savedLineIndex, editor.savedPartIndex, editor.savedCharIndex };
            int[] to = { editor.lineIndex, editor.partIndex, editor.charIndex };
            editor.setCursorState(state);
            // Positions are element index, fragment index and character offset. Fragments before
            // the start fragment on the first element, or after the end fragment on the last
            // element, are skipped.
            for (int i = from[0]; i <= to[0] && i < header.count(); i++) {
                BaseMessage e = (BaseMessage) header.get(i);
                if (!e.isSelectable() || e.children == null)
                    continue;
                for (int j = 0; j < e.children.length; j++) {
                    if (i == from[0] && j < from[1] || i == to[0] && j > to[1])
                        continue;
                    BaseMessage f = e.children[j];
                    String text = f.getAttr(BaseMessage.ATTR_TEXT);
                    // Offsets are clamped to the fragment's text length. Only the first and last
                    // fragments are cut; the others are fully selected.
                    int start = i == from[0] && j == from[1] ? Math.min(from[2], text.length()) : 0;
                    int end = i == to[0] && j == to[1] ? Math.min(to[2], text.length()) : text.length();
                    if (end <= start)
                        continue;
                    // The highlight begins after the width of the unselected text before start,
                    // and the selected text is redrawn over it.
                    int sx = f.x + this.font.substringWidth(text, 0, start);
                    int sw = this.font.substringWidth(text, start, end - start);
                    g.setColor(Fonts.colors[71]);
                    g.fillRect(sx + dx, f.y + dy, sw, f.height);
                    g.setColor(e.kind == BaseMessage.KIND_LINK ? Fonts.colors[2] : Fonts.colors[1]);
                    g.drawSubstring(text, start, end - start, sx + dx, f.y + dy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // caret[2] is used as the caret's height, and the caret is drawn 2 pixels wide.
        int[] caret = editor.getCursorRect(editor.lineIndex, editor.partIndex, editor.charIndex);
        g.setColor(0xff0000);
        g.fillRect(caret[0] + dx, caret[1] + dy, 2, caret[2]);
    }

    private void paintChoices(Graphics g, Session list, int viewWidth, int viewHeight, int dx, int dy) {
        int count = list.choices.size();
        // Shows at most pageSize rows. For example, 10 choices with pageSize 5 and fontHeight 14
        // give 5 rows of 16 pixels, 82 pixels high.
        int rows = Math.min(list.pageSize, count);
        int rowHeight = this.fontHeight + 2;
        int width = list.width;
        for (int i = 0; i < count; i++) {
            Object o = list.choices.elementAt(i);
            String label = o instanceof Choice ? ((Choice) o).label : ((Record) o).text;
            // Width grows to fit the widest label plus padding, including room for a check box
            // when multiple choices are allowed. It is then capped to the view width minus 4.
            width = Math.max(width, this.font.stringWidth(label) + (list.multiple ? this.fontHeight + 8 : 8));
        }
        width = Math.min(width, viewWidth - 4);
        int height = rows * rowHeight + 2;
        // Keeps the list at least 2 pixels inside both side edges of the view.
        int lx = Math.max(2, Math.min(list.x + dx, viewWidth - width - 2));
        int ly = list.y + list.height + dy;
        // The list opens below the control unless it would run past the view's bottom; then it
        // opens above, but never above the top.
        if (ly + height > viewHeight)
            ly = Math.max(0, list.y + dy - height);
        g.setColor(Fonts.colors[0]);
        g.fillRect(lx, ly, width, height);
        g.setColor(Fonts.colors[66]);
        g.drawRect(lx, ly, width - 1, height - 1);
        Rect clip = FileUtils.getClip(g);
        g.clipRect(lx + 1, ly + 1, width - 2, height - 2);
        for (int row = 0; row < rows; row++) {
            int index = list.pageStart + row;
            // pageStart picks the first visible choice; rows past the end of the list are left
            // empty.
            if (index < 0 || index >= count)
                continue;
            int ry = ly + 1 + row * rowHeight;
            Object o = list.choices.elementAt(index);
            if (index == list.cursor) {
                g.setColor(Fonts.colors[4]);
                g.fillRect(lx + 1, ry, width - 2, rowHeight);
            }
            int tx = lx + 4;
            // Record entries are drawn in the muted colour with no check box.
            if (o instanceof Record) {
                g.setColor(Fonts.colors[10]);
                g.drawString(((Record) o).text, tx, ry + 1, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            Choice choice = (Choice) o;
            if (list.multiple) {
                int box = this.fontHeight - 4;
                g.setColor(Fonts.colors[66]);
                g.drawRect(tx, ry + 3, box, box);
                if (choice.selected)
                    g.fillRect(tx + 2, ry + 5, box - 3, box - 3);
                tx += box + 4;
            }
            g.setColor(Fonts.colors[1]);
            g.drawString(choice.label, tx, ry + 1, Graphics.TOP | Graphics.LEFT);
        }
        FileUtils.restoreClip(clip, g);
    }
}
