package com.tencent.tencentmap.lbssdk.service;

/* Native entry points; class and method names are bound by the native library. */
public class e {

    /**
     * Subclasses UnsatisfiedLinkError, so any catch of UnsatisfiedLinkError also catches this.
     */
    public static final class NativeLinkError extends UnsatisfiedLinkError {
    }

    /**
     * Each call throws UnsatisfiedLinkError until a native library providing these symbols is
     * loaded.
     */
    public static native double b(int first, int second, double[] values);

    public static native int o(byte[] data, int value);

    public static native double r(double value, int first, int second);

    public static native int v(String text);

    public static native int w(String first, String second);
}
