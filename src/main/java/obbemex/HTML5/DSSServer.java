package obbemex.HTML5;

/**
 * Server mode: realPath is the web root, where the local database is kept.
 */
public class DSSServer
{
    public static String realPath;
}
