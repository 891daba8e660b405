/*
 * A popup grid of punctuation and symbol characters placed along the bottom of the owning screen,
 * where the selection moves by keys or pointer and confirming it calls the listener's
 * onCharSelected and then dismisses the widget. layout picks the column count from the width, and
 * paint and handlePointer share its margin, cellHeight and gridBounds so a tap maps onto the same
 * cell that is drawn. getSelectedChar returns the character at the current selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharPicker extends BaseWidget {
    /**
     * The 33 selectable characters in grid order, filled row by row from the top left.
     */
    private char[] chars = {' ', '.', ',', '-', '_', '?', '!', '\'',
            '@', ':', ';', '/', '(', ')', '+', '=', '*',
            '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{',
            '}', '<', '>', '|', '`', '$'};
    /**
     * Static, so layout's recomputed value is shared by every picker; paint and gridBounds both
     * offset the grid by it.
     */
    private static int margin = 4;
    private static final int COLOR_BG = 94413;
    private static final int COLOR_TEXT = 14281687;
    /**
     * Cells are square: this is both the width and the height of a cell, the font height plus 4.
     */
    private static final int cellHeight = Fonts.charFont.getHeight() + 4;

    private MenuListener listener;
    private int rowCount;
    private int columnCount;
    /**
     * Index into chars; starts at 1, the second character.
     */
    private int selected;
    private Rect gridBounds;
    /**
     * Set by a drag so that the release ending it does not confirm a character.
     */
    private boolean pressed;
    public boolean finished;
    private Screen owner;

    /**
     * bounds starts as a copy of the owner's bounds; layout then replaces y and height using that
     * full height.
     */
    public CharPicker(MenuListener listener) {
        this.owner = Screen.getInstance();
        this.selected = 1;
        this.gridBounds = new Rect();
        this.bounds = new Rect(this.owner.getBounds());
        this.bounds.y = 0;
        this.bounds.x = 0;
        this.bounds.y = this.owner.getBounds().height / 2;
        this.listener = listener;
        this.layout();
    }

    /**
     * Reads bounds.height as the owner's full height before replacing it with the picker's own
     * height, so a second call would start from the smaller value. Example: width 240 and
     * cellHeight 20 give 11 columns, 3 rows for 33 characters, margin 10 and a height of 60 + 20 +
     * 24 = 104 placed at the bottom.
     */
    public final void layout() {
        this.columnCount = (this.bounds.width - 8) / cellHeight;
        // Rounds up so a partly filled last row still gets a row.
        this.rowCount = this.chars.length / this.columnCount + (this.chars.length % this.columnCount > 0 ? 1 : 0);
        margin = (this.bounds.width - cellHeight * this.columnCount) / 2;

        int totalHeight = this.rowCount * cellHeight + 2 * margin + 24;

        this.bounds.y = this.bounds.height - totalHeight;
        this.bounds.height = totalHeight;

        this.gridBounds = new Rect(this.bounds.x + margin, this.bounds.y + margin, this.columnCount * cellHeight, (this.chars.length + this.columnCount - 1) / this.columnCount * cellHeight);
    }

    /**
     * Press selects the cell under the pointer, and a later release on that same cell confirms it
     * unless a drag came in between.
     */
    public final void handlePointer(InputEvent event) {
        if (!this.gridBounds.contains(event.x, event.y)) {
            return;
        }

        if (InputEvent.POINTER_PRESSED == event.getType()) {
            int row = (event.y - this.gridBounds.y) / cellHeight;
            int col = (event.x - this.gridBounds.x) / cellHeight;
            int itemIndex = row * this.columnCount + col;
            // Taps on empty cells of the last row are ignored.
            if (itemIndex < this.chars.length) {
                this.selected = itemIndex;
            }

            return;
        }

        if (InputEvent.POINTER_DRAGGED == event.getType()) {
            this.pressed = true;
            return;
        }

        if (InputEvent.POINTER_RELEASED == event.getType()) {
            if (!this.pressed) {
                int row = (event.y - this.gridBounds.y) / cellHeight;
                int col = (event.x - this.gridBounds.x) / cellHeight;
                int itemIndex = row * this.columnCount + col;
                if (itemIndex == this.selected) {
                    this.finished = false;
                    this.listener.onCharSelected();
                    this.dismiss();
                }
            }

            // Cleared on every release so the next tap starts undragged.
            this.pressed = false;
        }
    }

    /**
     * UP and DOWN move a whole row only when the target exists and otherwise leave the selection;
     * LEFT and RIGHT step through all characters and wrap, so LEFT from index 0 gives (0 + 33 - 1)
     * % 33 = 32.
     */
    public final void handleKey(int keyCode) {
        int action;

        if ((action = this.owner.getGameAction(keyCode)) == Canvas.UP) {
            if (this.selected >= this.columnCount) {
                this.selected -= this.columnCount;
            } else {
                return;
            }
        } else if (action == Canvas.DOWN) {
            if (this.selected + this.columnCount < this.chars.length) {
                this.selected += this.columnCount;
            } else {
                return;
            }
        } else if (action == Canvas.LEFT) {
            this.selected = (this.selected + this.chars.length - 1) % this.chars.length;
        } else if (action == Canvas.RIGHT) {
            this.selected = (this.selected + 1) % this.chars.length;
        } else if (action == Canvas.FIRE) {
            this.finished = false;
            this.listener.onCharSelected();
            this.dismiss();
        }
    }

    /**
     * Draws the panel, then every character, then the highlighted cell with its character drawn
     * again on top, so the highlight never hides the selected glyph.
     */
    public final void paint(Graphics graphics) {
        int i;

        graphics.setFont(Fonts.charFont);
        DrawUtils.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 2, 0, 4079166, 1, false, graphics);

        graphics.setColor(COLOR_TEXT);
        for (i = 0; i < this.chars.length; i++) {
            Fonts.drawChar(this.chars[i], this.bounds.x + margin + i % this.columnCount * cellHeight + cellHeight / 2,
                    this.bounds.y + margin + i / this.columnCount * cellHeight, Graphics.TOP |
                            Graphics.HCENTER, graphics);
        }

        DrawUtils.fillRect(this.bounds.x + margin + this.selected % this.columnCount * cellHeight, this.bounds.y + margin + this.selected / this.columnCount * cellHeight, cellHeight, cellHeight, COLOR_BG, COLOR_BG, 1, false, graphics);
        graphics.setColor(COLOR_TEXT);

        Fonts.drawChar(this.chars[this.selected], this.bounds.x + margin + this.selected % this.columnCount * cellHeight + cellHeight / 2, this.bounds.y + margin + this.selected / this.columnCount * cellHeight, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    public final char getSelectedChar() {
        return this.chars[this.selected];
    }
}
