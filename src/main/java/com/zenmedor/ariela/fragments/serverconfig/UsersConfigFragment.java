/*
 * Shows the server's user accounts in a list and lets the user inspect, delete or create them, all
 * through requests sent over one shared service client. onViewCreated shows a spinner and calls
 * loadUsersList, which parses the JSON reply into HAUser objects and, back on the UI thread, fills
 * the ListView through UsersAdapter. Tapping a row opens an info dialog whose delete button sends
 * a DeleteUserRequest and reloads the list on success. Creating a user takes two requests in a
 * fixed order: a CreateUserRequest by display name, then a UserCredentialsRequest that uses the id
 * returned by the first to attach a username and password. The three dialog fields let a new
 * dialog replace an old one and let onPause close whichever are open.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.CustomRequest;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersConfigFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(UsersConfigFragment.class);
    /**
     * Substring searched for in the delete response; when it is found, the deletion is treated as
     * a refused attempt to delete one's own account, and the list is not reloaded.
     */
    private static final String NO_DELETE_SELF = "no_delete_self";

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_users;
    }

    /**
     * Assigned in onViewCreated and used by every request in this class, so no request may be sent
     * before that point.
     */
    private ServiceClient mClient;
    /**
     * Spinner covering the first list load; onPause sets it to null only if it was still showing.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Kept so a newly opened info dialog can dismiss the previous one first, and so onPause can
     * close it.
     */
    private AlertDialog mUserInfoDialog;
    private AddUserDialog mAddUserDialog;

    @Override
    protected void onViewCreated() {

        // Must be set before loadUsersList below, which sends through it.
        mClient = ServiceClient.getInstance(mActivity);
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        // Shown before the request goes out; the list callback dismisses it whatever the outcome.
        mLoadingDialog.show();
        loadUsersList();

        ((FloatingActionButton)findViewById(R.id.fab)).setOnClickListener(v -> {
            createUser();
        });

        // Toolbar title for this screen; onPause puts back the server config title.
        mActivity.setToolBarText(mActivity.getResources().getString(R.string.users_text));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each dialog is dismissed and cleared only if it is showing; one that was already closed
        // keeps its stale reference, which the isShowing checks elsewhere tolerate.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        if(mUserInfoDialog != null && mUserInfoDialog.isShowing()){
            mUserInfoDialog.dismiss();
            mUserInfoDialog = null;
        }

        if(mAddUserDialog != null && mAddUserDialog.isShowing()){
            mAddUserDialog.dismiss();
            mAddUserDialog = null;
        }

        mActivity.setToolBarText(getResources().getString(R.string.server_config_text));
    }

    /**
     * Builds a fresh adapter on every call, so a reload after a create or delete replaces the
     * whole list rather than merging into it.
     */
    private void initUsersList(ArrayList<HAUser> users){
        ListView list = (ListView) findViewById(R.id.listviewUsers);
        UsersAdapter adapter = new UsersAdapter(mActivity, users);
        list.setAdapter(adapter);
    }

    /**
     * Leaves the screen with a back press; this also runs when the server returns an empty user
     * list, not only on errors.
     */
    private void onUsersRetrieveFailed(){
        Toast.makeText(mActivity,R.string.failed_to_retrieve_users, Toast.LENGTH_LONG).show();
        mActivity.onBackPressed();
    }

    /**
     * Each row shows the user's name as its title and the user id as its summary, using a
     * ViewHolder stored in the row's tag.
     */
    private class UsersAdapter extends ArrayAdapter<HAUser> {
        UsersAdapter(Context ctx, List<HAUser> users) {
            super(ctx, R.layout.server_config_item, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.server_config_item, parent, false);
                holder.configName = rowView.findViewById(R.id.configName);
                holder.configSummary = rowView.findViewById(R.id.configMessage);
                holder.parent = rowView.findViewById(R.id.configParent);
                rowView.setTag(holder);

            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            HAUser item = getItem(position);
            holder.configName.setText(item.getName());
            holder.configSummary.setText(item.getID());

            // The listener is set again on every bind, so a recycled row opens the user it
            // currently shows, not the one it was first inflated for.
            holder.parent.setOnClickListener( v -> {
                onUserChosen(item);
            });

            return rowView;
        }
    }


    private class ViewHolder{
        TextView configName;
        TextView configSummary;
        RelativeLayout parent;
    }

    /**
     * Snapshot of one account, read from the id, name, is_owner, is_active and system_generated
     * fields of the list reply.
     */
    private class HAUser {

        private String mID;
        private String mName;
        private boolean mOwner;
        private boolean mActive;
        private boolean mSystemGenerated;

        HAUser(String id, String name, boolean owner, boolean active, boolean sysGen){
            mID = id;
            mName = name;
            mOwner = owner;
            mActive = active;
            mSystemGenerated = sysGen;
        }

        String getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }

        boolean getOwner() {
            return mOwner;
        }

        public boolean getActive() {
            return mActive;
        }

        boolean getSystemGenerated() {
            return mSystemGenerated;
        }

    }

    /**
     * Shows the user's details as lines such as "ID: abc", "Owner: true", "Active: true" and
     * "System generated: false"; the Delete button sends the delete request immediately, without a
     * second confirmation.
     */
    private void onUserChosen(HAUser user){

        if(null == user){
            Log.e(TAG,"onUserChosen: null user instance");
            return;
        }

        // Closes any earlier info dialog so that only one is tracked in mUserInfoDialog.
        if(mUserInfoDialog != null && mUserInfoDialog.isShowing()){
            mUserInfoDialog.dismiss();
            mUserInfoDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String message = "ID: " + user.getID()+ "\n"
                + "Owner: " + user.getOwner()+ "\n"
                + "Active: " + user.getActive() + "\n"
                + "System generated: " + user.getSystemGenerated();
        builder.setTitle(user.getName())
                .setMessage(message)
                .setPositiveButton(R.string.ok_text, (dialog, id) -> {

                    dialog.dismiss();
                })
                .setNegativeButton(R.string.delete_text, (dialog, id) -> {
                    dialog.dismiss();
                    deleteUser(user);
                })

                .setIcon(android.R.drawable.ic_menu_info_details)
                .setOnDismissListener(DialogInterface::dismiss);
        mUserInfoDialog = builder.show();
    }

    /**
     * Holds the chosen user's id, copied at construction, for the config/auth/delete request.
     */
    private class DeleteUserRequest extends HassRequest{

        final String user_id;
        DeleteUserRequest(HAUser user) {
            super("config/auth/delete");
            this.user_id = user.getID();
        }
    }

    /**
     * Carries only the display name; login credentials are added by a second request once the
     * server has returned the new user's id.
     */
    private class CreateUserRequest extends HassRequest{

        protected final String name;
        CreateUserRequest(String name) {
            super("config/auth/create");
            this.name = name;
        }
    }

    /**
     * Attaches a username and password to an existing user id, so it can only be sent after a
     * CreateUserRequest reply supplies that id.
     */
    private class UserCredentialsRequest extends HassRequest{

        final String user_id;
        final String username;
        protected final String password;

        UserCredentialsRequest(String userID, String userName, String pass){
            super("config/auth_provider/homeassistant/create");
            user_id = userID;
            username = userName;
            password = pass;

        }
    }

    private void loadUsersList() {
        // The reply arrives through a listener stub; every view change is posted with
        // runOnUiThread.
        mClient.send(new CustomRequest("config/auth/list"), new IResultRequestListener.Stub()  {

            @Override
            public void onRequestResult(boolean success, byte[] data, boolean is_base64_gzip_data) {
                String result = Utils.getDecompressedText(data, is_base64_gzip_data);
                // The spinner is closed before parsing, so it goes away whether the reply succeeds
                // or fails.
                runOnUiThread(() -> {
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                });

                // The success flag is not consulted; the outcome is decided by what parses. If
                // parsing stops partway, the users read before the error are kept. For example, if
                // the third entry lacks "name", the first two are still shown.
                ArrayList<HAUser> usersList = new ArrayList<>();

                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray users = json.getJSONArray("result");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject item = users.getJSONObject(i);

                        HAUser user = new HAUser(item.getString("id")
                                ,item.getString("name")
                                ,item.getBoolean("is_owner")
                                ,item.getBoolean("is_active")
                                ,item.getBoolean("system_generated"));

                        usersList.add(user);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRequestResult: exception");
                }
                // An empty result covers unreadable JSON, a missing "result" array and a server
                // with no users; all three take the failure path.
                if(usersList.isEmpty()){
                    runOnUiThread(() ->{
                        onUsersRetrieveFailed();
                    });
                }else {
                    runOnUiThread(() -> initUsersList(usersList));
                }
            }
        });
    }

    /**
     * Replaces any open add dialog with a new one, so its fields always start empty.
     */
    private void createUser(){

        if(mAddUserDialog != null && mAddUserDialog.isShowing()){
            mAddUserDialog.dismiss();
            mAddUserDialog = null;
        }
        mAddUserDialog = new AddUserDialog(mActivity);
        mAddUserDialog.show();
    }

    /**
     * Full-width, centred dialog with no title bar that checks its three fields and then runs the
     * two-step creation.
     */
    private class AddUserDialog extends Dialog {

        AddUserDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.add_user_dialog_layout);

            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // Clears the blur-behind flag so the screen behind the dialog is not blurred.
            params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            window.setAttributes(params);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            ImageButton closeButton = findViewById(R.id.closeButton);
            closeButton.setOnClickListener(v -> {
                dismiss();
            });
            TextInputEditText editName = findViewById(R.id.editName);
            TextInputEditText editUserName = findViewById(R.id.editUserName);
            TextInputEditText editPassword = findViewById(R.id.editPassword);

            Button btnCreateUser = findViewById(R.id.createBtn);
            btnCreateUser.setOnClickListener(v -> {
                String name =editName.getText().toString();
                String username =editUserName.getText().toString();
                String password = editPassword.getText().toString();

                // Checks run in the order name, username, password, and the first empty field
                // stops with its own toast, so only one message shows at a time.
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(mActivity,"Name cannot be empty",Toast.LENGTH_LONG).show();
                    return;
                }
                if(TextUtils.isEmpty(username)){
                    Toast.makeText(mActivity,"User Name cannot be empty",Toast.LENGTH_LONG).show();
                    return;
                }
                if(TextUtils.isEmpty(password)){
                    Toast.makeText(mActivity,"Password cannot be empty",Toast.LENGTH_LONG).show();
                    return;
                }
                createUser (name,  username, password);

            });
        }

        /**
         * First step: the success flag is ignored, and the new id is read from result.user.id. If
         * that path is missing, the failure toast is shown with an empty error text.
         */
        private void createUser(String name, String userName, String password){

            mClient.send(new CreateUserRequest(name), new IResultRequestListener.Stub()  {

                @Override
                public void onRequestResult(boolean success, byte[] data, boolean is_base64_gzip_data) {
                    String result = Utils.getDecompressedText(data, is_base64_gzip_data);
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                        Log.d(TAG, "onRequestResult: success = " + success + " message = " + result);
                    }

                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject newUser = json.getJSONObject("result").getJSONObject("user");

                        updateUserCredentials(newUser.getString("id"),  userName,  password);

                    } catch (JSONException e) {
                        onUserCreationFailed("");
                    }
                }
            });
        }

        /**
         * Shows the toast and closes the dialog on the UI thread; the message follows "Error = "
         * and is empty when none could be extracted.
         */
        private void onUserCreationFailed(String message){
            runOnUiThread( ()-> {
                        Toast.makeText(mActivity,"Something went wrong. Please try again later. Error = " + message ,Toast.LENGTH_LONG).show();
                        dismiss();
                    }
            );
        }

        /**
         * Second step: on success the dialog closes and the list reloads; on failure the user from
         * step one stays on the server, because nothing here removes it.
         */
        private void updateUserCredentials(String userID, String userName, String password){
            mClient.send(new UserCredentialsRequest(userID,  userName,  password), new IResultRequestListener.Stub()  {

                @Override
                public void onRequestResult(boolean success, byte[] data, boolean is_base64_gzip_data) {
                    String result = Utils.getDecompressedText(data, is_base64_gzip_data);
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                        Log.d(TAG, "onRequestResult: success = " + success + " message = " + result);
                    }
                    if(success){
                        runOnUiThread( ()-> {
                                    Toast.makeText(mActivity,"User \"" + userName + "\" has been created" ,Toast.LENGTH_LONG).show();
                                    dismiss();
                                    // Calls the fragment's loadUsersList, not a dialog method, so
                                    // the new user shows up in the list behind the dialog.
                                    loadUsersList();
                                }
                               );
                    }else {
                        // Stays empty if the error reply has no error.message field, in which case
                        // the toast ends with "Error = ".
                        String message = "";
                        try{
                            JSONObject json = new JSONObject(result);
                            message = json.getJSONObject("error").getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        onUserCreationFailed(message);
                    }
                }
            });
        }
    }

    /**
     * Sends the delete request; after a successful delete the list is reloaded, and other failures
     * are only logged in debug builds, with no message shown.
     */
    private void deleteUser(HAUser user) {

        if(null == user){
            Log.e(TAG,"deleteUser: null user parameter");
            return;
        }

        mClient.send(new DeleteUserRequest(user), new IResultRequestListener.Stub()  {

            @Override
            public void onRequestResult(boolean success, byte[] data, boolean is_base64_gzip_data) {
                String message = Utils.getDecompressedText(data, is_base64_gzip_data);
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onRequestResult: success = " + success + " message = " + message);
                }
                // Checked before the success flag, so a refused self-deletion always shows its own
                // message and never triggers a reload.
                if (!TextUtils.isEmpty(message) && message.contains(NO_DELETE_SELF)){

                    runOnUiThread(() ->{
                        Toast.makeText(mActivity,R.string.unable_to_delete_own_account,Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                if(success){
                    loadUsersList();
                }
            }
        });
    }
}
