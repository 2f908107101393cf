/* Stand-in for the Facebook SDK sign-in (com.facebook); see login/LoginManager. */
package com.facebook;

/** Empty: nothing in this project reads a Graph API response. */
public class GraphResponse {
}
