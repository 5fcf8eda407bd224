// Stand-in for Niagara's javax.baja.naming.SlotPath: a path of slot names, and their $xx escapes.
package javax.baja.naming;

public class SlotPath
{
    private final String path;

    public SlotPath(String path)
    {
        this.path = path;
    }

    /** Decodes the $xx escapes of a slot name: AHU$2d1 is AHU-1. */
    public static String unescape(String name)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '$' && i + 2 < name.length())
            {
                out.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString()
    {
        return "slot:" + path;
    }
}
