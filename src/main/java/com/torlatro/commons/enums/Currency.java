package com.torlatro.commons.enums;

/**
 * Supported currencies. Each value has a few properties on how it is
 * represented and what the pricing details are.
 */
public enum Currency {
    USD {
        @Override
        public String formatAmountForReceipts(final float amount) {
            // Always two decimals, so 12.5 gives "12.50". The decimal separator follows the
            // default format locale.
            return String.format("%.2f", amount);
        }

        @Override
        public String formatAmountForReceipts(final String msrpPrice) {
            // The string must parse as a float. Grouped text such as "3,999" throws
            // NumberFormatException.
            return String.format("%.2f", Float.parseFloat(msrpPrice));
        }

        @Override
        public String getCode() {
            return "USD";
        }

        @Override
        public String getFontAwesomeClass() {
            return "fa-usd";
        }

        @Override
        public String getPlanIdPrefix() {
            return "";
        }

        @Override
        public String getSelfHostedPriceDIY() {
            // This is display text with grouping and a plus sign, not a number the String
            // overloads can parse.
            return "3,999+";
        }

        @Override
        public String getSymbol() {
            return "$";
        }

        @Override
        public String getZeroBalanceAmount() {
            return "0.00";
        }
    },
    INR {
        @Override
        public String formatAmountForReceipts(final float amount) {
            // The cast truncates toward zero, so 99.9 gives "99".
            return String.valueOf((int) (amount));
        }

        @Override
        public String formatAmountForReceipts(final String msrpPrice) {
            // Rupee prices are returned exactly as given, with no parsing or reformatting.
            return msrpPrice;
        }

        @Override
        public String getCode() {
            return "INR";
        }

        @Override
        public String getFontAwesomeClass() {
            return "fa-inr";
        }

        @Override
        public String getPlanIdPrefix() {
            return "INR_";
        }

        @Override
        public String getSelfHostedPriceDIY() {
            return "265,260+";
        }

        @Override
        public String getSymbol() {
            return "\u20b9";
        }

        @Override
        public String getZeroBalanceAmount() {
            return "0";
        }
    };

    /**
     * Matching is exact on getSymbol. Null or any unknown string throws IllegalStateException
     * rather than returning null.
     */
    public static Currency fromSymbol(final String currencySymbol) {
        for (final Currency currency : values()) {
            if (currency.getSymbol().equals(currencySymbol)) {
                return currency;
            }
        }

        throw new IllegalStateException("Cannot identify " + currencySymbol
                + " as a currency symbol");
    }

    /**
     * Formats the amount, such that it can be displayed on receipts.
     */
    public abstract String formatAmountForReceipts(float amount);

    /**
     * Formats the amount, such that it can be displayed on receipts.
     */
    public abstract String formatAmountForReceipts(String msrpPrice);

    /**
     * The three-character code for the currency.
     */
    public abstract String getCode();

    public abstract String getFontAwesomeClass();

    public abstract String getPlanIdPrefix();

    public abstract String getSelfHostedPriceDIY();

    /**
     * The single-character symbol for the currency.
     */
    public abstract String getSymbol();

    /**
     * Indicates what a zero balance should be displayed as.
     */
    public abstract String getZeroBalanceAmount();

}
