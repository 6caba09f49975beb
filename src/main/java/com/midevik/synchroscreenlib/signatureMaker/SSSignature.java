package com.midevik.synchroscreenlib.signatureMaker;

import android.os.Environment;
import android.util.Log;

import com.midevik.synchroscreenlib.SynchroScreen;
import com.midevik.synchroscreenlib.common.ConfigurationData;
import com.midevik.synchroscreenlib.common.ObserverAudioRecorder;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.common.SSConfig;
import com.midevik.synchroscreenlib.server.SSServerTool;
import com.midevik.synchroscreenlib.utils.SSScenario;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class SSSignature - Observer of the audio recorder that, while detection is asked, keeps the
 * last seconds of audio in SynchroScreen's FIFO, runs the scenario steps and turns each window of
 * audio into a signature file sent to the server.
 *
 * The signature is a band-energy fingerprint: FREQUENCY frames a second, each giving one 32-bit
 * word whose bits tell whether the energy difference of two neighbouring bands rose or fell since
 * the frame before. The file holds the words, big-endian.
 */
public class SSSignature implements ObserverAudioRecorder {

	/*** Instance */
	private static SSSignature INSTANCE = null;

	/*** Bands, one more than the bits of a word */
	private static final int BANDS = 33;
	/**
	 * Bands run from 300 to 2000 Hz on a log scale, so each band edge is (2000 / 300)^(1/33) times
	 * the one below it.
	 */
	private static final double LOW_FREQUENCY = 300;
	private static final double HIGH_FREQUENCY = 2000;
	/**
	 * Bin k sits at k * RECORDER_SAMPLERATE / 2048 Hz. Each frame's samples are projected on this
	 * spacing, whatever the frame length.
	 */
	private static final int DFT_SIZE = 2048;

	/*** Flags the main thread waits on when it stops the processing */
	private volatile boolean mUsingBuffer;
	private volatile boolean mSavingFile;
	private volatile boolean mStopProcessAsked;
	private volatile boolean mOpen;

	/*** Works off the recording thread, one buffer after the other */
	private ExecutorService mExecutor;

	/*** Worker state: last request id, current scenario step */
	private int mRequestId;
	private int mStepIndex;
	private int mSentInStep;
	private int mSecondsSinceLast;

	private SSSignature() {
	}

