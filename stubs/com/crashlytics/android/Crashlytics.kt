// Stand-in for the Crashlytics kit, which no registry here serves: it collects and sends nothing.
package com.crashlytics.android

class Crashlytics
