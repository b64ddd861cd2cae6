/*
 * An abstract preference store for use across processes, built on Tray preferences under a module
 * name that the subclass supplies. The Context constructor keeps the application context and calls
 * init. init starts a background HandlerThread, creates the Tray store at version 1, and registers
 * for change callbacks on that thread. Those callbacks pass the changed key to every
 * PrefsListener. The put overloads write only missing or changed values. Subclasses record each
 * key's type with setPrefType so that migrate, importPref and exportPrefs can copy typed values
 * between Android SharedPreferences and Tray.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.privenex.taflib.R;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.components.SeekBarPreference;
import com.privenex.taflib.ui.custom.CustomListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.grandcentrix.tray.TrayPreferences;
import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

public abstract class BasePrefsHelperMultiProcess implements OnTrayPreferenceChangeListener {
	public static String TAG = BasePrefsHelperMultiProcess.class.getSimpleName();
	
	/**
	 * These type codes are the values stored in mPrefKeys and pick the typed getter and put used
	 * when copying a key.
	 */
	public static Integer TYPE_INT = 0;
	public static Integer TYPE_LONG = 1;
	public static Integer TYPE_FLOAT = 2;
	public static Integer TYPE_STRING = 3;
	public static Integer TYPE_BOOLEAN = 4;
	
	public interface PrefsListener{
		void onPrefChanged(String key);
	}

	protected volatile HandlerThread mThread;
	protected volatile Handler mAsyncHandler;
	private WeakArrayList<PrefsListener> mPrefsListeners;

	protected TrayPreferencesImpl mPrefs;
	protected Context mContext;

	/**
	 * Maps each key to its type code. Only keys registered here can be imported or exported;
	 * others are just logged.
	 */
	private HashMap <String, Integer> mPrefKeys = new HashMap<String, Integer>();

	/**
	 * This constructor runs no setup, so mContext, mPrefs and the listener list stay null until a
	 * subclass sets mContext and calls init.
	 */
	protected BasePrefsHelperMultiProcess(){
	}

	public BasePrefsHelperMultiProcess(Context context) {
		mContext = context.getApplicationContext();
		init();
	}
	
	protected void init() {

		// The thread must start first because mAsyncHandler is used just below. Registration runs
		// later on that thread, so changes made right after init may arrive before the listener is
		// registered.
		startThreads();
		mPrefs = new TrayPreferencesImpl(mContext, getSharedPreferencesName(), 1);
		mPrefsListeners = new WeakArrayList<PrefsListener>();
		mAsyncHandler.post(new Runnable() {

			@Override
			public void run() {
				mPrefs.registerOnTrayPreferenceChangeListener(BasePrefsHelperMultiProcess.this);
			}
		});
	}

	public void initialize() {
	}
	protected Context getContext(){
	    return mContext;
    }
	protected void setPrefType(String key, Integer type){
		mPrefKeys.put(key,type);
	}

	/**
	 * Reads the key from the given SharedPreferences with a default of false, 0, 0.0f, 0 or ""
	 * depending on its type, then writes it through the matching put so an unchanged value is not
	 * rewritten. A stored value of another type makes the typed getter throw, and that exception
	 * is logged.
	 */
	public void importPref(String key,SharedPreferences sharedPrefs){
		try {
			if (!mPrefKeys.containsKey(key)) {
				LogHelper.log(TAG, "Key not found : " + key);
			} else {
				int type = mPrefKeys.get(key);
				if (type == TYPE_BOOLEAN) {
					put(key, sharedPrefs.getBoolean(key, false));
				} else if (type == TYPE_INT) {
					put(key, sharedPrefs.getInt(key, 0));
				} else if (type == TYPE_FLOAT) {
					put(key, sharedPrefs.getFloat(key, 0.0f));
				} else if (type == TYPE_LONG) {
					put(key, sharedPrefs.getLong(key, 0));
				} else if  (type == TYPE_STRING) {
					put(key, sharedPrefs.getString(key, ""));
				}
				else {
					// Only a type code outside the five known codes reaches this branch, and the
					// catch below logs it.
					throw new Exception("Unknown oref type");
				}
			}
		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}

	/**
	 * Copies every Tray entry whose key has a registered type into the given SharedPreferences. A
	 * new editor is opened and committed for each entry, so an entry with an unknown key still
	 * commits an empty edit.
	 */
	public void exportPrefs(SharedPreferences sharedPrefs){
		try {
			SharedPreferences.Editor editor;
			Collection<TrayItem> allEntries = mPrefs.getAll();
			for (TrayItem entry : allEntries) {

				editor = sharedPrefs.edit();
				if (!mPrefKeys.containsKey(entry.key())) {
					LogHelper.log(TAG, "Key not found : " + entry.key());
				} else {
					int type = mPrefKeys.get(entry.key());
					if (type == TYPE_BOOLEAN) {
						boolean val = mPrefs.getBoolean(entry.key());
						editor.putBoolean(entry.key(), val);
					} else if (type == TYPE_INT) {
						int val = mPrefs.getInt(entry.key());
						editor.putInt(entry.key(), val);
					} else if (type == TYPE_FLOAT) {
						float val = mPrefs.getFloat(entry.key());
						editor.putFloat(entry.key(), val);
					} else if (type == TYPE_LONG) {
						long val = mPrefs.getLong(entry.key());
						editor.putLong(entry.key(), val);
					} else if (type == TYPE_STRING) {
						String val = mPrefs.getString(entry.key());
						editor.putString(entry.key(), val);
					}
				}
				editor.commit();
			}
		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}

	/**
	 * Appends a space and markWord to each entry whose value is in proItems, leaving the values
	 * unchanged. For example, entries [A, B], values [a, b], proItems [b] and markWord "(PRO)"
	 * give [A, B (PRO)]. entries must be at least as long as values.
	 */
	public static void markItemsAsPro(ListPreference listPref,
										String[] entries, String[] values, List<String> proItems, String markWord) {

		List<String> entriesList = new ArrayList<String>(Arrays.asList(entries));
		List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
		String value;
		String entry;
		valuesList.iterator();
		for (int i = 0; i < valuesList.size(); i++) {
			value = valuesList.get(i);
			entry = entriesList.get(i);
			if (proItems.contains(value)) {
				entriesList.set(i, entry + " " + markWord);
			}
		}

		listPref.setEntries(entriesList.toArray(new String[0]));
		listPref.setEntryValues(valuesList.toArray(new String[0]));

	}
	/**
	 * Removes each value that appears in removeItems, along with the entry at the same position.
	 * The entry's index is found before it.remove(), while both lists are still aligned. For
	 * example, values [a, b, c] with removeItems [b] drop index 1 from both lists.
	 */
	public static void removeListPrefItems(ListPreference listPref,
										   String[] entries, String[] values, List<String> removeItems) {

		List<String> entriesList = new ArrayList<String>(Arrays.asList(entries));
		List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
		String value;
		for (Iterator<String> it = valuesList.iterator(); it.hasNext(); ) {
			value = it.next();
			if (removeItems.contains(value)) {
				entriesList.remove(valuesList.indexOf(value));
				it.remove();
			}
		}

		listPref.setEntries(entriesList.toArray(new String[0]));
		listPref.setEntryValues(valuesList.toArray(new String[0]));

	}



	/**
	 * Imports every key from the Android SharedPreferences file that has the same name as the Tray
	 * module. Keys not registered with setPrefType are only logged, and the old file is left as it
	 * is.
	 */
	public void migrate(){
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);

		Map<String, ?> allPrefs = sharedPrefs.getAll();
		Set<String> keys = allPrefs.keySet();
		for (String key : keys) {
			LogHelper.log(TAG, key);
			importPref(key, sharedPrefs);
		}
	}

	
	protected abstract String getSharedPreferencesName();

	 public TrayPreferences getSharedPreferences() {
		 return mPrefs;
	 }

	 /**
	  * Two-part keys are stored as "tag:subTag". For example, put("volume", "alarm", 5) writes the
	  * key "volume:alarm".
	  */
	 public boolean contains(String tag, String subTag) {
	 	return mPrefs.contains(tag + ":" + subTag);
	 }
	 public boolean contains(String tag) {
	 	return mPrefs.contains(tag);
	 }

	 public int getInt(String tag, int defval) {
	 	return mPrefs.getInt(tag,defval);
	 }
	 /**
	  * The default passed to getInt does not matter here because it is only read once contains is
	  * true, so a value is written only when it is missing or different.
	  */
	 public void put(String tag, int val) {
		 // no need to waste space, just put if different or missing
		 if (!contains(tag) || getInt(tag,0) != val) {
			 mPrefs.put(tag, val);
		 }
	 }

	 public int getInt(String tag, String subTag, int defval) {
	 	return mPrefs.getInt(tag+":"+subTag,defval);
	 }

	 public void put(String tag, String subTag, int val) {
		 String fullTag = tag + ":" + subTag;

		 // no need to waste space, just put if different or missing
		 if (!contains(fullTag) || getInt(fullTag,0) != val) {
			 mPrefs.put(fullTag, val);
		 }
	 }

	 public long getLong(String tag, long defval) {
	 	return mPrefs.getLong(tag,defval);
	 }

	 public void put(String tag, long val) {

		 // no need to waste space, just put if different or missing
		 if (!contains(tag) || getLong(tag,0l) != val) {
			 mPrefs.put(tag, val);
		 }
	 }

	 public float getFloat(String tag, float defval) {
	 	return mPrefs.getFloat(tag,defval);
	 }

	 public void put(String tag, float val) {

		 // no need to waste space, just put if different or missing
		 if (!contains(tag) || getFloat(tag,0.0f) != val) {
			 mPrefs.put(tag, val);
		 }
	 }

	 public float getFloat(String tag, String subTag, float defval) {
	 	return mPrefs.getFloat(tag+":"+subTag,defval);
	 }

	 public void put(String tag, String subTag, float val) {

		 String fullTag = tag+":"+subTag;
		 // no need to waste space, just put if different or missing
		 if (!contains(fullTag) || getFloat(fullTag,0.0f) != val) {
			 mPrefs.put(fullTag, val);
		 }
	 }

	public boolean getBoolean(String tag, boolean defval) {
		return mPrefs.getBoolean(tag,defval);
	}

	public void put(String tag, boolean val) {

		// no need to waste space, just put if different or missing
		if (!contains(tag) || getBoolean(tag,false) != val) {
			mPrefs.put(tag, val);
		}
	}

	public boolean getBoolean(String tag, String subTag, boolean defval) {
		return mPrefs.getBoolean(tag+":"+subTag,defval);
	}

	public void put(String tag, String subTag, boolean val) {

		String fullTag = tag+":"+subTag;
		// no need to waste space, just put if different or missing
		if (!contains(fullTag) || getBoolean(fullTag,false) != val) {
			mPrefs.put(fullTag, val);
		}
	}

	public String getString(String tag, String defval) {
		return mPrefs.getString(tag,defval);
	}

	public void put(String tag, String val) {
		// no need to waste space, just put if different or missing
		if (!contains(tag) || getString(tag,"") == null ||
				(getString(tag,"") != null && !getString(tag,"").equals(val)) ) {
			mPrefs.put(tag, val);
		}
	}

	public String getString(String tag, String subTag, String defval) {
		return mPrefs.getString(tag+":"+subTag,defval);
	}

	public void put(String tag, String subTag, String val) {

		String fullTag = tag+":"+subTag;
		// no need to waste space, just put if different or missing
		if (!contains(fullTag) || getString(fullTag,"") == null ||
				(getString(fullTag, "") != null && !getString(fullTag, "").equals(val))) {
			mPrefs.put(fullTag, val);
		}
	}

	@Override
	public String toString(){
		String output = "Shared preferences ("+getSharedPreferencesName()+")\n";
		Collection<TrayItem> allEntries = mPrefs.getAll();
		for (TrayItem entry:allEntries) {
			String pVal = entry.value();
			output +=entry.key()+ " : "+pVal+"\n";
		}
		return output;
	}

	/**
	 * Sets the listener and calls it once at once with the current value, so its side effects
	 * apply before any change. The value is read from the default SharedPreferences, not from
	 * Tray. Defaults are 0 for seek bars, true for checkboxes and switches, and "" for other
	 * preferences.
	 */
	public void bindPreferenceToChangeListener(Preference pref, Preference.OnPreferenceChangeListener listener) {
		pref.setOnPreferenceChangeListener(listener);

		if (pref instanceof SeekBarPreference) {
			
			int val = PreferenceManager
					.getDefaultSharedPreferences(pref.getContext()).getInt(pref.getKey(), 0);
			listener.onPreferenceChange(pref, val);
		}
		else if (pref instanceof CheckBoxPreference || pref instanceof SwitchPreference) {
			
			boolean val = PreferenceManager
					.getDefaultSharedPreferences(pref.getContext()).getBoolean(pref.getKey(),true);
			listener.onPreferenceChange(pref, val);
		}
		else  {
			
			String val = PreferenceManager
					.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(),"");
			listener.onPreferenceChange(pref, val);
		}
	}
	
	/**
	 * Reads the value from Tray and turns it into a summary. Edit texts show the raw text, lists
	 * show the label of the matching entry or null when none matches, seek bars show "value/max"
	 * such as "3/10", and checkboxes and switches show the yes or no string. Other preference
	 * types are left unchanged, and the method always returns true.
	 */
	public boolean updatePreferenceSummary(Context ctx, Preference pref, String key) {
		
		if (pref instanceof EditTextPreference) {
			String val = mPrefs.getString(key, "");
			((EditTextPreference)pref).setSummary(val);
		}
		else if (pref instanceof ListPreference || pref instanceof CustomListPreference) {

			String val = mPrefs.getString(key, "");
			ListPreference listPref = ((ListPreference)pref);
			int index = listPref.findIndexOfValue(val);
			String summary = index >= 0 ? (String) listPref.getEntries()[index] : null;
			listPref.setSummary(summary);
		}
		else if (pref instanceof SeekBarPreference) {
			int val = mPrefs.getInt(key, 0);
			SeekBarPreference seekPref = (SeekBarPreference)pref;
			String summary =  "/"+seekPref.getMaxValue()+"";
			summary =  val + summary;
			seekPref.setSummary(summary);
		}
		else if (pref instanceof CheckBoxPreference || pref instanceof SwitchPreference) {
			boolean val = mPrefs.getBoolean(key, false);
			
			String summary;
			if (val) {
				summary = ResHelper.getResString(ctx, R.string.yes);
			}
			else{
				summary = ResHelper.getResString(ctx, R.string.no);
			}
			pref.setSummary(summary);
		} 
		return true;
	}
	
	/**
	 * Hook run from TrayPreferencesImpl.onCreate after Tray's own onCreate. Here it does nothing.
	 */
	protected void onCreate(final int initialVersion) {
	}
	
	private void startThreads() {
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler = new Handler(mThread.getLooper());
	}

	public void addPrefsListener(PrefsListener listener){
		// addUnique is used so that adding the same listener twice does not register it twice.
		mPrefsListeners.addUnique(listener);
	}
	public void removePrefsListener(PrefsListener listener){
		mPrefsListeners.remove(listener);
	}
	/**
	 * Calls each listener on the calling thread, which for Tray changes is the thread that
	 * delivers the callback.
	 */
	public void notifyListeners(String key) {
		for (PrefsListener listener:mPrefsListeners){
			LogHelper.log(TAG, "key "+key+ " listener "+listener);
			listener.onPrefChanged(key);
		}
	}

	@Override
	public void onTrayPreferenceChanged(Collection<TrayItem> items) {

		// Only the first changed item's key is passed on, so other items in the same batch are not
		// reported, and an empty batch notifies no one.
		if (items.iterator().hasNext()
				){
			notifyListeners(items.iterator().next().key());
		}
	}


	/**
	 * An inner class, so that Tray's onCreate can reach the outer helper's onCreate hook.
	 */
	class TrayPreferencesImpl extends net.grandcentrix.tray.TrayPreferences{
		public TrayPreferencesImpl(Context context, String module, int version) {
			super(context, module, version);
		}

		public TrayPreferencesImpl(Context context, String module, int version, TrayStorage.Type type) {
			super(context, module, version, type);
		}

		@Override
		protected void onCreate(final int initialVersion) {
			super.onCreate(initialVersion);
			BasePrefsHelperMultiProcess.this.onCreate(initialVersion);
		}
	}

}
