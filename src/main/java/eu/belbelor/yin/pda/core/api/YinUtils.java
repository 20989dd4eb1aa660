/*
 * Window-size arithmetic for a given tau.
 */
package eu.belbelor.yin.pda.core.api;

public final class YinUtils {
    private YinUtils() {
    }

    /**
     * Even tau 4 gives 10+1=11; odd tau 3 gives ceil(7.5)=8.
     */
    public static int calculateMinimalIntegrationWindowSize(int tau) {
        return isEven(tau) ? (int) (2.5 * tau) + 1 : (int) Math.ceil(2.5 * tau);
    }

    private static boolean isEven(int i) {
        return i % 2 == 0;
    }
}
