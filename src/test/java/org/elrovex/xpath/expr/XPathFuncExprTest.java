package org.elrovex.xpath.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlatro.elrovex.exception.BadRegexExecutionException;
import com.torlatro.elrovex.form.DurationClock;
import com.torlatro.elrovex.functionhandlers.RandomizedFunctionHandler;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xpath.XPathArityException;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.XPathUnhandledException;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.junit.Before;
import org.junit.Test;

/** The XPath functions of XPathFuncExpr, parsed and evaluated over an instance tree. */
public class XPathFuncExprTest {
  private static final String XML = "<data version='1'><name>Ann</name><age>30</age><colors>red green blue</colors>"
      + "<when/><loc>-1.5 36.8 1700 5</loc><shape>0 0; 0 0.01; 0.01 0.01; 0.01 0</shape><enum>Team North (A7)</enum>"
      + "<r><n>3</n><tag>a</tag></r><r><n>5</n><tag>b</tag></r><r><n>8</n><tag>a</tag></r><empty/></data>";

  private FormInstance instance;
  private EvaluationContext root;

  @Before
  public void setUp() throws Exception {
    instance = new FormInstance(parse(XML));
    instance.formVersion = "2024-1";
    TreeElement data = instance.getRoot();
    data.getChild("age", 0).setValue(new IntegerData(30));
    data.getChild("when", 0).setValue(new DateData(DateUtils.getDate(2024, 3, 5)));
    data.getChild("enum", 0).setEnumeratorField(true);
    for (TreeElement r : data.getChildrenWithName("r")) {
      r.setRepeatable(true);
      TreeElement n = r.getChild("n", 0);
      n.setValue(new IntegerData(Integer.parseInt(n.getValue().getDisplayText())));
    }
    root = new EvaluationContext(instance);
  }

  private static TreeElement parse(String xml) throws Exception {
    return TreeElement.fromXml(XFormParser.getXMLDocument(new StringReader(xml)).getRootElement());
  }

  /** Saves the tree as XML and reads it back, as saving and reopening an instance does. */
  private static TreeElement reload(TreeElement root) throws Exception {
    return parse(new String(new XFormSerializingVisitor().serializeInstance(new FormInstance(root), null), StandardCharsets.UTF_8));
  }

  private Object eval(String xpath, String contextRef) throws XPathSyntaxException {
    XPathExpression expr = XPathParseTool.parseXPath(xpath);
    TreeReference ref = ((XPathPathExpr) XPathParseTool.parseXPath(contextRef)).getReference();
    return XPathFuncExpr.unpack(expr.eval(instance, new EvaluationContext(root, ref)));
  }

  private Object eval(String xpath) throws XPathSyntaxException {
    return eval(xpath, "/data/name");
  }

  @Test
  public void parsesCallsPathsAndOperators() throws Exception {
    XPathExpression call = XPathParseTool.parseXPath(" randomized(1, 2) ");
    assertTrue(call instanceof XPathFuncExpr);
    assertEquals("randomized", ((XPathFuncExpr) call).id.name);
    assertEquals(61.0, eval("/data/age * 2 + 1"));
    assertEquals(true, eval("../age > 20 and not(/data/empty != '')"));
    assertEquals(8.0, eval("/data/r[tag = 'a'][2]/n"));
    assertEquals(5.0, eval("/data/r[2]/n"));
    assertEquals("b", eval("current()/../tag", "/data/r[2]/n"));
    assertEquals("1", eval("/data/@version"));
    assertEquals("/data[1]/r[2]/n[1]", instance.getRoot().getChild("r", 1).getChild("n", 0).getRef().toString());
  }

  @Test
  public void lazyFunctionsEvaluateOnlyWhatTheyReturn() throws Exception {
    assertEquals(1.0, eval("if(/data/age > 18, 1, nosuch())"));
    assertEquals("Ann", eval("coalesce(/data/empty, /data/name, nosuch())"));
    assertEquals("", eval("coalesce(/data/empty)"));
  }

