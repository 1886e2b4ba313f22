/*
 * Shows a rating dialog with four buttons and keeps the pressed choice and whether the dialog is
 * up in static fields, so other code can poll them without holding the fragment. ShowDialog sets
 * the flag and a default choice, each button click stores its code and dismisses, and onDismiss
 * clears the flag.
 */
package com.obtarel.a12020574;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class LeadRating extends DialogFragment implements
		View.OnClickListener {

	protected static final String TAG = "cmc006_002";

	private Button rateButton;

	private Button remindButton;

	private Button cancelButton;

	private Button reportButton;

	/**
	 * The codes are 0 for cancel, 1 for rate, 2 for remind later and 3 for report. They are
	 * static, so every instance shares them.
	 */
	static int selectType = 0;
	static boolean isShowing = true;

	public void ShowDialog(FragmentManager mgr) {
		isShowing = true;
		// Remind (2) is the default, because a dialog closed by back or by an outside touch calls
		// no onClick and would otherwise report a stale choice.
		selectType = 2;
		show(mgr, "Rating");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// ダイアログのタイトルをセット
		builder.setTitle(getString(R.string.lr_title).replace("%s",
				getString(R.string.app_name)));

		// ダイアログのメッセージをセット
		builder.setMessage(getString(R.string.lr_app_message).replace("%s",
				getString(R.string.app_name)));

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rating_dialog, null);

		builder.setView(layout);

		rateButton = (Button) layout.findViewById(R.id.lr_rate_button);
		rateButton.setOnClickListener(this);

		remindButton = (Button) layout.findViewById(R.id.lr_remind_button);
		remindButton.setOnClickListener(this);

		cancelButton = (Button) layout.findViewById(R.id.lr_cancel_button);
		cancelButton.setOnClickListener(this);

		reportButton = (Button) layout.findViewById(R.id.lr_report_button);
		reportButton.setOnClickListener(this);

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.i(TAG, "LeadRating onDismiss!");
		// onDismiss runs on every dismissal, whether by button or not, so it is the one place that
		// clears the flag.
		isShowing = false;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(rateButton)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Opens the store page for this app's own package name.
			intent.setData(Uri.parse("market://details?id="
					+ getActivity().getPackageName()));
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// A device with no store app opens no page.
				Log.w(TAG, "No app for " + intent.getData());
			}
			// Rate counts as chosen even when no app could open the page.
			selectType = 1;
		} else if (v.equals(remindButton)) {
			selectType = 2;
		} else if (v.equals(cancelButton)) {
			selectType = 0;
		} else if (v.equals(reportButton)) {
			selectType = 3;
		}
		Log.i(TAG, "LeadRating onClick!");
		dismiss();
	}

	static int getSelectID() {
		return selectType;
	}

	static boolean isShow() {
		return isShowing;
	}
}
