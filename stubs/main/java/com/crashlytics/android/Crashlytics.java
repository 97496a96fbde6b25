// Stand-in for the Crashlytics kit (crash reporting service, not served by any registry here):
// the app only creates it and hands it to Fabric.with; it reports nothing.
package com.crashlytics.android;

/**
 * The real Crashlytics kit extends Fabric's Kit class; this is an empty plain class.
 */
public class Crashlytics {
}
