package barcode;

import pdf417.Pdf417Compaction;
import pdf417.Pdf417Dimensions;
import pdf417.Pdf417Encoder;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import barcode.writer.BarcodeFormat;
import barcode.writer.EncodeHint;
import writer.Writer;
import barcode.writer.WriterException;

import util.bits.BitMatrix;

public final class Pdf417Writer implements Writer {
    @Override // writer.Writer
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHint, ?> hints) throws WriterException {
        int margin;
        int margin2;
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        Pdf417Encoder encoder = new Pdf417Encoder();
        int margin3 = 30;
        int errorCorrectionLevel = 2;
        if (hints != null) {
            EncodeHint key = EncodeHint.PDF417_COMPACT;
            if (hints.containsKey(key)) {
                encoder.setCompact(Boolean.valueOf(hints.get(key).toString()));
            }
            EncodeHint key2 = EncodeHint.PDF417_COMPACTION;
            if (hints.containsKey(key2)) {
                encoder.setCompaction(Pdf417Compaction.valueOf(hints.get(key2).toString()));
            }
            EncodeHint key3 = EncodeHint.PDF417_DIMENSIONS;
            if (hints.containsKey(key3)) {
                Pdf417Dimensions dim = (Pdf417Dimensions) hints.get(key3);
                encoder.setDimensions(dim.getMaxCols(), dim.getMinCols(), dim.getMaxRows(), dim.getMinRows());
            }
            EncodeHint key4 = EncodeHint.MARGIN;
            if (hints.containsKey(key4)) {
                margin3 = Integer.parseInt(hints.get(key4).toString());
            }
            EncodeHint key5 = EncodeHint.ERROR_CORRECTION;
            if (hints.containsKey(key5)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(key5).toString());
            }
            EncodeHint key6 = EncodeHint.CHARACTER_SET;
            if (hints.containsKey(key6)) {
                encoder.setEncoding(Charset.forName(hints.get(key6).toString()));
            }
            margin = margin3;
            margin2 = errorCorrectionLevel;
        } else {
            margin = 30;
            margin2 = 2;
        }
        return encodeMatrix(encoder, contents, margin2, width, height, margin);
    }

    private static BitMatrix encodeMatrix(Pdf417Encoder encoder, String contents, int errorCorrection, int width, int height, int margin) throws WriterException {
        encoder.encode(contents, errorCorrection);
        byte[][] originalScale2 = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = (height > width) ^ (originalScale2[0].length < originalScale2.length);
        if (rotated) {
            originalScale2 = rotate90(originalScale2);
        }
        int scaleX = width / originalScale2[0].length;
        int scaleY = height / originalScale2.length;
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

    private static BitMatrix buildMatrix(byte[][] barcodeMatrix, int margin) {
        int matrixWidth = barcodeMatrix[0].length + (margin * 2);
        int matrixHeight = barcodeMatrix.length + (margin * 2);
        BitMatrix matrix = new BitMatrix(matrixWidth, matrixHeight);
        matrix.clear();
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
