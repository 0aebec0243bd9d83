// Stand-in for util.DRYcode, the developers' debug database, which release builds do not hold:
// it reports itself absent, so the data analytics viewer takes its fallback path.
package util;

import obbemex.backend.DataSourceRegistry;

public class DRYcode {

    public static DataSourceRegistry getDebugDB() {
        throw new Error("the debug database is absent from release builds");
    }
}
