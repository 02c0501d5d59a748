// Stand-in for the AdMob mediation adapter: only the class, used as the key of an extras bundle.
// Written from this project's callers.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
