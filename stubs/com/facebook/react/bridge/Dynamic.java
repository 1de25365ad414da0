// Stand-in for React Native (not run here): a JavaScript value of a type known only at run time.
package com.facebook.react.bridge;

public interface Dynamic {
    boolean isNull();

    ReadableType getType();

    double asDouble();

    String asString();
}
