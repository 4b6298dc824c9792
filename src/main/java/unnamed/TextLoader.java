/*
 * Loads a language's string table from the classpath resource "/text_" + language + ".bin":
 * readData copies the whole stream in 1024-byte chunks and hands the bytes to Strings.load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextLoader extends ResourceLoader {
   private String resourcePath;

   public TextLoader(RecordStoreAccess store, String language) {
      super(store);
      this.resourcePath = "/text_" + language + ".bin";
      super.description = "text";
      super.resourceName = this.resourcePath;
   }

   protected final void readData(DataInputStream in) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];

      int read;
      // Reading ends at end of stream (-1) or on a read of zero bytes.
      while ((read = in.read(chunk)) > 0) {
         buffer.write(chunk, 0, read);
      }

      buffer.close();
      Strings.load(buffer.toByteArray());
   }

   public final InputStream openStream(String path) {
      // The path begins with "/", so it is resolved from the classpath root rather than this
      // class's package.
      return this.getClass().getResourceAsStream(path);
   }

   public final InputStream openStreamById(int id) {
      // No resource is found by id; this always returns null.
      return null;
   }
}
