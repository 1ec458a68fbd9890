// Stand-in for Google Mobile Ads' request configuration: the test device ids.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private final String[] testDeviceIds;

    private RequestConfiguration(String[] testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public String[] getTestDeviceIds() {
        return testDeviceIds;
    }

    public static class Builder {
        private String[] testDeviceIds = new String[0];

        /**
         * Takes an array here; the real builder takes a List of ids, and the real getter returns
         * one.
         */
        public Builder setTestDeviceIds(String[] testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
