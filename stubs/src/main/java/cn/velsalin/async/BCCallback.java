// Stand-in for the payment SDK's callback: not the real SDK.
package cn.velsalin.async;

/** Receives the outcome of a payment request. */
public interface BCCallback {
    void done(BCResult result);
}
