// Stand-in for React Native, the host that loads this module: only the members that this module calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
