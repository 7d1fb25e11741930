/*
 * Encodes text as a PDF417 symbol into a ZXing BitMatrix. encode reads the optional hints and
 * falls back to a margin of 30 and error correction level 2. encodeMatrix then builds the symbol,
 * chooses its orientation and an integer scale for the requested size, and hands it to
 * buildMatrix. buildMatrix adds the margin and flips the rows vertically, while rotate90 turns a
 * matrix clockwise.
 */
package barcode;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

public final class Pdf417Writer implements Writer {
    /**
     * Passes null hints, so the default margin and error correction apply.
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        int margin;
        int margin2;
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        // Hint values are parsed from toString, so an Integer or a numeric String both work;
        // non-numeric text throws NumberFormatException.
        int margin3 = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            EncodeHintType key = EncodeHintType.PDF417_COMPACT;
            if (hints.containsKey(key)) {
                encoder.setCompact(Boolean.valueOf(hints.get(key).toString()));
            }
            EncodeHintType key2 = EncodeHintType.PDF417_COMPACTION;
            if (hints.containsKey(key2)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(key2).toString()));
            }
            EncodeHintType key3 = EncodeHintType.PDF417_DIMENSIONS;
            if (hints.containsKey(key3)) {
                // The hint must be a Dimensions instance, or this cast fails. Note the argument
                // order: maxCols, minCols, maxRows, minRows.
                Dimensions dim = (Dimensions) hints.get(key3);
                encoder.setDimensions(dim.getMaxCols(), dim.getMinCols(), dim.getMaxRows(), dim.getMinRows());
            }
            EncodeHintType key4 = EncodeHintType.MARGIN;
            if (hints.containsKey(key4)) {
                margin3 = Integer.parseInt(hints.get(key4).toString());
            }
            EncodeHintType key5 = EncodeHintType.ERROR_CORRECTION;
            if (hints.containsKey(key5)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(key5).toString());
            }
            EncodeHintType key6 = EncodeHintType.CHARACTER_SET;
            if (hints.containsKey(key6)) {
                encoder.setEncoding(Charset.forName(hints.get(key6).toString()));
            }
            margin = margin3;
            margin2 = errorCorrectionLevel;
        } else {
            margin = 30;
            margin2 = 2;
        }
        // Error correction comes before width and height here, and the margin comes last.
        return encodeMatrix(encoder, contents, margin2, width, height, margin);
    }

    private static BitMatrix encodeMatrix(PDF417 encoder, String contents, int errorCorrection, int width, int height, int margin) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrection);
        // The unscaled symbol draws each row four pixels tall; its size decides the rotation and
        // the scale.
        byte[][] originalScale2 = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        // Rotates when the requested box and the symbol disagree on which side is longer. Example:
        // a symbol 100 wide by 40 tall with width 200 and height 400 gives true XOR false, so it
        // is rotated to 40 by 100.
        boolean rotated = (height > width) ^ (originalScale2[0].length < originalScale2.length);
        if (rotated) {
            originalScale2 = rotate90(originalScale2);
        }
        int scaleX = width / originalScale2[0].length;
        int scaleY = height / originalScale2.length;
        // The smaller ratio lets the symbol fit both sides. Continuing the example, 200/40=5 and
        // 400/100=4 give scale 4. A scale of 0 or 1 keeps the unscaled matrix, which can then be
        // larger than requested.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale > 1) {
            byte[][] originalScale3 = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                originalScale3 = rotate90(originalScale3);
            }
            return buildMatrix(originalScale3, margin);
        }
        return buildMatrix(originalScale2, margin);
    }

    /**
     * The output is the symbol plus the margin on every side.
     */
    private static BitMatrix buildMatrix(byte[][] barcodeMatrix, int margin) {
        int matrixWidth = barcodeMatrix[0].length + (margin * 2);
        int matrixHeight = barcodeMatrix.length + (margin * 2);
        BitMatrix matrix = new BitMatrix(matrixWidth, matrixHeight);
        matrix.clear();
        // Rows are written from the bottom up, so source row 0 lands just above the bottom margin.
        // Example: margin 30 and 10 rows give height 70, filled from y=39 down to y=30.
        int outputY = (matrix.getHeight() - margin) - 1;
        for (int y = 0; y < barcodeMatrix.length; y++) {
            for (int x = 0; x < barcodeMatrix[0].length; x++) {
                if (barcodeMatrix[y][x] == 1) {
                    matrix.set(x + margin, outputY);
                }
            }
            outputY--;
        }
        return matrix;
    }

    /**
     * Output dimensions are swapped, and input row y becomes output column length-1-y, which is a
     * clockwise turn. Example: input[0][0] of a 2-row input lands at output[0][1].
     */
    private static byte[][] rotate90(byte[][] input) {
        int[] iArr = {input[0].length, input.length};
        byte[][] output = (byte[][]) Array.newInstance(Byte.TYPE, iArr);
        for (int y = 0; y < input.length; y++) {
            int outputX = (input.length - y) - 1;
            for (int x = 0; x < input[0].length; x++) {
                output[x][outputX] = input[y][x];
            }
        }
        return output;
    }
}
