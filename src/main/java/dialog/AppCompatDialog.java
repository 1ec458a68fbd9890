/*
 * A Dialog that sends its content views, title, feature requests, options menu and view lookups
 * through an AppCompatDelegate instead of Dialog's own versions. getDelegate creates the delegate
 * lazily, and every method shares it. The constructor gives the delegate the resolved theme and
 * calls its onCreate, and the onCreate, onStop and dismiss overrides forward those lifecycle steps
 * to it. Key events go through KeyEventDispatcher, which falls back to plain Dialog dispatch
 * through keyDispatcher. The support action-mode callbacks do nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.KeyEventDispatcher;

import com.obvezo.filetransfer.R;

public abstract class AppCompatDialog extends Dialog implements AppCompatCallback {

    private AppCompatDelegate delegate;
    /**
     * Lets KeyEventDispatcher fall back to Dialog's own dispatchKeyEvent; calling this class's
     * override here would loop back into the dispatcher.
     */
    private final KeyEventDispatcher.Component keyDispatcher = new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return AppCompatDialog.this.dispatchKeyEventSuper(event);
        }
    };

    public AppCompatDialog(Context context, int themeId) {
        // The theme is resolved once for the Dialog window and again for the delegate, so both get
        // the same resource id.
        super(context, resolveThemeId(context, themeId));

        final AppCompatDelegate delegate = this.getDelegate();
        delegate.setTheme(resolveThemeId(context, themeId));
        delegate.onCreate(null);
    }

    private static int resolveThemeId(Context context, int themeId) {
        // Zero means take the dialog theme from the context theme's dialogTheme attribute.
        if (themeId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
            themeId = outValue.resourceId;
        }

        return themeId;
    }

    /**
     * Created on first use with this dialog as both the Dialog and the AppCompatCallback, then
     * reused for the dialog's whole life.
     */
    public AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, this);
        }

        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    /**
     * Package-private bridge so the anonymous keyDispatcher can reach Dialog.dispatchKeyEvent,
     * which a super call inside it could not.
     */
    boolean dispatchKeyEventSuper(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return this.getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public void dismiss() {
        // The delegate is destroyed only after the dialog itself has been dismissed.
        super.dismiss();
        this.getDelegate().onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Passes the decor view and this dialog to KeyEventDispatcher, which can fall back to
        // keyDispatcher for the plain Dialog handling.
        View decor = this.getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(this.keyDispatcher, decor, this, event);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public View findViewById(int id) {
        return this.getDelegate().findViewById(id);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be in place before any views are inflated, so it is installed
        // before super.onCreate.
        this.getDelegate().installViewFactory();
        super.onCreate(savedInstanceState);
        this.getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        this.getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The delegate takes a CharSequence, so the resource id is turned into its string before
        // being passed on.
        this.getDelegate().setTitle(this.getContext().getString(titleId));
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
}
