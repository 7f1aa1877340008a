/*
 * Reads the Layout, Progress and FullScreen application properties into static fields. It also
 * creates, on first use, the medium and small system fonts shared by layout and paging.
 */
package book;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Настройки из атрибутов приложения (JAD): Layout, Progress, FullScreen.
 */
class Settings {
	
	/**
	 * 0 - вертикально, 1 и 2 - повернуто на 90 и 270 градусов
	 */
	static int layout = 0;
	
	/**
	 * 0 - полоса у правого края, 1 - номер страницы "n/m"
	 */
	static int progress = 0;
	
	static boolean fullScreen = false;
	
	private static Font font;
	
	private static Font fontSmall;
	
	static void read(MIDlet midlet) {
		layout = getInt(midlet, "Layout");
		progress = getInt(midlet, "Progress");
		// Only the exact lowercase value "true" turns full screen on.
		fullScreen = "true".equals(midlet.getAppProperty("FullScreen"));
	}
	
	private static int getInt(MIDlet midlet, String name) {
		String value = midlet.getAppProperty(name);
		// A missing property gives 0; a value that is not an integer makes parseInt throw
		// NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
	
	static Font getFont() {
		// The font is created on the first call and the same object is returned afterwards, so
		// fonts can be compared by identity.
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		return font;
	}
	
	static Font getFontSmall() {
		if (fontSmall == null) {
			fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return fontSmall;
	}
	
	static int getLineHeight() {
		return getFont().getHeight();
	}
	
	static int getLineSmallHeight() {
		return getFontSmall().getHeight();
	}
}
