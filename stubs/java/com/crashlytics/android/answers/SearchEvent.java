// Stand-in for Crashlytics Answers (analytics; its servers can't be had): a SearchEvent.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String value) {
        return putCustomAttribute("Query", value);
    }

}
