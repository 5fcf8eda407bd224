// Stand-in for Niagara's @AgentOn annotation: the types a mix-in or agent goes on.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AgentOn
{
    String[] types();
}
