/*
 * Tracks point balances per holder name in the plugin's shared playerPoints map. Reads report zero
 * for holders with no entry, and writes delete a holder rather than storing zero or less.
 */
package me.sydatro.SimplePoints;

public class SimplePointsAPI 
{
	public SimplePoints SP;
	
	public SimplePointsAPI(SimplePoints plugin)
	{
		SP = plugin;
	}
	
	public boolean hasPoints(String pointHolder)
	{
		if(SP.playerPoints.containsKey(pointHolder))
		{
			return true;
		}
		return false;
	}
	
	public int getPoints(String pointHolder)
	{
		int points = 0;
		
		if(SP.playerPoints.containsKey(pointHolder))
		{
			points = SP.playerPoints.get(pointHolder);
		}
		
		return points;
	}
	
	public void addPoints(String pointHolder, int points)
	{
		// Amounts below one are ignored, so this never lowers a balance.
		if(points >= 1)
		{
			if(SP.playerPoints.containsKey(pointHolder))
			{	
				SP.playerPoints.put(pointHolder, SP.playerPoints.get(pointHolder)+points);
			}
			else
			{
				SP.playerPoints.put(pointHolder, points);
			}
		}
	}
	
	public void removePoints(String pointHolder, int points)
	{
		if(points >= 1)
		{
			if(SP.playerPoints.containsKey(pointHolder))
			{
				int currentPoints = SP.playerPoints.get(pointHolder);
				// Holding 5, removing 5 or 7 deletes the entry instead of storing 0 or -2.
				if(points >= currentPoints)
				{
					SP.playerPoints.remove(pointHolder);
				}
				else
				{
					SP.playerPoints.put(pointHolder, currentPoints-points);
				}
			}
		}
	}
	
	public void setPoints(String pointHolder, int points)
	{
		// Setting zero or a negative amount removes the holder.
		if(points >= 1)
		{	
			SP.playerPoints.put(pointHolder, points);
		}
		else
		{
			SP.playerPoints.remove(pointHolder);
		}
	}
}
