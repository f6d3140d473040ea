// Stand-in for the host app's Application class (the framework's start attaches it through the hooks).
package com.ss.android.ugc.aweme.app

import android.app.Application

/** The host's Application: nothing of its own beyond what Application does. */
class HostApplication : Application()
