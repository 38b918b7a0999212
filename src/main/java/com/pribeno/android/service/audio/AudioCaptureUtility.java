/*
 * Records microphone audio to a private temp file, feeds a loudness value to a listener and
 * enforces a time limit. startRecording opens an AudioRecord, starts the RecordingTimer thread and
 * starts a writer thread. The writer loops while the volatile recording flag is set, appending
 * each chunk to the file and summing its sample magnitudes for the listener. stopRecording clears
 * the flag, stops the recorder and joins the writer before releasing it; after that,
 * getRecordedUtterance can read the finished file back. The timer shows toasts after 5 and 15
 * seconds and calls the subclass's onForcedStop after 20.
 */
package com.pribeno.android.service.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.view.InfoToast;
import com.pribeno.android.service.view.VolumeView;
import com.pribeno.android.service.view.WarningToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class AudioCaptureUtility
{
	private static final String TAG = MvkHelper.getTagName(AudioCaptureUtility.class);

	private final Activity act;

	private volatile boolean recording;

	private AudioRecord audioRecord;

	/**
	 * Minimum recorder buffer in bytes for the configured rate, channels and encoding. It is used
	 * both as the AudioRecord buffer and as the size of each read.
	 */
	private int bufferSize;

	private RecordingTimer recordingTimer;

	private Thread processingThread;

	private OnAudioCaptureListener listener;

	/**
	 * Holds the bytes returned by the recorder, with no header added by this class. It stays null
	 * if the name lookup in the constructor fails.
	 */
	private String tempFilename;

	public AudioCaptureUtility(Activity act)
	{
		this.act = act;
		recordingTimer = new RecordingTimer();
		bufferSize = AudioRecord.getMinBufferSize(MvkServiceConstants.RECORDER_SAMPLERATE,
				MvkServiceConstants.RECORDER_CHANNELS, MvkServiceConstants.RECORDER_AUDIO_ENCODING);

		try
		{
			tempFilename = getTempVoiceFilename();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Could not get handle to the temp audio file.", ex);
		}
	}

	public void stopAndClean()
	{
		stopRecording();
		act.deleteFile(tempFilename);
	}

	public boolean isRecording()
	{
		return recording;
	}

	public void startRecording()
	{
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, MvkServiceConstants.RECORDER_SAMPLERATE,
				MvkServiceConstants.RECORDER_CHANNELS, MvkServiceConstants.RECORDER_AUDIO_ENCODING, bufferSize);

		// The timer starts counting before the recorder starts; start() does nothing if a timer
		// run is already active.
		recordingTimer.start();

		audioRecord.startRecording();

		// Starts the recording
		synchronized (this)
		{
			// Set before the writer thread starts, otherwise its while loop could see false, exit
			// at once and leave an empty file.
			recording = true;
		}

		// Write the captured audio to the temp file
		processingThread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					writeAudioDataToFile();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception during audio capture.", ex);
				}
			}
		});
		processingThread.start();
	}

	public void stopRecording()
	{
		recordingTimer.stop();

		// With no recorder (never started, or already stopped) only the timer is stopped, so a
		// second call does nothing more.
		if (audioRecord != null)
		{
			recording = false;

			// stops the recording; the writer takes what is left, closes the file and ends before
			// the recorder is released
			audioRecord.stop();
			try
			{
				processingThread.join();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	public byte[] getRecordedUtterance() throws Exception
	{
		ByteArrayOutputStream arrayOutputStream = null;
		FileInputStream audioInputStream = null;

		try
		{
			arrayOutputStream = new ByteArrayOutputStream();
			// The writer closes this file only when recording stops, so the data is complete only
			// after stopRecording has returned.
			audioInputStream = act.openFileInput(tempFilename);

			WAVFileHelper.copyWaveFile(audioInputStream, arrayOutputStream);
			arrayOutputStream.flush();

			return arrayOutputStream.toByteArray();
		}
		finally
		{
			if (arrayOutputStream != null)
			{
				arrayOutputStream.close();
			}

			if (audioInputStream != null)
			{
				audioInputStream.close();
			}
		}
	}

	/**
	 * Called on the timer thread, not the UI thread, once more than 20 seconds have passed. The
	 * timer keeps running until stop is called.
	 */
	protected abstract void onForcedStop();

	private void writeAudioDataToFile() throws Exception
	{
		FileOutputStream os = null;
		byte[] data = new byte[bufferSize];

		try
		{
			os = act.openFileOutput(tempFilename, Context.MODE_PRIVATE);
			int read;

			while (recording)
			{
				read = audioRecord.read(data, 0, bufferSize);
				// Only the bytes read are kept; a negative count is an error code.
				if (read > 0)
				{
					os.write(data, 0, read);
					processData(data, read);
				}
			}
		}
		finally
		{
			if (os != null)
			{
				os.close();
			}
		}
	}

	private void processData(byte[] data, int length)
	{
		// Convert bytebuffer to shorts ...
		int numSamples = length / 2;
		// numSamples rounds down, so an odd trailing byte is ignored. total is a long, so summing
		// many magnitudes of up to 32768 cannot overflow.
		long total = 0;
		int p = 0;
		for (int i = 0; i < numSamples; i++)
		{
			short lsb = 0; short msb = 0;
			lsb |= (short)(data[p++] & 0x00FF);
			msb |= data[p++];
			msb = (short)(msb << 8); // No masking for last byte.
			// Little-endian: bytes 0x34 then 0x12 give 0x1234 = 4660. Bytes 0x00 then 0xFF give
			// msb -256, so the sample is -256 and adds 256 to total.
			short sample = (short)(lsb | msb);
			total += Math.abs(sample);
		}

		if (listener != null)
		{
			listener.handle(total);
		}
	}

	public void setAudioListener(OnAudioCaptureListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Deletes every file returned by fileList, not only earlier recordings, then returns a fresh
	 * random UUID name ending in .wav. The file itself is created later by the writer. The
	 * constructor calls this, so building an instance clears the directory.
	 */
	public String getTempVoiceFilename() throws IOException
	{
		// First reset the file
		String[] files = act.fileList();
		for (String f : files)
		{
			act.deleteFile(f);
		}

		// Then create a handle
		return UUID.randomUUID().toString() + ".wav";
	}

	private class RecordingTimer implements Runnable
	{
		private boolean isDone = true;

		/**
		 * The thread of the current run; a thread of an earlier run ends when it sees another.
		 */
		private volatile Thread runner;

		public synchronized void start()
		{
			if (isDone)
			{
				isDone = false;
				runner = new Thread(this);
				runner.start();
			}
		}

		@Override
		public void run()
		{
			try
			{
				long startTime = System.currentTimeMillis();
				boolean isStopping = false;
				boolean isNotifyStop = false;
				boolean isRemindStop = false;

				while (!isDone && runner == Thread.currentThread())
				{
					Thread.sleep(500);
					// Whole seconds, rounded down: at 5999 ms diff is 5, so the reminder waits
					// until 6 seconds have passed.
					long diff = (System.currentTimeMillis() - startTime) / 1000;

					// The checks run longest first in an else chain, so each action fires once per
					// run and at most one fires per 500 ms pass.
					if (diff > 20 && !isStopping)
					{
						isStopping = true;
						onForcedStop();
					}
					else if (diff > 15 && !isNotifyStop)
					{
						isNotifyStop = true;
						notifyStopRecording();
					}
					else if (diff > 5 && !isRemindStop)
					{
						isRemindStop = true;
						remindStopRecording();
					}
				}
			}
			catch (InterruptedException ex)
			{
				Log.e(TAG, "Recording timer thread was interrupted.", ex);
			}
		}

		public void remindStopRecording()
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					InfoToast.showInfo(act, "Click STOP when you are done.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void notifyStopRecording()
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					WarningToast.showWarning(act, "Recording will stop shortly.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		public synchronized void stop()
		{
			isDone = true;
			runner = null;
		}
	}

	public static class OnAudioCaptureListener
	{
		private final VolumeView volumeView;

		private final Activity activity;

		public OnAudioCaptureListener(Activity activity, VolumeView volumeView)
		{
			this.volumeView = volumeView;
			this.activity = activity;
		}

		public void handle(final long totalEnergy)
		{
			// handle is called on the writer thread, so the view update is posted to the UI
			// thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					volumeView.setVolumeLevel(totalEnergy);
				}
			});
		}
	}
}
