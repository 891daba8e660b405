package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box over the page. Its soft keys come from the page (BrowserPage.buildMenuItems reads its
 * kind and action); fire acts as the left soft key and up and down scroll a long text.
 */
public final class MessageBox {
    private static final int MARGIN = 8;
    private static final int PADDING = 5;
    /**
     * Shared by all boxes; nextId is synchronized, so two threads never get the same id.
     */
    private static int lastId;

    private final Screen screen;
    private final String text;
    /** Which buttons the box offers: 1 and 3 only OK, the others OK and Cancel. */
    private final int action;
    /** What the box asks about, one of the ids from nextId(). */
    private final int kind;
    /** Text the answer carries on, such as a new name; null when there is none. */
    public String result;
    private boolean focused = true;
    private Vector lines;
    private int wrapWidth;
    private int firstLine;
    private int visibleLines = 1;

    /** @param repaint true repaints the screen so the box shows at once */
    public MessageBox(Screen screen, String text, int action, int kind, boolean repaint) {
        this.screen = screen;
        // A null text shows as an empty box.
        this.text = text == null ? "" : text;
        this.action = action;
        this.kind = kind;
        if (repaint) {
            screen.repaint();
        }
    }

    /** Hands out the box kinds, 1, 2, 3 and so on. */
    public static synchronized int nextId() {
        return ++lastId;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getAction() {
        return this.action;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Takes every event while the box is up. */
    public final void handleEvent(InputEvent event) {
        if (event.getType() == InputEvent.KEY_PRESSED) {
            // Up and down move one line and stop at either end; event.y carries the game action
            // here.
            if (event.y == Canvas.UP && this.firstLine > 0) {
                this.firstLine--;
            } else if (event.y == Canvas.DOWN && this.lines != null
                    && this.firstLine + this.visibleLines < this.lines.size()) {
                this.firstLine++;
            } else if (event.y == Canvas.FIRE && this.screen.currentDisplayable() instanceof BaseView) {
                // Fire works only while the current screen is a BaseView that has a left soft key.
                MenuItem ok = ((BaseView) this.screen.currentDisplayable()).leftSoftKey;
                if (ok != null) {
                    ok.fire();
                }
            }
            // Repaints after any key press, handled or not.
            this.screen.repaint();
        }
    }

    /** Paints the box centred in the space above bottom. */
    public final void paint(int bottom, Graphics graphics) {
        Font font = Fonts.getFont();
        int boxWidth = this.screen.getBounds().width - 2 * MARGIN;
        int textWidth = boxWidth - 2 * PADDING;
        // The wrapped lines are cached and wrapped again only when the box width changes.
        if (this.lines == null || this.wrapWidth != textWidth) {
            this.lines = wrap(this.text, font, textWidth);
            this.wrapWidth = textWidth;
        }
        int lineHeight = font.getHeight() + 2;
        // Between one line and all lines. With bottom 200 and a 14 px font, lines are 16 px and
        // (200 - 16 - 10) / 16 = 10 rows fit.
        this.visibleLines = Math.max(1, Math.min(this.lines.size(),
                (bottom - 2 * MARGIN - 2 * PADDING) / lineHeight));
        // Pulls the scroll back after a resize so the last page stays full.
        if (this.firstLine > this.lines.size() - this.visibleLines) {
            this.firstLine = Math.max(0, this.lines.size() - this.visibleLines);
        }
        int boxHeight = this.visibleLines * lineHeight + 2 * PADDING;
        int x = MARGIN;
        int y = Math.max(MARGIN, (bottom - boxHeight) / 2);
        graphics.setColor(Fonts.colors[7]);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        graphics.setColor(Fonts.colors[48]);
        graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        if (this.focused) {
            graphics.drawRect(x + 1, y + 1, boxWidth - 3, boxHeight - 3);
        }
        graphics.setFont(font);
        graphics.setColor(Fonts.colors[8]);
        for (int i = 0; i < this.visibleLines; i++) {
            graphics.drawString((String) this.lines.elementAt(this.firstLine + i), x + PADDING,
                    y + PADDING + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Breaks the text at line feeds and between words so each line fits width. */
    private static Vector wrap(String text, Font font, int width) {
        Vector result = new Vector();
        int start = 0;
        // "<=" lets a trailing line feed, or an empty text, produce one last empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            // do-while, so an empty paragraph still adds one empty line.
            do {
                int fit = paragraph.length();
                // Steps back to the last space before the cut, else one character at a time. At
                // least one character stays, so a very narrow width cannot loop forever.
                while (fit > 1 && font.stringWidth(paragraph.substring(0, fit)) > width) {
                    int space = paragraph.lastIndexOf(' ', fit - 1);
                    fit = space > 0 ? space : fit - 1;
                }
                result.addElement(paragraph.substring(0, fit));
                // trim drops the space at the break, and also leading spaces of the rest.
                paragraph = paragraph.substring(fit).trim();
            } while (paragraph.length() > 0);
            // Skips the line feed itself.
            start = end + 1;
        }
        return result;
    }
}
