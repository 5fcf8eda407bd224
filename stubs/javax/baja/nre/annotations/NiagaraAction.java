// Stand-in for Niagara's @NiagaraAction slot-o-matic annotation (documentation only here).
package javax.baja.nre.annotations;

public @interface NiagaraAction
{
    String name();
    String parameterType() default "";
    String defaultValue() default "";
    int flags() default 0;
}
