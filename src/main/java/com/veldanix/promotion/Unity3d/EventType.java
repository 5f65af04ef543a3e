package com.veldanix.promotion.Unity3d;

/**
 * The events sent to Unity; the name is the "EventType" value of the event JSON.
 */
public enum EventType {
    Error,
    ImpressionInter,
    ClickInter,
    ImpressionSquare,
    ClickSquare;

    /**
     * An unknown or missing name gives Error.
     */
    public static EventType StrToEventType(String name) {
        for (EventType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return Error;
    }
}
