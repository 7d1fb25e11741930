/*
 * Picks a barcode writer by format and hands the encoding to it, returning the BitMatrix it
 * produces. The four-argument encode delegates with null hints. The five-argument version creates
 * a new writer on every call, so no writer state carries between calls. QR code, PDF 417 and Data
 * Matrix use writers from the qr.encoder, barcode and datamatrix packages, and the other formats
 * use ZXing's own writers.
 */
package barcode.writer;

import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.CodaBarWriter;
import barcode.Pdf417Writer;
import datamatrix.DataMatrixWriter;
import qr.encoder.QrCodeWriter;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import java.util.Map;

/**
 * This class is use to provide MultiFormatWriter
 */
public final class MultiFormatWriter implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    /**
     * WriterException in the throws clause is com.google.zxing.WriterException, because a
     * single-type import shadows the same-named class in this package.
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format,
            int width, int height, Map<EncodeHintType,?> hints) throws WriterException {

        Writer writer;
        // Formats absent from this switch, such as MAXICODE or RSS_14, reach the default and cause
        // an IllegalArgumentException rather than a WriterException.
        switch (format) {
            case EAN_8:
                writer = new EAN8Writer();
                break;
            case UPC_E:
                writer = new UPCEWriter();
                break;
            case EAN_13:
                writer = new EAN13Writer();
                break;
            case UPC_A:
                writer = new UPCAWriter();
                break;
            case QR_CODE:
                writer = new QrCodeWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case CODE_93:
                writer = new Code93Writer();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new ITFWriter();
                break;
            case PDF_417:
                writer = new Pdf417Writer();
                break;
            case CODABAR:
                writer = new CodaBarWriter();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }
        // Contents, size and hints are passed through unchanged; checking them and throwing
        // WriterException is left to the chosen writer.
        return writer.encode(contents, format, width, height, hints);
    }
}
