/*
 * Renders a one-page alignment report to a PDF and hands the file to other apps to view or share.
 * Each report block is a layout that is inflated into a detached container, filled from
 * AlignmentData, and measured at the virtual page size from getScaledPageSize. It is then drawn
 * onto the PDF page canvas, so measureView must always run before a view's size is read or it is
 * drawn. generatePdf stacks the blocks from top to bottom, moving the canvas origin down by each
 * block's returned height. The footer is drawn last, pinned to the bottom edge.
 */
package com.pritenix.tabalign.report;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.PdfFiles;
import com.pritenix.tabalign.ui.fragment.BaseFragment;
import com.pritenix.tabalign.ui.fragment.DimensionFragment;
import com.pritenix.tabalign.ui.fragment.ResultFragment;
import com.pritenix.tabalign.ui.fragment.SoftFootFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReportPdf {
    private static Bitmap.Config bitmapConfig  = Bitmap.Config.ARGB_8888;

    private static final double SQRT_2 = Math.sqrt(2);
    /**
     * Extra gap in canvas units that withSpacing adds below a block, only on A4 paper.
     */
    private static final int PAPER_MARGIN_TB = 48;

    /**
     * Page sizes in PDF points (1/72 inch), passed directly to PdfDocument.PageInfo.Builder.
     */
    private static final Point A4_SIZE = new Point(595,842);
    private static final Point LETTER_SIZE = new Point(612,792);


        public static View inflate(Context context, int layout) {
            return inflate (context, layout, null);
        }

        /**
         * Returns the hidden FrameLayout, not the layout's own root, because
         * LayoutInflater.inflate with a non-null parent attaches the layout and returns the
         * parent. The container is never attached to a window, so it gets no size until
         * measureView lays it out by hand.
         */
        public static View inflate(Context context, int layout, Point display) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            FrameLayout hiddenContainer = new FrameLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (display != null) ? display.x: getScaledPageSize(context).x,
                    (display != null) ? display.y: getScaledPageSize(context).y);
            hiddenContainer.setLayoutParams(params);

            return layoutInflater.inflate(layout, hiddenContainer);
        }

        public static void measureView(Context context, View view){
            measureView(context, view, null);
        }
        public static void measureView(Context context, View view, Point display){
            measureView(context, view, display, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        }
        /**
         * The layout call at 0,0 is what makes getWidth and getHeight non-zero and lets draw
         * produce output. Every draw helper below depends on it.
         */
        public static void measureView(Context context, View view, Point display, int mW, int mH){
            final Point size = display != null ? display: getScaledPageSize(context);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(size.x, mW),
                    View.MeasureSpec.makeMeasureSpec(size.y, mH));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        // рекурсивно убирает фон у rootId и skipBgID и скрывает hideIds; возвращает найденный rootId
        @TargetApi(16)
        public static View cleanView(View v, int rootId, int skipBgID, int... hideIds) {
            // findViewById searches v and all its descendants, so the recursion below repeats the
            // same background clearing and hiding on each subtree.
            View view = v.findViewById(rootId);
            if (view != null) {
                // setBackground exists only from API 16. setBackgroundResource(0) is the older way
                // to remove a background.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundResource(0);
                }
            }
            View skipView = v.findViewById(skipBgID);
            if (skipView != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    skipView.setBackground(null);
                } else {
                    skipView.setBackgroundResource(0);
                }
            }
            for (int id : hideIds) {
                View hidden = v.findViewById(id);
                if (hidden != null) hidden.setVisibility(View.GONE);
            }

            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                    final View child = ((ViewGroup)v).getChildAt(i);
                    cleanView(child, rootId, skipBgID, hideIds);
                }
            }

            return view;
        }
        private static int viewWidth(View v) {
            return v.getWidth();
        }
        /**
         * Callers use the smaller side as the block height that moves the canvas origin down. For
         * a container measured EXACTLY at 1024x600 this gives 600.
         */
        private static int minDimension(View v) {
            return (v.getWidth()<v.getHeight())?v.getWidth():v.getHeight();
        }

        public static void shareReport(Context context, File pdfFile, String subject, String messageText) {
            com.pritenix.logging.Logger.logEvent(com.pritenix.logging.Logger.LogEvent.REPORT_SHARE.toString());
            try {
                final Intent share = new Intent(Intent.ACTION_SEND);
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under its configured paths. Otherwise getUriForFile throws, which lands in
                // the catch below.
                Uri uri = FileProvider.getUriForFile(context, "com.pritenix.tabalign.provider", pdfFile);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, messageText);
                context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.report_title)));
            } catch (Exception ex) {
                com.pritenix.logging.Logger.logException(ex);
                Toast.makeText(context, R.string.report_no_viewer, Toast.LENGTH_LONG).show();
            }
        }

        public static void viewReport(Context context, File pdfFile) {
            com.pritenix.logging.Logger.logEvent(com.pritenix.logging.Logger.LogEvent.REPORT_VIEW.toString());
            try {
                final Intent view = new Intent(Intent.ACTION_VIEW);
                view.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The file is exposed through the same provider authority as shareReport, so both
                // need the same provider configuration.
                final Uri uri = FileProvider.getUriForFile(context,
                        "com.pritenix.tabalign.provider",
                        pdfFile);
                view.setDataAndType(uri, "application/pdf");
                view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(view);
            } catch (Exception ex) {
                com.pritenix.logging.Logger.logException(ex);
                Toast.makeText(context, R.string.report_no_viewer, Toast.LENGTH_LONG).show();
            }
        }

        @TargetApi(13)
        public static Point getScaledPageSize(Context context) {
            Point size;
            // On the density flagged by the resource, the page takes the screen width with the
            // same 1024:600 ratio. For example, widthPixels 2048 gives zoom 2.0 and a 2048x1200
            // page. Otherwise the fixed 1024x600 is used.
            boolean isXHDPI = context.getResources().getBoolean(R.bool.density_isxhdpi);
            if (isXHDPI) {
                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                float zoom = 1.00f * dm.widthPixels / 1024;
                size = new Point((int)(zoom * 1024), (int)(zoom * 600));
            } else {
                size = new Point(1024, 600);
            }
            return size;
        }

    /**
     * Returns the file URI of the written PDF. The result stays null when an IOException is thrown
     * before that URI is set.
     */
    public static Uri generatePdf(Context context, String fileName, AlignmentData data) {
        Uri uri = null;
        try {
            // Any stored PAPER value other than "a4" (ignoring case) selects Letter. A4 is the
            // default when the preference is unset.
            boolean isA4 = "a4".compareToIgnoreCase(
                    PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("PAPER","a4")) == 0;

            final Point pageSize = (isA4) ? A4_SIZE : LETTER_SIZE;

            final Point backestPage = getScaledPageSize(context);
            // Scales the virtual page width onto the paper width. For example, A4 with a 1024-wide
            // virtual page gives 595/1024 ≈ 0.581, so a full-width block fills the sheet.
            final float zoom = (float)pageSize.x / (float)backestPage.x;

            PdfDocument document = new PdfDocument();
            PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(pageSize.x, pageSize.y, 1);
            PdfDocument.PageInfo pageInfo = builder.create();
            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            canvas.scale(zoom, zoom);
            // This save keeps the zoom-only state with the origin at the top, which the restore
            // before the footer returns to.
            canvas.save();

            final int titleH = drawTitle(context, canvas);

            final float paperD = 2f;
            // After halving, the canvas is twice the virtual width, for example 2048 units for a
            // 1024 page. Each full-size view therefore fills half the line, and blocks are placed
            // in the left half, the right half or centred.
            canvas.scale(1f / paperD, 1f / paperD);
                // The info block is drawn at the page top, the same origin the title used. The
                // origin then moves by the title height alone, doubled because of the halved
                // scale.
                drawInfo(context, canvas, data, pageSize, zoom);

                canvas.translate(0, titleH * paperD);
            // The notes height is added as is, since it was measured in the already-halved canvas
            // units.
            canvas.translate(0, drawNotes(context, canvas, data, backestPage));

            final String photo = data.getInfo().labelB;
            // When a photo is set, dimensions go at x=0 with the photo beside them. Without one,
            // dimensions are centred.
            final boolean isPhoto = (photo != null && !photo.isEmpty());

            int dimensionsH = drawDimensions(context, canvas, data, !isPhoto);

            if (isPhoto) {
                drawPhoto(context, canvas, data);
            }
            // Photo height is not added, so the next block starts below the dimensions block only.
            canvas.translate(0, withSpacing(isA4, dimensionsH));
            canvas.translate(0,
                    withSpacing(isA4, drawResults(context, canvas, data,
                            data.getInfo().flag1)));
            canvas.translate(0, withSpacing(isA4, drawSoftware(context, canvas, data, data.getInfo().flag2)));

            // The signature is drawn at the origin left after the software block, with no further
            // translation.
            if (data.getInfo().flag3) {
                drawSignature(context, canvas, data);
            }
            canvas.restore();
            // The footer is drawn after the restore, in the zoom-only state, so its offset is
            // computed from the full page height.
            drawFooter(context, canvas, pageSize, zoom);

            document.finishPage(page);

            uri = Uri.fromFile(PdfFiles.getPdfFile(context, fileName));
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");

            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            document.writeTo(fileOutputStream);
            // закрываем документ
            document.close();
        } catch (IOException e) {
        }
        return uri;
    }


    /**
     * Returns the height of the found root view rather than the container, and generatePdf uses it
     * to clear space for the title.
     */
    private static int drawTitle(Context context, Canvas canvas) {
        final View title = ReportPdf.inflate(context, R.layout.rep_title);
        ReportPdf.measureView(context, title);
        final View root = ReportPdf.cleanView(title, R.id.root, 0);
        final int height = ReportPdf.minDimension(root);
        root.draw(canvas);

        return height;
    }

    private static int drawFooter(Context context, Canvas canvas, Point display, float zoom) {
        final View footer = ReportPdf.inflate(context, R.layout.rep_footer);
        ReportPdf.measureView(context, footer);
        final View root = ReportPdf.cleanView(footer, R.id.root, 0);
        // The offset is the page height in canvas units minus the footer height. For example, A4
        // on a 1024 page gives 842/0.581 ≈ 1449 units, so a 600-high footer starts at about 849.
        final int finalH = ReportPdf.minDimension(root);
        // прижимаем подвал к нижнему краю страницы
        canvas.translate(0, display.y / zoom - finalH);

        root.draw(canvas);

        return ReportPdf.minDimension(root);
    }

    private static int drawInfo(Context context, Canvas canvas, AlignmentData data,
                                Point display, float zoom) {
        final View report = inflate(context, R.layout.fr_info_report);
        ((TextView) report.findViewById(R.id.textPosition)).setText(data.getInfo().labelC);
        ((TextView) report.findViewById(R.id.textMachine)).setText(data.getInfo().labelD);
        ((TextView) report.findViewById(R.id.textOperator)).setText(data.getInfo().labelE);
        ((TextView) report.findViewById(R.id.textDate)).setText(
                DateFormat.getDateFormat(context).format(data.getInfo().timestamp));

        measureView(context, report);
        report.draw(canvas);
        // This height is returned, together with the logo height below, but generatePdf does not
        // use it for placement.
        int drawsizeH = Math.max(0, minDimension(report));

        String logo = data.getInfo().labelA;
        if (logo != null && !logo.isEmpty()) {
            View logoView = inflate(context, R.layout.fr_logo_report);
            // The first measurement gives the ImageView a real size, so the bitmap can be loaded
            // scaled to it. Before layout both sizes would be 0.
            measureView(context, logoView);
            ImageView logoIcon = ((ImageView) logoView.findViewById(R.id.logo));
            try {
                logoIcon.setImageBitmap(BitmapUtils.loadScaledBitmap(context,
                        Uri.parse(data.getInfo().labelA),
                        logoIcon.getWidth(),
                        logoIcon.getHeight()));
            } catch(Exception ex) {

            }

            // The container is measured again so that the layout reflects the newly set bitmap.
            measureView(context, logoView);
            int drawImgW = viewWidth(logoView);
            canvas.save();
                // display.x/(zoom*0.5) is the halved canvas width. For example, 595/(0.581*0.5) ≈
                // 2048, so subtracting the logo width pins the logo to the right edge.
                canvas.translate(display.x / (zoom * 0.50f) - drawImgW, 0);
                logoView.draw(canvas);
            canvas.restore();

            drawsizeH = Math.max(drawsizeH, minDimension(logoView));
        }
        return drawsizeH;
    }

    private static int drawNotes(Context context, Canvas canvas, AlignmentData data, Point display) {
        final View report = inflate(context, R.layout.fr_notes_report);
        TextView text = ((TextView) report.findViewById(R.id.textNotes));
            text.setText(data.getInfo().labelF);
        // The height is UNSPECIFIED so the block grows with the notes text, and its height then
        // sets how far later blocks move down.
        measureView(context, report, display, View.MeasureSpec.EXACTLY,
                View.MeasureSpec.UNSPECIFIED);
        minDimension(report);

        canvas.save();
            // Shifting a 1024-wide view by half its width places it at 512..1536 of a 2048-wide
            // canvas, which centres it.
            canvas.translate(viewWidth(report)/2, 0);
            report.draw(canvas);
        canvas.restore();

        return minDimension(report);
    }

    private static int drawDimensions(Context context, Canvas canvas, AlignmentData data, boolean left) {
        final View report = inflate(context, R.layout.fr_dimension_report);

        DimensionFragment.populateViews(context, report, data);
        BaseFragment.setTitle(context, report, R.string.dim_machine);
        measureView(context, report);

        // When left is true the block is centred, not kept at x=0. With a photo present it stays
        // at x=0 and the photo takes the right half.
        if (left) {
            canvas.save();
            canvas.translate(viewWidth(report) / 2, 0);
        }
        report.draw(canvas);
        if (left) {
            canvas.restore();
        }

        return minDimension(report);
    }

    private static int drawPhoto(Context context, Canvas canvas, AlignmentData data) {
        final View report = inflate(context, R.layout.fr_photo_report);

        DimensionFragment.populateViews(context, report, data);
        measureView(context, report);

        ImageView logoIcon = ((ImageView) report.findViewById(R.id.photo));
        try {
            logoIcon.setImageBitmap(BitmapUtils.loadScaledBitmap(context,
                Uri.parse(data.getInfo().labelB),
                logoIcon.getWidth(),
                logoIcon.getHeight()));
        } catch(Exception ex) {

        }
        measureView(context, report);
        canvas.save();
            // Shifting by one full view width puts the photo in the right half of the halved
            // canvas.
            canvas.translate(viewWidth(report), 0);
            report.draw(canvas);
        canvas.restore();

        return minDimension(report);
    }

    private static int drawResults(Context context, Canvas canvas, AlignmentData data, boolean right) {
        // With two columns, the block filled with useLast set to true goes at x=0. The
        // useLast=false block goes beside it at x=viewWidth. Without two columns, only the second
        // block is drawn, centred.
        if (right && data.isEntryFilled()) {
            data.useLast = true;
            final View report = inflate(context, R.layout.fr_result_report);
            ResultFragment.updateResults(context, report, data);
            BaseFragment.setTitle(context, report, R.string.rep_ResFound);
            measureView(context, report);
            // useLast is reset as soon as the views are filled. Drawing later only reads the
            // views, so the flag is back to false for the rest of the report.
            data.useLast = false;
            report.draw(canvas);
        }
        if (data.isEntryFilled()) {
            data.useLast = false;
            final View report = inflate(context, R.layout.fr_result_report);
            ResultFragment.updateResults(context, report, data);
            BaseFragment.setTitle(context, report, R.string.rep_ResLeft);
            measureView(context, report);
            data.useLast = false;

            canvas.save();
            canvas.translate(right ? viewWidth(report) : viewWidth(report)/2, 0);
            report.draw(canvas);
            canvas.restore();
            // Only one block height is returned, because the two blocks sit side by side rather
            // than stacked.
            return minDimension(report);
        }

        return 0;
    }

    private static int drawSoftware(Context context, Canvas canvas, AlignmentData data, boolean right) {
        // Uses the same two-column scheme as drawResults: useLast=true at x=0, then useLast=false
        // to its right or centred. The whole block is skipped when there is no runout data.
        if (right && data.hasAnyRunout()) {
            data.useLast = true;
            final View report = inflate(context, R.layout.fr_soft_report);
            SoftFootFragment.bindResults(context, report, data);
            BaseFragment.setTitle(context, report, R.string.rep_SoftFound);
            measureView(context, report);
            data.useLast = false;
            report.draw(canvas);
        }
        if (data.hasAnyRunout()) {
            data.useLast = false;
            final View report = inflate(context, R.layout.fr_soft_report);
            SoftFootFragment.bindResults(context, report, data);
            BaseFragment.setTitle(context, report, R.string.rep_SoftLeft);
            measureView(context, report);


            canvas.save();
            canvas.translate(right ? viewWidth(report) : viewWidth(report) / 2, 0);
            report.draw(canvas);
            canvas.restore();
            return minDimension(report);
        }

        return 0;
    }

    private static int drawSignature(Context context, Canvas canvas, AlignmentData data) {
        final View signature = ReportPdf.inflate(context, R.layout.fr_sign_report);
        TextView date = (TextView)signature.findViewById(R.id.signatureDate);
        // The date field is optional in the layout and is filled only when found.
        if (date != null) {
            date.setText(
                    DateFormat.getDateFormat(context).format(data.getInfo().timestamp));
        }
        measureView(context, signature);
        signature.draw(canvas);

        return minDimension(signature);
    }

    // на A4 между блоками добавляется отступ
    private static int withSpacing(boolean isA4, int src) {
        // For example, a 600-unit block advances the origin by 648 on A4 and by 600 on Letter.
        return (isA4) ? src + PAPER_MARGIN_TB : src;
    }

}
