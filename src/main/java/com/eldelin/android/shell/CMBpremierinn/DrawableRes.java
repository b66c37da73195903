package com.eldelin.android.shell.CMBpremierinn;

public final class DrawableRes {
    /**
     * Referencing these drawables makes compilation fail if either is missing.
     */
    private static int drawableRes0 = R.drawable.splash;
    private static int drawableRes1 = R.drawable.icon2;
}
