/*
 * The start (the Unity engine's part, which is not rebuilt): launches the app under Robolectric as
 * a phone would, then carries out the game scripts' calls and the player's actions read one a line
 * from the file named by the first argument, or from standard input. At the end of input the
 * activity pauses, stops and is destroyed, and the app's data is kept in $DEVICE_DIR for the next
 * run. Run it with stubs/start.sh (see README).
 */
package com.unity3d.player;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScriptHost {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.input", args[0]);
        }
        Result result = new JUnitCore().run(Request.method(ScriptHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        // Bugly leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DeviceHost host = new DeviceHost();
        host.restoreAppData();
        host.launch();
        String input = System.getProperty("start.input");
        try (BufferedReader in = new BufferedReader(input != null ? new FileReader(input) : new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    Object result = host.execute(line);
                    if (result != null) {
                        System.out.println("returned: " + (result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
                    }
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
        host.close();
        host.saveAppData();
    }
}
