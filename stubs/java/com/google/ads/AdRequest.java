// Stand-in for the old AdMob SDK's AdRequest: one request for an ad, and why none came.
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        INVALID_REQUEST("Invalid ad request."),
        NO_FILL("No ad to show."),
        NETWORK_ERROR("A network error occurred."),
        INTERNAL_ERROR("An internal error occurred.");

        private final String mDescription;

        ErrorCode(String description) {
            mDescription = description;
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }
}
