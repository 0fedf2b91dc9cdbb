// Stand-in for Crashlytics Answers (analytics; its servers can't be had): a PurchaseEvent.
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    public PurchaseEvent putItemId(String value) {
        return putCustomAttribute("ItemId", value);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return putCustomAttribute("Success", String.valueOf(success));
    }
}
