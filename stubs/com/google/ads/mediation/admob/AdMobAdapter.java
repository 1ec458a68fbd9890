// Stand-in for Google Mobile Ads' AdMob adapter: only the key under which its extras are sent.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
