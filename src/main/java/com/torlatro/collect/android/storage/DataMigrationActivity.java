/*
 * Runs a wizard that moves app data from the legacy location to internal or external storage, or
 * rolls back a migration that did not finish. On each resume, and whenever a task starts or fails,
 * updateUI hides the three state panels and asks determineState which one to show. The in-progress
 * panel shows while a DataMigrationTask or DataRollbackTask field is set. The error panel shows
 * while StorageManager records a migration in progress. Otherwise the panel offers destinations,
 * built from space predictions. Task callbacks post their work to the UI thread and clear their
 * task field before redrawing, and the screen closes once nothing remains to migrate.
 */
package com.torlatro.collect.android.storage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.HTMLUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.SharedUtils;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.activities.MainMenuActivity;

/**
 * Receives callbacks from both task types. The two task fields also act as busy flags: they block
 * the back button, block a second start of the same task and force the in-progress panel.
 */
public class DataMigrationActivity extends AppCompatDefaultActivity implements DataMigrationListener, DataRollbackListener {

    /**
     * When this extra is true in the launching Intent, a finished rollback closes the screen; when
     * it is absent or false, the screen is redrawn instead.
     */
    public static final String EXTRA_CLOSE_ACTIVITY_AFTER_ROLLBACK = "EXTRA_CLOSE_ACTIVITY_AFTER_ROLLBACK";
    /**
     * The title is applied only while the error panel is shown, and only when it is not blank.
     */
    public static final String EXTRA_CUSTOM_ACTIVITY_TITLE = "EXTRA_CUSTOM_ACTIVITY_TITLE";

    /**
     * Every migration started here reads from this location, while rollbacks use the origin and
     * destination pair recorded by StorageManager.
     */
    private final DataLocation sourceLocation = DataLocation.LEGACY;

    private Button rollBackButton;
    private LinearLayout state1_normal;
    private LinearLayout state2_in_progress;
    private LinearLayout state3_errors;
    private TextView migrationStatusText;
    /**
     * Pixel sizes are read once in onCreate and used as top margins: uiSpacing above buttons and
     * notes, uiSpacingSec above warnings and link-style texts.
     */
    private int uiSpacing;
    private int uiSpacingSec;

