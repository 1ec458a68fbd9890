/*
 * Static helpers that resolve a drawable through the AppCompat drawable manager and a color state
 * list through ContextCompat, each for a given context and resource id.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;

public abstract class ThemeResources {
    public static Drawable getDrawable(Context context, int resId) {
        AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
        return drawableManager.getDrawable(context, resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }
}
