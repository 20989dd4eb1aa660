package com.torlatro.collect.common.audit.sensor;

import android.util.Log;

import com.torlatro.collect.common.audit.AuditFieldBinaryBase;
import com.torlatro.collect.common.audit.RunningStatistics;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.utils.BaseUtils;
import com.torlatro.commons.audit.AuditUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Provides commonly used code for handling a stream of sensor data, such as
 * aggregating and writing data
 *
 */
public abstract class BaseSensorStreamFieldBase extends AuditFieldBinaryBase implements StreamHolderConsumer {
	/**
	 * Aggregation window that is added to currentPeriod. A value of 0 writes one CSV row per
	 * sample.
	 */
	protected int period;

	protected BufferedWriter outputFile;
	protected final AtomicBoolean finished; // Set once auditing of this field has finished
	protected int currentPeriod; // Stores current period since duration started
	private RunningStatistics runningValues; // Class used to store the statistics

	public BaseSensorStreamFieldBase(TreeElement fieldElement, FormController formController, boolean continueAfterValidation, int period) {
		super(fieldElement, formController, continueAfterValidation);
		this.period = period;
		this.runningValues = new RunningStatistics();
		this.finished = new AtomicBoolean(false);
		// Starts from the duration already held by the form instance, not from zero.
		this.currentPeriod = AuditUtils.calculatePeriod(formController.getFormDef().getMainInstance().getCurrentDurationMillis());
	}

	@Override
	public boolean canResumeOnEdit(FormController formController) {
		if (!isMarkedAsResumable()) {
			return false;
		}

		return true;
	}

	@Override
	public synchronized void onNewStreamData(SensorType sensorType, long durationMillis, String fieldname, double data) {
		try {
			// Checked under the finished lock, so any sample arriving after finishing is flagged
			// is dropped.
			synchronized (finished) {
				// Ignore any data arriving after this field has finished
				if (finished.get()) {
					return;
				}
			}

			if (outputFile == null) {
				File auditFile = createTargetFile();
				// Checked before the stream opens, because opening in append mode creates the
				// file. The header goes only into a new file.
				boolean fileAlreadyExists = auditFile.exists();
				outputFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(auditFile, true), "UTF-8"));

				if (!fileAlreadyExists) {
					Log.w("Auditor", auditFile.getName() + " doesn't exist. Writing header...");
					String headerRow = "second,count,mean,min,max,sd,fieldname";
					outputFile.write(headerRow);
					outputFile.newLine();
				}
			}

			// Each sample becomes its own row with count 1, stamped with its own duration.
			if (period == 0) {
				runningValues = new RunningStatistics();
				runningValues.addValue(data);
				exportCurrentObservation(durationMillis, fieldname);
				return;
			}

			int calculatePeriod = AuditUtils.calculatePeriod(durationMillis);

			// The sample that reaches the next window first closes the current window, then seeds
			// the new one. Example: with period 5 and currentPeriod 0, a sample at 5 writes a row
			// stamped 5 and starts window 5..10. currentPeriod advances one period per sample,
			// even if more time has passed.
			if (calculatePeriod >= (currentPeriod + period)) {
				currentPeriod += period;
				long seconds = currentPeriod * 1000; // Convert to millis
				exportCurrentObservation(seconds, fieldname);
				runningValues = new RunningStatistics();
				runningValues.addValue(data);
			} else {
				runningValues.addValue(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports a row of data with information stored in {@link RunningStatistics}.
	 */
	private void exportCurrentObservation(long durationMillis, String fieldname) throws IOException {
		String second = BaseUtils.formatNumber(durationMillis / 1000.0, 4);

		long n = runningValues.getN();
		String mean;
		String min;
		String max;
		String stdDev;

		if (n == 0) { // No sensor updates received yet
			mean = "";
			min = "";
			max = "";
			stdDev = "";
		} else {
			mean = BaseUtils.formatNumber(runningValues.getMean(), 4);
			min = BaseUtils.formatNumber(runningValues.getMin(), 4);
			max = BaseUtils.formatNumber(runningValues.getMax(), 4);
			stdDev = BaseUtils.formatNumber(runningValues.getSD(), 4);
		}

		// The column order must match the header. An empty window leaves the four statistics
		// blank.
		String dataRow = StringUtils.join(Arrays.asList(second, String.valueOf(n), mean, min, max, stdDev, fieldname), ",");

		outputFile.write(dataRow);
		outputFile.newLine();
	}
}
