/*
 * Thread that, once started, calls AppHelper.preload for the "/wht.svg" resource away from the
 * thread that started it.
 */
package obbemex.util;

final class SvgPreloader extends Thread {

	@Override
	public void run(){
		AppHelper.preload("/wht.svg");
	}


}
