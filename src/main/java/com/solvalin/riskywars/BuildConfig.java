package com.solvalin.riskywars;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean(null);
	public static final String APPLICATION_ID = "com.solvalin.riskywars";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "deploy_PlaystoreGms";
	public static final int VERSION_CODE = 1000034;
	public static final String VERSION_NAME = "1.0.13";
	// Fields from product flavor: deploy_
	public static final String FLAVOR_version = "deploy_";
	// Fields from product flavor: gms
	public static final String FLAVOR_account = "gms";
	// Fields from product flavor: playstore
	public static final String FLAVOR_store = "playstore";
}
