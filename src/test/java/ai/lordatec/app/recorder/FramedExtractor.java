package ai.lordatec.app.recorder;

import android.media.MediaExtractor;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Robolectric's extractor hands out a track's data as one sample with no time; a device's reads
 * it frame by frame, each with its presentation time. This one does that one thing: 256-byte
 * frames of 64 ms each.
 */
@Implements(MediaExtractor.class)
public class FramedExtractor extends ShadowMediaExtractor {
  static final int FRAME_BYTES = 256;
  static final long FRAME_US = 64_000;
  private long frame;

  @Implementation
  @Override
  protected int readSampleData(ByteBuffer buffer, int offset) {
    ByteBuffer one = ByteBuffer.allocate(FRAME_BYTES);
    int size = super.readSampleData(one, 0);
    if (size > 0) {
      one.flip();
      buffer.position(offset);
      buffer.put(one);
    }
    return size;
  }

  @Implementation
  @Override
  protected boolean advance() {
    boolean moved = super.advance();
    if (moved) frame++;
    return moved;
  }

  @Implementation
  protected long getSampleTime() {
    return frame * FRAME_US;
  }
}
