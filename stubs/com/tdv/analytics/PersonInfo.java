// Stand-in for the face-analytics library's person record (see Analytics.java).
package com.tdv.analytics;

public class PersonInfo {
    // Age and Gender begin with a value that is not used.
    public enum Age { NOT_USED, CHILD, YOUNG, ADULT, SENIOR }
    public enum Gender { NOT_USED, MALE, FEMALE }
    public enum Emotion { NEUTRAL, HAPPY, ANGRY, SURPRISED }

    public int id;
    public int duration;
    public Age age;
    public Gender gender;
    public Emotion emotion;
    public boolean attentive;
    public float faceSize;
    public float facePosX;
    public float facePosY;
}
