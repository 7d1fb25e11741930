package datamatrix;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * This object renders a Data Matrix code as a bit matrix.
 */
public final class DataMatrixWriter implements Writer {

    /**
     * Copies a ByteMatrix into a new bit matrix of the same size. Only cells whose value is exactly 1
     * are set; any other value leaves the cell unset.
     */
    private static BitMatrix toBitMatrix(ByteMatrix pixelBits) {
        int width = pixelBits.getWidth();
        int height = pixelBits.getHeight();

        BitMatrix bitMatrix = new BitMatrix(width, height);

        bitMatrix.clear();

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (pixelBits.get(i, j) == 1) {
                    bitMatrix.set(i, j);
                }
            }
        }
        return bitMatrix;
    }

    /**
     * Spreads the placement grid out into the full symbol. Every symbolInfo.matrixHeight data rows get one
     * extra row above and one below, and every symbolInfo.matrixWidth data columns get one extra column on
     * each side, so matrixX and matrixY run ahead of x and y. With matrixWidth = 10, data column 10 lands at
     * matrix column 13.
     */
    private static BitMatrix buildMatrix(DefaultPlacement placement, SymbolInfo symbolInfo) {
        int symbolWidth = symbolInfo.getSymbolDataWidth();
        int symbolHeight = symbolInfo.getSymbolDataHeight();

        ByteMatrix matrixBitArray = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

        int matrixX, matrixY;
        int x, y;

        matrixY = 0;
        for (y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            if ((y % symbolInfo.matrixHeight) == 0) {
                matrixX = 0;
                for (x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrixBitArray.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.matrixWidth) == 0) {
                    matrixBitArray.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixBitArray.set(matrixX, matrixY, placement.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
                    matrixBitArray.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
                matrixX = 0;
                for (x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrixBitArray.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return toBitMatrix(matrixBitArray);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        // Without hints, or when a key is absent, the shape stays FORCE_NONE and both sizes stay
        // null. A hint value of another type fails the cast with ClassCastException.
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        if (hints != null) {
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }

            Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }

            Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }

        }

        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
        // The symbol is picked from the encoded length, so it must come after encoding and use the
        // same shape and size limits.
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(),
                shape,
                minSize,
                maxSize,
                true);

        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);
        DefaultPlacement placement = new DefaultPlacement(codewords,
                symbolInfo.getSymbolDataWidth(),
                symbolInfo.getSymbolDataHeight());
        placement.place();

        return buildMatrix(placement, symbolInfo);
    }
}
