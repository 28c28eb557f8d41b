/*
 * Settings screen whose buttons each send one test command to the YsVendingIF singleton. Every
 * click builds a key/value map and hands it to doSomething, whose callback only logs the result
 * map to Logcat and FileLogger. A long-lived FinchVendListener is registered in onResume and
 * unregistered in onPause, so it receives results only while the screen is in the foreground.
 * onResume also reads "CashBalanceInfo" synchronously through get(map) and logs it. Button 1 of
 * the title bar closes the screen.
 */
package com.ixvivo.legacy;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvivo.R;
import com.ixvivo.liftdemo.FileLogger;
import com.ixvivo.liftdemo.Titlebar;
import com.ys.libvending.YsResultListener;
import com.ys.libvending.YsVendingIF;
import com.ys.libvending.YsVendingListener;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This activity allows the user to test different payment commands manually
 *
 */
public class MenuSettingsStandJsActivity extends TcnMainActivity implements View.OnClickListener  {

	/**
	 * One tag is shared by Log and FileLogger, so entries from both outputs can be matched.
	 */
	private static final String TAG="MenuSettingsStandJsActivity";
	private Titlebar m_Titlebar = null;

	private TextView standjs_info = null;
	private Button standjs_refund = null;
	private Button standjs_enable_billandcoin = null;
	private Button standjs_disable_billandcoin = null;
	private Button standjs_bill_escrow_in = null;
	private Button standjs_bill_escrow_out = null;
	private Button standjs_req_pay = null;
	private Button standjs_req_cancel_pay = null;
	private Button standjs_req_query_status = null;

	/**
	 * Each listener is created once per activity, so onPause unregisters the same object that
	 * onResume registered.
	 */
	private MenuSetTitleBarListener m_TitleBarListener = new MenuSetTitleBarListener();
	private FinchVendListener m_vendListener = new FinchVendListener();


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		FileLogger.log(TAG, "onCreate()");
		setContentView(R.layout.background_menu_settings_layout_standjs);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		FileLogger.log(TAG, "onResume()");
		// register listener for finch requests
		YsVendingIF.Companion.getInstance().registerListener(m_vendListener);
		FileLogger.log(TAG, "registerListener called. YsVendingIF bound: " + (YsVendingIF.Companion.getInstance() != null));

