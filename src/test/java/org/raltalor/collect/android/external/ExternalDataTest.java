package org.raltalor.collect.android.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.torlatro.collect.common.exceptions.InvalidSyntaxException;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.collect.common.external.ExternalChoicesResult;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.collect.util.SelectChoiceUtils;
import com.torlatro.elrovex.external.ExternalDataException;
import com.torlatro.elrovex.external.ExternalDataNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormUtils;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ItemsetDbAdapter;
import org.raltalor.collect.android.exception.ExternalParamsException;
import org.raltalor.collect.android.external.handler.ExternalDataHandlerPull;
import org.raltalor.collect.android.external.handler.ExternalDataHandlerSearch;
import org.robolectric.RobolectricTestRunner;

/**
 * A form whose media folder holds fruits.csv and itemsets.csv, loaded as the form loader loads it:
 * the CSV files imported, the external data manager set and pulldata() registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File media;
    private File sharedDatasets;
    private final List<String> progress = new ArrayList<>();
    private FormDef form;
    private FormEntryModel model;

    private final DataImportMonitor monitor = new DataImportMonitor() {
        public void publishExternalDataLoadingProgress(String message) { progress.add(message); }
        public void onHeaderRowReady(List<String> headerRow) { }
        public boolean isExternalDataValid(String[] fieldValues, int lineNumber) { return true; }
        public void onRowImported(String[] fieldValues, int lineNumber) { }
        public boolean isCancelled() { return false; }
        public void addToContentValues(ContentValues contentValues) { }
        public List<String> columnsToIndex() { return Collections.emptyList(); }
    };

    @Before
    public void setUp() throws Exception {
        AppLauncher.device();
        media = folder.newFolder("market-media");
        sharedDatasets = folder.newFolder("sharedDatasets");
        write("fruits.csv", "code,name,price,color\na1,Apple,1.20,red\nb2,Banana,0.50,yellow\nm3,Mango,2.00,yellow\nc4,Cherry,3.10,red\n");
        write("itemsets.csv", "list_name,name,label,state\ncities,sea,Seattle,wa\ncities,spo,Spokane,wa\ncities,pdx,Portland,or\n");
        importMediaData();

        form = XFormUtils.getFormFromInputStream(getClass().getResourceAsStream("/forms/market.xml"));
        ExternalDataManagerImpl manager = new ExternalDataManagerImpl(sharedDatasets, media, "server");
        form.setExternalDataManager(manager);
        form.getEvaluationContext().addFunctionHandler(new ExternalDataHandlerPull(manager));
        model = new FormEntryModel(form);
        FormEntryController controller = new FormEntryController(model);
        form.initialize(true, new InstanceInitializationFactory());
        Collect.getInstance().setFormController(new FormController(media, controller, new File(folder.getRoot(), "market.xml"),
                new AndroidMessageLogger("FormController"), null));
    }

    private void write(String name, String content) throws Exception {
        FileUtils.writeStringToFile(new File(media, name), content, StandardCharsets.UTF_8);
    }

    /** The media folder's data files other than itemsets.csv, by dataset name. */
    private void importMediaData() {
        Map<String, File> csvFiles = new HashMap<>();
        for (File csv : media.listFiles((dir, name) -> name.endsWith(".csv") && !name.equals("itemsets.csv"))) {
            csvFiles.put(csv.getName().replace(".csv", ""), csv);
        }
        new ExternalDataReaderImpl(monitor).doImport(csvFiles);
    }

    private void answer(String name, String value) {
        TreeElement node = form.getMainInstance().getRoot().getChild(name, 0);
        form.setValue(new StringData(value), node.getRef(), node, true);
    }

    private String value(String name) {
        IAnswerData value = form.getMainInstance().getRoot().getChild(name, 0).getValue();
        return value == null ? "" : value.getDisplayText();
    }

    private FormEntryPrompt prompt(String name) {
        for (FormIndex index : form.getIndexes()) {
            if (index.getReference().getNameLast().equals(name)) {
                return model.getQuestionPrompt(index);
            }
        }
        throw new AssertionError(name);
    }

    /** Evaluates the expression with search() as the select's own choice registers it. */
    private Object search(String expression) throws Exception {
        EvaluationContext context = new EvaluationContext(form.getEvaluationContext(), form.getMainInstance().getRoot().getRef());
        context.addFunctionHandler(new ExternalDataHandlerSearch(form.getExternalDataManager(), "name", "code", null));
        return XPathParseTool.parseXPath(expression).eval(form.getMainInstance(), context);
    }

    private static List<String> values(List<SelectChoice> choices) {
        List<String> values = new ArrayList<>();
        for (SelectChoice choice : choices) {
            values.add(choice.getValue());
        }
        return values;
    }

    @Test
    public void pulldataAnswersTheMatchingRowsValueOrNothing() throws Exception {
        assertEquals(Collections.singletonList("Importing fruits.csv"), progress);
        answer("code", "b2");
        assertEquals("0.50", value("price"));
        answer("code", "zz");
        assertEquals("", value("price"));
        assertEquals("", XPathParseTool.parseXPath("pulldata('fruits', 'price', 'code', /market/code)").eval(form.getMainInstance(), form.getEvaluationContext()));

        // a changed CSV file is imported again on the next load; an unchanged one is not
        write("fruits.csv", "code,name,price,color\nb2,Banana,0.45,yellow\n");
        new File(media, "fruits.db").setLastModified(System.currentTimeMillis() - 5000);
        form.getExternalDataManager().close();
        importMediaData();
        importMediaData();
        assertEquals(2, progress.size());
        answer("code", "b2");
        assertEquals("0.45", value("price"));

        // a server dataset attached to the form is read where the form has no CSV of that name
        File stock = new File(sharedDatasets, "stock.db");
        ExternalSQLiteOpenHelper helper = new ExternalSQLiteOpenHelper(stock);
        helper.importFromCSV(new ByteArrayInputStream("code,count\nb2,12\n".getBytes(StandardCharsets.UTF_8)), "stock.csv", monitor);
        helper.close();
        assertEquals("12", XPathParseTool.parseXPath("pulldata('stock', 'count', 'code', /market/code)").eval(form.getMainInstance(), form.getEvaluationContext()));
    }

    @Test
    public void aSearchSelectOffersTheMatchingRows() {
        answer("fruit", "an");
        List<SelectChoice> choices = SelectChoiceUtils.extractChoices(prompt("pick"));
        assertEquals(Arrays.asList("b2", "m3", "0"), values(choices));
        assertEquals("Banana (price: 0.50)", prompt("pick").getSelectChoiceText(choices.get(0)));
        answer("fruit", "app");
        assertEquals(Collections.singletonList("0"), values(SelectChoiceUtils.extractChoices(prompt("pick"))));
    }

    @Test
    public void searchChecksItsArgumentsAndMatchTypes() throws Exception {
        assertNull(ExternalDataUtil.getSearchXPathExpression("minimal"));
        for (String bad : new String[] {"search('fruits', 'contains')", "search('fruits') + search('prices')", "search('fruits' 'x')"}) {
            try {
                ExternalDataUtil.getSearchXPathExpression(bad);
                fail(bad);
            } catch (InvalidSyntaxException expected) {
            }
        }
        try {
            search("search('fruits', 'contains')");
            fail();
        } catch (ExternalDataException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("1, 4 or 6 arguments"));
        }
        assertEquals(Collections.emptyList(), ((ExternalChoicesResult) search("search(' ')")).getSelectChoices());
        try {
            search("search('vegetables')");
            fail();
        } catch (ExternalDataNotFoundException expected) {
        }
        try {
            search("search('fruits', 'contains', 'nme', 'a')");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("'nme'"));
        }

        assertEquals(4, values(((ExternalChoicesResult) search("search('fruits')")).getSelectChoices()).size());
        assertEquals(Arrays.asList("a1"), values(((ExternalChoicesResult) search("search('fruits', 'matches', 'name', 'APPLE')")).getSelectChoices()));
        assertEquals(Arrays.asList("m3"), values(((ExternalChoicesResult) search("search('fruits', 'startswith', 'name', 'ma')")).getSelectChoices()));
        assertEquals(Arrays.asList("a1", "c4"), values(((ExternalChoicesResult) search("search('fruits', 'endswith', 'name, color', 'd')")).getSelectChoices()));
    }

    @Test
    public void anItemsetSelectOffersTheChoicesItsFilterPicks() throws Exception {
        File itemsets = new File(media, "itemsets.csv");
        String hash;
        try (FileInputStream in = new FileInputStream(itemsets)) {
            hash = DigestUtils.md5Hex(in);
        }
        ItemsetDbAdapter ida = new ItemsetDbAdapter();
        ida.open();
        try (Cursor c = ida.getItemsets(itemsets.getAbsolutePath())) {
            assertEquals(0, c.getCount());
        }
        ida.importItemsets(itemsets, hash);
        try (Cursor c = ida.getItemsets(itemsets.getAbsolutePath())) {
            assertTrue(c.moveToFirst());
            assertEquals(hash, c.getString(c.getColumnIndex("hash")));
        }

        answer("state", "wa");
        String filter = prompt("city").getQuestion().getAdditionalAttribute(null, "query");
        String state = XPathFuncExpr.toString(XPathParseTool.parseXPath(filter.substring(filter.indexOf("=") + 1, filter.length() - 1))
                .eval(form.getMainInstance(), form.getEvaluationContext()));
        List<String> cities = new ArrayList<>();
        try (Cursor c = ida.query(hash, "list_name=? AND state=?", new String[] {"cities", state})) {
            while (c.moveToNext()) {
                cities.add(c.getString(c.getColumnIndex("label")));
            }
        }
        assertEquals(Arrays.asList("Seattle", "Spokane"), cities);

        ida.dropTable(hash);
        try (Cursor c = ida.getItemsets(itemsets.getAbsolutePath())) {
            assertEquals(0, c.getCount());
        }
        ida.close();
    }

    @Test
    public void anExternalAppsIntentCarriesItsParametersEvaluatedInTheForm() throws Exception {
        answer("code", "m3");
        Map<String, String> params = new HashMap<>();
        params.put("label", "'Mango'");
        params.put("code", "/market/code");
        params.put("tag", "concat(code, '!')");
        Intent intent = new Intent("com.example.SCALE");
        ExternalAppsUtils.populateParameters(intent, params, form.getMainInstance().getRoot().getRef());
        assertEquals("Mango", intent.getStringExtra("label"));
        assertEquals("m3", intent.getStringExtra("code"));
        assertEquals("m3!", intent.getStringExtra("tag"));

        params.put("weight", "concat(/market/code,");
        try {
            ExternalAppsUtils.populateParameters(new Intent(), params, form.getMainInstance().getRoot().getRef());
            fail();
        } catch (ExternalParamsException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("concat(/market/code,"));
        }
    }
}
