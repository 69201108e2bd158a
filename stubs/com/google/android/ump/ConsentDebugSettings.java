/*
 * Stand-in for Google's User Messaging Platform (see UserMessagingPlatform). The stand-in knows no
 * device ids: debug settings, once given, apply.
 */
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    final int geography;

    private ConsentDebugSettings(int geography) {
        this.geography = geography;
    }

    public static final class Builder {
        private int geography;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            this.geography = geography;
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            return this;
        }

        /**
         * The id is dropped here; the UMP SDK applies debug geography only to devices added
         * through this call.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(geography);
        }
    }
}
