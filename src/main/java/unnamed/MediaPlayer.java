/*
 * Opens the file at the path as a stream and builds a Player with a MIME type taken from the
 * file's ending. It then realizes and prefetches the player, and closes everything again if any of
 * these steps fails. setPlaying shows or hides the panel, starts or stops playback, and has the
 * page rebuild its menu. While playback runs, a one-second Timer refreshes the screen so that
 * paint redraws the clock and the progress bar. playerUpdate stops that timer at end of media, on
 * stop or on error, and release closes the player and the stream so that later calls do nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a downloaded music or video file with the MIDP 2.0 media API and shows a small panel
 * over the page with the file name, play state, time and progress. The player is its own canvas
 * (canvas), which the page asks for game actions and to toggle playback. playing is true while
 * the panel is shown.
 */
public final class MediaPlayer extends Canvas implements PlayerListener {
    /**
     * Set to this object in the constructor, so code that holds the player can reach it as a
     * canvas through the field.
     */
    public final MediaPlayer canvas;
    public boolean playing;
    private final Screen screen;
    private final BrowserPage page;
    private final String name;
    private InputStream stream;
    private Player player;
    private Timer ticker;

    public MediaPlayer(Screen screen, BrowserPage page, String path, int type)
            throws IOException, MediaException {
        this.canvas = this;
        this.screen = screen;
        this.page = page;
        this.name = path.substring(path.lastIndexOf('/') + 1);
        // Becomes true only after prefetch succeeds. On any exception before that, the finally
        // block releases the half-opened stream and player, and the exception still reaches the
        // caller.
        boolean ready = false;
        try {
            this.stream = Connector.openInputStream(path);
            this.player = Manager.createPlayer(this.stream,
                    contentType(this.name, type == FileUtils.VIDEO_TYPE));
            // A null player is turned into a MediaException so the finally block cleans up and the
            // caller sees a failure.
            if (this.player == null) {
                throw new MediaException("unsupported: " + this.name);
            }
            this.player.addPlayerListener(this);
            // realize and then prefetch move the player to PREFETCHED, so a later start() has less
            // to do before sound begins.
            this.player.realize();
            this.player.prefetch();
            ready = true;
        } finally {
            if (!ready) {
                this.release();
            }
        }
    }

    /**
     * Matches the lower-cased name against the endings in order and returns the type at the same
     * index, so the two arrays must stay the same length and order: "Song.MP3" becomes "song.mp3"
     * and gives "audio/mpeg". With no match, the video flag picks "video/3gpp" and otherwise
     * "audio/mpeg".
     */
    private static String contentType(String fileName, boolean video) {
        String name = fileName.toLowerCase();
        String[] endings = {".wav", ".mp3", ".au", ".mid", ".midi", ".amr", ".aac", ".3gp", ".mp4"};
        String[] types = {"audio/x-wav", "audio/mpeg", "audio/basic", "audio/midi", "audio/midi",
                "audio/amr", "audio/aac", "video/3gpp", "video/mp4"};
        for (int i = 0; i < endings.length; i++) {
            if (name.endsWith(endings[i])) {
                return types[i];
            }
        }
        return video ? "video/3gpp" : "audio/mpeg";
    }

    private boolean isStarted() {
        // False when there is no player, so callers need no null check of their own.
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    /** Shows (and starts) or hides (and stops) the player. */
    public final void setPlaying(boolean playing) {
        // The flag is set before play or stop, so that buildMenuItems sees the new state.
        this.playing = playing;
        if (playing) {
            this.play();
        } else {
            this.stop();
        }
        this.page.buildMenuItems();
        this.screen.refresh();
    }

    public final void play() {
        // Does nothing without a player or while it already plays.
        if (this.player == null || this.isStarted()) {
            return;
        }
        try {
            this.player.start();
        } catch (Exception e) {
            // If start fails, no ticker is created and the panel keeps showing the stopped state.
            return;
        }
        // Only one timer is ever scheduled. It first fires after 1000 ms and then every 1000 ms,
        // and each run only repaints, so paint reads the current media time.
        if (this.ticker == null) {
            this.ticker = new Timer();
            this.ticker.schedule(new TimerTask() {
                public void run() {
                    MediaPlayer.this.screen.refresh();
                }
            }, 1000L, 1000L);
        }
        this.screen.refresh();
    }

    public final void stop() {
        // The ticker is cancelled even when the player is not started, because the player may
        // already have stopped on its own.
        this.stopTicker();
        if (this.isStarted()) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
        }
        this.screen.refresh();
    }

