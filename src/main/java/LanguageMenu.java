/*
 * Builds a menu of the languages whose codes occur in a given string and lets the user pick one.
 * loadLanguages fills the list in languageTable order and switches to this state. paint centres
 * the buttons vertically and records each button's top in itemTops, which the pointer handlers use
 * for hit tests. Confirming maps the shown name back to its code and passes it to
 * LoadingScreen.setLanguage.
 */
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu extends BaseState {
	public static int screenId = -2;

	public static String[] languageNames;

	/**
	 * Filled by paint and measured from the screen's y; pointer hit tests read these values.
	 */
	public static int[] itemTops;
	
	private static int selectedIndex;

	/**
	 * 1 until loadLanguages rebuilds the list.
	 */
	public static int itemCount = 1;
	
	public final void init() {
		screenId = StateManager.stateCount;
		titleId = -1;
		softKeyLeft = -1;
		softKeyRight = -1;
		layoutForState(0);
	}
	
	public static void loadLanguages(String langStr) {
		languageNames = new String[6];
		itemTops = new int[languageNames.length];
		itemCount = 0;
		for (int i = 0; i < languageTable.length; i += 2) {
			// Substring match, so the order of langStr does not matter: "de,en" lists English
			// before Deutsch.
			if (langStr.indexOf(languageTable[i]) != -1) {
				addLanguage(languageTable[i + 1]);
			}
		}
		StateManager.changeState(screenId);
	}
	
	public final void update() {
	}

	private static void addLanguage(String label) {
		languageNames[itemCount] = label;
		itemCount++;
	}

	public final void paint(Graphics g) {
		if (needsLayout) {
			needsLayout = false;
			relayout();
		}
		if (needsRedraw) {
			needsRedraw = false;
			paintBackground(g);
			paintBottomImage(g);
			int buttonHeight = TextRenderer.images[6].getHeight() + 2;
			int startY;
			// With screenHeight 320, a button height of 40 and 3 items, the first button starts at
			// 100.
			startY = (StateManager.screenHeight - buttonHeight * itemCount) / 2;
			for (int i = 0; i < itemCount; ++i) {
				drawButton(g, startY, languageNames[i], (selectedIndex == i)
						? true
						: false);
				itemTops[i] = startY;
				startY += buttonHeight;
			}
		}
	}

	public final void handleKey(int key) {
		switch (key) {
			case 1:
				// Selection stops at the first item instead of wrapping; both arrow keys also set
				// AppUtil.offline.
				if (selectedIndex > 0) {
					selectedIndex--;
				}
				StateManager.requestLayout();
				AppUtil.offline = true;
				break;
			case 2:
				if (selectedIndex < itemCount - 1) {
					selectedIndex++;
				}
				StateManager.requestLayout();
				AppUtil.offline = true;
				break;
			case 5:
			case 7:
				// Reverse lookup by display name; language stays null if no table entry matches.
				String language = null;
				for (int i = 0; i < languageTable.length; i += 2) {
					if (languageTable[i + 1].equals(languageNames[selectedIndex])) {
						language = languageTable[i];
						break;
					}
				}
				LoadingScreen.setLanguage(language);
				break;
			case 6:
				AppUtil.back();
				break;
		}
	}
	
	public final void onPointerPress() {
		int buttonHeight = TextRenderer.images[6].getHeight() + 2;
		for (int i = 0; i < itemCount; ++i) {
			// pointerY is a screen coordinate, so the state's y is added to the recorded tops.
			if (TextRenderer.instance.pointerY >= y + itemTops[i] &&
					TextRenderer.instance.pointerY < y + itemTops[i] + buttonHeight) {
				selectedIndex = i;
				requestRedraw();
			}
		}
	}
	
	public final void onPointerRelease() {
		int buttonHeight = TextRenderer.images[6].getHeight() + 2;
		for (int i = 0; i < itemCount; ++i) {
			if (TextRenderer.instance.pointerY >= y + itemTops[i] &&
					TextRenderer.instance.pointerY < y + itemTops[i] + buttonHeight) {
				// A tap selects through onPointerPress first; only a tap on the already selected item
				// confirms.
				if (selectedIndex == i) {
					// Goes through handleKey's case 5, which applies the language.
					StateManager.dispatchKeyPress(5);
				}
			}
		}
	}
	
	public final int getStateId() {
		return screenId;
	}

	public final String toString() {
		return "" + this.getClass().getName() + " (id = " + screenId + ")";
	}

	
	public static final String[] languageTable = { "en", "English", "fr",
			"Français", "it", "Italiano", "de", "Deutsch", "es", "Español", "nl",
			"Nederlands", "da", "Dansk", "pt", "Portuguese", "ru", "Русский",
			"cz", "ČeŠtina", "tr", "TÜRKÇE", "gr", "ΕΛΛΗΝΙΚΑ", "pl", "Polski",
			"cr", "Croatian" };
}
