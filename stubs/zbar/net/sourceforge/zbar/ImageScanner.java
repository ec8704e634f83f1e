// Stand-in for the ZBar decoder's JNI binding (net.sourceforge.zbar): scans the cropped luminance of an Image,
// handing the decoding to ZXing for the symbol types enabled with setConfig.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private static final int ENABLE = 0;
    private final boolean[] enabled = new boolean[Symbol.TYPES.length];
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        Arrays.fill(enabled, true);
    }

    // symbol 0 stands for every type; only the ENABLE setting changes what is decoded
    public void setConfig(int symbol, int config, int value) {
        if (config != ENABLE) {
            return;
        }
        for (int i = 0; i < Symbol.TYPES.length; i++) {
            if (symbol == 0 || symbol == Symbol.TYPES[i]) {
                enabled[i] = value != 0;
            }
        }
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                formats.add(Symbol.FORMATS[i]);
            }
        }
        if (formats.isEmpty() || image.data == null) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.data, image.width, image.height, image.cropLeft,
                            image.cropTop, image.cropWidth, image.cropHeight, false))), hints);
            int type = Symbol.TYPES[Arrays.asList(Symbol.FORMATS).indexOf(result.getBarcodeFormat())];
            results.symbols.add(new Symbol(type, result.getText()));
        } catch (ReaderException | IllegalArgumentException e) {
            return 0;
        }
        // A scan in this stub yields at most one symbol, since ZXing's MultiFormatReader returns a
        // single result, unlike ZBar, whose scanImage reports every symbol it finds in the frame.
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
