/*
 * Decides per sample whether voice is present by running the pitch value through one list of
 * statistics and the sound level through another. Voice is reported only if every pitch test
 * passes and then every level test passes. While averageSL reports fewer than 200 samples, the
 * answer comes instead from the two averagers' first-seconds checks.
 */
package com.torlatro.collect.audit.sensor;

import java.util.ArrayList;
import java.util.Arrays;

class VAD {
    // Pitch Level(SP) = fundamental frequency aka f0
    AverageStatistics averageSL = new AverageStatistics(new RecentData(), 200, 42, 45);
    AverageStatistics averageSP = new AverageStatistics(new RecentData(), 200, 70, 65);
    /**
     * averageSL and averageSP sit in the lists and are also kept in fields so the warm-up branch
     * can query them directly.
     */
    ArrayList<Statistics> statisticsSL = new ArrayList<Statistics>(Arrays.asList(
            new StandardDeviationStatistics(new RecentData(), 200, 2.4),
            new AbsoluteDifferencesAverageStatistics(new RecentData(), 200, 1.3),
            averageSL,
            new CountStatistics(new RecentData(), 200, 70, 47, 100),
            new CountStatistics(new RecentData(), 200, 55, 47, 76)));
    ArrayList<Statistics> statisticsSP = new ArrayList<Statistics>(Arrays.asList(
            new AbsoluteDifferencesAverageStatistics(new RecentData(), 200, 6.1),
            new SpreadStatistics(new RecentData(), 200, 100),
            averageSP,
            new CountStatistics(new RecentData(), 200, 15, 80, 260)));

    boolean isVoiceInNextSample(Double nextSampleSL, Double nextSampleSP) {
        boolean isNonVoiceSP = false;
        // The loop stops at the first veto, so later pitch statistics, and every level statistic,
        // do not see this sample. Any state they keep is updated only for samples that reach them.
        for (Statistics statisticSP : statisticsSP) {
            if (!statisticSP.isVoiceInNextSample(nextSampleSP)) {
                isNonVoiceSP = true;
                break;
            }
        }

        boolean voiceIsDetected = !isNonVoiceSP;

        if (!isNonVoiceSP) {
            for (Statistics statisticSL : statisticsSL) {
                if (!statisticSL.isVoiceInNextSample(nextSampleSL)) {
                    voiceIsDetected = false;
                    break;
                }
            }
        }

        // we use different logic for beginning of recording, because
        // we don't have much data in this part
        if (averageSL.getCurrentNumberOfSamples() < 200) {
            // During warm-up the loop results are ignored, though the loops have still fed the
            // statistics they reached.
            return averageSL.isVoiceInFirstSeconds() && averageSP.isVoiceInFirstSeconds();
        }

        return voiceIsDetected;
    }

    boolean isVoiceInNextSample(SoundSampleData sampleData) {
        // The second and conversation fields take no part in the decision.
        return isVoiceInNextSample(sampleData.sound_level, sampleData.pitch_level);
    }
}
