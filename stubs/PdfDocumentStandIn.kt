// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument), whose native part Robolectric doesn't
// run: a Robolectric shadow, not a PDF engine. Each page is drawn on a bitmap; writeTo writes the pages as JPEG images
// in a plain PDF file. Tests that export a PDF name it in @Config(shadows = ...).
package hong.writerpro.com.jinduoduo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Bitmap>()

    /**
     * Opens a page without checking that the previous page was finished or that the document is
     * still open, whereas the platform PdfDocument throws IllegalStateException in those cases.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        pages += bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)
        )
    }

    /**
     * This does nothing here, whereas the platform throws for a page that is not the current one,
     * and writeTo still writes every started page.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(dictionary: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$dictionary\n".toByteArray())
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
        pages.forEachIndexed { index, page ->
            val (width, height) = page.width to page.height
            val jpeg = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val draw = "q $width 0 0 $height 0 0 cm /Im Do Q".toByteArray()
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << /XObject << /Im ${5 + 3 * index} 0 R >> >> /Contents ${4 + 3 * index} 0 R >>")
            add("<< /Length ${draw.size} >>", draw)
            add("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        pdf.write(
            ("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray()
        )
        pdf.writeTo(out)
    }
}
