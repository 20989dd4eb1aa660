/*
 * Contract for computing an F0Candidate from an input position.
 */
package eu.belbelor.yin.pda.core.api;

public interface YinAlgorithm {
    F0Candidate calculatePitch(int inputPosition);
}
