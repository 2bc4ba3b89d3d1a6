// Stand-in for ML Kit's Translation (ML Kit is not served here): hands out stand-in Translators.
package com.google.mlkit.nl.translate;

public final class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options.source, options.target);
    }
}
