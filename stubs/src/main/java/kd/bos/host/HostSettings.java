package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the Cosmic platform's metadata of operations and services: read from the settings file that ships
 * with the main code ("operations": entity -> operation key -> type, plug-ins, validators; "services": name ->
 * class; "parameters": name -> value; "entities": entity -> base data field -> referenced entity).
 */
public final class HostSettings {

    public static final String FILE = "cas_settings.json";

    private static JSONObject settings;

    private HostSettings() {
    }

    public static synchronized JSONObject get() {
        if (settings == null) {
            try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) {
                    throw new IllegalStateException("settings file not on the class path: " + FILE);
                }
                settings = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return settings;
    }

    public static JSONObject section(String name) {
        JSONObject s = get().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** The operation's settings, or null where the entity has no such operation. */
    public static JSONObject operation(String entityName, String opKey) {
        JSONObject ops = section("operations").getJSONObject(entityName);
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
