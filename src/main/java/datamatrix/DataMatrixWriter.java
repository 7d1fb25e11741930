package datamatrix;

import java.util.Map;

import barcode.writer.a_2;
import barcode.writer.c_2;
import barcode.writer.g_2;

import util.bits.b_2;

import z9.e_2;
import z9.i_2;
import z9.j_2;
import z9.k_2;
import z9.l_2;

/**
 * This object renders a Data Matrix code as a bit matrix.
 */
public final class DataMatrixWriter implements g_2 {

    /**
     * Copies a fa.b_2 into a new bit matrix of the same size. Only cells whose value is exactly 1
     * are set; any other value leaves the cell unset.
     */
    private static b_2 toBitMatrix(fa.b_2 pixelBits) {
        int width = pixelBits.e();
        int height = pixelBits.d();

        b_2 bitMatrix = new b_2(width, height);

        bitMatrix.b();

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (pixelBits.b(i, j) == 1) {
                    bitMatrix.h(i, j);
                }
            }
        }
        return bitMatrix;
    }

    /**
     * Spreads the placement grid out into the full symbol. Every symbolInfo.e data rows get one
     * extra row above and one below, and every symbolInfo.d data columns get one extra column on
     * each side, so matrixX and matrixY run ahead of x and y. With d = 10, data column 10 lands at
     * matrix column 13.
     */
    private static b_2 buildMatrix(e_2 placement, k_2 symbolInfo) {
        int symbolWidth = symbolInfo.h();
        int symbolHeight = symbolInfo.g();

        fa.b_2 matrixBitArray = new fa.b_2(symbolInfo.j(), symbolInfo.i());

        int matrixX, matrixY;
        int x, y;

        matrixY = 0;
        for (y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            if ((y % symbolInfo.e) == 0) {
                matrixX = 0;
                for (x = 0; x < symbolInfo.j(); x++) {
                    matrixBitArray.g(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.d) == 0) {
                    matrixBitArray.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixBitArray.g(matrixX, matrixY, placement.e(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.d) == (symbolInfo.d - 1)) {
                    matrixBitArray.g(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.e) == (symbolInfo.e - 1)) {
                matrixX = 0;
                for (x = 0; x < symbolInfo.j(); x++) {
                    matrixBitArray.g(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return toBitMatrix(matrixBitArray);
    }

    @Override
    public b_2 a(String contents, a_2 format, int width, int height, Map<c_2, ?> hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != a_2.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        // Without hints, or when a key is absent, the shape stays FORCE_NONE and both sizes stay
        // null. A hint value of another type fails the cast with ClassCastException.
        l_2 shape = l_2.FORCE_NONE;
        t9.b_2 minSize = null;
        t9.b_2 maxSize = null;
        if (hints != null) {
            l_2 requestedShape = (l_2) hints.get(c_2.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }

            t9.b_2 requestedMinSize = (t9.b_2) hints.get(c_2.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }

            t9.b_2 requestedMaxSize = (t9.b_2) hints.get(c_2.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }

        }

        String encoded = j_2.b(contents, shape, minSize, maxSize);
        // The symbol is picked from the encoded length, so it must come after encoding and use the
        // same shape and size limits.
        k_2 symbolInfo = k_2.l(encoded.length(),
                shape,
                minSize,
                maxSize,
                true);

        String codewords = i_2.c(encoded, symbolInfo);
        e_2 placement = new e_2(codewords,
                symbolInfo.h(),
                symbolInfo.g());
        placement.h();

        return buildMatrix(placement, symbolInfo);
    }
}
