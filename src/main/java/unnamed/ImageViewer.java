/*
 * Shows one image over the page area above the soft-key bar. fit makes a scaled copy that keeps
 * the aspect ratio when the image is too big and not zoomed, and it clamps the pan offsets to the
 * image. When zoomed, paint draws the original shifted by panX and panY. handleEvent sends soft
 * keys and bar taps to the page and everything else to an open dialog. Without a dialog, FIRE
 * toggles zoom, and arrow keys or drags pan through relayout, which refits and repaints.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image over the page, above the soft-key bar: scaled down to fit, or at full size when
 * zoomed, where the arrow keys or a drag move it. A message box set in dialog is shown on top and
 * takes the keys.
 */
public final class ImageViewer {
    public MessageBox dialog;
    public Image image;
    public boolean visible;
    public boolean zoomed;
    private final BrowserPage page;
    private final Screen screen;
    /**
     * The scaled copy, or the image itself when it fits; null until fit runs, and left null while
     * zoomed on an image larger than the area.
     */
    private Image fitted;
    /**
     * The top-left corner of the visible window inside the full-size image.
     */
    private int panX;
    private int panY;
    /**
     * The last pointer position, so each drag moves by the difference from the previous event.
     */
    private int dragX;
    private int dragY;

    public ImageViewer(BrowserPage page, BrowserController controller) {
        this.page = page;
        this.screen = Screen.getInstance();
    }

