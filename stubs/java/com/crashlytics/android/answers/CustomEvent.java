// Stand-in for Crashlytics Answers (analytics; its servers can't be had): a named custom event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String name) {
        attributes.put("name", name);
    }
}
