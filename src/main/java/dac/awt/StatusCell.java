package dac.awt;

/** Status of an event-monitor row: pending until the server answers, then done or failed. */
public class StatusCell {

    private Boolean done;

    public boolean isPending() {
        return done == null;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return done == null ? "pending" : done ? "done" : "failed";
    }
}
