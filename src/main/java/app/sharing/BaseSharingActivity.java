/*
 * Runs the sharing screen for a bound SharingManager service and keeps the screen in step with
 * that service. The service state and broadcasts from it decide which of two containers is on
 * screen: the idle view or the main view. The activity binds to the service in onStart and unbinds
 * in onStop. It listens for broadcasts between onResume and onPause. All visibility changes go
 * through applyState, which tracks the visible container in idleShown. Back, Up and the terminate
 * button all ask the service to stop, and the activity finishes once the service reports that it
 * has stopped.
 */
package app.sharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvezo.filetransfer.R;
import com.obvezo.protocol.SharingManager;

import dialogs.ErrorDialog;
import listeners.ErrorCallback;
import utils.ClipboardUtils;

//noinspection CanBeFinal
public abstract class BaseSharingActivity extends AppCompatActivity {

    private static final String TAG = BaseSharingActivity.class.toString();

    //Left to package visibility
    View idleView;
    /**
     * Both views are looked up in onCreate, and applyState keeps exactly one of them visible at a
     * time.
     */
    View mainView;

    /**
     * Set as soon as bindService is called, so unbindSharingService only unbinds after a bind has
     * been attempted.
     */
    private boolean serviceBound;
    /**
     * Null until onServiceConnected runs and again after a disconnect; refreshState dereferences
     * it without checking, so it must only be called while the service is connected.
     */
    private SharingManager sharingManager;
    /**
     * Records which container is visible, so applyState can skip repeat requests; onCreate seeds
     * it with true.
     */
    boolean idleShown;

