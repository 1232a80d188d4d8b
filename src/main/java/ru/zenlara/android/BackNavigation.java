/*
 * Registers a back-invoked callback at default priority that runs the given handler, and returns a
 * Runnable that unregisters that same callback.
 */
package ru.zenlara.android;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class BackNavigation 
{
    private BackNavigation() { }

    static Runnable install(OnBackInvokedDispatcher dispatcher, Runnable handler)
    {
        OnBackInvokedCallback callback = handler::run;
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
