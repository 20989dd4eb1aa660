/*
 * Immutable value pairing a tau with a value, the result type of YinAlgorithm.calculatePitch.
 * Equality and hashing cover both fields.
 */
package eu.belbelor.yin.pda.core.api;

public class F0Candidate {
    private final double tau;
    private final double value;

    public F0Candidate(double tau, double value) {
        this.tau = tau;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof F0Candidate)) return false;

        F0Candidate that = (F0Candidate) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // doubleToLongBits-based hashCode.
        if (Double.compare(that.tau, tau) != 0) return false;
        return Double.compare(that.value, value) == 0;

    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(tau);
        // Each double's 64 bits are folded to 32 by xoring the halves, then combined with the
        // usual 31 multiplier.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(value);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "F0Candidate{" +
                "tau=" + tau +
                ", value=" + value +
                '}';
    }

    public double getTau() {
        return tau;
    }

    public double getValue() {
        return value;
    }
}
