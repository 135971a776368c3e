// Stand-in for the engine's error log.
package logging;

import android.util.Log;

public final class Errors {
    public static void illegalState(String message) {
        Log.e("FlutterEngine", message);
    }

    public static void fatal(String message) {
        Log.e("FlutterEngine", message);
    }
}
