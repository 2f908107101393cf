/*
 * Pairs each login permission the game requests with the name the login SDK expects and whether it
 * must be requested as a read or as a publish permission.
 */
package com.solvalin.riskywars;

/**
 * Facebook login permissions; toString() gives the SDK's permission name.
 */
public enum FacebookLoginPermission {
	PUBLIC_PROFILE("public_profile", true),
	PUBLISH_ACTIONS("publish_actions", false);

	private final String mName;
	private final boolean mIsRead;

	FacebookLoginPermission(String name, boolean isRead) {
		mName = name;
		mIsRead = isRead;
	}

	/**
	 * @return True for a read permission, false for a publish permission
	 */
	public boolean isRead() {
		return mIsRead;
	}

	@Override
	public String toString() {
		return mName;
	}
}
