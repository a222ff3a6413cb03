package ai.lordatec.app.recorder;

import android.media.MediaMuxer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's muxer writes the samples and nothing else; a device's muxer finishes the file on
 * stop with its index. This one does that one thing: on stop the samples become an {@code mdat}
 * box followed by a {@code moov} box whose {@code mvhd} declares the duration.
 */
@Implements(MediaMuxer.class)
public class FinalizingMuxer extends ShadowMediaMuxer {
  private static final Map<Long, String> PATHS = new ConcurrentHashMap<>();
  private static final Map<Long, Long> LAST_US = new ConcurrentHashMap<>();

  @RealObject private MediaMuxer realMuxer;

  @Implementation
  @Override
  protected void __constructor__(String path, int format) throws IOException {
    super.__constructor__(path, format);
    PATHS.put(ReflectionHelpers.<Long>getField(realMuxer, "mNativeObject"), path);
  }

  @Implementation
  protected static void nativeWriteSampleData(
      long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags) {
    LAST_US.merge(nativeObject, presentationTimeUs, Math::max);
    ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
  }

  @Implementation
  protected static void nativeStop(long nativeObject) {
    ShadowMediaMuxer.nativeStop(nativeObject);
    File file = new File(PATHS.remove(nativeObject));
    long durationMs = LAST_US.getOrDefault(nativeObject, 0L) / 1000;
    LAST_US.remove(nativeObject);
    try {
      byte[] samples = Files.readAllBytes(file.toPath());
      try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
        out.setLength(0);
        out.writeInt(8 + samples.length);
        out.writeBytes("mdat");
        out.write(samples);
        out.writeInt(8 + 8 + 20);
        out.writeBytes("moov");
        out.writeInt(8 + 20);
        out.writeBytes("mvhd");
        out.writeInt(0); // version 0, no flags
        out.writeInt(0); // creation time
        out.writeInt(0); // modification time
        out.writeInt(1000); // timescale: milliseconds
        out.writeInt((int) durationMs);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
