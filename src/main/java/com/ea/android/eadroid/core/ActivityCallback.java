/*
 * Menu action that, when performed, asks the activity it was built with to show its exit dialog.
 */
package com.ea.android.eadroid.core;

import unnamed.MenuAction;

final class ActivityCallback implements MenuAction {
  private EaActivity activity;
  
  ActivityCallback(EaActivity eaactivity) {
    activity = eaactivity;
  }
  
  public final void perform() {
    activity.showExitDialog();
  }
}
