/*
 * Shows a centered, full-width dialog that lists the entities held by the service client, leaving
 * out groups, and reports the row the user taps. The constructor sets up the window and the close
 * button, then calls initEntities once to build the rows. Tapping a row passes that row's entity
 * to the listener and then closes the dialog.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EntityChooserDialog extends Dialog {
    private static final String TAG = Utils.makeTAG(EntityChooserDialog.class);
    private Context mContext;
    /**
     * May be null; a tapped row then only dismisses the dialog.
     */
    private EntitySelectedListener mListener;

    public interface EntitySelectedListener {
        void onEntitySelected(Entity entity);
    }

    public EntityChooserDialog(Context context, EntitySelectedListener listener) {
        super(context);
        // The feature must be requested before setContentView or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_entity_chooser_dialog);
        this.mContext = context;
        this.mListener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Clearing this bit keeps whatever is behind the dialog from being blurred, while any
        // other flags already set stay as they are.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(view -> dismiss());
        // Must come after setContentView, because initEntities looks up the list view in this
        // layout.
        initEntities();
    }

    private void initEntities() {
        ServiceClient client = ServiceClient.getInstance(this.mContext);
        // With no client, no adapter is ever attached, so the list shows no rows.
        if (client == null) {
            return;
        }
        Map<String, Entity> entities = client.getEntities();
        ArrayList<Entity> entitiesList = new ArrayList<>();
        // A null or empty map still produces an adapter, but one with no rows.
        if (entities != null && !entities.isEmpty()) {
            Set<String> keys = entities.keySet();
            if (!keys.isEmpty()) {
                for (String key : keys) {
                    Entity entity = entities.get(key);
                    if (entity != null) {
                        // The type is computed here before it is read, so the group check below
                        // uses the current value.
                        entity.applyType();
                        if (entity.type != EntityType.GROUP) {
                            entitiesList.add(entity);
                        }
                    }
                }
            }
        }
        EntitiesAdapter adapter = new EntitiesAdapter(this.mContext, entitiesList);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    private class EntitiesAdapter extends ArrayAdapter<Entity> {
        EntitiesAdapter(Context context, ArrayList<Entity> entities) {
            super(context, 0, entities);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Captured as final so the click listener below reports the entity bound to this row.
            final Entity entity = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.textViewName);
            TextView value = (TextView) convertView.findViewById(R.id.textviewValue);
            RelativeLayout parentView = (RelativeLayout) convertView.findViewById(R.id.parent);
            // A new listener is set on every bind, so a recycled row always reports its current
            // entity rather than an earlier one.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (EntityChooserDialog.this.mListener != null) {
                        EntityChooserDialog.this.mListener.onEntitySelected(entity);
                    }
                    // Runs whether or not a listener exists, so every tap closes the dialog.
                    EntityChooserDialog.this.dismiss();
                }
            });
            ImageButton remove = (ImageButton) convertView.findViewById(R.id.removeBtn);
            // The remove button is used only by editor lists that share this row layout.
            remove.setVisibility(View.GONE);
            value.setText(Utils.getEntityFormattedState(entity, EntityChooserDialog.this.mContext));
            // A recycled row may have hidden it.
            value.setVisibility(View.VISIBLE);
            if (entity != null) {
                ImageView image = (ImageView) convertView.findViewById(R.id.imageLogo);
                name.setText(entity.getFriendlyName());
                HassUtils.applyDefaultIcon(entity);
                try {
                    // The drawable reaches the row's ImageView through the callback; any exception
                    // is printed and the row keeps its text.
                    ImageUtils.getInstance(EntityChooserDialog.this.mContext).getEntityDrawable(EntityChooserDialog.this.mContext, entity, image::setImageDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
