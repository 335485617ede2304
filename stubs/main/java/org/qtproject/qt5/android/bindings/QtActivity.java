// Stand-in for Qt's QtActivity, the loader of the Qt/C++ side, which is a host and not in this
// repository: a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
