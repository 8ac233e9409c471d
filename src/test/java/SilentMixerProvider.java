/*
 * Offers Java Sound one mixer, built as a dynamic proxy, whose only line type is a source data
 * line. Each call on the mixer or on the line is answered by method name, and anything not handled
 * gets a zero value from blank. The line keeps its format from open and paces each write by
 * sleeping for the time those bytes would take to play.
 */
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for an audio device, for test machines that have none: a mixer whose lines take sound
 * at its real pace and discard it, so that MIDI players can run.
 */
public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards sound", "1") {
    };
    /**
     * A null format lets this line info match source lines of any format.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo": return INFO;
                // With no argument, or one that matches LINE, the single line type is offered;
                // otherwise none is.
                case "getSourceLineInfo": return args == null || ((Line.Info) args[0]).matches(LINE) ? new Line.Info[] {LINE} : new Line.Info[0];
                case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                case "getLine": return line();
                case "getLineInfo": return new Line.Info(Mixer.class);
                default: return blank(method.getReturnType());
            }
        });
    }

    private static SourceDataLine line() {
        // A one-element array lets the lambda store the format that open chooses.
        AudioFormat[] format = {null};
        return (SourceDataLine) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    // Without a format argument, open uses 44100 Hz, 16-bit, stereo, signed and
                    // little-endian, which is four bytes a frame.
                    format[0] = args == null ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) args[0];
                    return null;
                case "write":
                    int length = (Integer) args[2];
                    // Bytes are turned into frames and then into seconds: 17640 bytes at four
                    // bytes a frame and 44100 frames a second sleep 100 ms.
                    Thread.sleep((long) (1000.0 * length / format[0].getFrameSize() / format[0].getFrameRate()));
                    return length;
                case "getFormat": return format[0];
                case "getBufferSize":
                // Both report a tenth of a second of sound, which is 44100 * 4 / 10 = 17640 bytes
                // for the default format.
                case "available": return (int) (format[0].getFrameRate() * format[0].getFrameSize() / 10);
                case "getLineInfo": return new DataLine.Info(SourceDataLine.class, format[0]);
                case "isOpen": return format[0] != null;
                case "getControls": return new Control[0];
                case "getLevel": return -1f;
                default: return blank(method.getReturnType());
            }
        });
    }

    /**
     * A proxy must not return null for a primitive return type, so booleans, ints, longs and
     * floats get false or zero.
     */
    private static Object blank(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
