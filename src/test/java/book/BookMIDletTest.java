/*
 * Runs the real MIDlet in a headless MicroEmulator. Screens are found by polling the current
 * Displayable, and commands and key releases are sent through the display's event thread. The
 * tests then check the lists, the chapter layout, paging, the saved position, the settings and
 * search. Static helpers share the display of the latest start call. Each test begins from a fresh
 * start in setUp, and some tests start again with a file record store or a JAD properties file.
 */
package book;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public class BookMIDletTest {
	
	static DisplayAccess display;
	
	/** Starts BookMIDlet in MicroEmulator with the given extra arguments and waits for the book list. */
	static List start(String... args) throws Exception {
		// The MIDlet class name is added last, after any extra arguments.
		ArrayList<String> all = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
		all.addAll(Arrays.asList(args));
		all.add("book.BookMIDlet");
		Headless.main(all.toArray(new String[0]));
		// Every helper below works on this display, so it changes with each start call.
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return (List)waitFor(List.class);
	}
	
	/** Polls for up to five seconds until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 25 ms give about five seconds; a timeout returns quietly, so callers assert
		// afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
	}
	
	static Displayable waitFor(Class<?> type) throws InterruptedException {
		until(() -> type.isInstance(display.getCurrent()));
		// The check is repeated after polling so that a timeout fails with the current screen in
		// the message.
		assertTrue("current screen is " + display.getCurrent(), type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}
	
	static List waitForNot(Class<?> type) throws InterruptedException {
		until(() -> !type.isInstance(display.getCurrent()));
		assertFalse(type.isInstance(display.getCurrent()));
		// The cast assumes the screen that appears next is a List.
		return (List)display.getCurrent();
	}
	
	static Vector<String> commands() {
		Vector<String> labels = new Vector<String>();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI)ui).getCommand().getLabel());
		}
		return labels;
	}
	
	/** Runs a command on the event thread, as a device does, and waits for it and the paint it asks for. */
	static void action(Command cmd) throws InterruptedException {
		// The screen is captured before queuing, so the command goes to the screen shown when
		// action was called.
		Displayable current = display.getCurrent();
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the block after events already queued; with a null cmd it only waits
		// for that queue to drain.
		display.getDisplay().callSerially(() -> {
			if (cmd != null) {
				display.commandAction(cmd, current);
			}
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Processes the repaint that the command or key asked for before the caller checks the
		// screen.
		display.serviceRepaints();
	}
	
	static void command(String label) throws InterruptedException {
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command cmd = ((CommandUI)ui).getCommand();
			if (cmd.getLabel().equals(label)) {
				action(cmd);
				return;
			}
		}
		// Lists the labels that were available, to show why the lookup failed.
		fail("no command " + label + " in " + commands());
	}
	
	static void select(int index) throws InterruptedException {
		((List)display.getCurrent()).setSelectedIndex(index, true);
		action(List.SELECT_COMMAND);
	}
	
	/** Waits for the chapter screen and its layout, and returns the page count. */
	static int laidOut() throws Exception {
		Object screen = waitFor(AbstractChapterScreen.class);
		// Layout runs on the screen's thread; joining it for up to five seconds lets the page
		// count be final.
		Thread thread = (Thread)field(screen, "thread");
		thread.join(5000);
		return ((Chapter)field(screen, "chapter")).countPages();
	}
	
	static Object field(Object screen, String name) throws Exception {
		Field f = AbstractChapterScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}
	
	static int page() throws Exception {
		// visiblePage is read with a null owner, so it is a static field.
		return ((Integer)field(null, "visiblePage")).intValue();
	}
	
	/** Releases the key of a game action, waits for it and its paint, and checks the page shown. */
	static void key(int action, int expected) throws Exception {
		Canvas canvas = (Canvas)display.getCurrent();
		// Only the release is sent; action(null) then waits for the event and its paint.
		display.keyReleased(canvas.getKeyCode(action));
		action(null);
		assertEquals(expected, page());
	}
	
	/** Paints the current screen and tells whether the pixel is dark. */
	static boolean dark(int x, int y) {
		Canvas canvas = (Canvas)display.getCurrent();
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		display.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Only the blue byte is tested: the page background 0xFFFFF0 has blue 0xF0 and counts as
		// light, while black text counts as dark.
		return (rgb[0] & 0xFF) < 0x80;
	}
	
	/** Opens the chapter of the book at the given indexes from the book list. */
	static int read(int book, int chapter) throws Exception {
		select(book);
		waitFor(IndexScreen.class);
		select(chapter);
		return laidOut();
	}
	
	@Before
	public void setUp() throws Exception {
		start();
	}
	
	@Test
	public void showsBookList() throws Exception {
		List list = (List)display.getCurrent();
		assertEquals("2 Новый Завет", list.getTitle());
		assertEquals(23, list.size());
		assertEquals("Деяния", list.getString(0));
		assertEquals("Откровение", list.getString(22));
		assertEquals(Arrays.asList("Выход", "Поиск"), commands());
	}
	
	@Test
	public void opensBookAndReadsChapter() throws Exception {
		select(1);
		List index = (List)waitFor(IndexScreen.class);
		assertEquals("Иакова", index.getTitle());
		assertEquals(5, index.size());
		assertEquals("Глава 5", index.getString(4));
		assertEquals(0, index.getSelectedIndex());
		select(1);
		assertTrue(laidOut() > 1);
		assertEquals(Arrays.asList("Выход", "Назад", "Глава 3"), commands());
		Chapter chapter = (Chapter)field(display.getCurrent(), "chapter");
		assertEquals("Глава 2", ChapterTest.text(chapter.getChars(0)[0]));
	}
	
	@Test
	public void readsWholeBookFileFromJar() throws Exception {
		// A jar's resource stream hands a large file over in several reads, as a device's may.
		File jar = new File("target/book-test.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Only the files directly in target/classes/book are copied into the jar.
			for (File file : new File("target/classes/book").listFiles()) {
				out.putNextEntry(new JarEntry("book/" + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		// book classes load child-first from the jar, and getResource looks only in the jar, so
		// Book reads its data through jar resource streams rather than from the directory.
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("book.")) {
					return super.loadClass(name, resolve);
				}
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
			
			public URL getResource(String name) {
				return findResource(name);
			}
		};
		Class<?> book = loader.loadClass("book.Book");
		Class<?> abstractBook = book.getSuperclass();
		Method init = book.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
		Field books = abstractBook.getDeclaredField("books");
		books.setAccessible(true);
		Method find = abstractBook.getDeclaredMethod("getChapterToFind", int.class);
		find.setAccessible(true);
		// Chapter 27 of the first book read from the jar must equal the same chapter read through
		// the normal class path.
		assertEquals(Book.books[0].getChapterToFind(27), find.invoke(((Object[])books.get(null))[0], 27));
	}
	
	@Test
	public void pagesWithKeysWithinChapter() throws Exception {
		int pages = read(1, 1);
		Canvas canvas = (Canvas)display.getCurrent();
		// With the default Progress 0 a dark bar is expected near the right edge.
		assertTrue("progress bar", dark(canvas.getWidth() - 3, 1));
		// UP on the first page stays on page 0.
		key(Canvas.UP, 0);
		key(Canvas.DOWN, 1);
		// DOWN is pressed past the end and must stop on the last page: with 3 pages, i runs 1 to 4
		// and expects 2, 2, 2, 2, then UP gives 1.
		for (int i = 1; i < pages + 2; i++) {
			key(Canvas.DOWN, Math.min(i + 1, pages - 1));
		}
		key(Canvas.UP, pages - 2);
	}
	
	@Test
	public void nextChapterOpensAtTopAndLastHasNone() throws Exception {
		// Opens the fourth of the five chapters, so a command for chapter 5 is offered.
		read(1, 3);
		key(Canvas.DOWN, 1);
		command("Глава 5");
		laidOut();
		assertEquals(4, Book.getBook().chapterNumber);
		assertEquals(0, page());
		// The last chapter offers no next-chapter command.
		assertEquals(Arrays.asList("Выход", "Назад"), commands());
	}
	
	@Test
	public void backReturnsToChapterList() throws Exception {
		read(1, 2);
		command("Назад");
		List index = (List)waitFor(IndexScreen.class);
		assertEquals(2, index.getSelectedIndex());
		command("Назад");
		assertEquals(Book.TITLE, waitForNot(IndexScreen.class).getTitle());
	}
	
	@Test
	public void positionLastsAfterExit() throws Exception {
		// A unique store id keeps record stores from earlier runs out of this test.
		String store = "store" + System.nanoTime();
		start("--rms", "file", "--id", store);
		read(2, 2);
		key(Canvas.DOWN, 1);
		// Restarting with the same store preselects the book that was read.
		assertEquals(2, start("--rms", "file", "--id", store).getSelectedIndex());
		// The chapter reopens on page 1, where the previous run left it.
		assertEquals(1, reopen());
		key(Canvas.DOWN, 2);
		command("Выход");
		// Exit must end the MIDlet before restarting, so the page saved on exit is what the next
		// start reads.
		until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BookMIDlet));
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BookMIDlet);
		start("--rms", "file", "--id", store);
		assertEquals(2, reopen());
	}
	
	/** Opens the selected book and chapter, checks the chapter is the one read, and returns the page. */
	static int reopen() throws Exception {
		select(((List)display.getCurrent()).getSelectedIndex());
		assertEquals(2, ((List)waitFor(IndexScreen.class)).getSelectedIndex());
		select(2);
		laidOut();
		return page();
	}
	
	@Test
	public void settingsRotateAndFillScreen() throws Exception {
		File jad = new File("target/settings.jad");
		FileWriter out = new FileWriter(jad);
		// The JAD sets Layout 1, Progress 1 and full screen.
		out.write("Layout: 1\nProgress: 1\nFullScreen: true\n");
		out.close();
		start("--propertiesjad", jad.getPath());
		read(1, 1);
		Canvas canvas = (Canvas)display.getCurrent();
		assertTrue(display.isFullScreenMode());
		assertFalse("no bar with Progress 1", dark(canvas.getWidth() - 2, canvas.getHeight() - 3));
		// In this layout LEFT goes forward, RIGHT goes back, and DOWN leaves the page unchanged.
		key(Canvas.LEFT, 1);
		key(Canvas.RIGHT, 0);
		key(Canvas.DOWN, 0);
	}
	
	@Test
	public void searchListsChaptersHoldingQuery() throws Exception {
		command("Поиск");
		TextBox box = (TextBox)waitFor(TextBox.class);
		// OK on empty text must leave the text box showing.
		command("OK");
		// Drains events so that any screen change would already have happened.
		action(null);
		assertSame(box, display.getCurrent());
		box.setString("Превысокомногорассмотрительствующий");
		command("OK");
		Vector<String> items = items((List)waitFor(FoundScreen.class));
		assertTrue(items.toString(), items.contains("Иак 4") && items.contains("1 Пет 5") && !items.contains("Иак 1"));
		command("Назад");
		assertEquals(Book.TITLE, waitForNot(FoundScreen.class).getTitle());
		command("Поиск");
		((TextBox)waitFor(TextBox.class)).setString("рыба");
		command("OK");
		Vector<String> other = items((List)waitFor(FoundScreen.class));
		// A second, different query must give a non-empty result that differs from the first, so
		// results are rebuilt for each query.
		assertTrue(other.toString(), other.size() > 0 && !other.equals(items));
	}
	
	static Vector<String> items(List list) {
		Vector<String> items = new Vector<String>();
		for (int i = 0; i < list.size(); i++) {
			items.add(list.getString(i));
		}
		return items;
	}
	
	@Test
	public void foundChapterReadsWithoutSavingPosition() throws Exception {
		command("Поиск");
		((TextBox)waitFor(TextBox.class)).setString("превысокомногорассмотрительствующий");
		command("OK");
		List found = (List)waitFor(FoundScreen.class);
		// The last match is opened from the result list; it offers no next-chapter command, and
		// paging there leaves the book's stored page at 0.
		select(found.size() - 1);
		laidOut();
		assertEquals(Arrays.asList("Выход", "Назад"), commands());
		key(Canvas.DOWN, 1);
		assertEquals(0, Book.getBook().pageNumber);
		command("Назад");
		// Back returns to the same FoundScreen object, not a new search.
		assertSame(found, waitFor(FoundScreen.class));
		command("Назад");
		waitForNot(FoundScreen.class);
		command("Поиск");
		((TextBox)waitFor(TextBox.class)).setString("щщщ");
		command("OK");
		// A query found nowhere gives an empty list.
		assertEquals(0, ((List)waitFor(FoundScreen.class)).size());
	}
}
