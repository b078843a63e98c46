/*
 * Draws caption text from string resources onto help images. showHelp builds a renderer, render
 * decodes the drawable into a writable bitmap, and drawHelp picks a fixed set of strings and
 * centre points for that drawable, each drawn by drawCenteredText as a block of lines centred on
 * its point. The two paints differ only in text size; the help_res image switches to the smaller
 * one for Spanish, French and Russian through the shared useSmallPaint flag, which is reset before
 * that case ends.
 */
package com.pritenix.tabalign.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;
import android.widget.ImageView;

import com.pritenix.tabalign.R;

import java.util.Locale;

public class HelpRenderer {

	/**
	 * Read by drawCenteredText; true only while the help_res captions are drawn for a language
	 * that needsSmallText accepts.
	 */
	private boolean useSmallPaint = false;
	private Paint largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint smallPaint;
	
	/**
	 * Both paints draw dark grey bold text with a white shadow of radius 2 offset one pixel right
	 * and down; only the sizes differ, 32 and 24.
	 */
	public HelpRenderer() {
		largePaint.setColor(Color.rgb(0x14, 0x14, 0x14));
		largePaint.setTextSize(32);
		largePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		largePaint.setShadowLayer(2, 1, 1, Color.WHITE);
		
		smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallPaint.setColor(Color.rgb(0x14, 0x14, 0x14));
		smallPaint.setTextSize(24);
		smallPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		smallPaint.setShadowLayer(2, 1, 1, Color.WHITE);
	}

	/**
	 * A new renderer per call means the paint choice and flag start from their defaults each time.
	 */
	public static void showHelp(Context context, int drawableID, ImageView view) { 
		HelpRenderer helpRenderer = new HelpRenderer();
		Bitmap bitmap = helpRenderer.render(context, drawableID);
		view.setImageBitmap(bitmap);
	}

	public Bitmap render(Context context, int drawableID) {
		Bitmap bitmap = loadBitmap(context, drawableID);		
		Canvas canvas = new Canvas(bitmap);
		// The canvas draws straight into the returned bitmap, so the captions become part of the
		// image later set on the view.
		drawHelp(context, drawableID, canvas);		
		return bitmap;
	}

	private void drawHelp(Context context, int drawableID, Canvas canvas) {
		// Points are pixel coordinates in the decoded bitmap with y growing downward, and each
		// marks the centre of its caption block. An ID with no case here gets no captions, but the
		// plain image is still returned.
		switch(drawableID) {
		case R.drawable.help_home:
			drawCenteredText(context, R.string.help_home_report_list, canvas, new Point(350, 580));
			drawCenteredText(context, R.string.help_home_new_meas,    canvas, new Point(590, 450));
			drawCenteredText(context, R.string.help_home_resume,      canvas, new Point(770, 570));
			drawCenteredText(context, R.string.help_home_help,        canvas, new Point(930, 360));
			drawCenteredText(context, R.string.help_home_settings,    canvas, new Point(1000, 490));
			break;
			
		case R.drawable.help_meas:
			drawCenteredText(context, R.string.help_meas_dim,     canvas, new Point(140, 408));
			drawCenteredText(context, R.string.help_meas_res,     canvas, new Point(1110, 415));
			drawCenteredText(context, R.string.help_meas_laser,   canvas, new Point(360, 225));
			drawCenteredText(context, R.string.help_meas_step_1,  canvas, new Point(840, 570));
			drawCenteredText(context, R.string.help_meas_step_2,  canvas, new Point(915, 235));
			drawCenteredText(context, R.string.help_meas_connect, canvas, new Point(350, 645));
			drawCenteredText(context, R.string.help_meas_take,    canvas, new Point(850, 645));
			break;
			
		case R.drawable.help_move:
			drawCenteredText(context, R.string.help_move_adjust, canvas, new Point(110, 412));
			drawCenteredText(context, R.string.help_move_finish, canvas, new Point(1120, 400));
			drawCenteredText(context, R.string.help_move_cpl,    canvas, new Point(615, 200));
			drawCenteredText(context, R.string.help_move_tol,    canvas, new Point(810, 420));
			drawCenteredText(context, R.string.help_move_feet_front, canvas, new Point(305, 675));
			drawCenteredText(context, R.string.help_move_feet_back,  canvas, new Point(950, 675));
			drawCenteredText(context, R.string.help_move_explain,    canvas, new Point(380, 490));
			break;
			
		case R.drawable.help_res:
			// Set before the first caption and cleared after the last, so only this image uses the
			// smaller size and later captions start large again.
			useSmallPaint = needsSmallText(context);
			drawCenteredText(context, R.string.help_res_mes,     canvas, new Point(111, 562));
			drawCenteredText(context, R.string.help_res_share,   canvas, new Point(1140, 595));
			drawCenteredText(context, R.string.help_res_dia,     canvas, new Point(280, 85));
			drawCenteredText(context, R.string.help_res_units,   canvas, new Point(1110, 90));
			drawCenteredText(context, R.string.help_res_cpl_ver, canvas, new Point(443, 151));
			drawCenteredText(context, R.string.help_res_cpl_hor, canvas, new Point(835, 151));
			drawCenteredText(context, R.string.help_res_feet_ver, canvas, new Point(450, 715));
			drawCenteredText(context, R.string.help_res_feet_hor, canvas, new Point(800, 715));
			drawCenteredText(context, R.string.help_res_soft,    canvas, new Point(185, 820));
			drawCenteredText(context, R.string.help_res_move,    canvas, new Point(1065, 820));
			drawCenteredText(context, R.string.help_res_tol_ver, canvas, new Point(245, 360));
			drawCenteredText(context, R.string.help_res_tol_hor, canvas, new Point(990, 360));
			useSmallPaint = false;
			break;
			
		case R.drawable.help_setup_move:
			drawCenteredText(context, R.string.help_move_setup_back,  canvas, new Point(171, 420));
			drawCenteredText(context, R.string.help_move_setup_next,  canvas, new Point(1100, 420));
			drawCenteredText(context, R.string.help_move_setup_laser,  canvas, new Point(390, 215));
			drawCenteredText(context, R.string.help_move_setup_sensor,  canvas, new Point(850, 215));
			break;
			
		case R.drawable.help_setup_soft:
			drawCenteredText(context, R.string.help_soft_setup_back,  canvas, new Point(171, 420));
			drawCenteredText(context, R.string.help_soft_setup_next,  canvas, new Point(1100, 420));
			drawCenteredText(context, R.string.help_soft_setup_laser,  canvas, new Point(390, 215));
			drawCenteredText(context, R.string.help_soft_setup_sensor,  canvas, new Point(850, 215));
			break;
			
		case R.drawable.help_soft:
			drawCenteredText(context, R.string.help_soft_adjust, canvas, new Point(161, 408));
			drawCenteredText(context, R.string.help_soft_finish, canvas, new Point(1100, 366));
			drawCenteredText(context, R.string.help_soft_units,  canvas, new Point(1090, 112));
			drawCenteredText(context, R.string.help_soft_explain, canvas, new Point(370, 670));
			break;
			
		case R.drawable.help_dim:
			drawCenteredText(context, R.string.help_dim_home, canvas, new Point(150, 50));
			drawCenteredText(context, R.string.help_dim_dia,  canvas, new Point(234, 245));
			drawCenteredText(context, R.string.help_dim_units, canvas, new Point(1080, 110));
			drawCenteredText(context, R.string.help_dim_rmp,  canvas, new Point(910, 260));
			drawCenteredText(context, R.string.help_dim_enter,  canvas, new Point(654, 399));
			drawCenteredText(context, R.string.help_dim_meas,  canvas, new Point(1100, 385));
			break;
		}
	}

