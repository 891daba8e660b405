package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the views (gradients, bars, buttons, fields, lists), the toast line,
 * one-time key hints and the in-memory usage counters.
 */
public final class DrawUtils {
    /** Height of the soft-key bar. */
    public static int barHeight;
    /** Space a dialog keeps for its title bar. */
    public static int topMargin;
    /** Space a dialog keeps for the soft-key bar. */
    public static int bottomMargin;
    /** Base colour of dialog title bars; follows the skin. */
    public static int titleColor;
    /** Smooth gradients; off on low-memory phones, where gradients are drawn in coarser bands. */
    public static boolean highQuality = true;
    public static boolean smoothScroll;

    private static Font barFont;
    /**
     * One counter per event id; post ignores ids outside 0 to 63.
     */
    private static final int[] usage = new int[64];
    /**
     * Keys are command numbers as Integer; entries are never removed, so a hint shows once while
     * the class is loaded.
     */
    private static final Hashtable shownHints = new Hashtable();
    private static String toastText;
    /** When the toast goes away; -1 keeps it until it is replaced. */
    private static long toastEnd;
    private static Timer toastTimer;

    static {
        // Needs Fonts to be ready when the class loads; the title colour starts as palette entry
        // 15.
        setFont(Fonts.getFont());
        titleColor = Fonts.colors[15];
    }

    private DrawUtils() {
    }

    /** Sets the font of the bars and buttons; the bar heights follow it. */
    public static void setFont(Font font) {
        barFont = font;
        // Three pixels of padding above and below the text.
        barHeight = font.getHeight() + 6;
        topMargin = barHeight;
        bottomMargin = barHeight;
    }

    private static int channel(int from, int to, int shift, int position, int span) {
        // Integer interpolation of one 8-bit channel, truncated, e.g. 0x00 to 0xFF at position 1
        // of span 2 gives 127.
        int start = (from >> shift) & 0xFF;
        return start + (((to >> shift) & 0xFF) - start) * position / span;
    }

    private static int blend(int from, int to, int position, int span) {
        // A zero span would divide by zero, so the start colour is used.
        if (span <= 0) {
            return from;
        }
        return (channel(from, to, 16, position, span) << 16)
                | (channel(from, to, 8, position, span) << 8)
                | channel(from, to, 0, position, span);
    }

