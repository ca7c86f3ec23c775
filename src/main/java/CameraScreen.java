/*
 * Shows a live camera viewfinder in the screen area, captures a JPEG snapshot on a select key and
 * passes the decoded image to LoadingScreen3 before advancing. update and onRestore arm
 * pendingStart and busy. The next paint with x at 0 starts a worker thread that runs initCamera,
 * which picks a capture player, sizes and centres the video overlay, and asks for a redraw. While
 * busy, unload only sets pendingClose, and run closes the camera once startup has returned, so
 * closing waits for opening to finish. paint shows a waiting message with cycling dots until
 * cameraReady, then blacks out the borders around the video rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera viewfinder state. Startup runs on a worker thread; busy, pendingStart and pendingClose
 * coordinate that thread with paint, unload and onRestore so the camera is never closed while it is
 * still opening.
 */
public final class CameraScreen extends BaseState implements Runnable
{
  /**
   * Stays -2 until init copies StateManager.stateCount into it; show and getStateId both rely on
   * it.
   */
  public static int screenId = -2;

  private Player player;
  private VideoControl videoControl;
  /**
   * Set by initCamera once the player has started and cleared by closeCamera and captureSnapshot;
   * it picks which branch of paint runs.
   */
  private boolean cameraReady; 
  public Image capturedImage;
  
  public static CameraScreen instance;
  
  /**
   * Filled by configureDisplay from the size the VideoControl actually reports, so paint can black
   * out exactly the area outside the video.
   */
  private int displayX, displayY;
  private int displayWidth, displayHeight;
  /**
   * pendingStart is set by update and onRestore and consumed by paint, so each arming starts
   * exactly one worker thread.
   */
  private boolean pendingStart;
  /**
   * Set by unload while startup is still running, so run closes the camera after initCamera
   * returns instead of during it.
   */
  private boolean pendingClose;
  /**
   * True from update or onRestore until run finishes, whether or not the camera opened; while set,
   * capture keys and onRestore do nothing.
   */
  private boolean busy;
  
  private static int drawLabel(Graphics g, String text, int x, int y)
  {
    return TextRenderer.drawText(g, text, x, y);
  }
  
  private static int drawMultiline(Graphics g, String text, int x, int y)
  {
    return TextRenderer.drawMultiline(g, text, x, y); 
  }
  
  private static String wrapText(String text, int width)
  {
    return TextRenderer.wrapString(text, width);
  }

  private static int getTextWidth(int id)
  {
    return TextRenderer.getStringWidth(id);
  }

  private static void setFontAndImage(int fontIndex, int imageIndex)
  {
    TextRenderer.setFontAndImage(fontIndex, imageIndex);
  }
  
  public final void init()
  {
    screenId = StateManager.stateCount;
    instance = this;
    
    titleId = 47;
    
    // softKeyLeft is -1 when the device reports no camera support.
    if (AppUtil.supportsCamera())
      softKeyLeft = 14;
    else
      softKeyLeft = -1;
    softKeyRight = 10;
    
    layoutForState(0);
  }

  public final void paint(Graphics g)
  {
    if (needsLayout)
    {
      needsLayout = false;
      relayout();
    }
    if (needsRedraw)
    {
      needsRedraw = false;
      
      // Without camera support only a wrapped message is drawn, centred horizontally at a third of
      // the height, and no worker is needed.
      if (!AppUtil.supportsCamera())
      {
      	paintBackground(g);
        setFontAndImage(0, 5);
        drawMultiline(g, wrapText(TextRenderer.strings[34], instance.width - 10), x + width/2, y + height/3);
      }
      else 
      if (!cameraReady)
      {
        paintBackground(g);
        // animated dots while the camera starts
        int phase = (int) ((System.currentTimeMillis() / 500) % 3);
        String dots = (phase == 0) ? "." : ((phase == 1) ? ".." : "...");
        setFontAndImage(0, 5);
        int w = getTextWidth(23);
        int textX = x + (width - w)/2;
        drawLabel(g, TextRenderer.strings[23] + dots, textX, y + height/3);
        
        // Requesting another redraw on every frame keeps the dots moving until initCamera sets
        // cameraReady.
        requestRedraw();
      }
      else
      {
        // The four fills cover the top strip of height displayY, the left strip of width displayX,
        // everything right of displayWidth and everything below displayHeight, leaving the video
        // rectangle unpainted.
        g.setClip(x, y, width, height);

        g.setColor(0);

        g.fillRect(x, y, width, displayY);
        g.fillRect(x, y, displayX, height);
        g.fillRect(x + displayWidth, y, width - displayWidth, height);
        g.fillRect(x, y + displayHeight, width, height - displayHeight);
                        
        AppUtil.cameraActive = true;
      }
    }
    // The worker is started only when x is 0, a start is armed and no close is pending; clearing
    // pendingStart first prevents a second thread on the next paint.
    if (x == 0 && pendingStart && !pendingClose)
    {
      pendingStart = false;
      (new Thread(this)).start();
    }
  }

