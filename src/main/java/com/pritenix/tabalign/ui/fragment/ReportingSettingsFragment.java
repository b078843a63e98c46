/*
 * Shows the report options for the current alignment as a list of rows and, on save, writes a PDF
 * report on a worker thread before finishing the activity. onResume copies the controller's
 * MeasurementInfo into the values, checks and dates arrays. Row widgets edit those arrays, and
 * onPause (unless cancel was pressed) or the save button copies them back. Image rows go through a
 * permission check and an options dialog to the camera, the gallery or a clear action.
 * onActivityResult records the chosen uri and slot, and the next onResume applies them. Thumbnails
 * are decoded off the UI thread into an LruCache, and pendingImagePaths stops a second load of the
 * same uri from starting.
 */
package com.pritenix.tabalign.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.report.ReportPdf;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.SmallActivity;
import com.pritenix.tabalign.ui.widget.MaxLinesInputFilter;
import com.pritenix.ui.widget.AppProgressDialog;
import com.pritenix.ui.widget.DetachableClickListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportingSettingsFragment extends ListFragment implements View.OnClickListener {
    /**
     * Row types double as the adapter's view type ids, so they must stay in 0..ROW_TYPE_COUNT-1.
     * TEXT_SLOT_* indexes values, CHECK_SLOT_* indexes checks and DATE_SLOT_DATE indexes dates.
     * The image slots (0 and 5) are also passed to startActivityForResult as request codes, so
     * onActivityResult gets the slot back as requestCode.
     */
    private final int
            PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 435,
            ROW_TYPE_CUSTOM = 0, ROW_TYPE_COMMON = 1, ROW_TYPE_CHECKBOX = 2, ROW_TYPE_IMAGE = 3,
            ROW_TYPE_DATE = 4, ROW_TYPE_EXPANDABLE = 5, ROW_TYPE_COUNT = 6,
            TEXT_SLOT_LOGO_IMAGE = 0, TEXT_SLOT_BUILDING = 1, TEXT_SLOT_MACHINE_ID = 2,
            TEXT_SLOT_MEASUREMENT_POINT = 3, TEXT_SLOT_OPERATOR = 4, TEXT_SLOT_MACHINE_IMAGE = 5,
            CHECK_SLOT_TRUCK_MEASUREMENT = 0, CHECK_SLOT_CORRECTION_APPLIED = 1,
            CHECK_SLOT_CALIBRATION_CHECK = 2,
            DATE_SLOT_DATE = 0;

    /**
     * Thumbnails keyed by the image uri string, sized in kilobytes by the sizeOf override in
     * onCreate.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Uris with a decode in flight. Worker threads remove entries, so every access synchronizes on
     * the list itself.
     */
    private List<String> pendingImagePaths;
    private SettingsAdapter adapter;
    /**
     * Built once in onCreate. Each row's dataIndex points into values, checks or dates, depending
     * on the row type.
     */
    private RowItem[] rows;

    /**
     * This is the controller's own object, so saveValuesToSettings changes it in place rather than
     * a copy.
     */
    private AlignmentData.MeasurementInfo reportSettings; // Settings stored in alignment
    /**
     * Only slots 0..5 of values and 0..2 of checks are read or written here.
     */
    private String[] values = new String[10]; // Dynamic settings
    private boolean[] checks = new boolean[10]; // Dynamic settings
    private Date[] dates = new Date[1]; // Dynamic settings
    private String pendingImageUri = ""; // Image picked or taken from camera
    /**
     * -1 means nothing pending. onActivityResult sets it and onResume applies it, then resets it.
     */
    private int pendingImageSlot = -1; // Where the image needs to be saved/displayed
    private int pendingPermissionSlot = 0; // Slot waiting for the storage permission
    /**
     * Set only by the cancel branch of onClick and cleared again in every onResume.
     */
    private boolean backPressed = false; // Cancel clicked (values should not be saved)
    /**
     * Non-null while a report is being generated, so a second save tap does not open a second
     * dialog.
     */
    private AppProgressDialog waitDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons route to this fragment's onClick, which tells them apart by view id.
        final View view = inflater.inflate(R.layout.fr_report, container);
        ((Button) view.findViewById(R.id.button_save)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // maxMemory is in bytes, so dividing by 1024 gives kilobytes and by 8 an eighth of the
        // heap. For example, a 64 MB heap gives 65536 / 8 = 8192 KB of cache.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        imageCache = new LruCache<String, Bitmap>(memClass) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in kilobytes, like the cache size
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        // Must exist before the adapter binds any image row, because bindImage reads and updates
        // it.
        pendingImagePaths = new ArrayList<>();
        // If no activity is attached, buildRows returns the rows field unchanged, which is still
        // null at this point.
        adapter = new SettingsAdapter(getActivity(), buildRows());
        this.setListAdapter(adapter);
    }

    /**
     * Fixed rows come first: logo image (slot 0), the expandable text block, the date (slot 0) and
     * the machine photo (slot 5). The checkbox rows follow. Each checkbox keeps its own check slot
     * even when an earlier one is left out. For example, without a runout the list has six rows
     * and the last checkbox still uses slot 2.
     */
    private RowItem[] buildRows() {
        final SmallActivity activity = (SmallActivity) getActivity();
        if (activity != null) {
            final AlignmentData c = activity.getController();
            // Build list of available items
            final ArrayList<RowItem> list = new ArrayList<>();
            list.add(new RowItem(ROW_TYPE_IMAGE, R.string.rep_Logo, R.string.rep_summary_Logo, 0));
            list.add(new RowItem(ROW_TYPE_EXPANDABLE, R.string.rep_MachineId, R.string.rep_summary_MachineId, 0));
            list.add(new RowItem(ROW_TYPE_DATE, R.string.rep_Date, R.string.rep_summary_Date, 0));
            list.add(new RowItem(ROW_TYPE_IMAGE, R.string.rep_Photo, R.string.rep_summary_Photo, 5));
            // The two optional rows appear only when the controller finds a matching entry or
            // runout for true.
            if (c.findEntry(true) != null) { list.add(new RowItem(ROW_TYPE_CHECKBOX, R.string.rep_Res, R.string.rep_summary_Res, 0)); }
            if (c.findRunout(true) != null) { list.add(new RowItem(ROW_TYPE_CHECKBOX, R.string.rep_Soft, R.string.rep_summary_Soft, 1)); }
            list.add(new RowItem(ROW_TYPE_CHECKBOX, R.string.rep_Signature, R.string.rep_summary_Signature, 2));
            rows = list.toArray(new RowItem[0]);
        }
        return rows;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SmallActivity activity = (SmallActivity) getActivity();
        if (activity != null) {
            reportSettings = activity.getController().getInfo();
            // onActivityResult runs before onResume, so a freshly picked image is applied here
            // instead of the stored label.
            if (pendingImageSlot == TEXT_SLOT_LOGO_IMAGE) {
                values[TEXT_SLOT_LOGO_IMAGE] = pendingImageUri;
                final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // A picked logo is also kept in the default preferences under "LOGO", separately
                // from the alignment's label.
                p.edit().putString("LOGO", pendingImageUri).commit();
            } else {
                values[TEXT_SLOT_LOGO_IMAGE] = reportSettings.labelA;
            }
            if (pendingImageSlot == TEXT_SLOT_MACHINE_IMAGE) {
                values[TEXT_SLOT_MACHINE_IMAGE] = pendingImageUri;
            } else {
                values[TEXT_SLOT_MACHINE_IMAGE] = reportSettings.labelB;
            }
            // Every resume reloads all fields from the controller. Edits survive only because
            // onPause saved them into reportSettings first.
            values[TEXT_SLOT_BUILDING] = reportSettings.labelC;
            values[TEXT_SLOT_MACHINE_ID] = reportSettings.labelD;
            values[TEXT_SLOT_MEASUREMENT_POINT] = reportSettings.labelE;
            values[TEXT_SLOT_OPERATOR] = reportSettings.labelF;
            dates[DATE_SLOT_DATE] = reportSettings.timestamp;
            checks[CHECK_SLOT_TRUCK_MEASUREMENT] = reportSettings.flag1;
            checks[CHECK_SLOT_CORRECTION_APPLIED] = reportSettings.flag2;
            checks[CHECK_SLOT_CALIBRATION_CHECK] = reportSettings.flag3;
            // Check for load storage permissions
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without read permission both image uris are blanked, so bindImage shows the
                // placeholder. The blank values are written back to the alignment on the next
                // save.
                values[TEXT_SLOT_LOGO_IMAGE] = "";
                values[TEXT_SLOT_MACHINE_IMAGE] = "";
            }
            adapter.notifyDataSetChanged();
        }
        // Both flags are reset here whether or not an activity was attached.
        backPressed = false;
        pendingImageSlot = -1;
    }

    @Override
    public void onPause() {
        // Cancel sets backPressed before finish(), which is how edits are discarded on that path.
        if (!backPressed) {
            saveValuesToSettings();
        }
        super.onPause();
    }

    /**
     * Does nothing when onResume never loaded reportSettings. Otherwise it copies each array slot
     * to its matching field.
     */
    private void saveValuesToSettings() {
        if (reportSettings != null) {
            reportSettings.labelA = values[TEXT_SLOT_LOGO_IMAGE];
            reportSettings.labelB = values[TEXT_SLOT_MACHINE_IMAGE];
            reportSettings.labelC = values[TEXT_SLOT_BUILDING];
            reportSettings.labelD = values[TEXT_SLOT_MACHINE_ID];
            reportSettings.labelE = values[TEXT_SLOT_MEASUREMENT_POINT];
            reportSettings.labelF = values[TEXT_SLOT_OPERATOR];
            reportSettings.timestamp = dates[DATE_SLOT_DATE];
            reportSettings.flag1 = checks[CHECK_SLOT_TRUCK_MEASUREMENT];
            reportSettings.flag2 = checks[CHECK_SLOT_CORRECTION_APPLIED];
            reportSettings.flag3 = checks[CHECK_SLOT_CALIBRATION_CHECK];
        }
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onClick(View v) {
        if (v.getId() == R.id.button_save) {
            saveValuesToSettings();

            final SmallActivity activity = (SmallActivity) getActivity();
            final AlignmentData alignment = activity.getController();

            // Unique-ize the filename with a timestamp
            String title = values[2];
            // The file title comes from the machine-id text slot, or the report title string when
            // it is empty. The timestamp uses hyphens instead of colons, e.g. "M12 " plus
            // "yyyy-MM-dd HH-mm-ss" plus ".pdf".
            if ((title == null) || (title.length() == 0)) {
                title = activity.getString(R.string.report_title);
            }
            final String fileName = title + " " + (new SimpleDateFormat("yyyy-MM-dd HH-mm-ss")).format(new Date()) + ".pdf";
            if (waitDialog == null) {
                waitDialog = AppProgressDialog.showProgress(getActivity(), activity.getString(R.string.report_title), fileName, false, false);
            }

            // The dialog is shown on the UI thread first, then the PDF is written on a new thread
            // so the UI is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives this worker thread a Looper, which Android requires before a Handler
                    // or Toast can be created on the thread.
                    Looper.prepare();
                    try {
                        ReportPdf.generatePdf(getActivity(), fileName, alignment);
                    } catch (Exception e) {
                        // Error writing
                        Logger.logException(e);
                    }
                    // Exceptions from generatePdf are only logged, so this block runs either way.
                    // The activity finishes with RESULT_OK even when writing failed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (waitDialog != null) {
                                try {
                                    // dismiss throws IllegalArgumentException when the dialog's
                                    // window is no longer attached. That case is caught so the
                                    // activity still finishes.
                                    waitDialog.dismiss();
                                } catch (IllegalArgumentException ex) {
                                    ex.printStackTrace();
                                }
                                waitDialog = null;
                            }
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    });
                }
            }).start();
        } else {
            // Any click other than save is treated as cancel.
            backPressed = true;
            getActivity().finish();
        }
    }

    /**
     * Makes one list row per RowItem, using the row type as the view type. Together with
     * getViewTypeCount, this means recycled views are only reused for rows of the same type.
     */
    class SettingsAdapter extends ArrayAdapter<RowItem> {
        private RowItem[] rowItems;
        private LayoutInflater inflater;

        public SettingsAdapter(Context context, RowItem[] rows) {
            super(context, R.layout.sec_info, rows);
            rowItems = rows;
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public int getItemViewType(int position) {
            // Must be below getViewTypeCount(), which holds for all six ROW_TYPE constants.
            return rowItems[position].type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);
            View view = convertView;
            if (view == null) {
                // Recycled views are rebound in full below, so listeners from an earlier position
                // are replaced each time.
                view = createRowView(viewType, parent);
            }
            if (view != null) {
                bindRow(viewType, position, view);
            }
            return view;
        }

        private View createRowView(int viewType, ViewGroup parent) {
            final View view;
            switch (viewType) {
                default:
                case ROW_TYPE_CUSTOM: view = inflater.inflate(R.layout.sec_info, parent, false); break;
                case ROW_TYPE_COMMON: view = inflater.inflate(R.layout.sec_button, parent, false); break;
                case ROW_TYPE_CHECKBOX: view = inflater.inflate(R.layout.sec_check, parent, false); break;
                case ROW_TYPE_IMAGE: view = inflater.inflate(R.layout.sec_image, parent, false); break;
                case ROW_TYPE_DATE: view = inflater.inflate(R.layout.sec_date, parent, false); break;
                case ROW_TYPE_EXPANDABLE: view = inflater.inflate(R.layout.sec_expand, parent, false); break;
            }
            return view;
        }

        private void bindRow(int viewType, int position, View view) {
            // Every row first gets its title and summary resources. Date rows then overwrite the
            // summary with the formatted date.
            bindTitleSummaryRes(view, rowItems[position].titleRes, rowItems[position].summaryRes);
            if (viewType == ROW_TYPE_CHECKBOX) {
                bindCheckBox(view, R.id.check, rowItems[position].dataIndex);
            } else if (viewType == ROW_TYPE_IMAGE) {
                // The same dataIndex selects the uri to show and the slot the options dialog will
                // change.
                bindImage(view, values[rowItems[position].dataIndex]);
                bindImageClick(view, R.id.image, rowItems[position].dataIndex);
            } else if (viewType == ROW_TYPE_DATE) {
                // getDateInstance formats in the default locale's medium date style.
                bindTitleSummary(view, rowItems[position].titleRes, DateFormat.getDateInstance().format(dates[rowItems[position].dataIndex]));
                bindExpandable(view);
                bindDatePicker(view, R.id.datePicker, rowItems[position].dataIndex);
            } else if (viewType == ROW_TYPE_EXPANDABLE) {
                bindExpandable(view);
                // This row's fields use fixed text slots instead of the row's dataIndex.
                bindEditText(view, R.id.editLocation, TEXT_SLOT_BUILDING);
                bindEditText(view, R.id.editMachineId, TEXT_SLOT_MACHINE_ID);
                bindEditText(view, R.id.editOperator, TEXT_SLOT_MEASUREMENT_POINT);
                bindEditText(view, R.id.editNotes, TEXT_SLOT_OPERATOR);
                final EditText comp = ((EditText) view.findViewById(R.id.editNotes));
                if (comp != null) {
                    // Limits the notes field to 4 lines.
                    comp.setFilters(new InputFilter[]{new MaxLinesInputFilter(4)});
                }
            }
        }

        /**
         * An empty or null uri shows the add-image placeholder, and a cached bitmap is shown at
         * once. Otherwise a load is started unless one is already pending, and the view keeps its
         * current image. When the load finishes, notifyDataSetChanged rebinds the row and finds
         * the bitmap in the cache.
         */
        private void bindImage(View view, String uri) {
            if (view != null) {
                final ImageView image = (ImageView) view.findViewById(R.id.image);
                if (image != null) {
                    if ((uri == null) || (uri.length() == 0)) {
                        image.setImageResource(R.drawable.add_image_sm);
                    } else {
                        final Bitmap bmp = imageCache.get(uri);
                        if (bmp != null) {
                            image.setImageBitmap(bmp);
                        } else {
                            boolean isPending;
                            synchronized (pendingImagePaths) {
                                isPending = pendingImagePaths.contains(uri);
                            }
                            if (!isPending) { /* Launch worker thread to load and show the image */
                                synchronized (pendingImagePaths) {
                                    pendingImagePaths.add(uri);
                                }
                                (new ImageLoadTask(getActivity())).execute(uri);
                            }
                        }
                    }
                }
            }
        }

        private void bindTitleSummaryRes(View view, int titleRes, int summaryRes) {
            if (view != null) {
                final TextView t = (TextView) view.findViewById(R.id.title);
                final TextView s = (TextView) view.findViewById(R.id.summary);
                if (t != null)
                    t.setText(titleRes);
                if (s != null)
                    s.setText(summaryRes);
            }
        }

        /**
         * Same as bindTitleSummaryRes, except the summary is a ready-made string.
         */
        private void bindTitleSummary(View view, int titleRes, String summary) {
            if (view != null) {
                final TextView t = (TextView) view.findViewById(R.id.title);
                final TextView s = (TextView) view.findViewById(R.id.summary);
                if (t != null)
                    t.setText(titleRes);
                if (s != null)
                    s.setText(summary);
            }
        }

        /**
         * A tap on the image opens the camera, gallery or clear options for this row's slot.
         */
        private void bindImageClick(View view, int imageId, final int slot) {
            if (view != null) {
                final View imageFrame = view.findViewById(imageId);
                if (imageFrame != null) {
                    imageFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImageOptions(slot);
                        }
                    });
                }
            }
        }

        /**
         * Shows the slot's current text. The array is only updated when the field loses focus, not
         * on each keystroke.
         */
        private void bindEditText(View view, int editId, final int slot) {
            if (view != null) {
                final EditText editor = (EditText) view.findViewById(editId);
                if (editor != null) {
                    editor.setText(values[slot]);
                    editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                values[slot] = editor.getText().toString();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Unlike the text fields, each toggle is written to checks straight away.
         */
        private void bindCheckBox(View view, int editId, final int slot) {
            if (view != null) {
                final CheckBox editor = (CheckBox) view.findViewById(editId);
                if (editor != null) {
                    editor.setChecked(checks[slot]);
                    editor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            checks[slot] = isChecked;
                        }
                    });
                }
            }
        }

        /**
         * Starts the picker at the stored date. Note that Calendar months are zero-based, so March
         * arrives as monthOfYear 2.
         */
        private void bindDatePicker(final View view, int pickerId, final int slot) {
            if (view != null) {
                final Calendar c = Calendar.getInstance();
                c.setTime(dates[slot]);
                final DatePicker editor = (DatePicker) view.findViewById(pickerId);
                editor.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                                final Calendar c2 = Calendar.getInstance();
                                // Stores the picked day with hour, minute and second set to zero,
                                // then refreshes this row's summary with the new date.
                                c2.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                dates[slot] = c2.getTime();
                                SettingsAdapter.this.bindTitleSummary(view, R.string.rep_Date,
                                        DateFormat.getDateInstance().format(dates[DATE_SLOT_DATE]));
                            }
                        });
            }
        }

        /**
         * Clicking the frame shows or hides the extras panel. The icon shows expand_more while the
         * panel is collapsed and expand_less while it is open.
         */
        private void bindExpandable(View view) {
            if (view != null) {
                final View frame = view.findViewById(R.id.frame);
                final View extras = view.findViewById(R.id.extras);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                if (frame != null) {
                    frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (extras.getVisibility() == View.VISIBLE) {
                                extras.setVisibility(View.GONE);
                                icon.setImageResource(R.drawable.ic_expand_more);
                            } else {
                                extras.setVisibility(View.VISIBLE);
                                icon.setImageResource(R.drawable.ic_expand_less);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // One view type per ROW_TYPE_* constant, from 0 to 5.
            return ROW_TYPE_COUNT;
        }

        /**
         * Decodes thumbnails on AsyncTask's background thread, then refreshes the list on the UI
         * thread.
         */
        class ImageLoadTask extends AsyncTask<String, Void, Integer> {
            private Context context;

            ImageLoadTask(Context ctx) {
                context = ctx;
            }

            @Override
            protected Integer doInBackground(String... params) {
                return loadImages(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                notifyLoaded(result);
            }

            /**
             * Returns the largest power-of-two step that keeps both halved sides above the target.
             * For example, a 4000x3000 image with a 160x160 target gives halves of 2000 and 1500.
             * The step goes 2, 4, 8, 16 and stops because 2000/16 = 125 is not above 160. The
             * image is decoded at 16, about 250x187. Images no larger than the target in either
             * side get 1.
             */
            private int calculateSampleSize(BitmapFactory.Options o, int reqWidth, int reqHeight) {
                final int inSampleSize = 1, height = o.outHeight, width = o.outWidth;
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                int outSampleSize = inSampleSize;
                if ((height > reqHeight) || (width > reqWidth)) {
                    // Calculate the largest outSampleSize value that is a power of 2 and keeps both
                    // halved height and width larger than the requested height and width.
                    while (((halfHeight / outSampleSize) > reqHeight) && ((halfWidth / outSampleSize) > reqWidth)) {
                        outSampleSize *= 2;
                    }
                }
                return outSampleSize;
            }

            private Bitmap decodeScaled(String uri, int targetWidth, int targetHeight) throws IOException {
                InputStream s = context.getContentResolver().openInputStream(Uri.parse(uri));
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // The first pass only reads the image's width and height into o and allocates no
                // bitmap.
                BitmapFactory.decodeStream(s, null, o);
                s.close();
                // The first pass consumed the stream, so it is reopened for the real, subsampled
                // decode.
                s = context.getContentResolver().openInputStream(Uri.parse(uri));
                o.inSampleSize = calculateSampleSize(o, targetWidth, targetHeight);
                o.inJustDecodeBounds = false;
                try {
                    return BitmapFactory.decodeStream(s, null, o);
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }
            }

            protected Integer loadImages(String... uris) {
                for (String uri : uris) {
                    try {
                        final Bitmap scaledBmp = decodeScaled(uri, 160, 160);
                        if (scaledBmp != null) {
                            // Only a successfully decoded bitmap is cached and cleared from the
                            // pending list. An IOException skips the uri silently.
                            imageCache.put(uri, scaledBmp);
                            synchronized (pendingImagePaths) {
                                pendingImagePaths.remove(uri);
                            }
                        }
                    } catch (IOException ignored) {
                        // Unable to load image
                    }
                }
                // Returns how many uris were requested, not how many loaded.
                return uris.length;
            }

            protected void notifyLoaded(Integer result) {
                // Rebinds all rows so the image rows pick up the newly cached bitmaps.
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Only launches when some app handles image capture. The output file's uri is recorded before
     * launch because camera results usually carry no data, and onActivityResult then relies on
     * pendingImageUri.
     */
    private void captureImage(int slot) {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            final Uri newImage = createImageUri();
            if (newImage != null) {
                this.pendingImageUri = newImage.toString();
            }
            // If createImageUri failed, pendingImageUri keeps its old value and the output extra
            // is null.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newImage);
            startActivityForResult(captureIntent, slot);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private Uri createImageUri() {
        File outFile = null;
        try {
            String imageFileName = "JPEG_" + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
            outFile = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        } catch (IOException ignored) {
        }
        if (outFile != null) {
            return Uri.fromFile(outFile);
        }
        return null;
    }

    private void pickImage(int slot) {
        final Intent getIntent = new Intent(Intent.ACTION_PICK);
        getIntent.setType("image/*");
        // The chosen image comes back as data.getData() in onActivityResult, with the slot as
        // request code.
        startActivityForResult(getIntent, slot);
    }

    private void clearImageSlot(int slot) {
        // Blanks the slot in the array only. The alignment is updated on the next save, and the
        // logo preference is cleared here as well.
        values[slot] = "";
        adapter.notifyDataSetChanged();
        if (slot == TEXT_SLOT_LOGO_IMAGE) {
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
            p.edit().putString("LOGO", "").commit();
        }
    }

    private void showImageOptions(final int slot) {
        // Check for load storage permissions
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Remembers the slot so onRequestPermissionsResult can reopen the dialog for it once
            // access is granted.
            this.pendingPermissionSlot = slot;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
            return;
        }
        final DetachableClickListener dl = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These indexes must match the order of the entries in R.array.imageOptions:
                // capture, pick, clear.
                switch (which) {
                    case 0: captureImage(slot); break;
                    case 1: pickImage(slot); break;
                    case 2: clearImageSlot(slot); break;
                }
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rep_AddImage)
                .setItems(R.array.imageOptions, dl)
                .create();
        dialog.show();
        // The wrapped listener is bound to the dialog only after show().
        dl.bindToDialog(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_READ_EXTERNAL_STORAGE) {
            // On grant the options dialog reopens for the saved slot. On denial only a toast is
            // shown.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageOptions(pendingPermissionSlot);
            } else {
                Toast.makeText(getActivity(), "READ_STORAGE Denied", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final SmallActivity activity = (SmallActivity) getActivity();
            if (activity != null) {
                // Picker results carry the image uri in data and replace pendingImageUri.
                // requestCode is the image slot set in captureImage or pickImage.
                if (data != null) {
                    final Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        this.pendingImageUri = selectedImage.toString();
                        this.pendingImageSlot = requestCode;
                    }
                } else {
                    // Photo is already saved (via extras), just update the UI
                    this.pendingImageSlot = requestCode;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Describes one list row: its view type, title and summary strings, and which array slot it
     * edits.
     */
    private class RowItem {
        public int type;
        public int titleRes;
        public int summaryRes;
        public int dataIndex;

        public RowItem(int type, int titleRes, int summaryRes, int dataIndex) {
            this.type = type;
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.dataIndex = dataIndex;
        }
    }
}
