package com.lorriria.hsjx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android would (Robolectric is the device): `mvn -B test -Dtest=GameLauncher`,
 * with -Dsession=FILE (J2N messages, one JSON a line) and -Ddata=FOLDER (the server stand-in's
 * data). Not picked up by a plain `mvn test`: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void play() throws Exception {
        GameHost host = new GameHost(System.getProperty("data", "stubs/data/html")).grantRuntimePermissions();
        System.out.println("[launcher] game server: " + host.server.getBaseUrl());
        host.launch();
        report(host);
        System.out.println("[launcher] engine url: " + (host.engine() == null ? null : host.engine().getUrl()));
        if (host.engine() == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "stubs/session.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("[launcher] J2N " + line);
            try {
                host.j2n(line);
            } catch (SecurityException e) {
                System.out.println("[launcher] " + e.getMessage() + ": the app ended");
                report(host);
                return;
            } catch (RuntimeException e) {
                System.out.println("[launcher] the app crashed: " + e);
                return;
            }
            report(host);
        }
    }

    private static void report(GameHost host) {
        for (String news : host.news()) {
            System.out.println("[launcher]   " + news);
        }
        System.out.println("[launcher]   loading: " + host.loading());
    }
}
