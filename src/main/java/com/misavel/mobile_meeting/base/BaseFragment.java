/*
 * Base fragment that keeps its host activity from attach time and uses it to show or hide the soft
 * keyboard for a given view.
 */
package com.misavel.mobile_meeting.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Fragment 基类，activity 在 onAttach 时赋值
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; activity stays null until attach,
        // so the keyboard helpers must not run before then.
        activity = (Activity) context;
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT requests the keyboard as if the user had not asked for it explicitly;
            // the view normally needs focus for the keyboard to appear.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
