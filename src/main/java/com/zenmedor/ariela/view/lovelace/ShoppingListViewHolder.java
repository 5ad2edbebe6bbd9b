/*
 * Shows a shopping list card as two list views, open items and completed items, and keeps them in
 * step with the server through requests sent by the shared service client. The list is fetched in
 * the constructor and again on every updateViews. Each reply rebuilds both backing lists from the
 * "result" array. Adding and clearing change the local lists only after a successful reply, and
 * those changes are posted through runOnUiThread. Checking, unchecking or renaming a row changes
 * the lists at once and sends an update without waiting for a reply. The clear row is visible only
 * while the completed list has items.
 */
package com.zenmedor.ariela.view.lovelace;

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

import com.afollestad.ason.Ason;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.NonScrollListView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListViewHolder extends LovelaceGroupViewHolder
{
    private static final String TAG = Utils.makeTAG(ShoppingListViewHolder.class);

    private NonScrollListView mUncheckedList;
    private NonScrollListView mCheckedList;

    /**
     * The adapters hold these same list instances, so the lists are only ever cleared and refilled
     * in place, never reassigned; a new list object would leave the adapters showing stale data.
     */
    private List<ShoppingItem> mCheckedItems=new ArrayList<>();
    private List<ShoppingItem> mUncheckedItems =new ArrayList<>();

    private ServiceClient mClient;

    private RelativeLayout mClearLayout;

    /**
     * Both stay null until the first list reply is handled in onReceiveShoppingItems. Rows, and so
     * row callbacks, exist only after that.
     */
    private ShoppingListAdapter mAdapterChecked;
    private ShoppingListAdapter mAdapterUnchecked;

    public ShoppingListViewHolder(View itemView)
    {
        super(itemView);

        mUncheckedList =itemView.findViewById(R.id.listviewUnchecked);
        mCheckedList=itemView.findViewById(R.id.listviewChecked);
        mClearLayout=itemView.findViewById(R.id.clearLayout);

        TextInputEditText editAddItem=itemView.findViewById(R.id.editAddItem);

        ProgressBar progressBar=itemView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mClient=ServiceClient.getInstance(mContext);

        // Keyboard "done" or a plain enter key (IME_NULL) submits the text, and empty text is
        // dropped inside addShoppingItem. Returning false leaves the action unconsumed, so the
        // default editor handling still runs.
        editAddItem.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
            {
                addShoppingItem(editAddItem.getText().toString());
                editAddItem.setText("");
            }
            return false;
        });

        ImageButton btnAdd=itemView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v ->
        {
            // The empty check is repeated here so an empty tap returns before the vibration.
            if(TextUtils.isEmpty(editAddItem.getText())) return;
            addShoppingItem(editAddItem.getText().toString());
            editAddItem.setText("");
            vibrateUI();
        });

        ImageButton btnClear=itemView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(v ->
        {
            vibrateUI();
            // The local completed list is emptied only when the reply JSON has "success" set to
            // true. The callback's own success flag is not consulted, and an unreadable reply only
            // prints its exception.
            mClient.send(new ShoppingListClearRequest(), new IResultRequestListener.Stub()
            {
                @Override
                public void onRequestResult(boolean success, byte[] ipcBytes, boolean isZipBytes)
                {
                    try
                    {
                        String res= Utils.getDecompressedText(ipcBytes,isZipBytes);
                        JSONObject jsonResult= new JSONObject(res);
                        if(jsonResult.has("success"))
                        {
                            boolean successful=jsonResult.getBoolean("success");
                            if(successful)
                            {
                                runOnUiThread(() ->
                                {
                                    mCheckedItems.clear();
                                    mAdapterChecked.notifyDataSetChanged();
                                    mClearLayout.setVisibility(View.GONE);
                                });

                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        });

        btnClear.setColorFilter(Utils.getThemeColor(mContext,R.attr.sensor_tint_off));


        // Initial fetch. The adapters are created when this reply arrives.
        refreshShoppingList();
    }

    /**
     * Each request class only sets the command type string sent to the server. The add and update
     * variants also keep the item data in fields.
     */
    private class ShoppingListClearRequest extends HassRequest
    {
        ShoppingListClearRequest()
        {
            super("");
            type="shopping_list/items/clear";
        }
    }

    private class ShoppingListAddRequest extends HassRequest
    {
        private String name;
        ShoppingListAddRequest(String name)
        {
            super("");
            type="shopping_list/items/add";
            this.name=name;
        }
    }

    private class ShoppingListRequest extends HassRequest
    {
        ShoppingListRequest()
        {
            super("");
            type="shopping_list/items";
        }
    }

    /**
     * Sends the add command and appends the item only after the server echoes it back with a name
     * and an id. For example, the reply {"result":{"name":"milk","id":"a1"}} appends an unchecked
     * ShoppingItem("milk", false, "a1") and refreshes the open-items list.
     */
    private void addShoppingItem(String name)
    {
        if(TextUtils.isEmpty(name)) return;
        mClient.send(new ShoppingListAddRequest(name), new IResultRequestListener.Stub()
        {
            @Override
            public void onRequestResult(boolean success, byte[] ipcBytes, boolean isZipBytes)
            {
                String res=Utils.getDecompressedText(ipcBytes,isZipBytes);
                JSONObject jo;
                String data="";
                String item_id="";
                try
                {
                    JSONObject json=new JSONObject(res);
                    jo=json.getJSONObject("result");
                    if(jo==null) return;
                    if(jo.has("name"))  data =jo.getString("name");
                    if(jo.has("id"))  item_id =jo.getString("id");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Both values start empty, so a reply without "result", "name" or "id", or one
                // that fails to parse, adds nothing.
                if((!TextUtils.isEmpty(data))&&(!TextUtils.isEmpty(item_id)))
                {
                    ShoppingItem item = new ShoppingItem(data,false,item_id);
                    runOnUiThread(()->
                    {
                        // This guards the case where the add reply arrives before the first list
                        // fetch has created the adapter.
                        if((mUncheckedItems!=null)&&(mAdapterUnchecked!=null))
                        {
                            mUncheckedItems.add(item);
                            mAdapterUnchecked.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the whole list and hands the "result" array to onReceiveShoppingItems on the UI
     * thread. If the reply has no "result" array, the error is logged and the lists shown stay as
     * they were.
     */
    private void refreshShoppingList()
    {
        mClient.send(new ShoppingListRequest(), new IResultRequestListener.Stub()
        {
            @Override
            public void onRequestResult(boolean success, byte[] ipcBytes, boolean isZipBytes)
            {
                JSONObject items;
                JSONArray jsonArray;
                String res= Utils.getDecompressedText(ipcBytes,isZipBytes);
                items= Ason.deserialize(res, JSONObject.class);

                try
                {
                    jsonArray = items.getJSONArray("result");

                    runOnUiThread(()-> onReceiveShoppingItems(jsonArray));
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onRequestResult: exception = "+e.toString());
                }
            }
        });
    }

    /**
     * Splits the array by each entry's "complete" flag. Entries missing "name", "complete" or "id"
     * throw JSONException and are skipped. For example,
     * [{"name":"eggs","complete":true,"id":"1"},{"name":"tea","complete":false,"id":"2"}] puts
     * eggs in the completed list and tea in the open list.
     */
    private void onReceiveShoppingItems(JSONArray array)
    {
        if(array==null)
        {
            Log.e(TAG, "onReceiveShoppingItems: null items");
            return;
        }
        else
        {
            List<ShoppingItem> newUnchecked =new ArrayList<>();
            List<ShoppingItem> newChecked=new ArrayList<>();
            for(int i=0;i<array.length();i++)
            {
                ShoppingItem it=null;
                try
                {
                    JSONObject j=array.getJSONObject(i);
                    if(j==null) continue;
                    it=new ShoppingItem(j.getString("name"),j.getBoolean("complete"),j.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(it!=null)
                {
                    if(it.getComplete())
                        newChecked.add(it);
                    else
                        newUnchecked.add(it);
                }
            }

            // The first reply binds new adapters to the field lists. Later replies clear and
            // refill those same lists, so the existing adapters just need notifying.
            if(mAdapterUnchecked==null)
            {
                mUncheckedItems.addAll(newUnchecked);
                mAdapterUnchecked =new ShoppingListAdapter(mUncheckedItems,mContext);
                mUncheckedList.setAdapter(mAdapterUnchecked);
            }
            else
            {
                mUncheckedItems.clear();
                mUncheckedItems.addAll(newUnchecked);
                mAdapterUnchecked.notifyDataSetChanged();
            }

            if(mAdapterChecked==null)
            {
                mCheckedItems.addAll(newChecked);
                mAdapterChecked=new ShoppingListAdapter(mCheckedItems,mContext);
                mCheckedList.setAdapter(mAdapterChecked);
            }
            else
            {
                mCheckedItems.clear();
                mCheckedItems.addAll(newChecked);
                mAdapterChecked.notifyDataSetChanged();

            }
        }

        // The clear row is hidden when there is nothing completed to clear.
        if(mCheckedItems!=null)
        {
            mClearLayout.setVisibility(mCheckedItems.isEmpty()? View.GONE:View.VISIBLE);
        }
        else
            mClearLayout.setVisibility(View.GONE);
    }

    /**
     * Binds each row's checkbox and editable text to one ShoppingItem. Row views are recycled
     * through a ViewHolder kept in the view tag.
     */
    private class ShoppingListAdapter extends ArrayAdapter<ShoppingItem>
    {
        private List<ShoppingItem> mItems;

        ShoppingListAdapter(List<ShoppingItem> items, Context context)
        {
            super(context, R.layout.shopping_list_item,items);
            mItems=items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final View result;
            final ViewHolder holder;
            ShoppingItem item=getItem(position);
            if(convertView==null)
            {
                holder=new ViewHolder();
                convertView=LayoutInflater.from(getContext()).inflate(R.layout.shopping_list_item,parent,false);
                holder.checkBox=convertView.findViewById(R.id.listItem);
                holder.itemText=convertView.findViewById(R.id.editItem);
                result=convertView;
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
                result=convertView;
            }

            // The listener is detached before setChecked. Otherwise setting a recycled row's state
            // would fire the old item's listener and send a spurious update that moves that item
            // between lists.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.getComplete());
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckedChanged(item,isChecked));

            holder.itemText.setText(item.getName());
            // Pressing done in a row's text field renames the item, and empty text becomes "". It
            // then reuses onItemCheckedChanged with the item's current state, so the item stays in
            // its list and an update carrying the new name is sent.
            holder.itemText.setOnEditorActionListener((v, actionId, event) ->
            {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    String name=holder.itemText.getText().toString();
                    item.setName(name);

                    onItemCheckedChanged(item,item.getComplete());
                }
                return false;
            });



            return result;
        }

        private class ViewHolder
        {
            CheckBox checkBox;
            EditText itemText;
        }
    }

    /**
     * Moves the item to the list matching isChecked, sends its new state and refreshes both
     * adapters. Items are found by reference, because ShoppingItem does not override equals. The
     * contains checks stop a repeated call with the same state from adding the item twice. Both
     * adapters must already exist, which holds because this is reached only from row callbacks.
     */
    private void onItemCheckedChanged(ShoppingItem item, boolean isChecked)
    {
        item.setComplete(isChecked);

        if(isChecked)
        {
            mUncheckedItems.remove(item);
            if(!mCheckedItems.contains(item)) mCheckedItems.add(item);
        }
        else
        {
            mCheckedItems.remove(item);
            if(!mUncheckedItems.contains(item))  mUncheckedItems.add(item);
        }

        // The null listener makes this send-and-forget. The local move is kept whatever the server
        // answers.
        mClient.send(new ShoppingListUpdateRequest(item),null);

        mAdapterUnchecked.notifyDataSetChanged();
        mAdapterChecked.notifyDataSetChanged();

        if(mCheckedItems!=null)
            mClearLayout.setVisibility(mCheckedItems.isEmpty()? View.GONE:View.VISIBLE);
        else
            mClearLayout.setVisibility(View.GONE);
    }

    /**
     * Copies the id, name and complete flag at construction, so later edits to the item do not
     * change a request already built.
     */
    private class ShoppingListUpdateRequest extends HassRequest
    {
        private String item_id;
        private String name;
        private boolean complete;
        ShoppingListUpdateRequest(ShoppingItem shoppingItem)
        {
            super("");
            type="shopping_list/items/update";
            item_id=shoppingItem.getID();
            name=shoppingItem.getName();
            complete =shoppingItem.getComplete();
        }
    }

    /**
     * Local, mutable copy of one server item. The id ties it to the server entry for updates.
     */
    private class ShoppingItem
    {
        private String mName;
        private boolean mComplete;
        private String mId;

        ShoppingItem(String name, boolean complete, String item_id)
        {
            mName=name;
            mComplete=complete;
            mId=item_id;
        }

        public String getName()
        {
            return mName;
        }

        public void setName(String name)
        {
            mName = name;
            // A null or empty name is stored as "", so getName never returns null after a rename.
            if(TextUtils.isEmpty(mName)) mName="";
        }

        String getID()
        {
            return mId;
        }

        boolean getComplete()
        {
            return mComplete;
        }
        void setComplete(boolean complete)
        {
            mComplete=complete;
        }
    }

    /**
     * Hides the title when the entity has no friendly name. Every call also re-fetches the whole
     * shopping list.
     */
    @Override
    protected void updateViews()
    {

        if (entity != null && name != null)
        {
            if(TextUtils.isEmpty(entity.getFriendlyName())) name.setVisibility(View.GONE);
            else
                name.setText(entity.getFriendlyName());
        }

        refreshShoppingList();
    }
}
