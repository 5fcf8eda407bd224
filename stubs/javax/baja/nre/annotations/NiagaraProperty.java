// Stand-in for Niagara's @NiagaraProperty slot-o-matic annotation (documentation only here).
package javax.baja.nre.annotations;

public @interface NiagaraProperty
{
    String name();
    String type();
    String defaultValue();
    int flags() default 0;
}
