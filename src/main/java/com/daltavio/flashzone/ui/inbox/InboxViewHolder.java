/*
 * Holds one inbox row and fills its sender, body and time texts from a message. Tapping the card
 * resets that message and opens a dialog with its sender and text. The message kept by bindItem is
 * the one the click uses, so a click must follow a bind.
 */
package com.daltavio.flashzone.ui.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.InboxMessage;

import java.text.DateFormat;

public class InboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @Bind(R.id.card_view)
    protected CardView mCardView;

    @Bind(R.id.item_inbox_title)
    protected TextView titleText;

    @Bind(R.id.item_inbox_body)
    protected TextView bodyText;

    @Bind(R.id.item_inbox_time)
    protected TextView timeText;

    private InboxMessage item;

    public InboxViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public void bindItem(InboxMessage item) {
        // Stored for onClick, which reads the message itself rather than the text views.
        this.item = item;
        titleText.setText(item.getSender());
        bodyText.setText(item.getMessage());
        // Without a date the time text is not set, so a recycled row keeps whatever time it showed
        // before.
        if (item.getDate() != null)
            timeText.setText(DateFormat.getDateTimeInstance().format(item.getDate()));

    }

    @Override
    @OnClick(R.id.card_view)
    public void onClick(View view) {
        // reset is called on the message before the dialog is built; the dialog then uses its
        // sender and message getters.
        this.item.reset();

        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                .setTitle(this.item.getSender())
                .setMessage(this.item.getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog; no other action is tied to the OK button.
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

}
