// Stand-in for Niagara's javax.baja.naming.BOrdList: a list of ords, kept as its text.
package javax.baja.naming;

import javax.baja.sys.BSimple;

public final class BOrdList extends BSimple
{
    private final String text;

    private BOrdList(String text)
    {
        this.text = text;
    }

    public static BOrdList make(String text)
    {
        return new BOrdList(text);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
