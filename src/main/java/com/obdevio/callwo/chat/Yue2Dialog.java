/*
 * Dialog with three options: the first opens the recharge screen, the second opens the invite
 * screen, and the third only closes the dialog. VoiceChatActivity shows it when a poll returns
 * code 1003.
 */
package com.obdevio.callwo.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.obdevio.callwo.R;
import com.obdevio.callwo.me.InviteActivity;
import com.obdevio.callwo.me.RechargeActivity;

public class Yue2Dialog extends DialogFragment {
	private TextView yue_1;
	private TextView yue_2;
	private TextView yue_3;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.yue2,
				null);
		yue_1 = (TextView) view.findViewById(R.id.yue_1);
		// The first two options start their screens without dismissing, so the dialog stays open
		// behind them.
		yue_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						RechargeActivity.class);
				getActivity().startActivity(intent);
			}
		});
		yue_2 = (TextView) view.findViewById(R.id.yue_2);
		yue_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), InviteActivity.class);
				getActivity().startActivity(intent);
			}
		});

		yue_3 = (TextView) view.findViewById(R.id.yue_3);
		yue_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The inflated view is the whole AlertDialog content; the builder adds no title or
		// buttons.
		builder.setView(view);
		return builder.create();
	}

}