    private void bindSharingService() {
        Intent bindingIntent = new Intent(this, SharingManager.class);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindSharingService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * The filter lists the same six actions that stateReceiver handles, and registering it as not
     * exported limits delivery to broadcasts from this app.
     */
    private void registerStateReceiver() {
        IntentFilter commStateFilter = new IntentFilter();
        commStateFilter.addAction("com.obvezo.protocol.SERVICE_STARTED");
        commStateFilter.addAction("com.obvezo.protocol.SERVICE_ERROR");
        commStateFilter.addAction("com.obvezo.protocol.SERVICE_STOPPED");
        commStateFilter.addAction("com.obvezo.protocol.CLIPBOARD_RECEIVED");
        commStateFilter.addAction("com.obvezo.protocol.RECEIVING_STARTED");
        commStateFilter.addAction("com.obvezo.protocol.RECEIVING_STOPPED");
        ContextCompat.registerReceiver(this, stateReceiver, commStateFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.obvezo.protocol.SERVICE_STARTED":
                        setStateAnimated(true);
                        break;
                    case "com.obvezo.protocol.SERVICE_ERROR":
                        setStateAnimated(true);
                        ErrorDialog.newInstance(
                                getString(R.string.error_bonjour_failed_to_publish_message),
                                getString(R.string.error_bonjour_failed_to_publish_title),
                                new StopServiceCallback()
                        ).show(getSupportFragmentManager(), "error_bonjour_failed_to_publish");
                        break;
                    case "com.obvezo.protocol.SERVICE_STOPPED":
                        setStateAnimated(true);
                        finish();
                        break;
                    // Copies the PARAMETER extra to the clipboard, then, unless pref_view_uri is
                    // turned off (it defaults to true), tries to open it as a URI in a viewing
                    // app.
                    case "com.obvezo.protocol.CLIPBOARD_RECEIVED":
                        Toast.makeText(BaseSharingActivity.this, R.string.clipboard_received,
                                Toast.LENGTH_SHORT).show();
                        String uri = intent.getStringExtra("PARAMETER");
                        ClipboardUtils.copyToClipboard(BaseSharingActivity.this, uri);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                BaseSharingActivity.this);
                        if (prefs.getBoolean("pref_view_uri", true)) {
                            // Any failure to build or start the view intent is swallowed, so the
                            // text stays on the clipboard even when nothing can open it.
                            try {
                                Intent browserOpen = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(browserOpen);
                            } catch (Exception e) {
                                //Ignore
                            }
                        }
                        break;
                    // An incoming transfer switches to the main view, and the end of a transfer
                    // switches back to the idle view.
                    case "com.obvezo.protocol.RECEIVING_STARTED":
                        setStateAnimated(false);
                        break;
                    case "com.obvezo.protocol.RECEIVING_STOPPED":
                        setStateAnimated(true);
                        break;
                    default:break;
                }
            }
        }
    };

    /**
     * Once connected, the activity syncs the screen to the current service state without
     * animation, then handles a service that had already stopped or failed while the activity was
     * unbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SharingManager.LocalBinder binder = (SharingManager.LocalBinder) service;
            sharingManager = binder.getService();
            refreshState();
            if (sharingManager.getState() == SharingManager.ServiceState.STOPPED) {
                finish();
            }
            if (sharingManager.getState() == SharingManager.ServiceState.ERROR) {
                ErrorDialog.newInstance(
                        getString(R.string.error_bonjour_failed_to_publish_message),
                        getString(R.string.error_bonjour_failed_to_publish_title),
                        new StopServiceCallback()
                ).show(getSupportFragmentManager(), "error_bonjour_failed_to_publish");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sharingManager = null;
        }
    };

    /**
     * Confirming the error dialog stops the service outright and closes whichever activity the
     * dialog is attached to.
     */
    class StopServiceCallback implements ErrorCallback {
        @Override
        public void onConfirm(String tag, FragmentActivity activity) {
            activity.stopService(new Intent(activity, SharingManager.class));
            activity.finish();
        }
    }

    private void unregisterStateReceiver() {
        unregisterReceiver(stateReceiver);
    }

    /**
     * Maps the service state to a container: ERROR and STOPPED show the idle view, and STARTING
     * and STOPPING show the main view. STARTED shows the idle view only when no transfer is in
     * progress; for example, a receiving count of 2 keeps the main view visible.
     */
    private void refreshState() {
        SharingManager.ServiceState state = sharingManager.getState();
        boolean idle = false;
        switch (state) {
            case ERROR:
            case STOPPED:
                setStateImmediate(true);
                break;
            case STARTED:
                // Falls through so that STARTED reuses the setStateImmediate call below with the
                // idle value just computed.
                idle = sharingManager.getReceivingCount() == 0;
                // fall through
            case STARTING:
            case STOPPING:
                setStateImmediate(idle);
                break;
        }
    }

    public void setStateAnimated(boolean idle) {
        applyState(idle, true);
    }

    /**
     * Does nothing when the requested state is already shown. When animation is on, one container
     * fades out while the other fades in, and the final visibility is set straight after the
     * animations start.
     */
    public void applyState(boolean idle, boolean animation) {
        if (idleShown != idle) {
            idleShown = idle;
            if (idle) {
                if (animation) {
                    Animation enterAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                    Animation quitAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                    mainView.startAnimation(quitAnimation);
                    idleView.startAnimation(enterAnimation);
                }
                // The main view is removed from layout, but the idle view below is only made
                // invisible, so the idle view keeps its space.
                mainView.setVisibility(View.GONE);
                idleView.setVisibility(View.VISIBLE);
            } else {
                if (animation) {
                    Animation enterAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                    Animation quitAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                    mainView.startAnimation(enterAnimation);
                    idleView.startAnimation(quitAnimation);
                }
                mainView.setVisibility(View.VISIBLE);
                idleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setStateImmediate(boolean idle) {
        applyState(idle, false);
    }

    /**
     * Asks the service to stop and shows the resulting state at once; closing the activity is left
     * to the SERVICE_STOPPED broadcast.
     */
    private void stopSharing() {
        if (sharingManager != null) {
            sharingManager.stopServer();
            refreshState();
        }
    }

    /**
     * Back does not call super, so it only stops sharing and does not close the screen directly.
     */
    @Override
    public void onBackPressed() {
        stopSharing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        idleView = findViewById(R.id.idle_container);
        mainView = findViewById(R.id.main_container);

        ImageView busyIndicator = findViewById(R.id.busy_indicator);
        busyIndicator.setBackgroundResource(R.drawable.busy_indicator);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) busyIndicator.getBackground();
        frameAnimation.start();

        // Seeding idleShown with true makes the following call pass the change check, so the main
        // view is shown first without animation.
        idleShown = true;
        setStateImmediate(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Up in the action bar follows the same path as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Unregistering here is paired with registering in onResume, so broadcasts are handled only
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        unregisterStateReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerStateReceiver();
        super.onResume();
    }

    /**
     * Binding here is paired with unbinding in onStop, and each new bind triggers
     * onServiceConnected to resync the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindSharingService();
    }

    @Override
    protected void onStop() {
        unbindSharingService();
        super.onStop();
    }

    /**
     * Handler for the terminate button; it stops sharing the same way Back does.
     */
    public void terminateButtonClicked(View v) {
        stopSharing();
    }
}
