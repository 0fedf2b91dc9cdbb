// Stand-in for Crashlytics Answers (analytics; its servers can't be had): a ShareEvent.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {
    public ShareEvent putMethod(String value) {
        return putCustomAttribute("Method", value);
    }

    public ShareEvent putContentId(String value) {
        return putCustomAttribute("ContentId", value);
    }

    public ShareEvent putContentName(String value) {
        return putCustomAttribute("ContentName", value);
    }

    public ShareEvent putContentType(String value) {
        return putCustomAttribute("ContentType", value);
    }

}
