/*
 * Collects the integer codes used with a hardware SDK and loads its native Java binding. Nested
 * classes group configuration keys, bit masks and field values for those keys, device numbers and
 * status bits. load() picks the 32-bit or 64-bit native library from the JVM's architecture and
 * records success. getVersion and any other native entry point can only be called after load() has
 * succeeded.
 */
package com.welberel.hwsdk;

public class HwLibrary {
    /**
     * Base name passed to System.loadLibrary, which maps it to the platform file name (for example
     * lib…so or ….dll); load() adds "_64" on 64-bit JVMs.
     */
    private static final String LIBNAME = "nkhwsdkjava";

    public static final int TEMPORARY = 0;
    public static final int PERMANENT = 1;

    /**
     * All members are static, so the class is never instantiated.
     */
    private HwLibrary() {}

    /**
     * Configuration keys numbered 1 to 17, with 4 unassigned; the nested classes give the bit
     * layouts or value codes used with some of these keys.
     */
    public static class Config {
        public static final int TURNSTILE = 1;
        /** @deprecated Use TURNSTILE instead of this */
        @Deprecated
        public final static int Turnstile = TURNSTILE;
        public final static int ACTIVATION = 2;
        /**
         * Deprecated mixed-case aliases share the value of their upper-case key, so old and new
         * names compare equal.
         */
        @Deprecated
        public final static int Activation = ACTIVATION;
        public final static int CONTRAST = 3;
        public static final int HEARTBEAT_INTERVAL = 5;
        public static final int HEARTBEAT_TIMEOUT = 6;
        public static final int NOTIFICATION_ACK_TIMEOUT = 7;
        public static final int PIN_USE = 8;
        public static final int CARD_READERS = 9;
        public static final int MONITOR_SENSOR_UP = 10;
        public static final int MONITOR_SENSOR_DOWN = 11;
        public static final int EDIT_FLAGS = 12;
        public static final int EDIT_COORDINATES = 13;
        public static final int EDIT_FIELD_SIZE = 14;
        public static final int EDIT_TIMEOUT = 15;
        public static final int PUSH_BUTTON = 16;
        public static final int FINGERPRINT_READERS = 17;

        /**
         * Bits for the TURNSTILE key that never overlap, so they combine with OR. The mode is the
         * 4-bit field 0xf00: (flags & MASK_MODE) == MODE_TURNSTILE_BASIC tests for mode 0x300. The
         * two disarm positions are 2-bit fields at bits 2–3 and 0–1.
         */
        public static class TurnstileF {
            public static final int MASK_MODE = 0xf00;
            public static final int MODE_NONE = 0;
            public static final int MODE_TURNSTILE_BASIC = 0x300;
            public static final int FREE_DIRECTION1 = 0x20;
            public static final int FREE_DIRECTION2 = 0x10;
            public static final int MASK_DISARM_POS1 = 0xc;
            public static final int MASK_DISARM_POS2 = 3;
            public static final int FREE_WHEN_DISCONNECTED = 0x40;
            public static final int FREE_WHEN_OFFLINE = 0x80;
            public static final int USE_RED_PICTOGRAM = 0x1000;

            public static final int BEEP_WHEN_LOCKED = 0x2000;
            public static final int PICTOGRAM_ON_WHEN_LOCKED = 0x4000;
            public static final int AUTO_EJECT_CARD = 0x8000;

            /** @deprecated use MASK_MODE */
            @Deprecated
            public static final int MaskOperationMode = MASK_MODE;
            /** @deprecated use MODE_NONE */
            @Deprecated
            public static final int ModeNone = MODE_NONE;
        }

        /**
         * Single-bit flags for the ACTIVATION key; bit value 2 is not assigned.
         */
        public static class ActivationF {
            public static final int GENERAL = 1;
            public static final int KEYBOARD_ONLINE = 4;
            public static final int KEYBOARD_OFFLINE = 8;
            public static final int IBUTTON_ONLINE = 0x10;
            public static final int IBUTTON_OFFLINE = 0x20;
            public static final int CARD_ONLINE = 0x40;
            public static final int CARD_OFFLINE = 0x80;
            public static final int BUZZER_MODE = 0x100;
            public static final int CARD_RETAINER = 0x200;
            public static final int DEV12_WHEN_DISCONNECTED = 0x400;
            public static final int DEV12_WHEN_OFFLINE = 0x800;
            public static final int BACKLIGHT_ALWAYS_ON = 0x1000;
        }

