/*
 * Feeds a grid of attachment cells from a fixed array, and each item's id is its position. getView
 * reuses cell_attachment views and sets the image and both click handlers again on every bind,
 * because a reused cell may last have shown the other kind of item. The listener must be set
 * through setActionListListener before any cell is tapped, since the click handlers call it
 * directly.
 */
package com.aa3.easybillsreminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.BaseAttachment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.SquareImageView;

/**
 * Attachments grid. An item with IsAddAttachment() is the "add" cell; every other cell shows its
 * image file and offers removal. Both are reported through IAttachmentActionsListener.
 */
public class AttachmentAdapter extends BaseAdapter {
    private Context _context;
    private BaseAttachment[] _attachments;
    private IAttachmentActionsListener _attachmentActionsListener;

    public AttachmentAdapter(Context context, BaseAttachment[] attachments) {
        this._context = context;
        // The array is kept as given, and its length fixes getCount.
        this._attachments = attachments;
    }

    public void setActionListListener(IAttachmentActionsListener attachmentActionsListener) {
        _attachmentActionsListener = attachmentActionsListener;
    }

    @Override
    public int getCount() {
        return _attachments.length;
    }

    @Override
    public Object getItem(int position) {
        return _attachments[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id stays tied to an item only while the array order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.cell_attachment, parent, false);
        }
        BaseAttachment attachment = _attachments[position];
        SquareImageView imageViewAttachment = convertView.findViewById(R.id.imageViewAttachment);
        TextView textViewAction = convertView.findViewById(R.id.textViewAttachmentAction);

        if (attachment.IsAddAttachment()) {
            imageViewAttachment.setImageResource(R.drawable.ic_upload_image);
            textViewAction.setText(R.string.add_attachment);
            textViewAction.setOnClickListener(view -> _attachmentActionsListener.onAddAttachment());
            imageViewAttachment.setOnClickListener(view -> _attachmentActionsListener.onAddAttachment());
        } else {
            // Clears the old picture first so a reused cell does not keep the image of the item it
            // showed before.
            imageViewAttachment.setImageDrawable(null);
            EasyBillsHelper.DisplayImage(_context, imageViewAttachment, attachment.getFilename());
            textViewAction.setText(R.string.remove_attachment);
            // The lambda captures this position's attachment, so the removal reports that id even
            // after the cell is reused for another item.
            textViewAction.setOnClickListener(view -> _attachmentActionsListener.onRemoveAttachment(attachment.getID()));
            // Removes any add handler a reused cell still carries, so tapping an attachment's
            // image does nothing.
            imageViewAttachment.setOnClickListener(null);
        }

        return convertView;
    }

    public interface IAttachmentActionsListener {
        void onAddAttachment();

        void onRemoveAttachment(int attachmentId);
    }
}
