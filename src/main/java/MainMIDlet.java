/*
 * Entry point that creates AppUtil as the main displayable on the first startApp and starts it.
 * Later startApp calls restore it, and pauseApp pauses it. The class also builds a text box for
 * text entry and handles the shared OK, Cancel, Back and shot commands. Each command hands the
 * display back to appUtil before doing its own work.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener{
	private Display display;

	private AppUtil appUtil;

	/**
	 * Set in the constructor so other code can reach the running MIDlet statically.
	 */
	public static MainMIDlet instance;
	
	public TextBox textBox;
	
	public static Command cancelCommand = new Command("Cancel", Command.CANCEL,
            1);
    public static Command okCommand = new Command("OK", Command.OK,
            1);
	public static Command backCommand = new Command("Back", Command.BACK,
			1);
	public static Command shotCommand = new Command("Take shot", Command.OK,
			1);
	
	public MainMIDlet() {
		instance = this;
	}

	/**
	 * Only builds the box and attaches its commands; it is not made current here.
	 */
	public final void showTextBox(String title, String text, int maxSize, int constraints) {
		if (textBox != null) {
			textBox.setCommandListener(null);
			textBox = null;
		}
		System.gc();
		textBox = new TextBox(title, text, maxSize, constraints);
		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable displayable) {
		try {
			if (cmd == cancelCommand) {
				display = Display.getDisplay(this);
				display.setCurrent(appUtil);
				AppUtil.restore();
			} else if (cmd == okCommand) {
				// The entered text goes to TextRenderer.showMessage before the box is detached and
				// dropped.
				TextRenderer.showMessage(textBox.getString());
				textBox.setCommandListener(null);
				textBox = null;
				display = Display.getDisplay(this);
				display.setCurrent(appUtil);
				AppUtil.restore();
			} else if (cmd == backCommand) {
				display = Display.getDisplay(this);
				display.setCurrent(appUtil);
				AppUtil.restore();
				StateManager.goBack();
			} else if(cmd == shotCommand) {
				display = Display.getDisplay(this);
				display.setCurrent(appUtil);
				AppUtil.restore();
				// Taking a shot acts as a press of key 5 on the restored state.
				StateManager.dispatchKeyPress(5);
			}
		} catch (Exception e) {
			display = Display.getDisplay(this);
			display.setCurrent(appUtil);
		}
	}

	public void startApp() {
		// A null display marks the first start; after that, startApp only restores.
		if (display == null) {
			display = Display.getDisplay(this);
			appUtil = new AppUtil(this, display);
			display.setCurrent(appUtil);
			appUtil.start();
		} else if (appUtil != null) {
			display = Display.getDisplay(this);
			display.setCurrent(appUtil);
			AppUtil.restore();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		if (appUtil != null) AppUtil.pause();
	}
}
