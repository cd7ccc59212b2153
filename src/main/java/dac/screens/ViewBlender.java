package dac.screens;

/**
 * Only its elapsed-time format is used, by the plant view's run-time and time-period columns.
 */
class ViewBlender {

    /** A duration as hh:mm:ss, with the whole days in front once it reaches a day: "2d 03:15:07". */
    static String formatElapsedTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        long days = s / 86400;
        String time = String.format("%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
        return days > 0 ? days + "d " + time : time;
    }
}
