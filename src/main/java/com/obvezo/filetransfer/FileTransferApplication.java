/*
 * When the app process starts, registers ConsentDebug's test device ids with the Mobile Ads SDK,
 * then builds the ConsentManager with this package name, a publisher id and a privacy policy
 * address.
 */
package com.obvezo.filetransfer;

import consent.ConsentDebug;
import consent.ConsentManager;
import app.sharing.TransferApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public class FileTransferApplication extends TransferApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so every later ad request carries this
        // configuration.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(ConsentDebug.getTestDeviceIds())
                .build());

        new ConsentManager.ConsentBuilder().setPackageName("com.obvezo.filetransfer")
                .build(this, "pub-0000000000000000", "https://www.privacy.example/contact/privacy/");
    }
}
