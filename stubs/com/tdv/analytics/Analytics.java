// Stand-in for the third-party face-analytics library that ServiceApp loads at run time; no
// reachable registry serves it. It plays the device: the cameras and the persons in view are
// whatever its caller puts in them, and no camera is opened or face analysed for real.
package com.tdv.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    public final List<CameraInfo> cameras = new ArrayList<CameraInfo>();
    public final List<PersonInfo> personsInView = new ArrayList<PersonInfo>();
    public final Map<String, Integer> playingMedia = new HashMap<String, Integer>();
    public byte[] frame = null;
    public AnalyticsConfig config = null;

    private boolean started = false;
    private boolean cameraOpened = false;

    public Analytics(Context context, String workDir, String faceDataDir, String libDir) {
    }

    public List<CameraInfo> GetAvailableCameras() {
        return cameras;
    }

    // Fails, as the device does, when the chosen camera is not there.
    public void Start(AnalyticsConfig config) {
        this.config = config;
        cameraOpened = false;
        for (CameraInfo camera : cameras) {
            if (camera.id == config.camera_id) {
                cameraOpened = true;
            }
        }
        if (!cameraOpened) {
            throw new IllegalStateException("Camera " + config.camera_id + " is not available");
        }
        started = true;
    }

    // The camera opens within Start here, so no start is seen in progress after it.
    public boolean isStartInProgress() {
        return started && !cameraOpened;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void Stop() {
        started = false;
        cameraOpened = false;
    }

    public void Close() {
        Stop();
    }

    public PersonInfo[] GetPersons() {
        if (!started) {
            return null;
        }
        return personsInView.toArray(new PersonInfo[0]);
    }

    public byte[] GetImage(int height, int width, boolean mirrored) {
        return cameraOpened ? frame : null;
    }

    public boolean GetPreview(long buffer, int height, int width) {
        return GetImage(height, width, false) != null;
    }

    public void StartMedia(String id, int duration) {
        playingMedia.put(id, duration);
    }

    public void StopMedia(String id) {
        playingMedia.remove(id);
    }
}
