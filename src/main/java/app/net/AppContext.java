package app.net;

import android.content.Context;

/**
 * Holds the application context that the library reads; the app using the library sets it.
 */
public final class AppContext {

    public static Context context = null;
}
