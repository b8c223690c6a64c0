/*
 * Keeps the counts of a two-class confusion matrix and derives the missing counts and rates from
 * whichever counts are set. Two constructors set a subset of counts and call update(), which
 * recomputes the negatives, the false counts, trueNegative and four rates; setTotalPopulation runs
 * it again. The three-argument constructor skips update() and fills only a few values itself.
 * Fields are public, so after writing one directly, call update() to bring the derived values back
 * in line.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class ConfusionMatrix
{
	public Long truePositive= null;
	public Long trueNegative= null;
	public Long falseNegative= null;
	public Long falsePositive= null;
	public Long conditionPositive= null;
	public Long conditionNegative= null;
	public Long predictedConditionPositive= null;
	public Long predictedConditionNegative= null;
	public Long totalPopulation= null;
	public Double falseNegativeRate= null;
	public Double truePositiveRate= null;
	public Double falsePositiveRate= null;
	public Double trueNegativeRate= null;
	public Long falsePositiveRatio[] = null;
	
	
	/**
	 * With every input at zero, update() sets every derived count to 0 and every rate to 0.0.
	 */
	public ConfusionMatrix()
	{
		this.truePositive= 0l;
		this.trueNegative= 0l;
		this.conditionPositive= 0l;
		this.predictedConditionPositive= 0l;
		this.totalPopulation= 0l;
		update();
	}
	/**
	 * Fields to be initialized
	 * totalPopulation: Transactions
	 * predictedConditionPositive: Alerts
	 * conditionPositive: Truth
	 * truePositive: True Positives
	 */
	public ConfusionMatrix(Long totalPopulation, Long inPredictedConditionPositive, Long inConditionPositive, Long TP)
	{
		// Example: total 1000, alerts 50, truth 20, TP 15 gives FP 35, FN 5, TN 1000-(20+35)=945,
		// FNR 5/20=0.25 and TPR 0.75.
		this.truePositive= TP;
		this.conditionPositive= inConditionPositive;
		this.predictedConditionPositive= inPredictedConditionPositive;
		this.totalPopulation= totalPopulation;
		this.update();
		
	}
	/**
	 * many values of other fields are potentially calculatable from the existing fields,
	 * for each of the "not null" cases, create the dependant value
	 */
	public void update()
	{
		// The results go into temporaries first, so a value whose inputs are null is reset to null
		// rather than keeping an old result.
		Long tmpPredictedConditionNegative=null;
		Long tmpConditionNegative=null;
		if (totalPopulation != null)
		{
			if (predictedConditionPositive != null)
			{
				tmpPredictedConditionNegative= totalPopulation - predictedConditionPositive;
			}
			if (conditionPositive != null)
			{
				tmpConditionNegative= totalPopulation - conditionPositive;
			}
		}
		predictedConditionNegative= tmpPredictedConditionNegative;
		conditionNegative= tmpConditionNegative;
		
		Long tmpFalseNegative=null;
		Long tmpFalsePositive= null;
		if (truePositive != null)
		{
			if (predictedConditionPositive != null)
			{
				tmpFalsePositive= predictedConditionPositive - truePositive;
				Long[] ratio= new Long[2];
				ratio[0]= tmpFalsePositive;
				ratio[1]= truePositive;
				falsePositiveRatio= EstimationMetrics.getReducedRatio(ratio);
			}
			if (conditionPositive != null)
			{
				tmpFalseNegative= conditionPositive - truePositive;
			}
		}
		falseNegative= tmpFalseNegative;
		falsePositive= tmpFalsePositive;
		// trueNegative is overwritten only when all three inputs exist; otherwise it keeps its
		// previous value, unlike the other derived fields.
		if ( this.totalPopulation != null && this.conditionPositive != null && this.falsePositive != null)
		{
			this.trueNegative= this.totalPopulation - (this.conditionPositive + this.falsePositive) ;
		}

		// The false positive rate divides by conditionNegative, not by alerts; in the example
		// above it is 35/980, about 0.036.
		falsePositiveRate= getRate(falsePositive, conditionNegative);
		falseNegativeRate= getRate(falseNegative, conditionPositive);
		truePositiveRate= getRate(truePositive, conditionPositive);
		trueNegativeRate= getRate(trueNegative, conditionNegative);
	}
	
	public Double getRate(Long numerator, Long denominator)
	{
		Double rtn= null;
		
		if(numerator != null)
		{
			// A nonzero numerator with a null denominator gives null; a zero denominator gives
			// Infinity under double division.
			if(numerator.longValue() == 0)
			{
				//a zero numerator always gives a zero rate
				rtn= 0.0d;
			}
			else if (denominator != null)
			{
				rtn= (double)(numerator)/denominator;
			}
		}
		return rtn;
	}

	/**
	 * Fields to be initialized
	 * truePositive: True Positives
	 * falseNegative: False Negatives
	 * falsePositive: False Positives
	 * conditionPositive: Truth
	 * predictedConditionPositive: Alerts
	 * 
	 */
	public ConfusionMatrix(Long TP, Long FN, Long FP)
	{
		// All three arguments must be non-null, because the sums below unbox them. Example: TP 15,
		// FN 5, FP 35 gives truth 20 and alerts 50.
		this.truePositive= TP;
		this.trueNegative= null;
		this.falsePositive= FP;
		this.falseNegative= FN;
		this.conditionPositive= TP+ FN;
		this.conditionNegative= null;
		this.predictedConditionPositive=TP + FP;
		this.predictedConditionNegative= null;
		this.totalPopulation= null;
		
		// This is computed directly, not through getRate, so TP and FN both 0 give NaN instead of
		// 0.0.
		this.falseNegativeRate= (double)FN/conditionPositive;
		this.falsePositiveRate= null;
		
		
	}
	@Override
	public String toString()
	{
		// Lists only the total and the positive and true counts; the output starts with a comma.
		return
		", totalPopulation= " + ((totalPopulation == null )? "null" : totalPopulation ) +
		", predictedConditionPositive= " + ((predictedConditionPositive == null )? "null" : predictedConditionPositive ) +
		", conditionPositive= " + ((conditionPositive == null )? "null" : conditionPositive ) +
		", truePositive= " + ((truePositive == null )? "null" : truePositive ) +
		", trueNegative= " + ((trueNegative == null )? "null" : trueNegative )
		;
	}
	/**
	 * Runs update() again so the derived values follow the new total; passing null clears the
	 * values that depend on it.
	 */
	public void setTotalPopulation( Long inTotalPopulation)
	{
		this.totalPopulation= inTotalPopulation;
		update();
	}
}
