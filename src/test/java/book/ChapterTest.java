/*
 * Lays out a fixed text with 3 lines per page, 100 px lines and 20 px reserved for the page
 * number. The tests check line widths, break points, word splitting, the font of each character,
 * ready reports and stopping when closed. The emulator is started once so that fonts can be
 * measured. The callback records each page reported ready and returns the static closed flag.
 */
package book;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChapterTest {
	
	/**
	 * The text mixes line breaks, digits, a hyphenated word and one word longer than a whole line.
	 */
	static final String TEXT = "Глава 1\n1 Свет сорок-пять слов о мире.\n2 Жжжжжжжжжжжжжжжжжжжжжжжжжжжжжж "
			+ "вода путь хлеб дом земля небо огонь вера слово камень.";
	
	static final int LINES = 3, NUMBER = 20, MAX = 100;
	
	static int hyphenMax;
	
	static Vector<Integer> ready = new Vector<Integer>();
	
	static boolean closed;
	
	static AbstractChapterScreen.ChapterCallback callback = new AbstractChapterScreen.ChapterCallback() {
		boolean closed() {
			return closed;
		}
		
		void ready(int page) {
			ready.add(page);
		}
	};
	
	@BeforeClass
	public static void startEmulator() throws Exception {
		BookMIDletTest.start();
		// hyphenMax leaves the width of '-' free below MAX, the limit a split word must fit.
		hyphenMax = MAX - Settings.getFont().charWidth('-');
	}
	
	static Chapter layout(Hashtable italic) {
		ready.clear();
		Chapter chapter = new Chapter(TEXT, italic);
		chapter.calculatePages(LINES, NUMBER, MAX, hyphenMax, callback);
		return chapter;
	}
	
	static String text(Vector line) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.size(); i++) {
			sb.append(((Chapter.Char)line.elementAt(i)).ch);
		}
		return sb.toString();
	}
	
	static int width(Vector line) {
		int width = 0;
		for (int i = 0; i < line.size(); i++) {
			width += ((Chapter.Char)line.elementAt(i)).width;
		}
		return width;
	}
	
	@Test
	public void linesFitBreakAfterSpaceOrHyphenAndSplitLongWords() {
		Chapter chapter = layout(new Hashtable());
		Vector<Vector> lines = new Vector<Vector>();
		Vector<Integer> widths = new Vector<Integer>();
		StringBuffer all = new StringBuffer();
		for (int p = 0; p < chapter.countPages(); p++) {
			Vector[] page = chapter.getChars(p);
			for (int l = 0; l < page.length; l++) {
				Vector line = page[l];
				// The last line of a page may hold MAX - NUMBER = 80; a line that ends inside a
				// word must fit the hyphen limit minus the same reservation.
				int max = l == LINES - 1 ? MAX - NUMBER : MAX;
				Chapter.Char last = (Chapter.Char)line.lastElement();
				assertTrue("empty line", line.size() > 0);
				assertFalse("space carried: " + text(line), text(line).startsWith(" "));
				assertTrue("too wide: " + text(line), width(line) <= (last.breakable ? max : max - MAX + hyphenMax));
				lines.add(line);
				widths.add(max);
				all.append(text(line));
			}
		}
		// Layout must keep every character in order; only spaces and newlines may vanish at
		// breaks.
		assertEquals(TEXT.replaceAll("[\\n ]", ""), all.toString().replace(" ", ""));
		assertFalse("no split word", ((Chapter.Char)lines.get(5).lastElement()).breakable);
		// a line that may end there would not have held the piece up to the next break
		for (int i = 0; i + 1 < lines.size(); i++) {
			// Split lines and lines that end at a newline are skipped. For the others, the next
			// word up to its first break point or space must not fit, which shows the line was not
			// broken too early.
			if (!((Chapter.Char)lines.get(i).lastElement()).breakable || TEXT.contains(text(lines.get(i)) + "\n")) {
				continue;
			}
			int fit = 0;
			next: for (int j = i + 1; j < lines.size(); j++) {
				for (Object o : lines.get(j)) {
					Chapter.Char c = (Chapter.Char)o;
					if (c.ch == ' ') {
						break next;
					}
					fit += c.width;
					if (c.breakable) {
						break next;
					}
				}
			}
			assertTrue("next word fits: " + text(lines.get(i)), width(lines.get(i)) + fit > widths.get(i));
		}
		// The hyphen stays on the line before the break.
		assertEquals("1 Свет сорок-", text(lines.get(1)));
	}
	
	@Test
	public void fontsForDigitsItalicsAndText() {
		Hashtable italic = new Hashtable();
		// Only the first letter of that word is marked italic.
		italic.put(new Integer(TEXT.indexOf("сорок")), "");
		Vector line = layout(italic).getChars(0)[1];
		Chapter.Char digit = (Chapter.Char)line.elementAt(0);
		Chapter.Char letter = (Chapter.Char)line.elementAt(2);
		// Element 7 of "1 Свет сорок-" is the first letter of the marked word.
		Chapter.Char slanted = (Chapter.Char)line.elementAt(7);
		assertSame(Settings.getFontSmall(), digit.font);
		assertSame(Settings.getFont(), letter.font);
		assertEquals('с', slanted.ch);
		assertTrue(slanted.font.isItalic());
		assertEquals(slanted.font.charWidth('с'), slanted.width);
	}
	
	@Test
	public void pagesAreReportedReadyAndLayoutStopsWhenClosed() {
		Chapter chapter = layout(new Hashtable());
		assertTrue(chapter.countPages() > 2);
		assertEquals(chapter.countPages(), ready.size());
		for (int p = 0; p < ready.size(); p++) {
			assertEquals(p, ready.get(p).intValue());
			// Every page except the last holds exactly LINES lines.
			assertTrue(p == ready.size() - 1 || chapter.getChars(p).length == LINES);
		}
		closed = true;
		// With closed already set the loop never runs and no page is stored.
		assertEquals(0, layout(new Hashtable()).countPages());
		closed = false;
	}
}
