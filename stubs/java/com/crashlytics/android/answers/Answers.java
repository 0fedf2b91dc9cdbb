// Stand-in for Crashlytics Answers (analytics; its servers can't be had): records each event in
// `events` and the Android log; nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public final List<AnswersEvent<?>> events = new CopyOnWriteArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    private void record(AnswersEvent<?> event) {
        events.add(event);
        Log.i("Answers", String.valueOf(event));
    }

    public void logSearch(SearchEvent event) {
        record(event);
    }

    public void logShare(ShareEvent event) {
        record(event);
    }

    public void logContentView(ContentViewEvent event) {
        record(event);
    }

    public void logCustom(CustomEvent event) {
        record(event);
    }

    public void logPurchase(PurchaseEvent event) {
        record(event);
    }
}
