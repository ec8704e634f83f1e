// Stand-in for the OCR of the MRZ reader hosts (scan-one /mrz/passport.php, scan-two /id.php):
// reads a barcode (ZXing) in the posted JPEG and, when its text is a machine-readable zone
// (passport TD3: 2 lines of 44; ID card TD1: 3 lines of 30), answers the zone's fields, its dates
// (yyMMdd in the zone) as MMddyy, the form in which the app reads them.
package stubs.server;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

final class MrzReader {

    /** {errcode, errmsg, mrz, data: {number, nationality, names, surname, dateOfBirth, expirationDate, sex}} */
    static JSONObject read(String image) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"number", "nationality", "names", "surname", "dateOfBirth", "expirationDate", "sex"})
            data.put(key, "");
        String mrz = mrzText(barcode(image));
        if (mrz != null) {
            String[] l = mrz.split("\n");
            boolean td3 = l.length == 2;
            String names = td3 ? l[0].substring(5) : l[2];
            String[] parts = names.split("<<", 2);
            data.put("number", clean(td3 ? l[1].substring(0, 9) : l[0].substring(5, 14)))
                    .put("nationality", clean(td3 ? l[1].substring(10, 13) : l[1].substring(15, 18)))
                    .put("dateOfBirth", mmddyy(td3 ? l[1].substring(13, 19) : l[1].substring(0, 6)))
                    .put("sex", clean(td3 ? l[1].substring(20, 21) : l[1].substring(7, 8)))
                    .put("expirationDate", mmddyy(td3 ? l[1].substring(21, 27) : l[1].substring(8, 14)))
                    .put("surname", clean(parts[0]))
                    .put("names", parts.length > 1 ? clean(parts[1]) : "");
        }
        return new JSONObject().put("errcode", mrz != null ? 0 : 1)
                .put("errmsg", mrz != null ? "" : "No MRZ found in the image")
                .put("mrz", mrz != null ? mrz : "").put("data", data);
    }

    private static String mmddyy(String yymmdd) {
        return yymmdd.substring(2) + yymmdd.substring(0, 2);
    }

    private static String clean(String s) {
        return s.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /** The MRZ lines joined by "\n", or null when the text is no MRZ. */
    private static String mrzText(String text) {
        if (text == null || !text.trim().matches("[A-Z0-9<\\s]+"))
            return null;
        String[] l = text.trim().split("\\s+");
        int len = l.length == 2 ? 44 : l.length == 3 ? 30 : -1;
        for (String line : l)
            if (line.length() != len)
                return null;
        return String.join("\n", l);
    }

    /** The text of a barcode in a base64 JPEG (a data URI prefix allowed), or null. */
    private static String barcode(String image) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            int w = img.getWidth(), h = img.getHeight();
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null; // not an image, or no barcode in it
        }
    }
}
