package ru.synovia.urait.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. The layout from setLAYOUT_ID() is inflated into rootView, then
 * firstInitView() runs, before onResume. A progress layer lies over rootView. Both are made once
 * per screen: coming back from the back stack shows the same view again, with what it held.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected int LAYOUT_ID;
    protected Activity mActivity;
    protected ActionBar actionBar;
    private View progressLayout;
    private View frameView;

    public abstract void firstInitView();

    public abstract int setLAYOUT_ID();

    /**
     * A string resource for the action bar title; 0 leaves the title as it is.
     */
    public abstract int setTitle();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (frameView != null) {
            if (frameView.getParent() != null)
                ((ViewGroup) frameView.getParent()).removeView(frameView);
            return frameView;
        }
        LAYOUT_ID = setLAYOUT_ID();
        FrameLayout frame = new FrameLayout(inflater.getContext());
        rootView = inflater.inflate(LAYOUT_ID, frame, false);
        frame.addView(rootView);
        FrameLayout progress = new FrameLayout(inflater.getContext());
        progress.setClickable(true);
        ProgressBar bar = new ProgressBar(inflater.getContext());
        progress.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress.setVisibility(View.GONE);
        frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressLayout = progress;
        if (getActivity() instanceof AppCompatActivity)
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        firstInitView();
        frameView = frame;
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBar != null) {
            actionBar.show();
            if (setTitle() != 0)
                actionBar.setTitle(setTitle());
            boolean canGoBack = getFragmentManager().getBackStackEntryCount() > 0;
            actionBar.setDisplayHomeAsUpEnabled(canGoBack);
        }
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void setTitle(String title) {
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    public void setProgressLayout(boolean show) {
        setProgressLayout(show, false, false);
    }

    /**
     * animate fades the layer in or out instead of switching it at once.
     */
    public void setProgressLayout(boolean show, boolean animate) {
        setProgressLayout(show, animate, false);
    }

    /**
     * overContent keeps the screen visible under the spinner; otherwise the layer covers it.
     */
    public void setProgressLayout(boolean show, boolean animate, boolean overContent) {
        if (progressLayout == null) return;
        progressLayout.setBackgroundColor(overContent ? Color.TRANSPARENT : Color.WHITE);
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (animate) {
            AlphaAnimation fade = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(300);
            progressLayout.startAnimation(fade);
        }
    }

    public void showSimpleError(String message) {
        showSimpleError(getContext(), message);
    }

    /**
     * A dialog on an activity that is still shown; otherwise, as on a detached screen, a toast.
     */
    public void showSimpleError(Context context, String message) {
        if (context == null) return;
        if (context instanceof Activity && !((Activity) context).isFinishing())
            SimpleAlertDialog.show(context, message, null);
        else
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void fadeInAnim(View view) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        view.startAnimation(fade);
    }

    /**
     * Called by the host when the screen's data may have changed; subclasses reload.
     */
    public void update() {
    }
}
