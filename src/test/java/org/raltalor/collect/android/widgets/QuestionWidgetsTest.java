package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torlatro.collect.android.widgets.LikertWidget;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ItemsetDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each widget family built for the prompts of a small parsed form (forms/questions.xml), answered
 * as a user answers it; a read-only widget can't be changed.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionWidgetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FormDef form;
    private FormEntryModel model;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        form = XFormUtils.getFormFromInputStream(getClass().getResourceAsStream("/forms/questions.xml"));
        model = new FormEntryModel(form);
        FormEntryController controller = new FormEntryController(model);
        form.initialize(true, new InstanceInitializationFactory());
        File media = folder.newFolder("questions-media");
        Files.copy(Paths.get("src/main/res/drawable/likert_thumb.png"), new File(media, "red.png").toPath());
        Collect.getInstance().setFormController(new FormController(media, controller, new File(folder.getRoot(), "questions.xml"),
                new AndroidMessageLogger("FormController"), null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private FormEntryPrompt prompt(String name) {
        for (FormIndex index : form.getIndexes()) {
            if (index.toString().equals("/q[1]/" + name + "[1]")) {
                return model.getQuestionPrompt(index);
            }
        }
        throw new AssertionError(name);
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> T view(View root, Class<T> type) {
        return views(root, type, new ArrayList<T>()).get(0);
    }

    private static String text(IAnswerData answer) {
        return answer == null ? null : answer.getDisplayText();
    }

    /** Shows the widget and taps what shows the label, as a user does: a disabled view takes no tap. */
    private void tap(View root, String label) {
        if (root.getParent() == null) {
            activity.setContentView(root);
        }
        for (TextView view : views(root, TextView.class, new ArrayList<TextView>())) {
            if (label.equals(view.getText().toString())) {
                shadowOf(view).checkedPerformClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void textAndNumbersAreTypedIn() {
        StringWidget name = new StringWidget(activity, prompt("name"), false);
        assertEquals("As written", views(name, TextView.class, new ArrayList<TextView>()).get(1).getText().toString());
        EditText field = view(name, EditText.class);
        assertEquals("Ann", field.getText().toString());
        field.setText(" Bea ");
        assertEquals("Bea", text(name.getAnswer()));
        name.clearAnswer();
        assertNull(name.getAnswer());

        IntegerWidget age = new IntegerWidget(activity, prompt("age"), false, false);
        view(age, EditText.class).setText("-42");
        assertEquals(-42, age.getAnswer().getValue());
        view(age, EditText.class).setText("99999999999");
        assertNull(age.getAnswer());
        DecimalWidget weight = new DecimalWidget(activity, prompt("weight"), false, true);
        view(weight, EditText.class).setText("2.50");
        assertEquals(2.5, weight.getAnswer().getValue());
        StringNumberWidget code = new StringNumberWidget(activity, prompt("code"), false,
                StringNumberWidget.InputMethod.valueOf(Constants.DATATYPE_TEXT));
        view(code, EditText.class).setText("007");
        assertEquals("007", code.getAnswer().getValue());

        StringWidget readOnly = new StringWidget(activity, prompt("name"), true);
        assertFalse(view(readOnly, EditText.class).isEnabled());
        assertEquals("Ann", text(readOnly.getAnswer()));
    }

    @Test
    public void datesAndTimesArePicked() {
        DateWidget born = new DateWidget(activity, prompt("born"));
        assertNull(born.getAnswer());
        view(born, DatePicker.class).updateDate(2024, 2, 5);
        assertEquals("2024-03-05", text(born.getAnswer()));
        born.clearAnswer();
        assertNull(born.getAnswer());

        TimeWidget at = new TimeWidget(activity, prompt("at"));
        view(at, TimePicker.class).setHour(14);
        view(at, TimePicker.class).setMinute(5);
        assertTrue(text(at.getAnswer()), text(at.getAnswer()).startsWith("14:05:00.000"));

        DateTimeWidget seen = new DateTimeWidget(activity, prompt("seen"));
        assertTrue(text(seen.getAnswer()), text(seen.getAnswer()).startsWith("2024-03-05T08:30:00.000"));
        view(seen, TimePicker.class).setHour(9);
        assertTrue(text(seen.getAnswer()), text(seen.getAnswer()).startsWith("2024-03-05T09:30:00.000"));

        DateWidget locked = new DateWidget(activity, prompt("locked"));
        assertFalse(view(locked, DatePicker.class).isEnabled());
        assertEquals("2020-01-01", text(locked.getAnswer()));
    }

    @Test
    public void oneChoiceIsPicked() {
        SelectOneWidget color = new SelectOneWidget(activity, prompt("color"));
        assertEquals(1, views(color, ImageView.class, new ArrayList<ImageView>()).size());
        assertTrue(((CompoundButton) views(color, CompoundButton.class, new ArrayList<CompoundButton>()).get(0)).isChecked());
        tap(color, "Blue");
        SelectOneData answer = (SelectOneData) color.getAnswer();
        assertEquals("blue", answer.getDisplayText());
        assertFalse(views(color, CompoundButton.class, new ArrayList<CompoundButton>()).get(0).isChecked());

        SpinnerWidget minimal = new SpinnerWidget(activity, prompt("color"));
        assertEquals("red", text(minimal.getAnswer()));
        view(minimal, Spinner.class).setSelection(2);
        assertEquals("blue", text(minimal.getAnswer()));
        minimal.clearAnswer();
        assertNull(minimal.getAnswer());

        LikertWidget likert = new LikertWidget(activity, prompt("color"), prompt("color").getSelectChoices(), null);
        activity.setContentView(likert);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("red", text(likert.getAnswer()));
        tap(likert, "Blue");
        assertEquals("blue", text(likert.getAnswer()));

        ListWidget readOnly = new ListWidget(activity, prompt("color"), true);
        assertFalse(view(readOnly, CompoundButton.class).isEnabled());
        assertEquals("red", text(readOnly.getAnswer()));
    }

    @Test
    public void severalChoicesAreChecked() {
        SelectMultiWidget colors = new SelectMultiWidget(activity, prompt("colors"));
        tap(colors, "Green");
        tap(colors, "Red");
        assertTrue(colors.getAnswer() instanceof SelectMultiData);
        assertEquals("red green", text(colors.getAnswer()));

        SpinnerMultiWidget minimal = new SpinnerMultiWidget(activity, prompt("colors"));
        tap(minimal, "Select answers");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blue", text(minimal.getAnswer()));
        assertEquals("Blue", views(minimal, TextView.class, new ArrayList<TextView>()).get(2).getText().toString());

        ListMultiWidget readOnly = new ListMultiWidget(activity, prompt("colors"), true);
        assertFalse(view(readOnly, CheckBox.class).isEnabled());
        assertNull(readOnly.getAnswer());
    }

    @Test
    public void aMinimalSelectManyShowsTheChoicesTickedBeforeItsListIsCancelled() {
        SpinnerMultiWidget minimal = new SpinnerMultiWidget(activity, prompt("colors"));
        tap(minimal, "Select answers");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blue", text(minimal.getAnswer()));
        assertEquals("Blue", views(minimal, TextView.class, new ArrayList<TextView>()).get(2).getText().toString());
    }

    @Test
    public void anItemsetOffersTheChoicesItsFilterPicks() throws Exception {
        ItemsetWidget city = new ItemsetWidget(activity, prompt("city"), false);
        List<CompoundButton> choices = views(city, CompoundButton.class, new ArrayList<CompoundButton>());
        assertEquals("Paris Lyon", choices.get(0).getText() + " " + choices.get(1).getText());
        assertEquals(2, choices.size());
        tap(city, "Lyon");
        assertEquals("l", text(city.getAnswer()));

        AppLauncher.device();
        File itemsets = new File(Collect.getInstance().getFormController().getMediaFolder(), "itemsets.csv");
        Files.write(itemsets.toPath(), "list_name,name,label,country\ncities,b,Berlin,de\ncities,h,Hamburg,de\ncities,n,Nice,fr\n".getBytes());
        ItemsetDbAdapter ida = new ItemsetDbAdapter();
        ida.open().importItemsets(itemsets, "h1");
        ida.close();
        ItemsetWidget town = new ItemsetWidget(activity, prompt("town"), false);
        assertEquals(1, views(town, CompoundButton.class, new ArrayList<CompoundButton>()).size());
        tap(town, "Nice");
        assertTrue(town.getAnswer() instanceof StringData);
        assertEquals("n", text(town.getAnswer()));

        ItemsetWidget readOnly = new ItemsetWidget(activity, prompt("city"), true);
        assertFalse(view(readOnly, CompoundButton.class).isEnabled());
    }

    @Test
    public void labelsTriggersAndLinks() {
        LabelWidget label = new LabelWidget(activity, prompt("color"));
        assertEquals(0, views(label, CompoundButton.class, new ArrayList<CompoundButton>()).size());
        assertEquals("Blue", views(label, TextView.class, new ArrayList<TextView>()).get(2).getText().toString());
        assertNull(label.getAnswer());

        TriggerWidget ok = new TriggerWidget(activity, prompt("ok"));
        assertNull(ok.getAnswer());
        tap(ok, "OK");
        assertEquals("OK", text(ok.getAnswer()));
        TriggerWidget done = new TriggerWidget(activity, prompt("done"));
        assertFalse(view(done, CheckBox.class).isEnabled());
        assertEquals("OK", text(done.getAnswer()));

        UrlWidget site = new UrlWidget(activity, prompt("site"));
        tap(site, "Open https://example.org");
        assertEquals("https://example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://example.org", text(site.getAnswer()));
    }
}
