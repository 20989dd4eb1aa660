package com.torlatro.collect.common.audit.sensor;

/**
 * Collects one frame of subframe level and pitch readings and classifies it with fixed weights.
 * Buffers and the count are kept per instance across calls.
 */
public class VAD2 {

	// Parameters of the MLP model
	double[] scalerMean = new double[] {1006.42668, 17.7265589, 2327.74755, 424.510055, 1903.23749, 119.588857, 247.871725, 55.7288048, 0.400675159};
	/**
	 * Each feature i is scaled as (x - scalerMean[i]) / scalerScale[i]. Both arrays have 9
	 * entries, one per featureExtractionMLP output.
	 */
	double[] scalerScale = new double[] {1229.03304, 50.2429817, 2857.42051, 691.33123, 2590.54204, 70.610895, 168.917878, 33.8782611, 0.28604049};
	/**
	 * coef1 maps 9 inputs to 6 hidden units, coef2 maps 6 units to 6, and coef3 reduces 6 units to
	 * one score.
	 */
	double[][] coef1 = new double[][] {
			{-1.18023304, -0.448639753, -0.671689524, -0.0866639777, -0.0469878644, 0.922913652},
			{-0.393127095, -0.195417804, -0.53848242, 1.35902862, 0.729596985, -0.0839578033},
			{0.360021813, 0.656448248, -0.481086365, -0.426071338, 0.710783611, 0.0156491429},
			{0.296862059, 0.0955005497, 0.849058605, -0.185884172, 1.36727518, -0.116099897},
			{-0.25815625, 0.195518606, -0.786381319, -0.491180369, 0.511563677, 0.569953991},
			{-0.361848765, 0.296630014, 0.162099283, 0.041195546, -0.18977953, -0.372347196},
			{-0.441672272, 0.238057369, 0.273355053, 0.0936379451, -0.321213665, -0.292138466},
			{0.270524972, 0.0235659905, -0.0604500275, 0.152184329, 0.0571190314, -0.269137381},
			{-0.675030638, -0.659137932, 0.221725072, 0.000645973954, -0.0376616012, 0.124128227}
	};
	double[][] coef2 = new double[][] {
			{-0.338787341, -0.650817674, -0.286311609, -0.439146891, -0.587642699, 1.02312883},
			{0.00227581509, 0.767394825, -1.08218809, -0.0983565475, -0.6216628, 0.629528037},
			{2.4940395e-104, -0.521905035, -0.579598107, -1.05213509, 1.34632886, 1.28925328},
			{-4.54703088e-71, -0.741494406, 0.941411851, 0.0969780861, 0.578816411, -0.941444022},
			{0.0309866363, 0.88466158, 0.48810737, -0.886606354, 0.171567188, 0.212720662},
			{-0.452606855, 0.460291938, 0.853485492, 0.809224432, 0.0971438749, -0.369353978}
	};
	double[] coef3 = new double[] {0.71696295, -0.69090905, 0.95870735, 1.80795777, -1.24461095, -1.62891738};
	double[] bias1 = new double[] {0.24257654, -0.94309662, -0.49863117, 0.69617335, 0.77912218, 0.57478691};
	double[] bias2 = new double[] {-0.35906135, 0.60783274, -0.20526086, 1.01037671, -0.8577195, 0.26757499};
	double bias3 = 0.35619196;

	// Parameters of the Logistic Regression model
	double[] logCoef = new double[] {0.0106070544, 0.205104032, 9.6134105e-05, -0.0030225961, -0.00136060928, -0.024708017706871033, 0.000568698803, -0.0438257287};
	/**
	 * The 8 logCoef weights pair with the 8 outputs of featureExtraction.
	 */
	double logBias = -0.00183317398151;

	float SUBFRAME_LEN = 0.04f; // 40 ms
	float FRAME_LEN = 1.0f; // 1 second
	/**
	 * 1.0f / 0.04f evaluates to 25 in float arithmetic, so a frame is 25 subframes of 40 ms.
	 */
	int nbrFrame = (int) (FRAME_LEN / SUBFRAME_LEN);

	double[] SLevel = new double[nbrFrame];
	double[] SPitch = new double[nbrFrame];
	int subframeCount = 0;

	/**
	 * Logistic function
	 */
	public static double sigmoid(double x) {
		// sigmoid(0) is 0.5, so under the 0.5 threshold any non-negative pre-activation score
		// gives 1.
		return 1 / (1 + Math.exp(-x));
	}

