package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * How the page in the current tab is coloured and shown: its page colours, the focus highlight,
 * night colours, and the page style (StyleSettings). The state is saved with the session and
 * the style is kept in settings key 50 between runs.
 */
public final class Theme {
    private static final int STYLE_KEY = 65586;
    /**
     * First byte of both the stored style and the serialized state; data starting with any other
     * byte is ignored.
     */
    private static final int STATE_VERSION = 1;

    private static Theme instance;
    private static final StyleSettings style = new StyleSettings();
    /**
     * The connection of a running fetch, kept so shutdown can close it from another thread.
     */
    private static Connection openConnection;

    /** The screen the page is shown on (see getMenu). */
    public Screen menu;
    /** Set by TextEditor; nothing reads it. */
    public boolean dirty;
    /**
     * true takes the skin's colours from Fonts.colors; false takes Fonts.standardColor.
     */
    private boolean nightMode = true;
    /** The focus fill is drawn strongly (true) or softly (false). */
    private boolean highlighted = true;

    private Theme() {
    }

    public static synchronized Theme getInstance() {
        if (instance == null) {
            instance = new Theme();
        }
        return instance;
    }

    /** The theme with menu set to the Screen, for callers that repaint the page through it. */
    public static Theme getMenu() {
        Theme theme = getInstance();
        // Set on every call, so menu always refers to the current Screen instance.
        theme.menu = Screen.getInstance();
        return theme;
    }

    /** Reads back the style stored by persist. */
    public static void init() {
        byte[] data = Preferences.settings().getBytes(STYLE_KEY);
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // Truncated data ends in the catch; fields read before the failure keep their new
            // values.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // persist writes whatever version its caller passes, but only data tagged 1 is read
            // back.
            if (in.readByte() == STATE_VERSION) {
                style.read(in);
            }
        } catch (Exception e) {
        }
    }

    /** Stops a fetch still running. */
    public static void shutdown() {
        Connection connection = openConnection;
        // Cleared before closing, so a second shutdown closes nothing; the running fetch then
        // fails and returns null.
        openConnection = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /** Stores the style under settings key 50, tagged with the given format version. */
    public static void persist(int version) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(version);
            style.write(out);
            out.flush();
            // On any error nothing is stored and the previous style stays.
            Preferences.settings().setBytes(STYLE_KEY, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public static Theme getState() {
        return getInstance();
    }

    public static StyleSettings getStyle() {
        return style;
    }

    public static void setShowImages(boolean show) {
        style.setShowImages(show);
    }

    public static void setShowBackground(boolean show) {
        style.setShowBackground(show);
    }

    /** The theme state; withStyle adds the page style. restore reads it back. */
    public final byte[] serialize(boolean withStyle) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(STATE_VERSION);
            out.writeBoolean(this.nightMode);
            out.writeBoolean(this.highlighted);
            // This flag tells restore whether style fields follow.
            out.writeBoolean(withStyle);
            if (withStyle) {
                style.write(out);
            }
            out.flush();
        } catch (Exception e) {
        }
        // On a write error the bytes written so far are returned.
        return bytes.toByteArray();
    }

    public static void restore(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        Theme theme = getInstance();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Another version leaves the theme as it was.
            if (in.readByte() != STATE_VERSION) {
                return;
            }
            theme.nightMode = in.readBoolean();
            theme.highlighted = in.readBoolean();
            if (in.readBoolean()) {
                style.read(in);
            }
        } catch (Exception e) {
        }
    }

    /** Reads the whole resource at a URL (http or file); null when it cannot be read. */
    public static byte[] fetchBytes(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Connection connection = null;
        InputStream in = null;
        try {
            connection = Connector.open(url, Connector.READ);
            // Published so shutdown can abort the fetch; finally clears it again.
            openConnection = connection;
            // Any HTTP status other than 200 gives null, redirects included.
            if (connection instanceof HttpConnection
                    && ((HttpConnection) connection).getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = ((InputConnection) connection).openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int count;
            // The loop ends at -1, end of stream; a 2048-byte buffer never gives 0.
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Cleared on every outcome, so shutdown never closes a finished connection.
            openConnection = null;
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Copying page text, links and image addresses is always allowed. */
    public final boolean canCopy() {
        return true;
    }

    /** Pixels between two lines of page text. */
    public final int getSpacing() {
        return 2;
    }

    /**
     * With night mode off the page keeps the standard skin's colours even under the night skin,
     * as while text is being selected or the tab bar has focus.
     */
    public final void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    private int color(int index) {
        return this.nightMode ? Fonts.colors[index] : Fonts.standardColor(index);
    }

    public final int getBackgroundColor() {
        return color(0);
    }

    /** The page colour of text (fill false) or of the fill behind it (fill true). */
    public final int getColor(boolean link, boolean visited, boolean selected, boolean fill) {
        // Index 0 is the background, 1 text, 2 a link, 3 a visited link, 4 and 71 the strong and
        // soft focus fill, 5 focused text.
        if (selected) {
            if (fill) {
                return this.highlighted ? color(4) : color(71);
            }
            return color(5);
        }
        if (link) {
            return visited ? color(3) : color(2);
        }
        return fill ? color(0) : color(1);
    }
}
