/*
 * Records microphone audio to an AMR narrowband file and reports its loudness as a raw or
 * exponentially smoothed amplitude. The first start(root_path, name, isLiaotian) builds and starts
 * one recorder. The amplitude readers, pause() and start() then share it through mRecorder and
 * isStart. stop() releases it and clears the field, so a later call builds a fresh one.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class SoundMeter {
	private Context context;
	private MediaRecorder mRecorder = null;
	private static final double EMA_FILTER = 0.6;

	private double mEMA = 0.0;
	private boolean isStart = false;

	public SoundMeter(Context c) {
		context = c;
	}

	public void start(String root_path, String name, boolean isLiaotian) {

		// Without mounted external storage no recorder is made, so the other methods do nothing
		// and the amplitude reads 0.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return;
		}
		// While a recorder exists, further calls are ignored, even with a different file name.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mRecorder.setOutputFile(root_path + name);
			try {
				mRecorder.prepare();
				mRecorder.start();
				isStart = true;
				// Reset the smoothed amplitude
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				if (e.getMessage() != null) {
					Log.e("sad", e.getMessage());
				}
				e.printStackTrace();
				isStart = false;
			} catch (IOException e) {
				isStart = false;
				if (e.getMessage() != null) {
					Log.e("sad", e.getMessage());
				}
				e.printStackTrace();
			} catch (RuntimeException e) {
				isStart = false;
				if (e.getMessage() != null) {
					Log.e("sad", e.getMessage());
				}
				e.printStackTrace();
				T.showShort(context, "录音出现问题，可能您的设备不支持录音");
			}
		}
	}

	public void stop() {
		try {
			if (mRecorder != null) {
				// stop() is called only after a successful start, since stopping a recorder that
				// never started throws.
				if (isStart == true) {
					mRecorder.stop();
				}
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// The finally block also runs after the early returns, so an existing recorder is
			// released and the field nulled on every path.
			if (mRecorder != null) {
				isStart = false;
				mRecorder.release();
				mRecorder = null;
			}
		}

	}

	// A stopped recorder cannot start again, so these pause and resume it where the system can
	// (Android 7.0 on); before that pause still stops the recording.
	public void pause() {
		if (mRecorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mRecorder.pause();
			} else {
				mRecorder.stop();
			}
		}
	}

	public void start() {
		if (mRecorder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mRecorder.resume();
			} else {
				mRecorder.start();
			}
		}
	}

	/**
	 * getMaxAmplitude gives the peak since its previous call, so each reading covers only that
	 * interval; a peak of 5400 scales to 2.0.
	 */
	public double getAmplitude() {
		if (mRecorder != null)
			return (mRecorder.getMaxAmplitude() / 2700.0);
		else
			return 0;

	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// New reading weighs 0.6 and the old average 0.4: from 0, readings 2.0 then 1.0 give 1.2,
		// then 0.6 + 0.48 = 1.08.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
