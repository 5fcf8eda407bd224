// Stand-in for Niagara's @NiagaraType annotation (kept at run time: mix-ins read its agent).
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NiagaraType
{
    AgentOn agent() default @AgentOn(types = {});
}
