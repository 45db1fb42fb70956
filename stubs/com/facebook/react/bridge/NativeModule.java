// Stand-in for React Native, the host that loads this module: only the members that this module calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
