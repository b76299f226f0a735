package com.rensanex.www.systemservera.event;

/**
 * EventBus event for the floating button: 0 hides it, 1 shows it, 2 the assistive centre closed.
 */
public class AssistiveTouchEvent {
    private int eventCode;

    public AssistiveTouchEvent(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