  public final void run()
  {
  	// The width passed is width*height/320, so a 240x320 area gives 240*320/320 = 240. busy is
  	// cleared even after a failed start, because initCamera catches every Throwable.
  	if (AppUtil.supportsCamera()) initCamera(0, y, (width * height) / 320, height);
  	busy = false;
    if (pendingClose)
    {
    	pendingClose = false;
    	closeCamera();
    }
  }

  public final void handleKey(int keyCode)
  {
    switch (keyCode)
    {
      case 5:
      case 7:

        // Keys 5 and 7 capture; they are ignored while startup is running or when there is no
        // camera.
        if (busy) return;
        if (!AppUtil.supportsCamera()) return;
                  
        // captureSnapshot has already closed the player on success, so closeCamera here mainly
        // resets the flags before the image is handed on.
        if (captureSnapshot())
        {
          closeCamera();
        
          // we should have an Image by now
        
          LoadingScreen3.previewImage = capturedImage;
          Transition.advance();
        }
        break;

      case 6:
        StateManager.goBack();
        break;
    }
  }

  // switches to the camera screen
  public static void show()
  {
    StateManager.changeState(screenId);
  }
  
  /**
   * This only arms the startup; the thread itself is started by paint.
   */
  public final void update()
  {
  	pendingStart = true;
  	busy = true;
  	pendingClose = false;
  }

  public final void unload()
  {
    if (busy)
    {
      pendingClose = true;
    }
    else closeCamera();
    capturedImage = null;
  }

  public final void onRestore()
  {
  	// If startup is still running nothing changes; otherwise any open camera is closed and a fresh
  	// start is armed for the next paint.
  	if (busy) return;
    closeCamera();
    pendingStart = true;
    busy = true;
    pendingClose = false;
  }
  
  // helper method of initCamera()
  private static Player createPlayer()
  {
    // Tries the image, video, camera, audio_video and devcam0 capture locators in that order and
    // returns the first one that realizes. Each failed player is closed, and only the last failure
    // shows error 38 and returns null.
    Player player = null;
    try
    {
      player = Manager.createPlayer("capture://image");
      player.realize();
      return player;
    }
    catch (Exception e)
    {
      if (player != null) player.close();
    }
    try
    {
      player = Manager.createPlayer("capture://video");
      player.realize();
      return player;
    }
    catch (Exception e)
    {
      if (player != null) player.close();
    }
    try
    {
      player = Manager.createPlayer("capture://camera");
      player.realize();
      return player;
    }
    catch (Exception e)
    {
      if (player != null) player.close();
    }
    try
    {
      player = Manager.createPlayer("capture://audio_video");
      player.realize();
      return player;
    }
    catch (Exception e)
    {
      if (player != null) player.close();
    }

    try
    {
      player = Manager.createPlayer("capture://devcam0");
      player.realize();
      return player;
    }
    catch (Exception e)
    {
      if (player != null) player.close();
      ErrorScreen.showError(38);
    }
    return null;
  }
  
  private void initCamera(int x, int y, int width, int height)
  {
    try
    {
      // If createPlayer returns null, getControl throws, and the catch below reports error 36.
      player = createPlayer();
    
      videoControl = (VideoControl) player.getControl("VideoControl");
      
      // The display is configured before start so the overlay already has its size and location
      // when video begins.
      configureDisplay(width, height);

      if (player != null) player.start();
            
      cameraReady = true;
      
      videoControl.setVisible(true);
      requestRedraw();
      StateManager.requestLayout();
    }
    catch (Throwable e)
    {
      ErrorScreen.showError(36);
      return;
    }
  }
  
  private void configureDisplay(int width, int height)
  {
    // The video is drawn directly on the canvas.
    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppUtil.canvas);
    
