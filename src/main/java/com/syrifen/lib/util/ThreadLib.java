package com.syrifen.lib.util;

/**
 * Counts mDuration down and calls doInBackground once it runs out, then suspends itself until
 * resume() or reset().
 */
public abstract class ThreadLib implements Runnable {
	private static final String TAG = ThreadLib.class.getSimpleName();

	/**
	 * {@link #getState}
	 */
	public static final int STATE_INIT 		= 0x00000001;
	public static final int STATE_STARTED 	= 0x00000002;
	public static final int STATE_SUSPENDED	= 0x00000004;
	public static final int STATE_STOPPED 	= 0x00000008;

	private volatile int mState = STATE_INIT;
	private Thread mThread;
	private String mThreadName;

	/**
	 * Total Duration of time value unit is a milliseconds
	 */
	private long mDuration = 0;

	/**
	 * Subtraction duration
	 */
	private long mCurrent = 0;

	/**
	 * constructor
	 */
	public ThreadLib(String threadName) {
		mThreadName = threadName;
	}

	public void run() {
		while (true) {

			if (mState == STATE_SUSPENDED) {
				try {
					LogLib.d(TAG, "SUSPENDING...");   
					// A suspended thread sleeps for a day at a time. Only an interrupt wakes it,
					// and if the state is still suspended it sleeps again. Otherwise it falls
					// through so a stop() ends the loop.
					Thread.sleep(86400000L); 
					continue;
				} catch (InterruptedException e) {                      
					if (mState == STATE_SUSPENDED) {
						continue;
					}
					LogLib.d(TAG, "RESUMING...");
				}
			}

			if (mState == STATE_STOPPED) {
				LogLib.d(TAG, "STOPPING...");
				break;
			} 

			try {
				Thread.sleep(10);
			} catch (Exception e) {}

			// Counts down in 10 ms steps until the value drops below zero. A duration of 100 fires
			// on the 11th step, about 110 ms, and 0 fires after the first step.
			mCurrent -= 10;

			if(mCurrent < 0) {
				doInBackground();
				// Restores the countdown and suspends, so each resume() gives one doInBackground
				// call. A reset() during doInBackground left a new countdown, which runs instead.
				synchronized (this) {
					if (mCurrent < 0) {
						resetDuration();
					}
				}
			}
		}    
	}

	public int getState() {
		return mState;
	}

	/**
	 * abstract method.
	 */
	protected abstract void doInBackground();

	/**
	 * start run() method.
	 */
	public void start() {
		synchronized (this) {
			if (mState != STATE_INIT) {
				throw new IllegalStateException("already started");
			}

			mThread = new Thread(this);
			if (mThreadName != null) {
				mThread.setName(mThreadName);
			}
			mThread.setDaemon(true);
			mThread.start();
			mState = STATE_STARTED;
		}
	}

	/**
	 * start doInBackground() method.
	 */
	public void resume() {
		synchronized (this) {
			if (mState == STATE_STARTED || mState == STATE_INIT) {
				return;
			}

			if (mState == STATE_STOPPED) {
				throw new IllegalStateException("already stopped");
			}  

			mState = STATE_STARTED;
			// The state is set before the interrupt so the woken loop sees STARTED.
			mThread.interrupt();
		}
	}

	/**
	 * stop doInBackground() method.
	 */
	public void suspend() {
		synchronized (this) {
			if(mState == STATE_SUSPENDED) {
				return;
			}

			if (mState == STATE_INIT) {
				throw new IllegalStateException("not started yet");
			}
			if (mState == STATE_STOPPED) {
				throw new IllegalStateException("already stopped");
			}

			mState = STATE_SUSPENDED;
		}
	}  

	/**
	 * stop run() method.
	 */
	public void stop() {
		synchronized (this) {
			if (mState == STATE_INIT) {
				throw new IllegalStateException("not started yet");
			}
			if (mState == STATE_STOPPED) {
				throw new IllegalStateException("already stopped");
			}
			mState = STATE_STOPPED;
			mThread.interrupt();
		}
	}

	/**
	 * reset duration ans restart.
	 * @param duration
	 */
	public synchronized void reset(long duration) {
		// The new countdown is in place before resume() wakes the thread.
		setDuration(duration);
		resume();
	}

	/**
	 * set duration value.
	 * @param duration
	 */
	public void setDuration(long duration) {
		mCurrent = duration;
		mDuration = duration;
	}

	/**
	 * reset duration value and  stop that.
	 */
	public void resetDuration() {
		mCurrent = mDuration;
		synchronized (this) {
			if(mState != STATE_STOPPED) {
				suspend();
			}
		}
	}
}
