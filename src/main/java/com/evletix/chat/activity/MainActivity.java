/*
 * Binds to a host app's data service to get a user id and channel name, then builds a pager of
 * chat fragments. onCreate picks the host package: the watch package if it is installed, otherwise
 * the launcher package. useLauncher records that choice for the service callback, getChannelName
 * and initFragments. The layout is built only after the id is settled: from onServiceConnected, at
 * once when binding fails, or after the storage permission request returns on API 23 and up. The
 * activity also listens for socket status messages to show or hide a network error dialog, and
 * onDestroy tears down the chat, socket and database singletons before ending the process.
 */
package com.evletix.chat.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.jx.launcher.DataController;
import com.evletix.chat.R;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.fragment.AddrFragment;
import com.evletix.chat.fragment.BaseFragment;
import com.evletix.chat.fragment.MsgHistoryFragment;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.MessageListener;
import com.evletix.chat.socket.MessageSender;
import com.evletix.chat.socket.ServerAddress;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.socket.SocketMessages;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.utils.AppVersionUtils;
import com.evletix.chat.utils.ExpressUtil;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chat.view.BackViewpager;
import com.evletix.zmappupdate.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements MessageListener {
	/**
	 * Pages served by MyPagerAdapter in this order; filled once by initFragments before the
	 * adapter is set.
	 */
	private ArrayList<BaseFragment> pagerFragments = new ArrayList<>();
	private com.jx.launcher.DataController launcherController;
	private com.evletix.watch.DataController watchController;
	/**
	 * True when the bound host is the launcher package; set in onCreate before binding and read by
	 * the connection callback to pick which stub wraps the binder.
	 */
	private boolean useLauncher = true;

	/**
	 * Collects every installed package name and checks for a match; a null package list gives
	 * false.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager pmManager = getPackageManager();
		List<PackageInfo> pinfo = pmManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Wraps the binder with the stub that matches useLauncher and uses its getCount as the
		// user id. A RemoteException from either call closes the activity instead of building the
		// layout.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				int id = 0;
				if(useLauncher){
					launcherController = DataController.Stub.asInterface(service);
					id = launcherController.getCount();
				}else{
					watchController =  com.evletix.watch.DataController.Stub.asInterface(service);
					id = watchController.getCount();
				}
				String channel = getChannelName();
				UserManager.getInstance().channelName = channel;
				Log.i("MainActivity", "channel =" + channel + " id =" + id);
				UserManager.getInstance().setUserId(id);
				initLayout();
			} catch (RemoteException e) {
				e.printStackTrace();
				finish();
			}
		}
		
		// Nothing is reset here; the id and layout already set stay in place.
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * 获取宿主应用（launcher 或 watch）的渠道名字
	 * 
	 * @return
	 */
	public final String getChannelName() {
		// Stays empty when the host package is not found.
		String channelName = "";
		PackageManager packageManager = null;
		try {
			packageManager = getPackageManager();
			// Reads the channel meta-data of whichever host package was chosen for binding.
			String packageName = useLauncher ? "com.jx.launcher":"com.evletix.watch";
			channelName = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (FileUtil.getAvailableSpaceMb() <= 0) {
			showToast(R.string.no_space);
			finish();
		}
		Intent intent = new Intent();
		String pkg = "com.evletix.watch";
		// The watch host wins when both are installed. The launcher package is the fallback even
		// when it is not installed, in which case binding can fail below.
		if(isPackageInstalled("com.evletix.watch")){
			useLauncher = false;
		}else{
			useLauncher = true;
			pkg = "com.jx.launcher";
		}
		intent.setPackage(pkg);
		intent.setAction("com.evletix.aidl.watchinfo");
		// Binding is asynchronous; on success the layout is built later in onServiceConnected.
		boolean isOk = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Without a service the user id falls back to 0 and the layout is built at once.
		if (!isOk) {
			UserManager.getInstance().setUserId(0);
			initLayout();
		}

		Log.i("MainActivity", " versionName = " + AppVersionUtils.getVersionName(this) + " versionCode =" + AppVersionUtils.getVersionCode(this));
	}

	private void initLayout() {
		// On API 23 and up without write-storage permission, the request goes out with code 1000
		// and onRequestPermissionsResult builds the layout instead. ChatManager.getInstance is
		// called before setContentView; its return value is unused.
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1000);
			} else {
				ChatManager.getInstance();
				setContentView(R.layout.activity_main);
				initFragments();
			}
		} else {
			ChatManager.getInstance();
			setContentView(R.layout.activity_main);
			initFragments();
		}

	}

	private void initFragments() {
		// Starts the update check and registers for socket messages before the pages are made.
		UpdateManager.getInstance().context = getBaseContext();
		UpdateManager.getInstance().start(this, "chat");

		ListenerRegistry.getInstance().addListener(this);

		final MsgHistoryFragment msgFragment = new MsgHistoryFragment();
		pagerFragments.add(msgFragment);
		// Only a launcher host gets the address page; with a watch host the pager has one page.
		if(useLauncher){
			pagerFragments.add(new AddrFragment());
		}

		final BackViewpager viewPager = (BackViewpager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		if(useLauncher){
			// A limit of 2 covers the other page when there are two, so neither page is destroyed
			// on swipe.
			viewPager.setOffscreenPageLimit(2);
		}

		// 等待消息列表页的视图创建完成后再绑定滚动视图
		viewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				View view = msgFragment.getView();
				// Polls every 50 ms until the message page's view exists, then hands its list view
				// to knobEventEncoder; it retries without limit.
				if (view != null) {
					knobEventEncoder.setScrollView(view.findViewById(R.id.listview));
				} else {
					viewPager.postDelayed(this, 50);
				}
			}
		}, 50);

	}

	@Override
	public final void onMessage(SocketMessages.BaseMessage message) {
		// Only the two connection-status codes are acted on; every other type is ignored.
		switch (message.messageType) {
		case 10001: // 网络连接错误
			showNetErrorDialog();
			break;
		case 10002: // 网络已连接
			hideNetErrorDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Shutdown order: unbind and stop listening, send logout, then close the database helper
		// and manager, destroy the socket client, and clear the singletons and cached expressions.
		unbindService(serviceConnection);
		ListenerRegistry.getInstance().removeListener(this);
		MessageSender.sendLogout();
		StoragePaths.setLoggedIn(false);

		ChatManager.getInstance().dbManager.dbHelper.close();
		ChatManager.getInstance().dbManager.close();
		SocketClient.getInstance(this).destroy();
		
		ChatManager.release();
		ServerAddress.clearInstance();
		ExpressUtil.expressions = null;
		
		// Ending the process discards any static state left behind, so the next launch starts from
		// scratch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Serves pagerFragments by position; getCount follows the list size, so the list must be
	 * filled before setAdapter.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			return pagerFragments.get(position);
		}

		@Override
		public int getCount() {
			return pagerFragments.size();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Builds the layout whatever the grant result, so the chat pages still open when storage
		// access is denied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		ChatManager.getInstance();

		setContentView(R.layout.activity_main);
		initFragments();
	}
}
