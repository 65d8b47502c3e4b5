/*
 * Runs the sender's main screen. It first checks for a stored license, then builds its view
 * binding by looking up each required child view, restores saved choices from the
 * "belvovex_sender" preferences and attaches listeners. The user picks one of three sources: an
 * API URL, a sheet URL with a tab, or a picked file. updateSourceVisibility shows only the
 * matching input, and getSourceType turns the checked radio button into the 0/1/2 code stored as
 * "source_type". appendLog adds time-stamped lines to a RecyclerView log, while saveSettings and
 * saveManualMode write the current fields back to the same preferences file.
 */
package com.belvovex.sender;

import app.birthday.ActivityCallback;
import app.birthday.ActivityHolder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.textfield.TextInputEditText;

import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.ResultKt;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.appcompat.app.AppCompatActivity;
import ui.ShowMessageRunnable;

import androidx.viewbinding.ViewBindings;

import kotlin.Result;

import picker.FilePickedCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import app.ui.LogAdapter;
import app.ui.MainClickListener;
import app.ui.RadioGroupListener;
import app.ui.ValidateLicenseJob;

import databinding.ActivityMainBinding;

import license.LicenseManager;

import app.mainthread.MainHandlerFactory;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import listener.ManualModeListener;

public final class MainActivity extends AppCompatActivity implements ActivityCallback {

    /**
     * Source code for the API choice, the same value getSourceType returns for rbApi. It is the
     * fallback when "source_type" was never saved.
     */
    public static final int DEFAULT_SOURCE_TYPE = 0;

    /**
     * Assigned only in onCreate, after every required view has been found. Each method that reads
     * it throws UninitializedPropertyAccessException if it runs earlier, for example after
     * onCreate returned early because no license was stored.
     */
    public ActivityMainBinding binding;

    /**
     * Holds the log rows shown in rvLog. It is created in onCreate before anything calls
     * appendLog, and appendLog throws if it is still unset.
     */
    public LogAdapter adapter;

    /**
     * The file chosen as the third source, restored in onCreate from the saved "file_uri" string.
     * saveSettings writes it back as text, or as null when nothing is selected.
     */
    public Uri selectedFileUri;

    /**
     * Coroutine scope on the immediate dispatcher from MainHandlerFactory.mainHandlerWrapper.
     * onCreate launches the license validation job in it.
     */
    public final CoroutineScope scope;

    public final ActivityResultLauncher<String[]> filePickerLauncher;

