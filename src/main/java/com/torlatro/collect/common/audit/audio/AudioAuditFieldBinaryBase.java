package com.torlatro.collect.common.audit.audio;

import android.media.MediaRecorder;

import com.torlatro.collect.common.audit.AuditFieldBinaryBase;
import com.torlatro.collect.common.logic.FormController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Base for audio audit fields. Recordings may be .m4a or .3gpp, and each extension includes its
 * leading dot.
 */
public abstract class AudioAuditFieldBinaryBase extends AuditFieldBinaryBase implements AudioAuditField {

	/**
	 * The extension of the recordings made here: AAC audio in an MPEG-4 file.
	 */
	protected static final String RECORDING_EXTENSION = ".m4a";

	private MediaRecorder recorder;
	private FileOutputStream recordingOutput;
	private File recordingFile;
	private boolean paused;
	
	public AudioAuditFieldBinaryBase(TreeElement element, FormController formController, boolean continueAfterValidation) {
		super(element, formController, continueAfterValidation);
	}

	@Override
	protected String[] getAllSupportedExtensions() {
		return new String[] {".m4a", ".3gpp"};
	}

	/**
	 * Starts recording the microphone into the file; does nothing while a recording runs.
	 */
	protected synchronized void startRecording(File file) throws IOException {
		if (recorder != null) {
			return;
		}
		FileOutputStream output = new FileOutputStream(file);
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(output.getFD());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			mediaRecorder.release();
			IOUtils.closeQuietly(output);
			throw e;
		}
		getFormController().getMessageLogger().warn("Recording audio audit to " + file.getName());
		recorder = mediaRecorder;
		recordingOutput = output;
		recordingFile = file;
		paused = false;
	}

	/**
	 * Starts recording into the field's target file, and has the timer end the recording after
	 * the given seconds (with none, only stopRecording ends it); a recording that cannot start is
	 * logged.
	 */
	protected void record(Timer timer, Long seconds) {
		try {
			startRecording(createTargetFile());
		} catch (IOException | RuntimeException e) {
			getFormController().getMessageLogger().error("Could not start the audio audit " + getAuditElement().getName() + ": " + e.getMessage(), e);
			return;
		}
		if (seconds != null) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					stopRecording();
				}
			}, seconds * 1000L);
		}
	}

	protected synchronized boolean isRecording() {
		return recorder != null;
	}

	/**
	 * Ends the running recording, if any, and hands its file to onRecordingStopped.
	 */
	protected void stopRecording() {
		File stopped;
		synchronized (this) {
			if (recorder == null) {
				return;
			}
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any audio was captured
				getFormController().getMessageLogger().error(e.getMessage(), e);
			}
			recorder.release();
			IOUtils.closeQuietly(recordingOutput);
			stopped = recordingFile;
			recorder = null;
		}
		onRecordingStopped(stopped);
	}

	/**
	 * The finished recording becomes the answer at once, so a save point keeps it.
	 */
	@Override
	public void onRecordingStopped(File auditFile) {
		saveAnswer(auditFile);
	}

	/**
	 * The recording pauses while the microphone is needed elsewhere and goes on when it is free.
	 */
	@Override
	public synchronized void setResourcesAvailable(boolean resourcesAvailable) {
		if (recorder != null && paused == resourcesAvailable) {
			if (resourcesAvailable) {
				recorder.resume();
			} else {
				recorder.pause();
			}
			paused = !resourcesAvailable;
		}
	}
}