  @Test
  public void perNodeConditionsUseEachNodeAsContext() throws Exception {
    assertEquals(2.0, eval("count-if(/data/r, tag = 'a')"));
    assertEquals(13.0, eval("sum-if(/data/r/n, . > 4)"));
    assertEquals(8.0, eval("max-if(/data/r/n, ../tag = 'a')"));
    assertEquals(5.0, eval("min-if(/data/r/n, . > 4)"));
    assertEquals("b,a", eval("join-if(',', /data/r/tag, ../n > 4)"));
    assertEquals(1.0, eval("rank-index-if(3, /data/r/n, ../tag = 'a')"));
  }

  @Test
  public void repeatFunctionsPickInstances() throws Exception {
    assertEquals(5.0, eval("indexed-repeat(/data/r/n, /data/r, 2)"));
    assertEquals(3.0, eval("indexed-repeat(/data/r/n, /data/r, 0)"));
    assertEquals(2.0, eval("index()", "/data/r[2]/n"));
    assertEquals(0.0, eval("index()"));
    assertEquals(3.0, eval("position(/data/r[3])"));
    assertEquals(3.0, eval("count(/data/r)"));
    assertEquals(16.0, eval("sum(/data/r/n)"));
    assertEquals(8.0, eval("max(/data/r/n)"));
    assertEquals(2.0, eval("rank-index(2, /data/r/n)"));
  }

  @Test
  public void selectFunctionsReadSpaceSeparatedValues() throws Exception {
    assertEquals(true, eval("selected(/data/colors, 'green')"));
    assertEquals(false, eval("selected(/data/colors, 'gree')"));
    assertEquals("green", eval("selected-at(/data/colors, 1)"));
    assertEquals(3.0, eval("count-selected(/data/colors)"));
    assertEquals(0.0, eval("count-selected(/data/empty)"));
    assertEquals("b", eval("item-at(',', 'a,,b', 2)"));
    assertEquals(1.0, eval("item-index(',', 'a,,b', '')"));
    assertEquals(true, eval("item-present(',', 'a,bc', 'bc')"));
  }

  @Test
  public void stringFunctions() throws Exception {
    assertEquals("a,b,a", eval("join(',', /data/r/tag)"));
    assertEquals("Ann30", eval("concat(/data/name, /data/age)"));
    assertEquals("bcd", eval("substr('abcdef', 1, 4)"));
    assertEquals(3.0, eval("string-length(/data/name)"));
    assertEquals("a,b,c", eval("de-duplicate(',', 'a,b,,a,c')"));
    assertEquals(true, eval("regex(/data/name, '[A-Z][a-z]+')"));
    assertEquals("ANN", eval("upper(/data/name)"));
    assertEquals(64, ((String) eval("hash('a', 'b')")).length());
  }

  @Test
  public void numberFunctions() throws Exception {
    assertEquals(2.35, eval("round(2.345, 2)"));
    assertEquals(-2.0, eval("int(-2.7)"));
    assertEquals(8.0, eval("pow(2, 3)"));
    assertEquals(true, eval("checklist(1, 2, true(), false())"));
    assertEquals(true, eval("weighted-checklist(2, 5, true(), 3, false(), 4, true(), 1)"));
    assertEquals(2.0, eval("rank-value(5, '5 9 5')"));
    assertEquals(Double.NaN, eval("number('1e5')"));
  }

  @Test
  public void dateFunctions() throws Exception {
    assertEquals("2024/3/5", eval("format-date(/data/when, '%Y/%n/%e')"));
    assertEquals("2024-03-05", eval("string(/data/when)"));
    assertEquals(true, eval("/data/when > '2024-03-04' and /data/when = date('2024-03-05')"));
    assertEquals(19787.0, eval("number(date('2024-03-05'))"));
    assertEquals("1970-01-03", eval("string(date(2))"));
    assertEquals(1.5, eval("decimal-date-time('1970-01-02T12:00:00Z')"));
    assertEquals(0.25, eval("decimal-time(2.25)"));
    assertEquals(DateUtils.roundDate(new java.util.Date()), eval("today()"));
  }

  @Test
  public void geoFunctions() throws Exception {
    assertEquals(111195.0, (Double) eval("distance-between('0 0', '0 1')"), 1.0);
    assertEquals(0.0, eval("distance-between(/data/empty, /data/loc)"));
    assertEquals(1.236e6, (Double) eval("area(/data/shape)"), 0.01e6);
    assertEquals("-1.5 36.8", eval("short-geopoint(/data/loc)"));
    String scattered = (String) eval("geo-scatter(/data/loc, 10)");
    assertTrue((Double) eval("distance-between('" + scattered + "', /data/loc)") <= 10.01);
  }

