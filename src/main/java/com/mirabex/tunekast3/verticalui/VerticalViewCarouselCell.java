/*
 * A clickable carousel cell that shows a title, a position counter and a rounded image, and turns
 * a tap into a local broadcast describing where to go next. initialize looks up the child views
 * and installs the click listener, and the setters store the destination, texts and image keys
 * that the listener reads at click time. When pauseAudio is set and a carousel controller is
 * attached, a click first pauses radio, or else an episode, and records which one on the cell's
 * CarouselBlockData. loadImageFromCache works only after setCarouselController and
 * setImageLogicalName have been called.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

/**
 * View designed for carousel cell in VerticalUi
 */
public class VerticalViewCarouselCell extends VerticalItemView {

	/**
	 * These stay null until initialize looks them up, so setTitleText, setCounterText, clearText,
	 * clearBlockData and showCaptions must run after initialize.
	 */
	private TextView titleView = null;
	private TextView counterView = null;
	private RoundedImageView imageView = null;
	private LinearLayout textBoxLayout = null;

	/**
	 * Click payload fields start as empty strings, so broadcast extras are non-null unless a
	 * setter stores null.
	 */
	private String url = "";
	/**
	 * When true, a click pauses whatever audio is playing before it broadcasts.
	 */
	private boolean pauseAudio = false;
	private String destType = "";
	private String nextScreenTitle = "";
	private String line1 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	/**
	 * The key for loadImageFromCache; clearBlockData leaves it as it is, so it keeps its value
	 * until set again.
	 */
	private String imageLogicalName = "";

	/**
	 * Both audio pausing on click and image loading need this, and each of them does nothing while
	 * it is null.
	 */
	private CarouselBlockController carouselController = null;

	public VerticalViewCarouselCell(Context context) {
		super(context);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initialize() {
		super.initialize();

		// Image
		final float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
		final Drawable carouselImageDrawable = ColorChanger.buildRoundedDrawable(
			getContext(), radius, Color.WHITE, true, true, true, true);

		this.titleView = findViewById(R.id.vertical_view_carousel_title);
		// Left padding is a quarter of the radius in pixels with integer division, for example 42
		// px gives 10 px.
		titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);

		this.counterView = findViewById(R.id.vertical_view_carousel_counter);
		this.textBoxLayout = findViewById(R.id.vertical_view_carousel_text_box);
		this.textBoxLayout.setBackgroundDrawable(carouselImageDrawable);

		this.imageView = findViewById(R.id.vertical_view_carousel_image);
		this.imageView.setRadius(radius);

		clearText();
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new intent is built on each click, so the extras hold the field values current
				// at that moment.
				Intent intent = new Intent();
				intent.setAction("com.mirabex.KCMOFM.sliderOrCurrentMasterItemClicked");
				intent.putExtra("action_type", destType);
				intent.putExtra("action_url", url);

				// Notify analytics when this cell in Carousel is clicked
				if (analyticsEvent != null && analyticsEvent.supported()) {
					intent.putExtra("com.mirabex.KCMOFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
				}

				// Radio is checked before episode, so if both report playing only the radio is
				// paused. The paused flag is stored only when the cell has data with inner data,
				// and the cast expects that inner data to be CarouselBlockData.
				if (pauseAudio && carouselController != null) {
					if (carouselController.getFactory()
						.getMainActivity()
						.getAudioServiceController()
						.isRadioPlaying()) {
						carouselController.getFactory()
							.getMainActivity()
							.getAudioServiceController()
							.pauseRadio();
						if (getData() != null && getData().getData() != null) {
							((CarouselBlockData)getData().getData()).setRadioWasPaused(true);
						}
					} else if (carouselController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()) {
						carouselController.getFactory()
							.getMainActivity()
							.getAudioServiceController()
							.pauseEpisode();
						if (getData() != null && getData().getData() != null) {
							((CarouselBlockData)getData().getData()).setEpisodeWasPaused(true);
						}
					}
				}

				intent.putExtra("line1", line1);
				// line2 carries nextScreenTitle, which setNextScreenTitle has already replaced
				// with the default string when it was given empty.
				intent.putExtra("line2", nextScreenTitle);
				intent.putExtra("img_url", imgUrl);
				intent.putExtra("img_md5", imgMd5);
				// Only receivers registered with LocalBroadcastManager in this process get the
				// broadcast.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
	}

	public void setTitleText(String text) {
		this.titleView.setText(text);
	}

	public void setCounterText(int position, int amount) {
		// Values are shown as given with no bounds check, for example position 2 and amount 5
		// display "2 / 5".
		this.counterView.setText(position + " / " + amount);
	}

	public ImageView getImageView() {
		return this.imageView;
	}

	public TextView getTitleView() {
		return this.titleView;
	}

	public TextView getCounterView() {
		return this.counterView;
	}

	public LinearLayout getTextBoxLayout() {
		return this.textBoxLayout;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		// Both null and "" fall back to the default title resource.
		if (TextUtils.isEmpty(nextScreenTitle)) {
			this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
		} else {
			this.nextScreenTitle = nextScreenTitle;
		}
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * Set the size (width, height) of the ImageView
	 * @param width
	 * @param height
	 */
	public void setImageSize(int width, int height) {
		// Does nothing before initialize. Otherwise it expects the image's parent to give
		// RelativeLayout params, and setLayoutParams applies the new size.
		if (this.imageView != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
			params.width = width;
			params.height = height;
			this.imageView.setLayoutParams(params);
		}
	}

	public void setPauseAudio(boolean pauseAudio) {
		this.pauseAudio = pauseAudio;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		// Text and payload fields go back to their defaults, and pauseAudio is reset so a reused
		// cell does not pause audio unless that is set again.
		this.titleView.setText("");
		this.counterView.setText("");
		this.url = "";
		this.destType = "";
		this.line1 = "";
		this.imgUrl = "";
		this.nextScreenTitle = "";
		this.imgMd5 = "";
		this.pauseAudio = false;
	}

	/**
	 * Clears the title text. The counter is left untouched.
	 */
	public void clearText() {
		this.titleView.setText("");
	}

	public void setCarouselController(CarouselBlockController carouselBlockController) {
		this.carouselController = carouselBlockController;
	}

	public void setImageLogicalName(String imageLogicalName) {
		this.imageLogicalName = imageLogicalName;
	}

	public void loadImageFromCache() {
		// Loading is skipped when no controller is attached or the logical name is empty.
		if (carouselController != null && !TextUtils.isEmpty(imageLogicalName)) {
			VerticalUiController theVerticalUi = carouselController.getFactory().verticalUi();

			LogFactory.get().i(VerticalViewCarouselCell.class, "CAROUSEL: loading = " + imageLogicalName);

			// The image is looked up in the carousel master atlas cache by logical name, with its
			// URL and MD5 passed along.
			theVerticalUi.checkAndLoadImage(
				imageLogicalName, imgUrl, imgMd5,
				imageView, theVerticalUi.getCarouselMasterAtlasCache(), null, null, true);
		}
	}

	public void showCaptions(boolean isShown) {
		// GONE also frees the text box's layout space, while VISIBLE restores it.
		textBoxLayout.setVisibility(isShown ? View.VISIBLE : View.GONE);
	}
}
