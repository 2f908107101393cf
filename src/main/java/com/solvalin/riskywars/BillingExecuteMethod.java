/*
 * Declares a two-outcome callback: success, or disconnection carrying an integer
 * service-connection error.
 */
package com.solvalin.riskywars;

interface BillingExecuteMethod {
    public void onSuccess();
    public void onDisconnected(int serviceConnectionError);
}