    // get aspect ratio for camera
    int cameraWidth = videoControl.getSourceWidth();
    int cameraHeight = videoControl.getSourceHeight();
    
    // Zero or negative source dimensions give no aspect ratio, so the full screen is requested
    // instead.
    if (cameraWidth > 0 && cameraHeight > 0)
    {
      // adjust display size to fit within width x height of area
      // while using correct aspect ratio
      
      // try to use the given width
      int dispWidth = width;
      int dispHeight = cameraHeight * dispWidth / cameraWidth;
  
      if (dispHeight < height)
      {
        // use the screen area width instead
        dispWidth = this.width;
        dispHeight = cameraHeight * dispWidth / cameraWidth;
      }

      // fix H > h if needed
      if (dispHeight > height)
      {
        dispHeight = height;
        dispWidth = cameraWidth * height / cameraHeight;
      }
      
      try
      {
        // width, height
        videoControl.setDisplaySize(dispWidth, dispHeight);
      }
      catch (Exception e)
      {
        // fall back to fullscreen
        try
        {
          videoControl.setDisplayFullScreen(true);
        }
        catch (Exception ee)
        {
          ErrorScreen.showError(37);
        }
      }
    }
    else
    {
      // can't get aspect ratio == fullscreen
      try
      {
        videoControl.setDisplayFullScreen(true);
      }
      catch (Exception e)
      {
        ErrorScreen.showError(37);
      }
    }
    
    // The size is read back from the control, because fullscreen or a clamped setDisplaySize can
    // differ from the values computed above.
    displayWidth = videoControl.getDisplayWidth();
    displayHeight = videoControl.getDisplayHeight();
    
    // The video is centred horizontally from 0 and vertically inside the area starting at y; a
    // failure to set the location is ignored.
    displayX = 0 + (this.width - displayWidth)/2;
    displayY = y + (this.height - displayHeight)/2; 
    try
    {
      videoControl.setDisplayLocation(displayX, displayY);
    } catch (Exception e)
    {
    }
  }
  
  private void closeCamera()
  {
    // Each step tolerates nulls and exceptions, so this can run repeatedly from unload, run,
    // onRestore and after a capture.
    if (videoControl != null) try
    {
      videoControl.setVisible(false);
    } catch (Exception e)
    {
    }
    videoControl = null;

    cameraReady = false;

    AppUtil.cameraActive = false;
    
    // in case capture was never successful, close player
    if (player != null) try
    {
      player.close();
    } catch (Exception e)
    {
    }
    player = null;
    System.gc();
  }
  
  // requires a valid videoControl
  // returns true if an image was captured
  private boolean captureSnapshot()
  {
    // The overlay is hidden first. The code then tries a 320x240 JPEG, then 160x120, then the
    // default format. A SecurityException on either sized attempt shows error 35, and exceptions
    // from the default attempt reach the outer catches.
    byte[] imageData;

    try
    {
      videoControl.setVisible(false);
      cameraReady = false;
      AppUtil.cameraActive = false;
      
      try
      {
        imageData = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
      }
      catch (java.lang.SecurityException se)
      {
        ErrorScreen.showError(35);
        return false;
      }
      catch (Throwable e)
      {
        // fall back to a smaller size, then to the default format
        try
        {
          imageData = videoControl.getSnapshot("encoding=jpeg&width=160&height=120");
        }
        catch (java.lang.SecurityException se)
        {
          ErrorScreen.showError(35);
          return false;
        }
        catch (Throwable e2)
        {
          imageData = videoControl.getSnapshot(null);
        }
      }

    // close the player
    player.close();
    // The player references are dropped and the garbage collector runs before decoding, so the
    // camera's memory can be reclaimed before the image is allocated.
    player = null;
    videoControl = null;
    System.gc();

    capturedImage = Image.createImage(imageData, 0, imageData.length);
    System.gc(); // release temp imageArray

    return true;

  }
  catch (OutOfMemoryError me)
  {
    // Running out of memory while decoding shows error 28 and pauses 200 ms; capture returns false
    // and the screen stays open.
    System.gc();
    ErrorScreen.showError(28);
    AppUtil.sleep(200);
    return false;
  }
  catch (java.lang.SecurityException se)
  {
    ErrorScreen.showError(35);
    return false;
  }
  catch (Exception e)
  {
    ErrorScreen.showError(36);
    return false;
  }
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
