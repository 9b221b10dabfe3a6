// Stand-in for the Crashlytics kit, which no registry here serves: a kit that Fabric.with takes
// and that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
