// Stand-in for the MPAndroidChart 3 library (not served by Maven Central): only what the app calls.
// The stand-in chart draws no axes, so these settings change nothing.
package com.github.mikephil.charting.components;

public class AxisBase {

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setXOffset(float offset) {
    }

    public void setYOffset(float offset) {
    }
}
