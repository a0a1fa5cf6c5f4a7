package ru.synovia.urait.core;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ru.synovia.urait.R;

/**
 * Base of the app's screens. Fragments are shown in R.id.fragment_container; the static flag keeps
 * a second "no internet" dialog from opening while one is shown.
 */
public class BaseActivity extends AppCompatActivity {
    public static boolean isAlertDialogInternetOff;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy applies its fonts through ViewPump, which needs the wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void newFragment(BaseFragment fragment, int tag, boolean addToBackStack) {
        newFragment(fragment, String.valueOf(tag), addToBackStack);
    }

    /**
     * Replaces the shown fragment. With addToBackStack the replaced one comes back on Back;
     * without it, it is gone.
     */
    public void newFragment(BaseFragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack)
            ft.addToBackStack(tag);
        ft.commit();
    }

    public void backFragmet() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        else
            finish();
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backFragmet();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
