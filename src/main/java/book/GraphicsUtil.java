package book;

import javax.microedition.lcdui.Graphics;

/**
 * Цвета страницы: светлый фон и темный текст.
 */
class GraphicsUtil {
	
	static void setBgColor(Graphics g) {
		g.setColor(0xFFFFF0);
	}
	
	static void setFontColor(Graphics g) {
		g.setColor(0x000000);
	}
}
