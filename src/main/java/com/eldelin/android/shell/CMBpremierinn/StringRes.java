package com.eldelin.android.shell.CMBpremierinn;

public final class StringRes {
    /**
     * Referencing these strings makes compilation fail if any is missing. BreezeApp itself
     * resolves resources by name at run time.
     */
    private static int stringRes0 = R.string.app_name;
    private static int stringRes1 = R.string.start_url;
    private static int stringRes2 = R.string.about_app_name;
	private static int stringRes3 = R.string.about_release;
	private static int stringRes4 = R.string.about_product;
	private static int stringRes5 = R.string.about_organization;
	private static int stringRes6 = R.string.about_dev_leads;
	private static int stringRes7 = R.string.about_thanks_to;
	private static int stringRes8 = R.string.about_copyright;
}
