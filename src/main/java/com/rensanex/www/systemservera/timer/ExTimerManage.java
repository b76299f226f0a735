/*
 * Static registry of named ExTimer instances, held in one list that the list itself locks.
 * registerExTimer validates its arguments, rejects duplicate names and wraps the caller's TimerRun
 * in an IExTimer whose destory removes the timer from the list. Every other operation finds a
 * timer by exact name and forwards the call, returning one of the EXTIMER status codes. Java
 * monitors are reentrant, so helpers called while the lock is held can take it again.
 */
package com.rensanex.www.systemservera.timer;

import com.rensanex.www.systemservera.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ExTimerManage {

    public static final String TAG = "ExTimerManage";
    public static final int EXTIMER_SUCCESS         = 0;
    public static final int EXTIMER_NAME_EXIST      = -1;
    public static final int EXTIMER_NO_EXIST        = -2;
    public static final int EXTIMER_ARG_ERRO        = -3;
	
    /**
     * Linear list, so every lookup costs one scan. Names are unique because registerExTimer checks
     * for duplicates before adding.
     */
    private static List<ExTimer> exTimers = new ArrayList<ExTimer>();
 
    //通过定时器名字（区分大小写）查找定时器
    public static ExTimer exTimers_find(String name)
	{
    	synchronized (exTimers) {
			ExTimer ret;
			for(int i=0;i<exTimers.size();i++) {
				ret = (exTimers.get(i)) ;
				if(ret.getName().equals(name)) {
					return ret;
				}
			}	
		}
		return null;
	}
    /**
     * Reached only through the listener's destory, after ExTimer.destroy has already cancelled the
     * timer.
     */
    private static void exTimers_Delete(String name)
	{
    	synchronized (exTimers) {
			ExTimer ret;
			if((ret= exTimers_find(name)) != null) {
				exTimers.remove(ret);
			}
		}
	}
    //注册申请一个新的定时器timer
	public static int registerExTimer(String timer_name, int timer_life, int delay, int period, TimerRun timer_do)
	//注：若timer_life=0，则该定时器会一直定时执行timer_do操作
    {
    	synchronized (exTimers) {

			// A life of 0 is allowed and means endless, and delay may be 0. period must be
			// positive, because Timer.schedule rejects a non-positive period.
			if(timer_name == null || timer_life < 0 || delay < 0 || period <= 0 || timer_do == null ) {
				return EXTIMER_ARG_ERRO;
			}
			if(exTimers_find(timer_name) != null) {
				return EXTIMER_NAME_EXIST;
			}
			IExTimer listener = new IExTimer() {
				@Override
				public void run(String exTimerName, int lifeCount) {
					timer_do.run(exTimerName, lifeCount);
				}

				@Override
				public void destory(String exTimerName) {
					LogUtil.v(TAG, "ExTimer " + exTimerName + " exit!");
					exTimers_Delete(exTimerName);
				}
			};
			// The constructor schedules the first run before the add below. Even a timer that ends
			// at once still lands in the list first: its destroy path calls exTimers_Delete, which
			// waits on this lock until registration returns.
			ExTimer tmp = new ExTimer(timer_name,timer_life,delay,period,listener);
			LogUtil.v(TAG, "registerExTimer:" + timer_name);
			exTimers.add(tmp);
			return EXTIMER_SUCCESS;
		}

    }
	public static int startExTimer(String timer_name)
	{
		ExTimer timer;
		synchronized (exTimers) {
			if(timer_name == null) {
				return EXTIMER_ARG_ERRO;
			}else if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.start();
				return EXTIMER_SUCCESS;
			}
		}
	}
	public static int stopExTimer(String timer_name)
	{
		ExTimer timer;
		synchronized (exTimers) {
			if(timer_name == null) {
				return EXTIMER_ARG_ERRO;
			}else if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.stop();
				return EXTIMER_SUCCESS;
			}
		}
	}

    public static int refreshExTimer(String timer_name)
	//重新启动定时器
    {
    	synchronized (exTimers) {
			ExTimer timer;
			if(timer_name == null) {
				return EXTIMER_ARG_ERRO;
			}else if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.refresh();
				return EXTIMER_SUCCESS;
			}
		}
	}
    public static int setExTimerPeriod(String timer_name, int period)
	//设置定时器定时时间(数值同申请的单位)
    {
    	synchronized (exTimers) {
			ExTimer timer;
			// Rejecting a non-positive period here keeps Timer.schedule inside ExTimer.setPeriod
			// from throwing.
			if(timer_name == null || period <= 0) {
				return EXTIMER_ARG_ERRO;
			}else if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.setPeriod(period);
				return EXTIMER_SUCCESS;
			}
		}
	}
    public static int setExTimerLife(String timer_name, int life)
	//设置定时器的寿命
    {
    	synchronized (exTimers) {
			ExTimer timer;
			// Unlike registration, life 0 is rejected here, so a registered timer cannot be
			// switched to endless. setLife also resets the run count to 0.
			if(timer_name == null || life <= 0) {
				return EXTIMER_ARG_ERRO;
			}else if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.setLife(life);
				return EXTIMER_SUCCESS;
			}
		}
	}
    /**
     * ExTimer.destroy calls back into exTimers_Delete on this same thread, and the reentrant lock
     * lets that removal finish before the call returns.
     */
    public static int destoryExTimer(String timer_name)
	//注：该定器进行destory()操作后，原来的timer_name不可恢复，若要再使用该定时器，
    //必须继续使用registerExTimer申请新的timer_name
    {
    	synchronized (exTimers) {
			ExTimer timer;
			if((timer = exTimers_find(timer_name)) == null) {
				return EXTIMER_NO_EXIST;
			}else {
				timer.destroy();
				return EXTIMER_SUCCESS;
			}
		}
        
	}
    /**
     * Life is never negative, so a -2 result can only mean the name was not found.
     */
    public static int getExtimerLife(String timer_name)
    {
	//获取定时器的寿命
    synchronized (exTimers) {
		ExTimer timer;
		if((timer = exTimers_find(timer_name)) == null) {
			return EXTIMER_NO_EXIST;
		}else {
			return timer.getLife();
		}
	}
    } 	
	 /** EXTIMER主函数
	 *
	 * @param timerName     -- 定时器名字
	 * @param lifeCount     -- 定时器已经执行的次数
	 */
    public interface TimerRun{
    	void run(String timerName, int lifeCount);
    }
}
