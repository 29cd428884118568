/*
 * Checks for an upgrade and downloads the package when it receives broadcasts, and reports each
 * outcome by broadcast. A receiver registered in onCreate handles three actions. A version check
 * runs an MPE task on a new thread, and its handleMessage reads the result code to store the
 * package address in path, announce whether an upgrade is needed, or start a download. A start
 * action downloads at once, and a stop action sets the shared stopUpgrade flag, which the download
 * thread polls between chunks. A download needs path from an earlier check, or it reports a
 * network error.
 */
package cn.zenrevik.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MPE;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.tools.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service for download upgrade package
 */
public class UpgradeService extends Service{
	
	private static String LOG="UPGRADE SERVICE";

	private final IBinder mBinder=new LocalBinder();
	private String path;
	private String filename;
	private Thread upgradeThread;
	private boolean initiative=false;
	private boolean isFirstRequest=true;
	
	public static final String NEED_UPGRADE = "cn.zenrevik.music.service.UpgradeService.needUpgrade";
	public static final String NO_NEED_UPGRADE = "cn.zenrevik.music.service.UpgradeService.noNeedUpgrade";
	public static final String CHECK_VERSION = "cn.zenrevik.music.service.UpgradeService.checkVersion";
	public static final String NETWORK_ERROR = "cn.zenrevik.music.service.UpgradeService.networkError";
	public static final String START_DOWNLOAD = "cn.zenrevik.music.service.UpgradeService.startDownload";
	public static final String STOP_DOWNLOAD = "cn.zenrevik.music.service.UpgradeService.stopDownload";
	public static final String DOWNLOAD_COMPLETE = "cn.zenrevik.music.service.UpgradeService.downloadComplete";
	/**
	 * Static and volatile because the receiver writes it on its thread while the download thread
	 * reads it in its copy loop.
	 */
	private static volatile boolean stopUpgrade=false;//use for stop upgrade

