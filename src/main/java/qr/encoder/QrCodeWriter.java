package qr.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * This object renders a QR Code as a boolean array.
 */
public final class QrCodeWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
      throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(
      String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
      throws WriterException {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    // Zero width or height is accepted; the output then takes the code's size plus quiet zone at
    // scale 1.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions are too small: " + width + 'x' + height);
    }

    // Hint values are parsed from toString, so enums and strings both work. An unknown level name
    // or non-numeric margin throws.
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    int quietZone = 4;
    if (hints != null) {
      EncodeHintType errorCorrectionHint = EncodeHintType.ERROR_CORRECTION;
      if (hints.containsKey(errorCorrectionHint)) {
        errorCorrectionLevel =
            ErrorCorrectionLevel.valueOf(hints.get(errorCorrectionHint).toString());
      }
      EncodeHintType quietZoneHint = EncodeHintType.MARGIN;
      if (hints.containsKey(quietZoneHint)) {
        quietZone = Integer.parseInt(hints.get(quietZoneHint).toString());
      }
    }

    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderMatrix(code, width, height, quietZone);
  }

  private static BitMatrix renderMatrix(QRCode qrCode, int width, int height, int quietZone) {
    ByteMatrix input = qrCode.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }
    int codeWidth = input.getWidth();
    int codeHeight = input.getHeight();
    // The quiet zone is counted on both sides, so a margin of 4 adds 8 modules.
    int leftPadding = quietZone << 1;
    int topPadding = quietZone << 1;
    // Output is never smaller than the code plus quiet zone, e.g. 25 + 8 = 33.
    int outputWidth = Math.max(width, codeWidth + leftPadding);
    int outputHeight = Math.max(height, codeHeight + topPadding);

    int multiple = Math.min(outputWidth / (codeWidth + leftPadding),
                            outputHeight / (codeHeight + topPadding));
    // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
    // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
    // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
    // handle all the padding from 100x100 (the actual QR) up to 200x160.
    leftPadding = (outputWidth - (codeWidth * multiple)) / 2;
    // Leftover space is split evenly; an odd remainder leaves the extra pixel on the right or
    // bottom. For example, (200 - 100) / 2 = 50 and (160 - 100) / 2 = 30.
    topPadding = (outputHeight - (codeHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < codeHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < codeWidth; inputX++, outputX += multiple) {
        // Only cells equal to 1 are painted; every other pixel stays unset.
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }
}
