/*
 * Lists the linphone core's call logs with resolved contact names, and a tap redials the called
 * number. onResume attaches a CallHistoryAdapter at once if the service and manager are ready.
 * Otherwise it starts LinphoneService and a thread that polls every 30 ms, then attaches the
 * adapter through a Handler on the UI thread. A tap passes the log's destination user name and
 * display name to the parent activity, but only while a VoipDialer instance exists. The context
 * menu offers only delete-all, which clears the core's logs and builds a fresh adapter.
 */
package com.dalromex.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualanor.R;
import com.dalromex.linphone.ui.ContactPicked;
import com.dalromex.utils.PhoneUtils;

import java.util.HashMap;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;

public class VoipHistory extends ListActivity implements View.OnClickListener {

	/**
	 * Only MENU_ITEM_DELETE_ALL_CALLS is added to the context menu.
	 */
	private static final int MENU_ITEM_DELETE_CALL = 0, MENU_ITEM_DELETE_ALL_CALLS = 1,	MENU_ITEM_ADD_TO_CONTACTS = 2;

	private ServiceWaitThread waitThread;
	private Handler mHandler;

	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voip_history);

		mInflater = getLayoutInflater();

		registerForContextMenu(getListView());

		final ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LinphoneCallLog lLog;
				lLog = (LinphoneCallLog) list.getAdapter()
						.getItem(position);
				// Uses the log's To address, so the number that was called is the one redialled.
				LinphoneAddress lAddress = lLog.getTo();
				
				// The hosting parent activity must implement ContactPicked, because the cast
				// throws otherwise.
				if(VoipDialer.instance() != null) {
					((ContactPicked) getParent()).dialSelectedNumber(lAddress.getUserName(),lAddress.getDisplayName() ,null);
				}
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();

		if (LinphoneService.isReady() && LinphoneManager.isInstanciated()) {
			setListAdapter(new CallHistoryAdapter(this));
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this,
					LinphoneService.class));
			//while LinphoneService is instantiated, wait for manager instantiation
			mHandler = new Handler();
			waitThread = new ServiceWaitThread();
			waitThread.start();
		}

	}
	
	/**
	 * mHandler is created in onResume on the UI thread, so the posted runnable sets the adapter on
	 * that thread once the service is ready.
	 */
	public class ServiceWaitThread extends Thread {
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException(
							"waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setListAdapter(new CallHistoryAdapter(VoipHistory.this));
				}
			});
			waitThread = null;
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();
	}

	class CallHistoryAdapter extends  BaseAdapter {

		/**
		 * A snapshot taken at construction. Changes need a new adapter, which is why onResume and
		 * delete-all each build one.
		 */
		final List<LinphoneCallLog> mLogs;
		/**
		 * Maps a user name to its contact name, or to itself when no contact matches, so each
		 * number is looked up once per adapter.
		 */
		private HashMap<String, String> cache = new HashMap<String, String>();

		CallHistoryAdapter(Context aContext) {
			// Call history held by the core
			mLogs = LinphoneManager.getLc().getCallLogs();
		}

		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			final View lView;
			// A recycled row is reused as is. Only a missing row is inflated.
			if (convertView != null) {
				lView = convertView;
			} else {
				lView = mInflater.inflate(R.layout.voip_call_logs_list_item,
						parent, false);
			}

			// Alternates backgrounds: positions 0, 2, 4 and so on get the even drawable, odd
			// positions get the odd one.
			if ((position % 2 ) == 0 ) {
				lView.setBackgroundResource(R.drawable.voip_even_list_item_states);
			} else {
				lView.setBackgroundResource(R.drawable.voip_odd_list_item_states);
				}

			LinphoneCallLog log = mLogs.get(position);
			
			TextView lFirstLineView = (TextView) lView.findViewById(R.id.line1);
			ImageView callTypeIcon = (ImageView) lView.findViewById(R.id.call_type_icon);
			
			LinphoneAddress lAddress = log.getTo();
			
			// Every row gets the outgoing-call icon.
			callTypeIcon
					.setImageResource(R.drawable.voip_icon_calllogs_outgoing);
			
			LinphoneUtils.findUriPictureOfContactAndSetDisplayName(lAddress, getContentResolver());
			
			String lDetailedName = "";
			LinphoneCore lc = LinphoneManager.getLc();
			
			lc.getDefaultProxyConfig();
			
			// Resolve the contact name once per number
			if (cache.containsKey(lAddress.getUserName())) {
				lDetailedName = cache.get(lAddress.getUserName());
			} else {
				String contactName=  PhoneUtils.getContactNameFromPhoneNumber(getContentResolver(), lAddress.getUserName());
				// When no contact matches, the raw user name is cached and shown, so a miss is not
				// looked up again either.
				if (contactName == null) {
					cache.put(lAddress.getUserName(), lAddress.getUserName());
					lDetailedName = lAddress.getUserName();
				} else {
					cache.put(lAddress.getUserName(), contactName);
					lDetailedName = contactName;
				}

			}
			lFirstLineView.setText(lDetailedName);

			return lView;
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_ITEM_DELETE_ALL_CALLS, 0,
				R.string.history_context_delete_all_calls);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menu info that is not adapter info makes the cast fail, and the selection is
			// declined.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		int menuItemId = item.getItemId();
		// Indexes the core's current log list by the adapter position, which relies on the adapter
		// showing the same list in the same order.
		LinphoneCallLog lLog = LinphoneManager.getLc().getCallLogs()
				.get(info.position);
		lLog.getTo();
		switch (menuItemId) {
		case MENU_ITEM_DELETE_ALL_CALLS:
			LinphoneManager.getLc().clearCallLogs();
			setListAdapter(new CallHistoryAdapter(this));
			break;
		default:
			break;
		}

		// Returns false in every case, so the selection is not marked as consumed here.
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
