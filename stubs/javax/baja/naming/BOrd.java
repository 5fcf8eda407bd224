// Stand-in for Niagara's javax.baja.naming.BOrd: resolves |-separated local:, station:, slot:, history:, alarm: and bql: parts.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple
{
    private final String text;

    private BOrd(String text)
    {
        this.text = text;
    }

    public static BOrd make(String text)
    {
        return new BOrd(text);
    }

    /** Resolves the ord part by part, starting from the base. */
    public BObject get(BObject base)
    {
        BObject current = base;
        for (String part : text.split("\\|"))
        {
            String scheme = part.substring(0, part.indexOf(':')).trim();
            String body = part.substring(part.indexOf(':') + 1).trim();
            // Only these six schemes resolve here, and any other throws IllegalArgumentException,
            // while Niagara resolves further schemes, such as file: and module:, through its
            // installed ord schemes.
            switch (scheme)
            {
                case "local":
                    break;
                case "station":
                    current = Sys.getStation();
                    break;
                case "slot":
                    current = slot(body.isEmpty() || body.startsWith("/") ? Sys.getStation() : current, body);
                    break;
                case "history":
                    current = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
                    break;
                case "alarm":
                    current = Sys.getService(BAlarmService.TYPE);
                    break;
                case "bql":
                    current = new Bql(current, body);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported ord scheme " + scheme + " in " + text);
            }
        }
        return current;
    }

    public OrdTarget resolve()
    {
        return new OrdTarget(get(null));
    }

    private static BObject slot(BObject base, String path)
    {
        BObject current = base;
        for (String name : path.split("/"))
        {
            if (!name.isEmpty())
            {
                current = ((BComplex) current).get(name);
                if (current == null)
                {
                    throw new IllegalArgumentException("Unresolved slot " + name + " of slot:" + path);
                }
            }
        }
        return current;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /** What an ord resolved to. */
    public static final class OrdTarget
    {
        private final BObject target;

        OrdTarget(BObject target)
        {
            this.target = target;
        }

        public BObject get()
        {
            return target;
        }
    }
}

/**
 * The BQL that the gateway writes, over components, a history or the open alarms:
 * select [TOP n] (* | expr [as 'alias'], ...) from source [DEPTH = n] [where path = 'text' [and ...]].
 * Rows are the objects themselves for *, else ordered column-to-value maps.
 */
final class Bql extends BObject implements BITable<Object>
{
    private static final Pattern QUERY = Pattern.compile(
        "select\\s+(?:top\\s+(\\d+)\\s+)?(.*?)\\s*\\bfrom\\s+(\\S+)(?:\\s+depth\\s*=\\s*(\\d+))?(?:\\s+where\\s+(.*?))?\\s*",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN = Pattern.compile("(.+?)(?:\\s+as\\s+'([^']*)')?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("([\\w.$]+)\\s*=\\s*'([^']*)'");

    private final List<Object> rows = new ArrayList<>();

    Bql(BObject base, String query)
    {
        Matcher m = QUERY.matcher(query.trim());
        if (!m.matches())
        {
            throw new IllegalArgumentException("Unsupported BQL: " + query);
        }
        int top = m.group(1) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(1));
        String projection = m.group(2).trim();
        int depth = m.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(4));
        List<Matcher> conditions = new ArrayList<>();
        if (m.group(5) != null)
        {
            // Conditions join only with and, and each must be path = 'text' compared as strings,
            // whereas Niagara's BQL also takes or, not and other comparison operators.
            for (String condition : m.group(5).split("(?i)\\s+and\\s+"))
            {
                Matcher c = CONDITION.matcher(condition.trim());
                if (!c.matches())
                {
                    throw new IllegalArgumentException("Unsupported BQL condition: " + condition);
                }
                conditions.add(c);
            }
        }
        for (BObject candidate : source(base, m.group(3), depth))
        {
            if (rows.size() < top && matches(candidate, conditions))
            {
                rows.add(projection.isEmpty() || projection.equals("*") ? candidate : project(candidate, projection));
            }
        }
    }

    private static List<? extends BObject> source(BObject base, String from, int depth)
    {
        if (base instanceof BHistoryDatabase)
        {
            return ((BHistoryDatabase) base).getRecords(from);
        }
        if (base instanceof BAlarmService && from.equals("openAlarms"))
        {
            return ((BAlarmService) base).getAlarmDb();
        }
        Type type = Sys.getType(from);
        List<BObject> found = new ArrayList<>();
        if (type != null && base instanceof BComponent)
        {
            descend((BComponent) base, type, depth, found);
        }
        return found;
    }

    private static void descend(BComponent component, Type type, int depth, List<BObject> into)
    {
        if (depth > 0)
        {
            for (BComponent child : component.getChildComponents())
            {
                if (child.getType().is(type))
                {
                    into.add(child);
                }
                descend(child, type, depth - 1, into);
            }
        }
    }

    private static boolean matches(BObject candidate, List<Matcher> conditions)
    {
        for (Matcher condition : conditions)
        {
            BObject value = value(candidate, condition.group(1));
            if (value == null || !value.toString().equals(condition.group(2)))
            {
                return false;
            }
        }
        return true;
    }

    private static Map<String, BObject> project(BObject candidate, String projection)
    {
        Map<String, BObject> row = new LinkedHashMap<>();
        for (String column : projection.split(","))
        {
            Matcher c = COLUMN.matcher(column.trim());
            c.matches();
            row.put(c.group(2) != null ? c.group(2) : c.group(1), value(candidate, c.group(1)));
        }
        return row;
    }

    /** A dotted slot path (facets by key, name and displayName of a complex), or lower(expr). */
    private static BObject value(BObject object, String expr)
    {
        if (expr.toLowerCase().startsWith("lower(") && expr.endsWith(")"))
        {
            BObject inner = value(object, expr.substring(6, expr.length() - 1).trim());
            return inner == null ? null : BString.make(inner.toString().toLowerCase());
        }
        BObject current = object;
        for (String name : expr.split("\\."))
        {
            if (current instanceof BFacets)
            {
                current = ((BFacets) current).get(name);
            }
            else if (current instanceof BComplex)
            {
                BComplex complex = (BComplex) current;
                current = complex.get(name);
                if (current == null && name.equals("name") && complex.getName() != null)
                {
                    current = BString.make(complex.getName());
                }
                else if (current == null && name.equals("displayName") && complex.getName() != null)
                {
                    current = BString.make(complex.getDisplayName(null));
                }
            }
            else
            {
                return null;
            }
        }
        return current;
    }

    @Override
    public TableCursor<Object> cursor()
    {
        List<Object> snapshot = Collections.unmodifiableList(rows);
        return new TableCursor<Object>()
        {
            private int index = -1;

            @Override
            public boolean next()
            {
                return ++index < snapshot.size();
            }

            @Override
            public Object get()
            {
                return snapshot.get(index);
            }

            @Override
            public void close()
            {
                index = snapshot.size();
            }
        };
    }
}
