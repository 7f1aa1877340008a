/*
 * Lists the chapters of Book.getBook() and is rebuilt on each open, after readFile, with the
 * stored chapter preselected. Selecting a chapter opens a chapter screen, and the stored page is
 * reset to 0 only when the chapter changed. Any other command returns to parent.
 */
package book;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Список глав текущей книги.
 */
class IndexScreen extends List implements CommandListener {
	
	private Displayable parent;
	
	IndexScreen(Displayable parent) {
		super("", List.IMPLICIT);
		this.parent = parent;
		addCommand(new Command("Назад", Command.BACK, 1));
		setCommandListener(this);
	}
	
	void open() {
		AbstractBook book = Book.getBook();
		book.readFile();
		deleteAll();
		setTitle(book.title);
		
		for (int i = 0; i < book.chapters.length; i++) {
			append(book.chapterText + (i + 1), null);
		}
		// chapterNumber must be within 0 to chapters.length - 1.
		setSelectedIndex(book.chapterNumber, true);
		BookMIDlet.setCurrent(this);
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		if (cmd == List.SELECT_COMMAND) {
			AbstractBook book = Book.getBook();
			int chapter = getSelectedIndex();
			
			// Reopening the chapter already stored keeps its page number.
			if (chapter != book.chapterNumber) {
				book.chapterNumber = chapter;
				book.pageNumber = 0;
			}
			new AbstractChapterScreen(this).open();
			
		} else {
			BookMIDlet.setCurrent(parent);
		}
	}
}
