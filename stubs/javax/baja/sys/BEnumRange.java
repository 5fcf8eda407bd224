// Stand-in for Niagara's javax.baja.sys.BEnumRange: the tags of an enum, their ordinals being their positions.
package javax.baja.sys;

import java.util.Arrays;

public final class BEnumRange extends BSimple
{
    /**
     * Ordinals here are always the tags' positions, whereas Niagara's BEnumRange can also pair
     * tags with chosen ordinals.
     */
    private final String[] tags;

    private BEnumRange(String[] tags)
    {
        this.tags = tags.clone();
    }

    public static BEnumRange make(String[] tags)
    {
        return new BEnumRange(tags);
    }

    public BEnum get(String tag)
    {
        int ordinal = Arrays.asList(tags).indexOf(tag);
        if (ordinal < 0)
        {
            throw new InvalidEnumException(tag);
        }
        return BDynamicEnum.make(ordinal, this);
    }

    public BEnum get(int ordinal)
    {
        return BDynamicEnum.make(ordinal, this);
    }

    public int[] getOrdinals()
    {
        int[] ordinals = new int[tags.length];
        Arrays.setAll(ordinals, i -> i);
        return ordinals;
    }

    String tagOf(int ordinal)
    {
        return ordinal >= 0 && ordinal < tags.length ? tags[ordinal] : String.valueOf(ordinal);
    }

    @Override
    public String toString()
    {
        return String.join(",", tags);
    }
}
