package org.raltalor.collect.android.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.collect.common.widgets.Widget;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormUtils;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.Robolectric;

/**
 * The test form forms/media.xml, parsed and open in the app as the form screen holds it, with the
 * screen the widgets are built on.
 */
class MediaForm {
    final FormEntryController controller;
    final File instanceFolder;
    final Activity screen;

    MediaForm() throws Exception {
        AppLauncher.device();
        // the file provider keeps the folders of the first app it served, and each test has new ones
        Field providerCache = FileProvider.class.getDeclaredField("sCache");
        providerCache.setAccessible(true);
        ((Map<?, ?>) providerCache.get(null)).clear();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        FormDef form = XFormUtils.getFormFromInputStream(MediaForm.class.getResourceAsStream("/forms/media.xml"));
        form.initialize(true, new InstanceInitializationFactory());
        controller = new FormEntryController(new FormEntryModel(form));
        instanceFolder = new File(Collect.getInstancesPath(), "media_2024-01-01_10-00-00");
        instanceFolder.mkdirs();
        Collect.getInstance().setFormController(new FormController(new File(Collect.getFormsPath(), "media-media"),
                controller, new File(instanceFolder, instanceFolder.getName() + ".xml"), new AndroidMessageLogger("FormController"), null));
    }

    /**
     * The prompt of the question of that name, with its current answer.
     */
    FormEntryPrompt prompt(String name) {
        for (FormIndex index : controller.getModel().getForm().getIndexes()) {
            if (index.toString().equals("/m[1]/" + name + "[1]")) {
                return controller.getModel().getQuestionPrompt(index);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Stores the widget's answer in the form, as the form screen does when it moves on.
     */
    void save(Widget widget) {
        controller.answerQuestion(widget.getPrompt().getIndex(), widget.getAnswer(), true);
    }

    /**
     * Clicks the widget's button with that label, as the user does.
     */
    static void click(ViewGroup widget, int label) {
        String text = widget.getContext().getString(label);
        for (int i = 0; i < widget.getChildCount(); i++) {
            View view = widget.getChildAt(i);
            if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.getVisibility() == View.VISIBLE) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * The intent the screen last sent to another app for a result.
     */
    Intent sent() {
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }
}
