/*
 * Shows the More tab: the stored username, the app's version name and code, and an option list
 * whose first three positions are buy credits, share and sign out. OptionsAdapter draws each row
 * from R.array.more_options with an alternating background and a position-based icon, and
 * onListItemClick maps the same positions to actions. Sign-out goes through
 * VoipMain.instance.logoutAction, so it depends on the hosting VoipMain having been created.
 */
package com.dalromex.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.R;
import com.dalromex.utils.VoipPreferencesWrapper;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;

public class VoipMore extends ListActivity {

	private TextView username;

	/**
	 * These values must match item positions in R.array.more_options. OptionsAdapter's icon switch
	 * uses them too.
	 */
	private static final int LIST_ITEM_BUY_CREDITS = 0;
	private static final int LIST_ITEM_SHARE = 1;
	private static final int LIST_ITEM_SIGN_OUT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voip_more);

		// Filled once in onCreate from preferences; later changes are not reflected until the
		// activity is recreated.
		username = (TextView) findViewById(R.id.tvMoreUsername);
		username.setText(VoipPreferencesWrapper.getInstance(this).getUsername());

		OptionsAdapter optionsAdapter = new OptionsAdapter(this, getResources().getStringArray(R.array.more_options));
		this.getListView().setAdapter(optionsAdapter);
		
		// Looks up this app's own package; if the lookup fails, only the stack trace is printed
		// and the version label keeps its layout text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
		    ((TextView)findViewById(R.id.tvVersionNum)).setText("Version: " + pInfo.versionName + "  Build: " + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Positions line up with the constants above; any other position does nothing.
		switch (position) {
		case LIST_ITEM_BUY_CREDITS:
			Intent browserIntent = new Intent(this,VoipBuyCredits.class);
			this.startActivity(browserIntent);
			break;

		case LIST_ITEM_SHARE:
			share("CallApp", "Cheap international calls using your Smartphone. Check out our package deals on www.callapp.example and start saving money!");
			break;
			
		// Sign-out is refused with a toast only when the service is ready, the manager exists and
		// the core reports a call in progress. In every other case logoutAction runs, and only the
		// not-ready branch also finishes this activity.
		case LIST_ITEM_SIGN_OUT:
			if(LinphoneService.isReady()){
				if(LinphoneManager.isInstanciated()){
					if(LinphoneManager.getLc().isIncall()){
						//there is an active call, and inform the user not to sign out / quit app
						Toast.makeText(getApplicationContext(), "There's an ongoing call. End the call first and then try again later.", Toast.LENGTH_SHORT)
							.show();
					}
					else{
						VoipMain.instance.logoutAction();
					}
				}
				else{
					VoipMain.instance.logoutAction();
				}
			}
			else{
				VoipMain.instance.logoutAction();
				finish();
			}
			
			break;
		default:
			break;
		}

	}

	/**
	 * Sends a text/plain ACTION_SEND with subject and body through a chooser, so the user picks
	 * the target app.
	 */
	public void share(String subject,String text){
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(Intent.createChooser(intent, "Share CallApp"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	/**
	 * Keeps its own reference to the option array so getView can index it by position.
	 */
	private class OptionsAdapter extends ArrayAdapter<String> {

		private String[] items;

		public OptionsAdapter(Context context, String[] objects) {
			super(context, R.layout.more_list_item_layout, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// The parity background is set only on newly inflated rows; a recycled row keeps the
			// background of the position it was created for (position 0 is even, 1 odd).
			if(v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.more_list_item_layout, null);
				int modulo = position % 2;
				if(modulo == 0)
				{
					v.setBackgroundResource(R.drawable.voip_even_list_item_states);
				}
				else
				{
					v.setBackgroundResource(R.drawable.voip_odd_list_item_states);
				}
			}

			String item = items[position];

			// A null entry returns the row untouched, with no icon or text update.
			if (item!= null) {
				ImageView imageViewHolder = (ImageView)v.findViewById(R.id.optionListIcon);
				// Any other position keeps whatever icon the row already has.
				switch (position) {
				case LIST_ITEM_BUY_CREDITS:
					imageViewHolder.setImageResource(R.drawable.voip_btn_buycredits_normal);
					break;
				case LIST_ITEM_SHARE:
					imageViewHolder.setImageResource(R.drawable.voip_icon_share);
					break;
				case LIST_ITEM_SIGN_OUT:
					imageViewHolder.setImageResource(R.drawable.voip_btn_logout_normal);
					break;
					
				default:
					break;
				}
				TextView optionListText = (TextView)v.findViewById(R.id.optionListText);
				optionListText.setText(item);
			}
			return v;
		}
	}
}
