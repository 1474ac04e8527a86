package com.telsatia.lib.js;

/**
 * Hears how a sign-in (Facebook, Google) ended.
 */
public interface YGAuthenticationListener {
    void loginSucceeded(String accessToken);

    /**
     * @param errCode -1 when the player cancelled
     */
    void loginFailed(int errCode, String errMessage);
}
