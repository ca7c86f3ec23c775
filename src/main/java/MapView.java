/*
 * Lets the user place a photo behind a transparent frame, then pan, zoom and rotate it. setImage
 * or selectImage must run first, because setBackground and updateCamera read the frame's size.
 * setBackground then stores the photo at the smallest zoom that covers the frame. updateCamera
 * renders the scaled photo into shadowImage, and updateRotation turns it. paint draws it clipped
 * under the frame, beside either three labelled icons or a touch pad. Panning only shifts the
 * existing shadowImage by shadowOffset until the key is released. Zoom and rotation re-render at
 * once. All state is static and shared with ImageTools and TextRenderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends BaseState {
    /**
     * -2 until init assigns the next state number from StateManager.stateCount.
     */
    public static int screenId = -2;

    public static MapView instance;
    /**
     * The photo after scaling, and rotation when it is non-zero, drawn under the frame shifted by
     * shadowOffset / 1024 pixels.
     */
    private static Image shadowImage;
    private static Image frameImage;
    // Offsets are fixed point values scaled by 1024
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * 102400 is 100 %; handleKey keeps it between 0x1800 (6 %) and 0x320000 (3200 %) by refusing
     * to step past those bounds.
     */
    public static int zoom;
    /**
     * Degrees; 0 skips the rotation pass in updateRotation.
     */
    public static int rotation = 0;
    /**
     * How far, times 1024, the current shadowImage has been panned since it was last rendered;
     * every re-render sets it back to 0.
     */
    private static int shadowOffsetX = 0;
    private static int shadowOffsetY = 0;
    public static int frameWidth;
    public static int frameHeight;
    public static Image photoImage;
    private static int photoWidth;
    private static int photoHeight;
    /**
     * Pan step, times 1024 (0x800 is 2 px). It grows by 1000 per handled key while a direction key
     * is held, until it reaches 0x2800. Traced from 2048: 3048, 4048, ... 10048, then 11048, after
     * which it stops. paint resets it once no direction key is down.
     */
    private int moveStep = 0x800;
    private int rotateStep = 10;
    /**
     * Grows to at most 4 while a zoom key is held and is reset to 1 in paint when neither is down.
     */
    private int zoomStep = 1;
    public static volatile Image largeFrameImage;
    private static int drawStringById(Graphics g, int stringId, int x, int y) {
        return TextRenderer.drawStringById(g, stringId, x, y);
    }
    private static int drawMultiline(Graphics g, String s, int x, int y) {
        return TextRenderer.drawMultiline(g, s, x, y);
    }
    private static int countLines(String s) {
        return TextRenderer.countLines(s);
    }
    private static String getWrappedString(int stringId, int maxWidth) {
        return TextRenderer.getWrappedString(stringId, maxWidth);
    }
    /**
     * Both arrays are indexed by TextRenderer.fontIndex.
     */
    public static byte[] lineHeights = new byte[] { 8, 8 };
    public static byte[] lineGaps = new byte[] { 5, 6 };
    /**
     * n lines take n heights plus n - 1 gaps; for example, 2 lines in font 0 give 8 * 2 + 5 = 21.
     */
    private static int measureLabel(String s) {
        int n = countLines(s);
        return lineHeights[TextRenderer.fontIndex] * n + lineGaps[TextRenderer.fontIndex] * (n - 1);
    }
    private static void setFontAndImage(int fontIndex, int imageIndex) {
        TextRenderer.setFontAndImage(fontIndex, imageIndex);
    }
    public final void init() {
        screenId = StateManager.stateCount;
        instance = this;
        titleId = 48;
        softKeyLeft = 12;
        softKeyRight = 10;
        // screenId comes from the current state count, so init must run once as this screen is
        // registered.
        layoutForState(0);
    }
    public static void show() {
        StateManager.changeState(screenId);
    }
    /**
     * Built-in frames: slot index is the large picture, index + 1 the medium one edited here.
     */
    public static void selectImage(int index) {
        // Slot index + 1 is loaded into TextRenderer.images before it is read.
        TextRenderer.loadImage(index + 1);
        setImage(TextRenderer.images[index + 1]);
    }
    /**
     * The medium frame, fitted into the upper half of the screen (portrait) or its left half
     * (landscape).
     */
    public static void setImage(Image image) {
        int maxWidth = StateManager.screenWidth;
        int maxHeight = StateManager.screenHeight / 2;
        // In landscape, the frame gets half the width and this screen's full height, which needs
        // init to have set instance.
        if (StateManager.screenWidth > StateManager.screenHeight) {
            maxWidth = StateManager.screenWidth / 2;
            maxHeight = instance.height;
        }
        frameImage = fitFrame(image, maxWidth, maxHeight);
        frameWidth = frameImage.getWidth();
        frameHeight = frameImage.getHeight();
    }
    /**
     * Scales keeping the frame's transparency (ImageTools draws into opaque mutable images).
     */
    private static Image fitFrame(Image image, int maxWidth, int maxHeight) {
        // Fits by height first, then by width if that is too wide. For example, 200x100 into
        // 240x160 first gives 320x160, so it becomes 240x120.
        int w = image.getWidth();
        int h = image.getHeight();
        int fw = w * maxHeight / h;
        int fh = maxHeight;
        if (fw > maxWidth) {
            fw = maxWidth;
            fh = h * maxWidth / w;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[fw * fh];
        // Nearest-pixel sampling: output row i / fw maps to source row row * h / fh, and column i
        // % fw maps to col * w / fw.
        for (int i = 0; i < dst.length; ++i) {
            dst[i] = src[i / fw * h / fh * w + i % fw * w / fw];
        }
        // The true flag keeps the alpha of each copied pixel, so the photo shows through the
        // frame's transparent parts.
        return Image.createRGBImage(dst, fw, fh, true);
    }
    /**
     * The photo starts at the smallest zoom that covers the frame, centred on the frame: the
     * offsets move it from the centre of the square buffer (side = the frame's longer side).
     * setImage must come first.
     */
    public static void setBackground(Image image) {
        photoImage = image;
        photoWidth = image.getWidth();
        photoHeight = image.getHeight();
        // Each term is the ceiling of 102400 * frame / photo, and the larger one makes both sides
        // cover the frame. For a 240x160 frame and a 480x480 photo, this gives 51200 and 34134, so
        // 51200 is used. The photo is then rendered 480 * 51200 / 1024 / 100 = 240 pixels wide.
        zoom = Math.max((102400 * frameWidth + photoWidth - 1) / photoWidth, (102400 * frameHeight + photoHeight - 1) / photoHeight);
        int side = Math.max(frameWidth, frameHeight);
        // (frame - side) * 512 is half the difference, times 1024. For a 240x160 frame, side is
        // 240, so offsetX is 0 and offsetY is -40960, which is -40 px.
        offsetX = (frameWidth - side) * 512;
        offsetY = (frameHeight - side) * 512;
        rotation = 0;
        shadowOffsetX = 0;
        shadowOffsetY = 0;
        // Renders the first shadowImage; rotation is 0, so no rotation pass is needed.
        updateCamera();
    }
    public final void paint(Graphics g) {
        if (needsLayout) {
            needsLayout = false;
            relayout();
        }
        if (needsRedraw) {
            needsRedraw = false;
            paintBackground(g);
            // Portrait: the frame is centred horizontally, with the controls below it.
            if (StateManager.screenWidth < StateManager.screenHeight && frameImage != null && shadowImage != null) {
                int w = frameImage.getWidth();
                int h = frameImage.getHeight();
                int squareX = (width - w) / 2;
                // A frame wider than tall sits half its side margin from the top; otherwise it
                // sits 3 px down.
                int squareY = w > h ? squareX / 2 : 0x3;
                int squareW = w;
                int squareH = h;
                g.setClip(x + squareX, y + squareY, squareW, squareH);
                // Black fills any part of the frame rectangle that the panned or smaller photo
                // leaves uncovered.
                g.setColor(0);
                g.fillRect(x + squareX, y + squareY, squareW, squareH);
                // Panning since the last render is shown by drawing the old shadowImage shifted,
                // which is cheaper than re-rendering.
                g.drawImage(shadowImage, x + squareX + (shadowOffsetX / 1024), y + squareY + (shadowOffsetY / 1024), 0);
                g.drawImage(frameImage, x + squareX, y + squareY, 0);
                int buttonAreaY = squareY + h;
                if (TextRenderer.pointerHeld) {
                    int btnW = TextRenderer.images[100].getWidth();
                    int btnH = TextRenderer.images[100].getHeight();
                    int btnX = (width - btnW) / 2;
                    int btnY = buttonAreaY + (height - buttonAreaY - btnH) / 2;
                    drawTouchPad(g, btnX, btnY);
                } else {
                    // Sizes are scaled from a 240x280 reference: at that size the margin is 2, the
                    // label column starts at 58, and each row is 22 high.
                    int marginX = 2 * width / 240;
                    int labelX = 0x3A * width / 240;
                    int rowHeight = 0x16 * height / 280;
                    int freeSpace = height - buttonAreaY - rowHeight * 3;
                    // The space left after three rows is split into four equal gaps. For example,
                    // height 280 and buttonAreaY 163 leave 51, so each gap is 12.
                    int rowGap = freeSpace / 4;
                    int py = y + buttonAreaY + rowGap;
                    for (int i = 0; i < 3; ++i) {
                        int iconLeft = x + marginX;
                        int stringId;
                        int iconIndex;
                        if (i == 0) {
                            stringId = 49;
                            iconIndex = 0;
                        } else if (i == 1) {
                            stringId = 50;
                            iconIndex = 1;
                        } else {
                            stringId = 51;
                            iconIndex = 2;
                        }
                        int iconWidth = TextRenderer.images[iconIndex].getWidth();
                        int iconHeight = TextRenderer.images[iconIndex].getHeight();
                        int iconX = iconLeft + (labelX - iconLeft - iconWidth) / 2;
                        g.setClip(x, y, width, height);
                        // Icons are centred between the margin and the label column.
                        g.drawImage(TextRenderer.images[iconIndex], iconX, py + (rowHeight - iconHeight) / 4, 0);
                        setFontAndImage(0, 5);
                        drawStringById(g, stringId, x + labelX, py + (rowHeight - lineHeights[0]) / 4);
                        py += rowHeight + rowGap;
                    }
                }
            }
            // Landscape: the frame is on the left, vertically centred, with the controls in a
            // panel on the right.
            if (StateManager.screenWidth >= StateManager.screenHeight && frameImage != null && shadowImage != null) {
                int w = frameImage.getWidth();
                int h = frameImage.getHeight();
                int squareX = 0;
                int squareY = (height - h) / 2;
                int squareW = w;
                int squareH = h;
                g.setClip(x + squareX, y + squareY, squareW, squareH);
                g.drawImage(shadowImage, x + squareX + (shadowOffsetX / 1024), y + squareY + (shadowOffsetY / 1024), 0);
                g.drawImage(frameImage, x + squareX, y + squareY, 0);
                if (TextRenderer.pointerHeld) {
                    int btnW = TextRenderer.images[100].getWidth();
                    int btnH = TextRenderer.images[100].getHeight();
                    int btnX = width - btnW;
                    int btnY = height - btnH;
                    drawTouchPad(g, btnX, btnY);
                } else {
                    int panelWidth = width - squareW;
                    // The panel is never narrower than 0x56 (86) px, even if it then overlaps the
                    // frame.
                    if (panelWidth < 0x56) {
                        panelWidth = 0x56;
                    }
                    paintTiled(g, x + width - panelWidth, y, panelWidth, height);
                    String[] labelTexts = new String[3];
                    labelTexts[0] = getWrappedString(49, panelWidth + 4);
                    labelTexts[1] = getWrappedString(50, panelWidth + 4);
                    labelTexts[2] = getWrappedString(51, panelWidth + 4);
                    setFontAndImage(0, 5);
                    int[] itemHeights = new int[3];
                    // Each item is its icon, a font gap, and its wrapped label; measureLabel needs
                    // setFontAndImage to have set fontIndex first.
                    itemHeights[0] = TextRenderer.images[0].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labelTexts[0]);
                    itemHeights[1] = TextRenderer.images[1].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labelTexts[1]);
                    itemHeights[2] = TextRenderer.images[2].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labelTexts[2]);
                    int gapTotal = height - itemHeights[0] - itemHeights[1] - itemHeights[2];
                    // As in portrait, the leftover height is shared by four gaps around the three
                    // items.
                    int vGap = gapTotal / 4;
                    int py = y + vGap;
                    for (int i = 0; i < 3; ++i) {
                        int iconIndex;
                        if (i == 0) {
                            iconIndex = 0;
                        } else if (i == 1) {
                            iconIndex = 1;
                        } else {
                            iconIndex = 2;
                        }
                        int iconWidth = TextRenderer.images[iconIndex].getWidth();
                        int iconHeight = TextRenderer.images[iconIndex].getHeight();
                        int px = (x + width - panelWidth) + (panelWidth - iconWidth) / 2;
                        g.setClip(x, y, width, height);
                        g.drawImage(TextRenderer.images[iconIndex], px, py, 0);
                        int ty = py + iconHeight + lineGaps[TextRenderer.fontIndex];
                        // Labels are placed at the panel's horizontal centre.
                        drawMultiline(g, labelTexts[i], x + width - panelWidth / 2, ty);
                        py += itemHeights[i] + vGap;
                    }
                }
            }
        }
        // Step sizes fall back to their start values once the keys that grow them are all
        // released.
        if (!AppUtil.keyStates[3] && !AppUtil.keyStates[4] && !AppUtil.keyStates[1] && !AppUtil.keyStates[2]) {
            moveStep = 0x800;
        }
        if (!AppUtil.keyStates[0xB] && !AppUtil.keyStates[0xD]) {
            zoomStep = 1;
        }
    }
    /**
     * Draws pad image 100 at an offset inside this screen. The first time it runs with this.x at 0
     * and no regions, it registers a 4x2 grid of touch regions tagged 0 to 7, row by row. Each
     * region whose flag is 1 then gets the matching part of image 101 drawn over it, clipped to
     * that cell.
     */
    private void drawTouchPad(Graphics g, int x, int y) {
        int imgW = TextRenderer.images[100].getWidth();
        int imgH = TextRenderer.images[100].getHeight();
        g.setClip(this.x, this.y, width, height);
        g.drawImage(TextRenderer.images[100], this.x + x, this.y + y, 0);
        if (this.x == 0 && TextRenderer.regionCount == 0) {
            // The menu bar is split into a 4x2 grid of touch regions
            int regionId = 0;
            TextRenderer.regionCount = 0;
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 4; ++col) {
                    int regionX = this.x + x + col * imgW / 4;
                    int regionY = this.y + y + row * imgH / 2;
                    int width = imgW / 4;
                    int height = imgH / 2;
                    regionId = row * 4 + col + 0;
                    TextRenderer.addHitRegion(regionX, regionY, width, height, regionId);
                    String debugLabel = "Adding touchscreenRegion with type = " + regionId;
                }
            }
        }
        if (TextRenderer.regionCount > 0) {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 4; ++col) {
                    int regionX = this.x + x + col * imgW / 4;
                    int regionY = this.y + y + row * imgH / 2;
                    int width = imgW / 4;
                    int height = imgH / 2;
                    int regionIndex = row * 4 + col;
                    // Each region takes 6 ints, and slot 5 is the highlight flag. Grid index row *
                    // 4 + col is used directly as the region index, which relies on the grid being
                    // the first regions registered after regionCount was zeroed.
                    int flags = TextRenderer.hitRegions[regionIndex * 6 + 5];
                    if (flags == 1) {
                        g.setClip(regionX, regionY, width, height);
                        g.drawImage(TextRenderer.images[101], this.x + x, this.y + y, 0);
                    }
                }
            }
        }
    }
    /**
     * Clearing regions and zeroing regionCount makes the next drawTouchPad register them again for
     * the new layout.
     */
    public final void relayout() {
        layoutForState(state);
        TextRenderer.instance.clearRegions();
        TextRenderer.regionCount = 0;
    }
    /**
     * Drops both large images and pauses 100 ms after System.gc(), before ThumbnailLoader's state
     * is entered.
     */
    private static void releaseImages() {
        shadowImage = null;
        frameImage = null;
        System.gc();
        AppUtil.sleep(0x64L);
    }
    public final void handleKey(int keyCode) {
        TextRenderer.instance.clearRegions();
        // Step growth runs before the switch, so the first held press already moves one step
        // further.
        if (AppUtil.keyStates[3] || AppUtil.keyStates[4] || AppUtil.keyStates[1] || AppUtil.keyStates[2]) {
            if (moveStep < 0x2800) {
                moveStep += 0x3E8;
            }
        }
        if (AppUtil.keyStates[0xD] || AppUtil.keyStates[0xB]) {
            if (zoomStep < 4) {
                ++zoomStep;
            }
        }
        // Paired codes share one action; each movement also flags the touch region with the
        // matching tag, so drawTouchPad highlights it.
        switch (keyCode) {
            case 12:
            case 1:
                // Panning only moves the existing image by the offsets; onKeyRelease later re-renders
                // it around the new offsets.
                offsetY += moveStep;
                shadowOffsetY += moveStep;
                requestRedraw();
                StateManager.requestLayout();
                AppUtil.dirty = true;
                // Highlight the touch region that matches the key
                int idx = TextRenderer.findRegionByTag(1);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
            case 18:
            case 2:
                offsetY -= moveStep;
                shadowOffsetY -= moveStep;
                requestRedraw();
                StateManager.requestLayout();
                AppUtil.dirty = true;
                idx = TextRenderer.findRegionByTag(5);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
            case 14:
            case 3:
                offsetX += moveStep;
                shadowOffsetX += moveStep;
                StateManager.requestLayout();
                AppUtil.dirty = true;
                idx = TextRenderer.findRegionByTag(0);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
            case 16:
            case 4:
                offsetX -= moveStep;
                shadowOffsetX -= moveStep;
                requestRedraw();
                StateManager.requestLayout();
                AppUtil.dirty = true;
                idx = TextRenderer.findRegionByTag(2);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
            case 5:
            case 7:
                // Both images are released before leaving, so the next frame and photo can be
                // loaded.
                releaseImages();
                StateManager.changeState(ThumbnailLoader.stateId);
                return;
            case 6:
                StateManager.goBack();
                return;
            case 11:
                if (zoom > 0x1800) {
                    // Each press scales by 930 / 1024; for example, 102400 becomes 93000.
                    zoom = zoom * 930 / 1024;
                    updateCamera();
                    // updateRotation must follow updateCamera, since it rotates the freshly scaled
                    // image.
                    updateRotation();
                    shadowOffsetX = 0;
                    shadowOffsetY = 0;
                    requestRedraw();
                    StateManager.requestLayout();
                    AppUtil.dirty = true;
                    idx = TextRenderer.findRegionByTag(7);
                    if (idx != -1) {
                        TextRenderer.hitRegions[idx * 6 + 5] = 1;
                    }
                }
                break;
            case 13:
                if (zoom < 0x320000) {
                    // Each press scales by 1070 / 1024; for example, 102400 becomes 107000.
                    zoom = zoom * 1070 / 1024;
                    updateCamera();
                    updateRotation();
                    shadowOffsetX = 0;
                    shadowOffsetY = 0;
                    requestRedraw();
                    StateManager.requestLayout();
                    AppUtil.dirty = true;
                    idx = TextRenderer.findRegionByTag(3);
                    if (idx != -1) {
                        TextRenderer.hitRegions[idx * 6 + 5] = 1;
                    }
                }
                break;
            case 0x11:
                // Rotation is in degrees and changes by rotateStep (10) per press.
                rotation -= rotateStep;
                updateCamera();
                updateRotation();
                shadowOffsetX = 0;
                shadowOffsetY = 0;
                requestRedraw();
                StateManager.requestLayout();
                AppUtil.dirty = true;
                idx = TextRenderer.findRegionByTag(6);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
            case 0x13:
                rotation += rotateStep;
                updateCamera();
                updateRotation();
                shadowOffsetX = 0;
                shadowOffsetY = 0;
                requestRedraw();
                StateManager.requestLayout();
                AppUtil.dirty = true;
                idx = TextRenderer.findRegionByTag(4);
                if (idx != -1) {
                    TextRenderer.hitRegions[idx * 6 + 5] = 1;
                }
                return;
        }
    }
    public final void onKeyRelease(int keyCode) {
        switch (keyCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 12:
            case 14:
            case 16:
            case 18:
                // Re-renders around the offsets reached by panning, replacing the shifted preview.
                updateCamera();
                updateRotation();
                shadowOffsetX = 0;
                shadowOffsetY = 0;
                requestRedraw();
                StateManager.requestLayout();
                break;
        }
        TextRenderer.instance.clearRegions();
    }
    /**
     * Sets the ImageTools square buffer to the frame's longer side. It rotates (offsetX, offsetY)
     * by -rotation, dividing by 1000 and then by 1024 to get pixels. It then rescales the whole
     * photo from photoImage, so any earlier rotation is discarded.
     */
    private static void updateCamera() {
        int w = frameImage.getWidth();
        int h = frameImage.getHeight();
        ImageTools.bufferWidth = w > h ? w : h;
        ImageTools.bufferHeight = w > h ? w : h;
        ImageTools.offsetX = offsetX * ImageTools.cosDegrees(-rotation) / 1000 / 1024 - offsetY * ImageTools.sinDegrees(-rotation) / 1000 / 1024;
        ImageTools.offsetY = offsetX * ImageTools.sinDegrees(-rotation) / 1000 / 1024 + offsetY * ImageTools.cosDegrees(-rotation) / 1000 / 1024;
        // Output size is the photo size * zoom / 1024 / 100. For example, zoom 102400 gives
        // exactly photoWidth by photoHeight.
        shadowImage = ImageTools.scaleKeyed(photoImage, photoWidth * zoom / 1024 / 100, photoHeight * zoom / 1024 / 100);
    }
    /**
     * Rotates whatever shadowImage holds, so calling it twice without updateCamera would rotate
     * twice. It sets the same buffer and offsets as updateCamera before rotating.
     */
    private static void updateRotation() {
        if (rotation == 0) {
            return;
        }
        Image src = shadowImage;
        int w = frameImage.getWidth();
        int h = frameImage.getHeight();
        ImageTools.bufferWidth = w > h ? w : h;
        ImageTools.bufferHeight = w > h ? w : h;
        ImageTools.offsetX = offsetX * ImageTools.cosDegrees(-rotation) / 1000 / 1024 - offsetY * ImageTools.sinDegrees(-rotation) / 1000 / 1024;
        ImageTools.offsetY = offsetX * ImageTools.sinDegrees(-rotation) / 1000 / 1024 + offsetY * ImageTools.cosDegrees(-rotation) / 1000 / 1024;
        shadowImage = ImageTools.rotateImage(src, rotation, 0);
    }
    static {
        String[] fileQueue_Raw = new String[] { "/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png", "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png", "/ap.png", "/aq.png", "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png", "/ay.png", "/az.png", "/ba.png", "/bb.png", "/bc.png", "/bd.png", "/be.png", "/bf.png", "/bg.png", "/bh.png", "/bi.png", "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png", "/bo.png", "/bp.png", "/bq.png", "/br.png", "/bs.png", "/bt.png", "/bu.png", "/bv.png", "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png", "/cb.png", "/cc.png", "/cd.png", "/ce.png", "/cf.png", "/cg.png", "/ch.png", "/ci.png", "/cj.png", "/ck.png", "/cl.png", "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png", "/ct.png", "/cu.png", "/cv.png", "/cw.png", "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png", "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png", "/dk.png", "/dl.png", "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png", "/ds.png", "/dt.png", "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png" };
    }
    public final int getStateId() {
        return screenId;
    }
    public final String toString() {
        return "" + getClass().getName() + " (id = " + screenId + ")";
    }
}
