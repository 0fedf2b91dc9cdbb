// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here).
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    private final RequestId requestId;
    private final Map<String, Product> productData;

    ProductDataResponse(RequestId requestId, Map<String, Product> productData) {
        this.requestId = requestId;
        this.productData = productData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return RequestStatus.SUCCESSFUL;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
