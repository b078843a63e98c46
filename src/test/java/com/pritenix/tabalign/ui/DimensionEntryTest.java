package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DimensionEntryTest {

	private ActivityController<DashboardActivity> dashboard;

	@Before
	public void setUp() {
		Host.startSensorService();
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
	}

	private static EditText type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		return field;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void typedDimensionsAreStoredAndKept() throws Exception {
		type(dashboard.get(), R.id.editDimensionSensorPrism1, "300");
		type(dashboard.get(), R.id.editDimensionSensorReference1, "100");
		type(dashboard.get(), R.id.editDimensionMachine1Fixation1, "200");
		type(dashboard.get(), R.id.editDimensionMachine1Fixation2, "400");
		AlignmentData data = TabAlign.getInstance().loadOrDefault(RuntimeEnvironment.getApplication(), null);
		assertEquals(300f, data.getDiameter(), 0);
		assertTrue(data.isCompleteConfig());

		dashboard.recreate();
		assertEquals("300", text(dashboard.get(), R.id.editDimensionSensorPrism1));
		assertEquals("400", text(dashboard.get(), R.id.editDimensionMachine1Fixation2));
		Host.waitFor("save.bin", () -> {
			AlignmentData saved = AlignmentData.load(RuntimeEnvironment.getApplication(), "save.bin");
			return saved != null && saved.getOffsetX() == 200f;
		});
	}

	@Test
	public void valueOutOfRangeShowsItsErrorAndIsNotTaken() {
		EditText prism = type(dashboard.get(), R.id.editDimensionSensorPrism1, "2000000");
		assertNotNull(prism.getError());
		assertTrue(prism.getError().toString().startsWith("Value out of range."));
		assertTrue(Float.isNaN(TabAlign.getInstance().loadOrDefault(dashboard.get(), null).getDiameter()));

		type(dashboard.get(), R.id.editDimensionSensorPrism1, "300");
		assertNull(prism.getError());
	}

	@Test
	public void unitLabelCyclesThroughMillimetresInchesAndThousandths() {
		DashboardActivity activity = dashboard.get();
		assertEquals("mm", text(activity, R.id.textUnitDim));
		String[] scales = { "per 10 inch", "per 1 inch", "per 100 mm" };
		String[] units = { "inch", "inch", "mm" };
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.textCouplDia).performClick();
			assertEquals(scales[i], text(activity, R.id.textCouplDiaDim));
			assertEquals(units[i], text(activity, R.id.textUnitDim));
		}
	}
}