	/**
	 * Returns 9 features: level mean, max/min ratio, max, min and range; the mean, max and min of
	 * pitch readings up to 585; and the fraction of readings in 75..285. level must be non-empty,
	 * because level[0] seeds the max and min.
	 */
	protected static double[] featureExtractionMLP(double[] level, double[] pitch) {
		// feature extraction for the current frame/chunk
		double[] features;
		double f0, f1, f2, f3, f4, f6, f7, sum, sumPitch, sumVoiced;

		int countPitch;
		int nbrSubFrame = level.length < pitch.length ? level.length : pitch.length;

		f0 = f2 = f3 = level[0]; // mean, max, min Level
		sum = 0; // sum Level

		f6 = f7 = sumPitch = sumVoiced = 0.0f;
		countPitch = 0;

		boolean hasPitch = false; // use to initialize maxPitch and minPitch

		for (int i=0; i<nbrSubFrame; i++)
		{
			// Level
			f1 = level[i];
			sum += f1;
			if (f1 > f2) {
				f2 = f1; // max Level
			}
			if (f1 < f3) {
				f3 = f1; // min Level
			}

			// pitch
			f4 = pitch[i];
			if ((f4 >= 75.0f) && (f4 <= 285.0f)) { // VOICED condition
				sumVoiced++; // sum Voiced
			}

			// Readings above 585 are left out of the pitch mean, max and min. If none qualify,
			// those features stay 0.
			if (f4 <= 585.0f) {
				sumPitch += f4; // sum Pitch
				countPitch++; // count Pitch

				if (!hasPitch) {
					f6 = f7 = f4; // max, min Pitch
					hasPitch = true;
				}

				if (f4 > f6) {
					f6 = f4;
				}

				if (f4 < f7) {
					f7 = f4;
				}
			}
		}

		// averaging
		if (nbrSubFrame <= 0) {
			nbrSubFrame = 1;
		}

		f0 = sum / nbrSubFrame;

		// ratio max/min
		f1 = f2 / (f3 > 0 ? f3 : 1); // avoid division by zero

		// averarging pitch
		if (countPitch > 0) {
			sumPitch = sumPitch / countPitch;
		}

		features = new double[9];
		features[0] = f0;
		features[1] = f1;
		features[2] = f2;
		features[3] = f3;
		features[4] = f2 - f3;
		features[5] = sumPitch;
		features[6] = f6;
		features[7] = f7;
		// Divides by all subframes, not only those with pitch. Example: 5 voiced out of 25 gives
		// 0.2.
		features[8] = sumVoiced / nbrSubFrame;

		return features;
	}

	/**
	 * Scales in place and loops over scalerMean's 9 entries, so features needs at least 9.
	 */
	protected void StandardScaler(double[] features)
	{
		int len = scalerMean.length;
		for (int i=0; i<len; i++)
		{
			features[i] = (features[i] - scalerMean[i]) / scalerScale[i];
		}
	}

