/*
 * Shows one chapter page by page on a Canvas while a background thread in run() lays the chapter
 * out into pages. Screen geometry is kept in static fields set by the constructor, and
 * Settings.layout decides whether the page is drawn upright or turned a quarter turn, with width
 * and height swapped. open starts the layout thread and shows the screen; ChapterCallback lets the
 * layout read the closed flag and triggers a repaint when the visible page is ready. Commands stop
 * that thread through closed and join before leaving, and paint saves the visible page unless the
 * screen was reached from FoundScreen.
 */
package book;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class AbstractChapterScreen extends Canvas implements CommandListener, Runnable {
	
	private static final int MARGIN = 2;
	
	private static final int PROGRESS_BAR_SIZE = 3;
	
	private Thread thread;
	
	protected Displayable parent;
	
	private AbstractBook book;
	
	private Chapter chapter;
	
	private int chapterNumber;
	
	/**
	 * Static so ChapterCallback.ready can compare against it; it may move past the counted pages
	 * while layout is still running.
	 */
	private static int visiblePage = 0;
	
	private Command cmdBack;
	
	private Command cmdNextChapter;
	
	/**
	 * Offscreen buffer of logical size; paint copies it straight or rotated onto the screen.
	 */
	private Image img;
	
	/**
	 * Количество строк на странице
	 */
	private static int linesOnPage;
	
	/**
	 * Величина свободного от текста пространства в правой части страницы 
	 */
	private static int pageNumberWidth = 0;
	
	/**
	 * Максимальная длина строки
	 */
	private static int maxLineWidth;
	
	/**
	 * Максимальная длина строки с учетом того,
	 * что перенесенная часть слова может быть обозначена знаком "-"
	 */
	private static int maxHyphenLineWidth;
	
	/**
	 * Текущая экранная ширина
	 */
	private static int logicalWidth;
	
	/**
	 * Текущая экранная высота
	 */
	private static int logicalHeight;
	
	/**
	 * Set by commandAction to ask the layout thread to stop; open clears it.
	 */
	private static boolean closed;
	
	/**
	 * The screen that ChapterCallback repaints; cleared when going back.
	 */
	private static AbstractChapterScreen instance;
	
	private static ChapterCallback callback = new ChapterCallback();
	
	static class ChapterCallback {
		
		boolean closed() {
			return AbstractChapterScreen.closed; 
		}
		
		void ready(int page) {
			// Only the page being viewed needs a repaint; other finished pages are drawn when the
			// user turns to them.
			if (page == visiblePage) {
				instance.repaint();
			}
		}
	}
	
	protected AbstractChapterScreen(Displayable parent) {
		this.parent = parent;
		setCommandListener(this);
		addCommand(new Command("Выход", Command.EXIT, 1));
		cmdBack = new Command("Назад", Command.BACK, 1);
		
		if (Settings.fullScreen) {
			setFullScreenMode(true);
		}
		
		// For layouts other than 0 the text is laid out for the screen turned sideways, so width
		// and height trade places.
		if (Settings.layout == 0) {
			logicalWidth = getWidth();
			logicalHeight = getHeight();
		
		} else {
			logicalWidth = getHeight();
			logicalHeight = getWidth();
		}
		
		img = Image.createImage(logicalWidth, logicalHeight);
		
		if (Settings.progress == 1) {
			// Room kept at the right of each line for a page counter as wide as "/000", plus the
			// margin.
			pageNumberWidth = Settings.getFontSmall().stringWidth("/000") + MARGIN;
		}
		
		maxLineWidth = logicalWidth - MARGIN * 2;
		
		// Progress mode 0 draws a bar at the right edge, so lines lose 3 more pixels; a logical
		// width of 176 gives 172, then 169.
		if (Settings.progress == 0) {
			maxLineWidth -= PROGRESS_BAR_SIZE;
		}
		
		// Width allowed for a line that ends in a split word, so the added '-' still fits.
		maxHyphenLineWidth = maxLineWidth - Settings.getFont().charWidth('-');
		
		int height = logicalHeight - MARGIN * 2;
		linesOnPage = height / Settings.getLineHeight();
		// Pixels left under the last full line; a logical height of 208 with 16-pixel lines gives
		// 204 / 16 = 12 lines and 12 spare.
		int free = height - linesOnPage * Settings.getLineHeight();
		
		// If a small-font line fits in that spare space, the page number sits below the text and
		// needs no width.
		if (free >= Settings.getLineSmallHeight()) {
			pageNumberWidth = 0;
		}
	}
	
	protected void addCommands() {
		addCommand(cmdBack);
		
		// The next-chapter command exists only outside search results and before the last chapter;
		// removeCommands uses the same test so it removes exactly what was added.
		if ((!(parent instanceof FoundScreen)) && (chapterNumber != book.chapters.length - 1)) {
			// chapterNumber is 0-based, so + 2 gives the number of the next chapter.
			cmdNextChapter = new Command(book.chapterText + (chapterNumber + 2), Command.SCREEN, 1);
			addCommand(cmdNextChapter);
        }
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		if (cmd.getCommandType() == Command.EXIT) {
			if (!(parent instanceof FoundScreen)) {				
				// On exit the reading position is stored, except for pages opened from search
				// results.
				Book.getBook().pageNumber = visiblePage;
			}
			BookMIDlet.quitApp();		
			return;
		}
		
		if (!(parent instanceof FoundScreen)) {			
			// Leaving the chapter, by going back or forward, resets the stored page so the next
			// open starts at page 0.
			Book.getBook().pageNumber = 0;
		}
		
		removeCommands();
		
		// closed asks a running layout to stop and join waits for it to end, so no layout thread
		// is still running when another chapter opens.
		if (thread.isAlive()) {
			closed = true;
			
			try {
				thread.join();
			} catch (InterruptedException e0) {
				e0.printStackTrace();
			}
		}
		
		if (cmd == cmdBack) {
			
			if (parent instanceof IndexScreen) {
				((IndexScreen)parent).open();
			
			} else {
				BookMIDlet.setCurrent(parent);
			}			
			
			instance = null;
			chapter = null;
		
		} else if ((cmd == cmdNextChapter) && (!(parent instanceof FoundScreen))) {
			// open() rereads chapterNumber and pageNumber from the book, so this moves to page 0
			// of the next chapter.
			Book.getBook().chapterNumber++;
			chapter = null;
			open();
		}		
		
		System.gc();
	}
	
	private Image getScreen() {
		Graphics g = img.getGraphics();
		GraphicsUtil.setBgColor(g);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		GraphicsUtil.setFontColor(g);
		int x = MARGIN;
		int y = MARGIN;
		Vector[] chars = chapter.getChars(visiblePage);
		
		for (int i = 0; i < chars.length; i++) {		
			Chapter.Char c = null;
			
			for (int j = 0; j < chars[i].size(); j++) {
				c = (Chapter.Char)chars[i].elementAt(j);
				g.setFont(c.font);
				
				// Small-font characters are placed by their top edge, all others by their
				// baseline.
				if (c.font == Settings.getFontSmall()) {
					g.drawChar(c.ch, x, y, Graphics.TOP | Graphics.LEFT);
					
				} else {
					g.drawChar(c.ch, x, y + g.getFont().getBaselinePosition(),
							Graphics.BASELINE | Graphics.LEFT);
				}
				
				x += c.width;
			}
			// A line whose last character is not breakable ends inside a word, so a '-' is drawn
			// after it unless it already ends with one.
			if ((!c.breakable) && (c.ch != '-')) {
				g.drawChar('-', x, y + g.getFont().getBaselinePosition(),
						Graphics.BASELINE | Graphics.LEFT);
			}
			y += Settings.getLineHeight();
			x = MARGIN;
		}
		
		// The page counter appears only after layout has finished and the total page count is
		// final.
		if ((Settings.progress == 1) && (!thread.isAlive())) {
			g.setFont(Settings.getFontSmall());
			g.drawString((visiblePage + 1) + "/" + chapter.countPages(), img.getWidth() - MARGIN,
					img.getHeight() - MARGIN, Graphics.BOTTOM | Graphics.RIGHT);
		}
		return img;
	}
	
	protected void keyReleased(int keyCode) {
		int key = getGameAction(keyCode);
		
		// && binds tighter than ||, so each layout gets its own keys for the previous page: UP for
		// layout 0, RIGHT for layout 1 and LEFT for layout 2.
		if ((Settings.layout == 0) && (key == UP) || (Settings.layout == 1) && (key == RIGHT) ||
				(Settings.layout == 2) && (key == LEFT)) {
		
			if (visiblePage > 0) {
				visiblePage--;
				repaint();
			}
		
		} else if (((Settings.layout == 0) && (key == DOWN) || (Settings.layout == 1) && (key == LEFT)) ||
				(Settings.layout == 2) && (key == RIGHT)) {
			// While layout runs more pages may still appear, so moving forward is allowed; once it
			// ends, the last page is the limit.
			if ((thread.isAlive()) || (visiblePage < chapter.countPages() - 1)) { 
				visiblePage++;
				repaint();
			}
		}
	}
	
	void open() {
		AbstractBook book = Book.getBook();
		open(book, book.chapterNumber, book.pageNumber);
	}
	
	void open(AbstractBook book, int chapterNumber, int page) {
		this.book = book;
		this.chapterNumber = chapterNumber;
		// A stored page past the end of the chapter is brought back to the last page by run once
		// the pages are counted.
		visiblePage = page;
		instance = this;
		addCommands();
		closed = false;
		// Each open starts a fresh layout thread; paint shows the opening message until chapter is
		// set and the visible page exists.
		thread = new Thread(this);
		thread.start();
		BookMIDlet.setCurrent(this);
	}
	
	protected void paint(Graphics g) {
		if ((chapter != null) && (visiblePage < chapter.countPages())) {
			
			if (!(parent instanceof FoundScreen)) {
				Book.getBook().pageNumber = visiblePage;
				// Every paint of a page stores and saves it, so the record store holds the page
				// last drawn.
				Book.save();
			}
			
			Image img = getScreen();
			
			if (Settings.layout == 0) {
				g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			} else {				
				int transform;
				
				if (Settings.layout == 1) {
					// Layout 1 turns the logical image 90 degrees, any other non-zero layout 270
					// degrees.
					transform = Sprite.TRANS_ROT90;
				
				} else {
					transform = Sprite.TRANS_ROT270;				
				}
				
				g.drawRegion(img, 0, 0, img.getWidth(),
						img.getHeight(), transform, 0, 0,
						Graphics.TOP | Graphics.LEFT);
			}
			
			if ((!thread.isAlive()) && (Settings.progress == 0)) {
				GraphicsUtil.setFontColor(g);
				int len = logicalHeight - 1;
				// Bar length grows with the page: with logicalHeight 208 (len 207), page 2 of 10
				// gives 207 * 2 / 10 = 41.
				int ey = len * (visiblePage + 1) / chapter.countPages();
					
				if (visiblePage == chapter.countPages() - 1) {
					ey = len;
				}
					
				if (Settings.layout == 0) {
					g.drawRect(logicalWidth - PROGRESS_BAR_SIZE, 0, PROGRESS_BAR_SIZE - 1, ey);
					
				} else if (Settings.layout == 1) {
					// In the rotated layouts the bar is drawn horizontally, because the logical
					// height runs across the physical screen.
					g.drawRect(len - ey, logicalWidth - PROGRESS_BAR_SIZE, ey, PROGRESS_BAR_SIZE - 1);
				
				} else {
					g.drawRect(0, 0, ey, PROGRESS_BAR_SIZE - 1);
				}
			}
		
		} else {
			GraphicsUtil.setBgColor(g);
			g.fillRect(0, 0, getWidth(), getHeight());
			GraphicsUtil.setFontColor(g);
			g.setFont(Settings.getFont());
			// Shown while the layout thread has not yet produced the visible page.
			g.drawString(book.chapterText + " " + (chapterNumber + 1), MARGIN, g.getFont().getBaselinePosition(),
					Graphics.BASELINE | Graphics.LEFT);
			g.drawString("открывается...", MARGIN, Settings.getLineHeight() + g.getFont().getBaselinePosition(),
					Graphics.BASELINE | Graphics.LEFT);		
		}
	}
	
	protected void removeCommands() {
		removeCommand(cmdBack);
		
		if ((!(parent instanceof FoundScreen)) && (chapterNumber != book.chapters.length - 1)) {
            removeCommand(cmdNextChapter);
        }
	}
	
	public void run() {
		// chapter is assigned before the pages are counted, so paint can draw a page as soon as it
		// has been counted.
		chapter = book.getChapter(chapterNumber);
		chapter.calculatePages(linesOnPage, pageNumberWidth, maxLineWidth, maxHyphenLineWidth, callback);
		
		// A stored page number can exceed the count, so it is moved to the last page.
		if (visiblePage >= chapter.countPages()) {
			visiblePage = chapter.countPages() - 1;
		}
		
		// Once closed is set the screen is being left, so no repaint is requested.
		if (closed) {
			return;
		}
		
		repaint();
	}

}
