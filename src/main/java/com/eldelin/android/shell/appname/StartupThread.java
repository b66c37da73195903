package com.eldelin.android.shell.appname;

import app.grapple.WebShell;

/**
 * Wraps WebShell.init. BreezeApp calls run() directly, so it runs on the calling thread.
 */
final class StartupThread extends Thread {
    private BreezeApp activity;
    StartupThread(BreezeApp activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebShell.init(activity);
    };
}
