package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The skin: its fonts, its colour table and its images, plus the number-key shortcuts.
 *
 * Skin 0 is the standard skin, skin 1 the night skin.
 *
 * Colour table indices in use (the others are unused):
 * 0 page background, 1 page text, 2 link, 3 visited link, 4 focus fill, 5 focus text,
 * 6 focus frame, 7 menu background, 8 menu text, 9 menu selected text, 10 menu disabled text,
 * 11/12 soft-key bar top/bottom, 13 soft-key text, 14 soft-key bar edge, 15 title bar,
 * 17 title text, 18 scroll track, 19 scroll thumb, 20 field background, 21 field border,
 * 22/25 button top/bottom, 23 current tab text while the tab bar has focus, 24 current tab text,
 * 26 button text, 27 button border, 29/30 current tab fill, 31 current tab border,
 * 32 tab bar base line, 33/34 tab fill, 35 tab border, 36 focused tab border,
 * 37/38 focused tab fill, 39 tab arrow, 40 focused tab top line, 41 current tab top line,
 * 42 tab top line, 43 other tab text, 47 toast background, 48 menu border,
 * 49/50 menu selection top/bottom, 51 tab arrow disabled, 52 menu scroll strip,
 * 53/54 menu arrow enabled/disabled, 55 toast text, 56 viewer background, 58 list background,
 * 59 list text, 61 list selected text, 62 player background, 63 player text,
 * 64 player progress, 66 form control border, 71 selected text background, 86 shadow,
 * 87 marker text, 88/89 zone highlight, 90 zone line.
 */
public final class Fonts {
    public static Font defaultFont;
    public static Font smallFont;
    public static Font titleFont;
    public static Font subtitleFont;
    public static Font textFont;
    public static Font charFont;

    /**
     * The table has one entry per index 0..90. dimmedColors sizes its result from this array, so
     * both skin tables must hold at least 91 values.
     */
    public static int[] colors = new int[91];
    /** Skin images; no skin has any, so they stay null. */
    public static Image[] images = new Image[5];

    private static final int[] STANDARD = {
        0xFFFFFF, 0x000000, 0x0033CC, 0x663399, 0xFFE08A, 0x000000, 0x3366CC, 0xF4F6FA,
        0x202020, 0xFFFFFF, 0xA0A0A0, 0x4A6FA5, 0x1F3D6B, 0xFFFFFF, 0x8FB0DD, 0x4A6FA5,
        0x1F3D6B, 0xFFFFFF, 0xE0E4EA, 0x7A8CA8, 0xFFFFFF, 0x8A96A8, 0xF6F8FB, 0xFFFFFF,
        0x1F3D6B, 0xC9D3E2, 0x1F3D6B, 0x6A7C96, 0xDCE3ED, 0xFFFFFF, 0xEEF2F8, 0x8A96A8,
        0xFFFFFF, 0xD5DDE8, 0xB8C4D6, 0x8A96A8, 0x1F3D6B, 0x5C84BF, 0x2F5590, 0x1F3D6B,
        0x8FB0DD, 0xFFFFFF, 0xE6EBF2, 0x404A58, 0xFFF8D0, 0x202020, 0x4A9A3A, 0x303030,
        0x6A7C96, 0x2F5590, 0x5C84BF, 0xA0AABA, 0xC0C8D4, 0x1F3D6B, 0xC0C8D4, 0xFFFFFF,
        0x000000, 0xFFFFFF, 0xF4F6FA, 0x202020, 0x2F5590, 0xFFFFFF, 0x101820, 0xFFFFFF,
        0x5C84BF, 0xA0A0A0, 0x8A96A8, 0xFFFFFF, 0x1F3D6B, 0xC0C0C0, 0xA0A0A0, 0x99C2FF,
        0x000000, 0xCC0000, 0x4A6FA5, 0x4A9A3A, 0xD8DEE6, 0xCC0000, 0xFFFFFF, 0x6A7C96,
        0x202020, 0x4A6FA5, 0x1F3D6B, 0xF0F3F7, 0x2A2E35, 0x5C84BF, 0x102040, 0x0033CC,
        0xDDE6F5, 0xB5C6E6, 0x3B5998
    };

