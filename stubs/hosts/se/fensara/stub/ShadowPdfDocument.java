// Stand-in for the phone's PDF renderer, which Robolectric lacks (PdfDocument.startPage throws
// "document is closed!"): a Robolectric shadow of android.graphics.pdf.PdfDocument. Each page's
// Canvas draws on a bitmap of the page's size, and writeTo writes a minimal PDF with each finished
// page as one image.
package se.fensara.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // No check for a page already open: starting a second page before finishing the first
        // drops the first bitmap here, where PdfDocument throws IllegalStateException.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page argument is ignored and whatever bitmap was last started is added, so finishing
        // twice adds null; PdfDocument throws when the page is not the current one.
        pages.add(current);
        current = null;
    }

    /** Objects: 1 catalog, 2 page tree, then for each page its page, contents and image. */
    @Implementation
    protected void writeTo(OutputStream target) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int width = page.getWidth(), height = page.getHeight(), first = 3 + 3 * i;
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /XObject << /Im " + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>");
            String draw = "q " + width + " 0 0 " + height + " 0 0 cm /Im Do Q";
            stream(out, offsets, "", draw.getBytes(StandardCharsets.US_ASCII));
            int[] argb = new int[width * height];
            page.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] rgb = new byte[argb.length * 3];
            for (int p = 0; p < argb.length; p++) {
                rgb[3 * p] = (byte) (argb[p] >> 16);
                rgb[3 * p + 1] = (byte) (argb[p] >> 8);
                rgb[3 * p + 2] = (byte) argb[p];
            }
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
                deflater.write(rgb);
            }
            stream(out, offsets, "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", packed.toByteArray());
        }
        int xref = out.size();
        write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.writeTo(target);
    }

    @Implementation
    protected void close() {
        // Later calls still work after this, unlike PdfDocument, whose startPage and writeTo throw
        // once it is closed.
        pages.clear();
        current = null;
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream out, List<Integer> offsets, String keys, byte[] data) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n<< " + keys + "/Length " + data.length + " >>\nstream\n");
        out.writeBytes(data);
        write(out, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
