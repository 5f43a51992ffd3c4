/*
 * Saves a resumable download position and restores it from one line of text. The position is the
 * image header, an offset into the compressed stream, and totals of bytes read and written.
 * toString writes the header's own text, a "|", then semicolon-terminated key:value pairs.
 * fromString splits the text on "|" and then on ";". It reads the header section for version and
 * uncompressedSize keys and the second section for the three counters, logging any other key.
 */
package app.download;

import app.image.FileHeader;
import app.touch.AppLog;

public final class ArchiveCheckpoint
{
   public FileHeader metadata;
   public long compressedStreamOffset;
   public long totalReadSize;
   public long totalWriteSize;

   @Override
   public final String toString() {
       return metadata+"|"
              + "compressedStreamOffset:"+compressedStreamOffset+";"
              + "totalReadSize:"+totalReadSize+";"
              + "totalWriteSize:"+totalWriteSize+";";
   }

   /**
    * A null string yields null. Otherwise the text must contain a "|", because sections[1] is read
    * unconditionally. Each pair must also contain ":", or reading keyValue[1] throws.
    */
   public static ArchiveCheckpoint fromString(String str) {
       if (str == null)
           return null;
       ArchiveCheckpoint cp = new ArchiveCheckpoint();
       String[] sections = str.split("\\|");

       {
           // In the header section, version is kept as text and uncompressedSize is parsed as a
           // long. Absent keys leave whatever FileHeader(1) set.
           String[] splitMetadata = sections[0].split(";");
           FileHeader fh = new FileHeader(1);
           for (String s : splitMetadata) {
               String[] keyValue = s.split(":");
               if (keyValue[0].equals("version"))
                   fh.version = keyValue[1];
               else if (keyValue[0].equals("uncompressedSize"))
                   fh.uncompressedSize = Long.parseLong(keyValue[1]);
               else
                   AppLog.error("sdf", "ArchiveMetadata.fromString(): Unknown key: " + keyValue[0]);
           }
           cp.metadata = fh;
       }

       {
           // split drops trailing empty strings, so the ";" that toString writes after the last
           // pair adds no extra item. Any counter whose key is absent stays 0.
           String[] splitMetadata = sections[1].split(";");
           for (String s : splitMetadata) {
               String[] keyValue = s.split(":");
               if (keyValue[0].equals("compressedStreamOffset"))
                   cp.compressedStreamOffset = Long.parseLong(keyValue[1]);
               else if (keyValue[0].equals("totalReadSize"))
                   cp.totalReadSize = Long.parseLong(keyValue[1]);
               else if (keyValue[0].equals("totalWriteSize"))
                   cp.totalWriteSize = Long.parseLong(keyValue[1]);
               else
                   AppLog.error("sdf", "CheckPointData.fromString(): Unknown key: " + keyValue[0]);
           }
       }

       return cp;
   }
}
