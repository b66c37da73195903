package com.eldelin.android.shell.CMBpremierinn;

import com.eldelin.android.shell.appname.BreezeApp;

/**
 * Launch activity for this build; all behaviour comes from BreezeApp.
 */
public class GrappleActivity extends BreezeApp {}
