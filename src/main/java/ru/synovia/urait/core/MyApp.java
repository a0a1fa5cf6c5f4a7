/*
 * Application subclass that sets up process-wide services at startup and sends analytics data as
 * the app moves between foreground and background. onCreate stores the singleton first, then
 * initializes Paper storage, crash reporting, Amplitude, the VK SDK, the default font through
 * ViewPump, AppMetrica with its push module and the Jivo chat widget, and sends a user profile. A
 * process lifecycle observer sends stats on every start and stop, and sends the profile again on
 * every start. Stats move between two Paper books: "stats" holds collected records and "statsSend"
 * holds one batch waiting for server confirmation. The Room database is built lazily behind getDB.
 */
package ru.synovia.urait.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.gallelio.model.StatsModel;
import com.jivosite.sdk.Jivo;
import com.jivosite.sdk.model.pojo.CustomData;
import com.jivosite.sdk.support.builders.ClientInfo;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;
import com.yandex.metrica.push.YandexMetricaPush;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.urait.R;
import ru.synovia.urait.api.StatsApi;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.model.StatsResultModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class MyApp extends MultiDexApplication {

    private static final String API_KEY = "YOUR_APPMETRICA_API_KEY";

    /**
     * Assigned at the start of onCreate; getDB() passes it to Room as the context, so database
     * access must not happen before onCreate runs.
     */
    private static MyApp instance;
    private static MyDatabase myDatabase;


    /**
     * Set to true by the ON_START handler of lifecycleObserver.
     */
    public boolean isForeground = false;


    public static MyApp get() {
        return instance;
    }

    /**
     * Builds the Room database on first call and returns the same object afterwards; synchronized
     * so two threads calling at once, such as two RoomThread workers, cannot each build their own
     * instance. The migrations carry an existing database from schema version 1 up to 5 step by
     * step.
     */
    public static synchronized MyDatabase getDB() {
        if (myDatabase == null) {
            myDatabase = Room.databaseBuilder(instance, MyDatabase.class, "populus-database")
                    .addMigrations(MyDatabase.MIGRATION_1_2)
                    .addMigrations(MyDatabase.MIGRATION_2_3)
                    .addMigrations(MyDatabase.MIGRATION_3_4)
                    .addMigrations(MyDatabase.MIGRATION_4_5)

                    .build();
            return myDatabase;
        } else {
            return myDatabase;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: getDB(), which RoomThread uses in sendProfileAttributes below, reads
        // this static field.
        instance = this;
        // Paper must be initialized before any book is read or written, and sendStats reads books
        // as soon as the lifecycle observer fires.
        Paper.init(getApplicationContext());
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build());


        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);

        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(this);


        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())).build());

        // The observer receives ON_START once the first activity starts, so sendStats and
        // sendProfileAttributes run again then, in addition to the call below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_KEY).withLogs().build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(this, config);
        // Automatic tracking of user activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            YandexMetrica.enableActivityAutoTracking(this);
        }
        // An IllegalStateException from push initialization is only printed, so the rest of
        // startup still runs.
        try {
            YandexMetricaPush.init(getApplicationContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Returns at once; the profile is built and reported on a background thread.
        sendProfileAttributes();
        initJivo();


    }

    /**
     * Registers the chat widget, then attaches client info and one custom data entry; any
     * exception while setting them is swallowed, so a failure here never stops onCreate.
     */
    private void initJivo() {
        Jivo.init(getApplicationContext(), "YOUR_JIVO_WIDGET_ID", "");
        ArrayList<CustomData> customData = new ArrayList<CustomData>();
        customData.add(new CustomData("Из приложения", "Из приложения", "", ""));
        try {
            ClientInfo clientInfo = new ClientInfo.Builder("", "", "", "Из приложения").build();
            Jivo.setClientInfo(clientInfo);
            Jivo.setCustomData(customData);
        } catch (Exception e) {
        }
    }

    //Send Profile Attributes
    private void sendProfileAttributes() {
        // Joins the stored first and last names with a space, e.g. "Anna" and "Ivanova" give "Anna
        // Ivanova"; if both are missing the value is just " ".
        final String both = Utils.getSharedPreferences(this).getString("first name", "") + " " + Utils.getSharedPreferences(this).getString("last name", "");
        Boolean notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // A one-element array, because the anonymous Task class can only capture effectively final
        // locals and still needs to change this flag.
        Boolean[] isSubscriptionEnabled = new Boolean[1];
        isSubscriptionEnabled[0] = false;
        final Boolean finalNotificationsEnabled = notificationsEnabled;
        new RoomThread<List<FoldersModel.FolderModel>>(new RoomThread.Task<List<FoldersModel.FolderModel>>() {
            @Override
            public List<FoldersModel.FolderModel> inBackground(MyDatabase database) {
                List<FoldersModel.FolderModel> folders = database.getFolderDao().getFolders(1);
                // The flag becomes true only when more than one folder comes back, e.g. two
                // folders give true and a single folder gives false.
                if (folders != null && folders.size() > 1)
                    isSubscriptionEnabled[0] = true;
                UserProfile profile = UserProfile.newBuilder()
                        .apply(Attribute.name().withValue(both))
                        .apply(Attribute.notificationsEnabled().withValue(finalNotificationsEnabled))
                        .apply(Attribute.customString("device_id").withValue(Settings.Secure.getString(getContentResolver(),
                                Settings.Secure.ANDROID_ID)))
                        .apply(Attribute.customString("device_name").withValue(Utils.getDeviceName()))
                        .apply(Attribute.customString("system_version").withValue(currentVersion()))
                        .apply(Attribute.customBoolean("subscription_enabled").withValue(isSubscriptionEnabled[0]))
                        .build();
                // The ANDROID_ID of the device is used as the profile ID, the same value sent as
                // the "device_id" attribute.
                YandexMetrica.setUserProfileID(Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                YandexMetrica.reportUserProfile(profile);
                return folders;

            }
        });
    }

    //Send stats
    public void sendStats() {
        // Falls back to an empty list when nothing is stored under "stats", so the loop simply
        // does nothing.
        List<StatsModel> models = Paper.book().read("stats", new ArrayList<StatsModel>());
        List<StatsModel> readyModels = new ArrayList<>();
        List<StatsModel> leftStatsModels = new ArrayList<>();
        for (StatsModel model : models) {
            // An incomplete record untouched for more than 5 * 60 * 1000 = 300000 ms (five
            // minutes) gets close type "timeout"; it is then sorted by whatever isComplite holds.
            if (!model.isComplite)
                if (new Date().getTime() - model.lastUpdate > 5 * 60 * 1000)
                    model.setClose_type("timeout");

            if (model.isComplite)
                readyModels.add(model);
            else leftStatsModels.add(model);
        }

        // A batch already in "statsSend" means an earlier send was never confirmed, so that batch
        // is resent and "stats" is left unchanged until it clears.
        if (Paper.book().read("statsSend", new ArrayList<StatsModel>()).size() > 0) {
            sendStats(Paper.book().read("statsSend", new ArrayList<StatsModel>()));
        } else {
            if (readyModels.size() > 0) {
                // The batch is saved before the request, so if sending fails it is still in
                // "statsSend" and the next call resends it.
                Paper.book().write("statsSend", readyModels);
                sendStats(readyModels);
            }

            // Leaves only the incomplete records in "stats"; the completed ones now live in
            // "statsSend".
            Paper.book().write("stats", leftStatsModels);
        }

    }

    private void sendStats(final List<StatsModel> models) {
        new StatsApi(getApplicationContext()).request(models)
                .setCallBackApi(new ICallBackTApi<StatsResultModel>() {
                    @Override
                    public void onComplete(StatsResultModel result, Context context) {
                        // Clearing "statsSend" on success lets the next sendStats call move a
                        // fresh batch of completed records.
                        Paper.book().write("statsSend", new ArrayList<StatsModel>());
                        int code = result.code;
                    }


                    // Nothing is cleared on failure, so the batch stays in "statsSend" for the
                    // next attempt.
                    @Override
                    public void onException(RequestException e, Context context) {

                    }
                }).run();
    }


    /**
     * Registered with ProcessLifecycleOwner, so these events describe the whole app, not a single
     * activity.
     */
    LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void ___________onMoveToBackground() {
            Log.d("___________onMoveToBackground");
            sendStats();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            Log.d("___________onMoveToForeground");
            isForeground = true;
            sendStats();
            sendProfileAttributes();
        }
    };

    /**
     * Shows a long toast whenever the VK access token is replaced by null.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                Toast.makeText(MyApp.this, "AccessToken invalidated", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Logs an Amplitude event with one string property; if putting the property fails, the event
     * is still logged without it.
     */
    public static void sendAnaliticsEvent(String eventName, String propertyName, String propertyValue) {
        Log.d("sendAnaliticsEvent", eventName, propertyName, propertyValue);
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(propertyName, propertyValue);
        } catch (JSONException ex) {
        }
        Amplitude.getInstance().logEvent(eventName, eventProperties);


    }

    public static String currentVersion() {
        // Keeps only the leading "major.minor" part of the release string, e.g. "8.1.0" becomes
        // 8.1; a string without a dot such as "10" does not match and is parsed whole as 10.0.
        double release = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        String codeName = "Unsupported";
        // Checked in ascending order, so each branch only needs its upper bound; 8.1 gives "Oreo
        // v8.1, API Level: " followed by SDK_INT, and 9.0 or higher stays "Unsupported".
        if (release >= 4.1 && release < 4.4)
            codeName = "Jelly Bean";
        else if (release < 5)
            codeName = "Kit Kat";
        else if (release < 6)
            codeName = "Lollipop";
        else if (release < 7)
            codeName = "Marshmallow";
        else if (release < 8)
            codeName = "Nougat";
        else if (release < 9)
            codeName = "Oreo";
        return codeName + " v" + release + ", API Level: " + Build.VERSION.SDK_INT;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Loads the secondary dex files before the base context is attached, so classes stored
        // there can be found during startup.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }
}
