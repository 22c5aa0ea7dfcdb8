/*
 * Fits a least-squares straight line to each of four band series: alpha, beta, delta and theta.
 * The x value is the sample index, 0 to count-1. The constructor builds the running sums, and
 * CalculateGradientsAndIntercepts turns them into a gradient and intercept per band. The getters
 * read the fitted line's value at the first and last index as the "pre" and "post" values. For
 * example, alpha [2,4,6] gives gradient 2 and intercept 2, so pre is 2 and post is 6.
 */
package com.selsadex.mentemobile.businesslayer;

import java.util.ArrayList;

public class SessionValuesCalculation
{
	private double xSum;	
	private double xxSum;
	private double[] ySum;
	private double[] xySum;
	private double[] gradient;
	private double[] yIntercept;
	private int count;
	
	/**
	 * These indices select a band in ySum, xySum, gradient and yIntercept.
	 */
	private final int ALPHA = 0;
	private final int BETA = 1;
	private final int DELTA = 2;
	private final int THETA = 3;
	
	private final int START = 0;
	private final int END = 1;
	
	/**
	 * getPoints returns values[axis][endpoint]. X and Y pick the axis, and START and END pick the
	 * endpoint.
	 */
	private final int X = 0;
	private final int Y = 1;
	
	public SessionValuesCalculation(ArrayList<Float> alpha, ArrayList<Float> beta, ArrayList<Float> delta, ArrayList<Float> theta)
	{
		// The count comes from alpha alone, so the beta, delta and theta lists must each hold at
		// least that many samples.
		count = alpha.size();
		InitializeMembers();
	
		// With no samples, every sum, gradient and intercept stays 0, so every pre and post value
		// is 0.
		if(count > 0) //Check if there is something
	    {
			for(int i = 0 ; i < count ; i++)
			{			
				xSum += i;
			    xxSum += (i * i);
			    ySum[ALPHA] += alpha.get(i);
			    ySum[BETA] += beta.get(i);
			    ySum[DELTA] += delta.get(i);
			    ySum[THETA] += theta.get(i);
			    xySum[ALPHA] += (alpha.get(i) * i);
			    xySum[BETA] += (beta.get(i) * i);
			    xySum[DELTA] += (delta.get(i) * i);
			    xySum[THETA] += (theta.get(i) * i);					
			}
				
			CalculateGradientsAndIntercepts();
	    }
	}
	
	private void InitializeMembers()
	{
		xSum = 0;
		xxSum = 0;
		ySum = new double[] { 0, 0, 0, 0};
		xySum = new double[] { 0, 0, 0, 0};
		gradient = new double[] { 0, 0, 0, 0};
		yIntercept = new double[] { 0, 0, 0, 0};
	}
	
	//Least-squares line fit for each band
	private void CalculateGradientsAndIntercepts()
	{
		for(int i = 0; i < 4; i++)
		{
			try
			{
				if(count > 1) //A single value gives a flat line
					gradient[i] = ((count * xySum[i]) - (xSum * ySum[i])) / ((count * xxSum) - (xSum * xSum));
			    // Intercept = (Σy − slope·Σx) / n. For the same example, (12 − 6)/3 = 2. With one
			    // sample the slope stays 0, so the intercept is that sample itself.
			    yIntercept[i] = (ySum[i] - (gradient[i] * xSum)) / count;
			}
			
			catch(ArithmeticException ae)
			{
				ae.printStackTrace();
			}
		}
	}
	
	private double getYValue(double startValue, double gradient, double intercept)
	{
		return ((gradient * startValue) + intercept);
	}
	
	private double[][] getPoints(int field)
	{
		double[][] values = new double[2][2];
	
		//Start
		values[X][START] = 0; 
		values[Y][START] = getYValue(0, gradient[field], yIntercept[field]);
		
		//End
		values[X][END] = count - 1; 
		values[Y][END] = getYValue(values[X][END], gradient[field], yIntercept[field]);		
	
		return values;
	}
	
	public double[][] getAlphaPoints()
	{
		return getPoints(ALPHA);
	}
	
	public double[][] getBetaPoints()
	{
		return getPoints(BETA);
	}
	
	public double[][] getDeltaPoints()
	{
		return getPoints(DELTA);
	}
	
	public double[][] getThetaPoints()
	{
		return getPoints(THETA);
	}
	
	public double getPreAlphaValue() 
	{
		return getAlphaPoints()[Y][START];
	}

    public double getPostAlphaValue() 
    {
        return getAlphaPoints()[Y][END];
    }

    public double getPreBetaValue() 
    {
        return getBetaPoints()[Y][START];
    }

    public double getPostBetaValue() 
    {
        return getBetaPoints()[Y][END];
    }

    public double getPreDeltaValue() 
    {
        return getDeltaPoints()[Y][START];
    }

    public double getPostDeltaValue() 
    {
        return getDeltaPoints()[Y][END];
    }

    public double getPreThetaValue() 
    {
        return getThetaPoints()[Y][START];
    }

    public double getPostThetaValue() 
    {
        return getThetaPoints()[Y][END];
    }
}
