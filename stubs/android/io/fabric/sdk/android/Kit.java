// Stand-in for Fabric: a kit that Fabric.with starts (nothing to start here).
package io.fabric.sdk.android;

public abstract class Kit {
}
