/*
 * Binds the reader settings sheet's views to a Config that the constructor loads once through
 * AppUtil. The settings covered are font family, font size, day/sunrise/night mode, line spacing
 * and screen brightness. initViews finds the views, attaches the listeners and paints each control
 * from the loaded values. After that, every user change edits the same mConfig and saves the whole
 * object with AppUtil.saveConfig. Font, size, mode and spacing changes also post a
 * ReloadDataEvent(true) on the default EventBus. Brightness is applied directly to the activity
 * window's attributes and posts no event. The dialog view must contain the ids that inflateView
 * looks up.
 */
package com.gallelio.view;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.gallelio.Config;
import com.gallelio.model.event.ReloadDataEvent;
import com.gallelio.ui.folio.activity.FolioActivity;
import com.gallelio.util.AppUtil;

import org.greenrobot.eventbus.EventBus;

import ru.calsazo.reader.R;

import trikita.log.Log;

public class ConfigBottomSheetDialog implements OnClickListener {

    /**
     * View tags for the three mode buttons. Their values 1 to 3 differ from the line-spacing tags
     * 4 to 6, so the single switch in onClick can tell every clickable view apart. onClick also
     * stores these values as the day mode.
     */
    public static final int DAY_BUTTON = 1;
    public static final int SUNRISE_BUTTON = 2;
    public static final int NIGHT_BUTTON = 3;
    private CoordinatorLayout.Behavior mBehavior;
    private View mDialogView;
    private LinearLayout mLinearLayoutProblem;
    private ImageView mSmall_font;
    private FrameLayout mSmall_font_btn;
    private ImageView mBig_font;
    private FrameLayout mBig_font_btn;
    private ImageView mDayButton;
    private ImageView mSunrise_button;
    private ImageView mNightButton;
    private ImageView mLinearspace_2;
    private ImageView mLinearspace_1;
    private ImageView mLinearspace_05;
    private FrameLayout mLinearspace_2_btn;
    private FrameLayout mLinearspace_1_btn;
    private FrameLayout mLinearspace_05_btn;
    private LinearLayout mContainer;
    /**
     * In-memory copy of the current mode. onClick compares against it so that tapping the mode
     * already shown skips the save and the reload.
     */
    private int mDaytMode = Config.DAY;
    /**
     * In-memory copy of the spacing code (1, 2 or 3). It lets onClick ignore taps on the spacing
     * already selected.
     */
    private int mLineSpacing = 1;
    private Spinner mSpinner_fonts;
    private ImageView mBrightnessAuto;
    private SeekBarCompat mSeekbarBrightess;
    /**
     * Window brightness captured in initViews when the sheet opens in auto mode. In every other
     * case it keeps the system-default override.
     */
    private float savedValueBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    private Config mConfig;
    private final Activity mActivity;

    /**
     * The config must be loaded before initViews, because initViews reads it to set the initial
     * state of every control.
     */
    public ConfigBottomSheetDialog(View dialogView, Activity mActivity) {
        mDialogView = dialogView;
        this.mActivity = mActivity;
        mConfig = AppUtil.getSavedConfig(getActivity());

        initViews();
    }

    private Activity getActivity() {
        return mActivity;
    }