    /**
     * Fills a rectangle with a gradient from startColor to endColor, top to bottom or, when
     * horizontal, left to right, in bands of the given thickness.
     */
    public static void fillRect(int x, int y, int width, int height, int startColor, int endColor,
            int band, boolean horizontal, Graphics graphics) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int span = horizontal ? width : height;
        // One colour, or a one-pixel span, needs no bands and keeps blend from dividing by zero.
        if (startColor == endColor || span < 2) {
            graphics.setColor(startColor);
            graphics.fillRect(x, y, width, height);
            return;
        }
        int step = Math.max(1, band);
        // Low quality draws bands of at least 3 pixels to make fewer fill calls.
        if (!highQuality) {
            step = Math.max(step, 3);
        }
        for (int i = 0; i < span; i += step) {
            int size = Math.min(step, span - i);
            // Dividing by span - 1 lets a one-pixel band at i = span - 1 reach endColor exactly.
            graphics.setColor(blend(startColor, endColor, i, span - 1));
            if (horizontal) {
                graphics.fillRect(x + i, y, size, height);
            } else {
                graphics.fillRect(x, y + i, width, size);
            }
        }
    }

    /** Draws an image into a rectangle, repeated across and/or down it; null draws nothing. */
    public static void drawImage(Image image, int x, int y, int width, int height, boolean repeatX,
            boolean repeatY, Graphics graphics) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        // The caller's clip is saved and restored around the narrowed clip.
        Rect clip = FileUtils.getClip(graphics);
        graphics.clipRect(x, y, width, height);
        // Without repeat the bound sits one pixel past the start, so that loop draws once.
        int right = repeatX ? x + width : x + 1;
        int bottom = repeatY ? y + height : y + 1;
        for (int top = y; top < bottom; top += image.getHeight()) {
            for (int left = x; left < right; left += image.getWidth()) {
                graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        FileUtils.restoreClip(clip, graphics);
    }

    /** Outlines a tab in the current colour: both sides and a top with cut corners. */
    public static void drawRoundTop(int x, int y, int width, int height, Graphics graphics) {
        int right = x + width - 1;
        // The corners are cut by leaving out one pixel at each end of the top edge.
        graphics.drawLine(x + 2, y, right - 2, y);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(right - 1, y + 1, right - 1, y + 1);
        graphics.drawLine(x, y + 2, x, y + height - 1);
        graphics.drawLine(right, y + 2, right, y + height - 1);
    }

    /** Outlines a panel in the current colour, with rounded corners. */
    public static void drawOutline(int x, int y, int width, int height, Graphics graphics) {
        // drawRoundRect covers width + 1 by height + 1 pixels, hence the - 1.
        graphics.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
    }

    private static int darker(int color) {
        // Two fifths of the way to black, e.g. a channel of 255 becomes 153.
        return blend(color, 0, 2, 5);
    }

    /** A title bar of height topMargin with the title in the title text colour. */
    public static void drawTitle(String title, int x, int y, int width, int color,
            Graphics graphics) {
        fillRect(x, y, width, topMargin, color, darker(color), 1, false, graphics);
        if (title == null) {
            return;
        }
        Font font = graphics.getFont();
        graphics.setColor(Fonts.colors[17]);
        // Centred, but kept at least 4 pixels from the left when the title is wider than the bar.
        graphics.drawString(title, x + Math.max(4, (width - font.stringWidth(title)) / 2),
                y + (topMargin - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A one-line text field: optional background and frame, an optional icon at its left, then the
     * text from character offset skip on, shown as '*' when masked and cut at the field's edge.
     */
    public static void drawText(String text, Image icon, Font font, int x, int y, int width,
            int height, int skip, boolean masked, boolean framed, boolean filled, boolean focused,
            Graphics graphics) {
        if (filled) {
            graphics.setColor(Fonts.colors[20]);
            graphics.fillRect(x, y, width, height);
        }
        if (framed) {
            graphics.setColor(focused ? Fonts.colors[6] : Fonts.colors[21]);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        int textX = x + 3;
        if (icon != null) {
            graphics.drawImage(icon, textX, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
            textX += icon.getWidth() + 2;
        }
        // A skip past the end draws only the background, frame and icon.
        if (text == null || skip >= text.length()) {
            return;
        }
        // A negative skip is treated as 0.
        String shown = text.substring(Math.max(0, skip));
        if (masked) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < shown.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        Rect clip = FileUtils.getClip(graphics);
        // Text is clipped inside the one-pixel frame.
        graphics.clipRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setFont(font);
        graphics.setColor(Fonts.colors[1]);
        graphics.drawString(shown, textX, y + (height - font.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        FileUtils.restoreClip(clip, graphics);
    }

    /** A two-pixel focus frame. */
    public static void drawFocus(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(Fonts.colors[6]);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    public static void drawButton(boolean focused, int x, int y, int width, int height,
            String label, Graphics graphics) {
        if (focused) {
            fillRect(x, y, width, height, Fonts.colors[37], Fonts.colors[38], 1, false, graphics);
        } else {
            fillRect(x, y, width, height, Fonts.colors[22], Fonts.colors[25], 1, false, graphics);
        }
        graphics.setColor(focused ? Fonts.colors[6] : Fonts.colors[27]);
        drawOutline(x, y, width, height, graphics);
        if (label != null) {
            Font font = graphics.getFont();
            graphics.setColor(focused ? Fonts.colors[9] : Fonts.colors[26]);
            graphics.drawString(label, x + (width - font.stringWidth(label)) / 2,
                    y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A vertical scroll bar at the right edge of a view of the given width: offset is how far the
     * content is scrolled, total its full height; nothing is drawn when it all fits.
     */
    public static void drawScrollBar(int offset, int total, int width, int y, int height,
            Graphics graphics) {
        if (total <= height || height <= 0) {
            return;
        }
        int barWidth = 4;
        int x = width - barWidth;
        graphics.setColor(Fonts.colors[18]);
        graphics.fillRect(x, y, barWidth, height);
        // Thumb height is the visible share of the bar, at least 8, e.g. height 100 of total 400
        // gives 25.
        int thumb = Math.max(8, height * height / total);
        // The offset is clamped to 0..total - height; the divisor is positive because total >
        // height here.
        int position = (height - thumb) * Math.max(0, Math.min(offset, total - height))
                / (total - height);
        graphics.setColor(Fonts.colors[19]);
        graphics.fillRect(x, y + position, barWidth, thumb);
    }

    /** The soft-key bar along the bottom of the bounds, with its left and right labels. */
    public static void drawBottomBar(Rect bounds, String left, String right, Graphics graphics) {
        int barY = bounds.y + bounds.height - barHeight;
        fillRect(bounds.x, barY, bounds.width, barHeight, Fonts.colors[11], Fonts.colors[12], 1,
                false, graphics);
        graphics.setColor(Fonts.colors[14]);
        graphics.drawLine(bounds.x, barY, bounds.x + bounds.width - 1, barY);
        graphics.setFont(barFont);
        graphics.setColor(Fonts.colors[13]);
        int textY = barY + (barHeight - barFont.getHeight()) / 2;
        if (left != null && left.length() > 0) {
            Fonts.drawLabel(left, bounds.x + 3, textY, Graphics.TOP | Graphics.LEFT, graphics);
        }
        if (right != null && right.length() > 0) {
            Fonts.drawLabel(right, bounds.x + bounds.width - 3, textY,
                    Graphics.TOP | Graphics.RIGHT, graphics);
        }
    }

    /** A list of rows of font height + 4, up to the first null item, the selected one lit. */
    public static void drawList(String[] items, Font font, int selected, int x, int y, int width,
            Graphics graphics) {
        int rowHeight = font.getHeight() + 4;
        // The caller's colour draws the unselected rows and is restored at the end.
        int textColor = graphics.getColor();
        graphics.setFont(font);
        // A null item ends the list, so the array may be only partly filled.
        for (int i = 0; i < items.length && items[i] != null; i++) {
            int rowY = y + i * rowHeight;
            if (i == selected) {
                fillRect(x, rowY, width, rowHeight, Fonts.colors[49], Fonts.colors[50], 1, false,
                        graphics);
                graphics.setColor(Fonts.colors[9]);
            } else {
                graphics.setColor(textColor);
            }
            graphics.drawString(items[i], x + 3, rowY + 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(textColor);
    }

    /**
     * A hint naming the shortcut key of a command ("#: Exit full screen"), given only the first
     * time it is asked for that command in a run; null for a command without a key.
     */
    public static String get(int command, String key) {
        String keyLabel = Fonts.actionKey(command);
        Integer id = new Integer(command);
        if (keyLabel == null || shownHints.containsKey(id)) {
            return null;
        }
        shownHints.put(id, keyLabel);
        return keyLabel + ": " + Strings.get(key);
    }

    /** Records the level an event has reached; the counter keeps the highest level posted. */
    public static void post(byte event, int level) {
        // Only a higher level replaces the stored one; an out-of-range event is ignored.
        if (event >= 0 && event < usage.length && level > usage[event]) {
            usage[event] = level;
        }
    }

    /**
     * Shows a one-line message above the soft-key bar for duration milliseconds; a negative
     * duration keeps it until the next call, and null text removes it.
     */
    public static synchronized void showToast(String text, long duration) {
        toastText = text;
        // A zero duration ends at once, so the next paint clears the toast.
        toastEnd = duration < 0 ? -1 : System.currentTimeMillis() + duration;
        refreshScreen();
        if (text != null && duration > 0) {
            if (toastTimer == null) {
                toastTimer = new Timer();
            }
            // Nothing else may repaint when the toast ends, so a timer repaints 50 ms after it
            // expires; one Timer is reused.
            toastTimer.schedule(new TimerTask() {
                public void run() {
                    refreshScreen();
                }
            }, duration + 50);
        }
    }

    private static void refreshScreen() {
        Screen screen = Screen.getInstance();
        if (screen != null) {
            screen.refresh();
        }
    }

    /** Paints the toast, if one is showing, centred above the given bottom line. */
    public static synchronized void paintToast(Graphics graphics, int width, int bottom) {
        if (toastText == null) {
            return;
        }
        // An expired toast is cleared here, at paint time, not by the timer.
        if (toastEnd >= 0 && System.currentTimeMillis() >= toastEnd) {
            toastText = null;
            return;
        }
        Font font = barFont;
        // The box fits the text plus 12 pixels, but never more than the width less 8.
        int boxWidth = Math.min(width - 8, font.stringWidth(toastText) + 12);
        int boxHeight = font.getHeight() + 6;
        int x = (width - boxWidth) / 2;
        int y = bottom - boxHeight - 4;
        graphics.setColor(Fonts.colors[47]);
        graphics.fillRoundRect(x, y, boxWidth, boxHeight, 8, 8);
        graphics.setFont(font);
        graphics.setColor(Fonts.colors[55]);
        Rect clip = FileUtils.getClip(graphics);
        // Text longer than the box is clipped 4 pixels inside each side.
        graphics.clipRect(x + 4, y, boxWidth - 8, boxHeight);
        graphics.drawString(toastText, width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        FileUtils.restoreClip(clip, graphics);
    }
}