        /**
         * Packs two 4-bit reader codes into one int. Example: MIFARE on serial 1 and RFID on
         * serial 2 give 1 | (2 << SHIFT_SERIAL2) = 0x201, and (0x201 & MASK_SERIAL2) >>
         * SHIFT_SERIAL2 gives back 2.
         */
        public static class CardReadersF {
            public static final int MASK_SERIAL1 = 0xF;
            public static final int MASK_SERIAL2 = 0xF00;
            public static final int SHIFT_SERIAL1 = 0;
            public static final int SHIFT_SERIAL2 = 8;
        }

        /**
         * Reader type codes for the CardReadersF fields; each must stay at or below 15 to fit its
         * 4-bit field.
         */
        public static class CardReadersV {
            public static final int NONE = 0;
            public static final int MIFARE = 1;
            public static final int RFID = 2;
            public static final int BAR_CODE = 3;
            public static final int RETAINER = 4;
            public static final int MULTI_READER = 5;
            public static final int MIFARE_SRT = 6;
            public static final int SLAVE_BOARD = 7;
            public static final int DUALI = 8;
        }

        /**
         * Single-bit edit flags; 0x0100 is not assigned.
         */
        public static final class EditFlagsF {
            public static final int DONT_ACCEPT_PARTIAL = 0x0001;
            public static final int DONT_REQUIRE_ENTER = 0x0002;
            public static final int CANCEL_CLEARS = 0x0004;
            public static final int CANCEL_ABORTS = 0x0008;
            public static final int CAN_ABORT_NON_EMPTY = 0x0010;
            public static final int HIDDEN = 0x0020;
            public static final int DONT_CLEAR_AFTER_ENTER = 0x0040;
            public static final int AUTO_TRANSMIT = 0x0080;
            public static final int INVISIBLE_WHEN_EMPTY = 0x0200;
            public static final int ACTIVE = 0x0400;
            public static final int USE_ONCE = 0x0800;
            public static final int AUTO_RESET = 0x1000;
            public static final int NOTIFY_ABORT = 0x2000;
        }
    }

    /**
     * Device numbers; 13 and 14 are not assigned.
     */
    public static class Device {
        public static final int GREEN_LED = 1;
        public static final int RED_LED = 2;
        public static final int BACKLIGHT = 3;
        public static final int BUZZER = 4;
        public static final int ACTUATOR1 = 5;
        public static final int ACTUATOR2 = 6;
        public static final int ACTUATOR3 = 7;
        public static final int ACTUATOR4 = 8;
        public static final int ACTUATOR5 = 9;
        public static final int PICTOGRAM1 = 10;
        public static final int PICTOGRAM2 = 11;
        public static final int PICTOGRAM3 = 12;
        public static final int SENSOR_GREEN_LED = 15;
        public static final int SENSOR_RED_LED = 16;
    }

    /**
     * Powers of two, so several status kinds can be combined in one mask.
     */
    public static class Status {
        public static final int SYSTEM = 1;
        public static final int DISPLAY = 2;
        public static final int CAPTURE = 4;
    }

    /**
     * Set only after System.loadLibrary returns. If loading throws, the flag stays false and a
     * later load() tries again.
     */
    private static boolean loaded = false;

    public static void load() {
        if (!loaded) {
            String arch = System.getProperty("os.arch");
            final String libName;
            // For example, "amd64" or "aarch64" select nkhwsdkjava_64, while "x86" selects
            // nkhwsdkjava.
            if (arch.endsWith("64"))
                libName = LIBNAME + "_64";
            else
                libName = LIBNAME;
            System.loadLibrary(libName);
            loaded = true;
        }
    }

    /**
     * Reports only whether load() has completed in this JVM.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Bound by the loaded library; calling it before load() throws UnsatisfiedLinkError.
     */
    public static native String getVersion();

    /**
     * Constants with no attached values; ordinal() follows declaration order, so reordering
     * entries changes every later ordinal.
     */
    public enum Option {
        AcceptKbd,
        ActiveDisplay,
        Android,
        AutoGrab,
        BacklightOn,
        BuzzerOff,
        Card,
        CardS1,
        CardS2,
        CardS1D,
        CardS2D,
        Contrast,
        FunctionKeys,
        GraphicLCD,
        GIO,
        HBInterval,
        HBThreshold,
        HideTyping,
        HonorSrv,
        Language,
        Master,
        MasterPwd,
        MasterTimeout,
        MenuTime,
        MIWA,
        Mode,
        Module,
        MonitorDown,
        MonitorUp,
        Printer,
        PushButton,
        Relay,
        RelayNR,
        RelayTime,
        RelayTimeNR,
        SendImage,
        SendTemplate,
        Slave,
        Slave1Net,
        Turnstile,
        Wiegand1D,
        Wiegand2D
    }
}