	public static synchronized SSSignature getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SSSignature();
		}
		return INSTANCE;
	}

	public synchronized boolean openSignature() {
		mStepIndex = 0;
		mSentInStep = 0;
		mSecondsSinceLast = 0;
		mExecutor = Executors.newSingleThreadExecutor();
		mOpen = true;
		return true;
	}

	public synchronized void closeSignature() {
		mOpen = false;
		if (mExecutor != null) {
			mExecutor.shutdown();
			mExecutor = null;
		}
	}

	public void setStopProcessAsked(boolean stopProcessAsked) {
		mStopProcessAsked = stopProcessAsked;
	}

	public boolean isUsingBuffer() {
		return mUsingBuffer;
	}

	public boolean isSavingFile() {
		return mSavingFile;
	}

	/**
	 * Called on the recording thread with a buffer that is reused for the next read: it is copied
	 * and handed to the worker.
	 */
	@Override
	public void update(byte[] pAudioByte) {
		// Read once so that a closeSignature running meanwhile cannot null the executor between
		// the check and execute().
		ExecutorService executor = mExecutor;
		if (!mOpen || mStopProcessAsked || executor == null || !SSCommon.getInstance().isStartAsked()) {
			return;
		}
		final byte[] second = pAudioByte.clone();
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					process(second);
				}
			});
		} catch (RejectedExecutionException e) {
			// closed meanwhile
		}
	}

	private void process(byte[] second) {
		if (mStopProcessAsked || !SSCommon.getInstance().isStartAsked()) {
			return;
		}
		byte[] window = null;
		mUsingBuffer = true;
		try {
			List<SSScenario> steps = ConfigurationData.getInstance().getScenarioManager();
			// Added before the scenario checks, so the FIFO holds the latest audio even when no
			// signature is due.
			SynchroScreen.mCircularFifoBuffer.add(second);
			if (steps == null || steps.isEmpty()) {
				return;
			}
			// The modulo keeps the index in range if the scenario list got shorter since the last
			// buffer.
			SSScenario step = steps.get(mStepIndex % steps.size());
			ConfigurationData.getInstance().setDetectionCheckNb(step.getNbCheck());
			// Capped so a window never asks for more seconds than the FIFO can hold.
			int size = Math.min(step.getSize(), SSConfig.SIZE_FIFO_BUFFER);
			// Counts buffers since the last signature. With delay 3 the counter reaches 1 and 2
			// and returns, then sends at 3. A delay of 0 or 1 sends on every buffer.
			mSecondsSinceLast++;
			if (mSecondsSinceLast < step.getDelay() || SynchroScreen.mCircularFifoBuffer.size() < size) {
				return;
			}
			mSecondsSinceLast = 0;
			// After count signatures the scenario moves to the next step, wrapping to the first; a
			// count of 0 or 1 gives one signature a step.
			if (++mSentInStep >= step.getCount()) {
				mSentInStep = 0;
				mStepIndex = (mStepIndex + 1) % steps.size();
			}
			Object[] seconds = SynchroScreen.mCircularFifoBuffer.toArray();
			// The window is the last size buffers, oldest first. Every FIFO entry must be as long
			// as the current buffer.
			window = new byte[size * second.length];
			for (int i = 0; i < size; i++) {
				System.arraycopy(seconds[seconds.length - size + i], 0, window, i * second.length, second.length);
			}
		} finally {
			// Cleared before signing, since the FIFO is no longer read. An early return skips
			// sign(), so window is never null there.
			mUsingBuffer = false;
		}
		sign(window);
	}

	private void sign(byte[] window) {
		int id;
		mSavingFile = true;
		try {
			// Checked again: stop may be asked while the window was being built.
			if (mStopProcessAsked) {
				return;
			}
			// The time is stored under the id before the file exists, so the server's answer for
			// that id can be matched.
			id = ++mRequestId;
			int[] words = fingerprint(window, window.length);
			ConfigurationData.getInstance().getDetectionTimeList().put(id, System.currentTimeMillis() / 1000.0);
			// The name carries the request id and the frame rate; a later id with the same number
			// overwrites the file.
			File file = new File(Environment.getExternalStorageDirectory(), "sound" + id + "F" + SSConfig.FREQUENCY + ".sm1");
			file.getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				for (int word : words) {
					out.writeInt(word);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			if (SSCommon.getInstance().isUseLogs())
				Log.e(SSCommon.getInstance().SYNCHROSCREEN, "Signature file not written: " + e.getMessage());
			return;
		} finally {
			mSavingFile = false;
		}
		// Sent only once the file is closed; a write failure sends nothing.
		SSServerTool.getInstance().sendSignatureToServerWithIndex(id);
	}

	/**
	 * The fingerprint of 16-bit little-endian mono PCM at RECORDER_SAMPLERATE: one word a frame,
	 * from the second frame on.
	 */
	public static int[] fingerprint(byte[] pcm, int length) {
		// Samples a frame; for example, a rate of 8000 at 10 frames a second gives 800.
		int frameSize = SSConfig.RECORDER_SAMPLERATE / SSConfig.FREQUENCY;
		// Two bytes a sample; a trailing partial frame is dropped.
		int frames = length / 2 / frameSize;
		int[] bandEdges = new int[BANDS + 1];
		for (int b = 0; b <= BANDS; b++) {
			double frequency = LOW_FREQUENCY * Math.pow(HIGH_FREQUENCY / LOW_FREQUENCY, (double) b / BANDS);
			// Hz to bin index: at 8000 Hz, 300 gives round(76.8) = 77 and 2000 gives 512.
			bandEdges[b] = (int) Math.round(frequency * DFT_SIZE / SSConfig.RECORDER_SAMPLERATE);
		}
		int firstBin = bandEdges[0];
		int bins = bandEdges[BANDS] - firstBin + 1;
		// Basis computed once a call: bins rows of frameSize values each.
		double[][] cos = new double[bins][frameSize];
		double[][] sin = new double[bins][frameSize];
		for (int k = 0; k < bins; k++) {
			for (int n = 0; n < frameSize; n++) {
				double angle = 2 * Math.PI * (firstBin + k) * n / DFT_SIZE;
				cos[k][n] = Math.cos(angle);
				sin[k][n] = Math.sin(angle);
			}
		}
		double[] previous = null;
		// No word for the first frame, which has nothing before it; zero or one frame gives an
		// empty array.
		int[] words = new int[Math.max(frames - 1, 0)];
		double[] samples = new double[frameSize];
		double[] power = new double[bins];
		for (int f = 0; f < frames; f++) {
			int offset = f * frameSize * 2;
			for (int n = 0; n < frameSize; n++) {
				// Little-endian: the low byte is masked, and the high byte keeps its sign through
				// the shift.
				samples[n] = (short) ((pcm[offset + 2 * n] & 0xFF) | (pcm[offset + 2 * n + 1] << 8));
			}
			for (int k = 0; k < bins; k++) {
				double re = 0, im = 0;
				for (int n = 0; n < frameSize; n++) {
					re += samples[n] * cos[k][n];
					im += samples[n] * sin[k][n];
				}
				power[k] = re * re + im * im;
			}
			// A new array each frame, because previous keeps the last one.
			double[] energy = new double[BANDS];
			for (int b = 0; b < BANDS; b++) {
				// A band whose edges round to the same bin still sums that one bin rather than
				// nothing.
				for (int k = bandEdges[b]; k <= Math.max(bandEdges[b], bandEdges[b + 1] - 1); k++) {
					energy[b] += power[k - firstBin];
				}
			}
			if (previous != null) {
				int word = 0;
				for (int b = 0; b < BANDS - 1; b++) {
					// Bit b is set when the energy gap between bands b and b+1 grew since the
					// frame before; 33 bands give 32 bits.
					double difference = (energy[b] - energy[b + 1]) - (previous[b] - previous[b + 1]);
					if (difference > 0) {
						// Bit 31 makes the word negative; writeInt still stores all 32 bits.
						word |= 1 << b;
					}
				}
				words[f - 1] = word;
			}
			previous = energy;
		}
		return words;
	}
}
