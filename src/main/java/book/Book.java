/*
 * Fills the shared catalogue in AbstractBook with 23 books and the letters table that their
 * resource files index into, then restores the saved reading positions. Each entry pairs a
 * resource base name, a title and a short title with the file's byte size and the start offset of
 * each chapter. init must run before getBook, getTitles or getChapter are used, since they read
 * these statics, and it calls load last because load writes into the filled books array.
 */
package book;

class Book extends AbstractBook {
	
	static void init() {
		// TITLE is static, so one value serves every book.
		TITLE = "2 Новый Завет";
		int i = 0;

		// The array length must equal the number of entries below, since getTitles, load and save
		// walk every slot.
		books = new AbstractBook[23];
		
		// The first argument is the resource base name; readFile opens it with ".enc.txt"
		// appended.
		books[i] = new AbstractBook("act", "Деяния", "Деян");
		// size is the byte length of the resource, which readFile allocates in full; the last
		// chapter ends there.
		books[i].size = 108857;
		// Offsets must start at 0 and rise, and their count is the chapter count, so this entry
		// has 28 offsets and 28 chapters.
		books[i++].chapters = new int[] {0, 2964, 7602, 10317, 14139, 18564,
				20276, 26686, 30646, 35152, 40026, 42908, 45694, 51183,
				54313, 58778, 63021, 66962, 70021, 74570, 78632, 83288, 86571,
				90563, 93612, 97060, 100688, 105320};
		
		books[i] = new AbstractBook("jak", "Иакова", "Иак");
		books[i].size = 10829;
		books[i++].chapters = new int[] {0, 2627, 5086, 6933, 8678};
		
		books[i] = new AbstractBook("pe1", "1 Петра", "1 Пет");
		books[i].size = 11372;
		books[i++].chapters = new int[] {0, 2742, 5363, 7852, 9908};
		
		books[i] = new AbstractBook("pe2", "2 Петра", "2 Пет");
		books[i].size = 7306;
		books[i++].chapters = new int[] {0, 2445, 5162};
		
		books[i] = new AbstractBook("jn1", "1 Иоанна", "1 Ин");
		books[i].size = 11272;
		books[i++].chapters = new int[] {0, 1141, 4250, 6796, 9020};
		
		books[i] = new AbstractBook("jn2", "2 Иоанна", "2 Ин");
		books[i].size = 1437;
		// A single offset of 0 makes the whole file one chapter, so no next-chapter command is
		// offered.
		books[i++].chapters = new int[] {0};
		
		books[i] = new AbstractBook("jn3", "3 Иоанна", "3 Ин");
		books[i].size = 1447;
		books[i++].chapters = new int[] {0};
		
		books[i] = new AbstractBook("jud", "Иуды", "Иуд");
		books[i].size = 3086;
		books[i++].chapters = new int[] {0};
		
		books[i] = new AbstractBook("rom", "Римлянам", "Рим");
		books[i].size = 42685;
		books[i++].chapters = new int[] {0, 3367, 6152, 8741, 11141, 13556,
				15867, 18467, 22185, 25299, 27284, 30782, 32782, 34382,
				37002, 40362};
		
		books[i] = new AbstractBook("co1", "1 Коринфянам", "1 Кор");
		books[i].size = 41779;
		books[i++].chapters = new int[] {0, 2901, 4525, 6592, 8728, 10168,
				12255, 16365, 17739, 20566, 23588, 26681, 29360, 30595,
				34693, 39740};
		
		books[i] = new AbstractBook("co2", "2 Коринфянам", "2 Кор");
		books[i].size = 27555;
		books[i++].chapters = new int[] {0, 2750, 4394, 6196, 8003, 10013,
				11728, 13750, 16241, 17926, 19809, 23346, 26092};
		
		books[i] = new AbstractBook("gal", "Галатам", "Гал");
		books[i].size = 13977;
		books[i++].chapters = new int[] {0, 2220, 4687, 7612, 10310, 12455};
		
		books[i] = new AbstractBook("eph", "Ефесянам", "Еф");
		books[i].size = 13781;
		books[i++].chapters = new int[] {0, 2206, 4201, 6145, 8940, 11544};
		
		books[i] = new AbstractBook("flp", "Филиппийцам", "Флп");
		books[i].size = 10028;
		books[i++].chapters = new int[] {0, 2904, 5724, 7784};
		
		books[i] = new AbstractBook("col", "Колоссянам", "Кол");
		books[i].size = 9363;
		books[i++].chapters = new int[] {0, 3031, 5370, 7599};
		
		books[i] = new AbstractBook("fe1", "1 Фессалоникийцам", "1 Фес");
		books[i].size = 8641;
		books[i++].chapters = new int[] {0, 1228, 3537, 4909, 6666};
		
		books[i] = new AbstractBook("fe2", "2 Фессалоникийцам", "2 Фес");
		books[i].size = 4811;
		books[i++].chapters = new int[] {0, 1404, 3201};
		
		books[i] = new AbstractBook("ti1", "1 Тимофею", "1 Тим");
		books[i].size = 11251;
		books[i++].chapters = new int[] {0, 2241, 3527, 5009, 6465, 8809};
		
		books[i] = new AbstractBook("ti2", "2 Тимофею", "2 Тим");
		books[i].size = 7705;
		books[i++].chapters = new int[] {0, 1861, 4207, 5760};
		
		books[i] = new AbstractBook("tit", "Титу", "Тит");
		books[i].size = 4622;
		books[i++].chapters = new int[] {0, 1713, 3082};
		
		books[i] = new AbstractBook("flm", "Филимону", "Флм");
		books[i].size = 2078;
		books[i++].chapters = new int[] {0};
		
		books[i] = new AbstractBook("heb", "Евреям", "Евр");
		books[i].size = 31590;
		books[i++].chapters = new int[] {0, 1411, 3379, 5129, 6934, 8302,
				10260, 13269, 14997, 18110, 21741, 25933, 29251};
		
		books[i] = new AbstractBook("rev", "Откровение", "Откр");
		books[i].size = 51257;
		books[i++].chapters = new int[] {0, 2629, 6086, 8808, 10389, 12230,
				14505, 16842, 18478, 20976, 22427, 24950, 27134, 29436,
				32197, 33263, 35632, 37865, 41182, 43883, 45838, 48909};
		
		// Each file byte is an index into this string, so its order must match the byte values in
		// the files; getChapter also treats byte 0 as the heading marker.
		letters = "Z\u042D\u0440\u043D_0\u0418;\" \u043E)\u041A\u044B\u0424\u0441"+
"\u0448\u0421\u0417\u043F:\u0415\u044D\u043C\u041C\u0446\u042E?\u0422\u0444,"+
"\u044F\u0428\u0432\u041B9\u0416\u0427\u0411\u0431"+
"\u0451\u043B\u0420\u04493\u0435(\u044A\u0425\u0438165"+
"\u0437!\u0443\u0412\u0410\u041F\u04234*\u0436\u0445"+
"\u042672\u041D\u0434\u0439\u044E\u0414\u0413"+
"\u0442-\u042F\u041E\u0433\u043A\u0430.\u044C\u04478\n";
		
		// Index 0 is the default and is replaced if load finds a saved record.
		index = 0;
		// load must come after books is filled, since it writes a chapter and page into each
		// entry.
		load();
	}
}
