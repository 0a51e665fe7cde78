/*
 * Builds a modal export dialog where the user picks a file name and, for CSV, whether to include
 * paid bills, then runs DataExportTask off the UI thread. The export type travels through the
 * fragment arguments as an enum ordinal, while the chart bitmap for PNG exports must be handed
 * over with setChartBitmap before the dialog is created. The task writes the bitmap as a PNG into
 * the backup folder or passes the CSV export to HelperRepository. It then replaces its progress
 * dialog with an information dialog on success or a toast on error.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.dataaccesslayer.HelperRepository;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants.BACKUP_RESULT;
import com.aa3.easybillsreminder.support.EasyConstants.EXPORT_TYPE;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataExportDialog extends AppCompatDialogFragment {

    /**
     * Kept only as a field, not in the arguments bundle; onCreateDialog refuses a PNG export while
     * it is null, and doInBackground reads it again from the background thread.
     */
    private Bitmap _chartBitmap = null;

    public void setChartBitmap(Bitmap chartBitmap) {
        this._chartBitmap = chartBitmap;
    }

    public interface IDataExportListener {
        public void onDataExportCompleted(BACKUP_RESULT result);
    }

    /**
     * Despite the name this is an instance method returning a separate fragment; only the export
     * type is copied into it, so the caller must call setChartBitmap on the returned instance, not
     * on the receiver.
     */
    public DataExportDialog newInstance(EXPORT_TYPE exportType) {
        DataExportDialog f = new DataExportDialog();

        // Supply export type as an argument.
        Bundle args = new Bundle();
        args.putInt("ExportType", exportType.ordinal());
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The ordinal stored by newInstance is mapped back through values(); Bundle.getInt yields
        // 0 when the key is absent, which selects the first EXPORT_TYPE constant.
        final EXPORT_TYPE exportType =  EXPORT_TYPE.values()[getArguments().getInt("ExportType")];
        // A PNG export has nothing to write without a chart, so the dialog is dropped before any
        // view is built.
        if(exportType == EXPORT_TYPE.PNG && this._chartBitmap == null) {
            this.dismiss();
            return null;
        }
        // One timestamp feeds the default file name, formatted by the pattern below as
        // year-month-day, an underscore, then hour, minute and second; Locale.US keeps the digits
        // ASCII whatever the device locale is.
        Timestamp tsTimestamp = new Timestamp(System.currentTimeMillis());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View layout = inflater.inflate(R.layout.data_export, null);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));

        builder.setView(layout);

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
        final EditText editTextFileName = layout.findViewById(R.id.editTextFileName);
        final Switch switchIncludePaid = layout.findViewById(R.id.switchIncludePaid);
        final TextView textViewExtension = layout.findViewById(R.id.textViewExtension);

        // PNG hides the include-paid switch because it only affects the CSV export; every other
        // export type falls into the CSV branch.
        switch (exportType) {
            case PNG:
                textViewExtension.setText(".png");
                editTextFileName.setText("Chart_" + sdf.format(tsTimestamp).toString());
                switchIncludePaid.setVisibility(View.GONE);
                builder.setTitle(R.string.action_export_png);
                break;

            default:
                textViewExtension.setText(".csv");
                editTextFileName.setText("Bills_" + sdf.format(tsTimestamp).toString());
                switchIncludePaid.setVisibility(View.VISIBLE);
                builder.setTitle(R.string.action_export_csv);
                break;
        }

        // Add action buttons
        builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Check if filename is valid
                        if("".equals(editTextFileName.getText().toString().trim()))
                        {
                            Toast.makeText(
                                    getActivity(),
                                    String.format(getResources().getText(R.string.invalid_filename).toString()),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        //Now run export task
                        new DataExportTask(
                                getActivity(),
                                exportType,
                                editTextFileName.getText().toString(),
                                switchIncludePaid.isChecked()).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DataExportDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Runs in three steps: onPreExecute shows a progress dialog on the UI thread, doInBackground
     * performs the write and sets _result, and onPostExecute dismisses the progress and reports
     * the outcome.
     */
    private class DataExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts as ERROR, so any path that never assigns it, such as a PNG export whose bitmap
         * became null, is reported as a failure.
         */
        private BACKUP_RESULT _result = BACKUP_RESULT.ERROR;
        private EXPORT_TYPE _exportType;
        private String _fileName;
        private boolean _includePaid;
        private Context _context;
        private ProgressDialog _progressDialog;

        public DataExportTask(Context pContext, EXPORT_TYPE exportType, String fileName, boolean includePaid)
        {
            this._context = pContext;
            this._fileName = fileName;
            this._includePaid = includePaid;
            this._exportType = exportType;
            this._progressDialog = new ProgressDialog(pContext);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            //Set the progress message
            this._progressDialog.setMessage(this._context.getString(R.string.export_in_progress));
            //Show progress dialog
            this._progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgressDialog();

            //show information dialog
            switch (_result) {
                case SUCCESS:
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context, ThemeHelper.GetDialogTheme(_context));
                    builder.setCancelable(true)
                            .setTitle(R.string.information);
                    switch (_exportType)
                    {
                        case PNG:
                            // The message is filled with the name plus extension, e.g. a name of
                            // "Chart_x" is shown as "Chart_x.png".
                            builder.setMessage(String.format(_context.getResources().getText(R.string.chart_exported).toString(), this._fileName + ".png"));
                            break;

                        default:
                            builder.setMessage(String.format(_context.getResources().getText(R.string.data_exported).toString(), this._fileName + ".csv"));
                            break;
                    }
                    builder.setInverseBackgroundForced(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                        }
                                    });
                    builder.create().show();
                    break;

                case ERROR:
                    Toast.makeText(
                            _context,
                            R.string.database_export_failed,
                            Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }

        /**
         * Nulling the reference after dismissing makes a repeated call a no-op.
         */
        private void dismissProgressDialog() {
            if (_progressDialog != null) {
                if (_progressDialog.isShowing())
                    _progressDialog.dismiss();
                _progressDialog = null;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            switch (_exportType)
            {
                case PNG:
                    if(DataExportDialog.this._chartBitmap != null) {
                        FileOutputStream out = null;
                        try {
                            //save chart
                            out = new FileOutputStream(new File(EasyBillsHelper.GetBackupFolder(_context), this._fileName + ".png"));
                            // PNG is lossless, and Bitmap.compress ignores the quality value for
                            // this format. It returns false when the chart could not be written.
                            this._result = DataExportDialog.this._chartBitmap.compress(Bitmap.CompressFormat.PNG, 97, out)
                                    ? BACKUP_RESULT.SUCCESS : BACKUP_RESULT.ERROR;
                        } catch (FileNotFoundException e) {
                            // Thrown when the file cannot be opened for writing, for instance when
                            // the backup folder is absent or not writable.
                            this._result = BACKUP_RESULT.ERROR;
                        } finally {
                            // Closing still runs after a failed compress, and a close failure
                            // turns an otherwise successful write into ERROR.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    this._result = BACKUP_RESULT.ERROR;
                                }
                            }
                        }
                    }
                    break;

                default:
                    //export data
                    final HelperRepository helperRepository = new HelperRepository(_context);
                    // Where the CSV file goes and which result is returned are decided entirely by
                    // HelperRepository.ExportCSVDatabase.
                    this._result = helperRepository.ExportCSVDatabase(this._fileName, this._includePaid);
                    break;
            }
            return null;
        }

    }
}
