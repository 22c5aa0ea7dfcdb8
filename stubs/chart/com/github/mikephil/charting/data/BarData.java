// Stand-in for the MPAndroidChart 3 library (not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet dataSet;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Ignores the index, unlike the library, which returns the set at that index.
     */
    public BarDataSet getDataSetByIndex(int index) {
        return dataSet;
    }
}
