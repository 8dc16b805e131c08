package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's PdfRenderer (android.graphics.pdf), a renderer of the device whose native PDF engine
 * is not in the host. Registered for the start command and the tests by src/test/resources/robolectric.properties.
 * It reads the PDF file it is given: its pages are the /Type /Page objects of the page tree (from the /Pages root,
 * in /Kids order), each as wide and high in points as its /MediaBox (its own or its parents'); a page renders into
 * the bitmap as a plain white page. Only what PdfOpenActivity calls: page count, open, size, render and close.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern TYPE = Pattern.compile("/Type\\s*/Page(s?)(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*]");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    @RealObject
    private PdfRenderer realObject;
    private ParcelFileDescriptor input;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // the descriptor stays open: the renderer owns it and closes it on close()
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        String root = null;
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            Matcher type = TYPE.matcher(object.group(2));
            if (type.find() && !type.group(1).isEmpty() && !object.group(2).contains("/Parent")) {
                root = object.group(1);
            }
        }
        if (!pdf.startsWith("%PDF-") || root == null) {
            throw new IOException("file not in PDF format or corrupted");
        }
        addPages(objects, root, null);
    }

    /** Adds the pages under the page-tree node of the given object number, which inherit the given media box. */
    private void addPages(Map<String, String> objects, String number, float[] inherited) throws IOException {
        String node = objects.get(number);
        if (node == null) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher box = MEDIA_BOX.matcher(node);
        float[] mediaBox = inherited;
        if (box.find()) {
            mediaBox = new float[4];
            for (int i = 0; i < 4; i++) {
                mediaBox[i] = Float.parseFloat(box.group(i + 1));
            }
        }
        Matcher type = TYPE.matcher(node);
        if (type.find() && type.group(1).isEmpty()) {
            if (mediaBox == null) {
                throw new IOException("file not in PDF format or corrupted");
            }
            pageSizes.add(new int[] {(int) Math.abs(mediaBox[2] - mediaBox[0]), (int) Math.abs(mediaBox[3] - mediaBox[1])});
            return;
        }
        Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            Matcher kid = REFERENCE.matcher(kids.group(1));
            while (kid.find()) {
                addPages(objects, kid.group(1), mediaBox);
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException ignored) {
            // closed quietly, as the renderer does
        }
    }

    /** A page of the document: its size from the document's page list. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
            this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            if (destClip != null) {
                canvas.clipRect(destClip);
            }
            canvas.drawColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
            index = -1;
        }
    }
}