    /**
     * Set only in doMigration and cleared by the completion or error callback, so non-null means a
     * migration is running.
     */
    private DataMigrationTask dataMigrationTask;
    private DataRollbackTask dataRollbackTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_migration_wizard);
        initToolbar();

        state1_normal = findViewById(R.id.data_migration_state_1_normal);
        state2_in_progress = findViewById(R.id.data_migration_state_2_in_progress);
        state3_errors = findViewById(R.id.data_migration_state_3_errors);
        migrationStatusText = findViewById(R.id.data_migration_status_text);
        rollBackButton = findViewById(R.id.data_migration_roll_back_button);

        rollBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rollBackIncompleteMigration();
            }

        });

        TextView dataLossWarning = findViewById(R.id.data_migration_data_loss_warning);

        dataLossWarning.setText(HTMLUtils.fromHtml(getString(R.string.data_migration_data_loss_warning)));

        // In debug builds only, tapping the warning cancels whichever task is running, checking
        // the migration task first.
        if (Utils.isDebugBuildType()) {
            dataLossWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (dataMigrationTask != null) {
                        dataMigrationTask.cancel(true);

                    } else if (dataRollbackTask != null) {
                        dataRollbackTask.cancel(true);
                    }
                }
            });
        }

        TextView moreInfoText = findViewById(R.id.data_migration_more_info_text);

        moreInfoText.setText(HTMLUtils.fromHtml(
                getString(R.string.data_migration_more_info_text,
                        "https://docs.vendor.example/collect/shifting-to-app-specific-storage")));

        // Without this movement method the links inside the HTML text would not respond to taps.
        moreInfoText.setMovementMethod(LinkMovementMethod.getInstance());

        uiSpacing = getResources().getDimensionPixelSize(R.dimen.data_migration_ui_spacing);
        uiSpacingSec = getResources().getDimensionPixelSize(R.dimen.data_migration_ui_spacing_sec);
    }

    @Override
    protected void onResume() {
        // Redraws on every resume so the panel matches StorageManager's current progress record
        // whenever the screen comes back.
        updateUI();
        super.onResume();
    }

    private void updateUI() {

        LinearLayout activeState;

        // All panels are hidden first so that at most one is visible afterwards.
        state1_normal.setVisibility(View.GONE);
        state2_in_progress.setVisibility(View.GONE);
        state3_errors.setVisibility(View.GONE);

        activeState = determineState();

        if (activeState != null) {
            activeState.setVisibility(View.VISIBLE);

        } else {
            // A null state means nothing is left to migrate and determineState has already started
            // the main menu.
            finish();
        }
    }

    /**
     * state 1 is the normal state when no migration is in progress
     * state 2 is when a migration or rollback task is running
     * state 3 is when a migration is in progress and has failed (either migration or rollback),
     *         or when it happened previously but the user has not repaired/rolled back yet
     * @return the active state
     */
    private LinearLayout determineState() {

        // A running task takes priority over any recorded progress, so the error panel never
        // appears while a task is still working.
        if (dataMigrationTask != null || dataRollbackTask != null) {

            // state 2
            return state2_in_progress;
        }

        StorageManager manager = StorageManager.getInstance();

        // Non-null means a migration was started but was neither completed nor rolled back; index
        // 0 holds its destination and index 1 its origin.
        DataLocation[] inProgress = manager.getDataMigrationProgress();

        if (inProgress != null) {

            // state 3

            String error = manager.getDataProcessError("unknown");

            TextView dataProcessErrorText = findViewById(R.id.data_process_error_text);

            // The flag set by the error callbacks chooses the text: false after a migration
            // failure, true after a rollback failure.
            if (!manager.isLastErrorWasDuringRollback()) {
                dataProcessErrorText.setText(getString(R.string.data_migration_error_text, error));
                manager.auditEvent("Migration error shown", error);

            } else {
                dataProcessErrorText.setText(getString(R.string.data_migration_rollback_error_text, error));
                manager.auditEvent("Rollback error shown", error);
            }

            String customTitle = getIntent().getStringExtra(EXTRA_CUSTOM_ACTIVITY_TITLE);

            if (StringUtils.isNotBlank(customTitle)) {
                setTitle(customTitle);
            }

            LinearLayout rollBackErrorCont = state3_errors.findViewById(R.id.data_migration_rollback_error_cont);
            // The container is emptied on each pass because determineState runs on every redraw
            // and would otherwise stack duplicate warnings.
            rollBackErrorCont.removeAllViews();

            boolean showRollbackOption = false;

            DataLocation origin = inProgress[1];
            DataLocation destination = inProgress[0];

            // Predicts the space for the rollback, passing origin and then destination as read
            // above.
            SpaceRequirements rollbackSpaceRequirements = manager.calculateSpaceRequirements(origin, destination, this);

            // An available space of -1 or an UNKNOWN partition status means the prediction could
            // not be made. For example, with available space -1 the else branch is taken whatever
            // the partition status is, and the unknown-storage warning appears.
            if (rollbackSpaceRequirements.getSpaceAvailable() != -1
                    && rollbackSpaceRequirements.getPartitionStatus() != PartitionStatus.UNKNOWN) {

                if (!rollbackSpaceRequirements.hasEnoughSpaceToMigrate()) {

                    showRollbackOption = true;

                    String insufficientSpaceError = getString(R.string.data_migration_not_enough_rollback_space,
                            SharedUtils.storageFormatted(rollbackSpaceRequirements.getSpaceAvailable()),
                            SharedUtils.storageFormatted(rollbackSpaceRequirements.getSpaceRequired()));

                    renderIssueInContainer(insufficientSpaceError, rollBackErrorCont);
                }

            } else {

                showRollbackOption = true;

                String unknownSpaceError = getString(R.string.data_migration_unknown_storage_text);

                renderIssueInContainer(unknownSpaceError, rollBackErrorCont);
            }

            manager.auditSpacePrediction(origin, destination, rollbackSpaceRequirements);

            // When a space issue is shown, the main rollback button is disabled and only the
            // try-anyway link from renderIssueInContainer can start the rollback. With no issue
            // the button is enabled and the empty container is hidden.
            rollBackButton.setEnabled(!showRollbackOption);
            rollBackErrorCont.setVisibility(showRollbackOption ? View.VISIBLE : View.GONE);

            return state3_errors;

        } else if (!StorageManager.getInstance().needsDataMigrationToAppSpecificStorage(this)) {

            // With no recorded progress and nothing to migrate, the main menu opens and the null
            // return makes updateUI finish this screen.
            startActivity(new Intent(this, MainMenuActivity.class));
            return null;
        }

        // state 1
        state1_normal.removeAllViews();

        // The normal panel is rebuilt from scratch on every redraw, so each view below is created
        // in code rather than taken from the layout.
        TextView contents = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contents.setLayoutParams(layoutParams);
        contents.setText(HTMLUtils.fromHtml(getString(R.string.data_migration_explanation_text, "2.81.4")));
        contents.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        state1_normal.addView(contents);

        // Internal storage is always offered first; its button is disabled when the prediction
        // says there is too little space.
        SpaceRequirements privateStorageSpaceRequirements = manager.calculateSpaceRequirements(sourceLocation, DataLocation.INTERNAL, this);

        View migrationOption = createMigrationOption(true, privateStorageSpaceRequirements);
        state1_normal.addView(migrationOption);

        manager.auditSpacePrediction(sourceLocation, DataLocation.INTERNAL, privateStorageSpaceRequirements);

        // show alternative option only if private storage failed last time, or if there is not enough space on private storage
        boolean showAlternativeOption = manager.hasPrivateStorageFailedBefore();

        if (showAlternativeOption) {

            TextView hasFailedBefore = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, uiSpacing, 0, 0);
            hasFailedBefore.setLayoutParams(params);
            hasFailedBefore.setText(HTMLUtils.fromHtml(getString(R.string.data_migration_private_storage_failed_once_text)));
            hasFailedBefore.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            state1_normal.addView(hasFailedBefore);
        }

        // Too little space on internal storage also brings in the external option, even if
        // internal storage never failed before.
        boolean enoughSpaceOnPrivate = privateStorageSpaceRequirements.hasEnoughSpaceToMigrate();

        if (!enoughSpaceOnPrivate) {
            showAlternativeOption = true;
        }

        // This is logged before the partition check below, which may still withdraw the option.
        manager.auditEvent("Public option offered", showAlternativeOption ? "YES" : "NO");

        if (showAlternativeOption) {

            SpaceRequirements publicStorageSpaceRequirements = manager.calculateSpaceRequirements(sourceLocation, DataLocation.EXTERNAL, this);

            boolean enoughSpaceOnPublic = publicStorageSpaceRequirements.hasEnoughSpaceToMigrate();

            manager.auditSpacePrediction(sourceLocation, DataLocation.EXTERNAL, publicStorageSpaceRequirements);

            // The external option is dropped only when both destinations lack space and share one
            // partition. For example, internal short, external short and status SAME gives no
            // second button, while DIFFERENT or UNKNOWN keeps it.
            if (!enoughSpaceOnPublic) {

                if (!enoughSpaceOnPrivate) {

                    PartitionStatus partitionStatus = manager.detectPartitionStatus(DataLocation.INTERNAL, DataLocation.EXTERNAL, this);

                    if (partitionStatus == PartitionStatus.SAME) {
                        showAlternativeOption = false;
                    }
                }
            }

            if (showAlternativeOption) {
                View altMigrationOption = createMigrationOption(false, publicStorageSpaceRequirements);
                state1_normal.addView(altMigrationOption);
            }
        }

        return state1_normal;
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while either task runs, so the screen cannot be left in the middle of a
        // task.
        if (dataMigrationTask == null && dataRollbackTask == null) {
            super.onBackPressed();
        }
    }

    /**
     * Synchronized together with the early return, so a second tap while a migration runs starts
     * nothing.
     */
    private synchronized void doMigration(DataLocation destination) {

        if (dataMigrationTask != null) {
            return;
        }

        dataMigrationTask = new DataMigrationTask(this, sourceLocation, destination);
        dataMigrationTask.execute();

        migrationStatusText.setText(getString(R.string.data_migration_status_text));

        // private storage is flagged as failed up front, before the migration has run
        if (destination == DataLocation.INTERNAL) {
            StorageManager.getInstance().setPrivateStorageFailedBefore(true);
        }

        // Shows the in-progress panel, because the task field is now set.
        updateUI();
    }

    @Override
    public void onDataMigrationComplete() {

        // Callbacks can arrive from a worker thread, so the field changes and view changes run on
        // the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (dataMigrationTask != null) {
                    dataMigrationTask = null;
                }

                ToastUtil.showToast(DataMigrationActivity.this, getString(R.string.data_migration_successful_toast), Toast.LENGTH_LONG);

                // The audit log collected by StorageManager is written out before the screen is
                // left.
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(StorageManager.getInstance().getMigrationAuditLog(), DataMigrationActivity.this);

                startActivity(new Intent(DataMigrationActivity.this, MainMenuActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onDataMigrationError(DataLocation destination, Throwable throwable) {

        runOnUiThread( new Runnable() {

            @Override
            public void run() {

                StorageManager manager = StorageManager.getInstance();

                // determineState reads this flag later to choose the migration error text.
                manager.setLastErrorWasDuringRollback(false);

                // Only a live task triggers a redraw, which lands on the error panel while
                // StorageManager still records progress.
                if (dataMigrationTask != null) {

                    dataMigrationTask = null;

                    updateUI();
                }
            }
        });
    }

    @Override
    public void onDataMigrationProgress(final String progressStr) {

        runOnUiThread( new Runnable() {

            @Override
            public void run() {

                if (dataMigrationTask != null) {

                    // Null progress leaves the current text unchanged; otherwise the fixed status
                    // line stays above the detail.
                    if (progressStr != null) {
                        migrationStatusText.setText(getString(R.string.data_migration_status_text) + "\n\n" + progressStr);
                    }
                }
            }
        });
    }

    /**
     * Both early returns still redraw, so the screen always reflects the current state after a
     * tap.
     */
    private synchronized void rollBackIncompleteMigration() {

        if (dataRollbackTask != null) {

            updateUI();
            return;
        }

        DataLocation[] inProgress = StorageManager.getInstance().getDataMigrationProgress();

        if (inProgress == null) {

            updateUI();
            return;
        }

        // Read in the same index order as in determineState.
        DataLocation  destination = inProgress[0];
        DataLocation  origin = inProgress[1];

        // The task receives origin before destination.
        dataRollbackTask = new DataRollbackTask(this, origin, destination);
        dataRollbackTask.execute();

        migrationStatusText.setText(getString(R.string.data_migration_rollback_status_text));

        updateUI();
    }

    private void showErrorPopup(String popupTitle, String message) {

        // The dialog cannot be dismissed by tapping outside; only the OK button closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        if (StringUtils.isNotBlank(popupTitle)) {
            alertDialog.setTitle(popupTitle);
        }

        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just dismiss
            }
        });

        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    @Override
    public void onDataRollbackComplete() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (dataRollbackTask != null) {
                    dataRollbackTask = null;
                }

                // Without the extra, the redraw moves to whichever state now applies.
                if (getIntent().getBooleanExtra(EXTRA_CLOSE_ACTIVITY_AFTER_ROLLBACK, false)) {
                    finish();

                } else {
                    updateUI();
                }
            }
        });
    }

    @Override
    public void onDataRollbackError(Throwable throwable) {

        runOnUiThread( new Runnable() {

            @Override
            public void run() {

                StorageManager manager = StorageManager.getInstance();

                // Makes the next error panel show the rollback error text instead of the migration
                // one.
                manager.setLastErrorWasDuringRollback(true);

                if (dataRollbackTask != null) {

                    dataRollbackTask = null;

                    updateUI();
                }
            }
        });
    }

    @Override
    public void onDataRollbackProgress(final String progressStr) {

        runOnUiThread( new Runnable() {
            @Override
            public void run() {

                // Progress that arrives after the task field was cleared is ignored.
                if (dataRollbackTask != null) {

                    if (progressStr != null) {
                        migrationStatusText.setText(getString(R.string.data_migration_rollback_status_text) + "\n\n" + progressStr);
                    }
                }
            }
        });
    }

    /**
     *
     * @param destination if true, then {@link DataLocation#INTERNAL}
     *                    otherwise {@link DataLocation#EXTERNAL}
     * @return the view holding the migration button and, if space is short, its warnings
     */
    private View createMigrationOption(final boolean destination, SpaceRequirements spaceRequirements) {

        LinearLayout contents = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        contents.setLayoutParams(layoutParams);
        contents.setOrientation(LinearLayout.VERTICAL);

        // One listener serves both the button and the try-anyway link, so the link starts the same
        // migration as the disabled button would.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doMigration(destination ? DataLocation.INTERNAL : DataLocation.EXTERNAL);
            }
        };

        String buttonText = destination ? getString(R.string.data_migration_migrate_private_storage_button) : getString(R.string.data_migration_migrate_public_storage_button);

        Button migrationButton = new Button(this);
        migrationButton.setText(buttonText);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, uiSpacing, 0, 0);
        migrationButton.setLayoutParams(buttonParams);
        migrationButton.setOnClickListener(onClickListener);

        contents.addView(migrationButton);

        // With too little space the button is disabled, but the try-anyway link below still starts
        // the migration.
        if (!spaceRequirements.hasEnoughSpaceToMigrate()) {

            migrationButton.setEnabled(false);

            TextView notEnoughSpaceDescription = new TextView(this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, uiSpacingSec, 0, 0);
            notEnoughSpaceDescription.setLayoutParams(params2);
            notEnoughSpaceDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            // The boolean selects the internal or external wording, in the same way as the button.
            notEnoughSpaceDescription.setText(StorageManager.getInstance().createNotEnoughSpaceErrorMessage(destination, spaceRequirements, this));
            contents.addView(notEnoughSpaceDescription);

            TextView tryAnyWay = createLinkLookingTextView(getString(R.string.data_migration_try_anyway_text), onClickListener);
            contents.addView(tryAnyWay);

            String how_to_free_space_title = getString(R.string.data_migration_how_clear_up_space_question);

            TextView how_to_free_space = createLinkLookingTextView(how_to_free_space_title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String popupTitle = getString(R.string.data_migration_how_clear_up_space_title);
                    String message = getString(R.string.data_migration_how_clear_up_space_guide);

                    showErrorPopup(popupTitle, message);
                }
            });

            contents.addView(how_to_free_space);
        }

        return contents;
    }

    /**
     * Adds a warning text and a try-anyway link to the container; the link always starts a
     * rollback, whatever the message says.
     */
    private void renderIssueInContainer(String errorMessage, LinearLayout container) {

        TextView contentView = new TextView(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, uiSpacingSec, 0, 0);
        contentView.setLayoutParams(params2);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        contentView.setText(errorMessage);
        container.addView(contentView);

        TextView tryAnyWay = createLinkLookingTextView(getString(R.string.data_migration_try_anyway_text), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rollBackIncompleteMigration();
            }

        });

        container.addView(tryAnyWay);
    }

    /**
     * Builds a plain TextView that looks like a link: light blue, underlined, with a uiSpacingSec
     * top margin, and clickable through the given listener.
     */
    private TextView createLinkLookingTextView(String title, View.OnClickListener onClickListener) {
        TextView tryAnyWay = new TextView(this);
        LinearLayout.LayoutParams tryAnyWayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tryAnyWayParams.setMargins(0, uiSpacingSec, 0, 0);
        tryAnyWay.setLayoutParams(tryAnyWayParams);
        tryAnyWay.setText(title);
        tryAnyWay.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        int textColor = ResourcesCompat.getColor(getResources(), android.R.color.holo_blue_light, null);
        tryAnyWay.setTextColor(textColor);
        // OR-ing the flag keeps the existing paint flags and adds the underline.
        tryAnyWay.setPaintFlags(tryAnyWay.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tryAnyWay.setOnClickListener(onClickListener);

        return tryAnyWay;
    }
}