  @Test
  public void randomAndOnceFunctions() throws Exception {
    double random = (Double) eval("random()");
    assertTrue(random >= 0 && random < 1);
    assertEquals(36, ((String) eval("uuid()")).length());
    assertEquals(8, ((String) eval("uuid(8)")).length());
    assertEquals("Ann", eval("once('Bob')"));
    assertEquals("Bob", eval("once('Bob')", "/data/empty"));
    assertEquals(30.0, eval("random-once()", "/data/age"));
  }

  @Test
  public void formAndDeviceMetadata() throws Exception {
    assertEquals("2024-1", eval("version()"));
    PropertyManager.__().setProperty("deviceid", "dev-1");
    assertEquals("dev-1", eval("property('deviceid')"));
    assertEquals("Team North", eval("enumerator-name()"));
    assertEquals("A7", eval("enumerator-id()"));
    instance.getRoot().getChild("r", 1).getChild("n", 0).setAttribute(null, "custom-field-metadata", "meta");
    assertEquals("meta", eval("plug-in-metadata(/data/r[2]/n)"));
    assertEquals("", eval("plug-in-metadata(/data/name)"));
    long[] clock = {1000};
    FormDef.setDefaultDurationClock(new DurationClock() {
      @Override public long getClockMillis() { return clock[0]; }
    });
    eval("duration()");
    clock[0] += 5500;
    assertEquals(5.0, eval("duration()"));
  }

  private static EvaluationContext withRandomized(EvaluationContext base, TreeElement field, List<String> choices) {
    EvaluationContext child = new EvaluationContext(base, field.getRef());
    child.addFunctionHandler(new RandomizedFunctionHandler<>(field, choices));
    return child;
  }

  @Test
  public void customHandlerOnChildContextKeepsItsSeedAttributeThroughSaveAndReload() throws Exception {
    TreeElement field = instance.getRoot().getChild("colors", 0);
    List<String> choices = Arrays.asList("a", "b", "c", "d", "e");
    XPathExpression expr = XPathParseTool.parseXPath("randomized()");
    EvaluationContext parent = new EvaluationContext(instance);
    Object first = expr.eval(instance, withRandomized(parent, field, choices));
    assertTrue(((List<?>) first).containsAll(choices));
    try {
      expr.eval(instance, parent);
      fail();
    } catch (XPathUnhandledException e) {
      assertEquals("function 'randomized'", e.getMessage());
    }
    field.setAttribute(null, "gone", "x");
    field.setAttribute(null, "gone", null);
    FormInstance reloaded = new FormInstance(reload(instance.getRoot()));
    TreeElement again = reloaded.getRoot().getChild("colors", 0);
    assertEquals(null, again.getAttribute(null, "gone"));
    assertEquals("30", reloaded.getRoot().getChild("age", 0).getValue().getDisplayText());
    assertEquals("2024-03-05", reloaded.getRoot().getChild("when", 0).getValue().getDisplayText());
    assertEquals(first, expr.eval(reloaded, withRandomized(new EvaluationContext(reloaded), again, choices)));
  }

  @Test
  public void errorPaths() throws Exception {
    assertThrows(XPathUnhandledException.class, "if(1, 2)");
    assertThrows(XPathArityException.class, "sin()");
    assertThrows(XPathTypeMismatchException.class, "sum('x')");
    assertThrows(XPathTypeMismatchException.class, "/data/r/n + 1");
    assertThrows(XPathTypeMismatchException.class, "distance-between('x y', '0 0')");
    assertThrows(XPathUnhandledException.class, "nosuch(1)");
    assertThrows(RuntimeException.class, "regex('a', '(')");
    assertThrows(BadRegexExecutionException.class, "regex('aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa', '((a*)*|b)*c')");
    assertThrows(XPathSyntaxException.class, "1 +");
  }

  private void assertThrows(Class<? extends Exception> type, String xpath) {
    try {
      eval(xpath);
      fail(xpath);
    } catch (Exception e) {
      assertTrue(xpath + ": " + e, type.isInstance(e));
    }
  }
}