    private int areaHeight() {
        // The image area is the screen height minus the soft-key bar.
        return this.screen.getBounds().height - DrawUtils.barHeight;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            this.fit();
        }
        this.page.buildMenuItems();
        this.screen.refresh();
    }

    public final void close() {
        this.visible = false;
        // fitted must be cleared too, because paint refits only when fitted is null and would
        // otherwise draw the previous copy.
        this.image = null;
        this.fitted = null;
        this.dialog = null;
        this.page.buildMenuItems();
    }

    public final void toggleZoom() {
        this.zoomed = !this.zoomed;
        if (this.image != null) {
            // Zooming centres the view; for example, an image 400 wide on a 240-wide screen gives
            // panX 80. Math.max gives 0 for an image narrower than the screen.
            this.panX = Math.max(0, (this.image.getWidth() - this.screen.getBounds().width) / 2);
            this.panY = Math.max(0, (this.image.getHeight() - this.areaHeight()) / 2);
        }
    }

    /** Fits the image to the screen again and keeps the zoomed view inside the image. */
    public final void relayout() {
        this.fit();
        this.screen.refresh();
    }

    private void fit() {
        this.fitted = null;
        if (this.image == null) {
            return;
        }
        int width = this.screen.getBounds().width;
        int height = this.areaHeight();
        int imageWidth = this.image.getWidth();
        int imageHeight = this.image.getHeight();
        // min is applied before max, so an image smaller than the area gets 0; for an image 400
        // wide on a 240-wide screen, panX stays in 0..160.
        this.panX = Math.max(0, Math.min(this.panX, imageWidth - width));
        this.panY = Math.max(0, Math.min(this.panY, imageHeight - height));
        // An image that already fits is used as it is, without scaling.
        if (imageWidth <= width && imageHeight <= height) {
            this.fitted = this.image;
        } else if (!this.zoomed && width > 0 && height > 0) {
            int fitWidth = width;
            int fitHeight = imageHeight * width / imageWidth;
            if (fitHeight > height) {
                fitHeight = height;
                fitWidth = imageWidth * height / imageHeight;
            }
            // Math.max keeps each size at least 1 when integer division yields 0 for a very thin
            // image.
            this.fitted = scale(this.image, Math.max(1, fitWidth), Math.max(1, fitHeight));
        }
    }

    private static Image scale(Image source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] row = new int[sourceWidth];
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Nearest-neighbour scaling: each output row copies one source row and each output
            // pixel copies one source column; when halving 480 to 240, output x 10 reads source x
            // 20.
            source.getRGB(row, 0, sourceWidth, 0, y * sourceHeight / height, sourceWidth, 1);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = row[x * sourceWidth / width];
            }
        }
        // The true argument keeps the alpha channel, so transparent pixels stay transparent.
        return Image.createRGBImage(pixels, width, height, true);
    }

    public final void paint(Graphics graphics) {
        Rect area = this.screen.getBounds();
        int height = this.areaHeight();
        graphics.setColor(Fonts.colors[56]);
        graphics.fillRect(area.x, area.y, area.width, height);
        if (this.image != null) {
            // The image field can be assigned directly, so the scaled copy is made here when it is
            // missing.
            if (this.fitted == null && !this.zoomed) {
                this.fit();
            }
            if (!this.zoomed && this.fitted != null) {
                graphics.drawImage(this.fitted, area.x + area.width / 2, area.y + height / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // The clip is saved and narrowed so the image cannot draw over the soft-key bar,
                // then restored for the painting that follows.
                Rect clip = FileUtils.getClip(graphics);
                graphics.clipRect(area.x, area.y, area.width, height);
                // A side smaller than the area is centred, and a larger side is shifted left or up
                // by the pan offset.
                int x = this.image.getWidth() <= area.width
                        ? (area.width - this.image.getWidth()) / 2 : -this.panX;
                int y = this.image.getHeight() <= height
                        ? (height - this.image.getHeight()) / 2 : -this.panY;
                graphics.drawImage(this.image, area.x + x, area.y + y,
                        Graphics.TOP | Graphics.LEFT);
                FileUtils.restoreClip(clip, graphics);
            }
        }
        if (this.dialog != null) {
            // The dialog is painted last, so it appears above the image.
            this.dialog.paint(area.height - DrawUtils.bottomMargin, graphics);
        }
    }

    private void pan(int dx, int dy) {
        this.panX += dx;
        this.panY += dy;
        this.relayout();
    }

    /** Soft keys and taps on the soft-key bar are left to the page (false). */
    public final boolean handleEvent(InputEvent event) {
        int type = event.getType();
        // For key events, event.x carries the key code and event.y the game action, as read below.
        if (type == InputEvent.KEY_PRESSED && this.screen.isSoftKey(event.x)) {
            return false;
        }
        // Taps at or below the top of the soft-key bar go to the page.
        if (type >= InputEvent.POINTER_PRESSED && event.y >= this.areaHeight()) {
            return false;
        }
        // An open dialog takes every remaining event, so the image does not move behind it.
        if (this.dialog != null) {
            this.dialog.handleEvent(event);
            return true;
        }
        // Each arrow press pans by a quarter of the area; for example, 60 px on a 240-wide screen.
        int stepX = this.screen.getBounds().width / 4;
        int stepY = this.areaHeight() / 4;
        switch (type) {
            case InputEvent.KEY_PRESSED: {
                int action = event.y;
                if (action == Canvas.FIRE) {
                    this.toggleZoom();
                    this.relayout();
                } else if (!this.zoomed) {
                    return false;
                } else if (action == Canvas.UP) {
                    this.pan(0, -stepY);
                } else if (action == Canvas.DOWN) {
                    this.pan(0, stepY);
                } else if (action == Canvas.LEFT) {
                    this.pan(-stepX, 0);
                } else if (action == Canvas.RIGHT) {
                    this.pan(stepX, 0);
                } else {
                    return false;
                }
                return true;
            }
            case InputEvent.POINTER_PRESSED:
                this.dragX = event.x;
                this.dragY = event.y;
                return true;
            case InputEvent.POINTER_DRAGGED:
                if (this.zoomed) {
                    // The image follows the finger: dragging 20 px left raises panX by 20, and
                    // relayout clamps the result.
                    this.pan(this.dragX - event.x, this.dragY - event.y);
                }
                // Updated even when not zoomed, so the next delta is measured from this event.
                this.dragX = event.x;
                this.dragY = event.y;
                return true;
            case InputEvent.POINTER_RELEASED:
                return true;
            default:
                return false;
        }
    }
}
