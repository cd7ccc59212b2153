package dac.awt;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A weight or rate held in native units (tenths of grams) and shown in a weight unit: 1 kg, 2 oz,
 * 3 g, any other code lb. Changing the unit keeps the native value.
 */
public class DACCell {

    private final long value;
    private int weightUnit;

    public DACCell(long nativeValue, int weightUnit) {
        this.value = nativeValue;
        this.weightUnit = weightUnit;
    }

    public void setWeightUnits(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public long getValue() {
        return value;
    }

    /** The number only, with two decimals: the column header names the unit. */
    @Override
    public String toString() {
        double factor;
        switch (weightUnit) {
        case 1:
            factor = 0.0001;
            break;
        case 2:
            factor = 0.0035273961;
            break;
        case 3:
            factor = 0.1;
            break;
        default:
            factor = 0.00022046226;
            break;
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value * factor);
    }
}
