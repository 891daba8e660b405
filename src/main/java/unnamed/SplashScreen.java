/*
 * Shows a startup screen in one of three modes. Mode 0 shows a configured logo or text branding
 * for a minimum time, while modes 1 and 2 report a network check. The first paint does the
 * one-time setup and starts a SplashWorker thread; each later paint picks a status label and draws
 * it. finishLoading holds its caller until the display time has passed, and buildMenuItems offers
 * soft keys only in mode 1. In mode 2 paint returns control to the host through resumeStartup once
 * the check ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseView {
    int mode;
    private BrowserController host;
    private int backgroundColor = 11366;
    int tickCount;
    boolean loading;
    private long startTime;
    private int displayDuration;
    private Image logoImage;
    private String statusText = "";
    private boolean initialized;
    private Renderer networkManager;
    private boolean networkReady;
    /**
     * Time in milliseconds, 120000 ms being two minutes, that a network check may run before it
     * counts as failed.
     */
    private long networkTimeout = 120000L;
    private long checkStartTime;
    public SplashScreen(BrowserController hostController, int mode) {
        super(hostController.midletHost);
        this.mode = mode;
        this.host = hostController;
        this.networkManager = hostController.renderer;
     
    }

    /**
     * The first call starts the clock and returns false; later calls return true once more than
     * networkTimeout has passed. Both paint and buildMenuItems call it, so whichever runs first
     * opens the window.
     */
    private boolean isTimedOut() {
        long crtTime = System.currentTimeMillis();
        if (checkStartTime < 1) {
            checkStartTime = crtTime;
            return false;
        }

        if (checkStartTime + networkTimeout < crtTime) {
            return true;
        }

        return false;
    }

    protected final void paint(Graphics gc) {
        if (!this.initialized) {
            if (this.startTime == 0L) {
                this.startTime = System.currentTimeMillis();
            }

            this.initialized = true;
            // Network modes turn the renderer off and stop its own checking before waiting on the
            // connection state.
            if (this.mode != 0) {
                Renderer.setEnabled(false);
                this.networkManager.setChecking(false);
            }

            if (1 == this.mode) {
                this.statusText = Strings.get("qtj_network_checking");
            } else if (2 == this.mode) {
                this.statusText = Strings.get("qtj_network_init");
            } else {
                this.statusText = Strings.get("splash_loading");
                Config.loadSplashScreen();
                byte[] logoData = Config.splashData;

                if (Config.splashInfo != null) {
                    // Duration is configured in seconds and kept in milliseconds, so 3 becomes
                    // 3000; without configuration it is 2000 ms.
                    this.displayDuration = Config.splashInfo.durationSeconds;
                    this.displayDuration *= 1000;
                } else {
                    this.displayDuration = 2000;
                }

                Config.release();
                if (logoData != null) {
                    try {
                        this.logoImage = Image.createImage(logoData, 0, logoData.length);
                        // the logo's top-left pixel becomes the background colour
                        int[] fetchedColors = new int[2];
                        // Reads only the top-left pixel, so the fill around the centred logo
                        // matches its edge; a decoding failure drops the logo and falls back to
                        // the text layout.
                        this.logoImage.getRGB(fetchedColors, 0, 1, 0, 0, 1, 1);
                        this.backgroundColor = fetchedColors[0];
                    } catch (Exception e) {
                        this.logoImage = null;
                    }
                }
            }

            this.loading = true;
            new Thread(new SplashWorker(this)).start();
        }

        String label = this.statusText;
        // A connected renderer, an unavailable one or a timed-out check ends the check and sets
        // networkReady. Otherwise the status text gets tickCount % 4 dots, so 5 gives one dot and
        // 4 gives none.
        if (this.mode != 0 && Renderer.isConnected()) {
            label = Strings.get("qtj_network_ok");
            this.networkReady = true;
        } else if (this.mode != 0 && (!Renderer.isAvailable() || this.isTimedOut())) {
            label = Strings.get("qtj_network_unavailable");
            this.networkReady = true;
        } else {
            switch (this.tickCount % 4) {
                case 1:
                    label = this.statusText + ".";
                    break;
                case 2:
                    label = this.statusText + "..";
                    break;
                case 3:
                    label = this.statusText + "...";
            }
        }

        int width = this.screen.getBounds().width;
        int height = this.screen.getBounds().height;
        gc.setColor(this.backgroundColor);
        gc.fillRect(this.screen.getBounds().x, this.screen.getBounds().y, width, height);
        if (this.logoImage != null) {
            gc.drawImage(this.logoImage, this.viewport.width / 2, this.viewport.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Centres the title and subtitle block vertically: with height 320 and font heights 20
            // and 16, titleY is 142.
            int titleY = (height - Fonts.subtitleFont.getHeight()
                    - Fonts.titleFont.getHeight())
                    / 2;
            gc.setColor(16777215);
            gc.setFont( Fonts.titleFont);
            gc.drawString("iBrowser", (width -  Fonts.titleFont.stringWidth("iBrowser")) / 2,
                    titleY, Graphics.TOP | Graphics.LEFT);
            gc.setColor(3577558);
            gc.setFont( Fonts.subtitleFont);
            String versionString = "V2.8 for Java";
            gc.drawString(versionString, (width - Fonts.subtitleFont
                            .stringWidth(versionString)) / 2,
                    titleY +  Fonts.titleFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            gc.setFont( Fonts.textFont);
            gc.setColor(16777215);
            gc.drawString(label, (width - Fonts.textFont
                            .stringWidth(this.statusText)) / 2,
                    height - 2 *  Fonts.smallFont.getHeight() - 14
                            -  Fonts.textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            gc.setColor(1657215);
            gc.setFont( Fonts.smallFont);
            // The two small-font lines sit at the bottom, 8 pixels above two line heights, and the
            // status label ends 6 pixels above them.
            int copyrightY = height - 2 *  Fonts.smallFont.getHeight() - 8;
            gc.drawString("© 2006-12 Sample Media Co.", (width - Fonts.smallFont
                            .stringWidth("© 2006-12 Sample Media Co."))
                            / 2, copyrightY, Graphics.TOP | Graphics.LEFT);
            gc.drawString("All Rights Reserved.", (width - Fonts.smallFont
                            .stringWidth("All Rights Reserved."))
                            / 2,
                    copyrightY + Fonts.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Mode 2 never loads a logo, so it always reaches this branch; once the check has
            // ended it pauses 500 ms in this paint call before the host resumes startup.
            if (2 == this.mode && this.networkReady) {
                try {
                    Thread.sleep(500L);
                } catch ( InterruptedException e) {
                }

                this.host.resumeStartup();
            }
        }

    }

    /**
     * Ids 103 and 104 are the OK and cancel soft keys built in buildMenuItems; both only refresh
     * and flush the screen.
     */
    public final void handleCommand(int id, int index) {
        switch (id) {
            case 103:
            case 104:
                this.screen.refresh();
                this.screen.flushDisplay();
            default:
        }
    }

	@Override
	protected final void handleEvent(InputEvent evt) {
	}

	@Override
	protected final void handleAltEvent(InputEvent evt) {
	}

	@Override
	protected final void onDismiss() {
	}

    /**
     * Sleeps for whatever is left of displayDuration since startTime: with 2000 ms and 500 ms
     * elapsed it sleeps 1500 ms, and with nothing left it returns at once. Passing keepAlive as
     * true leaves loading set.
     */
    public final void finishLoading(boolean keepAlive) {
        long waitTime;
        if ((waitTime = (long) this.displayDuration + this.startTime
                - System.currentTimeMillis()) > 0L
                && System.currentTimeMillis() - this.startTime <= (long) this.displayDuration) {
            try {
                Thread.sleep(waitTime);
            } catch ( InterruptedException e) {
            }
        }

        if (!keepAlive) {
            this.loading = false;
        }

    }

    protected final void buildMenuItems() {
        // Only mode 1 has soft keys: cancel while the check runs, then OK once it connects, fails
        // or times out.
        if (1 != this.mode) {
            this.leftSoftKey = null;
            this.rightSoftKey = null;
        } else if (Renderer.isConnected() || !Renderer.isAvailable()
                || this.isTimedOut()) {
            this.leftSoftKey = new MenuItem(Strings
                    .get("qtj_game_ok"), 103, this, 0);
            this.rightSoftKey = null;
        } else {
            this.leftSoftKey = null;
            this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"),
                    104, this, 0);
        }

    }

    protected final void paintBottomBar(Graphics graphics) {
        graphics.setFont( Fonts.smallFont);
        graphics.setColor(16777215);
        int barY = this.viewport.y + this.viewport.height - DrawUtils.barHeight;
        // Centres the labels vertically in the bar: a 20 pixel bar and a 14 pixel font give an
        // offset of 3.
        int textOffsetY = (DrawUtils.barHeight -  Fonts.smallFont.getHeight())
                / 2;
        String leftLabel = this.leftSoftKey == null ? null
                : this.leftSoftKey.label;
        String rightLabel = this.rightSoftKey == null ? null
                : this.rightSoftKey.label;
        if (leftLabel != null && leftLabel.length() > 0) {
            Fonts.drawLabel(leftLabel, 2, barY + textOffsetY,Graphics.TOP | Graphics.LEFT, graphics);
        }

        if (rightLabel != null && rightLabel.length() > 0) {
            Fonts.drawLabel(rightLabel, this.viewport.width - 2, barY
                    + textOffsetY, Graphics.TOP | Graphics.RIGHT, graphics);
        }

    }

 
}
