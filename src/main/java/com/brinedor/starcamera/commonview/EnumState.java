package com.brinedor.starcamera.commonview;

/**
 * States shared by the camera screens.
 */
public class EnumState {

    /** The self-timer: none, or the seconds before the photo. */
    public enum TimeState {
        /**
         * seconds is the delay before the photo. TIME_NONE is 0 and there is no 4-second step.
         */
        TIME_NONE(0), TIME_1(1), TIME_2(2), TIME_3(3), TIME_5(5);

        public final int seconds;

        TimeState(int seconds) {
            this.seconds = seconds;
        }
    }

    /** Where a photo or video is shared to. */
    public enum ShareState {
        INSTAGRAM, FACEBOOK, TWITTER, LINE, WECHAT, MOMENT, SINA, QQ, MORE;

        /** The target with that name; Instagram for a name no target has. */
        public static ShareState toEnum(String name) {
            // Exact, case-sensitive match on the constant name. A null name matches nothing and so
            // yields INSTAGRAM.
            for (ShareState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return INSTAGRAM;
        }
    }
}
