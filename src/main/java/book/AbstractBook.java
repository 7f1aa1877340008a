/*
 * Holds the catalogue of books as a shared static array and turns a book's resource file, one byte
 * per character, into chapter text. Each byte is an index into the shared letters string, and the
 * chapters array gives the start offset of each chapter inside the bytes. readFile must load the
 * bytes before getChapter runs, while getChapterToFind loads them itself. load and save keep the
 * current chapter and page of every book, plus the selected book index, in one record store
 * record.
 */
package book;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class AbstractBook {
	
	/**
	 * Opened by load and save and closed again in their finally blocks, so it is only open during
	 * those calls.
	 */
	private static RecordStore rs = null;
	
	private static final String RECORD_STORE_NAME = "book";
	
	private static final String CHAPTER_TEXT = "Глава ";
	
	/**
	 * Placeholder in findLetters for characters that search text drops; it is never appended to
	 * the result.
	 */
	private static final char EMPTY_CHAR = '^';
	
	/**
	 * Книги
	 *  
	 */
	protected static AbstractBook[] books;
	
	/**
	 * Имя книги
	 */
	static String TITLE;
	
	/**
	 * Номер текущей главы
	 */
	int chapterNumber;
	
	/**
	 * Номер текущей страницы
	 */
	int pageNumber = 0;
	
	protected String fileName;

	protected String chapterText = CHAPTER_TEXT;
	
	String title;

	String shortTitle;
	
	protected int size;
	
	/**
	 * Start offsets into the file bytes, one per chapter, beginning with 0.
	 */
	protected int[] chapters;	
	
	protected static String letters;
	
	private byte[] bytes;
	
	private boolean read;
		    
	/**
	 * Position in books of the selected book, shared by all instances and written last by save.
	 */
	protected static int index;
	
	/**
	 * Built on the first getChapterToFind call and reused after that; because letters is static,
	 * one table serves every book.
	 */
	protected static String findLetters;
	
	protected AbstractBook(String fileName, String title, String shortTitle) {
		this(fileName, title);
		this.shortTitle = shortTitle;
	}
	
	protected AbstractBook(String fileName, String title) {
		this.fileName = fileName;
		this.title = title;
	}
	
	protected AbstractBook() {}
	
	/**
	 * Закрытие БД
	 *
	 */
	private static void close() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static AbstractBook getBook() {
		return books[index];
	}
	
	/**
	 * Получение текста главы
	 * @param chapter номер главы
	 */
	Chapter getChapter(int chapter) {
		boolean italic = false;
		Hashtable hashItalic = new Hashtable();
		// A chapter runs from its own offset to the next one, or to the end of the bytes for the
		// last chapter; offsets {0, 2627, 5086} make chapter 1 cover bytes 2627 to 5085.
		int startIndex = chapters[chapter];
		int endIndex = chapter == chapters.length - 1 ? bytes.length : chapters[chapter + 1];
		StringBuffer sb = new StringBuffer();
		
		for (int i = startIndex; i < endIndex; i++) {
			byte b = bytes[i];
			char c = letters.charAt(b);
			
			// Byte 0 marks the chapter heading: it becomes chapterText plus the 1-based chapter
			// number, and a following '*' is kept on the heading and skipped.
			if (b == 0) {
				
				sb.append(chapterText).append(chapter + 1);
				c = letters.charAt(bytes[i + 1]);
				
				if (c == '*') {
					sb.append(c);
					i++;
				}
				
				sb.append('\n');
				
			} else {
				
				// '_' toggles italic and is not output; while italic is on, the index each
				// character takes in sb is stored as a key in hashItalic.
				if (c == '_') {
					italic = !italic;
				
				} else {
					if (italic) {
						hashItalic.put(new Integer(sb.length()), "");
					}
					sb.append(c);
				}				
			}
		}
		
		return new Chapter(sb.toString(), hashItalic);
	}
	
	Chapter getChapter() {
		return getChapter(chapterNumber);
	}
	
	String getChapterToFind(int chapter) {
		readFile();
		
		if (findLetters == null) {
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < letters.length(); i++) {
				char c = letters.charAt(i);
				
				// Digits, punctuation, the '_' and '*' markers and newlines map to EMPTY_CHAR, so
				// search text keeps only the other characters, lowercased.
				if ("0123456789,.;:!?-_\n*\"()[]".indexOf(c) < 0) {
					sb.append(c);
				} else {
					sb.append(EMPTY_CHAR);
				}
			}
			
			findLetters = sb.toString().toLowerCase();
		}
	
		int startIndex = chapters[chapter];
		int endIndex = chapter == chapters.length - 1 ? bytes.length : chapters[chapter + 1];
		StringBuffer sb = new StringBuffer();
		
		for (int i = startIndex; i < endIndex; i++) {
			char c = findLetters.charAt(bytes[i]);
						
			if (c != EMPTY_CHAR) {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}

	static int getIndex() {
		return index;
	}
	
	static String[] getTitles() {
		String[] titles = new String[books.length];
	
		for (int i = 0; i < books.length; i++) {
			titles[i] = books[i].title;
		}
		
		return titles;
	}
	
	/**
	 * Загрузка БД
	 *
	 */
	protected static void load() {
		try {
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			byte[] data = null;
			
			// With no saved record, every chapter, page and index keeps its current value.
			if (records.hasNextElement()) {
				data = records.nextRecord();
				int j = 0;
				
				for (int i = 0; i < books.length; i++) {
					// The record holds two bytes per book in books order, chapter then page, with
					// the selected index last; masking with 0xFF reads each back as 0 to 255.
					books[i].chapterNumber = data[j++] & 0xFF;
					books[i].pageNumber = data[j++] & 0xFF;
				}
				index = data[j] & 0xFF;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			
		} finally {
			close();
		}
	}
	
	void readFile() {
		// The bytes are read once per book; later calls reuse them.
		if (read) {
			return;
		}
		
		bytes = new byte[size];
		final InputStream is = (new Book()).getClass().getResourceAsStream(fileName + ".enc.txt");
		
		try {
			// A stream may hand the file over in several reads.
			int offset = 0;
			int count;
			
			// The loop ends at end of stream or when the buffer is full, since a request for 0
			// bytes returns 0.
			while ((count = is.read(bytes, offset, size - offset)) > 0) {
				offset += count;
			}
			read = true;
			
		} catch (IOException e0) {
			e0.printStackTrace();
			
		} finally {
			
			try {
				is.close();
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}		
	}
	
	/**
	 * Сохранение БД
	 *
	 */
	static void save() {
		try {
			// The store is deleted and recreated so it holds just the single record that load
			// reads first.
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
			AbstractBook.rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			
			//номера глав и страниц
			byte[] data = new byte[books.length * 2 + 1];

			for (int i = 0, j = 0; i < books.length; i++) {
				// Each value is cut to one byte, so only 0 to 255 come back unchanged through
				// load; page 300 would load as 44.
				data[j++] = (byte)books[i].chapterNumber;
				data[j++] = (byte)books[i].pageNumber;
			}
			
			data[data.length - 1] = (byte)index;
			
			// If the store lacks room, nothing is written, and the old record has already been
			// deleted.
			if (AbstractBook.rs.getSizeAvailable() >= data.length) {
				AbstractBook.rs.addRecord(data, 0, data.length);
			}
			
		} catch (final Exception e) {
			e.printStackTrace();
			
		} finally {
			close();
		}
	}
	
	static void setIndex(int index) {
		AbstractBook.index = index;
	}
}
