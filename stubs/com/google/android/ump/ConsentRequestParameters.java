// Stand-in for the User Messaging Platform's ConsentRequestParameters (stubs/: the real UMP SDK is not here).
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
