/*
 * Runs a four-step wizard for putting a device on a network. Each step is a fragment placed in its
 * own container. When a step reports completion through the shared listener, the activity marks
 * that step's image and text as done, builds the next fragment with the data it needs and hides
 * the previous one. Alongside this it gathers the connected network's name and security type, plus
 * a deduplicated list of nearby 2.4 GHz networks that is refreshed on each scan-results broadcast
 * and handed to step two. If Wi-Fi is off or location permission is refused, the flow stops with a
 * dialog or by finishing. After step four, a dialog lets the user redo step two or go on to adding
 * a device, whose result is passed back to the caller.
 */
package com.altemex.karrobot.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.application.KarApplication;
import com.altemex.karrobot.interfaces.IConnectNetworkListener;
import com.altemex.karrobot.util.Toaster;
import com.altemex.karrobot.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConnectNetworkActivity extends BaseActivity {

	private LinearLayout btn_back;
	private TextView text_title;
	private TextView text_right;
	private ImageView img_conntect1, img_conntect2, img_conntect3, img_conntect4;
	private TextView text_step1, text_step2, text_step3, text_step4;
	private View space1, space2, space3;

	private ConnectOneFragment oneFragment;
	private ConnectTwoFragment twoFragment;
	private ConnectThreeFragment threeFragment;
	private ConnectFourFragment fourFragment;

	private WifiManager wifiManager;
	private ArrayList<String> ssids;

	/**
	 * Raw text that step two reports when it completes; it is stored as is and handed to step four
	 * under the key "ssid_and_password".
	 */
	private String ssidAndPassword;
	public String select_password;
	public String select_ssid;

	/**
	 * Security type of the connected network as set by getWifiList: 0 for the WPA family, 1 for
	 * WEP, 2 for open, and -1 when no saved configuration matches.
	 */
	public int currentType = -1;
	/**
	 * Name of the connected network, with surrounding quotes stripped on API 17 and above; step
	 * two receives it as the default "current_ssid".
	 */
	private String currentSSID;
	// 交互对话框
	private PopupWindow dialog;
	/**
	 * Rebuilt on every showWIFIUnableDialog call and also dismissed by the network change
	 * listener.
	 */
	private PopupWindow wifi_dialog;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preferences file supplies flushToken_timestamp, which decides where the success
		// button of the final dialog leads.
		preferences = getSharedPreferences("karrobot_shared", MODE_PRIVATE);
		View root = getLayoutInflater().inflate(R.layout.activity_connect_network, null);
		RelativeLayout body = (RelativeLayout) findViewById(R.id.rl_body);
		body.addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Removed again in onDestroy; the listener only closes the Wi-Fi dialog when a network
		// type other than -1 arrives.
		KarApplication.getInstance().addOnNetWorkChangeListener(onNetWorkChangeListener);
		initLayout();
		// 注册WIFI状态广播
		registerReceiver();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked first on every resume. When Wi-Fi is off, the dialog is posted 800 ms later
		// rather than shown at once, and the permission check and scan below are skipped.
		if (!Utils.getWifiState(this)) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showWIFIUnableDialog();
				}
			}, 800);
			return;
		}

		// Scanning goes ahead only when at least one of the two location permissions is held.
		// Request code 1 ties the answer to onRequestPermissionsResult, which repeats the same
		// three calls or finishes.
		if (!Utils.selfPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) && !Utils.selfPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
		} else {

			// startScan only asks for a new scan; the two calls after it fill the list from
			// results already cached, and the SCAN_RESULTS_AVAILABLE_ACTION broadcast repeats them
			// when fresh results arrive.
			wifiManager.startScan();
			getWifiList();
			getScanResultsInfo();
		}
	}

	// 弹出无法切换到wifi的dialog
	private void showWIFIUnableDialog() {
		// Any earlier instance is dismissed and dropped, so only one Wi-Fi prompt is on screen at
		// a time.
		if (wifi_dialog != null) {
			if (wifi_dialog.isShowing())
				wifi_dialog.dismiss();
			wifi_dialog = null;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_unable, null);
		wifi_dialog = new PopupWindow(view);
		Button btn_sure = (Button) view.findViewById(R.id.btn_set);
		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				leftToRight();
				wifi_dialog.dismiss();
			}
		});
		TextView text_back = (TextView) view.findViewById(R.id.text_back);

		text_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				wifi_dialog.dismiss();
			}
		});

		// A touch anywhere on the full-screen popup closes it, which acts as a cancel.
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				wifi_dialog.dismiss();
				return true;
			}
		});

		wifi_dialog.setWidth(LayoutParams.MATCH_PARENT);
		wifi_dialog.setHeight(LayoutParams.MATCH_PARENT);
		wifi_dialog.setTouchable(true);
		wifi_dialog.setFocusable(true);
		wifi_dialog.setOutsideTouchable(true);
		// 重设一个背景，不然在弹出框弹出后，再点返回按钮或者menu按钮无法dismiss
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		wifi_dialog.setBackgroundDrawable(dw);
		wifi_dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private void initLayout() {
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(getString(R.string.connect_network));
		text_right = (TextView) findViewById(R.id.text_right);
		text_right.setVisibility(View.VISIBLE);
		text_right.setText(getString(R.string.need_help));
		text_right.setOnClickListener(this);
		// 四步图片
		img_conntect1 = (ImageView) findViewById(R.id.img_conntect1);
		img_conntect2 = (ImageView) findViewById(R.id.img_conntect2);
		img_conntect3 = (ImageView) findViewById(R.id.img_conntect3);
		img_conntect4 = (ImageView) findViewById(R.id.img_conntect4);
		// 四步文字
		text_step1 = (TextView) findViewById(R.id.text_step1);
		text_step2 = (TextView) findViewById(R.id.text_step2);
		text_step3 = (TextView) findViewById(R.id.text_step3);
		text_step4 = (TextView) findViewById(R.id.text_step4);
		space1 = findViewById(R.id.space1);
		space2 = findViewById(R.id.space2);
		space3 = findViewById(R.id.space3);

		// Only step one exists at start; networkListener creates the later fragments as each step
		// ends.
		oneFragment = new ConnectOneFragment();
		oneFragment.setConnectNetworkListener(networkListener);
		updateFragment(oneFragment, R.id.layout_window1);
	}

	@Override
	protected void receivedMsg(String msg) {

	}

	/**
	 * Set by removeFragment when a hide transaction throws. onStop clears it, so onRestart retries
	 * only a hide that failed while the activity was stopped.
	 */
	Fragment needHideFragment;

	@Override
	protected void onStop() {
		super.onStop();
		needHideFragment = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (needHideFragment != null) {
			removeFragment(needHideFragment);
			needHideFragment = null;
		}
	}

	/**
	 * Shown after step four. Touches on the popup are swallowed and outside touches do not close
	 * it, so the user has to pick one of the two buttons.
	 */
	private void showConnectEndDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_connect_done, null);
		dialog = new PopupWindow(view);
		TextView text_fail = (TextView) view.findViewById(R.id.text_fail);

		text_fail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.getWifiState(ConnectNetworkActivity.this)) {
					showWIFIUnableDialog();
				} else {
					// This path rebuilds step two much as stepOneEnd does, but prefers a non-empty
					// select_ssid over the connected network. For example, a select_ssid of "Home"
					// is shown instead of a currentSSID of "Office". Step one is not hidden again
					// here.
					img_conntect1.setSelected(true);
					text_step1.setText(getString(R.string.connect_one_done));
					// 更新第二个fragment
					twoFragment = new ConnectTwoFragment();
					twoFragment.setConnectNetworkListener(networkListener);
					Bundle data = new Bundle();
					data.putStringArrayList("ssid_list", ssids);
					
					//如果已经选中过网络名称，默认显示上次选中的网络
					if(select_ssid != null && !select_ssid.equals("")){
						data.putString("current_ssid", select_ssid);
					}else{
						data.putString("current_ssid", currentSSID);
					}
					twoFragment.setArguments(data);
					updateFragment(twoFragment, R.id.layout_window2);
					space1.setVisibility(View.VISIBLE);
					leftToRight();
					
					dialog.dismiss();
				}

			}
		});
		Button btn_succ = (Button) view.findViewById(R.id.btn_succ);
		btn_succ.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored value acts as an expiry. While the current time is at or before it,
				// the user goes on to AddDeviceActivity; otherwise the wizard just closes. A
				// missing value defaults to 0, which always closes.
				long flushToken_timestamp = preferences.getLong("flushToken_timestamp", 0);
				if (System.currentTimeMillis() <= flushToken_timestamp) {
					Intent intent = new Intent(ConnectNetworkActivity.this, AddDeviceActivity.class);
					startActivityForResult(intent, 1000);
					rightToLeft();
				} else {
					finish();
					leftToRight();
				}
				dialog.dismiss();

			}
		});

		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		dialog.setWidth(LayoutParams.MATCH_PARENT);
		dialog.setHeight(LayoutParams.MATCH_PARENT);
		dialog.setTouchable(true);
		dialog.setFocusable(true);
		dialog.setOutsideTouchable(false);

		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		dialog.setBackgroundDrawable(dw);
		dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddDeviceActivity result codes 1001 and 1002 both end this screen with 1001 and forward
		// edit_udid when data is present; any other result leaves the wizard open.
		if (requestCode == 1000 && (resultCode == 1001 || resultCode == 1002)) {
			Intent i = new Intent();
			if (data != null) {
				i.putExtra("edit_udid", data.getStringExtra("edit_udid"));
			}
			setResult(1001, i);
			finish();
			leftToRight();

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				finish();
				leftToRight();
				break;

			case R.id.text_right :
				Intent intent = new Intent(this, HelpActivity.class);
				startActivityForResult(intent, 0);
				rightToLeft();
				break;
			default :
				break;
		}
	}

	// 控制四步流程
	private IConnectNetworkListener networkListener = new IConnectNetworkListener() {

		@Override
		public void stepOneEnd() {
			// Wi-Fi is checked again here because step two lists nearby networks.
			if (!Utils.getWifiState(ConnectNetworkActivity.this)) {
				showWIFIUnableDialog();
			} else {
				img_conntect1.setSelected(true);
				text_step1.setText(getString(R.string.connect_one_done));
				// 更新第二个fragment
				twoFragment = new ConnectTwoFragment();
				twoFragment.setConnectNetworkListener(networkListener);
				Bundle data = new Bundle();
				data.putStringArrayList("ssid_list", ssids);
				// Unlike the retry path in the final dialog, step two here always defaults to the
				// connected network.
				data.putString("current_ssid", currentSSID);
				twoFragment.setArguments(data);
				updateFragment(twoFragment, R.id.layout_window2);
				// 撤掉第一个fragment
				removeFragment(oneFragment);
				space1.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void stepTwoEnd(String data) {

			img_conntect2.setSelected(true);
			text_step2.setText(getString(R.string.connect_two_done));
			ssidAndPassword = data;
			// 更新第三个fragment
			threeFragment = new ConnectThreeFragment();
			threeFragment.setConnectNetworkListener(networkListener);
			updateFragment(threeFragment, R.id.layout_window3);
			// 撤掉第二个fragment
			removeFragment(twoFragment);
			space2.setVisibility(View.VISIBLE);
		}

		@Override
		public void stepThreeEnd() {
			img_conntect3.setSelected(true);
			text_step3.setText(getString(R.string.connect_three_done));
			// 更新第四个fragment
			fourFragment = new ConnectFourFragment();
			fourFragment.setConnectNetworkListener(networkListener);
			Bundle data = new Bundle();
			data.putString("ssid_and_password", ssidAndPassword);
			fourFragment.setArguments(data);
			updateFragment(fourFragment, R.id.layout_window4);
			// 撤掉第三个fragment
			removeFragment(threeFragment);
			space3.setVisibility(View.VISIBLE);
		}

		@Override
		public void stepFourEnd() {
			img_conntect4.setSelected(true);
			text_step4.setText(getString(R.string.connect_four_done));
			// 交互对话框
			showConnectEndDialog();

			// 撤掉第四个fragment
			removeFragment(fourFragment);

		}
	};

	KarApplication.OnNetWorkChangeListener onNetWorkChangeListener = new KarApplication.OnNetWorkChangeListener() {

		@Override
		public void onNetWorkStatusChange(int type) {
			// Any type other than -1 closes the Wi-Fi prompt; losing the network does not bring
			// the prompt back.
			if (type != -1) {
				if (wifi_dialog != null) {
					wifi_dialog.dismiss();
				}
			}

		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
			View v = this.getCurrentFocus();
			// A tap that Utils.isShouldHideInput judges to be outside the focused view closes the
			// keyboard; the event is passed on in every case.
			if (Utils.isShouldHideInput(v, ev)) {
				hideKeyboard();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void hideKeyboard() {
		try {
			// 关闭键盘
			View v = getCurrentFocus();
			if (v != null) {
				((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super, and unRegisterReceiver ignores any failure,
		// such as the receiver not being registered.
		unRegisterReceiver();
		super.onDestroy();
		KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		leftToRight();
	}

	// 切换fragment
	private void updateFragment(Fragment f, int containerId) {
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace fills only the given container; because each step has a separate container,
		// earlier steps stay in the layout until they are hidden.
		transaction.replace(containerId, f);
		rightToLeft();
		transaction.commit();
	}

	// 隐藏Fragment，失败时留到onRestart再处理
	private void removeFragment(Fragment f) {
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (f != null) {
			// hide only hides the fragment, which stays attached. A commit that throws, such as
			// one made after state has been saved, leaves the fragment in needHideFragment for
			// onRestart.
			try {
				transaction.hide(f);
				leftToRight();
				transaction.commit();
			} catch (Exception e) {
				needHideFragment = f;
				e.printStackTrace();
			}
		}
	}

	// 获取wifi加密类型：0为WPA，1为WEP，2为不加密
	private int getSecurity(WifiConfiguration config) {
		// WPA-PSK, WPA-EAP and 802.1X all map to 0. Otherwise a non-null first WEP key gives 1,
		// and anything else gives 2.
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return 0;
		} else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return 0;
		} else {
			return (config.wepKeys[0] != null) ? 1 : 2;
		}

	}

	private void getWifiList() {
		// The ssids list is made once and kept: step two shows this same list, which
		// getScanResultsInfo, called right after this, refills in place after each scan.
		WifiInfo info = wifiManager.getConnectionInfo();
		List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
		currentType = -1;
		// The raw name is compared with config.SSID before any quotes are stripped, and the
		// network ids must also match. On API 17 and above a name such as "\"Home\"" then becomes
		// Home.
		currentSSID = info.getSSID();
		if (wifiConfigurations != null) {
			for (WifiConfiguration config : wifiConfigurations) {
				if (currentSSID.equals(config.SSID) && info.getNetworkId() == config.networkId) {
					currentType = getSecurity(config);
					break;
				}
			}
		}
		Log.i("WIFI名字：", "currentSSID111：" + currentSSID);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {// 4.2以上移除双引号
			if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) {
				currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
			}
		}

		if (ssids == null) {
			ssids = new ArrayList<String>();
		}

	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(broadcastReceiver, intentFilter);

	}

	private void unRegisterReceiver() {
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}

	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only scan results are handled, even though the filter also carries connectivity,
			// network-state and Wi-Fi-state actions.
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {

				getWifiList();
				getScanResultsInfo();

			}
		}
	};

	public void getScanResultsInfo() {
		final List<ScanResult> list = wifiManager.getScanResults();
		Log.i("ScanResult", "WIFI：" + (list == null ? 0 : list.size()));
		// A null or empty result leaves the previous list untouched rather than clearing it.
		if (list != null && list.size() > 0) {
			ssids.clear();
			for (ScanResult result : list) {
				synchronized (ssids) {
					// Security is guessed from the capabilities text: any WPA mention gives 0,
					// otherwise any WEP mention gives 1, otherwise 2. Empty capabilities keep the
					// type at -1.
					String capabilities = result.capabilities;
					int type = -1;
					if (!TextUtils.isEmpty(capabilities)) {
						if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
							type = 0;
						} else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
							type = 1;
						} else {
							type = 2;
						}
					}

					// 只保留2.4G频段的网络
					if (!ssids.contains(result.SSID + "#!#" + type) && !TextUtils.isEmpty(result.SSID) && (2400 < result.frequency && result.frequency < 2500)) {
						ssids.add(result.SSID + "#!#" + type);
					}
				}
			}
			// Step two shares this same list object, so only its adapter needs refreshing.
			if (twoFragment != null) {
				twoFragment.updateAdapter();
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// Both entries must be present in the result, and either permission is enough. A
				// denial, or a cancelled request with empty results, shows a toast and closes the
				// wizard.
				if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					wifiManager.startScan();
					getWifiList();
					getScanResultsInfo();
				} else {
					Toaster.showShortToast(this, "请打开定位权限");
					finish();
				}
				break;
			default :
				break;
		}
	}

}
