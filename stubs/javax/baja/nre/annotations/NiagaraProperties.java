// Stand-in for Niagara's @NiagaraProperties slot-o-matic annotation.
package javax.baja.nre.annotations;

public @interface NiagaraProperties
{
    NiagaraProperty[] value();
}
