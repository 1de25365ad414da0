// Stand-in for React Native (not run here): the types a JavaScript value can have.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array,
}
