/*
 * Places a frame image over a fitted photo and lets keys pan, zoom and rotate that frame.
 * setBackground fits the photo and resets the transform, and selectImage or setImage supply the
 * frame. Every transform key calls updateImages, which rescales the frame from its source, and
 * then updateRotatedImage, which rotates the result when the angle is non-zero; both write shared
 * ImageTools fields. paint draws photo and frame in a portrait or landscape layout, followed by
 * three labelled icons or, while the pointer is held, an eight-cell touch pad whose pressed cells
 * are flagged in TextRenderer.hitRegions. Held direction or zoom keys make the steps grow, and
 * paint shrinks them again once the keys are released.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageViewer extends BaseState
{
	/**
	 * Line heights per font; like lineGaps, which the static block fills, it is indexed by
	 * TextRenderer.fontIndex.
	 */
	public static byte[] lineHeights = {8, 8};
	public static byte[] lineGaps;
	
	public static int id;
	public static PageViewer instance;

	private static Image backgroundImage;
	private static Image overlayImage;

	/**
	 * Pan offsets in 1/1024-pixel units, so a scrollStep of 2048 moves the frame by two pixels.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Zoom percentage in 1/1024 units: 100 << 10 = 102400 means 100 percent.
	 */
	public static int zoom;
	/**
	 * Rotation in degrees, changed 10 at a time and never wrapped, so repeated presses keep
	 * growing it.
	 */
	public static int rotation;
	public static Image currentImage;
	/**
	 * Native size of currentImage, kept so each zoom rescales the unscaled source instead of
	 * compounding earlier scalings.
	 */
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Frame size after zoom: 200 px at 102400 gives 200 * 102400 / 1024 / 100 = 200, and at 51200
	 * it gives 100.
	 */
	public static int scaledWidth;
	public static int scaledHeight;
	/**
	 * Size of the photo after it has been fitted to the screen.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Grows by 1000 per event while a direction key is held; since the cap is checked before
	 * adding, it climbs 2048, 3048 through 10048 and stops at 11048.
	 */
	private int scrollStep = 2 << 10;
	/**
	 * Degrees added or removed by each rotate key.
	 */
	private int rotateStep = 10;
	/**
	 * Climbs from 1 to 4 while a zoom key is held and drops back to 1 in paint.
	 */
	private int zoomStep = 1;

	public final int getStateId()
	{
		return id;
	}

	private static int drawStringById(Graphics g, int index, int x, int y)
	{
		return TextRenderer.drawStringById(g, index, x, y);
	}

	private static int drawMultiline(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawMultiline(g, text, x, y);
	}

	private static int countLines(String text)
	{
		return TextRenderer.countLines(text);
	}

	private static String getWrappedString(int index, int width)
	{
		return TextRenderer.getWrappedString(index, width);
	}

	private static int measureLabel(String text)
	{
		int lines = countLines(text);
		// Both tables are indexed by TextRenderer.fontIndex, so it must be 0 or 1 to stay within these
		// two-entry arrays.
		byte lineHeight = lineHeights[TextRenderer.fontIndex];
		byte lineGap = lineGaps[TextRenderer.fontIndex];
		// Height of a wrapped block: N lines of font height plus N-1 gaps. Example with font index
		// 0: 3 lines give 8*3 + 5*2 = 34. A text measuring 0 lines gives a negative result.
		return lineHeight * lines + lineGap * (lines - 1);
	}

	private static void setFontAndImage(int fontIndex, int imageIndex)
	{
		TextRenderer.setFontAndImage(fontIndex, imageIndex);
	}

	public PageViewer()
	{
	}

	public final void init()
	{
		id = StateManager.stateCount;
		instance = this;
		super.titleId = 48;
		super.softKeyLeft = 12;
		super.softKeyRight = 10;
		layoutForState(0);
	}

	public static void setBackground(Image image)
	{
		// Portrait screens fit the photo into full width by half height, e.g. 240x320 gives
		// 240x160; landscape screens use half the width and this state's full height, so init must
		// already have set instance.
		int maxWidth = StateManager.screenWidth;
		int maxHeight = StateManager.screenHeight * 1 / 2;

		if (StateManager.screenWidth > StateManager.screenHeight)
		{
			maxWidth = StateManager.screenWidth * 1 / 2;
			maxHeight = instance.height;
		}

		backgroundImage = ImageTools.fitInside(image, maxWidth, maxHeight);
		viewWidth = backgroundImage.getWidth();
		viewHeight = backgroundImage.getHeight();
		// A new photo restarts at 100 percent zoom with no pan or rotation before the frame is
		// rescaled.
		zoom = 100 << 10;
		offsetX = 0;
		offsetY = 0;
		rotation = 0;
		updateImages();
	}

	public static void selectImage(int index)
	{
		// The image table is one-based here: list entry index lives at TextRenderer.images[index + 1],
		// created on demand before it is read.
		TextRenderer.loadImage(index + 1);
		overlayImage = TextRenderer.images[index + 1];
		currentImage = overlayImage;
		// updateImages rescales from currentImage, never from overlayImage, so each zoom starts
		// from this unscaled copy.
		imageWidth = currentImage.getWidth();
		imageHeight = currentImage.getHeight();
		overlayImage.getWidth();
		overlayImage.getHeight();
	}

	public static void setImage(Image image)
	{
		// Replaces only the drawn frame; currentImage and its size stay the same, so the next
		// transform key rescales currentImage again and this image is replaced.
		overlayImage = image;
	}

	public final void paint(Graphics g)
	{
		if (super.needsLayout)
		{
			super.needsLayout = false;
			relayout();
		}

		if (super.needsRedraw)
		{
			super.needsRedraw = false;
			paintBackground(g);

			if (StateManager.screenWidth < StateManager.screenHeight)
			{
				if (overlayImage != null && backgroundImage != null)
				{
					int imgWidth = backgroundImage.getWidth();
					int imgHeight = backgroundImage.getHeight();
					// Centres the photo; a photo wider than it is tall drops by half the side
					// margin, otherwise it sits 3 px down, e.g. 200x150 on width 240 gives imgX 20
					// and imgY 10.
					int imgX = (width - imgWidth) / 2;
					int imgY = imgWidth > imgHeight ? imgX / 2 : 3;
					g.setClip(x + imgX, y + imgY, imgWidth, imgHeight);
					// Black fill covers any transparent part of the photo, and the clip keeps the
					// frame from drawing outside the photo.
					g.setColor(0);
					g.fillRect(x + imgX, y + imgY, imgWidth, imgHeight);
					g.drawImage(backgroundImage, x + imgX, y + imgY, 0);
					g.drawImage(overlayImage, x + imgX, y + imgY, 0);

					imgY += imgHeight;
					if (TextRenderer.pointerHeld)
					{
						int buttonWidth = TextRenderer.images[100].getWidth();
						int buttonHeight = TextRenderer.images[100].getHeight();
						// The pad is centred horizontally and vertically in the space left below
						// the photo.
						drawTouchPad(g, (width - buttonWidth) / 2, imgY + (height - imgY - buttonHeight) / 2);
					}
					else
					{
						// Sizes follow a 240x280 reference: on that size, with the photo ending at
						// 163, rows are 22 high and (117 - 66) / 4 = 12 px apart, leaving four
						// equal gaps around three rows.
						int paddingX1 = 2 * width / 240;
						int paddingX2 = 58 * width / 240;
						int itemHeight = 22 * height / 280;
						int totalHeight = height - imgY;
						int itemSpacing = (totalHeight - itemHeight * 3) / 4;
						int currentY = y + imgY + itemSpacing;

						for (int i = 0; i < 3; i++)
						{
							int startX = x + paddingX1;
							int stringIndex;
							int iconIndex;
							
							if (i == 0)
							{
								stringIndex = 49;
								iconIndex = 0;
							}
							else if (i == 1)
							{
								stringIndex = 50;
								iconIndex = 1;
							}
							else
							{
								stringIndex = 51;
								iconIndex = 2;
							}

							int iconWidth = TextRenderer.images[iconIndex].getWidth();
							int iconHeight = TextRenderer.images[iconIndex].getHeight();
							// Centres the icon between startX and paddingX2; with x = 0 on width
							// 240 that is between 2 and 58.
							int iconX = startX + (paddingX2 - startX - iconWidth) / 2;
							g.setClip(x, y, width, height);
							// Icon and label drop a quarter of the row's slack, not half; label
							// strings 49 to 51 pair with icons 0 to 2.
							g.drawImage(TextRenderer.images[iconIndex], iconX, currentY + (itemHeight - iconHeight) / 4, 0);
							setFontAndImage(0, 5);
							drawStringById(g, stringIndex, x + paddingX2, currentY + (itemHeight - lineHeights[0]) / 4);
							currentY += itemHeight + itemSpacing;
						}
					}
				}
			}
			else
			{
				if (overlayImage != null && backgroundImage != null)
				{
					int imgWidth = backgroundImage.getWidth();
					int imgHeight = backgroundImage.getHeight();
					int imgX = 0;
					// In landscape the photo sits at the left edge, centred vertically, with no
					// black fill behind it.
					int imgY = (height - imgHeight) / 2;
					g.setClip(x + imgX, y + imgY, imgWidth, imgHeight);
					g.drawImage(backgroundImage, x + imgX, y + imgY, 0);
					g.drawImage(overlayImage, x + imgX, y + imgY, 0);

					if (TextRenderer.pointerHeld)
					{
						int buttonWidth = TextRenderer.images[100].getWidth();
						int buttonHeight = TextRenderer.images[100].getHeight();
						drawTouchPad(g, width - buttonWidth, height - buttonHeight);
					}
					else
					{
						// The right panel takes the width the photo leaves, but never less than 86
						// px, so it can overlap the photo.
						int panelWidth = width - imgWidth;
						if (panelWidth < 86)
						{
							panelWidth = 86;
						}

						paintTiled(g, x + width - panelWidth, y, panelWidth, height);
						String[] labels = new String[3];
						// Labels are wrapped to the panel width plus 4 before measuring, so
						// heights match what is drawn.
						labels[0] = getWrappedString(49, panelWidth + 4);
						labels[1] = getWrappedString(50, panelWidth + 4);
						labels[2] = getWrappedString(51, panelWidth + 4);
						setFontAndImage(0, 5);
						
						int[] heights = new int[3];
						// Each item's height is its icon, one gap and its wrapped label, using the
						// font that setFontAndImage just chose.
						heights[0] = TextRenderer.images[0].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labels[0]);
						heights[1] = TextRenderer.images[1].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labels[1]);
						heights[2] = TextRenderer.images[2].getHeight() + lineGaps[TextRenderer.fontIndex] + measureLabel(labels[2]);
						
						// Leftover height split into four equal gaps; height 240 with three 50 px
						// items gives (240 - 150) / 4 = 22.
						int paddingY = (height - heights[0] - heights[1] - heights[2]) / 4;
						int currentY = y + paddingY;

						for (int i = 0; i < 3; i++)
						{
							int iconIndex;
							if (i == 0)
							{
								iconIndex = 0;
							}
							else if (i == 1)
							{
								iconIndex = 1;
							}
							else
							{
								iconIndex = 2;
							}

							int iconWidth = TextRenderer.images[iconIndex].getWidth();
							int iconHeight = TextRenderer.images[iconIndex].getHeight();
							int iconX = x + width - panelWidth + (panelWidth - iconWidth) / 2;
							g.setClip(x, y, width, height);
							g.drawImage(TextRenderer.images[iconIndex], iconX, currentY, 0);
							// The label starts one gap below its icon, at the horizontal middle of
							// the panel.
							drawMultiline(g, labels[i], x + width - panelWidth / 2, currentY + iconHeight + lineGaps[TextRenderer.fontIndex]);
							currentY += heights[i] + paddingY;
						}
					}
				}
			}
		}

		// Runs on every paint, redrawn or not, so releasing all direction keys resets the pan step
		// to two pixels.
		if (!AppUtil.keyStates[0x03] && !AppUtil.keyStates[0x04] && !AppUtil.keyStates[0x01] && !AppUtil.keyStates[0x02])
		{
			scrollStep = 2 << 10;
		}

		if (!AppUtil.keyStates[0x0b] && !AppUtil.keyStates[0x0d])
		{
			zoomStep = 1;
		}

	}

	private void drawTouchPad(Graphics g, int left, int top)
	{
		int buttonWidth = TextRenderer.images[100].getWidth();
		int buttonHeight = TextRenderer.images[100].getHeight();
		// Pad image 100 is drawn whole; image 101 is drawn below through a per-cell clip to
		// highlight pressed cells.
		g.setClip(x, y, width, height);
		g.drawImage(TextRenderer.images[100], x + left, y + top, 0);
		
			// Registers the pad's eight touch regions once
			if (x == 0 && TextRenderer.regionCount == 0)
			{
				TextRenderer.regionCount = 0;

				// Cells are numbered col + row * 4, so the top row is 0 to 3 and the bottom row 4
				// to 7; column 2 of row 1 is 6.
				for (int row = 0; row < 2; row++)
				{
					for (int col = 0; col < 4; col++)
					{
						int regionX = x + left + col * buttonWidth / 4;
						int regionY = y + top + row * buttonHeight / 2;
						int regionType = col + row * 4;
						TextRenderer.addHitRegion(regionX, regionY, buttonWidth / 4, buttonHeight / 2, regionType);
						new StringBuffer().append("Adding touchscreenRegion with type = ").append(regionType).toString();
					}
				}
			}

			// Highlights the pressed regions
			if (TextRenderer.regionCount > 0)
			{
				for (int row = 0; row < 2; row++)
				{
					for (int col = 0; col < 4; col++)
					{
						int regionX = x + left + col * buttonWidth / 4;
						int regionY = y + top + row * buttonHeight / 2;
						int regionType = col + row * 4;

						// Entry 5 of each six-int region record is the pressed flag that handleKey
						// sets to 1; cells without it are skipped.
						if (TextRenderer.hitRegions[regionType * 6 + 5] != 1)
						{
							continue;
						}

						g.setClip(regionX, regionY, buttonWidth / 4, buttonHeight / 2);
						g.drawImage(TextRenderer.images[101], x + left, y + top, 0);
					}
				}
			}
		
	}

	public static void show()
	{
		StateManager.changeState(id);
	}

	public final void relayout()
	{
		// Emptying the regions makes drawTouchPad register them again at the new layout's
		// coordinates.
		layoutForState(state);
		TextRenderer.instance.clearRegions();
		TextRenderer.regionCount = 0;
	}

	private static void clearImages()
	{
		// Dropping every image reference, including the copy in ImageTools, lets System.gc reclaim
		// them before the thumbnail state loads.
		backgroundImage = null;
		overlayImage = null;
		currentImage = null;
		ImageTools.backgroundImage = null;
		System.gc();
		AppUtil.sleep(100L);
	}

	public final void handleKey(int keyCode)
	{
		// Regions are cleared on every press and release, before any region is flagged further
		// down.
		TextRenderer.instance.clearRegions();
		int index;

		// Acceleration is applied before the key is handled, so a held key moves further on each
		// repeat.
		if (AppUtil.keyStates[0x03] || AppUtil.keyStates[0x04] || AppUtil.keyStates[0x01] || AppUtil.keyStates[0x02])
		{
			if (scrollStep < 10 << 10)
			{
				scrollStep += 1000;
			}
		}

		if (AppUtil.keyStates[0x0d] || AppUtil.keyStates[0x0b])
		{
			if (zoomStep < 4)
			{
				zoomStep++;
			}
		}

		switch (keyCode)
		{
			// Keys 5 and 7 free the images and go to the thumbnail state; key 6 goes back without
			// freeing them.
			case 0x05:
			case 0x07:
				clearImages();
				StateManager.changeState(ThumbnailLoader.stateId);
				return;
			case 0x06:
				StateManager.goBack();
				return;
			case 0x03:
				offsetX += scrollStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				// Each transform key flags one pad cell: right 0, left 2, up 1, down 5, zoom in 3,
				// zoom out 7, rotation keys 4 and 6.
				if ((index = TextRenderer.findRegionByTag(0)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x04:
				offsetX -= scrollStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				if ((index = TextRenderer.findRegionByTag(2)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x01:
				offsetY += scrollStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				if ((index = TextRenderer.findRegionByTag(1)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x02:
				offsetY -= scrollStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				if ((index = TextRenderer.findRegionByTag(5)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x0d:
				if (zoom < 100 << 10)
				{
					// Each zoom-in press multiplies by 1070/1024, about 1.045, e.g. 51200 becomes
					// 53500, and the result is clamped at 100 percent.
					zoom = zoom * 1070 / 1024;
					if (zoom > 100 << 10)
					{
						zoom = 100 << 10;
					}

					updateImages();
					updateRotatedImage();
					requestRedraw();
					StateManager.flagRedraw();
					AppUtil.dirty = true;
					if ((index = TextRenderer.findRegionByTag(3)) != -1)
					{
						TextRenderer.hitRegions[index * 6 + 5] = 1;
					}
				}
				return;
			case 0x0b:
				// Zoom-out multiplies by 930/1024, about 0.908, only while above 6144, so the
				// lowest reachable value is about 5580.
				if (zoom > 6 << 10)
				{
					zoom = zoom * 930 / 1024;
					updateImages();
					updateRotatedImage();
					requestRedraw();
					StateManager.flagRedraw();
					AppUtil.dirty = true;
					if ((index = TextRenderer.findRegionByTag(7)) != -1)
					{
						TextRenderer.hitRegions[index * 6 + 5] = 1;
					}
				}
				return;
			case 0x13:
				rotation += rotateStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				if ((index = TextRenderer.findRegionByTag(4)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x11:
				rotation -= rotateStep;
				updateImages();
				updateRotatedImage();
				requestRedraw();
				StateManager.flagRedraw();
				AppUtil.dirty = true;
				if ((index = TextRenderer.findRegionByTag(6)) != -1)
				{
					TextRenderer.hitRegions[index * 6 + 5] = 1;
				}
				return;
			case 0x08:
			case 0x09:
			case 0x0a:
			case 0x0c:
			case 0x0e:
			case 0x0f:
			case 0x10:
			case 0x12:
			default:
				return;
		}
	}

	public final void onKeyRelease(int keyCode)
	{
		TextRenderer.instance.clearRegions();
	}

	private static void updateImages()
	{
		int imgWidth = backgroundImage.getWidth();
		int imgHeight = backgroundImage.getHeight();
		// Square buffer with the photo's larger side, so the rotated frame always fits; for a
		// 240x160 photo it is 240x240.
		ImageTools.bufferWidth = imgWidth > imgHeight ? imgWidth : imgHeight;
		ImageTools.bufferHeight = imgWidth > imgHeight ? imgWidth : imgHeight;
		// Turns the pan by -rotation into buffer pixel offsets, dividing by 1000 and then by 1024.
		ImageTools.offsetX = (-offsetX * ImageTools.cosDegrees(-rotation)) / 1000 / 1024 + offsetY * ImageTools.sinDegrees(-rotation) / 1000 / 1024;
		ImageTools.offsetY = (-offsetX * ImageTools.sinDegrees(-rotation)) / 1000 / 1024 - offsetY * ImageTools.cosDegrees(-rotation) / 1000 / 1024;
		// The photo goes to ImageTools only when there is no rotation; otherwise
		// updateRotatedImage supplies it.
		ImageTools.backgroundImage = rotation != 0 ? null : backgroundImage;
		// Scales from the source at the zoomed size, replacing whatever frame was drawn before.
		overlayImage = ImageTools.scaleKeyed(currentImage, imageWidth * zoom / 1024 / 100, imageHeight * zoom / 1024 / 100);
		scaledWidth = imageWidth * zoom / 1024 / 100;
		scaledHeight = imageHeight * zoom / 1024 / 100;
	}

	private static void updateRotatedImage()
	{
		// Rotates the overlay that updateImages just produced, so it must always follow
		// updateImages; calling it again alone would rotate an already rotated image.
		if (rotation != 0)
		{
			int imgWidth = backgroundImage.getWidth();
			int imgHeight = backgroundImage.getHeight();
			ImageTools.bufferWidth = imgWidth > imgHeight ? imgWidth : imgHeight;
			ImageTools.bufferHeight = imgWidth > imgHeight ? imgWidth : imgHeight;
			ImageTools.offsetX = (-offsetX * ImageTools.cosDegrees(-rotation)) / 1000 / 1024 + offsetY * ImageTools.sinDegrees(-rotation) / 1000 / 1024;
			ImageTools.offsetY = (-offsetX * ImageTools.sinDegrees(-rotation)) / 1000 / 1024 - offsetY * ImageTools.cosDegrees(-rotation) / 1000 / 1024;
			ImageTools.backgroundImage = backgroundImage;
			// Rotates by the full angle and composes the frame against the photo.
			overlayImage = ImageTools.overlayRotated(overlayImage, rotation, backgroundImage);
		}
	}

	public final String toString()
	{
		return getClass().getName() + " (id = " + id + ")";
	}

	static 
	{
		byte[] imgWidths = { -1, -1 };
		// Only lineGaps and id are stored in fields; a value of 5 or 6 is the gap per font index.
		lineGaps = (new byte[] { 5, 6 });
		String[] imgPaths = {
        "/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png",
        "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png", "/ap.png",
        "/aq.png", "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png",
        "/ay.png", "/az.png", "/ba.png", "/bb.png", "/bc.png", "/bd.png", "/be.png", "/bf.png",
        "/bg.png", "/bh.png", "/bi.png", "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png",
        "/bo.png", "/bp.png", "/bq.png", "/br.png", "/bs.png", "/bt.png", "/bu.png", "/bv.png",
        "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png", "/cb.png", "/cc.png", "/cd.png",
        "/ce.png", "/cf.png", "/cg.png", "/ch.png", "/ci.png", "/cj.png", "/ck.png", "/cl.png",
        "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png", "/ct.png",
        "/cu.png", "/cv.png", "/cw.png", "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png",
        "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png",
        "/dk.png", "/dl.png", "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png",
        "/ds.png", "/dt.png", "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png"
		};
		// -2 until init assigns the real state number.
		id = -2;
	}
}
