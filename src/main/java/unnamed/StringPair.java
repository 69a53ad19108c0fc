package unnamed;

import java.io.Serializable;

/**
 * Pair of strings.
 */
public final class StringPair implements Serializable
{
	public String first;
	public String second;
	
	public StringPair(String first, String second)
	{
		this.first = first;
		this.second = second;
	}
	
	@Override
	public final boolean equals(Object other)
	{
		if (other != null && other.getClass() == this.getClass())
		{
			// Null parts are not allowed; equals and hashCode throw on them.
			if (first.equals(((StringPair)other).first) && second.equals(((StringPair)other).second))
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public final int hashCode()
	{
		// Equal pairs have equal parts, so this is consistent with equals
		return first.hashCode() + second.hashCode();
	}
}
