/*
 * Android activity that forwards its lifecycle callbacks to TaltaRixAPI and, while started, polls
 * for an event once a second, opening the main menu when the value is 1. Polling is scheduled in
 * onStart and cancelled in onStop.
 */
package taltarix.game.downloadservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import molo.network.WClient;

import taltarix.api.TaltaRixAPI;
import taltarix.bike.BikeSensorSystem;

public class TestActivity extends Activity {

	private Handler m_pkTimerHandler = null;
	private Runnable m_pkUpdateTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("TestActivity", "********* onCreate() Called **********");
		TaltaRixAPI.OnCreate(this, this, savedInstanceState);
		setContentView(R.layout.test_activity);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("TestActivity", "********* onStart() Called **********");
		TaltaRixAPI.OnStart();
		//EventLoop
		m_pkUpdateTimer = new Runnable() {
			public void run() {
				ReceiveEvent();
				// The runnable reposts itself, so after the first 2 second delay it polls every
				// second until onStop removes it.
				m_pkTimerHandler.postDelayed(this, 1000);
			}
		};
		// The no-argument Handler binds to the calling thread's Looper, so the polls run on the
		// main thread.
		m_pkTimerHandler = new Handler();
		m_pkTimerHandler.postDelayed(m_pkUpdateTimer, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("TestActivity", "********* onResume() Called **********");
		// Runs on every resume, with a fixed host and port, before TaltaRixAPI.OnResume.
		WClient.強制使用分流("203.0.113.2", 9980);
		TaltaRixAPI.OnResume();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.e("TestActivity", "********* onRestart() Called **********");
		TaltaRixAPI.OnRestart();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("TestActivity", "********* onStop() Called **********");
		// onStart builds a new runnable each time, so this removal keeps two loops from running
		// together.
		m_pkTimerHandler.removeCallbacks(m_pkUpdateTimer);
		TaltaRixAPI.OnStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("TestActivity", "********* onDestroy() Called **********");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("TestActivity", "********* onActivityResult() Called **********");
		TaltaRixAPI.OnActivityResult(requestCode, resultCode, data);
	}
	
	private void ReceiveEvent(){
		int iValue;
		iValue = BikeSensorSystem.GetEvent(0).m_iValue;
		iValue = TaltaRixAPI.GetEvent();
		// Only value 1 acts; any other value is ignored.
		switch(iValue){
		case 1:
			TaltaRixAPI.DisplayMainMenu();
			break;
		}
	}	
}
