import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Main MIDlet class: shared static state, audio playback, string table loading,
// text layout checks and small math helpers.
public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {

	/**
	 * Time budget in milliseconds for incremental loading per call
	 */
	public static int speed = 90;

	public static GameCanvas canvas;

	/**
	 * Display
	 */
	public static Display display;

	public static AppTHQswcw midlet;

	/**
	 * Shared lock object
	 */
	public static final Object lock = new Object();

	public static int frame;

	/**
	 * Current graphics
	 */
	public static Graphics graphics;

	public static int clipDepth, curHeight, mapWidth,
			mapHeight;

	/**
	 * Key mapping
	 */
	private static int[] keyMap = new int[72];

	/**
	 * Offsets of the sound entries in the audio resource
	 */
	public static final int pathSlots[] = new int[20];

	public static final Object slotObjects[] = new Object[20];	
	public static final int pathFlags[] = new int[20];

	public static int selectedSlot = -1;
	private static boolean groupActive = true;
	private static boolean defaultActive = true;
	private static int pendingIndex = -1;
	private static Object pendingPlayer;
	private static boolean hasPending;
	private static boolean pendingDone;

	public static final String labels[] = new String[146];
	private static final int stringOffsets[] = new int[146];
	private static String resultText;

	/**
	 * Sine lookup table, 512 steps per turn, 16.16 fixed point
	 */
	public static final int[] sineTable = new int[513];

	/**
	 * Loading progress: [0] total items, [1] items loaded
	 */
	public static int[] loadProgress;

	/**
	 * Shared buffer for resource data
	 */
	public static final byte[] resourceBuffer;

	/**
	 * Stream shared by the sound and string loaders
	 */
	public static DataInputStream audioStream;
	public static int cursorX3;
	public static int cursorY3;
	public static int menuState;
	public static int[] currentIds;

	private static boolean checkedItems;
	private static boolean checkedMedia;
	private static boolean checkedSound;
	private static boolean checkedOutfits;
	private static long lastCheckTime;
	private static boolean checkStarted;
	private static boolean forceCheck;

	private static byte[][] outfitData;
	private static byte[][] frameBlocks;
	private static Image[] cachedImages;
	private static byte[][] dataBlocks;
	private static byte[][] extraBlocks;
	private static short[][] shortBlocks;

	public static String currentText;
	public static int currentCount;
	public static int[][] intTables;
	public static int[] firstList;
	public static int[] secondList;
	public static int firstCounter;
	public static int secondCounter;
	public static int thirdCounter;
	private static boolean collectFlag;
	public static int modeValue;
	public static final int[] primaryTable;
	public static final byte[] byteTable;
	public static final int[] secondaryTable;
	public static final int[] tertiaryTable;
	public static final int[] extraTable;
	public static final int[] auxTable;
	public static int[] workTable;

    /**
     * Loads at most one sound slot per call so loading can be spread across frames. Entries must
     * be read in ascending offset order, because the stream only moves forward. menuState holds
     * the current stream position. For example, an entry at offset 100 with length 30 leaves the
     * position at 132.
     */
    public static final boolean advanceLoad() {
		if (cursorY3 < 20)
			try {
				if (hasPendingLoad(cursorY3))
					if (slotObjects[cursorY3] == null) {
						audioStream.skipBytes(pathSlots[cursorY3] - menuState);
						int elementLen = audioStream.readUnsignedShort();
						slotObjects[cursorY3] = readBytes(audioStream, elementLen);
						menuState = pathSlots[cursorY3] + 2 + elementLen;
						loadProgress[1]++;
					}
				cursorY3++;
			} catch (Exception exception) {
			}
		// After the last slot: dropping runs only on slots that own their data and are outside the
		// mask, while aliases copy their source. Sources always sit at a lower index than their
		// aliases, so a copy reads the source before the walk reaches it. The extra loadProgress
		// step counts this finishing pass.
		if (cursorY3 == 20) {
			closeStream();
			for (int i = 19; i >= 0; i--) {
				if ((getTileValue(7, i, 0) & cursorX3) == 0) {
					if (pathFlags[i] == -1) {
						clearCached(i);
					}
				} else if (pathFlags[i] >= 0) {
					slotObjects[i] = slotObjects[pathFlags[i]];
				}
			}
			loadProgress[1]++;
			return true;
		} else {
			return false;
		}
	}

	public static final Object getCached(int i) {
		return slotObjects[i];
	}

	public static final void clearCached(int i) {
		slotObjects[i] = null;
	}

	public static final void restorePlayer() {
		if (!hasPending && pendingIndex == -1) {
			pendingDone = true;
			return;
		}
		int index = pendingIndex;
		Object p = pendingPlayer;
		clearPending();
		releasePlayer(index, p);
		if (index != -1)
			selectedSlot = index;
		pendingDone = true;
	}

	public static final void stopAudio() {
		if (!hasPending) {
			pendingDone = false;
			return;
		}
		if (!pendingDone) {
			restorePlayer();
		}
		midlet.loadAudio();
		pendingDone = false;
		if (selectedSlot != -1)
			selectSound(selectedSlot);
		selectedSlot = -1;
	}

	public static final void onDeviceChange()
	{
		if (pendingIndex == -1) {
			return;
		}
		boolean shouldPlay = shouldPlay(pendingIndex);
		if (shouldPlay)
		{
			if (isRepeating(pendingIndex)) {
				int index = pendingIndex;
				clearPending();
				selectSound(index);
			}
			return;
		}
		if (pendingPlayer == null) {
			return;
		}
		stopPlayer(pendingPlayer);
		pendingPlayer = null;
	}

	/**
	 * A slot needs reading only if it owns its data (pathFlags -1) and either it or one of its
	 * aliases is in the current mask. Aliases always point to a lower index, so only later slots
	 * are scanned.
	 */
	private static boolean hasPendingLoad(int i) {
		if (pathFlags[i] == -1) {
			if ((getTileValue(7, i, 0) & cursorX3) != 0) {
				return true;
			}

			// check indexes after i
			for (int j = i + 1; j < 20; j++) {
				if (pathFlags[j] == i
						&& (getTileValue(7, j, 0) & cursorX3) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Close the shared data stream if it is open
	 */
	private static void closeStream() {
		if (audioStream != null) {
			try {
				audioStream.close();
			} catch (Exception e) {
			}
			audioStream = null;
		}
	}

	private static final boolean isPlaying(int i) {
		if (pendingIndex == i && pendingPlayer != null) {
			if (isRepeating(i)) {
				return true;
			} else if (isPrefetched(pendingPlayer)) {
				return true;
			}
		}
		return false;
	}

	private static final boolean shouldPlay(int i) {
		if (!isSoundActive()) {
			return false;
		}
		if (isPlayable(i)) {
			return groupActive;
		}
		return defaultActive;
	}

	public static void reset() {
		loadSoundTable();		
	}

	/**
	 * @param len number of bytes to read
	 */
	public static Object readBytes(DataInputStream is, int len) 
	{
		try
		{
			byte[] entry = new byte[len];
			readFullyInto(is, entry, 0, len);
			return entry;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Create and start a MIDI player for the cached sound data
	 *
	 * @param soundDataI
	 *            Sound data index
	 */
	public final Object startPlayer(int soundDataI) {
		Player i;
		if ((i = createPlayer(soundDataI)) != null) {
			try {
				i.start();
			} catch (Exception e) {
			}
		}
		return i;
	}

	public static void stopPlayer(Object p) {
		Player i = (Player) p;
		try {
			i.stop();
			i.deallocate();
			i.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the owning slot and every alias of it, then closes the player.
	 */
	public static void releasePlayer(int i, Object p) {

		if (i != -1) {

			int i2 = pathFlags[i];

			i2 = i2 == -1 ? i : i2;

			clearCached(i2);

			for (int i3 = i2 + 1; i3 < 20; i3++)
				if (pathFlags[i3] == i2)
					clearCached(i3);
		}

		if (p != null) {
			try {
				((Player) p).close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Prepare sound data for playing (by selectedSlot). Load data from the audio
	 * resource, set selectedSlot to -1 if the sound does not repeat
	 */
	public final void loadAudio() {
		// If there is no sound to prepare -> exit
		if (selectedSlot == -1) {
			return;
		}
		DataInputStream dis = null;
		try {
			// Resource missing -> exit
			InputStream is;
			if ((is = midlet.getClass().getResourceAsStream(passThrough("/audio"))) == null) {
				return;
			}
			dis = new DataInputStream(is);
			// Index of the item to load
			int i = pathFlags[selectedSlot];
			i = i == -1 ? selectedSlot : i;
			// Skip to the entry offset
			dis.skipBytes(pathSlots[i]);
			// Read data
			slotObjects[i] = readBytes(dis, dis
					.readUnsignedShort());
			// Update shared slots
			for (int i2 = 19; i2 > i; i2--) {
				if (pathFlags[i2] == i) {
					if ((getTileValue(7, i2, 0) & cursorX3) != 0) {
						slotObjects[i2] = slotObjects[i];
					}
				}
			}
			if ((getTileValue(7, i, 0) & cursorX3) == 0) {
				clearCached(i);
			}
			dis.close();
		} catch (Exception ignored) {
		}
		if (selectedSlot != -1 && !isRepeating(selectedSlot)) {
			selectedSlot = -1;
		}
	}

	public static boolean isPrefetched(Object p) {
		// 400 is Player.STARTED, so this is true only while the player is running.
		if (((Player) p).getState() == 400) {
			return true;
		}
		return false;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if ("deviceAvailable".equals(event)) {
			onDeviceChange();
		} else if ("deviceUnavailable".equals(event)) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			onDeviceChange();
		}
	}

	/**
	 * Create a MIDI player for the cached sound data
	 *
	 * @param soundIndex
	 *            Sound data index
	 */
	private final Player createPlayer(int soundIndex) {
		Player player2 = null;
		try {
			byte[] idata = (byte[]) getCached(soundIndex);
			ByteArrayInputStream i;
			player2 = Manager.createPlayer(i = new ByteArrayInputStream(idata), "audio/midi");
			i.close();
			setLooping(player2, isRepeating(soundIndex));
			player2.setMediaTime(0L);
		} catch (Exception s) {
		}
		return player2;
	}

	private static void setLooping(Player player2, boolean b) {
		// A loop count of -1 repeats until stopped.
		player2.setLoopCount(b ? -1 : 1);
		
	}

	/**
	 * Get strings by index
	 * @param index
	 * @return the string, or null for a negative index
	 */
	public static final String getString(int index) {
		if (index < 0)
			return null;
		return labels[index];
	}

	/**
	 * Slots from 63 up map to localized strings starting at 1, so slot 63 gives 1. Lower slots
	 * read labels from 37, so slot 0 gives labels[37].
	 */
	public static final String getStringAt(int slot) {
		if (slot >= 63)
			return getLocalizedString(1 + slot - 63);
		return labels[37 + slot];
	}	

	public static final void indexStrings() {

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(midlet.getClass().getResourceAsStream("/swcw"
					+ getLanguageCode()));

			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			int elementCount = dis.readUnsignedShort();
			// Entry offsets start after a 3-byte header and a 2-byte count, so the first id sits
			// at 5. Each entry is an id (2 bytes), a length (2 bytes) and the payload.
			// stringOffsets stores the offset of the length field: 7 for the first entry, then 9 +
			// len for the next id. Real offsets are at least 7, so 0 means "not present".
			int i3 = 5;
			int i4;
			for (i4 = 0; i4 < elementCount; i4++) {
				// Index of the item
				i3 += 2;
				int id = dis.readUnsignedShort();
				stringOffsets[id] = i3;
				// Item length
				i3 += 2;
				int len = dis.readUnsignedShort();
				// Skip that amount
				dis.skipBytes(len);
				// Shift num
				i3 += len;
			}

			dis.close();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Counts strings that still have to be loaded for the current mask. As a side effect, it drops
	 * every string outside the mask.
	 */
	public static final int countLoadedStrings() {
		int count = 0;
		for (int i = 0; i < 146; i++) {
			if ((getTileValue(5, i, 0) & cursorX3) != 0) {
				if (labels[i] == null && stringOffsets[i] != 0) {
					count++;
				}
			} else {
				labels[i] = null;
			}
		}
		return count;
	}

	public static final void openStringFile() {
		if (audioStream == null) {
			audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/swcw"
					+ getLanguageCode()));
			menuState = 0;
			cursorY3 = -1;
			advanceIndex();
		}
	}

	/**
	 * Loads at most one missing string per call and skips strings that are already set. The new
	 * position assumes readUTF consumed exactly the elementLen payload bytes.
	 */
	public static final boolean loadStringsStep() {
		boolean flag = false;
		while (cursorY3 < 146 && !flag) {
			try {
				audioStream.skipBytes(stringOffsets[cursorY3] - menuState);
				int elementLen = audioStream.readUnsignedShort();
				if (labels[cursorY3] == null) {
					labels[cursorY3] = audioStream.readUTF();
					loadProgress[1]++;
					flag = true;
				} else {
					audioStream.skipBytes(elementLen);
				}
				menuState = stringOffsets[cursorY3] + 2 + elementLen;
				advanceIndex();
			} catch (Exception exception) {
			}
		}
		if (cursorY3 == 146) {
			try {
				audioStream.close();
			} catch (Exception e) {
			}
			audioStream = null;
			return true;
		}
		return false;
	}

	/**
	 * Each call toggles the report: a shown report is cleared. Otherwise, cursorX3 -1 sets every
	 * mask bit, so all strings are loaded synchronously and checked. The previous mask is then
	 * restored, which unloads the extra strings again.
	 */
	public static final void buildCheckReport() {
		if (resultText != null)
		{
			resultText = null;
			requestRedraw(true);
			return;
		}
		int tmpScene = cursorX3;
		cursorX3 = -1;
		countLoadedStrings();
		openStringFile();
		while (!loadStringsStep());

		StringBuffer report = new StringBuffer();
		StringBuffer line = new StringBuffer();
		try {
			DataInputStream dis = new DataInputStream(midlet.getClass()
					.getResourceAsStream(passThrough("/$check")));
			// A record is an id and a slot count; each slot holds type, limits index, font index
			// and, if the type is nonzero, one more byte. An id of -1 ends the list. The report
			// reads like "12=0:3,1:5; 40=2:6".
			for (short id = dis.readShort(); id != -1; id = dis.readShort()) {
				byte nSlots = dis.readByte();
				for (int j = 0; j < nSlots; j++) {
					byte slotType = dis.readByte();
					int limitsIndex = dis.readUnsignedByte();
					byte fontIndex = dis.readByte();

					if (slotType != 0) {
					    dis.readByte();
				    }
					String line2 = getString(id);
					line.setLength(0);
					int val = 0;
					if (line2 != null
							&& (val = classifyLine(line2, fontIndex, fontIndex,
									limitsIndex, slotType != 0, slotType == 2)) != 0) {
						if (line.length() != 0)
							line.append(",");
						line.append(j);
						line.append(":");

						line.append(val);
					}
				}

				if (line.length() != 0)
				{
					if (report.length() != 0)
						report.append("; ");
					report.append(id);
					report.append("=");

					report.append(line);
				}
			}
			dis.close();
			System.gc();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		cursorX3 = tmpScene;
		countLoadedStrings();
		openStringFile();
		while (!loadStringsStep());

		resultText = report.toString();
	}

	/**
	 * An empty report fills the top half with green; any findings fill the whole screen with red
	 * and list them as wrapped lines.
	 */
	public static final void drawReport(Graphics graphics, int width, int height) {

		if (resultText == null)
			return;

		if (resultText.length() > 0) {

			setColor2(graphics, 0x00ff0000);
			fillRect(graphics, 0, 0, width, height);

			setColor2(graphics, 0x00ffffff);

			int i = 0, length = resultText.length(), j = 0;
			Font font = graphics.getFont();
			int fontHeight = font.getHeight();
			while (i < length) {
				int num = measureLine(font, width, resultText, i);
				graphics.drawSubstring(resultText, i, num, 0, j * fontHeight, 0);
				i += num;
				j++;
			}
		} else {
			setColor2(graphics, 0x0000ff00);
			fillRect(graphics, 0, 0, width, height >> 1);
		}

	}

	/**
	 * Returns how many characters of text, starting at index1, fit into width,
	 * breaking at spaces
	 */
	private static int measureLine(Font font, int width, String text, int index1) {
		// The counted length includes the breaking space. Text with no space is returned whole,
		// even if it is too wide.
		int len = text.length();
		int last = len - index1;
		int i = text.indexOf(32, index1);
		if (i < 0)
			return last;
		while (font.substringWidth(text, index1, i - index1) < width && i < len) {
			last = i - index1 + 1;
			i = text.indexOf(32, i + 1);
			if (i < 0) {
				i = len;
				if (font.substringWidth(text, index1, i - index1) < width) {
					return len - index1;
				}
			}
		}
		return last;
	}

	private static void advanceIndex() {
		for (cursorY3++; cursorY3 < 146; cursorY3++)
			if ((getTileValue(5, cursorY3, 0) & cursorX3) != 0
					&& stringOffsets[cursorY3] != 0)
				break;
	}

	/**
	 * Result codes: 0 ok, 2 missing glyph, 3 line broken at an unbreakable character, 4 dialog
	 * metric too large, 5 too wide or too high, 6 too many lines. The low 16 bits of the limits
	 * are textHeight and the next 16 are dialogHeight. A zero limit disables the matching height
	 * check.
	 */
	private static final int classifyLine(String s, int font,
			int altFont, int limitsIndex, boolean isDialog,
			boolean isComplexDialog) {

		long l = PackedValues.getLimits(limitsIndex);

		int textHeight = (int) l & 0xFFFF;
		int dialogHeight = (int) (l >> 16) & 0xFFFF;

		if (getFontFlag(font) == 1 && hasMissingGlyph(s, font))
			return 2;
		if (getFontFlag(altFont) == 1 && hasMissingGlyph(s, altFont))
			return 2;

		if (isDialog)
		{
			if (!isComplexDialog)
			{			
				int textWidth = measureWrapped(dialogHeight, textHeight, s, font, altFont);
				if (textWidth >  textHeight) return 5;
			}
			int error = checkWrap(s, dialogHeight, font, altFont, isComplexDialog);
			if (error != 0) { return error; }

			int fontHeight = getFontHeight(s.indexOf("{h}") >= 0 ? font : altFont);

			if (fontHeight > textHeight && textHeight > 0)
				return 5;

		} else {

			int dialogMetric = dialogScore(altFont, s);

			if (dialogMetric > dialogHeight && dialogHeight > 0) {
				return 4;
			} 
			else if (getFontHeight(altFont) > textHeight && textHeight > 0)
			{
				return 5;
			}


		}
		return 0;
	}

	/**
	 * Every line except the last must end in a space, soft hyphen, '-' or '|'. A zero-width
	 * segment ends the loop, so it cannot spin forever.
	 */
	private static final int checkWrap(String s, int gui_box_width, int id, int idB, boolean isWrappable) {

		int start = 0;
		int linesCount = 0;
		int length = s.length();
		int width, end;

		for (int prevEnd = -1; start < length; start += width) {
			end = findBreak(prevEnd, s, start, id, idB);
			prevEnd = end;
			width = measureSegment(end, gui_box_width, s, start);

			if (width == 0) {
				break;
				}

			linesCount++;
			if (start + width < length) {
				char c = s.charAt(start + width - 1);

				if (c != ' ' && c != '\u00ad' && c != '-' && c != '|') {
					return 3;
				}
			}
		}

		// Allows up to 156 lines when wrappable, otherwise 20.
		if (isWrappable && linesCount > 156 || !isWrappable
				&& linesCount > 20)
			return 6;

		return 0;
	}

	/**
	 * Return Math.sign(x)
	 *
	 * @param x
	 * @return
	 */
	public static final int sign(int x) {
		if (x == 0) {
			return 0;
		} else {
			if (x < 0) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	public static final int abs(int x) {
		return x < 0 ? -x : x;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int clamp(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	/**
	 * Integer square root of an unsigned 64-bit value
	 */
	public static final int isqrt(long n) {
		long rem0 = 0;
		long a = n;
		long rem = 0;
		long root = 0;
		for (int i = 0; i < 32; i++) {
			root <<= 1;
			rem = ((rem << 2) + (a >>> 62));
			a <<= 2;
			rem0 = ((root << 1) + 1);
			if ((rem0 <= rem)) {
				rem -= rem0;
				root++;
			}
		}
		return (int) root;
	}

	/**
	 * Fixed-point trigonometry; angles use 512 steps per full turn
	 */
	public static final int cosMul(int x, int scale) {
		return sinMul(x + 128, scale);
	}

	/**
	 * The index wraps to 0..511. The product with scale is shifted back from 16.16. cosMul adds
	 * 128, a quarter turn, so angle 128 with entry 65536 returns scale.
	 */
	public static final int sinMul(int x, int scale) {
		return (int) ((long) sineTable[x & 0x1FF] * scale >> 16);
	}

	/**
	 * Random value returns an integer, values have the range of 0 - (max - 1)
	 *
	 * @param max
	 *            the range of random values
	 * @return an integer, values have the range of 0 - (max - 1)
	 */
	public static final int randomMod(int max) {
		return abs(Clock.nextInt()) % max;
	}

	/**
	 * Translating an integer as a decimal number of a type char Array.
	 *
	 * @param result
	 *            array
	 * @param value
	 *            Integers as decimal numbers
	 * @return Number of digits
	 */
	public static final int formatInt(char result[], int value) {
		// Fills the whole array right-aligned with leading zeros and drops digits that do not fit.
		// A width of 4 with 42 gives "0042" and returns 2; a width of 3 with 12345 gives "345" and
		// returns 3. Zero returns 1.
		int len = 0;
		for (int j = result.length - 1; j >= 0; j--) {
			if (value > 0) {
				len++;
			}
			result[j] = (char) ('0' + (value % 10));
			value /= 10;
		}
		return max(1, len);
	}

	/**
	 * Replaces every "{n}" marker whose number equals slots with slotValue
	 *
	 * @param string1
	 *            String
	 * @param slots
	 *            Number of the marker to replace
	 * @param slotValue
	 *            Replacement text
	 */
	public static final void replacePlaceholder(StringBuffer string1, int slots,
                                                String slotValue) {
		for (int j = 0; j < string1.length(); j++) {
			char sym = string1.charAt(j);
			if (sym == '{') {
				int slot = 0, i;
				// A marker holds at most 3 digits. "{}" counts as marker 0. The index jumps past
				// the inserted text, so it is never scanned again.
				for (i = j + 1; i < j + 4 && i < string1.length(); i++) {
					sym = string1.charAt(i);
					int v = sym - '0';
					if (v < 0 || v >= 10) {
						if (sym == '}' && slot == slots) {
							string1.delete(j, i + 1);
							string1.insert(j, slotValue);
							j += slotValue.length() - 1;
						}
						break;
					}
					slot = slot * 10 + v;
				}
			}
		}
	}

	/**
	 * Split the string using the supplied delimiter and return one part.
	 *
	 * @param string
	 *            Source string
	 * @param splitIndex
	 *            Index of the part
	 * @param delimeter
	 *            Separator
	 * @return The part, or null if there is no such part
	 */

	public static final String splitGet(String string, int splitIndex,
			char delimeter) {
		int i1 = 0;
		int len = string.length();
		// An empty string, or an index pointing past a trailing delimiter, gives null. For
		// example, "a,b,c" with index 1 gives "b".
		while (i1 < len - 1) {
			int index2 = string.indexOf(delimeter, i1);
			if (index2 == -1) {
				index2 = len;
			}
			if (splitIndex == 0) { // достигли нужного слота
				return string.substring(i1, index2);
			}
			splitIndex--;
			i1 = index2 + 1;
		}
		return null;
	}

	public static final int bitCount(int value) {
		int count = 0;

		// The bit shifts out after 32 steps and becomes 0, which ends the loop.
		for (int bit = 1; bit != 0;  bit = bit << 1)
			if ((value & bit) != 0)
				count++;

		return count;
	}

	/**
	 * Horizontal step (-1, 0 or 1) for a direction bit mask.
	 */
	public static final int dirX(int dir) {
		// Bit 2 means right and bit 8 means left; if both are set, they cancel to 0.
		return ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
	}

	/**
	 * Vertical step (-1, 0 or 1) for a direction bit mask.
	 */
	public static final int dirY(int dir) {
		// Bit 4 means down and bit 1 means up; if both are set, they cancel to 0.
		return ((dir & 4) != 0 ? 1 : 0) + ((dir & 1) != 0 ? -1 : 0);
	}

	public static final boolean refreshScene(int scene) {
		return refreshIfNeeded(scene, null, true, true);
	}

	public static final int getFlags() {
		return cursorX3;
	}
	
	public static final void markDirty() {
		forceCheck = true;
	}

	/**
	 * Reads a whole resource into the shared buffer
	 *
	 * @param resource	Resource name
	 * @return	Number of bytes read
	 */
	public static final int readResource(String resource) {
		DataInputStream dataInputStream = null;
		int length = 0;
		try {
			dataInputStream = new DataInputStream(midlet.getClass()
					.getResourceAsStream(resource));
			length = dataInputStream.read(resourceBuffer);
			dataInputStream.close();
		} catch (Exception exception) {
		}
		return length;
	}

	public static final int readSection(String resourceName,
			int sectionIndex, boolean skipHeader) {
		DataInputStream dataInputStream = null;
		int readLen = 0;
		int sectionLen = 0;
		try {
			dataInputStream = new DataInputStream(
					midlet.getClass().getResourceAsStream(resourceName));
			if (skipHeader) {
				dataInputStream.skipBytes(3);
			}
			// Sections are length-prefixed, and a zero length ends the list. The result is the
			// length of the section read, or 0 if the index is past the end.
			for (sectionLen = dataInputStream.readUnsignedShort(), readLen = 0; sectionLen > 0; sectionLen = dataInputStream
					.readUnsignedShort(), readLen++) {
				if (readLen == sectionIndex) {
					dataInputStream.readFully(resourceBuffer, 0, sectionLen);
					break;
				}
				dataInputStream.skipBytes(sectionLen);
			}
			dataInputStream.close();
		} catch (Exception exception) {
		}
		return sectionLen;
	}

	public static final int readFullyInto(DataInputStream is, byte[] buf,
			int start, int len) throws Exception {
		is.readFully(buf, start, len);
		return len;
	}
	
	private static final boolean arraysDiffer(int a[], int b[]) {
		// Two nulls count as equal; one null differs from any array.
		if (a == null || b == null) {
			if (a == null && b == null) {
				return false;
			} else {
				return true;
			}
		}
		if (a.length == b.length) {
			for (int i = a.length - 1; i >= 0; i--) {
				if (a[i] != b[i]) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true only once everything for the scene is loaded and at least 1000 ms have passed
	 * since the check started. This keeps the loading screen up for at least a second. A change of
	 * scene or ids restarts the counts in loadProgress.
	 */
	private static final boolean refreshIfNeeded(int scene, int[] ids,
			boolean forceRefresh, boolean autoGC) {
		int state;
		if (isLoading()) {
			loadProgress[0] = 1;
			loadProgress[1] = 0;
			return false;
		}
		long frameTime = Clock.currentTime();
		if (!checkStarted) {
			lastCheckTime = frameTime;
			state = collectFlags();
			checkedOutfits = state == 0;
			if (!checkedOutfits) {
				loadProgress[0] = state;
				loadProgress[1] = 0;
			}
			checkStarted = true;
			return false;
		}
		if (forceCheck || scene != cursorX3 || arraysDiffer(ids, currentIds)) {
			forceCheck = false;
			cursorX3 = scene;
			if (ids != null) {
				if (currentIds == null || currentIds.length != ids.length) {
					currentIds = new int[ids.length];
				}
				System.arraycopy(ids, 0, currentIds, 0, ids.length);
			} else {
				currentIds = null;
			}
			int state0 = 0;
			if (checkedOutfits) {
				loadProgress[0] = 0;
				loadProgress[1] = 0;
			}
			checkedMedia = (state = countPendingImages()) == 0;
			state0 += state;
			checkedSound = (state = compactSoundSlots()) == 0;
			state0 += state;
			checkedItems = (state = countLoadedStrings()) == 0;
			state0 += state;
			loadProgress[0] += state0;
			if (autoGC) {
				System.gc();
			}
			return false;
		}
		
		if (checkedItems && checkedMedia && checkedSound && checkedOutfits) {
			if (frameTime - lastCheckTime >= 1000L) {
				checkStarted = false;
				return true;
			}
			return false;
		}
		
		// Steps the loaders until speed milliseconds of this frame are used up. With forceRefresh
		// false, only one step runs.
		state = speed;
		while (advanceCheck() && forceRefresh) {
			long currentTime = Clock.currentTime();
			if (currentTime - frameTime >= state) {
				break;
			}
		}
		return false;
	}

	/**
	 * Runs one loader at a time, in a fixed order. Sound must finish and close audioStream before
	 * the string loader reopens the same field; otherwise the strings would read from the audio
	 * stream.
	 */
	private static boolean advanceCheck() {
		if (!checkedMedia) {
			checkedMedia = advanceImageLoader();
			return true;
		}
		if (!checkedSound) {
			openAudioStream();
			checkedSound = advanceLoad();
			return true;
		}
		if (!checkedItems) {
			openStringFile();
			checkedItems = loadStringsStep();
			return true;
		}
		if (!checkedOutfits) {
			checkedOutfits = midlet.processPendingFlags();
			return true;
		}
		return false;
	}

	public static String passThrough(String s) {
		return s;
	}

	/**
	 * 
	 * @param g
	 * Target graphics
	 * @param index
	 * Index of costume characters
	 * @param x
	 * Rendering coordinates
	 * @param y
	 * Rendering coordinates
	 */
	public static final void drawOutfit(Graphics g, int index, int x, int y) {
		drawOutfitFrame(g, index, x, y, 0);
	}

	public static final void drawOutfitFrame(Graphics g, int index, int x, int y,
			int mode) {
		drawSprite(g, index, outfitData[index], x, y, mode);
	}

	private static final boolean hasFrame(int index) {
		return outfitData[index] != null;
	}

	public static final int getFrameWidth(int animationIndex) {
		// Width and height are unsigned bytes 6 and 7; the offsets at 4 and 5 are signed.
		return outfitData[animationIndex][6] & 255;
	}

	public static final int getFrameHeight(int animationIndex) {
		return outfitData[animationIndex][7] & 255;
	}

	public static final int getOffsetX(int animationIndex) {
		return outfitData[animationIndex][4];
	}

	public static final int getOffsetY(int animationIndex) {
		return outfitData[animationIndex][5];
	}

	public static final Image getImage(int characterSlot, int n) {
		int idImage = getOutfitIndex(characterSlot, n);
		return cachedImages[idImage];
	}
}
