/*
 * Stores the Application instance in a static field when the process creates it.
 */
package sach.status_saver;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