    private static final int[] NIGHT = {
        0x101418, 0xC8C8C8, 0x6FA8FF, 0xB48CE0, 0x3A4F7A, 0xFFFFFF, 0x6FA8FF, 0x22262C,
        0xD0D0D0, 0xFFFFFF, 0x606060, 0x2A2E35, 0x15171B, 0xC8C8C8, 0x3C424A, 0x2A2E35,
        0x15171B, 0xE0E0E0, 0x2A2E35, 0x5A6270, 0x1C1F24, 0x4A505A, 0x3A3F47, 0xFFFFFF,
        0xE0E0E0, 0x262A30, 0xE0E0E0, 0x50565E, 0x1E2126, 0x3A3F47, 0x2E3238, 0x50565E,
        0x101418, 0x2A2E35, 0x1E2126, 0x3C424A, 0x6FA8FF, 0x3A4F7A, 0x2A3A5C, 0xD0D0D0,
        0x6FA8FF, 0x50565E, 0x3C424A, 0xA0A0A0, 0x2A2E35, 0xD0D0D0, 0x4A7A3A, 0x505860,
        0x50565E, 0x2A3A5C, 0x3A4F7A, 0x50565E, 0x3C424A, 0xD0D0D0, 0x3C424A, 0xFFFFFF,
        0x000000, 0xC8C8C8, 0x22262C, 0xD0D0D0, 0x3A4F7A, 0xFFFFFF, 0x0C1014, 0xD0D0D0,
        0x6FA8FF, 0x606060, 0x4A505A, 0x1C1F24, 0x6FA8FF, 0x3C424A, 0x4A505A, 0x2A4A80,
        0xFFFFFF, 0xFF6060, 0x6FA8FF, 0x4A7A3A, 0x2A2E35, 0xFF6060, 0x22262C, 0x50565E,
        0xD0D0D0, 0x2A2E35, 0x15171B, 0x1A1E23, 0x22262C, 0x3A4F7A, 0x000000, 0x6FA8FF,
        0x2A3A5C, 0x22304A, 0x6F8FD0
    };

    /** Shortcut keys 1..9, 0 and # and the command each one runs. */
    private static final int[] SHORTCUT_KEYS = {
        Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
        Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0,
        Canvas.KEY_POUND
    };
    /**
     * Parallel to SHORTCUT_KEYS: entry i is the command of key i, so both arrays must keep the
     * same length and order. A command listed twice is labelled by actionKey with its first key
     * only.
     */
    private static final int[] SHORTCUT_COMMANDS = {20, 10, 22, 19, 144, 21, 51, 2, 52, 68, 1};

    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    private static int skin;
    private static int[] skinColors = STANDARD;
    /**
     * Level 10 gives 40 + 10 * 6 = 100 percent, so the skin colours start undimmed.
     */
    private static int brightness = 10;
    private static int sizeOffset;

    static {
        // Fonts are built before the colours. Both initialisers rely on the field initialisers
        // above having run, which static order guarantees.
        createFonts();
        // Uses dimmedColors rather than applyColors, so loading Fonts never touches DrawUtils.
        colors = dimmedColors();
    }

    private Fonts() {
    }

    private static Font font(int style, int size) {
        // Index 1 is the medium size. The offset shifts all three sizes together, e.g. offset 1
        // turns small into medium and medium into large.
        int index = 1 + sizeOffset;
        if (size == Font.SIZE_SMALL) {
            index--;
        } else if (size == Font.SIZE_LARGE) {
            index++;
        }
        // Sizes clamp at the ends. With offset -1, small and medium both come out small, and with
        // offset 1, medium and large both come out large.
        index = Math.max(0, Math.min(FONT_SIZES.length - 1, index));
        return Font.getFont(Font.FACE_PROPORTIONAL, style, FONT_SIZES[index]);
    }

