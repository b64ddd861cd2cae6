/*
 * Holds the app's settings in one preferences store shared across processes, normally reached
 * through the lazily built instance from i. The constructor pairs every key with a value type,
 * onCreate runs migrate after the base handling for the old version, and loadDefaultPrefs writes a
 * full set of starting values. Widget and sensor positions are derived from the screen size and
 * dimension resources. Each getter reads one key with its own fallback; positions are kept as
 * Point2 text, and the first-time flag as an int marker.
 */
package com.privenex.fingerprintscroll.prefs;

import android.content.Context;
import android.graphics.Point;

import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.taflib.types.Size;

import java.util.Arrays;

/**
 * Typed accessors over one multi-process preferences file named by SHARED_PREFERENCES_NAME. Each
 * key's type is registered in the constructor, and getters fall back to the defaults that
 * loadDefaultPrefs writes.
 */
public class SettingsHelper extends BasePrefsHelperMultiProcess {
    public static String TAG = SettingsHelper.class.getSimpleName();


    /**
     * Name of the preferences store, returned by getSharedPreferencesName.
     */
    public static String SHARED_PREFERENCES_NAME = "prefs";

    public static String KEY_PREF_FIRST_TIME = "prefFirstTime";
    public static String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    public static String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    public static String KEY_PREF_VERSION_CODE = "prefVersionCode";
    public static String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";
    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";
    public static String KEY_PREF_INITIAL_APPS_ADDED = "prefInitialAppsAdded";

    // General
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";

    // UI
    public static String KEY_PREF_THEME = "prefTheme";

    // FPS
    public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";
    public static String KEY_PREF_REVERSE_SCROLL_DIRECTION = "prefReverseScrollDirection";
    public static String KEY_PREF_SCROLL_TIMEOUT = "prefScrollTimeout";

    // Paging
    public static String KEY_PREF_ENABLE_PAGING = "prefEnablePaging";
    public static String KEY_PREF_PAGING_SIZE = "prefPagingSize";
    public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";
    public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";

    // Floating Widget
    public static String KEY_PREF_PAUSE_WIDGET_POS = "prefWidgetPos";
    public static String KEY_PREF_WIDGET_TRANSPARENCY = "prefWidgetTransparency";
	public	static String KEY_PREF_WIDGET_BACKGROUND_COLOR = "prefWidgetBackgroundColor";
    public static String KEY_PREF_SHOW_VIRTUAL_SENSOR = "prefShowVirtualSensor";
    public static String KEY_PREF_VIRTUAL_SENSOR_POS = "prefVirtualSensorPos";
    public static String KEY_PREF_MINIMIZE_SENSOR_AFTER_GESTURE = "prefMinimizeSensorAfterGesture";
    public static String KEY_PREF_PAGING_SPEED = "prefPagingSpeed";
    public static String KEY_PREF_VIRTUAL_SENSOR_PINNED = "prefVirtualSensorPinned";

    /**
     * Lazily builds one shared instance under the class lock; only the Context from the first call
     * is used, and later arguments are ignored.
     */
    public static synchronized SettingsHelper i(Context c){
        if(sInstance == null)
            sInstance = new SettingsHelper(c);
        return sInstance;
    }

    private static SettingsHelper sInstance;

    /**
     * Marker stored under KEY_PREF_FIRST_TIME once first-run setup is done; setFirstTime writes 0
     * for true and this value for false, so any other stored int, or no value at all, reads as
     * first time.
     */
    int NOT_FIRST_TIME_SIGNATURE = 777;
    /**
     * Every key constant above is paired with a value type through setPrefType, and this runs
     * before any get or put on the new instance.
     */
    public SettingsHelper(Context c) {
        super(c);
        
        setPrefType(KEY_PREF_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_APP_UPGRADED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_UI_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VERSION_CODE, TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, TYPE_BOOLEAN);

        setPrefType(KEY_PREF_LANGUAGE, TYPE_STRING);
        setPrefType(KEY_PREF_AUTOSTART_SERVER_ONBOOT, TYPE_BOOLEAN);
        
        setPrefType(KEY_PREF_THEME, TYPE_STRING);

        setPrefType(KEY_PREF_PAGING_SPEED, TYPE_INT);

        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_INITIAL_APPS_ADDED, TYPE_BOOLEAN);


        setPrefType(KEY_PREF_SCROLL_SPEED, TYPE_INT);
        setPrefType(KEY_PREF_REVERSE_SCROLL_DIRECTION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SCROLL_TIMEOUT, TYPE_INT);

