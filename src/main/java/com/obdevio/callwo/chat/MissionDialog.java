/*
 * Dialog fragment that shows an avatar and a charm gain, then closes itself about two seconds
 * later. onCreate reads the url and value from the arguments, and onCreateDialog inflates the
 * layout and calls init. init fills the views and starts a self-reposting handler that counts down
 * to the dismissal.
 */
package com.obdevio.callwo.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.obdevio.callwo.R;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.widget.MyImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MissionDialog extends DialogFragment {

	String url;
	int meilivalue;
	private MyImageView head;
	private TextView meili;
	int count=1;
	/**
	 * count makes the handler run twice: the first message (count 1) drops it to 0 and posts
	 * another one second later, and the second message dismisses, so the dialog closes about two
	 * seconds after init.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			
			if(count==1) { 
				count--;
				Message message = Message.obtain();
				handler.sendMessageDelayed(message,1000);
			}else {
				try
				{
					// dismissAllowingStateLoss lets the dismissal go through even after the
					// activity has saved its state, and isAdded skips a fragment that is already
					// detached.
					if (MissionDialog.this != null && MissionDialog.this.isAdded())
						MissionDialog.this.dismissAllowingStateLoss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}		
		};
		};

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Translucent_NoTitle);
		View view = getActivity().getLayoutInflater().inflate(R.layout.gift_get, null);		
		head=(MyImageView)view.findViewById(R.id.userinfo_head);
		meili=(TextView)view.findViewById(R.id.meili);		
		init(url,meilivalue);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Needs head and meili to be bound, so it only works after onCreateDialog has inflated the
	 * view; a later call resets count to 1 and posts a new message.
	 */
	public void init(String url,int meilivalue){
		this.url=url;
		this.meilivalue=meilivalue;
		ImageLoader.getInstance().displayImage(this.url, head, MainApplication.getInstance().femaleHeadOptions);
		meili.setText("魅力值 +"+this.meilivalue);
		count=1;
		Message message = Message.obtain();
		handler.sendMessageDelayed(message,1000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry the url and value keys; they are read here, before
		// onCreateDialog passes them to init.
		url=getArguments().getString("url");
		meilivalue=getArguments().getInt("value");
	}	

	
}
