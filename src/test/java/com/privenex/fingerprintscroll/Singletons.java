package com.privenex.fingerprintscroll;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app keeps process-wide singletons that would outlive a Robolectric test in the same
 * sandbox; test classes call clear() in an @After method so the next test's App starts afresh.
 */
public final class Singletons {
    /**
     * Classes are looked up by name; one that no longer exists is skipped without error.
     */
    private static final String[] HOLDERS = {
            "com.privenex.fingerprintscroll.prefs.SettingsHelper",
            "com.privenex.fingerprintscroll.db.DbHelper",
            "com.privenex.fingerprintscroll.perapp.PerAppSettingsHelper",
            "com.privenex.fingerprintscroll.server.Server",
            "com.privenex.fingerprintscroll.server.ServerManager",
            "com.privenex.fingerprintscroll.server.ServerState",
            "com.privenex.fingerprintscroll.server.ServerSavedState",
            "com.privenex.fingerprintscroll.server.MainAccessibilityServiceBase",
            "com.privenex.fingerprintscroll.widget.PauseWidget",
            "com.privenex.fingerprintscroll.widget.VirtualSensorWidget",
            "com.privenex.fingerprintscroll.utils.LogReporter",
            "com.privenex.taflib.helpers.LogReporter",
            "com.privenex.taflib.services.deviceAdmin.DeviceAdminManager",
    };

    private Singletons() {
    }

    public static void clear() throws Exception {
        // EventBus keeps its subscribers (a resumed MainActivity) and sticky events in its default.
        Field bus = Class.forName("de.greenrobot.event.EventBus").getDeclaredField("defaultInstance");
        // Needed to write a field that is not public.
        bus.setAccessible(true);
        bus.set(null, null);
        for (String name : HOLDERS) {
            Class<?> holder;
            try {
                holder = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : holder.getDeclaredFields()) {
                // Only a static field named exactly sInstance is reset; other statics keep their
                // values. A static final sInstance cannot be set this way and throws.
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("sInstance")) {
                    field.setAccessible(true);
                    // The receiver is null because the field is static.
                    field.set(null, null);
                }
            }
        }
    }
}
