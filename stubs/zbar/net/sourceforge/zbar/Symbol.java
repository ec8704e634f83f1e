// Stand-in for the ZBar decoder's JNI binding (net.sourceforge.zbar): a decoded symbol, its ZBar type and data.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;

import java.nio.charset.StandardCharsets;

public class Symbol {

    // ZBar symbol types and the ZXing formats that read them, in the same order
    static final int[] TYPES = {8, 9, 12, 13, 25, 34, 35, 38, 39, 57, 64, 93, 128};
    static final BarcodeFormat[] FORMATS = {BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.UPC_A,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128};

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
