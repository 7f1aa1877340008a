/*
 * Lays out a chapter's text into pages whose lines are lists of measured Char objects.
 * calculatePages walks the text once and picks a font for each character. It ends lines at spaces,
 * hyphens or line ends, or splits a word that is too long. Each full page goes through addLine and
 * addPage, which store it and report its index to the callback. countPages and getChars see only
 * the pages stored so far. Layout stops early when the callback reports closed.
 */
package book;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Текст главы, разбитый на строки и страницы.
 */
class Chapter {
	
	/**
	 * Символ строки: шрифт, ширина и можно ли закончить на нем строку без переноса
	 */
	static class Char {
		
		Font font;
		
		char ch;
		
		int width;
		
		boolean breakable;
	}
	
	private String text;
	
	/**
	 * Keys are Integer character positions in text, and a character is set in italic when its
	 * position is a key; the values are never read.
	 */
	private Hashtable italic;
	
	/**
	 * Страницы: Vector[] строк, каждая строка - Vector символов Char
	 */
	private Vector pages = new Vector();
	
	Chapter(String text, Hashtable italic) {
		this.text = text;
		this.italic = italic;
	}
	
	/**
	 * Разбивка на страницы
	 */
	void calculatePages(int linesOnPage, int pageNumberWidth, int maxLineWidth, int maxHyphenLineWidth,
			AbstractChapterScreen.ChapterCallback callback) {
		Font font = Settings.getFont();
		Font fontItalic = Font.getFont(font.getFace(), Font.STYLE_ITALIC, font.getSize());
		Vector page = new Vector();
		Vector line = new Vector();
		int width = 0;
		int length = text.length();
		
		for (int i = 0; (i < length) && (!callback.closed()); i++) {
			char ch = text.charAt(i);
			
			if (ch == '\n') {
				
				if (line.size() > 0) {
					page = addLine(page, line, linesOnPage, callback);
					line = new Vector();
					width = 0;
				}
				continue;
			}
			
			Char c = new Char();
			c.ch = ch;
			
			if (Character.isDigit(ch)) {
				c.font = Settings.getFontSmall();
				
			} else if (italic.containsKey(new Integer(i))) {
				c.font = fontItalic;
				
			} else {
				c.font = font;
			}
			c.width = c.font.charWidth(ch);
			// A character is a break point when it is a space or a hyphen, is the last character,
			// or is followed by a newline.
			c.breakable = (ch == ' ') || (ch == '-') || (i == length - 1) || (text.charAt(i + 1) == '\n');
			
			// Последняя строка страницы короче на место для номера страницы
			int reserved = (page.size() == linesOnPage - 1) ? pageNumberWidth : 0;
			
			// An empty line always takes the character, so a character wider than the limit still
			// gets placed instead of looping forever.
			if ((line.size() > 0) && (width + c.width > maxLineWidth - reserved)) {
				
				if (ch == ' ') {
					// пробел не переносится на следующую строку
					((Char)line.lastElement()).breakable = true;
					page = addLine(page, line, linesOnPage, callback);
					line = new Vector();
					width = 0;
					continue;
				}
				// Searches back for the last break point; everything after it moves to the next
				// line.
				int k = line.size() - 1;
				
				while ((k >= 0) && (!((Char)line.elementAt(k)).breakable)) {
					k--;
				}
				
				if (k < 0) {
					// слово длиннее строки: переносится со знаком "-"
					k = line.size() - 1;
					
					// The loop trims from the end until the kept part fits the hyphen limit, but k
					// stays above 0, so at least one character remains on the line.
					while ((k > 0) && (width > maxHyphenLineWidth - reserved)) {
						width -= ((Char)line.elementAt(k--)).width;
					}
				}
				Vector next = new Vector();
				width = 0;
				
				// The moved characters start the next line, and their widths rebuild width from 0.
				while (line.size() > k + 1) {
					Char moved = (Char)line.elementAt(k + 1);
					line.removeElementAt(k + 1);
					next.addElement(moved);
					width += moved.width;
				}
				page = addLine(page, line, linesOnPage, callback);
				line = next;
				// символ проверяется снова уже для новой строки
				i--;
				continue;
			}
			line.addElement(c);
			width += c.width;
		}
		
		// The last partial line is added directly; the page then holds at most linesOnPage lines,
		// because addLine stores any page that reaches that size.
		if (line.size() > 0) {
			page.addElement(line);
		}
		
		// A page is not stored once closed, so a layout that is closed from the start produces no
		// pages.
		if ((page.size() > 0) && (!callback.closed())) {
			addPage(page, callback);
		}
	}
	
	/**
	 * Returns the page to keep filling, or a new empty page once the full page has been stored.
	 */
	private Vector addLine(Vector page, Vector line, int linesOnPage, AbstractChapterScreen.ChapterCallback callback) {
		page.addElement(line);
		
		if (page.size() < linesOnPage) {
			return page;
		}
		addPage(page, callback);
		return new Vector();
	}
	
	private void addPage(Vector page, AbstractChapterScreen.ChapterCallback callback) {
		Vector[] lines = new Vector[page.size()];
		page.copyInto(lines);
		pages.addElement(lines);
		// ready receives the 0-based index of the page just stored.
		callback.ready(pages.size() - 1);
	}
	
	int countPages() {
		return pages.size();
	}
	
	/**
	 * page must be below countPages().
	 */
	Vector[] getChars(int page) {
		return (Vector[])pages.elementAt(page);
	}
}
