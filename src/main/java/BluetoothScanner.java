/*
 * Runs a Bluetooth device inquiry on a background thread and shows the friendly names of the
 * devices it finds as a list of selectable buttons. onEnter clears the list. The first paint with
 * x at 0 then starts a thread whose run() begins the inquiry with this object as the listener.
 * deviceDiscovered fills the shared arrays and requests redraws, and inquiryCompleted changes the
 * heading text. Keys 5 and 7, or a tap on a row, cancel the inquiry and pass the selected device
 * to BluetoothSearchScreen.setTargetDevice, while key 6 cancels and goes back.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;

public class BluetoothScanner 
	extends BaseState implements Runnable, DiscoveryListener
{
	/**
	 * sizeHints[0] sets the vertical layout. The first row starts 8 + 3 = 11 below the heading,
	 * and rows are 20 apart.
	 */
	public static byte[] sizeHints = {8, 8};
	/**
	 * -2 means no id has been assigned yet. init replaces it with StateManager.stateCount only the
	 * first time it runs.
	 */
	public static int screenId = -2;

	public DiscoveryAgent agent;
	private RemoteDevice[] devices;
	private String[] deviceNames;
	private int deviceCount;
	private int selectedIndex;
	/**
	 * Index into TextRenderer.strings for the heading. It is 53 while searching and 54 once the
	 * inquiry completes. It is also used to measure the heading for centring.
	 */
	private int statusIndex = 53;
	/**
	 * Set when paint starts the scan thread and cleared in onEnter, so each entry to the screen
	 * starts exactly one new inquiry.
	 */
	private boolean scanning;
	private boolean cancelled;
	/**
	 * Top offset of each painted row, recorded in paint. onPointerRelease tests taps against these
	 * values, so a row can only be hit after it has been painted.
	 */
	private int[] itemY;

	public BluetoothScanner()
	{
	}

	public static int drawText(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawText(g, text, x, y);
	}

	public static int measureText(int stringIndex)
	{
		return TextRenderer.getStringWidth(stringIndex);
	}

	public static void setFontAndImage(int fontIndex, int imageIndex)
	{
		TextRenderer.setFontAndImage(fontIndex, imageIndex);
	}

	public final void init()
	{
		if(screenId == -2)
		{
			screenId = StateManager.stateCount;
		}
		
		super.titleId = 5;
		super.softKeyLeft = 7;
		super.softKeyRight = 10;
		super.active = true;
		layoutForState(0);
		
		// The 20 slots match the capacity of the device arrays created in onEnter.
		itemY = new int[20];
	}
	
    /**
     * Runs on the thread started by paint. If the local device cannot be obtained, or the inquiry
     * fails to start, error 31 is shown and no devices are listed.
     */
    @Override
    public void run() 
    {
        LocalDevice localDevice;
        try
        {
            localDevice = LocalDevice.getLocalDevice();
        }
        catch (BluetoothStateException e)
        {
            ErrorScreen.showError(31);
            return;
        }
        
        if (this.cancelled)
        {
	        return;
	    }
        
        // The agent is kept in a field so that handleKey can cancel the inquiry later.
        agent = localDevice.getDiscoveryAgent();

        try
        {	
        	agent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (BluetoothStateException e)
        {
            ErrorScreen.showError(31);
        }
    }
    
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
    {
        try
        {
            // The arrays are created in onEnter with 20 slots, and any device past 20 is
            // dropped.
            if (this.deviceCount < 20)
            {
                // If getFriendlyName throws, the catch below skips this device. Neither array slot
                // is filled and the count stays the same.
                this.deviceNames[this.deviceCount] = remoteDevice.getFriendlyName(false);
                this.devices[this.deviceCount] = remoteDevice;
                ++this.deviceCount;
                requestRedraw();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * discTyp is ignored, so an inquiry ended by cancelInquiry is handled the same way as one that
     * finished. Error 33 is shown only when nothing was found and this screen is still the current
     * state.
     */
    public void inquiryCompleted(int discTyp) 
    {
        this.statusIndex = 54;
        if (this.deviceCount == 0 && StateManager.stateIndex == BluetoothScanner.screenId)
        {
            ErrorScreen.showError(33);
        }
    }
    
	@Override
	public void servicesDiscovered(int transId, ServiceRecord[] serviceRecords) 
	{
		// nothing to do
	}

	@Override
	public void serviceSearchCompleted(int transId, int respCode) 
	{
		// nothing to do
	}

	@Override
	public final void paint(Graphics g)
	{
	    if (super.needsLayout)
	    {
	        super.needsLayout = false;
	        relayout();
	    }
	    
		if(super.needsRedraw)
		{
			super.needsRedraw = false;
			super.paintBackground(g);
			// The heading sits one tenth of the way down. For example, a height of 200 puts it at
			// 20.
			int startY = (1 * super.height) / 10;
			// t steps through 0, 1, 2 every 500 ms, giving one, two or three dots. For example,
			// 1700 ms gives 3 % 3 = 0, which is one dot.
			int t = (int)((System.currentTimeMillis() / 500) % 3);
			String dots = t == 0 ? "." : (t == 1 ? ".." : "...");
			
			if(statusIndex == 54)
				dots = "";
			
            // Render search heading
            BluetoothScanner.setFontAndImage(0, 5);
			int sw = BluetoothScanner.measureText(statusIndex);
            // Centres the heading. With a width of 240 and a text width of 100, leftX is x + 70.
            int leftX = super.x + (super.width - sw) / 2;
            BluetoothScanner.drawText(g, new StringBuffer().append(TextRenderer.strings[statusIndex]).append(dots).toString(), 
            		leftX, super.y + startY);
            // Requesting a redraw on every paint keeps the dot animation running.
            requestRedraw();
            // Render buttons
            startY += sizeHints[0] + 3;//spacing
            // The row pitch is 8 + 10 + 2 = 20, and onPointerRelease must use the same value to hit
            // the same rows.
            int space = sizeHints[0] + 10 + 2;
            for(int n = 0; n < deviceCount; n++)
            {
                super.drawButton(g, startY, deviceNames[n], n == selectedIndex);
                itemY[n] = startY;
                startY += space;
            }
		}
		
		// The scan starts on the first paint where x is 0 and no scan has started since onEnter.
		if(super.x == 0 && !scanning)
		{
			scanning = true;
			cancelled = false;
			new Thread(this).start();
		}
	}

	@Override
	public final void onEnter(int previousStateId)
	{
	    scanning = false;
	    
	    devices = new RemoteDevice[20];
        deviceNames = new String[20];
        deviceCount = 0;
        selectedIndex = 0;
        statusIndex = 53;
	}
	
	@Override
	public final void handleKey(int key)
	{
	    switch (key)
        {
            case 1:
                if (deviceCount > 0)
                {
                    // Moves up with wrap-around. With 3 devices, index 0 becomes (0 + 3 - 1) % 3 =
                    // 2.
                    selectedIndex = (selectedIndex + deviceCount - 1) % deviceCount;
                    requestRedraw();
                    AppUtil.redrawRequested = true;
                }
                break;
            case 2:
                if (deviceCount > 0)
                {
                    // Moves down with wrap-around. With 3 devices, index 2 becomes (2 + 3 + 1) % 3
                    // = 0.
                    selectedIndex = (selectedIndex + deviceCount + 1) % deviceCount;
                    requestRedraw();
                    AppUtil.redrawRequested = true;
                }
                break;
            // Keys 5 and 7 do the same thing and do nothing while the list is empty.
            case 5:
            	if (deviceCount > 0) 
            	{
	            	// Stop search
					try
					{
						agent.cancelInquiry(this);
					} 
					catch (Exception e)
					{
					}
	                BluetoothSearchScreen.setTargetDevice(devices[selectedIndex]);
            	}
            	break;
            case 6:
                // Setting this flag stops run() from starting an inquiry if it has not reached
                // that point yet; one already started is cancelled.
                cancelled = true;
                try
                {
                    agent.cancelInquiry(this);
                }
                catch (Exception e)
                {
                }
                StateManager.goBack();
                break;
            case 7:
                if(deviceCount > 0) 
                {
                    try
                    {
                        agent.cancelInquiry(this);
                    }
                    catch(Exception e)
                    {
                    }

                    BluetoothSearchScreen.setTargetDevice(devices[selectedIndex]);
                }
                break;
        }
	}
	
	@Override
    public final void onPointerRelease() 
    {
        int space = sizeHints[0] + 10 + 2;
        // Rows are 20 apart and do not overlap, so at most one row matches. With y at 0 and
        // itemY[0] at 31, the first row covers 31 to 50.
        for (int n = 0; n < deviceCount; n++)
        {
            if (TextRenderer.instance.pointerY >= (super.y + itemY[n])
                    && TextRenderer.instance.pointerY < (super.y + itemY[n] + space))
            {
                selectedIndex = n;
                requestRedraw();
                // A tap selects the row and then acts like key 5, which hands that device on.
                StateManager.dispatchKeyPress(5);
            }
        }
    }

	@Override
	public final int getStateId()
	{
		return screenId;
	}

	@Override
	public String toString()
	{
		return "" + this.getClass().getName() + " (id = " + BluetoothScanner.screenId + ")";
	}
}
