/*
 * Starts the HTTP server through its desktop entry point, then stores the published URL in
 * UiHelper.lastPath.
 */
package obbemex.HTML5;

import obbemex.util.UiHelper;

final class ServerStarter implements Runnable {
    @Override
    public final void run() {
        DSSServerNanolet.main(new String[0]);
        UiHelper.lastPath = DSSServerNanolet.contextURL;
        System.out.println("nano http has been set");
    }
}
