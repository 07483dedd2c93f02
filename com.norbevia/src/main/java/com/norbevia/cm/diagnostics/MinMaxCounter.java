/*
 * Tracks a running sum of deltas along with the lowest and highest values that sum has reached
 * since the last reset; all three fields start at zero.
 */
package com.norbevia.cm.diagnostics;

public class MinMaxCounter extends AbstractCounter {
	protected long value;
	protected long minValue;
	protected long maxValue;
	public Counter getState()
	{
		MinMaxCounter result = new MinMaxCounter();
		result.value = value;
		result.maxValue = maxValue;
		result.minValue = minValue;
		return result;
	}
	
	@Override
	public void increment(long delta, Object data){
		increment(delta);
	}
	
	@Override
	public void increment(long delta)
	{
		// Min and max follow the running value, not the deltas: after a reset at 5, increment(-3)
		// gives value 2 and min 2, then increment(10) gives value 12 and max 12.
		value += delta;
		if(minValue > value)
		{
			minValue = value;
		}
		if(maxValue < value)
		{
			maxValue = value;
		}
	}
	@Override
	public Counter newInstance()
	{
		MinMaxCounter result = new MinMaxCounter();
		result.value = value;
		// Reset collapses both extremes onto the copied value, so the new counter's range starts
		// at the current value instead of at zero.
		result.reset();
		return result;
	}
	
	@Override
	public void reset()
	{
		minValue = maxValue = value ;
	}
	
	@Override
	public void update(Counter state)
	{
		if(!(state instanceof MinMaxCounter))
		{
			throw new IllegalArgumentException();
		}
		value = ((MinMaxCounter)state).value;
		minValue = ((MinMaxCounter)state).minValue;
		maxValue = ((MinMaxCounter)state).maxValue;
	}
	
	public long getValue()
	{
		return value;
	}
	
	public long getMinValue()
	{
		return minValue;
	}
	
	public long getMaxValue()
	{
		return maxValue;
	}
}
