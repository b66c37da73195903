package com.eldelin.android.shell.CMBpremierinn;

public final class IdRes {
    /**
     * Referencing these ids makes compilation fail if any is missing.
     */
    private static int idRes0 = R.id.splashView;
    private static int idRes1 = R.id.ImageView01;
    private static int idRes2 = R.id.SurfaceView01;
}
