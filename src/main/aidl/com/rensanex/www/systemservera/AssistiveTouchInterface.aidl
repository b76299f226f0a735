package com.rensanex.www.systemservera;

// Shows and hides the floating button of view.AssistiveTouch.
interface AssistiveTouchInterface {
    void showMiniMode();
    void hideMiniMode();
}
