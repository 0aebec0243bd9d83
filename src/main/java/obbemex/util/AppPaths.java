package obbemex.util;

/**
 * Where the program keeps its data: the database copied on first start and the reports.
 */
public class AppPaths {

    /**
     * A folder of the user's, set by the system property nesch.home when given.
     */
    public static String baseDir = System.getProperty("nesch.home", System.getProperty("user.home") + "/.nesch");
}
