package expo.modules.callkittelecom;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int expo_callkit_telecom_bg_answer = 0x7f0800eb;
        public static int expo_callkit_telecom_bg_avatar = 0x7f0800ec;
        public static int expo_callkit_telecom_bg_decline = 0x7f0800ed;
        public static int expo_callkit_telecom_ic_answer = 0x7f0800ee;
        public static int expo_callkit_telecom_ic_decline = 0x7f0800ef;
        public static int expo_callkit_telecom_ic_videocam = 0x7f0800f0;
    }
    public static final class id {
        private id() {}
        public static int expo_callkit_telecom_answer_button = 0x7f0a011b;
        public static int expo_callkit_telecom_app_icon = 0x7f0a011c;
        public static int expo_callkit_telecom_app_name = 0x7f0a011d;
        public static int expo_callkit_telecom_avatar_image = 0x7f0a011e;
        public static int expo_callkit_telecom_avatar_text = 0x7f0a011f;
        public static int expo_callkit_telecom_caller_name = 0x7f0a0120;
        public static int expo_callkit_telecom_decline_button = 0x7f0a0121;
        public static int expo_callkit_telecom_subtitle = 0x7f0a0122;
    }
    public static final class layout {
        private layout() {}
        public static int activity_incoming_call = 0x7f0d001c;
    }
}
