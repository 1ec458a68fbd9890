package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import actionmode.SupportActionMode;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.KeyEventDispatcher;
import resources.AttrIds;

/**
 * Dialog whose content, title, menu and key handling are routed through an AppCompatDelegate.
 */
public abstract class AppCompatDialog extends Dialog implements ActionModeListener {

    private AppCompatDelegate delegate;
    /**
     * Lets KeyEventDispatcher fall back to Dialog's own dispatch without re-entering the override
     * below.
     */
    private final KeyEventDispatcher.Component keyDispatcher = new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return AppCompatDialog.this.dispatchKeyEventSuper(event);
        }
    };

    public AppCompatDialog(Context context, int themeId) {
        // The ID is resolved for both the framework dialog and the delegate, so both use the same
        // theme.
        super(context, resolveThemeId(context, themeId));

        final AppCompatDelegate delegate = this.getDelegate();
        delegate.D(resolveThemeId(context, themeId));
        delegate.q(null);
    }

    private static int resolveThemeId(Context context, int themeId) {
        // Zero means take the dialog theme from the context theme's DIALOG_THEME attribute.
        if (themeId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(AttrIds.DIALOG_THEME, outValue, true);
            themeId = outValue.resourceId;
        }

        return themeId;
    }

    public AppCompatDelegate getDelegate() {
        // Created lazily because the constructor already needs it.
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.h(this, this);
        }

        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().d(view, params);
    }

    boolean dispatchKeyEventSuper(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return this.getDelegate().z(featureId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.getDelegate().r();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = this.getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(this.keyDispatcher, decor, this, event);
    }

    @Override
    public void onSupportActionModeStarted(SupportActionMode mode) {
    }

    @Override
    public SupportActionMode startSupportActionMode(SupportActionMode.Callback callback) {
        // Always returns null, so no support action mode starts from this dialog.
        return null;
    }

    /**
     * Content is set through the delegate, so lookups go through it too.
     */
    @Override
    public View findViewById(int id) {
        return this.getDelegate().i(id);
    }

    @Override
    public void onSupportActionModeFinished(SupportActionMode mode) {
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().o();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getDelegate().n();
        super.onCreate(savedInstanceState);
        this.getDelegate().q(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().w();
    }

    @Override
    public void setContentView(int layoutResID) {
        this.getDelegate().A(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        // The title goes to both the framework dialog and the delegate so they stay in step.
        super.setTitle(titleId);
        this.getDelegate().E(this.getContext().getString(titleId));
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().B(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.getDelegate().E(title);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().C(view, params);
    }
}
