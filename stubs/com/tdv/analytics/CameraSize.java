// Stand-in for the face-analytics library's camera size (see Analytics.java); ServiceApp only
// loads it.
package com.tdv.analytics;

public class CameraSize {
}
