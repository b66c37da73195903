package com.eldelin.android.shell.CMBpremierinn;

public final class AnimRes {
    /**
     * Referencing this animation makes compilation fail if it is missing.
     */
    private static int animRes0 = R.anim.animation;
}
