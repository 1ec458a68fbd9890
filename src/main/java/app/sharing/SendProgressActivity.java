/*
 * Lets the user pick a discovered device and sends shared content to it through the SendingManager
 * service, showing progress while the queue runs. onCreate starts the service, onStart and onStop
 * bind and unbind it, and onResume and onPause register and unregister a receiver for its
 * progress, queue and device broadcasts. Broadcasts sent while the receiver is off are missed, so
 * onServiceConnected re-reads devices, queue, progress and pending error messages from the service
 * and installs the click handler that queues the send. What to send is read lazily from the
 * launching intent: clipboard text, a platform share, or the FILES or FOLDER extras.
 */
package app.sharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvezo.filetransfer.R;
import com.obvezo.protocol.SendingManager;

import discovery.DiscoveredDevice;
import discovery.DiscoveryBase;
import files.FileItem;
import adapters.FileListAdapter;
import dialogs.ErrorDialog;
import info.UpgradeDialog;
import listeners.ErrorCallback;
import utils.AndroidVersion;

import java.util.ArrayList;
import java.util.Locale;

public abstract class SendProgressActivity extends AppCompatActivity {
    private static final String TAG = SendProgressActivity.class.toString();
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView percentText;
    private TextView sizeText;
    private LinearLayout progressLayout;
    private LinearLayout emptyLayout;
    private TextView helpText;
    private ListView deviceList;
    /**
     * Despite its type, this adapter holds device names, added and removed as discovery broadcasts
     * arrive.
     */
    private FileListAdapter deviceAdapter;
    /**
     * Cache filled on the first getSharedFiles call; it stays null when the intent carries nothing
     * recognised.
     */
    private ArrayList sharedFiles;

    /**
     * Set only while bound; null before onServiceConnected and after onServiceDisconnected.
     */
    private SendingManager sendingManager;
    /**
     * Keeps the screen in step with the service. SEND sets the progress bar maximum, PROGRESS
     * moves it, QUEUE_CHANGED switches between idle and busy layouts, and SERVICE_ADDED and
     * SERVICE_REMOVED edit the device list.
     */
    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int oldCount;
            int newCount;

