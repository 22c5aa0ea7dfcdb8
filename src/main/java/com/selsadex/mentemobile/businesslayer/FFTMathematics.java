package com.selsadex.mentemobile.businesslayer;

import android.util.Log;

import com.selsadex.mentemobile.presentationlayer.Activity_Session_Mente2;

import java.util.ArrayList;
import java.util.Vector;

import org.jtransforms.fft.DoubleFFT_1D;

public class FFTMathematics {

    /**
     * Band edges are in Hz. Bins are counted inclusively at both ends, so the shared edges at 4
     * and 8 Hz count in both adjoining bands.
     */
    private static final int alphaHighFrequency = 13;
    private static final int betaHighFrequency = 30;
    private static final int thetaHighFrequency = 8;
    private static final int deltaHighFrequency = 4;
    private static final int alphaLowFrequency = 8;
    private static final int betaLowFrequency = 14;
    private static final int thetaLowFrequency = 4;
    private static final int deltaLowFrequency = 1;

    /**
     * An empty signal returns 0. An unknown type is caught here and leaves both limits at 0.
     */
    public static float FilterHiLowMusic(Vector<Double> transformedSignal, Activity_Session_Mente2.ActivityType activityType, int sampleRate) {

        // The frequency we want is somewhere in between these two.
        float maxFrequency = 0;
        float minFrequency = 0;

        try {

            // Defend against an empty list.
            if (transformedSignal.size() == 0) {
                return 0.0f;
            }

            switch (activityType) {
                case ALPHA:
                    minFrequency = alphaLowFrequency;
                    maxFrequency = alphaHighFrequency;
                    break;
                case BETA:
                    minFrequency = betaLowFrequency;
                    maxFrequency = betaHighFrequency;
                    break;
                case DELTA:
                    minFrequency = deltaLowFrequency;
                    maxFrequency = deltaHighFrequency;
                    break;
                case THETA:
                    minFrequency = thetaLowFrequency;
                    maxFrequency = thetaHighFrequency;
                    break;
                default:
                    throw new Exception();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Weigh the frequencies and return the value.
        return RangedMeanVoltageDensity(transformedSignal, minFrequency, maxFrequency, sampleRate);
    }

    // This function is needed to convert Hz to complex array bins for the FFT results.
    private static int FrequencyToComplexFFTBin(double frequency, int fftLength, int sampleRate) {

        // Bin width is sampleRate / fftLength, and the result truncates toward zero. For example,
        // 256 samples at 256 Hz gives 1 Hz per bin, so 13 Hz maps to bin 13.
        float freqDeltaPerBin = (float) sampleRate / fftLength;
        return (int) (frequency / freqDeltaPerBin);

    }

    private static float RangedMeanVoltageDensity(Vector<Double> complexArray, float min, float max, int sampleRate) {

        // Data is interleaved real and imaginary, so size/2 is the number of complex bins. The max
        // bin must stay below that count, or get throws outside the try above.
        int minFreq = FrequencyToComplexFFTBin(min, complexArray.size() / 2, sampleRate);
        int maxFreq = FrequencyToComplexFFTBin(max, complexArray.size() / 2, sampleRate);
        float sum = 0.0f;

        // Iterate over the elements of the complex FFT data result, summing the magnitudes of the
        // frequencies. Skip two doubles ahead in the array to get to the next complex pair.
        for (int i = minFreq; i <= maxFreq; i++) {

            sum += Magnitude(complexArray.get(i * 2), complexArray.get((i * 2) + 1));
        }

        // The sum is divided by the band width in Hz, not the bin count. For example, alpha at 1
        // Hz per bin sums bins 8 to 13, six bins, and divides by 5.
        return sum / (max - min);
    }

    private static Double Magnitude(double real, double imaginary) {
        return Math.sqrt((real * real) + (imaginary * imaginary));
    }

    /**
     * Puts the first size values into the real slots with imaginary parts at 0, then runs an
     * in-place inverse FFT scaled by 1/size. The result has 2*size interleaved values. The list
     * must hold at least size values. A null entry counts as 0, and a null or empty list gives an
     * empty array.
     */
    public static double[] FFTMusic(ArrayList<Double> theValuesList, int size) {
        //Perform an inverse complex FFT
        double[] fftVals;
        if (theValuesList != null && theValuesList.size() != 0) {
            fftVals = new double[size * 2];
            for (int i = 0; i < size; i++) { //Where theValuesList is defined to be an ArrayList<Double>
                if (theValuesList.get(i) != null) {
                    fftVals[i * 2] = theValuesList.get(i);
                } else {
                    fftVals[i * 2] = 0;
                    Log.d("NULL", "NULL!!");
                }
            }
            DoubleFFT_1D doubleFFT_1D = new DoubleFFT_1D(fftVals.length / 2);
            doubleFFT_1D.complexInverse(fftVals, true);
        } else {
            fftVals = new double[0];
        }
        return fftVals;
    }
}
