// Stand-in for the analytics service: it records each event in the log.
package analytics;

import android.util.Log;

public class EventReporter {
    public static void report(String event, String value) {
        Log.i("EventReporter", event + "=" + value);
    }
}
