/*
 * Wraps one java.util.Timer that runs a single ExTimerTask repeatedly and counts how many times it
 * has run. Every reschedule cancels the current task and creates a new one, because a TimerTask
 * cannot be scheduled twice. destroy cancels the Timer for good and then tells the listener
 * through destory, so the owner can drop this timer.
 */
package com.rensanex.www.systemservera.timer;

import java.util.Timer;

// 要管理好ExTimer的生命周期，否则会产生内存泄漏
public class ExTimer {
    private String name;
    /**
     * A value of 0 means the timer never ends by itself. Any other value is the run count at which
     * ExTimerTask destroys it.
     */
    private int life;
    /**
     * Runs completed so far. ExTimerTask increments this before it calls the listener.
     */
    private int lifeCount;
    private long startDelay;
    private long period;
    private IExTimer iExTimer = null;
    private Timer  mTimer = null;
    private ExTimerTask mTimerTask = null;
    /**
     * True while a task is scheduled. stop clears it, and start only reschedules when it is false.
     */
    private boolean mStartFlag;

    /**
     * Scheduling starts right here. The first run comes after delay and the following runs every
     * period, so a caller cannot register the timer without starting it.
     */
    public ExTimer(String timer_name, int timer_life, int delay, int period, IExTimer listener){
        this.name       = timer_name;
        this.life       = timer_life;
        this.period     = period;
        this.startDelay = delay;
        this.iExTimer   = listener;
        this.lifeCount  = 0;

        mTimer = new Timer();
        mTimerTask = new ExTimerTask(this);
        mTimer.schedule(mTimerTask,this.startDelay,period);
        mStartFlag = true;
    }
    public int getLifeCount() {
        return lifeCount;
    }

    public void setLifeCount(int lifeCount) {
        this.lifeCount = lifeCount;
    }

    public IExTimer getiExTimer() {
        return iExTimer;
    }

    public void setiExTimer(IExTimer iExTimer) {
        this.iExTimer = iExTimer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLife() {
        return life;
    }

    public void setLife(int life) {
        this.life = life;
        this.lifeCount = 0;
    }

    public long getPeriod() {
        return period;
    }

    /**
     * The new period is also the delay before the next run, counted from now. With period 500, the
     * next run comes 500 later regardless of the old phase.
     */
    public synchronized void setPeriod(int period) {
        this.period = period;
        if(mTimer != null){
            mTimerTask.cancel();
            mTimerTask = new ExTimerTask(this);
            mTimer.schedule(mTimerTask,period,period);
            mStartFlag = true;
        }
    }

    /**
     * 注：该定器进行destroy()操作后，该对象实例不可恢复，若要注册新的定时器，必须new新的对象
     */
    public void destroy(){
        synchronized (this) {
            if(mTimer != null){
                mTimerTask.cancel();
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }

        iExTimer.destory(this.name);//将自己从全局obj中托管走
    }
    public synchronized void start(){
        if(null != mTimer && !mStartFlag){
            mTimerTask = new ExTimerTask(this);
            mTimer.schedule(mTimerTask, this.period, this.period);

            mStartFlag = true;
        }
    }

    public synchronized void stop(){
        if(null != mTimer){
            mTimerTask.cancel();
            mStartFlag = false;
        }
    }

    /**
     * Restarts the countdown to a full period from now, while keeping lifeCount. With life 5 after
     * 3 runs, two runs remain.
     */
    public synchronized void refresh(){
        if(null != mTimer){
            mTimerTask.cancel();
            mTimerTask = new ExTimerTask(this);
            mTimer.schedule(mTimerTask, this.period, this.period);
            mStartFlag = true;
        }
    }
}
