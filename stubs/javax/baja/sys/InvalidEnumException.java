// Stand-in for Niagara's javax.baja.sys.InvalidEnumException: a tag or ordinal that a range doesn't hold.
package javax.baja.sys;

public class InvalidEnumException extends RuntimeException
{
    public InvalidEnumException(String message)
    {
        super(message);
    }
}
