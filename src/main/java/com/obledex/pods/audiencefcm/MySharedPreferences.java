/*
 * Stores and reads int values by name in one private SharedPreferences file shared by every
 * caller.
 */
package com.obledex.pods.audiencefcm;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {

  private static final String MY_SHARED_PREF_ID = "MY_SHARED_PREF";

  public static void putPreferenceInt(Context context, String prefName, int value) {
    SharedPreferences.Editor myEditor = context.getSharedPreferences(MY_SHARED_PREF_ID, Context.MODE_PRIVATE).edit();
    // apply() writes in the background, but a read right after it in the same process already sees
    // the new value.
    myEditor.putInt(prefName, value).apply();
  }

  public static int getPreferenceInt(Context context, String prefName) {
    // This returns 0 for a name that was never stored.
    return context.getSharedPreferences(MY_SHARED_PREF_ID, Context.MODE_PRIVATE).getInt(prefName, 0);
  }
}
