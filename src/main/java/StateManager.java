/*
 * Holds the registered screens, the current one and a 32-entry back history, and runs painting and
 * input for whichever screen is current. initStates registers the screens in a fixed order.
 * changeState either pushes a new screen or unwinds the history back to one already in it, and
 * goBack pops. Both routes go through switchState, which unloads the old screen and sets up a
 * horizontal slide. paint draws the outgoing screen while a slide runs, then the current screen,
 * then the header and soft bar when they are flagged, and then advances the slide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StateManager
{
    public static BaseState currentState;
    /**
     * Line height per font index. paintHeader uses entry 1 to centre a text title vertically.
     */
    public static byte[] lineHeights;
    /**
     * Indexed by state id, which is also the order in which initStates added the states.
     */
    public static BaseState[] states;
    public static int stateCount;
    /**
     * Id of the current state, or -1 before the first switch. changeState compares against it to
     * ignore a switch to the current state.
     */
    public static int stateIndex;
    /**
     * The outgoing state, painted underneath the current one while a slide is running.
     */
    public static BaseState previousState;
    public static int headerHeight;
    public static int softBarHeight;
    /**
     * headerDirty and softBarDirty are set only by flagRedraw. Each painter clears its own flag,
     * so the header and the bar are drawn once per layout request, not on every frame.
     */
    private static boolean headerDirty;
    private static boolean softBarDirty;
    /**
     * Turned into the header and bar flags at the start of the next paint.
     */
    private static boolean layoutDirty;
    /**
     * Index 0 is the current state and index 1 is the one goBack returns to. changeState shifts
     * the entries right, dropping index 31. popState shifts them left.
     */
    public static BaseState[] stateHistory;
    public static boolean transitionDisabled;
    /**
     * Set when the target state is visible, which skips the history search so that state is always
     * pushed. It is cleared again before the push.
     */
    public static boolean historyLocked;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * While this is set, paint returns at once, so a state that is only partly switched in is
     * never drawn.
     */
    private static boolean changingState;
    /**
     * Tells switchState to call onEnter. Only a forward changeState sets it.
     */
    private static boolean entryPending;
    
    private static int drawStringById(final Graphics graphics, final int stringId, final int x, final int y) {
        return TextRenderer.drawStringById(graphics, stringId, x, y);
    }
    
    private static int measureText(final int stringId) {
        return TextRenderer.getStringWidth(stringId);
    }
    
    private static void setFontAndImage(final int fontIndex, final int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }

    /**
     * If loading images 72 or 99 throws, the heights stay -1 and are measured later by the
     * painters. Registration order fixes each state's index. The Bluetooth states are added only
     * when the Bluetooth classes exist, so every later state's index moves by up to three
     * depending on the device.
     */
    public static void initStates() {
        try {
            if (TextRenderer.images == null) {
                TextRenderer.images = new Image[TextRenderer.imagePaths.length];
            }
            TextRenderer.loadImage(72);
            TextRenderer.loadImage(99);
            StateManager.headerHeight = TextRenderer.images[72].getHeight();
            StateManager.softBarHeight = TextRenderer.images[99].getHeight();
            new StringBuffer().append("headerHeight = ").append(StateManager.headerHeight).toString();
            new StringBuffer().append("softBarHeight = ").append(StateManager.softBarHeight).toString();
        }
        catch (Exception ex) {
            new StringBuffer().append("Exception: ").append(ex).toString();
        }
        // 20 fixed states, up to 3 Bluetooth states and 6 more fill at most 29 of the 30 slots.
        StateManager.states = new BaseState[30];
        StateManager.stateHistory = new BaseState[32];
        for (int i = 0; i < 32; ++i) {
            StateManager.stateHistory[i] = null;
        }
        addState(new LoadingScreen2());
        addState(new ActionHandler());
        addState(new FrameSelectState());
        addState(new CameraScreen());
        addState(new Transition());
        addState(new LoadingScreen3());
        addState(new PageViewer());
        addState(new MapView());
        addState(new ThumbnailLoader());
        addState(new Assets());
        addState(new MenuState());
        addState(new ErrorScreen());
        addState(new GameOverState());
        addState(new Screen());
        addState(new SplashState());
        addState(new MmsSettings());
        addState(new ImageEncodeState());
        addState(new ImageCompressScreen());
        addState(new MmsSendState());
        addState(new AppFinisher());
        if (hasBluetooth()) {
            // Bluetooth states are loaded by name so the app still runs without the Bluetooth API
            try {
                addState((BaseState)Class.forName("BluetoothScanner").newInstance());
            }
            catch (Exception ex2) {}
            try {
                addState((BaseState)Class.forName("BluetoothSearchScreen").newInstance());
            }
            catch (Exception ex3) {}
            try {
                addState((BaseState)Class.forName("SendingScreen").newInstance());
            }
            catch (Exception ex4) {}
        }
        addState(new MessageState());
        addState(new ScrollScreen());
        addState(new SoundState());
        addState(new TutorialState());
        addState(new LanguageMenu());
        addState(new LoadingScreen());
    }
    
    /**
     * Stores the state in the next free slot and advances stateCount.
     */
    private static void addState(final BaseState state) {
        new StringBuffer().append("adding state ").append(state).toString();
        StateManager.states[StateManager.stateCount] = state;
        ++StateManager.stateCount;
    }
    
    /**
     * The lookup throws when the class is absent, which makes the result false.
     */
    public static boolean hasBluetooth() {
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * An OutOfMemoryError triggers a garbage collection, shows error 28 and pauses for 200 ms. Any
     * other exception shows its text on the error screen.
     */
    public static void paint(final Graphics graphics) {
        if (StateManager.changingState) {
            return;
        }
        try {
            if (StateManager.layoutDirty) {
                StateManager.layoutDirty = false;
                flagRedraw();
            }
            // The previous state is only painted while the current one is sliding, meaning
            // slideDirection is not 0, so both appear during the transition.
            if (StateManager.previousState != null && StateManager.currentState != null && StateManager.currentState.slideDirection != 0) {
                StateManager.previousState.paint(graphics);
            }
            if (StateManager.currentState != null) {
                StateManager.currentState.paint(graphics);
                if (StateManager.currentState.titleId != -1) {
                    paintHeader(graphics);
                }
                if (StateManager.currentState.softKeyLeft != -1 || StateManager.currentState.softKeyRight != -1) {
                    paintSoftBar(graphics);
                }
            }
            // Runs after drawing, so the next frame shows the moved positions.
            updateTransition();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            System.gc();
            ErrorScreen.showError(28);
            AppUtil.sleep(200L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorScreen.showErrorMessage(new StringBuffer().append("error in paint: ").append(ex).toString());
        }
    }
    
    /**
     * Image 72 is tiled across the clipped header strip. With a 240-pixel screen and a 64-pixel
     * tile, copies start at 0, 64, 128 and 192, and the last one is cut off by the clip.
     */
    private static void paintHeader(final Graphics graphics) {
        if (!StateManager.headerDirty) {
            return;
        }
        StateManager.headerDirty = false;
        final int width = TextRenderer.images[72].getWidth();
        if (StateManager.headerHeight == -1) {
            StateManager.headerHeight = TextRenderer.images[72].getHeight();
        }
        graphics.setClip(0, 0, StateManager.screenWidth, StateManager.headerHeight);
        for (int i = 0; i < StateManager.screenWidth; i += width) {
            graphics.drawImage(TextRenderer.images[72], i, 0, 0);
        }
        int titleX;
        // A titleId of 5 draws image 71 as the title. Any other value is treated as a
        // string id and drawn centred as text.
        if (StateManager.currentState.titleId == 5) {
            titleX = (StateManager.screenWidth - TextRenderer.images[71].getWidth()) / 2;
            graphics.drawImage(TextRenderer.images[71], titleX, (StateManager.headerHeight - TextRenderer.images[71].getHeight()) / 2, 0);
        }
        else {
            setFontAndImage(1, 4);
            final int textWidth = measureText(StateManager.currentState.titleId);
            titleX = (StateManager.screenWidth - textWidth) / 2;
            drawStringById(graphics, StateManager.currentState.titleId, titleX, (StateManager.headerHeight - StateManager.lineHeights[1]) / 2);
        }
        // Image 73 sits 3 pixels left of where the title starts and is centred vertically. With a
        // 240-pixel screen and a 100-pixel title, titleX is 70, so a 16-pixel icon is drawn at x =
        // 51.
        final int iconWidth = TextRenderer.images[73].getWidth();
        final int iconHeight = TextRenderer.images[73].getHeight();
        final int iconX = titleX - iconWidth - 3;
        graphics.setClip(0, 0, StateManager.screenWidth, StateManager.headerHeight);
        graphics.drawImage(TextRenderer.images[73], iconX, (StateManager.headerHeight - iconHeight) / 2, 0);
    }
    
    /**
     * Tiles image 99 along the bottom strip, then maps the soft keys to icons. Left keys 7, 11, 12
     * and 13 use image 77, and 14 uses image 75. Right key 8 uses image 76, and 10 uses image 74.
     * Any other value draws no icon.
     */
    private static void paintSoftBar(final Graphics graphics) {
        if (!StateManager.softBarDirty) {
            return;
        }
        StateManager.softBarDirty = false;
        final boolean wide = isWide();
        if (StateManager.softBarHeight == -1) {
            StateManager.softBarHeight = TextRenderer.images[99].getHeight();
        }
        final int barY = StateManager.screenHeight - StateManager.softBarHeight;
        final int width = TextRenderer.images[99].getWidth();
        graphics.setClip(0, barY, StateManager.screenWidth, StateManager.softBarHeight);
        for (int i = 0; i < StateManager.screenWidth; i += width) {
            graphics.drawImage(TextRenderer.images[99], i, barY, 0);
        }
        int leftIcon = -1;
        int rightIcon = -1;
        switch (StateManager.currentState.softKeyLeft) {
            case 7:
            case 11:
            case 12:
            case 13: {
                leftIcon = 77;
                break;
            }
            case 14: {
                leftIcon = 75;
                break;
            }
        }
        switch (StateManager.currentState.softKeyRight) {
            case 8: {
                rightIcon = 76;
                break;
            }
            case 10: {
                rightIcon = 74;
                break;
            }
        }
        // The clip is opened to the full screen because, in the wide layout, the right icon is
        // drawn at the top of the screen, outside the bar.
        graphics.setClip(0, 0, StateManager.screenWidth, StateManager.screenHeight);
        if (leftIcon != -1) {
            final int leftIconWidth = TextRenderer.images[leftIcon].getWidth();
            final int leftIconHeight = TextRenderer.images[leftIcon].getHeight();
            int leftX = 0;
            int leftY = StateManager.screenHeight - leftIconHeight;
            // In the wide layout the left icon moves to the bottom-right corner and the right icon
            // to the top-right corner. On a 320 by 240 screen, a 20 by 20 right icon lands at
            // (300, 0).
            if (wide) {
                leftX = StateManager.screenWidth - leftIconWidth;
                leftY = StateManager.screenHeight - leftIconHeight;
            }
            graphics.drawImage(TextRenderer.images[leftIcon], leftX, leftY, 0);
        }
        if (rightIcon != -1) {
            final int rightIconWidth = TextRenderer.images[rightIcon].getWidth();
            final int rightIconHeight = TextRenderer.images[rightIcon].getHeight();
            int rightX = StateManager.screenWidth - rightIconWidth - 0;
            int rightY = StateManager.screenHeight - rightIconHeight;
            if (wide) {
                rightX = StateManager.screenWidth - rightIconWidth;
                rightY = 0;
            }
            graphics.drawImage(TextRenderer.images[rightIcon], rightX, rightY, 0);
        }
    }
    
    /**
     * A square screen counts as not wide.
     */
    public static boolean isWide() {
        return StateManager.screenWidth > StateManager.screenHeight;
    }
    
    public static void update() {
    }
    
    /**
     * Each pointer and key dispatcher does nothing while no state is current.
     */
    public static void dispatchKeyPress(final int keyCode) {
        if (StateManager.currentState != null) {
            StateManager.currentState.handleKey(keyCode);
        }
    }
    
    public static void dispatchKeyRelease(final int keyCode) {
        if (StateManager.currentState != null) {
            StateManager.currentState.onKeyRelease(keyCode);
        }
    }
    
    public static void dispatchPointerPress() {
        if (StateManager.currentState != null) {
            StateManager.currentState.onPointerPress();
        }
    }
    
    public static void dispatchPointerRelease() {
        if (StateManager.currentState != null) {
            StateManager.currentState.onPointerRelease();
        }
    }
    
    public static void dispatchPointerDrag(final int dx, final int dy) {
        if (StateManager.currentState != null) {
            StateManager.currentState.onPointerDrag(dx, dy);
        }
    }
    
    /**
     * A call for the current id does nothing. If the target is found in the history, the call
     * unwinds to it instead of pushing it a second time.
     */
    public static void changeState(final int stateId) {
        if (StateManager.stateIndex == stateId) {
            return;
        }
        StateManager.changingState = true;
        new StringBuffer().append("changeState(").append(stateId).append(")").toString();
        if (StateManager.states[stateId].visible) {
            StateManager.historyLocked = true;
        }
        if (!StateManager.historyLocked) {
            // If the target is already in the history, go back to it instead of pushing it again
            for (int i = 0; i < 32; ++i) {
                if (StateManager.stateHistory[i] != null) {
                    if (StateManager.stateHistory[i] == StateManager.states[stateId]) {
                        // An active target is not reached by popping. Instead the call switches to
                        // the entry that follows it in the history, then calls changeState for the
                        // target again.
                        if (StateManager.states[stateId].active) {
                            changeState(StateManager.stateHistory[i + 1].getStateId());
                            changeState(stateId);
                            return;
                        }
                        // Pops needed to bring index i to the top, less one for each visible or
                        // active entry in between, because popState skips those itself. With the
                        // target at index 3 and entry 2 visible, popCount is 2: one silent pop,
                        // then a final pop that lands on entry 2 and recurses to the target.
                        int popCount = i;
                        for (int j = 1; j < i; ++j) {
                            if (StateManager.stateHistory[j].visible || StateManager.stateHistory[j].active) {
                                --popCount;
                            }
                        }
                        StateManager.changingState = true;
                        for (int k = 0; k < popCount - 1; ++k) {
                            popState(false);
                        }
                        popState(true);
                        StateManager.changingState = false;
                        return;
                    }
                }
            }
        }
        // Forward path: entryPending makes switchState call onEnter. The history then shifts right
        // and the new current state is placed at index 0.
        StateManager.historyLocked = false;
        StateManager.entryPending = true;
        new StringBuffer().append("Changing state to ").append(stateId).append(" (old state - ").append(StateManager.stateIndex).append(")").toString();
        switchState(stateId, false, true);
        for (int l = 31; l != 0; --l) {
            StateManager.stateHistory[l] = StateManager.stateHistory[l - 1];
        }
        StateManager.stateHistory[0] = StateManager.currentState;
        new StringBuffer().append("currentState = ").append(StateManager.currentState).toString();
        StateManager.changingState = false;
    }
    
    public static void goBack() {
        popState(true);
    }
    
    /**
     * Index 31 keeps its old value after the left shift. If the state now current is visible or
     * active, the pop repeats, so only a state that is neither becomes current.
     */
    private static void popState(final boolean callUpdate) {
        new StringBuffer().append("Going back to ").append(StateManager.stateHistory[1]).append(" (old state - ").append(StateManager.stateHistory[0]).append(")").toString();
        for (int i = 0; i < 31; ++i) {
            StateManager.stateHistory[i] = StateManager.stateHistory[i + 1];
        }
        switchState(StateManager.stateHistory[0].getStateId(), true, callUpdate);
        if (StateManager.currentState.visible || StateManager.currentState.active) {
            popState(callUpdate);
        }
    }
    
    /**
     * Negative ids are ignored. The old state is unloaded, onEnter runs only on a forward change,
     * and AppUtil and the text region count are reset. Then the previous and current states are
     * recorded. A slide starts only when transitions are enabled and both states have state 0.
     */
    private static void switchState(final int stateId, final boolean back, final boolean callUpdate) {
        if (stateId < 0) {
            return;
        }
        if (StateManager.currentState != null) {
            StateManager.currentState.unload();
        }
        // onEnter() receives the id of the state being left. It is only called for a forward
        // changeState(), never for a pop.
        if (StateManager.entryPending) {
            StateManager.states[stateId].onEnter(StateManager.stateIndex);
        }
        StateManager.entryPending = false;
        AppUtil.resetForStateChange();
        TextRenderer.regionCount = 0;
        final int stateIndex = StateManager.stateIndex;
        StateManager.previousState = ((stateIndex < 0) ? null : StateManager.states[stateIndex]);
        StateManager.stateIndex = stateId;
        StateManager.currentState = StateManager.states[StateManager.stateIndex];
        if (!StateManager.transitionDisabled && StateManager.currentState != null && StateManager.previousState != null && StateManager.currentState.state == 0 && StateManager.previousState.state == 0) {
            // Slide in from the left when going back, from the right otherwise
            if (back) {
                StateManager.currentState.slideDirection = 2;
                StateManager.currentState.x = -AppUtil.screenWidth;
            }
            else {
                StateManager.currentState.slideDirection = 1;
                StateManager.currentState.x = AppUtil.screenWidth;
            }
            // An outgoing state that was still sliding is set back to x = 0, so the new slide
            // starts from a settled position.
            if (StateManager.previousState.slideDirection != 0) {
                StateManager.previousState.x = 0;
            }
        }
        // changeState always passes true. popState passes its own argument, so the silent
        // intermediate pops in changeState skip update().
        if (callUpdate) {
            StateManager.currentState.update();
        }
        requestLayout();
    }
    
    /**
     * The step is screenWidth * 8 / frameRate, and a frameRate of 0 or less counts as 1. At width
     * 240 and 30 fps the step is 64 pixels, so a slide takes about 4 frames. At 2 fps the step is
     * 960, which is above 160, so it becomes 240 and the slide finishes in one frame. A step is
     * never below 30.
     */
    private static void updateTransition() {
        int step = AppUtil.screenWidth * 8 / ((AppUtil.frameRate <= 0) ? 1 : AppUtil.frameRate);
        if (step > AppUtil.screenWidth * 2 / 3) {
            step = AppUtil.screenWidth;
        }
        if (step < 30) {
            step = 30;
        }
        if (StateManager.currentState != null && StateManager.previousState != null && StateManager.currentState.state == 0 && StateManager.previousState.state == 0) {
            if (StateManager.currentState.slideDirection == 1) {
                // Both states move left together until the incoming one reaches x = 0. Then both
                // are pinned to 0 and slideDirection is cleared, which ends the slide.
                if (StateManager.currentState.x > 0) {
                    StateManager.currentState.x -= step;
                    StateManager.previousState.x -= step;
                }
                if (StateManager.currentState.x <= 0) {
                    StateManager.previousState.x = (StateManager.currentState.x = 0);
                    StateManager.previousState.slideDirection = (StateManager.currentState.slideDirection = 0);
                }
                requestLayout();
                StateManager.previousState.requestRedraw();
            }
            if (StateManager.currentState.slideDirection == 2) {
                if (StateManager.currentState.x < 0) {
                    StateManager.currentState.x += step;
                    StateManager.previousState.x += step;
                }
                if (StateManager.currentState.x >= 0) {
                    StateManager.previousState.x = (StateManager.currentState.x = 0);
                    StateManager.previousState.slideDirection = (StateManager.currentState.slideDirection = 0);
                }
                requestLayout();
                StateManager.previousState.requestRedraw();
            }
            // Returns a state that is no longer sliding but is still off position to x = 0.
            if (StateManager.currentState.slideDirection == 0 && StateManager.currentState.x != 0) {
                StateManager.previousState.x = (StateManager.currentState.x = 0);
                requestLayout();
            }
        }
    }
    
    /**
     * Marks the header and bar for repainting on the next paint and asks the current state to
     * redraw.
     */
    public static void requestLayout() {
        StateManager.layoutDirty = true;
        if (StateManager.currentState != null) {
            StateManager.currentState.requestRedraw();
        }
    }
    
    static void flagRedraw() {
        StateManager.softBarDirty = (StateManager.headerDirty = true);
    }
    
    /**
     * Every registered state is laid out again, not only the current one, so a state switched in
     * later already matches the new size.
     */
    public static void resize() {
        StateManager.screenWidth = AppUtil.screenWidth;
        StateManager.screenHeight = AppUtil.screenHeight;
        if (StateManager.states != null) {
            for (int i = 0; i < StateManager.stateCount; ++i) {
                if (StateManager.states[i] != null) {
                    StateManager.states[i].relayout();
                }
            }
        }
        requestLayout();
    }
    
    public static void dispatchRestore() {
        if (StateManager.currentState != null) {
            StateManager.currentState.onRestore();
        }
    }
    
    /**
     * Requires a current state, because setMessage is called on it directly.
     */
    public static void dispatchText(final String message) {
        StateManager.currentState.setMessage(message);
    }
    
    static {
        // Both fonts start with a line height of 8. Header and bar heights of -1 mean they have
        // not been measured yet.
        StateManager.lineHeights = new byte[] { 8, 8 };
        StateManager.stateIndex = -1;
        StateManager.previousState = null;
        StateManager.headerHeight = -1;
        StateManager.softBarHeight = -1;
        StateManager.entryPending = false;
    }
}
