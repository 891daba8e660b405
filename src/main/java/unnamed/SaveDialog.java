/*
 * A full-screen save dialog: the user picks a file name and a target folder, and the chosen item
 * either writes bytes straight to a file connection or hands a DownloadTask to the browser
 * controller. The constructor collects folder roots from system properties, restores the last
 * folder, derives the file name and whether an open button is offered, then lays out every
 * rectangle. paint draws the content shifted up by scrollOffset rows, handleEvent moves focusIndex
 * (0 name, 1 path, 2 open, 3 save, 4 cancel, 5 tip marker), and performAction runs the item at
 * that index. currentPath holds either a display name, which rootPaths maps to a real directory,
 * or a path used as it is. While a message box is set, it receives all input and is drawn over the
 * dialog.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SaveDialog extends BaseWidget implements CommandListener, InputHandler {

	// folder stuff
	private static String savedPagePath = "";
	/**
	 * Static, so a later dialog reopens in the folder of the last non-page save; savedPagePath
	 * plays the same role for saveMode 4.
	 */
	private static String lastSavedPath = "";
	/**
	 * Number of focus stops used for wrap-around arithmetic; focus indexes run from 0 to 5.
	 */
	private int pathIndexLimit = 6;
	private int focusIndex = 0;
	/**
	 * Item to act on when the pointer is released; -1 matches no case in performAction, so the
	 * release triggers nothing.
	 */
	private int previousFocus;
	private String saveLabel = "";
	/**
	 * 4 saves a page, 5 writes Config.getScreenshot bytes, 6 has no data; 2 and 3 only change the
	 * title label, and other values fetch sourceUrl.
	 */
	public byte saveMode = 1;
	public String fileName;
	/**
	 * Decides whether the open button is drawn and whether focus movement visits index 2.
	 */
	private boolean isInstallable = false;

	public String sourceUrl;
	public long contentLength;
	private boolean finished = false;
	/**
	 * Either a key of rootPaths, such as a folder display name, or a path used directly by
	 * writeFile and startDownload.
	 */
	private static String currentPath;

	public boolean folderListOpen = false;
	// display name of a folder mapped to its path
	private Hashtable rootPaths = new Hashtable();
	// folder names shown in the drop down list
	private String[] pathList = null;
	/**
	 * Set only when drawFolderList runs, so it stays null until the list has been painted once;
	 * pointer handling checks for that.
	 */
	private Rect folderPopupRect;
	private static int fontHeight = Fonts.getFont().getHeight();
	/**
	 * Height of one popup row; a tap's offset from the popup top divided by this gives the folder
	 * row.
	 */
	private static int itemHeight = fontHeight + 4;
	private int folderIndex = 0;

	private static Command backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 2);
	private static Command okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);

	// UI items rectangle
	private Rect nameRect = new Rect();
	private Rect pathRect = new Rect();
	private Rect openRect = new Rect();
	private Rect saveRect = new Rect();
	private Rect cancelRect = new Rect();

	/**
	 * Bounds of the hereLabel word inside the wrapped tips text; it is the focus target 5.
	 */
	private Rect markerRect = new Rect();

	public MessageBox dialog;
	private boolean dragging = false;
	private int dragStartY;
	/**
	 * These y values are in unscrolled content coordinates; paint compares them against the
	 * visible range.
	 */
	private int nameY = 0;
	private int pathY = 0;
	private int buttonsY = 0;

	/**
	 * All three count rows of lineHeight + 3 pixels; scrollOffset stays between 0 and totalRows -
	 * visibleRows.
	 */
	private int visibleRows;
	private int totalRows;
	private int scrollOffset;

	private Vector lines;
	private BrowserController browser;

	private byte[] fileData = null;

	/** request headers of the download, if any */
	public Hashtable requestHeaders;

	/** index of the tab serialized when saving a page */
	public int resourceIndex = -1;

	/**
	 * Index of the wrapped tips line that contains hereLabel; 0 when none does.
	 */
	private int matchLine = 0;

	private String hereLabel = Strings.get("qtj_here");

	/**
	 * Fallback text searched for the marker x position when no wrapped line contains hereLabel
	 * past its first character.
	 */
	private String phoneLimitText = "2." + Strings.get("qtj_phone_limit");

	private int lineHeight = Config.getFont(Config.fontId).getHeight();

	/**
	 * Holds the extension, such as ".jpg", while only the base name is edited in the TextBox;
	 * commandAction appends it back and empties it.
	 */
	private StringBuffer editBuffer = new StringBuffer();

	public static String generalSettingUrl = null;
	public boolean settingsRequested = false;
	/**
	 * Stays -1 for page saves; the value 17 switches the open button label to install.
	 */
	private int fileType = -1;

	public SaveDialog(byte saveType, ActionHandler parentScreen, String suggestedName, String url, BrowserController browser) {
		saveMode = saveType;
		this.browser = browser;
		sourceUrl = url;

		// setup paths
		loadRoots();

		// Preference 524316 holds the last folder as chars; it overrides the default that
		// loadRoots just set.
		char[] path;
		if ((path = Preferences.getInstance().getChars(524316)) != null && path.length > 0) {
			try {
				currentPath = new String(path);
			} catch (Exception e) {
			}
		}

		if (currentPath == null) {
			currentPath = FileUtils.getDefaultDirectory();
			if (currentPath == null) {
				currentPath = "";
			}
		}
		// A page save prefers the page folder; any other save prefers the last save folder; both
		// are kept only for the running session.
		if (saveMode == 4 && SaveDialog.savedPagePath.equals("") == false) {
			currentPath = SaveDialog.savedPagePath;
		} else if (SaveDialog.lastSavedPath.equals("") == false) {
			currentPath = SaveDialog.lastSavedPath;
		}

		initFileName( suggestedName,
			FileUtils.getFileName(UrlUtils.normalize(sourceUrl, true)));

		saveLabel = Strings.get("qtj_save");
		if (saveMode == 2) {
			saveLabel = saveLabel + " " + Strings.get("qtj_ibg_file");
		} else if (saveMode == 3) {
			saveLabel = saveLabel + " " + Strings.get("qtj_ibg_full_image");
		} else if (saveMode == 4) {
			saveLabel = " " + Strings.get("qtj_save_page");
		}

		// Bounds cover the whole screen; the height comes from the displayable rather than the
		// screen bounds.
		pathIndexLimit = 6;

		super.bounds = new Rect(super.screen.getBounds());
		super.bounds.height = ((Displayable) super.screen).getHeight();

		// Rows that fit between the margins, e.g. height 320 with margins 30 and 30 and font
		// height 17 gives 260 / 20 = 13 rows.
		visibleRows = (super.bounds.height - DrawUtils.bottomMargin - DrawUtils.topMargin)
			/ (Config.getFont(Config.fontId).getHeight()+3);
		// isInstallable was set by initFileName just above, and page saves leave it false, so they
		// start on save.
		if (isInstallable)
			focusIndex = 2;
		else
			focusIndex = 3;

		super.bounds.x = 0;
		// Since height equals the screen height, this places the dialog at y 0.
		super.bounds.y = ((Displayable) super.screen).getHeight() - super.bounds.height;

		layout();
	}

	/**
	 * Fills rootPaths with display names mapped to the music, photos, videos and tones folders
	 * reported by system properties, plus phone and other, then builds the popup order in
	 * pathList.
	 */
	private void loadRoots() {
		int current = -1;

		// populate paths
		currentPath = FileUtils.getDefaultDirectory();

		String extraDir = System.getProperty("fileconn.dir.music");
		if (extraDir != null && extraDir.trim().equals("") == false) {
			rootPaths.put(Strings.get("qtj_download_music"), new String(extraDir));

			if (extraDir.equals(currentPath)) {
				current = 0;
				currentPath = Strings.get("qtj_download_music");
			}
		}

		extraDir = System.getProperty("fileconn.dir.photos");
		if (extraDir != null && extraDir.trim().equals("") == false) {
			rootPaths.put(Strings.get("qtj_download_photos"), new String(extraDir));
			if (current == -1 && extraDir.equals(currentPath)) {
				current = 1;
				currentPath = Strings.get("qtj_download_photos");
			}
		}

		extraDir = System.getProperty("fileconn.dir.videos");
		if (extraDir != null && extraDir.trim().equals("") == false) {
			rootPaths.put(Strings.get("qtj_download_videos"), new String(extraDir));
			if (current == -1 && extraDir.equals(currentPath)) {
				current = 2;
				currentPath = Strings.get("qtj_download_videos");
			}
		}

		extraDir = System.getProperty("fileconn.dir.tones");
		if (extraDir != null && extraDir.trim().equals("") == false) {
			rootPaths.put(Strings.get("qtj_download_tones"), new String(extraDir));
			if (current == -1 && extraDir.equals(currentPath)) {
				current = 3;
				currentPath = Strings.get("qtj_download_tones");
			}
		}

		if (currentPath == null) {
			currentPath = "";
		}
		// The other entry maps to itself; choosing it opens a directory browser instead of setting
		// a path.
		rootPaths.put(Strings.get("qtj_other"), Strings.get("qtj_other"));
		rootPaths.put(Strings.get("qtj_phone_path"), FileUtils.getDefaultDirectory());
		int i = 0;
		// Two spare slots leave null entries at the end, which key navigation treats as the end of
		// the list; e.g. music and photos present give 4 map entries and the array phone, music,
		// photos, other, null, null, where the middle order follows Hashtable enumeration.
		pathList = new String[rootPaths.size()  + 2];
		pathList[i++] = Strings.get("qtj_phone_path");
		// The memory card name, when present as a key, is listed directly after the phone entry.
		if (rootPaths.containsKey(Strings.get("qtj_memorycard_path"))) {
			pathList[i++] = Strings.get("qtj_memorycard_path");
		}
		Enumeration en = rootPaths.keys();
		while (en.hasMoreElements()) {
			String item = (String) en.nextElement();
			if ((item.equals(Strings.get("qtj_other"))
				|| item.equals(Strings.get("qtj_phone_path"))
				|| item.equals(Strings.get("qtj_memorycard_path"))) == false) {
				pathList[i++] = item;
			}
		}
		pathList[i] = Strings.get("qtj_other");
	}

	/**
	 * Stacks the name title, name field, path title, path field, button rows and the tips text
	 * downward from the top margin, then finds where the hereLabel marker falls in the wrapped
	 * text.
	 */
	private void layout() {
		Font font = Fonts.getFont();
		int y = super.bounds.y + 2 + DrawUtils.topMargin;
		nameY = y;
		y += font.getHeight() + 3;
		nameRect.x = 3;
		nameRect.width = super.bounds.width - 9;
		nameRect.y = y;
		nameRect.height = font.getHeight() + 3;
		y += font.getHeight() + 3;
		pathY = y;
		y += (font.getHeight() + 3);
		pathRect.x = 3;
		pathRect.width = super.bounds.width - 9;
		pathRect.y = y;
		pathRect.height = font.getHeight() + 3;
		y += 3;

		String label;
		y += font.getHeight() + 3;
		openRect.x = 3;
		openRect.y = y;
		int buttonRows = 1;
		// Without an open button openRect keeps width 0, so placeButtons puts the save button at x
		// 3 on the same row.
		if (isInstallable == false) {
			label = Strings.get("qtj_save");
		} else {
			label = Strings.get("qtj_save");
			openRect.width = font.stringWidth(Strings.get("qtj_mi_open")) + 6;
			openRect.height = font.getHeight() + 3;
		}
		saveRect.width = font.stringWidth(label) + 6;
		saveRect.height = font.getHeight() + 3;
		// if there is a 'open' button then place relative to it
		placeButtons(openRect, saveRect);
		cancelRect.width = font.stringWidth(Strings.get("qtj_game_cancel")) + 6;
		cancelRect.height = font.getHeight() + 3;
		// Cancel goes right of save when it fits, e.g. width 240, save at x 3 with width 40 gives
		// x 58, and a 50 pixel cancel ends at 108, which is under 237, so it stays on the row.
		boolean gap = placeButtons(saveRect, cancelRect);
		if (gap) {
			// the cancel button moved to the next row
			y += (cancelRect.height + 3);
			buttonRows++;
		}
		// buttonsY is where the tips text starts, one row below the last button row.
		buttonsY = y + font.getHeight() + 3;

		StringBuffer textBuffer = new StringBuffer();
		if (isInstallable) {
			Strings.get("qtj_install");
		} else {
			Strings.get("qtj_mi_open");
		}
		textBuffer.append(Strings.get("qtj_tips"));
		int line = 1;

		if (isInstallable) {
			textBuffer.append(line).append(".").append(Strings.get("qtj_download_and"));
			line++;
		}

		textBuffer.append(line).append(".").append(Strings.get("qtj_download_and_save"));
		line++;

		textBuffer.append(line).append(".").append(Strings.get("qtj_phone_limit"));
		line++;

		textBuffer.append(line).append(".").append(Strings.get("qtj_sure_notroot"));
		// Wraps with a 3 pixel margin on each side; each element of lines is a char array.
		lines = FileUtils.wrapText(textBuffer.toString(), font, super.bounds.width - 2 * 3, -1);
		String lineText;
		String hereLine = phoneLimitText;
		matchLine = 0;
		for (int i = 0; i < lines.size(); i++) {
			lineText = String.valueOf(((char[]) lines.elementAt(i)));

			// Only a match after the first character counts, so the marker's x offset is measured
			// from text to its left.
			if (lineText.indexOf(hereLabel) > 0) {
				matchLine = i;
				hereLine = lineText;
				break;
			}
		}
		// The marker sits on the matching line, with x equal to the width of the text before
		// hereLabel plus the 3 pixel margin.
		markerRect.y = buttonsY + matchLine * (lineHeight + 3);
		markerRect.x = Fonts.getFont().stringWidth(hereLine.substring(0, hereLine.indexOf(hereLabel))) + 3;
		markerRect.width = Fonts.getFont().stringWidth(hereLabel);
		markerRect.height = lineHeight;
		// totalRows is the count of the button rows plus 4 lines of 'spacing' and the lines in the text
		totalRows = buttonRows + 4 + lines.size();
	}

	/**
	 * Places second 15 pixels right of first, or at the start of the next row when it would pass
	 * the right margin; returns true when it wrapped. A first rect of width 0 places second at x
	 * 3.
	 */
	private boolean placeButtons(Rect first, Rect second) {

		boolean gap = false;
		int nx = 3;
		if (first.width != 0) {
			nx = first.x + first.width + 15;
		}
		if (nx + second.width > super.bounds.width - 3) {
			// put on next row
			gap = true;
			second.x = 3;
			second.y = first.y + first.height + 3;
		} else {
			second.y = first.y;
			second.x = nx;
		}
		return gap;
	}

	protected final void paint(Graphics graphics) {

		// clear background
		graphics.setColor(Theme.getInstance().getBackgroundColor());
		graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

		Font font = Fonts.getFont();
		graphics.setFont(Fonts.getFont());

		DrawUtils.drawTitle(saveLabel, super.bounds.x, super.bounds.y, super.bounds.width,
			DrawUtils.titleColor, graphics);

		// Scroll offset in pixels; drawing is translated up by it and each item is skipped unless
		// it overlaps the visible range top to bottom.
		int translate = this.scrollOffset * (lineHeight + 3);

		Rect clip = FileUtils.getClip(graphics);
		// Limits drawing to the area between the top and bottom margins so scrolled content does
		// not cover the title or bottom bar.
		graphics.clipRect(super.bounds.x, super.bounds.y + DrawUtils.topMargin,
			super.bounds.width, super.bounds.height-DrawUtils.topMargin-DrawUtils.bottomMargin);

		// scrolling with "clip"
		graphics.translate(0, -translate);
		int top = super.bounds.y + translate;
		int bottom = super.bounds.y + translate + super.bounds.height - DrawUtils.bottomMargin;

		// "Download Filename" title
		if (nameY + lineHeight > top && nameY < bottom) {
			graphics.setColor(Fonts.colors[1]);
			graphics.drawString(Strings.get("qtj_download_filename"),
				3, nameY, Graphics.TOP | Graphics.LEFT);
		}
		// file name field
		if (nameRect.y + nameRect.height > top && nameRect.y < bottom) {
			DrawUtils.drawText(fileName, null, font, 3, nameRect.y, nameRect.width,
				nameRect.height, 0, false, true, true, false, graphics);
			if (focusIndex == 0) {
				DrawUtils.drawFocus(3, nameRect.y, nameRect.width, nameRect.height, graphics);
			}
		}
		// "Download Path" title
		if (pathY + lineHeight > top && pathY < bottom) {
			graphics.setColor(Fonts.colors[1]);
			graphics.drawString(Strings.get("qtj_download_path"),
				3, pathY, Graphics.TOP | Graphics.LEFT);
		}
		// path drop down list
		if (pathRect.y + pathRect.height > top && pathRect.y < bottom) {
			String pathToDrawText = currentPath;
			// Strips the seven characters of the file scheme prefix before showing the path.
			if (currentPath.startsWith("file://")) {
				pathToDrawText = currentPath.substring(7);
			}
			DrawUtils.drawText(pathToDrawText, null, font, 3, pathRect.y, pathRect.width,
				pathRect.height, 0, false, true, true, false, graphics);
			if (focusIndex == 1) {
				DrawUtils.drawFocus(3, pathRect.y, pathRect.width, nameRect.height, graphics);
			}
		}

		// arrow of drop down list
		int ax = pathRect.x + pathRect.width - 18;
		int ay = pathRect.y + 9;
		graphics.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 4);

		// draw open,save buttons
		if (openRect.y + openRect.height > top && openRect.y < bottom) {
			String label;
			// The open or install button appears only for non-page saves whose file is
			// installable.
			if (saveMode != 4) {
				if (isInstallable) {
					label = Strings.get(
						fileType == 17
						? "qtj_mi_install" : "qtj_mi_open");
					DrawUtils.drawButton(focusIndex == 2, openRect.x, openRect.y, openRect.width,
						openRect.height, label, graphics);
				}
				label = Strings.get("qtj_save");
			} else {
				label = Strings.get("qtj_save");
			}
			DrawUtils.drawButton(focusIndex == 3, saveRect.x, saveRect.y, saveRect.width,
				saveRect.height, label, graphics);
			DrawUtils.drawButton(focusIndex == 4, cancelRect.x, cancelRect.y, cancelRect.width,
				cancelRect.height, Strings.get("qtj_game_cancel"), graphics);
		}

		// draw phone limit text

		if (focusIndex == 5) {
			// draw highlight
			Theme.getInstance().setHighlighted(true);
			graphics.setColor(Theme.getInstance().getColor(true, false, true, true));
			graphics.fillRect(markerRect.x, markerRect.y + 1, markerRect.width, markerRect.height - 3);
		}
		int y;
		char[] lineChars;
		graphics.setColor(Fonts.colors[1]);
		for (int i = 0; i < lines.size(); i++) {
			lineChars = (char[]) (lines.elementAt(i));
			y = buttonsY + i * (lineHeight + 3);
			if (y + lineHeight > top && y < bottom) {
				graphics.drawChars(lineChars, 0, lineChars.length, 3, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The marker word is redrawn in its own color and underlined, whether focused or not.
		graphics.setColor(Fonts.colors[87]);
		graphics.drawString(hereLabel, markerRect.x, buttonsY + matchLine * (lineHeight + 3),
			Graphics.TOP | Graphics.LEFT);
		graphics.drawLine(markerRect.x, markerRect.y + markerRect.height - 3, markerRect.x
			+ markerRect.width - 1, markerRect.y + markerRect.height - 3);

		graphics.setColor(Fonts.colors[1]);

		String leftSoftkeyText = folderListOpen ? Strings.get("qtj_mi_choose") : "";
		String rightSoftkeyText = folderListOpen ? Strings.get("qtj_game_cancel") :
			Strings.get("qtj_game_back");

		// undo scrolling and restore the clip
		graphics.translate(0, translate);
		FileUtils.restoreClip(clip, graphics);

		// scroll bar
		DrawUtils.drawScrollBar(translate, totalRows * (lineHeight + 3),
			super.bounds.width, super.bounds.y + DrawUtils.topMargin,
			super.bounds.height - DrawUtils.topMargin - DrawUtils.bottomMargin, graphics);

		// draw dialog if not null
		if (dialog != null) {
			dialog.setFocused(false);
			dialog.paint(super.screen.getBounds().height - DrawUtils.bottomMargin, graphics);
			leftSoftkeyText = Strings.get("qtj_game_ok");
			if (dialog.getKind() == BrowserController.REQUEST_SAVE) {
				rightSoftkeyText = Strings.get("qtj_game_cancel");
			} else {
				rightSoftkeyText = "";
			}
		}

		DrawUtils.drawBottomBar(super.bounds, leftSoftkeyText, rightSoftkeyText, graphics);

		// if the folder list is open then draw it
		if (folderListOpen) {
			// Draw Popup below Path
			drawFolderList(graphics);
		}
	}

	/**
	 * Always returns true, so the screen treats every event as consumed by this dialog.
	 */
	public final boolean handleEvent(InputEvent event) {

		if (dialog != null) {
			dialog.handleEvent(event);
			return true;
		}

		switch (event.getType()) {

		case InputEvent.KEY_PRESSED:

			int keyCode = event.x;

			keyCode = super.screen.getGameAction(keyCode);
			// A close key finishes the dialog, and handling still continues with the same key
			// below.
			if (super.screen.isCloseKey(event.x)) {
				finishDialog();
			}
			if (super.screen.isBackKey(event.x)) {
				super.screen.goBack();
				break;
			}

			if (keyCode == Canvas.FIRE) {

				// if folder list open then get the selection
				if (folderListOpen == true) {
					// Fire in the open list either starts a directory browser for other or makes
					// the chosen display name the current path.
					if (pathList[folderIndex].equalsIgnoreCase(Strings.get("qtj_other"))) {
						// browse for another directory
						DirectoryBrowser directoryBrowser = new DirectoryBrowser(super.screen);
						directoryBrowser.open(this, Strings.get("otj_directory_browsing"));
					} else {
						currentPath = pathList[folderIndex];
					}
					folderListOpen = false;
					refresh();
				} else {
					performAction(focusIndex);
				}
				break;

			} else if (keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT) {

				if (folderListOpen == true) {
					folderIndex++;
					// if null entry then go back to beginning
					if (pathList[folderIndex] == null) {
						folderIndex = 0;
					}
				} else {
					// At the last focus stop, down scrolls the text until the end, then wraps
					// focus to the name field at the top.
					if (focusIndex == pathIndexLimit - 1) {

						if (scrollOffset < totalRows - visibleRows) {
							scrollOffset++;
						} else {

							focusIndex = 0;
							scrollOffset = 0;

						}
					} else {

						// Without an open button, down from the path field jumps over index 2 to
						// save.
						if (isInstallable == false && focusIndex == 1) {
							focusIndex++;
						}
						focusIndex++;
					}
				}
				super.screen.refresh();
				break;

			} else if (keyCode == Canvas.UP || keyCode == Canvas.LEFT) {

				if (folderListOpen == true) {
					folderIndex--;
					if (folderIndex < 0) {
						folderIndex = pathList.length - 1;
						// if null entry then go back to end
						while (pathList[folderIndex] == null) {
							folderIndex--;
						}
					}
				} else {
					// Up scrolls back to the top first, and only then moves focus backwards, e.g.
					// from 0 to (0 + 5) % 6 = 5, or from 3 to 2 and then to 1 when there is no
					// open button.
					if (scrollOffset > 0) {
						scrollOffset--;
					} else {
						focusIndex = (focusIndex + pathIndexLimit - 1) % pathIndexLimit;
						if (isInstallable == false && focusIndex == 2) {
							focusIndex--;
						}
					}
				}
				super.screen.invalidate(super.bounds.x, super.bounds.y,
					super.bounds.width, super.bounds.height);
				break;

			}

			break;

		case InputEvent.POINTER_PRESSED:
		case InputEvent.POINTER_DRAGGED:
		case InputEvent.POINTER_RELEASED:
		{
			int y = event.y;
			// Converts the pointer y into content coordinates so it can be tested against the
			// laid-out rectangles.
			y += (this.scrollOffset * (Config.getFont(Config.fontId).getHeight() + 3));
			if (InputEvent.POINTER_PRESSED == event.getType()) {
				// remember the focus before this press
				this.previousFocus = focusIndex;
				if (nameRect.contains(event.x, y)) {
					focusIndex = 0;
				} else if (pathRect.contains(event.x, y)) {
					if (folderListOpen == true) {
						folderListOpen = false;
						// Tapping the path field with the list open only closes it; previousFocus
						// -1 stops the release from acting.
						previousFocus = -1;
					} else {
						focusIndex = 1;
						folderListOpen = true;
					}
				} else if (openRect.contains(event.x, y) && folderListOpen == false) {
					focusIndex = 2;
					folderListOpen = false;
				} else if (saveRect.contains(event.x, y) && folderListOpen == false) {
					focusIndex = 3;
					folderListOpen = false;
				} else if (cancelRect.contains(event.x, y) && folderListOpen == false) {
					focusIndex = 4;
					folderListOpen = false;
				} else if (markerRect.contains(event.x, y)) {
					// check if click marker text when open popup list
					if (folderListOpen == true) {
						// check position
						Rect folderTemp = markerRect;
						Rect listPopupTemp = folderPopupRect;
						boolean isoverlap = false;
						if (listPopupTemp.x <= folderTemp.x + folderTemp.width
							&& listPopupTemp.x + listPopupTemp.width >= folderTemp.x
							&& listPopupTemp.y <= folderTemp.y + folderTemp.height
							&& listPopupTemp.y + listPopupTemp.height >= folderTemp.y) {
							isoverlap = true;
						}
						if (isoverlap) {
							previousFocus = -1;
						} else {
							focusIndex = 5;
							folderListOpen = false;
						}
					} else {
						focusIndex = 5;
						folderListOpen = false;
					}
				} else {
					previousFocus = -1;
				}

				// Unless cancelled, previousFocus becomes the newly focused item, which the
				// release then performs.
				if (previousFocus != -1) {
					previousFocus = focusIndex;
				}

				dragStartY = event.y;

				// get the index focus
				if (folderListOpen == true) {
					if (folderPopupRect != null) {
						// The popup is in screen coordinates, so the raw event y is used; e.g.
						// with itemHeight 20 a tap 45 pixels below its top selects row 2.
						if (event.y > folderPopupRect.y && event.y < folderPopupRect.y + folderPopupRect.height
							&& event.x < folderPopupRect.x + folderPopupRect.width) {
							BrowserController.incrementCounter("path");
							folderIndex = ((int) (event.y - folderPopupRect.y)) / itemHeight;
						}
					}
					refresh();
				}

				super.screen.invalidate(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

			} else if (InputEvent.POINTER_DRAGGED == event.getType()) {
				int rowHeight = Config.getFont(Config.fontId).getHeight() + 3;
				// Movement under one row is ignored, so a small wobble still counts as a tap on
				// release.
				if (Math.abs(event.y - dragStartY) < rowHeight) {
					return true;
				}
				dragging = true;
				if (totalRows > visibleRows) {
					int delta = dragStartY - event.y;

					// Scrolls by whole rows, e.g. dragging up 45 pixels with 20 pixel rows scrolls
					// 2 rows, then clamps to the valid range.
					delta = delta / rowHeight;
					scrollOffset += delta;
					if (scrollOffset + visibleRows > totalRows) {
						scrollOffset = totalRows - visibleRows;
					}
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					dragStartY = event.y;
					super.screen.invalidate(super.bounds.x, super.bounds.y,
						super.bounds.width, super.bounds.height);
				}
			} else if (InputEvent.POINTER_RELEASED == event.getType()) {

				if (dragging == false) {

					// A release inside the open popup applies the selected folder before the list
					// closes.
					if (folderListOpen == true) {

						if (folderPopupRect != null) {
							if (event.y > folderPopupRect.y && event.y < folderPopupRect.y + folderPopupRect.height
								&& event.x < folderPopupRect.x + folderPopupRect.width) {
								openSelectedFolder();
							}
						}
						folderListOpen = false;
						refresh();
					}
					// Runs the item focused at press time; a drag skips this, and the state is
					// reset for the next gesture.
					performAction(previousFocus);
				}
				previousFocus = -1;
				dragging = false;
			}

			return true;

		}
		default:
			break;
		}

		return true;
	}

	/**
	 * Sets currentPath to the selected display name, or opens a directory browser owned by this
	 * dialog for the other entry.
	 */
	public final void openSelectedFolder() {
		if (pathList[folderIndex].equalsIgnoreCase(Strings.get("qtj_other"))) {
			// browse for another directory
			DirectoryBrowser directoryBrowser = new DirectoryBrowser(super.screen);
			directoryBrowser.open(this, Strings.get("otj_directory_browsing"));
		} else {
			currentPath = pathList[folderIndex];
		}
	}

	/**
	 * Runs the action of a focus index; every index except page saves also records currentPath as
	 * lastSavedPath.
	 */
	private void performAction(int index) {

		String text;
		switch (index) {
		case 0: {
			// move the extension into the edit buffer so only the base name is edited
			while (!(fileName.endsWith(".") || fileName.trim().equals(""))) {
				editBuffer.insert(0, fileName.substring(fileName.length() - 1));
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			if (!fileName.trim().equals("")) {
				fileName = fileName.substring(0, fileName.length() - 1);
				editBuffer.insert(0, ".");
			} else {
				// A name without a dot was moved entirely into the buffer, so it is restored whole
				// and no extension is kept aside.
				fileName = editBuffer.toString();
				editBuffer.delete(0, editBuffer.length());
			}
			String title = Strings.get("qtj_download_filename");
			text = fileName;
			// The TextBox allows the current name length plus 100 characters.
			int size = 100;
			if (text != null) {
				size += text.length();
			}
			Displayable box = new TextBox(title, text, size, TextField.ANY);

			box.addCommand(okCommand);
			box.addCommand(backCommand);
			box.setCommandListener(this);
			super.screen.show(box, true);
			break;
		}
		case 1: {
			// path
			// open list of DropDown with path will save to
			folderListOpen = true;
			refresh();
			break;
		}
		case 2: {
			BrowserController.incrementCounter("openclick");
			browser.showNotifyDialog(sourceUrl);
			finishDialog();
			break;
		}
		case 3: {
			boolean isValid = FileNameUtils.isValid(fileName);
			// An invalid name opens a message box with a message chosen by whether the name is
			// blank, and nothing is saved.
			if (isValid == false) {
				// show dialog
				if (fileName != null && fileName.trim().equals("") == false) {
					dialog = new MessageBox( super.screen, Strings
						.get("otj_download_filename_error"), 1,
						BrowserController.REQUEST_BACK, true);
				} else {
					dialog = new MessageBox( super.screen, Strings
						.get("otj_download_filename_invaild"), 1,
						BrowserController.REQUEST_BACK, true);
				}
			}
			if (isValid == false) {

				break;
			}
			BrowserController.incrementCounter("saveclick");
			// A page is written directly; any other save checks FileChecker first and asks for
			// confirmation before starting a download.
			if (saveMode == 4) {
				int ret = writeFile();

				if (ret == 0) {
					finished = false;

					super.screen.refresh();
					browser.tabManager.showMessage(
						Strings.get("qtj_save_page_success"), false);

				} else {
					dialog = new MessageBox( super.screen,
						Strings.get("qtj_ibg_image_save_fail"),
						1, BrowserController.REQUEST_BACK,
						true);
				}
			} else {
				if (FileChecker.exists(sourceUrl)) {
					// Show dialog and ask user to save
					dialog = new MessageBox( super.screen, Strings
						.get("otj_download_override_info"), 1,
						BrowserController.REQUEST_SAVE, true);
					break;
				}
				startDownload();
			}

			break;
		}
		case 4: {
			// cancel
			finishDialog();
			break;
		}
		case 5: {

			// Opens the settings URL; settingsRequested later makes finishDialog reload the tab.
			generalSettingUrl = browser.openUrlAndGetTitle(Strings.get("qtj_general_setting_url"), false);
			if (generalSettingUrl != null) {
				settingsRequested = true;
			}
			finished = false;
			((Canvas) super.screen).repaint();
			break;
		}
		}
		if (saveMode != 4) {
			lastSavedPath = currentPath;
		}

	}

	final public void finishDialog() {
		finished = false;

		// A reload follows a settings visit for every action except save.
		if (settingsRequested && focusIndex != 3) {
			// reload for all actions apart from saving
			browser.tabManager.reload();
		}

		super.screen.invalidate(super.bounds.x, super.bounds.y,
			super.bounds.width, super.bounds.height);
	}

	final public boolean isFinished() {

		return finished;
	}

	final public void setFinished(boolean isFinished) {

		finished = isFinished;
	}

	public final void commandAction(Command c, Displayable d) {
		// OK appends the kept extension to the edited text; back restores the old base name with
		// it; the buffer is then emptied so the next edit starts clean.
		if (c.equals(okCommand)) {
			String str = ((TextBox) d).getString();

			fileName = editBuffer.insert(0, str).toString();
		} else if (c.equals(backCommand)) {
			fileName = editBuffer.insert(0, fileName).toString();
		}
		editBuffer.delete(0, editBuffer.length());
		super.screen.goBack();
		return;
	}

	/**
	 * Page saves combine the suggested name with the URL file name; other saves prefer the
	 * suggested name and then decide whether the file is installable.
	 */
	private void initFileName(String suggested, String urlfilename) {
		if (saveMode == 4) {
			String name;
			if (urlfilename != null && urlfilename.length() > 0) {
				// append the file name from the URL
				name = suggested + "_" + urlfilename;
			} else {

				name = suggested;
			}
			fileName = name;
		} else {
			if (suggested != null && suggested.length() > 0) {
				// use the suggested name
				fileName = suggested;
			} else {
				// use the filename from the URL
				fileName = urlfilename;

			}
			isInstallable = false;
			FileUtils.getFileTypes();
			fileType = FileUtils.getFileType(fileName);
			// The text after the last dot; a name without a dot yields the whole name, since
			// lastIndexOf returns -1.
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1);

			// Any extension listed in any group returned by FileUtils.getFileTypes makes the file
			// installable; the outer loop stops at the first match.
			for (int i = 0; i < FileUtils.getFileTypes().length && isInstallable == false; i++) {
				GrowableBuffer extensions = FileUtils.getFileTypes()[i];
				for (int j = 0; j < extensions.count(); j++) {
					String knownExtension = (String) extensions.get(j);
					if (extension.equalsIgnoreCase(knownExtension)) {
						isInstallable = true;
						break;
					}
				}
			}

			// Certain file type codes also make the file installable even without a listed
			// extension.
			if (fileType == 17 || fileType == 19
				|| fileType == 9 || fileType == 12 || fileType == 13) {

				isInstallable = true;
			} else if (fileType == 1 || fileType == 2
				|| fileType == 3 || fileType == 5) {

				isInstallable = true;
			}
		}
	}

	/**
	 * A display name is resolved through rootPaths to its real directory before
	 * FileNameUtils.makeUnique checks it; other paths are passed as they are.
	 */
	final public void updateFileName(long time) {

		if (((String) rootPaths.get(currentPath)) != null) {
			fileName = FileNameUtils.makeUnique(fileName, (String) rootPaths.get(currentPath), time);
		} else {
			fileName = FileNameUtils.makeUnique(fileName, currentPath, time);
		}
	}

	/**
	 * Writes the data for saveMode to a new file and returns 0 on success or a negative code for
	 * the failing step; the folder is stored in preferences either way.
	 */
	final public int writeFile() {
		byte[] data;
		if (5 == saveMode) {
			data = Config.getScreenshot();
		} else if (6 == saveMode) {
			data = null;
		} else if (4 == saveMode) {
			// serialize the tab
			byte[] tabData = browser.serializeTab(resourceIndex);

			// stream header
			byte[] jrmcHdr = new byte[] { 0x01, '/', 0x0a, (byte) 0xfc, };

			data = new byte[tabData.length + jrmcHdr.length + 4];

			// convert the int to bytes
			byte[] intData = new byte[4];
			intData[0] = (byte) (tabData.length >> 24);
			intData[1] = (byte) ((tabData.length >> 16) & 0xff);
			intData[2] = (byte) ((tabData.length >> 8) & 0xff);
			intData[3] = (byte) (tabData.length & 0xff);

			System.arraycopy(jrmcHdr, 0, data, 0, jrmcHdr.length);
			System.arraycopy(intData, 0, data, jrmcHdr.length, intData.length);
			System.arraycopy(tabData, 0, data, jrmcHdr.length + intData.length, tabData.length);
		} else {
			data = Theme.fetchBytes(sourceUrl);
		}
		// negative values tell at which step writing failed
		int result = -1;
		if (data != null && data.length > 0) {
			FileConnection fc = null;
			DataOutputStream dos = null;
			try {
				// Page files always get the .rob suffix before the name is made unique.
				if (4 == saveMode && !fileName.endsWith(".rob")) {
					fileName = fileName + ".rob";
				}
				if (((String) rootPaths.get(currentPath)) != null) {
					fileName = FileNameUtils.makeUnique(fileName,
						(String) rootPaths.get(currentPath), -1);
				} else {
					fileName = FileNameUtils.makeUnique(fileName, currentPath, -1);
				}
				String filePath;
				if (rootPaths.get(currentPath) != null) {
					filePath = (String) rootPaths.get(currentPath) + fileName;
				} else {
					filePath = currentPath + fileName;
				}
				fc = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
				result = -5;
				// Any existing file at the path is deleted so the write starts from an empty file.
				if (fc.exists()) {
					fc.delete();
				}
				result = -6;
				fc.create();
				result = -7;
				dos = fc.openDataOutputStream();
				result = -8;
				dos.write(data);
				result = -9;
				dos.flush();
				dos.close();
				fc.close();
				result = 0;
			} catch (SecurityException e) {
			} catch (Exception ex) {
				// simply ignore the exceptions
			} finally {
				// A failed step closes the stream and the connection.
				if (result != 0) {
					try {
						if (dos != null) {
							dos.close();
						}
					} catch (Exception e) {
					}
					try {
						if (fc != null) {
							fc.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// Page folders go under key 524310, others under 524316, which the constructor reads back.
		if (saveMode == 4) {
			SaveDialog.savedPagePath = currentPath;
			Preferences.getInstance().putChars(524310,
				SaveDialog.savedPagePath.toCharArray());
		} else {
			SaveDialog.lastSavedPath = currentPath;
			Preferences.getInstance().putChars(524316,
				SaveDialog.lastSavedPath.toCharArray());
		}
		return result;
	}

	protected final void onHide() {
	}

	/**
	 * Resolves a display name through rootPaths; otherwise currentPath is used directly as the
	 * directory prefix.
	 */
	public final String getFullPath() {
		if (rootPaths.get(currentPath) != null) {
			return (String) rootPaths.get(currentPath) + this.fileName;
		}
		return currentPath + this.fileName;
	}

	/**
	 * Stores a resolved folder when it differs ignoring case, saves it under the same key as
	 * normal saves and lays out again.
	 */
	public final void setPath(String basePath, String parentName) {
		String resolved = FileNameUtils.resolve(basePath, parentName);
		if (!resolved.equalsIgnoreCase(currentPath)) {
			currentPath = resolved;
			Preferences.getInstance().putChars(524316,
				SaveDialog.currentPath.toCharArray());
			layout();
		}

	}

	public final boolean startDownload() {

		// Page saves routed through the download manager get a .txt extension unless they already
		// end with it.
		if (saveMode == 4 && fileName != null
			&& fileName.equals("") == false && fileName.toLowerCase().endsWith(".txt") == false) {

			// add file extension
			fileName += ".txt";
		}

		DownloadTask task = new DownloadTask();
		task.url = sourceUrl;

		// A display name resolves to its real directory; otherwise currentPath is used as the
		// root.
		task.rootPath = (String) rootPaths.get(currentPath);
		if (task.rootPath == null) {

			task.rootPath = currentPath;
		}
		// put save data of file to manager
		task.fileName = fileName;
		task.contentLength = (int) contentLength;
		if (requestHeaders != null) {
			task.referer = (String) requestHeaders.get("Referer");
		}
		task.setOwner(this);
		task.fileName = fileName;

		boolean errorShown = false;

		// Certain skin indices show an error message and skip the download; false tells the caller
		// no task was queued.
		if (BrowserController.currentSkinIndex == 5) {
			dialog = new MessageBox( super.screen, Strings
				.get("otj_download_no_support_file"), 1,
				BrowserController.REQUEST_BACK, true);
			errorShown = true;
		} else if (BrowserController.currentSkinIndex == 3) {
			String msgText = saveMode == 4 ? Strings.get(
				"otj_save_page_no_space")
				: Strings.get( "otj_download_manager_download_can_not_save");

			dialog = new MessageBox( super.screen,
				msgText, 1,
				BrowserController.REQUEST_BACK, true);

			errorShown = true;
		} else if (BrowserController.currentSkinIndex == 6) {
			dialog = new MessageBox( super.screen, Strings
				.get("otj_download_manager_download_error_securityexception"),

				1, BrowserController.REQUEST_BACK, true);
			errorShown = true;
		} else if (BrowserController.currentSkinIndex == 4) {
			dialog = new MessageBox( super.screen,
				Strings.get("otj_download_manager_download_error"),
				1, BrowserController.REQUEST_BACK, true);
			errorShown = true;
		}

		if (errorShown) {
			return false;
		} else {
			browser.handleDownload(6, task);

			finishDialog();
			return true;
		}
	}

	/**
	 * Places the popup 2 pixels below the path field, one itemHeight per rootPaths entry, and
	 * keeps that rect for pointer hit tests.
	 */
	private void drawFolderList(Graphics g) {

		g.setColor(Fonts.colors[0]);
		folderPopupRect = new Rect(pathRect.x, pathRect.y + pathRect.height + 2, pathRect.width, rootPaths.size()
			* (fontHeight + 4));
		g.fillRect(folderPopupRect.x, folderPopupRect.y, folderPopupRect.width, folderPopupRect.height);
		int listY = folderPopupRect.y;
		g.setColor(Fonts.colors[1]);

		// draw list item
		if (rootPaths.size() > 0) {
			DrawUtils.drawList(pathList, Fonts.getFont(), folderIndex, pathRect.x, listY,
				pathRect.width, g);
		}
	}

} // class SaveDialog
