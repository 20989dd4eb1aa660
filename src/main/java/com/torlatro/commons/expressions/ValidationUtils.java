/*
 * Checks the text held by UI wrappers and signals a failure by throwing ValidationException, which
 * carries a message and the widget of the wrapper at fault. Most checks return nothing.
 * assertCsvName returns the cleaned name, and assertIntegerIsLimited returns the parsed value or
 * null.
 */
package com.torlatro.commons.expressions;

public final class ValidationUtils {
    
    /**
     * Compared after lowercasing, so the suffix match ignores case.
     */
    private static final String CSV = ".csv";

    public static void assertContainsIntegerOrNothing(final UIWrapper element,
            final String errorMessage) throws ValidationException {

        final String content = element.getText();

        // Whitespace-only text passes. Other text is parsed untrimmed, so " 5" fails because
        // Integer.parseInt rejects spaces.
        if (content.trim().length() == 0) {
            return;
        } else {
            try {
                Integer.parseInt(content);
            } catch (final NumberFormatException exception) {
                throw new ValidationException(errorMessage,
                        element.getWidget());
            }
        }
    }

    public static void assertContainsNumberOrNothing(final UIWrapper element,
            final String errorMessage) throws ValidationException {
        assertContainsNumberOrNothing(element, null, errorMessage);
    }

    public static void assertContainsNumberOrNothing(final UIWrapper element,
            String content, final String errorMessage)
                    throws ValidationException {
        // A null content falls back to the element's text, and errors still name the element's
        // widget. Double.parseDouble trims whitespace and also accepts forms such as 1e3 or NaN.
        if (content == null) {
            content = element.getText();
        }

        if (content.trim().length() == 0) {
            return;
        } else {
            try {
                Double.parseDouble(content);
            } catch (final NumberFormatException exception) {
                throw new ValidationException(errorMessage,
                        element.getWidget());
            }
        }
    }

    public static void assertContainsPositiveInteger(final UIWrapper element,
            final String errorMessage) throws ValidationException {
        final String content = element.getText();

        // Empty or non-numeric text fails with the same message as any value of zero or below.
        try {
            if (Integer.parseInt(content) <= 0) {
                throw new ValidationException(errorMessage,
                        element.getWidget());
            }
        } catch (final NumberFormatException exception) {
            throw new ValidationException(errorMessage,
                    element.getWidget());
        }
    }

    public static String assertCsvName(final UIWrapper<?> element,
            final String errorMessage) throws ValidationException {

        String csvName = element.getText().trim().toLowerCase();

        // Only one trailing .csv is removed, so "Data.CSV " gives data and a.csv.csv gives a.csv.
        // A name that is just .csv fails, while text without the suffix is returned as is, even
        // when empty.
        if (csvName.endsWith(CSV)) {
            csvName = csvName.substring(0, csvName.lastIndexOf(CSV));
            if (csvName.length() == 0) {
                throw new ValidationException(errorMessage,
                        element.getWidget());
            }
        }

        return csvName;

    }

    public static void assertHasAnyLength(final UIWrapper element,
            final String errorMessage) throws ValidationException {

        final String content = element.getText();

        // Unlike assertHasNoEmptyText, text made only of spaces passes here.
        if (content.length() == 0) {
            throw new ValidationException(errorMessage,
                    element.getWidget());
        }
    }

    public static void assertHasLength(final UIWrapper element,
            final int[] validLengths, final String errorMessage)
                    throws ValidationException {

        final String content = element.getText();

        // The trimmed length must equal one of the given lengths. With {2, 4}, " ab " passes, and
        // an empty array always fails.
        for (final int validLength : validLengths) {
            if (content.trim().length() == validLength) {
                return;
            }
        }

        throw new ValidationException(errorMessage, element.getWidget());

    }

    public static void assertHasNoEmptyText(final UIWrapper element,
            final String errorMessage) throws ValidationException {

        final String content = element.getText();

        if (content.trim().length() == 0) {
            throw new ValidationException(errorMessage,
                    element.getWidget());
        }
    }

    public static Integer assertIntegerIsLimited(final UIWrapper element,
            final int lowerLimit, final int upperLimit,
            final String errorMessage) throws ValidationException {

        Integer nbrValue;

        // Bounds are inclusive: with 1 to 10, 0 throws and 5 returns 5. Text that is not an
        // integer returns null rather than failing.
        try {
            nbrValue = Integer.parseInt(element.getText());
            if ((nbrValue < lowerLimit) || (nbrValue > upperLimit)) {
                throw new ValidationException(errorMessage,
                        element.getWidget());
            }
        } catch (final NumberFormatException exception) {
            nbrValue = null;
        }

        return nbrValue;
    }

    public static void assertMinimumLessOrEqualToMaximum(
            final UIWrapper minElement, final UIWrapper maxElement,
            final String errorMessage) throws ValidationException {

        double minValue;
        double maxValue;

        // A parse failure reports the parser's own message on the field that failed, not
        // errorMessage. Equal values pass, and an inverted pair is reported on the maximum field.
        try {
            minValue = Double.parseDouble(minElement.getText());
        } catch (final NumberFormatException numberFormatException) {
            throw new ValidationException(
                    numberFormatException.getMessage(),
                    minElement.getWidget());
        }
        try {
            maxValue = Double.parseDouble(maxElement.getText());
        } catch (final NumberFormatException numberFormatException) {
            throw new ValidationException(
                    numberFormatException.getMessage(),
                    maxElement.getWidget());
        }

        if (maxValue < minValue) {
            throw new ValidationException(errorMessage,
                    maxElement.getWidget());
        }
    }
}
