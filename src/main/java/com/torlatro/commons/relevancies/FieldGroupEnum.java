package com.torlatro.commons.relevancies;

// The kind of the first field of a condition, which decides how the second operand is quoted.
public enum FieldGroupEnum {
  SELECT_ONE,
  ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE,
  CALCULATE_HERE_OR_UNKNOWN
}