	public class LocalBinder extends Binder {
		public UpgradeService getService() {
			return UpgradeService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v(LOG,"Service onCreate");

		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(CHECK_VERSION);
		intentFilter.addAction(START_DOWNLOAD);
		intentFilter.addAction(STOP_DOWNLOAD);
		// Registered here and unregistered in onDestroy, so broadcasts are handled only while the
		// service exists.
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy()
	{
		Log.v(LOG,"service onDestroy");
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		Log.v(LOG,"service rebind");
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.v(LOG,"service unbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	protected BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Reset on every broadcast, so a missing "initiative" extra counts as an automatic
			// request rather than keeping the last caller's value.
			initiative=false;
			if(intent.getExtras()!=null){
				initiative=intent.getExtras().getBoolean("initiative");
			}

			// When this preference is true, version checks are ignored entirely; start and stop
			// actions are still handled.
			boolean flag=PreferenceUtil.getIsFirstTime(UpgradeService.this);
			Log.v(LOG,"action :"+action);
			if(action.equals(CHECK_VERSION)){
				if(!flag){
				    // Only the first automatic check in this service's life starts a request;
				    // later checks need initiative set to true.
				    if(isFirstRequest||initiative){
						upgradeThread=new Thread(new MPE(MPE.CONFIG,null,-1,null,UpgradeService.this){
							@Override
							public boolean handleMessage(Message msg){
								String result=msg.getData().getString("result");
								Log.v(UpgradeService.LOG,"result :"+result);
								if(result.startsWith("1")){
									// Keeps everything from the first "http:" to the end, so any
									// text between the leading "1" and the address is dropped.
									UpgradeService.this.path=result.substring(result.indexOf("http:"),result.length());
									Log.v(UpgradeService.LOG,"path :"+UpgradeService.this.path);
                                    Intent resultIntent=new Intent(UpgradeService.NEED_UPGRADE);
                                    UpgradeService.this.sendBroadcast(resultIntent);
								}else if(result.startsWith("0")){
									Intent resultIntent=new Intent(UpgradeService.NO_NEED_UPGRADE);
									UpgradeService.this.sendBroadcast(resultIntent);
								}else if(result.startsWith("2")){//begin download
									UpgradeService.this.download();
								}else{
									// Unknown or failed results are reported only when a user
									// asked, so automatic checks fail silently.
									if(UpgradeService.this.initiative){
										Intent networkErrorIntent=new Intent(NETWORK_ERROR);
										UpgradeService.this.sendBroadcast(networkErrorIntent);
									}
								}
								
								// Drops the reference once the result is handled; the receiver
								// only ever replaces it.
								UpgradeService.this.upgradeThread=null;
								return true;
							}
						});
				        // Cleared before the thread starts, so a second automatic check arriving
				        // meanwhile is already ignored.
				        isFirstRequest=false;
				        upgradeThread.start();
				    }
				}
			}else if(action.equals(START_DOWNLOAD)){
				download();
			}else if(action.equals(STOP_DOWNLOAD)){
				stopUpgrade=true;
			}
		}
	};
	
	private void download(){
		// a cancel sent while no download ran is not this download's
		stopUpgrade=false;
		Runnable runnable=new Runnable(){

			public void run() {
				// no check has given a package's address
				if(path==null){
					sendBroadcast(new Intent(NETWORK_ERROR));
					return;
				}
				// Deletes and recreates the upgrade folder so that only the package being
				// downloaded is kept there.
				File file=new File(Config.upgradePath);
				FileUtil.deleteDirectory(file);
				file.mkdir();

				Log.v(LOG, "path :"+path);				
				// The substring keeps the last slash; an address ending in "/a.apk" gives
				// upgradePath + "/a.apk".
				filename=Config.upgradePath+path.substring(path.lastIndexOf("/"), path.length());
				Log.v(LOG, "filename :"+filename);

				BufferedInputStream bis=null;
				BufferedOutputStream bos=null;
				HttpURLConnection conn=null;
				FileOutputStream fos=null;
				try{
					conn=(HttpURLConnection)new URL(path).openConnection();
					conn.setConnectTimeout(HttpUtil.BK_SOCKET_CONNECT_TIMEOUT);
					conn.setReadTimeout(HttpUtil.BK_SOCKET_READ_TIMEOUT);
					conn.connect();

					if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
						Intent networkErrorIntent=new Intent(NETWORK_ERROR);
						sendBroadcast(networkErrorIntent);
					}else{
						bis=new BufferedInputStream(conn.getInputStream(),8192);
						File recvFile=new File(filename);
						fos=new FileOutputStream(recvFile);
						bos=new BufferedOutputStream(fos,8192);

						byte[] buffer=new byte[8192];
						int len=0;
						while(true){
							// Reads up to 8192 bytes per pass; -1 means the server has sent
							// everything.
							len=bis.read(buffer,0,buffer.length);
							if(-1==len){
								// Flushed before the completion broadcast so the file is fully
								// written when receivers get its name.
								bos.flush();
								Intent downloadCompleteIntent=new Intent(DOWNLOAD_COMPLETE);
								downloadCompleteIntent.putExtra("filename", filename);
								sendBroadcast(downloadCompleteIntent);
								return;
							}
							System.out.println(stopUpgrade);
							// Checked after each read and before its write, so the chunk read when
							// a stop arrives is discarded.
							if(stopUpgrade==true){
								break;
							}
							bos.write(buffer,0,len);
						}

						// download was stopped: drop the partial file
						conn.disconnect();
						bis.close();
						bos.close();
						fos.close();

						if(recvFile.exists()){
							recvFile.delete();
						}
						// Cleared so the next download does not stop at its first chunk.
						stopUpgrade=false;//reset value
					}
				}catch(Exception e){
					// Any failure while connecting, reading or writing deletes the partial file
					// and broadcasts a network error.
					Log.e(LOG, "get upgrade package error:"+e.getMessage());
					File file1=new File(filename);
					if(file1.exists()){
						file1.delete();
					}
					//give a fail message
					Intent networkErrorIntent=new Intent(NETWORK_ERROR);
					sendBroadcast(networkErrorIntent);
				}finally{
					// Runs after a completed, stopped or failed download; null checks cover
					// failures before a stream was opened.
					try {
						if(conn!=null){
							conn.disconnect();
						}
						if(bis!=null){
							bis.close();
						}
						if(bos!=null){
							bos.close();
						}
						if(fos!=null){
							fos.close();
						}
					} catch (IOException e) {
						Log.e(LOG, "close file stream failed");
					}
				}
			}
		};

		new Thread(runnable).start();
	}
}
