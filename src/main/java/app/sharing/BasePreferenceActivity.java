/*
 * Lays out the settings screen, inserts the settings fragment on first creation and routes the
 * action bar's up arrow through the back action. It declares no abstract methods, so a subclass
 * can be empty.
 */
package app.sharing;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obvezo.filetransfer.R;
import com.obvezo.filetransfer.SettingsFragment;

/**
 * Settings screen: SettingsFragment above the banner, with an up button that goes back.
 */
public abstract class BasePreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar ab = getSupportActionBar();
        // The bar is null when the theme has no action bar, and then the up arrow is simply not
        // enabled.
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so replacing it again
        // would throw away the restored one and its state.
        if (savedInstanceState == null) {
            // commitNow attaches the fragment before onCreate returns, so its views exist once the
            // activity is set up.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commitNow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