	/**
	 * Two layers of 6 units each clamp negatives to 0, then a sigmoid output is thresholded at
	 * 0.5.
	 */
	protected int MLPClassifier(double[] features)
	{
		double[] hidden1 = new double[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		double[] hidden2 = new double[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		double result;

		int nbrFeatures = features.length;

		// Hidden layer 1
		for (int h=0; h<6; h++)
		{
			double sum = 0.0f;
			for (int f=0; f<nbrFeatures; f++)
			{
				sum += features[f] * coef1[f][h];
			}
			hidden1[h] = Math.max(sum + bias1[h], 0.0f);
		}

		// Hidden layer 2
		for (int h=0; h<6; h++)
		{
			double sum = 0.0f;
			for (int f=0; f<6; f++) // six features
			{
				sum += hidden1[f] * coef2[f][h];
			}
			hidden2[h] = Math.max(sum + bias2[h], 0.0f);
		}

		// output
		result = 0.0f;
		for (int h=0; h<6; h++)
		{
			result += hidden2[h] * coef3[h];
		}
		result = sigmoid(result + bias3);

		return (result >= 0.5) ? 1 : 0;
	}

	protected int LogisticRegression(double[] features)
	{
		double result;
		int nbrFeatures;

		// Loops over every logCoef weight, so features must hold at least 8 entries.
		nbrFeatures = logCoef.length < features.length ? logCoef.length : logCoef.length;

		result = 0.0f;
		for (int f=0; f<nbrFeatures; f++)
		{
			result += logCoef[f] * features[f];
		}
		result = sigmoid(result + logBias);

		return (result >= 0.5) ? 1 : 0;
	}

	/**
	 * Returns 8 features: mean level, the max/min level ratio, and, for pitch above 585, within
	 * 75..585 and below 75, the fraction of subframes in each band and that fraction times the
	 * band's mean pitch.
	 */
	protected double[] featureExtraction(double[] level, double[] pitch) {
		// feature extraction for the current frame/chunk
		double[] features;
		double f0, f1, f2, f3, f4, f5, f6, f7, sumLevel, sumHighPitch, sumLowPitch, sumMidPitch;
		double countHighPitch, countLowPitch, countMidPitch;

		int nbrSubFrame = level.length < pitch.length ? level.length : pitch.length;

		f0 = f2 = f3 = level[0];
		sumLevel = 0; // sum Level
		sumHighPitch = sumLowPitch = sumMidPitch = countHighPitch = countLowPitch = countMidPitch = 0.0f;

		for (int i=0; i<nbrSubFrame; i++)
		{
			// Level
			f1 = level[i];
			sumLevel += f1;
			if (f1 > f2) {
				f2 = f1; // max Level
			}
			if (f1 < f3) {
				f3 = f1; // min Level
			}

			// pitch
			f4 = pitch[i];

			// The three bands cover every non-NaN reading exactly once.
			if (f4 > 585) { // High pitch
				sumHighPitch += f4;
				countHighPitch += 1;
			}

			if ((f4 >= 75) && (f4 <= 585)) { // Mid pitch
				sumMidPitch += f4;
				countMidPitch += 1;
			}

			if (f4 < 75) { // Low pitch
				sumLowPitch += f4;
				countLowPitch += 1;
			}
		}

		// averaging
		if (nbrSubFrame <= 0) {
			nbrSubFrame = 1;
		}
		// A zero minimum level becomes 1, so the peak ratio is simply the max level.
		if (f3 == 0) {
			f3 = 1;
		}

		f0 = sumLevel / nbrSubFrame; // Mean Level
		f1 = f2 / (f3 > 0 ? f3 : 1); // Peak ratio

		sumHighPitch = sumHighPitch / (countHighPitch > 0 ? countHighPitch : 1); // Mean High Pitch
		f2 = countHighPitch / nbrSubFrame; // Fraction of High Pitch
		// Example: 5 of 25 subframes above 585 with a mean of 700 give a fraction of 0.2 and a
		// score of 140.
		f3 = sumHighPitch * f2; // High Pitch Score

		sumLowPitch = sumLowPitch / (countLowPitch > 0 ? countLowPitch : 1); // Mean Low Pitch
		f6 = countLowPitch / nbrSubFrame; // Fraction of Low Pitch
		f7 = sumLowPitch * f6; // Low Pitch Score

		sumMidPitch = sumMidPitch / (countMidPitch > 0 ? countMidPitch : 1); // Mean Mid Pitch
		f4 = countMidPitch / nbrSubFrame; // Fraction of Mid Pitch
		f5 = sumMidPitch * f4; // Mid Pitch Score

		features = new double[8];
		features[0] = f0;
		features[1] = f1;
		features[2] = f2;
		features[3] = f3;
		features[4] = f4;
		features[5] = f5;
		features[6] = f6;
		features[7] = f7;

		return features;
	}


	/**
	 * Function call for getting VAD. Decision is made every 1 second.
	 *
	 * @param dbfs
	 *            sound level of the subframe in dBFS
	 * @param pitch
	 *            pitch of the subframe
	 * @return -1 (undecided), 0 (non-speech), or 1 (speech)
	 */
	public int getPrediction(double dbfs, double pitch)
	{
		int prediction;

		// Example: -20 dBFS becomes 0.1 and 0 dBFS becomes 1.0.
		SLevel[subframeCount] = Math.pow(10.0f, dbfs/20.0f); // Convert to linear level
		SPitch[subframeCount] = pitch;
		subframeCount++;
		prediction = -1;

		// Returns -1 for the first 24 readings of each frame and a 0/1 decision on the 25th. The
		// count then restarts, so frames never overlap and the buffers are overwritten.
		if (subframeCount >= nbrFrame)
		{
			double[] features = featureExtractionMLP(SLevel, SPitch);
			StandardScaler(features);
			prediction = MLPClassifier(features);

			subframeCount = 0;
		}

		return prediction;
	}
	
}
