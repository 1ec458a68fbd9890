/*
 * Home screen offering three actions: send, receive and open downloads. Send shows a dialog, and
 * its choice reaches SendTypeListener. That listener either forwards clipboard text or launches a
 * system document picker, and the picked URIs travel in an extra to DiscoveryActivity. Receive
 * checks isUnlocked and asks for storage permission where the platform version needs it. It then
 * starts the SharingManager service with the downloads directory and stored preferences, and opens
 * ReceiveFilesActivity. The permission request and onRequestPermissionsResult are paired by
 * request code 0, and subclasses decide unlocking and how settings open.
 */
package app.sharing;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvezo.filetransfer.DiscoveryActivity;
import com.obvezo.filetransfer.R;
import com.obvezo.filetransfer.ReceiveFilesActivity;
import com.obvezo.protocol.SharingManager;

import discovery.NetUtils;
import info.AboutDialog;
import dialogs.ErrorDialog;
import dialogs.SendType;
import dialogs.SendTypeDialog;
import info.UpgradeDialog;
import listeners.ErrorCallback;
import listeners.SendTypeCallback;
import utils.AndroidVersion;
import utils.ClipboardUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Abstract so that a subclass supplies isUnlocked and openSettings; the rest of the home flow is
 * shared.
 */
public abstract class HomeActivity extends AppCompatActivity {
    /**
     * Time in milliseconds of the last back press that showed the exit warning; starting at 0
     * makes the first press always warn.
     */
    private long lastBackPressTime = 0;

