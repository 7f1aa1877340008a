/*
 * Starts the reader and routes its commands. On the first startApp it loads settings and book
 * data, then shows the book list. Picking a book opens the chapter index. The search command shows
 * a text box, and a non-empty query there opens a FoundScreen. The static instance is set in
 * startApp and is used by setCurrent and quitApp, so those helpers work only after startApp has
 * run.
 */
package book;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Список книг тома и поиск.
 */
public class BookMIDlet extends MIDlet implements CommandListener {
	
	private static BookMIDlet instance;
	
	private List list;
	
	private IndexScreen indexScreen;
	
	private TextBox textBox;
	
	private Command cmdFind = new Command("Поиск", Command.SCREEN, 1);
	
	private Command cmdOk = new Command("OK", Command.OK, 1);
	
	private Command cmdBack = new Command("Назад", Command.BACK, 1);
	
	protected void startApp() {
		// startApp can be called again after pauseApp; a non-null list means setup already ran, so
		// the screens and the book state are kept as they are.
		if (list != null) {
			return;
		}
		instance = this;
		Settings.read(this);
		Book.init();
		list = new List(Book.TITLE, List.IMPLICIT, Book.getTitles(), null);
		list.setSelectedIndex(Book.getIndex(), true);
		list.addCommand(new Command("Выход", Command.EXIT, 1));
		list.addCommand(cmdFind);
		list.setCommandListener(this);
		indexScreen = new IndexScreen(list);
		setCurrent(list);
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		if (cmd == List.SELECT_COMMAND) {
			// The choice is stored in Book first, because indexScreen.open reads the current book
			// through Book.getBook().
			Book.setIndex(list.getSelectedIndex());
			indexScreen.open();
			
		} else if (cmd == cmdFind) {
			textBox = new TextBox("Поиск", "", 100, TextField.ANY);
			textBox.addCommand(cmdOk);
			textBox.addCommand(cmdBack);
			textBox.setCommandListener(this);
			setCurrent(textBox);
			
		} else if (cmd == cmdOk) {
			String query = textBox.getString().toLowerCase();
			
			// пустой запрос ничего не ищет
			if (query.length() > 0) {
				setCurrent(new FoundScreen(list, query));
			}
			
		} else if (cmd == cmdBack) {
			setCurrent(list);
			
		} else if (cmd.getCommandType() == Command.EXIT) {
			quitApp();
		}
	}
	
	static void setCurrent(Displayable displayable) {
		Display.getDisplay(instance).setCurrent(displayable);
	}
	
	static void quitApp() {
		// Book.save runs while the MIDlet is still alive, before notifyDestroyed ends it.
		Book.save();
		instance.notifyDestroyed();
	}
}
