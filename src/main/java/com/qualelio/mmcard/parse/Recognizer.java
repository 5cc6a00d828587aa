package com.qualelio.mmcard.parse;

import com.qualelio.android.stat.QualelioLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Reads one digit crop by its trainer features against a dictionary of labelled samples.
 * The format file names the trainer and its feature count ("shadow 8": ShadowTrainer); the model
 * file holds one sample a line, its label and then that many features.
 */
public class Recognizer {
	private static final String SHADOW_TRAINER = "shadow";

	private final List<String> labels = new ArrayList<String>();

	private final List<double[]> samples = new ArrayList<double[]>();

	/**
	 * False when a file is missing or malformed, the format names another trainer or feature
	 * count, or the model holds fewer than two labels; the recogniser then reads nothing.
	 */
	public boolean init(String model_file, String format_file) {
		labels.clear();
		samples.clear();
		BaseTrainer trainer = new ShadowTrainer(SHADOW_TRAINER);
		trainer.init();
		List<String> read_labels = new ArrayList<String>();
		List<double[]> read_samples = new ArrayList<double[]>();
		try {
			String[] format = String.join(" ", readLines(format_file)).split("\\s+");
			if (format.length != 2 || !trainer.name.equals(format[0])
					|| Integer.parseInt(format[1]) != trainer.attr_count) {
				QualelioLog.getQualelioLog().loge("Recognizer unknown format in " + format_file);
				return false;
			}
			for (String line : readLines(model_file)) {
				String[] values = line.split("\\s+");
				if (values.length != trainer.attr_count + 1) {
					QualelioLog.getQualelioLog().loge("Recognizer bad model line: " + line);
					return false;
				}
				double[] sample = new double[trainer.attr_count];
				for (int i = 0; i < sample.length; i++) {
					sample[i] = Double.parseDouble(values[i + 1]);
				}
				read_labels.add(values[0]);
				read_samples.add(sample);
			}
		} catch (IOException | NumberFormatException e) {
			QualelioLog.getQualelioLog().loge("Recognizer init failed: " + e);
			return false;
		}
		if (new HashSet<String>(read_labels).size() < 2) {
			QualelioLog.getQualelioLog().loge("Recognizer needs two labels at least in " + model_file);
			return false;
		}
		labels.addAll(read_labels);
		samples.addAll(read_samples);
		return true;
	}

	/**
	 * Reads the crop argb (w x h, row-major, ink exactly Color.BLACK). value is the label of the
	 * nearest sample by Euclidean distance of the features; confidence is how much farther the
	 * nearest sample of any other label lies, so 0 is a tie and higher is better. False when the
	 * recogniser holds no dictionary or the crop gives no features.
	 */
	public boolean recognize(int[] argb, int w, int h, NumScanResult out) {
		if (samples.isEmpty()) {
			return false;
		}
		BaseTrainer trainer = new ShadowTrainer(SHADOW_TRAINER);
		trainer.init();
		trainer.setMaterial(argb, w, h);
		double[] features = trainer.train_to_array();
		if (features == null) {
			return false;
		}
		int best = 0;
		double[] distances = new double[samples.size()];
		for (int i = 0; i < samples.size(); i++) {
			double sum = 0;
			for (int k = 0; k < features.length; k++) {
				sum += (features[k] - samples.get(i)[k]) * (features[k] - samples.get(i)[k]);
			}
			distances[i] = Math.sqrt(sum);
			if (distances[i] < distances[best]) {
				best = i;
			}
		}
		double other = Double.MAX_VALUE;
		for (int i = 0; i < samples.size(); i++) {
			if (!labels.get(i).equals(labels.get(best))) {
				other = Math.min(other, distances[i]);
			}
		}
		out.value = labels.get(best);
		out.confidence = other - distances[best];
		return true;
	}

	private static List<String> readLines(String file) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
