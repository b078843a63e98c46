package com.pritenix.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's PDF renderer, which has no native part under Robolectric: a shadow of
 * PdfDocument that gives each page a bitmap canvas at twice the page's resolution and writes the
 * finished pages, as images, into a real PDF file through Apache PDFBox.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	private static final int SCALE = 2;

	private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
	private final List<Bitmap> pages = new ArrayList<Bitmap>();

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(SCALE, SCALE);
		infos.add(info);
		pages.add(bitmap);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws java.io.IOException {
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < pages.size(); i++) {
				Bitmap bitmap = pages.get(i);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, width, height, pixels, 0, width);

				PDRectangle size = new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight());
				PDPage page = new PDPage(size);
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, size.getWidth(), size.getHeight());
				}
			}
			pdf.save(out);
		}
	}

	@Implementation
	protected void close() {
	}
}
