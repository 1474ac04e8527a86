// Stand-in for AndEngine's ITimerCallback: called each time a TimerHandler's period has passed.
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
    void onTimePassed(TimerHandler pTimerHandler);
}
