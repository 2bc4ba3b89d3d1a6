// Stand-in for ML Kit's TranslateLanguage (ML Kit is not served here): only what MtProvider calls.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public final class TranslateLanguage {
    private static final List<String> CODES = Arrays.asList("en", "zh", "ja", "ko", "de", "fr", "es", "ru");

    private TranslateLanguage() {}

    /** The language's code, or null when it is not supported. */
    public static String fromLanguageTag(String tag) { return CODES.contains(tag) ? tag : null; }
}
