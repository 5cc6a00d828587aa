package com.qualelio.mmcard.scan;

import android.graphics.Color;

import com.qualelio.mmcard.parse.ShadowTrainer;

import java.util.Arrays;

/**
 * Preview frames of a grey card, as the camera gives them (NV21, the shadow camera's 640 x 480).
 * The digits come from a pixel font, Droid Sans Mono's 0-9 rasterised at 22 px, each pixel drawn
 * 2 x 2: Robolectric's Canvas draws text only in its native graphics mode, whose runtime has no
 * Linux Arm build.
 */
final class CardFrame {
	static final int WIDTH = 640;

	static final int HEIGHT = 480;

	private static final String[] FONT = {
			"...####... ....## ..#####... ..#####.. .......##.. .#######. ....#####. ########## ...####... ...####...",
			"..######.. ..#### .#######.. ########. ......###.. ########. ...######. ########## ..######.. .#######..",
			".##....##. .##### .#....###. .#....### .....####.. ##....... ..##...... ........## .##....##. .##....##.",
			".##....##. ###.## .......##. .......## .....####.. ##....... .##....... .......##. .##....##. ##.....##.",
			"##......## .#..## .......##. .......## ....##.##.. ##....... .##....... .......##. .##....##. ##......##",
			"##......## ....## .......##. .......## ...##..##.. ##....... ##........ ......##.. .##....##. ##......##",
			"##......## ....## ......###. .....###. ...##..##.. ######... ##..####.. ......##.. ..###.##.. ##......##",
			"##......## ....## ......##.. ..####... ..##...##.. ########. #########. ......##.. ...####... ###....###",
			"##......## ....## .....##... ..######. ..#....##.. ......### ###....### .....##... ..######.. .#########",
			"##......## ....## ....##.... ......### .##....##.. .......## ##......## .....##... .##....##. ..####..##",
			"##......## ....## ...###.... .......## ##.....##.. .......## ##......## ....##.... ##......## ........##",
			"##......## ....## ...##..... .......## ########### .......## ##......## ....##.... ##......## .......##.",
			".##....##. ....## ..##...... .......## ########### .......## .##.....## ...##..... ##......## .......##.",
			".##....##. ....## .##....... ......### .......##.. ......##. .##....##. ...##..... ###....### ......##..",
			"..######.. ....## ########## ########. .......##.. ########. ..#######. ...##..... .########. .######...",
			"...####... ....## ########## .#####... .......##.. .#####... ...####... ..##...... ..######.. .#####...."
	};

	/** Rows of digit d at frame scale, '#' ink. */
	static String[] glyph(int d) {
		String[] glyph = new String[FONT.length * 2];
		for (int y = 0; y < glyph.length; y++) {
			StringBuilder row = new StringBuilder();
			for (char c : FONT[y / 2].split(" ")[d].toCharArray()) {
				row.append(c).append(c);
			}
			glyph[y] = row.toString();
		}
		return glyph;
	}

	/**
	 * A card of luminance 150 filling the frame, its lines of black digits 90 px apart inside
	 * CameraManager's framing rectangle, one digit every 26 px.
	 */
	static byte[] nv21(String... lines) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 150);
		Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
		for (int l = 0; l < lines.length; l++) {
			for (int c = 0; c < lines[l].length(); c++) {
				String[] glyph = glyph(lines[l].charAt(c) - '0');
				int left = 120 + c * 26 + (26 - glyph[0].length()) / 2;
				for (int y = 0; y < glyph.length; y++) {
					for (int x = 0; x < glyph[y].length(); x++) {
						if (glyph[y].charAt(x) == '#') {
							frame[(180 + l * 90 + y) * WIDTH + left + x] = 0;
						}
					}
				}
			}
		}
		return frame;
	}

	/** The digit as a crop for the recogniser: ink Color.BLACK on Color.WHITE. */
	static int[] crop(int d) {
		String[] glyph = glyph(d);
		int width = glyph[0].length();
		int[] pixels = new int[width * glyph.length];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = glyph[i / width].charAt(i % width) == '#' ? Color.BLACK : Color.WHITE;
		}
		return pixels;
	}

	/**
	 * Generated src/main/assets/dictionary.model (its output, saved there): each digit's
	 * ShadowTrainer features.
	 */
	public static void main(String[] args) {
		for (int d = 0; d <= 9; d++) {
			ShadowTrainer trainer = new ShadowTrainer("shadow");
			trainer.init();
			trainer.setMaterial(crop(d), glyph(d)[0].length(), glyph(d).length);
			StringBuilder line = new StringBuilder().append(d);
			for (double attr : trainer.train_to_array()) {
				line.append(' ').append((float) attr);
			}
			System.out.println(line);
		}
	}
}