    /**
     * Launchers are created in field initializers because registerForActivityResult must run
     * before the activity reaches the started state; registering later, for instance inside the
     * dialog callback, would throw.
     */
    private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFilesPicked);

    /**
     * Kept separate from filePicker so the result goes to a handler that tags the URI as a folder
     * rather than as files.
     */
    private final ActivityResultLauncher<Intent> folderPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFolderPicked);

    /**
     * Runs then immediately when write permission is already granted; otherwise it only asks for
     * the permission and does not call then. The grant is handled in onRequestPermissionsResult,
     * which repeats the work of startSharing itself.
     */
    private void requestStoragePermission(final Callable then) throws Exception {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            then.call();
        } else {
            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The platform reports that the user declined before, so the reason is shown first
                // and the actual request only happens if OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(R.string.title_permission)
                        .setMessage(R.string.why_access_needed)
                        .setPositiveButton(getString(android.R.string.ok),
                                (dialog,which) -> requestWritePermission(dialog, which))
                        .setNegativeButton(android.R.string.cancel,
                            (dialog,which) -> dismissDialog(dialog, which)).create().show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(HomeActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    /**
     * Uses request code 0, the same code onRequestPermissionsResult checks, so a grant from this
     * dialog path still starts receiving.
     */
    private void requestWritePermission(DialogInterface dialog, int which) {
        // Request the permission
        ActivityCompat.requestPermissions(HomeActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Multi-selection pickers return their URIs in ClipData, while a single pick comes back in
     * getData, so both shapes are collapsed into one list for DiscoveryActivity.
     */
    private void onFilesPicked(ActivityResult result) {
        Intent resultData = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && resultData != null) {
            ArrayList<Uri> files = new ArrayList<>();
            ClipData clipData = resultData.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    files.add(item.getUri());
                }
            } else {
                // Reached when the picker returned no ClipData, so the result holds exactly one
                // URI.
                Uri uri = resultData.getData();
                files.add(uri);
            }
            Intent intent = new Intent(HomeActivity.this.getApplicationContext(), DiscoveryActivity.class);
            // The list is put as a Serializable extra under "FILES"; the sending screen reads it
            // back with getSerializableExtra under the same key.
            intent.putExtra("FILES", files);
            startActivity(intent);
        }
    }

    /**
     * A tree picker returns one URI; it is still wrapped in a list under "FOLDER" so the reader
     * can treat both extras the same way.
     */
    private void onFolderPicked(ActivityResult result) {
        Intent resultData = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && resultData != null) {
            ArrayList<Uri> files = new ArrayList<>();
            Uri uri = resultData.getData();
            files.add(uri);
            Intent intent = new Intent(HomeActivity.this.getApplicationContext(), DiscoveryActivity.class);
            intent.putExtra("FOLDER", files);
            startActivity(intent);
        }
    }

    private void onSendClicked(View view) {
        showSendTypeDialog();
    }

    private void onReceiveClicked(View view) {
        checkAndStartReceiving();
    }

    private void onDownloadsClicked(View view) {
        openDownloads();
    }

    /**
     * Returns Void so it fits the Callable that requestStoragePermission expects.
     */
    private Void startSharing() {
        AndroidVersion.prepareStorage(this);
        startReceiveService();
        return null;
    }

    private void checkAndStartReceiving() {
        if (isUnlocked()) {
            // From API level R on, the write permission is not requested at all, and storage is
            // prepared and the service started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AndroidVersion.prepareStorage(this);
                startReceiveService();
            }
            else {
                try {
                    requestStoragePermission(this::startSharing);
                } catch (Exception e) {
                    // A failure from the callable or the permission flow is only printed, so
                    // nothing starts and the user sees no message.
                    e.printStackTrace();
                }
            }
        }
        else {
            // Locked builds show an upgrade dialog instead of receiving.
            UpgradeDialog upgradeDialog = UpgradeDialog.newInstance(getString(R.string.how_to_upgrade_to_share),"com.obvezo.filetransfer");
            upgradeDialog.show(getSupportFragmentManager(), "upgrade");
        }
    }

    /**
     * Passes the service its settings as extras: the public downloads path as root, whether to use
     * the built-in Bonjour option (off by default), and a service name that falls back to the
     * device name when none is stored.
     */
    private void startReceiveService() {
        Intent intent = new Intent(this, SharingManager.class);
        intent.putExtra("ROOT", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("BUILTIN_BONJOUR", sharedPreferences.getBoolean("pref_builtin_bonjour", false));
        intent.putExtra("SERVICE_NAME", PreferenceManager.getDefaultSharedPreferences(this).getString("pref_service_name", NetUtils.deviceName()));
        startService(intent);

        // The receive screen is opened right after the service start is requested, without waiting
        // for the service to run.
        Intent sharingIntent = new Intent(this, ReceiveFilesActivity.class);
        startActivity(sharingIntent);
    }

    private void openDownloads() {
        try {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        }
        catch(ActivityNotFoundException e) {
            // Shown when no app handles the downloads-view intent; confirming the dialog does
            // nothing further.
            ErrorDialog errorDialog = ErrorDialog.newInstance(getString(R.string.download_folder_unavailable), getString(R.string.title_error), new NoOpDismissListener());
            errorDialog.show(getSupportFragmentManager(), "error_messages");
        }
    }

    /**
     * The listener is built fresh for each dialog and holds this activity as its context for
     * clipboard access and starting activities.
     */
    private void showSendTypeDialog() {
        SendTypeListener callback = new SendTypeListener(this);
        SendTypeDialog dialog = new SendTypeDialog(callback);
        dialog.show(getSupportFragmentManager(), "send_types");
    }

    abstract protected boolean isUnlocked();
    abstract protected boolean openSettings();

    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A press counts as confirming only within 2000 ms of the warning. Warning at 10000, press
        // at 11500: 10000 < 9500 is false, so the activity closes; press at 12500 instead: 10000 <
        // 10500 is true, so it warns again. Turning pref_warn_exit off closes on the first press.
        if(sharedPreferences.getBoolean("pref_warn_exit", true) && lastBackPressTime < System.currentTimeMillis() - 2000) {
            Toast.makeText(this, getString(R.string.press_back_again), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views created from here on use it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this::onSendClicked);

        Button receiveButton = findViewById(R.id.receiveButton);
        receiveButton.setOnClickListener(this::onReceiveClicked);

        Button downloadsButton = findViewById(R.id.downloadsButton);
        downloadsButton.setOnClickListener(this::onDownloadsClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_about:
                AboutDialog.newInstance().show(this.getSupportFragmentManager(), "about");
                return true;
            case R.id.action_settings:
                // The subclass result is returned as is, so it decides whether the menu event
                // counts as handled.
                return openSettings();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one both request paths use; an empty grant array means the request
        // was cancelled and nothing starts.
        if (requestCode == 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AndroidVersion.prepareStorage(this);
                startReceiveService();
            }
        }
    }

    /**
     * Inner class, so it reaches the pickers and startActivity of the enclosing activity.
     */
    class SendTypeListener implements SendTypeCallback {
        private final Context context;

        public SendTypeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onSendType(String callerTag, SendType type) {
            // Clipboard sends need no picker: the text goes straight to DiscoveryActivity, or a
            // toast appears when getClipboardText returns null.
            if(type == SendType.CLIPBOARD) {
                String clipboardText = ClipboardUtils.getClipboardText(context);
                if(clipboardText == null) {
                    Toast.makeText(context, getString(R.string.clipboard_empty), Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(context, DiscoveryActivity.class);
                    intent.putExtra("CLIPBOARD", clipboardText);
                    startActivity(intent);
                }
            }
            else {
                Intent intent;
                ActivityResultLauncher<Intent> launcher;
                if(type == SendType.FILES) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    // Allows several documents in one pick, which is why onFilesPicked has to
                    // handle ClipData.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    launcher = filePicker;
                }
                else if (type == SendType.FOLDER) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    launcher = folderPicker;
                }
                else {
                    // Any other send type is ignored without launching anything.
                    return;
                }
                // The result comes back later to onFilesPicked or onFolderPicked, depending on
                // which launcher was chosen.
                launcher.launch(intent);
            }
        }

        @Override
        public void onCancel(String callerTag) {

        }
    }

    /**
     * Used for the downloads error dialog, where confirming has nothing to undo.
     */
    class NoOpDismissListener implements ErrorCallback {

        @Override
        public void onConfirm(String tag, FragmentActivity activity) {
            // DO NOTHING
        }
    }
}
