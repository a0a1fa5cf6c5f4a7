/*
 * A fragment with no view setup of its own; it inflates activity_main and returns 0 as its title.
 */
package ru.synovia.urait.core;

import ru.synovia.urait.R;

public class BlankFragment extends BaseFragment {

    @Override
    public void firstInitView() {

    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.activity_main;
    }

    @Override
    public int setTitle() {
        return 0;
    }
}
