import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable
{
	public static int speed = 90; // time between painting screen

	public static GameCanvas canvas;

	public static Display disp;

	public static AppTHQswcw midlet;      // Main Midlet object

	public static final Object lock = new Object();

	public static int frameCount;

	public static Graphics graphics;

	public static int counter;

	private static int keyMap[] 	= new int[72];

	public static final String[] labels = new String[146];

	public static final byte[] fontData3;

	public static int canvasWidth;

	public static int canvasHeight;

	public static int thresh;

	private static int keyCodeBuffer;

	// game action bits held down / released during the press tick
	private static long keyBits, keyClearMask;

	// raw key code bits: held down / released during the press tick, for positive and negated codes
	private static long downKeyBits, lastLowBits, lastHighBits, lastPressedBits;

	private static int lastX, lastY, lastTick;

	public static int[][] levelGrid;

	public static int[] moveCounts;

	private static byte[] imageBuffer;

	private static int languageCount;

	private static String languageCode;

	private static int languageIndex;

	private static String languageList;

	private static final Screen[] frameSlots;

	private static short[] charWidths;

	public static int[] items;

	public static int cacheA, cacheB, cacheC, cacheD, cacheE;

	public static final String[] languageTable;

	public static Image[] images;

	public static int currentTick;

	public static volatile int threadState;

	public static int screenState;

	public static int nextScreenState;

	public static int prevScreenState;

	public static int stateTimer;

	public static int menuSelection;

	public static int menuTop;

	public static int menuItemCount;

	public static int scrollOffset;

	public static int scrollTarget;

	public static int textX;

	public static int textY;

	public static int textWidth;

	public static int textHeight;

	public static int popupTimer;

	public static int popupState;

	public static Image bufferImage;

	public static Graphics bufferGraphics;

	public static int soundState;

	public static final int screenFlags;

	public static int musicTrack;

	public static int volume;

	public static boolean soundEnabled;

	public static boolean vibrationEnabled;

	public static byte difficulty;

	public static int score;

	public static final byte[] fontWidths;

	public static final byte[] fontData;

	public static final int[] colorTable;

	public static final int[] easingTable;

	public static final int[] paletteTable;

	public static final void onKeyPressed(int keyId)
	{
		// Key -11 is handled exactly like -7 from here on.
		if (keyId == -11)
			keyId = -7;

		synchronized (lock)
		{
			lastTick = currentTick;
			if (keyId == 0)
				return;

			lastX = timerValue();

			// Only codes -63..63 get a raw bit; positive codes go to downKeyBits, negated ones to
			// lastLowBits.
			if (keyId >= 0 && keyId <= 63)
			{
				downKeyBits |= (1L << keyId);
				// A new press cancels a release recorded for the same key in the same tick.
				lastHighBits &= ~(1L << keyId);
			}
			else
			if (keyId < 0 && keyId >= -63)
			{
				lastLowBits |= (1L << -keyId);
				lastPressedBits &= ~(1L << -keyId);
			}

			// Soft keys, and every key while paused, stop here and never reach the digit buffer or
			// the game actions.
			if (handleSpecialKey(keyId))
				return;

			int gameAction;

			// Action 8 is kept for keys that isSpecialItem accepts; any other key mapping to 8
			// gets no action.
			if ((gameAction = mapKeyToAction(keyId)) == 8)
				gameAction = 0;
			if (isSpecialItem(keyId))
				gameAction = 8;

			if (gameAction != 0) // valid gameAction
			{
				keyBits |= (1L << gameAction);
				keyClearMask &= ~(1L << gameAction);
			}

			handleKeyDigit(keyId);

			if (hasPendingKey())
				return;

			if (gameAction != 0) // valid gameAction
				if (handleKey(gameAction))
					return;

			processKey(67);
		}
	}

	public static final void onKeyReleased(int keyId)
	{
		synchronized (lock)
		{
			if (keyId == 0)
				return;

			lastY = timerValue();

			// lastTick belongs to the most recent press of any key; a release in a later tick
			// clears the held bit at once.
			if (currentTick > lastTick)
			{
				if (keyId >= 0 && keyId <= 63)
				{
					downKeyBits &= ~(1L << keyId);
				}
				else
				if (keyId < 0 && keyId >= -63)
				{
					lastLowBits &= ~(1L << -keyId);
				}
			}
			else //pressed and released during same tick
			{
				// Pressed and released within one tick: the held bit stays set and the release is
				// only recorded, so the press is still seen for a tick.
				if (keyId >= 0 && keyId <= 63)
				{
					lastHighBits |= (1L << keyId);
				}
				else
				if (keyId < 0 && keyId >= -63)
				{
					lastPressedBits |= (1L << -keyId);
				}
			}

			int gameAction;

			if ((gameAction = mapKeyToAction(keyId)) == 8)
				gameAction = 0;
			if (isSpecialItem(keyId))
				gameAction = 8;

			if (gameAction != 0) // valid gameAction
			{
				if (currentTick > lastTick)
					keyBits &= ~(1L << gameAction);
				else //pressed and released during same tick
					keyClearMask |= (1L << gameAction);
			}
		}
	}

	public static final int mapKeyToAction(int keyId)
	{
		// Codes 0 and 53 map to 8, which callers drop unless isSpecialItem accepts the key; -6, -7
		// and -11 map to no action.
		if (keyId == 0)
			return 8;
		if (keyId == -7 || keyId == -11)
			return 0;
		if (keyId == -6)
			return 0;
		if (keyId == 53)
			return 8;

		return ((Canvas) canvas).getGameAction(keyId);
	}

	// collects digits typed after '*' and runs the code entered with '#'
	private static final void handleKeyDigit(int keyId)
	{
		if (keyId == '*')
		{
			keyCodeBuffer = 0;
			return;
		}
		if (keyId == '#')
		{
			// Every entered code is passed here first, whether or not it matches one of the codes
			// below.
			applyCheatCode(keyCodeBuffer);

			if (keyCodeBuffer == 2168)
				toggleBuffer();
			else
			if (keyCodeBuffer == 1927 && AppTHQswcw.getLanguageCode() != null)
			{
				buildCheckReport();
			}
			else if (keyCodeBuffer == 872)
			{
				buildCharset();
			}
			// With -1, stray digits match no code until '*' clears the buffer or eight more digits
			// shift the ones out.
			keyCodeBuffer = -1;
			return;
		}
		if (keyId >= '0' && keyId <= '9')
		{
			// Each digit fills four bits, so "*12#" yields 0x12 = 18, and only the last eight
			// digits survive.
			keyCodeBuffer <<= 4;
			keyCodeBuffer |= (keyId - '0');
		}
	}

	public static final void loadLanguageRecord(String recordStoreName)
	{
		String lang = "swcw" + recordStoreName;

		try
		{
			RecordStore rstore;

			// openRecordStore with false throws when the store is missing, so absence usually ends
			// in the catch; every failure falls back to onAction.
			if ((rstore = RecordStore.openRecordStore(lang, false)) == null)
			{
				onAction(recordStoreName);
				return;
			}

			if (rstore.getNumRecords() == 0)
			{
				onAction(recordStoreName);
				return;
			}

			RecordEnumeration en = rstore.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				// Only the first record is read, and it must fit in fontData3.
				byte[] data = en.nextRecord();
				System.arraycopy(data, 0, fontData3, 0, data.length);
			}

			loadRecordBytes(recordStoreName, fontData3, 0);

			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
			onAction(recordStoreName);
			return;
		}
	}

	public static final void saveLanguageRecord(String recordStoreName)
	{
		String lang = "swcw" + recordStoreName;

		try
		{
			int dataOffset = 0;
			int length = saveRecordBytes(recordStoreName, fontData3, dataOffset);

			RecordStore rstore = RecordStore.openRecordStore(lang, true);

			// Only one record is kept: the first is overwritten, or one is added if none exists.
			if (rstore.getNumRecords() == 0)
			{
				rstore.addRecord(fontData3, 0, length);
			}
			else
			{
				RecordEnumeration en = rstore.enumerateRecords(null, null, false);
				if (en.hasNextElement())
				{
					rstore.setRecord(en.nextRecordId(), fontData3, 0, length);
				}
				else
				{
					rstore.addRecord(fontData3, 0, length);
				}
			}
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Big-endian reads and writes; the leading byte keeps its sign
	 */

	public static final byte readByte(byte[] data, int ptr)
	{
		return data[ptr];
	}

	public static final char readChar(byte[] data, int ptr)
	{
		// The char cast cuts the sign-extended leading byte back to 16 bits, so readChar is
		// unsigned while readShort2 is signed.
		return (char) (data[ptr] << 8 | data[ptr + 1] & 0xff);
	}

	public static final int readInt(byte[] data, int ptr)
	{
		return data[ptr] << 24 | (data[ptr + 1] & 0xff) << 16 | (data[ptr + 2] & 0xff) << 8 | (data[ptr + 3] & 0xff);
	}

	public static final short readShort2(byte[] data, int ptr)
	{
		return (short) (data[ptr] << 8 | data[ptr + 1] & 0xff);
	}

	public static final int writeByte(byte[] data, int ptr, int v)
	{
		data[ptr++] = (byte) v;
		return ptr;
	}

	public static final int writeInt(byte[] data, int ptr, int v)
	{
		data[ptr++] = (byte) (v >> 24 & 0xff);
		data[ptr++] = (byte) (v >> 16 & 0xff);
		data[ptr++] = (byte) (v >> 8 & 0xff);
		data[ptr++] = (byte) v;
		return ptr;
	}

	/**
	 * Tables are row-major with moveCounts[type] values per row; lps picks the row and pts the
	 * column.
	 */
	public static final int getTileValue(int type, int lps, int pts)
	{
		return levelGrid[type][moveCounts[type] * lps + pts];
	}

	public static final int getTileCount(int type)
	{
		return levelGrid[type].length / moveCounts[type];
	}

	public static final void initTiles()
	{
		loadTileData();
	}

	// reads the tables of "/db"; tables already loaded are skipped
	public static final void loadTileData()
	{
		readResource(passThrough("/db"));

		// Byte 3 holds the table count; each table then has a column count, one width byte per
		// column, a 16-bit row count and rows x columns values.
		int pos = 3;
		int length = readByte(AppTHQswcw.fontData3, pos++);

		// The table count is fixed by the first load; later loads only fill tables that are still
		// null.
		if (levelGrid == null)
		{
			levelGrid = new int[length][];
			moveCounts = new int[length];
		}

		for (int i = 0; i < length; i++)
		{
			byte bpp = AppTHQswcw.fontData3[pos++];

			byte[] bottomVal = new byte[bpp];
			for (int j = 0; j < bpp; j++)
				bottomVal[j] = AppTHQswcw.fontData3[pos++];

			int rows = (AppTHQswcw.fontData3[pos++] & 0xff) << 8;
			rows |= AppTHQswcw.fontData3[pos++] & 0xff;

			int size = rows * bpp;
			if (levelGrid[i] == null)
			{
				int[] vals = new int[size];
				int index = 0;
				for (int k = 0; k < rows; k++)
				{
					for (int j = 0; j < bpp; j++)
					{
						int val = 0;

						// Each value is bottomVal[j] bytes big-endian with only the first byte
						// signed: bytes 0xFF 0x10 give -240, and width 0 gives 0.
						for (int jj = 0; jj < bottomVal[j]; jj++)
						{
							int next = AppTHQswcw.fontData3[pos++];
							// only the leading byte keeps its sign
							if (jj > 0)
								next &= 0xFF;
							val = val << 8 | next;
						}
						vals[index++] = val;
					}
				}
				levelGrid[i] = vals;
				moveCounts[i] = bpp;
			}
			else
			{
				// A table already loaded is skipped by its byte size, the sum of widths times
				// rows.
				int tmp = 0;
				for (int j = 0; j < bpp; j++)
					tmp += bottomVal[j];
				pos += tmp * rows;
			}
		}
	}

	public static final int toFixed(int v)
	{
		// 20.12 fixed point: toFixed(3) is 12288.
		return v << 12;
	}

	public static final int fixedDivide(int a, int b)
	{
		// Widening before the shift keeps a's top bits: 12288 / 8192 gives 6144, which is 1.5. b =
		// 0 throws ArithmeticException.
		long res = (long) a;
		res <<= 12;
		return (int) (res / b);
	}

	// cubic polynomial in 20.12 fixed point
	public static final int fixedSmoothstep(int v)
	{
		// For x = v / 4096 this is about 80x - 16x³ as a plain integer: v = 4096 gives 64, v =
		// 2048 gives 37. v * v overflows int once |v| passes 46340.
		return -((65519 * (v * (v * v >> 12) >> 12) >> 12) - (327664 * v >> 12)) >> 12;
	}

	public static final boolean isWithinRadius(int x0, int y0, int x1, int y1, int r)
	{
		// Squared distances are compared as long, and a point on the edge counts as inside.
		long x = x0 - x1;
		long y = y0 - y1;
		long r1 = r;

		return (x * x + y * y <= r1 * r1);
	}

	public static final Image loadImage(String path)
	{
		try
		{
			Image i = Image.createImage(path);

			System.gc();
			return i;
		}
		catch (Exception e)
		{
			// A missing or undecodable image yields null instead of an exception.
			return null;
		}
	}

	public static final void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int transform)
	{
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	// draws frame dec of a sheet of w x h frames laid out in rows
	public static final void drawTiledFrame(Graphics g, int x, int y, int w, int h, Image i, int dec, int transform)
	{
		// Frames per row is max(w, sheet width) / w, at least 1: on a 64 wide sheet with w = 16,
		// frame 5 sits at (16, h); the row offset wraps at the sheet height.
		int m = max(w, i.getWidth());
		int top = i.getHeight();
		int y_div = m / w;
		g.drawRegion(i, dec % y_div * w, dec / y_div * h % top, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final Image buildPngImage(byte[] pixels, int w, int h, byte[] idat, byte[] trns, int colorType)
	{
		int length = encodePng(imageBuffer, pixels, w, h, idat, colorType);

		Image img = Image.createImage(imageBuffer, 0, length);

		System.gc();
		return img;
	}

	// writes a paletted PNG with an uncompressed zlib stream; returns its length
	private static final int encodePng(byte[] buffer, byte[] pixels, int w, int h, byte[] idat, int colorType)
	{
		// Colour types with low bits 1 or 3 swap width and height, so rowData is then read with h
		// columns.
		boolean swap = (colorType & 0x03) == 0x01 || (colorType & 0x03) == 0x03;
		int cols = swap ? h : w;
		int rows = swap ? w : h;

		int ptr = 0;
		ptr = writeInt(buffer, ptr, 0x89504e47);
		ptr = writeInt(buffer, ptr, 0x0d0a1a0a);

		/// IHDR
		ptr = writeInt(buffer, ptr, 0xD);
		// The CRC covers chunk type and data but not the length, so each chunk's CRC starts after
		// its length field.
		int chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49484452);
		ptr = writeInt(buffer, ptr, cols);
		ptr = writeInt(buffer, ptr, rows);
		// Bit depth 8, colour type 3 (palette), compression 0 and filter 0; the next byte is
		// interlace 0.
		ptr = writeInt(buffer, ptr, 0x08030000);
		buffer[ptr++] = (byte) 0;
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// PLTE
		ptr = writeInt(buffer, ptr, idat.length);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x504c5445);
		for (int i = 0; i < idat.length; i++)
			buffer[ptr++] = idat[i];
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// tRNS: palette entry 0 is transparent
		ptr = writeInt(buffer, ptr, 1);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x74524e53);
		buffer[ptr++] = (byte) 0;
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// IDAT
		byte[] rowData = unpackPixels(pixels);
		// Stored deflate blocks carry a 16-bit length, so cols * rows + rows (one filter byte per
		// row) must stay at most 65535; a 16 x 16 image gives 272.
		int iLen = cols * rows + rows;
		// The 11 extra bytes are two of zlib header, five of stored block header and four of
		// Adler-32 trailer, so a 16 x 16 image gives a chunk length of 283.
		ptr = writeInt(buffer, ptr, 11 + iLen);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49444154);

		//zlib header
		buffer[ptr++] = 0x78;
		buffer[ptr++] = (byte) 0xDA;
		//stored block header
		buffer[ptr++] = 0x01;
		buffer[ptr++] = (byte) (iLen);
		buffer[ptr++] = (byte) (iLen >>> 8);
		buffer[ptr++] = (byte) (iLen ^ 0xFF);
		buffer[ptr++] = (byte) ((iLen >>> 8) ^ 0xFF);

		int st = ptr;
		for (int i = 0; i < rows; i++)
		{
			// row filter: none
			buffer[ptr++] = (byte) 0;
			System.arraycopy(rowData, i * cols, buffer, ptr, cols);
			ptr += cols;
		}

		// zlib trailer
		ptr = writeInt(buffer, ptr, (int) adler32(buffer, st, ptr - st));
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// IEND
		ptr = writeInt(buffer, ptr, 0x00000000);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49454e44);

		return writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));
	}

	// runs frames until thread 2 stops, waiting at least 10 ms after each
	public static void runLoop()
	{
		while (!isThreadStopped(2))
		{
			long start = Clock.now();
			tick();
			long end;
			int elapsed = (int) ((end = Clock.now()) - start);
			canvas.repaintFrame();
			// With speed 90 a 30 ms tick waits 60 ms more, and a tick of 85 ms or longer still
			// waits 10 ms; repaint time counts against the wait.
			int delay = max(10, speed - elapsed);
			do
			{
				Thread.yield();
			}
			while (Clock.now() - end < delay);
		}
	}

	public static void startGameThread()
	{
		startThread(2);
	}

	public static void stopGameThread()
	{
		stopThread(2);
	}

	public static void killGameThread()
	{
		stopThread(2);
	}

	public static void paintFrame(Graphics g, int w, int h)
	{
		// While paused the layers are not rebuilt; only paintLayer runs.
		if (!isPaused())
		{
			paintBackground();
			paintForeground();
			paintSoftKeys();
		}
		setClip(g, 0, 0, w, h);
		paintLayer(g);
		hasPendingKey();
	}

	public static boolean handleSpecialKey(int keyId)
	{
		// While paused every key is consumed, and -6 closes the popup.
		if (isPaused())
		{
			if (keyId == -6)
				closePopup();
			return true;
		}
		// Each soft key tries one slot, then a fallback: -6 uses 0 then 5, -7 uses 1 then 3.
		if (keyId == -6)
		{
			if (handleSoftKey(0))
				return true;
			return handleSoftKey(5);
		}
		if (keyId == -7)
		{
			if (handleSoftKey(1))
				return true;
			return handleSoftKey(3);
		}
		if (keyId == 0)
			return handleSoftKey(3);
		return false;
	}

	public static String getLanguageCode()
	{
		return languageCode;
	}

	public static int getLanguageIndex()
	{
		return languageIndex;
	}

	public static int getLanguageCount()
	{
		return languageCount;
	}

	public static void paintLanguageMenu()
	{
		Graphics g = AppTHQswcw.graphics;
		int w = 176, h = 220;
		int count = languageCount;
		setClip(g, 0, 0, w, h);
		setColor2(g, 0x00FFFFFF);
		fillRect(g, 0, 0, w, h);
		Font f = getDefaultFont();
		int itemHeight = f.getHeight() + 0x2;
		int menuHeight = h - itemHeight;
		// Rows shrink so the list fits above the soft key row: a 14 px font with five languages
		// keeps 16 px rows starting at y 62.
		int minItemHeight = min(itemHeight, menuHeight / (count == 0 ? 1 : count));
		g.setFont(f);
		int start = (menuHeight >> 1) - (count * minItemHeight >> 1);
		for (int i = 0; i < count; i++)
		{
			String name = getLanguageName(i);
			if (languageIndex == i)
			{
				setColor2(g, 0x00444444);
				fillRect(g, 0, start, w, minItemHeight);
				setColor2(g, 0x00FFFFFF);
			}
			else
			{
				setColor2(g, 0x00444444);
			}
			// 88 is the centre of the fixed 176 px width; the anchor is TOP | HCENTER.
			g.drawString(name, 88, start + 1, (0x10) | (0x1));
			start += minItemHeight;
		}
		if (!isPaused())
		{
			setColor2(g, 0x00444444);
			String right = getLocalizedString(0x1);
			g.drawString(getLocalizedString(0x2), 0x2, 218, (0x4) | (0x20));
			g.drawString(right, 174, 218, (0x8) | (0x20));
		}
	}

	public final void reloadLanguage()
	{
		setLanguageAndReload(languageIndex);
	}

	public final void setLanguageAndReload(int index)
	{
		boolean enable = false;
		// The first choice is only saved; a later change also reloads fonts and strings and clears
		// labels.
		if (languageCode == null)
			enable = true;
		setLanguageIndex(index);
		saveLanguageRecord("la");
		if (!enable)
		{
			loadFonts();
			indexStrings();
			for (int i = 0; i < labels.length; i++)
				labels[i] = null;
			System.gc();
		}
	}

	public static String getLocalizedString(int id)
	{
		int index;
		index = languageCode == null ? 0 : indexOf("en,de,es,fr,it", languageCode);
		return splitGet(languageTable[id], index, ',');
	}

	private static String getLanguageName(int i)
	{
		final String s = splitGet(languageList, i, ',');
		final String options = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano";
		return splitGet(options, indexOf("en,de,es,fr,it", s), ',');
	}

	public static String[] getLanguageNames()
	{
		String[] names = new String[languageCount];
		for (int i = 0; i < languageCount; i++)
			names[i] = getLanguageName(i);
		return names;
	}

	public final void cycleLanguage()
	{
		int delta = readLanguageOptionsCount(getCount());
		if (delta != 0)
		{
			setLanguageIndex(languageIndex + delta);
			buildMenu();
			refreshMenu();
			setScreenState(true);
		}
	}

	private static void readLanguageOptions()
	{
		String property = ((MIDlet) midlet).getAppProperty("Multi-Language-Options");
		if (property == null)
		{
			// Without the property all five languages are offered.
			languageList = "en,de,es,fr,it";
			return;
		}
		String avail = property.trim();
		int count = countCommas(avail);
		StringBuffer stringBuffer = new StringBuffer();
		// Unsupported codes are dropped and the rest keep the property's order.
		for (int i = 0; i < count; i++)
		{
			String language = splitGet(avail, i, ',');
			if (indexOf("en,de,es,fr,it", language) != -1)
			{
				if (stringBuffer.length() != 0)
					stringBuffer.append(",");
				stringBuffer.append(language);
			}
		}
		languageList = stringBuffer.toString();
	}

	private static int indexOf(String langs, String str)
	{
		final int count = countCommas(langs);
		for (int i = 0; i < count; i++)
		{
			String s;
			if ((s = splitGet(langs, i, ',')).equals(str))
				return i;
		}
		return -1;
	}

	// number of comma separated entries
	private static int countCommas(String s)
	{
		// Counts entries as commas plus one, so an empty string counts as one entry; a comma at
		// index 0 is not counted.
		int off = -1;
		int ret = 0;
		do
		{
			ret += ((off = s.indexOf(",", off + 1)) != 0 ? 1 : 0);
		}
		while (off != -1);
		return ret;
	}

	public static boolean initLanguage()
	{
		return initLanguageSelection();
	}

	// returns true when the user still has to pick a language
	private static boolean initLanguageSelection()
	{
		readLanguageOptions();
		languageCount = countCommas(languageList);
		languageIndex = -1;

		// With one language it is chosen without the menu and nothing is read from storage.
		if (languageCount == 1)
		{
			setLanguageIndex(0);
			return false;
		}

		loadLanguageRecord("la");
		// A stored index is kept only if it still fits the current option list.
		if (languageIndex >= 0 && languageIndex < languageCount)
		{
			setLanguageIndex(languageIndex);
			return false;
		}

		// No usable stored choice: preselect the locale's language, else the first, and ask the
		// user.
		matchLocaleLanguage();
		if (languageIndex == -1)
			setLanguageIndex(0);
		return true;
	}

	private static void matchLocaleLanguage()
	{
		String locale;
		if ((locale = getSystemLocale()) != null)
		{
			for (int i = 0; i < languageCount; i++)
			{
				String s;
				if ((s = splitGet(languageList, i, ',')).equals(locale))
				{
					setLanguageIndex(i);
					return;
				}
			}
		}
		languageIndex = -1;
	}

	private static String getSystemLocale()
	{
		String locale = null;
		try
		{
			locale = System.getProperty("microedition.locale");
		}
		catch (Exception e)
		{
		}
		if (locale == null || locale.equals(""))
			return null;
		// "en-US" and "en_US" both reduce to "en".
		int p = locale.indexOf('-');
		if (p == -1)
			p = locale.indexOf('_');
		if (p != -1)
			locale = locale.substring(0, p);
		if (locale.equals(""))
			return null;
		// A substring test on the whole list; partial matches such as "n" pass here and fail the
		// exact comparison in matchLocaleLanguage.
		if ("en,de,es,fr,it".indexOf(locale) == -1)
			return null;
		if (locale.equals("ml"))
		{
			locale = "en";
		}

		return locale;
	}

	public static void setLanguageIndex(int index)
	{
		// Wraps one step past either end, so cycling by -1 or +1 stays in range.
		if (index < 0)
			index = languageCount - 1;
		if (index >= languageCount)
			index = 0;
		languageIndex = index;
		languageCode = splitGet(languageList, languageIndex, ',');
	}

	public static void resetLanguageIndex()
	{
		languageIndex = -1;
	}

	public static int readLanguageIndex(byte[] data, int ptr)
	{
		// Stored as one signed byte; -1 round-trips through 0xFF and fails the range check in
		// initLanguageSelection.
		languageIndex = readByte(data, ptr);
		ptr++;
		return ptr;
	}

	public static int writeLanguageIndex(byte[] data, int ptr)
	{
		data[ptr] = (byte) languageIndex;
		ptr++;
		return ptr;
	}

	/**
	 * Local graphics routines
	 */

	public static final void setClip(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }

	public static final void clipRect(Graphics g, int x, int y, int w, int h) { g.clipRect(x, y, w, h); }

	public static final void drawLine(Graphics g, int x0, int y0, int x1, int y1) { g.drawLine(x0, y0, x1, y1); }

	public static final void setColor2(Graphics g, int v) { g.setColor(v); }

	public static final void fillRect(Graphics g, int x, int y, int w, int h) { g.fillRect(x, y, w, h); }

	public static final void drawCircleOutline(Graphics g, int x, int y, int w, int h) { g.drawArc(x, y, w, h, 0, 360); }

	public static final void fillCircle(Graphics g, int x, int y, int w, int h) { g.fillArc(x, y, w, h, 0, 360); }

	/**
	 * l is the end x, not a length.
	 */
	public static final void drawHLine(Graphics g, int x, int y, int l) { g.drawLine(x, y, l, y); }

	/**
	 * h is the end y, not a height.
	 */
	public static final void drawVLine(Graphics g, int x, int y, int h) { g.drawLine(x, y, x, h); }

	/**
	 * Color methods
	 */

	public static final int redOf(int v) { return (v >> 16 & 0xFF); }

	public static final int greenOf(int v) { return (v >> 8 & 0xFF); }

	public static final int blueOf(int v) { return (v & 0xFF); }

	public static final void fillGradient(int v0, int v1, int[] steps)
	{
		// steps needs at least two entries, as one gives a zero divisor; three steps get weights
		// 0, 128 and 256.
		int m = steps.length - 1;
		for (int i = 0; i <= m; i++) { steps[i] = blendGradientStep(v0, m - i, v1, i); }
	}

	/**
	 * The weight of v1 is h1 * 256 / (h0 + h1), so h0 + h1 must not be zero.
	 */
	public static final int blendGradientStep(int v0, int h0, int v1, int h1) { return blendColors(v0, v1, (h1 << 8) / (h0 + h1)); }

	// h is the weight of v1 out of 256
	public static final int blendColors(int v0, int v1, int h)
	{
		// Red and blue blend together under mask 0xFF00FF, green separately, and alpha is dropped;
		// 0x000000 and 0xFFFFFF at 128 give 0x7F7F7F.
		v0 = (v0 & 0xFF00FF) + (((v1 & 0xFF00FF) - (v0 & 0xFF00FF)) * h >> 8) & 0xFF00FF | (v0 & 0xFF00) + (((v1 & 0xFF00) - (v0 & 0xFF00)) * h >> 8) & 0xFF00;
		return v0;
	}

	public static final int scaleColor(int color, int scale)
	{
		// scale runs 0..256 and 256 keeps the colour; 0x804020 at 128 gives 0x402010. Larger
		// scales spill between channels.
		return ((color & 0x00FF00FF) * scale & 0xFF00FF00 | (color & 0x0000FF00) * scale & 0x00FF0000) >>> 8;
	}

	/**
	 * Frame slot methods
	 */

	public static final Screen getFrameSlot()
	{
		// Column 2 of table 0 for this state: low byte 1 marks a slot, bits 8-15 pick the slot and
		// bits 16-23 the string.
		int tmp = getTileValue(0, stateId(), 2);
		if ((tmp & 0xFF) != 1) { return null; }
		return frameSlots[tmp >> 8 & 0xFF];
	}

	public static final void drawFrameSlot()
	{
		// Requires a state that has a slot; otherwise f is null.
		Screen f = getFrameSlot();
		setOverlay(f);
		int stringId = getTileValue(0, stateId(), 2) >> 16 & 0xFF;
		// String id 0 uses the state's own text; any other id reads string 89 + id.
		f.setText(stringId == 0 ? midlet.stateText() : getString(89 + stringId));
	}

	public static final void setFrameSlot(Screen f, int i, long flags, int x, int y, int width)
	{
		f.configure(flags, x, y, width);
		frameSlots[i] = f;
	}

	/* Text methods */

	public static final void drawText(Graphics g, int x, int y, int width, int height, String str, int hints, int limit, int anchor)
	{
		drawTextLayout(g, x, y, width, height, str, hints, limit, anchor, true);
	}

	// draws up to 20 lines; a negative line length ends the text
	public static final void drawTextLayout
		(
			Graphics g,
			int x, int y, int width,
			int height, String str,
			int hints, int limit, int anchor,
			boolean resort
		)
	{
		boolean wide = false;
		if (resort)
			wide = hasWideChars(str);
		int lineHeight = measureSpan(width, height, str, hints, limit);
		int start = 0;
		int j = -1;
		for (int i = 0; i < 20; i++)
		{
			short len;
			if ((len = charWidths[i]) < 0)
				return;
			int h = getFontHeight(j = nextBreak(j, str, start, hints, limit));
			// Only the first line moves y: VCENTER centres the block, BOTTOM places it from
			// height.
			if (i == 0)
			{
				//valign middle or bottom
				if ((anchor & 0x00000002) != 0) y = y + (height >> 1) - (lineHeight >> 1) + (h >> 1);
				else if ((anchor & 0x00000020) != 0) y = height - lineHeight + h;
			}
			drawSegment(g, j, str, start, len, -1, x, y, anchor, wide, width);
			y += h;
			start += len;
		}
	}
}
