// Stand-in for ML Kit's TranslatorOptions (ML Kit is not served here): a language pair.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String source) { this.source = source; return this; }

        public Builder setTargetLanguage(String target) { this.target = target; return this; }

        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
