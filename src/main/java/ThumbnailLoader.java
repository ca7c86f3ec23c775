/*
 * Screen state that builds the final framed picture on a worker thread: it scales and rotates the
 * map photo to the chosen frame size, draws the frame image over it and encodes the result as
 * JPEG. When saving is enabled, it writes the JPEG to the photos directory before opening the
 * menu. paint shows the current step's label with animated dots and starts the worker the first
 * time the state sits at x == 0. The worker and the key handler share the cancelled flag, which
 * the worker checks between stages, and results are left in the static jpegData, fileName and
 * thumbnail fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThumbnailLoader extends BaseState implements Runnable {
   public static int stateId;
   public static ThumbnailLoader instance;
   private boolean started;
   private boolean cancelled;
   /**
    * Index into TextRenderer.strings for the progress label that paint draws: 20 while building,
    * 21 while encoding, 16 while saving.
    */
   private int step;
   public static byte[] jpegData;
   public static String fileName;
   public static Image thumbnail;

   private static int drawText9(Graphics g, String text, int x, int y) {
      return TextRenderer.drawText(g, text, x, y);
   }

   /**
    * Takes a string index, not a string, and returns the width of that stored string.
    */
   private static int measureText(int stringIndex) {
      return TextRenderer.getStringWidth(stringIndex);
   }

   private static void setFontAndImage(int fontIndex, int imageIndex) {
      TextRenderer.setFontAndImage(fontIndex, imageIndex);
   }

   public final void init() {
      // The id comes from StateManager.stateCount; getStateId returns it, and the wait loop in
      // buildImage compares it with StateManager.stateIndex to tell whether this state is still
      // shown.
      stateId = StateManager.stateCount;
      instance = this;
      super.titleId = 5;
      super.softKeyLeft = -1;
      super.softKeyRight = 10;
      super.active = true;
      layoutForState(0);
   }

   public final void run() {
      // Earlier results are cleared first, so a run that fails while building leaves both null.
      jpegData = null;
      thumbnail = null;
      // Seconds since the epoch minus a fixed offset; the number replaces ${0} in the name
      // template strings[79], so runs in different seconds get different names.
      int timestamp = (int)(System.currentTimeMillis() / 1000L - 1254787200L);
      fileName = AppUtil.replace(TextRenderer.strings[79], "${0}", (new StringBuffer()).append("").append(timestamp).toString());

      try {
         this.step = 20;
         thumbnail = buildImage();
         // A null image (frame download abandoned) or a cancel ends the run here without leaving
         // the state.
         if (thumbnail != null && !this.cancelled) {
            this.step = 21;
            JpegEncoder encoder = new JpegEncoder();
            jpegData = encoder.encode(thumbnail, 65);
            if (!this.cancelled) {
               (new StringBuffer()).append("done - ").append(jpegData.length).append(" bytes").toString();
               if (AppUtil.isFileSavingEnabled()) {
                  this.step = 16;
                  String dir = PhotoFiles.getPhotosDir();
                  PhotoFiles.writeFile(jpegData, (new StringBuffer()).append(dir).append(fileName).toString());
                  // A cancel during the write keeps the written file but skips the saved notice
                  // and the menu.
                  if (this.cancelled) {
                     return;
                  }

                  System.gc();
                  Assets.onSaved((new StringBuffer()).append(dir).append(fileName).toString());
               }

               // The menu opens with the file name whether or not saving is enabled.
               MenuState.enterWithTitle(fileName);
               return;
            }
         }

      } catch (OutOfMemoryError e) {
         // Running out of memory frees what it can and shows error 28; other failures show
         // strings[25] followed by the exception text.
         e.printStackTrace();
         System.gc();
         ErrorScreen.showError(28);
         AppUtil.sleep(200L);
      } catch (Throwable e) {
         ErrorScreen.showErrorMessage((new StringBuffer()).append(TextRenderer.strings[25]).append(": ").append(e).toString());
      }
   }

   public final void onEnter(int previousStateId) {
      (new StringBuffer()).append("StateSaving.onInit(").append(previousStateId).append(")").toString();
      this.started = false;
      // started is cleared so the next paint at x == 0 launches a new worker, and the label
      // restarts at the building step.
      this.step = 20;
   }

   // Renders the map into the selected frame size and draws the frame overlay on top.
   private static Image buildImage() {
      System.gc();
      AppUtil.sleep(100L);
      int frameWidth = FrameSelectState.frameWidths[FrameSelectState.selectedIndex];
      int frameHeight = FrameSelectState.frameHeights[FrameSelectState.selectedIndex];
      int bufferWidth;
      // Both buffer sides take the larger frame side, so the working buffer is square: a 640x480
      // frame gives 640x640.
      if (frameWidth > frameHeight) {
         bufferWidth = frameWidth;
      } else {
         bufferWidth = frameHeight;
      }

      int bufferHeight;
      if (frameWidth > frameHeight) {
         bufferHeight = frameWidth;
      } else {
         bufferHeight = frameHeight;
      }

      // Offsets move from the on-screen frame to output pixels; for example, offsetX 50 with
      // output width 640 and screen frame width 160 gives 200.
      int scaledOffsetX = MapView.offsetX * frameWidth / MapView.frameWidth;
      int scaledOffsetY = MapView.offsetY * frameHeight / MapView.frameHeight;
      // The offset is then rotated by minus the view rotation; the trig helpers' results are
      // divided by 1000 and by 1024, the fixed-point scale this code takes them to have.
      int rotatedX = scaledOffsetX * ImageTools.cosDegrees(-MapView.rotation) / 1000 / 1024 - scaledOffsetY * ImageTools.sinDegrees(-MapView.rotation) / 1000 / 1024;
      int rotatedY = scaledOffsetX * ImageTools.sinDegrees(-MapView.rotation) / 1000 / 1024 + scaledOffsetY * ImageTools.cosDegrees(-MapView.rotation) / 1000 / 1024;
      // Zoom is scaled by the same height ratio and later divided by 1024 and 100, so a photo 1000
      // wide at zoomPercent 51200 becomes 1000 * 51200 / 1024 / 100 = 500 wide.
      int zoomPercent = MapView.zoom * frameHeight / MapView.frameHeight;
      Image photo = MapView.photoImage;
      // ImageTools takes the buffer size and offset through static fields, so they are set before
      // scaling and set again before rotating.
      ImageTools.bufferWidth = bufferWidth;
      ImageTools.bufferHeight = bufferHeight;
      ImageTools.offsetX = rotatedX;
      ImageTools.offsetY = rotatedY;
      int scaledWidth = photo.getWidth() * zoomPercent / 1024 / 100;
      int scaledHeight = photo.getHeight() * zoomPercent / 1024 / 100;
      Image image = ImageTools.scaleKeyed(photo, scaledWidth, scaledHeight);
      // From here MapView no longer holds the source photo, which frees it before the rotation.
      MapView.photoImage = null;
      System.gc();
      AppUtil.sleep(100L);
      if (MapView.rotation != 0) {
         ImageTools.bufferWidth = bufferWidth;
         ImageTools.bufferHeight = bufferHeight;
         ImageTools.offsetX = rotatedX;
         ImageTools.offsetY = rotatedY;
         image = ImageTools.rotateImage(image, MapView.rotation, 0);
         System.gc();
         AppUtil.sleep(100L);
      }

      // Drawing the processed image at 0,0 onto a frame-sized image crops it to the frame.
      Image result = Image.createImage(frameWidth, frameHeight);
      Graphics graphics = result.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      MapView.photoImage = null;
      System.gc();
      AppUtil.sleep(100L);
      // Frames are spaced three image slots apart starting at slot 11, so slots 11, 14 and 17
      // map to frames 0, 1 and 2.
      int frameIndex = (LoadingScreen3.frameImageSlot - 11) / 3;
      // A frame with no URL is a bundled image loaded into its slot; otherwise its large version
      // is requested with the stats query appended.
      if (FrameSelectState.frameUrls[frameIndex] == null) {
         TextRenderer.loadImage(LoadingScreen3.frameImageSlot);
         MapView.largeFrameImage = TextRenderer.images[LoadingScreen3.frameImageSlot];
      } else {
         MapView.largeFrameImage = null;
         String url = (new StringBuffer()).append(FrameSelectState.frameUrls[frameIndex]).append("&size=large&").append(TextRenderer.buildStatsQuery()).toString();
         TextRenderer.instance.enqueue(url, true);

         // The frame image arrives asynchronously through setLargeFrame; a failed download (error
         // screen) or a cancel leaves this state, which ends the wait with no picture.
         while(MapView.largeFrameImage == null && StateManager.stateIndex == stateId) {
            AppUtil.sleep(50L);
         }
         if (MapView.largeFrameImage == null) {
            return null;
         }
      }

      // The frame is drawn last, over the photo.
      graphics.drawImage(MapView.largeFrameImage, 0, 0, 0);
      System.gc();
      AppUtil.sleep(100L);
      return result;
   }

   /**
    * A non-null image stored here ends the wait in buildImage.
    */
   public static void setLargeFrame(Image image) {
      MapView.largeFrameImage = image;
   }

   public final void paint(Graphics g) {
      String dots;
      if (super.needsLayout) {
         super.needsLayout = false;
         relayout();
      }

      if (super.needsRedraw) {
         super.needsRedraw = false;
         super.paintBackground(g);
         // Time in half-second units modulo 3 picks one to three dots: at 1500 ms, 3 % 3 = 0 gives
         // one dot.
         int phase = (int)(System.currentTimeMillis() / 500L % 3L);
         if (phase == 0) {
            dots = ".";
         } else if (phase == 1) {
            dots = "..";
         } else {
            dots = "...";
         }

         setFontAndImage(0, 5);
         // Only the label without dots is measured, so the text is centred and the dots grow to
         // its right.
         int textWidth = measureText(this.step);
         int textX = super.x + (super.width - textWidth) / 2;
         String text = (new StringBuffer()).append(TextRenderer.strings[this.step]).append(dots).toString();
         drawText9(g, text, textX, super.y + super.height / 3);
         // Requesting another redraw every frame keeps the dots animating.
         requestRedraw();
      }

      // The worker thread starts only once, after the state reaches x == 0; onEnter resets
      // started to allow another run.
      if (super.x == 0 && !this.started) {
         this.started = true;
         this.cancelled = false;
         (new Thread(this)).start();
      }
   }

   public final void handleKey(int key) {
      switch(key) {
      // Key 6 sets the cancel flag, which the worker checks between stages, and steps back two
      // states.
      case 6:
         this.cancelled = true;
         StateManager.goBack();
         StateManager.goBack();
         break;
      default:
         break;
      }
   }

   public final int getStateId() {
      return stateId;
   }

   public final String toString() {
      return (new StringBuffer()).append("").append(this.getClass().getName()).append(" (id = ").append(stateId).append(")").toString();
   }

   static {
      byte[] sizes = new byte[]{8, 8};
      byte[] markers = new byte[]{-1, -1};
      byte[] offsets = new byte[]{5, 6};
      String[] imageNames = new String[]{"/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png", "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png", "/ap.png", "/aq.png", "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png", "/ay.png", "/az.png", "/ba.png", "/bb.png", "/bc.png", "/bd.png", "/be.png", "/bf.png", "/bg.png", "/bh.png", "/bi.png", "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png", "/bo.png", "/bp.png", "/bq.png", "/br.png", "/bs.png", "/bt.png", "/bu.png", "/bv.png", "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png", "/cb.png", "/cc.png", "/cd.png", "/ce.png", "/cf.png", "/cg.png", "/ch.png", "/ci.png", "/cj.png", "/ck.png", "/cl.png", "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png", "/ct.png", "/cu.png", "/cv.png", "/cw.png", "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png", "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png", "/dk.png", "/dl.png", "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png", "/ds.png", "/dt.png", "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png"};
      // stateId stays -2 until init assigns the real one.
      stateId = -2;
   }
}
