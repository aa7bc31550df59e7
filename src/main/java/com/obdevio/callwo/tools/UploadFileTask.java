/*
 * Reads each given path on a background thread, turning .jpg/.png files into Base64 thumbnails and
 * any other file into Base64 raw bytes. It then passes the list to VolleyHelper's uploadAlbum or
 * uploadTouxiang, chosen by tag. doInBackground returns "" once the request is handed off and null
 * otherwise, and onPostExecute posts a failure FileUploadRes only for null.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.obdevio.callwo.EventBusModel.FileUploadRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.common.Utility;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadFileTask extends
		AsyncTask<ArrayList<String>, Void, String> {

	String root_Path = Environment.getExternalStorageDirectory()
			+ "/Miwo/bitmap/";
	Context context;
	String tag;

	public UploadFileTask(Context context,String tag) {
		this.context = context;
		this.tag=tag;
	}

	@Override
	protected String doInBackground(ArrayList<String>... params) {
		String result = null;
		try {
			ArrayList<String> filepaths = params[0];
			// One missing file or null thumbnail blocks the whole upload, though the loop still
			// encodes the remaining files.
			boolean allReadable = true;
			ArrayList<HashMap<String, String>> postparams = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < filepaths.size(); i++) {
				String path = filepaths.get(i);
				File file = new File(path);
				if (file.exists()) {
					// The extension test is case-insensitive, so photo.JPG counts as an image.
					if (file.getName().toLowerCase().endsWith(".jpg")
							|| file.getName().toLowerCase().endsWith(".png")) {
						Bitmap bp = Utility.getImageThumbnail(path, 1024,
								1024);

						if (bp != null) {
							HashMap<String, String> params2 = new HashMap<String, String>();
							String encodeString = Util.bitmapToBase64(bp);
							params2.put("name", "image");
							params2.put("value", encodeString);
							postparams.add(params2);

						} else {
							allReadable = false;
						}

					} else {
						// Any non-image file is sent as voice
						HashMap<String, String> params2 = new HashMap<String, String>();
						String encodeString = Util.encodeBase64File(path);
						params2.put("name", "voice");
						params2.put("value", encodeString);
						postparams.add(params2);
					}
				} else {
					allReadable = false;
				}
			}
			if (allReadable) {
				// Only the exact tag "ablum" selects uploadAlbum; any other tag goes to
				// uploadTouxiang.
				if(tag.equals("ablum")){
					VolleyHelper.getHelper(context).uploadAlbum(
							postparams);
				}else{
					VolleyHelper.getHelper(context).uploadTouxiang(
							postparams);
				}

				// "" means the request was handed to VolleyHelper, not that it succeeded, so
				// onPostExecute posts nothing.
				result = "";

			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			FileUploadRes fileUploadRes = new FileUploadRes();
			fileUploadRes.setCode(0);
			fileUploadRes.setMessage("上传失败");
			EventBus.getDefault().post(fileUploadRes);
		}
	}
}
