package com.torlatro.elrovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.utils.DateUtils;
import org.junit.Test;

/** Calculated values wrapped as answers of each data type, with their text forms. */
public class UtilsTest {
  @Test
  public void wrapsValuesAsAnswersOfTheNodeType() {
    assertNull(Utils.wrapData(Double.NaN, 3));
    IAnswerData integer = Utils.wrapData(7.9, 2);
    assertTrue(integer instanceof IntegerData);
    assertEquals(7, integer.getValue());
    assertEquals("2.5", Utils.wrapData("2.50", 3).uncast().getString());
    assertEquals("2024-03-05", Utils.wrapData(DateUtils.getDate(2024, 3, 5), 4).getDisplayText());
    assertTrue(Utils.wrapData(DateUtils.getDate(2024, 3, 5), 4) instanceof DateData);
    IAnswerData one = Utils.wrapData("b", 7);
    assertEquals("b", ((Selection) ((SelectOneData) one).getValue()).getValue());
    IAnswerData many = Utils.wrapData(" a  c ", 8);
    assertEquals(2, ((List<?>) ((SelectMultiData) many).getValue()).size());
    assertEquals("a c", many.uncast().getString());
    GeoPointData point = (GeoPointData) Utils.wrapData("1.5 -2 300 4 9", 10);
    assertEquals("1.5 -2.0 300.0 4.0", point.getDisplayText());
    assertEquals(9000000000L, Utils.wrapData("9e9", 13).getValue());
    IAnswerData text = Utils.wrapData(3.0, 1);
    assertTrue(text instanceof StringData);
    assertEquals("3", text.getDisplayText());
  }
}
