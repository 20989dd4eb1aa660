package com.torlatro.collect.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.telecom.Call;
import android.telecom.TelecomManager;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.commons.audit.AuditUtils;

import java.io.File;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryControllerTest;
import org.elrovex.form.api.FormEntryModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.PhoneSystem;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallsTest {

    private final AppLauncher app = new AppLauncher();
    private final PhoneSystem phone = new PhoneSystem();
    private FormDef form;

    /**
     * The app is the default phone app, the main menu listens to the phone state and a form is
     * open.
     */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        app.start();
        app.dismissWelcome();
        // the form is built here, not by FormLoaderTask: no form clock runs (another test's loader may have set one)
        FormDef.setDefaultDurationClock(null);
        form = FormEntryControllerTest.load(null);
        form.initialize(true, new InstanceInitializationFactory());
        Collect.getInstance().setFormController(new FormController(new File("media"), new FormEntryController(new FormEntryModel(form)), null,
                new AndroidMessageLogger("FormController"), null));
    }

    @Test
    public void anIncomingCallIsAnsweredThenMutedHeldAndEndedInThePanelAndTheFormsCallLogRecordsIt() {
        String call = phone.ring("5551234");
        app.settle();
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[IncomingCallActivity]") && screen.contains("\"5551234\""));

        app.step("Answer");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[MainMenuActivity]") && screen.contains("dialog:\n  MaterialTextView \"5551234\"")
                && screen.contains("\"End call\""));
        app.step("Mute");
        assertTrue(phone.isMuted());
        assertTrue(app.screen(), app.screen().contains("\"Muted\""));
        app.step("Hold");
        assertEquals(Call.STATE_HOLDING, phone.getState(call));
        assertTrue(app.screen(), app.screen().contains("\"Muted, On hold\""));
        app.step("End call");
        assertEquals(Call.STATE_DISCONNECTED, phone.getState(call));
        screen = app.screen();
        assertTrue(screen, screen.contains("\"No call in progress\"") && screen.contains("\"Redial\"\n  MaterialTextView \"5551234\""));

        assertEquals("Incoming call answered|5551234|0\nCall placed on hold||0\nCall ended||0",
                AuditUtils.getPhoneCallLog(form.getMainInstance().getRoot()));
    }

    @Test
    public void anOutgoingCallIsPlacedOnThePanelsKeypadAndItsStateFollowsInThePanel() {
        // a call dialled in another app brings the app to the front, with the call in the panel
        String elsewhere = phone.dial("5550000");
        app.settle();
        assertTrue(app.screen(), app.screen().contains("\"5550000\"\n  MaterialTextView \"Dialing\""));
        phone.connect(elsewhere);
        app.settle();
        phone.hangUp(elsewhere);
        app.settle();
        Activity menu = app.current();

        app.step("type:5557777");
        app.step("Call");
        String call = phone.dial(null);
        app.settle();
        String screen = app.screen();
        assertTrue(screen, screen.contains("\"5557777\"\n  MaterialTextView \"Dialing\"") && screen.contains("\"End call\""));
        assertSame(menu, app.current());
        phone.connect(call);
        app.settle();
        assertTrue(app.screen(), app.screen().matches("(?s).*\"5557777\"\n  MaterialTextView \"\\d\\d:\\d\\d\".*"));
        app.step("End call");
        app.step("5557777");
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class)).getAllOutgoingCalls().size());

        assertEquals("Call connected|5550000|0\nCall ended||0\nCall started (dialed manually)|5557777|0\nCall connected|5557777|0\nCall ended||0",
                AuditUtils.getPhoneCallLog(form.getMainInstance().getRoot()));
    }
}
