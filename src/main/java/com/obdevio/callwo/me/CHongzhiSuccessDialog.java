package com.obdevio.callwo.me;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obdevio.callwo.R;

/**
 * Dialog confirming a top-up that shows how many diamonds were added; dismissed by its confirm
 * button.
 */
public class CHongzhiSuccessDialog extends DialogFragment {
	private TextView zuanshi, queding;
	int num;
	/** The system calls this to get the DialogFragment's layout, regardless
       of whether it's being displayed as a dialog or an embedded fragment. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = inflater.inflate(R.layout.chongzhidialog, null);
		zuanshi = (TextView) view.findViewById(R.id.chongzhi_tv);
		queding = (TextView) view.findViewById(R.id.chongzhi_confirm);
		queding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		zuanshi.setText("钻石 +"+num);
		return view;
	}

	public void init(int value) {
		zuanshi.setText("钻石 +"+value);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold an int "value". It is read here, before onCreateView puts it
		// into the text.
		num = getArguments().getInt("value");
	}

}
