package obbemex.backend;

import obbemex.util.AppHelper;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The program's named queries. The SQL of a name is the class-path resource
 * /obbemex/backend/queries/&lt;name&gt;.sql, read once, and it runs on the owner's selected data source.
 */
public class NamedQueries
{
    public BackendContext owner;
    private final HashMap<String, String> statements = new HashMap<>();

    public NamedQueries(BackendContext owner)
    {
        this.owner = owner;
    }

    /**
     * Rows only, never null. An unknown name or a failed statement gives an empty matrix.
     */
    public String[][] queryDefaultAlternate(String name, Object[] params)
    {
        String sql = statements.get(name);
        if (sql == null)
        {
            sql = AppHelper.readTextResource("/obbemex/backend/queries/" + name + ".sql");
            if (sql == null)
            {
                System.err.println("no such named query:" + name);
                return new String[0][];
            }
            statements.put(name, sql.trim());
        }
        return owner.dataSources.queryAlternate(statements.get(name), params);
    }

    /**
     * The file stored under the key in the selected database, as {InputStream}, or null when absent.
     */
    public Object[] loadFile(String key)
    {
        InputStream in = owner.dataSources.activeDb == null ? null : owner.dataSources.activeDb.loadFile(key);
        return in == null ? null : new Object[]{in};
    }

    /**
     * Deletes every string of the locale. True when the statement ran without error.
     */
    public boolean deleteLocale(String locale)
    {
        return owner.dataSources.execute("DELETE FROM localization WHERE locale = ?", new Object[]{locale});
    }
}
