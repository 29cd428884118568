/*
 * Shows a splash layout that fades in, and only when the fade ends starts the upgrade service and
 * creates the app's storage folders. If initApp reports success it scans the device's audio files,
 * opens MediaPlayBackActivity and finishes itself. Otherwise it shows an alert whose OK button
 * kills the process.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cn.zenrevik.music.R;
import cn.zenrevik.music.service.UpgradeService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.UIUtil;

import java.io.File;

/**
 * <p>
 * 欢迎界面,自动跳转
 * </p>
 */
public class WelcomeActivity extends Activity{
	private static String LOG = "WELCOME ACTIVITY";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.initActivity(this, getApplicationContext());
		setContentView(R.layout.welcome);
		RelativeLayout welcomeContent = (RelativeLayout) findViewById(R.id.welcome);
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.alpha_fadein_welcome);
		// All setup waits for the end of the fade, so the splash stays on screen until initApp
		// runs in onAnimationEnd.
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				boolean isSuccess = WelcomeActivity.this.initApp();
				if (isSuccess){
					WelcomeActivity.this.prepareEnter();					
				}else{
					new AlertDialog.Builder(WelcomeActivity.this).setTitle(
							R.string.alertDialog_title).setMessage("初始化程序失败，请确保SD卡已插入，并重启本应用程序。").setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// 关闭对话框并结束进程
									dialog.dismiss();
									// Ends the whole process, not only this activity, so the user
									// has to relaunch the app as the message asks.
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).show();
				}
			}
		});
		welcomeContent.startAnimation(anim);
	}

	/**
	 * The upgrade service is started before any folder is checked, so it runs whatever the folder
	 * result is. Each missing folder is made with mkdir, which creates only the last path
	 * component.
	 */
	public boolean initApp(){
		Log.v(LOG,"initApp");
		Intent intent = new Intent(WelcomeActivity.this, UpgradeService.class);
		// 启动升级检查服务
		startService(intent);
		// suc holds the result of whichever mkdir ran last. A folder that already exists leaves
		// suc as it was, so it is true when all five exist.
		boolean suc = true;
		File path = new File(Config.basePath);
		if (!path.exists())
		{
			suc = path.mkdir();
			Log.v(LOG,"suc:" + suc);
		}
		path = new File(Config.plPath);
		if (!path.exists())
		{
			suc = path.mkdir();
			Log.v(LOG,"suc:" + suc);
		}

		path = new File(Config.lyricsPath);
		if (!path.exists())
		{
			suc = path.mkdir();
			Log.v(LOG,"suc:" + suc);
		}
		
		path = new File(Config.picPath);
		if (!path.exists())
		{
			suc = path.mkdir();
			Log.v(LOG,"suc:" + suc);
		}

		path = new File(Config.upgradePath);
		if (!path.exists())
		{
			suc = path.mkdir();
			Log.v(LOG,"suc:" + suc);
		}
		
		return suc;
	}

	/**
	 * 准备进入程序主界面
	 */
	public void prepareEnter(){
		// The scan runs before the main screen opens.
		MusicUtil.getAllMusicList();		//扫描系统中所有音频文件
		
		Intent i = new Intent(WelcomeActivity.this,MediaPlayBackActivity.class);
		startActivity(i);
		// finish removes the splash from the back stack, so Back from the player does not return
		// here.
		finish();
	}
	
}
