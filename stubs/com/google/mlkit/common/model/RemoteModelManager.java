// Stand-in for ML Kit's RemoteModelManager (ML Kit is not served here): a download records the
// model's language as present, in memory, and succeeds. English ships with ML Kit.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<String> present = ConcurrentHashMap.newKeySet();

    private RemoteModelManager() { present.add("en"); }

    public static RemoteModelManager getInstance() { return INSTANCE; }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        present.add(model.getLanguage());
        return Tasks.forResult(null);
    }

    public Task<Set<TranslateRemoteModel>> getDownloadedModels(Class<TranslateRemoteModel> type) {
        Set<TranslateRemoteModel> out = new HashSet<>();
        for (String lang : present) out.add(new TranslateRemoteModel.Builder(lang).build());
        return Tasks.forResult(out);
    }
}
