/*
 * Robolectric tests of app start-up. The launcher intent on SplashActivity must lead to
 * MainActivity, with the folder tree stored in the database when online and none stored when
 * offline, and a book link must reach DeeplinkActivity. Each test waits with Waits.until while the
 * asynchronous work is delivered on the main looper. It then checks views, the Room database
 * through Waits.db, and private static fields of YandexMetrica read by reflection.
 */
package ru.synovia.urait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import com.yandex.metrica.YandexMetrica;

import ru.synovia.urait.fragment.MyBookFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsTheFolderTreeAndOpensMyBooks() throws Exception {
        // setup() takes the splash through create, start and resume, which sets its loading going;
        // the launcher action and category match how the system would open it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The splash moves on asynchronously, so the looper is pumped until it has asked to start
        // a next activity; peek leaves that intent queued for the get that follows.
        Waits.until("MainActivity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));
        // Three folders with parent 0 are expected to have been stored; the query runs on a worker
        // thread through Waits.db.
        assertEquals(3, (int) Waits.db(db -> db.getFolderDao().getFolders(0).size()));

        // Robolectric only records started activities, so MainActivity is built by hand from the
        // captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Waits.until("My books", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyBookFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        // Calligraphy's default font reaches the views the screens inflate
        android.graphics.Typeface font = ((android.widget.TextView) main.findViewById(R.id.message)).getTypeface();
        // The shadow typeface keeps the asset path it was made from, and only the end of that path
        // is compared.
        assertTrue(shadowOf(font).getFontDescription().getFamilyName().endsWith("Roboto-Regular.ttf"));
        // the analytics profile is this install's, under its device id
        Field profileId = YandexMetrica.class.getDeclaredField("userProfileId");
        profileId.setAccessible(true);
        // device-1 is the ANDROID_ID that TestMyApp writes into secure settings before the app's
        // onCreate runs.
        assertEquals("device-1", profileId.get(null));
    }

    @Test
    public void offlineTheSplashGoesOnWithTheStoredTree() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tree cannot be fetched, yet the splash must still go on to
        // MainActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Waits.until("MainActivity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // Zero folders, since nothing was fetched and TestMyApp resets the app's database field
        // for each test's application.
        assertEquals(0, (int) Waits.db(db -> db.getFolderDao().getFolders(0).size()));
    }

    @Test
    public void twoLinksReachTheOneLinkScreenAndBothOpensAreReported() throws Exception {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/book/b101"));
        Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/book/b102"));
        // Resolving the link through the package manager tests the manifest's intent filter and
        // launch mode, not only the activity's code.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(first, 0).activityInfo;
        assertEquals(DeeplinkActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode);
        Field reported = YandexMetrica.class.getDeclaredField("appOpens");
        reported.setAccessible(true);
        List<?> opens = (List<?>) reported.get(null);
        // appOpens is static and can still hold entries from earlier tests, so only what is added
        // after this size is compared.
        int before = opens.size();

        ActivityController<DeeplinkActivity> shown = Robolectric.buildActivity(DeeplinkActivity.class, first).setup();
        // as singleTop and on top, the activity is handed the second link
        shown.newIntent(second);
        // Both links must be reported in order: the one from onCreate, then the one from
        // onNewIntent.
        assertEquals(Arrays.asList(first.getDataString(), second.getDataString()), opens.subList(before, opens.size()));
    }
}
