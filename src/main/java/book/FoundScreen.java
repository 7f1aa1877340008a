/*
 * Builds its list in the constructor from every chapter of every book whose getChapterToFind text
 * contains the query. found holds a book and chapter index for each item, in list order. Selecting
 * an item opens that chapter at page 0, and the back command returns to parent.
 */
package book;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Главы всех книг, в которых найден текст.
 */
class FoundScreen extends List implements CommandListener {
	
	private Displayable parent;
	
	/**
	 * Найденные главы: пары книга, номер главы
	 */
	private Vector found = new Vector();
	
	FoundScreen(Displayable parent, String query) {
		super(query, List.IMPLICIT);
		this.parent = parent;
		
		for (int i = 0; i < AbstractBook.books.length; i++) {
			AbstractBook book = AbstractBook.books[i];
			
			for (int j = 0; j < book.chapters.length; j++) {
				
				if (book.getChapterToFind(j).indexOf(query) >= 0) {
					found.addElement(new Object[] {book, new Integer(j)});
					// The label is the book's short title and a 1-based chapter number, so found
					// index i matches list item i.
					append(book.shortTitle + " " + (j + 1), null);
				}
			}
		}
		addCommand(new Command("Назад", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		// With no matches there is nothing to open, so the selection is ignored.
		if ((cmd == List.SELECT_COMMAND) && (size() > 0)) {
			Object[] item = (Object[])found.elementAt(getSelectedIndex());
			new AbstractChapterScreen(this).open((AbstractBook)item[0], ((Integer)item[1]).intValue(), 0);
			
		} else if (cmd.getCommandType() == Command.BACK) {
			BookMIDlet.setCurrent(parent);
		}
	}
}
