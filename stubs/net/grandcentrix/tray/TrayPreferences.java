// A small replacement for the Tray library (net.grandcentrix.tray), which no registry serves,
// written from this project's callers (taflib's BasePrefsHelperMultiProcess).
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
 * A key-value store per module name, kept in the SharedPreferences file "tray_" + module with
 * every value as text. The store is made on its first use (a read or a write), which then calls
 * onCreate(version) once; the version is kept under a reserved key. Listeners are told of each
 * write, on the looper of the thread that registered them (the main looper when it has none),
 * whichever instance of the same module wrote it.
 */
public class TrayPreferences {

    private static final String FILE_PREFIX = "tray_";
    private static final String KEY_VERSION = "__tray_version__";

    /** Listeners of each store, by the store's SharedPreferences. */
    private static final Map<SharedPreferences, List<Registration>> sListeners = new WeakHashMap<>();

    private final SharedPreferences mStore;
    private final int mVersion;
    private boolean mCreated;

    public TrayPreferences(Context context, String module, int version) {
        this(context, module, version, TrayStorage.Type.UNDEFINED);
    }

    /**
     * The type is accepted for the callers' sake; every type is stored the same way.
     */
    public TrayPreferences(Context context, String module, int version, TrayStorage.Type type) {
        mStore = context.getSharedPreferences(FILE_PREFIX + module, Context.MODE_PRIVATE);
        mVersion = version;
    }

    /**
     * Called once, when the store of this module is first made.
     */
    protected void onCreate(int initialVersion) {
    }

    public void registerOnTrayPreferenceChangeListener(OnTrayPreferenceChangeListener listener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Listeners are kept in this process only, so writes from another process go unheard here,
        // unlike Tray, which reports changes across processes.
        synchronized (sListeners) {
            List<Registration> list = sListeners.get(mStore);
            if (list == null) {
                list = new ArrayList<>();
                sListeners.put(mStore, list);
            }
            list.add(new Registration(listener, new Handler(looper)));
        }
    }

    public boolean contains(String key) {
        return read(key) != null;
    }

    public Collection<TrayItem> getAll() {
        ensureCreated();
        List<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            if (!KEY_VERSION.equals(entry.getKey())) {
                items.add(new TrayItem(entry.getKey(), (String) entry.getValue()));
            }
        }
        return items;
    }

    public int getInt(String key) {
        return Integer.parseInt(require(key));
    }

    public int getInt(String key, int def) {
        String value = read(key);
        return value == null ? def : Integer.parseInt(value);
    }

    public long getLong(String key) {
        return Long.parseLong(require(key));
    }

    public long getLong(String key, long def) {
        String value = read(key);
        return value == null ? def : Long.parseLong(value);
    }

    public float getFloat(String key) {
        return Float.parseFloat(require(key));
    }

    public float getFloat(String key, float def) {
        String value = read(key);
        return value == null ? def : Float.parseFloat(value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(require(key));
    }

    public boolean getBoolean(String key, boolean def) {
        String value = read(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public String getString(String key) {
        return require(key);
    }

    public String getString(String key, String def) {
        String value = read(key);
        return value == null ? def : value;
    }

    public void put(String key, int value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        write(key, String.valueOf(value));
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        write(key, value);
    }

    private String read(String key) {
        ensureCreated();
        return mStore.getString(key, null);
    }

    private String require(String key) {
        String value = read(key);
        if (value == null) {
            // A missing key throws NoSuchElementException in this stub, unlike Tray, which throws
            // its checked ItemNotFoundException.
            throw new NoSuchElementException("No item '" + key + "'");
        }
        return value;
    }

    private void write(String key, String value) {
        ensureCreated();
        mStore.edit().putString(key, value).apply();

        final Collection<TrayItem> items = Collections.singletonList(new TrayItem(key, value));
        List<Registration> registrations;
        synchronized (sListeners) {
            List<Registration> list = sListeners.get(mStore);
            registrations = list == null ? Collections.<Registration>emptyList() : new ArrayList<>(list);
        }
        for (final Registration r : registrations) {
            r.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    r.mListener.onTrayPreferenceChanged(items);
                }
            });
        }
    }

    /**
     * Makes the store on first use. The version key is written before onCreate runs, so the
     * reads and writes onCreate makes don't start it again.
     */
    private void ensureCreated() {
        synchronized (TrayPreferences.class) {
            if (mCreated) {
                return;
            }
            mCreated = true;
            if (!mStore.contains(KEY_VERSION)) {
                mStore.edit().putString(KEY_VERSION, String.valueOf(mVersion)).apply();
                onCreate(mVersion);
            }
        }
    }

    private static class Registration {
        final OnTrayPreferenceChangeListener mListener;
        final Handler mHandler;

        Registration(OnTrayPreferenceChangeListener listener, Handler handler) {
            mListener = listener;
            mHandler = handler;
        }
    }
}
