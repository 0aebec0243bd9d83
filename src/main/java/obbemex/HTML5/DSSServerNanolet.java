/*
 * Embedded NanoHTTPD server for the web app. The bare /NESCH path returns the index page, any path
 * with a dot returns a class-path resource chosen by its extension, and /NESCH with query
 * parameters is answered by a NeschDataContainer. The port is fixed once when the class loads, and
 * each constructor publishes contextURL for the launchers. main serves the desktop launcher; main_
 * serves Android and first stores the report, SMS and GPS callbacks in BackendContext.
 */
package obbemex.HTML5;

import fi.iki.elonen.NanoHTTPD;
import app.data.NeschDataContainer;
import obbemex.backend.BackendContext;
import obbemex.backend.GPS;
import obbemex.util.AndroidRepCopier;
import obbemex.util.AppHelper;
import obbemex.util.ParamMap;
import obbemex.util.SMS;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

public class DSSServerNanolet extends NanoHTTPD {
    /**
     * Keys are lower-case extensions that include their dot. A resource whose extension is not
     * listed gets an empty body.
     */
    private static HashMap<String, String> mimeTypes = new HashMap<String, String>();
    /**
     * Computed once when the class loads, so every instance in the process uses the same port.
     */
    private static int port = AppHelper.findFreePort(9001);
    public static String contextURL = null;

    static {
        mimeTypes.put(".js", "application/javascript");
        mimeTypes.put(".svg", "image/svg+xml");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".xml", "text/xml");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".ttf", "application/x-font-ttf");
        mimeTypes.put(".eot", "application/vnd.ms-fontobject");
        mimeTypes.put(".woff", "application/x-font-woff");
        mimeTypes.put(".woff2", "application/x-font-woff");
    }
    public DSSServerNanolet() {
        super(port);
        contextURL = "http://localhost:" + port + "/NESCH";
    }
    public static void main(String[] args) {
        try {
            AppHelper.headless = false;
            DSSServerNanolet server = new DSSServerNanolet();
            server.start();
            System.out.println("NESCH server at " + contextURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The callbacks are stored before the server is built. Any exception, including one from
     * start, is printed and not rethrown.
     */
    public static void main_(AndroidRepCopier reportCopier, SMS sms, GPS gps) {
        try {
            AppHelper.headless = false;
            BackendContext.reportCopier = reportCopier;
            BackendContext.sms = sms;
            BackendContext.gps = gps;
            DSSServerNanolet server = new DSSServerNanolet();
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private NeschDataContainer storage;
    {
        // Runs before the constructor body, so each server instance gets its own container.
        storage = new NeschDataContainer();
    }
    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        Method method = session.getMethod();
        // PUT and POST bodies are parsed first; if parsing throws, serve returns null at once.
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(new HashMap<>());
            } catch (Exception e) {
                return response;
            }
        }
        String uri = session.getUri();
        if (uri != null) {
            try {
                if (uri.equals("/NESCH") && session.getParms().isEmpty()) {
                    // The current time is appended to the script reference so that each page load
                    // fetches DRYcode.js again.
                    long dt = (new Date()).getTime();
                    String index = storage.getCached("cache");
                    // A cached value equal to the key itself means nothing was cached, so the
                    // index is read from resources.
                    if (index.equals("cache"))
                        index = AppHelper.readTextResource("/obbemex/HTML5/index.html");
                    response = newFixedLengthResponse(index.replace("DRYcode.js","DRYcode.js?v=" + dt));
                }else if (uri.contains(".")){
                    // The extension runs from the last dot, e.g. "/lib/app.min.js" gives ".js".
                    String ext = uri.substring(uri.lastIndexOf("."));
                    String path;
                    // Paths under /HTML5res/ resolve to obbemex/util. All others resolve to the
                    // webapp folder.
                    if (!uri.startsWith("/HTML5res/"))
                        path = "/obbemex/HTML5/webapp" + uri;
                    else
                        path = "/obbemex/util" + uri;

                    // Example: "/css/site.css" loads "/obbemex/HTML5/webapp/css/site.css", and
                    // "/HTML5res/logo.png" loads "/obbemex/util/HTML5res/logo.png".
                    InputStream stream = DSSServerNanolet.class.getResourceAsStream(path);
                    String mimeType = mimeTypes.get(ext.toLowerCase());
                    // A known type with an existing resource is streamed in chunks. Otherwise any
                    // opened stream is closed and an empty body is sent.
                    if (mimeType != null && stream != null)
                        return newChunkedResponse(Response.Status.OK, mimeType, stream);
                    if (stream != null)
                        stream.close();
                    response = newFixedLengthResponse("");
                }else if(uri.equals("/NESCH") && !session.getParms().isEmpty()){
                    // handleRequest returns the body as its first element; any further element
                    // turns the response into a report.html download.
                    String[] handleResult = storage.handleRequest(new ParamMap(decodeParameters(session.getQueryParameterString()), true));
                    response = newFixedLengthResponse(handleResult[0]);
                    response.setMimeType("text/html");
                    response.addHeader("Content-Type", "text/html;charset=utf-8");
                    if (handleResult.length > 1)
                        response.addHeader("Content-Disposition", "attachment;filename=\"report.html\"");
                    return response;
                }else
                    response = newFixedLengthResponse("");
            } catch (Exception ex) {
                // Any exception here gives a null response.
                ex.printStackTrace();
                response = null;
            }
        }
        return response;
    }
}
