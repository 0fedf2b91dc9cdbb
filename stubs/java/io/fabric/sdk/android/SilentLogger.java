// Stand-in for Fabric's logger that logs nothing.
package io.fabric.sdk.android;

public class SilentLogger {
}
