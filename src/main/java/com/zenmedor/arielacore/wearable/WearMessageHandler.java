/*
 * Sends one message to every connected Wear OS node on a background thread. sendMessage builds a
 * handler holding the context, message path and string payload, and starts it. run blocks until
 * the connected-node lookup finishes, then sends the payload bytes to each node in turn, waiting
 * for each send before starting the next. A failed send is logged and the loop moves on to the
 * next node; a failed lookup is logged and the thread ends.
 */
package com.zenmedor.arielacore.wearable;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zenmedor.arielacore.common.Utils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WearMessageHandler extends Thread {
    private static final String TAG = Utils.makeTAG(WearMessageHandler.class);
    /**
     * Every path here starts with "/ariela_", the prefix WearableArielaService checks before it
     * rebroadcasts a message.
     */
    public static final String MSG_SET_BATTERY_INFO = "/ariela_msg_set_battery_info";
    public static final String MSG_GET_BATTERY_INFO = "/ariela_msg_get_battery_info";

    public static final String MSG_GET_HEART_RATE_INFO = "/ariela_msg_get_heart_rate_info";
    public static final String MSG_SET_HEART_RATE_INFO = "/ariela_msg_set_heart_rate_info";

    public static final String MSG_SEND_COMMAND = "/ariela_msg_send_command";

    public static final String MSG_GET_ENTITIES = "/ariela_msg_get_entities";
    public static final String MSG_SET_ENTITIES = "/ariela_msg_set_entities";

    private Context mContext;
    private String mMessage;
    private String mData;

    public WearMessageHandler(Context context, String message, String data) {
        mMessage = message;
        mContext = context;
        mData = data;
    }
    public static void sendMessage(Context context, String message, String data) {
        WearMessageHandler handler = new WearMessageHandler(context, message, data);
        // Each call starts its own thread, so several messages can be in flight with no order
        // between them.
        handler.start();
    }

    @Override
    public void run() {
        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(mContext.getApplicationContext()).getConnectedNodes();

        try  {
             // Tasks.await blocks until the task finishes, which is why this work runs on its own
             // thread.
             List<Node> nodes = Tasks.await(nodeListTask);
             for (Node node  : nodes) {
                 Task<Integer> sendMessageTask =
                         Wearable.getMessageClient(mContext)
                                 .sendMessage(node.getId(), mMessage, mData.getBytes());
                 try {
                     Integer result = Tasks.await(sendMessageTask);
                     Log.e(TAG, "run: task result with message = " + mMessage + " = " + result);
                 } catch (ExecutionException exception) {
                     Log.e(TAG, "run: ExecutionException" + exception.toString() );
                 } catch (InterruptedException e) {
                     Log.e(TAG, "run: InterruptedException"  + e.toString() );
                 }
             }
        } catch (ExecutionException exception) {
            Log.e(TAG, "run: ExecutionException2" + exception.toString() );
        } catch (InterruptedException e) {
            Log.e(TAG, "run: InterruptedException2"  + e.toString() );
        }
    }


}
