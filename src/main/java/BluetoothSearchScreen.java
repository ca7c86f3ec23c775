/*
 * Searches a chosen remote device for the OBEX Object Push service and shows an animated waiting
 * text while it runs. setTargetDevice stores the device, clears any earlier URL and switches to
 * this screen. The first paint after entering starts a thread whose run issues the asynchronous
 * search. The listener callbacks then act only while this screen is still current. The first
 * service record's URL is handed to SendingScreen, and a search that finishes without a URL shows
 * error 32.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;

public class BluetoothSearchScreen extends BaseState implements Runnable, DiscoveryListener {

	/**
	 * Keeps paint from starting more than one search thread per visit; onEnter resets it.
	 */
	private boolean searching;
	
	/**
	 * Static so that the static setTargetDevice and the listener callbacks on the instance share
	 * the same device.
	 */
	private static RemoteDevice targetDevice;
	
	/**
	 * Also serves as the found flag that serviceSearchCompleted checks.
	 */
	private static String serviceUrl;
	
	/**
	 * Stays -2 until init assigns the index StateManager.stateCount has at that moment.
	 */
	public static int screenId = -2;
	
	public static int drawText(Graphics g, String string, int x, int y) {
        return TextRenderer.drawText(g, string, x, y);
    }

    public static int measureLabel(int key) {
        return TextRenderer.getStringWidth(key);
    }
	
	public static void setFontAndImage(int fontIndex, int imageIndex) {
		TextRenderer.setFontAndImage(fontIndex, imageIndex);
	}
	
	public final void init() {
		screenId = StateManager.stateCount;
		titleId = 5;
		softKeyLeft = 7;
		softKeyRight = 10;
		active = true;
		layoutForState(0);
	}

	public void run() {
		searchServices(targetDevice);
	}
	
	private int searchServices(RemoteDevice device) {
		UUID[] services = new UUID[1];
		// OBEX Object Push service class
		services[0] = new UUID(0x1105L);

		LocalDevice local = null;

		try {
			local = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException ex) {
			ErrorScreen.showError(31);
			return -1;
		}

		// Get the discovery agent
		DiscoveryAgent agent = local.getDiscoveryAgent();

		// Now find the device services

		try {
			// Returns the transaction id right away; results arrive later through
			// servicesDiscovered and serviceSearchCompleted on this listener.
			return agent.searchServices(null, services, device, this);
		} catch (BluetoothStateException e) {
			ErrorScreen.showError(31);
		    e.printStackTrace();
		}
		// Both failure paths return -1 after showing error 31; run ignores the value.
		return -1;
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
	}

	public void inquiryCompleted(int discoveryType) {
	}

	public void servicesDiscovered(int transactionId, ServiceRecord[] serviceRecords) {
		if (serviceRecords != null && serviceRecords.length > 0) {
			if (StateManager.stateIndex == screenId) {
				// Only the first record's URL is used, requested without authentication or
				// encryption.
				serviceUrl = serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				SendingScreen.showMessage(serviceUrl);
			}
		}
	}

	public void serviceSearchCompleted(int transactionId, int errorCode) {
		// errorCode is not read; only a missing URL counts as failure.
		if (serviceUrl == null && StateManager.stateIndex == screenId) {
			ErrorScreen.showError(32);
		}
	}
	
	public final void paint(Graphics g) {
		if (needsLayout) {
			needsLayout = false;
			relayout();
		}
		if (needsRedraw) {
			needsRedraw = false;
			paintBackground(g);
			// Switches every 500 ms: at 1700 ms, 1700/500 = 3 and 3 % 3 = 0, giving one dot.
			int dotAnim = (int) ((System.currentTimeMillis() / 500) % 3);
			String dots = ".";
			if (dotAnim == 0) {
				dots = ".";
			} else if (dotAnim == 1) {
				dots = "..";
			} else {
				dots = "...";
			}
			setFontAndImage(0, 5);
			int textX = 0;
			textX = measureLabel(55);
			textX = x + (width - textX) / 2;
			drawText(g, TextRenderer.strings[55] + dots, textX, y + height / 3);
			// Requests another frame on every drawn frame, which keeps the dots animating.
			requestRedraw();
		}
		// The search starts once, on the first paint with x at 0; onEnter clears the flag so
		// a later paint can restart it.
		if (x == 0 && !searching) {
			searching = true;
			new Thread(this).start();
		}
	}

	public static void setTargetDevice(RemoteDevice rd) {
		targetDevice = rd;
		// Cleared before the switch so a URL from an earlier search cannot hide the error for this
		// one.
		serviceUrl = null;
		StateManager.changeState(screenId);
	}
	
	public final void onEnter(int previousStateId) {
		searching = false;
	}
	
	public final void handleKey(int key) {
		switch (key) {
			case 6:
				StateManager.goBack();
				break;
		}
	}

	public final int getStateId() {
		return screenId;
	}

	public String toString() {
		return "" + this.getClass().getName() + " (id = " + screenId + ")";
	}
}
