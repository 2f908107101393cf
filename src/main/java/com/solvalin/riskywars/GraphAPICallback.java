/*
 * Callback contract for a Facebook Graph request: one method receives the response, the other
 * receives the request error.
 */
package com.solvalin.riskywars;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

public interface GraphAPICallback {
  public void handleResponse(GraphResponse response);
  public void handleError(FacebookRequestError error);
}
