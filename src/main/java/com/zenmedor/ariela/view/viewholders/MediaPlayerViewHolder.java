/*
 * Renders a media player entity card and turns its buttons into requests sent through the
 * inherited send method. The constructor wires the previous, play/pause, next and power buttons to
 * this holder's click handler, and play/pause also to the long-click handler. updateViews recolors
 * the buttons and enables or disables them from the entity's current state. It also records in
 * mIsON whether the player is on, and onClick reads that flag to ask for the opposite power state,
 * so the power button depends on updateViews having run for the bound entity.
 */
package com.zenmedor.ariela.view.viewholders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class MediaPlayerViewHolder extends TextViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = Utils.makeTAG(MediaPlayerViewHolder.class);

    /**
     * Both strings are compared against entity.getCurrentState(): any state other than "off" is
     * treated as on, and only "playing" switches the centre button to the pause icon.
     */
    private static final String PLAYING_STATE = "playing";
    private static final String OFF_STATE = "off";

    protected final ImageView imageView;
    private TextView artist;
    private ImageButton previous;
    private ImageButton playPause;
    private ImageButton next;
    private ImageButton onOff;

    /**
     * Power state as of the last updateViews; the power button sends its negation.
     */
    private boolean mIsON = false;


    public MediaPlayerViewHolder(View itemView) {
        super(itemView);

        artist = itemView.findViewById(R.id.media_artist);
        previous = itemView.findViewById(R.id.media_previous);
        playPause = itemView.findViewById(R.id.media_play_pause);
        next = itemView.findViewById(R.id.media_next);
        onOff = itemView.findViewById(R.id.onoffBtn);

        onOff.setOnClickListener(this);
        previous.setOnClickListener(this);
        playPause.setOnClickListener(this);
        playPause.setOnLongClickListener(this);
        next.setOnClickListener(this);

        imageView = itemView.findViewById(R.id.image_view);

        ImageButton moreInfoBtn = itemView.findViewById(R.id.moreBtn);
        // The lambda reads entity when the button is clicked, not when the listener is built, so
        // the dialog shows whichever entity is bound at that moment.
        moreInfoBtn.setOnClickListener(v -> new AdvEntityInfoDialog(entity, mContext).show());
    }

    /**
     * SRC_IN keeps the drawable's shape (its alpha) and replaces all its colors with gray; null
     * input gives null. mutate() gives this drawable its own state, so the filter does not spread
     * to other drawables loaded from the same resource.
     */
    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;
        drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Same technique as the gray variant but with green; it is used only for the power icon while
     * the player is on.
     */
    private Drawable convertDrawableTGreenScale(Drawable drawable) {
        if (drawable == null)
            return null;
        drawable.mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    protected void updateViews() {
        // For media player entities the superclass returns before touching name or logo, so this
        // method fills artist with the friendly name and uses name for the title or state text.
        super.updateViews();

        artist.setText(entity.getFriendlyName());
        //player is OFF
        if (OFF_STATE.equals(entity.getCurrentState())) {
            // Off branch: the background is reset, the transport buttons are grayed and disabled
            // so they cannot send requests, and the power icon is drawn without a tint.
            imageView.setImageResource(R.drawable.card_media_player_bg);
            name.setText(R.string.off_text);

            mIsON = false;
            previous.setImageDrawable(convertDrawableToGrayScale(itemView.getContext().getResources().getDrawable(R.drawable.ic_skip_previous_24dp)));
            next.setImageDrawable(convertDrawableToGrayScale(itemView.getContext().getResources().getDrawable(R.drawable.ic_skip_next_24dp)));
            playPause.setImageDrawable(convertDrawableToGrayScale(itemView.getContext().getResources().getDrawable(R.drawable.vector_ic_play_circle)));
            onOff.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.vector_ic_power_off));
            previous.setEnabled(false);
            next.setEnabled(false);
            playPause.setEnabled(false);
        }
        else {
            // The media_title attribute becomes the main text when it is non-empty; the background
            // image is reset only when there is no title.
            final String mediaTitle = entity.attributes.getString("media_title");
            if (!TextUtils.isEmpty(mediaTitle)) {
                name.setText(mediaTitle);
            }
            else {
                name.setText(R.string.idle_text);
                imageView.setImageResource(R.drawable.card_media_player_bg);
            }

            mIsON = true;
            // Example: state "paused" keeps the play icon, while "playing" swaps in the pause
            // icon.
            int playPauseImage = R.drawable.vector_ic_play_circle;
            if (PLAYING_STATE.equals(entity.getCurrentState())) {
                playPauseImage = R.drawable.vector_ic_pause_circle;
            }
            playPause.setImageDrawable(itemView.getContext().getResources().getDrawable(playPauseImage));
            previous.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.ic_skip_previous_24dp));
            next.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.ic_skip_next_24dp));
            // A green power icon marks the on state, against the untinted icon used when off.
            onOff.setImageDrawable(convertDrawableTGreenScale(itemView.getContext().getResources().getDrawable(R.drawable.vector_ic_power_off)));
            previous.setEnabled(true);
            next.setEnabled(true);
            playPause.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // action holds the service name for the three transport buttons; the domain is
        // "media_player" in each case.
        String action;
        switch (v.getId()) {
            case R.id.onoffBtn: {
                // Asks for the opposite of mIsON: after updateViews saw "off", mIsON is false and
                // this requests true. This branch does not vibrate, unlike the transport buttons.
                send(new ToggleRequest(entity, !mIsON), null);
            } break;
            case R.id.media_previous:
                action = "media_previous_track";
                send(new ServiceRequest("media_player", action, entity.id), null);
                vibrateUI();
                break;

            case R.id.media_play_pause:
                action = "media_play_pause";
                send(new ServiceRequest("media_player", action, entity.id), null);
                vibrateUI();
                break;

            case R.id.media_next:
                action = "media_next_track";
                send(new ServiceRequest("media_player", action, entity.id), null);
                vibrateUI();
                break;
        }
    }


    /**
     * Only play/pause is registered for long clicks, so this always means stop: a toast is shown
     * and media_stop is sent. Returning true consumes the event so the ordinary click does not
     * also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        Toast.makeText(v.getContext(), R.string.media_player_stop_toast, Toast.LENGTH_SHORT).show();
        send(new ServiceRequest("media_player", "media_stop", entity.id), null);
        return true;
    }
}
