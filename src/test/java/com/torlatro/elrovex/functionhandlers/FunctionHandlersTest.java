package com.torlatro.elrovex.functionhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryControllerTest;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.XPathUnhandledException;
import org.junit.Before;
import org.junit.Test;

/** caseid(), relevant() and choice-label() evaluated in the test form of FormEntryControllerTest. */
public class FunctionHandlersTest {
  private FormDef form;
  private TreeElement root;

  @Before
  public void setUp() {
    form = FormEntryControllerTest.load("case-7");
    form.initialize(true, new InstanceInitializationFactory());
    root = form.getMainInstance().getRoot();
  }

  private Object eval(String xpath) throws Exception {
    return XPathParseTool.parseXPath(xpath).eval(form.getMainInstance(), form.getEvaluationContext());
  }

  private void answer(TreeElement node, IAnswerData data) {
    form.setValue(data, node.getRef(), node, true);
  }

  @Test
  public void caseIdIsTheFormsOrEmpty() throws Exception {
    assertEquals("case-7", eval("caseid()"));
    form.setCaseId(" ");
    assertEquals("", eval("caseid()"));
  }

  @Test
  public void relevantTellsAFieldsCurrentRelevance() throws Exception {
    assertEquals(false, eval("relevant(/hh/details/pets)"));
    answer(root.getChild("age", 0), new IntegerData(30));
    assertEquals(true, eval("relevant(/hh/details/pets)"));
    assertEquals(false, eval("relevant(/hh/unknown)"));
    for (String bad : new String[] {"relevant('pets')", "relevant(/hh/age, /hh/name)"}) {
      try {
        eval(bad);
        fail(bad);
      } catch (XPathUnhandledException expected) {
      }
    }
    root.addChild(new TreeElement("member"));
    root.addChild(new TreeElement("member"));
    try {
      eval("relevant(/hh/member)");
      fail();
    } catch (XPathTypeMismatchException expected) {
    }
  }

  @Test
  public void choiceLabelGivesTheLabelOfAChosenValue() throws Exception {
    assertEquals("Red", eval("choice-label(/hh/color, /hh/color)"));
    form.getLocalizer().setLocale("French");
    assertEquals("Rouge", eval("choice-label(/hh/color, 'red')"));
    assertEquals("", eval("choice-label(/hh/color, 'green')"));
    assertEquals("Lyon", eval("choice-label(/hh/details/city, 'l')"));
    // the form's own calculation; a multiple choice is looked up as one value
    answer(root.getChild("age", 0), new IntegerData(30));
    TreeElement details = root.getChild("details", 0);
    answer(details.getChild("pets", 0), new SelectMultiData(Collections.singletonList(new Selection("dog"))));
    assertEquals("Dog", details.getChild("pet_label", 0).getValue().getDisplayText());
    answer(details.getChild("pets", 0), new SelectMultiData(Arrays.asList(new Selection("dog"), new Selection("cat"))));
    assertNull(details.getChild("pet_label", 0).getValue());
  }
}
