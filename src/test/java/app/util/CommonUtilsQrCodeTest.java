package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection QR code (J3): the bitmap the QR dialog shows reads back as the phone's download link. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsQrCodeTest {

    @Test
    public void downloadLinkBitmapDecodesToTheLink() throws Exception {
        // The download string ConnectionInfo builds from AppConstants' page template.
        String link = AppConstants.WEB_URL_TEMPLATE_PAGE.replace("[ip]", "127.0.0.1").replace("[ssid]", "HomeWiFi")
                .replace("[port]", "7236").replace("[selfVersion]", AppConstants.APP_VERSION)
                .replace("[deviceName]", "客厅 TV").replace("[targetVersion]", "3.0.0").replace("[deviceType]", "2");

        Bitmap bitmap = CommonUtils.createQrCodeBitmap(link, 400, 400);

        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
        assertEquals(link, new QRCodeReader().decode(image).getText());
    }
}