		// test request
		if (standjs_info != null) {
			// Unlike the button commands, this query returns its result map directly from get
			// instead of through a callback. It runs only once initView has found the info view,
			// but the view is not updated; the result is only logged.
			Map<Object, Object> map = new HashMap<>();
			map.put("VarInfo", "CashBalanceInfo");
			Map resultMap = YsVendingIF.Companion.getInstance().get(map);
			Log.d(TAG, "onResume CashBalanceInfo resultMap: " + resultMap);
			FileLogger.log(TAG, "onResume CashBalanceInfo resultMap: " + resultMap);
		}

	}

	@Override
	protected void onPause() {
		// Mirrors the registration done in onResume, so pushed results stop arriving while the
		// screen is hidden.
		super.onPause();
		Log.d(TAG, "onPause()");
		FileLogger.log(TAG, "onPause()");
		// remove listener
		YsVendingIF.Companion.getInstance().unregisterListener(m_vendListener);
		FileLogger.log(TAG, "unregisterListener called. YsVendingIF bound: " + (YsVendingIF.Companion.getInstance() != null));
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        FileLogger.log(TAG, "onDestroy()");
        // Detaches the title-bar listener set in initView. The null check covers a layout without
        // a title bar, and clearing the field makes a second pass a no-op.
        if (m_Titlebar != null) {
            m_Titlebar.removeButtonListener();
            m_Titlebar = null;
        }
    }
    
    private void initView() {
		Log.d(TAG, "initView()");
		FileLogger.log(TAG, "initView()");
    	// The title bar is optional, but the buttons below are not null-checked, so the layout
    	// must contain every button id or setOnClickListener throws.
    	m_Titlebar = (Titlebar) findViewById(R.id.menu_setttings_titlebar);
		if (m_Titlebar != null) {
			m_Titlebar.setButtonType(2);
			m_Titlebar.setButtonName(R.string.background_menu_settings);
			m_Titlebar.setTitleBarListener(m_TitleBarListener);
		}

		// Initialize TextView and Buttons
		standjs_info = (TextView) findViewById(R.id.standjs_info);
		standjs_refund = (Button) findViewById(R.id.standjs_refund);
		standjs_refund.setOnClickListener(this);

		standjs_enable_billandcoin = (Button) findViewById(R.id.standjs_enable_billandcoin);
		standjs_enable_billandcoin.setOnClickListener(this);
		
		standjs_disable_billandcoin = (Button) findViewById(R.id.standjs_disable_billandcoin);
		standjs_disable_billandcoin.setOnClickListener(this);
		
		standjs_bill_escrow_in = (Button) findViewById(R.id.standjs_bill_escrow_in);
		standjs_bill_escrow_in.setOnClickListener(this);
		
		standjs_bill_escrow_out = (Button) findViewById(R.id.standjs_bill_escrow_out);
		standjs_bill_escrow_out.setOnClickListener(this);
		
		standjs_req_pay = (Button) findViewById(R.id.standjs_req_pay);
		standjs_req_pay.setOnClickListener(this);
		
		standjs_req_cancel_pay = (Button) findViewById(R.id.standjs_req_cancel_pay);
		standjs_req_cancel_pay.setOnClickListener(this);
		
		standjs_req_query_status = (Button) findViewById(R.id.standjs_req_query_status);
		standjs_req_query_status.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		// Chooses the command by comparing the clicked view's id with each button id in turn. An
		// id matching no branch is only logged.
		int id = v.getId();
		Log.d(TAG, "onClick() button ID: " + id);
		FileLogger.log(TAG, "onClick() button ID: " + id);
		if (R.id.standjs_refund == id) {
			Log.d(TAG, "Refund button clicked");
			FileLogger.log(TAG, "Refund button clicked");
			// test: pay out an amount of 1
			Map<Object, Object> map = new HashMap<>();
			// Every payment command map shares CabinetIndex 0, MsgType 20 and a TransId made from
			// the current millisecond time; only CmdType and the extra keys differ.
			map.put("CabinetIndex", 0);
			map.put("MsgType", 20);
			map.put("CmdType", 80);
			// One timestamp string is used for both TransId and Order, so the two always match in
			// this request. amount is put in as the string "1", while the other numbers are
			// Integers.
			String sendTransOrder = String.valueOf(System.currentTimeMillis());
			map.put("TransId", sendTransOrder);
			map.put("Order", sendTransOrder);
			map.put("amount", "1");
			
			FileLogger.log(TAG, "Sending CMD_PAYOUT_AMOUNT with params: " + map);
			// The result arrives later through OnResult; nothing here waits for it or changes
			// state, and it is only logged.
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_refund OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_refund OnResult() map: " + map);
				}
			});
		} else if (R.id.standjs_enable_billandcoin == id) {
			Log.d(TAG, "Enable bill and coin button clicked");
			FileLogger.log(TAG, "Enable bill and coin button clicked");
			Map<Object, Object> map = new HashMap<>();
			map.put("CabinetIndex", 0);
			map.put("MsgType", 20);
			map.put("CmdType", 81);
			map.put("TransId", String.valueOf(System.currentTimeMillis()));
			// Enable and disable use the same enableHexData key and differ only in CmdType (81 vs
			// 82) and this value ("FFFF" vs "0000").
			map.put("enableHexData", "FFFF");

			FileLogger.log(TAG, "Sending CMD_ENABLE_BILL_AND_COIN with params: " + map);
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_enable_billandcoin OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_enable_billandcoin OnResult() map: " + map);
				}
			});
		} else if (R.id.standjs_disable_billandcoin == id) {
			Log.d(TAG, "Disable bill and coin button clicked");
			FileLogger.log(TAG, "Disable bill and coin button clicked");
			Map<Object, Object> map = new HashMap<>();
			map.put("CabinetIndex", 0);
			map.put("MsgType", 20);
			map.put("CmdType", 82);
			map.put("TransId", String.valueOf(System.currentTimeMillis()));
			map.put("enableHexData", "0000");

			FileLogger.log(TAG, "Sending CMD_DISABLE_BILL_AND_COIN with params: " + map);
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_disable_billandcoin OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_disable_billandcoin OnResult() map: " + map);
				}
			});
		} else if (R.id.standjs_bill_escrow_in == id) {
			Log.d(TAG, "Bill escrow in button clicked");
			FileLogger.log(TAG, "Bill escrow in button clicked");
			// not implemented
		} else if (R.id.standjs_bill_escrow_out == id) {
			Log.d(TAG, "Bill escrow out button clicked");
			FileLogger.log(TAG, "Bill escrow out button clicked");
			// not implemented
		} else if (R.id.standjs_req_pay == id) {
			Log.d(TAG, "Request pay button clicked");
			FileLogger.log(TAG, "Request pay button clicked");
			Map<Object, Object> map = new HashMap<>();
			map.put("CabinetIndex", 0);
			map.put("MsgType", 20);
			// The pay request adds slotNo 1 and secPayTimeOut 60 as Integers, and amount "1" as a
			// string, matching the type the refund command uses.
			map.put("CmdType", 20);
			map.put("TransId", String.valueOf(System.currentTimeMillis()));
			map.put("slotNo", 1);
			map.put("amount", "1");
			map.put("secPayTimeOut", 60);

			FileLogger.log(TAG, "Sending CMD_START_CARD_PAY with params: " + map);
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_req_pay OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_req_pay OnResult() map: " + map);
				}
			});
		} else if (R.id.standjs_req_cancel_pay == id) {
			Log.d(TAG, "Request cancel pay button clicked");
			FileLogger.log(TAG, "Request cancel pay button clicked");
			Map<Object, Object> map = new HashMap<>();
			map.put("CabinetIndex", 0);
			map.put("MsgType", 20);
			// The cancel command carries only the shared fields and a fresh TransId of its own,
			// with no amount and no reference to an earlier pay request.
			map.put("CmdType", 22);
			map.put("TransId", String.valueOf(System.currentTimeMillis()));

			FileLogger.log(TAG, "Sending CMD_CANCEL_CARD_PAY with params: " + map);
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_req_cancel_pay OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_req_cancel_pay OnResult() map: " + map);
				}
            });
		} else if (R.id.standjs_req_query_status == id) {
			Log.d(TAG, "Request query status button clicked");
			FileLogger.log(TAG, "Request query status button clicked");

			Map<Object, Object> map = new HashMap<>();
			map.put("CabinetIndex", 0);
			// Status queries use a different header, MsgType 3 and CmdType 1, and add DeviceType
			// 70001 and QueryType 0 instead of payment fields.
			map.put("MsgType", 3);
			map.put("CmdType", 1);
			map.put("TransId", String.valueOf(System.currentTimeMillis()));
			map.put("DeviceType", 70001);
			map.put("QueryType", 0);

			FileLogger.log(TAG, "Sending CMD_QUERY_STATUS with params: " + map);
			YsVendingIF.Companion.getInstance().doSomething(map, new YsResultListener() {
				@Override
				public void OnResult(Map map) {
					super.OnResult(map);
					Log.e(TAG, "standjs_req_query_status OnResult() map: " + map);
					FileLogger.log(TAG, "standjs_req_query_status OnResult() map: " + map);

					// Only this callback checks for a missing result; it writes an extra warning
					// line when the map is null or has no entries.
					if (map == null || map.isEmpty()) {
						FileLogger.log(TAG, "standjs_req_query_status OnResult() returned empty or null result!");
					}
				}
			});
		}
	}
    
    private class MenuSetTitleBarListener implements Titlebar.TitleBarListener {
		@Override
		public void onClick(View v, int id) {
			// The title bar passes the index of the pressed button; only 1 closes the activity,
			// and every other index is ignored.
			if(1 == id) {
			    finish();
			}
		}
    }

	/**
	 * Receives results pushed through registerListener rather than per-command callbacks. It reads
	 * CmdType as an Integer and, when it equals 72, reads CanChangeBalance as a String.
	 */
	private class FinchVendListener extends YsVendingListener {
		@Override
		public void OnResult(Map map) {
			super.OnResult(map);
			Log.e(TAG, "FinchVendListener() map: " + map);
			int cmdType = (Integer) map.get("CmdType");
			if (cmdType == 72) {
				String canChangeBalance = (String) map.get("CanChangeBalance");
			}
		}
	};

	/**
	 * Maps a result code to a label through its toString form, so Integer 0 and the string "0"
	 * both give "Success". null gives "Unknown", and any other code keeps its value, so 7 gives
	 * "Unknown (7)".
	 */
	private String interpretResultCode(Object dataPoint) {
		if (dataPoint == null) {
			return "Unknown";
		}
		String code = dataPoint.toString();
		switch (code) {
			case "0":
				return "Success";
			case "3":
				return "In progress or waiting for result";
			case "4":
				return "Failed";
			default:
				return "Unknown (" + dataPoint + ")";
		}
	}


}
