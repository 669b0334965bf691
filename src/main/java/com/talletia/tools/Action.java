/*
 * Defines the string identifiers for the app's actions, grouped by area: track creation and
 * editing, login, record syncing, notification messages and incoming-call end, profile, avatar,
 * cover and photo updates, Bluetooth connection and synchronization, live cycling updates and a
 * DFU connect action. Each value is a compile-time constant, so classes that reference one hold
 * their own copy of the string and must be recompiled if it changes.
 */
package com.talletia.tools;

/**
 * String values of the app's action names. Anything matching an action sees only the value, and
 * some values do not follow their constant names (ACTION_RECORD_SYNC_FINISH is
 * "Talletia.Action.Record.Finish"). Refer to these constants rather than retyping the strings, and
 * keep every value distinct.
 */
public class Action {
    public static final String ACTION_TRACK_CREATE = "Talletia.Action.Track.Create";
    public static final String ACTION_TRACK_EDIT = "Talletia.Action.Track.Edit";
    public static final String ACTION_LOGIN = "Talletia.Action.Login";
    public static final String ACTION_LOGIN_WECHAT = "Talletia.Action.Login.Wechat";
    /**
     * Record sync, its finish and the watch record sync are three separate values, so a match on
     * one never matches the others.
     */
    public static final String ACTION_RECORD_SYNC = "Talletia.Action.Record.Sync";
    public static final String ACTION_RECORD_SYNC_FINISH = "Talletia.Action.Record.Finish";
    public static final String ACTION_WATCH_RECORD_SYNC = "Talletia.Action.Watch.Record.Sync";
    public static final String ACTION_ZXING_CAPTURE = "Talletia.Action.Zxing.Capture";
    public static final String ACTION_SHARE_TO_WECHAT_RESP = "Talletia.Action.Share.To.Wechat.Resp";
    /**
     * Actions for a notification message and for the end of an incoming call.
     */
    public static final String ACTION_NOTIFY_MESSAGE = "Talletia.Action.Notify.Message";
    public static final String ACTION_NOTIFY_INCOMING_CALL_END = "Talletia.Action.Notify.Incoming.Call.End";
    public static final String ACTION_USER_PROFILE_CHANGE = "Talletia.Action.User.Profile.Change";
    public static final String ACTION_USER_AVATAR_CHANGE = "Talletia.Action.User.Avatar.Change";
    public static final String ACTION_COVER_UPDATE = "Talletia.Action.Cover.Update";
    public static final String ACTION_PHOTO_CHANGE = "Talletia.Action.Photo.Change";

    /**
     * Bluetooth connection lifecycle: one value for a connection state change, plus connect,
     * reconnect and disconnect.
     */
    public static final String ACTION_BLE_CONNECT_STATE_CHANGE = "Talletia.Action.Ble.Connect.State.Change";
    public static final String ACTION_BLE_CONNECT = "Talletia.Action.Ble.Connect";
    public static final String ACTION_BLE_RECONNECT = "Talletia.Action.Ble.Reconnect";
    public static final String ACTION_BLE_DISCONNECT = "Talletia.Action.Ble.Disconnect";
    /**
     * Synchronization has a general value and separate start, data and end values, so each stage
     * can be matched on its own.
     */
    public static final String ACTION_BLE_SYNCHRONIZE = "Talletia.Action.Ble.Synchronize";
    public static final String ACTION_BLE_SYNCHRONIZE_START = "Talletia.Action.Ble.Synchronize.Start";
    public static final String ACTION_BLE_SYNCHRONIZE_DATA = "Talletia.Action.Ble.Synchronize.Data";
    public static final String ACTION_BLE_SYNCHRONIZE_END = "Talletia.Action.Ble.Synchronize.End";

    /**
     * Bluetooth cycling data and Pedsteal state changes have values of their own.
     */
    public static final String ACTION_BLE_CYCLING_DATA_NOTIFY = "Talletia.Action.Ble.Cycling.Data.Notify";
    public static final String ACTION_BLE_PEDSTEAL_STATE_CHANGE = "Talletia.Action.Ble.Pedsteal.State.Change";

    /**
     * Cycling session actions: start and restart, plus separate values for duration, distance and
     * location updates.
     */
    public static final String ACTION_CYCLING_START = "Talletia.Action.Cycling.Start";
    public static final String ACTION_CYCLING_DURATION_UPDATE = "Talletia.Action.Cycling.Duration.Update";
    public static final String ACTION_CYCLING_DISTANCE_CHANGE = "Talletia.Action.Cycling.Distance.Change";
    public static final String ACTION_CYCLING_LOCATION_CHANGE = "Talletia.Action.Cycling.Location.Changge";
    public static final String ACTION_CYCLING_RESTART = "Talletia.Action.Cycling.Restart";

    public static final String ACTION_BLE_DFU_CONNECT = "Talletia.Action.Ble.DFU.Connect";
}
