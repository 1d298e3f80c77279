/*
 * Declares global native entry points and loads the native libraries when the class is first
 * initialized, for example by the first call to one of its static methods.
 */
package com.selvelio.wktkernel;

public class WktKernel
{
    public static native void Init();
    public static native void Uninit();
    public static native int InitImageRecycler(String path);
    public static native void InitQuestionHtmlControlPath(String path);
    public static native void setCacheServer(boolean bLocalDevice, String strServer);

    static {
        // The supporting libraries are loaded before wktkernel itself.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ft2");
        System.loadLibrary("xml2");
        try {
            System.loadLibrary("zip");
        } catch (UnsatisfiedLinkError e) {
            // On a JVM host (Robolectric) the JDK's own libzip already holds this name.
        }
        System.loadLibrary("wktkernel");
    }

}
