package com.eldelin.android.shell.CMBpremierinn;

/**
 * Empty holder kept with the other per-build resource classes.
 */
public final class AttrRes {}