        setPrefType(KEY_PREF_PAGING_SIZE, TYPE_STRING);
        setPrefType(KEY_PREF_PAGING_DELAY, TYPE_INT);
        setPrefType(KEY_PREF_INFINITE_PAGING, TYPE_BOOLEAN);

        setPrefType(KEY_PREF_SHOW_VIRTUAL_SENSOR, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_PAUSE_WIDGET_POS, TYPE_STRING);
        setPrefType(KEY_PREF_WIDGET_TRANSPARENCY, TYPE_INT);
		setPrefType(KEY_PREF_WIDGET_BACKGROUND_COLOR, TYPE_INT);

        setPrefType(KEY_PREF_ENABLE_PAGING, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VIRTUAL_SENSOR_POS, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_MINIMIZE_SENSOR_AFTER_GESTURE, TYPE_BOOLEAN);

        setPrefType(KEY_PREF_VIRTUAL_SENSOR_PINNED, TYPE_BOOLEAN);
    }


    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    @Override
    protected void onCreate(int oldVersion) {
        super.onCreate(oldVersion);

        // Any exception from migrate is logged and dropped, so onCreate still returns normally
        // after a failed migration.
        try {
            migrate();
        }catch (Exception e){
            LogHelper.logx(e);
        }

    }

    /**
     * Overwrites each setting it touches and marks first-run setup done through
     * setFirstTime(false); the keys for first server start, UI first time, upgrade, initial apps
     * and consumed actions are left as they are.
     */
    public void loadDefaultPrefs(){

        LogHelper.log(TAG, "loadDefaultPrefs");
        // Screen size is read once and drives both on-screen positions set below.
        Size screenSize = DisplayHelper.getScreenSize(mContext);

        setFirstTime(false);

        setVersionCode(AppHelper.getVersionCode(mContext));

        setLanguage(getDefaultLanguage());
        setTheme(ThemeValues.LIGHT);
        setAutostartServerOnBoot(false);

        setPagingDelay(DefaultPrefs.PAGING_DELAY);
        setPagingSize(DefaultPrefs.PAGING_SIZE);

        setReverseScrollDirection(false);
        setScrollSpeed(DefaultPrefs.SCROLL_SPEED);
        setInfinitePaging(false);
        setScrollTimeout(DefaultPrefs.SCROLL_TIMEOUT);
        setEnablePaging(false);


        // Widget
        setWidgetTransparency(DefaultPrefs.WIDGET_TRANSPARENCY);
        setWidgetBackgroundColor(DefaultPrefs.WIDGET_BACKGROUND_COLOR);

		int vsWidth = (int) getContext().getResources().getDimension(R.dimen.widget_virtualSensor_width);
        // Puts the sensor 1.1 sensor widths in from the right edge at half the screen height: on a
        // 1080x1920 screen with a 100 px sensor width, x = 1080 - 110 = 970 and y = 960.
        int sensorX = (int) (screenSize.width -  (1.1f * vsWidth));

        setVirtualSensorPos(new Point(sensorX, screenSize.height / 2));
	
		setMinimizeSensorAfterGesture(true);
        setShowVirtualSensor(false);
        int vsHeight = (int) getContext().getResources().getDimension(R.dimen.widget_virtualSensor_height);
        int buttonSize = (int)getContext().getResources().getDimension(R.dimen.widget_button_size);

        // Puts the widget 1.3 button sizes in from the right edge; with a 1080x1920 screen, a 100
        // px button and a 200 px sensor height, x = 1080 - 130 = 950 and y = 960 + 100 - 65 = 995,
        // with the int cast truncating any fraction.
        int pox =  (int) (screenSize.width -  (1.3f * buttonSize));
        int poy = (int) (screenSize.height / 2 +  (vsHeight/2) - (1.3f * buttonSize)/2);
        setWidgetPos(new Point(pox, poy));

        setPagingSpeed(DefaultPrefs.PAGING_SPEED);
        setVirtualSensorPinned(false);
    }

    /**
     * Keeps the device language from AppHelper only when it is one of the prefLanguageValues
     * entries; any language missing from that array gives "en".
     */
    public String getDefaultLanguage() {
        String defaultLanguage = AppHelper.getLanguage();
        String[] languages = mContext.getResources().getStringArray(R.array.prefLanguageValues);
        if (!Arrays.asList(languages).contains(defaultLanguage)) {
            defaultLanguage = "en";
        }

        return defaultLanguage;
    }

	/**
	 * Defaults to true here and in loadDefaultPrefs, while most boolean settings in this class
	 * default to false.
	 */
	public boolean getMinimizeSensorAfterGesture(){
       return getBoolean(KEY_PREF_MINIMIZE_SENSOR_AFTER_GESTURE, true);
    }

    public void setMinimizeSensorAfterGesture(boolean on){
        put(KEY_PREF_MINIMIZE_SENSOR_AFTER_GESTURE, on);
    }

    public boolean getShowVirtualSensor(){
        return getBoolean(KEY_PREF_SHOW_VIRTUAL_SENSOR, false);
    }

    public void setShowVirtualSensor(boolean on){
        put(KEY_PREF_SHOW_VIRTUAL_SENSOR, on);
    }

    /**
     * Fallback matches the DefaultPrefs value that loadDefaultPrefs also writes, so an unset key
     * and a reset key read the same.
     */
    public int getWidgetBackgroundColor(){
        return getInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, DefaultPrefs.WIDGET_BACKGROUND_COLOR);
    }

    public void setWidgetBackgroundColor(int val){
        put(KEY_PREF_WIDGET_BACKGROUND_COLOR, val);
    }

    public int getWidgetTransparency(){
        return getInt(KEY_PREF_WIDGET_TRANSPARENCY, DefaultPrefs.WIDGET_TRANSPARENCY);
    }

    public void setWidgetTransparency(int val){
        put(KEY_PREF_WIDGET_TRANSPARENCY, val);
    }

    /**
     * The fallback is DefaultPrefs.WIDGET_POS rendered by Point.toString, and the text read back
     * is parsed by Point2.fromString and turned into an Android Point. When fromString returns
     * null, the result is (0, 0), not the default position.
     */
    public Point getWidgetPos()
    {
        String defVal = (new Point(DefaultPrefs.WIDGET_POS)).toString();
        String strPos = getString(KEY_PREF_PAUSE_WIDGET_POS, defVal);
        Point2 tafPoint = Point2.fromString(strPos);
        if(tafPoint == null)
            tafPoint = new Point2(0,0);
        return new Point(tafPoint.x, tafPoint.y);
    }

    /**
     * Converts through Point2 so the stored text is written by the same type whose fromString
     * reads it in the getter.
     */
    public void setWidgetPos(Point pos){
        Point2 tafPos = new Point2(pos);
        String strVal = tafPos.toString();
        put(KEY_PREF_PAUSE_WIDGET_POS, strVal);
    }

    /**
     * Same stored-text scheme and (0, 0) fallback as getWidgetPos, using
     * DefaultPrefs.VIRTUAL_SENSOR_POS when nothing is stored.
     */
    public Point getVirtualSensorPos()
    {

        String defVal = (new Point(DefaultPrefs.VIRTUAL_SENSOR_POS)).toString();
        String strPos = getString(KEY_PREF_VIRTUAL_SENSOR_POS, defVal);
        Point2 tafPoint = Point2.fromString(strPos);
        if(tafPoint == null)
            tafPoint = new Point2(0,0);
        return new Point(tafPoint.x, tafPoint.y);
    }

    public void setVirtualSensorPos(Point pos){
        Point2 tafPos = new Point2(pos);
        String strVal = tafPos.toString();
        put(KEY_PREF_VIRTUAL_SENSOR_POS, strVal);
    }

    public boolean getEnablePaging(){
        return getBoolean(KEY_PREF_ENABLE_PAGING, false);
    }

    public void setEnablePaging(boolean on){
        put(KEY_PREF_ENABLE_PAGING, on);
    }

    public int getScrollTimeout(){
        return getInt(KEY_PREF_SCROLL_TIMEOUT, DefaultPrefs.SCROLL_TIMEOUT);
    }

    /**
     * The unit is seconds. The default of 0 comes from loadDefaultPrefs and the getter.
     */
    public void setScrollTimeout(int seconds){
        put(KEY_PREF_SCROLL_TIMEOUT, seconds);
    }


    public boolean getVirtualSensorPinned(){
        return getBoolean(KEY_PREF_VIRTUAL_SENSOR_PINNED, false);
    }

    public void setVirtualSensorPinned(boolean on){
        put(KEY_PREF_VIRTUAL_SENSOR_PINNED, on);
    }

    public boolean getInfinitePaging(){
        return getBoolean(KEY_PREF_INFINITE_PAGING, false);
    }

    public void setInfinitePaging(boolean on){
        put(KEY_PREF_INFINITE_PAGING, on);
    }

    public boolean getInitialAppsAdded(){
        return getBoolean(KEY_PREF_INITIAL_APPS_ADDED, false);
    }

    public void setInitialAppsAdded(boolean on){
        put(KEY_PREF_INITIAL_APPS_ADDED, on);
    }


    public int getPagingDelay(){
        return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
    }

    public void setPagingDelay(int delaySeconds){
        put(KEY_PREF_PAGING_DELAY, delaySeconds);
    }


    /**
     * Falls back to DefaultPrefs.PAGING_SIZE, the same string loadDefaultPrefs writes.
     */
    public String getPagingSize(){
        return getString(KEY_PREF_PAGING_SIZE, DefaultPrefs.PAGING_SIZE);
    }

    /**
     * Kept as one of the PagingSizeValues strings, matching its TYPE_STRING registration.
     */
    public void setPagingSize(String size){
        put(KEY_PREF_PAGING_SIZE, size);
    }


    public boolean getReverseScrollDirection(){
        return getBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, false);
    }

    public void setReverseScrollDirection(boolean reverse){
        put(KEY_PREF_REVERSE_SCROLL_DIRECTION, reverse);
    }


    public int getScrollSpeed(){
        return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
    }

    public void setScrollSpeed(int speed){
        put(KEY_PREF_SCROLL_SPEED, speed);
    }

    public int getPagingSpeed(){
        return getInt(KEY_PREF_PAGING_SPEED, DefaultPrefs.PAGING_SPEED);
    }

    public void setPagingSpeed(int speed){
        put(KEY_PREF_PAGING_SPEED, speed);
    }


    /**
     * Defaults to true, so it reads as a first start until setFirstTimeStart(false) is called;
     * loadDefaultPrefs never resets it.
     */
    public boolean getFirstTimeStart(){
        return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true);
    }

    public void setFirstTimeStart(boolean on){
        put(KEY_PREF_FIRST_TIME_START_SERVER, on);
    }

    public boolean getAutostartServerOnBoot(){
        return getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, false);
    }

    public void setAutostartServerOnBoot(boolean on){
        put(KEY_PREF_AUTOSTART_SERVER_ONBOOT, on);
    }

    /**
     * Reads 0 when no version is stored; loadDefaultPrefs replaces it with the installed app's
     * version code.
     */
    public int getVersionCode(){
        return getInt(KEY_PREF_VERSION_CODE, 0);
    }

    public void setVersionCode(int code){
        put(KEY_PREF_VERSION_CODE, code);
    }

    public boolean getUiFirstTime(){
        return getBoolean(KEY_PREF_UI_FIRST_TIME, true);
    }

    public void setUiFirstTime(boolean firstTime){
        put(KEY_PREF_UI_FIRST_TIME, firstTime);
    }

    public boolean getIsAppUpgraded(){
        return getBoolean(KEY_PREF_APP_UPGRADED, false);
    }

    public void setIsAppUpgraded(boolean code){
        put(KEY_PREF_APP_UPGRADED, code);
    }


    /**
     * True unless the stored int equals NOT_FIRST_TIME_SIGNATURE; a missing key reads as 0, so a
     * fresh store reports true.
     */
    public  boolean getFirstTime(){
        return getInt(KEY_PREF_FIRST_TIME, 0)!=NOT_FIRST_TIME_SIGNATURE ;
    }

    /**
     * Writes 0 for true and the 777 marker for false, so reading back with getFirstTime returns
     * the value written.
     */
    public void setFirstTime(boolean firstTime){
        put(KEY_PREF_FIRST_TIME, firstTime ? 0:NOT_FIRST_TIME_SIGNATURE);
    }

    /**
     * The position, turned into decimal text, is passed with the key to the base getBoolean
     * overload; a position never set reads false.
     */
    public boolean getActionConsumed(int pos){
        return getBoolean(pos+"", KEY_PREF_ACTION_CONSUMED, false);
    }
    public void setActionConsumed(int pos, boolean val){
        put(pos+"", KEY_PREF_ACTION_CONSUMED, val);
    }

    /**
     * An unstored theme reads as ThemeValues.LIGHT, the same value loadDefaultPrefs writes.
     */
    public  String getTheme(){return getString(KEY_PREF_THEME, ThemeValues.LIGHT);}
    public void setTheme(String mode){put(KEY_PREF_THEME, mode);}

    /**
     * Unlike getDefaultLanguage, the fallback here is AppHelper's language as is, not checked
     * against prefLanguageValues.
     */
    public  String getLanguage(){
        return getString(KEY_PREF_LANGUAGE, AppHelper.getLanguage());
    }

    public void setLanguage(String language){
        put(KEY_PREF_LANGUAGE, language);
    }
}
