package dac.util;

/** A task that G2Client.setTimer calls every given number of seconds, off the EDT. */
public abstract class Sleeper {

    public abstract void alarm();
}
