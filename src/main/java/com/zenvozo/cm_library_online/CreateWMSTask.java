/*
 * Builds a WMS item from a user-entered URL off the main thread and reports back through Callback
 * on the main thread. Each call to execute starts a new plain thread, and the caller has no handle
 * to cancel or join it.
 */
package com.zenvozo.cm_library_online;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.cm_types.Place;
import com.zenvozo.cm_types.WMSItem;
import com.zenvozo.cm_types.WMSSource;
import com.zenvozo.threading.MainThread;
import com.zenvozo.web_utils.exception.ConnectionException;

public class CreateWMSTask {

    private final String url;
    private final String name;

    public CreateWMSTask(final String url, final String name) {
        this.url = url;
        this.name = name;
    }

    public interface Callback {
        void onLoaded(Place place);
        void onFaied(Message message);
    }

    /**
     * On success onLoaded receives the item. A ConnectionException posts the check-connection
     * message and any other exception posts the failed-URL message, both through onFaied.
     */
    public void execute(Callback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    WMSSource source = new WMSSource(url);
                    // buildSource does the network work; if it throws, no item is created and
                    // control goes to a catch branch.
                    source.buildSource();
                    WMSItem place = new WMSItem(source, name, source.getPointer());
                    // Results are posted to the main thread, so callback implementations can
                    // update UI directly.
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(place);
                        }
                    });
                } catch (ConnectionException e) {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFaied(new Message(R.string.header_attention, R.string.msg_check_connection));
                        }
                    });
                } catch (Exception e) {
                    MainThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFaied(new Message(R.string.header_attention, R.string.msg_failed_url));
                        }
                    });
                }
            }
        }).start();
    }


}
