/*
 * Shows an animated loading label while a worker thread prepares the frame editor. paint starts
 * the thread once the screen sits at x == 0, and the loading flag, cleared again by onEnter, keeps
 * it from starting twice in one visit. run either passes the chosen frame slot and previewImage
 * straight to MapView, or queues a download of the medium frame for setMediumFrame to finish.
 * Out-of-memory and other failures in run go to ErrorScreen instead of MapView, and the only key
 * handled returns to CameraScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen3 extends BaseState implements Runnable
{
	/**
	 * State number: -2 until init copies StateManager.stateCount, and used by show and getStateId.
	 */
	public static int id;
	public static LoadingScreen3 instance;
	
	/**
	 * Photo that becomes the MapView background on both paths out of this screen; run and
	 * setMediumFrame read it but never assign it.
	 */
	public static Image previewImage;
	/**
	 * Image slot of the chosen frame; run passes it to MapView.selectImage and derives the frame
	 * URL index from it.
	 */
	public static int frameImageSlot;

	/**
	 * True from the paint that starts the worker thread until onEnter clears it on the next visit.
	 */
	private boolean loading;

	static
	{
		byte[] imgHeights = {8, 8};
		byte[] imgWidths = {-1, -1};
		byte[] buttonWidths = {5, 6};
		String[] imgPaths = {"/aa.png", "/ab.png", "/ac.png", "/ad.png", "/ae.png", "/af.png", "/ag.png", "/ah.png", "/ai.png", "/aj.png", "/ak.png", "/al.png", "/am.png", "/an.png", "/ao.png", "/ap.png", "/aq.png", "/ar.png", "/as.png", "/at.png", "/au.png", "/av.png", "/aw.png", "/ax.png", "/ay.png", "/az.png", "/ba.png", "/bb.png", "/bc.png", "/bd.png", "/be.png", "/bf.png", "/bg.png", "/bh.png", "/bi.png", "/bj.png", "/bk.png", "/bl.png", "/bm.png", "/bn.png", "/bo.png", "/bp.png", "/bq.png", "/br.png", "/bs.png", "/bt.png", "/bu.png", "/bv.png", "/bw.png", "/bx.png", "/by.png", "/bz.png", "/ca.png", "/cb.png", "/cc.png", "/cd.png", "/ce.png", "/cf.png", "/cg.png", "/ch.png", "/ci.png", "/cj.png", "/ck.png", "/cl.png", "/cm.png", "/cn.png", "/co.png", "/cp.png", "/cq.png", "/cr.png", "/cs.png", "/ct.png", "/cu.png", "/cv.png", "/cw.png", "/cx.png", "/cy.png", "/cz.png", "/da.png", "/db.png", "/dc.png", "/dd.png", "/de.png", "/df.png", "/dg.png", "/dh.png", "/di.png", "/dj.png", "/dk.png", "/dl.png", "/dm.png", "/dn.png", "/do.png", "/dp.png", "/dq.png", "/dr.png", "/ds.png", "/dt.png", "/du.png", "/dv.png", "/dw.png", "/dx.png", "/dy.png"};
		// Of the arrays built here, only id is kept in a field.
		id = -2;
	}

	private static int drawText8(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawText(g, text, x, y);
	}

	private static int stringWidth(int index)
	{
		return TextRenderer.getStringWidth(index);
	}

	private static void setFontAndImage(int fontIndex, int imageIndex)
	{
		TextRenderer.setFontAndImage(fontIndex, imageIndex);
	}

	public LoadingScreen3()
	{
	}

	public final void init()
	{
		// Reads the current state count as this state's number and publishes the instance for the
		// static methods.
		id = StateManager.stateCount;
		instance = this;
		// Title string 5, no left soft key (-1) and right soft key 10.
		titleId = 5;
		softKeyLeft = -1;
		softKeyRight = 10;
		active = true;
		layoutForState(0);
	}

	public static void show()
	{
		StateManager.changeState(id);
	}

	public final void run()
	{
		try
		{
			// Every three image slots share one frame URL slot: slots 11-13 map to 0 and 14-16 to 1.
			// A slot below 11 gives a negative index.
			int frameIndex = (frameImageSlot - 11) / 3;

			// With no URL the preview is shown right away; otherwise the fetch is queued and the
			// result arrives through setMediumFrame.
			if (FrameSelectState.frameUrls[frameIndex] == null)
			{
				MapView.selectImage(frameImageSlot);
				MapView.setBackground(previewImage);
				MapView.show();
				return;
			}

			// The stored URL must already carry a query string, since the extra parameters are
			// joined with & rather than ?.
			String url = FrameSelectState.frameUrls[frameIndex] + "&size=medium&" + TextRenderer.buildStatsQuery();
			TextRenderer.instance.enqueue(url, true);
			return;
		}
		catch (OutOfMemoryError e)
		{
			// Asks for garbage collection before showing error 0x1c, then pauses 200 ms before the
			// thread ends.
			e.printStackTrace();
			System.gc();
			ErrorScreen.showError(0x1c);
			AppUtil.sleep(200L);
			return;
		}
		catch (Exception e)
		{
			// Any other failure, such as a frame index out of range, is shown with the exception's
			// own text.
			ErrorScreen.showErrorMessage("Error: " + e);
		}
	}

	/**
	 * The argument (the downloaded medium frame) becomes the frame and previewImage the photo.
	 */
	public static void setMediumFrame(Image frameImage)
	{
		// Same MapView handoff as the no-URL path in run, except that the downloaded image
		// replaces the selected image slot.
		MapView.setImage(frameImage);
		MapView.setBackground(previewImage);
		MapView.show();
	}

	public final void onEnter(int previousStateId)
	{
		// Clearing the flag lets the next paint with x == 0 start a fresh loading thread on every
		// visit.
		loading = false;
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
			paintBackground(g);
			String dots = "";
			// The count of 500 ms ticks modulo 3 cycles through 0, 1 and 2 every 1.5 seconds; a
			// tick count of 7 gives 7 % 3 = 1 and two dots.
			int dotCount = (int) ((System.currentTimeMillis() / 500L) % 3L);

			if (dotCount == 0)
			{
				dots = ".";
			}
			else if (dotCount == 1)
			{
				dots = "..";
			}
			else
			{
				dots = "...";
			}

			setFontAndImage(0, 5);
			// Only string 17 is measured, so the label is centred without its dots and they grow
			// to the right.
			int textWidth = stringWidth(17);
			int textX = x + (width - textWidth) / 2;
			// Places the label a third of the way down the content area.
			int textY = y + height / 3;
			drawText8(g, TextRenderer.strings[17] + dots, textX, textY);
			// Asking for another redraw on every frame keeps the dots moving while the thread
			// works.
			requestRedraw();
		}

		// The loading thread starts once the screen is in place
		if (x == 0 && !loading)
		{
			// Set before the thread starts so the next paint cannot launch a second one.
			loading = true;
			new Thread(this).start();
		}
	}

	public final void handleKey(int keyCode)
	{
		// Key 6 leaves for CameraScreen; every other key is ignored.
		switch (keyCode)
		{
			case 6:
				CameraScreen.show();
				break;
		}
	}

	public final int getStateId()
	{
		return id;
	}

	public final String toString()
	{
		return getClass().getName() + " (id = " + id + ")";
	}

}
