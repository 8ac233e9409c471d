/**
 * Size limits for the text check, indexed from /$check. Each value packs the width in bits 16-31
 * and the height in bits 0-15; 0 turns a check off.
 */
public class PackedValues {
    /**
     * Example: the soft-key entry is 84 * 65536 + 20 = 5505044; shifting right by 16 gives 84, and
     * masking with 0xFFFF gives 20.
     */
    private static final long[] LIMITS = {
        0L,
        // text box slots 0 and 1
        126L << 16 | 125L,
        // text box slots 2 and 3
        160L << 16 | 58L,
        // a soft-key label
        84L << 16 | 20L,
        // a selector row
        176L << 16 | 25L,
    };

    /**
     * Indexes 0 to 4 are valid; others throw ArrayIndexOutOfBoundsException.
     */
    public static long getLimits(int index) {
        return LIMITS[index];
    }
}
