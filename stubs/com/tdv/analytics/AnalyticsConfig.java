// Stand-in for the face-analytics library's start settings (see Analytics.java): the fields
// ServiceApp sets by reflection.
package com.tdv.analytics;

public class AnalyticsConfig {
    public boolean use_client;
    public String server_host;
    public int server_port;
    public int reconnect_interval;
    public int device_id;
    public String device_key;
    public int camera_id;
    public int camera_height;
    public int camera_width;
    public int camera_orientation;
    public boolean allow_send_extra;
    public float min_face_size;
    public float max_face_size;
    public String video_worker_config;

    public AnalyticsConfig defaults() {
        return new AnalyticsConfig();
    }
}
