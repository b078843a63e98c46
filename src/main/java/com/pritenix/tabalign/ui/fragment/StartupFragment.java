/*
 * Start screen that lists saved PDF reports and offers a new or resumed measurement. onCreateView
 * inflates the layout, binds both buttons and attaches ReportListAdapter to reportNames; onStart
 * refills that same list from PdfFiles and notifies the adapter, so the list matches the stored
 * files each time the screen starts. Tapping a report opens an options dialog whose choices share,
 * view or delete that entry by its position. The New button asks for confirmation, then copies the
 * LOGO preference into the controller's info label and opens DashboardActivity; Resume opens it
 * directly.
 */
package com.pritenix.tabalign.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.report.ReportPdf;
import com.pritenix.tabalign.storage.PdfFiles;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.StartupActivity;
import com.pritenix.ui.widget.DetachableClickListener;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartupFragment extends BaseFragment2 implements android.view.View.OnClickListener {

	private View rootView2;
	/**
	 * The adapter holds this very list, so it is refilled in place by PdfFiles.listPdfNames;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<String> reportNames = new ArrayList<String>();
	private ArrayAdapter<String> reportAdapter;


	@Override
	public View onCreateView(LayoutInflater http, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(http, container, savedInstanceState);

		rootView2 = http.inflate(R.layout.fr_startup, container, false);

		bindClick(rootView2, R.id.buttonNew);
		bindClick(rootView2, R.id.buttonResume);


		ListView list = (ListView) rootView2.findViewById(R.id.reportList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				DetachableClickListener clickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into R.array.reportOptions: 0 shares, 1 views, 2
						// deletes; any other index does nothing.
						switch (which) {
							case 0: openReport(position, false); break;
							case 1: openReport(position, true); break;
							case 2: deleteReport(position); break;
						}
					}
				});
				AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(R.string.report_title).setItems(R.array.reportOptions, clickListener).create();
				alert.show();
				clickListener.bindToDialog(alert);
			}
		});

		reportAdapter = new ReportListAdapter(getActivity(), android.R.layout.simple_list_item_1, reportNames);
		list.setAdapter(reportAdapter);

		return rootView2;
	}

	/**
	 * view true opens the PDF, false shares it with the report title as heading and the file name
	 * in the body. When no file is found for the name nothing is opened.
	 */
	private void openReport(int index, boolean view) {
		String name = reportNames.get(index);
		File file = PdfFiles.getPdfFile(getActivity(), name);
		if (file != null) {
			Logger.log("View Report");

			if (view) {
				Logger.logEvent(Logger.LogEvent.REPORT_VIEW.toString());
				ReportPdf.viewReport(getActivity(), file);

			} else {
				Logger.logEvent(Logger.LogEvent.REPORT_SHARE.toString());
				String heading = getActivity().getString(R.string.report_title);
				String body = getActivity().getString(R.string.report_file) + ": " + name;
				ReportPdf.shareReport(getActivity(), file, heading, body);

			}
		}

		// The transition is applied even when no file was found.
		getActivity().overridePendingTransition(R.anim.in_up, R.anim.out_up);
	}

	/**
	 * After deleting, the names are read again from storage instead of removing one index, so the
	 * list matches what remains. A name with no file changes nothing.
	 */
	private void deleteReport(int index) {
		String name = reportNames.get(index);
		File file = PdfFiles.getPdfFile(getActivity(), name);
		if (file != null) {
			file.delete();

			PdfFiles.listPdfNames(getActivity(), reportNames);
			reportAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each row, inflated from line_report, shows the report name and the last-modified date of its
	 * PDF.
	 */
	private class ReportListAdapter extends ArrayAdapter<String> {

		private List<String> reportNames;
		private LayoutInflater inflater;

		public ReportListAdapter(Context context, int resource, List<String> reportNames) {
			super(context, resource, reportNames);
			this.reportNames = reportNames;
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public View getView(int position, View itemView, ViewGroup viewGroup) {
			// A recycled row is reused and only rebound; a new one is inflated only when none is
			// offered.
			if (itemView == null) {
				itemView = createItemView(viewGroup);
			}

			if (itemView != null) {
				bindItemView(position, itemView);
			}

			return itemView;
		}

		private View createItemView(ViewGroup parent) {
			return inflater.inflate(R.layout.line_report, parent, false);
		}

		private void bindItemView(int position, View itemView) {
			String report = reportNames.get(position);

			TextView name = (TextView) itemView.findViewById(R.id.name);
			name.setText(report);

			File file = PdfFiles.getPdfFile(getActivity(), report);

			TextView date = (TextView) itemView.findViewById(R.id.date);
			// Formatted in the default locale's date style; File.lastModified gives 0 for a
			// missing file, which formats as the epoch date.
			date.setText(DateFormat.getDateInstance().format(new Date(file.lastModified())));

		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs after onCreateView, so the adapter exists; it also picks up changes made while the
		// screen was away, such as a new report.
		PdfFiles.listPdfNames(getActivity(), reportNames);
		reportAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
        // The host is cast to StartupActivity, so this fragment works only inside that activity.
        final StartupActivity activity = ((StartupActivity)getActivity());
        switch (view.getId()) {
            case R.id.buttonNew:
                DetachableClickListener clickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            // Yes starts a fresh measurement.
                            case DialogInterface.BUTTON_POSITIVE://"Yes"
                                Logger.log("New File");

                                // The LOGO preference, empty when unset, becomes the controller
                                // info's labelA before the dashboard is started.
                                activity.openController().getInfo().labelA = PreferenceManager.getDefaultSharedPreferences(activity).getString("LOGO", "");
                                Logger.logEvent(Logger.LogEvent.NEW.toString());
                                Intent act = new Intent(activity, DashboardActivity.class);
                                startActivity(act);
                                activity.overridePendingTransition(R.anim.in_up, R.anim.out_up);

                                // Logs are flushed after the new measurement is started.
                                Logger.flush(activity.getApplication());

                                break;

                            // No closes the dialog without any change.
                            case DialogInterface.BUTTON_NEGATIVE://"No"
                                break;
                        }
                    }
                });

                AlertDialog newFileAlert = new AlertDialog.Builder(activity)
                        .setTitle(R.string.btn_NewMeas)
                        .setMessage(
                                getResources().getString(
                                        R.string.alert_areyousure))
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.alert_yes),
                                clickListener)
                        .setNegativeButton(
                                getResources().getString(
                                        R.string.alert_no),
                                clickListener).create();
                newFileAlert.show();

                clickListener.bindToDialog(newFileAlert);
                break;

            case R.id.buttonResume:
                // Resume opens the dashboard without touching the controller info.
                Intent intent = new Intent(activity,	DashboardActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.in_up, R.anim.out_up);
                break;

        }
	}


}