    private static void createFonts() {
        defaultFont = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = font(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = font(Font.STYLE_BOLD, Font.SIZE_LARGE);
        subtitleFont = font(Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        charFont = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /** The platform's font step: -1 makes every font one size smaller, 1 one size larger. */
    public static void setSizeOffset(int offset) {
        sizeOffset = offset;
        // The font fields are replaced, not changed, so a Font fetched earlier keeps its old size.
        createFonts();
        DrawUtils.setFont(defaultFont);
    }

    public static Font getFont() {
        return defaultFont;
    }

    public static Font getMenuFont() {
        return defaultFont;
    }

    /**
     * Sets the screen brightness level, 2 to 10 for 20% to 100%: the skin's colours are darkened
     * toward black, from 52% of their value at level 2 to their full value at level 10.
     */
    public static void setBrightness(byte level) {
        // Values outside 1..10 mean full brightness. Level 1 is accepted and gives 46 percent.
        brightness = level <= 0 || level > 10 ? 10 : level;
        applyColors();
    }

    private static int dim(int color) {
        // Example: level 5 gives 70 percent, so a channel of 0xFF becomes 255 * 70 / 100 = 178.
        // Percent never exceeds 100, so each channel stays within 0..255 and cannot spill into its
        // neighbour.
        int percent = 40 + brightness * 6;
        int r = ((color >> 16) & 0xFF) * percent / 100;
        int g = ((color >> 8) & 0xFF) * percent / 100;
        int b = (color & 0xFF) * percent / 100;
        return (r << 16) | (g << 8) | b;
    }

    /** Fonts' own initialisation stays clear of DrawUtils, whose initialisation reads Fonts. */
    private static int[] dimmedColors() {
        int[] table = new int[colors.length];
        for (int i = 0; i < table.length; i++) {
            table[i] = dim(skinColors[i]);
        }
        return table;
    }

    private static void applyColors() {
        colors = dimmedColors();
        // DrawUtils holds its own copy of the title colour, so it must be refreshed on every skin
        // or brightness change.
        DrawUtils.titleColor = colors[15];
    }

    /** A colour of the standard skin at the current brightness, whatever skin is in use. */
    static int standardColor(int index) {
        // Reads STANDARD directly, so the night skin never affects these colours.
        return dim(STANDARD[index]);
    }

    public static int getSkin() {
        return skin;
    }

    /** Skin 0 standard, 1 night; any other index falls back to 0. */
    public static void setSkin(int index) {
        skin = index == 1 ? 1 : 0;
        skinColors = skin == 1 ? NIGHT : STANDARD;
        applyColors();
    }

    /** The names of stored skins: nothing stores any, so there are none. */
    public static Object[] getSkinNames() {
        return new Object[0];
    }

    /** Only stored skins can be deleted, and there are none. */
    public static boolean deleteSkin(int index) {
        return false;
    }

    /** The command that a shortcut key runs, or -1. */
    public static int keyToAction(int keyCode) {
        for (int i = 0; i < SHORTCUT_KEYS.length; i++) {
            if (SHORTCUT_KEYS[i] == keyCode) {
                return SHORTCUT_COMMANDS[i];
            }
        }
        return -1;
    }

    /** The label of the key that runs a command ("1".."9", "0", "#"), or null. */
    static String actionKey(int command) {
        for (int i = 0; i < SHORTCUT_COMMANDS.length; i++) {
            if (SHORTCUT_COMMANDS[i] == command) {
                // MIDP number and pound key codes equal the character codes of '0'..'9' and '#',
                // so the cast yields the key's label.
                return String.valueOf((char) SHORTCUT_KEYS[i]);
            }
        }
        return null;
    }

    public static void drawString(String text, int x, int y, int anchor, Graphics graphics) {
        if (text != null) {
            graphics.drawString(text, x, y, anchor);
        }
    }

    public static void drawChar(char c, int x, int y, int anchor, Graphics graphics) {
        graphics.drawChar(c, x, y, anchor);
    }

    /** Draws a soft-key label over a one-pixel shadow so it reads on any bar. */
    public static void drawLabel(String text, int x, int y, int anchor, Graphics graphics) {
        if (text == null) {
            return;
        }
        int color = graphics.getColor();
        // The shadow goes first, one pixel down and right, and the caller's colour is restored for
        // the text on top.
        graphics.setColor(colors[86]);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /** Draws text that may hold line breaks, each line below the one before. */
    public static void drawText(String text, int x, int y, int anchor, Graphics graphics) {
        if (text == null) {
            return;
        }
        // The line step comes from the font already set on graphics, so set the font before
        // calling.
        int lineHeight = graphics.getFont().getHeight();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            graphics.drawSubstring(text, start, end - start, x, y, anchor);
            y += lineHeight;
            start = end + 1;
        }
        // The part after the last break is always drawn, so text ending in '\n' draws an empty
        // last line.
        graphics.drawSubstring(text, start, text.length() - start, x, y, anchor);
    }
}
