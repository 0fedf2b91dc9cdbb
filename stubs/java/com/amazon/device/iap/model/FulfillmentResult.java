// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
