/*
 * Base for components with a start and stop lifecycle and a worker thread. initialize starts a
 * ComponentThread named after the subclass, calls onInitialize and sets the flag. deinitialize
 * quits that thread, calls onDeinitialize and clears the flag.
 */
package com.braririo.lib.net.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ServiceComponent {

    private boolean initialized = false;

    protected ComponentThread thread;

    protected String name;

    /**
     * Held weakly, so getContext returns null once the context is collected.
     */
    protected WeakReference<android.content.Context> contextRef;

    public boolean isInitialized(){
        return initialized;
    }

    protected static class ComponentThread extends HandlerThread {

        Handler handler;

        /**
         * Runnables held until the handler exists; they run once on this thread, under the pending
         * lock, and are then dropped.
         */
        final List<Runnable> pending = new ArrayList<>();

        ComponentThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {

            super.onLooperPrepared();

            // Until this line runs, handler is null.
            handler = new Handler(Looper.myLooper());

            synchronized (pending){

                for(Runnable r : pending){
                    r.run();
                }

                pending.clear();
            }
        }
    }

    public ServiceComponent(android.content.Context context, String name){
        contextRef = new WeakReference<>(context);

        this.name = name;
    }

    public android.content.Context getContext(){
        return contextRef.get();
    }

    public abstract void onInitialize();

    public abstract void onDeinitialize();

    protected void initialize(){
        Log.v("ServiceComponent", "initialize " + getClass().getSimpleName() + " [START]");
        thread = new ComponentThread(getClass().getSimpleName() + "." + ComponentThread.class.getSimpleName());
        thread.start();
        // onInitialize runs on the calling thread, possibly before the thread's handler exists.
        onInitialize();
        initialized = true;
        Log.v("ServiceComponent", "initialize " + getClass().getSimpleName() + " [END]");
    }

    protected void deinitialize(){
        Log.v("ServiceComponent", "deinitialize "+getClass().getSimpleName()+" [START]");
        // The null check lets deinitialize run before any initialize.
        if(thread != null) {
            thread.quitSafely();
        }
        onDeinitialize();
        initialized = false;
        Log.v("ServiceComponent", "deinitialize "+getClass().getSimpleName()+" [END]");
    }
}
