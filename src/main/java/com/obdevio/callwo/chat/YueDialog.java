/*
 * Dialog with three options, day, month and close; every click dismisses it, and the first two
 * then report to an optional OnItemClickListener.
 */
package com.obdevio.callwo.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.obdevio.callwo.R;

public class YueDialog extends DialogFragment {
	private TextView yue_1;
	private TextView yue_2;
	private TextView yue_3;
	OnItemClickListener onItemClickListener;

	/**
	 * Receives the day or month choice; both methods run after dismiss has been called.
	 */
	public interface OnItemClickListener {
		public void OnDayClick();

		public void OnMonthClick();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.yue,
				null);
		yue_1 = (TextView) view.findViewById(R.id.yue_1);
		yue_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// With no listener set, the day and month options only close the dialog.
				if (onItemClickListener != null)
					onItemClickListener.OnDayClick();
			}
		});
		yue_2 = (TextView) view.findViewById(R.id.yue_2);
		yue_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onItemClickListener != null)
					onItemClickListener.OnMonthClick();
			}
		});

		yue_3 = (TextView) view.findViewById(R.id.yue_3);
		yue_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		builder.setView(view);
		return builder.create();
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	/**
	 * The listener lives in a field, not in the arguments, so a fragment recreated by the system
	 * has none until it is set again.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
