package com.eldelin.android.shell.CMBpremierinn;

import com.eldelin.android.shell.appname.GrappleApp;

/**
 * Application class for this build; its behaviour comes from GrappleApp.
 */
public class GrAppl extends GrappleApp {}
