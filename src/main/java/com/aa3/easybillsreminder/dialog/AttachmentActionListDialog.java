/*
 * Shows a list dialog of attachment actions and reports the chosen row to a listener. The rows are
 * an image-capture row, added only when the camera is allowed, followed by an upload row.
 * newInstance stores the camera flag in the arguments. onCreateDialog reads the flag back, builds
 * the rows and forwards each click to the listener given through setAttachmentActionListListener,
 * which has to be set before a row is tapped.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.SubCategoryActionAdapter;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class AttachmentActionListDialog extends DialogFragment {
	
	/**
	 * Receives the row choice. It is set through setAttachmentActionListListener and is not kept
	 * in the arguments.
	 */
	private IAttachmentActionListListener _attachmentActionListListener = null;
	private SubCategoryActionAdapter _actionAdapter;
	
	public AttachmentActionListDialog newInstance(Boolean isCameraAllowed) {

		AttachmentActionListDialog dialog = new AttachmentActionListDialog();
		Bundle bundle = new Bundle();
		// Putting the flag in the arguments keeps it available when the system recreates the
		// dialog from its saved state.
		bundle.putBoolean("IsCameraAllowed", isCameraAllowed);
		dialog.setArguments(bundle);

		return dialog;
	}

	public void setAttachmentActionListListener(IAttachmentActionListListener attachmentActionListListener){
		_attachmentActionListListener = attachmentActionListListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read from a "Title" argument, but newInstance does not put one. In that case getString
		// returns null and the builder gets no title text.
		String title = getArguments().getString("Title");
		Boolean isCameraAllowed = getArguments().getBoolean("IsCameraAllowed");
		
		List<EntityAction>  actionList = new ArrayList<EntityAction>(); 

		// When the flag is false only the upload row is added, so the list holds a single entry at
		// position 0.
		if (isCameraAllowed == true)
			actionList.add(new EntityAction(EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal(), getResources().getString(R.string.capture_image), R.drawable.ic_capture_image));  ;	

		actionList.add(new EntityAction(EasyConstants.ATTACHMENT_TYPE.UPLOAD_IMAGE.ordinal(), getResources().getString(R.string.Upload_image), R.drawable.ic_upload_image));  ;
		
		_actionAdapter = new SubCategoryActionAdapter(getActivity(), R.layout.row_action_item, actionList.toArray());
		_actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));
		// The dialog is not cancelable, so back presses and outside taps are ignored. Tapping a
		// row both runs the click handler and closes the dialog.
		builder
		.setCancelable(false)		
		.setTitle(title)
		.setAdapter(_actionAdapter, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int position) {
				// The capture row is listed first only when the camera is allowed. Any other row
				// goes to upload.
				if (isCameraAllowed && position == EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal()){					
					_attachmentActionListListener.onCaptureImageClicked();
				}
				else{
					_attachmentActionListListener.onUploadImageClicked();	
				}
			}});

		return builder.create();		
	}

	//##################################################################
	//	INTERFACES
	//##################################################################

	public interface IAttachmentActionListListener {
		void onCaptureImageClicked();
		void onUploadImageClicked();
	}

}
