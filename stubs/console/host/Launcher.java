// The host's launcher: runs the console under Robolectric (the Android host here). See README.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {
    public static void main(String[] args) {
        // The console writes its JSON lines to the real standard output; all else goes to stderr.
        System.setOut(System.err);
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
