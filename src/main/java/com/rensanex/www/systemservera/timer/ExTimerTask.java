/*
 * Each run increments its ExTimer's count, passes the new count to the listener, and destroys the
 * timer once a nonzero life has been reached.
 */
package com.rensanex.www.systemservera.timer;

import java.util.TimerTask;

public class ExTimerTask extends TimerTask {
	ExTimer mTimer;
	public  ExTimerTask(ExTimer timer) {
		mTimer = timer;
	}
    @Override
    public void run() {
    	mTimer.setLifeCount(mTimer.getLifeCount() + 1);
    	if(mTimer.getiExTimer() != null) {
    		mTimer.getiExTimer().run(mTimer.getName(), mTimer.getLifeCount());//执行用户定时期望操作
    	}   	
    	if(mTimer.getLife() != 0 && mTimer.getLifeCount() >= mTimer.getLife()) {//执行次数达到寿命，自动销毁定时器
    		mTimer.destroy();
    	}
    } 

}
