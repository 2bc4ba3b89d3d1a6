// Stand-in for ML Kit's DownloadConditions (ML Kit is not served here): only what MtProvider calls.
package com.google.mlkit.common.model;

public class DownloadConditions {
    final boolean wifi;

    DownloadConditions(boolean wifi) { this.wifi = wifi; }

    public static class Builder {
        private boolean wifi;

        public Builder requireWifi() { wifi = true; return this; }

        public DownloadConditions build() { return new DownloadConditions(wifi); }
    }
}
