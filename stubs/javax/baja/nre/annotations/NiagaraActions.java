// Stand-in for Niagara's @NiagaraActions slot-o-matic annotation.
package javax.baja.nre.annotations;

public @interface NiagaraActions
{
    NiagaraAction[] value();
}
