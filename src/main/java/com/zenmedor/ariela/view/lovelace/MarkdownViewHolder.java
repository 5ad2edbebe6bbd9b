/*
 * Shows a markdown card. The title is the entity's friendly name, and the body is the "content"
 * attribute rendered by a MarkdownTextView.
 */
package com.zenmedor.ariela.view.lovelace;

import android.view.View;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.MarkdownTextView;
import com.zenmedor.ariela.common.Utils;

public class MarkdownViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(MarkdownViewHolder.class);
	private static final String CONTENT_ATTR = "content";

	private MarkdownTextView mStatusView;

    public MarkdownViewHolder(View itemView) {
        super(itemView);

		mStatusView = (MarkdownTextView) itemView.findViewById(R.id.message);
    }

    @Override
    protected void updateViews() {
		if (entity == null) {
			return;
		}

		if (name != null) {
			name.setText(entity.getFriendlyName());
		}

		// When "content" is absent, the body keeps its previous text.
		if (mStatusView != null && entity.attributes.has(CONTENT_ATTR)) {
			String content = entity.attributes.getString(CONTENT_ATTR, "");
			mStatusView.setMarkdownText(content);
		}
    }

}
