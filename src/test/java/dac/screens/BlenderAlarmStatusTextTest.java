/*
 * Pins the texts that BlenderAlarmStatusText builds from an alarm code: format gives a long form
 * that names the blender, and formatShort gives a short label. Hopper codes name their component,
 * Flexbus codes keep their number, and the 0x80 bit adds "silenced". Codes without an entry fall
 * back to a generic label.
 */
package dac.screens;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The alarm texts of the status bar and alarm log, through ActivityData's alarm table. */
class BlenderAlarmStatusTextTest {

    @Test
    void hopperCodeNamesItsComponent() {
        assertEquals("blender 3 : blender  component 7 out of material",
                BlenderAlarmStatusText.format((short) 3, 7, "--"));
        assertEquals("Out of material", BlenderAlarmStatusText.formatShort(7, "-"));
    }

    @Test
    void flexbusCodeKeepsItsNumber() {
        assertEquals("blender 12 : blender  Flexbus alarm 65",
                BlenderAlarmStatusText.format((short) 12, 65, "--"));
        assertEquals("Flexbus 65", BlenderAlarmStatusText.formatShort(65, "-"));
    }

    @Test
    void silencedBitAddsTheSuffixAndAloneShowsThePlaceholder() {
        // 0x80 | 16 is code 16 with the silenced bit, giving the no-pulse text plus "silenced".
        // 0x80 alone leaves code 0, so format returns its placeholder argument.
        assertEquals("blender 1 : blender  no pulse alarm silenced",
                BlenderAlarmStatusText.format((short) 1, 0x80 | 16, "--"));
        assertEquals("No pulse silenced", BlenderAlarmStatusText.formatShort(0x80 | 16, "-"));
        assertEquals("--", BlenderAlarmStatusText.format((short) 1, 0x80, "--"));
    }

    @Test
    void unknownCodeFallsBackToTheGenericLabel() {
        // Codes 40 and 60 have no entry, so they give "alarm" in the long form and "ALARM" in the
        // short one.
        assertEquals("blender 2 : blender  alarm", BlenderAlarmStatusText.format((short) 2, 40, "--"));
        assertEquals("ALARM", BlenderAlarmStatusText.formatShort(60, "-"));
    }
}
