import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {

	public static int                          frame  = 90;
	public static GameCanvas                gameCanvas;
	public static javax.microedition.lcdui.Display  display;
	public static AppTHQswcw				instance;
	public static final Object      lock     = new Object();
	public static int				currentTick;
	public static Graphics					screenGraphics;
	private static int[] keyMap      = new int[72];
	public static final String[] strings_i10n = new String[146];
	public static final int[]  m_sineTable   = new int[513];
	public static int[] pngCount;
	public static final byte[] fnt3;
	public static DataInputStream imageStreamX;
	public static int uiIconBits;
	public static int sectionIndex;
	public static int loadProgress;
	public static int[] excludedIds;
	private static byte[][] outfitData;
	private static byte[][] outfitInfo;
	private static byte[][] paletteData;
	private static Image[] uiCards;
	private static byte[] uiTables;
	private static int outfitCount;
	private static boolean readingPalette;
	private static byte[] imageData;
	private static int w2;
	private static int h2;
	private static boolean allowImageReuse;
	private static byte[][] glyphWidths;
	private static short[][] glyphRanges;
	private static byte[][] glyphOffsets;
	private static short[][] glyphOffsetRanges;
	private static byte[][] fontInfo;
	private static byte[][] fontExtraData;
	private static short[][] fontExtraRanges;
	private static Font[] fonts;
	public static String fontPreviewText;
	public static int fontPreviewIndex;
	private static int keyEventCount;
	private static long heldKeys;
	private static long releasedHeldKeys;
	private static long pressedKeys;
	private static long pressedNegativeKeys;
	private static long releasedPressedKeys;
	private static long releasedNegativeKeys;
	private static int lastKey;
	private static int previousKey;
	public static int gameState;
	public static int nextGameState;
	public static int previousGameState;
	public static int subState;
	public static int stateTimer;
	public static final String[] resourceNames;
	public static Image[] images;
	public static int imageCount;
	public static volatile int pendingKeyCode;
	public static volatile boolean paused;
	public static boolean running;
	public static int cameraX;
	public static int cameraY;
	public static int menuIndex;
	public static int menuCount;
	public static final int[] offsetTable;
	public static final int[] flagTable;
	public static final int[] valueTable;
	public static final int[] indexTable;
	public static final int[] lookupTable;
	public static final int[] sizeTable;
	public static int[] tempValues;

	public static final void loadOutfits()
	{
		DataInputStream in = null;
		try {
			java.io.InputStream is = instance.getClass().getResourceAsStream(resourcePath("/outfits"));
			in = new DataInputStream(is);
			// The three skipped bytes are the file header. The outfit count follows as an unsigned
			// big-endian short.
			in.skipBytes(3);
			outfitCount = in.readUnsignedShort();
			outfitInfo = new byte[outfitCount][];
			uiTables = new byte[outfitCount];
			uiCards = new javax.microedition.lcdui.Image[outfitCount];

			DataInputStream din = in;

			for (int i = 0; i < outfitCount; i++) {
				byte[] b = new byte[5];
				// Bytes 2-4 come from the stream: byte 2 is passed to buildPngImage, and bytes 3-4
				// are the big-endian image key.
				readFullyInto(din, b, 2, 3);
				outfitInfo[i] = b;
			}
			int entries = din.readUnsignedShort();
			din.readByte();
			for (int i = 0, j, k; i < entries; i++) {
				byte[] head = new byte[8];
				readFullyInto(din, head, 0, 8);
				j = din.readByte() & 255;
				byte[] body = new byte[j << 2];
				readFullyInto(din, body, 0, j << 2);
				k = din.readUnsignedShort();
				byte[] tail = new byte[k << 1];
				readFullyInto(din, tail, 0, k << 1);
				// Merged record layout: 8 head bytes, count j, j*4 body bytes, big-endian k, then
				// k 2-byte outfit indices. For example, j=2 and k=3 give 9+8+2+6 = 25 bytes.
				byte[] merged = new byte[9 + (j << 2) + 2 + (k << 1)];
				outfitData[i] = merged;
				System.arraycopy(head, 0, merged, 0, 8);
				merged[8] = (byte) j;
				System.arraycopy(body, 0, merged, 9, j << 2);
				merged[9 + (j << 2)] = (byte) (k >> 8);
				merged[9 + (j << 2) + 1] = (byte) k;
				System.arraycopy(tail, 0, merged, 9 + (j << 2) + 2, k << 1);

				// Bytes 0-1 of outfitInfo (the palette index) come from the head of each entry
				// that lists the outfit. If several entries list it, the last one wins.
				for (int oi = 0, s, os = getOutfitCount(i); oi < os; oi++) {
					s = getOutfitIndex(i, oi);
					outfitInfo[s][0] = head[0];
					outfitInfo[s][1] = head[1];
				}
			}
			entries = din.readUnsignedShort();
			paletteData = new byte[entries][];

			for (int i = 0, j; i < entries; i++) {
				// Each palette stores three bytes per entry.
				byte[] b = new byte[(j = din.readUnsignedShort()) * 3];
				readFullyInto(din, b, 0, j * 3);
				paletteData[i] = b;
			}

			in.close();

		} catch (Exception ex) {
		}
	}

	/**
	 * Marks every outfit referenced by an available entry among the first 56 and drops cards no
	 * longer referenced. Returns how many marked cards still need loading, then rewinds the loader
	 * to section 0.
	 */
	public static final int countPendingImages()
	{
		int count = 0;
		for (int i = 0; i < outfitCount; i++)
			uiTables[i] = 0;
		for (int i = 0; i < 56; i++)
			if (isOutfitAvailable(i))
				for (int j = 0, k = getOutfitCount(i); j < k; j++) {
					int s = getOutfitIndex(i, j);
					uiTables[s] = 1;
				}

		for (int i = 0; i < outfitCount; i++) {
			if (uiTables[i] == 0) {
				uiCards[i] = null;
				continue;
			}
			if (uiCards[i] == null)
				count++;
		}
		sectionIndex = 0;
		readingPalette = true;
		return count;
	}

	/**
	 * Loads at most one image per call. Returns true once every section has been visited, after
	 * closing and clearing the stream so the next pass reopens it.
	 */
	public static final boolean advanceImageLoader()
	{
		boolean isImageLoaded;
		for (isImageLoaded = false; sectionIndex < outfitCount && !isImageLoaded; isImageLoaded = loadNextImage());

		if (sectionIndex == outfitCount) {
			try {
				imageStreamX.close();
			} catch (Exception ex) {
			}

			imageStreamX = null;
			return true;
		} else {
			return false;
		}

	}

	public static byte[] passThrough(byte[] imageBytes)
	{
		return imageBytes;
	}

	private static boolean loadNextImage()
	{
		boolean loaded = false;
		try {
			if (imageStreamX == null) {
				java.io.InputStream in = instance.getClass().getResourceAsStream(resourcePath("/images"));
				imageStreamX = new DataInputStream(in);
				imageStreamX.skipBytes(5);
			}
			int imgId = getImageKey(sectionIndex);
			boolean reused;
			// Images are read from one sequential stream in section order. When the key changes
			// and the previous image's w*h pixel bytes were never read (readingPalette still
			// true), they are skipped first; otherwise the next read would start inside that
			// image.
			if (sectionIndex != 0 && imgId != getImageKey(sectionIndex - 1)) {
				allowImageReuse = false;
				if (readingPalette) {
					int size = readImageSize();
					imageStreamX.skipBytes(size);
				}
				readingPalette = true;
			}
			// 是否重用
			reused = isPrevSameImage(imgId, sectionIndex);
			if (uiTables[sectionIndex] == 1
					&& uiCards[sectionIndex] == null) {
				readingPalette = false;
				uiCards[sectionIndex] = readImage(reused);
				loaded = true;
			}
		} catch (Exception ex) {
		}
		// Advances even when the read throws, so a failing section is never retried and the loader
		// still reaches outfitCount.
		sectionIndex++;
		return loaded;
	}

	private static boolean isExcluded(int outfitId)
	{
		if (excludedIds != null) {
			for (int i = excludedIds.length - 1; i >= 0; i--) {
				if (excludedIds[i] == outfitId) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOutfitAvailable(int currentOutfitIndex)
	{
		if (!hasFrame(currentOutfitIndex)) {
			return false;
		}

		// A font can be shown either because its icon bit is set in uiIconBits or because its
		// index appears in excludedIds.
		if ((uiIconBits & getTileValue(6, currentOutfitIndex, 0)) != 0  || 
				isExcluded(currentOutfitIndex)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks back over earlier sections with the same key. It returns true once one of them has a
	 * loaded card, which means imageData still holds those pixels. allowImageReuse is set only
	 * after a fresh pixel read and cleared when the key changes.
	 */
	private static boolean isPrevSameImage(int i1, int j1)
	{
		if (!allowImageReuse || j1 <= 0 || i1 != getImageKey(j1 - 1)) {
			return false;
		}
		if (uiCards[j1 - 1] != null) {
			return true;
		} else {
			return isPrevSameImage(i1, j1 - 1);
		}
	}

	private static int getImageKey(int i) {
		return ((outfitInfo[i][3] & 255) << 8)
				| (outfitInfo[i][4] & 255);
	}

	private static int getOutfitCount(int cloathIndex)
	{
		byte[] raw = outfitData[cloathIndex];
		int count = (raw[8] & 255) << 2;
		int i1 = ((raw[9 + count] & 255) << 8) | (raw[9 + count + 1] & 255);
		return i1;
	}

	private static int getOutfitIndex(int j,int k)
	{
		// The index k wraps modulo the entry's outfit count. With count 3, k=4 reads tail entry 1.
		int i = ((outfitData[j][8] & 255) << 2) + 9 + 2
				+ ((k % (((outfitData[j][9 + ((outfitData[j][8] & 255) << 2)] & 255) << 8) | (outfitData[j][9 + ((outfitData[j][8] & 255) << 2) + 1] & 255))) << 1);
		int i1 = ((outfitData[j][i] & 255) << 8)
				| (outfitData[j][i + 1] & 255);
		return i1;
	}

	/**
	 * Sets w2 and h2 as a side effect, and returns the pixel byte count w*h.
	 */
	private static int readImageSize() throws Exception {
		w2 = imageStreamX.readUnsignedShort();
		h2 = imageStreamX.readUnsignedShort();
		int i = w2 * h2;
		return i;
	}

	private static Image readImage(boolean flag) throws Exception {
		Image image = null;

		image = passThrough0(flag);
		pngCount[1]++;

		return image;
	}

	private static final Image passThrough0(boolean isMatched) throws Exception
	{
		int i = ((outfitInfo[sectionIndex][0] & 255) << 8)
				| (outfitInfo[sectionIndex][1] & 255);
		int k = outfitInfo[sectionIndex][2] & 255;

		if (!isMatched) {
			w2 = imageStreamX.readUnsignedShort();
			h2 = imageStreamX.readUnsignedShort();
			allowImageReuse = true;
			// imageData points at the shared fnt3 buffer, so each pixel read overwrites what it
			// held, including the previous image's pixels. Reuse through isPrevSameImage is only
			// valid until the next read.
			imageData = fnt3;
			readFullyInto(imageStreamX,imageData,0,w2 * h2);
		}
		byte[] palette = paletteData[i];

		Image image = null;

		image = buildPngImage(imageData, w2, h2, palette, null, k);
		return image;
	}

	private static final void drawAnimatedImage(Graphics graphics, int imageId, byte[] data, int baseX, int baseY, int tick)
	{
		int x = baseX + imageOffsetX(imageId);
		int y = baseY + imageOffsetY(imageId);
		int width = imageWidth(imageId);
		int height = imageHeight(imageId);
		byte anchor = data[2];
		int frameCount = data[8] & 0xff;
		byte speedByte = data[3];
		int frameDuration;
		// high bit set: duration is given in tens of ticks
		if ((speedByte & 0x80) != 0) {
			frameDuration = (speedByte & 0x7f) * 10;
		} else {
			frameDuration = speedByte & 0x7f;
		}
		int frameIndex = tick;
		byte transform = 0;
		if (frameCount > 0) {
			// The frame advances every frameDuration ticks and wraps at frameCount. Speed 0x83
			// gives 30 ticks; tick 95 with 4 frames selects frame 95/30 % 4 = 3, at offset 9+12 =
			// 21.
			int offset = 9 + tick / frameDuration % frameCount * 4;
			// Each 4-byte frame holds the image frame index, a transform, then signed x and y
			// offsets.
			transform = data[1 + offset];
			x += data[2 + offset];
			y += data[3 + offset];
			frameIndex = data[0 + offset] & 0xff;
		}
		boolean scaled = true;
		Image image = null;
		// Scaling applies only to short records whose image exceeds width by height in both
		// orientations. Longer records always draw unscaled.
		if (data.length <= 9 + frameCount * 4 + 2 + 3) {
			if (imageId == 2) {
				image = loadImage("/title.png");
			} else if (imageId == -1) {
				image = loadImage("/word.png");
			} else {
				image = getImage(imageId, 0);
			}
			int imageW = image.getWidth();
			int imageH = image.getHeight();
			if (width == 0 || height == 0 || imageW <= width && imageH <= height || imageH <= width && imageW <= height) {
				scaled = false;
			}
		} else {
			scaled = false;
		}
		if (scaled) {
			// drawScaledImage takes a top-left position, so the RIGHT (8), HCENTER (1), BOTTOM
			// (0x20) and VCENTER (2) anchor bits are applied here by hand.
			if ((anchor & 8) > 0) {
				x -= width;
			} else if ((anchor & 1) > 0) {
				x -= width >> 1;
			}
			if ((anchor & 0x20) > 0) {
				y -= height;
			} else if ((anchor & 2) > 0) {
				y -= height >> 1;
			}
			drawScaledImage(graphics, x, y, width, height, image, frameIndex, transform);
			return;
		}
		Image frameImage;
		if (imageId == 2) {
			frameImage = loadImage("/title.png");
		} else if (imageId == -1) {
			frameImage = loadImage("/word.png");
		} else {
			frameImage = getImage(imageId, frameIndex);
		}
		if (transform == 0) {
			graphics.drawImage(frameImage, x, y, anchor);
			return;
		}
		drawTransformedImage(graphics, frameImage, x, y, anchor, transform);
	}

	/**
	 * Info layout: byte 0 type, bytes 2-4 RGB, 5 spacing, 6 baseline offset. Zero spacing and
	 * offset keep system text unchanged.
	 */
	public static final void createSystemFont(int font, int color)
	{
		byte[] info = new byte[7];
		info[0] = 0;
		info[1] = 0;
		info[2] = (byte) getRed(color);
		info[3] = (byte) getGreen(color);
		info[4] = (byte) getBlue(color);
		info[5] = 0;
		info[6] = 0;
		fontInfo[font] = info;
		fonts[font] = Font.getFont(0, 0, 0);
		fonts[font] = Font.getFont(0, 0, 8);
	}

	public static final Font getDefaultFont()
	{
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int anchor)
	{
		return drawString(font, screenGraphics, text, x, y, anchor);
	}

	public static final int drawText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
	{
		return drawOutlinedText(font, graphics, text, start, length, x, y, anchor);
	}

	public static final int drawString(int font, Graphics graphics, String text, int x, int y, int anchor)
	{
		return drawText(font, graphics, text, 0, text.length(), x, y, anchor);
	}

	public static final int charWidth(int font, char ch)
	{
		return systemCharWidth(font, ch);
	}

	public static final int charKerning(int font, char ch)
	{
		return 0;
	}

	public static final int textWidth(int font, Object text)
	{
		if (text instanceof String) {
			return textWidth(font, text, 0, ((String) text).length());
		}
		return textWidth(font, text, 0, ((char[]) text).length);
	}

	public static final int textWidth(int font, Object text, int start, int length)
	{
		if (length == 0) {
			return 0;
		}
		boolean isString = text instanceof String;
		int end = start + length;
		// leading {...} markup is not measured
		boolean inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
		while (start < end && inMarkup) {
			start++;
			inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) != '}';
			if (!inMarkup && ++start < end) {
				inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
			}
		}
		int count = end - start;
		if ((isString ? ((String) text).charAt(start + count - 1) : ((char[]) text)[start + count - 1]) == ' ') {
			count--;
		}
		byte spacing = fontInfo[font][5];
		int width;
		if (text instanceof String) {
			width = fonts[font].substringWidth((String) text, start, count);
		} else {
			width = fonts[font].charsWidth((char[]) text, start, count);
		}
		// Spacing goes between chars only. Five chars totalling 30 px with spacing 1 measure 34.
		return width + spacing * (count - 1);
	}

	public static final int baseline(int font)
	{
		return fonts[font].getBaselinePosition() + fontInfo[font][6];
	}

	public static final int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static final boolean hasMissingGlyph(String text, int font)
	{
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			// Markup characters and the soft hyphen are never looked up, since they are not drawn
			// as glyphs.
			if (ch != '{' && ch != '}' && ch != '|' && ch != '\u00ad'
					&& glyphWidth(font, ch) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int fontType(int font)
	{
		return fontInfo[font][0];
	}

	// table layout: up to 8 ranges of (first, last, data offset), then range count, lowest and highest char
	private static final int readGlyphTable(int index, byte[][] data, short[][] ranges, int pos)
	{
		// Each range copies last-first+1 bytes. 'A'..'Z' stores 26 bytes, and the next range's
		// data offset starts 26 later. The 27 slots allow at most 8 ranges.
		short size = readShort(fnt3, pos);
		pos += 2;
		if (size > 0) {
			short[] table = new short[27];
			ranges[index] = table;
			data[index] = new byte[size];
			int dataPos = 0;
			byte rangeCount = fnt3[pos++];
			for (int r = 0; r < rangeCount; r++) {
				short first = readShort(fnt3, pos);
				pos += 2;
				short last = readShort(fnt3, pos);
				pos += 2;
				int n = last - first + 1;
				System.arraycopy(fnt3, pos, data[index], dataPos, n);
				pos += n;
				table[3 * r + 0] = (short) first;
				table[3 * r + 1] = (short) last;
				table[3 * r + 2] = (short) dataPos;
				dataPos += n;
			}
			table[24] = (short) rangeCount;
			table[25] = table[0];
			table[26] = table[3 * (rangeCount - 1) + 1];
		}
		return pos;
	}

	public static final void loadFonts()
	{
		loadResource(resourcePath("/fnt"));
		int pos = 3;
		byte[] buffer = fnt3;
		pos++;
		byte fontCount;
		glyphRanges = new short[fontCount = buffer[3]][];
		glyphWidths = new byte[fontCount][];
		glyphOffsetRanges = new short[fontCount][];
		glyphOffsets = new byte[fontCount][];
		for (int f = 0; f < fontCount; f++) {
			pos += 2;
			int next = readGlyphTable(f, glyphWidths, glyphRanges, pos);
			pos = readGlyphTable(f, glyphOffsets, glyphOffsetRanges, next);
			int languageCount = getLanguageCount();
			// per-language glyph overrides, 4 bytes each
			for (int lang = 0; lang < languageCount; lang++) {
				byte overrideCount = readByte(fnt3, pos);
				pos++;
				for (int k = 0; k < overrideCount; k++) {
					// Only the current language's overrides are applied. Every other entry is
					// still 4 bytes (char, width, offset) and is skipped so pos stays aligned.
					if (lang == getLanguage()) {
						char ch = readChar(fnt3, pos);
						pos += 2;
						byte width = readByte(fnt3, pos);
						pos++;
						byte offset = readByte(fnt3, pos);
						pos++;
						int range = findRange(glyphRanges[f], ch);
						glyphWidths[f][glyphRanges[f][range * 3 + 2] + ch - glyphRanges[f][range * 3 + 0]] = width;
						int offsetRange = findRange(glyphOffsetRanges[f], ch);
						glyphOffsets[f][glyphOffsetRanges[f][offsetRange * 3 + 2] + ch - glyphOffsetRanges[f][offsetRange * 3 + 0]] = offset;
					} else {
						pos += 4;
					}
				}
			}
		}
		byte infoCount;
		fontExtraRanges = new short[infoCount = fnt3[pos++]][];
		fontExtraData = new byte[infoCount][];
		for (int f = 0; f < infoCount; f++) {
			pos += 2;
			short size = readShort(fnt3, pos);
			pos += 2;
			fontInfo[f] = new byte[size];
			System.arraycopy(fnt3, pos, fontInfo[f], 0, size);
			pos += size;
			// Only bitmap fonts (type 1) whose byte 12 is 1 carry an extra glyph table. Reading
			// one for any other font would misalign pos.
			if (fontInfo[f][0] == 1 && fontInfo[f][12] == 1) {
				pos = readGlyphTable(f, fontExtraData, fontExtraRanges, pos);
			}
		}
		for (int f = 0; f < 3; f++) {
			if (fontInfo[f][0] == 0) {
				byte style = fontInfo[f][1];
				// The style byte packs face (0x60), style (7) and size (0x18) as Font.getFont
				// expects. For example, 0x21 gives face 32, style 1, size 0.
				fonts[f] = Font.getFont(style & 0x60, style & 7, style & 0x18);
			}
		}
	}

	private static final int drawOutlinedText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
	{
		graphics.setClip(0, 0, 176, 220);
		if (length == 0) {
			return 0;
		}
		byte[] info = fontInfo[font];
		setColor(graphics, (info[2] & 0xff) << 16 | (info[3] & 0xff) << 8 | info[4] & 0xff);
		Font systemFont = Font.getFont(0, 0, 8);
		graphics.setFont(systemFont);
		int textColor = 16776960;
		// MIDP text drawing rejects VCENTER, so it is replaced with TOP (0x10).
		if ((anchor & 2) != 0) {
			anchor = (anchor ^ 2) | 0x10;
		}
		int drawY = y + info[6];
		boolean isString = text instanceof String;
		byte spacing;
		if ((spacing = info[5]) != 0) {
			int startX = x;
			for (; length > 0; length--) {
				char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				// Four diagonal copies at ±1 px in colour 15 form the outline, and the yellow
				// 0xFFFF00 text is drawn over them. The returned width excludes the outline.
				graphics.setColor(15);
				graphics.drawChar(ch, x - 1, drawY - 1, anchor);
				graphics.drawChar(ch, x - 1, drawY + 1, anchor);
				graphics.drawChar(ch, x + 1, drawY - 1, anchor);
				graphics.drawChar(ch, x + 1, drawY + 1, anchor);
				graphics.setColor(textColor);
				graphics.drawChar(ch, x, drawY, anchor);
				x += systemFont.charWidth(ch) + spacing;
				start++;
			}
			// Spacing is added after every char, so the last one is taken back. Three chars 5 px
			// wide with spacing 1 give 17.
			return x - startX - spacing;
		}
		if (isString) {
			String s = (String) text;
			graphics.setColor(15);
			graphics.drawSubstring(s, start, length, x - 1, drawY - 1, anchor);
			graphics.drawSubstring(s, start, length, x - 1, drawY + 1, anchor);
			graphics.drawSubstring(s, start, length, x + 1, drawY - 1, anchor);
			graphics.drawSubstring(s, start, length, x + 1, drawY + 1, anchor);
			graphics.setColor(textColor);
			graphics.drawSubstring(s, start, length, x, drawY, anchor);
			return systemFont.substringWidth(s, start, length);
		}
		char[] chars = (char[]) text;
		graphics.setColor(15);
		graphics.drawChars(chars, start, length, x - 1, drawY - 1, anchor);
		graphics.drawChars(chars, start, length, x - 1, drawY + 1, anchor);
		graphics.drawChars(chars, start, length, x + 1, drawY - 1, anchor);
		graphics.drawChars(chars, start, length, x + 1, drawY + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawChars(chars, start, length, x, drawY, anchor);
		return systemFont.charsWidth(chars, start, length);
	}

	private static final int systemCharWidth(int font, char ch)
	{
		return fonts[font].charWidth(ch);
	}

	private static final int fontAltImageId(byte[] info)
	{
		// Unlike the image keys, these two ids are little-endian: bytes 0x34, 0x12 give 0x1234.
		return 0xff & info[10] | 0xff00 & info[11] << 8;
	}

	private static final int fontImageId(byte[] info)
	{
		return 0xff & info[7] | 0xff00 & info[8] << 8;
	}

	/**
	 * Linear scan over table[24] ranges. Returns -1 when ch lies in none of them.
	 */
	private static int findRange(short[] ranges, char ch)
	{
		for (int i = 0; i < ranges[24]; i++) {
			int base = i * 3;
			if (ch >= ranges[base + 0] && ch <= ranges[base + 1]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The width table is chosen by byte 13 of the font info. A stored width of -2 marks a missing
	 * glyph, while -1 means ch is outside every range.
	 */
	private static final int glyphWidth(int font, char ch)
	{
		byte table = fontInfo[font][13];
		short[] ranges = glyphRanges[table];
		int range;
		if ((range = findRange(ranges, ch)) >= 0) {
			return glyphWidths[table][ranges[range * 3 + 2] + ch - ranges[range * 3 + 0]];
		}
		return -1;
	}

	/**
	 * Cycles indices 0 to 2 and skips fonts that are not bitmap type or lack either image. After
	 * the last one it resets to -1, clears the text and re-renders; the recursion ends because the
	 * index reaches 3.
	 */
	public static final void nextFontPreview()
	{
		fontPreviewIndex++;
		if (fontPreviewIndex >= 3) {
			fontPreviewIndex = -1;
			fontPreviewText = null;
			renderToCanvas(true);
			return;
		}
		if (fontInfo[fontPreviewIndex][0] == 1 && getImage(fontImageId(fontInfo[fontPreviewIndex]), 0) != null
				&& getImage(fontAltImageId(fontInfo[fontPreviewIndex]), 0) != null) {
			short[] ranges = glyphRanges[fontInfo[fontPreviewIndex][13]];
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < ranges[24]; i++) {
				// Chars with no glyph (-1 or -2) are left out of the preview.
				for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ch++) {
					int width;
					if ((width = glyphWidth(fontPreviewIndex, (char) ch)) != -1 && width != -2) {
						buffer.append((char) ch);
					}
				}
			}
			fontPreviewText = buffer.toString();
			return;
		}
		nextFontPreview();
	}

	public static final void drawFontPreview(Graphics graphics, int width, int height)
	{
		if (fontPreviewText != null) {
			setColor(graphics, 6710886);
			fillRect(graphics, 0, 0, width, height);
			drawTextBox(graphics, 0, 0, width, height, fontPreviewText, fontPreviewIndex, fontPreviewIndex, 6);
		}
	}

	public static final int getCurrentValue()
	{
		return currentValue();
	}

	public static final boolean isKeyPressed(int key)
	{
		if (key >= 0) {
			if ((pressedKeys & 1L << key) > 0L) {
				return true;
			}
			return false;
		}
		// Negative keys are tracked in their own mask at bit -key.
		if ((pressedNegativeKeys & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyHeld(int key)
	{
		if ((heldKeys & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearHeldKeys()
	{
		heldKeys = 0L;
	}

	public static final void clearPressedKeys()
	{
		pressedKeys = 0L;
		pressedNegativeKeys = 0L;
	}

	public static final int getLastKey()
	{
		return lastKey;
	}

	public static final int getPreviousKey()
	{
		return previousKey;
	}

	public static final void resetLastKeys()
	{
		lastKey = 0;
		previousKey = 0;
	}

	public static final int resolveKey(int key, int interval)
	{
		int now = currentTime();
		int last = getLastKey();
		int previous = getPreviousKey();
		if (key == last && (last < previous || now - last < interval)) {
			return -last;
		}
		return last;
	}

	/**
	 * Releases are kept in separate masks and applied only here. A key pressed and released
	 * between two calls still reads as down until this runs.
	 */
	public static final void releaseKeys()
	{
		heldKeys &= ~releasedHeldKeys;
		releasedHeldKeys = 0L;
		pressedKeys &= ~releasedPressedKeys;
		releasedPressedKeys = 0L;
		pressedNegativeKeys &= ~releasedNegativeKeys;
		releasedNegativeKeys = 0L;
	}

}
