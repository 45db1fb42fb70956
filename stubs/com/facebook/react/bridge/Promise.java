// Stand-in for React Native, the host that loads this module: only the members that this module calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
