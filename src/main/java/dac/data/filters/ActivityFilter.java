package dac.data.filters;

import dac.data.ActivityData;
import dac.data.ActivityKey;

/** A page of the activity log: records after the start key, up to an upper time in ms. */
public class ActivityFilter extends GenericFilter {
    private static final long serialVersionUID = 1L;

    private final long upperTime;

    public ActivityFilter(ActivityKey startKey, ActivityData data, String where, int maxRecords, long upperTime) {
        super(startKey, data, where, maxRecords);
        this.upperTime = upperTime;
    }

    public long getUpperTime() {
        return upperTime;
    }
}
