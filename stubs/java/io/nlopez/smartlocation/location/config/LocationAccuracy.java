// Stand-in for SmartLocation (not served here): how exact fixes must be.
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    LOWEST,
    LOW,
    MEDIUM,
    HIGH
}