            if(action != null) {
                switch(action) {
                    case "com.obvezo.protocol.PROGRESS":
                        long transferred = intent.getLongExtra("PARAMETER1", 0);
                        long size = intent.getLongExtra("PARAMETER2", 0);
                        // Raw transferred count on a bar whose maximum came from the last SEND
                        // broadcast, with the percentage and size text updated alongside.
                        progressBar.setProgress((int)transferred);
                        updateProgress(transferred, size);
                        break;
                    case "com.obvezo.protocol.QUEUE_CHANGED":
                        int queueSize = intent.getIntExtra("PARAMETER1", 0);
                        int busyCount = intent.getIntExtra("PARAMETER2", 0);
                        // Items queued but none busy means the batch has ended: unlock the list,
                        // then either report errors or stop the service and close. A request
                        // answered before the next is queued empties the queue only for a moment.
                        if (queueSize > 0 && busyCount == 0 && sendingManager.getQueueSize() == 0) {
                            progressLayout.setVisibility(View.GONE);
                            deviceList.setEnabled(true);
                            if (sendingManager.getMessages().size() > 0) {
                                ErrorDialog errorDialog = ErrorDialog.newInstance(buildErrorMessage(), getString(R.string.title_error), new StopOnDismissListener());
                                errorDialog.show(getSupportFragmentManager(), "error_messages");
                                sendingManager.getMessages().clear();
                            } else {
                                stopService(new Intent(SendProgressActivity.this, SendingManager.class));
                                finish();
                            }
                        }
                        if (busyCount > 0) {
                            progressLayout.setVisibility(View.VISIBLE);
                            deviceList.setEnabled(false);
                            // The plural string is formatted with the busy count, so 3 busy
                            // transfers fill its placeholder with 3.
                            if (busyCount > 1) {
                                statusText.setText(String.format(getString(R.string.transfering_files), busyCount));
                            } else {
                                statusText.setText(getString(R.string.transfering_one_file));
                            }
                        }
                        break;
                    case "com.obvezo.protocol.SERVICE_ADDED":
                        String serviceName = intent.getStringExtra("PARAMETER1");
                        // Counts are taken before and after the change so updateEmptyState reacts
                        // only when the list crosses between empty and non-empty.
                        oldCount = deviceAdapter.getCount();
                        deviceAdapter.addItem(serviceName);
                        newCount = deviceAdapter.getCount();
                        updateEmptyState(oldCount, newCount);
                        break;
                    case "com.obvezo.protocol.SERVICE_REMOVED":
                        String removedName = intent.getStringExtra("PARAMETER1");
                        oldCount = deviceAdapter.getCount();
                        deviceAdapter.remove(removedName);
                        newCount = deviceAdapter.getCount();
                        updateEmptyState(oldCount, newCount);
                        break;
                    case "com.obvezo.protocol.SEND":
                        long sent = intent.getLongExtra("PARAMETER1", 0);
                        progressBar.setMax((int)sent);
                        break;
                }
            }
        }
    };
    private boolean serviceBound;
    /**
     * Needed in addition to the receiver because state changes that happened while this screen was
     * not listening are only available from the service itself.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SendingManager.LocalBinder binder = (SendingManager.LocalBinder)iBinder;

            sendingManager = binder.getService();
            DiscoveryBase discovery = sendingManager.getDiscovery();
            if(discovery != null) {
                ArrayList<DiscoveredDevice> devices = discovery.getDevices();
                int oldCount = deviceAdapter.getCount();
                // The list is rebuilt from the service's current discovery results, dropping names
                // left over from an earlier binding.
                deviceAdapter.clear();
                for (DiscoveredDevice device: devices) {
                    deviceAdapter.addItem(device.getName());
                }
                int newCount = deviceAdapter.getCount();
                updateEmptyState(oldCount, newCount);
            }
            // An empty queue means no transfer is running; messages left by a finished batch are
            // shown once and then cleared so a rebind does not show them again.
            if (sendingManager.getQueueSize() == 0) {
                progressLayout.setVisibility(View.GONE);
                deviceList.setEnabled(true);
                if (sendingManager.getMessages().size() > 0) {
                    ErrorDialog errorDialog = ErrorDialog.newInstance(buildErrorMessage(), getString(R.string.title_error), new StopOnDismissListener());
                    errorDialog.show(getSupportFragmentManager(), "error_messages");
                    sendingManager.getMessages().clear();
                }
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                deviceList.setEnabled(false);
                long progress = sendingManager.getProgress();
                long max = sendingManager.getSendSize();
                // The status uses the queue size here, while the broadcast path uses the busy
                // count.
                if (sendingManager.getQueueSize() > 1) {
                    statusText.setText(String.format(getString(R.string.transfering_files), sendingManager.getQueueSize()));
                } else {
                    statusText.setText(getString(R.string.transfering_one_file));
                }
                progressBar.setMax((int) max);
                progressBar.setProgress((int) progress);
                updateProgress(progress, max);
            }

            // Installed on each connection so the handler always uses the bound service.
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> serviceAdapter, View view, int i, long l) {
                    // Unpaid builds refuse to send when the shared total exceeds 5242880, as
                    // computed by getSharedSize, and show an upgrade dialog instead.
                    if (getSharedSize() > 5242880 && !isPaidVersion()) {
                        UpgradeDialog upgradeDialog =
                                UpgradeDialog.newInstance(SendProgressActivity.this.getString(R.string.how_to_upgrade_file_transfer),"com.obvezo.filetransfer");
                        upgradeDialog.show(getSupportFragmentManager(), "upgrade");
                        return;
                    }
                    String serviceName = deviceAdapter.getItem(i);
                    DiscoveredDevice device = sendingManager.getDiscovery().findDevice(serviceName);
                    // Clipboard text takes priority: when the intent has it, no files are sent
                    // even if file extras exist.
                    String clipboardText = (String)getIntent().getSerializableExtra("CLIPBOARD");
                    if(clipboardText != null) {
                        sendingManager.sendText(clipboardText, device);
                    }
                    else {
                        ArrayList<FileItem> files = getSharedFiles();
                        if (files != null) {
                            String prefix = "";
                            for (FileItem file : files) {
                                if (file.isDirectory()) {
                                    // Directories are expanded recursively so the folder entry and
                                    // every file under it are queued, each with its relative path.
                                    addFolderContents(file, "", device);
                                }
                                else {
                                    // Top-level files go with an empty prefix, so they land at the
                                    // root on the receiving side.
                                    sendingManager.sendFile(file, prefix, device);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sendingManager = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_progress);
        deviceList = findViewById(R.id.listView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        helpText = findViewById(R.id.helpText);
        helpText.setVisibility(View.VISIBLE);
        helpText.setMovementMethod(LinkMovementMethod.getInstance());

        String text = getString(R.string.how_to_send_files);
        helpText.setText(fromHtmlCompat(text, new ArrowImageGetter()));

        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        percentText = findViewById(R.id.percentText);
        sizeText = findViewById(R.id.sizeText);
        progressLayout = findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        emptyLayout = findViewById(R.id.emptyLayout);

        deviceAdapter = new FileListAdapter(this, 0, new ArrayList<>());
        deviceAdapter.setNotifyOnChange(true);
        deviceAdapter.notifyDataSetChanged();
        deviceList.setAdapter(deviceAdapter);

        // Started explicitly as well as bound, so the service keeps running across the unbind in
        // onStop until stopService is called.
        Intent intent = new Intent(this, SendingManager.class);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("BUILTIN_BONJOUR", sharedPreferences.getBoolean("pref_builtin_bonjour", false));
        startService(intent);
    }

    /**
     * API level N added the flags overload; older devices use the deprecated one, and both pass
     * the arrow image getter.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtmlCompat(String text, Html.ImageGetter imageGetter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        }
        else {
            return Html.fromHtml(text, imageGetter, null);
        }
    }

    /**
     * After the user confirms the error dialog, the service is stopped and the screen closed,
     * matching the no-error path in the receiver.
     */
    class StopOnDismissListener implements ErrorCallback {
        @Override
        public void onConfirm(String tag, FragmentActivity activity) {
            activity.stopService(new Intent(activity, SendingManager.class));
            activity.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen also stops the sending service.
        super.onBackPressed();
        Intent intent = new Intent(this, SendingManager.class);
        stopService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindSendingService();
    }

    @Override
    protected void onStop() {
        unbindSendingService();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerQueueReceiver();
    }

    @Override
    protected void onPause() {
        unregisterQueueReceiver();
        super.onPause();
    }

    /**
     * Sums file sizes through all nested directories; directories add nothing themselves, and a
     * folder with no children or a null child array counts as 0. A folder holding a 10 file and a
     * subfolder with a 5 file totals 15.
     */
    public static long totalSize(FileItem parent) {
        if (!parent.hasChildren())
            return 0;
        long total = 0;
        FileItem[] children = parent.getChildren();
        if (children == null)
            return 0;
        for (int i = 0; i < children.length; i++)
            total += children[i].isDirectory() ? totalSize(children[i]) : children[i].getSize();
        return total;
    }

    @SuppressWarnings("unchecked")
    private String buildErrorMessage() {
        StringBuilder messageBuilder = new StringBuilder((String)sendingManager.getMessages().get(0));

        for(int i = 1;i < sendingManager.getMessages().size();i++) {
            messageBuilder.append("\n");
            messageBuilder.append((String) sendingManager.getMessages().get(i));
        }

        return messageBuilder.toString();
    }

    @SuppressWarnings("unchecked")
    private ArrayList getSharedFiles() {
        if (sharedFiles == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                sharedFiles = new ArrayList<FileItem>();
                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    FileItem fileItem = FileItem.fromUri(this, uri);
                    if (fileItem != null)
                        sharedFiles.add(fileItem);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                sharedFiles = new ArrayList<FileItem>();
                ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(uris != null) {
                    for (Uri uri : uris) {
                        FileItem fileItem = FileItem.fromUri(this, uri);
                        if (fileItem != null)
                            sharedFiles.add(fileItem);
                    }
                }
            } else {
                if (intent.hasExtra("FILES")) {
                    sharedFiles = new ArrayList<FileItem>();
                    ArrayList<Uri> uris = (ArrayList<Uri>)intent.getSerializableExtra("FILES");
                    if (uris != null) {
                        for (Uri uri : uris) {
                            FileItem fileItem = FileItem.fromUri(this, uri);
                            if (fileItem != null)
                                sharedFiles.add(fileItem);
                        }
                    }
                } else if (intent.hasExtra("FOLDER")) {
                    sharedFiles = new ArrayList<FileItem>();
                    ArrayList<Uri> uris = (ArrayList<Uri>)intent.getSerializableExtra("FOLDER");
                    if (uris != null) {
                        for (Uri uri : uris) {
                            // Folder URIs go through fromFolderUri, which is what lets isDirectory
                            // and getChildren describe the tree later.
                            FileItem fileItem = FileItem.fromFolderUri(this, uri);
                            if (fileItem != null)
                                sharedFiles.add(fileItem);
                        }
                    }
                }
            }
        }
        return sharedFiles;
    }

    /**
     * Sums top-level files and the full contents of any directories; returns 0 when nothing is
     * shared.
     */
    private long getSharedSize() {
        long size = 0;
        ArrayList<FileItem> files = getSharedFiles();

        if(files != null) {
            for(FileItem file : files) {
                size += file.isDirectory() ? totalSize(file) : file.getSize();
            }
        }
        return size;
    }

    private void updateEmptyState(int oldCount, int newCount) {
        // Only the changes 0 to non-zero and non-zero to 0 switch views; 2 to 3 or 1 to 1 change
        // nothing.
        if(oldCount == newCount)
            return;

        if(oldCount > 0 && newCount == 0) {
            helpText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        if(oldCount == 0 && newCount > 0) {
            helpText.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    private void updateProgress(long transferred, long size) {
        // An empty transfer reads as 100% rather than dividing by zero.
        if(size == 0) {
            percentText.setText(String.format(Locale.getDefault(),"%d%%", 100));
        }
        else {
            // Integer percentage, rounded down: 512 of 2048 gives 51200 / 2048 = 25.
            percentText.setText(String.format(Locale.getDefault(), "%d%%", transferred * 100 / size));
        }
        sizeText.setText(String.format("%s/%s", AndroidVersion.formatSize(transferred), AndroidVersion.formatSize(size)));
    }

    private void bindSendingService() {
        Intent intent = new Intent(this, SendingManager.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Set without checking the bindService result, so unbindSendingService will always try to
        // unbind after this.
        serviceBound = true;
    }

    /**
     * The flag stops a second unbind, which the platform rejects with an exception.
     */
    private void unbindSendingService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void registerQueueReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvezo.protocol.SEND");
        intentFilter.addAction("com.obvezo.protocol.PROGRESS");
        intentFilter.addAction("com.obvezo.protocol.QUEUE_CHANGED");
        intentFilter.addAction("com.obvezo.protocol.SERVICE_ADDED");
        intentFilter.addAction("com.obvezo.protocol.SERVICE_REMOVED");
        // Not exported, so the receiver gets broadcasts from this app rather than from other apps;
        // on older versions ContextCompat applies the equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(queueReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            ContextCompat.registerReceiver(this, queueReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterQueueReceiver() {
        // Paired with registration in onResume; progress arriving while paused is recovered from
        // the service on the next connection.
        unregisterReceiver(queueReceiver);
    }

    /**
     * Builds the relative path before queueing: parent "photos" with prefix "" becomes "photos",
     * and a child folder "trip" then gets "photos/trip". The folder itself is queued before its
     * children, so it exists before their files arrive.
     */
    void addFolderContents(FileItem parent, String prefix, DiscoveredDevice device) {
        if (prefix.isEmpty()) {
            prefix = parent.getName();
        } else {
            prefix = String.format("%s/%s", prefix, parent.getName());
        }
        sendingManager.sendFolder(parent, prefix, device);

        FileItem[] children = parent.getChildren();
        for (FileItem child : children) {
            if (child.isDirectory()) {
                addFolderContents(child, prefix, device);
            } else {
                sendingManager.sendFile(child, prefix, device);
            }
        }
    }

    protected abstract boolean isPaidVersion();

    private class ArrowImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // Only "arrow.png" from the help text is resolved; other sources yield null. Bounds
            // are set to the intrinsic size because an inline drawable without bounds is drawn
            // with no size.
            if(source.equals("arrow.png")) {
                Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_forward_orange_36dp, null);
                if(img != null)
                    img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                return img;
            }
            return null;
        }
    }
}
