/*
 * Shows a shopping list held by the server, split into an unchecked list and a checked list, and
 * keeps it in step through add, update, clear and fetch requests sent by a ServiceClient. Once the
 * view is created, the input field and buttons are wired and refreshShoppingList is called. The
 * returned JSON array is split by its "complete" flag into two lists, and each list backs a
 * ShoppingListAdapter. Ticking or renaming a row moves that ShoppingItem between the two lists and
 * sends an update request. Request callbacks apply their changes to the lists through
 * runOnUiThread.
 */
package com.zenmedor.ariela.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.afollestad.ason.Ason;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.NonScrollListView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(ShoppingListFragment.class);
    /**
     * Backing list for mAdapterChecked. The adapter is given this same list object, so changing it
     * and then calling notifyDataSetChanged is enough to refresh the rows.
     */
    List<ShoppingItem> mCheckedItems = new ArrayList<>();
    ShoppingListAdapter mAdapterChecked;
    RelativeLayout mClearLayout;
    private NonScrollListView mCheckedList, mUncheckedList;
    private ShoppingListAdapter mAdapterUnchecked;
    private List<ShoppingItem> mUncheckedItems = new ArrayList<>();
    private ServiceClient mClient;
    private ProgressBar mProgressBar;
    private CardView mShopCard;

    @Override
    protected void onViewCreated() {
        mUncheckedList = findViewById(R.id.listviewUnchecked);
        mCheckedList = findViewById(R.id.listviewChecked);
        mClearLayout = findViewById(R.id.clearLayout);
        mShopCard = findViewById(R.id.shopCard);
        // The card stays hidden and the progress bar stays visible until onReceiveShoppingItems
        // gets a non-null array from the server.
        if (mShopCard != null) mShopCard.setVisibility(View.GONE);
        mProgressBar = findViewById(R.id.progressBar);
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        EditText text = findViewById(R.id.editAddItem);
        mClient = ServiceClient.getInstance(mActivity);
        if (text != null) {
            // IME_ACTION_UNSPECIFIED is accepted along with DONE, so a plain Enter key also
            // submits. Empty text is dropped later in addShoppingItem, and returning false leaves
            // the default editor handling in place.
            text.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    addShoppingItem(text.getText().toString());
                    text.setText("");
                    return false;
                }
                return false;
            });
        }
        final ImageButton buttonAdd = findViewById(R.id.btnAdd);
        if (buttonAdd != null) {
            // Only non-empty text is sent. The field is cleared at once, but the new row appears
            // only after the server replies with the item's name and id.
            buttonAdd.setOnClickListener(v -> {
                if (text != null && !TextUtils.isEmpty(text.getText())) {
                    addShoppingItem(text.getText().toString());
                    text.setText("");
                }
            });
            buttonAdd.setColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off));
        }
        final ImageButton buttonClear = findViewById(R.id.btnClear);
        if (buttonClear != null) {
            // On a reply with "success" true, only the local checked list is emptied and the clear
            // row hidden. The unchecked list is left as it is. A reply without "success", or with
            // "success" false, changes nothing.
            buttonClear.setOnClickListener(v -> mClient.send(new ShoppingListClearRequest(), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] bytes, boolean compressed) {
                    try {
                        JSONObject response = new JSONObject(Utils.getDecompressedText(bytes, compressed));
                        if (response.has("success") && (response.getBoolean("success"))) {
                            runOnUiThread(() -> {
                                mCheckedItems.clear();
                                mAdapterChecked.notifyDataSetChanged();
                                mClearLayout.setVisibility(View.GONE);
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
            buttonClear.setColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off));
        }
        TextView name = findViewById(R.id.name);
        if (name != null) name.setVisibility(View.GONE);
        // The fetch runs after every listener is wired, so the lists can be built as soon as the
        // reply arrives.
        refreshShoppingList();

    }

    /**
     * A null or empty name returns before any request is sent. A row is created only from the name
     * and id the server returns, never from the typed text, so later update requests carry the id
     * the server assigned.
     */
    private void addShoppingItem(String itemName) {
        if (TextUtils.isEmpty(itemName)) {
            return;
        }
        mClient.send(new ShoppingListAddRequest(itemName), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] output, boolean compressed) {
                String text = "";
                String id = "";
                try {
                    JSONObject response = new JSONObject(Utils.getDecompressedText(output, compressed));
                    JSONObject i = response.getJSONObject("result");
                    if (i == null) return;
                    if (i.has("name")) text = i.getString("name");
                    if (i.has("id")) id = i.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If parsing threw, text and id are still empty, so a malformed reply adds
                // nothing.
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(id)) {
                    return;
                }
                ShoppingItem item = new ShoppingItem(text, false, id);
                runOnUiThread(() -> {
                    // The item is appended only once the unchecked adapter exists, that is, after
                    // the first successful fetch. Before that, nothing is shown for it.
                    if (mUncheckedItems != null && mAdapterUnchecked != null) {
                        mUncheckedItems.add(item);
                        mAdapterUnchecked.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. For example, the array
     * [{"name":"Milk","complete":false,"id":"a"},{"name":"Eggs","complete":true,"id":"b"}] yields
     * unchecked [Milk] and checked [Eggs]. An entry missing name, complete or id throws and is
     * skipped, while the other entries are still used.
     */
    private void onReceiveShoppingItems(final JSONArray items) {
        if (items == null) {
            Log.e(TAG, "onReceiveShoppingItems: null items");
            return;
        }
        mShopCard.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        final List<ShoppingItem> checked = new ArrayList<>();
        final List<ShoppingItem> unchecked = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ShoppingItem item = null;
            try {
                JSONObject tmp = items.getJSONObject(i);
                if (tmp == null) continue;
                item = new ShoppingItem(
                        tmp.getString("name"),
                        tmp.getBoolean("complete"),
                        tmp.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (item != null) {
                if (item.getComplete()) {
                    checked.add(item);
                } else {
                    unchecked.add(item);
                }
            }
        }

        //Initial call to update
        if (mAdapterUnchecked == null) {
            mUncheckedItems.addAll(unchecked);
            mAdapterUnchecked = new ShoppingListAdapter(mUncheckedItems, mActivity);
            mUncheckedList.setAdapter(mAdapterUnchecked);
        } else {
            // On later calls, a list is replaced only when its item count differs from the fetched
            // one. With equal counts the current entries are kept as they are.
            if (mUncheckedItems.size() != unchecked.size()) {
                mUncheckedItems.clear();
                mUncheckedItems.addAll(unchecked);
                mAdapterUnchecked.notifyDataSetChanged();
            }
        }
        if (mAdapterChecked == null) {
            mCheckedItems.addAll(checked);
            mAdapterChecked = new ShoppingListAdapter(mCheckedItems, mActivity);
            mCheckedList.setAdapter(mAdapterChecked);
        } else {
            if (mCheckedItems.size() != checked.size()) {
                mCheckedItems.clear();
                mCheckedItems.addAll(checked);
                mAdapterChecked.notifyDataSetChanged();
            }
        }
        // The clear row is visible only while at least one checked item exists.
        if (mCheckedItems != null)
            mClearLayout.setVisibility((mCheckedItems.isEmpty() ? View.GONE : View.VISIBLE));
        else mClearLayout.setVisibility(View.GONE);
    }

    /**
     * If there is no parseable reply, or "success" is missing or false, a toast is shown and the
     * hosting activity is finished. If "result" is missing or not an array, the error is only
     * logged and the progress bar keeps showing.
     */
    private void refreshShoppingList() {
        mClient.send(new ShoppingListRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] response, boolean zipped) {
                JSONObject obj = Ason.deserialize(Utils.getDecompressedText(response, zipped), JSONObject.class);
                try {
                    if (obj == null || !obj.has("success") || !obj.getBoolean("success")) {
                        runOnUiThread(() -> {
                            Toast.makeText(mActivity, R.string.failed_to_retrieve_shopping_list, Toast.LENGTH_LONG).show();
                            mActivity.finish();
                        });
                        return;
                    }
                    JSONArray items = obj.getJSONArray("result");
                    runOnUiThread(() -> onReceiveShoppingItems(items));
                } catch (JSONException e) {
                    Log.e(TAG, "onRequestResult: exception = " + e.toString());
                }
            }
        });
    }

    /**
     * Moves the item to the list matching its new flag and appends it at the end. The contains
     * checks stop duplicates when the flag is unchanged. For example, renaming an unchecked item
     * calls this with false: the remove from the checked list finds nothing, contains on the
     * unchecked list is true, and only the update request is sent. ShoppingItem does not override
     * equals, so remove and contains match the same object, not an equal name.
     */
    private void onItemCheckedChanged(ShoppingItem item, boolean checked) {
        item.setComplete(checked);
        if (checked) {
            mUncheckedItems.remove(item);
            if (!mCheckedItems.contains(item)) mCheckedItems.add(item);
        } else {
            mCheckedItems.remove(item);
            if (!mUncheckedItems.contains(item)) mUncheckedItems.add(item);
        }
        // The update is sent with no listener, so the local move stands whatever the server
        // answers.
        mClient.send(new ShoppingListUpdateRequest(item), null);
        mAdapterUnchecked.notifyDataSetChanged();
        mAdapterChecked.notifyDataSetChanged();
        if (mCheckedItems != null)
            mClearLayout.setVisibility((mCheckedItems.isEmpty() ? View.GONE : View.VISIBLE));
        else mClearLayout.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.shopping_list_view_group;
    }

    /**
     * Holds the same list object the fragment mutates, so the fragment's changes appear after
     * notifyDataSetChanged.
     */
    class ShoppingListAdapter extends ArrayAdapter<ShoppingItem> {
        private List<ShoppingItem> mItems;

        ShoppingListAdapter(List<ShoppingItem> items, Context context) {
            super(context, R.layout.shopping_list_item, items);
            this.mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ShoppingItem item = getItem(position);
            ViewHolder viewHolder; // ViewHolder Object
            final View result;
            if (convertView == null) {
                // No recycled ViewHolder found, create new one
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.shopping_list_item, parent, false);
                viewHolder.checkBox = convertView.findViewById(R.id.listItem);
                viewHolder.itemText = convertView.findViewById(R.id.editItem);
                convertView.setTag(viewHolder); // Associate ViewHolder with view
                result = convertView;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }
            // The old listener is removed before setChecked. Otherwise a recycled row would fire
            // onItemCheckedChanged for the item it showed before, and setting the state would
            // itself send an update.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(item.getComplete());
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckedChanged(item, isChecked));
            viewHolder.itemText.setText(item.getName());

            // Renaming reuses onItemCheckedChanged with the item's unchanged flag. The row stays
            // in its list and an update with the new name is sent. Both branches return false.
            viewHolder.itemText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    String newName = viewHolder.itemText.getText().toString();
                    item.setName(newName);
                    onItemCheckedChanged(item, item.getComplete());
                    return false;
                }
                return false;
            });
            return result;
        }

        private class ViewHolder {
            CheckBox checkBox;
            EditText itemText;
        }
    }

    /**
     * A mutable row model. The two fragment lists and the adapters refer to the same instance, so
     * setName and setComplete are seen wherever the item is shown.
     */
    private class ShoppingItem {
        private String mName;
        private boolean mComplete;
        private String mId;

        ShoppingItem(String name, boolean complete, String id) {
            mName = name;
            mComplete = complete;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        /**
         * A null or empty name is stored as the empty string.
         */
        public void setName(String name) {
            mName = name;
            if (TextUtils.isEmpty(mName)) mName = "";
        }

        String getID() {
            return mId;
        }

        boolean getComplete() {
            return mComplete;
        }

        void setComplete(boolean complete) {
            mComplete = complete;
        }
    }

    /**
     * Copies the item's id, name and completion flag when it is built, so later edits to the item
     * do not change a request already made.
     */
    private class ShoppingListUpdateRequest extends HassRequest {
        private String item_id;
        private String name;
        private boolean complete;

        ShoppingListUpdateRequest(ShoppingItem item) {
            super("");
            type = "shopping_list/items/update";
            item_id = item.getID();
            name = item.getName();
            complete = item.getComplete();
        }
    }

    private class ShoppingListRequest extends HassRequest {
        ShoppingListRequest() {
            super("");
            type = "shopping_list/items";
        }
    }

    /**
     * Carries only the typed name. The id comes back from the server in the reply handled by
     * addShoppingItem.
     */
    private class ShoppingListAddRequest extends HassRequest {
        private String name;

        ShoppingListAddRequest(String name) {
            super("");
            type = "shopping_list/items/add";
            this.name = name;
        }

    }

    /**
     * Has no item fields. The local code empties the checked list when this succeeds.
     */
    private class ShoppingListClearRequest extends HassRequest {
        ShoppingListClearRequest() {
            super("");
            type = "shopping_list/items/clear";
        }
    }
}
