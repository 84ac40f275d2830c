/*
 * Holds shared file names for saved programs and a fixed set of levels.
 */
package com.braririo.android.microcoding_air;

public final class AppConstants {
    // Script file name
    public static String scriptFileName = "script.xml";

    // Metadata file name
    public static String metadataFileName = "metadata.json";

    @Deprecated public static boolean legacyFlag = false;

    public static final class Levels {
        public enum Level {
            /**
             * Each level maps to its zero-based position, so LEVEL_1 gives 0 and LEVEL_6 gives 5.
             */
            LEVEL_1(0),LEVEL_2(1), LEVEL_3(2), LEVEL_4(3), LEVEL_5(4), LEVEL_6(5);

            private final int value;

            Level(int value)
            {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
