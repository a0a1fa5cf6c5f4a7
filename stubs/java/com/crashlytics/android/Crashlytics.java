// Stand-in for the Crashlytics kit of Fabric: crash reports cannot be sent from here.
package com.crashlytics.android;

public class Crashlytics {
}
