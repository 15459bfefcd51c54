/*
 * Reads config.conf from the classpath once, when the class is first loaded, into a static
 * Properties table. The getters then return the server host, the port and the update URL, each
 * falling back to a built-in default when its key is absent.
 */
package com.bratalix.mobile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BratalixConfig {
    private static final Properties PROPS = new Properties();

    static {
        // Load errors are only printed, and a missing file loads nothing. The getters then fall back
        // to their defaults.
        try (InputStream in = BratalixConfig.class.getClassLoader().getResourceAsStream("config.conf")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getHost() {
        return PROPS.getProperty("bratalix.server.host", "203.0.113.10");
    }

    public static int getPort() {
        // A present but non-numeric port value makes parseInt throw NumberFormatException to the
        // caller.
        return Integer.parseInt(PROPS.getProperty("bratalix.server.port", "8080"));
    }

    public static String getUpdateUrl() {
        return PROPS.getProperty("bratalix.update.url", "http://update.example/update.php");
    }
}
