package org.raltalor.collect.android.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.nearby.Nearby;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.ShareCasesActivity;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.LocalServerRule;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CasesTestData.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class CasesTransferTest {

    @After
    public void noPlayServices() {
        CasesTestData.PlayServices.present = false;
        Nearby.device = () -> Runnable::run;
    }

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    /**
     * Allows the transfers in the current workspace, which then calls the local server: its answer
     * tells whether the account is an enterprise one.
     */
    private static void allowTransfers(String username) throws Exception {
        CasesTestData.allowCases();
        Collect.getWorkspaceGeneralSettings().edit().putString("username", username).commit();
        Collect.getWorkspaceAdminSettings().edit().putBoolean("offline_case_transfers", true).commit();
        Utils.callAPI("http://127.0.0.1:" + LocalServer.DEFAULT_PORT + "/formList").close();
    }

    /** Play services are present and the Nearby permissions granted. */
    private static void nearbyIsAvailable() {
        CasesTestData.PlayServices.present = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    private static void activate(Workspace workspace) {
        Collect.getInstance().getWorkspaceManager().activateWorkspace(workspace);
    }

    private static List<String> labels() throws Exception {
        List<String> labels = new ArrayList<>();
        for (Case aCase : Collect.getInstance().getCasesManager().getUserCases(null, Collect.getInstance())) {
            labels.add(aCase.getLabel());
        }
        Collections.sort(labels);
        return labels;
    }

    /**
     * The process plays one device for each workspace: an endpoint's callbacks run in the workspace
     * that was current when it started.
     */
    private static void workspacesAreDevices() {
        Nearby.device = () -> {
            Workspace device = Collect.getCurrentWorkspace();
            return callback -> {
                Workspace acting = Collect.getCurrentWorkspace();
                activate(device);
                try {
                    callback.run();
                } finally {
                    activate(acting);
                }
            };
        };
    }

    @Test
    public void twoCasesSentFromOneWorkspaceAreFoundInTheOther() throws Exception {
        workspacesAreDevices();
        server.start();
        AppLauncher sender = new AppLauncher();
        sender.start();
        sender.dismissWelcome();
        Workspace collect = Collect.getCurrentWorkspace();
        allowTransfers("anna");
        CasesTestData.installHouseholdForm();
        CasesTestData.plantCases(CasesTestData.CASES, null);

        sender.step("drawer");
        sender.step("Add workspace");
        sender.step("type:Workspace name=North");
        sender.step("Save without connecting");
        sender.dismissWelcome();
        Workspace north = Collect.getCurrentWorkspace();
        allowTransfers("bob");
        CasesTestData.plantCases("id,label,formids\nc3,Brown family,market\n", null);
        String northDevice = Utils.generateUniqueDeviceName();

        nearbyIsAvailable();
        AppLauncher receiver = new AppLauncher();
        receiver.start();
        receiver.step("Manage cases");
        receiver.step("Receive cases from a device");
        assertTrue(receiver.screen(), receiver.screen().contains("Waiting for a connection"));

        sender.step("drawer");
        sender.step("Collect");
        sender.step("Manage cases");
        sender.step("Send cases to a device");
        sender.step("Change view");
        sender.step("All cases");
        sender.step("Smith family");
        sender.step("Jones family");
        sender.step("Send cases to a device");
        sender.step(northDevice);

        // on the receiving device
        activate(north);
        assertTrue(receiver.screen(), receiver.screen().contains("anna 5E2 wants to connect"));
        receiver.step("Accept");
        assertTrue(receiver.screen(), receiver.screen().contains("Transfer completed"));
        assertTrue(receiver.screen(), receiver.screen().contains("• Jones family"));
        assertEquals(List.of("Brown family", "Jones family", "Smith family"), labels());
        activate(collect);
        assertTrue(sender.screen(), sender.screen().contains("Transfer completed"));
    }

    @Test
    public void aCasePickedFromAFilteredListStaysPickedWhenTheFilterCloses() throws Exception {
        server.start();
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        allowTransfers("anna");
        CasesTestData.plantCases(CasesTestData.CASES, null);
        app.step("back");
        app.start();
        nearbyIsAvailable();
        app.steps("Manage cases", "Send cases to a device", "Change view", "All cases", "Filter", "type:Smith", "Smith family", "Close");
        app.step("Send cases to a device");
        assertTrue(app.screen(), app.screen().contains("Connecting"));
    }

    @Test
    public void withoutAnEnterpriseAccountCasesAreNeitherReceivedNorSent() throws Exception {
        FileUtils.writeStringToFile(new File(server.start().getData(), "server.properties"), "enterprise.account=false\n", "UTF-8", true);
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        allowTransfers("anna");
        app.step("back");
        app.start();
        app.step("Manage cases");
        app.step("Receive cases from a device");
        assertTrue(app.screen(), app.screen().contains("Offline case transfer is no longer available."));
        app.step("OK");
        app.step("Send cases to a device");
        assertTrue(app.screen(), app.screen().startsWith("[CasesListActivity]") && app.screen().contains("Offline case transfer is no longer available."));
    }

    @Test
    public void theCasesPickedInTheTableAreTheOnesTicked() throws Exception {
        server.start();
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        allowTransfers("anna");
        CasesTestData.plantCases(CasesTestData.CASES, "{\"displayMode\":\"table\",\"showFinalizedSentWhenTree\":false,\"showColumnsWhenTable\":[\"label\",\"town\"]}");
        app.start(new Intent(RuntimeEnvironment.getApplication(), ShareCasesActivity.class));
        app.steps("Change view", "All cases", "Smith family", "Jones family");
        String ticked = "";
        for (View view : app.views()) {
            if (view instanceof CheckBox && ((CheckBox) view).isChecked()) {
                ticked += ((TextView) ((View) view.getParent()).findViewById(R.id.cell_text)).getText() + ";";
            }
        }
        assertEquals("Jones family;Smith family;", ticked);
    }
}
