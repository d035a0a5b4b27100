/*
 * A cell for the currently playing item that turns a tap on either the cell or its image into the
 * same local broadcast, built from the displayable item's action type, action URL, title,
 * description, image URL and image MD5. setDisplayableItem supplies the item, and the shared
 * listener reads it at click time. While no item is set, whether before setDisplayableItem or
 * after clearBlockData, clicks do nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

public class VerticalViewCurrentPlayingCell extends VerticalItemView {

    /**
     * Null until setDisplayableItem and null again after clearBlockData, and the listener checks
     * for that.
     */
    private CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem;

    private ImageView imageView;

    public VerticalViewCurrentPlayingCell(Context context) {
        super(context);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayableItem(CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem) {
        this.displayableItem = displayableItem;
    }

    @Override
    public void initialize() {
        super.initialize();
        imageView = findViewById(R.id.currentMasterImageView);
        // The image view gets the same listener as the cell below, so a tap on either one sends
        // the broadcast.
        imageView.setClickable(true);
        this.setClickable(true);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (displayableItem != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.KCMOFM.sliderOrCurrentMasterItemClicked");
                    intent.putExtra("action_type", displayableItem.playDisplayableGetCellAtmType());
                    intent.putExtra("action_url", displayableItem.playDisplayableGetCellAtmUrl());

                    intent.putExtra("line1", displayableItem.playDisplayableGetTitle());
                    // The description is sent under line2, the same key the carousel cell uses for
                    // its next-screen title.
                    intent.putExtra("line2", displayableItem.playDisplayableGetDescription());
                    intent.putExtra("img_url", displayableItem.playDisplayableGetCellImageUrl());
                    intent.putExtra("img_md5", displayableItem.playDisplayableGetCellImageMd5());

                    // Notify analytics when this cell is clicked
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        intent.putExtra("com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        };

        setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();

        // Once this is null, taps are ignored until a new item is set.
        displayableItem = null;
    }
}
