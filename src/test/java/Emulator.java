/*
 * Test harness that boots the MIDlet headless and drives it as a device would. start builds a JAD
 * from the shipped one plus extra lines and waits for the new MIDlet. Key presses go through the
 * canvas's own handlers, and state is read and written by reflection on the MIDlet class's static
 * fields. The scene helpers chain key presses with waits on sceneId, so each step begins only once
 * the previous screen is up.
 */
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

/**
 * Starts the MIDlet in headless MicroEmulator, in this JVM. The emulator loads the classes anew
 * for each start, so each start is a fresh MIDlet; its state is read through reflection.
 */
final class Emulator {
    final MIDlet midlet;
    final Class<?> type;
    // a folder searched for resources before the shipped ones, empty at the start
    static File resources;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.type = midlet.getClass();
    }

    /** Starts the MIDlet with the shipped JAD and these lines ("Name: value") added. */
    static Emulator start(String... jadLines) throws Exception {
        // A temp copy is needed because the extra lines are appended after the shipped text.
        File jad = File.createTempFile("swcw", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/swcw.jad")), "UTF-8"));
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        // Kept so the wait below can tell the new MIDlet from one left running by an earlier start
        // in this JVM.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // Passed to the emulator ahead of target/classes, so a file a test writes here shadows a
        // shipped resource of the same name; each start gets a new, empty folder.
        resources = Files.createTempDirectory("swcw").toFile();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclasspath", resources.getPath(),
                "--appclasspath", "target/classes", "AppTHQswcw"});
        waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppTHQswcw"));
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    Emulator restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != midlet
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AppTHQswcw"));
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet, answers the first-start language question and waits for the main menu. */
    static Emulator startAtMenu(String... jadLines) throws Exception {
        Emulator app = start(jadLines);
        app.waitForScene(23, 30000);
        app.key(-6);
        app.waitForScene(16, 10000);
        return app;
    }

    /** String id of the shipped string file of a language. */
    static String text(String language, int id) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/swcw" + language))) {
            // Layout as read here: 3 skipped bytes, an entry count, then for each entry a key, a
            // length and a UTF string. Entries with another key are skipped by their length.
            // Returns null when no entry has the id.
            in.skipBytes(3);
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                int key = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                if (key == id) {
                    return in.readUTF();
                }
                in.skipBytes(length);
            }
        }
        return null;
    }

    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and throws AssertionError on the first failed check after the
        // deadline; exceptions from the condition pass straight out.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    Object get(String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Reads a static field declared on the MIDlet class itself; getDeclaredField does not find
        // inherited fields.
        return field.get(null);
    }

    int getInt(String name) throws Exception {
        // Any boxed number works, so byte and short fields read as int too.
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The value's boxed type must match the field, for example an Integer for an int field.
        field.set(null, value);
    }

    /** Calls a static method of the MIDlet, or an instance one on the running MIDlet. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            // Picks the first declared method with this name and arity. getDeclaredMethods has no
            // fixed order, so overloads of equal arity are ambiguous. For a static method the
            // midlet argument is ignored.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the canvas, as the device does. */
    void key(int code) throws Exception {
        press(code);
        release(code);
    }

    void press(int code) throws Exception {
        canvasKey("keyPressed", code);
    }

    void release(int code) throws Exception {
        canvasKey("keyReleased", code);
    }

    private void canvasKey(String name, int code) throws Exception {
        // canvas is a static field of the MIDlet; its protected handlers are called directly, as
        // the emulator would call them.
        Object canvas = get("canvas");
        Method method = canvas.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(canvas, code);
        // The pause gives the game time to act on each change before the next key event.
        Thread.sleep(150);
    }

    /** From the main menu into the first mission, past its message. */
    void enterFirstMission() throws Exception {
        choose(26);
        waitForScene(42, 5000);
        confirm(62);
        playFirstMission();
    }

    /** From the first mission's intro, past its message, into play. */
    void playFirstMission() throws Exception {
        confirm(47);
        key(-6);
        waitForScene(40, 5000);
    }

    /** Presses the left soft key and waits for each scene in turn. */
    void confirm(int... scenes) throws Exception {
        for (int scene : scenes) {
            key(-5);
            waitForScene(scene, 10000);
        }
    }

    /** Walks the first mission's squad to its pickups and waits for the score screen. */
    void winFirstMission() throws Exception {
        enterFirstMission();
        press(-1);
        waitForScene(26, 10000);
        release(-1);
    }

    /** Moves the list cursor to an item with RIGHT and selects it. */
    void choose(int item) throws Exception {
        int[] queue = (int[]) get("itemQueue");
        // At most 16 RIGHT presses; the cursor is reread for the current scene on each pass. If
        // the item never comes under the cursor, whatever is there is still selected.
        for (int i = 0; i < 16 && queue[((int[]) get("sceneCursor"))[scene()]] != item; i++) {
            key(-4);
        }
        key(-5);
    }

    /** Types a code: '*', its digits, then '#'. */
    void code(String digits) throws Exception {
        // A char widens to its code, and those codes match the MIDP key codes for '*', '0' to '9'
        // and '#'.
        key('*');
        for (char digit : digits.toCharArray()) {
            key(digit);
        }
        key('#');
    }

    /** The text of the text box on screen. */
    String boxText() throws Exception {
        // Screen is loaded through the MIDlet's class loader, because the test's own copy would be
        // a different class with separate static state.
        return (String) type.getClassLoader().loadClass("Screen").getMethod("getTextId").invoke(null);
    }

    int scene() throws Exception {
        return getInt("sceneId");
    }

    /** Waits for a scene and lets it draw its first frames. */
    void waitForScene(int scene, long millis) throws Exception {
        try {
            waitFor(millis, () -> scene() == scene);
        } catch (AssertionError e) {
            // Reports the scene actually reached.
            throw new AssertionError("scene " + scene() + ", not " + scene);
        }
        Thread.sleep(250);
    }

    /** What the emulator's display shows now. */
    BufferedImage screen() throws Exception {
        // Reaches the headless display's image through Common's private emulatorContext field.
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        EmulatorContext context = (EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
        NoUiDisplayComponent display = (NoUiDisplayComponent) context.getDisplayComponent();
        return (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
    }
}
