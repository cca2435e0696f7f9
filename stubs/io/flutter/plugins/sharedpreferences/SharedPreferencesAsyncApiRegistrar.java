/*
 * Stand-in for the shared_preferences plugin's registrar: clear and getAll work on the default
 * SharedPreferences of the Context it was made with and return their result at once, never
 * suspending, so the continuation they are given is not needed.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class SharedPreferencesAsyncApiRegistrar {
    private final SharedPreferences preferences;

    public SharedPreferencesAsyncApiRegistrar(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Object clear(Object options, Continuation continuation) {
        preferences.edit().clear().commit();
        return Unit.INSTANCE;
    }

    public Object getAll(Object options, Continuation continuation) {
        return new HashMap<String, Object>(preferences.getAll());
    }
}
