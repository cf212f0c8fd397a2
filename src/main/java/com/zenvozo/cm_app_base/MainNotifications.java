package com.zenvozo.cm_app_base;

/**
 * Keys of notifications used by the main screen.
 */
public class MainNotifications {
	/**
	 * Same text as MainNotifications.class.getName(), but kept as literals, so it does not follow
	 * a rename or move of the class.
	 */
	private static final String TAG = "com.zenvozo" + ".cm_app_base" + ".MainNotifications";

	/**
     * Notifications for adding and removing layers.
     */
    public static final String NOTIFICATION_ADD_LAYER = MainNotifications.class.getName() + ".key_notification_add_layer";
    /**
     * The value ends in "remove_layers", plural. Senders and receivers must use this constant
     * rather than a typed string.
     */
    public static final String NOTIFICATION_REMOVE_LAYER = MainNotifications.class.getName() + ".key_notification_remove_layers";

	/**
	 * Close the map.
	 */
	public static final String NOTIFICATION_CLOSE_MAP = MainNotifications.class.getName() + ".key_notification_close_map";

	/**
	 * Key of the layer pointer.
	 */
	public static final String NOTIFICATION_KEY_LAYER_POINTER = MainNotifications.class.getName() + ".key_notification_layer_pointer";
}