    public final void togglePlayback() {
        if (this.isStarted()) {
            this.stop();
        } else {
            this.play();
        }
    }

    /** Back to the start of the file. */
    public final void reset() {
        // setMediaTime can throw for media that cannot seek, and such a failure is ignored.
        if (this.player != null) {
            try {
                this.player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    /** Closes the player and its file and hides the panel. */
    public final void release() {
        // Cancels the ticker first, then closes the player and the stream, nulling each field so a
        // second call does nothing. The constructor calls this on failure while playing is still
        // false, so the menu is rebuilt only when the panel was shown.
        this.stopTicker();
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            }
            this.stream = null;
        }
        if (this.playing) {
            this.playing = false;
            this.page.buildMenuItems();
        }
    }

    /**
     * The field is nulled after cancel so that play can schedule a fresh timer, since a cancelled
     * Timer cannot take new tasks.
     */
    private void stopTicker() {
        if (this.ticker != null) {
            this.ticker.cancel();
            this.ticker = null;
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // The ticker stops on end, stop or error, but every event still repaints so the play/pause
        // icon follows the player state.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.ERROR.equals(event)) {
            this.stopTicker();
        }
        this.screen.refresh();
    }

    /**
     * Splits microseconds into minutes and zero-padded seconds: 125,000,000 µs is 125 s, which
     * gives "2:05". Minutes are not folded into hours, so 3725 s gives "62:05".
     */
    private static String clock(long microseconds) {
        long seconds = microseconds / 1000000L;
        long rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }

    public final void paint(Graphics graphics) {
        Rect area = this.screen.getBounds();
        Font font = Fonts.getFont();
        int lineHeight = font.getHeight();
        // The panel is inset 12 px on each side and is two text lines plus 30 px tall. It is
        // centred vertically in the space above the bar, and its top stays at area.y when the
        // space is too small.
        int width = area.width - 24;
        int height = lineHeight * 2 + 30;
        int x = area.x + 12;
        int y = area.y + Math.max(0, (area.height - DrawUtils.barHeight - height) / 2);
        graphics.setColor(Fonts.colors[62]);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(Fonts.colors[48]);
        DrawUtils.drawOutline(x, y, width, height, graphics);

        // The clip is saved and narrowed to the panel's inner width, so a long file name is cut at
        // the panel edge, and then the old clip is put back.
        Rect clip = FileUtils.getClip(graphics);
        graphics.clipRect(x + 6, y, width - 12, height);
        graphics.setFont(font);
        graphics.setColor(Fonts.colors[63]);
        graphics.drawString(this.name, x + 8, y + 6, Graphics.TOP | Graphics.LEFT);
        FileUtils.restoreClip(clip, graphics);

        int rowY = y + 10 + lineHeight;
        int iconSize = lineHeight - 4;
        // Two bars each a third of the icon wide mean the player is running, and a right-pointing
        // triangle means it is not.
        if (this.isStarted()) {
            graphics.fillRect(x + 8, rowY + 2, iconSize / 3, iconSize);
            graphics.fillRect(x + 8 + iconSize * 2 / 3, rowY + 2, iconSize / 3, iconSize);
        } else {
            graphics.fillTriangle(x + 8, rowY + 2, x + 8, rowY + 2 + iconSize, x + 8 + iconSize,
                    rowY + 2 + iconSize / 2);
        }
        long time = this.player == null ? 0L : this.player.getMediaTime();
        // getDuration returns Player.TIME_UNKNOWN when the length is not known. That value is
        // negative, so only the elapsed time is shown then.
        long duration = this.player == null ? Player.TIME_UNKNOWN : this.player.getDuration();
        String text = clock(Math.max(0L, time));
        if (duration > 0L) {
            text = text + " / " + clock(duration);
        }
        graphics.drawString(text, x + 14 + iconSize, rowY, Graphics.TOP | Graphics.LEFT);

        int barY = y + height - 10;
        int barWidth = width - 16;
        graphics.setColor(Fonts.colors[18]);
        graphics.fillRect(x + 8, barY, barWidth, 4);
        // The filled width is barWidth scaled by time/duration, worked out in long arithmetic: a
        // 200 px bar at 30 s of 120 s gives 50 px. min() keeps the fill inside the bar if the time
        // passes the duration.
        if (duration > 0L && time > 0L) {
            graphics.setColor(Fonts.colors[64]);
            int done = (int) (barWidth * Math.min(time, duration) / duration);
            graphics.fillRect(x + 8, barY, done, 4);
        }
    }
}
