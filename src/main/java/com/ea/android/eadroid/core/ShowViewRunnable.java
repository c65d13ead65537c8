/*
 * Replaces what the activity shows with a given view: hides the soft keyboard for every tracked
 * text field, makes the view the overlay's only child and the recorded root view, sets the overlay
 * as content, and gives the view focus.
 */
package com.ea.android.eadroid.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Iterator;

final class ShowViewRunnable implements Runnable {
  private EaActivity activity;
  private View view;

  ShowViewRunnable(EaActivity eaactivity, View view1) {
    activity = eaactivity;
    view = view1;
  }

  public final void run() {
    InputMethodManager inputmethodmanager = (InputMethodManager)activity.getSystemService("input_method");
    EditText edittext;
    for (Iterator iterator = activity.editTexts.iterator(); iterator.hasNext(); inputmethodmanager.hideSoftInputFromWindow(edittext.getWindowToken(), 0)) {
      edittext = (EditText)iterator.next();
    }

    activity.overlay.removeAllViews();
    activity.overlay.addView(view);
    activity.rootView = view;
    ViewUtils.refresh();
    activity.setContentView(activity.overlay);
    ViewUtils.refresh();
    view.requestFocus();
  }
}
