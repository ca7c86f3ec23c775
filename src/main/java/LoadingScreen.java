/*
 * Splash and loading state. setLanguage chooses the splash slots for a language and switches here.
 * update starts a worker that loads the background tile, splash and load bar images, the string
 * table and then the remaining images, raising progress and repainting after each step. paint
 * tiles the background, centres the splash and shows a share of the load bar in proportion to
 * progress. At the end the worker builds the commands, loads saved state, repaints five more
 * times, shows ActionHandler with transitions disabled and frees the splash images.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseState implements Runnable
{
  public static int screenId = -2;

  /**
   * paint shows progress/(segmentCount-1) of the bar, so progress 31 fills it completely and
   * progress 10 draws 10/31 of its width.
   */
  private int segmentCount = 16+8+4+4;
  private int progress;
  /**
   * Counts the five final repaints, made 100 ms apart, after the last load step.
   */
  private int finishTicks;

  public LoadingScreen()
  {
    
  }

  public final void init()
  {
    screenId = StateManager.stateCount;

    titleId = -1;

    softKeyLeft = -1;
    softKeyRight = -1;
    
    layoutForState(0);
  }
  
  public final void run()
  {
    // Slot 78 is the tiled background and slot 95 the load bar in paint, so they are loaded before
    // the splash lets paint draw early.
    TextRenderer.loadImage(78);
    // Landscape screens prefer the landscape splash, falling back to the portrait one when it is
    // missing or 3 pixels wide or less.
    if (AppUtil.screenWidth > AppUtil.screenHeight)
    {
      TextRenderer.loadImage(TextRenderer.landscapeSplashSlot);
      if (TextRenderer.images[TextRenderer.landscapeSplashSlot] == null || TextRenderer.images[TextRenderer.landscapeSplashSlot].getWidth() <= 3)
        TextRenderer.loadImage(TextRenderer.portraitSplashSlot);
    }
    else
      TextRenderer.loadImage(TextRenderer.portraitSplashSlot);
    TextRenderer.loadImage(95);
    
    // Offsets and strings are read from "/t_" plus the language code, and each load advances the
    // bar by one step.
    TextRenderer.loadStringOffsets("/t_" + language);
    ++progress;
    AppUtil.canvas.repaint();
    TextRenderer.loadStrings("/t_" + language);
    ++progress;
    AppUtil.canvas.repaint();
    AppUtil.sleep(15);
    
    for (int i = 0; i < TextRenderer.imagePaths.length; i++)
    {
      // The loop skips slot 96, both splash slots and slots 11 through 70, and advances progress
      // once per image it loads.
      if (i != 96
        && i != TextRenderer.portraitSplashSlot && i != TextRenderer.landscapeSplashSlot
        && !(i >= 11 && i <= 70))
      {
        TextRenderer.loadImage(i);
        ++progress;
        
        AppUtil.canvas.repaint();
        AppUtil.sleep(15);
      }
    }
    // The commands are created only after the strings are loaded, because their labels come from
    // the string table.
    MainMIDlet.cancelCommand = new Command(TextRenderer.strings[64], Command.CANCEL, 1);
    MainMIDlet.okCommand = new Command(TextRenderer.strings[63], Command.OK, 1);
    MainMIDlet.backCommand = new Command(TextRenderer.strings[65], Command.BACK, 1);
    MainMIDlet.shotCommand = new Command(TextRenderer.strings[66], Command.OK, 1);
    
    ++progress;

    AppUtil.loadState();
    while (finishTicks < 5)
    {
      ++finishTicks;
      AppUtil.canvas.repaint();
      AppUtil.sleep(100);
    }
    
    StateManager.transitionDisabled = true;

    ActionHandler.show();
    
    StateManager.transitionDisabled = false;

    // unload the splash images
    releaseImages();
  }
  
  public static String language;
  
  /**
   * Any language not listed, including null, gets the English slots 81 and 88.
   */
  public static void setLanguage(String lang)
  {
    language = lang;

    if ("en".equals(language))
    {
      TextRenderer.portraitSplashSlot = 81;
      TextRenderer.landscapeSplashSlot = 88;
    }
    else if ("fr".equals(language))
    {
      TextRenderer.portraitSplashSlot = 83;
      TextRenderer.landscapeSplashSlot = 90;
    }
    else if ("it".equals(language))
    {
      TextRenderer.portraitSplashSlot = 84;
      TextRenderer.landscapeSplashSlot = 91;
    }
    else if ("de".equals(language))
    {
      TextRenderer.portraitSplashSlot = 80;
      TextRenderer.landscapeSplashSlot = 87;
    }
    else if ("es".equals(language))
    {
      TextRenderer.portraitSplashSlot = 82;
      TextRenderer.landscapeSplashSlot = 89;
    }
    else if ("ru".equals(language))
    {
      TextRenderer.portraitSplashSlot = 85;
      TextRenderer.landscapeSplashSlot = 92;
    }
    else if ("pl".equals(language))
    {
      TextRenderer.portraitSplashSlot = 86;
      TextRenderer.landscapeSplashSlot = 93;
    }

    else // all other languages use the english load screen
    {
      TextRenderer.portraitSplashSlot = 81;
      TextRenderer.landscapeSplashSlot = 88;
    }

    // go to next state (loading screen)
    StateManager.changeState(screenId);
  }
 
  public final void update()
  {
    new Thread(this).start();
  }
 
  public final void paint(Graphics g)
  {
    int w = StateManager.screenWidth;
    int h = StateManager.screenHeight;

    g.setClip(0, 0, w, h);

    try
    {
      // Until the background tile is loaded, nothing is drawn beyond setting the clip.
      if (TextRenderer.images[78] == null)
        return;

      int tileW = TextRenderer.images[78].getWidth();
      int tileH = TextRenderer.images[78].getHeight();
      
      g.setClip(0, 0, w, h);

      // paint BG
      for (int i = 0; i < w; i += tileW)
      {
        for (int j = 0; j < h; j += tileH)
        {
          g.drawImage(TextRenderer.images[78], i, j, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      // The splash and bar are drawn only when at least one splash image and the bar image are
      // present.
      if (TextRenderer.images[TextRenderer.portraitSplashSlot] == null && TextRenderer.images[TextRenderer.landscapeSplashSlot] == null
          || TextRenderer.images[95] == null)
        return;
      
      Image splash = TextRenderer.images[TextRenderer.portraitSplashSlot];
      // The landscape splash is used only on a wider-than-tall screen and only if it is more than
      // 3 pixels wide.
      if (w > h && TextRenderer.images[TextRenderer.landscapeSplashSlot] != null && TextRenderer.images[TextRenderer.landscapeSplashSlot].getWidth() > 3)
        splash = TextRenderer.images[TextRenderer.landscapeSplashSlot];
        
      int splashW = splash.getWidth();
      int splashH = splash.getHeight();
  
      int loadBarW = TextRenderer.images[95].getWidth();
      int loadBarH = TextRenderer.images[95].getHeight()/2;
  
      int logoX = (w - splashW)/2;
      // Worked example: with h = 320, a splash 200 high and a bar half 20 high, logoY =
      // (320-200-20)/2 = 50 and the bar starts at 250.
      int logoY = (h - splashH - loadBarH)/2;
      // adjust y if logo too large to fit with load bar on screen
      if (splashH + loadBarH > h)
        logoY = (h - splashH)/2;
        
      g.drawImage(splash, logoX, logoY, Graphics.LEFT | Graphics.TOP);
  
      int loadBarX = (w - loadBarW) >> 1;
      int loadBarY = logoY + splashH;

      // paint static part of load bar (lower half of the image)
      g.setClip(loadBarX, loadBarY, loadBarW, loadBarH);
      // Drawing the image shifted up by one half shows its lower half through the clip as the
      // empty bar.
      g.drawImage(TextRenderer.images[95], loadBarX, loadBarY - loadBarH, Graphics.LEFT | Graphics.TOP);
      
      // draw animated part
      g.setClip(loadBarX, loadBarY, loadBarW * progress / (segmentCount - 1), loadBarH);
      // Drawn unshifted, the image shows its upper half, and only across the width clipped in
      // proportion to progress.
      g.drawImage(TextRenderer.images[95], loadBarX, loadBarY, Graphics.LEFT | Graphics.TOP);
    }
    catch (Exception e)
    {
    }
  }
  
  // unloads the splash images
  private static void releaseImages()
  {
    // Called at the end of run, after ActionHandler is shown, so the splash images are no longer
    // painted.
    TextRenderer.images[78] = null;
    TextRenderer.images[TextRenderer.portraitSplashSlot] = null;
    TextRenderer.images[TextRenderer.landscapeSplashSlot] = null;
    TextRenderer.images[95] = null;
    
    System.gc();
  }

public final int getStateId()
{
  return screenId;
}
  
  public final String toString()
  {
    return getClass().getName() + " (id = " + screenId + ")";
  }

}
