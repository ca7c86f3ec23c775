import javax.microedition.lcdui.Image;

/**
 * The saved picture to share (no screen): its file name, JPEG bytes and the picture itself.
 */
public final class Assets extends BaseState
{
	/**
	 * -2 until init assigns the state's index.
	 */
	public static int id = -2;
	public static String photoName;
	public static byte[] photoData;
	public static Image sourceImage;
	public static Image titleImage;

	public final void init()
	{
		id = StateManager.stateCount;
	}

	public static void onSaved(String path)
	{
		// Takes ThumbnailLoader's current values; both images get the same thumbnail.
		photoName = ThumbnailLoader.fileName;
		photoData = ThumbnailLoader.jpegData;
		sourceImage = ThumbnailLoader.thumbnail;
		titleImage = ThumbnailLoader.thumbnail;
	}
}
