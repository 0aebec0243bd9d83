/*
 * Every query method returns an empty two-dimensional array, and every execute returns false,
 * while no source is selected; otherwise the call is forwarded with only the first parameter
 * array, or null when none is passed. The static and instance selections are independent, so
 * changing one never changes the other.
 */
package obbemex.backend;

import java.util.LinkedHashMap;

/**
 * Holds named database backends and routes queries to the selected one.
 * The static members work on a single shared source, the instance members on their own selection.
 * */

public class DataSourceRegistry
{
    /**
     * Shared source used by the static methods; only useSource changes it.
     */
    @Deprecated public static DatabaseBackend activeSource; //data source
    @Deprecated public static LinkedHashMap<String,DatabaseBackend> sources=new LinkedHashMap();
    /**
     * Backend used by the instance methods; null until selectSource finds a known id.
     */
    public DatabaseBackend activeDb ;
    public String activeKey=null;
    public LinkedHashMap<String,DatabaseBackend> namedSources= new LinkedHashMap();

    /**
     * An unknown key leaves the current activeSource in place.
     */
    @Deprecated public static void useSource(String key)
    {
        if (sources.get(key)!=null) activeSource=sources.get(key);

    }

    @Deprecated public static String[][] queryDefaultWithFlag(String query, boolean caseSensitivity, Object[]...params)
    {
        String[][] out;
        if ( activeSource==null ) out = new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            out = activeSource.query(query,param, caseSensitivity);
        }
        return out;
    }

    @Deprecated public static String[][] queryDefault(String query, Object[]...params)
    {
        String[][] out;
        if ( activeSource==null ) out=new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            // An empty flag array is passed here, while queryDefaultWithFlag passes its boolean.
            out = activeSource.query(query,param, new boolean[0]);
        }

        return out;
    }

    @Deprecated public static boolean executeDefault(String query, Object[] ...params)
    {
        boolean out=false;
        if ( activeSource!=null )
        {
            Object[] param = params.length ==0 ? null : params[0];
            out = activeSource.execute(query,param);
        }
        return out;
    }

    @Deprecated public static String[][] queryDefaultAlternate(String query, Object[] ...params)
    {
        String[][] out;
        if ( activeSource==null ) out=new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            // Rows come from the backend's queryRows rather than query.
            out = activeSource.queryRows(query,param);
        }
        return out;
    }


    /**
     * activeKey and activeDb change together, and only for an id present in namedSources; an
     * unknown id keeps the previous selection.
     */
    public void  selectSource(String id)
    {
        if (namedSources.get(id)!=null)
        {
            activeKey=id;
            activeDb=namedSources.get(id);
        }
    }

    public String[][] queryWithFlag(String query, boolean caseSensitivity, Object[]...params)
    {
        String[][] out;
        if ( activeDb==null ) out = new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            out=activeDb.query(query,param, caseSensitivity);
        }

        return out;
    }

    public String[][] query(String query, Object[]...params)
    {
        String[][] out;
        if ( activeDb==null ) out=new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            out=activeDb.query(query,param, new boolean[0]);
        }

        return out;
    }

    public boolean execute(String query, Object[] ...params)
    {
        boolean out=false;
        if ( activeDb!=null )
        {
            Object[] param = params.length ==0 ? null : params[0];
            out=activeDb.execute(query,param);
        }
        return out;
    }

    public String[][] queryAlternate(String query, Object[] ...params)
    {
        String[][] out;
        if ( activeDb==null ) out=new String[0][];
        else
        {
            Object[] param = params.length ==0 ? null : params[0];
            // Instance counterpart of queryDefaultAlternate, using queryRows on activeDb.
            out=activeDb.queryRows(query,param);
        }
        return out;
    }

}
