package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.PdfFiles;
import com.pritenix.tabalign.ui.activity.ReportingActivity;
import com.pritenix.tabalign.ui.activity.StartupActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {

	private AlignmentData data;

	@Before
	public void setUp() {
		Host.startSensorService();
		data = Host.measuredMachine();
	}

	/** The row of the report settings whose title is the given string. */
	private static android.view.View row(ReportingActivity activity, int title) {
		ListView list = activity.findViewById(android.R.id.list);
		String text = activity.getString(title);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
			if (rowTitle != null && rowTitle.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void type(android.view.View row, int id, String text) {
		EditText field = row.findViewById(id);
		field.setText(text);
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	private static List<String> reports() {
		List<String> names = new ArrayList<String>();
		PdfFiles.listPdfNames(RuntimeEnvironment.getApplication(), names);
		return names;
	}

	@Test
	public void reportIsWrittenAsPdfAndListedWithViewAndShare() throws Exception {
		ReportingActivity reporting = Robolectric.buildActivity(ReportingActivity.class).setup().get();
		type(row(reporting, R.string.rep_MachineId), R.id.editMachineId, "Pump 7");
		type(row(reporting, R.string.rep_MachineId), R.id.editOperator, "Alice");
		((CheckBox) row(reporting, R.string.rep_Signature).findViewById(R.id.check)).setChecked(true);
		reporting.findViewById(R.id.button_save).performClick();
		Host.waitFor("report written", reporting::isFinishing);
		assertEquals("Alice", data.getInfo().labelE);
		assertTrue(data.getInfo().flag3);

		List<String> names = reports();
		assertEquals(1, names.size());
		assertTrue(names.get(0).startsWith("Pump 7 "));
		File pdf = PdfFiles.getPdfFile(RuntimeEnvironment.getApplication(), names.get(0));
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals(1, document.getNumberOfPages());
			assertEquals(595f, document.getPage(0).getMediaBox().getWidth(), 0.5);
		}

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ListView list = startup.findViewById(R.id.reportList);
		ShadowLooper.idleMainLooper();
		assertEquals(names.get(0), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		choose(list, 1);
		Intent view = shadowOf(startup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content", view.getData().getScheme());
		choose(list, 0);
		Intent share = shadowOf(startup).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/** Taps the first report and picks share (0), view (1) or delete (2). */
	private static void choose(ListView list, int option) {
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(option);
	}

	@Test
	public void deleteRemovesTheReport() throws Exception {
		File pdf = PdfFiles.getPdfFile(RuntimeEnvironment.getApplication(), "Old report");
		assertTrue(pdf.createNewFile());
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ListView list = startup.findViewById(R.id.reportList);
		assertEquals(1, list.getAdapter().getCount());
		choose(list, 2);
		assertFalse(pdf.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void fieldsAreKeptAfterLeavingAndReopening() {
		ActivityController<ReportingActivity> first = Robolectric.buildActivity(ReportingActivity.class).setup();
		type(row(first.get(), R.string.rep_MachineId), R.id.editLocation, "Hall 3");
		((CheckBox) row(first.get(), R.string.rep_Signature).findViewById(R.id.check)).setChecked(true);
		first.pause().stop().destroy();

		ReportingActivity again = Robolectric.buildActivity(ReportingActivity.class).setup().get();
		assertEquals("Hall 3", ((EditText) row(again, R.string.rep_MachineId).findViewById(R.id.editLocation)).getText().toString());
		assertTrue(((CheckBox) row(again, R.string.rep_Signature).findViewById(R.id.check)).isChecked());
	}
}
