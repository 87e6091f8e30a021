/*
 * Application class that registers the FontAwesome icon module with Iconify when the process
 * starts, before any activity draws icons.
 */
package co.pritavio.androidapp;

import androidx.multidex.MultiDexApplication;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize Iconify with the desired font sets
        Iconify.with(new FontAwesomeModule());
    }
}
