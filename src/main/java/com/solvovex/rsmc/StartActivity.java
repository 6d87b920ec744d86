/*
 * Start screen with two buttons: one calls startRecog, the other finishes the activity. startRecog
 * resets finish, builds an intent for ResultActivity, refreshes settings and fills a bundle of
 * capture parameters from them; showResult starts that intent only when finish equals 3.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solvovex.rsmc.setting.SettingData;

public class StartActivity extends Activity implements View.OnClickListener {
	private Button serverRecog;
	private Button btSetting;
	private int finish = 0;
	private Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		serverRecog = this.findViewById(R.id.serverRecog);
		serverRecog.setOnClickListener(this);
		btSetting = this.findViewById(R.id.btSetting);
		btSetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.serverRecog:
			startRecog();
			break;
		case R.id.btSetting:
			this.finish();
			break;
		default:
			break;
		}

	}
	
	private void showResult(){
		if(finish == 3){
			startActivity(intent);
		}
	}

	private void startRecog() {
		finish = 0;
		intent = new Intent(StartActivity.this, ResultActivity.class);
		SettingData setting = SettingData.getInstance();
		setting.updateData(this);
		Bundle paras = new Bundle();
		// Fixed values mix with setting-derived ones: recogtime is the timeout, det_times the pose
		// count, AliveLevel the alive level.
		paras.putInt("biotype_algversion_time_perdetmotion", 8);
		paras.putString("timemark", "2015040512345098779900");
		paras.putInt("recogtime", setting.getTimeout());
		paras.putInt("biotype_algversion_det_times", setting.getPoseNum());
		paras.putString("random", "2132131231");
		paras.putInt("bottombackgroundcolor", 0);
		paras.putInt("topbackgroundcolor", 0xee222222);
		paras.putInt("showbackbtn", 1);
		paras.putInt("AliveLevel", setting.getAliveLevel());
		// Flags are ints 1 or 0; voiceoff is inverted, so voice enabled gives 0.
		paras.putInt("biotype_algversion_det_switch", setting.isAlive() ? 1: 0);
		paras.putInt("voiceoff", setting.isVoice() ? 0 : 1);
		paras.putInt("biotype_algversion_recogmaxfeatnum", 1);
		paras.putInt("displayOri", 90);
		paras.putInt("captureOri", -90);
		
	}
}
