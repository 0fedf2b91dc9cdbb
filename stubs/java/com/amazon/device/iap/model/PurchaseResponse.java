// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here).
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    private final RequestId requestId;
    private final RequestStatus status;

    PurchaseResponse(RequestId requestId, RequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
