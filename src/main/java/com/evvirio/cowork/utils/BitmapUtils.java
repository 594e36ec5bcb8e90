/*
 * Chooses the BitmapFactory sample size for a picture whose bounds were read beforehand, from a
 * pixel limit and a minimum side length.
 */
package com.evvirio.cowork.utils;

import android.graphics.BitmapFactory;

/**
 * Sample size for decoding a picture as a thumbnail.
 */
public class BitmapUtils {

	/**
	 * The power of two (a multiple of 8 above 8) to sample a picture of opts' bounds down to at most
	 * maxNumOfPixels pixels, without a side under minSideLength.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
		double w = opts.outWidth;
		double h = opts.outHeight;
		// Bounds not yet decoded, zero or negative, mean no sampling.
		if (w <= 0 || h <= 0) {
			return 1;
		}
		// For example, 4000x3000 with at most 1000000 pixels gives sqrt(12) = 3.46, so lowerBound
		// is 4.
		int lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// The larger bound wins: with minSideLength 500, upperBound is min(8, 6) = 6, so size is
		// 6, which rounds up to 8 below.
		int size = upperBound < lowerBound ? lowerBound : upperBound;
		if (size <= 8) {
			int roundedSize = 1;
			while (roundedSize < size) {
				roundedSize <<= 1;
			}
			return roundedSize;
		}
		// Above 8, the size rounds up to a multiple of 8, so 10 becomes 16.
		return (size + 7) / 8 * 8;
	}
}
