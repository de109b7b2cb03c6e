package com.brinedor.starcamera.commonview;

/**
 * States shared by the camera screens.
 */
public class EnumState {

    /** The self-timer: none, or the seconds before the photo. */
    public enum TimeState {
        TIME_NONE(0), TIME_1(1), TIME_2(2), TIME_3(3), TIME_5(5);

        public final int seconds;

        TimeState(int seconds) {
            this.seconds = seconds;
        }
    }
}
