package eu.belbelor.yin.pda.core.impl;

import eu.belbelor.yin.pda.core.api.F0Candidate;
import eu.belbelor.yin.pda.core.api.YinAlgorithm;
import eu.belbelor.yin.pda.core.api.YinSettings;

/**
 * The YIN estimator of the fundamental period (de Cheveigné and Kawahara, 2002) over a buffer of
 * 16-bit samples. The window analysed at an input position runs from there to the end of the
 * buffer, and each of its samples is compared with the one tau samples earlier, so the samples
 * before the position (the previous buffer) serve the longer lags. The candidate's tau is the
 * period in samples, 0 when no lag is periodic enough; its value is the normalized difference
 * there.
 */
public class Yin implements YinAlgorithm {

    private final short[] samples;
    private final YinSettings settings;

    public Yin(short[] samples, YinSettings settings) {
        this.samples = samples;
        this.settings = settings;
    }

    /**
     * Lags reach back taumax samples, so the window starts no earlier than that; a buffer too short
     * for it throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public F0Candidate calculatePitch(int inputPosition) {
        int taumax = settings.getTaumax();
        int start = Math.max(inputPosition, taumax);
        int window = samples.length - start;
        F0Candidate estimate = estimate(start, window, 1, taumax);

        // Best local estimate: the same window up to half the longest period earlier may show the
        // period more clearly. If it does, the search at this position is repeated in a range of
        // the given relative deviation around that period.
        F0Candidate best = estimate;
        int step = Math.max(1, taumax / 4);
        for (int earlier = start - step; earlier >= taumax && earlier >= start - taumax / 2; earlier -= step) {
            F0Candidate other = estimate(earlier, window, 1, taumax);
            if (other.getTau() > 0 && (best.getTau() == 0 || other.getValue() < best.getValue())) {
                best = other;
            }
        }
        if (best != estimate) {
            int from = Math.max(1, (int) Math.floor(best.getTau() * (1 - settings.getDeviation())));
            int to = Math.min(taumax, (int) Math.ceil(best.getTau() * (1 + settings.getDeviation())));
            F0Candidate restricted = estimate(start, window, from, to);
            if (restricted.getTau() > 0) {
                return restricted;
            }
        }
        return estimate;
    }

    private F0Candidate estimate(int start, int window, int minTau, int maxTau) {
        // Difference function: squared differences between the window and its copy tau earlier.
        double[] difference = new double[maxTau + 1];
        for (int tau = 1; tau <= maxTau; tau++) {
            double sum = 0;
            for (int j = start; j < start + window; j++) {
                double delta = samples[j] - samples[j - tau];
                sum += delta * delta;
            }
            difference[tau] = sum;
        }

        // Cumulative mean normalized difference: each lag against the mean of the shorter ones, so
        // the zero lag's dip is gone and 1 means no periodicity.
        double[] normalized = new double[maxTau + 1];
        normalized[0] = 1;
        double runningSum = 0;
        for (int tau = 1; tau <= maxTau; tau++) {
            runningSum += difference[tau];
            normalized[tau] = runningSum == 0 ? 1 : difference[tau] * tau / runningSum;
        }

        // Absolute threshold: the first lag under it, followed down to its local minimum.
        int found = 0;
        for (int tau = minTau; tau <= maxTau; tau++) {
            if (normalized[tau] < settings.getThreshold()) {
                while (tau < maxTau && normalized[tau + 1] < normalized[tau]) {
                    tau++;
                }
                found = tau;
                break;
            }
        }
        if (found == 0) {
            double lowest = 1;
            for (int tau = minTau; tau <= maxTau; tau++) {
                lowest = Math.min(lowest, normalized[tau]);
            }
            return new F0Candidate(0, lowest);
        }

        // Parabolic interpolation through the minimum and its neighbours refines the period below
        // one sample.
        double period = found;
        if (found > 1 && found < maxTau) {
            double before = normalized[found - 1];
            double at = normalized[found];
            double after = normalized[found + 1];
            double curvature = before - 2 * at + after;
            if (curvature != 0) {
                period += (before - after) / (2 * curvature);
            }
        }
        return new F0Candidate(period, normalized[found]);
    }
}
