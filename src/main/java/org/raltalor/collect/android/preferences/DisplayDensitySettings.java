package org.raltalor.collect.android.preferences;

/**
 * Choice spacing and minimum choice row height, in dp, for each display density preference value.
 */
public class DisplayDensitySettings {

    public static final String KEY_DISPLAY_DENSITY_DEFAULT = "default";
    public static final String KEY_DISPLAY_DENSITY_LEGACY = "legacy";
    public static final String KEY_DISPLAY_DENSITY_COMPACT = "compact";
    public static final String KEY_DISPLAY_DENSITY_COMFORTABLE = "comfortable";

    private Integer choiceSpacingInDP;
    private Integer minimumChoiceHeightInDP;

    /**
     * Maps a preference value to its settings: compact gives 12/24, default gives 20/42 and
     * comfortable gives 24/60 (spacing/height). Legacy leaves both values null. Any other value,
     * including null, throws.
     */
    public static DisplayDensitySettings getDisplayDensitySettings(String displayDensity) {
        // Calling equals on the constant keeps a null argument from throwing a
        // NullPointerException, so null reaches the IllegalArgumentException instead.
        if (KEY_DISPLAY_DENSITY_COMPACT.equals(displayDensity)) {
            return new DisplayDensitySettings(12, 24);
        } else if (KEY_DISPLAY_DENSITY_DEFAULT.equals(displayDensity)) {
            return new DisplayDensitySettings(20, 42);
        } else if (KEY_DISPLAY_DENSITY_COMFORTABLE.equals(displayDensity)) {
            return new DisplayDensitySettings(24, 60);
        } else if (KEY_DISPLAY_DENSITY_LEGACY.equals(displayDensity)) {
            // Null means no special spacing or height, as the getters document.
            return new DisplayDensitySettings(null, null);
        } else {
            throw new IllegalArgumentException("Invalid display density: " + displayDensity);
        }
    }

    protected DisplayDensitySettings(Integer choiceSpacingInDP, Integer minimumChoiceHeightInDP) {
        this.choiceSpacingInDP = choiceSpacingInDP;
        this.minimumChoiceHeightInDP = minimumChoiceHeightInDP;
    }

    /**
     * @return choice spacing in dips, or null if no special choice spacing is needed for this
     * density
     */
    public Integer getChoiceSpacingInDP() {
        return choiceSpacingInDP;
    }

    /**
     * @return the minimum choice row height in dips, or null if no special minimum height is needed
     * for this density
     */
    public Integer getMinimumChoiceHeightInDP() {
        return minimumChoiceHeightInDP;
    }
}
