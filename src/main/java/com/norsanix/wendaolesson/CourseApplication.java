package com.norsanix.wendaolesson;

import android.app.Application;
import android.content.Context;

import com.norsanix.wendaolesson.model.Global;
import com.selvelio.wktkernel.WktKernel;

/**
 * Process-wide application. Holds the instance and context the rest of the app reads, and starts
 * the native kernel and its managers before any screen runs.
 */
public class CourseApplication extends Application {

    public static CourseApplication sAppInstance;

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Order matters. Both statics are set first, because WKConst and Global read them. WktKernel's
     * static block loads the native libraries, which Global's field initialisers call into, so the
     * kernel is initialised before Global is first touched.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sAppInstance = this;
        sContext = getApplicationContext();

        WktKernel.Init();
        Global.getInstance().init();
    }
}