	private Bitmap loadBitmap(Context context, int drawableID) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableID);
		Bitmap.Config bitmapConfig = bitmap.getConfig();

		// Canvas needs a mutable bitmap, so a writable copy is drawn on; getConfig can return null
		// for some decoded formats, in which case ARGB_8888 is used.
		Bitmap writableBitmap = bitmap.copy(bitmapConfig == null ? Bitmap.Config.ARGB_8888 : bitmapConfig, true);

		// The decoded original is not needed once copied, so its pixel memory is released at once.
		bitmap.recycle();
		return writableBitmap;
	}

	private void drawCenteredText(Context context, int stringID, Canvas canvas, Point point) {

        Paint paint = (useSmallPaint) ? smallPaint : largePaint;

		// Newlines in the string resource split the caption into lines drawn one below another.
		String[] text = context.getResources().getString(stringID).split("\n");

		// Line height is the font's full extent, descent minus the negative ascent, and every line
		// gets this same height whatever its own glyphs are.
		int h = (int) (paint.descent() - paint.ascent());
		int wi = 0;
		int hi = 0;
		for (String s : text) {
			Rect textBounds = new Rect();
			paint.getTextBounds(s, 0, s.length(), textBounds);
			wi = Math.max(wi, textBounds.width());
			hi += h;
		}

		// This point is the top-left of the block: half the widest line's width left and half the
		// total height up. Example: two lines with ascent -30 and descent 8 give h 38 and hi 76;
		// at (350, 580) with a widest line of 100 px the block starts at (300, 542).
		Point bottomLeft = new Point(point.x - wi / 2, point.y - hi / 2);

		// drawText positions a baseline, so the first one sits one ascent below the block top; in
		// the example offset is 38 - 8 = 30, giving baselines at 572 and 610. Every line starts at
		// the same x, so shorter lines are left-aligned within the block.
		int offset = h - (int) (paint.descent());

		for (String s : text) {
			canvas.drawText(s, bottomLeft.x, bottomLeft.y + offset, paint);
			offset += h;
		}
    }

    private boolean needsSmallText(Context context) {
		Locale locale = null;

		// From Android N the first entry of the configuration's locale list is the primary locale;
		// older versions offer only the single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList locales = context.getResources().getConfiguration().getLocales();
			if (!locales.isEmpty()) {
				locale = locales.get(0);
			}
		} else {
			locale = context.getResources().getConfiguration().locale;
		}

		// Only the language code is compared, so any region of Spanish, French or Russian gets the
		// small paint; with no locale found the large paint stays.
		if (locale != null) {
			String lang = locale.getLanguage();

			if ("es".equalsIgnoreCase(lang)) {
				return true;
			}
			if ("fr".equalsIgnoreCase(lang)) {
				return true;
			}
			if ("ru".equalsIgnoreCase(lang)) {
				return true;
			}
		}

		return false;
	}
}
