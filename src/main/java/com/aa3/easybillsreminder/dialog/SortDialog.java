/*
 * Shows a single-choice dialog of sort orders for either bills or payments. The chosen index is
 * saved in shared preferences, under "Sort" for bills or "PaymentSort" for payments, and the host
 * activity is then told to re-sort. The host is taken from onAttach and must implement the
 * listener.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class SortDialog extends AppCompatDialogFragment {
    public interface ISortListener {
        void onSortSelected();
    }

    // -- Private members --//
    private ISortListener _sortListener = null;

    /**
     * The sort source travels as its ordinal in the arguments and is turned back into the enum in
     * onCreateDialog.
     */
    public SortDialog newInstance(EasyConstants.SORT_SOURCE sortSource) {
        SortDialog frag = new SortDialog();
        Bundle args = new Bundle();
        args.putInt("SortSource", sortSource.ordinal());

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EasyConstants.SORT_SOURCE sortSource = EasyConstants.SORT_SOURCE.values()[getArguments().getInt("SortSource")];

        String sortValue = sortSource == EasyConstants.SORT_SOURCE.BILL ? "Sort" : "PaymentSort";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
        // The bill or payment option list is picked to match the source. The saved index is
        // preselected, and 0 is used when none is stored.
        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(sortSource == EasyConstants.SORT_SOURCE.BILL ? R.array.sort_bill : R.array.sort_payment,
                        EasyBillsHelper.GetSharedPreferencesInt(sortValue, 0, getActivity()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A tap closes the dialog, saves the tapped position as the new
                                // sort index, and then notifies the host to re-sort.
                                dialog.dismiss();
                                EasyBillsHelper.SetSharedPreferencesValue(sortValue, which, getActivity());
                                _sortListener.onSortSelected();
                            }
                        });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement ISortListener throws here, before any
        // sort can be chosen.
        if (!(activity instanceof ISortListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement SortDialog.ISortListener");
        }
        _sortListener = (ISortListener) activity;
    }
}
