// Stand-in for ML Kit's on-device Translator (ML Kit is not served here): translates from a small
// phrase table of its language pair, only when both languages' models are present; a phrase that
// the table lacks comes back unchanged.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.HashSet;
import java.util.Set;

public class Translator {
    /** Rows of source language, target language, phrase, translation. */
    private static final String[][] PHRASES = {
        {"zh", "en", "我想吃饭", "I'd like something to eat"},
        {"zh", "en", "今天天气很好", "The weather is lovely today"},
        {"zh", "en", "我不知道", "I have no idea"},
        {"zh", "en", "明天见", "See you tomorrow"},
        {"zh", "en", "你好", "Hello"},
        {"en", "zh", "good morning", "早上好"},
        {"de", "en", "Guten Morgen", "Good morning"},
    };

    private final String source, target;

    Translator(String source, String target) { this.source = source; this.target = target; }

    public Task<String> translate(String text) {
        Set<String> present = new HashSet<>();
        for (TranslateRemoteModel m : RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel.class).getResult()) present.add(m.getLanguage());
        if (!present.contains(source) || !present.contains(target))
            return Tasks.forException(new IllegalStateException("model not downloaded: " + source + ">" + target));
        for (String[] p : PHRASES)
            if (p[0].equals(source) && p[1].equals(target) && p[2].equalsIgnoreCase(text)) return Tasks.forResult(p[3]);
        return Tasks.forResult(text);
    }
}
