package ericsson.ein.ss7.commonparts.config;

import ericsson.ein.ss7.commonparts.CpConst;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the module (user) ids of CpConst and their field
 * names, e.g. 4 and "TCAP_ID".
 */
public final class ModuleIdConverter
{
    private static final Map s_idToName = new HashMap();
    private static final Map s_nameToId = new HashMap();

    /**
     * Filled once, at class load, from every public static int field of CpConst whose name ends in
     * "_ID". Other constants are ignored.
     */
    static
    {
        Field[] fields = CpConst.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field f = fields[i];
            if (f.getName().endsWith("_ID") && f.getType() == int.class
                && Modifier.isStatic(f.getModifiers()))
            {
                try
                {
                    Integer id = Integer.valueOf(f.getInt(null));
                    // Every name is kept, so a name converts even when its id is shared with other
                    // names.
                    s_nameToId.put(f.getName(), id);
                    // the first name declared for a shared value is kept
                    if (!s_idToName.containsKey(id))
                    {
                        s_idToName.put(id, f.getName());
                    }
                }
                catch (IllegalAccessException e)
                {
                    // If reading a field fails, the class fails to initialize.
                    throw new RuntimeException("BUG: " + e.toString());
                }
            }
        }
    }

    private ModuleIdConverter()
    {
    }

    /**
     * @return the CpConst name ("XXX_ID") of the module id, or null if none.
     */
    public static String convert(int moduleId)
    {
        return (String) s_idToName.get(Integer.valueOf(moduleId));
    }

    /**
     * @return the module id of a CpConst name ("XXX_ID"), or -1 if none.
     */
    public static int convert(String moduleName)
    {
        // Surrounding blanks are ignored, but case must match. Null or an unknown name gives -1.
        Integer id = moduleName == null ? null : (Integer) s_nameToId.get(moduleName.trim());
        return id == null ? -1 : id.intValue();
    }
}
