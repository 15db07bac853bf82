package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the resource pack: one resource a line, its key, then its bytes as numbers from 0 to 255,
 * each after one space. readBytes answers null for a key the pack does not hold.
 */
public final class ResourceLoader {
  private Hashtable resources = new Hashtable();

  public ResourceLoader(String path) {
    try {
      InputStream in = getClass().getResourceAsStream(path);
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for (int n = in.read(chunk); n > 0; n = in.read(chunk)) all.write(chunk, 0, n);
      in.close();
      byte[] text = all.toByteArray();
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      String key = null;
      int start = 0;
      for (int i = 0; i <= text.length; i++) {
        int c = i < text.length ? text[i] : '\n';
        if (c != ' ' && c != '\n') continue;
        String word = new String(text, start, i - start).trim();
        start = i + 1;
        if (key == null) {
          key = word;
        } else if (word.length() > 0) {
          value.write(Integer.parseInt(word));
        }
        if (c == '\n') {
          if (key.length() > 0) this.resources.put(key, value.toByteArray());
          key = null;
          value.reset();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final byte[] readBytes(String key) {
    return (byte[])this.resources.get(key);
  }
}
