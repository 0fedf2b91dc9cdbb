// Stand-in for Amazon's in-app purchasing SDK (a billing service, not served here): how a request ended.
package com.amazon.device.iap.model;

public enum RequestStatus {
    SUCCESSFUL,
    FAILED
}
