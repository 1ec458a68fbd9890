/*
 * Application base class whose onCreate only calls through to the platform.
 */
package app.sharing;

import android.app.Application;

public abstract class TransferApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
