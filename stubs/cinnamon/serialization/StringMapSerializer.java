// Stand-in for the Cinnamon core library's serializer of string maps: a count, then length-prefixed UTF-8 keys
// and values, each number written in 7-bit groups. Nothing is written when the result would pass the limit.
package cinnamon.serialization;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StringMapSerializer {

  private final int limit;

  public StringMapSerializer(final int limit) {
    this.limit = limit;
  }

  public void toBuffer(final Map<String, String> map, final ByteBuffer buffer) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeNumber(out, map.size());
    for (Map.Entry<String, String> entry : map.entrySet()) {
      writeString(out, entry.getKey());
      writeString(out, entry.getValue());
    }
    if (out.size() <= limit && out.size() <= buffer.remaining())
      buffer.put(out.toByteArray());
  }

  public Map<String, String> fromBuffer(final ByteBuffer buffer) {
    final Map<String, String> map = new HashMap<>();
    for (int count = readNumber(buffer); count > 0; count--) {
      map.put(readString(buffer), readString(buffer));
    }
    return map;
  }

  private static void writeString(final ByteArrayOutputStream out, final String value) {
    final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeNumber(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  private static String readString(final ByteBuffer buffer) {
    final byte[] bytes = new byte[readNumber(buffer)];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static void writeNumber(final ByteArrayOutputStream out, int value) {
    while (value >= 0x80) {
      out.write(value & 0x7f | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  private static int readNumber(final ByteBuffer buffer) {
    int value = 0;
    for (int shift = 0; ; shift += 7) {
      final byte b = buffer.get();
      value |= (b & 0x7f) << shift;
      if (b >= 0) return value;
    }
  }

}
