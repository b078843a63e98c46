/*
 * Pulses a set of views with a red text shadow and a warm colour tint, looping on a background
 * thread. start stores the targets and schedules PulseTask. Each pass copies the targets under the
 * lock that start and stop share, then steps through ten levels, posting each look to the UI
 * thread and pausing about 50 ms. stop cancels the schedule and empties the targets.
 */
package com.pritenix.tabalign.ui.widget;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShadowPulseAnimator {
	private final int levelCount = 10;
	/**
	 * Indexed by level: the radii rise to 10 and fall back, and level 4 gives the strongest tint,
	 * red ×1.9, green ×1.4, blue ×0.6.
	 */
	private float[] shadowRadii = {0.0f, 4.0f, 6.0f, 8.0f, 10.0f, 8.0f, 6.0f, 4.0f, 2.0f, 0.0f};
	private float[] redScales = {1.0f, 1.3f, 1.5f, 1.7f, 1.9f, 1.7f, 1.5f, 1.3f, 1.1f, 1.0f};
	private float[] greenScales = {1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.3f, 1.3f, 1.2f, 1.1f, 1.0f};
	private float[] blueScales = {1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.7f, 0.7f, 0.8f, 0.9f, 1.0f};
	private float[] alphaScales = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	
	private ColorMatrixColorFilter[] colorFilters = null;
	
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> pulseFuture = null;
	private PulseTask pulseTask = null;
	
	private class PulseTargets {
		public View view = null;
		
		public TextView[] textViews = new TextView[0];
		public EditText[] editTexts = new EditText[0];
		public ImageView[] imageViews = new ImageView[0];
		public Drawable[] drawables = new Drawable[0];
	};
	
	private PulseTargets targets = new PulseTargets();
	
	public ShadowPulseAnimator(){
		// One channel-scaling matrix per level, built once so that every pass reuses the same
		// filter objects.
		colorFilters = new ColorMatrixColorFilter[levelCount];
		for(int i = 0; i < levelCount; i++){
			colorFilters[i] = new ColorMatrixColorFilter(new float[]{ 
					redScales[i], 0f, 0f, 0f, 0f, 
					0f, greenScales[i], 0f, 0f, 0f, 
					0f, 0f, blueScales[i], 0f, 0f, 
					0f, 0f, 0f, alphaScales[i], 0f 
					}
			);
		}
		
		pulseTask = new PulseTask();
		executor = new ScheduledThreadPoolExecutor(1);
	}
	
	private class PulseTask implements Runnable  {
		public void run(){
			final PulseTargets snapshot = snapshotTargets();
			// Nothing is posted when every target array is empty, which is the state stop leaves
			// behind.
			if(snapshot.textViews.length != 0 || snapshot.editTexts.length != 0 || snapshot.imageViews.length != 0 || snapshot.drawables.length != 0){
				for(int level = 0; level < levelCount; level++){
					if(snapshot.view != null){
						final int tmp_level = level;
						// The changes run through post so they happen on the view's UI thread,
						// while this thread does the waiting.
						snapshot.view.post(new Runnable(){
							public void run(){
								for(TextView v : snapshot.textViews){
									v.setShadowLayer(shadowRadii[tmp_level], 0, 0, 0xFFFF0000);
								}
								for(EditText v : snapshot.editTexts){
									v.setShadowLayer(shadowRadii[tmp_level], 0, 0, 0xFFFF0000);
								}
								for(ImageView v : snapshot.imageViews){
									v.setColorFilter(colorFilters[tmp_level]);
								}
								for(Drawable d : snapshot.drawables){
									d.setColorFilter(colorFilters[tmp_level]);
								}
								snapshot.view.invalidate();
							}
						});
						sleepMillis(50);
					}
					// A reset is posted after every level's wait, so each look shows for about 50
					// ms. The reset clears TextView shadows and image and drawable filters, and it
					// gives EditTexts opaque black text.
					snapshot.view.post(new Runnable(){
						public void run(){
							for(TextView v : snapshot.textViews){
								v.setShadowLayer(0, 0, 0, 0xFF000000);
							}
							for(EditText v : snapshot.editTexts){
								v.setTextColor(0xFF000000);
							}
							for(ImageView v : snapshot.imageViews){
								v.clearColorFilter();
							}
							for(Drawable d : snapshot.drawables){
								d.clearColorFilter();
							}
							snapshot.view.invalidate();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Sleeps again for the remaining time if woken early, measured by the wall clock; an interrupt
	 * ends the wait at once.
	 */
	private void sleepMillis(int millis){
		if(millis != 0){
			long startTimestamp = System.currentTimeMillis();
			long waitTime = millis;
			while(waitTime > 0){
				try {
					Thread.sleep(waitTime);
					waitTime = millis - (System.currentTimeMillis() - startTimestamp);
				} catch(InterruptedException ex){
					waitTime = 0;
				}
			}
		}
	}
	
	public synchronized void start(View view, TextView[] textViews, EditText[] editTexts, ImageView[] imageViews, Drawable[] drawables){
		if(pulseFuture != null){
			// cancel(true) only cuts a running pass's current wait short. The caught exception
			// clears the interrupt flag, so the pass then finishes its remaining levels.
			pulseFuture.cancel(true);
			pulseFuture = null;
		}
		
		// The targets are replaced, not edited, so a copy taken earlier stays consistent; the
		// arrays themselves are the caller's own.
		targets = new PulseTargets();
		targets.view = view;
		if(textViews != null) targets.textViews = textViews;
		if(editTexts != null) targets.editTexts = editTexts;
		if(imageViews != null) targets.imageViews = imageViews;
		if(drawables != null) targets.drawables = drawables;
		
	
		// With a fixed delay, each pass starts 500 ms after the previous one ends.
		pulseFuture = executor.scheduleWithFixedDelay(pulseTask, 0, 500, TimeUnit.MILLISECONDS);
	}
	
	public synchronized void stop(){
		if(pulseFuture != null){
			pulseFuture.cancel(true);
			pulseFuture = null;
		}
		
		targets = new PulseTargets();
	}
	
	private synchronized PulseTargets snapshotTargets(){
		PulseTargets targetsSnapshot = new PulseTargets();
		targetsSnapshot.view = targets.view;
		targetsSnapshot.textViews = targets.textViews;
		targetsSnapshot.editTexts = targets.editTexts;
		targetsSnapshot.imageViews = targets.imageViews;
		targetsSnapshot.drawables = targets.drawables;
		return targetsSnapshot;
	}
}
