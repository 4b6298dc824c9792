/*
 * Keeps the backlight lit by calling setLights every five seconds on its own thread until another
 * thread sets the shared stopped flag.
 */
package midlet;

import com.nokia.mid.ui.DeviceControl;

final class BackLightController implements Runnable{
	Thread thread;
	boolean stopped;
	
	private BackLightController(SonyEr midlet, byte porridge){
		Runtime.getRuntime();
	}
	
	BackLightController(SonyEr midlet){
		this(midlet, (byte) 0);
	}
	
	public final void run(){
		
		while(!stopped){
			try {
				// Keep the backlight on.
				DeviceControl.setLights(0, 100);
				Thread.sleep(5000);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}
}