    public MainActivity() {
        this.scope = CoroutineScopeKt.CoroutineScope(MainHandlerFactory.mainHandlerWrapper.getImmediate());
        // Registration happens in the constructor because the Activity Result API only accepts
        // launchers registered before the activity is started. OpenDocument is launched with an
        // array of MIME types, and the picked document goes to FilePickedCallback.
        this.filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new FilePickedCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored license the screen hands off to LicenseActivity and finishes. The
        // return leaves binding and adapter unset, so no later code here may rely on them in that
        // case.
        if (!LicenseManager.INSTANCE.hasLicense(this)) {
            startActivity(new Intent(this, LicenseActivity.class));
            finish();
            return;
        }
        // Inflated with no parent and attachToRoot false. The root is later cast to ScrollView for
        // the binding and then passed to setContentView itself.
        View rootView = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        // missingId always holds the id of the view about to be looked up. If any lookup returns
        // null, the nested ifs fall through to the throw at the end, which names exactly that id.
        int missingId = R.id.boxFile;
        LinearLayout boxFile = ViewBindings.findChildViewById(rootView, R.id.boxFile);
        if (boxFile != null) {
            missingId = R.id.boxSheet;
            LinearLayout boxSheet = ViewBindings.findChildViewById(rootView, R.id.boxSheet);
            if (boxSheet != null) {
                missingId = R.id.btnKirim;
                Button btnKirim = ViewBindings.findChildViewById(rootView, R.id.btnKirim);
                if (btnKirim != null) {
                    missingId = R.id.btnPilihFile;
                    Button btnPilihFile = ViewBindings.findChildViewById(rootView, R.id.btnPilihFile);
                    if (btnPilihFile != null) {
                        missingId = R.id.btnSetting;
                        Button btnSetting = ViewBindings.findChildViewById(rootView, R.id.btnSetting);
                        if (btnSetting != null) {
                            missingId = R.id.cbManual;
                            CheckBox cbManual = ViewBindings.findChildViewById(rootView, R.id.cbManual);
                            if (cbManual != null) {
                                missingId = R.id.etApiUrl;
                                TextInputEditText etApiUrl = ViewBindings.findChildViewById(rootView, R.id.etApiUrl);
                                if (etApiUrl != null) {
                                    missingId = R.id.etManualText;
                                    TextInputEditText etManualText = ViewBindings.findChildViewById(rootView, R.id.etManualText);
                                    if (etManualText != null) {
                                        missingId = R.id.etSheetTab;
                                        TextInputEditText etSheetTab = ViewBindings.findChildViewById(rootView, R.id.etSheetTab);
                                        if (etSheetTab != null) {
                                            missingId = R.id.etSheetUrl;
                                            TextInputEditText etSheetUrl = ViewBindings.findChildViewById(rootView, R.id.etSheetUrl);
                                            if (etSheetUrl != null) {
                                                missingId = R.id.rbApi;
                                                RadioButton rbApi = ViewBindings.findChildViewById(rootView, R.id.rbApi);
                                                if (rbApi != null) {
                                                    missingId = R.id.rbFile;
                                                    RadioButton rbFile = ViewBindings.findChildViewById(rootView, R.id.rbFile);
                                                    if (rbFile != null) {
                                                        missingId = R.id.rbSheet;
                                                        RadioButton rbSheet = ViewBindings.findChildViewById(rootView, R.id.rbSheet);
                                                        if (rbSheet != null) {
                                                            missingId = R.id.rgSumber;
                                                            RadioGroup rgSumber = ViewBindings.findChildViewById(rootView, R.id.rgSumber);
                                                            if (rgSumber != null) {
                                                                missingId = R.id.rvLog;
                                                                RecyclerView rvLog = ViewBindings.findChildViewById(rootView, R.id.rvLog);
                                                                if (rvLog != null) {
                                                                    missingId = R.id.tvNamaFile;
                                                                    TextView tvNamaFile = ViewBindings.findChildViewById(rootView, R.id.tvNamaFile);
                                                                    if (tvNamaFile != null) {
                                                                        // The three radio buttons were only checked for
                                                                        // presence; the binding keeps the group rgSumber,
                                                                        // and code reaches them through their ids.
                                                                        this.binding = new ActivityMainBinding((ScrollView) rootView, boxFile, boxSheet, btnKirim, btnPilihFile, btnSetting, cbManual, etApiUrl, etManualText, etSheetTab, etSheetUrl, rgSumber, rvLog, tvNamaFile);
                                                                        setContentView(rootView);
                                                                        // The adapter must exist before appendLog runs,
                                                                        // which can happen further down when the last saved
                                                                        // session is summarised.
                                                                        this.adapter = new LogAdapter();
                                                                        ActivityMainBinding activityMainBinding = this.binding;
                                                                        if (activityMainBinding == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                                            throw null;
                                                                        }
                                                                        activityMainBinding.rvLog.setLayoutManager(new LinearLayoutManager(this));
                                                                        RecyclerView recyclerView = activityMainBinding.rvLog;
                                                                        LogAdapter logAdapter = this.adapter;
                                                                        if (logAdapter == null) {
                                                                            Intrinsics.throwUninitializedPropertyAccessException("adapter");
                                                                            throw null;
                                                                        }
                                                                        recyclerView.setAdapter(logAdapter);
                                                                        // Publishes this instance through the shared
                                                                        // ActivityHolder.callback slot. onDestroy clears the
                                                                        // slot, but only while it still points here.
                                                                        ActivityHolder.callback = this;
                                                                        SharedPreferences sharedPreferences = getSharedPreferences("belvovex_sender", MODE_PRIVATE);
                                                                        // Mapping of the saved code: 1 checks rbSheet, 2
                                                                        // checks rbFile, and every other value, including 0
                                                                        // or an unexpected 7, checks rbApi.
                                                                        int sourceType = sharedPreferences.getInt("source_type", DEFAULT_SOURCE_TYPE);
                                                                        String apiUrl = sharedPreferences.getString("api_url", "");
                                                                        // getString is typed as nullable, so each text
                                                                        // setting is forced to "" before it is shown in a
                                                                        // field.
                                                                        if (apiUrl == null) {
                                                                            apiUrl = "";
                                                                        }
                                                                        String sheetUrl = sharedPreferences.getString("sheet_url", "");
                                                                        if (sheetUrl == null) {
                                                                            sheetUrl = "";
                                                                        }
                                                                        String sheetTab = sharedPreferences.getString("sheet_tab", "");
                                                                        if (sheetTab == null) {
                                                                            sheetTab = "";
                                                                        }
                                                                        // The default here is null, not "", so an absent key
                                                                        // means no file is restored. saveSettings putting
                                                                        // null removes the key, so clearing the file
                                                                        // survives a restart.
                                                                        String fileUri = sharedPreferences.getString("file_uri", null);
                                                                        if (sourceType == 1) {
                                                                            activityMainBinding.rgSumber.check(R.id.rbSheet);
                                                                        } else if (sourceType != 2) {
                                                                            activityMainBinding.rgSumber.check(R.id.rbApi);
                                                                        } else {
                                                                            activityMainBinding.rgSumber.check(R.id.rbFile);
                                                                        }
                                                                        activityMainBinding.etApiUrl.setText(apiUrl);
                                                                        activityMainBinding.etSheetUrl.setText(sheetUrl);
                                                                        activityMainBinding.etSheetTab.setText(sheetTab);
                                                                        // Parsing is wrapped so that a failure turns into
                                                                        // Result.Failure and then into null. A bad stored
                                                                        // string leaves selectedFileUri unset instead of
                                                                        // crashing the screen.
                                                                        if (fileUri != null) {
                                                                            Object parsed;
                                                                            try {
                                                                                parsed = Uri.parse(fileUri);
                                                                            } catch (Throwable error) {
                                                                                parsed = ResultKt.createFailure(error);
                                                                            }
                                                                            Uri uri = (Uri) (parsed instanceof Result.Failure ? null : parsed);
                                                                            if (uri != null) {
                                                                                this.selectedFileUri = uri;
                                                                                // The shown name comes from the content provider
                                                                                // where possible, with the fallbacks described at
                                                                                // getFileName.
                                                                                String fileName = getFileName(uri);
                                                                                activityMainBinding.tvNamaFile.setText(fileName);
                                                                            }
                                                                        }
                                                                        SharedPreferences manualPrefs = getSharedPreferences("belvovex_sender", MODE_PRIVATE);
                                                                        boolean manualMode = manualPrefs.getBoolean("manual_mode", false);
                                                                        String manualText = manualPrefs.getString("manual_text", "");
                                                                        if (manualText == null) {
                                                                            manualText = "";
                                                                        }
                                                                        // The checkbox is set before its listener is
                                                                        // attached on a later line, so restoring the state
                                                                        // does not trigger ManualModeListener. That is why
                                                                        // the text field's enabled state is set by hand just
                                                                        // below.
                                                                        activityMainBinding.cbManual.setChecked(manualMode);
                                                                        activityMainBinding.etManualText.setText(manualText);
                                                                        // The manual text is editable only while manual mode
                                                                        // is checked.
                                                                        activityMainBinding.etManualText.setEnabled(manualMode);
                                                                        // One listener class serves three buttons, each
                                                                        // constructed with a distinct index: 0 for
                                                                        // btnSetting, 1 for btnPilihFile and 2 for btnKirim.
                                                                        activityMainBinding.btnSetting.setOnClickListener(new MainClickListener(this, 0));
                                                                        activityMainBinding.rgSumber.setOnCheckedChangeListener(new RadioGroupListener(this, 0));
                                                                        activityMainBinding.btnPilihFile.setOnClickListener(new MainClickListener(this, 1));
                                                                        activityMainBinding.cbManual.setOnCheckedChangeListener(new ManualModeListener(this));
                                                                        activityMainBinding.btnKirim.setOnClickListener(new MainClickListener(this, 2));
                                                                        // rgSumber.check ran before the group's listener was
                                                                        // attached, so nothing has yet hidden the unused
                                                                        // inputs. This call applies the restored choice
                                                                        // once.
                                                                        updateSourceVisibility();
                                                                        // Show a summary of the most recent saved session, if any
                                                                        try {
                                                                            // "session_history" is a JSON array, and only its
                                                                            // last element is summarised. For
                                                                            // {"total":10,"terkirim":8,"gagal":2} the log line
                                                                            // reads "Sesi terakhir (...): Total 10, Terkirim 8,
                                                                            // Gagal 2". A missing key gives "" or 0 through
                                                                            // optString and optInt, an empty array logs nothing,
                                                                            // and any parse error is ignored.
                                                                            String history = getSharedPreferences("belvovex_sender", MODE_PRIVATE).getString("session_history", "[]");
                                                                            if (history == null) {
                                                                                history = "[]";
                                                                            }
                                                                            JSONArray sessions = new JSONArray(history);
                                                                            if (sessions.length() != 0) {
                                                                                JSONObject lastSession = sessions.getJSONObject(sessions.length() - 1);
                                                                                StringBuilder sb = new StringBuilder("Sesi terakhir (");
                                                                                sb.append(lastSession.optString("waktu"));
                                                                                sb.append("): Total ");
                                                                                sb.append(lastSession.optInt("total"));
                                                                                sb.append(", Terkirim ");
                                                                                sb.append(lastSession.optInt("terkirim"));
                                                                                sb.append(", Gagal ");
                                                                                sb.append(lastSession.optInt("gagal"));
                                                                                appendLog(sb.toString());
                                                                            }
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                        // License validation runs as a coroutine in scope,
                                                                        // started with the default start mode and an empty
                                                                        // extra context, after the screen is fully set up.
                                                                        ValidateLicenseJob validateLicenseJob = new ValidateLicenseJob(this);
                                                                        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> validateLicenseJob.run(continuation));
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            missingId = R.id.rbSheet;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some required view is missing from the layout. The message carries the
        // full resource name of missingId, such as one ending in ":id/rvLog".
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onDestroy() {
        // The slot is cleared only if it still refers to this instance, so a newer MainActivity
        // that already registered itself is not wiped out.
        if (ActivityHolder.callback == this) {
            ActivityHolder.callback = null;
        }
        super.onDestroy();
    }

    public final void appendLog(String text) {
        // A new formatter is built on each call. The 24-hour pattern with Locale.US gives ASCII
        // digits, so text "Mulai" logged at 14:05:09 becomes "14:05:09  Mulai", with two spaces.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        LogAdapter logAdapter = this.adapter;
        if (logAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        String item = time + "  " + text;
        // The adapter's list is changed directly and then announced with notifyItemInserted at the
        // new last index, so only the added row is bound. Because the RecyclerView is touched
        // directly, callers must be on the UI thread; showMessage, by contrast, posts its work.
        ArrayList<CharSequence> items = logAdapter.items;
        items.add(item);
        logAdapter.notifyItemInserted(items.size() - 1);
        ActivityMainBinding activityMainBinding = this.binding;
        if (activityMainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        LogAdapter scrollAdapter = this.adapter;
        if (scrollAdapter != null) {
            // Scrolls to the row just added, keeping the newest log line in view.
            activityMainBinding.rvLog.scrollToPosition(scrollAdapter.items.size() - 1);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }

    /**
     * Exactly one of the three inputs is visible at a time. Hidden inputs are View.GONE, so they
     * take no space.
     */
    public final void updateSourceVisibility() {
        // etApiUrl stands alone for source 0, while the sheet and file sources show whole boxes:
        // boxSheet holds the sheet URL and tab fields, and boxFile holds the picker button and
        // file name.
        int sourceType = getSourceType();
        ActivityMainBinding activityMainBinding = this.binding;
        if (activityMainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        activityMainBinding.etApiUrl.setVisibility(sourceType == 0 ? View.VISIBLE : View.GONE);
        activityMainBinding.boxSheet.setVisibility(sourceType == 1 ? View.VISIBLE : View.GONE);
        activityMainBinding.boxFile.setVisibility(sourceType == 2 ? View.VISIBLE : View.GONE);
    }

    public final int getSourceType() {
        ActivityMainBinding activityMainBinding = this.binding;
        if (activityMainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // When no button is checked the group returns -1, which, like rbApi, falls through to 0.
        int checkedRadioButtonId = activityMainBinding.rgSumber.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.rbSheet) {
            return 1;
        }
        return checkedRadioButtonId == R.id.rbFile ? 2 : 0;
    }

    public final void showMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Posts the work through runOnUiThread, so it may be called from any thread. A null
        // message is rejected before anything is posted.
        runOnUiThread(new ShowMessageRunnable(this, message));
    }

    public final String getFileName(Uri uri) {
        String lastPathSegment;
        // Asks the content resolver for the document's DISPLAY_NAME. The query may return null,
        // for example when no provider handles the URI, and then only the fallback below applies.
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            String displayName = null;
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A negative index means the column is absent from the result. In that case
                    // displayName stays null and the fallback is used.
                    if (columnIndex >= 0) {
                        displayName = cursor.getString(columnIndex);
                        // A row whose DISPLAY_NAME is SQL NULL makes this check throw. The handler
                        // below closes the cursor and rethrows the error.
                        Intrinsics.checkNotNullExpressionValue(displayName, "getString(...)");
                    }
                }
            } catch (Throwable error) {
                // The cursor is closed with the failure attached, so an error during close is
                // added to it instead of hiding it, and the original error is then rethrown.
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(cursor, error);
                }
            }
            // Normal path: the cursor is closed with no pending error, and only then is the read
            // name used.
            CloseableKt.closeFinally(cursor, null);
            if (displayName != null) {
                return displayName;
            }
        }
        // Fallback order is the URI's last path segment, then "file.csv". A URI ending in
        // "/contacts.csv" with no usable provider name yields "contacts.csv".
        return (lastPathSegment = uri.getLastPathSegment()) == null ? "file.csv" : lastPathSegment;
    }

    public final void saveManualMode() {
        ActivityMainBinding activityMainBinding = this.binding;
        if (activityMainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean isChecked = activityMainBinding.cbManual.isChecked();
        // getText can be null, and String.valueOf would then store the text "null"; unlike
        // saveSettings, the text is kept untrimmed.
        String manualText = String.valueOf(activityMainBinding.etManualText.getText());
        SharedPreferences.Editor edit = getSharedPreferences("belvovex_sender", MODE_PRIVATE).edit();
        // apply writes asynchronously, and onCreate reads these same two keys back on the next
        // launch.
        edit.putBoolean("manual_mode", isChecked).putString("manual_text", manualText).apply();
    }

    public final void saveSettings() {
        int sourceType = getSourceType();
        ActivityMainBinding activityMainBinding = this.binding;
        if (activityMainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // URL and tab are trimmed before saving, so " Sheet1 " is stored as "Sheet1" and restored
        // that way in onCreate.
        String apiUrl = StringsKt.trim(String.valueOf(activityMainBinding.etApiUrl.getText())).toString();
        String sheetUrl = StringsKt.trim(String.valueOf(activityMainBinding.etSheetUrl.getText())).toString();
        String sheetTab = StringsKt.trim(String.valueOf(activityMainBinding.etSheetTab.getText())).toString();
        Uri uri = this.selectedFileUri;
        String fileUri = uri != null ? uri.toString() : null;
        SharedPreferences.Editor edit = getSharedPreferences("belvovex_sender", MODE_PRIVATE).edit();
        // A null fileUri removes "file_uri", which onCreate reads as no file selected. source_type
        // uses the same 0/1/2 codes that onCreate maps back to radio buttons.
        edit.putInt("source_type", sourceType).putString("api_url", apiUrl).putString("sheet_url", sheetUrl).putString("sheet_tab", sheetTab).putString("file_uri", fileUri).apply();
    }
}
