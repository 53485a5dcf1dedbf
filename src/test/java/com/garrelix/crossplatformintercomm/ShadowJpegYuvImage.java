/*
 * Gives YuvImage.compressToJpeg a working body under Robolectric. It converts the NV21 pixels
 * inside rect to RGB one at a time, then writes them as a JPEG at the given quality to the stream.
 * Any other format, or an I/O failure while writing, returns false.
 */
package com.garrelix.crossplatformintercomm;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Test-only shadow: Robolectric has no YuvImage shadow (compressToJpeg returns false, writes nothing). */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
  @RealObject private YuvImage real;

  @Implementation
  protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
    if (real.getYuvFormat() != ImageFormat.NV21) return false;
    byte[] d = real.getYuvData();
    int w = real.getWidth(), h = real.getHeight();
    BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = rect.top; y < rect.bottom; y++) {
      for (int x = rect.left; x < rect.right; x++) {
        int Y = d[y * w + x] & 0xff;
        // NV21 stores a full w × h luma plane, then one V,U pair per 2 × 2 block. For example,
        // with w 4 and h 2, pixel (3,1) reads its pair at 8 + 0 + 2 = 10.
        int uv = w * h + (y >> 1) * w + (x & ~1);
        int V = (d[uv] & 0xff) - 128, U = (d[uv + 1] & 0xff) - 128;
        // Standard full-range YCbCr to RGB; clamp rounds each channel and limits it to 0–255.
        int r = clamp(Y + 1.402 * V), g = clamp(Y - 0.344 * U - 0.714 * V), b = clamp(Y + 1.772 * U);
        img.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
      }
    }
    try {
      ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam p = wr.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Quality 0–100 becomes the writer's 0–1 scale, so 90 becomes 0.9.
      p.setCompressionQuality(quality / 100f);
      try (ImageOutputStream ios = ImageIO.createImageOutputStream(stream)) {
        wr.setOutput(ios);
        wr.write(null, new IIOImage(img, null, null), p);
      }
      wr.dispose();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
}
