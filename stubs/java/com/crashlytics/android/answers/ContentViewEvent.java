// Stand-in for Crashlytics Answers (analytics; its servers can't be had): a ContentViewEvent.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent putContentId(String value) {
        return putCustomAttribute("ContentId", value);
    }

    public ContentViewEvent putContentName(String value) {
        return putCustomAttribute("ContentName", value);
    }

    public ContentViewEvent putContentType(String value) {
        return putCustomAttribute("ContentType", value);
    }

}
