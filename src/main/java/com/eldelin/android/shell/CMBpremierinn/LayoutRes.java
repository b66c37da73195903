package com.eldelin.android.shell.CMBpremierinn;

public final class LayoutRes{
    /**
     * Referencing these layouts makes compilation fail if either is missing.
     */
    private static int layoutRes0 = R.layout.main;
    private static int layoutRes1 = R.layout.splash;
}
