/*
 * Reads and writes photo files through the JSR-75 FileConnection API and decodes them into LCDUI
 * images. getPhotosDir finds and caches a directory for saved pictures, and writeFile writes to a
 * full file URL such as one built from it. findFiles walks every file-system root recursively and
 * collects URLs whose extension matches into the shared foundFiles vector. The shared
 * searchAborted flag stops the whole walk once access is denied. loadImage reads a whole file, or
 * a bundled resource, into an image, while loadThumbnail first tries the JPEG thumbnail embedded
 * near the start of a file and falls back to the full file only when it is small.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class PhotoFiles {
   /**
    * Cached result of getPhotosDir; because it is public, a value set here is returned without any
    * probing.
    */
   public static String photosDir = null;
   private static Vector foundFiles;
   private static boolean searchAborted = false;

   public static String getPhotosDir() {
      // A null result is not cached, so a call that found no directory probes again next time.
      if (photosDir != null) {
         return photosDir;
      } else {
         // Starts from the platform's photos-directory property, which may be null on devices that
         // do not define it.
         String url = System.getProperty("fileconn.dir.photos");

         try {
            // A c:/pictures directory, when present, takes priority over the property; any failure
            // to open it keeps the property value.
            FileConnection connection = (FileConnection)Connector.open("file:///c:/pictures/");
            if (connection.exists()) {
               url = "file:///c:/pictures/";
            }
            connection.close();
         } catch (Exception e) {
            new StringBuffer().append("Could not open c:/pictures ").append(e).toString();
         }

         new StringBuffer().append("url = ").append(url).toString();
         photosDir = url;
         return url;
      }
   }

   /**
    * Replaces any existing file at url; the stream and connection are closed even if create or
    * write throws.
    */
   public static void writeFile(byte[] data, String url) throws Throwable {
      new StringBuffer().append("Opening FileConnection for ").append(url).toString();
      FileConnection connection = (FileConnection)Connector.open(url);
      OutputStream stream = null;
      try {
         // FileConnection.create throws if the file already exists, so an old file is deleted
         // first.
         if (connection.exists()) {
            connection.delete();
         }

         connection.create();
         stream = connection.openOutputStream();
         stream.write(data);
      } finally {
         if (stream != null) {
            stream.close();
         }
         connection.close();
      }
   }

   public static String[] findFiles(String extension) {
      // Both shared fields are reset on every call, so two searches must not run at the same time.
      foundFiles = new Vector();
      searchAborted = false;
      searchDir(null, 0, extension);
      // Results come out in the order the walk found them; the array is empty when nothing
      // matched.
      int count = foundFiles.size();
      new StringBuffer().append("Found ").append(count).append(" files").toString();
      String[] files = new String[count];

      for(int index = 0; index < count; ++index) {
         files[index] = (String)foundFiles.elementAt(index);
      }

      return files;
   }

   // Depth 0 walks the file system roots; deeper levels list a directory and recurse into subfolders.
   private static void searchDir(String dir, int depth, String extension) {
      if (!searchAborted) {
         new StringBuffer().append("finding files in ").append(dir).append(" depth = ").append(depth).toString();

         try {
            Enumeration roots;
            String rootUrl;
            if (depth == 0) {
               roots = FileSystemRegistry.listRoots();
               // With no roots at all the user is told, and the result stays empty.
               if (!roots.hasMoreElements()) {
                  ErrorScreen.showErrorMessage("No filesystems found.");
                  return;
               }

               do {
                  rootUrl = "file:///" + (String)roots.nextElement();
                  searchDir(rootUrl, depth + 1, extension);
               } while(roots.hasMoreElements() && !searchAborted);

               return;
            }

            dir.lastIndexOf(47, dir.length() - 2);
            int dotIndex = 0;

            try {
               FileConnection connection = (FileConnection)Connector.open(dir, Connector.READ);

               try {
                  Enumeration entries = connection.list();

                  while(entries.hasMoreElements() && !searchAborted) {
                     String entry;
                     // Directory entries returned by list end in a slash; only these are recursed
                     // into, with no depth limit beyond the tree itself.
                     if ((entry = (String)entries.nextElement()).endsWith("/") && !searchAborted) {
                        searchDir(dir + entry, depth + 1, extension);
                     } else {
                        // 46 is '.', so the text after the last dot is compared ignoring case:
                        // with extension jpg, IMG1.JPG matches, while a name with no dot is
                        // skipped.
                        dotIndex = entry.lastIndexOf(46);
                        if (dotIndex != -1 && extension.equalsIgnoreCase(entry.substring(dotIndex + 1))) {
                           foundFiles.addElement(dir + entry);
                        }
                     }
                  }
               } finally {
                  connection.close();
               }

               return;
            } catch (SecurityException e) {
               new StringBuffer().append("not authorized 1: ").append(e).toString();
               searchAborted = true;
               return;
            } catch (Throwable e) {
               new StringBuffer().append("error 1 finding files ").append(e).toString();
            }
         } catch (SecurityException e) {
            new StringBuffer().append("not authorized 2: ").append(e).toString();
            searchAborted = true;
            return;
         } catch (Throwable e) {
            new StringBuffer().append("error 2 finding files ").append(e).toString();
            return;
         }

      }
   }

   private static byte[] readFile(String url) throws Throwable {
      new StringBuffer().append("reading file ").append(url).toString();
      byte[] data = null;
      FileConnection connection = (FileConnection)Connector.open(url, Connector.READ);
      InputStream stream = null;
      int size;
      try {
         // Files of 1048576 bytes or more are refused by throwing OutOfMemoryError before any
         // buffer is allocated; the size is cast to int.
         if ((size = (int)connection.fileSize()) >= 1048576) {
            throw new OutOfMemoryError();
         } else {
            stream = connection.openInputStream();
            data = new byte[size];
            // Reads until the array is full, however the stream splits the data.
            new DataInputStream(stream).readFully(data);
            return data;
         }
      } finally {
         if (stream != null) {
            stream.close();
         }
         connection.close();
      }
   }

   public static Image loadImage(String location) throws Throwable {
      // A location containing file:/ is read from the file system; anything else is loaded as an
      // application resource.
      if (location.indexOf("file:/") != -1) {
         byte[] data = readFile(location);
         Image image = Image.createImage(data, 0, data.length);
         // The byte array is no longer referenced once decoded, so collecting here frees it before
         // the caller needs more memory.
         System.gc();
         return image;
      } else {
         return Image.createImage(location);
      }
   }

   public static Image loadThumbnail(String path) throws Throwable {
      byte[] data = null;
      int size = 0;
      FileConnection connection = null;
      InputStream stream = null;
      Image image;
      try {
         connection = (FileConnection)Connector.open(path, Connector.READ);
         stream = connection.openInputStream();
         // The embedded thumbnail is tried first, scanning at most 24476 bytes, so a large photo
         // need not be decoded in full.
         image = PhotoFiles.extractThumbnail(stream, 24476L);
         if (image == null) {
            new StringBuffer().append("Thumbnail not found in ").append(path).toString();
            size = (int)connection.fileSize();
            new StringBuffer().append("fileSize of ").append(path).append(" = ").append(size).toString();
            // Only files under 30000 bytes are read whole for decoding.
            if (size < 30000) {
               data = new byte[size];
               // extractThumbnail has consumed part of the stream, so it is reopened to read the
               // file from its first byte.
               stream.close();
               stream = connection.openInputStream();
               new DataInputStream(stream).readFully(data);
            }

            image = Image.createImage(data, 0, data.length);
         }

      } catch (Throwable e) {
         // Errors are logged and rethrown; the finally block still closes the stream and
         // connection and swallows any close failure, so the original error is what the caller
         // sees.
         new StringBuffer().append("Could not get thumbnail from ").append(path).append(": ").append(e).toString();
         throw e;
      } finally {
         try {
            System.gc();
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Throwable e) {
            new StringBuffer().append("Error closing: ").append(e).toString();
         }

      }

      return image;
   }

   // Looks for the embedded JPEG (an FFD8 ... FFD9 block) that follows the file's own start marker.
   private static Image extractThumbnail(InputStream stream, long limit) {
      // The copied thumbnail must fit this buffer; a longer one returns null.
      byte[] buffer = new byte[16284];
      byte[] oneByte = new byte[]{0};
      int length = 0;
      int position = 0;
      byte first = 0;
      byte second = 0;

      try {
         stream.read(oneByte);
         first = oneByte[0];
         stream.read(oneByte);
         second = oneByte[0];
         position += 2;
         // A stream that does not start with FF D8 (255, 216) is not scanned at all.
         if ((first & 255) == 255 && (second & 255) == 216) {
            byte marker = 0;

            while(true) {
               // Bytes are skipped until an FF byte, and the byte after each FF is checked for D8
               // (216), the start of the embedded image; a start found past byte 8192 gives up
               // with null.
               if (marker != -1 && position < limit) {
                  stream.read(oneByte);
                  marker = oneByte[0];
                  ++position;
                  continue;
               }

               stream.read(oneByte);
               marker = oneByte[0];
               ++position;
               if (position > 8192) {
                  return null;
               }

               if ((marker & 255) == 216) {
                  break;
               }

               if (position >= limit) {
                  break;
               }
            }

            if (position >= limit) {
               return null;
            } else {
               // The scan consumed the FF D8 pair, so it is written back to open the copy.
               buffer[length++] = -1;
               buffer[length++] = marker;
               byte current = 0;

               while(true) {
                  // Two free slots are kept so the current byte and the extra byte written after
                  // FF D9 both fit.
                  if (length + 2 > buffer.length) {
                     return null;
                  }

                  // Bytes are copied until an FF byte, and the byte after it is checked for D9
                  // (217), the end marker.
                  if (current != -1) {
                     stream.read(oneByte);
                     current = oneByte[0];
                     buffer[length++] = current;
                     continue;
                  }

                  stream.read(oneByte);
                  current = oneByte[0];
                  buffer[length++] = current;
                  if ((current & 255) == 217) {
                     buffer[length++] = -1;
                     // The image is decoded from the copied FF D8 to FF D9 range; the byte written
                     // after D9 lies outside the length passed.
                     return Image.createImage(buffer, 0, length - 1);
                  }
               }
            }
         } else {
            return null;
         }
      } catch (Throwable e) {
         // Any read or decode error counts as no thumbnail.
         new StringBuffer().append("Error in getThumbnailFromStream: ").append(e).toString();
         return null;
      }
   }

   static {
      new Object();
   }
}
