package org.elrovex.form.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlatro.elrovex.functionhandlers.CaseIDFunctionHandler;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * A form with a group, a repeat, selects, translated labels and calculate, relevant, required and
 * constraint binds: parsed, stepped through, answered and saved as instance XML, then reopened.
 */
public class FormEntryControllerTest {
  private FormDef form;
  private FormEntryModel model;
  private FormEntryController controller;

  /** Parses the test form and starts a new instance, as the form loader does. */
  public static FormDef load(String caseId) {
    FormDef form = XFormUtils.getFormFromInputStream(FormEntryControllerTest.class.getResourceAsStream("/forms/household.xml"));
    form.setCaseId(caseId);
    form.getEvaluationContext().addFunctionHandler(new CaseIDFunctionHandler(form));
    return form;
  }

  @Before
  public void setUp() {
    form = load("case-7");
    model = new FormEntryModel(form);
    controller = new FormEntryController(model);
    form.initialize(true, new InstanceInitializationFactory());
  }

  /** Steps to the end, naming each event as "event:reference". */
  private List<String> steps() {
    List<String> events = new ArrayList<>();
    controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    for (int e = controller.stepToNextEvent(); e != FormEntryController.EVENT_END_OF_FORM; e = controller.stepToNextEvent()) {
      events.add(e + ":" + model.getFormIndex().getReference().toString(false));
    }
    return events;
  }

  private FormIndex indexOf(String ref) {
    for (FormIndex index : form.getIndexes()) {
      if (index.toString().equals(ref)) {
        return index;
      }
    }
    throw new AssertionError(ref);
  }

  @Test
  public void stepsAnswersAndFollowsTheBinds() {
    assertEquals("Household", form.getTitle());
    // details is not relevant until the calculated "adult" is yes; the repeat has no instance yet
    assertEquals(Arrays.asList("4:/hh/name", "4:/hh/age", "4:/hh/color", "4:/hh/photo", "2:/hh/member"), steps());
    assertTrue(form.getMainInstance().getRoot().getChild("meta", 0).getChild("instanceID", 0).getValue().getDisplayText().startsWith("uuid:"));
    assertEquals("case-7", form.getMainInstance().getRoot().getChild("meta", 0).getChild("case", 0).getValue().getDisplayText());

    controller.jumpToIndex(indexOf("/hh[1]/name[1]"));
    assertEquals(FormEntryController.ANSWER_REQUIRED_BUT_EMPTY, controller.answerQuestion(null, false));
    assertEquals(FormEntryController.ANSWER_OK, controller.answerQuestion(new StringData("Ann"), false));
    controller.stepToNextEvent();
    FormEntryPrompt age = model.getQuestionPrompt();
    assertEquals("Age of Ann", age.getLongText());
    assertEquals("/hh[1]/name[1]", age.getLinksCollector().getAllLinks().get(0).getTreeReference().toString());
    assertEquals("In years", age.getHelpText());
    assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, controller.answerQuestion(new IntegerData(150), false));
    assertEquals("At most 120", age.getConstraintText());
    assertNull(age.getAnswerValue());
    assertEquals(FormEntryController.ANSWER_OK, controller.answerQuestion(new IntegerData(30), false));
    assertEquals("yes", form.getMainInstance().getRoot().getChild("adult", 0).getValue().getDisplayText());
    assertEquals(Arrays.asList("4:/hh/name", "4:/hh/age", "4:/hh/color", "4:/hh/photo", "8:/hh/details", "4:/hh/details/pets",
        "4:/hh/details/city", "2:/hh/member"), steps());
    controller.jumpToIndex(indexOf("/hh[1]/member[1]"));
    assertEquals(FormEntryController.EVENT_QUESTION, controller.stepToPreviousEvent());
    assertEquals("/hh[1]/details[1]/city[1]", model.getFormIndex().toString());

    form.getLocalizer().setLocale("French");
    assertEquals("Âge de Ann", model.getQuestionPrompt(indexOf("/hh[1]/age[1]")).getLongText());
    FormEntryPrompt color = model.getQuestionPrompt(indexOf("/hh[1]/color[1]"));
    assertEquals("Rouge", color.getAnswerText());
    form.getLocalizer().setLocale("English");
    assertEquals("jr://images/red.png", color.getSpecialFormSelectChoiceText(color.getSelectChoices().get(0), "image"));
    assertEquals("Favourite ", color.getHelpText());
    assertEquals("function 'frob'", color.getInlineCalculationException());

