/*
 * Shows the app's name from its string resource and the build's version name after a label, on a
 * screen titled from title_about_app. BaseFragment calls firstInitView once, when this view is
 * first built.
 */
package ru.synovia.urait.fragment;

import android.widget.TextView;

import ru.synovia.urait.BuildConfig;
import ru.synovia.urait.R;
import ru.synovia.urait.core.BaseFragment;

/**
 * The app's name and version.
 */
public class AboutAppFragment extends BaseFragment {

    @Override
    public void firstInitView() {
        ((TextView) rootView.findViewById(R.id.txt_app_name)).setText(R.string.app_name);
        ((TextView) rootView.findViewById(R.id.txt_version)).setText("Версия " + BuildConfig.VERSION_NAME);
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_about_app;
    }

    @Override
    public int setTitle() {
        return R.string.title_about_app;
    }
}
