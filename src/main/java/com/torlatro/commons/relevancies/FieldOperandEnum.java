package com.torlatro.commons.relevancies;

import com.torlatro.commons.expressions.DataBindingUtils;

// A field condition operand
public enum FieldOperandEnum {

  // The value of the first field is equal to the second operand.
  EQUAL(RelevanceMessages.FORM_EXPRESSION_IS_EQUAL_TO) {
    // For VALUE operands, the value is always quoted for
    // ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE. It is quoted for CALCULATE_HERE_OR_UNKNOWN only
    // when it is not numeric, because && binds tighter than ||. For example, ${age} with 12 gives
    // "${age} = 12". field2 must be non-null in those cases.
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {

      // For select_one fields, use the selected() function
      if (fieldGroup == FieldGroupEnum.SELECT_ONE) {
        return INCLUDES_SELECTION.operate(fieldGroup, field1, field2, secondOperand);
      }
      return field1 + " = " + (secondOperand == SecondOperandEnum.VALUE
          && (fieldGroup == FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE
              || fieldGroup == FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN
                  && (!field2.matches("-?\\d+(\\.\\d+)?") || field2.trim().length() == 0))
          ? DataBindingUtils.inQuotes(field2) : field2);
    }
  },
  // The value of the first field is not equal to the second operand.
  NOT_EQUAL(RelevanceMessages.FORM_EXPRESSION_IS_NOT_EQUAL_TO) {
    // Same quoting rules as EQUAL; SELECT_ONE becomes not(selected(...)).
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {

      // For select_one fields, use the selected() function
      if (fieldGroup == FieldGroupEnum.SELECT_ONE) {
        return NOT_INCLUDES_SELECTION.operate(fieldGroup, field1, field2, secondOperand);
      }
      return field1 + " != " + (secondOperand == SecondOperandEnum.VALUE
          && (fieldGroup == FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE
              || fieldGroup == FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN
                  && (!field2.matches("-?\\d+(\\.\\d+)?") || field2.trim().length() == 0))
          ? DataBindingUtils.inQuotes(field2) : field2);
    }
  },
  // The value of the first field is greater than the second operand.
  GREATER(RelevanceMessages.FORM_EXPRESSION_IS_GREATER_THAN) {
    // Only CALCULATE_HERE_OR_UNKNOWN quotes non-numeric values; every other group inserts field2
    // as given.
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      return field1 + " > " + (secondOperand == SecondOperandEnum.VALUE
          && fieldGroup == FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN
          && (!field2.matches("-?\\d+(\\.\\d+)?") || field2.trim().length() == 0)
          ? DataBindingUtils.inQuotes(field2) : field2);
    }
  },
  // The value of the first field is less than the second operand.
  LESS(RelevanceMessages.FORM_EXPRESSION_IS_LESS_THAN) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      return field1 + " < " + (secondOperand == SecondOperandEnum.VALUE
          && fieldGroup == FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN
          && (!field2.matches("-?\\d+(\\.\\d+)?") || field2.trim().length() == 0)
          ? DataBindingUtils.inQuotes(field2) : field2);
    }
  },
  // A string field begins with a phrase.
  BEGINS(RelevanceMessages.FORM_EXPRESSION_BEGINS_WITH) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      // A FIELD operand builds the pattern at run time by concatenation. A VALUE is escaped and
      // quoted as a literal pattern.
      String field2PlusRegex = ((secondOperand == SecondOperandEnum.FIELD) //
          ? DataBindingUtils.concatenate("'^'", field2, "'.*$'")
          : DataBindingUtils.inQuotes("^" + DataBindingUtils.escapeIfNecessary(field2)
              + ".*$"));
      return DataBindingUtils.regex(field1, field2PlusRegex);
    }
  },
  // A string field ends with a phrase.
  ENDS(RelevanceMessages.FORM_EXPRESSION_ENDS_WITH) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      String field2PlusRegex = ((secondOperand == SecondOperandEnum.FIELD) //
          ? DataBindingUtils.concatenate("'^.*'", field2, "'$'")
          : DataBindingUtils.inQuotes("^.*" + DataBindingUtils.escapeIfNecessary(field2)
              + "$"));
      return DataBindingUtils.regex(field1, field2PlusRegex);
    }
  },
  // A string field is longer than a value.
  LONGER(RelevanceMessages.FORM_EXPRESSION_IS_LONGER_THAN) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      // A VALUE is treated as a sample string, and its length is compared, not its number. After
      // this step field2 already holds the length expression.
      if (secondOperand == SecondOperandEnum.VALUE) {
        field2 = DataBindingUtils.stringLength(DataBindingUtils.inQuotes(field2));
      }
      // Operands other than FIELD and VALUE pass field2 through unchanged.
      String field2Length = ((secondOperand == SecondOperandEnum.FIELD) ? DataBindingUtils //
          .stringLength(field2) : field2);
      String field1Length = DataBindingUtils.stringLength(field1);
      return field1Length + " > " + field2Length;
    }
  },
  // A string field is shorter than a value.
  SHORTER(RelevanceMessages.FORM_EXPRESSION_IS_SHORTER_THAN) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      // Same length handling as LONGER, with the comparison reversed.
      if (secondOperand == SecondOperandEnum.VALUE) {
        field2 = DataBindingUtils.stringLength(DataBindingUtils.inQuotes(field2));
      }
      String field2Length = ((secondOperand == SecondOperandEnum.FIELD) ? DataBindingUtils //
          .stringLength(field2) : field2);
      String field1Length = DataBindingUtils.stringLength(field1);
      return field1Length + " < " + field2Length;
    }
  },
  // A select* field includes a certain selection as one of the chosen options.
  INCLUDES_SELECTION(RelevanceMessages.FORM_EXPRESSION_INCLUDES_THE_SELECTION) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      // VALUE selections are quoted; FIELD selections are inserted as given.
      String selection = secondOperand == SecondOperandEnum.VALUE ? //
          DataBindingUtils.inQuotes(field2) : field2;
      return "selected(" + field1 + ", " + selection + ")";
    }
  },
  // A select* field does not include a certain selection as one of the chosen options.
  NOT_INCLUDES_SELECTION(RelevanceMessages.FORM_EXPRESSION_DOES_NOT_INCLUDE_THE_SELECTION) {
    public String operate(FieldGroupEnum fieldGroup, String field1, String field2,
        SecondOperandEnum secondOperand) {
      return "not(" + INCLUDES_SELECTION.operate(fieldGroup, field1, field2, secondOperand) + ")";
    }
  };

  // The string label or representation of the enum value.
  final String label;

  // Constructor that attaches a label to each value.
  FieldOperandEnum(String label) {
    this.label = label;
  }

  // Return the enum label.
  public String getLabel() {
    return label;
  }

  // Each enum defines how the operand combines the values.
  public abstract String operate(FieldGroupEnum fieldGroup, String field1, String field2,
      SecondOperandEnum secondOperand);

  // Display the enum label.
  public String toString() {
    return getLabel();
  }

}
