/*
 * Shows a set of overlay windows through WindowManager: a full-screen dim layer, a draggable
 * control panel with a lock checkbox and an opacity seek bar, a button panel that holds a
 * chronometer, a collapsed mini control, and a full-screen black layer that a double tap clears.
 * onCreate inflates and adds every window, then applies the lock, opacity and positions. It also
 * starts the alarm service, registers the system receiver for call and screen-off broadcasts, and
 * sends a hold message; onDestroy removes the windows and undoes those steps. onStartCommand
 * reacts to actions sent back to the service by changing the state text, the alarm, the black
 * screen or the mini control's highlight. Each LayoutParams object is shared state: listeners
 * change its fields, and the change shows only after updateViewLayout pushes it.
 */
package com.syrifen.coc.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrifen.coc.App;
import com.syrifen.coc.R;
import com.syrifen.coc.dto.SaveData;
import com.syrifen.coc.gcm.GcmManager;
import com.syrifen.coc.manager.InAppManager;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.coc.receiver.ReceiverSystem;

public class ServiceFloating extends Service {
	
	/**
	 * Message code posted from onStartCommand after a phone state change; the handler uses it to
	 * hide or restore the windows.
	 */
	private static final int WHAT_VISIBILITY = 0;
	/**
	 * Trial length in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000, which is three hours.
	 */
	private static final long DURATION_TRIAL = 3 * 60 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only started with
		// startService.
		return null;
	}
	
	/**
	 * Starting opacity on the 0–255 scale that setAlpha expects, read from resources in onCreate.
	 */
	private int alpha;
	private int minWidth;
	private int seekBarHeight;
	private int seekBarMargin;
	private int btnHeight;
	
	/**
	 * Clamp range for the control panel's top-left corner while dragging; it is rebuilt on each
	 * ACTION_DOWN from the current display size.
	 */
	private Rect dragBoundary;
	/**
	 * Time of the ACTION_DOWN, compared on ACTION_UP to tell a tap from a hold.
	 */
	private long eventStartTime;
	private float touchX;
	private float touchY;
	private int controlX;
	private int controlY;
	/**
	 * Set by the first drag move; once it is true, setPosition stops re-centring, so a rotation
	 * keeps where the user put the panels.
	 */
	private boolean isMoved;
	private Chronometer cWakefulTime;
	private TextView tvState;

	private WindowManager windowManager;
	private WindowManager.LayoutParams paramsDim;
	/**
	 * One params object applied to four windows by setVisibility during a call: alpha 0 plus
	 * FLAG_NOT_TOUCHABLE hides them and lets touches pass through, and brightness -1 leaves the
	 * system brightness in effect.
	 */
	private WindowManager.LayoutParams paramsInvisible;
	private WindowManager.LayoutParams paramsControl;
	private WindowManager.LayoutParams paramsBtn;
	private WindowManager.LayoutParams paramsControlMini;
	private WindowManager.LayoutParams paramsBlackScreen;
	private Point outSize;

	private View vDim;
	private View vControl;
	private View vControlMini;
	private View vBtn;
	private View vBlackScreen;
	
	/**
	 * Registered in onCreate for call and screen-off broadcasts and unregistered in onDestroy.
	 */
	private BroadcastReceiver systemBroadcastReceiver = new ReceiverSystem();
    
    @Override
	public void onCreate() {
		super.onCreate();
		
		alpha = getResources().getInteger(R.integer.floating_alpha_default);
		minWidth = getResources().getDimensionPixelOffset(R.dimen.floating_min_width);
		seekBarHeight = getResources().getDimensionPixelOffset(R.dimen.floating_seekbar_height);
		seekBarMargin = getResources().getDimensionPixelOffset(R.dimen.floating_seekbar_margin);
		btnHeight = getResources().getDimensionPixelOffset(R.dimen.floating_btn_height);
		btnMiniMargin = getResources().getDimensionPixelOffset(R.dimen.floating_control_mini_margin);
	    	
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		paramsInvisible = new LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
			    WindowManager.LayoutParams.MATCH_PARENT,
			    WindowManager.LayoutParams.TYPE_PHONE, 
			    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN 
			    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
			    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
			    PixelFormat.TRANSLUCENT);
		paramsInvisible.screenBrightness = -1f;
		paramsInvisible.alpha = 0f;
		
		vDim = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_dim, null, false);
		paramsDim = new LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT, 
				LayoutParams.TYPE_PHONE, 
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON, 
				PixelFormat.TRANSLUCENT);
		// The brightness setting is a percentage, so dividing by 100 and clamping to 0..1 maps 40
		// to 0.4f, and an out-of-range 150 to 1f.
		paramsDim.screenBrightness = Math.min(Math.max(SettingsManager.get(this).getScreenBrightness() * 1.0f / 100f, 0f), 1f);
		paramsDim.gravity = Gravity.LEFT | Gravity.TOP;
		paramsDim.windowAnimations = android.R.style.Animation_Toast;
		windowManager.addView(vDim, paramsDim);

		vControlMini = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_control_mini, null, false);
		vControlMini.setOnTouchListener(onMiniTouchListener);
		vControlMini.setVisibility(View.GONE);
		// FLAG_LAYOUT_NO_LIMITS lets this window sit partly off screen, which the negative bounds
		// of the mini drag rectangle depend on.
		paramsControlMini = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.TYPE_PHONE, 
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
				PixelFormat.TRANSLUCENT);
		paramsControlMini.gravity = Gravity.LEFT | Gravity.TOP;
		paramsControlMini.windowAnimations = android.R.style.Animation_Toast;
		windowManager.addView(vControlMini, paramsControlMini);
		
		vControl = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_control, null, false);
		((CheckBox)vControl.findViewById(R.id.cbLock)).setOnCheckedChangeListener(onLockChangeListener);
		((SeekBar)vControl.findViewById(R.id.sbAlpha)).setOnSeekBarChangeListener(onSeekBarChangeListener);
		// While locked (dim alpha 1f) this returns true and consumes every touch, so the opacity
		// bar cannot be dragged; when unlocked it returns false and the seek bar handles the
		// touch.
		vControl.findViewById(R.id.sbAlpha).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return paramsDim.alpha == 1f;
			}
		});
		
		vControl.findViewById(R.id.ibClose).setOnClickListener(onClickListener);
		vControl.findViewById(R.id.ibMini).setOnClickListener(onClickListener);
		
		paramsControl = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.TYPE_PHONE, 
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
				PixelFormat.TRANSLUCENT);
		paramsControl.gravity = Gravity.LEFT | Gravity.TOP;
		paramsControl.windowAnimations = android.R.style.Animation_Toast;
		windowManager.addView(vControl, paramsControl);
		
		vBtn = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_btn, null, false);
		vBtn.setOnTouchListener(onTouchListener);
		tvState = (TextView)vBtn.findViewById(R.id.tvState);
		cWakefulTime = (Chronometer)vBtn.findViewById(R.id.cWakefulTime);
		// The selected state marks premium users; the tick listener refreshes it on every tick.
		cWakefulTime.setSelected(InAppManager.get().isPremium());
		paramsBtn = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.TYPE_PHONE, 
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
				PixelFormat.TRANSLUCENT);
		paramsBtn.gravity = Gravity.LEFT | Gravity.TOP;
		paramsBtn.windowAnimations = android.R.style.Animation_Toast;
		// Provisional offset only; setPosition later in onCreate recomputes both panel positions.
		paramsBtn.y = seekBarHeight;
		windowManager.addView(vBtn, paramsBtn);
		cWakefulTime.setOnChronometerTickListener(onChronometerTickListener);
		cWakefulTime.start();
		
		final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
		
		// Reuses the dim layout painted black; it starts transparent and untouchable until
		// setBlackScreen(true) makes it opaque.
		vBlackScreen = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_dim, null, false);
		vBlackScreen.setBackgroundColor(Color.BLACK);
		// Touches on the black layer go to the gesture detector, so only a double tap clears it.
		vBlackScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		paramsBlackScreen = new LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT, 
				LayoutParams.TYPE_PHONE, 
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON, 
				PixelFormat.TRANSLUCENT);
		paramsBlackScreen.alpha = 0f;
		paramsBlackScreen.screenBrightness = -1f;
		paramsBlackScreen.gravity = Gravity.LEFT | Gravity.TOP;
		paramsBlackScreen.windowAnimations = android.R.style.Animation_Toast;
		windowManager.addView(vBlackScreen, paramsBlackScreen);
		
		// Takes effect only when the black-screen setting is on; otherwise the layer stays
		// transparent and untouchable.
		setBlackScreen(true);
		
		// The lock is applied directly, and then the checkbox is synced; setChecked calls
		// onLockChangeListener only if the state actually changes, and that applies the same value
		// again.
		setLock(SettingsManager.get(this).isAutoLock());
		((CheckBox)vControl.findViewById(R.id.cbLock)).setChecked(SettingsManager.get(this).isAutoLock());
		// setAlpha and the position calls update views that must already be added, so they run
		// after all the addView calls.
		setAlpha(alpha);
		setPosition();
		// dragBoundaryM is still null here, so the mini control goes to its default spot.
		setPositionMini();
		
		startService(new Intent("com.syrifen.coc.action.ALARM_SET", null, this, ServiceAlarm.class));
		
		IntentFilter intentFilterCall = new IntentFilter();
		intentFilterCall.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilterCall.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(systemBroadcastReceiver, intentFilterCall);
		registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// Runs after the windows are up; it does nothing when no save data exists.
		doSendHold();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY the system may restart the service with a null intent; in that case
		// no action is handled.
		if(intent != null){
			String action = intent.getAction();
			Log.d("ServiceFloating", "onStartCommand >>> action : " + action); 
			
			if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)){
				// The handler was created on the main thread together with the service, so the
				// message runs there about one second later, where it may update the windows.
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessageDelayed(WHAT_VISIBILITY, 1000);
					}
				}).start();
			}else if("com.syrifen.coc.action.STATE_HOLD".equals(action)){
				// Hold: cancels the alarm and shows the hold text; unhold reverses both.
				startService(new Intent("com.syrifen.coc.action.ALARM_CANCEL", null, this, ServiceAlarm.class));
				if(tvState != null) tvState.setText(R.string.hold);
			}else if("com.syrifen.coc.action.STATE_UNHOLD".equals(action)){
				startService(new Intent("com.syrifen.coc.action.ALARM_SET", null, this, ServiceAlarm.class));
				if(tvState != null) tvState.setText(R.string.stop);
			}else if(Intent.ACTION_SCREEN_OFF.equals(action)){
				// Re-arms the alarm and covers the screen, so after the screen turns on again it
				// stays black until a double tap.
				startService(new Intent("com.syrifen.coc.action.ALARM_SET", null, this, ServiceAlarm.class));
				setBlackScreen(true);
			}else if("com.syrifen.coc.action.WARNING".equals(action)){
				// Only while the mini control is visible; llMini's background must be a
				// TransitionDrawable. WARNING runs it forward over 300 ms and LAUNCH reverses it.
				if(vControlMini != null && vControlMini.getVisibility() == View.VISIBLE){
					TransitionDrawable td = (TransitionDrawable) vControlMini.findViewById(R.id.llMini).getBackground();
					td.startTransition(300);
				}
			}else if("com.syrifen.coc.action.LAUNCH".equals(action)){
				if(vControlMini != null && vControlMini.getVisibility() == View.VISIBLE){
					TransitionDrawable td = (TransitionDrawable) vControlMini.findViewById(R.id.llMini).getBackground();
					td.reverseTransition(300);
				}
			}
		}
		// Asks the system to recreate the service after it is killed, which is why a null intent
		// is tolerated above.
		return START_STICKY;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-centres the panels for the new display size, unless the user has already dragged
		// them.
		setPosition();
	}
	
	@Override
	public void onDestroy() {
		Log.d("ServiceFloating", "onDestroy >>> "); 
		
		// Each window is removed only if it is still referenced, and the references are cleared,
		// so a later WHAT_VISIBILITY message sees a null vDim and skips its work.
		if(cWakefulTime != null){
			cWakefulTime.stop();
			cWakefulTime = null;
		}
		
		if(vDim != null) {
			if(windowManager != null)windowManager.removeView(vDim);
			vDim = null;
		}
		
		if(vControl != null) {
			if(windowManager != null)windowManager.removeView(vControl);
			vControl.setOnTouchListener(null);
			vControl = null;
			onTouchListener = null; 
		}
		
		if(vControlMini != null) {
			if(windowManager != null)windowManager.removeView(vControlMini);
			vControlMini.setOnTouchListener(null);
			vControlMini = null;
			onMiniTouchListener = null; 
		}
		
		if(vBtn != null) {
			if(windowManager != null)windowManager.removeView(vBtn);
			vBtn = null;
		} 
		
		if(vBlackScreen != null) {
			if(windowManager != null)windowManager.removeView(vBlackScreen);
			vBlackScreen = null;
		} 
		
		// Undoes the alarm, receiver and hold steps of onCreate in the same order.
		startService(new Intent("com.syrifen.coc.action.ALARM_CANCEL", null, this, ServiceAlarm.class));
		
		unregisterReceiver(systemBroadcastReceiver);
		
		doSendUnhold();
		
        super.onDestroy();
	}
	
	/**
	 * Vibrates for 300 ms when the setting is on and the device has a vibrator; setAlpha calls it
	 * when opacity reaches 255.
	 */
	private void doVibration() {
		if(SettingsManager.get(this).isVibration()){
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (v.hasVibrator()) {
				v.vibrate(300);
	        }
		}	
	}
	
	/**
	 * Sends hold to the other registration IDs in the saved data, and sends nothing when there is
	 * no save data; doSendUnhold mirrors it.
	 */
	private void doSendHold(){
		SaveData saveData = SaveManager.get(this).getSaveData();
		if(saveData != null){
			GcmManager.sendHold(this, saveData.getRegistrationIdsOthers());
		}
	}
	
	private void doSendUnhold(){
		SaveData saveData = SaveManager.get(this).getSaveData();
		if(saveData != null){
			GcmManager.sendUnhold(this, saveData.getRegistrationIdsOthers());
		}
	}
	
	/**
	 * Collapses to the mini control; doSizeUp swaps back. The views stay attached and only their
	 * visibility changes.
	 */
	private void doSizeDown(){
		vControlMini.setVisibility(View.VISIBLE);
		vControl.setVisibility(View.GONE);
		vBtn.setVisibility(View.GONE);
	}
	
	private void doSizeUp(){
		vControlMini.setVisibility(View.GONE);
		vControl.setVisibility(View.VISIBLE);
		vBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Centres the panel pair. For example, with a width of 1080, minWidth 600 and seekBarMargin
	 * 40, x = (1080 − 640) / 2 = 220, and the button's x = 260. The button sits seekBarHeight +
	 * seekBarMargin below the panel's top.
	 */
	private void setPosition() { 
		if(!isMoved && windowManager != null){
			outSize = new Point(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
			paramsControl.x = (outSize.x - (minWidth + seekBarMargin)) / 2;
			paramsControl.y = (outSize.y - (seekBarHeight + seekBarMargin + btnHeight)) / 2;
			paramsBtn.x = paramsControl.x + seekBarMargin;
			paramsBtn.y = paramsControl.y + seekBarHeight + seekBarMargin;
			if(vControl != null) windowManager.updateViewLayout(vControl, paramsControl);
			if(vBtn != null) windowManager.updateViewLayout(vBtn, paramsBtn);
		}
	}
	
	// Pads the mini control on the side where it was dragged past the screen edge.
	private void setPositionMini() { 
		if(windowManager != null){
			int l = 0;
			int t = 0;
			int r = 0;
			int b = 0;
			// dragBoundaryM stays null until the mini control is first touched.
			if(dragBoundaryM != null) {
				// Overshoot becomes padding on that side. For example, x = −20 gives l = 20; on
				// the right, dragBoundaryM.right − btnMiniMargin is the last fully visible x, and
				// anything past it becomes r. y works the same way with t and b.
				if(paramsControlMini.x <= 0) l = 0 - paramsControlMini.x;
				else if(dragBoundaryM.right - btnMiniMargin < paramsControlMini.x) r = paramsControlMini.x - (dragBoundaryM.right - btnMiniMargin);
				if(paramsControlMini.y <= 0) t = 0 - paramsControlMini.y;
				else if(dragBoundaryM.bottom - btnMiniMargin < paramsControlMini.y) b = paramsControlMini.y - (dragBoundaryM.bottom - btnMiniMargin);
			}else{
				// Default placement: x comes from resources and y is btnMiniMargin above the top
				// edge, with an equal top padding so the content stays in view.
				paramsControlMini.x = getResources().getDimensionPixelOffset(R.dimen.floating_control_mini_x);
				paramsControlMini.y = btnMiniMargin * -1;
				if(vControlMini != null) windowManager.updateViewLayout(vControlMini, paramsControlMini);
				t = btnMiniMargin;
			}
			vControlMini.findViewById(R.id.llMini).setPadding(l, t, r, b);
		}
	}
	
	/**
	 * Unlocked: the dim layer is transparent and untouchable, with system brightness. Locked: it
	 * is opaque and touchable, so it takes touches meant for the app below, and uses the
	 * brightness setting. The panels and the close button are disabled while locked, and both
	 * ACTION_UP handlers ignore taps while paramsDim.alpha is not 0.
	 */
	private void setLock(boolean isChecked) {
		if(!isChecked) {
			paramsDim.alpha = 0f;
			paramsDim.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
	                LayoutParams.FLAG_NOT_TOUCHABLE |
	                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
			paramsDim.screenBrightness = -1f;
		}else {
			paramsDim.alpha = 1f;
			paramsDim.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
	                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
			paramsDim.screenBrightness = Math.min(Math.max(SettingsManager.get(this).getScreenBrightness() * 1.0f / 100f, 0f), 1f);
		}
		vControl.setEnabled(!isChecked);
		vBtn.setEnabled(!isChecked);
		vControl.findViewById(R.id.ibClose).setClickable(!isChecked);
		windowManager.updateViewLayout(vDim, paramsDim);
	}
	
	/**
	 * Does nothing unless the black-screen setting is on. Locked makes the layer opaque, touchable
	 * and at brightness 0; unlocked makes it transparent, untouchable and at system brightness.
	 */
	private void setBlackScreen(boolean isLocked) {
		if(SettingsManager.get(this).isBlackScreen()){
			if(!isLocked) {
				paramsBlackScreen.alpha = 0f;
				paramsBlackScreen.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
		                LayoutParams.FLAG_NOT_TOUCHABLE |
		                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
				paramsBlackScreen.screenBrightness = -1f;
			}else {
				paramsBlackScreen.alpha = 1f;
				paramsBlackScreen.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
		                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
				paramsBlackScreen.screenBrightness = 0f;
			}
			windowManager.updateViewLayout(vBlackScreen, paramsBlackScreen);
		}
	}
	
	private void setAlpha(int alpha) {
		// Maps 0–255 to 0.25–1. For example, 128 gives about 0.502, and 30 gives about 0.118,
		// which is clamped to 0.25. Both panels share the value.
		paramsBtn.alpha = paramsControl.alpha = Math.min(Math.max(alpha * 1.0f / 255f, 0.25f), 1f);
		// The button panel takes touches only at full opacity; below that, FLAG_NOT_TOUCHABLE lets
		// touches pass through it.
		if(paramsBtn.alpha == 1f)	paramsBtn.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;
		else paramsBtn.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;
		windowManager.updateViewLayout(vBtn, paramsBtn);
		windowManager.updateViewLayout(vControl, paramsControl);
		if(alpha == 255) doVibration();
	}
	
	/**
	 * GONE swaps the four windows, all but the mini control, to the shared invisible params. Any
	 * other value restores each window's own params with whatever lock, opacity and position they
	 * currently hold.
	 */
	private void setVisibility(int visibility){
		if(View.GONE == visibility) {
			windowManager.updateViewLayout(vDim, paramsInvisible);
			windowManager.updateViewLayout(vBtn, paramsInvisible);
			windowManager.updateViewLayout(vControl, paramsInvisible);
			windowManager.updateViewLayout(vBlackScreen, paramsInvisible);
		}else {
			windowManager.updateViewLayout(vDim, paramsDim);
			windowManager.updateViewLayout(vBtn, paramsBtn);
			windowManager.updateViewLayout(vControl, paramsControl);
			windowManager.updateViewLayout(vBlackScreen, paramsBlackScreen);
		}
	}
	
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_VISIBILITY:
				// During a call, every window except the mini control swaps to the invisible,
				// untouchable params instead of being removed. Each view stays attached, so its
				// own params can be restored afterwards. Once onDestroy removed the windows there is
				// nothing to update.
				if(vDim != null) setVisibility(ReceiverSystem.isCall() ? View.GONE : View.VISIBLE);
				break;
			}
			return false;
		}
	});
	
	/**
	 * Set on the button panel: dragging moves the panel and the button together, and a quick tap
	 * while unlocked stops the service.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    controlX = paramsControl.x;
                    controlY = paramsControl.y;
                    outSize = new Point(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
                    // Right and bottom limits subtract the panel's width and the combined heights
                    // of the panel and the button, so both stay on screen.
                    dragBoundary = new Rect(0, 
                    		0, 
                    		outSize.x - vControl.getWidth(), 
                    		outSize.y - (vControl.getHeight() + vBtn.getHeight()));
                    eventStartTime = event.getEventTime();
                    vControl.setPressed(true);
                    vBtn.setPressed(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                	isMoved = true;
                	// Offsets are measured from the ACTION_DOWN point and added to the saved start
                	// position, so they do not build up across moves.
                	int dx = (int) (event.getRawX() - touchX);
                	int dy = (int) (event.getRawY() - touchY);
                	paramsControl.x = Math.min(Math.max(controlX + dx, dragBoundary.left), dragBoundary.right); 
                	paramsControl.y = Math.min(Math.max(controlY + dy, dragBoundary.top), dragBoundary.bottom);
                	
                	paramsBtn.x = paramsControl.x + seekBarMargin;
    				// The button follows just below the control panel's measured height.
    				paramsBtn.y = paramsControl.y + vControl.getHeight();
    				
    				windowManager.updateViewLayout(vControl, paramsControl);
    				windowManager.updateViewLayout(vBtn, paramsBtn);
                    
                    break;
                }
                case MotionEvent.ACTION_UP: {
                	vControl.setPressed(false);
                    vBtn.setPressed(false);
                    if(paramsDim.alpha != 0f) break;
                	
                	// Counts as a tap only if the finger stayed within the touch slop on both axes
                	// and was lifted within the tap timeout. Even a small ACTION_MOVE has already
                	// set isMoved.
                	if( Math.abs((int) (event.getRawX() - touchX)) > ViewConfiguration.getTouchSlop()
                			|| Math.abs((int) (event.getRawY() - touchY)) > ViewConfiguration.getTouchSlop()) break;
					if ( (event.getEventTime() - eventStartTime) > ViewConfiguration.getTapTimeout()) break;
					stopSelf();
                    break;
                }
            }
            // Returning true keeps the move and up events coming to this listener.
            return true;
        }
    };
    private CompoundButton.OnCheckedChangeListener onLockChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setLock(isChecked);
		}
    };
	private Chronometer.OnChronometerTickListener onChronometerTickListener = new Chronometer.OnChronometerTickListener() {
		@Override
		public void onChronometerTick(Chronometer chronometer) {
			// Non-premium users see the remaining time and premium users see the elapsed time. For
			// example, 3,725,000 ms elapsed without premium gives 10,800,000 − 3,725,000 =
			// 7,075,000 ms, which is 7075 s, shown as 1 h 57 min 55 s.
			long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
			long sec = !InAppManager.get().isPremium() ? DURATION_TRIAL - elapsedMillis :  elapsedMillis;
			sec = sec / 1000;
			chronometer.setSelected(InAppManager.get().isPremium());
			chronometer.setText(getString(R.string.time_format, sec / 3600, sec % 3600 / 60, sec % 60));
			// Without premium, the service stops once the elapsed time passes three hours, or 30
			// seconds in debug builds.
			if(!InAppManager.get().isPremium()) {
				if(!App.isDebug()){
					if(DURATION_TRIAL < elapsedMillis) stopSelf();
				}else{
					if(30 * 1000 < elapsedMillis) stopSelf();
				}
			}
		}
	};
	/**
	 * Shared by the mini and close buttons; close stops the service, which runs onDestroy's
	 * teardown.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ibMini: doSizeDown(); break;
				case R.id.ibClose: stopSelf(); break;
			}
		}
	};
	/**
	 * Handles double taps on the black layer; setBlackScreen(false) makes it transparent and
	 * untouchable again.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setBlackScreen(false);
			return true;
		}
	}
	
	/**
	 * Drags the mini control, and a quick tap while unlocked restores the full panels;
	 * setPositionMini runs after every event to update the edge padding.
	 */
	private View.OnTouchListener onMiniTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchXM = event.getRawX();
                    touchYM = event.getRawY();
                    controlXM = paramsControlMini.x;
                    controlYM = paramsControlMini.y;
                    outSizeM = new Point(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
                    // Allows the control to go btnMiniMargin past each edge. For example, with a
                    // width of 1080, a mini width of 200 and a margin of 30, x is clamped to [−30,
                    // 910].
                    dragBoundaryM = new Rect(btnMiniMargin * -1, 
                    		btnMiniMargin * -1, 
                    		outSizeM.x  - vControlMini.getWidth() + btnMiniMargin, 
                    		outSizeM.y - vControlMini.getHeight() + btnMiniMargin);
                    eventStartTimeM = event.getEventTime();
                    vControlMini.setPressed(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                	isMovedM = true;
                	int dx = (int) (event.getRawX() - touchXM);
                	int dy = (int) (event.getRawY() - touchYM);
                	paramsControlMini.x = Math.min(Math.max(controlXM + dx, dragBoundaryM.left), dragBoundaryM.right); 
                	paramsControlMini.y = Math.min(Math.max(controlYM + dy, dragBoundaryM.top), dragBoundaryM.bottom);
    				windowManager.updateViewLayout(vControlMini, paramsControlMini);
    				break;
                }
                case MotionEvent.ACTION_UP: {
                	vControlMini.setPressed(false);
                    if(paramsDim.alpha != 0f) break;
                	if( Math.abs((int) (event.getRawX() - touchXM)) > ViewConfiguration.getTouchSlop()
                			|| Math.abs((int) (event.getRawY() - touchYM)) > ViewConfiguration.getTouchSlop()) break;
					if ( (event.getEventTime() - eventStartTimeM) > ViewConfiguration.getTapTimeout()) break;
					doSizeUp();
                	break;
                }
            }
            setPositionMini();
            return true;
        }
    };
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				setAlpha(progress);
			}
		}
	};
	
	/**
	 * Drag state for the mini control, kept apart from the panel's so the two drags do not
	 * overwrite each other.
	 */
	private float touchXM;
	private float touchYM;
	private int controlXM;
	private int controlYM;
	private Rect dragBoundaryM;
	/**
	 * How far the mini control may go past a screen edge, read in onCreate; it also sets the
	 * default offset above the top edge.
	 */
	private int btnMiniMargin;
	private long eventStartTimeM;
	private Point outSizeM;
	private boolean isMovedM;
}