    private void initViews() {

        inflateView();

        configFontSize();

        // save is false, so opening the sheet only sets the font in memory and neither saves nor
        // triggers a reload.
        selectFont(mConfig.getFont(), false);

        mDaytMode = mConfig.getDaytMode();
        mLineSpacing = mConfig.getLineSpacing();

        // Only the button for the stored mode gets the border. A stored value matching none of the
        // three leaves all buttons as inflated.
        if (mDaytMode == Config.DAY) {
            mDayButton.setImageResource(R.drawable.border_selceted_day_mode);
            mSunrise_button.setImageDrawable(null);
            mNightButton.setImageDrawable(null);
        }
        if (mDaytMode == Config.SUNRISE) {
            mDayButton.setImageDrawable(null);
            mSunrise_button.setImageResource(R.drawable.border_selceted_day_mode);
            mNightButton.setImageDrawable(null);

        }
        if (mDaytMode == Config.NIGHT) {
            mDayButton.setImageDrawable(null);
            mSunrise_button.setImageDrawable(null);
            mNightButton.setImageResource(R.drawable.border_selceted_day_mode);

        }

        // stored line spacing values: 1 = normal, 2 = double, 3 = half
        if (mLineSpacing == 1) {
            mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_on);
            mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_off);
            mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_off);

        }
        if (mLineSpacing == 2) {
            mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_off);
            mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_on);

            mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_off);
        }
        if (mLineSpacing == 3) {
            mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_off);
            mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_off);
            mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_on);

        }


        String[] fonts = new String[]{
                "PT Sans",
                "PT Serif",
                "PT Mono",
        };

        final FontAdapter fontAdapter = new FontAdapter(getActivity(), fonts);
        mSpinner_fonts.setAdapter(fontAdapter);

        // The stored font code is used directly as the spinner position, so the order of the fonts
        // array defines the codes.
        mSpinner_fonts.setSelection(mConfig.getFont());


        // The position the user picks is passed straight to selectFont as the new font code. It is
        // then given to the adapter so that row is drawn in bold.
        mSpinner_fonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectFont(position, true);
                fontAdapter.setSelected(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Marks the stored font as selected so its row is drawn bold from the start.
        fontAdapter.setSelected(mConfig.getFont());

        Log.d("getBrightessLevel", mConfig.getBrightessLevel());
        // A negative level means automatic brightness. Otherwise the level is a 0 to 1 fraction
        // scaled onto the 0 to 255 bar. For example, 0.5 becomes 127.5, which is truncated to 127.
        if (mConfig.getBrightessLevel() >= 0) {

            mSeekbarBrightess.setProgress((int) (mConfig.getBrightessLevel() * 255F));
            mBrightnessAuto.setImageResource(R.drawable.ic_auto_brightness_off);


        } else {
            // In auto mode the bar shows 0. The window's current brightness is remembered so the
            // auto toggle can restore it later.
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();


            mSeekbarBrightess.setProgress(0);

            savedValueBrightness = layoutParams.screenBrightness;
            mBrightnessAuto.setImageResource(R.drawable.ic_auto_brightness_on);
        }

    }

    private void inflateView() {
        mContainer = mDialogView.findViewById(R.id.container);
        mLinearLayoutProblem = mDialogView.findViewById(R.id.linearlayout_problem);
        mSmall_font = mDialogView.findViewById(R.id.small_font);
        mBig_font = mDialogView.findViewById(R.id.big_font);
        mSmall_font_btn = mDialogView.findViewById(R.id.small_font_btn);
        mBig_font_btn = mDialogView.findViewById(R.id.big_font_btn);
        mDayButton = mDialogView.findViewById(R.id.day_button);
        mSunrise_button = mDialogView.findViewById(R.id.sunrise_button);
        mNightButton = mDialogView.findViewById(R.id.night_button);
        mLinearspace_2 = mDialogView.findViewById(R.id.linearspace_2);
        mLinearspace_1 = mDialogView.findViewById(R.id.linearspace_1);
        mLinearspace_05 = mDialogView.findViewById(R.id.linearspace_05);
        mLinearspace_2_btn = mDialogView.findViewById(R.id.linearspace_2_btn);
        mLinearspace_1_btn = mDialogView.findViewById(R.id.linearspace_1_btn);
        mLinearspace_05_btn = mDialogView.findViewById(R.id.linearspace_05_btn);

        mSpinner_fonts = mDialogView.findViewById(R.id.spinner_fonts);

        mBrightnessAuto = mDialogView.findViewById(R.id.brightness_auto);
        mSeekbarBrightess = mDialogView.findViewById(R.id.seekbar_brightness);

        // The tags are what onClick switches on. Each clickable view must carry an Integer tag
        // before its click arrives, or the unboxing in onClick fails.
        mDayButton.setTag(DAY_BUTTON);
        mNightButton.setTag(NIGHT_BUTTON);
        mSunrise_button.setTag(SUNRISE_BUTTON);
        mDayButton.setOnClickListener(this);
        mNightButton.setOnClickListener(this);
        mSunrise_button.setOnClickListener(this);
        mLinearspace_1_btn.setOnClickListener(this);
        mLinearspace_2_btn.setOnClickListener(this);
        mLinearspace_05_btn.setOnClickListener(this);
        mLinearspace_1_btn.setTag(LINE_SPACING_1);
        mLinearspace_2_btn.setTag(LINE_SPACING_2);
        mLinearspace_05_btn.setTag(LINE_SPACING_05);

        // The cast requires the hosting activity to be a FolioActivity; any other activity would
        // throw ClassCastException on tap.
        mLinearLayoutProblem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FolioActivity) getActivity()).problemReport();
            }
        });

        mBrightnessAuto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                Log.d("mBrightnessAuto", layoutParams.screenBrightness);
                // Exactly -1 means auto mode. Leaving auto sets the screen and button brightness
                // to the midpoint and moves the bar to 127. It then saves 127/255, about 0.498, as
                // the manual level.
                if (mConfig.getBrightessLevel() == -1) {
                    mBrightnessAuto.setImageResource(R.drawable.ic_auto_brightness_off);
                    layoutParams.screenBrightness = 0.5F;
                    layoutParams.buttonBrightness = 0.5F;
                    getActivity().getWindow().setAttributes(layoutParams);
                    mSeekbarBrightess.setProgress(127);
                    mConfig.setBrightessLevel(mSeekbarBrightess.getProgress() / 255F);
                    AppUtil.saveConfig(getActivity(), mConfig);

                } else {

                    mBrightnessAuto.setImageResource(R.drawable.ic_auto_brightness_on);
                    // Restores the brightness captured in initViews; a sheet opened at a manual
                    // level hands brightness back to the system.
                    layoutParams.screenBrightness = savedValueBrightness;

                    layoutParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getActivity().getWindow().setAttributes(layoutParams);
                    mSeekbarBrightess.setProgress(0);
                    mConfig.setBrightessLevel(-1);
                    AppUtil.saveConfig(getActivity(), mConfig);


                }

            }
        });

        mSeekbarBrightess.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser guard stops the programmatic setProgress calls in initViews and in
                // the auto toggle from overwriting the window brightness.
                if (fromUser) {
                    // Maps the 0 to 255 bar onto the window's 0 to 1 brightness range. For
                    // example, 255 gives 1.0 and 51 gives 0.2.
                    float value = progress / 255F;

                    Log.d("onProgressChanged", progress, value);

                    WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                    layoutParams.screenBrightness = value;
                    getActivity().getWindow().setAttributes(layoutParams);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("onStartTrackingTouch");
                // Starting a drag only switches the icon to manual. The level is not saved until
                // the touch ends.
                mBrightnessAuto.setImageResource(R.drawable.ic_auto_brightness_off);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("onStopTrackingTouch", seekBar.getProgress() / 255F);

                // The level is saved once per drag, at the point of release. Because the saved
                // value is now 0 or more, the next tap on the auto icon switches back to auto.
                mConfig.setBrightessLevel(seekBar.getProgress() / 255F);
                AppUtil.saveConfig(getActivity(), mConfig);
            }
        });

    }

    /**
     * Sets the font code on the shared config. When save is true it also saves the config and
     * posts a reload so the text is redrawn in the new font.
     */
    private void selectFont(int font, boolean save) {
        mConfig.setFont(font);
        if (save) {
            AppUtil.saveConfig(getActivity(), mConfig);
            EventBus.getDefault().post(new ReloadDataEvent(true));
        }


    }

    private void configFontSize() {

        mSmall_font_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("configFontSize mSmall_font", mConfig.getFontSize());

                // Sizes step by 1 and stay within 10 to 36. At size 10 the check is 9 >= 10, which
                // fails, so nothing changes or reloads.
                if (mConfig.getFontSize() - 1 >= 10) {
                    mConfig.setFontSize(mConfig.getFontSize() - 1);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));

                }
            }
        });
        mBig_font_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("configFontSize mBig_font", mConfig.getFontSize());

                // Upper bound of the same range. At size 36 the check is 37 <= 36, which fails, so
                // the click is ignored.
                if (mConfig.getFontSize() + 1 <= 36) {
                    mConfig.setFontSize(mConfig.getFontSize() + 1);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Receives clicks from the three mode buttons and the three spacing buttons. Each carries
        // an Integer tag, and untagged views must not be routed here.
        int tag = (int) v.getTag();

        switch (tag) {
            case DAY_BUTTON:
                // The button's tag value itself becomes the stored mode.
                if (mDaytMode != DAY_BUTTON) {
                    mDaytMode = DAY_BUTTON;
                    mDayButton.setImageResource(R.drawable.border_selceted_day_mode);
                    mSunrise_button.setImageDrawable(null);
                    mNightButton.setImageDrawable(null);


                    mConfig.setDaytMode(mDaytMode);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));
                }


                break;
            case SUNRISE_BUTTON:
                if (mDaytMode != SUNRISE_BUTTON) {
                    mDaytMode = SUNRISE_BUTTON;
                    mDayButton.setImageDrawable(null);
                    mSunrise_button.setImageResource(R.drawable.border_selceted_day_mode);
                    mNightButton.setImageDrawable(null);

                    mConfig.setDaytMode(mDaytMode);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));
                }


                break;
            case NIGHT_BUTTON:

                if (mDaytMode != NIGHT_BUTTON) {
                    mDaytMode = NIGHT_BUTTON;
                    mDayButton.setImageDrawable(null);
                    mSunrise_button.setImageDrawable(null);
                    mNightButton.setImageResource(R.drawable.border_selceted_day_mode);

                    mConfig.setDaytMode(mDaytMode);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));

                }

                break;
            // The spacing tags 4, 5 and 6 map to the stored codes 1, 2 and 3. The icons are
            // swapped only after the change is saved and the reload is posted.
            case LINE_SPACING_1:
                if (mLineSpacing != 1) {
                    mLineSpacing = 1;

                    mConfig.setLineSpacing(1);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));

                    mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_on);
                    mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_off);
                    mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_off);
                }


                break;
            case LINE_SPACING_2:
                if (mLineSpacing != 2) {
                    mLineSpacing = 2;
                    mConfig.setLineSpacing(2);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));

                    mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_off);
                    mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_on);
                    mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_off);

                }

                break;

            // The half-spacing button stores code 3, matching the value initViews checks for the
            // 05 icon.
            case LINE_SPACING_05:
                if (mLineSpacing != 3) {
                    mLineSpacing = 3;
                    mConfig.setLineSpacing(3);
                    AppUtil.saveConfig(getActivity(), mConfig);
                    EventBus.getDefault().post(new ReloadDataEvent(true));

                    mLinearspace_2.setImageResource(R.drawable.ic_interlinearspace_2_off);
                    mLinearspace_1.setImageResource(R.drawable.ic_interlinearspace_1_off);
                    mLinearspace_05.setImageResource(R.drawable.ic_interlinearspace_05_on);
                }

                break;
            default:
                break;

        }


    }

    /**
     * Spacing button tags, kept clear of the mode tags 1 to 3 that share the same switch.
     */
    private static final int LINE_SPACING_1 = 4;
    private static final int LINE_SPACING_2 = 5;
    private static final int LINE_SPACING_05 = 6;

}
