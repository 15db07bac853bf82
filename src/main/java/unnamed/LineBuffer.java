/*
 * Wraps a byte payload that is read in order as separator-delimited fields, decoded as strings,
 * ints or booleans, next to a separate array of text lines with an integer type and a label. A
 * read position shared by the read methods moves forward one field per call. joinLines and
 * booleanToBytes produce payloads in the same format, and create wraps joined parts as type 2.
 */
package unnamed;

public final class LineBuffer {
   public final int type;
   public final String label;
   private final byte[] data;
   private final String[] lines;
   /**
    * Static, so every instance splits on the same byte and joinLines inserts that byte.
    */
   private static char separator = '\n';
   private int position;

   public LineBuffer(int type, String label, byte[] data, String[] lines) {
      this.type = type;
      this.label = label == null?"":label;
      this.data = data == null?new byte[0]:data;
      // A null array becomes a single empty line, and null entries become "", so getLine always
      // has an entry to return until removeFirstLine runs.
      if(lines == null) {
         this.lines = new String[1];
         this.lines[0] = "";
      } else {
         this.lines = new String[lines.length];

         for(int i = 0; i < this.lines.length; ++i) {
            if(lines[i] != null) {
               this.lines[i] = lines[i];
            } else {
               this.lines[i] = "";
            }
         }
      }

   }

   public static final LineBuffer create(String label, byte[][] parts) {
      return new LineBuffer(2, label, joinLines(parts), null);
   }

   // returns the bytes up to the next separator, or null when all data has been read
   public final byte[] nextBytes() {
      // For data "12\n1", the first call returns "12" and moves position to 3. The second returns
      // "1" as the tail, the third returns null. Two adjacent separators yield an empty array.
      if(this.position == this.data.length) {
         return null;
      } else {
         for(int i = this.position; i < this.data.length; ++i) {
            if(this.data[i] == separator) {
               byte[] line = new byte[i - this.position];
               System.arraycopy(this.data, this.position, line, 0, i - this.position);
               this.position = i + 1;
               return line;
            }
         }

         byte[] rest = new byte[this.data.length - this.position];
         System.arraycopy(this.data, this.position, rest, 0, this.data.length - this.position);
         this.position = this.data.length;
         return rest;
      }
   }

   public final String readString() {
      try {
         return new String(this.nextBytes(), "UTF-8");
      } catch (Exception e) {
         return new String(this.nextBytes());
      }
   }

   public final int readInt() {
      // The field must be decimal text; otherwise Integer.parseInt throws NumberFormatException.
      return Integer.parseInt(new String(this.nextBytes()));
   }

   public final boolean readBoolean() {
      // Only the value 1 counts as true. Zero and every other integer give false.
      return this.readInt() == 1;
   }

   public final String getFirstLine() {
      return this.getLine(0);
   }

   public final String getLine(int index) {
      // An index out of range falls back to the last line instead of throwing.
      return index >= 0 && index < this.lines.length?this.lines[index]:this.lines[this.lines.length - 1];
   }

   /**
    * Shifts every line down one place and nulls the last slot. The array keeps its length, so
    * getLine can then return null.
    */
   public final void removeFirstLine() {
      for(int i = 0; i < this.lines.length - 1; ++i) {
         this.lines[i] = this.lines[i + 1];
      }

      this.lines[this.lines.length - 1] = null;
   }

   public static final byte[] booleanToBytes(boolean value) {
      // Writes "1" or "0", which readBoolean reads back.
      return value?Integer.toString(1).getBytes():Integer.toString(0).getBytes();
   }

   // concatenates the parts with the separator between them
   public static final byte[] joinLines(byte[][] parts) {
      // Parts {"ab", "c"} give total 3, length 4 and the result "ab\nc". A non-null array must
      // hold at least one part, because the last part is read directly.
      if(parts == null) {
         return null;
      } else {
         int total = 0;
         int offset = 0;

         int i;
         for(i = 0; i < parts.length - 1; ++i) {
            total += parts[i].length + 1;
         }

         i = total + parts[parts.length - 1].length;
         byte[] result = new byte[i];

         for(int j = 0; j < parts.length - 1; ++j) {
            System.arraycopy(parts[j], 0, result, offset, parts[j].length);
            offset += parts[j].length;
            result[offset] = (byte)separator;
            ++offset;
         }

         System.arraycopy(parts[parts.length - 1], 0, result, offset, parts[parts.length - 1].length);
         return result;
      }
   }
}
