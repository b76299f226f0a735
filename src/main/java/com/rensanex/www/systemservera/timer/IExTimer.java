/*
 * Listener that an ExTimer calls on every run and after its destruction.
 */
package com.rensanex.www.systemservera.timer;

public interface IExTimer {
    void run(String exTimerName, int lifeCount);

    /**
     * 该动作只能由本类ExTimer执行
     */
    void destory(String exTimerName);
}
