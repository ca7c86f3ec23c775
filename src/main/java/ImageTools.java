/*
 * Static helpers that scale and rotate MIDP images by reading them into ARGB int arrays.
 * Trigonometry is fixed point, with sine and cosine scaled by 1000 and interpolated from a table
 * in 10-degree steps. bufferWidth, bufferHeight, offsetX and offsetY are one-shot settings: a
 * caller sets them before a call, and scaleTo and both rotation paths put them back to their
 * defaults before returning. The colour 0xFF00FF acts as a key colour: scaling makes source pixels
 * of that colour transparent, and overlay rotation skips them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTools {
	// -1293128 means no target buffer size is set
	public static int bufferWidth = -1293128;
	
	/**
	 * Read only when bufferWidth is set.
	 */
	public static int bufferHeight = -1293128;
	
	/**
	 * Added to the destination position in scaleTo; the rotation paths ignore the offsets but
	 * still reset them.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	
	/**
	 * Where scaleTo draws backgroundImage; unlike the buffer settings these are never reset here.
	 */
	public static int shiftX = 0;
	public static int shiftY = 0;
	
	/**
	 * When set, scaleTo draws it in place of the bgColor fill; it stays set across calls.
	 */
	public static Image backgroundImage = null;
	private static int[] sineTable = { 
		0, 10, 20, 30, 40, 50, 60, 70, 80, 90
	};

	/**
	 * Sine times 1000 at 0, 10, ..., 90 degrees, which is how interpolateSine and the /1000 in the
	 * rotation code use it.
	 */
	private static int[] sines = { 
		0, 174, 342, 500, 643, 766, 866, 940, 985, 1000
	};
	
	public static Image scaleToHeight(Image image, int height) {
		// Keeps the aspect ratio: 200x100 scaled to height 50 gives width 200*50/100 = 100.
		int newWidth = image.getWidth() * height / image.getHeight();
		return scaleTo(image, newWidth, height, 0);
	}

	public static Image fitInside(Image image, int maxWidth, int maxHeight) {
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int newWidth = srcWidth * maxHeight / srcHeight;
		int newHeight = srcHeight * maxWidth / srcWidth;
		// 200x100 into 80x80: width for full height is 160 > 80, so the result is 80 wide and
		// 100*80/200 = 40 high.
		return (newWidth > maxWidth) ? scaleTo(image, maxWidth, newHeight, 0)
				: scaleTo(image, newWidth, maxHeight, 0);
	}
	
	public static Image scaleKeyed(Image image, int newWidth, int newHeight) {
		// The area the image does not cover stays key-coloured, so overlayRotated later skips it.
		return scaleTo(image, newWidth, newHeight, 0xff00FF);
	}

	private static Image scaleTo(Image image, int newWidth, int newHeight, int bgColor) {
		
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();

		// Nearest-neighbour steps in thousandths: 300 wide to 150 gives 2000, so output x 10 reads
		// source x 20.
		int widthRatio = srcWidth * 1000 / newWidth;
		int heightRatio = srcHeight * 1000 / newHeight;

		Image dst;

		int dstX, dstY;
		
		// With a buffer size set, the scaled image is centred in the larger image before offsets
		// apply.
		if (bufferWidth != -1293128) {
			dst = Image.createImage(bufferWidth, bufferHeight);
			dstX = (bufferWidth - newWidth) / 2 + offsetX;
			dstY = (bufferHeight - newHeight) / 2 + offsetY;
		} else {
			dst = Image.createImage(newWidth, newHeight);
			dstX = offsetX;
			dstY = offsetY;
		}
		
		Graphics dstG = dst.getGraphics();
		dstG.setClip(0, 0, dst.getWidth(), dst.getHeight());
		
		if (backgroundImage == null) {
			dstG.setColor(bgColor);
			dstG.fillRect(0, 0, dst.getWidth(), dst.getHeight());
		} else {
			dstG.drawImage(backgroundImage, shiftX, shiftY, 0);	
		}
		
		int pixels[] = new int[srcWidth];
		int outPixels[] = new int[newWidth];

		for (int y = 0; y < newHeight; ++y) {
			image.getRGB(pixels, 0, srcWidth, 0, y * heightRatio / 1000,
					srcWidth, 1);
			for (int x = 0; x < newWidth; ++x) {
				outPixels[x] = pixels[x * widthRatio / 1000];
				// Key-coloured pixels become 0, which drawRGB with alpha processing leaves
				// transparent, so the fill or background shows through.
				if ((outPixels[x] & 0xffffff) == 0xff00FF) {
					outPixels[x] = 0;
				}
			}
			// Only the part inside dst is drawn: MicroEmulator's drawRGB on a mutable image
			// does not clip.
			int left = dstX < 0 ? -dstX : 0;
			// right is the exclusive end within outPixels: with dstX -5, newWidth 20 and a
			// destination 10 wide, left is 5 and right is 15, drawing pixels 5 to 14 at x 0 to 9.
			int right = dstX + newWidth > dst.getWidth() ? dst.getWidth() - dstX : newWidth;
			if (y + dstY >= 0 && y + dstY < dst.getHeight() && left < right) {
				dstG.drawRGB(outPixels, left, newWidth, dstX + left, y + dstY, right - left, 1, true);
			}
		}

		bufferWidth = -1293128;
		bufferHeight = -1293128;
		
		offsetX = 0;
		offsetY = 0;
		
		System.gc();
		
		return dst;
	}

	private static int interpolateSine(int degrees) {
		int index = degrees / 10;
		// Linear interpolation for 0 to 90 degrees: 45 gives 643 + (766-643)*5/10 = 704; 90 hits
		// sines[9] exactly, so index+1 is never read.
		return ((degrees % 10) == 0) ? sines[index] : sines[index]
				+ (sines[index + 1] - sines[index]) * (degrees % 10) / 10;
	}

	public static int sinDegrees(int degrees) {
		int sign = 1;
		// Java's % keeps the sign, so a negative angle is mirrored with its sign flipped: -30
		// gives -500, and 200 gives -interpolateSine(20) = -342.
		degrees %= 360;
		if (degrees < 0) {
			degrees = -degrees;
			sign = -1;
		}
		if (degrees <= 90) {
			return sign * interpolateSine(degrees);
		} else if (degrees <= 180) {
			return sign * interpolateSine(180 - degrees);
		} else if (degrees <= 270) {
			return -sign * interpolateSine(degrees - 180);
		}
		return -sign * interpolateSine(360 - degrees);
	}

	public static int cosDegrees(int degrees) {
		degrees %= 360;
		// Cosine is even, so only the absolute value matters; 120 gives -interpolateSine(30) =
		// -500.
		if (degrees < 0) degrees = -degrees;
		if (degrees <= 90) {
			return interpolateSine(90 - degrees);
		} else if (degrees <= 180) {
			return -interpolateSine(degrees - 90);
		} else if (degrees <= 270) {
			return -interpolateSine(270 - degrees);
		}
		return interpolateSine(degrees - 270);
	}

	/**
	 * Maps backwards from each destination pixel to its source pixel, so there are no holes;
	 * positions that land outside the source get bgColor.
	 */
	private static void rotatePixels(int[] src, int[] dst, int width,
			int height, int degrees, int centerX, int centerY, int bgColor) {
		int x, y, x2, y2 = 0;
		int sin = sinDegrees(degrees);
		int cos = cosDegrees(degrees);
		int index = 0;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				dst[index] = bgColor;
				x = j - centerX;
				y = i - centerY;
				x2 = centerX + (cos * x + sin * y) / 1000;
				y2 = centerY - (sin * x - cos * y) / 1000;
				if (x2 > -1 && x2 < width && y2 > -1 && y2 < height) {
					dst[index] = src[y2 * width + x2];
				}
				++index;
			}
		}
	}

	/**
	 * Starts each destination pixel from the overlay and replaces it with the rotated source pixel
	 * unless that pixel is key-coloured. Only the overlap of both sizes is written; the rest of
	 * dst stays 0.
	 */
	private static void rotateOverlayPixels(int[] src, int[] dst, int srcWidth,
			int srcHeight, int degrees, int centerX, int centerY, int[] o,
			int oWidth, int oHeight) {
		int x, y, x2, y2, color = 0;
		int sin = sinDegrees(degrees);
		int cos = cosDegrees(degrees);
		for (int i = 0; i < srcHeight && i < oHeight; ++i) {
			for (int j = 0; j < srcWidth && j < oWidth; ++j) {
				dst[i * srcWidth + j] = o[i * oWidth + j];
				x = j - centerX;
				y = i - centerY;
				x2 = centerX + (cos * x + sin * y) / 1000;
				y2 = centerY - (sin * x - cos * y) / 1000;
				if (x2 > -1 && x2 < srcWidth && y2 > -1 && y2 < srcHeight) {
					color = src[y2 * srcWidth + x2];
					if ((color & 0xffffff) != 0xff00FF) {
						dst[i * srcWidth + j] = color;
					}
				}
			}
		}
	}

	public static Image rotateImage(Image src, int degrees, int bgColor) {
		int[] srcPixels;
		int width = src.getWidth();
		int height = src.getHeight();
		srcPixels = new int[width * height];
		src.getRGB(srcPixels, 0, width, 0, 0, width, height);
		src = null;
		Image dst = rotateToImage(srcPixels, width, height, degrees, bgColor);
		srcPixels = null;
		System.gc();
		return dst;
	}

	public static Image overlayRotated(Image src, int degrees, Image overlay) {
		int[] srcPixels;
		int width = src.getWidth();
		int height = src.getHeight();
		srcPixels = new int[width * height];
		src.getRGB(srcPixels, 0, width, 0, 0, width, height);
		int oWidth = overlay.getWidth();
		int oHeight = overlay.getHeight();
		int[] overlayPixels = new int[oWidth * oHeight];
		overlay.getRGB(overlayPixels, 0, oWidth, 0, 0, oWidth, oHeight);
		src = null;
		overlay = null;
		Image dst = overlayRotatedPixels(srcPixels, width, height, degrees, overlayPixels, oWidth, oHeight);
		srcPixels = null;
		overlayPixels = null;
		System.gc();
		return dst;
	}

	private static Image overlayRotatedPixels(int[] srcPixels, int width,
			int height, int degrees, int[] o, int oWidth, int oHeight) {
		int[] dstPixels = new int[width * height];
		rotateOverlayPixels(srcPixels, dstPixels, width, height, degrees,
				width / 2, height / 2, o, oWidth, oHeight);
		Image image;
		
		// A set buffer only enlarges the image; the pixels are still drawn at 0,0 with the source
		// size.
		if (bufferWidth != -1293128) {
			image = Image.createImage(bufferWidth, bufferHeight);
		} else {
			image = Image.createImage(width, height);
		}
		
		Graphics g = image.getGraphics();
		// Alpha is not processed, so every pixel is drawn opaque, including the zeros left outside
		// the overlay area.
		g.drawRGB(dstPixels, 0, width, 0, 0, width, height, false);
		dstPixels = null;

		bufferWidth = -1293128;
		bufferHeight = -1293128;
		
		offsetX = 0;
		offsetY = 0;
		
		System.gc();

		return image;
	}

	private static Image rotateToImage(int[] srcPixels, int width, int height,
			int degrees, int bgColor) {
		int[] dstPixels = new int[width * height];
		rotatePixels(srcPixels, dstPixels, width, height, degrees, width / 2, height / 2, bgColor);
		Image image;
		
		if (bufferWidth != -1293128) {
			image = Image.createImage(bufferWidth, bufferHeight);
		} else {
			image = Image.createImage(width, height);
		}
		
		Graphics g = image.getGraphics();
		g.drawRGB(dstPixels, 0, width, 0, 0, width, height, false);
		dstPixels = null;
		
		bufferWidth = -1293128;
		bufferHeight = -1293128;
		
		offsetX = 0;
		offsetY = 0;
		
		System.gc();

		return image;
	}
}
