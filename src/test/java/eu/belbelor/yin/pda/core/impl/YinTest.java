package eu.belbelor.yin.pda.core.impl;

import static org.junit.Assert.assertEquals;

import eu.belbelor.yin.pda.core.api.F0Candidate;
import eu.belbelor.yin.pda.core.api.YinSettings;

import org.junit.Test;

public class YinTest {

    /** Two 40 ms buffers at 8000 Hz, as the sound pitch stream hands them over. */
    @Test
    public void findsThePeriodOfAToneAndNoneInSilence() {
        YinSettings settings = new YinSettings.Builder().setDeviation(0.3).setTaumax(213).setThreshold(0.2).build();
        short[] samples = new short[640];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / 8000.0) + 2000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        F0Candidate tone = new Yin(samples, settings).calculatePitch(320);
        assertEquals(220, 8000 / tone.getTau(), 1);
        assertEquals(0, tone.getValue(), 0.05);

        assertEquals(0, new Yin(new short[640], settings).calculatePitch(320).getTau(), 0);
    }
}
