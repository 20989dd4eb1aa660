package com.torlatro.commons.relevancies;

// What the second operand of a condition is: another field, or a typed value.
public enum SecondOperandEnum {
  FIELD,
  VALUE
}
