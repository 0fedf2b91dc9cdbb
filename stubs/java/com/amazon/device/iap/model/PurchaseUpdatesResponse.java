// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here).
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    private final RequestId requestId;
    private final List<Receipt> receipts;

    PurchaseUpdatesResponse(RequestId requestId, List<Receipt> receipts) {
        this.requestId = requestId;
        this.receipts = receipts;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return RequestStatus.SUCCESSFUL;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return false;
    }
}