    FormEntryPrompt city = model.getQuestionPrompt(indexOf("/hh[1]/details[1]/city[1]"));
    SelectChoice lyon = city.getSelectChoices().get(1);
    assertEquals("l Lyon", lyon.getValue() + " " + city.getSelectChoiceText(lyon));
    controller.saveAnswer(city.getIndex(), new SelectOneData(lyon.selection()), true);
    assertEquals("Lyon", city.getAnswerText());
  }

  @Test
  public void addsAndDeletesRepeatInstances() {
    FormIndex prompt = indexOf("/hh[1]/member[1]");
    assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, controller.jumpToIndex(prompt));
    controller.newRepeat(prompt);
    controller.newRepeat(indexOf("/hh[1]/member[2]"));
    assertEquals(FormEntryController.EVENT_REPEAT, model.getEvent(prompt));
    assertEquals("Member", model.getCaptionPrompt(prompt).getLongText());
    assertEquals(1, model.getCaptionPrompt(indexOf("/hh[1]/member[2]")).getMultiplicity());
    // the template's default age, 1, counts in the calculated total
    controller.saveAnswer(indexOf("/hh[1]/member[2]/mage[1]"), new IntegerData(40), true);
    controller.saveAnswer(indexOf("/hh[1]/member[2]/mname[1]"), new StringData("Bo"), true);
    TreeElement root = form.getMainInstance().getRoot();
    assertEquals("41", root.getChild("total", 0).getValue().getDisplayText());

    controller.deleteRepeat(indexOf("/hh[1]/member[1]"));
    assertEquals("40", root.getChild("total", 0).getValue().getDisplayText());
    assertEquals("Bo", root.getChild("member", 0).getChild("mname", 0).getValue().getDisplayText());
    assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, model.getEvent(indexOf("/hh[1]/member[2]")));

    // every position names itself again when its text is read back as a reference
    for (FormIndex index : form.getIndexes()) {
      assertEquals(index.getReference(), XPathReference.getPathExpr(index.toString()).getReference());
      assertTrue(index.compareTo(FormIndex.createEndOfFormIndex()) < 0);
    }
  }

  @Test
  public void savesTheInstanceAndOpensItAgain() throws Exception {
    controller.saveAnswer(indexOf("/hh[1]/age[1]"), new IntegerData(30), true);
    FormIndex pets = indexOf("/hh[1]/details[1]/pets[1]");
    controller.saveAnswer(pets, new SelectMultiData(Arrays.asList(new Selection("cat"), new Selection("dog"))), true);
    assertEquals("Cat, Dog", model.getQuestionPrompt(pets).getAnswerText());
    controller.saveAnswer(indexOf("/hh[1]/photo[1]"), new StringData("p1.jpg"), true);
    controller.newRepeat(indexOf("/hh[1]/member[1]"));
    controller.saveAnswer(indexOf("/hh[1]/member[1]/mname[1]"), new StringData("Al & Co"), true);
    TreeElement root = form.getMainInstance().getRoot();
    root.setAttribute(null, "lastPosition", "/hh[1]/age[1]");
    String instanceId = root.getChild("meta", 0).getChild("instanceID", 0).getValue().getDisplayText();

    XFormSerializingVisitor serializer = new XFormSerializingVisitor();
    String xml = new String(serializer.serializeInstance(form.getMainInstance(), null), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<hh id=\"household\" version=\"3\" lastPosition=\"/hh[1]/age[1]\"><name /><age>30</age><adult>yes</adult>"
        + "<color>red</color><photo>p1.jpg</photo><details><pets>cat dog</pets><pet_label /><city /></details><member><mname>Al &amp; Co</mname><mage>1</mage>"
        + "</member><total>1</total>"));
    assertEquals("[p1.jpg]", serializer.getManifest().getBinaries().keySet().toString());

    FormDef reopened = load(null);
    reopened.importInstance(TreeElement.fromXml(XFormParser.getXMLDocument(new StringReader(xml)).getRootElement()));
    FormEntryModel reopenedModel = new FormEntryModel(reopened);
    reopened.initialize(false, new InstanceInitializationFactory());
    form = reopened;
    TreeElement again = reopened.getMainInstance().getRoot();
    assertEquals("/hh[1]/age[1]", again.getAttributeValue(null, "lastPosition"));
    assertEquals(30, again.getChild("age", 0).getValue().getValue());
    assertEquals(instanceId, again.getChild("meta", 0).getChild("instanceID", 0).getValue().getDisplayText());
    assertEquals("case-7", again.getChild("meta", 0).getChild("case", 0).getValue().getDisplayText());
    assertEquals(2, ((List<?>) again.getChild("details", 0).getChild("pets", 0).getValue().getValue()).size());
    assertTrue(reopenedModel.isIndexRelevant(indexOf("/hh[1]/details[1]")));
    assertFalse(reopenedModel.getQuestionPrompt(indexOf("/hh[1]/member[1]/mage[1]")).isRequired());
    assertEquals(FormEntryController.EVENT_REPEAT, reopenedModel.getEvent(indexOf("/hh[1]/member[1]")));
  }
}
