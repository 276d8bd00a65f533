// Stand-in for the face-analytics library's camera record (see Analytics.java).
package com.tdv.analytics;

public class CameraInfo {
    // JAVA: a camera that Android's Java API opens.
    public enum Type { JAVA, NATIVE }

    public int id;
    public Type type;

    public CameraInfo(int id, Type type) {
        this.id = id;
        this.type = type;
    }
}
