/*
 * Reads Android system properties through reflection on android.os.SystemProperties. Each getter
 * looks up the matching static method on every call. It returns the caller's default, or null for
 * the one-argument get, when the class is absent or the call throws.
 */
package com.dallalia.project.util;

public class SystemProperties {
    /**
     * Resolved once at class load and null when the class cannot be found. SP.getMethod then
     * throws NullPointerException, which each getter's catch turns into the fallback.
     */
    private static final Class<?> SP = getSystemPropertiesClass();

    public static String get(String key) {
        try {
            // The receiver passed to invoke is null because the target method is static.
            return (String) SP.getMethod("get", String.class)
                    .invoke(null, key);
        } catch (Exception e) {

        }

        return null;
    }

    public static String get(String key, String def) {
        try {
            return (String) SP.getMethod("get", String.class, String.class)
                    .invoke(null, key, def);
        } catch (Exception e) {

        }

        return def;
    }

    public static boolean getBoolean(String key, boolean def) {
        try {
            // The cast unboxes the Boolean that invoke returns.
            return (boolean) SP.getMethod("getBoolean", String.class, boolean.class)
                    .invoke(null, key, def);
        } catch (Exception e) {

        }

        return def;
    }

    public static int getInt(String key, int def) {
        try {
            return (int) SP.getMethod("getInt", String.class, int.class)
                    .invoke(null, key, def);
        } catch (Exception e) {

        }

        return def;
    }

    public static long getLong(String key, long def) {
        try {
            return (long) SP.getMethod("getLong", String.class, long.class)
                    .invoke(null, key, def);
        } catch (Exception e) {

        }

        return def;
    }

    private static Class<?> getSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {

        }

        return null;
    }

    private SystemProperties() {
        throw new AssertionError("no instances");
    }
}
