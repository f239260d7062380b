// Stand-in for the AppLovin MAX SDK (com.applovin.mediation): written for this project from the calls its code
// makes, not the vendor's code.
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    /** A network adapter's initialization status, with its numeric code. */
    enum InitializationStatus {
        /**
         * Only the success status exists in this stub; the SDK's enum also has other statuses,
         * such as failure.
         */
        INITIALIZED_SUCCESS(1);

        private final int code;

        InitializationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    String getName();

    String getAdapterClassName();

    String getAdapterVersion();

    String getSdkVersion();

    InitializationStatus getInitializationStatus();
}
